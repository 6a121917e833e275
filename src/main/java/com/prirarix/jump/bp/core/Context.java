package com.prirarix.jump.bp.core;

/**
 * The data of one business process run.
 */
public interface Context {

    /**
     * DefaultContextEx returns null for a name with no value, and the sync provider's fallbacks
     * rely on that.
     */
    Object getData(String name);
}
