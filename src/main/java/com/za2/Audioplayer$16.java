package com.za2;

final class Audioplayer$16 implements
    com.za2.AudioLoader.LoadListener
{
    final Podcast_1588534445_4207753a9c this$0;

    final com.za2.AudioItem item;

    Audioplayer$16(
            Podcast_1588534445_4207753a9c player,
            com.za2.AudioItem item)
    {
        this.this$0 = player;
        this.item = item;
    }

    @Override public final void onLoaded(com.za2.ShoutcastInfo result)
    {
        this.this$0.showTrackInfo(this.item, result);
    }

    @Override public final void onError(java.lang.String message, int i)
    {
        // Only codes -3 and -1 keep their message in lastBadHtml; all others are dropped.
        if (i == -3 || i == -1)
        {
            this.this$0.lastBadHtml = message;
        }
    }
}
