/*
 * Checks that LogFactory.getJCLog returns a JDK-logging commons Log normally, and a SimpleLog once
 * the configured Log class cannot be loaded.
 */
package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.jupiter.api.Test;

class LogFactoryTest {

    @Test
    void givesACommonsLogOrASimpleLogWhenDiscoveryFails() {
        assertTrue(LogFactory.getJCLog(LogFactoryTest.class) instanceof Jdk14Logger);
        System.setProperty("org.apache.commons.logging.Log", "no.such.LogClass");
        try {
            // releaseAll drops cached commons-logging factories, so the next lookup reads the
            // bogus class name instead of reusing the earlier discovery.
            org.apache.commons.logging.LogFactory.releaseAll();
            assertTrue(LogFactory.getJCLog(String.class) instanceof SimpleLog);
        } finally {
            System.clearProperty("org.apache.commons.logging.Log");
        }
    }
}
