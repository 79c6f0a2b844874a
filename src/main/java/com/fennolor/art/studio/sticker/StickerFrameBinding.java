/*
 * Data binding for the sticker frame layout: the constructor maps the root RelativeLayout and
 * three views with ids into fields, and the dirty-flag methods follow the ViewDataBinding protocol
 * while binding no variables.
 */
package com.fennolor.art.studio.sticker;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import cas.royal.bridal.suit.editor.R;

import com.airbnb.lottie.LottieAnimationView;

public class StickerFrameBinding extends ViewDataBinding {

    /**
     * The layout has no included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final LottieAnimationView frameNoDataAnimation;
    private final RelativeLayout rootView;
    public final RecyclerView framePager;
    public final RelativeLayout noDataLayout;

    /**
     * Starts with every bit set, so hasPendingBindings() reports pending work until executeBindings() first runs.
     */
    private long mDirtyFlags = -1L;

    // view ids mapped to their index in the bindings array
    static {
        // Index 0 is left for the root view, so the ids take slots 1 to 3 of the four passed to
        // mapBindings.
        sViewsWithIds.put(R.id.rcv_fragment_sticker_frame_pager, 1);
        sViewsWithIds.put(R.id.rlt_fragment_sticker_no_data, 2);
        sViewsWithIds.put(R.id.lav_fragment_sticker_frame_no_data, 3);
    }

    public StickerFrameBinding(DataBindingComponent bindingComponent, View root) {
        // The trailing 0 is the number of observable local fields, which is why onFieldChange
        // never has work to do.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.frameNoDataAnimation = (LottieAnimationView) bindings[3];
        this.rootView = (RelativeLayout) bindings[0];
        // Clears the root's tag before setRootTag tags it for this binding.
        this.rootView.setTag(null);
        this.framePager = (RecyclerView) bindings[1];
        this.noDataLayout = (RelativeLayout) bindings[2];
        setRootTag(root);
        // Leaves flag bit 1 set, so the first rebind runs executeBindings.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the binding dirty again and then calls requestRebind().
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // The flags are read and cleared under the lock; with no variables or expressions, nothing
        // else is applied.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is rejected with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
