/*
 * Load listener bound to one audio item: on success it passes the item and its Shoutcast info to
 * the owner's track-info display, and on some errors it stores the error text on the owner.
 */
package com.za2;

final class Podcast_1588534445_4207753a9c$15 implements AudioLoader.LoadListener {

    final Podcast_1588534445_4207753a9c outer;
    final AudioItem item;

    Podcast_1588534445_4207753a9c$15(Podcast_1588534445_4207753a9c owner, AudioItem audioItem) {
        super();
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    /**
     * Any other error code is dropped without effect.
     */
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the returned text
        if (code == -3 || code == -1)
            outer.lastBadHtml = message;
    }

}
