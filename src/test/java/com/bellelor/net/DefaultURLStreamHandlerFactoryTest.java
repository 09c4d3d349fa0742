package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import com.bellelor.net.http.commons.HttpClientURLStreamHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DefaultURLStreamHandlerFactoryTest {

    /** Held here so the logger, and the handler on it, stay while the test runs. */
    private static final Logger FACTORY_LOGGER = Logger.getLogger(DefaultURLStreamHandlerFactory.class.getName());

    @Test
    void installsOnceWithoutWarningAndServesHttpAndRegisteredHandlers() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        FACTORY_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) warnings.add(r); }
            public void flush() { }
            public void close() { }
        });

        URLFactory.getInstance();
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        assertTrue(DefaultURLStreamHandlerFactory.isURLStreamHandlerFactory());
        assertEquals(List.of(), warnings);

        assertTrue(new URL("http://127.0.0.1:1/x").openConnection() instanceof HttpClientURLStreamHandler.Connection);
        assertThrows(UnsupportedURISchemaException.class, () -> new URL("javascript:alert(1)").openConnection());
        DefaultURLStreamHandlerFactory.registerHandler("nowhere", UnknownURLStreamHandler.getInstance());
        assertThrows(UnknownURISchemaException.class, () -> new URL("nowhere://x/y").openConnection());
    }
}
