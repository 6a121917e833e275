/*
 * A checked core exception; its one constructor passes code, message and cause to JumpException.
 */
package com.prirarix.jump.bp.core;

import com.prirarix.jump.bp.JumpException;

public class CoreException extends JumpException {
    private static final long serialVersionUID = 1L;

    public CoreException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
