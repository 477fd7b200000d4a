/*
 * Gives every grid cell the same margin on all four sides, so neighbouring cells sit one full
 * spacing apart.
 */
package com.obrerix.dubapps;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a gap of the given dp between the cells of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // This is half the spacing in pixels, per side: 8 dp at density 2.0 gives round(8*2/2) = 8
        // px, so two adjacent cells are 16 px apart while cells at the outer edge get only the
        // half.
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
