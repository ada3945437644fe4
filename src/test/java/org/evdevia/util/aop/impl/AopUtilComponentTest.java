/*
 * Tests that the component started by ServiceHost sets the shared FileDeleterImpl singleton from
 * the host configuration and follows later changes, and that stopping the host makes one more
 * attempt at deletions that failed before.
 */
package org.evdevia.util.aop.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.evdevia.svc.api.ServiceHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AopUtilComponentTest {
	@Test
	void hostStartsComponentThatConfiguresAndStopsTheDeleter(@TempDir Path dir) throws IOException {
		FileDeleterImpl deleter = FileDeleterImpl.INSTANCE;
		// The singleton is shared across tests, so the test sets it to 1 first and resets it in
		// finally; reading 3 afterwards shows the configuration took effect.
		deleter.setMaxDeleteAttempts(1);
		ServiceHost host = new ServiceHost();
		host.setConfiguration("org.evdevia.util.aop", Map.of("maxDeleteAttempts", "3"));
		host.start();
		try {
			assertEquals(3, deleter.getMaxDeleteAttempts());
			Path kept = Files.createDirectories(dir.resolve("kept/sub"));
			// The directory is not empty, so this deletion fails and kept/sub survives.
			deleter.deleteFile(kept.getParent().toFile());
			assertTrue(Files.exists(kept));

			host.setConfiguration("org.evdevia.util.aop", Map.of("maxDeleteAttempts", "5"));
			assertEquals(5, deleter.getMaxDeleteAttempts());
			Files.delete(kept);
		} finally {
			host.stop();
			deleter.setMaxDeleteAttempts(1);
		}
		// Once sub was removed, the attempt made during stop succeeded.
		assertFalse(Files.exists(dir.resolve("kept")));
	}
}
