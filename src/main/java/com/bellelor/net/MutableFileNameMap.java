package com.bellelor.net;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides {@link URLConnection#guessContentTypeFromName} with a reasonable default, and
 * enables reconfiguration of it.
 *
 *
 */
public class MutableFileNameMap implements FileNameMap {

  private static Logger LOGGER =
      Logger.getLogger(MutableFileNameMap.class.getName());

  /**
   * The URLConnection default file name map #DEFAULT_MAP
   */
  protected static FileNameMap DEFAULT_MAP = URLConnection.getFileNameMap();
  /**
   * The properties which back the reassignment of content-types. See {@link #setContentTypeForExtension}.
   */
  private Properties properties = new Properties();

    /**
   * set the content type for this file name extension.
   *
   * @param extension file name extension, in lower case
   * @param contentType the content type string to use for this extension
   */
  public void setContentTypeForExtension(String extension, String contentType) {
    // Properties is a Hashtable, so a null extension or content type throws NullPointerException.
    properties.put(extension, contentType);
  }

  /**
   * Like DefaultFileNameMap, but allow for override by this class.
   */
  public String getContentTypeFor(String fileName) {
    String contentTypeForExtension = null;
    String extension = getExtension(fileName);

    // A name with no dot skips the overrides. A trailing dot gives an empty extension.
    if (extension != null) {
      // Overrides win over the default map. Keys must be lower case because getExtension
      // lowercases, e.g. "Report.PDF" looks up "pdf".
      contentTypeForExtension = properties.getProperty(extension);
    }

    if ( contentTypeForExtension == null ) {
      contentTypeForExtension = DEFAULT_MAP.getContentTypeFor(fileName);
    }

    // The guard avoids building the message when FINE is off.
    if ( LOGGER.isLoggable(Level.FINE) ) {
      LOGGER.fine("Content Type for " + fileName + " is " + contentTypeForExtension);
    }

    return contentTypeForExtension;
  }

  public void install() {
    // Replaces the JVM-wide map used by URLConnection.guessContentTypeFromName.
    URLConnection.setFileNameMap(this);
  }

  /**
   * get the file name extension.
   *
   * @param fileName the name of the file in which to find the extension.
   * @return the extension, in lower case
   */
  protected String getExtension(String fileName) {
    String extension = null;

    if (fileName != null) {
      int pos = fileName.lastIndexOf('.');
      if (pos >= 0 && pos < fileName.length()) {
        extension = fileName.substring(pos + 1).toLowerCase();
      }
    }

    return extension;
  }
}
