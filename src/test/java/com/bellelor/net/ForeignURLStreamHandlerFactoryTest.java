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

class ForeignURLStreamHandlerFactoryTest {

    private static final Logger FACTORY_LOGGER = Logger.getLogger(DefaultURLStreamHandlerFactory.class.getName());

    @Test
    void anotherFactoryAlreadySetIsWarnedOnceAndURLFactoryHandsItsHandlersOn() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        FACTORY_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) warnings.add(r); }
            public void flush() { }
            public void close() { }
        });
        URL.setURLStreamHandlerFactory(protocol -> null);

        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        DefaultURLStreamHandlerFactory.setURLStreamHandlerFactory();
        DefaultURLStreamHandlerFactory.registerHandler("nowhere", UnknownURLStreamHandler.getInstance());
        assertFalse(DefaultURLStreamHandlerFactory.isURLStreamHandlerFactory());
        assertEquals(1, warnings.size());

        // not installed JVM-wide, so URLFactory passes the factory's handler to each URL itself
        URL url = URLFactory.getInstance().getURL("http://127.0.0.1:1/x");
        assertTrue(url.openConnection() instanceof HttpClientURLStreamHandler.Connection);
    }
}
