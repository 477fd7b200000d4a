/*
 * Keeps up to 32 decoded asset images in one shared LRU cache. load() answers hits directly and,
 * on a miss, hands the work to an ImageLoadTask. That task's background thread calls decode(),
 * which reads the asset and puts the result in the cache.
 */
package com.obrerix.dubapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The process-wide cache of decoded asset images.
 */
public class ImageCache {

    private static ImageCache instance;

    private final Context context;
    /**
     * LruCache without a sizeOf override counts entries, so this holds 32 images and drops the
     * least recently used one beyond that.
     */
    private final LruCache<String, BitmapDrawable> images = new LruCache<>(32);

    private ImageCache(Context context) {
        // Holding the application context keeps this process-long singleton from tying a screen in
        // memory.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot each create an instance; only the first caller's context
     * is ever used.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null)
            instance = new ImageCache(context);
        return instance;
    }

    /**
     * Returns the cached image of the asset, or null after starting the task that decodes it.
     */
    public BitmapDrawable load(String assetPath, ImageLoadTask task) {
        BitmapDrawable image = images.get(assetPath);
        if (image == null)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        return image;
    }

    /** Decodes the asset and keeps it; null when it cannot be read. */
    BitmapDrawable decode(String assetPath) {
        // Runs on the task's background thread; try-with-resources closes the asset stream on
        // every path.
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it cannot decode, and nothing is cached then.
            if (bitmap == null)
                return null;
            BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
            images.put(assetPath, image);
            return image;
        } catch (IOException e) {
            return null;
        }
    }
}
