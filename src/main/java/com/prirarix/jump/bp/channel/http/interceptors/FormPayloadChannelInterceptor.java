/*
 * Converts HTTP request parameters into a nested Map request payload. On the way back it either
 * writes a byte[] response payload straight to the client or reacts to the outcome of the business
 * process. onRequest optionally takes the process id from the request URI, copies the parameter
 * map and lets the referer resolver see it. It then feeds each entry to putParameter, which splits
 * names on '.' and "[n]" recursively through getListItem and putValue. onResponse sets content
 * headers and writes bytes, records the referer on success, and lets the exception handler fill
 * the response payload on failure.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.JumpRuntimeException;
import com.prirarix.jump.bp.channel.ChannelContext;
import com.prirarix.jump.bp.channel.http.support.MimeTypes;
import com.prirarix.jump.bp.channel.http.support.Utils;
import com.prirarix.jump.bp.channel.interceptors.ExceptionHandler;
import com.prirarix.jump.bp.core.ContextEx;
import com.prirarix.jump.bp.support.TRACER;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

/**
 * HTTP Form/Query String消息拦截器<br>
 * 将HTTP请求参数转换为Map格式的请求数据<br>
 * 参数名说明：<br>
 * 1、带'.'的参数名生成嵌套Map 例子如：aaaa.bbbbbb.cccc=1&aaaa.bbbbbb.fffff=3&aaaa.aaaaaa.cccc=2&aaaa.aaaaaa.fffff=4
 * 2、带下标的参数名生成List中的Map 例子如： aaaa[0].zzz=1&aaaa[2].zzz=2&aaaa[4].zzz=3
 */
public class FormPayloadChannelInterceptor implements ServletChannelInterceptor {
    
    private static Logger logger = LoggerFactory.getLogger(FormPayloadChannelInterceptor.class);

    /** List indexes in parameter names stay below this, as in Spring's data binding. */
    private static final int LIST_INDEX_LIMIT = 256;
    
    private final MimeTypes mimeTypes = new MimeTypes();
    
    private String contentType;
    private String encoding;

    /**
     * When true, onRequest sets the process id from the request URI before parsing parameters.
     */
    private boolean extractIdentityFromUri = true;
    
    private ExceptionHandler exceptionHandler;

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setExtractIdentityFromURI(boolean extract) {
        this.extractIdentityFromUri = extract;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void onRequest(ChannelContext<HttpServletRequest, HttpServletResponse> context, ContextEx bpContext) throws JumpException {
        HttpServletRequest request = context.getRequest();

        if (this.extractIdentityFromUri) {
            bpContext.setProcessId(Utils.getIdentity(request));
        }

        // Copied into a HashMap because the servlet API returns an unmodifiable parameter map; the
        // referer resolver receives this copy, and the payload is built from it afterwards.
        Map<String, String[]> map = new HashMap<String, String[]>(request.getParameterMap());
        String referer = Utils.getRefererResolver(request).resolveReferer(request, map);
        if (logger.isDebugEnabled() && referer != null) {
            logger.debug("referer: " + referer);
        }

        Map<String, Object> payload = new HashMap<String, Object>();
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            this.putParameter(entry.getKey(), entry.getValue(), payload);
        }
        this.isClean(payload);
        context.setRequestPayload(payload);
    }

    boolean isClean(Map<String, Object> payload) {
        Iterator<Map<String, Object>> iter;
        boolean clean = true;
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            if (entry.getValue() instanceof List) {
                iter = ((List<Map<String, Object>>) entry.getValue()).iterator();
                while (iter.hasNext()) {
                    if (this.isClean(iter.next())) {
                        iter.remove();
                    }
                }
            }
            else if (entry.getKey().charAt(0) == '$') {
                clean = false;
            }
        }
        return clean;
    }

    /**
     * Put HTTP form request parameter into input payload
     * @param name request param name
     * @param values request param values
     * @param payload input payload
     */
    @SuppressWarnings("unchecked")
    void putParameter(String name, String[] values, Map<String, Object> payload) {
        // Worked example: "a.b[1].c" with values {"x"} splits into key "a" and remainder "b[1].c".
        // The second pass finds "b[1]" and calls getListItem for index 1, and the last pass stores
        // "c", giving {a={b=[{}, {c=x}]}}.
        int index = name.indexOf(".");
        if (index != -1) { // Ex. abc.123.a => abc,{123,{a}}
            String key = name.substring(0, index);
            String remain = name.substring(index + 1);

            index = key.indexOf('[');
            if (index != -1) { // Ex. abc[0].a=1 => abc,[{a}],[]

                int end = key.indexOf(']', index);
                // The ']' must close the segment, so "a[0]x.b" and "a[0.b" are rejected; a
                // non-numeric index such as "a[x].b" fails in parseInt with NumberFormatException.
                if (end == -1 || end != key.length() - 1) {
                    throw new IllegalArgumentException("no ']' found for '[' or ']' is not end of name");
                }

                Map<String, Object> param = this.getListItem(payload,
                        key.substring(0, index),
                        Integer.parseInt(key.substring(index + 1, end)));
                this.putParameter(remain, values, param);
            }
            else {
                // Dotted names that share a first segment, such as "a.b" and "a.c", reuse the same
                // nested map.
                Map<String, Object> param = (Map<String, Object>) payload.get(key);
                if (param == null) {
                    param = new HashMap<String, Object>();
                    payload.put(key, param);
                }
                this.putParameter(remain, values, param);
            }
        }
        else {

            index = name.indexOf("[");
            if (index != -1) { // Ex. abc[0] => [{abc}]
                int end = name.indexOf(']', index);
                if (end == -1 || end != name.length() - 1) {
                    throw new IllegalArgumentException("no ']' found for '[' or ']' is not end of name");
                }

                Map<String, Object> param = this.getListItem(payload, name.substring(0, index),
                        Integer.parseInt(name.substring(index + 1, end)));
                // The list item is keyed by the bare name, so "abc[0]=v" gives {abc=[{abc=v}]}.
                this.putValue(name.substring(0, index), values, param);
            }
            else { // Ex. abc => {abc}
                this.putValue(name, values, payload);
            }
        }
    }

    /**
     * Pads the list with empty maps up to the index; for example, index 4 on an empty list adds
     * five maps, so sparse indexes leave empty items in between.
     */
    Map<String, Object> getListItem(Map<String, Object> payload, String key, int index) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) payload.get(key);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            payload.put(key, list);
        }
        // The list is already stored in the payload by the time this check rejects an index.
        if (index >= LIST_INDEX_LIMIT) {
            throw new IllegalArgumentException("list index out of range: " + key + "[" + index + "]");
        }
        if (list.size() <= index) {
            for (int i = list.size(); i <= index; i++) {
                list.add(new HashMap<String, Object>());
            }
        }
        return list.get(index);
    }

    /**
     * An absent or empty value array stores null under the name, a single value stores that String
     * itself, and several values keep the whole array.
     */
    void putValue(String name, String[] values, Map<String, Object> payload) {
        Object value = null;
        if (values != null && values.length > 0) {
            if (values.length == 1) {
                value = values[0];
            }
            else {
                value = values;
            }
        }
        payload.put(name, value);
    }

    @Override
    public void onResponse(ChannelContext<HttpServletRequest, HttpServletResponse> context,
            ContextEx bpContext, Throwable throwable) {
        // if result is byte[],dump response bytes
        if (context.getResponsePayload() instanceof byte[]) {
            byte[] data = (byte[]) context.getResponsePayload();
            try {
                HttpServletResponse response = context.getResponse();
                // A configured content type wins. Otherwise the types MimeTypes derives from the
                // request are joined into one header value, and no type is set when that list is
                // empty.
                if (this.contentType != null) {
                    response.setContentType(contentType);
                }
                else {
                    List<MediaType> mediaTypes = this.mimeTypes.getMediaTypes(context.getRequest());
                    if (!mediaTypes.isEmpty()) {
                        response.setContentType(MediaType.toString(mediaTypes));
                    }
                }
                response.setContentLength(data.length);
                response.setLocale(bpContext.getLocale());
                // Set after the locale so that a configured encoding replaces any charset the
                // locale would imply.
                if (encoding != null) {
                    response.setCharacterEncoding(encoding);
                }
                response.getOutputStream().write(data);
                response.getOutputStream().flush();
            }
            catch (IOException e) {
                // Write failures are only traced, so the response stays as far as it got and no
                // error reaches the caller.
                TRACER.trace("write http stream error", e);
            }
        }
        else {
            // success
            if (throwable == null && bpContext.getException() == null) {
                // The referer is stored only when neither the channel nor the business process
                // reported an error.
                Utils.getRefererResolver(context.getRequest()).setReferer(context.getRequest());
            }
            else if (throwable == null) { // jump business process exception
                Throwable e = bpContext.getException();
                if (this.exceptionHandler != null) {
                    this.exceptionHandler.handleException(e, bpContext);
                    context.setResponsePayload(bpContext.getDataMap());
                }
                // The business error is always rethrown, wrapped with code JUMPHP8007, even after
                // the handler has filled the response payload.
                throw new JumpRuntimeException("JUMPHP8007", e.getMessage(), e);
            }
            else { // java exception
                // A Java exception is not rethrown here; without a handler, the payload stays
                // unchanged.
                if (this.exceptionHandler != null) {
                    this.exceptionHandler.handleException(throwable, bpContext);
                    context.setResponsePayload(bpContext.getDataMap());
                }
            }
        }
    }
}
