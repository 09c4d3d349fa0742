package com.bellelor.net;

/**
 * URL stream handler for recognized protocols
 * that never opens URL streams.
 */
public class UnsupportedURLStreamHandler
  extends UnknownURLStreamHandler
{
  /**
   * A separate singleton: the static getInstance here hides the parent's, so each class returns
   * its own instance.
   */
  private final static
    UnsupportedURLStreamHandler myInstance = 
    new UnsupportedURLStreamHandler ();
    
  public static java.net.URLStreamHandler getInstance () {
    return myInstance;
  }

  protected java.net.URLConnection openConnection (java.net.URL url) 
    throws java.io.IOException 
  {
    throw UnsupportedURISchemaException.
      getUnsupportedURISchemaException (url.getProtocol());
  }

}
