package com.fennolor.art.studio.gallery;

import android.support.v4.app.Fragment;

/**
 * Shows the saved images full screen.
 */
public class FullscreenFragment extends Fragment {
    private OnCloseListener onCloseListener;

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void close() {
    }

    public interface OnCloseListener {
        void onClose();
    }
}
