/*
 * Stand-in for the support library's CursorLoader: queries a content
 * URI off the main thread, delivers the cursor on it, and queries again when the content changes.
 */
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CursorLoader extends Loader<Cursor> {

    private static final ExecutorService queries = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final ContentObserver observer = new ContentObserver(mainThread) {
        @Override
        public void onChange(boolean selfChange) {
            onStartLoading();
        }
    };
    private Cursor cursor;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    protected void onStartLoading() {
        context.getContentResolver().unregisterContentObserver(observer);
        context.getContentResolver().registerContentObserver(uri, true, observer);
        queries.execute(new Runnable() {
            @Override
            public void run() {
                // No sort order is passed; the support CursorLoader takes one in its constructor.
                final Cursor result = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (result != null)
                    result.getCount();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        Cursor old = cursor;
                        cursor = result;
                        deliverResult(result);
                        if (old != null && old != result)
                            old.close();
                    }
                });
            }
        });
    }

    @Override
    public void reset() {
        super.reset();
        context.getContentResolver().unregisterContentObserver(observer);
        if (cursor != null)
            cursor.close();
        cursor = null;
    }
}
