/*
 * Tests ProxyFactory. Interceptors wrap an interface target in constructor order, so the first one
 * given is the outermost. Include and exclude patterns choose which methods are intercepted.
 * Proxies can wrap other proxies, and exceptions from the target reach the caller unchanged. The
 * shared calls list records the order in which the interceptors are entered.
 */
package org.evdevia.util.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.jupiter.api.Test;

class ProxyFactoryTest {
    public interface Greeter {
        String greet(String name);

        String getName();

        String getTitle();
    }

    static class Target implements Greeter {
        @Override
        public String greet(final String name) {
            if (name == null) {
                throw new IllegalStateException("no name");
            }
            return "hello " + name;
        }

        @Override
        public String getName() {
            return "name";
        }

        @Override
        public String getTitle() {
            return "title";
        }
    }

    private final List<String> calls = new ArrayList<>();

    /**
     * Records its tag on entry, then appends the tag to what the inner chain returns, so the
     * result reads from the innermost tag to the outermost.
     */
    private MethodInterceptor suffix(final String tag) {
        return invocation -> {
            calls.add(tag);
            return invocation.proceed() + tag;
        };
    }

    @Test
    void typedProxyRunsInterceptorsOutermostFirstThenTarget() {
        final Greeter proxy = new ProxyFactory(suffix("a"), suffix("b")).getTypedProxy(new Target(), Greeter.class);
        // Trace: the target gives "hello x", b appends "b" and a appends "a". The calls list holds
        // a before b because a is entered first.
        assertEquals("hello xba", proxy.greet("x"));
        assertEquals(List.of("a", "b"), calls);
    }

    @Test
    void selectionNestingAndExceptions() {
        final ProxyFactory factory = new ProxyFactory(suffix("i"));
        // greet stays unintercepted although "gre" is a prefix of it, so the expected result shows
        // the pattern must match the whole name. getName is excluded even though get.* includes
        // it.
        factory.setIncludeMethods(Pattern.compile("get.*|gre"));
        factory.setExcludeMethods(Pattern.compile("getName"));
        final Greeter inner = factory.getTypedProxy(new Target(), Greeter.class);
        assertEquals("hello x", inner.greet("x"));
        assertEquals("name", inner.getName());
        assertEquals("titlei", inner.getTitle());

        final ProxyFactory outer = new ProxyFactory(suffix("o"));
        outer.setTarget(inner);
        outer.setInterface(Greeter.class);
        final Greeter nested = (Greeter) outer.getProxy();
        // The inner proxy's interceptor runs first, so "i" comes before "o".
        assertEquals("titleio", nested.getTitle());

        // With no interceptors the proxy passes calls straight through, also when the target is
        // itself a proxy.
        final ProxyFactory bare = new ProxyFactory();
        bare.setTarget(new Target());
        bare.setInterface(Greeter.class);
        assertEquals("hello x", ((Greeter) bare.getProxy()).greet("x"));
        bare.setTarget(inner);
        assertEquals("titlei", ((Greeter) bare.getProxy()).getTitle());

        assertThrows(IllegalStateException.class, () -> new ProxyFactory(suffix("e"))
                .getTypedProxy(new Target(), Greeter.class).greet(null));
        // Target's IllegalStateException passes both proxy levels without being wrapped.
        assertThrows(IllegalStateException.class, () -> nested.greet(null));
    }
}
