package com.fennolor.art.studio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists effect thumbnails; a tap selects the item and reports it.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {
    public int lastFreeIndex;
    private final int[] thumbIds;
    private final ItemScrollListener scrollListener;
    private ItemSelectListener selectListener;
    private int selectedIndex;

    public EffectAdapter(int[] thumbIds, ItemScrollListener scrollListener, int colorRes, int selectedColorRes,
                         int animDuration, int thumbSize) {
        this.thumbIds = thumbIds;
        this.scrollListener = scrollListener;
    }

    public void setSelectListener(ItemSelectListener listener) {
        selectListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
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
        Holder(View view) {
            super(view);
        }
    }
}
