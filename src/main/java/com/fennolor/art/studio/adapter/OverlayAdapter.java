package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.art.studio.sticker.StickerItem;

import java.util.List;

/**
 * Lists overlay items with one item highlighted.
 */
public class OverlayAdapter extends RecyclerView.Adapter<OverlayAdapter.Holder> {
    private final List<StickerItem> items;
    private OnItemClickListener listener;
    private int selectedPosition = -1;

    public OverlayAdapter(List<StickerItem> items, Context context, int layoutId) {
        this.items = items;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setHighlightSelected(boolean highlightSelected) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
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
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
