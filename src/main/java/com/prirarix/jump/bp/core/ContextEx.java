/*
 * Extends the read-only context with the state that channels and processes set: process id,
 * locale, error, the whole data map, single entries and a trace number.
 */
package com.prirarix.jump.bp.core;

import java.util.Locale;
import java.util.Map;

/**
 * The context as channels and processes fill it.
 */
public interface ContextEx extends Context {

    String getProcessId();

    void setProcessId(String processId);

    Locale getLocale();

    void setLocale(Locale locale);

    Throwable getException();

    void setException(Throwable exception);

    Map<String, Object> getDataMap();

    /**
     * ServletEndpoint treats a null data map as unset and may then fill it from the request
     * payload.
     */
    void setDataMap(Map<String, Object> dataMap);

    void setData(String name, Object value);

    String getTraceNo();

    void setTraceNo(String traceNo);
}
