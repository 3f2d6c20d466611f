package com.za2;

final class Audioplayer$18 implements
    java.lang.Runnable
{
    final Audioplayer this$0;

    final com.za2.AudioItem item;

    Audioplayer$18(
        Audioplayer player,
        com.za2.AudioItem item)
    {
        this.this$0 = player;
        this.item = item;
    }

    /**
     * Fills the same fields as a null result in Audioplayer$17: title and path from the item, the
     * rest empty, then dialog 2 is shown.
     */
    @Override public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
