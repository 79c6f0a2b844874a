package com.fennolor.art.studio.gallery;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fennolor.art.studio.effect.EffectParams;

/**
 * The filter settings screen: shows the photo and hosts a FilterFragment.
 */
public class FilterSettings extends Fragment {
    private ResultListener resultListener;

    public void prepare(Bitmap bitmap, EffectParams params) {
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void myClickHandler(View view) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public interface ResultListener {
        void onApply(Bitmap result, EffectParams params);

        void onCancel();
    }

    public interface SettingsCallback {
    }

    public interface SettingsSelector {
        void onPanelSelected(int panel);
    }
}
