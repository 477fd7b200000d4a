package com.obrerix.dubapps;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * A screen that lists the rows of a cursor (title, summary and date of feed items). A tap on a row,
 * or on its share button, goes to the screen's ItemActions listeners with the cursor on the row.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    private final RowAdapter adapter = new RowAdapter();

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list_main);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Shows the rows of the cursor; null shows none. */
    protected void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private final class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_list_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder row, int position) {
            cursor.moveToPosition(position);
            row.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            row.summary.setText(summary == null ? "" : Html.fromHtml(summary, Html.FROM_HTML_MODE_COMPACT).toString().trim());
            Date date = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
            row.date.setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title, summary, date;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            summary = (TextView) row.findViewById(R.id.row_description);
            date = (TextView) row.findViewById(R.id.row_detail);
            row.setOnClickListener(this);
            row.findViewById(R.id.row_share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.cursor;
            int position = getAdapterPosition();
            if (cursor == null || !cursor.moveToPosition(position))
                return;
            Object screen = AndromoRecyclerActivity.this;
            if (view.getId() == R.id.row_share && screen instanceof ItemActions.OnItemShareListener)
                ((ItemActions.OnItemShareListener) screen).onItemShare(cursor, position);
            else if (view.getId() != R.id.row_share && screen instanceof ItemActions.OnItemClickListener)
                ((ItemActions.OnItemClickListener) screen).onItemClick(cursor, position);
        }
    }
}
