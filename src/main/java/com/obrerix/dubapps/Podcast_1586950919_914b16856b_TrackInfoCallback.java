/*
 * Receives the loaded metadata for one audio item, copies it into the shared track-info fields of
 * the outer object, then swaps its dialogs. The outer object and item are fixed at construction,
 * and every call mutates only the outer object's state.
 */
package com.obrerix.dubapps;

final class Podcast_1586950919_914b16856b_TrackInfoCallback implements MetadataCallback {
    final Podcast_1586950919_914b16856b outer;
    final AudioItem item;

    Podcast_1586950919_914b16856b_TrackInfoCallback(Podcast_1586950919_914b16856b outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    /**
     * Blank strings replace missing metadata so no field keeps the previous track's values.
     * trackInfoShoutcast is always cleared.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        // Clearing the task reference records that no metadata load is still pending.
        this.outer.trackInfoTask = null;
        // Title and description always come from the item, so they are filled even when trackInfo
        // is null.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Each new track's dialog starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
