package com.selsara.utils.common;

import java.io.File;

/**
 * Converts file names to and from paths relative to a base directory, so a site map can move
 * with its images.
 */
public class RelativePath {

    private RelativePath() {
    }

    /**
     * path relative to base when it lies inside base; otherwise path unchanged. A null base or
     * path gives path.
     */
    public static String getRelativePath(File base, String path) {
        if (base == null || path == null) {
            return path;
        }
        String basePath = base.getAbsoluteFile().toURI().normalize().getPath();
        // toURI adds a trailing slash only for a directory that exists. Adding it here keeps
        // "/maps/img" from claiming "/maps/images/a.png" as inside base.
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        String filePath = new File(path).getAbsoluteFile().toURI().normalize().getPath();
        // Only absolute input is made relative. The result uses platform separators:
        // "/maps/img/a.png" under "/maps/" gives "img\a.png" on Windows.
        if (new File(path).isAbsolute() && filePath.startsWith(basePath)) {
            return filePath.substring(basePath.length()).replace('/', File.separatorChar);
        }
        return path;
    }

    /**
     * rel resolved against base when it is relative; an absolute rel, a null base or a null rel
     * gives rel.
     */
    public static String getAbsolutePath(File base, String rel) {
        if (base == null || rel == null || new File(rel).isAbsolute()) {
            return rel;
        }
        return new File(base, rel).getPath();
    }
}
