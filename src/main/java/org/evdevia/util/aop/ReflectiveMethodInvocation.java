package org.evdevia.util.aop;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

/**
 * The innermost link of an interceptor chain: proceed calls the method on the target, and what the
 * method throws reaches the interceptors and the caller as itself.
 */
public class ReflectiveMethodInvocation implements MethodInvocation {
    private final Object target;
    private final Method method;
    private final Object[] arguments;

    public ReflectiveMethodInvocation(final Object target, final Method method, final Object[] arguments) {
        this.target = target;
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public Object[] getArguments() {
        // This is the array itself, not a copy: changing an element changes what the target
        // receives.
        return arguments;
    }

    @Override
    public Object proceed() throws Throwable {
        try {
            return method.invoke(target, arguments);
        } catch (final InvocationTargetException e) {
            // Unwrapped, so interceptors and callers catch the target's own exception. A proxy can
            // rethrow it without UndeclaredThrowableException.
            throw e.getCause();
        }
    }

    @Override
    public Object getThis() {
        return target;
    }

    @Override
    public AccessibleObject getStaticPart() {
        return method;
    }

    @Override
    public Method getMethod() {
        return method;
    }
}
