/*
 * Tests ThreadLocalManager's per-thread bindings. A binding is invisible to other threads. Strict
 * unbinding rejects an absent key. with restores the earlier binding after its body. A
 * ThreadBoundAutoClosingResource unbinds on close only while its own value is still bound.
 */
package org.evdevia.util.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.evdevia.util.aop.autoclose.ThreadBoundAutoClosingResource;
import org.junit.jupiter.api.Test;

class ThreadLocalManagerTest {
    @Test
    void bindingIsSeenOnlyByItsThreadUntilUnbound() throws InterruptedException {
        ThreadLocalManager.bindResource("k", "v");
        // A one-element array lets the lambda on the other thread report what it read; join makes
        // that write visible here.
        final Object[] seen = { "unset" };
        final Thread other = new Thread(() -> seen[0] = ThreadLocalManager.getBoundResource("k"));
        other.start();
        other.join();
        assertNull(seen[0]);
        assertEquals("v", ThreadLocalManager.getBoundResource("k"));
        assertEquals("v", ThreadLocalManager.unbindResource("k", true));
        assertNull(ThreadLocalManager.getBoundResource("k"));
    }

    @Test
    void unbindAndWithRules() {
        assertThrows(IllegalStateException.class, () -> ThreadLocalManager.unbindResource("missing", true));
        // Without the strict flag an absent key gives null instead of an exception.
        assertNull(ThreadLocalManager.unbindResource("missing"));

        ThreadLocalManager.bindResource("k", "old");
        // with binds "new" only for the call; afterwards "old" is bound again, as the unbind
        // result shows.
        assertEquals("new", ThreadLocalManager.with("k", "new", () -> ThreadLocalManager.getBoundResource("k")));
        assertEquals("old", ThreadLocalManager.unbindResource("k"));
        ThreadLocalManager.with("k", "tmp", () -> assertEquals("tmp", ThreadLocalManager.getBoundResource("k")));
        // When nothing was bound before, with leaves the key unbound.
        assertNull(ThreadLocalManager.getBoundResource("k"));
    }

    @Test
    void closingAutoClosingResourceUnbindsOnlyItsOwnObject() {
        try (ThreadBoundAutoClosingResource r = new ThreadBoundAutoClosingResource("k", "first")) {
            assertEquals("first", ThreadLocalManager.getBoundResource("k"));
        }
        assertNull(ThreadLocalManager.getBoundResource("k"));
        try (ThreadBoundAutoClosingResource r = new ThreadBoundAutoClosingResource("k", "first")) {
            // The rebinding replaces "first", so close leaves "second" in place.
            ThreadLocalManager.bindResource("k", "second");
        }
        assertEquals("second", ThreadLocalManager.unbindResource("k"));
    }
}
