/*
 * Produces short display labels for URLs: the last path segment plus any query, or host and path
 * when no segment matches, cut to maxLength characters (24 by default). A string the current
 * URLFactory cannot turn into a supported URL is shown by its last maxLength characters instead.
 */
package com.bellelor.net;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlFormatter implements java.io.Serializable {

  public String urlToString (String url) {
    try {
      return toString (URLFactory.getInstance().getSupportedURL (url));
    }
    catch (MalformedURLException ex) {
      int urlLen = url.length();
      if (urlLen > maxLength) {
        return url.substring (urlLen -maxLength);
      }
      else return url;
    }
  }

  private int maxLength = 24;

  public int getMaxLength () {
    return maxLength;
  }
  public void setMaxLength (int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * Group 1 captures the final non-empty segment, ignoring trailing slashes: "/docs/guide/" gives
   * "guide", while "/" and "" do not match.
   */
  private static java.util.regex.Pattern pathPartPattern =
    java.util.regex.Pattern.compile("(?:.*/)*([^/]+)/*$");

  public String toString (URL aUrl) {
    String returns;
    String path = aUrl.getPath ();
    if (path == null) {
      returns = aUrl.toString();
    }
    else {
      java.util.regex.Matcher matcher = pathPartPattern.matcher (path);
      if (matcher.matches ()) {
        returns = path.substring (matcher.start(1), matcher.end(1));
        String query = aUrl.getQuery ();
        if (query != null && query.length () > 0) {
          returns += "?" + query;
        }
      }
      else {
        String host = aUrl.getHost ();
        if (host != null) {
          int port = aUrl.getPort();
          if (port != -1 && port != aUrl.getDefaultPort()) {
            returns = host + ":" + port + path;
          }
          else {
            returns = host + path;
          }
        }
        else {
          returns = aUrl.toString();
        }
      }
    }
    if (returns.length () > maxLength) {
      returns = returns.substring (0, maxLength);
    }
    return returns;
  }

}
