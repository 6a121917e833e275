package com.prirarix.jump.bp.support;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.JumpRuntimeException;

public final class Utils {

    private Utils() {
    }

    /**
     * The framework's coded exceptions are reported to the caller, so only other throwables need
     * logging.
     */
    public static boolean shouldLogging(Throwable e) {
        // Subclasses of either coded exception are skipped too. Null gives true, since instanceof
        // is false for null.
        return !(e instanceof JumpException || e instanceof JumpRuntimeException);
    }
}
