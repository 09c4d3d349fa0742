package com.bellelor.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLEncoder {

  /**
   * Logger for this class
   */
  private static final Logger logger = Logger.getLogger(
          URLEncoder.class.getName());

  /**
   * Encoding charset for URLs
   */
  public static final String URL_ENCODING_CHARSET = "UTF-8";

  /**
   * Equivalent to java.net.URLEncoder.encode(source, URLEncoder.URL_ENCODING_CHARSET)
   *
   * @param source string to encode
   * @return a non-null String for a non-null argument
   */

  public static String urlEncode(String source) {
    try {
      // Form encoding: "a b&c" becomes "a+b%26c".
      return java.net.URLEncoder.encode(source, URL_ENCODING_CHARSET);
    } catch (UnsupportedEncodingException ex) {
      // Every JVM supports UTF-8. If encoding fails anyway, the input is returned unencoded.
      logger.log(Level.WARNING, "Cannot encode " + source
              + " with " + URL_ENCODING_CHARSET, ex);
    }

    // If all else fails ...
    return source;
  }

  /**
   * Equivalent to java.net.URLDecoder.decode(source, URLEncoder.URL_ENCODING_CHARSET)
   *
   * @param source string to decode
   * @return a non-null String unless the argument was null
   */

  public static String urlDecode(String source) {
    if (source != null) {
      try {
        // "+" decodes to a space and "%26" to "&". A malformed escape throws
        // IllegalArgumentException, which is not caught here.
        return URLDecoder.decode(source, URL_ENCODING_CHARSET);
      } catch (UnsupportedEncodingException ex) {
        logger.log(Level.WARNING, "Cannot decode " + source
                + " with " + URL_ENCODING_CHARSET, ex);
      }

      // If all else fails ...
      return source;
    } else {
      return null;
    }
  }

  /**
   * protected constructor
   */
  protected URLEncoder() {
  }
}
