/*
 * Installs the default URL stream handler factory JVM-wide, with URLFactory's instance obtained
 * first, and expects no warning. After that, plain URL objects take their handlers from it: http
 * opens an HttpClient connection, a javascript URL is refused as unsupported, and a scheme
 * registered later opens through its registered handler.
 */
package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import com.bellelor.net.http.commons.HttpClientURLStreamHandler;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultURLStreamHandlerFactoryTest {

    @Test
    void installsOnceWithoutWarningAndServesHttpAndRegisteredHandlers() throws Exception {
        Warnings warnings = new Warnings(DefaultURLStreamHandlerFactory.class);

        URLFactory.getInstance();
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        assertTrue(DefaultURLStreamHandlerFactory.isURLStreamHandlerFactory());
        assertEquals(List.of(), warnings.records);

        assertTrue(new URL("http://127.0.0.1:1/x").openConnection() instanceof HttpClientURLStreamHandler.Connection);
        assertThrows(UnsupportedURISchemaException.class, () -> new URL("javascript:alert(1)").openConnection());
        DefaultURLStreamHandlerFactory.registerHandler("nowhere", UnknownURLStreamHandler.getInstance());
        assertThrows(UnknownURISchemaException.class, () -> new URL("nowhere://x/y").openConnection());
    }
}
