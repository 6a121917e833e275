package com.prirarix.jump.bp.channel.http.tags.support;

import java.util.regex.Matcher;

public final class EscapeChars {

    private EscapeChars() {
    }

    /**
     * Escapes &amp;, &lt;, &gt;, &quot; and ' for HTML text and attribute values.
     */
    public static String forHTML(String text) {
        // The text must not be null. The capacity is only a starting size, since each escape
        // lengthens the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Quotes a text for use as a regex replacement string.
     */
    public static String forRegex(String text) {
        // This escapes '$' and '\', so replaceAll inserts the text literally. For example, "$1"
        // stays "$1" instead of becoming a group reference.
        return Matcher.quoteReplacement(text);
    }
}
