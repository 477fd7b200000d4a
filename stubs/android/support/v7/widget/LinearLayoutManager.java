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
}
