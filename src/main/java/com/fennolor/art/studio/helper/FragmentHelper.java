package com.fennolor.art.studio.helper;

import android.app.Activity;

import com.fennolor.art.studio.gallery.FullscreenFragment;

import java.util.ArrayList;

/**
 * Shows and finds the full-screen image fragment.
 */
public final class FragmentHelper {
    private FragmentHelper() {
    }

    public static FullscreenFragment showFullscreen(Activity activity, int containerId, ArrayList items, int position) {
        return new FullscreenFragment();
    }

    public static FullscreenFragment findFullscreen(Activity activity) {
        return null;
    }
}
