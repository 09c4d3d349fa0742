package com.bellelor.net.mailto;

import com.bellelor.net.UnsupportedURLStreamHandler;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Handler for constructing mailto URL's.
 * The following url formats are supported:
 * <ul>
 * <li>mailto:localpart@mailservernet</li>
 * <li>mailto:localpart</li>
 * </ul>
 *
 * getHostAddress returns the destination mail server address
 * which is taken from the URL host part.
 *
 */
public class Handler extends UnsupportedURLStreamHandler {

    /**
     * Default mail port
     */
    public static final int PORT_DEFAULT = 25;

    /**
     * Protocol name for URL
     */
    public static final String PROTOCOL_NAME = "mailto";

    // -----------------------------------------------------------------------
    // -----------------------------------------------------------------------

    /**
     * Get the default port number when determining connection
     * @return Default port number for connection PORT_DEFAULT
     */
    @Override
    protected int getDefaultPort() {
        return PORT_DEFAULT;
    }

    /**
     * Use the destination address taken from the URL
     * @param u The URL
     * @return Destination InetAddress for connection
     */
    @Override
    protected InetAddress getHostAddress(URL u) {
        // An unresolvable host falls back to the local host, and null is returned if that fails
        // too. A null URL also gives null.
        try {
            return InetAddress.getByName(u.getHost());
        } catch(UnknownHostException uhe) {
            try {
                return InetAddress.getLocalHost();
            } catch(UnknownHostException ulhe) {
                return null;
            }
        } catch(NullPointerException ne) {
            return null;
        }
    }

    @Override
    protected String toExternalForm(URL u) {
        // Rebuilds "mailto:local@host?query" from the path, host and query. For example, path
        // "user", host "mail" and query "s=x" give "mailto:user@mail?s=x".
        StringBuffer returns = new StringBuffer();
        returns.append(u.getProtocol()).append(':');
        if (u.getPath() != null) {
            returns.append(u.getPath());
        }
        if (u.getHost() != null) {
            returns.append("@").append(u.getHost());
        }
        if (u.getQuery() != null) {
            returns.append("?").append(u.getQuery());
        }
        return returns.toString();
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
        // Text before the first '@' becomes the path (the local part), text after it up to '?' the
        // host, and the rest the query. With no '@' the whole text is the path, and there is no
        // host or query.
        String user = null;
        String host = null;
        String query = null;
        String protocol = u.getProtocol();
        if (protocol == null) {
            protocol = getProtocolName();
        }
        int endToken = spec.indexOf('@',start);
        int startToken = start;
        // An '@' past limit lies outside the part being parsed, so it is ignored.
        if (endToken < 0 || endToken > limit ) {
            endToken = limit;
        }
        user = spec.substring(startToken,endToken);
        if (endToken < limit) {
            startToken = endToken+1;
            endToken = spec.indexOf('?',startToken);
            if (endToken >= 0 && endToken <= limit) {
                query = spec.substring(endToken+1,limit);
            } else {
                endToken = limit;
            }
            host = spec.substring(startToken,endToken);
        }
        // Port, authority, user info and ref are carried over unchanged from u.
        setURL(u, protocol,host ,u.getPort(),u.getAuthority(),
               u.getUserInfo(),user,query,u.getRef());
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
