package com.prirarix.jump.bp.sync;

/**
 * 同步事件异常处理接口，由于同步过程一般被视为异步处理，不影响主流程运行
 * 
 *
 * @param <T>
 */
public interface SyncEventExceptionHandler<T> {

	/**
	 * 通信异常处理
	 * 
	 * @param entity
	 * @param e
	 */
	public void handleCommException(SyncEvent<T> entity, Throwable e);

	/**
	 * 服务渠道异常处理
	 * 
	 * @param entity
	 * @param e
	 */
	public void handleChannelException(SyncEvent<T> entity, Throwable e);
}
