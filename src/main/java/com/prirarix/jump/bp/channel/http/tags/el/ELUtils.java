package com.prirarix.jump.bp.channel.http.tags.el;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspContext;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Resolves dotted, indexed names such as "user.roles[1].name".
 */
public final class ELUtils {

    /**
     * Dots only separate segments and are skipped by find. For example, "user.roles[1].name"
     * yields "user", "roles", index 1 and "name".
     */
    private static final Pattern SEGMENT_PATTERN = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)\\]");

    private ELUtils() {
    }

    /**
     * Maps are read by key, lists and arrays by index and other objects by bean property. With a
     * null root the first name is found in the JSP scopes. A missing step gives null.
     */
    public static Object get(String identifier, Object root, JspContext jspContext) {
        Object current = root;
        // Only the first segment, and only with a null root, is looked up in the JSP scopes.
        boolean first = root == null;
        Matcher m = SEGMENT_PATTERN.matcher(identifier);
        while (m.find()) {
            if (m.group(1) == null) {
                // An index beyond the int range throws NumberFormatException. An index as the
                // first segment of a null root gives null.
                current = element(current, Integer.parseInt(m.group(2)));
            }
            else if (first) {
                current = jspContext.findAttribute(m.group(1));
            }
            else {
                current = property(current, m.group(1));
            }
            first = false;
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private static Object property(Object bean, String name) {
        if (bean instanceof Map) {
            // Map keys are compared with the segment as a String.
            return ((Map<?, ?>) bean).get(name);
        }
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        // An unreadable property gives null instead of an exception.
        return wrapper.isReadableProperty(name) ? wrapper.getPropertyValue(name) : null;
    }

    private static Object element(Object list, int index) {
        if (list instanceof List) {
            List<?> items = (List<?>) list;
            // An index past the end gives null. The pattern admits no negative index.
            return index < items.size() ? items.get(index) : null;
        }
        if (list != null && list.getClass().isArray()) {
            return index < Array.getLength(list) ? Array.get(list, index) : null;
        }
        return null;
    }
}
