package com.fennolor.art.studio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows the bitmap with a crop rectangle.
 */
public class CropView extends View {
    public CropView(Context context, String path, int width, int height, Bitmap bitmap, int unused) {
        super(context);
    }

    public void setMode(int mode) {
    }

    public int getLeftPos() {
        return 0;
    }

    public int getTopPos() {
        return 0;
    }

    public int getRightPos() {
        return 0;
    }

    public int getBottomPos() {
        return 0;
    }
}
