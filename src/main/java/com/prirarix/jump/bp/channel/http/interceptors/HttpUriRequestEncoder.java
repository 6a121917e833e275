/*
 * Builds an Apache HttpClient request from an outgoing message, using the configured url, method
 * name and encoding. With method "POST", a String or byte[] source becomes the body of a
 * form-url-encoded post whose Content-Type names the encoding. With "GET", a Map source becomes
 * the query string that buildUri appends to the url. The method name is compared exactly, so any
 * other value, including lower case, makes transform throw a JumpException.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.Transform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class HttpUriRequestEncoder implements Transform {

    private String url;
    private String methodName = "POST"; //默认POST模式
    private String encoding = "UTF-8";

    public void setEncoding(String encoding) {
        // Only these five names are accepted and they are compared case-sensitively, so "utf-8" in
        // lower case throws IllegalArgumentException.
        if ("UTF-8".equals(encoding)) {
            this.encoding = "UTF-8";
        }
        else if ("UTF-16".equals(encoding)) {
            this.encoding = "UTF-16";
        }
        else if ("US-ASCII".equals(encoding)) {
            this.encoding = "US-ASCII";
        }
        else if ("ASCII".equals(encoding)) {
            this.encoding = "ASCII";
        }
        else if ("ISO-8859-1".equals(encoding)) {
            this.encoding = "ISO-8859-1";
        }
        else {
            throw new IllegalArgumentException("unsupported encoding, supported: UTF-8, UTF-16, " +
                    "US-ASCII, ASCII, ISO-8859-1.");
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return this.methodName;
    }

    /* (non-Javadoc)
     * @see com.prirarix.jump.bp.channel.Transform#support(java.lang.Object)
     */
    @Override
    public boolean support(Object source) {
        // Any non-null source is accepted here; the type is checked only in transform, which
        // throws JumpException for unsupported types.
        if (source != null) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.prirarix.jump.bp.channel.Transform#transform(java.lang.Object, java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public HttpUriRequest transform(Object source, String sessionId) throws JumpException {
        if (this.methodName.equals("POST")) {
            HttpPost httpPost = new HttpPost(this.url);

            // The header names the encoding even for byte[] bodies, whose bytes are sent as given
            // and not re-encoded.
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + this.encoding);
            if (source instanceof byte[]) {
                httpPost.setEntity(new ByteArrayEntity((byte[]) source));
            }
            else if (source instanceof String) {
                try {
                    // The String is turned into bytes with the configured encoding, which matches
                    // the charset named in the header.
                    httpPost.setEntity(new StringEntity((String) source, this.encoding));
                }
                catch (UnsupportedEncodingException e) {
                    throw new JumpException("unsupported encoding, supported: UTF-8, UTF-16, " +
                            "US-ASCII, ASCII, ISO-8859-1.");
                }
            }
            else {
                throw new JumpException("unsupported object type,supported:String,byte[].");
            }
            return httpPost;

        }
        else if (this.methodName.equals("GET")) {
            // GET needs a Map, so a String or byte[] source is rejected here.
            if (!(source instanceof Map<?, ?>)) {
                throw new JumpException("unsupported object type,supported:Map.");
            }
            try {
                return new HttpGet(buildUri((Map<String, Object>) source));
            }
            catch (UnsupportedEncodingException e) {
                throw new JumpException("unsupported encoding, supported: UTF-8, UTF-16, " +
                        "US-ASCII, ASCII, ISO-8859-1.");
            }
        }
        else {
            throw new JumpException("unsupported http method,supported:POST,GET.");
        }
    }

    /**
     * 组装URL
     * @param source Map格式的查询参数, names and values URL-encoded in the encoding
     * @return String 组装后的URL, the URL itself when the map is empty
     */
    private String buildUri(Map<String, Object> source) throws UnsupportedEncodingException {
        StringBuffer query = new StringBuffer();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // Names and values are URL-encoded with the configured encoding, so a space becomes
            // '+', and a null value is written as the text "null".
            query.append(URLEncoder.encode(name, this.encoding)).append("=")
                    .append(URLEncoder.encode(String.valueOf(value), this.encoding)).append("&");
        }
        // An empty map leaves the url unchanged, with no '?' added.
        if (query.length() == 0) {
            return this.url;
        }

        StringBuffer sb = new StringBuffer(this.url);

        // Worked example: url "/q" with {a="b c"} gives "/q?a=b+c", and url "/q?x=1" gives
        // "/q?x=1&a=b+c". A url already ending in '?' or '&' gets the query appended directly. The
        // trailing '&' of the query is cut in every case.
        if (-1 == this.url.indexOf("?")) {
            sb.append("?").append(query.substring(0, query.length() - 1));
        }
        else {

            if ('?' == this.url.charAt(this.url.length() - 1)) {
                sb.append(query.substring(0, query.length() - 1));
            }
            else if ('&' == this.url.charAt(this.url.length() - 1)) {
                sb.append(query.substring(0, query.length() - 1));
            }
            else {
                sb.append("&").append(query.substring(0, query.length() - 1));
            }

        }

        return sb.toString();
    }
}
