/*
 * Carrier for a payload of type T, read through getPayload.
 */
package com.prirarix.jump.bp.sync;

public interface SyncEvent<T> {
	
	public T getPayload();
}
