/*
 * Defers sync-event delivery to the end of the current Spring transaction. A registered
 * synchronization builds the event from the captured context only after a commit and hands it to
 * the consumer, while rollback and other outcomes only log.
 */
package com.prirarix.jump.bp.sync.tx;

import com.prirarix.jump.bp.core.Context;
import com.prirarix.jump.bp.sync.SyncEvent;
import com.prirarix.jump.bp.sync.SyncEventConsumer;
import com.prirarix.jump.bp.sync.SyncEventProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TxSyncUtils {

	private static final Logger log = 
		LoggerFactory.getLogger(TxSyncUtils.class);
	
	/**
	 * Static helpers only; no instances.
	 */
	private TxSyncUtils() {
	}

	/**
	 * Must run while transaction synchronization is active on the thread, otherwise Spring throws
	 * IllegalStateException; the provider, consumer and context are captured as given.
	 */
	public static <T> void registerSynchronization(
			final SyncEventProvider<T> provider, final SyncEventConsumer<T> consumer, final Context context) {

		TransactionSynchronizationManager
				.registerSynchronization(new TransactionSynchronizationAdapter() {

					public void afterCompletion(int status) {// 后处理
						
						// The provider reads the context only here, after completion, not at
						// registration time.
						if (status == STATUS_COMMITTED) {
							// 需要考虑，synchronization中的各个方法都可能会产生Exception抛出。

							SyncEvent<T> event = provider.provideEntity(context);

							if (event != null) {
								log.debug(">>> Tx Commit Finished, start to sync event: "+ event.toString());
								consumer.consume(event);
							}
						} else if (status == STATUS_ROLLED_BACK) {
							log.debug(">>> Tx Rollback Finished, need not to sync event.");
						} else {
							log.debug(">>> Tx Status unknown.");
						}
					}
				});
	}
}
