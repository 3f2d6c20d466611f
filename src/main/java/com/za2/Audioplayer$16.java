/*
 * A load listener bound to one player and one audio item: on success it passes the item and the
 * result to the player's showTrackInfo, and on an error it may store the message on the player.
 */
package com.za2;

final class Audioplayer$16 implements
    AudioLoader.LoadListener
{
    final Podcast_1588534445_4207753a9c outer;

    final AudioItem item;

    Audioplayer$16(
            Podcast_1588534445_4207753a9c player,
            AudioItem item)
    {
        this.outer = player;
        this.item = item;
    }

    @Override public final void onLoaded(ShoutcastInfo result)
    {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message in lastBadHtml; all others are dropped.
        if (code == -3 || code == -1)
        {
            this.outer.lastBadHtml = message;
        }
    }
}
