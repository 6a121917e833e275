package com.prirarix.jump.bp.channel.http;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Names the view that renders an endpoint's model.
 */
public interface ViewNameResolver {

    String getViewName(HttpServletRequest request, Map<String, Object> model, String state, Throwable error);
}
