package com.prirarix.jump.bp.channel.http.interceptors;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.ChannelContext;
import com.prirarix.jump.bp.core.ContextEx;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Turns a servlet request into the business context, and the context back into the response.
 */
public interface ServletChannelInterceptor {

    /**
     * Fills the business context from the request, and throws to reject the request.
     */
    void onRequest(ChannelContext<HttpServletRequest, HttpServletResponse> context, ContextEx bpContext) throws JumpException;

    /**
     * Writes the response from the context. The implementations shown treat a null throwable as
     * success.
     */
    void onResponse(ChannelContext<HttpServletRequest, HttpServletResponse> context, ContextEx bpContext, Throwable throwable);
}
