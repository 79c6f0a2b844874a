/*
 * Derives a pack preview's file name by adding the .png extension to the pack name, e.g. "hearts"
 * gives "hearts.png".
 */
package com.fennolor.art.studio.model;

/**
 * File names of downloaded packs.
 */
public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** The preview's file name, saved beside the pack's folder. */
    public static String getPreviewName(String packName) {
        return packName + ".png";
    }
}
