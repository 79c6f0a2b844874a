/*
 * Tracks the one selected decoration in a static weak reference shared by every instance, so a
 * selection never keeps a detached view alive. Listeners made by getSelectionListener clear the
 * container's selections and record the new view. onBackPressed uses up that record to deselect
 * the view. addSticker decodes a sticker's bitmap from its data and adds a wired StickerView to
 * the container. Creating a manager or calling restoreStickers resets the reference.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.decorate.DecorateView;
import com.fennolor.art.studio.decorate.TextManager;

import java.lang.ref.WeakReference;

/**
 * Keeps one decoration selected at a time and rebuilds stickers from their saved data.
 */
public class StickerManager {
    /**
     * Weak, so a removed view can be collected; get() then returns null and back is not consumed.
     */
    private static WeakReference<View> selected = new WeakReference<>(null);

    /** Each editor starts with nothing selected: a selection left by an earlier editor is dropped. */
    public StickerManager() {
        selected = new WeakReference<>(null);
    }

    /** Selecting a decoration deselects the others in the container. */
    public static DecorateView.SelectionListener getSelectionListener(final ViewGroup container) {
        return new DecorateView.SelectionListener() {
            @Override
            public void onSelected(DecorateView view) {
                // TextManager.clearSelection runs on the container before the new view is
                // recorded, so only the new decoration stays selected.
                TextManager.clearSelection(container);
                selected = new WeakReference<View>(view);
            }
        };
    }

    /**
     * Called when the activity is recreated: the old activity's selection is dropped. The sticker
     * views come back with the texts in TextManager.restoreState, which holds the saved state.
     */
    public void restoreStickers(FragmentActivity activity, ViewGroup container) {
        selected = new WeakReference<>(null);
    }

    /** Deselects the selected decoration; true when there was one. */
    public boolean onBackPressed() {
        View view = selected.get();
        // Cleared before the checks, so a second back press passes on to the screen even if this
        // one deselected a view.
        selected = new WeakReference<>(null);
        // A view that is detached, or already deselected some other way, does not consume back.
        if (view == null || view.getParent() == null || !view.isSelected()) {
            return false;
        }
        view.setSelected(false);
        return true;
    }

    /** Adds a sticker rebuilt from its data (its resource, or its file when resId is 0). */
    public static void addSticker(Context context, ViewGroup container, StickerData data) {
        Resources res = context.getResources();
        // A nonzero resId wins over path; the file is used only when resId is 0.
        Bitmap bitmap = data.resId != 0 ? BitmapFactory.decodeResource(res, data.resId)
                : BitmapFactory.decodeFile(data.path);
        // A source that fails to decode is skipped rather than adding an empty view.
        if (bitmap != null) {
            StickerView view = new StickerView(context, bitmap, data, BitmapFactory.decodeResource(res,
                    R.drawable.remove_text), BitmapFactory.decodeResource(res, R.drawable.scale_text), data.resId, data.path);
            // Every added sticker gets the container's single-selection behaviour.
            view.setTextAndStickerSelectedListener(getSelectionListener(container));
            container.addView(view);
        }
    }
}
