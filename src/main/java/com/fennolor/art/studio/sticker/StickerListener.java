/*
 * Callbacks a host activity implements to receive a picked sticker, an index or a path.
 */
package com.fennolor.art.studio.sticker;

/**
 * Receives the sticker the user picks.
 */
public interface StickerListener {
    void onStickerSelected(StickerItem sticker, int stickerType);

    void onIndexSelected(int stickerIndex);

    void onPathSelected(String selectedPath);
}
