/*
 * A text decoration whose content size and drawing all come from TextManager.layout, rebuilt on
 * every call with the view's current width as the wrap limit. DecorateView uses that size for
 * first placement, handles and hit tests.
 */
package com.fennolor.art.studio.decorate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.StaticLayout;

/**
 * A text over the photo, drawn by TextManager.drawText.
 */
public class DecorateTextView extends DecorateView {

    public DecorateTextView(Context context, TextData data, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context, data, removeIcon, scaleIcon);
    }

    public TextData getTextData() {
        return (TextData) getData();
    }

    @Override
    protected float contentWidth() {
        return layout().getWidth();
    }

    @Override
    protected float contentHeight() {
        return layout().getHeight();
    }

    /**
     * getWidth() is 0 before layout; TextManager.layout then clamps the wrap width to at least 1.
     */
    private StaticLayout layout() {
        return TextManager.layout(getTextData(), getWidth());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        layout().draw(canvas);
    }
}
