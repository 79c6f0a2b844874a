/*
 * Opens and looks up the full-screen viewer by one fixed tag in the activity's support fragment
 * manager. showFullscreen turns the gallery items into their paths and adds the viewer over a
 * container. findFullscreen uses the same tag to get it back. The activity must be a
 * FragmentActivity for both casts to succeed.
 */
package com.fennolor.art.studio.helper;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.fennolor.art.studio.gallery.FullscreenFragment;
import com.fennolor.art.studio.model.ImageItem;

import java.util.ArrayList;

/**
 * Shows and finds the full-screen image fragment.
 */
public final class FragmentHelper {
    private static final String FULLSCREEN_TAG = "fullscreen";

    private FragmentHelper() {
    }

    /** Adds a FullscreenFragment on top of the container, opened at the item at position. */
    public static FullscreenFragment showFullscreen(Activity activity, int containerId, ArrayList items, int position) {
        ArrayList<String> paths = new ArrayList<>();
        for (Object item : items) {
            // Every element must be an ImageItem or the cast throws; an item with a null path
            // gives a null entry.
            paths.add(((ImageItem) item).path);
        }
        // position indexes paths, which keep the items' order.
        FullscreenFragment fragment = FullscreenFragment.newInstance(paths, position);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, FULLSCREEN_TAG).commit();
        return fragment;
    }

    public static FullscreenFragment findFullscreen(Activity activity) {
        // Returns null when no viewer with this tag has been added.
        return (FullscreenFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(FULLSCREEN_TAG);
    }
}
