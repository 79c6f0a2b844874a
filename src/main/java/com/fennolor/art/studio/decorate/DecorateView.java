package com.fennolor.art.studio.decorate;

import android.content.Context;
import android.view.View;

/**
 * A decoration over the photo.
 */
public abstract class DecorateView extends View {
    protected OnTouchUpListener touchUpListener;

    public DecorateView(Context context) {
        super(context);
    }

    public void setOnDecorateViewTouchUp(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    public abstract DecorateData getData();

    public void setMatrix(DecorateMatrix matrix) {
    }

    public interface OnTouchUpListener {
        void onTouchUp(DecorateData data);
    }
}
