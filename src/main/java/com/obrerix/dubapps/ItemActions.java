/*
 * Two callback types for a feed-list row, each given the cursor positioned on that row and its
 * position.
 */
package com.obrerix.dubapps;

import android.database.Cursor;

/**
 * What can be done with a row of a feed list: open it or share it. The cursor stands on the row.
 */
public class ItemActions {

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
