/*
 * Stand-in for the support library's RecyclerView: a plain list (or grid, with GridLayoutManager)
 * on the framework's ListView/GridView, that creates and binds each item through the adapter.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private LayoutManager layoutManager;
    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored; the support view uses it to skip relayout.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        attach();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("rawtypes")
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        attach();
    }

    /** Puts the layout manager's list in this view, fed by the adapter. */
    private void attach() {
        removeAllViews();
        if (layoutManager == null || adapter == null)
            return;
        layoutManager.list = layoutManager.createList(getContext());
        layoutManager.list.setAdapter(new Bridge());
        addView(layoutManager.list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adapter.observer = (BaseAdapter) layoutManager.list.getAdapter();
    }

    private final class Bridge extends BaseAdapter {
        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = adapter.onCreateViewHolder(RecyclerView.this, 0);
                for (ItemDecoration decoration : decorations) {
                    Rect offsets = new Rect();
                    decoration.getItemOffsets(offsets, holder.itemView, RecyclerView.this);
                    // Set once per new row, each decoration's offsets replace the last one's
                    // padding; the support view sums them all on every layout.
                    holder.itemView.setPadding(offsets.left, offsets.top, offsets.right, offsets.bottom);
                }
                // The support view keeps the holder in its layout params, so an app tag on
                // itemView here would replace it.
                holder.itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private BaseAdapter observer;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void notifyDataSetChanged() {
            if (observer != null)
                observer.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        AbsListView list;

        abstract AbsListView createList(Context context);
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        }
    }
}
