package com.za2;

final class Audioplayer$18 implements
    java.lang.Runnable
{
    final Podcast_1588534445_4207753a9c this$0;

    final com.za2.AudioItem item;

    Audioplayer$18(
        Podcast_1588534445_4207753a9c player,
        com.za2.AudioItem item)
    {
        this.this$0 = player;
        this.item = item;
    }

    /**
     * Fills the same fields as a null result in Audioplayer$17: title and description from the item, the
     * rest empty, then dialog 2 is shown.
     */
    @Override public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.refreshTrackInfoView();
        this.this$0.refreshAdapter();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
