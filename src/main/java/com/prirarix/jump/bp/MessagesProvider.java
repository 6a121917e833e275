package com.prirarix.jump.bp;

import java.util.Locale;
import java.util.Map;

/**
 * Gives the option labels of a form control, keyed by option value.
 */
public interface MessagesProvider {

    /**
     * A raw Map is returned, so callers cast the option values and labels themselves.
     */
    Map getValues(String name, Locale locale);
}
