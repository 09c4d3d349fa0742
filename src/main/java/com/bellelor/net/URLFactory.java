/*
 * Turns URL strings and URL parts into java.net.URL objects, including for protocols the runtime
 * has no handler for, and keeps lower-cased, path-normalized results in a shared cache. Static
 * helpers check scheme and host characters, and a single static instance, replaceable through
 * setInstance, serves callers. In the nested default implementation, a string lookup first tries
 * the weakly keyed cache. On a miss, getSupportedURL parses the string and resolves it against a
 * context, and normalize lowercases the protocol and host, drops default http/https ports and
 * collapses '.' and '..' segments. When parsing fails, getURL falls back to a placeholder handler
 * (unsupported, unknown or malformed) instead of failing.
 */
package com.bellelor.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;

/** 
 * It is used to get unknown protocol URLs, resolve
 * relative URLs and to simplify callers.
 */
public abstract class URLFactory implements java.io.Serializable 
{
  protected URLFactory() {
    // force construction
  }

  /**
   * Built when the class initializes, so the default factory's constructor runs and registers the
   * unknown handler even if setInstance later replaces it.
   */
  private static URLFactory currentInstance = 
    new DefaultURLFactory ();
    
  /**
   * The current instance of java application's URLFactory
   * if one was set by a call to setInstance otherwise
   * the DefaultURLFactory implementation instance.
   * @return URLFactory object to use
   * @see #setInstance
   */
  public static URLFactory getInstance () {
    return currentInstance;
  }

  /**
   * Returns the schema (protocol) of a URI string.
   * @return null on parse error.
   */
  public static String getSchema (String uri)
  {
    String returns = null;
    if (uri != null)
    {
      char scheme[] = uri.toCharArray ();
      int schemaIndex;
      for (schemaIndex = 0; schemaIndex < scheme.length; 
           schemaIndex++) 
      {
        char sc = scheme[schemaIndex];
        if (! isSchemaChar (sc))
          break;
      }
      if (schemaIndex > 0 && schemaIndex < scheme.length &&
          ':' == scheme[schemaIndex]) 
      {
        // has schema 
        returns = new String (scheme,0,schemaIndex);
      }
    }
    return returns;
  }

  public static boolean isProtocolValid (String protocol) 
  {
    // True only for a non-empty string made wholly of scheme characters; null and empty give
    // false.
    if (protocol != null && protocol.length() >= 1) {
      char scheme[] = protocol.toCharArray();
      for (int schemeIndex = 0; schemeIndex < scheme.length;
           schemeIndex++) 
      {
        char sc = scheme[schemeIndex];
        if (!isSchemaChar (sc)) {
          return false;
        }
      }
      return true;
    }
    else return false;
  }

  public static boolean isSchemaChar (char ch) {
    // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
    return Character.isLetterOrDigit(ch) ||
      ch == '.' || ch == '+' || ch == '-';
  }

  public static boolean isHostValid (String host)
  {
    // Null and empty hosts are rejected before the char[] overload does the per-character check.
    if (host != null && host.length() > 0) {
      return isHostValid(host.toCharArray());
    }
    else return false;
  }

  public static boolean isHostIdentifierStart (char c) {
    return Character.isLetterOrDigit(c) ;
  }

  public static boolean isHostIdentifierPart (char c) {
    return Character.isLetterOrDigit(c) ||
      c == '-' || c == '.';
  }

  public static boolean isHostValid (char[]host) 
  {
    if (host != null && host.length > 0) {
      if (isHostIdentifierStart (host[0])) 
      {
        for (int hostIndex = 1; 
             hostIndex < host.length; hostIndex++) 
        {
          char hc = host[hostIndex];
          if (!isHostIdentifierPart (hc)) {
            return false;
          }
        }
        return true;
      }
      else {
        return false;
      }
    }
    else return false;
  }

  /**
   * Set the current instance of java application's URLFactory that
   * is to be used by URLFactory.getInstance.
   * @see #getInstance
   */
  public static void setInstance( URLFactory factory ) {
    // A plain static assignment, so the value passed, null included, is what every later
    // getInstance call returns.
    currentInstance = factory;
  }

  /**
   * The contract that DefaultURLFactory below fulfils; callers reach it through getInstance.
   */
  public abstract URL getURL (String spec)
    throws java.net.MalformedURLException;
  public abstract URL getSupportedURL (String spec)
    throws java.net.MalformedURLException;
  public abstract URL getURL (String protocol, String host, 
                              int port, String file ) 
    throws java.net.MalformedURLException;
  public abstract URL getURL (String protocol, String host, 
                              String file ) 
    throws java.net.MalformedURLException;
  public abstract URL getURL (String protocol, String host, 
                              int port, String file,
                              java.net.URLStreamHandler handler) 
    throws java.net.MalformedURLException;
  public abstract URL getURL (URL context, String spec)
    throws java.net.MalformedURLException;
  public abstract URL getSupportedURL (URL context, String spec)
    throws java.net.MalformedURLException;
  public abstract URL normalize (URL url );
  public abstract java.util.Iterator knownURLs () ;
  public abstract String [] getKnownSchemas ();
  public abstract boolean isUnsupported (URL url) ;


  /** 
    * DefaultURLFactory handles all protocols including file:, http: etc. 
    */
  public static class DefaultURLFactory extends URLFactory {
    private static final Log LOG
      = LogFactory
      .getJCLog( DefaultURLFactory.class );
    /**
     * The protocol name the constructor registers with the unknown handler;
     * UnknownURLStreamHandler leaves this prefix out when printing URLs.
     */
    public final static String UNKNOWN_PROTOCOL = "unknown";
    private final static String UNKNOWN_HOST = "";
    private final static String UNKNOWN_FILE = "";

    /**
     * Registers the unknown handler, then builds unknownProtocolURL, the fallback context that
     * getURL uses when the caller gives none. If that fails, it tries in turn a file URL for a
     * relative "unknown" path, a fixed loopback http URL, and finally this class's own class-file
     * resource, which Class.getResource may return as null.
     */
    public DefaultURLFactory () {
      try {
        // register protocol handler for "unknown"
        DefaultURLStreamHandlerFactory.registerHandler
          (UNKNOWN_PROTOCOL, UnknownURLStreamHandler.getInstance ());
        // do not rely on URL for getting non-null
        unknownProtocolURL = new URL
          (UNKNOWN_PROTOCOL,UNKNOWN_HOST,-1,UNKNOWN_FILE,
           UnknownURLStreamHandler.getInstance());
      }
      catch (Exception ex) {
        LOG.error ("unknown protocol URL could not be created",ex);
        try {
          unknownProtocolURL = new File (UNKNOWN_PROTOCOL).toURL ();
        }
        catch (MalformedURLException mue) {
          try {
            unknownProtocolURL = new URL ("http://127.0.0.1/unknown/");
          }
          catch (MalformedURLException mue2) {
            Class cls = getClass ();
            String resourceName = cls.getName() + ".class";
            Package pkg = cls.getPackage ();
            if (pkg != null) {
              String pName = pkg.getName ();
              if (pName != null) {
                // Strips the package prefix so getResource resolves the name relative to the
                // package. For example, "com.bellelor.net.URLFactory$DefaultURLFactory.class"
                // becomes "URLFactory$DefaultURLFactory.class".
                resourceName = resourceName.substring (pName.length() + 1,
                                                       resourceName.length ());
              }
            }
            unknownProtocolURL = cls.getResource (resourceName);
          }
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug ("unknownProtocolURL="+unknownProtocolURL);
      }
      // Maps request strings and external forms to URLs. Weak keys let an entry go once nothing
      // else holds its key string, and the synchronized wrapper lets threads share one factory.
      map = java.util.Collections.synchronizedMap (new WeakHashMap   <String,URL> ()) ;
      numCreated =0L;
      numFound =0L;
      timeCreate =0L;
      timeFound =0L;
    }

    /**
     * Memo of one handler per protocol, filled only by getURLStreamHandler.
     */
    private java.util.Map urlStreamHandlerByProtocol =
      java.util.Collections.synchronizedMap (new java.util.HashMap ());
    /**
     * Returns null when DefaultURLStreamHandlerFactory.isURLStreamHandlerFactory() is true,
     * leaving new URL(...) to find the handler itself. Otherwise each protocol's handler is
     * created once through that factory and reused. The unlocked containsKey is a fast path. The
     * check repeats under the lock because every put happens there, so two threads cannot both
     * create and store a handler for the same protocol.
     */
    private java.net.URLStreamHandler getURLStreamHandler (String protocol) {
      java.net.URLStreamHandler returns;
      if (! DefaultURLStreamHandlerFactory.isURLStreamHandlerFactory()) {
        if (!urlStreamHandlerByProtocol.containsKey (protocol)) {
          synchronized (this) {
            if (!urlStreamHandlerByProtocol.containsKey (protocol)) {
              returns = DefaultURLStreamHandlerFactory.getInstance().createURLStreamHandler (protocol);
              urlStreamHandlerByProtocol.put (protocol, returns);
            }
            else {
              returns = (java.net.URLStreamHandler) urlStreamHandlerByProtocol.get (protocol);
            }
          }
        }
        else {
          returns = (java.net.URLStreamHandler) urlStreamHandlerByProtocol.get (protocol);
        }
      }
      else {
        returns = null;
      }
      return returns;
    }
    /**
     * Context for relative specs in getURL's recovery path when the caller passed none; set only
     * by the constructor.
     */
    private URL unknownProtocolURL = null;

    private Map map;
    private long numCreated, numFound, timeCreate, timeFound;

    /**
     * Stores url under spec and returns it; with a null url it instead removes whatever was cached
     * under spec and returns that.
     */
    protected URL cache(String spec, URL url) {
      if (url == null) {
        return (URL) map.remove(spec);
      } else {
        map.put(spec, url);
        return url;
      }
    }
    /**
     * Keys by external form, so a later find with the same printed string hits this entry.
     */
    protected URL cache (URL url) {
      if (url != null) {
        return cache (url.toExternalForm(), url);
      }
      else {
        return cache (null,null);
      }
    }
    public URL normalize (URL url ) {
      return normalize (url, null);
    }

    protected URL normalize (URL url, 
                             java.net.URLStreamHandler handler) 
    {
      String proto = normalizeProtocol (url.getProtocol ());
      String host = normalizeHost (url.getHost ());
      String file = normalizeFile (url.getFile (), proto);
      String ref = url.getRef ();
      int port = normalizePort (url.getPort(), proto);
      if (!isSame (proto, url.getProtocol ()) ||
          !isSame (host, url.getHost ()) ||
          port != url.getPort () ||
          !isSame (file, url.getFile ())) 
      {
        if (ref != null && ref.length () > 0) {
          if (file == null) {
            file = ref;
          }
          else {
            file = file + '#' + ref;
          }
        }
        try {
          if (handler == null) {
            url = new URL (proto, host, port, file, getURLStreamHandler (proto)); 
          }
          else {
            url = new URL (proto, host, port, file, handler);
          }
          URL found = find (url.toExternalForm ());
          if (found != null) {
            url = found;
          }
        }
        catch (java.net.MalformedURLException mue) {
          LOG.warn ("normalize " + url + " with " + handler, mue);
        }
        // Counted even when building the new URL failed.
        numCreated ++;
      }
      return url;
    }

    protected void warn (Exception ex) {
      LOG.warn ("warning", ex);
    }

    protected boolean isSame (Object o1, Object o2) {
      // Null-aware equality: two nulls count as the same.
      if (o1 != null) return o1.equals (o2);
      else return o2 == null;
    }

    protected URL find (String spec) {
      // Null when the spec was never cached or its weak key has been collected.
      return (URL) map.get (spec);
    }

    protected String getProtocol (String spec) {
      // Takes the text before the first ':' and lowercases it, with no check on its characters; no
      // ':' or a leading ':' gives null. For "c:\dir" this yields "c".
      if (spec == null) return null;
      // does it have schema?
      int endOfSpec = spec.indexOf (':');
      if (endOfSpec > 0) {
        return normalizeProtocol (spec.substring (0, endOfSpec));
      }
      else {
        // no
        return null;
      }
    }

    /**
     * Asks the stream handler factory for the protocol's handler and reports unsupported when it
     * is one of the two placeholder singletons, compared by identity. A null URL counts as
     * unsupported.
     */
    public boolean isUnsupported (URL url) {
      boolean returns = false;
      if (url != null) {
        String proto = url.getProtocol();
        java.net.URLStreamHandler handler =
          DefaultURLStreamHandlerFactory.getInstance ().createURLStreamHandler (proto);
        returns = UnknownURLStreamHandler.getInstance () == handler ||
          UnsupportedURLStreamHandler.getInstance () == handler;
      }
      else {
        returns = true;
      }
      return returns;
    }

    public URL getSupportedURL (String spec) 
      throws MalformedURLException 
    {
      // Checks the cache first. A miss resolves spec with no context, so only absolute specs
      // succeed there.
      URL returns = find (spec);
      if (returns == null) {
        returns = getSupportedURL (null, spec);
      }
      // Cached entries may carry an unknown or unsupported handler, because getURL caches those
      // too, and so may a new URL whose protocol the factory maps to one, so both are checked here.
      if (isUnsupported (returns)) {
        throw new MalformedURLException
          ("Unsupported protocol "+returns.getProtocol ());
      }
      else {
        return returns;
      }
    }

    public URL getURL (String spec) 
      throws MalformedURLException 
    {
      // Cache hit first; otherwise resolves with no context, which reports failure as
      // RuntimeException rather than MalformedURLException.
      URL returns = find (spec);
      if (returns == null) {
        return getURL (null, spec);
      }
      else {
        return returns;
      }
    }

    protected java.net.URLStreamHandler
      getUnsupportedStreamHandler (String protocol) 
    {
      // Protocols in the registered list, compared lowercased, get UnsupportedURLStreamHandler;
      // anything else, null included, gets UnknownURLStreamHandler.
      if (protocol != null && registeredSchemas.contains(protocol.toLowerCase())) {
        return UnsupportedURLStreamHandler.getInstance ();
      }
      else {
        return UnknownURLStreamHandler.getInstance ();
      }
    }

    /**
     * Builds the URL from its parts with normalized host, port and path. If the runtime rejects
     * the protocol, the matching placeholder handler is registered with
     * DefaultURLStreamHandlerFactory and the URL is built again with it. Either result is cached
     * under its external form.
     */
    public URL getURL (String protocol, String host,
                       int port, String file) 
      throws java.net.MalformedURLException
    {
      protocol = normalizeProtocol (protocol);
      URLStreamHandler handler = getURLStreamHandler (protocol);
      try {
        URL returns = new URL
          (protocol, normalizeHost (host), normalizePort (port, protocol),
           normalizeFile (file,protocol), handler);
        return cache (returns);
      }
      catch (java.net.MalformedURLException mue) {
        // protocol not recognized
        handler = getUnsupportedStreamHandler (protocol);
        DefaultURLStreamHandlerFactory.registerHandler (protocol, handler);
        URL returns = new URL
          (protocol, normalizeHost (host), normalizePort (port, protocol),
           normalizeFile (file,protocol), handler);
        return cache (returns);
      }
    }

    /**
     * Same as the four-argument form, but always with port -1, the URL class's marker for no
     * explicit port.
     */
    public URL getURL (String protocol, String host,
                       String file) 
      throws java.net.MalformedURLException
    {
      protocol = normalizeProtocol (protocol);
      URLStreamHandler handler = getURLStreamHandler (protocol);
      try {
        URL returns = new URL
          (protocol, normalizeHost (host), -1,
           normalizeFile (file,protocol), handler);
        return cache (returns);
      }
      catch (java.net.MalformedURLException mue) {
        // protocol not recognized
        handler = getUnsupportedStreamHandler (protocol);
        DefaultURLStreamHandlerFactory.registerHandler (protocol, handler);
        URL returns = new URL
          (protocol, normalizeHost (host), -1,
           normalizeFile (file,protocol), handler);
        return cache (returns);
      }
    }

    /**
     * Uses the caller's handler as given, with no fallback and no caching.
     */
    public URL getURL (String protocol, String host,
                       int port, String file,
                       java.net.URLStreamHandler handler) 
      throws java.net.MalformedURLException
    {
      protocol = normalizeProtocol (protocol);
      URL returns = new URL
        (protocol, normalizeHost (host), normalizePort (port, protocol),
         normalizeFile (file,protocol),handler);
      return returns;
    }

    public URL getSupportedURL (URL context, String spec) 
      throws java.net.MalformedURLException 
    {
      if (LOG.isDebugEnabled()) {
        LOG.debug ("Getting supported url for "+spec+" from "+context);
      }
      try {
        URI uri = new URI (spec);
        if (!uri.isAbsolute()) {
          if (context == null)  {
            throw new MalformedURLException ("Expected absolute resource identifier '"+spec+"'");
          }
          uri = context.toURI().resolve (uri);
          if (LOG.isDebugEnabled()) {
            LOG.debug ("Resolved "+spec+" from "+context+" to "+uri.toString());
          }
        }
        URL url = new URL (context, uri.toString(), 
                           getURLStreamHandler (uri.getScheme()));
        URL returns = normalize (url);
        if (LOG.isDebugEnabled()) {
          LOG.debug ("normalized " + url + " to " + returns);
        }
        return cache (returns);
      }
      catch (java.net.URISyntaxException ex) {
        LOG.debug ("Can't parse "+spec, ex);
        throw new MalformedURLException ("Unrecognized resource identifier '"+spec+"'");
      }
    }
    /**
     * Declares no MalformedURLException. On failure it retries against the given context, or
     * against unknownProtocolURL when there is none: first with the placeholder handler for the
     * spec's protocol, then with MalformedURLStreamHandler. Only when both retries fail does it
     * throw RuntimeException, carrying the first failure. The success path returns the already
     * cached URL, while a recovered URL is cached at the end.
     */
    public URL getURL (URL context, String spec) {
      URL returns;
      URL originalContext = context;
      try {
        return getSupportedURL (context, spec);
      }
      catch (java.net.MalformedURLException mue) {
        // try to recover
        String protocol = getProtocol (spec);
        if (context == null) context = unknownProtocolURL;
        try {
          LOG.debug ("getURL(" + originalContext +  ", " + spec + ") failed retrying in " + context, mue);
          try {
            // retry with the unsupported or unknown protocol handler
            returns = normalize (new URL (context, spec, getUnsupportedStreamHandler (protocol)));
          }
          catch (java.net.MalformedURLException mue3) {
            LOG.info ("getURL(" + originalContext +  "|" + context + ", " + spec + ") retry failed", mue3);
            returns = normalize (new URL (context, spec, MalformedURLStreamHandler.getInstance ()));
          }
        }
        catch (java.net.MalformedURLException mue2) {
          LOG.error ("getURL(" + originalContext +  "|" + context + ", " + spec + ") retry failed", mue2);
          throw new RuntimeException (spec+" cannot be recognized as a URL relative to "+originalContext,
                                      mue);
        }
      }
      return cache (returns);
    }
    
    public java.util.Iterator knownURLs () {
      // Iteration runs over a copy, so later cache changes do not affect the returned iterator.
      java.util.ArrayList copy = new java.util.ArrayList (map.values ());
      return copy.iterator ();
    }

    protected int normalizePort (int port, String protocol) {
      if (port == 80 && protocol.equals ("http") ||
          port == 443 && protocol.equals ("https")) {
        port = -1;
      }
      return port;
    }
    protected String normalizeProtocol (String proto) {
      // Locale.ENGLISH keeps lowercasing independent of the default locale; under Turkish rules,
      // for example, 'I' would otherwise become a dotless i.
      return proto != null ? proto.toLowerCase(java.util.Locale.ENGLISH) : null;
    }
    protected String normalizeHost (String host) {
      return host != null ? host.toLowerCase(java.util.Locale.ENGLISH) : null;
    }

    /**
     * Used to separate filename path elements.
     */
    protected static String PathComponentSeparator ="/";

    /**
     * A null or empty http/https path becomes "/". Otherwise the path is split on '/', keeping
     * separators as tokens; each '.' is dropped with the separator after it, and each '..' removes
     * the previous segment and its separator. When nothing was dropped, the original string comes
     * back. Example: "/a/b/../c" keeps "/", "a", "/", "b", "/", then '..' removes "b" and "/",
     * giving "/a/c".
     */
    protected String normalizeFile (String file, String proto) {
      if ((file == null || file.length () ==0) && 
          (proto.equals ("http") || proto.equals ("https"))) 
      {
        return PathComponentSeparator;
      }
      //  remove '.' and '..' sequences
      java.util.StringTokenizer comps = 
        new java.util.StringTokenizer
        (file, PathComponentSeparator, true);
      // The token count bounds how many parts can be kept, so the array cannot overflow.
      int numComps = comps.countTokens();
      String []parts = new String [numComps];
      int compIndex = 0;
      boolean isDifferent = false;
      while (comps.hasMoreTokens()) {
        String comp = comps.nextToken();
        if (comp.equals(".")) {
          // skip, with the separator that follows it
          isDifferent = true;
          if (comps.hasMoreTokens()) comps.nextToken();
        }
        else if (comp.equals ("..")) {
          isDifferent = true;
          // drop the previous segment and the separator after it (only the separator when that
          // segment is empty, as in "//"); a leading "/" stays
          if (compIndex > 1) compIndex -= PathComponentSeparator.equals (parts[compIndex - 2]) ? 1 : 2;
          if (comps.hasMoreTokens()) comps.nextToken();
        }
        else {
          parts[compIndex ++] = comp;
        }
      }
      if (! isDifferent) {
        return file;
      }
      else {
        StringBuffer returns = new StringBuffer ();
        for (int i =0; i < compIndex; i++) {
          returns.append (parts[i]);
        }
        return returns.toString ();
      }
    }

    public String [] getKnownSchemas () {
      // Copy of the registered scheme names, in HashSet iteration order.
      return (String[]) registeredSchemas.toArray(new String[0]);
    }
  }

  /**
   * Registered protocols/schemas.
   */
  private static HashSet registeredSchemas
    = new HashSet (java.util.Arrays.asList
                   (new String []
                    { "javascript","java","clsid", 
                      "ftp", 
                      "http", "gopher", "mailto", 
                      "news", "nntp", "telnet", "wais", 
                      "file", "prospero", 
                      "z39.50s", "z39.50r",
                      "cid", "mid",
                      "vemmi", "service", "imap", "nfs",
                      "acap", "rtsp",

                      "tip", "pop", "data", "dav", "opaquelocktoken", "sip",
                      "sips", "tel", "fax", "modem", "ldap", "https",
                      "soap.beep", "soap.beeps", "xmlrpc.beep",
                      "xmlrpc.beeps", "urn", "go", "h323", "ipp",
                      "tftp", "mupdate", "pres", "im", "mtqp",
                      "iris.beep", "dict", "snmp", "afs", "tn3270",
                      "mailserver"
       }));

}
