/*
 * Track-info callback for one audio item. It closes dialog 3, clears the pending request, fills
 * the owner's track-info fields from the item and the lookup result, redraws the track-info view,
 * refreshes the list adapter and then opens dialog 2.
 */
package com.za2;

final class Podcast_1588534445_4207753a9c$16 implements TrackInfoCallback {

    final Podcast_1588534445_4207753a9c outer;
    final AudioItem item;
 
    Podcast_1588534445_4207753a9c$16(Podcast_1588534445_4207753a9c owner, AudioItem audioItem) {
        super();
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // With no result, artist, album and year are blanked, but title and description still come
        // from the item, so dialog 2 still has content.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
        }
        // The Shoutcast field is cleared on every path, so text from an earlier stream does not
        // carry over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;

        outer.refreshAdapter();

        // The dialog opens last, after the fields and view are already updated.
        outer.showDialog(2);
    }

}
