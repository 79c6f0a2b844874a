package com.fennolor.art.studio.decorate;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

/**
 * Opens the text editor and keeps the texts over the photo.
 */
public class TextManager {
    public void restoreTextFragment(FragmentActivity activity, ViewGroup container, int containerId) {
    }

    public void openTextEditor(FragmentActivity activity, ViewGroup container, int containerId) {
    }

    public void saveState(Bundle state, ViewGroup container, Object extra) {
    }

    public void restoreState(FragmentActivity activity, Bundle state, ViewGroup container, int containerId, Object extra) {
    }

    public boolean onBackPressed(FragmentActivity activity) {
        return false;
    }

    public boolean hideTextEditor(FragmentActivity activity) {
        return false;
    }

    public static boolean clearSelection(ViewGroup container) {
        return false;
    }

    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
    }
}
