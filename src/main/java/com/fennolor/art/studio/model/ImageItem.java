/*
 * Holds one immutable gallery entry that is either a single image or an album summary, told apart
 * by isAlbum. The shorter constructor leaves path null, and the Context argument is accepted but
 * never stored.
 */
package com.fennolor.art.studio.model;

import android.content.Context;

/**
 * One image of the gallery, or one album's summary.
 */
public class ImageItem {
    public final String name;
    public final int count;
    public final boolean isAlbum;
    public final long imageId;
    public final int orientation;
    public final String path;

    public ImageItem(Context context, String name, int count, boolean isAlbum, long imageId, int orientation) {
        this(context, name, count, isAlbum, imageId, orientation, null);
    }

    public ImageItem(Context context, String name, int count, boolean isAlbum, long imageId, int orientation, String path) {
        this.name = name;
        this.count = count;
        this.isAlbum = isAlbum;
        this.imageId = imageId;
        this.orientation = orientation;
        this.path = path;
    }
}
