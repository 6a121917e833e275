/*
 * Turns a flat result map into a response envelope with a head and a body section. The head
 * carries a success or error flag and, when the map holds an error code, the error code and
 * message. It also carries a trace number taken from the map's CtxTraceNo entry or generated. The
 * body is a copy of the input without CtxTraceNo and is emptied on error. An application context
 * must be set so the optional SystemConfig lookup can run.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.SystemConfig;
import com.prirarix.jump.bp.channel.Transform;
import com.prirarix.jump.bp.util.RandomString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class JsonReportEncoder implements Transform, ApplicationContextAware {

    private String jsonResponseHead = "RSP_HEAD";
    private String jsonResponseBody = "RSP_BODY";
    private String jsonTransKey = "TRAN_SUCCESS";
    private String jsonErrorCodeKey = "ERROR_CODE";
    private String jsonErrorMsgKey = "ERROR_MESSAGE";

    /**
     * Keys in the incoming map that signal an error and carry its text; the presence of the code
     * key, not its value, decides the outcome.
     */
    private String coreErrorCode = "errorCode";
    private String coreErrorMsg = "errorMsg";

    private String transSuccessFlag = "1";
    private String transErrorFlag = "0";

    private String jsonTraceNoKey = "TRACE_NO";

    private static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";
    private static final String MISSING_SYSTEM_CONFIG_PREFIX = "99999999";
    private static final String JP_IDENTIFIER = "JP";

    protected ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setCoreErrorCode(String coreErrorCode) {
        this.coreErrorCode = coreErrorCode;
    }

    public void setCoreErrorMsg(String coreErrorMsg) {
        this.coreErrorMsg = coreErrorMsg;
    }

    @Override
    public boolean support(Object source) {
        // Only non-null maps are accepted, matching the cast that transform performs.
        if (source != null && source instanceof Map) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, Object> transform(Object source, String target) throws JumpException {
        try {
            // Copying the input lets the clear and remove below change only this local map,
            // leaving the caller's map intact.
            Map<String, Object> origMap = new HashMap<String, Object>((Map<String, Object>) source);
            Map<String, Object> resultMap = new HashMap<String, Object>();
            Map<String, Object> headerMap = new HashMap<String, Object>();
            // 判断是否出错
            String transSerial = (String) origMap.get("CtxTraceNo");
            // The key alone decides: a map holding errorCode mapped to null still yields an error
            // head and an emptied body.
            if (!origMap.containsKey(coreErrorCode)) {
                headerMap.put(jsonTransKey, transSuccessFlag);
            } else {
                headerMap.put(jsonTransKey, transErrorFlag);
                headerMap.put(jsonErrorCodeKey, origMap.get(coreErrorCode));
                headerMap.put(jsonErrorMsgKey, origMap.get(coreErrorMsg));
                origMap.clear();
            }

            //返回交易流水号
            if (transSerial == null) {
                // Same format as the channel interceptor: system code or 99999999, then the date
                // as yyyyMMdd, then JP, then RandomString.nextNumberString(10).
                StringBuilder traceNoBuilder = new StringBuilder();
                SystemConfig systemConfig = applicationContext.getBeanProvider(SystemConfig.class).getIfAvailable();
                if (systemConfig != null) {
                    traceNoBuilder.append(systemConfig.getSystemCode());
                } else {
                    traceNoBuilder.append(MISSING_SYSTEM_CONFIG_PREFIX);
                }
                traceNoBuilder.append(new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(new Date()))
                        .append(JP_IDENTIFIER)
                        .append(RandomString.nextNumberString(10));
                transSerial = traceNoBuilder.toString();
            }
            headerMap.put(jsonTraceNoKey, transSerial);
            // The trace number is carried only in the head, so it is dropped from the body.
            origMap.remove("CtxTraceNo");

            resultMap.put(jsonResponseHead, headerMap);
            resultMap.put(jsonResponseBody, origMap);
            return resultMap;
        } catch (Exception e) {
            throw new JumpException("JUMPHP8010", "encode message error", e);
        }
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

}
