/* Stand-in for the support library's Loader: loads data for a screen and hands it over on the main thread. */
package android.support.v4.content;

public abstract class Loader<D> {

    /** Told each result the loader delivers. */
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    /** The loader's id. */
    private int id;

    private OnLoadCompleteListener<D> listener;

    public int getId() {
        return id;
    }

    /** Every result then goes to the listener, on the main thread. */
    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        // A second registration replaces the first, where the support Loader throws
        // IllegalStateException.
        this.id = id;
        this.listener = listener;
    }

    public void startLoading() {
        onStartLoading();
    }

    protected abstract void onStartLoading();

    /** Stops delivering results and frees what the loader holds. */
    public void reset() {
        listener = null;
    }

    protected void deliverResult(D data) {
        if (listener != null)
            listener.onLoadComplete(this, data);
    }
}
