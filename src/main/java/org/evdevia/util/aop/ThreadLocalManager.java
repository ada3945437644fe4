/*
 * Keeps a per-thread map from string keys to objects, so a value bound in one call can be read
 * later on the same thread without passing it along. Generic bind, get and unbind methods work on
 * that map, and the locale, time zone and principal helpers wrap them with fixed keys. The two
 * with methods bind a value only for one callback, then restore the earlier state.
 */
package org.evdevia.util.aop;

import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLocalManager {
    private static final Logger log = LoggerFactory.getLogger(ThreadLocalManager.class);

    /**
     * Each thread's map starts unset and is created by its first bindResource, so readers must
     * cope with a null map.
     */
    private static final ThreadLocal<Map<String, Object>> threadLocal = new ThreadLocal<>();

    /**
     * Fixed keys for the login helpers; passing the same string to the generic methods touches the
     * same entry.
     */
    public static final String LOGIN_LOCALE_KEY = "org.evdevia.login::Locale";
    public static final String FALLBACK_LOCALE_KEY = "org.evdevia.login::FallbackLocale";
    public static final String LOGIN_TIMEZONE_KEY = "org.evdevia.login::TimeZone";
    public static final String LOGIN_PRINCIPAL_KEY = "org.evdevia.login::Principal";

    public static final void bindResource(final String key, final Object resource) {
        Map<String, Object> m = threadLocal.get();
        // Lazily creates the map on first bind; binding a key again overwrites its earlier value.
        if (m == null) {
            m = new HashMap<>();
            threadLocal.set(m);
        }
        if (log.isDebugEnabled()) {
            log.debug("Binding resource [" + resource + "] for key [" + key + "] to current thread [" +
                    Thread.currentThread().getName() + "]");
        }
        m.put(key, resource);
    }

    @SuppressWarnings("unchecked")
    public static final <T> T unbindResource(final String key) {
        return unbindResource(key, false);
    }

    @SuppressWarnings("unchecked")
    public static final <T> T unbindResource(final String key, final boolean pedanticUnbind) {
        final Map<String, Object> m = threadLocal.get();
        Object resource = null;
        if (m != null) {
            resource = m.remove(key);
        }
        if (resource == null) {
            if (pedanticUnbind) {
                throw new IllegalStateException("Try to unbind missing resource for key [" + key +
                        "] from current thread [" + Thread.currentThread().getName() + "]");
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Try to unbind missing resource for key [" + key + "] from current thread [" +
                            Thread.currentThread().getName() + "]");
                }
            }
        }
        if (resource != null && log.isDebugEnabled()) {
            log.debug("Unbinding resource [" + resource + "] for key [" + key + "] from current thread [" +
                    Thread.currentThread().getName() + "]");
        }
        return (T) resource;
    }

    @SuppressWarnings("unchecked")
    public static final <T> T unbindResourceLeniently(final String key) {
        final Map<String, Object> m = threadLocal.get();
        Object resource = null;
        if (m != null) {
            resource = m.remove(key);
        }
        if (log.isDebugEnabled()) {
            log.debug("Leniently unbinding resource [" + resource + "] for key [" + key + "] from current thread [" +
                    Thread.currentThread().getName() + "]");
        }
        return (T) resource;
    }

    /**
     * Reads without removing, returning null for an unbound key or a thread that never bound
     * anything. The cast to T is unchecked, so a wrong expected type fails with ClassCastException
     * at the caller.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T getBoundResource(final String key) {
        final Map<String, Object> m = threadLocal.get();
        Object resource = null;
        if (m != null) {
            resource = m.get(key);
        }
        if (log.isTraceEnabled()) {
            log.trace("Fetching resource [" + resource + "] for key [" + key + "] from current thread [" +
                    Thread.currentThread().getName() + "]");
        }
        return (T) resource;
    }

    public static final void bindLoginLocale(Locale loc) {
        bindResource(LOGIN_LOCALE_KEY, loc);
    }

    /**
     * Falls back to the JVM default locale, read on each call, when none is bound; the fallback
     * locale and time zone getters follow the same rule.
     */
    public static final Locale getLoginLocale() {
        Locale ret = getBoundResource(LOGIN_LOCALE_KEY);
        if (ret == null) {
            ret = Locale.getDefault();
        }
        return ret;
    }

    public static final Locale unbindLoginLocale() {
        return unbindResource(LOGIN_LOCALE_KEY);
    }

    public static final void bindFallbackLocale(Locale fallbackLocale) {
        bindResource(FALLBACK_LOCALE_KEY, fallbackLocale);
    }

    public static final Locale getFallbackLocale() {
        Locale ret = getBoundResource(FALLBACK_LOCALE_KEY);
        if (ret == null) {
            ret = Locale.getDefault();
        }
        return ret;
    }

    public static final Locale unbindFallbackLocale() {
        return unbindResource(FALLBACK_LOCALE_KEY);
    }

    public static final void bindLoginTimeZone(TimeZone tz) {
        bindResource(LOGIN_TIMEZONE_KEY, tz);
    }

    public static final TimeZone getLoginTimeZone() {
        TimeZone ret = getBoundResource(LOGIN_TIMEZONE_KEY);
        if (ret == null) {
            ret = TimeZone.getDefault();
        }
        return ret;
    }

    public static final TimeZone unbindLoginTimeZone() {
        return unbindResource(LOGIN_TIMEZONE_KEY);
    }

    public static final void bindLoginPrincipal(Principal principal) {
        bindResource(LOGIN_PRINCIPAL_KEY, principal);
    }

    /**
     * No default here: returns null when no principal is bound.
     */
    public static final Principal getLoginPrincipal() {
        return getBoundResource(LOGIN_PRINCIPAL_KEY);
    }

    public static final Principal unbindLoginPrincipal() {
        return unbindResource(LOGIN_PRINCIPAL_KEY);
    }

    /**
     * Runs func with key bound to value and restores the earlier state in finally, even when func
     * throws. Example: with key bound to A, with(key, B, f) makes f see B and leaves A bound
     * afterwards; an unbound key is unbound again.
     */
    public static final <T, R> R with(String key, T value, Supplier<R> func) {
        T prev = getBoundResource(key);
        if (log.isDebugEnabled()) {
            log.debug("Temporarily rebinding key [" + key + "] to new value, for call to Supplier.");
        }
        bindResource(key, value);
        try {
            return func.get();
        } finally {
            // An earlier null binding cannot be told apart from none, so such a key ends up
            // removed.
            if (prev == null) {
                unbindResource(key);
                if (log.isDebugEnabled()) {
                    log.debug("Unbound key [" + key + "] after call to Supplier, since it wasn't bound beforehand.");
                }
            } else {
                bindResource(key, prev);
                if (log.isDebugEnabled()) {
                    log.debug("Restored key [" + key + "] to original value after it was rebound for Supplier call.");
                }
            }
        }
    }

    /**
     * Same save, bind, run and restore sequence as the Supplier variant, for callbacks without a
     * result.
     */
    public static final <T> void with(String key, T value, Runnable func) {
        T prev = getBoundResource(key);
        if (log.isDebugEnabled()) {
            log.debug("Temporarily rebinding key [" + key + "] to new value, for call to Runnabe.");
        }
        bindResource(key, value);
        try {
            func.run();
        } finally {
            if (prev == null) {
                unbindResource(key);
                if (log.isDebugEnabled()) {
                    log.debug("Unbound key [" + key + "] after call to Runnable, since it wasn't bound beforehand.");
                }
            } else {
                bindResource(key, prev);
                if (log.isDebugEnabled()) {
                    log.debug("Restored key [" + key + "] to original value after it was rebound for Runnable call.");
                }
            }
        }
    }
}
