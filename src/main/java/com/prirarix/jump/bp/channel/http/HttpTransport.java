/*
 * Sends a request map to a remote HTTP service and returns the decoded response map. The request
 * encoder must be set before submit, or the call fails with a NullPointerException. It gives both
 * the HTTP method name and the built request. Under GET it receives the raw map; under other
 * methods it receives the map after the body encoder has turned it into JSON bytes by default. All
 * calls share one HttpClient and run one at a time on it. Transport errors and status codes of 300
 * or above become CommunicationException; the response text then goes to the decoder.
 */
package com.prirarix.jump.bp.channel.http;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.CommunicationException;
import com.prirarix.jump.bp.channel.Transform;
import com.prirarix.jump.bp.channel.Transport;
import com.prirarix.jump.bp.channel.http.interceptors.HttpUriRequestEncoder;
import com.prirarix.jump.bp.channel.http.interceptors.JsonDecoder;
import com.prirarix.jump.bp.channel.http.interceptors.JsonEncoder;
import com.prirarix.jump.bp.core.ContextEx;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends a map to a remote service over HTTP and decodes its answer. The request encoder carries
 * the URL and the method; under GET the map itself becomes the query, otherwise the encoder's
 * output is the body.
 */
public class HttpTransport implements Transport<Map<String, Object>, Map<String, Object>> {

    private HttpUriRequestEncoder requestEncoder;
    private Transform encoder = new JsonEncoder();
    private Transform decoder = new JsonDecoder();
    private final HttpClient httpClient = new DefaultHttpClient();

    public void setRequestEncoder(HttpUriRequestEncoder requestEncoder) {
        this.requestEncoder = requestEncoder;
    }

    public void setEncoder(Transform encoder) {
        this.encoder = encoder;
    }

    public void setDecoder(Transform decoder) {
        this.decoder = decoder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> submit(Map<String, Object> request, ContextEx context) throws JumpException {
        Object body = "GET".equals(this.requestEncoder.getMethodName()) ? request : this.encoder.transform(request, null);
        String text;
        // Locking the one shared client serializes all submits, and the response entity is read
        // fully before the lock is released.
        synchronized (this.httpClient) {
            try {
                HttpResponse response = this.httpClient.execute(this.requestEncoder.transform(body, null));
                // A response with no entity gives the empty text, which the default decoder turns
                // into null.
                text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                int status = response.getStatusLine().getStatusCode();
                // Redirects count as failures too, and the body is kept in the message: status 404
                // with body "x" gives "http status 404: x".
                if (status >= 300) {
                    throw new CommunicationException("JUMPHP9002", "http status " + status + ": " + text, null);
                }
            }
            catch (IOException e) {
                // The status failure thrown above is not an IOException, so it passes this catch
                // unchanged and keeps code JUMPHP9002.
                throw new CommunicationException("JUMPHP9001", "http communication error: " + e.getMessage(), e);
            }
        }
        // The cast is unchecked; with the default decoder an empty or blank text returns null
        // here.
        return (Map<String, Object>) this.decoder.transform(text, null);
    }
}
