/*
 * Extends a decoration's saved state with the sticker's bitmap source, written to and read from a
 * Bundle under the keys "resId" and "path". from builds a fresh object, lets the base restore its
 * part first, then reads the two extra keys.
 */
package com.fennolor.art.studio.sticker;

import android.os.Bundle;

import com.fennolor.art.studio.decorate.DecorateData;

/**
 * A sticker's data: where its bitmap sits in its own space (xPos, yPos) and where the bitmap
 * comes from (a resource, or an image file when resId is 0).
 */
public class StickerData extends DecorateData {
    public float xPos;
    public float yPos;
    public int resId;
    public String path;

    @Override
    public void save(Bundle out) {
        super.save(out);
        out.putInt("resId", resId);
        out.putString("path", path);
    }

    public static StickerData from(Bundle in) {
        StickerData data = new StickerData();
        data.restore(in);
        // A missing key reads as 0, which marks the sticker as file based.
        data.resId = in.getInt("resId");
        data.path = in.getString("path");
        return data;
    }
}
