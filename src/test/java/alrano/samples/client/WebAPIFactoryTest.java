/*
 * Tests for WebAPIFactory. They cover loading settings from the classpath resource and from a
 * file, and choosing a factory subclass through the "alrano.samples.client.WebAPIFactory"
 * property. They also cover typed conversion of settings and the SOAP stub that newWebAPI
 * configures. Most tests start from the shared test resource and vary a copy of its properties.
 */
package alrano.samples.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lombardisoftware.webapi.ClientInfo;
import com.lombardisoftware.webapi.WebAPISoapStub;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.rpc.Stub;

import org.apache.axis.message.SOAPHeaderElement;
import org.junit.Test;

public class WebAPIFactoryTest {

  /**
   * Public, static and with a Properties constructor, so newInstance can create it from its class
   * name; the first test expects the test resource to select it.
   */
  public static class CustomFactory extends WebAPIFactory {
    public CustomFactory(Properties properties) throws Exception {
      super(properties);
    }
  }

  private Properties testProperties() throws IOException {
    // Reads the default properties resource through this test's class loader.
    return WebAPIFactory.loadPropertiesFromResource(getClass().getClassLoader());
  }

  @Test
  public void newInstanceMakesNamedSubclassWithTypedSettingsAndWsdlVersion() throws Exception {
    WebAPIFactory factory = WebAPIFactory.newInstance(testProperties());
    assertEquals(CustomFactory.class, factory.getClass());
    assertEquals("1.0", factory.getVersion());
    // String settings come back typed, such as Boolean.TRUE for the session flag; the version is
    // expected to be "1.0".
    assertEquals(Boolean.TRUE, factory.getProperty("javax.xml.rpc.session.maintain"));
    assertEquals("tester", factory.getProperty(Stub.USERNAME_PROPERTY));
  }

  @Test
  public void newWebAPICarriesSettingsAndClientInfoHeader() throws Exception {
    Properties properties = testProperties();
    // Without the class entry, newInstance builds a plain factory. "yes" is not "true", so the
    // session flag is expected to become Boolean.FALSE.
    properties.remove("alrano.samples.client.WebAPIFactory");
    properties.setProperty("javax.xml.rpc.session.maintain", "yes");
    WebAPIFactory factory = WebAPIFactory.newInstance(properties);
    // The zone and locale set here reach the ClientInfo header of each new stub: GMT+05:30 as
    // "+05:30" and GERMANY as "de_DE".
    factory.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
    factory.setLocale(Locale.GERMANY);
    WebAPISoapStub stub = (WebAPISoapStub) factory.newWebAPI();
    assertEquals("http://localhost:8080/axis/services/WebAPISoap",
        stub._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY));
    assertEquals("tester", stub._getProperty(Stub.USERNAME_PROPERTY));
    assertEquals(Boolean.FALSE, stub._getProperty(Stub.SESSION_MAINTAIN_PROPERTY));
    SOAPHeaderElement header = stub.getHeader("http://webapi.lombardisoftware.com", "ClientInfo");
    assertNotNull(header);
    ClientInfo clientInfo = (ClientInfo) header.getObjectValue();
    assertEquals("+05:30", clientInfo.getTimeZone());
    assertEquals("de_DE", clientInfo.getLocale());
    assertEquals("1.0", clientInfo.getVersion());
    assertTrue(clientInfo.isAcceptsTimeZone());
  }

  @Test
  public void missingSettingsAreReported() {
    try {
      // the tests run in target/, which holds no WebAPIFactory.properties
      WebAPIFactory.loadPropertiesFromFile();
      fail("missing properties file was not reported");
    } catch (IOException expected) {
      assertTrue(expected.getMessage().endsWith("target/WebAPIFactory.properties"));
    }
    try {
      // A named resource that the class loader cannot find must also give an IOException.
      WebAPIFactory.loadPropertiesFromResource(getClass().getClassLoader(), "absent.properties");
      fail("missing resource was not reported");
    } catch (IOException expected) {
    }
  }

  @Test
  public void newInstanceRejectsClassThatIsNoFactory() {
    Properties properties = new Properties();
    // An existing class that is not a WebAPIFactory subclass must be refused with a message saying
    // so.
    properties.setProperty("alrano.samples.client.WebAPIFactory", "java.lang.String");
    try {
      WebAPIFactory.newInstance(properties);
      fail("a class that is no WebAPIFactory was accepted");
    } catch (Exception expected) {
      assertTrue(expected.getMessage().contains("does not extend WebAPIFactory"));
    }
  }
}
