package com.bellelor.net;

import java.net.UnknownServiceException;

/**
 * Raised when a URL stream handler is not valid.
 * This can happen:
 * <UL>
 * <LI>if the schema part of a URI is not valid or
 * no such protocol exists. For instance:
 * nosuchprotocol://blah happens the way it does usually
 * with browsers that are trying to guess the protocol
 * following often strange rules</LI>
 * <LI> if the protocol is not yet supported when getting
 * or opening a stream. For instance: ftp</LI>
 * </UL>
 */
public class UnknownURISchemaException
  extends UnknownServiceException 
{
  /**
   * A null schema is concatenated as "null". For example, "ftp" gives "ftp is not a recognized URI
   * schema.".
   */
  public static UnknownURISchemaException getUnknownURISchemaException
    (String  schema) 
  {
    return new UnknownURISchemaException
      (schema + " is not a recognized URI schema.");
  }

  public UnknownURISchemaException () {
    // no msg
  }
  protected UnknownURISchemaException (String msg) {
    super (msg);
  }
}
