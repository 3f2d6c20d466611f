package com.za2;

final class Audioplayer$19 implements
    Runnable
{
    final Podcast_1588534445_4207753a9c outer;

    Audioplayer$19(
        Podcast_1588534445_4207753a9c player)
    {
        this.outer = player;
    }

    @Override public final void run()
    {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
