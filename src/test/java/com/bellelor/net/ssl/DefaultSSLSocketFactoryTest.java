/*
 * Checks the https handler made by DefaultSSLSocketFactory against a local HttpsServer whose
 * self-signed certificate keytool creates once for all tests. The certificate is also copied into
 * a separate PKCS12 trust store file. One test points the javax.net.ssl trust store properties at
 * that file and reads a page, then shows that a host name the certificate lacks is refused. The
 * other test clears those properties, so the platform trust store rejects the handshake.
 */
package com.bellelor.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefaultSSLSocketFactoryTest {

    /**
     * The same password protects the keytool store, the key entry and the trust store file.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static Path dir;
    private static HttpsServer server;

    /** An HTTPS server on loopback with a self-signed certificate for localhost, made by keytool. */
    @BeforeAll
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("https-test");
        File keys = dir.resolve("server.p12").toFile();
        // Uses the running JDK's keytool; the certificate is valid for two days and names only
        // localhost, as CN and as a DNS subject alternative name.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        // A zero exit code means the key store file was written before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server only needs to
        // present its key.
        context.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store, which then gets only the server's certificate.
        trusted.load(null, PASSWORD);
        trusted.setCertificateEntry("localhost", keyStore.getCertificate("localhost"));
        try (OutputStream out = new FileOutputStream(dir.resolve("trusted.p12").toFile())) {
            trusted.store(out, PASSWORD);
        }
        // Bound to localhost with a free port, so URLs use the name the certificate holds.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", ex -> {
            byte[] body = "secure page".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        // Cleared so later tests in the same JVM do not inherit this trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private static URL page(URLStreamHandler handler) throws Exception {
        return new URL(null, "https://localhost:" + server.getAddress().getPort() + "/", handler);
    }

    @Test
    void readsAPageWhoseCertificateTheTrustStoreHolds() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trusted.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The handler comes from DefaultSSLSocketFactory, not from the JVM's default https
        // handler.
        URLStreamHandler handler = DefaultSSLSocketFactory.createSSLURLStreamHandler();
        try (InputStream in = page(handler).openConnection().getInputStream()) {
            assertEquals("secure page", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // the certificate names localhost only, and DefaultHostnameVerifier leaves the platform's refusal
        URL byAddress = new URL(null, "https://127.0.0.1:" + server.getAddress().getPort() + "/", handler);
        IOException wrongHost = assertThrows(IOException.class, () -> byAddress.openConnection().getInputStream());
        // The failure message names the address that did not match the certificate.
        assertTrue(wrongHost.getMessage().contains("127.0.0.1"), wrongHost.getMessage());
    }

    @Test
    void refusesACertificateThePlatformTrustStoreDoesNotHold() throws Exception {
        // Cleared here too, since JUnit does not fix the order in which the two tests run.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        URLStreamHandler handler = DefaultSSLSocketFactory.createSSLURLStreamHandler();
        // The self-signed certificate is in no platform trust store, so the handshake fails.
        assertThrows(SSLHandshakeException.class, () -> page(handler).openConnection().getInputStream());
    }
}
