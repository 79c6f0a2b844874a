/*
 * Draws a sticker bitmap through DecorateView, which supplies the transform and the remove and
 * scale handles. This class reports the bitmap's size as the content size and paints the bitmap at
 * the data's offset.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fennolor.art.studio.decorate.DecorateView;

/**
 * A sticker over the photo: its bitmap at (xPos, yPos) under the view matrix.
 */
public class StickerView extends DecorateView {
    public Bitmap bitmap;
    /**
     * Bitmap filtering smooths the image when the matrix scales or rotates it.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public StickerView(Context context, Bitmap bitmap, StickerData data, Bitmap removeIcon, Bitmap scaleIcon,
                       int resId, String path) {
        // A null data gets a fresh StickerData, so getStickerData always has an object to cast.
        super(context, data == null ? new StickerData() : data, removeIcon, scaleIcon);
        this.bitmap = bitmap;
        // The source passed in overwrites whatever the data held, so resId and path always
        // describe this bitmap.
        getStickerData().resId = resId;
        getStickerData().path = path;
    }

    public StickerData getStickerData() {
        return (StickerData) getData();
    }

    @Override
    protected float contentWidth() {
        return bitmap.getWidth();
    }

    @Override
    protected float contentHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(bitmap, getStickerData().xPos, getStickerData().yPos, paint);
    }
}
