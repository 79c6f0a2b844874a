package com.fennolor.art.studio.common;

import android.content.Context;

/**
 * The shop's frame and sticker packs, loaded from the shop address.
 */
public class ShopConfig {
    public static ShopConfig config;

    /**
     * Loads the config from the shop address in the background.
     */
    public static void load(Context context) {
    }

    public Object getFrameShop() {
        return null;
    }

    public Object getStickerShop() {
        return null;
    }
}
