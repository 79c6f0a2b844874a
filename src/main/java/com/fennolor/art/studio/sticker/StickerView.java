package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.fennolor.art.studio.decorate.DecorateData;
import com.fennolor.art.studio.decorate.DecorateView;

/**
 * A sticker over the photo.
 */
public class StickerView extends DecorateView {
    public Bitmap bitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData stickerData;

    public StickerView(Context context, Bitmap bitmap, StickerData data, Bitmap removeIcon, Bitmap scaleIcon,
                       int resId, String path) {
        super(context);
        this.bitmap = bitmap;
        this.stickerData = data == null ? new StickerData() : data;
    }

    public void setTextAndStickerSelectedListner(SelectionListener listener) {
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    public DecorateData getData() {
        return stickerData;
    }

    public interface SelectionListener {
        void onSelected(DecorateView view);
    }
}
