/*
 * Consumes map events asynchronously. consume wraps a task that submits the event's payload
 * through the transport with a fresh context, then hands it to the thread pool, so the caller
 * returns without waiting. Failures are routed by type to the exception handler, which by default
 * only logs them. The transport, pool and handler are shared by all events and can be replaced
 * through setters.
 */
package com.prirarix.jump.bp.sync.impl;

import com.prirarix.jump.bp.JumpException;
import com.prirarix.jump.bp.channel.CommunicationException;
import com.prirarix.jump.bp.channel.Transport;
import com.prirarix.jump.bp.core.impl.DefaultContextEx;
import com.prirarix.jump.bp.sync.SyncEvent;
import com.prirarix.jump.bp.sync.SyncEventExceptionHandler;
import com.prirarix.jump.bp.util.Jdk15ThreadPool;
import com.prirarix.jump.bp.util.ThreadPool;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的Map同步事件实现
 * 
 *
 */
public class SimpleMapSyncEventConsumer extends AbstractMapSyncEventConsumer {

	protected Logger log = LoggerFactory.getLogger(getClass());

	protected static final String CONSUMER_THREAD = "SyncEventConsumer-";

	// 用于命名Consumer Thread的序号, atomic because request threads share the consumer
	final AtomicInteger count = new AtomicInteger();

	// 仍然使用Transport处理（传递）gsp service
	protected Transport<Map<String, Object>, Map<String, Object>> transport;

	protected ThreadPool threadPool = new Jdk15ThreadPool();

	protected SyncEventExceptionHandler<Map<String, Object>> exceptionHandler = new SimpleLoggingExceptionHandler();

	/**
	 * Returns once the task is handed to the pool, named with the counter's next value, so the
	 * first event's task is SyncEventConsumer-0 and the next SyncEventConsumer-1. transport has no
	 * default and must be set before any task runs.
	 */
	public void consume(final SyncEvent<Map<String, Object>> entity) {
		log.debug("Start to consume one event.");

		threadPool.exec(new Runnable() {
			public void run() {
				try {
					transport.submit(entity.getPayload(), new DefaultContextEx());
				} catch (CommunicationException e) {
					exceptionHandler.handleCommException(entity, e);
				} catch (JumpException e) {
					exceptionHandler.handleChannelException(entity, e);
				}
			}
		}, CONSUMER_THREAD + count.getAndIncrement());

	}

	public Transport<Map<String, Object>, Map<String, Object>> getTransport() {
		return transport;
	}

	public void setTransport(Transport<Map<String, Object>, Map<String, Object>> transport) {
		this.transport = transport;
	}

	public ThreadPool getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	public void setExceptionHandler(SyncEventExceptionHandler<Map<String, Object>> exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * Non-static inner class so both methods write to the enclosing consumer's log; the event
	 * argument is not used.
	 */
	class SimpleLoggingExceptionHandler implements SyncEventExceptionHandler<Map<String, Object>> {

		public void handleCommException(SyncEvent<Map<String, Object>> event, Throwable e) {
			log.error("Communication Exception," + e.getMessage(), e);
		}

		public void handleChannelException(SyncEvent<Map<String, Object>> event, Throwable e) {
			log.error("Channel Exception," + e.getMessage(), e);
		}

	}
}
