package com.fennolor.art.studio.decorate;

/**
 * A text decoration's data.
 */
public class TextData extends DecorateData {
    public boolean isNewText() {
        return true;
    }
}
