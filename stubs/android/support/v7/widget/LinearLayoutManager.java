/* Stand-in for the support library's LinearLayoutManager: a vertical list. */
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    AbsListView createList(Context context) {
        return new ListView(context);
    }

    public void scrollToPosition(int position) {
        if (list != null)
            list.setSelection(position);
    }

    /** The first row shown whole, or RecyclerView.NO_POSITION for none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null || list.getChildCount() == 0)
            return RecyclerView.NO_POSITION;
        int first = list.getFirstVisiblePosition();
        // A lone clipped row still counts here; the support class gives NO_POSITION.
        return list.getChildAt(0).getTop() < 0 && list.getChildCount() > 1 ? first + 1 : first;
    }
}
