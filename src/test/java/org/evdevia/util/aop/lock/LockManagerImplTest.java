package org.evdevia.util.aop.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.evdevia.util.aop.ILockManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockManagerImplTest {
	@TempDir
	Path dir;

	@Test
	void heldLockReadsAsLockedAndClosingDeletesIt() throws Exception {
		ILockManager locks = new LockManagerImpl(dir, "*.lock");
		try (AutoCloseable lock = locks.lock("a.lock")) {
			assertTrue(locks.isLocked("a.lock"));
		}
		assertFalse(Files.exists(dir.resolve("a.lock")));
		assertFalse(locks.isLocked("a.lock"));
	}

	@Test
	void unmatchedKeysAreRefusedAndOnlyUnheldLocksAreStale() throws Exception {
		ILockManager locks = new LockManagerImpl(dir, "*.lock");
		assertThrows(IllegalArgumentException.class, () -> locks.lock("a.txt"));
		Files.createFile(dir.resolve("stale.lock"));
		try (AutoCloseable lock = locks.lock("held.lock")) {
			assertEquals(List.of("stale.lock"), locks.cleanStaleLocks());
			assertFalse(Files.exists(dir.resolve("stale.lock")));
			assertTrue(Files.exists(dir.resolve("held.lock")));
		}
	}
}
