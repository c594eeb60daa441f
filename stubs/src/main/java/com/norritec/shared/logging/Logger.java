package com.norritec.shared.logging;

/**
 * Replacement for the outside logging library the tools were written against: a thin wrapper
 * that hands every call on to a log4j2 logger.
 */
public class Logger {
    private final org.apache.logging.log4j.Logger delegate;

    Logger(org.apache.logging.log4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String message) {
        delegate.debug(message);
    }

    public void debug(String message, Throwable t) {
        delegate.debug(message, t);
    }

    public void info(Object message) {
        delegate.info(message);
    }

    public void info(String message, Throwable t) {
        delegate.info(message, t);
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void warn(String message, Throwable t) {
        delegate.warn(message, t);
    }

    public void error(String message) {
        delegate.error(message);
    }

    public void error(String message, Throwable t) {
        delegate.error(message, t);
    }

    public void error(Throwable t) {
        delegate.error(t.getMessage(), t);
    }
}
