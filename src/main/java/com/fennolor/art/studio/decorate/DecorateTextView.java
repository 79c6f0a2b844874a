package com.fennolor.art.studio.decorate;

import android.content.Context;

/**
 * A text over the photo.
 */
public class DecorateTextView extends DecorateView {
    private final TextData textData = new TextData();

    public DecorateTextView(Context context) {
        super(context);
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorateData getData() {
        return textData;
    }
}
