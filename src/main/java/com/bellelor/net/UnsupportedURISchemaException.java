package com.bellelor.net;

import java.net.UnknownServiceException;

/**
 * Raised when a URL handler is recognized but
 * not supported to open a URL stream.
 */
public class UnsupportedURISchemaException
  extends UnknownServiceException 
{
  public static UnsupportedURISchemaException getUnsupportedURISchemaException
    (String  schema) 
  {
    // For example, "ftp" gives "ftp URIs cannot be checked.".
    return new UnsupportedURISchemaException
      (schema + " URIs cannot be checked.");
  }

  public UnsupportedURISchemaException () {
    // no msg
  }
  protected UnsupportedURISchemaException (String msg) {
    super (msg);
  }
}
