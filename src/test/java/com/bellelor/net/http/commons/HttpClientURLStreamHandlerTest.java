/*
 * Runs HttpClientURLStreamHandler connections against a JDK HttpServer on loopback, started fresh
 * before each test and stopped after it, with the proxy properties cleared. The server has a page
 * that records request headers, a redirect to that page, a Basic-auth path, and a catch-all
 * context that records the request target and proxy credentials, so the same server also acts as
 * the proxy. Each test builds URLs directly on the handler and checks request and response
 * headers, HEAD and refused methods, redirects, server and proxy credentials drawn from a
 * PasswordAuthenticationSource, and that each connection keeps the proxy it was given.
 */
package com.bellelor.net.http.commons;

import static org.junit.jupiter.api.Assertions.*;

import com.bellelor.net.authentication.PasswordAuthenticationSource;
import com.bellelor.net.http.HttpDateFormatFactory;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpClientURLStreamHandlerTest {

    private HttpServer server;
    /**
     * Set after start, because the port is chosen only at bind time.
     */
    private String base;
    /** The request headers each path last received, and the request line's target. */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * JUnit makes a new test instance for each test by default, so a credentials source set in one
     * test does not carry over to the next.
     */
    private final HttpClientURLStreamHandler handler = new HttpClientURLStreamHandler();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the backlog to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", ex -> {
            // String.valueOf stores a missing header as "null", since ConcurrentHashMap rejects
            // null values.
            seen.put("X-Test", String.valueOf(ex.getRequestHeaders().getFirst("X-Test")));
            seen.put("If-Modified-Since", String.valueOf(ex.getRequestHeaders().getFirst("If-Modified-Since")));
            ex.getResponseHeaders().add("X-Reply", "yes");
            reply(ex, 200, "hello");
        });
        server.createContext("/old", ex -> {
            ex.getResponseHeaders().add("Location", base + "/page");
            reply(ex, 302, "moved");
        });
        server.createContext("/secret", ex -> reply(ex, 200, "secret for " + ex.getPrincipal().getUsername()))
              .setAuthenticator(new BasicAuthenticator("vault") {
                  public boolean checkCredentials(String user, String password) {
                      return "ann".equals(user) && "pw1".equals(password);
                  }
              });
        // The root context takes every path the contexts above do not match, including the
        // absolute-URL targets a proxy receives.
        server.createContext("/", ex -> {
            seen.put("target", ex.getRequestURI().toString());
            seen.put("proxy-auth", String.valueOf(ex.getRequestHeaders().getFirst("Proxy-Authorization")));
            reply(ex, 200, "via proxy");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, which a HEAD reply needs.
        ex.sendResponseHeaders(code, "HEAD".equals(ex.getRequestMethod()) ? -1 : bytes.length);
        if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private HttpURLConnection open(String spec) throws IOException {
        // A null context and an explicit handler bypass any JVM-wide handler factory.
        return (HttpURLConnection) new URL(null, spec, handler).openConnection();
    }

    private static String read(HttpURLConnection conn) throws IOException {
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void getSendsRequestHeadersAndReadsTheResponse() throws Exception {
        HttpURLConnection conn = open(base + "/page");
        conn.setRequestProperty("X-Test", "abc");
        // This instant is sent as If-Modified-Since and must reach the server in HTTP date format.
        long since = 784111777000L;
        conn.setIfModifiedSince(since);

        assertEquals("hello", read(conn));
        assertEquals(200, conn.getResponseCode());
        assertEquals("OK", conn.getResponseMessage());
        assertEquals("yes", conn.getHeaderField("x-reply"));
        assertEquals("abc", seen.get("X-Test"));
        assertEquals(HttpDateFormatFactory.format(new Date(since)), seen.get("If-Modified-Since"));
        // connections on several threads share the date formatter
        assertEquals(0, java.util.stream.IntStream.range(0, 20000).parallel().filter(i -> {
            // Each iteration builds its own Connection on the same URL and copies its headers into
            // a fresh GetMethod, where the formatted date is read back and compared.
            HttpClientURLStreamHandler.Connection c = handler.new Connection(conn.getURL());
            c.setIfModifiedSince((i + 1) * 86399000L);
            GetMethod get = new GetMethod();
            c.setHeaders(get);
            return !HttpDateFormatFactory.format(new Date((i + 1) * 86399000L)).equals(get.getRequestHeader("if-modified-since").getValue());
        }).count());

        // Index 0 holds the status line and has no key.
        assertEquals("HTTP/1.1 200 OK", conn.getHeaderField(0));
        assertNull(conn.getHeaderFieldKey(0));
        int position = 1;
        // From index 1 on, each field read by position matches the one read by its key, until a
        // null key ends the list.
        for (; conn.getHeaderFieldKey(position) != null; position++) {
            assertEquals(conn.getHeaderField(conn.getHeaderFieldKey(position)), conn.getHeaderField(position));
        }
        assertTrue(position > 3, "Date, Content-length and X-Reply at least");
        // Past the last header, the field is null.
        assertNull(conn.getHeaderField(position));
    }

    @Test
    void headGivesTheStatusButNoInputAndOtherMethodsAreRefused() throws Exception {
        HttpURLConnection head = open(base + "/page");
        head.setRequestMethod("HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals("yes", head.getHeaderField("X-Reply"));
        // A HEAD connection gives the status and headers but neither an input nor an output
        // stream.
        assertThrows(UnknownServiceException.class, head::getInputStream);
        assertThrows(UnknownServiceException.class, head::getOutputStream);

        HttpURLConnection post = open(base + "/page");
        post.setRequestMethod("POST");
        // POST is refused when connecting.
        assertThrows(ProtocolException.class, post::connect);

        // A URL with an empty host is also refused when connecting.
        assertThrows(ProtocolException.class, () -> open("http:///nohost").connect());
    }

    @Test
    void redirectsAreFollowedUnlessTurnedOff() throws Exception {
        // Redirects are followed by default, so the body is /page's.
        assertEquals("hello", read(open(base + "/old")));

        HttpURLConnection conn = open(base + "/old");
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        assertEquals(base + "/page", conn.getHeaderField("Location"));
    }

    @Test
    void basicCredentialsComeFromThePasswordAuthenticationSource() throws Exception {
        // Without a credentials source, the server's 401 comes back as the response code.
        assertEquals(401, open(base + "/secret").getResponseCode());

        // The source's realm matches the server's "vault", and its credentials are sent as Basic
        // auth.
        handler.setPasswordAuthenticationSource(new Source("vault", new PasswordAuthentication("ann", "pw1".toCharArray()), null));
        assertEquals("secret for ann", read(open(base + "/secret")));
    }

    @Test
    void proxyAndProxyCredentialsComeFromPropertiesAndSource() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The spaces around the port number are accepted.
        System.setProperty("http.proxyPort", " " + server.getAddress().getPort() + " ");
        // The source gives only proxy credentials.
        handler.setPasswordAuthenticationSource(new Source(null, null, new PasswordAuthentication("px", "pw2".toCharArray())));

        HttpURLConnection conn = open("http://origin.invalid/doc?q=1");
        assertTrue(conn.usingProxy());
        assertEquals("via proxy", read(conn));
        // Through a proxy, the request target is the full absolute URL, query included.
        assertEquals("http://origin.invalid/doc?q=1", seen.get("target"));
        // The proxy user and password from the source arrive as a Basic Proxy-Authorization
        // header.
        assertEquals("Basic cHg6cHcy", seen.get("proxy-auth"));

        // A port that is not a number makes connect fail with an IOException.
        System.setProperty("http.proxyPort", "eighty");
        assertThrows(IOException.class, () -> open("http://origin.invalid/doc").connect());
    }

    @Test
    void eachConnectionKeepsItsOwnProxy() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // an https connection with no proxy connects between this one's setProxy and its request
        handler.setPasswordAuthenticationSource(new Source(null, null, null) {
            public String getRealm(URL host) {
                if ("http".equals(host.getProtocol())) {
                    // Nothing listens on port 1, so this direct https connect throws; what matters
                    // is that it runs between the outer connection's setProxy and its request.
                    assertThrows(IOException.class, () -> open("https://127.0.0.1:1/").connect());
                }
                return null;
            }
        });
        // The outer http request still reaches the proxy context.
        assertEquals("via proxy", read(open("http://origin.invalid/doc")));
    }

    /** A caller's source of credentials. */
    private static class Source implements PasswordAuthenticationSource {
        /**
         * Returned for any host, and may be null.
         */
        private final String realm;
        /**
         * Credentials for the server and for the proxy; either may be null, in which case none are
         * supplied.
         */
        private final PasswordAuthentication server;
        private final PasswordAuthentication proxy;

        Source(String realm, PasswordAuthentication server, PasswordAuthentication proxy) {
            this.realm = realm;
            this.server = server;
            this.proxy = proxy;
        }

        public String getRealm(URL host) { return realm; }
        public PasswordAuthentication getPasswordAuthentication(URL host) { return server; }
        public PasswordAuthentication getProtocolProxyAuthentication(String protocol) { return proxy; }
    }
}
