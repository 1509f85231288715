package com.gamein.i.a;

import java.io.File;

/**
 * Stand-in for the info that the installer's packager writes for each game it bundles. It takes
 * the game's package from the build's "game.package" property, and the bundle's size from the
 * files of the assets folder that the build packed into the app's APK ("assets").
 */
public class I {

    public static final String APK_PACKAGE_NAME = System.getProperty("game.package");

    /**
     * The bundle's byte total, as a String.
     */
    public static String getITotalSize() {
        return String.valueOf(sizeOf(new File(System.getProperty("assets", ""))));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
