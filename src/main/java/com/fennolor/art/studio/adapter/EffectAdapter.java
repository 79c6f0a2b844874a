/*
 * RecyclerView adapter of square effect thumbnails backed by a fixed array of drawable ids. It
 * highlights the selected index and fades locked entries. Whether an entry is locked depends on
 * the static Effects.effectsUnlocked flag and on this adapter's lastFreeIndex. Clicks update the
 * selection only for unlocked entries, and every click, locked or not, is passed on to the scroll
 * listener.
 */
package com.fennolor.art.studio.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.effect.Effects;

/**
 * Lists effect thumbnails. A tap on a free item selects it (ItemSelectListener) and then reports it
 * (ItemScrollListener); a locked item, past lastFreeIndex while effects are locked, is shown faded,
 * is not selected and is only reported, so the listener can prompt for the purchase.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {
    /**
     * Public and mutable, so the owner can move the free/locked boundary; call setSelectedIndex or
     * notifyDataSetChanged afterwards so the items are redrawn.
     */
    public int lastFreeIndex = Effects.LAST_FREE_INDEX;
    private final int[] thumbIds;
    private final ItemScrollListener scrollListener;
    private final int colorRes;
    private final int selectedColorRes;
    private final int thumbSize;
    private ItemSelectListener selectListener;
    /**
     * Starts at 0, so the first thumbnail is highlighted before any tap.
     */
    private int selectedIndex;

    /** animDuration is taken for the callers' sake; the list does not animate. */
    public EffectAdapter(int[] thumbIds, ItemScrollListener scrollListener, int colorRes, int selectedColorRes,
                         int animDuration, int thumbSize) {
        this.thumbIds = thumbIds;
        this.scrollListener = scrollListener;
        this.colorRes = colorRes;
        this.selectedColorRes = selectedColorRes;
        this.thumbSize = thumbSize;
    }

    public void setSelectListener(ItemSelectListener listener) {
        selectListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Rebinds every item, so the old highlight is cleared and the new one drawn in the same
        // pass.
        notifyDataSetChanged();
    }

    private boolean isLocked(int index) {
        // For example, with lastFreeIndex 5, index 6 and beyond are locked until
        // Effects.effectsUnlocked becomes true; index 5 itself stays free.
        return !Effects.effectsUnlocked && index > lastFreeIndex;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect, parent, false);
        // Fixed params of thumbSize in both directions make every cell square, whatever size the
        // layout file declares.
        view.setLayoutParams(new RecyclerView.LayoutParams(thumbSize, thumbSize));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.image.setImageResource(thumbIds[position]);
        holder.image.setAlpha(isLocked(position) ? 0.4f : 1f);
        // colorRes and selectedColorRes are colour resource ids, and they are resolved through
        // ContextCompat just below.
        int color = position == selectedIndex ? selectedColorRes : colorRes;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, because the bound position may be stale; NO_POSITION means
                // the item is being removed, so the click is ignored.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                if (!isLocked(index)) {
                    // The selection is updated before the listener runs, so getSelectedIndex
                    // already returns the new index inside onItemSelected.
                    setSelectedIndex(index);
                    if (selectListener != null) {
                        selectListener.onItemSelected(index);
                    }
                }
                // Also reached for locked items, which have not changed the selection.
                scrollListener.onItemScrolled(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return thumbIds.length;
    }

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    public interface ItemScrollListener {
        void onItemScrolled(int index);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.img_effect_thumb);
        }
    }
}
