/*
 * Text helpers: whole-string regex matching and removal of one pair of matching surrounding
 * quotes.
 */
package com.prirarix.jump.bp.channel.http.tags.support;

import java.util.regex.Pattern;

public final class Util {

    private Util() {
    }

    /**
     * @return whether the whole text matches
     */
    public static boolean matches(Pattern pattern, String text) {
        return pattern.matcher(text).matches();
    }

    /**
     * Strips one pair of surrounding ' or ".
     */
    public static String removeQuotes(String text) {
        if (text.length() >= 2) {
            char first = text.charAt(0);
            // Both ends must be the same quote: 'a' gives a, 'a" stays as it is, and '' gives the
            // empty string.
            if ((first == '\'' || first == '"') && text.charAt(text.length() - 1) == first) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }
}
