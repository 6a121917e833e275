package com.prirarix.jump.bp.core;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.List;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ReflectionUtils;

/**
 * A business process: its interceptors around the configured method of its action, which runs
 * inside a transaction when a transaction manager is set.
 */
public class BizProcess {

    /**
     * Must not be set to null, because execute iterates this list twice.
     */
    private List<Interceptor> interceptors = Collections.emptyList();
    private Action action;
    private String method;
    private PlatformTransactionManager transactionManager;

    public void setInterceptors(List<Interceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * @param method the name of the action's public method that takes one Context
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * Each interceptor's onRequest, the action, then each interceptor's onResponse with the
     * action's error or null; that error is then thrown on.
     */
    public void execute(final ContextEx context) throws Exception {
        Throwable error = null;
        try {
            for (Interceptor interceptor : this.interceptors) {
                interceptor.onRequest(context);
            }
            if (this.action != null) {
                // Looked up by name on every run, with exactly one Context parameter; a method
                // declared with ContextEx would not match.
                final Method actionMethod = ReflectionUtils.findMethod(this.action.getClass(), this.method, Context.class);
                if (this.transactionManager == null) {
                    ReflectionUtils.invokeMethod(actionMethod, this.action, context);
                }
                else {
                    // A new template on each run, so the action's method commits or rolls back as
                    // a single transaction.
                    new TransactionTemplate(this.transactionManager).executeWithoutResult(
                            status -> ReflectionUtils.invokeMethod(actionMethod, this.action, context));
                }
            }
        }
        catch (UndeclaredThrowableException e) {
            error = e.getUndeclaredThrowable();
        }
        catch (Throwable e) {
            error = e;
        }
        for (Interceptor interceptor : this.interceptors) {
            interceptor.onResponse(context, error);
        }
        if (error != null) {
            // Checked exceptions are rethrown as they are, which the declared throws Exception
            // covers.
            ReflectionUtils.rethrowException(error);
        }
    }
}
