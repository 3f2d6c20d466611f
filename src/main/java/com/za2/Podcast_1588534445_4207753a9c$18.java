/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying that track info could
 * not be obtained.
 */
package com.za2;

import android.widget.Toast;

final class Podcast_1588534445_4207753a9c$18 implements Runnable {

    final Podcast_1588534445_4207753a9c outer;

    Podcast_1588534445_4207753a9c$18(Podcast_1588534445_4207753a9c owner) {
        super();
        outer = owner;
    }
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
