/*
 * Bridges HTTP form parameters and JSON for a channel. On the request side it joins the values of
 * one parameter into a JSON string and decodes it through jsonDecode. It takes the process ID from
 * the head section when the context lacks one, and makes the body section the context's data map.
 * On the response side it wraps the data map with a result head (success flag, error code and
 * message, trace number) under the response key. It then encodes the whole map through jsonEncode
 * and sets the result as the response payload. All JSON key names and flag values are settable
 * properties.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.SystemConfig;
import com.prirarix.jump.bp.channel.ChannelContext;
import com.prirarix.jump.bp.channel.Transform;
import com.prirarix.jump.bp.channel.interceptors.DefaultExceptionHandler;
import com.prirarix.jump.bp.channel.interceptors.ExceptionHandler;
import com.prirarix.jump.bp.core.ContextEx;
import com.prirarix.jump.bp.support.TRACER;
import com.prirarix.jump.bp.util.RandomString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * JSON格式渠道拦截器 - 处理JSON格式的请求和响应
 */
public class JsonChannelInterceptor implements ServletChannelInterceptor, ApplicationContextAware {

    /**
     * Names of the JSON sections and fields; the request names must match what clients send, and
     * the response names define what clients receive.
     */
    private String jsonRequestKey = "REQ_MESSAGE";
    private String jsonResponseKey = "RSP_MESSAGE";
    private String jsonRequestHead = "REQ_HEAD";
    private String jsonProcessId = "TRAN_PROCESS";
    private String jsonRequestBody = "REQ_BODY";
    private String jsonResponseHead = "RSP_HEAD";
    private String jsonResponseBody = "RSP_BODY";
    private String jsonTransKey = "TRAN_SUCCESS";
    private String jsonErrorCodeKey = "ERROR_CODE";
    private String jsonErrorMsgKey = "ERROR_MESSAGE";
    private String jsonTraceNoKey = "TRACE_NO";

    /**
     * Values written under jsonTransKey: transSuccessFlag when onResponse gets no exception,
     * transErrorFlag otherwise.
     */
    private String transSuccessFlag = "1";
    private String transErrorFlag = "0";

    /**
     * Default codecs and error mapper, each replaceable through its setter; onResponse casts the
     * encoder's result to byte[], so a replacement encoder must return a byte array.
     */
    private Transform jsonDecode = new JsonDecoder();
    private Transform jsonEncode = new JsonEncoder();
    private ExceptionHandler exceptionHandler = new DefaultExceptionHandler();

    /**
     * Used only to look up an optional SystemConfig when a trace number must be generated, so it
     * must be set before onResponse handles a context without a trace number.
     */
    protected ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onRequest(ChannelContext<HttpServletRequest, HttpServletResponse> ctx, ContextEx context) throws JumpException {
        // The payload is treated as a servlet parameter map, where one parameter name can carry
        // several values.
        @SuppressWarnings("unchecked")
        Map<String, String[]> request = (Map<String, String[]>) ctx.getRequestPayload();
        // All values of the request parameter are joined in order into one string; a missing
        // payload or parameter leaves it empty, and the decoded result of that empty string then
        // goes through the same emptiness check.
        StringBuffer sb = new StringBuffer("");
        if (request != null) {
            String[] jsonParam = request.get(jsonRequestKey);
            if (jsonParam != null) {
                for (String json : jsonParam) {
                    sb.append(json);
                }
            }
        }
        // 将json解析为java的map对象
        @SuppressWarnings("unchecked")
        Map<String, Object> reqMap = (Map<String, Object>) this.jsonDecode.transform(sb.toString(), null);
        // 将请求数据存入context中
        if (reqMap != null && !reqMap.isEmpty()) {
            // A process ID already on the context wins; only when none is set is it read from the
            // head section, which then must be present.
            if (context.getProcessId() == null) {
                doGetProcessIdFromReports((Map<String, Object>) reqMap.get(jsonRequestHead), context);
            }
            // The body section becomes the data map the process works on; if the JSON has no body
            // section this stores null.
            context.setDataMap((Map<String, Object>) reqMap.get(jsonRequestBody));
        } else {
            // Raised when decoding yields null or a map with no entries.
            throw new JumpException("JUMPHP7000", "no_json_request");
        }
    }

    /**
     * Reads the process ID from the request head; a missing head or missing ID key is rejected
     * with JUMPHP7001, and a non-string value is stored via toString, so a number 1001 becomes
     * "1001".
     */
    protected void doGetProcessIdFromReports(Map<String, Object> header, ContextEx context) throws JumpException {
        if (header != null && header.get(jsonProcessId) != null) {
            context.setProcessId(header.get(jsonProcessId).toString());
        } else {
            throw new JumpException("JUMPHP7001", "no_processId");
        }
    }

    public void onResponse(ChannelContext<HttpServletRequest, HttpServletResponse> ctx, ContextEx context, Throwable ex) {
        // The data map is replaced by the wrapped response before encoding, so the encoder sees
        // the full envelope rather than the bare body.
        doBuildJsonResult(context, ex);

        byte[] result = null;
        // An encoding failure is only traced, so the response payload is set to null instead of
        // the error propagating.
        try {
            result = (byte[]) this.jsonEncode.transform(context.getDataMap(), null);
        } catch (JumpException e) {
            TRACER.trace(" encode.transform error " + e);
        }
        ctx.setResponsePayload(result);
    }

    /**
     * Builds {responseKey: {responseHead: head, responseBody: previous data map}} and stores it as
     * the new data map; the body entry holds the same map object, not a copy.
     */
    protected void doBuildJsonResult(ContextEx context, Throwable ex) {

        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> resultHead = new HashMap<String, Object>();
        this.doJsonHead(context, ex, resultHead);
        result.put(this.jsonResponseHead, resultHead);
        result.put(this.jsonResponseBody, context.getDataMap());

        Map<String, Object> outputMap = new HashMap<String, Object>();
        outputMap.put(this.jsonResponseKey, result);

        // 放回context中
        context.setDataMap(outputMap);
    }

    /**
     * On error the exception handler runs before the two reads below, so whatever errorCode and
     * errorMsg it leaves in the context are what the head reports.
     */
    protected void doJsonHead(ContextEx context, Throwable ex, Map<String, Object> resultHead) {
        if (ex == null) {
            resultHead.put(jsonTransKey, transSuccessFlag);
        } else {
            resultHead.put(jsonTransKey, transErrorFlag);
            exceptionHandler.handleException(ex, context);
            resultHead.put(jsonErrorCodeKey, context.getData("errorCode"));
            resultHead.put(jsonErrorMsgKey, context.getData("errorMsg"));
        }

        //返回交易流水号
        String traceNo = null;
        // An existing trace number is echoed; otherwise one is built as the system code (or
        // 99999999 when no SystemConfig bean is available), then the current date as yyyyMMdd,
        // then JP, then RandomString.nextNumberString(10), and it is not stored back on the
        // context.
        if (context.getTraceNo() != null) {
            traceNo = context.getTraceNo();
        } else {
            StringBuilder traceNoBuilder = new StringBuilder();
            SystemConfig systemConfig = applicationContext.getBeanProvider(SystemConfig.class).getIfAvailable();
            if (systemConfig != null) {
                traceNoBuilder.append(systemConfig.getSystemCode());
            } else {
                traceNoBuilder.append("99999999");
            }
            // A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
            // between concurrent requests.
            traceNoBuilder.append(new SimpleDateFormat("yyyyMMdd").format(new Date()))
                    .append("JP")
                    .append(RandomString.nextNumberString(10));
            traceNo = traceNoBuilder.toString();
        }
        resultHead.put(jsonTraceNoKey, traceNo);
    }

    public void setJsonRequestKey(String jsonRequestKey) {
        this.jsonRequestKey = jsonRequestKey;
    }

    public void setJsonResponseKey(String jsonResponseKey) {
        this.jsonResponseKey = jsonResponseKey;
    }

    public void setJsonRequestHead(String jsonRequestHead) {
        this.jsonRequestHead = jsonRequestHead;
    }

    public void setJsonProcessId(String jsonProcessId) {
        this.jsonProcessId = jsonProcessId;
    }

    public void setJsonDecode(Transform jsonDecode) {
        this.jsonDecode = jsonDecode;
    }

    public void setJsonEncode(Transform jsonEncode) {
        this.jsonEncode = jsonEncode;
    }

    public void setJsonRequestBody(String jsonRequestBody) {
        this.jsonRequestBody = jsonRequestBody;
    }

    public void setJsonResponseHead(String jsonResponseHead) {
        this.jsonResponseHead = jsonResponseHead;
    }

    public void setJsonResponseBody(String jsonResponseBody) {
        this.jsonResponseBody = jsonResponseBody;
    }

    public void setJsonTransKey(String jsonTransKey) {
        this.jsonTransKey = jsonTransKey;
    }

    public void setJsonErrorCodeKey(String jsonErrorCodeKey) {
        this.jsonErrorCodeKey = jsonErrorCodeKey;
    }

    public void setJsonErrorMsgKey(String jsonErrorMsgKey) {
        this.jsonErrorMsgKey = jsonErrorMsgKey;
    }

    public void setTransSuccessFlag(String transSuccessFlag) {
        this.transSuccessFlag = transSuccessFlag;
    }

    public void setTransErrorFlag(String transErrorFlag) {
        this.transErrorFlag = transErrorFlag;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler){
        this.exceptionHandler = exceptionHandler;
    }
}
