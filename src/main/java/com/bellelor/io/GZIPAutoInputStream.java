package com.bellelor.io;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Reads the stream through gzip decompression if it starts with the gzip header bytes; otherwise
 * passes the bytes through unchanged.
 */
public class GZIPAutoInputStream extends FilterInputStream {

  /**
   * Wrap the specified input stream with an {@link GZIPAutoInputStream}
   * <p>
   * The wrapped stream is filtered as per {@link FilterInputStream}
   *
   * @param in the input stream to be filtered
   */
  public GZIPAutoInputStream(InputStream in) {
    super(in);
    autoDetect();
  }

  protected void autoDetect() {
    if (in != null) {
      in = new BufferedInputStream(in);
      byte[] magic = new byte[2];
      try {
        // buffer the head of the stream so that we can reset it
        // after inspection
        in.mark(magic.length);
        int read = in.read(magic);
        in.reset();
        // If fewer than two bytes are read, including on an empty stream, the stream is left
        // unwrapped.
        if (read == magic.length && isGzippedMagic(magic)) {
          in = new GZIPInputStream(in);
        }
      } catch (IOException ioe) {
        logger.log(Level.WARNING, "Autodetection failed", ioe);
        try {
          in.reset();
        } catch (IOException ex) {
          logger.log(Level.WARNING, "Reset failed", ex);
        }
      }
    }
  }

  private boolean isGzippedMagic(byte[] magic) {
    if (magic != null && magic.length > 1) {
      // Masking with 0xff turns the signed bytes into 0..255 before comparing them with 31 and
      // 139.
      return ((0xff & magic[0]) == 31 && (0xff & magic[1]) == 139);
    } else {
      return false;
    }
  }

  private static final Logger logger = Logger.getLogger(
          GZIPAutoInputStream.class.getName());
}
