/*
 * Gives java.net.URL a handler for http and https URLs that runs each request through one shared
 * HttpClient, whose pooled connection manager lets requests reuse open connections. openConnection
 * hands out a Connection; on connect it turns the URL and the cached request properties into a GET
 * or HEAD method, copies the client's host configuration, applies timeouts, the proxy from system
 * properties and credentials from an optional PasswordAuthenticationSource, then executes the
 * request. Response code, headers and body are read from that executed method. URL comparison and
 * hashing are overridden so that host case and an omitted default port do not make equal URLs
 * differ. Credential, proxy-port and auth-scope caches live on the handler and are shared by all
 * its connections.
 */
package com.bellelor.net.http.commons;

import com.bellelor.net.LogFactory;
import com.bellelor.net.authentication.PasswordAuthenticationSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.logging.Log;

/**
 * A URLStreamHandler that can deal with HTTP URLs. This handler implements the
 * methods used by HttpURLConnection with support of persistent connections. <BR>
 * Support only the HTTP GET and HEAD.
 * 
 * @see org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
 * @see org.apache.commons.httpclient.HttpClient
 */
public class HttpClientURLStreamHandler extends URLStreamHandler {
  /**
   * Create an HttpClientURLStreamHandler using the client built by
   * {@link #createDefaultHttpClient()}.
   */
  public HttpClientURLStreamHandler() {
    // Each handler built this way gets its own new pooled client, not one shared with other
    // handlers.
    this(createDefaultHttpClient());
  }

  /**
   * The given client is shared by every Connection this handler opens, so the connection-manager
   * and authentication settings that connect() writes reach all of them.
   */
  public HttpClientURLStreamHandler(HttpClient client) {
    this.client = client;
  }

  /**
   * Trace-level entries log each call, and debug-level entries log the method, URL, timeouts and
   * proxy of each connect.
   */
  private static final Log LOG = LogFactory.getJCLog(HttpClientURLStreamHandler.class);

  private HttpClient client;

  private static final int MAX_HOST_CONNECTIONS = 10;

  private static final int MAX_CONNECTIONS = 40;

  public static HttpClient createDefaultHttpClient() {
    // The multi-threaded manager lets connections opened from several threads share one pool: at
    // most 10 open per host and 40 in total, with stale checking so that a pooled socket the
    // server has closed is not reused.
    final MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
    cm.setMaxConnectionsPerHost(MAX_HOST_CONNECTIONS);
    cm.setMaxTotalConnections(MAX_CONNECTIONS);
    cm.setConnectionStaleCheckingEnabled(true);
    return new HttpClient(cm);
  }

  /**
   * Creates a URLConnection. This method called by the java.net.URL
   * 
   * @param url
   * @return URLConnection
   */
  protected URLConnection openConnection(URL url) throws IOException {
    // Nothing is sent here; the request runs on the first connect(), which calls such as
    // getResponseCode, getHeaderField or getInputStream trigger.
    return new Connection(url);
  }

  /**
   * @return http default port 80
   */
  public int getDefaultPort() {
    // samePort also uses this as the port for any non-https URL that gives none.
    return 80;
  }

  /** cached static instance of HTTP date parser */
  protected static DateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

  static {
    // force the time zone to GMT
    TimeZone tz = TimeZone.getTimeZone("GMT");
    // HTTP dates are written in GMT; this fallback only applies if no GMT zone is returned.
    if (tz == null) tz = TimeZone.getDefault();
    httpDateFormat.setTimeZone(tz);
  }

  /**
   * getProxyPort keeps the last proxyPort property text it saw for each scheme alongside its
   * parsed value, so a string is reparsed only when it changes; the ports start at 80.
   */
  private String httpProxyPortCache = null;

  private int httpProxyPort = 80;

  private String httpsProxyPortCache = null;

  private int httpsProxyPort = 80;

  /**
   * Being an inner class, each connection reads the enclosing handler's client, proxy settings and
   * credential caches. connected is set only after a request has run, and until then request
   * properties and if-modified-since can still be changed.
   */
  public class Connection extends HttpURLConnection {
    public Connection(URL url) {
      super(url);

      // Both timeouts default to 10 seconds; connect() reads them, so callers may change them
      // before connecting.
      setConnectTimeout(10000);
      setReadTimeout(10000);
      // Copies the class-wide default at construction time; a later setFollowRedirects call does
      // not affect this instance.
      setInstanceFollowRedirects(getFollowRedirects());
    }

    /**
     * @see java.net.URLConnection#setRequestProperty(java.lang.String,
     *      java.lang.String)
     *      <p>
     *      Cache the key/value pair until connect() is called.
     */
    public void setRequestProperty(String key, String value) {
      LOG.trace("enter HttpURLConnection.setRequestProperty()");
      // Properties set after connecting are dropped without an error, since the request has
      // already been sent.
      if (connected == false) {
        // The map is kept by this class rather than the superclass, so getRequestProperty only
        // sees values stored here, and keys are matched case-sensitively.
        if (requestProperties == null) requestProperties = new HashMap();
        requestProperties.put(key, value);
      }
    }

    /**
     * @see java.net.HttpURLConnection#getRequestProperty(java.lang.String)
     */
    public String getRequestProperty(String key) {
      LOG.trace("enter HttpURLConnection.getRequestProperty()");
      if (requestProperties == null) return null;
      return (String) requestProperties.get(key);
    }

    /**
     * @see java.net.URLConnection#setIfModifiedSince(long)
     */
    public void setIfModifiedSince(long modificationDate) {
      LOG.trace("enter HttpURLConnection.setIfModifiedSince(long)");
      super.setIfModifiedSince(modificationDate);
    }

    /**
     * @see java.net.URLConnection#connect()
     *      <p>
     *      Creates method if necessary. Sets method headers for the client if
     *      necessary.
     */
    public void connect() throws IOException {

      LOG.trace("enter connect()");
      // Makes connect idempotent: every getter calls it, and only the first successful call sends
      // the request.
      if (connected) {
        // return quickly
        return;
      }
      LOG.debug(method + " - " + url);

      if (url == null) {
        throw new ProtocolException("Cannot connect to unknown URL");
      }

      // A URL such as "http:/path" parses with an empty host, and it is rejected here before any
      // request is built.
      if (url.getHost() == null || url.getHost().length() == 0) {
        throw new ProtocolException("Missing //server");
      }

      // set method headers for this connection if necessary
      try {

        org.apache.commons.httpclient.URI uri;

        // The scheme picks the HttpClient URI type, matched ignoring case; any other scheme fails
        // with UnknownServiceException, which is an IOException and so leaves through the
        // IOException branch below unchanged.
        if ("http".equalsIgnoreCase(url.getProtocol())) {
          uri = new org.apache.commons.httpclient.HttpURL(url.toExternalForm().toCharArray());
        } else if ("https".equalsIgnoreCase(url.getProtocol())) {
          uri = new org.apache.commons.httpclient.HttpsURL(url.toExternalForm().toCharArray());
        } else {
          throw new UnknownServiceException("Unknown scheme/protocol "
              + url.getProtocol());
        }

        // create the method
        if ("GET".equalsIgnoreCase(method)) {
          httpMethod = new org.apache.commons.httpclient.methods.GetMethod(uri.toString());
        } else if ("HEAD".equalsIgnoreCase(method)) {
          httpMethod = new org.apache.commons.httpclient.methods.HeadMethod(uri.toString());
        }

        // Only GET and HEAD produce a method; for POST or any other verb the field stays null and
        // this ProtocolException, also an IOException, reaches the caller unwrapped.
        if (httpMethod == null) {
          throw new ProtocolException("Unrecognized method - " + method);
        }

        // Headers must be on the method before it executes; a property set after this point is not
        // sent.
        setHeaders(httpMethod);

        // Redirects are followed by HttpClient itself, using this instance's setting.
        httpMethod.setFollowRedirects(getInstanceFollowRedirects());

        // The host configuration belongs to the shared client, so this connection takes its own
        // copy, and the proxy written by setProxy applies to this request alone.
        HostConfiguration hostConfig = client.getHostConfiguration();
        // A client without a host configuration gets an any-host one, stored on the shared client
        // so later connections start from it.
        if (hostConfig == null) {
          hostConfig = new HostConfiguration(HostConfiguration.ANY_HOST_CONFIGURATION);
          client.setHostConfiguration(hostConfig);
        }
        hostConfig = new HostConfiguration(hostConfig);

        int timeout = getConnectTimeout();
        if (LOG.isDebugEnabled()) LOG.debug("connect(" + url
                                            + ") connectTimeout=" + timeout);
        // The connect timeout is set on the shared connection manager's parameters, so it also
        // applies to other connections using this client; a negative value becomes 0, which socket
        // timeouts read as no limit.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(
                                                                           (timeout >= 0 ? timeout
                                                                               : 0));
        timeout = getReadTimeout();
        if (LOG.isDebugEnabled()) LOG.debug("connect(" + url + ") readTimeout="
                                            + timeout);
        // The read timeout goes on this method's parameters only, so it does not reach other
        // connections; negatives become 0 as above.
        httpMethod.getParams().setSoTimeout((timeout >= 0 ? timeout : 0));

        // The proxy must be set before setAuthentication, because getProxyCredentials reads the
        // proxy host and port from this connection's host configuration.
        setProxy(url.getProtocol(), hostConfig);

        if (LOG.isDebugEnabled()) LOG.debug("connect(" + url + ") proxy="
                                            + hostConfig.getProxyHost() + ":"
                                            + hostConfig.getProxyPort());

        setAuthentication(httpMethod, hostConfig);

        // Runs the request on the copied host configuration, so the proxy chosen by setProxy is
        // used for this request.
        client.executeMethod(hostConfig, httpMethod);

        // Held as the body stream; it can be null when the response has no body, which
        // getInputStream reports as an error.
        inputStream = httpMethod.getResponseBodyAsStream();

        // Reached only when execution succeeded, so a failed connect leaves the connection
        // unconnected and a later call retries the whole request.
        connected = true;
      } catch (org.apache.commons.httpclient.URIException uriException) {
        // URIException is itself an IOException in HttpClient, so it must be caught before the
        // general IOException branch to be turned into MalformedURLException.
        MalformedURLException mue = new MalformedURLException("Unrecognized URL: "
                                                              + uriException.getLocalizedMessage());
        mue.initCause(uriException);
        throw mue;
      } catch (IOException ioe) {
        if (LOG.isDebugEnabled()) LOG.debug(method + " " + url, ioe);
        // The lookup error is rewrapped so its message reads "Unknown host <name>", keeping the
        // original cause when there is one.
        if (ioe instanceof UnknownHostException) {
          UnknownHostException uhe = new UnknownHostException("Unknown host "
                                                              + ioe.getMessage());
          if (ioe.getCause() != null) uhe.initCause(ioe.getCause());
          throw uhe;
        }
        throw ioe;
      } catch (Throwable re) {
        // Runtime errors, such as an illegal argument from HttpClient, are turned into a
        // ProtocolException naming the method and URL, with the original as cause.
        String message = "Cannot " + method + " " + url + " - "
                         + re.getMessage();
        ProtocolException exception = new ProtocolException(message);
        exception.initCause(re);
        throw exception;
      }
    }

    /**
     * Every cached property with a non-null key and value becomes a request header through
     * toString(), and a later setRequestHeader with the same name overrides an earlier one.
     */
    protected void setHeaders(HttpMethod httpMethod) {
      // send all externally set request properties
      if (requestProperties != null) {
        Iterator entries = requestProperties.entrySet().iterator();
        while (entries.hasNext()) {
          Map.Entry nv = (Map.Entry) entries.next();
          Object name = nv.getKey();
          Object value = nv.getValue();
          if ((name != null) && (value != null)) {
            httpMethod.setRequestHeader(name.toString(), value.toString());
          }
        }
      }

      // if-modified-since
      if (ifModifiedSince != 0) {
        // The shared formatter is not thread-safe, so connections take turns with it.
        synchronized (httpDateFormat) {
          // Example: an ifModifiedSince of 86400000 ms gives "Fri, 02 Jan 1970 00:00:00 GMT"; a
          // value of 0 means unset and no header is sent.
          httpMethod.setRequestHeader("if-modified-since",
                                      httpDateFormat.format(new Date(
                                                                     ifModifiedSince)));
        }
      }
    }

    /**
     * @see java.net.URLConnection#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
      // HEAD is refused before connecting, so asking for the body of a HEAD request never sends
      // it.
      if ("HEAD".equalsIgnoreCase(method)) {
        throw new UnknownServiceException(method + " " + url
                                          + " does not support input");
      }
      connect();
      if (inputStream == null) {
        // Covers a connected response that has no body stream.
        throw new IOException(method + " " + url + " does not provide input");
      }

      return inputStream;
    }

    /**
     * @see java.net.URLConnection#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
      // Only GET and HEAD are supported, so no request body can be written.
      throw new UnknownServiceException("HTTP Method-" + method
                                        + " does not support output");
    }

    /**
     * @see java.net.HttpURLConnection#disconnect()
     */
    public void disconnect() {
      LOG.trace("enter Connection.disconnect()" + url);
      // Delegates to reset, which returns the method and clears the connected flag so the next
      // call to connect sends a new request.
      reset();
    }

    public void reset() {
      if (connected) {
        if (inputStream != null) {
          try {
            int toRead = inputStream.available();
            if (toRead > 0) {
              inputStream.skip(toRead);
              inputStream.close();
              inputStream = null;
              requestProperties = null;
            }
          } catch (IOException ioe) {
          }
        }
        // Recycling lets the same HttpMethod object be reused, and clearing connected makes the
        // next getter run connect() again.
        httpMethod.recycle();
        connected = false;
      }
    }

    /**
     * @see java.net.HttpURLConnection#usingProxy()
     */
    public boolean usingProxy() {
      // Only checks whether the proxy host system property for the URL's scheme is set; it does
      // not trim the value or look at the host configuration used for the request.
      return (url == null ? false : (getProxyHost(url.getProtocol(),
                                                  url.getHost()) != null));
    }

    /**
     * @see java.net.HttpURLConnection#getResponseCode()
     */
    public int getResponseCode() throws IOException {
      LOG.trace("enter HttpURLConnection.getResponseCode()");
      connect();
      // Connects first if needed, so the first status query sends the request.
      return httpMethod.getStatusCode();
    }

    /**
     * @see java.net.HttpURLConnection#getResponseMessage()
     */
    public String getResponseMessage() throws IOException {
      LOG.trace("enter HttpURLConnection.getResponseMessage()");
      connect();
      // This is the reason phrase from the status line, such as "Not Found" for 404.
      return httpMethod.getStatusText();
    }

    /**
     * @see java.net.URLConnection#getHeaderField(java.lang.String)
     */
    public String getHeaderField(String name) {
      LOG.trace("enter HttpURLConnection.getHeaderField(String)");
      try {
        connect();
        Header[] headers = httpMethod.getResponseHeaders();

        // Match is the last header with this name
        for (int i = headers.length - 1; i >= 0; --i) {
          if (headers[i].getName().equalsIgnoreCase(name)) {
            return headers[i].getValue();
          }
        }
      } catch (IOException ioe) {
        LOG.warn("Cannot get header field", ioe);
        // fall through
      }
      return null;
    }

    /**
     * @see java.net.URLConnection#getHeaderFieldKey(int)
     */
    public String getHeaderFieldKey(int keyPosition) {
      LOG.trace("enter HttpURLConnection.getHeaderFieldKey(int)");
      // Position 0 stands for the status line, which has no name, so it yields null without
      // connecting.
      if (keyPosition == 0) return null;
      try {
        connect();
        Header[] headers = httpMethod.getResponseHeaders();

        if (keyPosition < 0 || keyPosition > headers.length) {
          return null;
        }
        // Keys are 1-based: position 1 is the first response header, so headers[0]; a position
        // past the last header gives null.
        return headers[keyPosition - 1].getName();
      } catch (IOException ioe) {
        LOG.warn("Cannot get header field", ioe);
        // fall through
      }
      return null;
    }

    /**
     * @see java.net.URLConnection#getHeaderField(int)
     */
    public String getHeaderField(int position) {
      LOG.trace("enter HttpURLConnection.getHeaderField(int)");
      try {
        connect();
        if (position == 0) {
          // Position 0 returns the whole status line text, and positions 1 to n return header
          // values using the same 1-based mapping as getHeaderFieldKey.
          return httpMethod.getStatusLine().toString();
        }
        Header[] headers = httpMethod.getResponseHeaders();

        if (position < 0 || position > headers.length) {
          return null;
        }
        return headers[position - 1].getValue();

      } catch (IOException ioe) {
        LOG.warn("Cannot get header field", ioe);
        // fall through
      }
      return null;
    }

    /**
     * Writes credentials into the shared client's state and the preemptive flag into its
     * parameters, so what one connection sets here is also seen by concurrent requests through the
     * same client. The preemptive flag is turned off first and turned back on only when server or
     * proxy credentials are found.
     */
    private void setAuthentication(HttpMethod httpMethod, HostConfiguration hostConfig) {
      try {

        URL url = getURL();

        httpMethod.setDoAuthentication(true);
        client.getParams().setAuthenticationPreemptive(false);

        // set client authentication
        String realm = getRealm(url);
        // A null realm from the source, or having no source at all, skips server credentials
        // entirely.
        if (realm != null) {
          Credentials credentials = getCredentials(url);
          if (credentials != null) {
            // The credentials are registered twice: under host, port and realm, and under the
            // any-realm, any-scheme scope from getAuthScopePreemptive, so HttpClient can match
            // them either by realm or ahead of any challenge.
            AuthScope permAuth = new AuthScope(url.getHost(), url.getPort(),
                                               realm);
            client.getState().setCredentials(permAuth, credentials);

            AuthScope authScope = getAuthScopePreemptive(url);
            client.getState().setCredentials(authScope, credentials);

            // permanent set AuthenticationPreemptive true
            client.getParams().setAuthenticationPreemptive(true);
          }
        }

        // set client proxy authentication
        Credentials proxyCredentials = getProxyCredentials(url, hostConfig);
        // Proxy credentials are offered for any scope; when none are found, earlier proxy
        // credentials are cleared from the shared state so they are not sent through a different
        // proxy.
        if (proxyCredentials != null) {
          client.getState().setProxyCredentials(AuthScope.ANY, proxyCredentials);
          // permanent set AuthenticationPreemptive true
          client.getParams().setAuthenticationPreemptive(true);
        } else {
          client.getState().clearProxyCredentials();
        }

      } catch (Exception ex) {
        // Any failure while gathering credentials leaves the request to run without authentication
        // rather than aborting connect().
        LOG.warn("Set Authentication " + httpMethod + " failed", ex);
        httpMethod.setDoAuthentication(false);
        client.getParams().setAuthenticationPreemptive(false);
      }
    }

    /**
     * Set by connect() and read by the status and header getters, all of which call connect()
     * first so it is populated before use.
     */
    private HttpMethod httpMethod = null;

    /**
     * Created on the first setRequestProperty and read by setHeaders during connect.
     */
    private Map requestProperties;

    private InputStream inputStream;

    private OutputStream outputStream;

  }

  /**
   * @see java.net.URLStreamHandler#getHostAddress(java.net.URL)
   */
  protected InetAddress getHostAddress(URL url) {
    if (LOG.isTraceEnabled()) LOG.trace("getHostAddress(" + url + ")");

    // Logs the call; the address lookup is done by the base handler.
    return super.getHostAddress(url);
  }

  /**
   * Null-safe comparisons: two nulls are equal and one null never equals a string.
   */
  protected boolean equalsIgnoreCase(String s1, String s2) {
    if (s1 == null) return s2 == null;
    if (s2 == null) return false;
    return s1.equalsIgnoreCase(s2);
  }

  protected boolean equals(String s1, String s2) {
    if (s1 == null) return s2 == null;
    if (s2 == null) return false;
    return s1.equals(s2);
  }

  /**
   * @see java.net.URLStreamHandler#equals(java.net.URL,
   *      java.net.URL)
   */
  protected boolean equals(URL url, URL otherUrl) {
    if (LOG.isTraceEnabled()) LOG.trace("equals(" + url + ", " + otherUrl + ")");

    // Two URLs are equal when they point to the same file and have the same fragment, compared
    // case-sensitively.
    boolean retValue = (url == otherUrl);

    if (!retValue) {
      retValue = sameFile(url, otherUrl) && equals(url.getRef(),
                                                   otherUrl.getRef());
    }

    return retValue;
  }

  /**
   * @see java.net.URLStreamHandler#sameFile(java.net.URL, java.net.URL)
   */
  protected boolean sameFile(URL url, URL otherUrl) {
    if (LOG.isTraceEnabled()) LOG.trace("sameFile(" + url + ", " + otherUrl
                                        + ")");

    boolean retValue = (url == otherUrl);

    if (!retValue) {
      // A null on either side is handled here, so the field comparisons below never receive a null
      // URL.
      if (url == null) return (otherUrl == null);
      if (otherUrl == null) return false;
      // Protocol and host ignore case, while file (path plus query) and user info must match
      // exactly; the port is compared through samePort.
      retValue = equalsIgnoreCase(url.getProtocol(), otherUrl.getProtocol())
                 && equals(url.getFile(), otherUrl.getFile())
                 && equals(url.getUserInfo(), otherUrl.getUserInfo())
                 && samePort(url, otherUrl) && hostsEqual(url, otherUrl);
    }

    return retValue;
  }

  /**
   * @see java.net.URLStreamHandler#hostsEqual(java.net.URL,
   *      java.net.URL)
   */
  protected boolean hostsEqual(URL url, URL otherUrl) {
    if (LOG.isTraceEnabled()) LOG.trace("hostsEqual(" + url + ", " + otherUrl
                                        + ")");

    // Host names are compared as text, ignoring case, without resolving addresses, so two names
    // for one server are not equal.
    return equalsIgnoreCase(url.getHost(), otherUrl.getHost());
  }

  protected boolean samePort(URL url, URL otherUrl) {
    int port = url.getPort();
    int otherPort = otherUrl.getPort();
    if (port == otherPort) return true;
    // As in hashCode, an https URL without a port means 443.
    if (port == -1) port = "https".equalsIgnoreCase(url.getProtocol()) ? 443 : getDefaultPort();
    if (otherPort == -1) otherPort = "https".equalsIgnoreCase(otherUrl.getProtocol()) ? 443 : getDefaultPort();
    return port == otherPort;
  }

  /**
   * @see java.net.URLStreamHandler#parseURL(java.net.URL,
   *      java.lang.String, int, int)
   */
  protected void parseURL(URL url, String spec, int start, int limit) {
    if (LOG.isTraceEnabled()) LOG.trace("-->parseURL(" + url + " " + spec + " "
                                        + start + " " + limit + ")");

    // Parsing is left to the base handler; the lower-casing of the protocol happens in setURL,
    // which it calls.
    super.parseURL(url, spec, start, limit);

    if (LOG.isTraceEnabled()) LOG.trace("<--parseURL(" + url + " " + spec + " "
                                        + start + " " + limit + ")");
  }

  /**
   * @return a string representing the specified URL.
   */
  protected String toExternalForm(URL url) {
    if (LOG.isTraceEnabled()) LOG.trace("toExternalForm()");

    return super.toExternalForm(url);
  }

  /**
   * Sets the fields of the URL argument to the indicated values.
   */
  protected void setURL(URL url, String protocol, String host, int port,
                        String authority, String userInfo, String path,
                        String query, String ref) {
    if (LOG.isTraceEnabled()) LOG.trace("-->setURL8(" + url + ")");

    // The protocol is lower-cased before it is stored, so the case-sensitive "https" check in
    // hashCode still recognises "HTTPS" URLs.
    super.setURL(url, (protocol != null ? protocol.toLowerCase() : null), host,
                 port, authority, userInfo, path, query, ref);

    if (LOG.isTraceEnabled()) LOG.trace("<--setURL8(" + url + ")");
  }

  protected void setURL(URL url, String protocol, String host, int port,
                        String file, String ref) {
    if (LOG.isTraceEnabled()) LOG.trace("setURL5(" + url + ")");

    // This overload passes the protocol through unchanged.
    super.setURL(url, protocol, host, port, file, ref);

  }

  protected int hashCode(URL url) {

    // Each part is shifted by a different amount before XOR so that equal strings in different
    // fields do not cancel out.
    int h = 0;

    // Generate the protocol part.
    String protocol = url.getProtocol();
    if (protocol != null) h ^= protocol.hashCode();

    // Generate the host part.
    String host = url.getHost();
    // The host is lower-cased to match hostsEqual, so hosts that differ only in case hash alike.
    if (host != null) h ^= host.toLowerCase().hashCode() << 1;

    // Generate the file part.
    String file = url.getFile();
    if (file != null) h ^= file.hashCode() << 2;

    // Generate the port part
    int port = url.getPort();
    if (port == -1) {
      port = ("https".equals(protocol) ? 443 : 80);
    }
    h ^= port << 3;

    // Generate the ref part.
    String ref = url.getRef();
    // The fragment is included because equals compares it.
    if (ref != null) h ^= ref.hashCode() << 4;

    return h;
  }

  /**
   * Returns the host of the default proxy for the passed in URL's scheme.
   * 
   * Here, the proxies are set in the system properties 'http.proxyHost' and
   * 'http.proxyPort' or 'https.proxyHost' and 'https.proxyPort'.
   * <p>
   * 
   * <pre>
   *  // Protocol to scheme mapping
   *  remember URL's are protocol://host:port/files
   *  protocol        scheme          proxy
   *  http         => http         => http.proxyHost:http.proxyPort
   *  https        => https        => https.proxyHost:https.proxyPort
   *  otherScheme  => otherScheme  => (none)
   * </pre>
   * 
   * @param scheme Scheme of URL.
   * @return host of proxy to use when making URLs w/ this scheme or null if no
   *         proxy is available for this particular scheme.
   */
  protected String getProxyHost(String scheme, String host) {
    // The value is read fresh from system properties on every call, so changes take effect on the
    // next request; it is returned untrimmed and setProxy trims it.
    if ("http".equalsIgnoreCase(scheme)) {
      return System.getProperty("http.proxyHost");
    }
    if ("https".equalsIgnoreCase(scheme)) {
      return System.getProperty("https.proxyHost");
    }
    return null;
  }

  /**
   * Returns the proxy port configured in the system property 'http.proxyPort'
   * or 'https.proxyPort', caching the parsed value.
   * 
   * @return the configured proxy port; the last parsed value (initially 80)
   *         if none is configured.
   */
  protected int getProxyPort(String scheme, String host)
      throws NumberFormatException {
    // Starts from the stored value for the scheme, so when the property is unset or unchanged the
    // last parsed port, initially 80, is returned.
    int returns = 0;
    String prop = null;
    String cache = null;
    boolean isSecure = "https".equalsIgnoreCase(scheme);
    if (isSecure) {
      prop = System.getProperty("https.proxyPort");
      cache = httpsProxyPortCache;
      returns = httpsProxyPort;
    } else {
      prop = System.getProperty("http.proxyPort");
      cache = httpProxyPortCache;
      returns = httpProxyPort;
    }
    // Example: http.proxyPort=" 3128 " differs from the cached text, so it is trimmed and parsed
    // to 3128; a second call with the same text skips parsing. A non-numeric value throws here,
    // before the stored fields are updated.
    if (prop != null && !prop.equals(cache)) {
      returns = Integer.parseInt(prop.trim());
    }
    // The stored port and raw text are updated even when the property is absent, which sets the
    // cached text to null and keeps the old port.
    if (!isSecure) {
      httpProxyPort = returns;
      httpProxyPortCache = prop;
    } else {
      httpsProxyPort = returns;
      httpsProxyPortCache = prop;
    }
    return returns;
  }

  /**
   * Set the proxy host and port of the given host configuration.
   * 
   * @param scheme
   */
  protected void setProxy(String scheme, HostConfiguration config)
      throws IOException {
    String proxyHost = getProxyHost(scheme, config.getHost());
    // A missing or blank proxy host clears any proxy on the configuration, so this request
    // connects directly.
    if (proxyHost == null) {
      // no proxy host
      config.setProxyHost(null);
      return;
    }
    proxyHost = proxyHost.trim();
    if (proxyHost.length() == 0) {
      // no proxy host
      config.setProxyHost(null);
      return;
    }
    try {
      if (LOG.isDebugEnabled()) LOG.debug("setProxy(" + proxyHost
                                          + ":"
                                          + getProxyPort(scheme, config.getHost()));
      // The debug line above also calls getProxyPort, so the port may be read twice; the second
      // call reuses the cached parse.
      config.setProxy(proxyHost, getProxyPort(scheme, config.getHost()));
    } catch (NumberFormatException nfe) {
      // Surfaces a bad port as an IOException so connect() reports it like any other I/O failure.
      throw new IOException("Unrecognized proxyPort \"" + httpProxyPortCache);
    }
  }

  public static final boolean isAuthenticationSchemeSupported(String scheme) {
    // Case-insensitive: "basic" and "DIGEST" are both accepted, and null is not.
    return scheme != null
           && (AUTH_SCHEME_BASIC.equalsIgnoreCase(scheme) || AUTH_SCHEME_DIGEST.equalsIgnoreCase(scheme));
  }

  /**
   * @param passwordAuthenticationSource the passwordAuthenticationSource to set
   */
  public void setPasswordAuthenticationSource(PasswordAuthenticationSource passwordAuthenticationSource) {
    // Without a source, getRealm, getCredentials and getProxyCredentials all return null, and
    // requests go out without credentials.
    this.passwordAuthenticationSource = passwordAuthenticationSource;
  }

  private PasswordAuthenticationSource passwordAuthenticationSource;

  private PasswordAuthentication passwordAuthenticationCache;

  private UsernamePasswordCredentials usernamePasswordCredentialsCache;

  private PasswordAuthentication getPasswordAuthentication(URL url) {
    if (passwordAuthenticationSource != null) {
      // The source is asked again for every URL, so the credentials it returns can change between
      // requests.
      return passwordAuthenticationSource.getPasswordAuthentication(url);
    } else {
      return null;
    }
  }

  private String getRealm(URL url) {
    if (passwordAuthenticationSource != null) {
      return passwordAuthenticationSource.getRealm(url);
    } else {
      return null;
    }
  }

  private boolean equals(char[] c1, char[] c2) {
    // Null-safe array comparison: two nulls are equal, and otherwise the arrays must have the same
    // length and chars.
    return c1 != null ? (c2 != null ? Arrays.equals(c1, c2) : false) : c2 == null;
  }

  private boolean equals(PasswordAuthentication auth1, PasswordAuthentication auth2) {
    // Two authentications match when user names are equal and password characters are equal, or
    // when both are null.
    return auth1 != null ? (auth2 != null ? equals(auth1.getUserName(),
                                                    auth2.getUserName()) && equals(auth1.getPassword(),
                                                                                   auth2.getPassword())
                                          : false)
                         : auth2 == null;
  }

  private Credentials getCredentials(URL url) {
    Credentials rv;
    PasswordAuthentication authentication = getPasswordAuthentication(url);
    if (authentication != null) {
      // Locks on the handler because every connection of this handler shares these cache fields.
      synchronized (this) {
        if (passwordAuthenticationCache == null
            || usernamePasswordCredentialsCache == null
            || !equals(passwordAuthenticationCache, authentication)) {
          // A new credentials object is built only when the source returns a different user name
          // or password; otherwise the cached one is reused, so repeated requests hand the same
          // instance to the client.
          usernamePasswordCredentialsCache = new UsernamePasswordCredentials(authentication.getUserName(),
                                                                             new String(
                                                                                        authentication.getPassword()));
          passwordAuthenticationCache = authentication;
        }
        rv = usernamePasswordCredentialsCache;
      }
    } else {
      rv = null;
    }
    return rv;
  }

  private PasswordAuthentication proxyAuthentication;

  private UsernamePasswordCredentials proxyCredentials;

  private Credentials getProxyCredentials(URL url, HostConfiguration config) {
    Credentials rv = null;
    String urlScheme = url != null ? url.getProtocol() : null;
    if (passwordAuthenticationSource != null && urlScheme != null
        && config != null) {
      // Proxy credentials are looked up only when setProxy has configured a proxy host on the
      // connection's host configuration.
      if (config.getProxyPort() >= 0 && config.getProxyHost() != null) {
        // Asked for each request that goes through a proxy; the answer is keyed by URL scheme
        // only, not by proxy host.
        PasswordAuthentication newProxyAuth = passwordAuthenticationSource.getProtocolProxyAuthentication(urlScheme);
        synchronized (this) {
          // The cached proxy credentials are rebuilt only when the source's answer changes; a null
          // answer clears them, so setAuthentication will clear the client's proxy credentials.
          if (!equals(proxyAuthentication, newProxyAuth)) {
            proxyAuthentication = newProxyAuth;
            if (newProxyAuth == null) {
              proxyCredentials = null;
            } else {
              proxyCredentials = new UsernamePasswordCredentials(
                                                                 newProxyAuth.getUserName(),
                                                                 String.valueOf(newProxyAuth.getPassword()));
            }
          }
          rv = proxyCredentials;
        }
      }
    }
    return rv;
  }

  private AuthScope authScopeCache;

  protected AuthScope getAuthScopePreemptive(URL uri) {
    synchronized (this) {
      // The cached scope is reused while host and port stay the same; switching to another server
      // replaces it, since only one scope is kept.
      if (authScopeCache == null
          || (authScopeCache.getPort() != uri.getPort())
          || !equals(authScopeCache.getHost(), uri.getHost())
          || !equals(AuthScope.ANY_REALM, authScopeCache.getRealm())
          || !equals(AuthScope.ANY_SCHEME, authScopeCache.getScheme())) {
        // An any-realm, any-scheme scope lets the stored credentials match this host and port
        // whatever realm the server names.
        authScopeCache = new AuthScope(uri.getHost(), uri.getPort(),
                                       AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
      }
      return authScopeCache;
    }
  }

  /**
   * isAuthenticationSchemeSupported compares scheme names to these two constants, ignoring case.
   */
  private static final String AUTH_SCHEME_BASIC = "Basic";

  private static final String AUTH_SCHEME_DIGEST = "Digest";

}
