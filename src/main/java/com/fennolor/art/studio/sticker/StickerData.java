package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.decorate.DecorateData;

/**
 * A sticker's data.
 */
public class StickerData extends DecorateData {
    public float xPos;
    public float yPos;
}
