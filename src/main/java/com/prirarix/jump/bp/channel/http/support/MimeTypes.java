package com.prirarix.jump.bp.channel.http.support;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.util.StringUtils;

/**
 * Media types by file extension, and the types a request asks for.
 */
public class MimeTypes {

    /**
     * @return the type of the file name's extension, null when it has none or it is unknown
     */
    public static MediaType getMediaType(String fileName) {
        // Only the extension is looked at, so "a.json" gives application/json.
        return MediaTypeFactory.getMediaType(fileName).orElse(null);
    }

    /**
     * This is an instance method, so a subclass can change the lookup that getMediaTypes uses.
     */
    public MediaType getMediaTypeFromFilename(String fileName) {
        return getMediaType(fileName);
    }

    /**
     * The type of the request path's extension when it is known, else the Accept header's types,
     * most specific and preferred first, else an empty list.
     */
    public List<MediaType> getMediaTypes(HttpServletRequest request) {
        // The whole URI is treated as a file name. "/x/report.pdf" gives application/pdf, and the
        // Accept header is then ignored.
        MediaType type = this.getMediaTypeFromFilename(request.getRequestURI());
        if (type != null) {
            return Collections.singletonList(type);
        }
        String accept = request.getHeader("Accept");
        if (!StringUtils.hasText(accept)) {
            return Collections.emptyList();
        }
        List<MediaType> types = MediaType.parseMediaTypes(accept);
        MediaType.sortBySpecificityAndQuality(types);
        return types;
    }
}
