/*
 * Checks how JsonReportEncoder turns a flat result map into an RSP_HEAD and RSP_BODY report,
 * taking the trace-number prefix from a SystemConfig bean in the application context. setUp
 * registers a config with system code SYSCODE1 and puts one business field, x, into the source.
 */
package com.prirarix.jump.bp.channel.http.interceptors;

import static org.junit.Assert.*;

import com.prirarix.jump.bp.SystemConfig;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class JsonReportEncoderTest {
    JsonReportEncoder encoder = new JsonReportEncoder();
    Map<String, Object> source = new HashMap<>();

    @Before
    public void setUp() {
        SystemConfig config = new SystemConfig();
        config.setSystemCode("SYSCODE1");
        GenericApplicationContext context = new GenericApplicationContext();
        // Registered through a supplier so that the configured instance is the bean the encoder
        // finds.
        context.registerBean(SystemConfig.class, () -> config);
        context.refresh();
        encoder.setApplicationContext(context);
        source.put("x", "1");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> part(Map<String, Object> report, String key) {
        return (Map<String, Object>) report.get(key);
    }

    @Test
    public void successReportsTheTraceNoInTheHead() throws Exception {
        source.put("CtxTraceNo", "T9");
        Map<String, Object> report = encoder.transform(source, null);
        assertEquals("1", part(report, "RSP_HEAD").get("TRAN_SUCCESS"));
        assertEquals("T9", part(report, "RSP_HEAD").get("TRACE_NO"));
        assertEquals(Collections.singletonMap("x", "1"), part(report, "RSP_BODY"));
        // CtxTraceNo moves into the head and stays in the source map; since the body equals just
        // x, that key is kept out of the body.
        assertEquals("T9", source.get("CtxTraceNo"));
    }

    @Test
    public void errorEmptiesTheBodyAndMakesATraceNo() throws Exception {
        source.put("errorCode", "E1");
        source.put("errorMsg", "failed");
        Map<String, Object> report = encoder.transform(source, null);
        Map<String, Object> head = part(report, "RSP_HEAD");
        assertEquals("0", head.get("TRAN_SUCCESS"));
        assertEquals("E1", head.get("ERROR_CODE"));
        assertEquals("failed", head.get("ERROR_MESSAGE"));
        // An error code clears the body, even though x was in the source.
        assertTrue(part(report, "RSP_BODY").isEmpty());
        // Without a CtxTraceNo a new trace number is made: the system code, the current date as
        // yyyyMMdd, JP, then ten digits.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue((String) head.get("TRACE_NO"), ((String) head.get("TRACE_NO")).matches("SYSCODE1" + today + "JP\\d{10}"));
    }

    @Test
    public void noSystemConfigGivesTheFixedPrefix() throws Exception {
        // A refreshed empty context holds no SystemConfig bean, so the prefix falls back to
        // 99999999.
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        encoder.setApplicationContext(context);
        assertTrue(((String) part(encoder.transform(source, null), "RSP_HEAD").get("TRACE_NO")).startsWith("99999999"));
    }
}
