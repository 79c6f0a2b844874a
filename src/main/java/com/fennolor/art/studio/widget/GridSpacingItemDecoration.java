package com.fennolor.art.studio.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
    }
}
