package com.za2;

final class Audioplayer$17 implements
    com.za2.TrackInfoCallback
{
    final Audioplayer this$0;

    final com.za2.AudioItem item;

    Audioplayer$17(
        Audioplayer player,
        com.za2.AudioItem item)
    {
        this.this$0 = player;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2 once the fields are filled. Null info leaves artist,
     * album and year as empty strings, never null. The comment is always cleared.
     */
    @Override public final void onTrackInfo(com.za2.TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.trackTitle = this.item.title;
        if (info != null)
        {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        }
        else
        {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoReady = true;
        this.this$0.resetTrackInfo();
        this.this$0.showDialog(2);
    }
}
