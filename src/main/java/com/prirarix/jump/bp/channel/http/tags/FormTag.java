package com.prirarix.jump.bp.channel.http.tags;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Fills the HTML form in its body from the model of the given name (see FormPopulator).
 */
public class FormTag extends SimpleTagSupport {

    private String model;

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void doTag() throws JspException, IOException {
        // The whole body is rendered first, because controls are matched in the complete html.
        StringWriter body = new StringWriter();
        JspFragment fragment = this.getJspBody();
        if (fragment != null) {
            fragment.invoke(body);
        }
        // A new populator is made per call, as it is not thread safe and keeps per-control state.
        this.getJspContext().getOut().write(new FormPopulator(this.getJspContext(), this.model, body.toString()).render());
    }
}
