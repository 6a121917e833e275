package com.prirarix.jump.bp.channel.interceptors;

import com.prirarix.jump.bp.core.ContextEx;

/**
 * Reports an error into the context.
 */
public interface ExceptionHandler {

    /**
     * Implementations record the throwable in the given context; nothing is returned to the
     * caller.
     */
    void handleException(Throwable e, ContextEx context);
}
