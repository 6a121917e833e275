/*
 * Action that defers event syncing until the current Spring transaction finishes. consumeEvent
 * registers the injected provider and consumer with that transaction, and the event is built and
 * consumed only after a commit. Both setters must be called before consumeEvent.
 */
package com.prirarix.jump.bp.sync.actions;

import com.prirarix.jump.bp.core.Action;
import com.prirarix.jump.bp.core.Context;
import com.prirarix.jump.bp.sync.SyncEventConsumer;
import com.prirarix.jump.bp.sync.SyncEventProvider;
import com.prirarix.jump.bp.sync.tx.TxSyncUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncEventBizAction<T> implements Action {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected SyncEventProvider<T> provider;
	protected SyncEventConsumer<T> consumer;

	public void setProvider(SyncEventProvider<T> provider) {
		this.provider = provider;
	}

	public void setConsumer(SyncEventConsumer<T> consumer) {
		this.consumer = consumer;
	}
	
	/**
	 * Needs active transaction synchronization on the calling thread, since Spring's
	 * registerSynchronization throws IllegalStateException otherwise.
	 */
	public void consumeEvent(Context context) {
		log.debug(">>> SyncEventBizAction : Register Synchronization.");
		
		//注册Spring的Tx Synchronization
		TxSyncUtils.registerSynchronization(provider, consumer, context);
	}
}
