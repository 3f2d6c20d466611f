package com.za2;

/**
 * Listener tied to a single AudioItem; a successful load shows that item's track info on the
 * owner.
 */
final class Podcast_1588534445_4207753a9c$15 implements AudioLoader.LoadListener {

    final Podcast_1588534445_4207753a9c outer;
    final AudioItem item;

    Podcast_1588534445_4207753a9c$15(Podcast_1588534445_4207753a9c owner, AudioItem audioItem) {
        super();
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo audioResult) {
        outer.showTrackInfo(item, audioResult);
    }

    /**
     * Any other error code is dropped, and lastBadHtml keeps whatever it held before.
     */
    @Override
    public final void onError(String s, int i ) {
        // Only codes -3 and -1 keep the returned text
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

}
