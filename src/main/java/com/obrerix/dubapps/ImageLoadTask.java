/*
 * Runs ImageCache.decode off the main thread. Back on the main thread, it puts the result in the
 * view only if the view still exists and its tag still names this path.
 */
package com.obrerix.dubapps;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes one asset image into the cache, then shows it in the view if the view still waits for
 * that file (its tag holds the path).
 */
public class ImageLoadTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {

    /**
     * Weak, so a pending task does not keep a closed screen's view alive.
     */
    private final WeakReference<ImageView> imageView;
    private final String assetPath;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = new WeakReference<>(imageView);
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageCache... cache) {
        return cache[0].decode(assetPath);
    }

    @Override
    protected void onPostExecute(BitmapDrawable image) {
        ImageView view = imageView.get();
        if (image != null && view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(image);
            // Clearing the tag marks the view as served, so another task for the same path no
            // longer matches.
            view.setTag(null);
        }
    }
}
