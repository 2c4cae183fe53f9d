/*
 * Static helpers that turn strings into paths and check that a path is non-null and exists,
 * optionally as a regular file or as a directory. Each check throws IllegalArgumentException on
 * failure and otherwise returns the same path, so calls nest, as in
 * verifyDirectory(fromString(s)).
 */
package de.evrevo.simulation.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathUtils {

    /**
     * Null and the empty string are rejected before parsing; a blank string such as a single space
     * gets past both checks and goes on to Paths.get.
     */
    public static Path fromString(String path) {
        if (path == null) throw new IllegalArgumentException("Path is null");
        if (path.length() <= 0) throw new IllegalArgumentException("Path is empty");
        return Paths.get(path);
    }

    public static Path verify(Path path) {
        return verify(path, "<unspecified>");
    }

    /**
     * The path is checked before the description, so a null path with a null description reports
     * "Path null is null". Files.exists follows symbolic links, so a link whose target is gone
     * counts as missing.
     */
    public static Path verify(Path path, String pathDescription) {
        if (path == null) throw new IllegalArgumentException("Path " + pathDescription + " is null");
        if (pathDescription == null) throw new IllegalArgumentException("Path description is null");
        if (!Files.exists(path)) throw new IllegalArgumentException("Path " + pathDescription + " (" + path + ") does not exist!");
        return path;
    }

    /**
     * verify runs first, so a missing path reports "does not exist" rather than "is not a file".
     */
    public static Path verifyFile(Path path, String pathDescription) {
        verify(path, pathDescription);
        if (!Files.isRegularFile(path)) throw new IllegalArgumentException("Path " + pathDescription + " (" + path + ") is not a file!");
        return path;
    }

    public static Path verifyFile(Path path) {
        return verifyFile(path, "<unspecified>");
    }

    /**
     * As with verifyFile, existence is checked before type, so each failure yields exactly one
     * message.
     */
    public static Path verifyDirectory(Path path, String pathDescription) {
        verify(path, pathDescription);
        if (!Files.isDirectory(path)) throw new IllegalArgumentException("Path " + pathDescription + " (" + path + ") is not a directory!");
        return path;
    }

    public static Path verifyDirectory(Path path) {
        return verifyDirectory(path, "<unspecified>");
    }


}
