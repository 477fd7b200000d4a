/* Stand-in for the support library's LoaderManager: runs a screen's loaders and tells the screen their results. */
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final Map<Integer, Loader<?>> loaders = new LinkedHashMap<>();
    private final Map<Integer, LoaderCallbacks<?>> callbacks = new LinkedHashMap<>();

    /** Starts the loader with that id, made by the callbacks, unless it runs already. */
    public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> owner) {
        @SuppressWarnings("unchecked")
        Loader<D> loader = (Loader<D>) loaders.get(id);
        // An existing loader is returned as it is: the new callbacks are not stored and no earlier
        // data is redelivered. The support library, by contrast, calls onLoadFinished at once when
        // data exists.
        if (loader == null) {
            loader = owner.onCreateLoader(id, args);
            loaders.put(id, loader);
            callbacks.put(id, owner);
            loader.registerListener(id, new Loader.OnLoadCompleteListener<D>() {
                @Override
                public void onLoadComplete(Loader<D> done, D data) {
                    owner.onLoadFinished(done, data);
                }
            });
            loader.startLoading();
        }
        return loader;
    }

    /** The screen is gone: each loader is reset and its callbacks told. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void destroy() {
        for (Map.Entry<Integer, Loader<?>> entry : loaders.entrySet()) {
            entry.getValue().reset();
            ((LoaderCallbacks) callbacks.get(entry.getKey())).onLoaderReset(entry.getValue());
        }
        loaders.clear();
        callbacks.clear();
    }
}
