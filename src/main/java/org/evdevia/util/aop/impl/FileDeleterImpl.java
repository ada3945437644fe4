/*
 * Deletes files and directories at once and, when that fails and retries are allowed, records them
 * in a map keyed by absolute path string so a periodic sweep can try again. Callers use the public
 * delete methods; run performs one ordinary sweep and finalGc one forced sweep, both holding
 * sweepLock so they never overlap. Each entry counts failed attempts, and a sweep drops it on
 * success, when it no longer exists, or once the count reaches maxDeleteAttempts. Map access is
 * synchronized on the instance, and sweeps iterate over a copy.
 */
package org.evdevia.util.aop.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.evdevia.util.aop.FileDeleteHelper;
import org.evdevia.util.aop.IFileDeleter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDeleterImpl implements IFileDeleter, Runnable {
	private static final Logger log = LoggerFactory.getLogger(FileDeleterImpl.class);

	/**
	 * Common state of a pending deletion. Subclasses adapt a File or a Path, and delete must
	 * signal failure by throwing IOException so the sweep can count it.
	 */
	private static abstract class FileEntry {
		private final boolean recursive;
		private int failureCount;

		public FileEntry(boolean recursive) {
			super();
			this.recursive = recursive;
			// Starts at 1 because an entry is only registered after the immediate delete attempt
			// has already failed.
			failureCount = 1;
		}

		public int getFailureCount() {
			return failureCount;
		}

		public void incrementFailureCount() {
			++failureCount;
		}

		public boolean isRecursive() {
			return recursive;
		}

		public abstract boolean exists();

		public abstract void delete() throws IOException;

		public abstract void deleteOnExit();
	}

	private static class LegacyFileEntry extends FileEntry {
		private final File file;

		public LegacyFileEntry(File file, boolean recursive) {
			super(recursive);
			this.file = file;
		}

		@Override
		public String toString() {
			return file.toString();
		}

		@Override
		public void delete() throws IOException {
			if (isRecursive()) {
				FileDeleteHelper.rmdirRecursive(file);
			} else {
				file.delete();
			}
			// File.delete and this helper throw no checked exception, so failure is detected by
			// the file still existing and turned into the IOException that the sweep counts.
			if (file.exists()) {
				throw new IOException("File [" + file + "] could not be deleted.");
			}
		}

		@Override
		public boolean exists() {
			return file.exists();
		}

		@Override
		public void deleteOnExit() {
			file.deleteOnExit();
		}
	}

	private static class NGFileEntry extends FileEntry {
		private final Path file;

		public NGFileEntry(Path file, boolean recursive) {
			super(recursive);
			this.file = file;
		}

		@Override
		public String toString() {
			return file.toString();
		}

		@Override
		public void delete() throws IOException {
			if (isRecursive()) {
				FileDeleteHelper.rmdirRecursive(file);
			} else {
				// Files.delete throws on failure itself, so no existence check follows.
				Files.delete(file);
			}
		}

		@Override
		public boolean exists() {
			return Files.exists(file);
		}

		@Override
		public void deleteOnExit() {
			// Does nothing, so when the sweep gives up on a path entry, the entry is only dropped
			// from the map.
			return;
		}
	}

	/**
	 * Atomic because the configuration callback may write it on a different thread from the
	 * callers and the sweep that read it.
	 */
	private final AtomicInteger maxDeleteAttempts;
	private long sleepMillis;
	/**
	 * Keyed by the absolute path string, so registering the same path again replaces the old entry
	 * and resets its failure count to 1.
	 */
	private final Map<String, FileEntry> entries;
	/**
	 * Held by each pass over the entries, so that the final pass waits for a periodic one that is
	 * still running.
	 */
	private final Object sweepLock = new Object();

	/**
	 * Single shared instance: the constructor is private and provider returns this same object.
	 */
	public static final FileDeleterImpl INSTANCE = new FileDeleterImpl();

	public static IFileDeleter provider() {
		return INSTANCE;
	}

	private FileDeleterImpl() {
		super();
		entries = new HashMap<>(1000);
		// While the limit is 1, no failed deletion is registered for retry; configuration has to
		// raise it first.
		maxDeleteAttempts = new AtomicInteger(1);
		sleepMillis = 1000L * 60; // One minute
	}

	private synchronized void registerFile(File file, boolean recursive) {
		entries.put(file.toString(), new LegacyFileEntry(file, recursive));
	}

	private synchronized void registerFile(Path file, boolean recursive) {
		entries.put(file.toString(), new NGFileEntry(file, recursive));
	}

	private synchronized void removeFile(FileEntry entry) {
		entries.remove(entry.toString());
	}

	/**
	 * Returns a copy, so the sweep can call removeFile while iterating and other threads can
	 * register files meanwhile. Returns null rather than an empty list when nothing is pending.
	 */
	private synchronized List<FileEntry> pullEntries() {
		if (entries.size() == 0) {
			return null;
		}
		List<FileEntry> ret = new ArrayList<FileEntry>(entries.size());
		ret.addAll(entries.values());
		return ret;
	}

	@Override
	public void deleteFile(File file) {
		// Making the path absolute keeps the map key the same however the caller named the file.
		if (!file.isAbsolute()) {
			file = file.getAbsoluteFile();
		}
		if (!file.exists()) {
			log.warn("File [{}] scheduled for deletion does not exist.", file);
			return;
		}
		file.delete();
		if (!file.exists()) {
			log.info("Successfully deleted file [{}].", file);
		} else if (maxDeleteAttempts.get() > 1) {
			log.info("File [{}] could not be deleted, scheduling it for later deletion.", file);
			registerFile(file, false);
		} else {
			log.warn("No followup delete attempts configured, giving up deleting file [{}]", file);
			file.deleteOnExit();
		}
	}

	@Override
	public void rmdirRecursive(File dir) {
		if (!dir.isAbsolute()) {
			dir = dir.getAbsoluteFile();
		}
		if (!dir.exists()) {
			log.warn("Directory [{}] scheduled for deletion does not exist.", dir);
			return;
		}
		FileDeleteHelper.rmdirRecursive(dir);
		if (!dir.exists()) {
			log.info("Successfully deleted directory [{}].", dir);
		} else if (maxDeleteAttempts.get() > 1) {
			log.info("Directory [{}] could not be deleted, scheduling it for later deletion.", dir);
			registerFile(dir, true);
		} else {
			log.warn("No followup delete attempts configured, giving up deleting directory [{}]", dir);
			dir.deleteOnExit();
		}
	}

	@Override
	public void deleteFile(Path file) {
		if (!file.isAbsolute()) {
			file = file.toAbsolutePath();
		}
		if (!Files.exists(file)) {
			log.warn("File [{}] scheduled for deletion does not exist.", file);
			return;
		}

		try {
			Files.delete(file);
			log.info("Successfully deleted file [{}].", file);
		} catch (IOException e) {
			// Unlike the File variant, giving up here schedules no delete on exit.
			if (maxDeleteAttempts.get() > 1) {
				log.info("File [" + file + "] could not be deleted, scheduling it for later deletion.", e);
				registerFile(file, false);
			} else {
				log.warn("No followup delete attempts configured, giving up deleting file [{}]", file);
			}
		}
	}

	@Override
	public void rmdirRecursive(Path dir) {
		if (!dir.isAbsolute()) {
			dir = dir.toAbsolutePath();
		}
		if (!Files.exists(dir)) {
			log.warn("Directory [{}] scheduled for deletion does not exist.", dir);
			return;
		}
		try {
			FileDeleteHelper.rmdirRecursive(dir);
			log.info("Successfully deleted directory [{}].", dir);
		} catch (IOException e) {
			if (maxDeleteAttempts.get() > 1) {
				log.info("Directory [" + dir + "] could not be deleted, scheduling it for later deletion.", e);
				registerFile(dir, true);
			} else {
				log.warn("No followup delete attempts configured, giving up deleting directory [{}]", dir);
			}
		}
	}

	/**
	 * Suppose maxDeleteAttempts is 3. Registration sets an entry's count to 1. A failing sweep
	 * raises it to 2, and because 2 equals 3 minus 1 it also runs System.gc. The next failing
	 * sweep raises the count to 3 and gives up. With force true, any entry that still fails is
	 * given up in that pass.
	 */
	private void deleteScheduledFiles(boolean force) {
		List<FileEntry> filesToDelete = pullEntries();
		if (filesToDelete == null) {
			log.debug("No deleted files found for garbage collection.");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Starting to garbage collect [{}] deleted files.", filesToDelete.size());
		}
		for (FileEntry entry : filesToDelete) {
			// A file that has disappeared since registration counts as done and is only dropped.
			if (!entry.exists()) {
				log.warn("File [{}] scheduled for deletion after [{}] failed attempts and does not exist.", entry, entry.getFailureCount());
				removeFile(entry);
				continue;
			}

			try {
				entry.delete();
				log.info("Successfully deleted file [{}] after [{}] failed attempts.", entry, entry.getFailureCount());
				removeFile(entry);
			} catch (IOException e) {
				entry.incrementFailureCount();
				if (entry.getFailureCount() >= maxDeleteAttempts.get()) {
					log.error("File [" + entry + "] could not be deleted in [" + entry.getFailureCount() + "] attempts, giving up deletion.", e);

					entry.deleteOnExit();
					removeFile(entry);
				} else if (force) {
					log.error("File [" + entry + "] could not be deleted in [" + entry.getFailureCount() + "] attempts, giving up deletion in final run.", e);

					entry.deleteOnExit();
					removeFile(entry);
				} else {
					log.info("File [" + entry + "] could not be deleted in [" + entry.getFailureCount() + "] attempts, re-scheduling it for later deletion.", e);
					// Fires only when the next failure would reach the limit, so it runs once per
					// entry, just before that entry's last retry.
					if (entry.getFailureCount() == maxDeleteAttempts.get() - 1) {
						log.info("Running System.gc() as a last resort, because file [{}] was re-scheduled for it's ultimate last delete retry.", entry);
						System.gc();
					}
				}
			}
		}
	}

	@Override
	public void run() {
		synchronized (sweepLock) {
			deleteScheduledFiles(false);
		}
	}

	/**
	 * Runs a collection before the forced pass, then waits on sweepLock for any periodic sweep
	 * still in progress.
	 */
	public void finalGc() {
		log.info("Performing final garbage collection of deleted files...");
		System.gc();
		synchronized (sweepLock) {
			deleteScheduledFiles(true);
		}
		log.info("Final garbage collection of deleted files finished.");
	}

	public int getMaxDeleteAttempts() {
		return maxDeleteAttempts.get();
	}

	public void setMaxDeleteAttempts(int maxDeleteAttempts) {
		this.maxDeleteAttempts.set(maxDeleteAttempts);
	}

	public long getSleepMillis() {
		return sleepMillis;
	}

	/**
	 * The period is only read when the sweep is scheduled, so a change here has no effect on a job
	 * that is already running.
	 */
	public void setSleepMillis(long sleepMillis) {
		this.sleepMillis = sleepMillis;
	}
}
