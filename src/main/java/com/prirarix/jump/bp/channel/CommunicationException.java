package com.prirarix.jump.bp.channel;

import com.prirarix.jump.bp.JumpException;

/**
 * The remote service could not be reached or did not answer as expected.
 */
public class CommunicationException extends JumpException {
    private static final long serialVersionUID = 1L;

    /**
     * The code, message and cause pass to JumpException unchanged; the cause may be null.
     */
    public CommunicationException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
