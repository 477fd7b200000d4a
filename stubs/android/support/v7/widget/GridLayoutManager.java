/* Stand-in for the support library's GridLayoutManager: a grid of spanCount columns. */
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Backed by a framework GridView, unlike the support RecyclerView layout manager.
 */
public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    @Override
    AbsListView createList(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(spanCount);
        return grid;
    }
}
