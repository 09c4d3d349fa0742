/*
 * Makes one shared factory the JVM-wide URL stream handler factory and maps protocol names to
 * handlers. setURLStreamHandlerFactory makes the one-time JVM registration while holding the
 * singleton's lock, then registers the "javascript" handler; registerHandler runs that setup first
 * if it has not yet been attempted. createURLStreamHandler returns a handler already in the map,
 * otherwise builds and caches one for http or https, and returns null for any other protocol so
 * the JVM uses its built-in handlers.
 */
package com.bellelor.net;

import com.bellelor.net.http.commons.HttpClientURLStreamHandler;
import com.bellelor.net.ssl.DefaultSSLSocketFactory;

import java.io.Serializable;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;

public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory,
        Serializable {

    private static Log LOG = LogFactory.getJCLog(DefaultURLStreamHandlerFactory.class);

    private static final DefaultURLStreamHandlerFactory myInstance = new DefaultURLStreamHandlerFactory();

    public static URLStreamHandlerFactory getInstance() {
        return myInstance;
    }

    private static boolean isURLStreamHandlerFactory = false;
    private static boolean hasSetURLStreamHandlerFactory = false;

    public static boolean isURLStreamHandlerFactory() {
        return isURLStreamHandlerFactory;
    }

    public static void setURLStreamHandlerFactory() {
        synchronized (myInstance) {
            // The flag is set even when registration throws, so a failed attempt is never retried
            // and isURLStreamHandlerFactory stays false.
            if ( !hasSetURLStreamHandlerFactory ) {
                try {
                    URL.setURLStreamHandlerFactory(DefaultURLStreamHandlerFactory
                            .getInstance());
                    myInstance.register("javascript",
                                        UnsupportedURLStreamHandler.getInstance());
                    isURLStreamHandlerFactory = true;
                } catch (Error t) {
                    LOG.warn("setURLStreamHandlerFactory", t);
                }
                hasSetURLStreamHandlerFactory = true;
            }
        }
    }

    public static void registerHandler(String protocol, URLStreamHandler handler) {
        // setURLStreamHandlerFactory checks the flag again under the lock, so a redundant call
        // does nothing.
        if ( !hasSetURLStreamHandlerFactory ) {
            setURLStreamHandlerFactory();
        }
        myInstance.register(protocol, handler);
    }

    public void register(String protocol, URLStreamHandler handler) {
        handlers.put(protocol, handler);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Entries in the map take precedence, so a handler added through register replaces the
        // built-in http and https choices; lookup here uses the exact key, while the checks below
        // ignore case.
        Object handler = handlers.get(protocol);
        if ( handler instanceof URLStreamHandler ) {
            return (URLStreamHandler) handler;
        }
        if ( "http".equalsIgnoreCase(protocol) ) {
            register(protocol, httpClientURLStreamHandler);
            return httpClientURLStreamHandler;
        }
        else if ( "https".equalsIgnoreCase(protocol) ) {
            try {
                // The JSSE provider is loaded by name; if the class is missing or cannot be
                // instantiated, the outer catch returns null for https.
                Class providerClass = Class
                        .forName("com.sun.net.ssl.internal.ssl.Provider");
                Provider jsseProvider = (Provider) providerClass.newInstance();
                Security.addProvider(jsseProvider);
                try {
                    Protocol
                            .registerProtocol("https", new Protocol("https",
                                                                    new SSLProtocolSocketFactory(),
                                                                    443));
                    register(protocol, httpClientURLStreamHandler);
                    return httpClientURLStreamHandler;
                } catch (Exception t) {
                    LOG.debug("createURLStreamHandler cannot register https", t);
                    URLStreamHandler urlHandler = DefaultSSLSocketFactory
                            .createSSLURLStreamHandler();
                    register(protocol, urlHandler);
                    return urlHandler;
                }
            } catch (Exception t) {
                return null;
            }
        }
        return null;
    }

    /**
     * This one HttpClient-backed handler serves both http and https.
     */
    private HttpClientURLStreamHandler httpClientURLStreamHandler = new HttpClientURLStreamHandler();

    /**
     * Maps protocol names to handlers and is synchronized because every caller shares the
     * singleton.
     */
    private Map handlers = Collections.synchronizedMap(new HashMap());
}
