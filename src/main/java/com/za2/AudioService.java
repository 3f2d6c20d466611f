/*
 * Playback runs as a small state machine: PLAY picks a track, startTrack resets the MediaPlayer
 * and prepares it asynchronously in state Preparing, the prepared callback seeks and starts it in
 * Playing, and completion moves on through the playlist or stops. setState is the one place that
 * records a state, mirrors it into the playlist, broadcasts it and enters or leaves the
 * foreground. A PLAY for a playlist not yet held waits in the pending fields until a playlist
 * manager hands that playlist over through the static running instance.
 */
package com.za2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Playback service: plays the tracks of one playlist on a MediaPlayer, the downloaded copy of an
 * episode when the cache holds one, and tells the screens of its state, position and track by
 * local broadcasts. The screens bind it for its state and drive it with PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents. Everything but the static playlist hand-over runs on the main thread.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PLAY = "com.za2.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.za2.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.za2.audio.action.STOP";
    private static final String ACTION_NEXT = "com.za2.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.za2.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.za2.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.za2.extra.PLAYER_TYPE";

    /**
     * The cache file the screens select; its map tells which episodes are downloaded.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, which the playlist managers' static calls reach.
     */
    private static volatile AudioService running;

    /**
     * Set from each PLAY intent and sent with every state broadcast.
     */
    public int playerType;
    /**
     * -1 while nothing is loaded; stop puts it back.
     */
    public int playingIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean local;
    private boolean uiActive;
    private MediaPlayer player;
    /**
     * Where to start the track being prepared, in milliseconds; 0 or less starts at the beginning.
     */
    private int startPosition;

    /**
     * A PLAY that waits for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every second only while playing, so the chain ends by itself at the first
     * tick after playback leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Called on a playlist manager's worker thread.
    private static void handOver(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            // The static callbacks come on a worker thread, so the hand-over is posted to the main
            // looper, where all other service state is touched. A playlist arriving while no
            // service runs is dropped.
            new Handler(Looper.getMainLooper()).post(() -> service.playlistArrived(loaded));
        }
    }

    private void playlistArrived(Playlist loaded) {
        // Only the playlist a PLAY waits for is taken; others, or any arriving after the wait is
        // over, are ignored.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // The waiting track index, seek and title are replayed as if the PLAY had just come
            // in.
            play(pendingIndex, pendingSeek, pendingTitle);
        }
    }

    public String getActionPlay() { return ACTION_PLAY; }
    public String getActionPause() { return ACTION_PAUSE; }
    public String getActionStop() { return ACTION_STOP; }
    public String getActionNext() { return ACTION_NEXT; }
    public String getActionPrevious() { return ACTION_PREVIOUS; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state at once, not only at the next change.
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem() { return currentItem != null ? currentItem : AudioItem.empty(); }

    /**
     * The position in the track in milliseconds, -1 when no track is loaded.
     */
    public int getCurrentPosition() { return isLoaded() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isLoaded() ? player.getDuration() : 0; }

    public String getNowPlayingText() {
        // Falls back to the no_track string when nothing is loaded or the title was empty.
        return (hasNowPlaying() && nowPlayingText.length() > 0) ? nowPlayingText : getString(R.string.no_track);
    }

    public boolean hasNowPlaying() { return currentItem != null; }

    public Playlist.PlayOrder getPlayOrder() { return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL; }

    public int getPlayerType() { return playerType; }

    public PlaybackState getState() { return state; }

    /**
     * Preparing does not count as loaded, since the player has no position or duration yet.
     */
    public boolean isLoaded() { return state == PlaybackState.Playing || state == PlaybackState.Paused; }

    /**
     * Whether the current track plays from a file on the device.
     */
    public boolean isLocal() { return currentItem != null && local; }

    public boolean isStreaming() { return currentItem != null && !local; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (state == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A screen shows the player: from now on the position is broadcast while playing.
     */
    public void setUiActive(boolean active) {
        uiActive = active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so playlist hand-overs can reach this instance.
        running = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From Android O on, a notification needs its channel to exist before the foreground
        // notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            // A start position of 0 or less, the -1 for no seek included, plays from the
            // beginning.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        });
        player.setOnCompletionListener(mp -> {
            // -1 from next means the playlist has no track to follow, and playback stops.
            int next = (playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
            if (next == -1) {
                stop();
            } else {
                startTrack(next, 0, null);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(String.valueOf(what));
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        // Pending position ticks are removed before the player is released, so none reads a
        // released player.
        handler.removeCallbacks(positionUpdater);
        player.release();
        super.onDestroy();
    }

    /**
     * START only binds; it does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // An absent seek stays -1, which play and startTrack treat as no seek.
            int seekTo = intent.getIntExtra("com.za2.extra.SEEK_TO", -1);
            String title = intent.getStringExtra("com.za2.extra.TITLE");
            String playlistId = intent.getStringExtra("com.za2.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is loaded first, and played when it arrives.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                pendingTitle = title;
                // The sender supplies the PendingIntent that loads the playlist; without it the
                // PLAY waits until that playlist is handed over by some other call.
                PendingIntent loadIntent = intent.getParcelableExtra("com.za2.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index, seekTo, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
                // Sent after the state change, so a screen shows where playback paused.
                broadcastPosition(player.getCurrentPosition());
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // -1 leaves the current track playing.
                int next = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (next != -1) {
                    startTrack(next, 0, null);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int previous = playlist.previous();
                if (previous != -1) {
                    startTrack(previous, 0, null);
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index, from seekTo when that is 0 or more; the track already loaded
     * resumes where it is.
     */
    private void play(int index, int seekTo, String title) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes only when this index still holds the same item and the player is not stopped; a
        // different item at the same index starts afresh.
        if (index == playingIndex && playlist.getItem(index).isSameAs(currentItem) && !isStopped()) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, seekTo, title);
    }

    private void startTrack(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        // Compared before playingIndex is overwritten, so restarting the same index sends no
        // TRACK_CHANGED.
        boolean changed = (index != playingIndex);
        currentItem = item;
        playingIndex = index;
        nowPlayingText = (title != null && title.length() > 0) ? title : item.title;
        startPosition = seekTo;

        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // A downloaded copy is played from its file path; otherwise the item's own URI is used.
        boolean cached = (cache != null && cache.isCached(item.uri));
        // local covers both a cached download and a file URI, so isStreaming is false for either.
        local = cached || item.isLocal();
        // reset returns the player to its idle state, the only one in which setDataSource is
        // allowed.
        player.reset();
        try {
            player.setDataSource(cached ? cache.getFilePath(item.uri) : item.uri);
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        // prepareAsync returns at once; the prepared listener starts playback later on the main
        // thread.
        player.prepareAsync();

        if (changed) {
            Intent intent = broadcastIntent("com.za2.broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent("com.za2.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        // Preparing is set only after both broadcasts, and from here on a seek is stored in
        // startPosition.
        setState(PlaybackState.Preparing);
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
        currentItem = null;
        playingIndex = -1;
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    private void fail(String message) {
        Intent intent = broadcastIntent("com.za2.broadcast.ERROR");
        // The reason is formatted into the error_message string; for a player error it is
        // MediaPlayer's what code.
        intent.putExtra("com.za2.extra.ERROR_MESSAGE", getString(R.string.error_message, message));
        broadcastManager.sendBroadcast(intent);
        stop();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcastIntent("com.za2.broadcast.STATE_CHANGED");
        intent.putExtra("com.za2.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.za2.extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing) {
            // While playing, the service runs in the foreground with an ongoing notification;
            // every other state leaves the foreground and removes it.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
            // The old chain is removed before ticking once, so repeated Playing states never run
            // two update chains.
            handler.removeCallbacks(positionUpdater);
            positionUpdater.run();
        } else {
            stopForeground(true);
        }
    }

    private void broadcastPosition(int position) {
        if (uiActive) {
            Intent intent = broadcastIntent("com.za2.broadcast.POSITION_CHANGED");
            intent.putExtra("com.za2.extra.SEEK_POSITION", position);
            intent.putExtra("com.za2.extra.FILE", getCurrentItem().uri);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
