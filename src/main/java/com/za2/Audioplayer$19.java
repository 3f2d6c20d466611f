/*
 * A Runnable that removes the player's dialog 3 and shows the unable-to-get-track-info string as a
 * long toast, using the player as the context.
 */
package com.za2;

import android.widget.Toast;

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
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
