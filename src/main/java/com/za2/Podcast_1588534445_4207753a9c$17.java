/*
 * Fallback that shows track info for one item using only the item's own title and description. It
 * closes dialog 3, clears the pending request and refreshes the adapter, then blanks artist,
 * album, year and Shoutcast text. After that it redraws the view, marks track info as showing and
 * opens dialog 2.
 */
package com.za2;

final class Podcast_1588534445_4207753a9c$17 implements Runnable {

    final Podcast_1588534445_4207753a9c outer;
    final AudioItem item;

    Podcast_1588534445_4207753a9c$17(Podcast_1588534445_4207753a9c owner, AudioItem audioItem) {
        super();
        outer = owner;
        item = audioItem;
    }
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.refreshAdapter();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

}
