/*
 * Exercises the telnet and mailto handlers that the JDK finds by package. A server thread on
 * loopback acts as a telnet peer for two connections in turn: it echoes the first line it reads,
 * then sends a banner on the second connection. The mailto URLs are checked for how they split
 * into path, host and query, how they print and compare, and that they refuse to open.
 */
package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The telnet and mailto handlers, found by the JDK through java.protocol.handler.pkgs=com.bellelor.net. */
class ProtocolHandlerPackagesTest {

    @Test
    void telnetUrlOpensARawSocket() throws Exception {
        // Port 0 lets the system choose a free port, and the backlog is one because the peer
        // accepts the connections one at a time, in the order the test opens them.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("banner\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            });
            peer.start();
            // openConnection alone opens no socket, so connect is called before writing to the
            // output stream.
            URLConnection conn = new URL("telnet://127.0.0.1:" + server.getLocalPort() + "/").openConnection();
            conn.connect();
            new PrintStream(conn.getOutputStream(), true, "US-ASCII").print("hi\n");
            assertEquals("echo hi", new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.US_ASCII)).readLine());
            // the streams connect by themselves, as openStream expects
            try (InputStream in = new URL("telnet://127.0.0.1:" + server.getLocalPort() + "/").openStream()) {
                assertEquals("banner", new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine());
            }
            // Bounded wait, so a peer stuck in accept cannot hang the test.
            peer.join(5000);
        }
        assertEquals(23, new URL("telnet://localhost/").getDefaultPort());
        // Paths compare without regard to case, so /x equals /X, while a different host address
        // makes the URLs differ.
        assertEquals(new URL("telnet://127.0.0.1/x"), new URL("telnet://127.0.0.1/X"));
        assertNotEquals(new URL("telnet://127.0.0.1/x"), new URL("telnet://127.0.0.2/x"));
    }

    @Test
    void mailtoParsesPrintsComparesAndRefusesToOpen() throws Exception {
        URL url = new URL("mailto:joe@example.com?subject=hi");
        // Before the @ the part becomes the path and after it the host, and the text after ?
        // becomes the query.
        assertEquals("joe", url.getPath());
        assertEquals("example.com", url.getHost());
        assertEquals("subject=hi", url.getQuery());
        assertEquals("mailto:joe@example.com?subject=hi", url.toExternalForm());
        // The local part compares without regard to case, but the query does not.
        assertEquals(url, new URL("mailto:JOE@example.com?subject=hi"));
        assertNotEquals(url, new URL("mailto:joe@example.com?subject=other"));
        assertNotEquals(new URL("mailto:joe@127.0.0.1"), new URL("mailto:joe@127.0.0.2"));
        assertThrows(UnsupportedURISchemaException.class, url::openConnection);

        // Without an @ the whole part is the path and no host is set.
        URL local = new URL("mailto:postmaster");
        assertEquals("postmaster", local.getPath());
        assertNull(local.getHost());
    }
}
