/*
 * Base for Spring transaction synchronizations in which every callback throws
 * UnsupportedOperationException. A subclass must therefore override each callback the transaction
 * manager will invoke on it, because any callback left as is fails when called.
 */
package com.prirarix.jump.bp.sync.tx;

import org.springframework.transaction.support.TransactionSynchronization;

public abstract class TxSyncAdapter implements TransactionSynchronization {

	public void afterCommit() {
		throw new UnsupportedOperationException("[afterCommit] not supported.");
	}

	public void afterCompletion(int status) {
		throw new UnsupportedOperationException("[afterCompletion] not supported.");
	}

	public void beforeCommit(boolean readOnly) {
		throw new UnsupportedOperationException("[beforeCommit] not supported.");
	}

	public void beforeCompletion() {
		throw new UnsupportedOperationException("[beforeCompletion] not supported.");
	}

	public void flush() {
		throw new UnsupportedOperationException("[flush] not supported.");
	}

	public void resume() {
		throw new UnsupportedOperationException("[resume] not supported.");
	}

	public void suspend() {
		throw new UnsupportedOperationException("[suspend] not supported.");
	}
}
