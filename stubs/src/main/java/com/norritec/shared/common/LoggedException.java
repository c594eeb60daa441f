package com.norritec.shared.common;

import com.norritec.shared.logging.Logger;

/**
 * Replacement for the outside exception helper the tools were written against: an unchecked
 * exception whose message has already been logged as an error.
 */
public class LoggedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private LoggedException(String message) {
        super(message);
    }

    /** Logs the message as an error and returns the exception for the caller to throw. */
    public static LoggedException raised(Logger logger, String message) {
        logger.error(message);
        return new LoggedException(message);
    }
}
