/*
 * Placeholder stream handler that lets strings with an unhandled scheme be parsed and printed as
 * URLs, while opening one throws UnknownURISchemaException naming its protocol. One shared
 * instance is handed out.
 */
package com.bellelor.net;

public class UnknownURLStreamHandler
  extends java.net.URLStreamHandler
{
  private final static UnknownURLStreamHandler myInstance
    = new UnknownURLStreamHandler ();

  public static java.net.URLStreamHandler getInstance () {
    return myInstance;
  }

  private final static String PROTOCOL_UNKNOWN
    = com.bellelor.net.URLFactory.DefaultURLFactory.UNKNOWN_PROTOCOL;

  private final static String HOST = "";

  protected java.net.URLConnection openConnection (java.net.URL url) 
    throws java.io.IOException 
  {
    throw UnknownURISchemaException.getUnknownURISchemaException (url.getProtocol());
  }

  protected int getDefaultPort () {
    return 9;
  }

  protected void parseURL(java.net.URL url, String spec, int start, int limit) {
    String protocol = url.getProtocol ();
    if (protocol == null) {
      protocol = PROTOCOL_UNKNOWN;
    }
    String host = null;
    String file;
    if (spec != null && start < limit && start < spec.length ()) {
      file = spec.substring (start, limit);
      if (file.startsWith ("//")) {
        host = HOST;
        if (file.length() > 2) {
          file = file.substring (2);
        }
        else {
          file = "";
        }
      }
    }
    else {
      file = "?";
    }
    setURL (url, protocol, host, getDefaultPort (),
            null, null, file, null, url.getRef ());
  }

  protected java.net.InetAddress getHostAddress (java.net.URL url) {
    try {
      return java.net.InetAddress.getLocalHost ();
    }
    catch (java.net.UnknownHostException ex) {
      return null;
    }
  }

  protected String toExternalForm (java.net.URL url) {
    StringBuffer returns = new StringBuffer ();
    String protocol = url.getProtocol ();
    if (!PROTOCOL_UNKNOWN.equals (protocol)) {
      returns.append (protocol).append (":");
    }
    String host = url.getHost ();
    if (host != null) {
      returns.append ("//");
      if (host.length () > 0) {
        returns.append (host).append ('/');
      }
    }
    returns.append (url.getFile ());
    String ref = url.getRef ();
    if (ref != null && ref.length () > 0) {
      returns.append ("#").append (ref);
    }
    return returns.toString ();
  }
}
