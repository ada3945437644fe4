/*
 * Declares name-keyed locks: querying, acquiring one as an AutoCloseable handle, and cleaning
 * stale locks.
 */
package org.evdevia.util.aop;

import java.io.IOException;
import java.util.List;

public interface ILockManager {
    boolean isLocked(String name) throws IOException;

    AutoCloseable lock(String name) throws IOException, IllegalStateException;

    List<String> cleanStaleLocks() throws IOException;
}
