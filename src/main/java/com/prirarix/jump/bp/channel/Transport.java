package com.prirarix.jump.bp.channel;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.core.ContextEx;

/**
 * Sends a request to a remote service and gives back its response.
 */
public interface Transport<Req, Resp> {

    /**
     * Failures surface as JumpException; HttpTransport tags them with JUMPHP codes.
     */
    Resp submit(Req request, ContextEx context) throws JumpException;
}
