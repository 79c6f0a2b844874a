/*
 * Describes one pickable sticker as a fixed type code plus either a resource id or a file path;
 * the sticker list reads only type 0 as a resource.
 */
package com.fennolor.art.studio.sticker;

/**
 * A sticker or overlay: type 0 is a resource (resId), type 2 an image file (path).
 */
public class StickerItem {
    public int resId;
    public String path;
    private final int type;

    public StickerItem(int type, int resId, String path) {
        this.type = type;
        this.resId = resId;
        this.path = path;
    }

    public int getType() {
        return type;
    }
}
