/*
 * Drives FormPayloadChannelInterceptor with mock requests. onRequest turns form parameters into
 * the request payload map and sets the process id, and onResponse sends failures through the
 * exception handler into the response payload. Fields are created per test, since JUnit makes a
 * new instance for each test.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.JumpRuntimeException;
import com.prirarix.jump.bp.channel.http.ServletChannelContext;
import com.prirarix.jump.bp.channel.interceptors.DefaultExceptionHandler;
import com.prirarix.jump.bp.core.impl.DefaultContextEx;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FormPayloadChannelInterceptorTest {
    FormPayloadChannelInterceptor interceptor = new FormPayloadChannelInterceptor();
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/form/userSave.do");
    DefaultContextEx bpContext = new DefaultContextEx();

    @SuppressWarnings("unchecked")
    Map<String, Object> payload() throws JumpException {
        // The servlet path is set again on each call because the refusal test swaps in fresh
        // requests; the last segment without .do becomes the process id, userSave.
        request.setServletPath("/form/userSave.do");
        // onRequest needs no response, so none is passed.
        ServletChannelContext context = new ServletChannelContext(request, null);
        interceptor.onRequest(context, bpContext);
        return (Map<String, Object>) context.getRequestPayload();
    }

    @Test
    public void parametersBecomeNestedMapsAndRows() throws Exception {
        // The parameter a.b.c builds nested maps a, then b, then c.
        request.addParameter("a.b.c", "1");
        // Only row 0 has a $i parameter, and only row 0 survives, so rows[2] is expected to be
        // dropped.
        request.addParameter("rows[0].$i", "");
        request.addParameter("rows[0].v", "x");
        request.addParameter("rows[2].v", "y");
        // A repeated name stays a String array, not a list.
        request.addParameter("tags", "p", "q");
        // referer is expected to stay out of the payload.
        request.addParameter("referer", "/back");
        Map<String, Object> payload = payload();
        assertEquals("userSave", bpContext.getProcessId());
        assertEquals(singletonMap("b", singletonMap("c", "1")), payload.get("a"));
        List<?> rows = (List<?>) payload.get("rows");
        assertEquals(1, rows.size());
        assertEquals("x", ((Map<?, ?>) rows.get(0)).get("v"));
        assertArrayEquals(new String[] {"p", "q"}, (String[]) payload.get("tags"));
        assertFalse(payload.containsKey("referer"));
    }

    @Test
    public void misplacedBracketAndHugeIndexAreRefused() throws Exception {
        // A bracket not followed by a dot, and an index of 1000, both throw
        // IllegalArgumentException.
        for (String name : new String[] {"a[0]x.b", "a[1000].b"}) {
            // A new request for each name keeps the previous bad parameter out of the next
            // attempt.
            request = new MockHttpServletRequest("GET", "/form/userSave.do");
            request.addParameter(name, "1");
            try {
                payload();
                fail(name);
            }
            catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void errorsGoThroughTheExceptionHandler() {
        // With a handler set, a plain exception becomes an error map whose errorCode is the
        // exception's class name.
        interceptor.setExceptionHandler(new DefaultExceptionHandler());
        ServletChannelContext context = new ServletChannelContext(request, new MockHttpServletResponse());
        interceptor.onResponse(context, bpContext, new IllegalStateException("bad"));
        assertEquals("java.lang.IllegalStateException", ((Map<?, ?>) context.getResponsePayload()).get("errorCode"));

        // With an exception recorded on the context and no throwable passed, onResponse throws a
        // JumpRuntimeException coded JUMPHP8007; it still writes the error payload with code C1
        // and stores the message as errorMsg.
        bpContext.setException(new JumpException("C1", "business"));
        try {
            interceptor.onResponse(context, bpContext, null);
            fail();
        }
        catch (JumpRuntimeException e) {
            assertEquals("JUMPHP8007", e.getCode());
        }
        assertEquals("C1", ((Map<?, ?>) context.getResponsePayload()).get("errorCode"));
        assertEquals("business", bpContext.getData("errorMsg"));
    }
}
