/*
 * A plain mutable holder for one process's state: its id, locale, recorded exception, trace number
 * and a named data map. getData and setData work on the same map that getDataMap and setDataMap
 * expose, and nothing is synchronized.
 */
package com.prirarix.jump.bp.core.impl;

import com.prirarix.jump.bp.core.ContextEx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The plain context. Its data map is null until set, or until the first setData.
 */
public class DefaultContextEx implements ContextEx {

    private String processId;
    private Locale locale;
    private Throwable exception;
    private Map<String, Object> dataMap;
    private String traceNo;

    @Override
    public Object getData(String name) {
        // With no map yet, every name reads as null, the same as a name never stored.
        return this.dataMap == null ? null : this.dataMap.get(name);
    }

    @Override
    public void setData(String name, Object value) {
        // When the map is created here it is a HashMap, so a repeated name replaces its earlier
        // value.
        if (this.dataMap == null) {
            this.dataMap = new HashMap<String, Object>();
        }
        this.dataMap.put(name, value);
    }

    @Override
    public String getProcessId() {
        return this.processId;
    }

    @Override
    public void setProcessId(String processId) {
        this.processId = processId;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Throwable getException() {
        return this.exception;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public Map<String, Object> getDataMap() {
        return this.dataMap;
    }

    @Override
    public void setDataMap(Map<String, Object> dataMap) {
        // Passing null drops all data, and the next setData then starts a new map.
        this.dataMap = dataMap;
    }

    @Override
    public String getTraceNo() {
        return this.traceNo;
    }

    @Override
    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }
}
