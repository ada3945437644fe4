/*
 * Wraps a MethodInvocation so that proceed() runs one interceptor on the wrapped invocation, while
 * the other accessors delegate unchanged. ProxyFactory nests one wrapper per interceptor after the
 * first, so the interceptors run in array order and the chain ends at the target call.
 */
package org.evdevia.util.aop;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class InterceptedMethodInvocation implements MethodInvocation {
    private final MethodInvocation target;
    private final MethodInterceptor interceptor;

    public InterceptedMethodInvocation(final MethodInvocation target, final MethodInterceptor interceptor) {
        this.target = target;
        this.interceptor = interceptor;
    }

    @Override
    public Object[] getArguments() {
        return target.getArguments();
    }

    @Override
    public Object proceed() throws Throwable {
        // Passes the wrapped invocation, not this wrapper, so the interceptor's own proceed()
        // moves one step inward.
        return interceptor.invoke(target);
    }

    @Override
    public Object getThis() {
        return target.getThis();
    }

    @Override
    public AccessibleObject getStaticPart() {
        return target.getStaticPart();
    }

    @Override
    public Method getMethod() {
        return target.getMethod();
    }
}
