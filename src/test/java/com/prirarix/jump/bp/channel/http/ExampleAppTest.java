/*
 * Boots the example application's main and resource servlets once, against mock servlet objects
 * rooted at example/webapp, with sync.url pointing at a RecordingServer so that outgoing sync
 * events can be read back. Tests drive the servlets directly and check JSON envelopes, error
 * codes, form views, sync delivery and static file serving. The servlets, the server and its body
 * queue are static and shared by every test in the class, so each test drains the events it
 * causes.
 */
package com.prirarix.jump.bp.channel.http;

import static org.junit.Assert.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirarix.jump.bp.RecordingServer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The example web application (example/webapp, its web.xml servlet names and Spring XML) with the
 * remote sync service on a local server.
 */
public class ExampleAppTest {
    static RecordingServer remote;
    static MockServletContext servletContext;
    static MainServlet mainServlet = new MainServlet();
    static ResourceServlet resourceServlet = new ResourceServlet();
    /**
     * Set to false on each resource open and to true when that stream is closed, so a test can
     * check that the servlet closes what it reads.
     */
    static boolean resourceClosed;

    @BeforeClass
    public static void start() throws Exception {
        remote = new RecordingServer();
        // Set before the servlets are initialized, so configuration read at init time sees the
        // local server's address.
        System.setProperty("sync.url", remote.url());
        // Resource paths resolve under example/webapp; each stream that is found is wrapped to
        // record its close, and a missing resource still comes back as null.
        servletContext = new MockServletContext("file:example/webapp") {
            @Override
            public InputStream getResourceAsStream(String path) {
                resourceClosed = false;
                InputStream in = super.getResourceAsStream(path);
                return in == null ? null : new FilterInputStream(in) {
                    @Override
                    public void close() throws IOException {
                        resourceClosed = true;
                        super.close();
                    }
                };
            }
        };
        // Each servlet is initialized once for the whole class; no test initializes it again.
        mainServlet.init(new MockServletConfig(servletContext, "main"));
        resourceServlet.init(new MockServletConfig(servletContext, "resource"));
    }

    /**
     * Uses the whole path as the servlet path and reads params as name/value pairs, so they must
     * come in pairs; the request goes through the main servlet.
     */
    static MockHttpServletResponse call(String method, String path, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, path);
        request.setServletPath(path);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        mainServlet.service(request, response);
        return response;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> postJson(String message, String key) throws Exception {
        // A null message sends no REQ_MESSAGE parameter at all, which is how the missing-message
        // case is tested.
        MockHttpServletResponse response = message == null ? call("POST", "/json/x.do") : call("POST", "/json/x.do", "REQ_MESSAGE", message);
        assertEquals("application/json;charset=UTF-8", response.getContentType());
        // Unwraps RSP_MESSAGE and returns the one part of it that key names, such as RSP_HEAD or
        // RSP_BODY.
        Map<String, Object> rsp = (Map<String, Object>) new ObjectMapper().readValue(response.getContentAsByteArray(), Map.class).get("RSP_MESSAGE");
        return (Map<String, Object>) rsp.get(key);
    }

    @Test
    public void jsonEchoAnswersTheEnvelope() throws Exception {
        String message = "{\"REQ_HEAD\":{\"TRAN_PROCESS\":\"echo\"},\"REQ_BODY\":{\"a\":\"1\"}}";
        Map<String, Object> head = postJson(message, "RSP_HEAD");
        assertEquals("1", head.get("TRAN_SUCCESS"));
        // The trace number is the system code JUMPDEMO, then eight digits, then JP, then ten
        // digits.
        assertTrue(((String) head.get("TRACE_NO")).matches("JUMPDEMO\\d{8}JP\\d{10}"));
        // The echo process returns the request body unchanged as the response body.
        assertEquals(Collections.singletonMap("a", "1"), postJson(message, "RSP_BODY"));
    }

    @Test
    public void jsonErrorsAnswerTheirCodes() throws Exception {
        Map<String, Object> head = postJson("{\"REQ_HEAD\":{\"TRAN_PROCESS\":\"nope\"}}", "RSP_HEAD");
        // A failure reports TRAN_SUCCESS "0", and its message names the unknown process id.
        assertEquals("0", head.get("TRAN_SUCCESS"));
        assertEquals("JUMPHP7003", head.get("ERROR_CODE"));
        assertEquals("no process: nope", head.get("ERROR_MESSAGE"));
        // Each malformed request gets its own code: no message gives 7000, a message without
        // REQ_HEAD gives 7001, and text that is not valid JSON gives 7002.
        assertEquals("JUMPHP7000", postJson(null, "RSP_HEAD").get("ERROR_CODE"));
        assertEquals("JUMPHP7001", postJson("{\"REQ_BODY\":{}}", "RSP_HEAD").get("ERROR_CODE"));
        assertEquals("JUMPHP7002", postJson("{", "RSP_HEAD").get("ERROR_CODE"));
    }

    @Test
    public void formRendersItsViewAndSyncsTheEvent() throws Exception {
        // Built by hand rather than with call(), because this request needs an Accept header.
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/form/user.do");
        request.setServletPath("/form/user.do");
        request.addParameter("user.name", "a");
        request.addParameter("transNo", "F1");
        // Accept text/html is what makes this .do request forward to the JSP view instead of
        // rendering JSON.
        request.addHeader("Accept", "text/html");
        MockHttpServletResponse response = new MockHttpServletResponse();
        mainServlet.service(request, response);
        assertEquals("/WEB-INF/jsp/form/user.jsp", response.getForwardedUrl());
        // The dotted parameter user.name arrives in the view model as a nested map under user.
        assertEquals(Collections.singletonMap("name", "a"), request.getAttribute("user"));
        // The form process also emits a sync event, whose body carries the submitted transNo and a
        // TransCode field.
        String event = remote.next();
        assertTrue(event, event.contains("\"transNo\":\"F1\"") && event.contains("\"TransCode\":\"dayBalAccDataInsert\""));

        // The .json suffix selects the JSON view for the same form; that request also emits an
        // event, and it is drained next so it cannot reach later tests.
        assertEquals("{\"user\":{\"name\":\"a\"}}", call("GET", "/form/user.json", "user.name", "a").getContentAsString());
        assertNotNull(remote.next());
        // A path outside the mapped prefixes gets a 404.
        assertEquals(404, call("GET", "/other/user.do").getStatus());
    }

    @Test
    public void syncProcessSendsTheEventAfterCommit() throws Exception {
        // Only the sync side effect matters here, so the returned head is ignored.
        postJson("{\"REQ_HEAD\":{\"TRAN_PROCESS\":\"sync\"},\"REQ_BODY\":{\"transNo\":\"T1\"}}", "RSP_HEAD");
        String event = remote.next();
        // The event carries the request's transNo together with the system code JUMPDEMO.
        assertTrue(event, event.contains("\"transNo\":\"T1\"") && event.contains("\"sysCode\":\"JUMPDEMO\""));
    }

    @Test
    public void resourceServletServesTheThemeFile() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/themes/any/css/site.css");
        // The servlet path and path info are set separately; the theme segment any is served from
        // WEB-INF/en/themes/default, as the byte comparison below checks.
        request.setServletPath("/themes");
        request.setPathInfo("/any/css/site.css");
        MockHttpServletResponse response = new MockHttpServletResponse();
        resourceServlet.service(request, response);
        assertEquals("text/css", response.getContentType());
        assertArrayEquals(Files.readAllBytes(Paths.get("example/webapp/WEB-INF/en/themes/default/css/site.css")), response.getContentAsByteArray());
        // The stream taken from the servlet context must be closed once the file has been served.
        assertTrue(resourceClosed);

        request.setPathInfo("/any/css/missing.css");
        response = new MockHttpServletResponse();
        resourceServlet.service(request, response);
        // A missing file gives an empty body with a content length of zero.
        assertEquals(0, response.getContentLength());
        assertEquals(0, response.getContentAsByteArray().length);

        // The same path sent as a POST must throw ServletException.
        request.setMethod("POST");
        try {
            resourceServlet.service(request, response);
            fail();
        }
        catch (ServletException expected) {
        }
    }
}
