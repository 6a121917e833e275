package com.prirarix.jump.bp;

/**
 * Unchecked exception of the framework, carrying an error code.
 */
public class JumpRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * The unchecked form, for callbacks such as onResponse that cannot declare JumpException.
     */
    public JumpRuntimeException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
