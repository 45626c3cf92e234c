package alrano.samples.client;

import com.lombardisoftware.webapi.ClientInfo;
import com.lombardisoftware.webapi.WebAPI;
import com.lombardisoftware.webapi.WebAPIServiceLocator;
import com.lombardisoftware.webapi.WebAPISoapStub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The WebAPIFactory class provides a centralized and common interface for instantiating new
 * WebAPIs, and uses a WebAPIFactory.properties file to find defaults to set on new instances of a
 * WebAPI.
 */
public class WebAPIFactory {

  /**
   * The WebAPIFactory.properties file should contain the password and username to use for server
   * connections. It should also contain the default endpoint to use in connections, this will change
   * depending on what target environment is being used.
   */
  public static Properties loadPropertiesFromFile() throws IOException {
    // This is an environment variable, not a system property, despite the dotted name. The
    // relative default is resolved against the working directory.
    String fileName = System.getenv("alrano.samples.client.WebAPIFactory.properties");
    if (fileName == null) {
      fileName = "WebAPIFactory.properties";
    }
    File file = new File(fileName);
    if (!file.exists()) {
      throw new IOException("Unable to find WebAPIFactory properties file at: "
          + file.getAbsolutePath());
    }
    // The stream is closed by loadPropertiesFromStream, even when loading fails.
    return loadPropertiesFromStream(new BufferedInputStream(new FileInputStream(file)));
  }

  /**
   * The WebAPIFactory.properties file should contain the password and username to use for server
   * connections. It should also contain the default endpoint to use in connections, this will change
   * depending on what target environment is being used.
   * 
   * @param classLoader The class loader to use to discover the resource on the class path.
   */
  public static Properties loadPropertiesFromResource(ClassLoader classLoader) throws IOException {
    return loadPropertiesFromResource(classLoader, "WebAPIFactory.properties");
  }

  /**
   * The WebAPIFactory.properties file should contain the password and username to use for server
   * connections. It should also contain the default endpoint to use in connections, this will change
   * depending on what target environment is being used.
   * 
   * @param classLoader The class loader to use to discover the resource on the class path.
   * @param resourceName The name of the resource to find on the classpath.
   */
  public static Properties loadPropertiesFromResource(ClassLoader classLoader, String resourceName)
      throws IOException {
    // A missing resource gives a null stream, which is turned into an IOException here. Closing
    // the stream becomes the callee's job.
    InputStream in = classLoader.getResourceAsStream(resourceName);
    if (in == null) {
      throw new IOException(
          "Unable to find WebAPIFactory.properties resource using class loader:" + classLoader);
    }
    return loadPropertiesFromStream(in);
  }

  /**
   * Takes ownership of the stream and always closes it, whether or not load succeeds.
   */
  private static Properties loadPropertiesFromStream(InputStream in) throws IOException {
    try {
      Properties properties = new Properties();
      properties.load(in);
      return properties;
    } finally {
      in.close();
    }
  }

  public static WebAPIFactory newInstance() throws Exception {
    return newInstance(loadPropertiesFromFile(), null);
  }

  public static WebAPIFactory newInstance(Properties properties) throws Exception {
    return newInstance(properties, null);
  }

  public static WebAPIFactory newInstance(Properties properties, ClassLoader classLoader)
      throws Exception {
    // This property may name a subclass to instantiate instead. When it is absent or names this
    // class, the base class is used directly.
    String className = properties.getProperty("alrano.samples.client.WebAPIFactory");
    if (className == null || WebAPIFactory.class.getName().equals(className)) {
      return new WebAPIFactory(properties);
    }

    // Loader precedence: the caller's loader, then the thread context loader, then this class's
    // own loader.
    if (classLoader == null) {
      classLoader = Thread.currentThread().getContextClassLoader();
    }
    if (classLoader == null) {
      classLoader = WebAPIFactory.class.getClassLoader();
    }

    Class clazz = classLoader.loadClass(className);

    // Checked before construction so a wrong class fails with a clear message instead of a
    // ClassCastException on the cast below.
    if (!WebAPIFactory.class.isAssignableFrom(clazz)) {
      throw new Exception(
          "Class name provided by the 'alrano.samples.client.WebAPIFactory' property does not extend WebAPIFactory");
    }
    // Subclasses must declare a public constructor taking exactly one Properties argument.
    Constructor constructor = clazz.getConstructor(new Class[] {Properties.class});
    return (WebAPIFactory) constructor.newInstance(new Object[] {properties});
  }

  private TimeZone timeZone;
  private Locale locale;
  private Map<String, Object> properties;
  private Document wsdl;
  private String version;

  /**
   * This should not be called directly as you should use the newInstance methods instead, however
   * it can be extended to provide customizations to the WebAPIFactory functionality.
   * 
   * @param properties The default properties for this WebAPI.
   */
  public WebAPIFactory(Properties properties) throws IOException, ParserConfigurationException,
      SAXException {
    timeZone = TimeZone.getDefault();
    locale = Locale.getDefault();
    this.properties = new HashMap<String, Object>();
    for (Object keyObj : properties.keySet()) {
      // Properties read by load always have String keys. Any non-String key placed in the
      // Properties programmatically would throw here.
      String key = (String) keyObj;
      String value = properties.getProperty(key);

      /*
       * Cast special properties to the proper type.
       */

      if (Call.SESSION_MAINTAIN_PROPERTY.equals(key)) {
        // Boolean.valueOf treats only "true" (any case) as true; every other value, including
        // typos, becomes false.
        this.properties.put(key, Boolean.valueOf(value));
        continue;
      }

      // all other properties are just strings
      this.properties.put(key, value);
    }
    wsdl = loadWsdl();
    version = getVersion(wsdl);
  }

  protected Document loadWsdl() throws IOException, ParserConfigurationException, SAXException {
    // The resource is looked up through the runtime class's loader, so a subclass loaded elsewhere
    // finds the WSDL on its own class path.
    InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("WebAPIService.wsdl");
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(inputStream);
    } finally {
      inputStream.close();
    }
  }

  protected String getVersion(Document wsdl) {
    NodeList nodes = wsdl.getElementsByTagNameNS("http://webapi.lombardisoftware.com/annotations",
        "api");
    // Exactly one annotation element is required; zero or several both throw.
    if (nodes.getLength() != 1) {
      throw new IllegalStateException(
          "No {http://webapi.lombardisoftware.com/annotations}api element found in WSDL");
    }
    Element apiElement = (Element) nodes.item(0);
    return apiElement.getAttribute("version");
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  public Collection<String> getPropertyKeys() {
    // Returns a copy, so callers can iterate while the map is modified through setProperty.
    return new ArrayList<String>(properties.keySet());
  }

  public Document getWsdl() {
    return wsdl;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  public String getVersion() {
    return version;
  }

  public WebAPI newWebAPI() throws ServiceException {
    // Each call builds a new stub. Properties, time zone, locale and version are read now, so
    // later setter calls affect only stubs created afterwards.
    WebAPISoapStub stub = (WebAPISoapStub) new WebAPIServiceLocator().getWebAPISoap();
    for (String key : getPropertyKeys()) {
      Object value = getProperty(key);
      // Values are passed as stored. This is why the session property was converted to Boolean in
      // the constructor.
      stub._setProperty(key, value);
    }
    stub.setHeader("http://webapi.lombardisoftware.com", "ClientInfo",
        newClientInfo(getTimeZone(), getLocale(), true, getVersion(), false));
    return stub;
  }

  protected ClientInfo newClientInfo(TimeZone timeZone, Locale locale, boolean acceptsTimeZone,
      String version, boolean safelyIgnoresExtraXml) {
    ClientInfo clientInfo = new ClientInfo();
    // The offset is taken at the current instant, not a date tied to the request.
    clientInfo.setTimeZone(ClientUtilities.getTimeZoneOffset(timeZone));
    clientInfo.setLocale(locale.toString());
    clientInfo.setAcceptsTimeZone(acceptsTimeZone);
    clientInfo.setVersion(version);
    clientInfo.setSafelyIgnoresExtraXml(safelyIgnoresExtraXml);
    return clientInfo;
  }

}
