package com.prirarix.jump.bp.channel;

/**
 * Serves the requests that a URI maps to.
 */
public interface Endpoint {

    /**
     * The result goes back through the context, and any failure propagates to the caller.
     */
    void service(ChannelContext<?, ?> context) throws Exception;
}
