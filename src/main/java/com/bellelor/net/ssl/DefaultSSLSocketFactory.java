package com.bellelor.net.ssl;

import com.bellelor.net.LogFactory;
import com.sun.net.ssl.internal.www.protocol.https.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLStreamHandler;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.logging.Log;

/**
 * A self promoting default SSL Socket handler.
 *
 * Call the createSSLURLStreamHandler<br>
 * <code><pre>
 *  // create the SSL handler
 *  java.net.URLStreamHandler SSLStreamHandler = DefaultSSLSocketFactory.createSSLURLStreamHandler());
 *  // This is required to avoid DUMMY ..
 *  URL url = new com.bellelor.net.URL(null,"https://secure.example", SSLStreamHandler);
 *  URLConnection urlc = url.openConnection();
 *  urlc.connect();
 *  .. </pre></code>
 *
 * You can also assign the handler by referencing the class by name - however YMMV
 * <code><pre>
 *  // create the SSL handler
 *  System.setProperty("java.protocol.handler.pkgs","com.bellelor.net");
 *  // This is required to avoid DUMMY ..
 *  URL url = new com.bellelor.net.URL(null,"https://secure.example");
 *  URLConnection urlc = url.openConnection();
 *  urlc.connect();
 *  .. </pre></code>
 *
 */
public class DefaultSSLSocketFactory extends SSLSocketFactory {

    private static Log LOG = LogFactory.getJCLog(DefaultSSLSocketFactory.class);

    private SSLSocketFactory instance;
    /**
     * Trust decisions go to TrustManagerAny, which defers to the platform default trust store.
     */
    private TrustManager[] trustManagers = {  new TrustManagerAny() };
    /**
     * Null key managers and random let SSLContext.init use the installed provider defaults.
     */
    private X509KeyManager[] keyManagers = null;
    private SecureRandom random = null;

    /**
     * Each construction builds a new TLS context. A setup failure is only logged at debug level,
     * and instance stays null.
     */
    public DefaultSSLSocketFactory() {
        // Now we instantiate the SSL Context
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(this.keyManagers, this.trustManagers, this.random);
            this.instance = sslcontext.getSocketFactory();
        } catch(Exception ex) {
            LOG.debug("Cannot create context and socketFactory",ex);
        }
    }

    /**
     * Get the default
     *
     * @return
     */
    public static SocketFactory getDefault(){
        // Returns a new factory on every call rather than a cached one.
        return new DefaultSSLSocketFactory();
    }

    @Override
    public Socket createSocket(Socket socket,String host, int port, boolean autoClose) throws IOException {
        System.out.println("DummySocketFactory.createSocket()");
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return instance.createSocket(socket,host,port,autoClose);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return instance.createSocket(address,port,localAddress,localPort);
    }
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return instance.createSocket(address,port);
    }
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return instance.createSocket(host, port, localAddress, localPort);
    }
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return instance.createSocket(host, port);
    }

    //These return all the ciphers we might possibly accept.
    @Override
    public String[] getDefaultCipherSuites() {
        return instance.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return instance.getSupportedCipherSuites();
    }

    /**
     * Create the SSL handler and assign the default SocketFactory
     */
    public static URLStreamHandler createSSLURLStreamHandler() {
        // Replaces the JVM-wide defaults for every HttpsURLConnection created afterwards, not only
        // those using the returned handler.
        HttpsURLConnection.setDefaultSSLSocketFactory(new DefaultSSLSocketFactory());
        // The argument is evaluated before the setter runs, so DefaultHostnameVerifier initialises
        // and captures the previous default first.
        HttpsURLConnection.setDefaultHostnameVerifier(DefaultHostnameVerifier.getDefaultInstance());
        return new Handler();
    }

}
// EOF DefaultSSLSocketFactory
