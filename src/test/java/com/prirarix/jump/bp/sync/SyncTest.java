/*
 * Checks how sync events are built and handed on: the map provider's payload fields, the
 * interceptor's success-only hand-off, the action deferring hand-off until a Spring transaction
 * commits, and the adapter's refusal of callbacks it does not override. Every consumer adds to the
 * shared events list, so each test detects a hand-off by its size. JUnit builds a new instance for
 * each test method, so the list, context and provider start fresh every time.
 */
package com.prirarix.jump.bp.sync;

import static org.junit.Assert.*;

import com.prirarix.jump.bp.core.BizProcess;
import com.prirarix.jump.bp.core.impl.DefaultContextEx;
import com.prirarix.jump.bp.sync.actions.SyncEventBizAction;
import com.prirarix.jump.bp.sync.impl.SimpleMapSyncEventProvider;
import com.prirarix.jump.bp.sync.interceptors.SyncEventBizInterceptor;
import com.prirarix.jump.bp.sync.tx.TxSyncAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class SyncTest {
    List<SyncEvent<Map<String, Object>>> events = new ArrayList<>();
    SimpleMapSyncEventProvider provider = new SimpleMapSyncEventProvider();
    DefaultContextEx context = new DefaultContextEx();
    /**
     * Real transactions over an in-memory H2 database, so the synchronizations registered inside
     * them actually run at commit or rollback.
     */
    TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:sync")));
    SyncEventBizAction<Map<String, Object>> action = new SyncEventBizAction<>();

    {
        // Wires the action to the same provider and events list before any test body runs.
        action.setProvider(provider);
        action.setConsumer(events::add);
    }

    /**
     * Payload values are typed as Object, so each nested section is cast back to a map to read its
     * fields.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> part(SyncEvent<Map<String, Object>> event, String key) {
        return (Map<String, Object>) event.getPayload().get(key);
    }

    @Test
    public void providerFillsInTheConfiguredCodes() {
        provider.setSysCode("SYS");
        provider.setTransCode("TC");
        SyncEvent<Map<String, Object>> event = provider.provideEntity(context);
        assertEquals("TC", event.getPayload().get("TransCode"));
        assertEquals("SYS", part(event, "requestHeadInfo").get("sysCode"));
        assertEquals("TC", part(event, "requestHeadInfo").get("transNo"));
        assertEquals("TC", part(event, "requestData").get("transCode"));

        // Context values take precedence over the configured codes: the sysCode CTX lands in both
        // requestHeadInfo and requestData, and the traceNo goes to requestInformation.
        context.setData("sysCode", "CTX");
        context.setData("transNo", "N1");
        context.setData("transCode", "C2");
        context.setData("traceNo", "T1");
        event = provider.provideEntity(context);
        assertEquals("CTX", part(event, "requestHeadInfo").get("sysCode"));
        assertEquals("N1", part(event, "requestHeadInfo").get("transNo"));
        assertEquals("CTX", part(event, "requestData").get("sysCode"));
        assertEquals("C2", part(event, "requestData").get("transCode"));
        assertEquals("T1", part(event, "requestInformation").get("traceNo"));
    }

    @Test
    public void interceptorHandsOnTheEventOnlyOnSuccess() throws Exception {
        SyncEventBizInterceptor<Map<String, Object>> interceptor = new SyncEventBizInterceptor<>();
        interceptor.setProvider(provider);
        interceptor.setConsumer(events::add);
        BizProcess process = new BizProcess();
        process.setInterceptors(Collections.singletonList(interceptor));
        process.execute(context);
        assertEquals(1, events.size());

        // A provider that yields null leaves the count at 1, so no event is handed on for a null.
        interceptor.setProvider(c -> null);
        process.execute(context);
        assertEquals(1, events.size());

        // the action fails outside a transaction
        interceptor.setProvider(provider);
        // The count staying at 1 after the exception shows that a failing action stops the
        // interceptor from handing on its event.
        process.setAction(action);
        process.setMethod("consumeEvent");
        try {
            process.execute(context);
            fail();
        }
        catch (IllegalStateException expected) {
        }
        assertEquals(1, events.size());
    }

    @Test
    public void actionHandsOnTheEventAfterCommitOnly() {
        transaction.executeWithoutResult(status -> {
            action.consumeEvent(context);
            // While the transaction is still open nothing has reached the list, so consumption
            // waits for the commit.
            assertTrue(events.isEmpty());
        });
        assertEquals(1, events.size());
        transaction.executeWithoutResult(status -> {
            action.consumeEvent(context);
            // On rollback the pending event is dropped, so the count stays at 1.
            status.setRollbackOnly();
        });
        assertEquals(1, events.size());
    }

    @Test
    public void adapterRefusesCallbacksNotOverridden() {
        try {
            // Only afterCompletion is overridden, so the commit reaches the inherited
            // beforeCommit, which throws with the callback name in brackets.
            transaction.executeWithoutResult(status -> TransactionSynchronizationManager.registerSynchronization(new TxSyncAdapter() {
                @Override
                public void afterCompletion(int status) {
                }
            }));
            fail();
        }
        catch (UnsupportedOperationException e) {
            assertEquals("[beforeCommit] not supported.", e.getMessage());
        }
    }
}
