/*
 * Plugs URI-based endpoint lookup into Spring MVC's dispatcher by acting as both its handler
 * mapping and its handler adapter. getHandler resolves the path within the servlet to an Endpoint,
 * using a channel context built without a response, and wraps it with the configured interceptors.
 * The dispatcher then calls handle, which runs the endpoint with a full request/response context.
 * A Map response payload becomes the model of a ModelAndView. Its view name comes from the view
 * name resolver, which is given the request, model, context state and any caught error.
 */
package com.prirarix.jump.bp.channel.http;

import com.prirarix.jump.bp.channel.ChannelContext;
import com.prirarix.jump.bp.channel.Endpoint;
import com.prirarix.jump.bp.channel.URIEndpointMapping;
import com.prirarix.jump.bp.channel.http.support.DefaultViewNameResolver;
import com.prirarix.jump.bp.channel.http.support.Utils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;

public class ServletURIEndpointMapping extends URIEndpointMapping<HttpServletRequest, HttpServletResponse> implements HandlerAdapter, HandlerMapping {

    private HandlerInterceptor[] interceptors;

    private ViewNameResolver viewNameResolver = new DefaultViewNameResolver();

    public void setHandlerInterceptors(HandlerInterceptor[] interceptors) {
        this.interceptors = interceptors;
    }

    public void setViewNameResolver(ViewNameResolver viewNameResolver) {
        this.viewNameResolver = viewNameResolver;
    }

    @Override
    protected String getURIString(ChannelContext<HttpServletRequest, HttpServletResponse> context) {
        return Utils.getPathInServlet(context.getRequest());
    }

    @Override
    public HandlerExecutionChain getHandler(HttpServletRequest request) throws Exception {
        Endpoint endpoint = this.mapping(new ServletChannelContext(request, null));
        // No chain for an unmapped URI, so the dispatcher answers 404 instead of failing on a null handler.
        return endpoint == null ? null : new HandlerExecutionChain(endpoint, this.interceptors);
    }

    @Override
    public long getLastModified(HttpServletRequest request, Object handler) {
        // -1 tells the dispatcher that no last-modified time is known, so conditional GETs never
        // short-circuit and every request is handled in full.
        return -1;
    }

    @Override
    public ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        Endpoint endpoint = (Endpoint)handler;
        ServletChannelContext context = new ServletChannelContext(request, response);
        // The error is kept so the finally block can pass it to the view resolver and so it can be
        // rethrown afterwards.
        Throwable throwable = null;
        try {
            endpoint.service(context);
        }
        catch (Throwable e) {
            throwable = e;
            // Errors are logged only when the shared utility says so; either way they are kept for
            // the steps below.
            if (com.prirarix.jump.bp.support.Utils.shouldLogging(e)) {
                log.error("servlet service error", e);
            }
        }
        finally {
            // Returning from finally ends the method here, so a caught error is not rethrown when
            // the response is already committed or a Map model is returned. A null result tells
            // the dispatcher to render nothing.
            if (context.getResponse().isCommitted()) {
                return null;
            }
            else if (context.getResponsePayload() instanceof Map<?, ?>) {
                return new ModelAndView(this.resolveView(request, (Map<String, Object>)context.getResponsePayload(), context.getState(), throwable), (Map<String, Object>)context.getResponsePayload());
            }
        }
        // An error that no model answers goes on to the dispatcher, which reports it.
        if (throwable != null) {
            ReflectionUtils.rethrowException(throwable);
        }
        return null;
    }

    /**
     * Subclasses can override this to pick view names without replacing the resolver.
     */
    protected String resolveView(HttpServletRequest request, Map<String, Object> model, String state, Throwable error) {
        return this.viewNameResolver.getViewName(request, model, state, error);
    }

    @Override
    public boolean supports(Object endpoint) {
        // Accepts only Endpoint handlers, as returned by getHandler, so the dispatcher hands
        // handle nothing else.
        return endpoint instanceof Endpoint;
    }
}
