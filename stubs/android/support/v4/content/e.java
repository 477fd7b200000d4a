/* Stand-in for the support library's Loader under its short name (e): loads data for a screen and hands it over on the main thread. */
package android.support.v4.content;

public abstract class e<D> {

    /** Told each result the loader delivers. */
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(e<D> loader, D data);
    }

    /** The loader's id. */
    public int n;

    private OnLoadCompleteListener<D> listener;

    /** Starts loading; every result then goes to the listener, on the main thread. */
    public void startLoading(OnLoadCompleteListener<D> listener) {
        this.listener = listener;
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
