package com.prirarix.jump.bp.channel;

/**
 * One request through a channel: the transport's request and response, and the payloads and
 * state that the channel's interceptors pass on.
 */
public interface ChannelContext<Req, Resp> {

    Req getRequest();

    Resp getResponse();

    /**
     * Interceptors replace the payload in turn, and each one sees the last payload set.
     */
    Object getRequestPayload();

    void setRequestPayload(Object payload);

    Object getResponsePayload();

    void setResponsePayload(Object payload);

    /**
     * The state goes to view resolution along with the response payload.
     */
    String getState();

    void setState(String state);
}
