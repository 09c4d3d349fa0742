/*
 * Covers the case where the JVM-wide factory slot is already taken. Two install attempts leave the
 * default factory uninstalled and log exactly one warning. URLFactory still builds http URLs whose
 * connections come from the HttpClient handler.
 */
package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import com.bellelor.net.http.commons.HttpClientURLStreamHandler;

import java.net.URL;

import org.junit.jupiter.api.Test;

class ForeignURLStreamHandlerFactoryTest {

    @Test
    void anotherFactoryAlreadySetIsWarnedOnceAndURLFactoryHandsItsHandlersOn() throws Exception {
        Warnings warnings = new Warnings(DefaultURLStreamHandlerFactory.class);
        // URL.setURLStreamHandlerFactory succeeds only once per JVM, so this lambda takes the slot
        // before the default factory tries to install itself.
        URL.setURLStreamHandlerFactory(protocol -> null);

        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        DefaultURLStreamHandlerFactory.registerHandler("nowhere", UnknownURLStreamHandler.getInstance());
        assertFalse(DefaultURLStreamHandlerFactory.isURLStreamHandlerFactory());
        // One record across both install attempts, so a repeated failure is not logged again.
        assertEquals(1, warnings.records.size());

        // not installed JVM-wide, so URLFactory passes the factory's handler to each URL itself
        URL url = URLFactory.getInstance().getURL("http://127.0.0.1:1/x");
        assertTrue(url.openConnection() instanceof HttpClientURLStreamHandler.Connection);
    }
}
