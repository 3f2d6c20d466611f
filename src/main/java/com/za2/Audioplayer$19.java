package com.za2;

final class Audioplayer$19 implements
    java.lang.Runnable
{
    final Podcast_1588534445_4207753a9c this$0;

    Audioplayer$19(
        Podcast_1588534445_4207753a9c player)
    {
        this.this$0 = player;
    }

    @Override public final void run()
    {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
