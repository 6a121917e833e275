/*
 * Tests MimeTypesViewResolver choosing, by requested content type, between an HTML view from its
 * view resolvers and a JSON default view. The request is bound to RequestContextHolder before each
 * test and unbound after, because resolveViewName takes no request argument.
 */
package com.prirarix.jump.bp.channel.http.support;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.InternalResourceView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class MimeTypesViewResolverTest {
    View html = new InternalResourceView("/x.jsp");
    View json = new MappingJackson2JsonView();
    MimeTypesViewResolver resolver = new MimeTypesViewResolver();
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/a/b.do");

    @Before
    public void setUp() {
        // This lambda resolver returns the HTML view for every name and locale.
        resolver.setViewResolvers(Collections.singletonList((name, locale) -> html));
        resolver.setDefaultViews(Collections.singletonList(json));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @After
    public void tearDown() {
        // Unbinding keeps this thread's request from leaking into later tests.
        RequestContextHolder.resetRequestAttributes();
    }

    View resolve(String viewName) throws Exception {
        return resolver.resolveViewName(viewName, Locale.ENGLISH);
    }

    @Test
    public void choosesTheViewByContentType() throws Exception {
        request.addHeader("Accept", "text/html");
        // With Accept text/html a plain name gets the HTML view, while a .json view name or a
        // .json request URI switches to JSON.
        assertSame(html, resolve("b"));
        assertSame(json, resolve("b.json"));
        request.setRequestURI("/a/b.json");
        assertSame(json, resolve("b"));
    }

    @Test
    public void nothingAcceptableGivesNullOr406() throws Exception {
        request.addHeader("Accept", "image/png");
        // No candidate view serves image/png, so the result is null; with the 406 flag on, the
        // resolver instead returns a view that sets status 406 when rendered.
        assertNull(resolve("b"));
        resolver.setUseNotAcceptableStatusCode(true);
        MockHttpServletResponse response = new MockHttpServletResponse();
        resolve("b").render(Collections.emptyMap(), request, response);
        assertEquals(406, response.getStatus());
    }
}
