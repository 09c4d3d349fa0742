package com.bellelor.net.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 *
 * This is a VERY simplistic URL connection that opens a socket to the host and
 * exposes its input and output streams - no protocol operations are performed.
 *
 */
public class TelnetURLConnection extends URLConnection {

    /**
     * With a null URL, connect() fails with MalformedURLException("null").
     */
    protected TelnetURLConnection() {
        this(null);
    }

    public TelnetURLConnection(URL url) {
        super(url);
    }

    Socket socket = null;

    @Override
    public void connect() throws IOException {
        // Once the socket is open, further calls do nothing.
        if (!connected) {
            URL u = getURL();  // Catch null pointer exception
            try {
                int port = u.getPort();
                // A URL without a port reports -1, so 23 is used. Zero is also mapped to 23.
                if (port < 1) {
                    port = Handler.PORT_DEFAULT;
                }
                socket = new Socket(u.getHost(), port);
                connected = true;
            } catch(NullPointerException ne) {
                // A null URL is reported as MalformedURLException with the message "null".
                throw new MalformedURLException(String.valueOf(u));
            }
        }
    }

    /**
     * OutputStream to terminal
     * @return
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // Both streams connect first, as URLConnection's callers expect.
        connect();
        return socket == null ? null : socket.getOutputStream();
    }

    /** InputStream to terminal
     *
     * @return
     */
    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return socket == null ? null : socket.getInputStream();
    }


}
