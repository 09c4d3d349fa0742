package com.bellelor.net.telnet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for telnet URLs. Connections are raw sockets opened by TelnetURLConnection.
 */
public class Handler extends URLStreamHandler {


    /**
     * Default telnet port
     */
    public static final int PORT_DEFAULT = 23;

    /**
     * Protocol name for URL
     */
    public static final String PROTOCOL_NAME = "telnet";

    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------

    /**
     * Get the default port number when determining connection
     * @return Default port number for connection PORT_DEFAULT
     */
    @Override
    protected int getDefaultPort() {
        // Used when the URL gives no port, so telnet URLs report 23.
        return PORT_DEFAULT;
    }

    @Override
    protected String toExternalForm(URL u) {
        return super.toExternalForm(u);
    }

    /**
     * Get the appropriate protocol name for the stream
     * @return Protocol name static PROTOCOL_NAME
     */
    protected String getProtocolName() {
        return PROTOCOL_NAME;
    }

    @Override
    protected void parseURL(URL u, String spec, int start, int limit) {
        super.parseURL(u,spec,start,limit);
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        // Each call gives a new, unconnected connection. The socket is opened only by connect().
        return new TelnetURLConnection(u);
    }


    /**
     * Overriden to handle query string
     * @param url1
     * @param url2
     * @return
     */
    @Override
    protected boolean equals(URL url1, URL url2) {
        // Beyond the base check, two URLs are equal when their files match ignoring case, their
        // hosts are equal and their queries match exactly. The base check compares only refs and
        // files, so the hosts are compared with it.
        boolean retValue = super.equals(url1, url2) && hostsEqual(url1, url2);
        if (retValue) {
            return retValue;
        }
        try {
            if (!sameFile(url1, url2) || !hostsEqual(url1, url2)) {
                retValue = false;
            } else {
                String q = url1.getQuery();
                retValue = q == null ? url2.getQuery() == null : q.equals(url2.getQuery());
            }
        } catch(Exception ignored) {
            // Probably nulls gave been presented ...
            retValue = false;
        }
        return retValue;
    }

    @Override
    protected boolean sameFile(URL url1, URL url2) {
        // A null URL or null file matches only another null.
        String file1 = url1 == null ? null : url1.getFile();
        String file2 = url2 == null ? null : url2.getFile();
        return file1 == null ? file2 == null : file1.equalsIgnoreCase(file2);
    }
}
// EOF Handler
