package com.za2;

final class Audioplayer$16 implements
    com.za2.AudioLoader.LoadListener
{
    final Audioplayer this$0;

    final com.za2.AudioItem item;

    Audioplayer$16(
            Audioplayer player,
            com.za2.AudioItem item)
    {
        this.this$0 = player;
        this.item = item;
    }

    @Override public final void onResult(com.za2.AudioResult result)
    {
        this.this$0.handleAudioResult(this.item, result);
    }

    @Override public final void onMessage(java.lang.String message, int i)
    {
        // Only codes -3 and -1 keep their message in lastLoadMessage; all others are dropped.
        if (i == -3 || i == -1)
        {
            this.this$0.lastLoadMessage = message;
        }
    }
}
