/*
 * A fixed list of built-in overlay drawables, each wrapped as a StickerItem that carries only its
 * resource id.
 */
package com.fennolor.art.studio.data;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in overlays; the first, the no-pattern frame, removes the overlay.
 */
public final class OverlayData {
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<StickerItem> overlays = Arrays.asList(
            new StickerItem(0, R.drawable.no_pattern_frame, null),
            new StickerItem(0, R.drawable.overlay_green, null),
            new StickerItem(0, R.drawable.overlay_yellow, null),
            new StickerItem(0, R.drawable.overlay_cyan, null));

    /**
     * Not instantiable.
     */
    private OverlayData() {
    }
}
