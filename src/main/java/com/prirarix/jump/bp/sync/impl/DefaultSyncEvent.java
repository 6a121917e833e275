/*
 * Holds one payload of any type in a final field; toString wraps the payload's text, or null, as
 * SyncEvent[...].
 */
package com.prirarix.jump.bp.sync.impl;

import com.prirarix.jump.bp.sync.SyncEvent;

public class DefaultSyncEvent<T> implements SyncEvent<T> {

    private final T payload;

    public DefaultSyncEvent(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return this.payload;
    }

    @Override
    public String toString() {
        return "SyncEvent[" + this.payload + "]";
    }
}
