package com.prirarix.jump.bp.core;

/**
 * Runs around the action of a business process.
 */
public interface Interceptor {

    void onRequest(Context context) throws CoreException, CoreRuntimeException;

    /**
     * t is the action's error, or null on success; it is passed even when an onRequest failed.
     */
    void onResponse(Context context, Throwable t);
}
