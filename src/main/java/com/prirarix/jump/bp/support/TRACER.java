package com.prirarix.jump.bp.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces failures that are not passed on to a caller.
 */
public final class TRACER {
    /**
     * Every trace goes to this class's logger at error level, whatever its severity.
     */
    private static final Logger logger = LoggerFactory.getLogger(TRACER.class);

    private TRACER() {
    }

    public static void trace(String message) {
        logger.error(message);
    }

    public static void trace(String message, Throwable e) {
        logger.error(message, e);
    }
}
