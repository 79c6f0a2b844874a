package com.fennolor.art.studio.sticker;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

/**
 * Keeps one decoration selected at a time and restores the stickers.
 */
public class StickerManager {
    public static StickerView.SelectionListener getSelectionListener(ViewGroup container) {
        return null;
    }

    public void restoreStickers(FragmentActivity activity, ViewGroup container) {
    }

    public boolean onBackPressed() {
        return false;
    }
}
