package com.za2;

final class Audioplayer$18 implements
    Runnable
{
    final Podcast_1588534445_4207753a9c outer;

    final AudioItem item;

    Audioplayer$18(
        Podcast_1588534445_4207753a9c player,
        AudioItem item)
    {
        this.outer = player;
        this.item = item;
    }

    /**
     * Fills the same fields as a null result in Audioplayer$17: title and description from the item, the
     * rest empty, then dialog 2 is shown.
     */
    @Override public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoRequest();
        this.outer.refreshAdapter();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
