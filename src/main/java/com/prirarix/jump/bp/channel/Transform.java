package com.prirarix.jump.bp.channel;

import com.prirarix.jump.bp.JumpException;

/**
 * Turns a message from one form into another.
 */
public interface Transform {

    boolean support(Object source);

    /**
     * Callers in this package pass a null target, so implementations must accept it.
     */
    Object transform(Object source, String target) throws JumpException;
}
