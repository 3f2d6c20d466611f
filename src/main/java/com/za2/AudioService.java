package com.za2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (API only): playback service. To be implemented for real (issue 4).
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    public int playerType;
    public int playingIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) { }

    static void onPlaylistExpanded(Playlist playlist) { }

    public String getActionPlay() { return "com.za2.audio.action.PLAY"; }
    public String getActionPause() { return "com.za2.audio.action.PAUSE"; }
    public String getActionStop() { return "com.za2.audio.action.STOP"; }
    public String getActionNext() { return "com.za2.audio.action.NEXT"; }
    public String getActionPrevious() { return "com.za2.audio.action.PREVIOUS"; }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return AudioItem.empty(); }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return 0; }
    public String getNowPlayingText() { return ""; }
    public boolean hasNowPlaying() { return false; }
    public Playlist.PlayOrder getPlayOrder() { return Playlist.PlayOrder.SEQUENTIAL; }
    public int getPlayerType() { return playerType; }
    public PlaybackState getState() { return state; }
    public boolean isLoaded() { return false; }
    public boolean isLocal() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public void setUiActive(boolean active) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
