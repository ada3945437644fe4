package org.evdevia.util.aop;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes a directory with everything under it. Symbolic links are deleted, never followed.
 */
public final class FileDeleteHelper {
    private FileDeleteHelper() {
    }

    /**
     * Deletes what it can, like {@link File#delete()}; the caller checks whether the directory is
     * gone.
     */
    public static void rmdirRecursive(final File dir) {
        // listFiles gives null for a plain file, a missing path or an unreadable directory, which
        // is then just deleted.
        final File[] children = dir.listFiles();
        // A link to a directory is deleted itself. Its target's entries are never visited.
        if (children != null && !Files.isSymbolicLink(dir.toPath())) {
            for (final File child : children) {
                rmdirRecursive(child);
            }
        }
        // A failed delete is ignored, so a non-empty directory stays.
        dir.delete();
    }

    /**
     * Stops at the first entry that cannot be deleted and throws its IOException.
     */
    public static void rmdirRecursive(final Path dir) throws IOException {
        // A missing dir throws NoSuchFileException from SimpleFileVisitor's visitFileFailed. Links
        // are not followed, so visitFile deletes them.
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path d, final IOException e) throws IOException {
                // e is set when listing the directory failed. Rethrow it, since the directory may
                // still hold entries.
                if (e != null) {
                    throw e;
                }
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
