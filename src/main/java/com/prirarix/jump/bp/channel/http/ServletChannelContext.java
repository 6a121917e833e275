/*
 * Holds one servlet request and response, plus the mutable payloads and state that interceptors
 * and the endpoint pass between them while the request is served. The request payload starts as
 * the servlet parameter map. The response payload and the state start as null until something sets
 * them.
 */
package com.prirarix.jump.bp.channel.http;

import com.prirarix.jump.bp.channel.ChannelContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The channel context of one servlet request. Its request payload starts as the request's
 * parameter map.
 */
public class ServletChannelContext implements ChannelContext<HttpServletRequest, HttpServletResponse> {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private Object requestPayload;
    private Object responsePayload;
    /**
     * Free text that starts null; the shown code neither sets nor reads it beyond the accessors.
     */
    private String state;

    public ServletChannelContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        // A null request is accepted and leaves the request payload null. Otherwise the payload is
        // the parameter map, whose values are String arrays.
        if (request != null) {
            this.requestPayload = request.getParameterMap();
        }
    }

    @Override
    public HttpServletRequest getRequest() {
        return this.request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return this.response;
    }

    @Override
    public Object getRequestPayload() {
        return this.requestPayload;
    }

    @Override
    public void setRequestPayload(Object payload) {
        this.requestPayload = payload;
    }

    @Override
    public Object getResponsePayload() {
        return this.responsePayload;
    }

    @Override
    public void setResponsePayload(Object payload) {
        this.responsePayload = payload;
    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }
}
