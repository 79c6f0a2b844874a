package com.fennolor.art.studio.effect;

import android.app.Activity;
import android.content.Context;

/**
 * The light and texture effect tables.
 */
public final class Effects {
    public static final int BLEND_MULTIPLY = 1;
    public static final int BLEND_OVERLAY = 2;
    public static int[] textureThumbIds = {0};
    public static int[] textureImageIds = {0};
    public static int[] textureBlendModes = {0};
    public static int[] overlayThumbIds = {0};
    public static int[] overlayImageIds = {0};
    public static boolean effectsUnlocked = false;

    private Effects() {
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static int getThumbSize(Activity activity) {
        return 64;
    }

    public static void logInfo(Context context) {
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
