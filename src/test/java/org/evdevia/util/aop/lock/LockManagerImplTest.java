/*
 * Tests LockManagerImpl, which keeps file locks in a directory under keys that must match a
 * pattern. Holding a lock makes it read as locked, and closing it deletes the file.
 * cleanStaleLocks removes only lock files that nobody holds. A waiter in another process must not
 * end up locking a file that was already deleted. main is that waiter, run in a second JVM.
 */
package org.evdevia.util.aop.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
		// A key outside the *.lock glob is rejected.
		assertThrows(IllegalArgumentException.class, () -> locks.lock("a.txt"));
		Files.createFile(dir.resolve("stale.lock"));
		try (AutoCloseable lock = locks.lock("held.lock")) {
			// stale.lock exists but is not held, so it is the only file removed.
			assertEquals(List.of("stale.lock"), locks.cleanStaleLocks());
			assertFalse(Files.exists(dir.resolve("stale.lock")));
			assertTrue(Files.exists(dir.resolve("held.lock")));
		}
	}

	@Test
	void cleanupKeepsALockTakenAfterItsProbe() throws Exception {
		Files.createFile(dir.resolve("a.lock"));
		Files.createFile(dir.resolve("b.lock"));
		PathMatcher glob = dir.getFileSystem().getPathMatcher("glob:*.lock");
		List<Path> seen = new ArrayList<>();
		List<AutoCloseable> taken = new ArrayList<>();
		// The walk matches the second file after probing the first one: the first is locked then.
		ILockManager locks = new LockManagerImpl(dir, name -> {
			seen.add(name);
			if (seen.size() == 2) {
				try {
					taken.add(LockManagerImpl.doLock(dir.resolve(seen.get(0))));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			return glob.matches(name);
		}, ".staleLockLock");
		locks.cleanStaleLocks();
		// The first file was free when probed but locked afterwards, and the cleanup leaves it in
		// place.
		assertTrue(Files.exists(dir.resolve(seen.get(0))));
		// Releases the lock taken inside the matcher.
		taken.get(0).close();
	}

	@Test
	void aWaiterInAnotherProcessDoesNotLockTheDeletedFile() throws Exception {
		ILockManager locks = new LockManagerImpl(dir, "*.lock");
		AutoCloseable held = locks.lock("a.lock");
		// Runs main below in a JVM from the same java.home, with the same module and class paths;
		// stderr is discarded.
		Process waiter = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("jdk.module.path") + File.pathSeparator + System.getProperty("java.class.path"),
				LockManagerImplTest.class.getName(), dir.toString()).redirectError(Redirect.DISCARD).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(waiter.getInputStream()));
		// "waiting" means the child found a.lock held before it called lock.
		assertEquals("waiting", out.readLine());
		// Gives the child time to block in lock before the file is released.
		Thread.sleep(500);
		held.close();
		// Closing deleted a.lock and this call creates a new one. A child that had locked the
		// deleted file would print "locked" and still be alive here.
		try (AutoCloseable again = locks.lock("a.lock")) {
			Thread.sleep(1000);
			// The waiter holds a lock for two seconds before it ends.
			assertFalse(waiter.isAlive() && waiter.getInputStream().available() > 0);
		}
		// Only after this lock is closed does the child get a.lock.
		assertEquals("locked", out.readLine());
		// The wait covers the child's two-second hold.
		assertTrue(waiter.waitFor(10, TimeUnit.SECONDS));
	}

	/**
	 * The waiter of the test above, in a process of its own.
	 */
	public static void main(final String[] args) throws Exception {
		// Reports whether a.lock is held, then blocks in lock until it gets it.
		ILockManager locks = new LockManagerImpl(Path.of(args[0]), "*.lock");
		System.out.println(locks.isLocked("a.lock") ? "waiting" : "free");
		try (AutoCloseable lock = locks.lock("a.lock")) {
			System.out.println("locked");
			Thread.sleep(2000);
		}
	}
}
