package com.bellelor.net;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

public class LogFactory {

    /**
     * Get a commons-logging log, falling back to a SimpleLog if that fails.
     */
    public static Log getJCLog(Class clazz) {
        Log log = null;
        // Any Throwable, including linkage errors from commons-logging discovery, falls back to a
        // SimpleLog named after the class, which records the cause.
        try {
            log = org.apache.commons.logging.LogFactory.getLog(clazz);
        } catch (Throwable t) {
            log = new SimpleLog(clazz.getName());
            log.warn("Using Simple Logging", t);
        }
        return log;
    }

    /**
     * protected constructor
     */
    protected LogFactory() {
    }
}
