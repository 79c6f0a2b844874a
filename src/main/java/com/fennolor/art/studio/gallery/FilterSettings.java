/*
 * Runs a filter-editing screen around a child FilterFragment. prepare stores the source bitmap and
 * a copy of the parameters; onViewCreated adds or reuses the child and wires its render callback.
 * myClickHandler ends the screen through ResultListener. The latest render is kept in result and
 * shown in the photo view, and apply returns it, or the untouched source when nothing has rendered
 * yet. prepare may run before or after the views exist, so both paths push the bitmap into
 * whichever of photo and filter is ready.
 */
package com.fennolor.art.studio.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.effect.Effects;

/**
 * The filter settings screen: shows the photo given to prepare and hosts a FilterFragment whose
 * renders replace it; apply hands the result to the activity, cancel and back leave it.
 */
public class FilterSettings extends Fragment {
    private static final String FILTER_TAG = "filter";
    private ResultListener resultListener;
    private Bitmap bitmap;
    private Bitmap result;
    /**
     * Starts as defaults, so the child filter gets a parameter object even if prepare never runs.
     */
    private EffectParams params = new EffectParams();
    private ImageView photo;
    FilterFragment filter;

    /** Takes the photo and the parameters to start from; renders them when the screen is up. */
    public void prepare(Bitmap bitmap, EffectParams params) {
        this.bitmap = bitmap;
        // Copied, so edits made in the filter do not change the caller's object.
        this.params = new EffectParams(params);
        // Clears the previous render, so apply falls back to the new source until a fresh render
        // arrives.
        result = null;
        if (photo != null) {
            photo.setImageBitmap(bitmap);
        }
        if (filter != null) {
            filter.setSourceBitmap(bitmap);
            // Parameters are pushed and the library refreshed only once the filter's view exists.
            if (filter.getView() != null) {
                filter.setEffectParams(this.params);
                filter.confirmLibrary();
            }
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_settings, container, false);
        photo = view.findViewById(R.id.img_filter_settings_photo);
        photo.setImageBitmap(bitmap);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks the child up by tag first, so a recreated screen reuses the fragment the manager
        // restored instead of adding a second one.
        filter = (FilterFragment) getChildFragmentManager().findFragmentByTag(FILTER_TAG);
        if (filter == null) {
            filter = new FilterFragment();
            Bundle args = new Bundle();
            // The starting parameters travel in the arguments under the key taken from the string
            // resource.
            args.putParcelable(getString(R.string.effect_parameter_bundle_name), params);
            filter.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fml_filter_settings_filter, filter, FILTER_TAG).commit();
        }
        filter.setNavigationVisible(true);
        if (bitmap != null) {
            filter.setSourceBitmap(bitmap);
        }
        // Set again on every view creation because the callback writes into this fragment's
        // current photo view.
        filter.setResultListener(new FilterFragment.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap rendered) {
                result = rendered;
                photo.setImageBitmap(rendered);
            }
        });
        filter.purchasePrompt = new Effects.PurchasePrompt() {
            @Override
            public void show() {
                Toast.makeText(getActivity(), R.string.effect_locked, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /** The activity's clicks: this screen's apply and cancel, the rest go to the filter. */
    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.btn_filter_settings_apply) {
            if (resultListener != null) {
                // Hands over a copy of the filter's current parameters, so later edits in the
                // filter do not reach the receiver.
                resultListener.onApply(result != null ? result : bitmap, new EffectParams(filter.effectParams));
            }
        } else if (id == R.id.btn_filter_settings_cancel) {
            cancel();
        } else if (filter != null) {
            // Any other id goes to the filter, but only once it exists; before onViewCreated those
            // clicks are dropped.
            filter.myClickHandler(id);
        }
    }

    /** Back first closes an open effect list (restoring it), then cancels the screen. */
    public boolean onBackPressed() {
        // A true result from showOptionsPanel means the filter handled back; otherwise, or with no
        // filter, the screen cancels. Back is always reported as consumed.
        if (filter == null || !filter.showOptionsPanel()) {
            cancel();
        }
        return true;
    }

    private void cancel() {
        if (resultListener != null) {
            resultListener.onCancel();
        }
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
