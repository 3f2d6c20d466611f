package com.za2;

final class Audioplayer$17 implements
    TrackInfoCallback
{
    final Podcast_1588534445_4207753a9c outer;

    final AudioItem item;

    Audioplayer$17(
        Podcast_1588534445_4207753a9c player,
        AudioItem item)
    {
        this.outer = player;
        this.item = item;
    }

    /**
     * Closes dialog 3 and shows dialog 2 once the fields are filled. Null info leaves artist,
     * album and year as empty strings, never null. The station text is always cleared.
     */
    @Override public final void onTrackInfo(TrackInfo info)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoView();
        this.outer.showingTrackInfo = true;
        this.outer.refreshAdapter();
        this.outer.showDialog(2);
    }
}
