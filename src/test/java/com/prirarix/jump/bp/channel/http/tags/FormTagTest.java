/*
 * Renders FormTag on a mock page and compares the HTML it writes. The tag takes the model named by
 * setModel from request or page attributes, prefixes each control name in the body with it, and
 * fills in values. A map model sets text values, checks radios and checkboxes, selects options and
 * replaces textarea text, while a list model repeats the body for each row with its index. Options
 * for an empty select, radio or checkbox come from a matching Source attribute or, failing that,
 * from a MessagesProvider bean.
 */
package com.prirarix.jump.bp.channel.http.tags;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.prirarix.jump.bp.MessagesProvider;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.tagext.JspFragment;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class FormTagTest {
    MockHttpServletRequest request = new MockHttpServletRequest();
    MockHttpServletResponse response = new MockHttpServletResponse();
    MockPageContext page = new MockPageContext(new MockServletContext(), request, response);

    /**
     * Each call builds a new tag whose body writes the given HTML as it is; the result is
     * everything in the shared response so far, so a test that compares a second render replaces
     * the response first.
     */
    String render(String model, final String body) throws Exception {
        FormTag tag = new FormTag();
        tag.setJspContext(page);
        tag.setModel(model);
        tag.setJspBody(new JspFragment() {
            public void invoke(Writer out) throws java.io.IOException {
                out.write(body);
            }

            public JspContext getJspContext() {
                return page;
            }
        });
        tag.doTag();
        return response.getContentAsString();
    }

    @Test
    public void mapModelFillsTheControls() throws Exception {
        Map<String, Object> user = new HashMap<>();
        // The name holds &, < and $ to check that values are HTML-escaped and that $ is copied
        // literally.
        user.put("name", "a&<$1");
        user.put("gender", "m");
        user.put("roles", new String[] {"admin", "user"});
        user.put("city", "rome");
        user.put("note", "n$");
        user.put("userName", "Ann");
        request.setAttribute("user", user);
        // Names gain the user. prefix, and value attributes are inserted first; checked and
        // selected states follow the model rather than the body's markup, so checkbox x and option
        // paris lose theirs, the textarea text is replaced, and the submit input is left alone.
        assertEquals("<input value=\"a&amp;&lt;$1\" type=\"text\" name=\"user.name\">"
                + "<input type=\"radio\" name=\"user.gender\" value=\"f\"><input checked type=\"radio\" name=\"user.gender\" value=\"m\">"
                + "<input checked type=\"checkbox\" name=\"user.roles\" value=\"admin\"><input checked type=\"checkbox\" name=\"user.roles\" value=\"user\"><input type=\"checkbox\" name=\"user.roles\" value=\"x\">"
                + "<select name=\"user.city\"><option value=\"paris\">P</option><option selected class=\"c\" value=\"rome\">R</option></select>"
                + "<textarea name=\"user.note\">n$</textarea><input value=\"Ann\" type=\"hidden\" name=\"user.userName\"><input type=\"submit\" value=\"$5\">",
                render("user", "<input type=\"text\" name=\"name\">"
                        + "<input type=\"radio\" name=\"gender\" value=\"f\"><input checked type=\"radio\" name=\"gender\" value=\"m\">"
                        + "<input type=\"checkbox\" name=\"roles\" value=\"admin\"><input checked type=\"checkbox\" name=\"roles\" value=\"user\"><input checked type=\"checkbox\" name=\"roles\" value=\"x\">"
                        + "<select name=\"city\"><option selected value=\"paris\">P</option><option class=\"c\" value=\"rome\">R</option></select>"
                        + "<textarea name=\"note\">old</textarea><input type=\"hidden\" name=\"userName\"><input type=\"submit\" value=\"$5\">"));
    }

    @Test
    public void listModelRendersARowEach() throws Exception {
        request.setAttribute("rows", asList(singletonMap("name", "a"), singletonMap("name", "b")));
        // $i names the row index field: each row gets its index as the value, and names like
        // rows[0].name.
        String body = "<input type=\"hidden\" name=\"$i\"><input type=\"text\" name=\"name\">";
        assertEquals("<input value=\"0\" type=\"hidden\" name=\"rows[0].$i\"><input value=\"a\" type=\"text\" name=\"rows[0].name\">"
                + "<input value=\"1\" type=\"hidden\" name=\"rows[1].$i\"><input value=\"b\" type=\"text\" name=\"rows[1].name\">",
                render("rows", body));
        // A list body with no $i field is refused with IllegalStateException.
        try {
            render("rows", "<input type=\"text\" name=\"name\">");
            fail();
        }
        catch (IllegalStateException expected) {
        }
    }

    @Test
    public void modelRowsReplaceSourceRowsAtTheirIndex() throws Exception {
        // rowsSource supplies the base rows; the model row with $i 1 replaces source row 1, so s0
        // remains and s1 gives way to m1.
        request.setAttribute("rowsSource", asList(singletonMap("name", "s0"), singletonMap("name", "s1")));
        Map<String, Object> row = new HashMap<>();
        row.put("$i", "1");
        row.put("name", "m1");
        request.setAttribute("rows", singletonList(row));
        String html = render("rows", "<input type=\"text\" name=\"name\"><input type=\"hidden\" name=\"$i\">");
        assertTrue(html, html.contains("value=\"s0\"") && html.contains("value=\"m1\"") && !html.contains("s1"));
    }

    @Test
    public void optionsComeFromSourceListsOrTheMessagesProvider() throws Exception {
        // No model named none exists, so names stay unprefixed and values come from the page
        // attributes color and size.
        page.setAttribute("colorSource", singletonList("red"));
        page.setAttribute("sizeSource", asList("S", "L"));
        page.setAttribute("size", "L");
        page.setAttribute("color", "red");
        String html = render("none", "<select name=\"color\"></select><input type=\"radio\" name=\"size\"><input type=\"checkbox\" name=\"color\">");
        // An empty select gets one option for each source entry, and a radio or checkbox is
        // repeated for each entry with its label after it, checked where the entry matches the
        // current value.
        assertTrue(html, html.startsWith("<select name=\"color\"><option selected value=\"red\">red</option></select>")
                && html.endsWith("<input checked value=\"red\" type=\"checkbox\" name=\"color\">red"));
        assertTrue(html, html.contains("<input value=\"S\" type=\"radio\" name=\"size\">S")
                && html.contains("<input checked value=\"L\" type=\"radio\" name=\"size\">L"));

        // With no colorSource present, options come from the MessagesProvider bean, called with
        // the control name and the request locale, English by default; its keys become option
        // values and its values the labels.
        StaticWebApplicationContext context = new StaticWebApplicationContext();
        context.getBeanFactory().registerSingleton("messages", (MessagesProvider) (name, locale) -> singletonMap("r", name + "@" + locale));
        context.refresh();
        request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        response = new MockHttpServletResponse();
        // A fresh page drops colorSource and the other page attributes, which forces the lookup in
        // the messages provider.
        page = new MockPageContext(new MockServletContext(), request, response);
        assertEquals("<select name=\"color\"><option value=\"r\">color@en</option></select>", render("none", "<select name=\"color\"></select>"));
    }
}
