package com.prirarix.jump.bp.sync;

/**
 * 同步事件消费者
 * 实现类应该实现consume及其他可重载的方法
 * 
 *
 * @param <T>
 */
public interface SyncEventConsumer<T> {

	/**
	 * Called once per event that a provider returns non-null; returns before delivery may finish.
	 */
	public void consume(SyncEvent<T> entity);
}
