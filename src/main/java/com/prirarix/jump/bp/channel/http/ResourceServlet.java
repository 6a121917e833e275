/*
 * Serves static files from the web application for GET requests, building each lookup path from a
 * prefix, an optional locale folder and the current theme's folder. init lets servlet init
 * parameters replace the field defaults. doGet trims the request path so it starts at the theme
 * path and swaps its first segment for the theme name. It then prepends the locale and prefix and
 * copies the whole resource into the response, or answers 404. Requests whose path contains
 * favicon.ico skip all of this and are forwarded to prefix + "/favicon.ico", and POST always fails
 * with a ServletException.
 */
package com.prirarix.jump.bp.channel.http;

import com.prirarix.jump.bp.channel.http.support.MimeTypes;
import com.prirarix.jump.bp.channel.http.support.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.ui.context.Theme;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

public class ResourceServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(ResourceServlet.class);
    private static final long serialVersionUID = 1L;

    /**
     * Resources under /WEB-INF cannot be requested directly from the container, but they can still
     * be read through getResourceAsStream.
     */
    private String prefix = "/WEB-INF";

    private String path = "/themes/";

    private boolean useLocale = true;

    private String encoding = "UTF-8";

    @Override
    public final void init() throws ServletException {
        ServletConfig config = this.getServletConfig();
        String p = config.getInitParameter("path");
        if (StringUtils.hasText(p)) {
            // A trailing slash is added so that the later substring after the path starts at the
            // next segment; for example, "/skins" becomes "/skins/".
            this.path = (p.endsWith("/") ? p : p + "/");
        }
        String l = config.getInitParameter("useLocale");
        if (StringUtils.hasText(l)) {
            // Any value other than "true", ignoring case, turns locale folders off.
            this.useLocale = Boolean.parseBoolean(l);
        }
        String e = config.getInitParameter("encoding");
        if (StringUtils.hasText(e)) {
            this.encoding = e;
        }
        String prefix = config.getInitParameter("prefix");
        // Only null is skipped here, so an empty prefix parameter is kept and resources are then
        // read from the context root.
        if (prefix != null) {
            this.prefix = prefix;
        }
    }

    @Override
    public ServletContext getServletContext() {
        // Returns null when no config has been set yet, instead of calling through a missing
        // config.
        return this.getServletConfig() != null ? this.getServletConfig().getServletContext() : null;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This must run before anything reads request parameters, because the encoding only
        // affects decoding done afterwards.
        if (StringUtils.hasText(this.encoding)) {
            String oldEncoding = request.getCharacterEncoding();
            request.setCharacterEncoding(this.encoding);
            if (logger.isDebugEnabled()) {
                logger.debug("change encoding: " + oldEncoding + " -> " + this.encoding);
            }
        }
        String uri = Utils.getPathInServlet(request);
        if (uri.indexOf("favicon.ico") != -1) {
            RequestDispatcher dispatcher = request.getRequestDispatcher(this.prefix + "/favicon.ico");
            dispatcher.forward(request, response);
            return;
        }

        int index = uri.indexOf(this.path);
        // When a MainServlet is stored in the context under its class name, its
        // resetRequestAttributes runs before the theme and locale are read from the request.
        MainServlet mainServlet = (MainServlet) this.getServletContext().getAttribute(
                MainServlet.class.getName());
        if (mainServlet != null) {
            mainServlet.resetRequestAttributes(request);
        }

        // Drops anything before the theme path, so "/app/themes/css/a.css" becomes
        // "/themes/css/a.css"; an index of 0 means the path already starts there.
        if (index > 0) {
            uri = uri.substring(index);
        }
        Theme theme = RequestContextUtils.getTheme(request);
        if (theme != null) {
            // With theme "blue", basename "css/a.css" gives name "/a.css" and uri
            // "/themes/blue/a.css", so the first segment after the path is replaced by the theme
            // name.
            String basename = uri.substring(this.path.length());
            // A file right under the path, with no segment for the theme, is read from the theme's folder.
            String name = basename.indexOf('/') == -1 ? "/" + basename : basename.substring(basename.indexOf('/'));
            uri = this.path + theme.getName() + name;
        }

        String resource;
        if (this.useLocale) {
            Locale locale = RequestContextUtils.getLocale(request);
            // With locale zh_CN the example becomes "/WEB-INF/zh_CN/themes/blue/a.css", since the
            // locale is printed through its toString form.
            resource = this.prefix + "/" + locale + uri;
        }
        else {
            resource = this.prefix + uri;
        }

        // The content type is looked up from the final resource path and left unset when no type
        // is known.
        MediaType type = MimeTypes.getMediaType(resource);
        if (type != null) {
            response.setContentType(type.toString());
        }
        InputStream input = this.getServletContext().getResourceAsStream(resource);
        if (input == null) {
            logger.warn("invalid resource link, resource not found: {}", resource);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        else {
            try {
                // The whole resource is buffered in memory before writing, and the stream is
                // closed in finally even if the write fails.
                byte[] bytes = readStream(input);
                response.getOutputStream().write(bytes);
                response.getOutputStream().flush();
            }
            finally {
                input.close();
            }
        }

    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        throw new ServletException("resource cannot use POST");
    }

    static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int length;
        // The loop stops at end of stream, where read returns -1, so an empty resource yields an
        // empty array.
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }
}
