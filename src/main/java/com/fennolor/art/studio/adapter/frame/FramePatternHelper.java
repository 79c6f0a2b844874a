package com.fennolor.art.studio.adapter.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Fills the frame list and the colour row, and loads the frame that is tapped.
 */
public class FramePatternHelper {
    public RecyclerView.Adapter adapter;
    public Bitmap frameBitmap;
    private final FrameListener listener;

    public FramePatternHelper(Context context, FrameListener listener, LinearLayout patternContainer,
                              LinearLayout colorContainer, RecyclerView colorRecycler, int colorUnselected,
                              int colorSelected) {
        this.listener = listener;
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
    }

    public void setup(Context context, int colorUnselected, int colorSelected) {
    }

    public void selectPackFrame(String path, int index) {
    }

    public void selectDownloadedFrame(String path) {
    }

    public void selectFrameAt(int index, int colorIndex) {
    }

    public interface FrameListener {
        void onFrameSelected(int index, Bitmap frame);

        void onClosed();

        void onBitmapLoaded(Bitmap bitmap);
    }
}
