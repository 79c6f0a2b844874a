package com.fennolor.art.studio.data;

import com.fennolor.art.studio.sticker.StickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in overlays.
 */
public final class OverlayData {
    public static final List<StickerItem> overlays = new ArrayList<>();

    private OverlayData() {
    }
}
