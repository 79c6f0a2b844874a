package com.fennolor.art.studio.model;

/**
 * File names of downloaded packs.
 */
public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getPreviewName(String packName) {
        return packName + ".png";
    }
}
