package alrano.samples.client;

import com.lombardisoftware.webapi.ComplexValue;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClientUtilities {

  /** An empty class array used for reflection operations. */
  private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

  /** An empty object array used for reflection operations. */
  private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  /**
   * Builds a URL for the redirect-login.jsp that will perform a login to the server for the
   * specified username and password, and then forward to the forward destination, which may be any
   * URL or URI that should be executed as the authenticated user. You may use this to perform a
   * direct-launch into a component of Alrano such as process.lsw, or a Alrano application
   * built using the Alrano APIs.
   * 
   * <p>
   * The page will need to be executed through an HTTP GET operation, either within a web browser
   * using a user-clicked or script-triggered link or bookmark, or within another program.
   * 
   * <p>
   * Once the page is executed it will succeed or fail, and if it succeeds it will forward the
   * browser or calling program to the destination desired, which might be the My Assignments page,
   * the abandon task task.
   * 
   * <p>
   * Because your password is in plain text in the URL produced, you should take care to expire (or
   * end-sessions) associated with these links to be used. Failing to use an "end-session" call to
   * logout when you do this will be a serious security risk.
   * 
   * @param serverURL The server URL of the form http://hostname:port/context. It must not include
   * a trailing slash.
   * @param username The username to log into the server with.
   * @param password The password of the user to log into the server with.
   * @param forward The URL portion at which the user should be forwarded to automatically after
   * authentication is complete, relative to the "alrano/" context, such as "process.lsw?..." to
   * start a task.
   * @return A URL that will perform the following when executed: A login using the specified
   * credentials. If the login is successful, then a redirection to the 'forward' location which
   * should be a normal Alrano page such as My Assignments, or may be any custom page in web
   * applications built using the Alrano APIs.
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public static URL buildRedirectLoginURL(URL serverURL, String username, String password,
      String forward) throws MalformedURLException, UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    sb.append(serverURL);
    sb.append("/alrano/redirect-login.jsp?j_username=");
    sb.append(username == null ? null : URLEncoder.encode(username, "UTF-8"));
    sb.append("&j_password=");
    sb.append(password == null ? null : URLEncoder.encode(password, "UTF-8"));
    sb.append("&j_forward=");
    sb.append(URLEncoder.encode(forward, "UTF-8"));
    return new URL(sb.toString());
  }

  /**
   * Builds a URL for starting the specified service task, optionally using the built-in
   * redirect-login process if the user is not yet authenticated.
   * 
   * @param useRedirectLogin If true, the 'redirect-login.jsp' JSP will be used to login to
   * Alrano at the time of starting the service.
   * @param serverURL The server URL of the form http://hostname:port/context. It must not include
   * a trailing slash.
   * @param username If present, this user name will be used.
   * @param password If present, this password will be used.
   * @return A URL that will start the task for the specified user and re-direct the user to the
   * task.
   * @throws UnsupportedEncodingException
   * @throws MalformedURLException
   */
  public static URL buildStartServiceTaskURL(URL serverURL, long taskId, boolean useRedirectLogin,
      String username, String password) throws MalformedURLException, UnsupportedEncodingException {
    if (useRedirectLogin) {
      return buildRedirectLoginURL(serverURL, username, password,
          "process.lsw?zWorkflowState=1&zTaskId=" + taskId);
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(serverURL);
      sb.append("/alrano/process.lsw?zWorkflowState=1&zTaskId=");
      sb.append(taskId);
      return new URL(sb.toString());
    }
  }

  /**
   * Builds an URL to start a Favorite with the given favorite Id
   * 
   * @param serverURL The server URL of the form http://hostname:port/context. It must not include
   * a trailing slash.
   * @param favoriteId
   * @param useRedirectLogin
   * @param username
   * @param password
   * @return
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  public static URL buildStartFavoriteURL(URL serverURL, long favoriteId, boolean useRedirectLogin,
      String username, String password) throws MalformedURLException,
      UnsupportedEncodingException {
    if (useRedirectLogin) {
      return buildRedirectLoginURL(serverURL, username, password,
          "process.lsw?zObject=Favorite&zActivity=Execute&zPost=1&zFavId=" + favoriteId);
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(serverURL);
      sb.append("/alrano/process.lsw?zObject=Favorite&zActivity=Execute&zPost=1&zFavId=");
      sb.append(favoriteId);
      return new URL(sb.toString());
    }
  }

  /**
   * Searches a list of objects and returns the one with the property matching the provided one.
   * 
   * @param <T>
   * @param objects A list of objects
   * @param property The property that will be use as the search criteria.
   * @param value The value that needs to be matched.
   * @return The first T found, null otherwise.
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  @SuppressWarnings("unchecked")
  public static <T> T findByProperty(T[] objects, String property, Object value)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    if (objects == null || objects.length == 0) {
      return null;
    }

    // The getter name is built by capitalising only the first letter, so "name" becomes "getName".
    // An empty property throws from substring.
    String methodName = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
    // The accessor is resolved once, from the runtime class of the first element, and reused for
    // every element. A null first element therefore throws, and later elements must accept that
    // same Method.
    Class type = objects[0].getClass();
    Method accessor = type.getMethod(methodName, EMPTY_CLASS_ARRAY);

    for (T object : objects) {
      Object propertyValue = accessor.invoke(object, EMPTY_OBJECT_ARRAY);
      // The argument order matters: value's equals is the one called, so a null value matches only
      // a null property value.
      if (safeEquals(value, propertyValue)) {
        return object;
      }
    }

    return null;
  }

  /**
   * Searches a list of object and returns the one with the matching name.
   * 
   * @param <T>
   * @param objects A list of objects.
   * @param name The name used as the search criteria.
   * @return The first T found, null otherwise.
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static <T> T findByName(T[] objects, String name) throws NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    // Requires each element to expose a public no-argument getName().
    return findByProperty(objects, "name", name);
  }

  /**
   * Null-tolerant equality. Two nulls are equal, and a null against a non-null is not equal. When
   * both are non-null, only o1.equals decides, so the result follows o1's equals rather than being
   * symmetric.
   */
  public static boolean safeEquals(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    } else if (o1 != null && o1.equals(o2)) {
      return true;
    } else {
      return false;
    }
  }

  public static Element toElement(ComplexValue complexValue) throws Exception {
    // An empty value yields null rather than an exception. Only the first of the contained
    // elements is ever converted; any others are ignored.
    if (complexValue == null || complexValue.get_any().length == 0) {
      return null;
    }

    return complexValue.get_any()[0].getAsDOM();
  }

  public static String toXMLString(ComplexValue complexValue) throws Exception {
    // Same rule as toElement: null for an empty value, otherwise only the first element as text.
    if (complexValue == null || complexValue.get_any().length == 0) {
      return null;
    }

    return complexValue.get_any()[0].getAsString();
  }

  /**
   * This method creates a new complex value out of the specified DOM element.
   * 
   * @param element The element to be inserted into the value.
   * @return The ComplexValue which contains the specified DOM element.
   */
  public static ComplexValue toComplexValue(Element element) {
    return new ComplexValue(new MessageElement[] {new MessageElement(element)});
  }

  /**
   * This method creates a new complex value out of the specified XML string.
   * 
   * @param xml The XML string to be parsed and inserted into the value.
   * @return The ComplexValue which contains the XML contents of the specified XML string.
   * @throws ParserConfigurationException Thrown when the document builder used to parse the XML
   * could not be allocated.
   * @throws SAXException Thrown when the specified XML is invalid, and cannot be parsed.
   * @throws IOException Thrown when the specified XML cannot be read from the string.
   */
  public static ComplexValue toComplexValue(String xml) throws ParserConfigurationException,
      SAXException, IOException {
    // A new factory is built on every call, so no parser state is shared between threads.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // do not resolve external entities from the parsed string
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Entity references stay as nodes instead of being replaced with their expansion.
    factory.setExpandEntityReferences(false);
    DocumentBuilder domBuilder = factory.newDocumentBuilder();
    Document document = domBuilder.parse(new InputSource(new StringReader(xml)));
    return toComplexValue(document.getDocumentElement());
  }

  /**
   * This method can be used to format a date in the given time zone with ISO-8601 date formatting
   * (no time component).
   * 
   * @param d Date object to format.
   * @param timeZone Time zone to use for formatting.
   * @param includeTimeZone If true, the timezone will be appended to the formatted value.
   * @return A string following the formatting 'yyyy-MM-dd'.
   */
  public static String formatISO8601Date(final Date d, final TimeZone timeZone,
      final boolean includeTimeZone) {
    return formatISO8601("yyyy-MM-dd", d, timeZone, includeTimeZone);
  }

  /**
   * This method can be used to format a Alrano date for a calendar with the time ISO-8601 time
   * zone appended.
   * 
   * @param d Date to format.
   * @param timeZone Time zone to use for formatting.
   * @param includeTimeZone If true, the timezone will be appended to the formatted value.
   * @return String value like ‘2007-01-28T10:06:00-05:00’.
   */
  public static String formatISO8601DateTime(final Date d, final TimeZone timeZone,
      final boolean includeTimeZone) {
    return formatISO8601("yyyy-MM-dd'T'HH:mm:ss", d, timeZone, includeTimeZone);
  }

  /**
   * This method can be used to format a Alrano date for a time value ISO-8601 formatting (no
   * date component).
   * 
   * @param d Date to format.
   * @param timeZone Time zone to use for formatting.
   * @param includeTimeZone If true, the timezone will be appended to the formatted value.
   * @return String value like ‘10:06:00-05:00’.
   */
  public static String formatISO8601Time(final Date d, final TimeZone timeZone,
      boolean includeTimeZone) {
    return formatISO8601("HH:mm:ss", d, timeZone, includeTimeZone);
  }

  /**
   * This method can be used to format a Date object into a string based on ISO-8601 standard.
   * 
   * @param formatString ISO-8601 "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", or "HH:mm:ss" format
   * strings.
   * @param d Date to format.
   * @param timeZone Time zone to use for formatting.
   * @param includeTimeZone If true, the timezone will be appended to the formatted value.
   * @return String formatted according to the format string provided.
   */
  private static String formatISO8601(final String formatString, final Date d,
      final TimeZone timeZone, boolean includeTimeZone) {
    // SimpleDateFormat is not thread-safe, so a fresh instance per call lets these static methods
    // run concurrently.
    SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
    dateFormat.setTimeZone(timeZone);
    String s = dateFormat.format(d);
    if (includeTimeZone) {
      // The suffix is computed for the date being formatted, so daylight saving in effect on that
      // date is reflected. For example, "2007-01-28T10:06:00" + "-05:00".
      s += formatISO8601TimeZone(d, timeZone);
    }
    return s;
  }

  /**
   * This method can be used to format a time zone for the given date object.
   * <p>
   * This format is ‘-[0]7:00’ or ‘+[0]7:00’. The date is needed to provide the effective date, the
   * proper DST offset.
   * <p>
   * Note: If the provided time zone has additional names such as "Pacific Standard Time" and
   * "Pacific Daylight Time" they are not returned here. This format is taken from ISO-8601 and is
   * not a named format, simply a GMT time zone decimal offset.
   * 
   * @return A string of the form "-07:00" or "+07:00".
   */
  public static String formatISO8601TimeZone(final Date d, final TimeZone timeZone) {
    DecimalFormat twoDigits = new DecimalFormat("00");
    // The offset is in milliseconds and includes daylight saving for that instant.
    int offset = timeZone.getOffset(d.getTime());
    String sign = "+";
    // The sign is split off so the division below works on a non-negative value. -12600000 becomes
    // "-" and 12600000.
    if (offset < 0) {
      offset = -offset;
      sign = "-";
    }
    // Worked example: 12600000 / 3600000 = 3 hours, and (12600000 - 10800000) / 60000 = 30
    // minutes, giving "-03:30". Any leftover seconds are truncated.
    final int hoursOffset = offset / (60 * 60 * 1000);
    final int minuteOffset = (offset - (hoursOffset * 60 * 60 * 1000)) / (60 * 1000);
    // The "00" pattern pads single digits, so 5 hours and 0 minutes give "05:00".
    return sign + twoDigits.format(hoursOffset) + ":" + twoDigits.format(minuteOffset);
  }

  /**
   * This method can be used to parse an ISO-8601 "yyyy-MM-dd" date string.
   * <p>
   * This method will only validate the leading date of "yyyy-MM-dd" and will attempt to parse a
   * time zone from any remaining values.
   * 
   * @param s String to parse.
   * @param timeZone Default time zone to use when one cannot be determined from the input value.
   * @return Date parsed from the input value.
   * @throws ParseException Thrown if the input value does not match the ISO-8601 date format.
   */
  public static Date parseISO8601Date(final String s, final TimeZone timeZone)
      throws ParseException {
    final String formatString = "yyyy-MM-dd";
    // Here the pattern and the input have the same length, 10 characters, as in "2007-01-28".
    final int formattedDateLength = formatString.length();
    return parseISO8601(formatString, formattedDateLength, s, timeZone);
  }

  /**
   * This method can be used to parse an ISO-8601 date time string of "yyyy-MM-ddTHH:mm:ss" with an
   * optional time zone value.
   * <p>
   * This method will only validate the first 19 characters for date and time, and will attempt to
   * parse a time zone from any remaining values.
   * 
   * @param s String to parse.
   * @param timeZone Default time zone to use when one cannot be determined from the input value.
   * @return Date parsed from the input value.
   * @throws ParseException Thrown if the input value does not match the ISO-8601 date time format.
   */
  public static Date parseISO8601DateTime(final String s, final TimeZone timeZone)
      throws ParseException {
    final String formatString = "yyyy-MM-dd'T'HH:mm:ss";
    // the two quote characters around 'T' do not appear in the input
    final int formattedDateLength = formatString.length() - 2;
    return parseISO8601(formatString, formattedDateLength, s, timeZone);
  }

  /**
   * This method can be used to parse an ISO-8601 date time string of "HH:mm:ss" with an optional
   * time zone value.
   * <p>
   * This method will only validate the first 8 characters for time, and will attempt to parse a
   * time zone from any remaining values.
   * 
   * @param s String to parse.
   * @param timeZone Default time zone to use when one cannot be determined from the input value.
   * @return Date parsed from the input value.
   * @throws ParseException Thrown if the input value does not match the ISO-8601 date format.
   */
  public static Date parseISO8601Time(final String s, final TimeZone timeZone)
      throws ParseException {
    final String formatString = "HH:mm:ss";
    final int formattedDateLength = formatString.length();
    return parseISO8601(formatString, formattedDateLength, s, timeZone);
  }

  /**
   * Parses from an ISO-8601 format.
   * <p>
   * This requires a minimum of formattedDateLength characters, which are parsed with the format
   * provided. Any remaining characters are parsed as an ISO-8601 time zone suffix.
   * 
   * @param formatString Format to parse, such as "HH:mm:ss".
   * @param formattedDateLength Minimum number of characters to get the date information from.
   * @param s Date string to parse.
   * @param defaultTimeZone Time zone to be used when one cannot be parsed from the string.
   * @return The date value with the 'time of day' component.
   * @throws ParseException Thrown if the input value does not match the ISO-8601 date format.
   */
  private static Date parseISO8601(final String formatString, final int formattedDateLength,
      final String s, final TimeZone defaultTimeZone) throws ParseException {
    // Only a minimum length is enforced; anything longer is treated as a time zone suffix, not
    // rejected.
    if (s.length() < formattedDateLength) {
      throw new ParseException("Input string \"" + s + "\" is too short to be parsed with "
          + formatString, 0);
    }
    // The zone is resolved before parsing so the date fields are read in that zone. For
    // "2007-01-28T10:06:00-05:00" with length 19, the suffix is "-05:00".
    TimeZone timeZone = parseISO8601TimeZone(s.substring(formattedDateLength), defaultTimeZone);

    SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
    dateFormat.setTimeZone(timeZone);
    // Only the fixed-length prefix is given to the formatter, so the suffix never reaches
    // SimpleDateFormat.
    Date d = dateFormat.parse(s.substring(0, formattedDateLength));

    // milliseconds are dropped
    Calendar c = Calendar.getInstance(timeZone);
    c.setTime(d);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  /**
   * This method will take an empty string and return the default time zone, a string ending in "Z"
   * and return the TimeZone object GMT, or given a string like "+07:30" or "-08:00", it will return
   * a time zone of the equivalent GMT offset (without DST).
   * 
   * @param s String value to parse time zone from suffix.
   * @param defaultTimeZone Time zone returned when none can be parsed from the string.
   * @return Time zone corresponding to the ISO-8601 formatted string.
   */
  public static TimeZone parseISO8601TimeZone(final String s, final TimeZone defaultTimeZone) {
    // An empty suffix, meaning the input held only the date or time part, means no zone was given.
    if (s.length() == 0) {
      return defaultTimeZone;
    }
    char lastChar = s.charAt(s.length() - 1);
    // Only the final character is checked, so any suffix ending in 'Z' maps to GMT.
    if (lastChar == 'Z') {
      return TimeZone.getTimeZone("GMT");
    } else {
      // input should be given as, "+DD:MM" or "-DD:MM" after the date portion
      // examples:
      // "Z" -> GMT (UTC, Zulu time)
      // "+00:00" -> GMT
      // "+08:00" -> GMT+8 = Singapore
      // "-07:00" -> GMT-7 = Los Angeles
      // "-03:30" -> GMT-3.5 = St. John's Newfoundland
      int lastPlusOrMinus = s.lastIndexOf('-');
      if (lastPlusOrMinus == -1) {
	lastPlusOrMinus = s.lastIndexOf('+');
      }
      if (lastPlusOrMinus != -1) {
	return TimeZone.getTimeZone("GMT" + s.substring(lastPlusOrMinus));
      } else {
	return defaultTimeZone;
      }
    }
  }

  /**
   * Retrieves the current time zone offset based on current day light savings time.
   * 
   * @param timeZone The time zone to have the offset calculated.
   * @return Returns the time zone offset [+/-]00:00.
   */
  public static String getTimeZoneOffset(TimeZone timeZone) {
    // Uses the current instant, so the same zone can give different results before and after a
    // daylight saving change. For a specific date, use formatISO8601TimeZone.
    int offset = timeZone.getOffset(System.currentTimeMillis());
    String sign = "+";
    if (offset < 0) {
      offset = -offset;
      sign = "-";
    }
    // Same arithmetic as formatISO8601TimeZone. For example, 19800000 ms gives 5 hours and 30
    // minutes, so "+05:30".
    final int hoursOffset = offset / (60 * 60 * 1000);
    final int minuteOffset = (offset - (hoursOffset * 60 * 60 * 1000)) / (60 * 1000);
    DecimalFormat twoDigits = new DecimalFormat("00");
    return sign + twoDigits.format(hoursOffset) + ":" + twoDigits.format(minuteOffset);
  }
}
