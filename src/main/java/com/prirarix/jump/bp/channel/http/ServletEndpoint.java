/*
 * Serves one servlet request. It builds a fresh business context carrying the request's locale and
 * lets each interceptor fill it in order. Then it runs the process named by the process id those
 * interceptors set. Afterwards each interceptor's onResponse turns the result into the response.
 * The response phase also runs after a failure in onRequest or in the process, and receives that
 * failure, which is rethrown once all onResponse calls return.
 */
package com.prirarix.jump.bp.channel.http;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.ChannelContext;
import com.prirarix.jump.bp.channel.Endpoint;
import com.prirarix.jump.bp.channel.http.interceptors.ServletChannelInterceptor;
import com.prirarix.jump.bp.core.BizProcess;
import com.prirarix.jump.bp.core.ContextEx;
import com.prirarix.jump.bp.core.impl.DefaultContextEx;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Runs a servlet request through the channel interceptors and the business process named by
 * the process id that they set.
 */
public class ServletEndpoint implements Endpoint {

    private List<ServletChannelInterceptor> interceptors = Collections.emptyList();
    private Map<String, BizProcess> processes = Collections.emptyMap();

    public void setInterceptors(List<ServletChannelInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public void setProcesses(Map<String, BizProcess> processes) {
        this.processes = processes;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void service(ChannelContext<?, ?> channelContext) throws Exception {
        ChannelContext<HttpServletRequest, HttpServletResponse> context =
                (ChannelContext<HttpServletRequest, HttpServletResponse>) channelContext;
        ContextEx bpContext = new DefaultContextEx();
        bpContext.setLocale(RequestContextUtils.getLocale(context.getRequest()));
        Throwable error = null;
        try {
            for (ServletChannelInterceptor interceptor : this.interceptors) {
                interceptor.onRequest(context, bpContext);
            }
            // Falls back to the request payload only when no interceptor set a data map and the
            // payload is a map; with no interceptors the servlet parameter map, holding String[]
            // values, becomes the data.
            if (bpContext.getDataMap() == null && context.getRequestPayload() instanceof Map) {
                bpContext.setDataMap((Map<String, Object>) context.getRequestPayload());
            }
            BizProcess process = this.processes.get(bpContext.getProcessId());
            // An id with no configured process fails with JUMPHP7003, and that failure also goes
            // through the response phase below.
            if (process == null) {
                throw new JumpException("JUMPHP7003", "no process: " + bpContext.getProcessId());
            }
            process.execute(bpContext);
        }
        catch (Throwable e) {
            // Catching Throwable keeps the response phase running for every kind of failure; the
            // error is held until it ends.
            error = e;
        }
        // Set before onResponse so interceptors see the process data, which after a failure may be
        // partly filled or still null.
        context.setResponsePayload(bpContext.getDataMap());
        for (ServletChannelInterceptor interceptor : this.interceptors) {
            interceptor.onResponse(context, bpContext, error);
        }
        if (error != null) {
            // Exceptions and Errors are thrown on as they are.
            ReflectionUtils.rethrowException(error);
        }
    }
}
