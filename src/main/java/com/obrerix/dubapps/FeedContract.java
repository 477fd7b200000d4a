/*
 * Defines the feed database's two tables and a ContentProvider that maps content URIs onto SQLite
 * queries. A URI's first path segment names the table, and an optional second segment names a row
 * id that replaces any selection given. Inserts, updates and deletes notify observers of the whole
 * table URI, which lets lists of channels or items reload.
 */
package com.obrerix.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The stored RSS feeds: a row per feed (channel) and a row per item of a feed, served by the
 * provider below over SQLite.
 */
public class FeedContract {

    public static final String AUTHORITY = "com.obrerix.dubapps.feeds";

    public static class ChannelsTable {
        public static final String NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    public static class ItemsTable {
        public static final String NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    /**
     * content://…/channels and …/items, each also with /id. Inserting a channel whose link is
     * stored already gives that channel's row. Every change is told to the observers of the table.
     */
    public static class Provider extends ContentProvider {
        /**
         * Created in onCreate; the database file and its tables are created by the helper the
         * first time a readable or writable database is requested.
         */
        private SQLiteOpenHelper database;

        @Override
        public boolean onCreate() {
            database = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The UNIQUE link on channels and the UNIQUE (channel_id, link) pair on items
                    // are what insert relies on to skip duplicates.
                    db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                    db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT,"
                            + " summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT,"
                            + " _data TEXT, thumb TEXT, UNIQUE (channel_id, link))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        /** A URI that names a row selects that row, else the selection given does. */
        private static String where(Uri uri, String selection) {
            // For ".../items/5" the selection becomes "_id=?" with argument "5", and any selection
            // the caller passed is ignored.
            return uri.getPathSegments().size() > 1 ? "_id=?" : selection;
        }

        private static String[] whereArgs(Uri uri, String[] selectionArgs) {
            return uri.getPathSegments().size() > 1 ? new String[]{uri.getLastPathSegment()} : selectionArgs;
        }

        private void changed(Uri uri) {
            Context context = getContext();
            context.getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + table(uri)), null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no sort order given, rows come back in _id order, that is, in insertion order.
            return database.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                    whereArgs(uri, selectionArgs), null, null, sortOrder == null ? "_id" : sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            SQLiteDatabase db = database.getWritableDatabase();
            if (ChannelsTable.NAME.equals(table(uri))) {
                // Looks up the channel by link first, so re-adding a known feed returns its
                // existing row URI and sends no change notification.
                try (Cursor known = db.query(ChannelsTable.NAME, new String[]{"_id"}, "link=?",
                        new String[]{values.getAsString("link")}, null, null, null)) {
                    if (known.moveToFirst())
                        return ContentUris.withAppendedId(uri, known.getLong(0));
                }
            }
            // CONFLICT_IGNORE makes a duplicate item, one with the same channel_id and link,
            // return -1 without an error, so insert gives null and notifies nobody.
            long id = db.insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (id < 0)
                return null;
            changed(uri);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            int count = database.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
            // Observers are notified even when no row matched and count is 0.
            changed(uri);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int count = database.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
            changed(uri);
            return count;
        }

        @Override
        public String getType(Uri uri) {
            // For ".../channels/3" this gives
            // "vnd.android.cursor.item/vnd.com.obrerix.dubapps.feeds.channels", and for
            // ".../channels" the same with "dir".
            return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir") + "/vnd." + AUTHORITY + "." + table(uri);
        }
    }
}
