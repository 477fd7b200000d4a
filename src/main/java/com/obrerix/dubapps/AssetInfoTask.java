package com.obrerix.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /** For a listener that shows no tags: it gets StreamMetadata.empty() once they are read. */
    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this(withoutTags(listener));
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return LocalTrackInfoTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
