package com.fennolor.art.studio.gallery;

import android.support.v4.app.Fragment;

/**
 * The sticker panel: built-in and downloaded stickers.
 */
public class StickerShopFragment extends Fragment {
    public void refreshStickers() {
    }

    public void openStickerPack(String path) {
    }
}
