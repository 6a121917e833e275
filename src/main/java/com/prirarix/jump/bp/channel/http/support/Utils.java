package com.prirarix.jump.bp.channel.http.support;

import com.prirarix.jump.bp.MessagesProvider;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContextUtils;

public final class Utils {

    /**
     * The resolver keeps no per-request state, because the referer lives in the session. One
     * shared instance therefore serves every request.
     */
    private static final RefererResolver refererResolver = new RefererResolver();

    private Utils() {
    }

    /**
     * @return servlet path + path info, the path within the application
     */
    public static String getPathInServlet(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        // Path info is null when there is no extra path after the servlet path. For example,
        // servlet path "/proc" and path info "/order/create.do" give "/proc/order/create.do".
        return pathInfo == null ? request.getServletPath() : request.getServletPath() + pathInfo;
    }

    /**
     * @return the process id: the last segment of the path without its extension
     */
    public static String getIdentity(HttpServletRequest request) {
        // For example, "/proc/order/create.do" gives "create".
        return StringUtils.stripFilenameExtension(StringUtils.getFilename(getPathInServlet(request)));
    }

    public static RefererResolver getRefererResolver(HttpServletRequest request) {
        return refererResolver;
    }

    /**
     * @return the MessagesProvider bean of the request's web application context, or null
     */
    public static MessagesProvider getMessageProvider(HttpServletRequest request) {
        WebApplicationContext context = RequestContextUtils.findWebApplicationContext(request);
        // No context, or no MessagesProvider bean in it, gives null rather than an exception.
        return context == null ? null : context.getBeanProvider(MessagesProvider.class).getIfAvailable();
    }

    /**
     * Remembers the page a form was posted from, so that the application can return to it.
     */
    public static class RefererResolver {
        public static final String REFERER_PARAMETER = "referer";
        private static final String REFERER_ATTRIBUTE = RefererResolver.class.getName() + ".REFERER";

        /**
         * Takes the referer parameter out of the given parameters.
         * @return that parameter, else the referer remembered in the session
         */
        public String resolveReferer(HttpServletRequest request, Map<String, String[]> params) {
            // The entry is removed from the given map, so that map must be modifiable. A request's
            // own parameter map is not.
            String[] values = params.remove(REFERER_PARAMETER);
            if (values != null && values.length > 0) {
                return values[0];
            }
            // getSession(false) keeps this lookup from creating a session.
            HttpSession session = request.getSession(false);
            return session == null ? null : (String) session.getAttribute(REFERER_ATTRIBUTE);
        }

        public void setReferer(HttpServletRequest request) {
            // This creates a session if there is none. The stored URI has no query string.
            request.getSession().setAttribute(REFERER_ATTRIBUTE, request.getRequestURI());
        }
    }
}
