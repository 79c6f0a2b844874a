/*
 * Text decoration state on top of DecorateData's matrices; save adds the text fields to the same
 * Bundle and from rebuilds a TextData from it. The "text" key is what TextManager.restoreState
 * uses to tell texts from stickers.
 */
package com.fennolor.art.studio.decorate;

import android.os.Bundle;

/**
 * A text decoration's data: the text, its colour and size in pixels.
 */
public class TextData extends DecorateData {
    public String text;
    public int color;
    public float size;

    public TextData(String text, int color, float size) {
        this.text = text;
        this.color = color;
        this.size = size;
    }

    /** A text whose place on the photo is not known yet. */
    public boolean isNewText() {
        return !isPlaced();
    }

    @Override
    public void save(Bundle out) {
        super.save(out);
        out.putString("text", text);
        out.putInt("color", color);
        out.putFloat("size", size);
    }

    /**
     * restore runs after construction so the matrices and the placed flag come back as well.
     */
    static TextData from(Bundle in) {
        TextData data = new TextData(in.getString("text"), in.getInt("color"), in.getFloat("size"));
        data.restore(in);
        return data;
    }
}
