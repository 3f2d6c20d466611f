/*
 * Groups two listener interfaces through which a row passes its track index: one opens the
 * episode, the other fills its context menu.
 */
package com.za2;

import android.view.ContextMenu;

/**
 * What the episode list's rows ask of the screen that shows them.
 */
public class EpisodeListCallbacks {
    public interface EpisodeOpenListener {
        void openEpisode(int trackIndex);
    }

    public interface EpisodeMenuListener {
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }
}
