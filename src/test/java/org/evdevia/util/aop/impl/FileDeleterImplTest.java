/*
 * Tests FileDeleterImpl. Through the provider, deleteFile and rmdirRecursive handle both File and
 * Path. Failed deletions are retried: the first call is attempt one, and each run call adds one
 * attempt until maxDeleteAttempts is reached.
 */
package org.evdevia.util.aop.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.evdevia.util.aop.FileDeleteHelper;
import org.evdevia.util.aop.IFileDeleter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDeleterImplTest {
	private final FileDeleterImpl deleter = FileDeleterImpl.INSTANCE;

	@TempDir
	Path dir;

	/**
	 * Builds name/sub/file, so the root cannot be deleted until sub is removed.
	 */
	private Path tree(String name) throws IOException {
		Path root = dir.resolve(name);
		Files.createDirectories(root.resolve("sub"));
		Files.writeString(root.resolve("sub/file"), "x");
		return root;
	}

	@AfterEach
	void resetLimit() {
		// The deleter is a shared singleton, so the limit is reset after each test.
		deleter.setMaxDeleteAttempts(1);
	}

	@Test
	void providerDeletesFilesAndTrees() throws IOException {
		IFileDeleter fd = FileDeleterImpl.provider();
		Path file = Files.writeString(dir.resolve("file"), "x");
		Path path = Files.writeString(dir.resolve("path"), "x");
		Path legacyTree = tree("legacy");
		Path pathTree = tree("tree");
		fd.deleteFile(file.toFile());
		fd.rmdirRecursive(legacyTree.toFile());
		fd.deleteFile(path);
		fd.rmdirRecursive(pathTree);
		// Missing paths are accepted without an exception.
		fd.deleteFile(new File(dir.toFile(), "missing"));
		fd.rmdirRecursive(dir.resolve("missing"));
		assertFalse(Files.exists(file) || Files.exists(path) || Files.exists(legacyTree) || Files.exists(pathTree));
	}

	@Test
	void retriesUntilDeletableOrGivenUp() throws IOException {
		deleter.setMaxDeleteAttempts(3);
		Path retried = tree("retried");
		// Attempt 1 of 3 fails; the run below is attempt 2.
		deleter.deleteFile(retried.toFile());
		assertTrue(Files.exists(retried));
		deleter.run();
		FileDeleteHelper.rmdirRecursive(retried.resolve("sub"));
		// Attempt 3 finds sub gone and succeeds.
		deleter.run();
		assertFalse(Files.exists(retried));

		Path givenUp = tree("givenUp");
		deleter.deleteFile(givenUp);
		deleter.run();
		deleter.run();
		FileDeleteHelper.rmdirRecursive(givenUp.resolve("sub"));
		// Three attempts have already failed, so this run no longer tries.
		deleter.run();
		assertTrue(Files.exists(givenUp));

		Path finalPass = tree("finalPass");
		deleter.deleteFile(finalPass);
		// The test expects finalGc to drop the pending path, so the later run does not retry it.
		deleter.finalGc();
		FileDeleteHelper.rmdirRecursive(finalPass.resolve("sub"));
		deleter.run();
		assertTrue(Files.exists(finalPass));

		deleter.setMaxDeleteAttempts(1);
		Path once = tree("once");
		// With a limit of 1 this call is the only attempt.
		deleter.deleteFile(once);
		FileDeleteHelper.rmdirRecursive(once.resolve("sub"));
		deleter.run();
		assertTrue(Files.exists(once));
	}
}
