package com.norritec.shared.logging;

/**
 * Replacement for the outside logging library the tools were written against: hands each logger
 * on to log4j2.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(org.apache.logging.log4j.LogManager.getLogger(name));
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
