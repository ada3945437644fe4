package org.evdevia.util.aop.lock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.evdevia.util.aop.ILockManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of the service interface {@link ILockManager}. It
 * uses an {@link AutoCloseable} realized as inner class holding a
 * {@link FileLock}.
 */
public class LockManagerImpl implements ILockManager {

	/** Static logger */
	private static final Logger log = LoggerFactory.getLogger(LockManagerImpl.class);

	private final Path directory;

	private final String staleLockName;

	private final PathMatcher matcher;

	/**
	 * Constructor using the default stale lock filename.
	 * 
	 * @param directory The lock file directory
	 * @param glob a glob to match lock file names
	 */
	public LockManagerImpl(final Path directory, final String glob) {
		this(directory, glob, ".staleLockLock");
	}

	/**
	 * Constructor with the possibility to override the stale lock filename.
	 * 
	 * @param directory The lock file directory
	 * @param glob a glob to match lock file names
	 * @param staleLockName The name of the stale lock file
	 */
	public LockManagerImpl(final Path directory, final String glob, final String staleLockName) {
		// The glob is matched against the file name alone, never the full path, both here and in
		// cleanStaleLocks.
		this(directory, directory.getFileSystem().getPathMatcher("glob:" + glob), staleLockName);
	}

	/**
	 * Constructor with the possibility to override the stale lock filename.
	 * 
	 * @param directory The lock file directory
	 * @param matcher Matching lock file names
	 * @param staleLockName The name of the stale lock file
	 */
	public LockManagerImpl(final Path directory, final PathMatcher matcher, final String staleLockName) {
		this.directory = directory;
		this.matcher = matcher;
		this.staleLockName = staleLockName;
	}

	/**
	 * A lock file closer. It may hold a null path, in which case the lock file
	 * is not deleted on close.
	 */
	protected static final class LockCloseable implements AutoCloseable {

		private Path path;

		private final FileLock lock;

		/**
		 * The only constructor.
		 * 
		 * @param path The path we hold, it is deleted on close unless it was
		 *            marked as stale.
		 * @param lock A file lock.
		 */
		public LockCloseable(final Path path, final FileLock lock) {
			this.path = path;
			this.lock = lock;
		}

		@Override
		public void close() throws Exception {
			// The file is deleted while the lock is held, so that a process waiting for it finds
			// it gone and locks anew. The lock is released before its channel closes, also when
			// the delete fails; if release throws, the channel stays open.
			try {
				if (path != null) {
					Files.delete(path);
				}
			} finally {
				lock.release();
				lock.channel().close();
			}
		}

		/**
		 * Forget the path, so that it is not deleted on close.
		 */
		protected void stale() {
			// With a null path, close still releases the lock and closes the channel but leaves
			// the file in place.
			this.path = null;
		}
	}

	/**
	 * Make the lock, given a path.
	 * 
	 * @param path The path to lock.
	 * @return An auto closure holding the resources.
	 * @throws IOException An I/O error occurred.
	 */
	public static final AutoCloseable doLock(final Path path) throws IOException {
		// CREATE makes a missing lock file, so locking never fails for lack of one. lock() blocks
		// until no other process holds the file. The lock counts only if the path names the same
		// file before opening and after locking; else the file was deleted by its former holder
		// or replaced meanwhile, and locking starts over.
		final BasicFileAttributes before = readAttributes(path);
		FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
		try {
			FileLock lock = channel.lock();
			final BasicFileAttributes after = readAttributes(path);
			if (before != null && after != null && Objects.equals(before.fileKey(), after.fileKey())) {
				return new LockCloseable(path, lock);
			}
		} catch (final Throwable e) {
			// On any failure the channel is closed so it does not leak. A second failure is
			// attached as suppressed, and the first one is rethrown.
			try {
				channel.close();
			} catch (final Throwable e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
		channel.close();
		return doLock(path);
	}

	private static BasicFileAttributes readAttributes(final Path path) throws IOException {
		try {
			return Files.readAttributes(path, BasicFileAttributes.class);
		} catch (final NoSuchFileException e) {
			return null;
		}
	}

	protected Path makePath(final String key) {
		final Path path = directory.resolve(key);
		// Keys whose file name does not match are rejected, so every lock file is one that
		// cleanStaleLocks will visit.
		if (!matcher.matches(path.getFileName())) {
			throw new IllegalArgumentException("Lock file key [" + key + "] does not match the configured pattern.");
		}
		return path;
	}

	@Override
	public boolean isLocked(final String key) throws IOException {
		Path path = makePath(key);
		// No CREATE here: a missing file means "not locked" and is not created.
		try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
			FileLock tryLock = channel.tryLock();
			// A null result means another process holds the lock.
			if (tryLock == null) {
				return true;
			}
			// Getting the lock means no holder exists. The file is left in place for
			// cleanStaleLocks.
			log.warn("Detected stale lock file [" + path + "].");
			tryLock.release();
			return false;
		} catch (final OverlappingFileLockException e) {
			/*
			 * The lock is already held within this JVM, so the file is still
			 * locked.
			 */
			if (log.isDebugEnabled()) {
				log.debug("Check for lock file [" + path + "] expectedly reported an overlapping lock",
						e);
			}
			return true;
		} catch (final FileNotFoundException | NoSuchFileException e) {
			/*
			 * This is also expected, if there is no lock file.
			 */
			if (log.isDebugEnabled()) {
				log.debug("Check for lock file [" + path + "] expectedly reported non-existing file",
						e);
			}
			return false;
		}
	}

	@Override
	public AutoCloseable lock(final String key) throws IOException {
		Path path = makePath(key);
		return doLock(path);
	}

	@Override
	public List<String> cleanStaleLocks() {
		final Path staleLockFile = directory.resolve(staleLockName);
		final List<String> ret = new ArrayList<>();
		// Holding this lock makes concurrent cleanups by other processes run one at a time.
		try (AutoCloseable staleLock = doLock(staleLockFile)) {
			// The walk recurses into subdirectories. A failure on one file is logged and the walk
			// continues.
			Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
					// The stale lock file is excluded because this method holds it.
					if (!staleLockFile.equals(file) && matcher.matches(file.getFileName())) {
						try (final FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
							FileLock lock = channel.tryLock();
							if (lock != null) {
								ret.add(file.getFileName().toString());
								// Deleted while the probe holds the lock, so that a process which
								// opened the file meanwhile finds it gone and locks anew.
								try {
									Files.delete(file);
								} catch (final IOException e) {
									log.error("Error deleting stale lockfile [" + file
											+ "], it may be reported repatedly as stale lock.", e);
								}
								lock.release();
							}
						} catch (final OverlappingFileLockException e) {
							if (log.isDebugEnabled()) {
								log.debug("Check for lock on file [" + file
										+ "] expectedly reported an overlapping lock", e);
							}
						} catch (final IOException e) {
							log.error("Error checking lock on file [" + file
									+ "], it may be reported repeatedly as stale lock.", e);
						}
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(final Path file, final IOException e) {
					log.error("Error visiting [" + file + "], it may be reported repeatedly as stale lock.", e);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (final Exception e) {
			// Names collected before the failure are still returned.
			log.error("Error locking [" + staleLockFile + "], stale lock checking did not work.", e);
		}
		return ret;
	}
}
