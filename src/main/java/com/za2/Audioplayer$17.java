package com.za2;

final class Audioplayer$17 implements
    com.za2.TrackInfoCallback
{
    final Podcast_1588534445_4207753a9c this$0;

    final com.za2.AudioItem item;

    Audioplayer$17(
        Podcast_1588534445_4207753a9c player,
        com.za2.AudioItem item)
    {
        this.this$0 = player;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2 once the fields are filled. Null info leaves artist,
     * album and year as empty strings, never null. The station text is always cleared.
     */
    @Override public final void onTrackInfo(com.za2.TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.refreshTrackInfoView();
        this.this$0.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshAdapter();
        this.this$0.showDialog(2);
    }
}
