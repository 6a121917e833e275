/*
 * The unchecked counterpart of CoreException: its only constructor passes code, message and cause
 * on to JumpRuntimeException.
 */
package com.prirarix.jump.bp.core;

import com.prirarix.jump.bp.JumpRuntimeException;

public class CoreRuntimeException extends JumpRuntimeException {
    private static final long serialVersionUID = 1L;

    public CoreRuntimeException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
