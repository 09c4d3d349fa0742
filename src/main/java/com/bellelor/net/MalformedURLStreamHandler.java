package com.bellelor.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Most URLStreamHandlers throw a MalformedURLException quickly, but for some
 * reason some URLStreamHandlers grind on a URL spec which most certainly has to
 * be malformed rather than quickly throwing a MalformedURLException. This one
 * Does not.
 * 
 */
public class MalformedURLStreamHandler extends URLStreamHandler {
    /**
     * Singleton method of instantiating.
     * 
     * @return an instance of MalformedURLStreamHandler
     */
    public static URLStreamHandler getInstance() {
        return myInstance;
    }

    /**
     * Always throws a MalformedURLException.
     * 
     * @see java.net.URLStreamHandler#openConnection(java.net.URL)
     */
    protected URLConnection openConnection(URL url) throws IOException {
        throw new MalformedURLException("Improperly formed URL");
    }

    /*
     * Parse the string representation of the URL into a URL object. If the
     * default parsing fails, the spec is kept as the path, with any fragment
     * split off as the reference.
     */
    protected void parseURL(URL url, String spec, int start, int limit) {
        // Only when default parsing throws is the spec kept whole as the path.
        try {
            super.parseURL(url, spec, start, limit);
        } catch (Exception t) {
            // An empty range leaves the URL as it was.
            if (spec != null && limit - start > 0) {
                String file = null;
                String ref = url.getRef();
                // Only a '#' inside start..limit splits off the reference. For example, spec "x:a
                // b#top" with start 2 gives path "a b" and ref "top". With no '#', the URL's
                // existing ref is kept.
                int refPos = spec.indexOf('#', start);
                if (refPos >= 0 && refPos < limit) {
                    ref = spec.substring(refPos + 1, limit);
                    limit = refPos;
                }
                file = spec.substring(start, limit);
                // Host, authority, user info and query are cleared, and the port becomes
                // DEFAULT_PORT.
                setURL(url, url.getProtocol(), null, DEFAULT_PORT, null, null,
                        file, null, ref);
            }
        }
    }

    /**
     * @return the default port for URLs parsed by this handler
     */
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    private static final MalformedURLStreamHandler myInstance = new MalformedURLStreamHandler();

    static final int DEFAULT_PORT = 13;
}
