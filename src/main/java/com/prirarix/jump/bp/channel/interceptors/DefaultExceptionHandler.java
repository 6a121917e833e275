package com.prirarix.jump.bp.channel.interceptors;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.JumpRuntimeException;
import com.prirarix.jump.bp.core.ContextEx;

/**
 * Puts "errorCode" (the code of the framework's exceptions, else the throwable's class name) and
 * "errorMsg" into the context data.
 */
public class DefaultExceptionHandler implements ExceptionHandler {

    @Override
    public void handleException(Throwable e, ContextEx context) {
        // Other throwables use their class name, for example "java.lang.IllegalStateException".
        String code = e.getClass().getName();
        if (e instanceof JumpException) {
            code = ((JumpException) e).getCode();
        }
        else if (e instanceof JumpRuntimeException) {
            code = ((JumpRuntimeException) e).getCode();
        }
        context.setData("errorCode", code);
        // errorMsg is null when the throwable has no message.
        context.setData("errorMsg", e.getMessage());
    }
}
