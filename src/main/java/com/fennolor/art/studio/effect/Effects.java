/*
 * Keeps the shared effect tables as parallel arrays that all use one effect number as the index.
 * Each texture's thumbnail, full image and blend mode sit at the same index, and each light's
 * thumbnail and full image do too. The static effectsUnlocked flag is global state that every
 * screen reads to gate the higher indices. The small interfaces let screens plug in reload,
 * initialize and purchase-prompt callbacks.
 */
package com.fennolor.art.studio.effect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cas.royal.bridal.suit.editor.R;

/**
 * The light and texture effect tables. Index 0 of each table means no effect; items past
 * LAST_FREE_INDEX stay locked until a purchase sets effectsUnlocked.
 */
public final class Effects {
    public static final int BLEND_MULTIPLY = 1;
    public static final int BLEND_OVERLAY = 2;
    /**
     * Indices 1 to 3 are free; the tables have five entries each, so only index 4 is locked.
     */
    public static final int LAST_FREE_INDEX = 3;
    public static int[] textureThumbIds = {R.drawable.no_pattern_frame, R.drawable.texture_thumb_1,
            R.drawable.texture_thumb_2, R.drawable.texture_thumb_3, R.drawable.texture_thumb_4};
    /**
     * Must keep the same length and order as textureThumbIds and textureBlendModes, since one
     * index reads all three.
     */
    public static int[] textureImageIds = {0, R.drawable.texture_1, R.drawable.texture_2, R.drawable.texture_3,
            R.drawable.texture_4};
    /** The blend of each texture; any other value screens it. */
    public static int[] textureBlendModes = {0, BLEND_MULTIPLY, 0, BLEND_OVERLAY, BLEND_MULTIPLY};
    public static int[] overlayThumbIds = {R.drawable.no_pattern_frame, R.drawable.light_thumb_1,
            R.drawable.light_thumb_2, R.drawable.light_thumb_3, R.drawable.light_thumb_4};
    public static int[] overlayImageIds = {0, R.drawable.light_1, R.drawable.light_2, R.drawable.light_3,
            R.drawable.light_4};
    /**
     * Static, so it lasts for the life of the process and is shared by every screen; nothing here
     * saves it.
     */
    public static boolean effectsUnlocked = false;

    private Effects() {
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static int getThumbSize(Activity activity) {
        // getDimension returns pixels as a float, and the cast truncates it, e.g. 95.7 becomes 95.
        return (int) activity.getResources().getDimension(R.dimen.thumb_save_size);
    }

    public static void logInfo(Context context) {
        Log.i("Effects", "max memory " + getMaxMemory() + ", unlocked " + effectsUnlocked);
    }

    public interface ParamReloader {
        void reload();
    }

    public interface ParamInitializer {
        void initialize();
    }

    public interface PurchasePrompt {
        void show();
    }
}
