/*
 * Interceptor that syncs an event after a request completes without error. onResponse asks the
 * provider for an event from the context and passes it to the consumer, skipping a null event.
 * Unlike the registration in TxSyncUtils, it does not wait for a transaction commit.
 */
package com.prirarix.jump.bp.sync.interceptors;

import com.prirarix.jump.bp.core.Context;
import com.prirarix.jump.bp.core.CoreException;
import com.prirarix.jump.bp.core.CoreRuntimeException;
import com.prirarix.jump.bp.core.Interceptor;
import com.prirarix.jump.bp.sync.SyncEvent;
import com.prirarix.jump.bp.sync.SyncEventConsumer;
import com.prirarix.jump.bp.sync.SyncEventProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncEventBizInterceptor<T> implements Interceptor {

	protected Logger log = LoggerFactory
			.getLogger(getClass());

	protected SyncEventProvider<T> provider;
	protected SyncEventConsumer<T> consumer;

	public void setProvider(SyncEventProvider<T> provider) {
		this.provider = provider;
	}

	public void setConsumer(SyncEventConsumer<T> consumer) {
		this.consumer = consumer;
	}

	/**
	 * Nothing is done before the request; all work happens in onResponse.
	 */
	public void onRequest(Context context) throws CoreException,
			CoreRuntimeException {

	}

	public void onResponse(Context context, Throwable t) {
		// A non-null t means the request failed, so no event is built.
		if (t == null) {
			log.debug("Sync Event Interceptor onResponse.");

			SyncEvent<T> event = provider.provideEntity(context);

			if (event != null) {
				consumer.consume(event);
			}
		}
	}
}
