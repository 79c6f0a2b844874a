/*
 * Fills a two-row horizontal grid with stickers from two sources: resource ids in a typed array
 * and image files found under the app's files directory. load rebuilds the shared items list from
 * scratch on each call, taking either the full set or one pack chosen by packPath. It then
 * refreshes the adapter and switches to the empty view with its animation when nothing was found.
 * refreshStickers and openStickerPack only set packPath and reload, so they show nothing until the
 * view exists. Taps cast the host activity to StickerListener, so the host must implement it.
 */
package com.fennolor.art.studio.gallery;

import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cas.royal.bridal.suit.editor.R;
import com.fennolor.art.studio.sticker.StickerFrameBinding;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sticker panel: the built-in stickers and the downloaded packs' images (the app's "s"
 * folder), or one pack; the no-data view when there are none. A tap hands the sticker to the
 * activity's StickerListener.
 */
public class StickerShopFragment extends Fragment {
    private final List<StickerItem> items = new ArrayList<>();
    private StickerFrameBinding binding;
    private String packPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_shop, container, false);
        ViewGroup frame = (ViewGroup) view.findViewById(R.id.fml_sticker_frame_container);
        View frameView = inflater.inflate(R.layout.fragment_sticker_frame, frame, false);
        frame.addView(frameView);
        binding = new StickerFrameBinding(null, frameView);
        // With a horizontal orientation, the span count of 2 means two rows scrolled sideways.
        binding.framePager.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false));
        binding.framePager.setAdapter(new Adapter());
        load();
        return view;
    }

    /** Lists the built-in stickers and every downloaded one again. */
    public void refreshStickers() {
        packPath = null;
        load();
    }

    /** Shows one pack's stickers: a folder path, or a pack name in the sticker folder. */
    public void openStickerPack(String path) {
        packPath = path;
        load();
    }

    private void load() {
        // Skips loading before onCreateView; onCreateView calls load itself, so the latest
        // packPath is still used then.
        if (binding == null) {
            return;
        }
        items.clear();
        // The slashes around the name do not matter, since File joins this to filesDir/s.
        File root = new File(getActivity().getFilesDir(), "/s/");
        if (packPath == null) {
            TypedArray builtIn = getResources().obtainTypedArray(R.array.builtin_stickers);
            for (int i = 0; i < builtIn.length(); i++) {
                // Built-in stickers are type 0, with a resource id and no path.
                items.add(new StickerItem(0, builtIn.getResourceId(i, 0), null));
            }
            // Returns the typed array to the system; it must not be read after this.
            builtIn.recycle();
            // Every entry in the folder is tried as a pack; listFiles returns null when the folder
            // is missing, which leaves only the built-ins.
            File[] packs = root.listFiles();
            if (packs != null) {
                // Sorted because listFiles gives no fixed order, so packs keep the same order on
                // every load.
                Arrays.sort(packs);
                for (File pack : packs) {
                    addPack(pack);
                }
            }
        } else {
            // A relative name resolves under the sticker folder, e.g. "hearts" becomes
            // filesDir/s/hearts.
            addPack(new File(packPath).isAbsolute() ? new File(packPath) : new File(root, packPath));
        }
        // Notified after every rebuild because items is cleared and refilled in place.
        binding.framePager.getAdapter().notifyDataSetChanged();
        boolean empty = items.isEmpty();
        binding.framePager.setVisibility(empty ? View.GONE : View.VISIBLE);
        binding.noDataLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            binding.frameNoDataAnimation.playAnimation();
        }
    }

    /** Adds the pack folder's image files (anything that decodes). */
    private void addPack(File pack) {
        // listFiles returns null for a plain file, so loose files in the sticker folder add
        // nothing.
        File[] files = pack.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, so checking each file costs no pixel memory.
        bounds.inJustDecodeBounds = true;
        for (File file : files) {
            // Reset before each file, so a width left over from the previous file cannot count for
            // this one.
            bounds.outWidth = 0;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            // A positive width means the file decoded as an image; everything else is skipped.
            if (bounds.outWidth > 0) {
                items.add(new StickerItem(2, 0, file.getPath()));
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sticker, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final StickerItem item = items.get(position);
            ImageView image = holder.itemView.findViewById(R.id.img_sticker_item);
            // Type 0 loads from resources; every other type is read as a file path.
            if (item.getType() == 0) {
                image.setImageResource(item.resId);
            } else {
                image.setImageBitmap(BitmapFactory.decodeFile(item.path));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((StickerListener) getActivity()).onStickerSelected(item, item.getType());
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
