/*
 * Builds a sync event from a context; callers skip a null event.
 */
package com.prirarix.jump.bp.sync;

import com.prirarix.jump.bp.core.Context;

/**
 * 同步事件提供者接口
 * 
 *
 * @param <T>
 */
public interface SyncEventProvider<T> {

	public SyncEvent<T> provideEntity(Context context);
}
