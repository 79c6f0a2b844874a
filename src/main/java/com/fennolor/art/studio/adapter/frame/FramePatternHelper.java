/*
 * Builds an ordered frame list from the built-in frame_items array followed by image files found
 * in the pack folders under files/f, plus a colour row from frame_colors, and serves both through
 * ItemAdapter. Selecting a frame decodes it at full size into frameBitmap, which this helper owns,
 * and the listener then gets a tinted copy. The selected frame and colour indexes are shared by
 * both rows and by the three select methods. setup must run before the colour row has items; until
 * then the frame list is empty too.
 */
package com.fennolor.art.studio.adapter.frame;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cas.royal.bridal.suit.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fills the frame list (the built-in frames, then the downloaded ones under files/f/&lt;pack&gt;/)
 * and the colour row, loads the frame that is tapped and reports it, tinted by the chosen colour.
 */
public class FramePatternHelper {
    /**
     * The frame list adapter, created in the constructor; the colour row's adapter is created in
     * setup.
     */
    public RecyclerView.Adapter adapter;
    /**
     * Holds the untinted decode of the selected frame, which is reused while only the colour
     * changes and recycled when another frame replaces it.
     */
    public Bitmap frameBitmap;
    private final Context context;
    private final FrameListener listener;
    private final LinearLayout patternContainer;
    private final LinearLayout colorContainer;
    private final RecyclerView colorRecycler;
    // A built-in frame's resource id (Integer) or a downloaded frame's File.
    private final List<Object> frames = new ArrayList<>();
    /**
     * Empty until setup, which also keeps the tint step from running.
     */
    private int[] colors = new int[0];
    private int colorUnselected;
    private int colorSelected;
    /**
     * -1 means no frame has been selected yet.
     */
    private int selectedFrame = -1;
    private int selectedColor;

    public FramePatternHelper(Context context, FrameListener listener, LinearLayout patternContainer,
                              LinearLayout colorContainer, RecyclerView colorRecycler, int colorUnselected,
                              int colorSelected) {
        this.context = context;
        this.listener = listener;
        this.patternContainer = patternContainer;
        this.colorContainer = colorContainer;
        this.colorRecycler = colorRecycler;
        this.colorUnselected = colorUnselected;
        this.colorSelected = colorSelected;
        // At construction the frame list is still empty, so this adapter shows nothing until setup
        // fills frames.
        adapter = new ItemAdapter(false);
    }

    public void setup(Context context, int colorUnselected, int colorSelected) {
        this.colorUnselected = colorUnselected;
        this.colorSelected = colorSelected;
        // Cleared first, so calling setup again rebuilds the list rather than appending
        // duplicates.
        frames.clear();
        TypedArray builtIn = context.getResources().obtainTypedArray(R.array.frame_items);
        for (int i = 0; i < builtIn.length(); i++) {
            frames.add(builtIn.getResourceId(i, 0));
        }
        // The TypedArray is recycled only after every resource id has been copied out.
        builtIn.recycle();
        // Each pack folder holds its unpacked frames; the pack previews sit in f/ itself.
        File[] packs = new File(context.getFilesDir(), "f").listFiles();
        if (packs != null) {
            // Sorting by path gives a stable order, so a given index points to the same frame on
            // each run.
            Arrays.sort(packs);
            for (File pack : packs) {
                // Only folders count as packs, which skips the preview files lying directly in f.
                if (pack.isDirectory()) {
                    addImages(pack, frames);
                }
            }
        }
        colors = context.getResources().getIntArray(R.array.frame_colors);
        // A fresh colour adapter is set on each setup, and its item count now equals the number of
        // frame_colors.
        colorRecycler.setAdapter(new ItemAdapter(true));
        adapter.notifyDataSetChanged();
    }

    /** A built-in frame by index when path is empty, else the index-th frame of a pack folder. */
    public void selectPackFrame(String path, int index) {
        if (path == null || path.isEmpty()) {
            // In this case the index counts from the start of the whole list, where the built-in
            // frames come first, and the colour is reset to 0.
            selectFrameAt(index, 0);
            return;
        }
        List<Object> packFrames = new ArrayList<>();
        // A relative path is resolved under files/f, so for example roses becomes files/f/roses.
        addImages(toFile(path), packFrames);
        // An index outside the pack's images is ignored without telling the listener.
        if (index >= 0 && index < packFrames.size()) {
            // Delegating reuses the existing list entry when the file is already listed, or
            // appends it otherwise.
            selectDownloadedFrame(((File) packFrames.get(index)).getPath());
        }
    }

    /** A downloaded frame file, or the first frame of a pack folder. */
    public void selectDownloadedFrame(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = toFile(path);
        // For a folder, the first image in sorted, depth-first order is used.
        if (file.isDirectory()) {
            List<Object> packFrames = new ArrayList<>();
            addImages(file, packFrames);
            if (packFrames.isEmpty()) {
                return;
            }
            file = (File) packFrames.get(0);
        }
        // File.equals compares pathnames, so a match needs the same spelling as the entries built
        // from getFilesDir in setup.
        int index = frames.indexOf(file);
        if (index < 0) {
            // A file not yet listed, such as one downloaded after setup, is appended at the end
            // and announced to the adapter, so it appears without a full rebuild.
            frames.add(file);
            index = frames.size() - 1;
            adapter.notifyItemInserted(index);
        }
        selectFrameAt(index, 0);
    }

    /** Loads the frame at index (-1: no frame) tinted with the colour at colorIndex. */
    public void selectFrameAt(int index, int colorIndex) {
        // Out of range, including -1, reports no frame with a null bitmap and leaves selectedFrame
        // and frameBitmap untouched.
        if (index < 0 || index >= frames.size()) {
            listener.onFrameSelected(-1, null);
            return;
        }
        // Decodes only when the frame changes or nothing is loaded yet; a colour-only change
        // reuses frameBitmap.
        if (index != selectedFrame || frameBitmap == null) {
            Bitmap loaded = load(frames.get(index));
            if (loaded == null) {
                // If the decode fails, the previous frame and selection stay as they were and the
                // listener is not called.
                return;
            }
            if (frameBitmap != null) {
                // The old bitmap is recycled only after the new one has loaded, so a failed load
                // never leaves frameBitmap recycled.
                frameBitmap.recycle();
            }
            frameBitmap = loaded;
        }
        selectedFrame = index;
        // An out-of-range colour index falls back to 0; for example, 9 with five colours gives 0.
        selectedColor = colorIndex >= 0 && colorIndex < colors.length ? colorIndex : 0;
        // The listener gets a copy: the activity recycles the frames it replaces.
        Bitmap shown = frameBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // A transparent colour entry means the frame is left untinted; SRC_ATOP paints the colour
        // only over the frame's existing pixels and keeps their alpha.
        if (colors.length > 0 && colors[selectedColor] != Color.TRANSPARENT) {
            new Canvas(shown).drawColor(colors[selectedColor], PorterDuff.Mode.SRC_ATOP);
        }
        // Selecting a frame swaps the pattern panel for the colour panel.
        patternContainer.setVisibility(View.INVISIBLE);
        colorContainer.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        if (colorRecycler.getAdapter() != null) {
            colorRecycler.getAdapter().notifyDataSetChanged();
        }
        listener.onFrameSelected(index, shown);
    }

    private File toFile(String path) {
        File file = new File(path);
        // Absolute paths are used as they are; for example, roses/1.png becomes
        // files/f/roses/1.png.
        return file.isAbsolute() ? file : new File(context.getFilesDir(), "f/" + path);
    }

    /**
     * Appends image files under dir in sorted, depth-first order, so subfolders add their images
     * where they fall in the sort.
     */
    private static void addImages(File dir, List<Object> out) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and the method then adds
        // nothing.
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addImages(file, out);
            } else if (file.getName().toLowerCase(Locale.US).matches(".*\\.(png|jpe?g|webp)")) {
                out.add(file);
            }
        }
    }

    /**
     * Returns null when decoding fails, which selectFrameAt treats as no change.
     */
    private Bitmap load(Object frame) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With scaling off, a resource frame is decoded at its stored pixel size, regardless of
        // the density folder it comes from.
        options.inScaled = false;
        if (frame instanceof Integer) {
            return BitmapFactory.decodeResource(context.getResources(), (Integer) frame, options);
        }
        return BitmapFactory.decodeFile(((File) frame).getPath(), options);
    }

    /** The frame list (colorRow false) or the colour row. */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Fixed per instance; the frame list and the colour row each have their own instance,
         * sharing the helper's state.
         */
        private final boolean colorRow;

        ItemAdapter(boolean colorRow) {
            this.colorRow = colorRow;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    colorRow ? R.layout.item_frame_color : R.layout.item_frame_pattern, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setBackgroundColor(
                    position == (colorRow ? selectedColor : selectedFrame) ? colorSelected : colorUnselected);
            ImageView image = holder.itemView.findViewById(R.id.img_frame_item);
            Object frame = colorRow ? null : frames.get(position);
            if (colorRow) {
                image.setImageDrawable(new ColorDrawable(colors[position]));
            } else if (frame instanceof Integer) {
                image.setImageResource((Integer) frame);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Thumbnails of downloaded frames are decoded at a quarter of their width and
                // height, for example 2000x2000 to 500x500, and again on every bind.
                options.inSampleSize = 4;
                image.setImageBitmap(BitmapFactory.decodeFile(((File) frame).getPath(), options));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (colorRow) {
                        // A colour tap keeps the current frame; with no frame selected (-1) this
                        // only reports no frame.
                        selectFrameAt(selectedFrame, position);
                    } else {
                        // A frame tap always resets the colour to the first entry.
                        selectFrameAt(position, 0);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return colorRow ? colors.length : frames.size();
        }
    }

    /**
     * Only onFrameSelected is called in this class; index -1 comes with a null bitmap, and any
     * other index with a copy that the receiver owns.
     */
    public interface FrameListener {
        void onFrameSelected(int index, Bitmap frame);

        void onClosed();

        void onBitmapLoaded(Bitmap bitmap);
    }
}
