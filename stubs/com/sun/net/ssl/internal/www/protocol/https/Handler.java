/*
 * Stand-in for the https URL handler of the old JSSE package, which JDK 9 and later no longer
 * ship and no registry serves. It is not that class: it only hands each connection on to the
 * JDK's own https handler, so the connection uses the default SSL socket factory and hostname
 * verifier set on HttpsURLConnection.
 */
package com.sun.net.ssl.internal.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    public Handler() {
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Parsed again without this handler, so the JDK picks its built-in https handler.
        return new URL(url.toExternalForm()).openConnection();
    }
}
