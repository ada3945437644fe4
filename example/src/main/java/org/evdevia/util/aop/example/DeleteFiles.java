/*
 * Command-line tool: it starts a ServiceHost whose aop configuration carries the first argument as
 * maxDeleteAttempts, finds the first IFileDeleter through ServiceLoader, and hands each later
 * argument to it, directories to rmdirRecursive and everything else to deleteFile, before it stops
 * the host.
 */
package org.evdevia.util.aop.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.evdevia.svc.api.ServiceHost;
import org.evdevia.util.aop.IFileDeleter;

/**
 * Runs the library's component in a service host configured with the given maxDeleteAttempts, and
 * deletes the given paths with the file deleter.
 */
public final class DeleteFiles {
    private DeleteFiles() {
    }

    public static void main(final String[] args) {
        // Besides the attempt count at least one path is required; otherwise the usage text goes
        // to stderr and the exit status is 2.
        if (args.length < 2) {
            System.err.println("Usage: DeleteFiles MAX_DELETE_ATTEMPTS PATH...");
            System.exit(2);
        }
        final ServiceHost host = new ServiceHost();
        host.setConfiguration("org.evdevia.util.aop", Map.of("maxDeleteAttempts", args[0]));
        host.start();
        // orElseThrow ends the run with NoSuchElementException when no provider is found.
        final IFileDeleter deleter = ServiceLoader.load(IFileDeleter.class).findFirst().orElseThrow();
        for (int i = 1; i < args.length; ++i) {
            final Path path = Path.of(args[i]);
            if (Files.isDirectory(path)) {
                deleter.rmdirRecursive(path);
            } else {
                deleter.deleteFile(path);
            }
        }
        host.stop();
    }
}
