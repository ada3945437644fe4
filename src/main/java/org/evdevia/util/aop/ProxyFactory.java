package org.evdevia.util.aop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds JDK dynamic proxies whose selected interface methods run through the interceptors in
 * array order before reaching the target; other calls go straight to it. The method selection and
 * class loader are fixed when a proxy is created, but interceptors are read on every call.
 */
public class ProxyFactory {
    private static final Logger log = LoggerFactory.getLogger(ProxyFactory.class);

    private Object target;
    private ClassLoader classLoader;
    private Class[] interfaces;
    private Class[] interceptedInterfaces;
    private MethodInterceptor[] interceptors;
    private Pattern includeMethods;
    private Pattern excludeMethods;

    /**
     * Generates a compact, comma-separated list of interface names: an empty
     * array is formatted as <tt>""</tt>, an array with just one entry as
     * <tt>"com.foo.bar.Foobar"</tt> and a longer array as
     * <tt>"com.foo.bar.Foobar,com.foo.foobar.Barfoo"</tt>.
     *
     * @param ifaces The interface array to format.
     * @return Formatted entries.
     */
    private final String formatInterfaceList(final Class<?>[] ifaces) {
        if (ifaces.length == 0) {
            return "";
        }
        if (ifaces.length == 1) {
            return ifaces[0].getName();
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(ifaces[0].getName());
        for (int i = 1; i < ifaces.length; ++i) {
            sb.append(',');
            sb.append(ifaces[i].getName());
        }
        return sb.toString();
    }

    /**
     * For a proxy target this prints its handler, so nested proxies read like
     * "Proxy[a.Foo](Proxy[a.Foo](a.FooImpl))".
     */
    private final String formatTarget(final Object target) {
        if (Proxy.isProxyClass(target.getClass())) {
            return Proxy.getInvocationHandler(target).toString();
        } else {
            return target.getClass().getName();
        }
    }

    /**
     * Used when the target is itself a dynamic proxy: its handler is called directly, saving one
     * reflective hop, and it receives the outer proxy as its proxy argument.
     */
    private final class ProxyInterceptionInvocationHandler implements InvocationHandler {
        private final String interfaces;
        private final InvocationHandler handler;
        private final Set<Method> interceptedMethods;

        public ProxyInterceptionInvocationHandler(final String interfaces, final InvocationHandler handler,
                final Set<Method> interceptedMethods) {
            this.interfaces = interfaces;
            this.handler = handler;
            this.interceptedMethods = interceptedMethods;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // interceptors is the outer field, read per call, so setInterceptors after proxy
            // creation changes existing proxies. equals, hashCode and toString arrive as Object
            // methods, which interface getMethods never lists, so they are never intercepted.
            if (interceptedMethods.contains(method) && interceptors != null && interceptors.length != 0) {
                MethodInvocation invocation = new InvocationHandlerMethodInvocation(handler, proxy, method, args);
                // Wraps from the last interceptor down to index 1, leaving index 0 outermost. With
                // three interceptors, 0 proceeds into 1, 1 into 2, and 2 into the target. With
                // one, the loop body never runs.
                for (int i = interceptors.length; --i > 0;) {
                    invocation = new InterceptedMethodInvocation(invocation, interceptors[i]);
                }
                return interceptors[0].invoke(invocation);
            } else {
                return handler.invoke(proxy, method, args);
            }
        }

        @Override
        public String toString() {
            return "Proxy[" + interfaces + "](" + handler + ")";
        }
    }

    private final class ReflectiveInterceptionInvocationHandler implements InvocationHandler {
        private final String interfaces;
        private final Object target;
        private final Set<Method> interceptedMethods;

        public ReflectiveInterceptionInvocationHandler(final String interfaces, final Object target,
                final Set<Method> interceptedMethods) {
            this.interfaces = interfaces;
            this.target = target;
            this.interceptedMethods = interceptedMethods;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Built before the check so both branches end in the same reflective call on the
            // target.
            MethodInvocation invocation = new ReflectiveMethodInvocation(target, method, args);
            if (interceptedMethods.contains(method) && interceptors != null && interceptors.length != 0) {
                for (int i = interceptors.length; --i > 0;) {
                    invocation = new InterceptedMethodInvocation(invocation, interceptors[i]);
                }
                return interceptors[0].invoke(invocation);
            } else {
                return invocation.proceed();
            }
        }

        @Override
        public String toString() {
            return "Proxy[" + interfaces + "](" + formatTarget(target) + ")";
        }
    }

    /**
     * Simple default constructor, no interceptors, no target, no type.
     */
    public ProxyFactory() {
    }

    /**
     * Simple constructor with one or more interceptors.
     *
     * @param interceptors An arry of one or more interceptors.
     */
    public ProxyFactory(final MethodInterceptor... interceptors) {
        // With no arguments this stores an empty array, and every call then goes straight to the
        // target.
        setInterceptors(interceptors);
    }

    /**
     * Resolve method signatures and return a set of them.
     *
     * @param ifaces The interfaces that should generate intercepted methods.
     * @return A {@link Set} of {@link Method}s.
     */
    private Set<Method> makeInterceptedMethods(final Class<?>[] ifaces) {
        // Exclude is tested first, so a name matching both patterns is dropped; a null include
        // admits every name. matches() needs the whole name, so "get" does not match getName but
        // "get.*" does. getMethods also yields methods inherited from superinterfaces.
        final Set<Method> ret = new HashSet<>();
        for (final Class<?> iface : ifaces) {
            for (final Method m : iface.getMethods()) {
                final String methodName = m.getName();
                if (excludeMethods != null && excludeMethods.matcher(methodName).matches()) {
                    if (log.isDebugEnabled()) {
                        log.debug(" - omitting excluded method [" + m + "].");
                    }
                } else if (includeMethods == null || includeMethods.matcher(methodName).matches()) {
                    if (log.isDebugEnabled()) {
                        log.debug(" + registering method [" + m + "].");
                    }
                    ret.add(m);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(" - omitting not included method [" + m + "].");
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Generate a typed proxy from a given <tt>_target</tt> for the interface
     * type <tt>T</tt>.
     *
     * @param _target The target object.
     * @param iface The interface the proxy implements, possibly the same as the
     *            class of <tt>_target</tt>.
     * @return The proxy instance.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTypedProxy(final Object _target, final Class<T> iface) {
        // The proxy implements iface, so the unchecked cast on return holds.
        return (T) getMultiTypedProxy(_target, new Class[] { iface });
    }

    /**
     * Returns an interceptor-supported proxy instance for the configured target.
     *
     * @return The proxy instance.
     */
    public Object getProxy() {
        final Class[] ifaces;
        // getInterfaces lists only interfaces the target's class declares directly, not those of
        // its superclasses.
        if (interfaces == null) {
            // dynamically resolve interfaces
            ifaces = target.getClass().getInterfaces();
        } else {
            ifaces = interfaces;
        }
        // The configured interceptedInterfaces applies only on this path; the two-argument
        // overload selects methods from ifaces.
        return getMultiTypedProxy(target, ifaces, interceptedInterfaces);
    }

    public Object getMultiTypedProxy(final Object _target, final Class[] ifaces) {
        return getMultiTypedProxy(_target, ifaces, null);
    }

    public Object getMultiTypedProxy(final Object _target, final Class[] ifaces, final Class[] interceptedInterfaces) {
        // Method equality includes the declaring class, so only methods declared in the interfaces
        // the proxy actually dispatches through can ever match.
        final Set<Method> interceptedMethods = makeInterceptedMethods(interceptedInterfaces == null ? ifaces : interceptedInterfaces);
        final InvocationHandler h;
        // A proxy target is unwrapped to its handler instead of being invoked reflectively.
        if (_target != null && Proxy.isProxyClass(_target.getClass())) {
            h = new ProxyInterceptionInvocationHandler(formatInterfaceList(ifaces), Proxy.getInvocationHandler(_target),
                    interceptedMethods);
        } else {
            h = new ReflectiveInterceptionInvocationHandler(formatInterfaceList(ifaces), _target, interceptedMethods);
        }
        final ClassLoader cl;
        // Precedence: the explicit loader, then the target's, then the thread context loader. All
        // ifaces must be visible from the chosen loader, or newProxyInstance throws
        // IllegalArgumentException.
        if (classLoader == null) {
            if (_target != null) {
                cl = _target.getClass().getClassLoader();
            } else {
                // Assume that the thread context class loader is set.
                cl = Thread.currentThread().getContextClassLoader();
            }
        } else {
            cl = classLoader;
        }
        return Proxy.newProxyInstance(cl, ifaces, h);
    }

    /**
     * @return the target
     */
    public Object getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(final Object target) {
        this.target = target;
    }

    /**
     * @return the classLoader
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * @param classLoader the classLoader to set
     */
    public void setClassLoader(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @return the interfaces the proxy implements
     */
    public Class[] getInterfaces() {
        return interfaces;
    }

    /**
     * @param interfaces the interfaces the proxy implements
     */
    public void setInterfaces(final Class[] interfaces) {
        this.interfaces = interfaces;
    }

    /**
     * @param interceptedInterfaces the interfaces to extract intercepted methods from
     */
    public void setInterceptedInterfaces(final Class[] interceptedInterfaces) {
        this.interceptedInterfaces = interceptedInterfaces;
    }

    /**
     * @return the interfaces to extract intercepted methods from
     */
    public Class[] getInterceptedInterfaces() {
        return interceptedInterfaces;
    }

    /**
     * Set a single interface, for frameworks which don't accept an array for a
     * scalar property.<br>
     * NOTE: This method internally sets up an interface list on each invocation
     * given a single class.
     *
     * @param iface A single interface class.
     */
    public void setInterface(final Class iface) {
        this.interfaces = new Class[] { iface };
    }

    /**
     * @return the interceptors
     */
    public MethodInterceptor[] getInterceptors() {
        return interceptors;
    }

    /**
     * @param interceptors the interceptors to set
     */
    public void setInterceptors(final MethodInterceptor[] interceptors) {
        // The array is stored as given, and handlers read it on each call, so changing its
        // elements alters live proxies too.
        this.interceptors = interceptors;
    }

    /**
     * Set a single interceptor, for frameworks which don't accept an array for
     * a scalar property.<br>
     * NOTE: This method internally sets up an interceptor list on each
     * invocation given a single interceptor instance.
     *
     * @param interceptor A single interceptor instance.
     */
    public void setInterceptor(final MethodInterceptor interceptor) {
        this.interceptors = new MethodInterceptor[] { interceptor };
    }

    /**
     * @return the includeMethods
     */
    public Pattern getIncludeMethods() {
        return includeMethods;
    }

    /**
     * @param includeMethods the includeMethods to set
     */
    public void setIncludeMethods(final Pattern includeMethods) {
        this.includeMethods = includeMethods;
    }

    /**
     * @return the excludeMethods
     */
    public Pattern getExcludeMethods() {
        return excludeMethods;
    }

    /**
     * @param excludeMethods the excludeMethods to set
     */
    public void setExcludeMethods(final Pattern excludeMethods) {
        this.excludeMethods = excludeMethods;
    }
}
