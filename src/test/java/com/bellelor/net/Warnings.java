package com.bellelor.net;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the warnings that the logger of one class receives from now on. */
final class Warnings extends Handler {

    final List<LogRecord> records = new ArrayList<>();

    /** Held here so the logger, and this handler on it, stay while the test runs. */
    private final Logger logger;

    Warnings(Class<?> source) {
        logger = Logger.getLogger(source.getName());
        logger.addHandler(this);
    }

    public void publish(LogRecord r) {
        if (r.getLevel().intValue() >= Level.WARNING.intValue()) records.add(r);
    }

    public void flush() {
    }

    public void close() {
    }
}
