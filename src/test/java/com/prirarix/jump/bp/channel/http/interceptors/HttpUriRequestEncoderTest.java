/*
 * Exercises HttpUriRequestEncoder's two request kinds: POST carries a string or a byte array as
 * the body, GET appends a map as a query, and each kind refuses the other's input with
 * JumpException.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.prirarix.jump.bp.JumpException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class HttpUriRequestEncoderTest {
    HttpUriRequestEncoder encoder = new HttpUriRequestEncoder();

    /**
     * Passes only when transform throws JumpException; returning normally fails the test.
     */
    void refused(Object source) {
        try {
            encoder.transform(source, null);
            fail();
        }
        catch (JumpException expected) {
        }
    }

    /**
     * Sets the url, encodes the one-entry map a=1, and returns the resulting URI as text.
     */
    String get(String url) throws JumpException {
        encoder.setUrl(url);
        return encoder.transform(singletonMap("a", "1"), null).getURI().toString();
    }

    @Test
    public void postCarriesStringsInTheEncodingAndBytes() throws Exception {
        encoder.setUrl("http://localhost/x");
        // Strings are encoded in the configured encoding, which also names the charset in the form
        // content type; UTF-16 makes the difference visible in the bytes.
        encoder.setEncoding("UTF-16");
        HttpPost post = (HttpPost) encoder.transform("h\u00e9", null);
        assertArrayEquals("h\u00e9".getBytes("UTF-16"), EntityUtils.toByteArray(post.getEntity()));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-16", post.getFirstHeader("Content-Type").getValue());
        // Byte arrays are sent as given, whatever the encoding.
        post = (HttpPost) encoder.transform(new byte[] {1, 2}, null);
        assertArrayEquals(new byte[] {1, 2}, EntityUtils.toByteArray(post.getEntity()));
        refused(singletonMap("a", "1"));
    }

    @Test
    public void getAppendsTheMapAsQuery() throws Exception {
        encoder.setMethodName("GET");
        assertEquals("http://localhost/x?a=1", get("http://localhost/x"));
        // A trailing ? gets no second separator, and an existing query is joined with &.
        assertEquals("http://localhost/x?a=1", get("http://localhost/x?"));
        assertEquals("http://localhost/x?b=2&a=1", get("http://localhost/x?b=2"));
        // The url still ends in ?b=2 from the last get call; values are form-encoded, so spaces
        // become + and é becomes its UTF-8 bytes %C3%A9.
        assertEquals("http://localhost/x?b=2&a=b+%26+%C3%A9", encoder.transform(singletonMap("a", "b & \u00e9"), null).getURI().toString());
        // An empty map leaves the url unchanged.
        assertEquals("http://localhost/x?b=2", encoder.transform(emptyMap(), null).getURI().toString());
        refused("a=1");
    }

    @Test
    public void unknownMethodAndEncodingAreRefused() {
        encoder.setMethodName("PUT");
        refused("a");
        try {
            // GBK is rejected at the moment it is set, not later at transform.
            encoder.setEncoding("GBK");
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
