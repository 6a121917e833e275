/*
 * Checks that bytes written through GZipResponse's output stream and characters written through
 * its writer both end up, after flush, as one gzip stream in the wrapped response.
 */
package com.prirarix.jump.bp.channel.http.gzip;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

public class GZipResponseTest {

    @Test
    public void whatIsWrittenIsGzipped() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        GZipResponse gzip = new GZipResponse(response);
        gzip.getOutputStream().write("ab".getBytes(StandardCharsets.UTF_8));
        // The non-ASCII character checks that the writer encodes with the response's UTF-8
        // charset.
        gzip.getWriter().write("c\u00e9");
        gzip.flush();
        GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        // The decoded text keeps the order of the writes: first the stream's bytes, then the
        // writer's characters.
        assertEquals("abc\u00e9", StreamUtils.copyToString(input, StandardCharsets.UTF_8));
    }
}
