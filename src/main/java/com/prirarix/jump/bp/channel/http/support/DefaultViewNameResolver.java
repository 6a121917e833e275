package com.prirarix.jump.bp.channel.http.support;

import com.prirarix.jump.bp.channel.http.ViewNameResolver;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * The state when it has text, else the path in the servlet without its leading '/' and its
 * extension: "/form/user.do" gives "form/user".
 */
public class DefaultViewNameResolver implements ViewNameResolver {

    @Override
    public String getViewName(HttpServletRequest request, Map<String, Object> model, String state, Throwable error) {
        // A null or blank state falls through to the path.
        if (StringUtils.hasText(state)) {
            return state;
        }
        String path = Utils.getPathInServlet(request);
        // Only the last extension is removed. "/a/b.x.do" gives "a/b.x", and a path without an
        // extension is returned unchanged.
        return StringUtils.stripFilenameExtension(path.startsWith("/") ? path.substring(1) : path);
    }
}
