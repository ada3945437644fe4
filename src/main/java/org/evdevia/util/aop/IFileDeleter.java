/*
 * Declares single-file deletion and recursive directory removal, each for File and Path.
 */
package org.evdevia.util.aop;

import java.io.File;
import java.nio.file.Path;

public interface IFileDeleter {
    void deleteFile(File f);

    void rmdirRecursive(File d);

    void deleteFile(Path p);

    void rmdirRecursive(Path p);
}
