/*
 * RecyclerView adapter over a list of ImageItem records. Each bind decodes the item's file at the
 * gallery item height, rotates it by the item's orientation when that is not 0, and sets a click
 * handler that reports the current adapter position. The list is held as given, so the owner must
 * call the notify methods after changing it.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.model.ImageItem;
import com.fennolor.art.studio.util.image.ImageHelper;

import java.util.List;

/**
 * Lists saved images as thumbnails: each item's file decoded scaled down, turned by its orientation.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
    private final List<ImageItem> items;
    private final int thumbSize;
    private OnItemClickListener listener;

    public ImageAdapter(Context context, List<ImageItem> items) {
        this.items = items;
        // Read once from the gallery_item_height dimension in pixels and used as the decode size
        // for every thumbnail.
        this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_height);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ImageItem item = items.get(position);
        // The decode runs on the calling thread during every bind, so the images are decoded again
        // as views are recycled.
        Bitmap thumb = ImageHelper.decodeFile(item.path, thumbSize);
        // A failed decode leaves thumb null, which skips the rotation and clears the image view.
        if (thumb != null && item.orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(item.orientation);
            // A new rotated bitmap is built, with filtering on; at 90 or 270 degrees its width and
            // height are swapped relative to the decoded one.
            thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
        }
        holder.image.setImageBitmap(thumb);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current position, not the bound one; removed items report NO_POSITION
                // and are skipped.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.img_gallery_item);
        }
    }
}
