/*
 * Checked exception with an optional error code beside the message and cause; both shorter
 * constructors pass to the three-argument one.
 */
package com.prirarix.jump.bp;

/**
 * Checked exception of the framework, carrying an error code.
 */
public class JumpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    public JumpException(String message) {
        // Without a code, getCode returns null, so DefaultExceptionHandler reports a null
        // errorCode.
        this(null, message, null);
    }

    public JumpException(String code, String message) {
        this(code, message, null);
    }

    public JumpException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
