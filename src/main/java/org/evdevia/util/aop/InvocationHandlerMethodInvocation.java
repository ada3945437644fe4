package org.evdevia.util.aop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The innermost link of an interceptor chain over a proxy target: proceed hands the call to the
 * target proxy's handler, with the outer proxy, which getThis returns, as its proxy argument.
 */
public class InvocationHandlerMethodInvocation extends ReflectiveMethodInvocation {
    private final InvocationHandler handler;

    public InvocationHandlerMethodInvocation(final InvocationHandler handler, final Object proxy, final Method method,
            final Object[] arguments) {
        super(proxy, method, arguments);
        this.handler = handler;
    }

    @Override
    public Object proceed() throws Throwable {
        // getThis is the proxy given to the constructor, so the handler gets that proxy rather
        // than its own.
        return handler.invoke(getThis(), getMethod(), getArguments());
    }
}
