/*
 * RecyclerView adapter that shows each StickerItem's drawable in a caller-chosen item layout. It
 * keeps one selected position, which it paints with the red_main colour only while highlighting is
 * switched on. Clicks report the item and its current position to the listener, while the
 * selection itself is changed only through setSelectedPosition.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.List;

/**
 * Lists overlay items (their drawables) in the given item layout; the selected one is highlighted.
 */
public class OverlayAdapter extends RecyclerView.Adapter<OverlayAdapter.Holder> {
    private final List<StickerItem> items;
    private final int layoutId;
    private final int highlightColor;
    private OnItemClickListener listener;
    private boolean highlightSelected;
    /**
     * -1 means nothing is selected, and no position ever matches it.
     */
    private int selectedPosition = -1;

    public OverlayAdapter(List<StickerItem> items, Context context, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
        // Resolved once here, so every highlighted item uses the same colour value.
        highlightColor = ContextCompat.getColor(context, R.color.red_main);
    }

    /** Only single selection is offered: one item is selected at a time. */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setHighlightSelected(boolean highlightSelected) {
        // Off by default, so a selection can be stored without showing until highlighting is
        // switched on.
        this.highlightSelected = highlightSelected;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // Changing the selection does not call the click listener; the whole list is redrawn to
        // move the highlight.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The caller's layout must contain an img_overlay_item ImageView, which Holder looks up.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.image.setImageResource(items.get(position).resId);
        // Both conditions must hold; for example, position 3 with selectedPosition 3 stays
        // transparent while highlighting is off.
        boolean highlighted = highlightSelected && position == selectedPosition;
        // Non-highlighted items are set to transparent explicitly, because recycled views would
        // otherwise keep an old highlight.
        holder.itemView.setBackgroundColor(highlighted ? highlightColor : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    // The item is looked up again at click time, so it matches the current
                    // position rather than the one at bind time.
                    listener.onItemClick(items.get(pos), pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.img_overlay_item);
        }
    }
}
