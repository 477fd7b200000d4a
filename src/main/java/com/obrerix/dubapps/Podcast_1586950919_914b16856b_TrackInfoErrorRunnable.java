/*
 * Builds the track info dialog from the audio item alone, for the case where no metadata result is
 * available. It dismisses dialog 3 and clears the pending task and item on outer. Then it fills
 * title and description from the item, blanks the remaining fields, shows dialog 2 and logs an
 * analytics event.
 */
package com.obrerix.dubapps;

final class Podcast_1586950919_914b16856b_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1586950919_914b16856b outer;
    final AudioItem item;

    Podcast_1586950919_914b16856b_TrackInfoErrorRunnable(Podcast_1586950919_914b16856b outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    /**
     * Same fields as the metadata result but with no metadata: only title and description come
     * from the item, everything else is blank. Unlike the metadata path, the item is cleared before
     * the fields are filled.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset goes back to the top so the dialog does not open where an earlier
        // track's info was scrolled.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // All fields and the showingTrackInfo flag are set before showDialog, so dialog 2 opens
        // with this item's values in place.
        this.outer.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
