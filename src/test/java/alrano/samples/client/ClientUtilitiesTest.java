/*
 * Unit tests for the static helpers of ClientUtilities: building start URLs for service tasks and
 * favorites, finding variables by name or property, converting between XML strings, DOM elements
 * and ComplexValue, and formatting and parsing ISO 8601 dates, times and zones. The tests share
 * only the SERVER base URL and run independently of each other.
 */
package alrano.samples.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lombardisoftware.webapi.ComplexValue;
import com.lombardisoftware.webapi.Variable;

import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.axis.message.MessageElement;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ClientUtilitiesTest {

  /**
   * The builders append their "/alrano/..." path to this context URL.
   */
  private static final URL SERVER = url("http://wf.example:9080/ctx");

  /**
   * Wraps the checked URL exception in an unchecked one so the result can initialize a static
   * field.
   */
  private static URL url(String spec) {
    try {
      return new URL(spec);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Test
  public void startServiceTaskThroughRedirectLoginEncodesCredentialsAndForward() throws Exception {
    // With redirect login, user, password and the forward target travel as form-encoded query
    // parameters: in "p&ss w=rd", '&' becomes %26, the space '+', and '=' %3D, and the forward's
    // own '?' and '&' become %3F and %26.
    assertEquals("http://wf.example:9080/ctx/alrano/redirect-login.jsp?j_username=ann"
        + "&j_password=p%26ss+w%3Drd&j_forward=process.lsw%3FzWorkflowState%3D1%26zTaskId%3D42",
        ClientUtilities.buildStartServiceTaskURL(SERVER, 42, true, "ann", "p&ss w=rd").toString());
    assertEquals("http://wf.example:9080/ctx/alrano/redirect-login.jsp?j_username=ann"
        + "&j_password=pw&j_forward=process.lsw%3FzObject%3DFavorite%26zActivity%3DExecute"
        + "%26zPost%3D1%26zFavId%3D7",
        ClientUtilities.buildStartFavoriteURL(SERVER, 7, true, "ann", "pw").toString());
  }

  @Test
  public void directStartURLsCarryNoCredentials() throws Exception {
    // Without redirect login the URL goes straight to process.lsw, and the user name and password
    // are not used.
    assertEquals("http://wf.example:9080/ctx/alrano/process.lsw?zWorkflowState=1&zTaskId=42",
        ClientUtilities.buildStartServiceTaskURL(SERVER, 42, false, "ann", "pw").toString());
    assertEquals("http://wf.example:9080/ctx/alrano/process.lsw?zObject=Favorite"
        + "&zActivity=Execute&zPost=1&zFavId=7",
        ClientUtilities.buildStartFavoriteURL(SERVER, 7, false, "ann", "pw").toString());
  }

  @Test
  public void findByNameReturnsFirstMatchOrNull() throws Exception {
    Variable a = new Variable("a", "1");
    Variable b = new Variable("b", "2");
    Variable b2 = new Variable("b", "3");
    Variable[] variables = {a, b, b2};
    // Matching stops at the first variable with that name, so b is returned, not b2. No match, or
    // an empty array, gives null.
    assertSame(b, ClientUtilities.findByName(variables, "b"));
    assertNull(ClientUtilities.findByName(variables, "c"));
    assertNull(ClientUtilities.findByName(new Variable[0], "a"));
    // findByProperty compares the named bean property, here "value", and only b2 holds "3".
    assertSame(b2, ClientUtilities.findByProperty(variables, "value", "3"));
  }

  @Test
  public void xmlStringRoundTripsThroughComplexValue() throws Exception {
    ComplexValue value = ClientUtilities.toComplexValue("<order id=\"7\"><item>pen</item></order>");
    Element element = ClientUtilities.toElement(value);
    assertEquals("order", element.getLocalName());
    assertEquals("7", element.getAttribute("id"));
    assertEquals("pen", element.getElementsByTagName("item").item(0).getTextContent());
    // Serializing to a string and parsing back must keep the content, so toXMLString and
    // toComplexValue are inverses for this input.
    Element reparsed = ClientUtilities.toElement(
        ClientUtilities.toComplexValue(ClientUtilities.toXMLString(value)));
    assertEquals("pen", reparsed.getTextContent());
  }

  @Test
  public void emptyComplexValueGivesNullAndMalformedXmlThrows() throws Exception {
    // A ComplexValue with no elements gives null from both conversions instead of throwing.
    ComplexValue empty = new ComplexValue(new MessageElement[0]);
    assertNull(ClientUtilities.toElement(empty));
    assertNull(ClientUtilities.toXMLString(empty));
    try {
      // The unclosed item element must surface as a SAXException from parsing.
      ClientUtilities.toComplexValue("<order><item></order>");
      fail("malformed XML was accepted");
    } catch (SAXException expected) {
    }
  }

  @Test
  public void formatsInHalfHourZone() {
    // A half-hour offset checks that the minutes of the offset are handled: 16:00 UTC minus 3:30
    // is 12:30 local.
    TimeZone zone = TimeZone.getTimeZone("GMT-03:30");
    Date date = new Date(1170000000000L); // 2007-01-28T16:00:00Z
    // With true, the zone suffix is appended; the date and time calls below pass false and get
    // none.
    assertEquals("2007-01-28T12:30:00-03:30",
        ClientUtilities.formatISO8601DateTime(date, zone, true));
    assertEquals("2007-01-28", ClientUtilities.formatISO8601Date(date, zone, false));
    assertEquals("12:30:00", ClientUtilities.formatISO8601Time(date, zone, false));
    assertEquals("-03:30", ClientUtilities.formatISO8601TimeZone(date, zone));
    // A positive offset is signed with '+' and written as two-digit hours and minutes.
    assertEquals("+05:30", ClientUtilities.getTimeZoneOffset(TimeZone.getTimeZone("GMT+05:30")));
  }

  @Test
  public void parsesZoneSuffixesAndDefault() throws ParseException {
    TimeZone other = TimeZone.getTimeZone("GMT-07:00");
    // An explicit Z or offset overrides the default zone. 00:00 at +08:00 on the 29th is 16:00 UTC
    // on the 28th, so both strings give the same instant.
    assertEquals(1170000000000L,
        ClientUtilities.parseISO8601DateTime("2007-01-28T16:00:00Z", other).getTime());
    assertEquals(1170000000000L,
        ClientUtilities.parseISO8601DateTime("2007-01-29T00:00:00+08:00", other).getTime());
    // A date with no zone is midnight in the default GMT-07:00. Taking 16 hours off 16:00 UTC
    // gives 00:00 UTC, and adding 7 gives 07:00 UTC, which is local midnight.
    assertEquals(1170000000000L - 16 * 3600000L + 7 * 3600000L,
        ClientUtilities.parseISO8601Date("2007-01-28", other).getTime());
    // A bare time falls on the epoch day, so 01:00 UTC is 3,600,000 ms.
    assertEquals(3600000L, ClientUtilities.parseISO8601Time("01:00:00Z", other).getTime());
    // -03:30 is -3.5 hours, -3.5 × 3,600,000 = -12,600,000 ms.
    assertEquals(-12600000, ClientUtilities.parseISO8601TimeZone("-03:30", other).getRawOffset());
  }

  @Test(expected = ParseException.class)
  public void tooShortStringIsRejected() throws ParseException {
    // The seconds field is missing, so parsing must fail with ParseException.
    ClientUtilities.parseISO8601DateTime("2007-01-28T16:00", TimeZone.getTimeZone("GMT"));
  }
}
