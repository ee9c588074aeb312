/*
 * Copies one file to another inside the storage directory, using the POST parameters from and to
 * as names relative to it; if either name fails the check, nothing is copied.
 */
package org.tormevia.storage;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.tormevia.servers.model.Post;
import org.tormevia.token.utils.Utils;

/**
 * Copy file
 */
public class Copy extends Post {
    public static final String STORAGE_DIR = "storage";

    @Override
    public void run() {
        String from = getString("from");
        String to = getString("to");

        String fromPath = storagePath(from);
        String toPath = storagePath(to);
        if (fromPath == null || toPath == null) return;

        Utils.copyFile(fromPath, toPath);
    }

    /**
     * Normalizes the absolute form of storage/name and accepts it only if it lies strictly below
     * the storage directory. For example, "../x" and "." are rejected, while "a/b" returns
     * "storage/a/b".
     */
    private static String storagePath(String name) {
        String path = STORAGE_DIR + "/" + name;
        Path base = Paths.get(STORAGE_DIR).toAbsolutePath().normalize();
        Path resolved = Paths.get(path).toAbsolutePath().normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            Utils.error("Invalid path");
            return null;
        }
        return path;
    }

    @Override
    public void commit() {

    }
}
