/*
 * Shows one podcast's episodes in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes that, so the service fields are only
 * filled while the screen is started; audioService itself is kept until onDestroy. The playlist is
 * either built at once from string-array resources or, when expandable, loaded, expanded and saved
 * by the playlist manager service, whose broadcasts then hand the result to the adapter and the
 * audio service. Row context menus, toolbar buttons and options items become service intents or
 * direct service calls, and CacheSyncTask reconciles each row's cache status with the files on
 * disk and the service's current track. Managed dialogs 2 and 3 show track info, and request codes
 * 1 to 3 and 50 carry the set-as-sound permission flow through callbacks.
 */
package com.za2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as click listener for the player buttons and as the episode-open, context-menu,
 * playlist-change and cache-state callback target; refreshAdapter passes this same instance three
 * times to the PlaylistAdapter constructor.
 */
public class Podcast_1588534445_4207753a9c extends AndromoActivity implements View.OnClickListener,
        EpisodeListCallbacks.EpisodeOpenListener, EpisodeListCallbacks.EpisodeMenuListener, PlaylistAdapter.PlaylistChangeListener, PlaylistAdapter.CacheStateListener
{
    /**
     * Static, so it applies to every instance; while true, populateContextMenu may add the
     * Download and Download-and-play items for remote, uncached tracks.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Shared helper that isParentReachable asks, with the "material" key, whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityNames, and the share paths pass it
     * to getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Track chosen for a ringtone, notification or alarm while a permission is being asked for; -1
     * in both means nothing is pending. Set by requestSoundPermission and
     * requestWriteSettingsPermission, read back after onActivityResult or
     * onRequestPermissionsResult, and reset to -1 on denial, cancel or completion.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown on screen. It can be replaced by the service's instance when that is the same
     * playlist, or by the playlist manager's current playlist after a load or expand broadcast; it
     * stays null until one of those or onCreate's builder supplies it.
     */
    private Playlist playlist;

    /**
     * Play order given to each new PlaylistBuilder and to a freshly loaded or expanded playlist,
     * and read by the shuffle indicator click.
     */
    private Playlist.PlayOrder currentPlayOrder()
    {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;

        if (order == null)
        {
            if (playlist != null)
                order = playlist.playOrder;
            else if (audioService != null)
                order = audioService.getPlayOrder();
            else
                order = Playlist.PlayOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so each repeat change updates the text of the same toast
     * instead of making a new one.
     */
    private Toast toast = null;

    private int backgroundColor = -536870913;
    private int textColor = -536870913;
    /**
     * Keeps the last toolbar swatch colour that was not -1.
     */
    private int toolbarSwatchColor;

    /**
     * Dropped to null when the cache service disconnects.
     */
    private AudioCacheApi cacheSnapshot;

    //
    // Service connection for AudioService.
    //
    private AudioService audioService;
    /**
     * Bound is set by the connection callback; Starting is set before bindService so onStart does
     * not bind a second time while a connection is pending. onStop unbinds when either is set,
     * since a pending bind also has to be released.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Adopts or seeds the playlist once the service connects, then resumes any auto-play that was
     * waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance is taken from the binder's serviceReference rather than from a
            // method on the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            audioServiceBound = true;

            // With both objects present, the service's playlist wins if it is the same list; an
            // empty or missing service playlist is replaced by ours instead.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Sharing the service's instance keeps the current index and playback state
                    // the service updates visible to the adapter, which is switched to the same
                    // object.
                    if (playlist.isSame(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // 2 is the player type this screen always reports, the same value sent in
                        // the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setUiActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUiActive(true);
                }

                // A sync pass now can use the service's current track to set PLAYING, STREAMING or
                // PAUSED on the matching row.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit AutoPlayTrack from the launch intent takes precedence over the plain
                // start-of-list playback; both flags are cleared so refreshAdapter does not start
                // the same track again.
                if (autoPlayTrack >= 0)
                {
                    // Update UI and start playing
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback)
                {
                    // Update UI and start playing
                    playTrack(0);

                    startPlayback = false;
                }
            }

            // The menu is rebuilt so onPrepareOptionsMenu can show goto_current_track now that
            // audioService is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    //
    // Service connection for audio cache service.
    //
    private AudioCacheService audioCacheService;

    /**
     * Same two-flag scheme as the audio service connection, managed by onStart and onStop.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheStarting = false;
    /**
     * Loads the cache data, gives the cache to the adapter and starts a sync pass once the cache
     * service connects.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is selected first and this screen's own file merged in; the
            // LOADED broadcast handler reacts to either file name by syncing again.
            audioCacheService.selectCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1588534445_4207753a9c_cache.dat");

            // The cache may connect after the audio service; if the service is on this playlist it
            // is marked UI-active here too.
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSame(audioService.getPlaylist()))
                    audioService.setUiActive(true);
            }

            // Gives the rows access to per-item cache state such as download status and progress.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;

            // With the cache service gone, the adapter is cleared too so rows stop reading cache
            // state.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Each receiver is registered in onStart only while its field is null and unregistered and
     * nulled in onStop, so the null check guards against double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * With these false, context menu groups 1, 2 and 3 reach no permission or sound-setting code.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both the Share context-menu item and handling of group 4.
     */
    private boolean shareEnabled = true;

    /**
     * When true the options menu shows Share as an always-visible action with its icon; otherwise
     * the item is removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Inflated by onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState for
     * the dialog's child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved across recreation only while the dialog
     * is showing and reset to 0 when new info is filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; saved as a Parcelable so a recreated screen forces a
     * fresh playlist load and resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * Compared against a live item's URI by isNewHtml; when equal, the loader is skipped and empty
     * Shoutcast info is shown. Volatile because it may be read off the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the track info dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;

    /**
     * True only for a fresh launch not coming from a notification; the first play through the
     * service connection or refreshAdapter consumes it.
     */
    private boolean startPlayback;

    private boolean configRetained;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null while the menu is not built or the refresh item was removed; showRefreshAction then
     * defers its progress display.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the track resources need expanding by the playlist manager rather than being built
     * directly; also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was asked for before the menu existed, so onCreateOptionsMenu can
     * expand the action view later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;

    /**
     * Last error text shown in the title view; saved and restored so it reappears after
     * recreation.
     */
    private String statusText;

    //
    // Cache synchronization
    //

    private CacheSyncTask cacheSyncTask;

    // Synchronizes the cache state of each playlist item with the cached
    // files and with what the audio service is playing
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        /**
         * This runs off the UI thread and reads playlist directly; audioService and
         * audioCacheService are taken once, as onStop and onDestroy clear them on the UI thread.
         * It returns true when any item's cache state changed, and only then does onPostExecute
         * redraw the list.
         */
        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            // Starts false, so a pass that finds nothing to change makes onPostExecute skip the
            // redraw.
            boolean statusChanged = false;
            final AudioService audioService = Podcast_1588534445_4207753a9c.this.audioService;
            final AudioCacheService audioCacheService = Podcast_1588534445_4207753a9c.this.audioCacheService;

            // Without a playlist or a cache service the pass does nothing and returns false.
            if ((playlist != null) && (audioCacheService != null))
            {
                // Network state is sampled once per pass; a synced entry is un-retained whenever
                // Wi-Fi is off, even if its file is present.
                boolean wifiOn = NetworkUtils.isWifiConnected();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();

                // Two loops: with a service the pass also aligns each row's play status; without
                // one it only checks that cached files still exist.
                if (audioService != null)
                {
                    // Store service info here so it doesn't change for the
                    // entire loop continually synchronizing on the service object
                    boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                    // When the service is on another playlist, playingItem is AudioItem.empty()
                    // and isCurrentPlaylist is false, so the current-track branch below is skipped
                    // whatever isSameAs returns.
                    AudioItem playingItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int size = playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked on every item so onStop's cancel(true) ends the pass early; the
                        // changes already made stay.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        // Null items are skipped rather than ending the pass.
                        if (item == null)
                            continue;

                        String itemUri = item.uri;

                        // Compared against the service's current item; for another playlist the
                        // value is ignored because isCurrentPlaylist is false.
                        boolean currentTrack = item.isSameAs(playingItem);

                        if (audioCacheService.hasCacheEntry(itemUri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(itemUri);

                            // Check if cached file that should've been synced is still
                            // available, if not switch back to original URI
                            if (cacheItem.synced)
                            {
                                // Example: Wi-Fi on but the cached file deleted gives
                                // setRetained(false) and a redraw; Wi-Fi on with the file present
                                // leaves the entry unchanged.
                                if ((!wifiOn) || (!isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    audioCacheService.setRetained(itemUri, false);

                                    statusChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // Check if a downloaded file is actually available
                                if ((wifiOn) && (isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    // A DOWNLOADED entry with Wi-Fi on and its file present
                                    // becomes retained; otherwise its status drops to NONE. Either
                                    // way statusChanged is set, so each DOWNLOADED entry causes a
                                    // redraw.
                                    audioCacheService.setRetained(itemUri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                }

                                statusChanged = true;
                            }

                            // cacheStatus is read from the CacheItem fetched above, after any
                            // setRetained or setStatus call earlier in this pass.
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;

                            // Restart queued downloads
                            if ((downloadsAllowed) && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                            {
                                // Only remote, non-live items are restarted, and only while
                                // downloads are allowed; a QUEUED item with downloads disallowed
                                // stays queued.
                                if ((item.isRemote()) && (!item.streamType.isLive()))
                                {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            }
                            // Check item tagged as Streaming or Playing is still the current
                            // playing service track, if it is not synchronize state.
                            else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING))
                            {
                                // A row still marked PLAYING or STREAMING after the service moved
                                // to another track or another playlist is reset to STOPPED.
                                if ((!isCurrentPlaylist) || (!currentTrack))
                                {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);

                                    statusChanged = true;
                                }
                            }
                        } // if has item

                        // On service track?
                        if ((isCurrentPlaylist) && (currentTrack))
                        {
                            // Example: the service playing this row from a cached file gives
                            // PLAYING, streaming it gives STREAMING, paused gives PAUSED; a
                            // stopped service leaves the status as the steps above set it.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                else
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);

                                statusChanged = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);

                                statusChanged = true;
                            }
                        }
                    } // for each item
                }
                else // audio service == null
                {
                    // Same file-availability checks as above, without touching play status, since
                    // no service state is available.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;

                        if (audioCacheService.hasCacheEntry(itemUri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(itemUri);

                            // Check if cached file that should've been synced is still
                            // available, if not switch back to original URI
                            if (cacheItem.synced)
                            {
                                if ((!wifiOn) || (!isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    audioCacheService.setRetained(itemUri, false);

                                    statusChanged = true;
                                }
                            }
                            // Check if a downloaded file is actually available
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if ((wifiOn) && (isCachedFileAvailable(cacheItem.fileName)))
                                    audioCacheService.setRetained(itemUri, true);
                                else
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);

                                statusChanged = true;
                            }
                        }
                    } // for each item
                }
            } // if ((playlist != null) && (audioCacheService != null))

            // Carried to onPostExecute on the UI thread.
            return statusChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws only when the pass finished uncancelled and changed something, and only
            // while the list view exists.
            if ((!isCancelled()) && (result) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Toggled on each blink tick so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
     * the main thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time display
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility; two ticks bring the view back to its starting state.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then posts itself again after
     * 1000 ms while the service is playing, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Returns without rescheduling when the service or the seek bar is missing, which also
            // ends the loop.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPositionMs = audioService.getCurrentPosition();
            // Example: a position of 1500 ms sets the seek bar to 1500 and the time text to
            // timeText(1500).
            if (currentPositionMs != -1)
            {
                // current seek position on progress bar
                seekBar.setProgress(currentPositionMs);

                // Looked up once on first use and then kept in the field.
                if (currentTimeView == null)
                {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                // Display currently playing time
                if (currentTimeView != null)
                {
                    currentTimeView.setText(timeText(currentPositionMs));
                }
            }
            else
            {
                // -1 is returned when nothing is playing
                seekBar.setProgress(currentPositionMs);

                if (currentTimeView == null)
                {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null)
                {
                    // Shown whenever the service reports no position.
                    currentTimeView.setText("0:00");
                }
            }

            // continue refreshing progress
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Display rotation captured at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once acted on.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Wraps the play intent in a service PendingIntent with flags 0; callers pass a fresh request
     * code so different PendingIntents are not matched and merged by the system.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the service play intent: track index, player type 2, playlist id when known, the
     * playlist manager's action prefix, an optional title and a nested PendingIntent that asks the
     * manager to load the saved playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.za2.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.za2.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.za2.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.za2.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.za2.extra.PLAYLIST_MANAGER_PREFIX", (Podcast_1588534445_4207753a9c_PlaylistManager.getActionPrefix()));

        // Add extra data for UI
        if ((title != null) && (!title.isEmpty()))
            intent.putExtra("com.za2.extra.TITLE", title);

        // Add pending load intent
        Intent loadIntent = Podcast_1588534445_4207753a9c_PlaylistManager.createLoadIntent(context, "Podcast_1588534445_4207753a9c_playlist.json");
        // A new request code per call keeps this load PendingIntent from being matched with an
        // earlier one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadIntent, 0);

        intent.putExtra("com.za2.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds share text as title, optional details in parentheses, then the URI. Example: title
     * "Ep 5", artist "Ann", album "Show", no date, URI u gives "Ep 5 (Ann, Show) u", inserted into
     * the listening_to string. Without a title only the URI is used; a null item gives an empty
     * argument.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackDate = item.date;

                trackDescription = trackTitle;

                boolean haveArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean haveAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean haveDate = ((trackDate != null) && (trackDate.length() > 0));
                // Parentheses appear only when at least one of artist, album or date is present;
                // the date is preceded by ", " only when artist or album came before it.
                if ((haveArtist) || (haveAlbum) || (haveDate))
                {
                    trackDescription += " (";

                    if (haveArtist)
                    {
                        trackDescription += trackArtist;

                        if (haveAlbum)
                        {
                            trackDescription += ", " + trackAlbum;
                        }

                        if (haveDate)
                        {
                            // The date text is parsed and formatted for the locale with
                            // abbreviated names and the date shown.
                            Date date = DateParser.parse(trackDate);

                            trackDescription +=  ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            trackDescription += trackAlbum;

                            if (haveDate)
                            {
                                Date date = DateParser.parse(trackDate);

                                trackDescription  +=  ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else
                        {
                            if (haveDate)
                            {
                                Date date = DateParser.parse(trackDate);

                                trackDescription  +=  DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }

                    trackDescription += ")";
                }

                // Title is non-empty here, so a space always separates the description from the
                // URI.
                if (trackDescription.length() > 0)
                    trackDescription += " ";

                trackDescription += item.uri;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                trackDescription = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist())));
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission;
     * earlier versions need no check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Assumes a radio when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhoneRadio = true;

        // Check phone manager to determine if the device has a phone radio
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhoneRadio = false;
        }

        return hasPhoneRadio;
    }

    /**
     * Sound files are set from external storage, so setTrackAsSound refuses when the state is
     * anything but mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * populateContextMenu adds each item with the track index as item id and the action as group
     * id, so both are decoded here; id -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Groups 1, 2 and 3 are ringtone, notification and alarm: write-settings permission is
            // obtained first, then storage permission in requestSoundPermission.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestSoundPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    // Stays as the error message when the playlist exists but has no item at that
                    // index.
                    int messageId = R.string.error_could_not_get_selected_item;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, ActivityNames.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                    }
                    else
                    {
                        messageId = R.string.error_no_playlist;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Stores the item and shows dialog 3; its onPrepareDialog starts the metadata load
            // that ends in the track info dialog.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Live streams and local tracks cannot be downloaded, so nothing happens
                        // for them.
                        if ((audioItem.isRemote()) && (!audioItem.streamType.isLive()))
                        {
                            // A fresh request code per download keeps this auto-play PendingIntent
                            // from replacing another pending one.
                            int pendingIntentRequestCode = RequestCodeGenerator.next();

                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist,
                                    trackIndex, audioItem.title, pendingIntentRequestCode);

                            if (autoPlayIntent != null)
                            {
                                // With the cache bound the download starts directly; otherwise the
                                // same request goes as a DOWNLOAD intent, which also starts the
                                // cache service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.za2.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.za2.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.za2.extra.AUTOPLAY", true);
                                    intent.putExtra("com.za2.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if ((audioItem.isRemote()) && (!audioItem.streamType.isLive()))
                        {
                            // Same direct-or-intent split as Download and play, without the
                            // auto-play extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.za2.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.za2.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.za2.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: // Cancel download
            {
                // Cancel needs the bound cache service; without it nothing is sent.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: // Stream
            case 15: // Play
            {
                // Play and Stream both go through playTrack, which resumes from any stored
                // progress.
                playTrack(trackIndex);

                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Acts only when the service holds this playlist and this row is its current index;
            // pausing row 3 while row 1 plays does nothing.
            case 16: // Pause
            {
                boolean matchingTrack = false;

                if ((audioService != null) && (playlist != null))
                {
                    boolean playingCurrentPlaylist = (playlist.isSame(audioService.getPlaylist()));
                    if (playingCurrentPlaylist)
                    {
                        matchingTrack = playlist.isCurrentIndex(trackIndex);
                    }
                }

                if (!matchingTrack)
                    break;

                // Sets player type and UI-active before the action intent, matching the other
                // places that drive the service.
                audioService.playerType = 2;
                audioService.setUiActive(true);

                Intent pauseIntent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());

                startService(pauseIntent);

                break;
            }

            // Same current-track check as Pause, then a stop action intent.
            case 17: // Stop
            {
                boolean matchingTrack = false;

                if ((audioService != null) && (playlist != null))
                {
                    boolean playingCurrentPlaylist = (playlist.isSame(audioService.getPlaylist()));
                    if (playingCurrentPlaylist)
                    {
                        matchingTrack = playlist.isCurrentIndex(trackIndex);
                    }
                }

                if (!matchingTrack)
                    break;

                audioService.playerType = 2;
                audioService.setUiActive(true);

                Intent stopIntent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());

                startService(stopIntent);

                break;
            }

            // For the current track the service seeks to 0 and the stored progress is cleared; for
            // any other row only the stored progress is cleared, so the next playTrack sends
            // SEEK_TO 0.
            case 18: // Rewind
            {
                boolean rewound = false;

                if ((audioService != null) && (playlist != null))
                {
                    if ((playlist.isSame(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.playerType = 2;
                        audioService.setUiActive(true);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getTrackUri(trackIndex), 0);
                        }

                        rewound = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Not the playing track - reset resume position
                        audioCacheService.setProgress(
                                playlist.getTrackUri(trackIndex), 0);

                        rewound = true;
                    }

                    // The row redraws so a cleared progress shows at once.
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deleting goes direct through the bound cache or as a DELETE intent that starts it.
            case 19: // Delete
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.za2.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.za2.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group counts as handled, even when its feature flag skipped the work.
        return true;
    }

    /**
     * Opens the episode detail screen for a row; the playlist is published through the manager's
     * static current playlist first, and the launch waits for AdLoader's interstitial step through
     * ActivityLauncher.
     */
    @Override
    public final void openEpisode(int trackIndex)
    {
        // Negative indexes never open anything.
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast_1588534445_4207753a9c_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row's menu from its download, cache and playback state; these group ids are the
     * same values onContextItemSelected switches on.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        final int CMID_SHARE = 4;
        final int CMID_DOWNLOAD_AND_PLAY = 11;
        final int CMID_DOWNLOAD = 12;
        final int CMID_CANCEL_DOWNLOAD = 13;
        final int CMID_STREAM = 14;
        final int CMID_PLAY = 15;
        final int CMID_PAUSE = 16;
        final int CMID_STOP = 17;
        final int CMID_REWIND = 18;
        final int CMID_DELETE = 19;

        if (playlist == null)
            return;

        // An invalid index leaves the menu without any items, Share included.
        if (!playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service only Share can be added, because every other item depends on
        // cache state.
        if (audioCacheService != null)
        {
            // First branch: remote tracks not yet cached, offering download and stream actions.
            // Second branch: local or cached tracks, offering play actions and Delete.
            if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocal()) &&
                    (!audioCacheService.isFileCached(audioItem.uri)))
            {
                if (showDownloadOptions)
                {
                    CacheItem.CacheStatus status;
                    // Downloading is offered unless the track is already queued, downloading,
                    // downloaded or playing. Example: a STREAMING track gets Download but not
                    // Download-and-play, which the next check removes.
                    boolean canStartDownload = ((audioCacheService != null) &&
                            ((status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING));
                    if (canStartDownload)
                    {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(CMID_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);

                        menu.add(CMID_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while a download is running.
                if ((audioCacheService != null) && (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING))
                    menu.add(CMID_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheStatus status;
                // Stream is offered unless the track is already streaming, downloading, downloaded
                // or playing.
                boolean enableStreaming = ((audioCacheService != null) &&
                        ((status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING));
                if (enableStreaming)
                    menu.add(CMID_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);

                // Selected means the service holds this playlist and this row is its current
                // index.
                boolean isSelectedTrack = ((audioService != null) && (playlist.isSame(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex)));

                if ((isSelectedTrack) && (audioService.isPlaying()))
                    menu.add(CMID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);

                // Stop needs the selected track playing or paused; Rewind then needs a position
                // past 0. An unselected track gets Rewind only when stored progress is above 0.
                if ((isSelectedTrack) && ((audioService.isPlaying()) || (audioService.isPaused())))
                {
                    menu.add(CMID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        menu.add(CMID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(CMID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean isSelectedTrack = ((audioService != null) && (playlist.isSame(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex)));

                // This branch reads the state recorded on the playlist, which syncServicePlaylist
                // copies from the service.
                AudioService.PlaybackState state = playlist.state;

                // Play is offered on every row except the selected one while it is playing.
                if ((!isSelectedTrack) || (state != AudioService.PlaybackState.Playing))
                    menu.add(CMID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);

                if (isSelectedTrack)
                {
                    // Pause is offered while the selected track is playing or preparing; Stop
                    // while it is in any state but Stopped.
                    if ((state == AudioService.PlaybackState.Playing) ||
                        (state == AudioService.PlaybackState.Preparing))
                        menu.add(CMID_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);

                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(CMID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                        menu.add(CMID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                {
                    menu.add(CMID_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete only appears for a track whose file is cached.
                if ((audioItem != null) && (audioCacheService.isFileCached(audioItem.uri)))
                    menu.add(CMID_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareEnabled)
            menu.add(CMID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1588534445_4207753a9c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability comes from the shared static helper for the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons; transport buttons go to the service as action intents, while
     * prev and next only move the local index when the service is on another playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist first, so Play starts this list at its
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.za2.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.za2.extra.PLAYER_TYPE", 2);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist the service moves to the previous track; otherwise
            // only the highlighted index moves and nothing plays.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (currentPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles through the stored mode: OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeDefault();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads auto-play extras and
     * obtains a playlist either by asking the manager to load or by building it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1588534445_4207753a9c_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Lets the RecyclerView skip relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ActivityNames.getThemeColor(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Read under the same key onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showStatusText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent carries no AutoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation brings a saved state, so startPlayback is false and playback is not
        // restarted; a launch from a notification is also excluded.
        startPlayback = ((savedInstanceState == null) && (!fromNotification));

        // Only when the manager is idle does this screen start its own load or build.
        if (!Podcast_1588534445_4207753a9c_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1588534445_4207753a9c_track_types, R.array.Podcast_1588534445_4207753a9c_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Force a refresh when the track info is being shown, otherwise allow a day old playlist
                long maxAge = ((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);

                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the
                // latter starting an expand.
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Create a playlist object
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name, source, order, repeat mode and detail activity match those in
                // expandPlaylist's builder.
                builder.name = "Podcast_1588534445_4207753a9c/podcast_playlist_1";
                builder = builder.addTracks(this,
                        R.array.Podcast_1588534445_4207753a9c_track_files, R.array.Podcast_1588534445_4207753a9c_track_titles,
                        R.array.Podcast_1588534445_4207753a9c_track_descriptions, R.array.Podcast_1588534445_4207753a9c_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.playOrder = currentPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivity = "com.za2.Podcast_1588534445_4207753a9c_Episode";
                playlist = builder.build();

                // The built list is ready at once, so the adapter is set immediately instead of
                // waiting for a broadcast.
                refreshAdapter();
            }
        }
        else
        {
            // Playlist is loading or expanding
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1588534445_4207753a9c_track_types,
                        R.array.Podcast_1588534445_4207753a9c_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Shows refresh progress while an expand is still running.
            if (Podcast_1588534445_4207753a9c_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cache current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation value is kept from the display.
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * Attaches the playlist and cache to the list, restores the scroll position and, when the
     * service is known, starts any pending auto-play.
     */
    void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls swap its playlist and, when bound, its cache.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        audioCacheService));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        // Restore position
        restoreListPosition();

        // Auto-play only runs with both playlist and service present; otherwise the flags wait for
        // the service connection.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                // Playback starts only if the service is stopped, or paused on another playlist; a
                // service paused on this list keeps its position. autoPlayTrack is cleared either
                // way.
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                     (!onCurrentPlaylist)))
                {
                    // Update UI and start playing
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlayback)
            {
                boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                     (!onCurrentPlaylist)))
                {
                    // Update UI and start playing
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so startPlayback is left as it is.
                return;
            }

            startPlayback = false;
        }
    }

    /**
     * Scrolls to the saved first visible row; 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's state name and current index in the
     * activity's private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row gives NO_POSITION, stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before a following
                    // restore reads them.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Removes or keeps share and refresh according to the flags, and replays a refresh progress
     * request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // progressWhenReady set earlier by showRefreshAction is honoured now that
            // refreshMenuItem exists.
            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Applies a repeat mode to the service and playlist, stores its name under REPEAT_MODE for
     * getRepeatModeDefault, and shows the message only when it is non-empty; the options menu
     * passes null, so those changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.za2.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // The mode that setRepeatMode stored, OFF before any was chosen
    private Playlist.RepeatMode getRepeatModeDefault()
    {
        // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.za2.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Unmatched items and items not marked handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The position is saved first because expanding replaces the list.
            case R.id.refresh:
            {
                // Save list position prior to replacing list
                saveListPosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String trackDescription = "";

                // Prefers the service's now-playing text, skipped when it equals the no_track
                // string, followed by the current item's URI; otherwise the playlist's current
                // item is described.
                if ((audioService != null) && (audioService.hasNowPlaying()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track))))
                    {
                        trackDescription = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";

                        trackDescription += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackDescription = describeTrack(currentItem);
                }

                // With no text at all the share names the app.
                if (trackDescription.length() == 0)
                    trackDescription = this.getString(R.string.listening_to, ActivityNames.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }

            // Repeat items change nothing without a playlist and are then not marked handled.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            // Opens the episode screen for the service's current track when the service holds this
            // playlist and it has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
            {
                boolean enableGotoCurrentTrack = false;

                int index = -1;

                if ((playlist != null) && (audioService != null))
                {
                    boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                    index = playlist.getCurrentIndex();

                    if ((onCurrentPlaylist) && (index != -1))
                        enableGotoCurrentTrack = true;
                }

                if (enableGotoCurrentTrack)
                {
                    Intent intent = new Intent(this, Podcast_1588534445_4207753a9c_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("TRACK_INDEX", index);

                    Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows goto_current_track under the same condition onOptionsItemSelected uses to act on it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean visible = false;

            if ((playlist != null) && (audioService != null))
            {
                boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                int index = playlist.getCurrentIndex();

                visible = ((onCurrentPlaylist) && (index != -1));
            }

            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return to the screen an expandable playlist is refreshed: EXPANDED status triggers a new
     * expand, SAVED status a load accepting a copy up to a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast_1588534445_4207753a9c_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position so restoreListPosition can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause sets it back to
        // false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog state, refresh flags and the status text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is stored only while it is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with player type 2, starts and binds the cache service, and
     * registers the four local receivers, each step skipped when already done.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound)
        {
            if (!audioServiceStarting)
            {
                audioServiceStarting = true;

                Intent intent = new Intent("com.za2.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.za2.extra.PLAYER_TYPE", 2);

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!audioCacheBound)
        {
            if (!audioCacheStarting)
            {
                audioCacheStarting = true;

                Intent intent = new Intent("com.za2.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                // Starting the cache service before binding lets it keep running after onStop
                // unbinds.
                startService(intent);
                bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else if (audioCacheService != null)
        {
            audioCacheService.selectCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1588534445_4207753a9c_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            // Each receiver's filter lists every action its onReceive checks.
            IntentFilter filter = new IntentFilter("com.za2.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.za2.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.za2.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.za2.AudioCache.broadcast.DELETED");
            filter.addAction("com.za2.AudioCache.broadcast.LOADED");
            filter.addAction("com.za2.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.za2.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.za2.broadcast.STATE_CHANGED");
            filter.addAction("com.za2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.za2.broadcast.POSITION_CHANGED");
            filter.addAction("com.za2.broadcast.TRACK_CHANGED");
            filter.addAction("com.za2.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.za2.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.za2.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves the playlist, cancels the sync pass, unbinds both services, unregisters the receivers
     * and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saved only when expandable and the manager is not already saving or expanding.
        if ((playlistExpandable) && (!Podcast_1588534445_4207753a9c_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            // cancel(true) makes doInBackground's isCancelled checks end the pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarting)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Clear cache state set on adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // The adapter stops reading cache state before the cache service is released.
            adapter.setCache(null);
        }

        // The cache is saved while the reference still exists; it is nulled just below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound || audioCacheStarting)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;

            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use; currentTimeView is kept.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running metadata load and drops the audio service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
            toolbarSwatchColor = color;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the track as a system sound once storage write permission is held. Without it a
     * rationale dialog or the system prompt appears, using requestType 1, 2 or 3 as the request
     * code that onRequestPermissionsResult maps back.
     */
    private void requestSoundPermission(int requestType, int trackIndex)
    {
        // Both fields are always set together and cleared together.
        pendingSoundType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation and request the permission once the user confirms
                String messageString = getString(R.string.file_save_permission_request);

                showConfirmDialog(messageString, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The same request code (1, 2 or 3) as the direct request below.
                                ActivityCompat.requestPermissions(Podcast_1588534445_4207753a9c.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            // Cancel or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission already held: the sound is set at once and the pending fields cleared.
            switch (requestType)
            {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the storage permission step if access was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingSoundType = requestType;
        pendingTrackIndex = trackIndex;

        String messageString = getString(R.string.write_settings_permission_request);

        showConfirmDialog(messageString, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.za2"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and a phone
     * radio for ringtones; each failure shows a toast and stops. SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.streamType.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasPhoneRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.za2.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.za2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.za2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    /**
     * Gives the user-facing name for one of the three RingtoneManager types.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int rid;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;

            default:
                // Any other type throws; every caller in this class passes one of the three.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(rid);
    }

    /**
     * Request codes 1 to 3 come from requestSoundPermission; on grant the stored track is set as
     * that sound type. The pending fields are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only request code 50 is handled here: with write-settings now allowed, the stored request
     * continues to the storage permission check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Publishes the playlist as the manager's current playlist, then asks the manager to save it
     * to the playlist JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.SAVE", null,
                this, Podcast_1588534445_4207753a9c_PlaylistManager.class);

        intent.putExtra("com.za2.PlaylistManager.extra.FILENAME", "Podcast_1588534445_4207753a9c_playlist.json");

        Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is in milliseconds and is sent with the same JSON file name the save uses.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.LOAD",
                null, this, Podcast_1588534445_4207753a9c_PlaylistManager.class);

        intent.putExtra("com.za2.PlaylistManager.extra.FILENAME", "Podcast_1588534445_4207753a9c_playlist.json");
        intent.putExtra("com.za2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
     * so onCreateOptionsMenu shows it later. Example: a call from onCreate, before any menu, only
     * sets the flag.
     */
    private void showRefreshAction()
    {
        boolean startProgress = (refreshMenuItem == null);

        if (!startProgress)
            MenuItemCompat.expandActionView(refreshMenuItem);

        progressWhenReady = startProgress;
    }

    /**
     * Collapses the action view if any and clears the deferred request, so a later menu build does
     * not show progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    /**
     * Asks the manager to expand the track resources into a playlist and save it afterwards; the
     * shell playlist is published before the service starts, and progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast_1588534445_4207753a9c_PlaylistManager.class);

        // Set this before starting expand operation.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast_1588534445_4207753a9c/podcast_playlist_1";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.playOrder = currentPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivity = "com.za2.Podcast_1588534445_4207753a9c_Episode";

        Podcast_1588534445_4207753a9c_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager gets resource ids for the four track arrays rather than their contents.
        intent.putExtra("com.za2.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_files);
        intent.putExtra("com.za2.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_titles);
        intent.putExtra("com.za2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_descriptions);
        intent.putExtra("com.za2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1588534445_4207753a9c_track_types);

        intent.putExtra("com.za2.PlaylistManager.extra.FILENAME", "Podcast_1588534445_4207753a9c_playlist.json");
        intent.putExtra("com.za2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Reacts to cache service broadcasts by redrawing rows, syncing again after a cache file
     * loads, or showing toasts for deletions and errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.za2.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (("com.za2.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                     ("com.za2.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(fromUri);
                    }
                }
            }
            else if ("com.za2.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.za2.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (playlist != null)
                    {
                        // The toast appears only when the deleted URI belongs to this playlist.
                        int trackIndex = playlist.indexOf(fromUri);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast_1588534445_4207753a9c.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.za2.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.za2.extra.FILENAME");
                // Only the two cache files this screen loads trigger a new sync pass.
                if ((filename != null) && ((filename.equals("audio_cache.dat")) ||
                        (filename.equals("Podcast_1588534445_4207753a9c_cache.dat"))))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.za2.AudioCache.broadcast.CANCELLED".equals(action))
            {

            }
            else if ("com.za2.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.za2.extra.ERROR_MESSAGE");
                // Empty or missing messages show nothing.
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast_1588534445_4207753a9c.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors audio service state into the list and player bar, ignoring every broadcast while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.za2.broadcast.STATE_CHANGED".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.za2.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                    return;

                // A missing SEEK_POSITION extra moves the bar to 0.
                int seekPosition = intent.getIntExtra("com.za2.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);

                if (currentTimeView == null)
                {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (currentTimeView != null)
                {
                    currentTimeView.setText(timeText(seekPosition));
                }
            }
            else if ("com.za2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.za2.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.za2.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.za2.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // Errors go to the title view through showStatusText, so they survive
                    // recreation.
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Stores the message so onSaveInstanceState can keep it, then shows it in the title view,
     * looking the view up if it was dropped.
     */
    private void showStatusText(String message)
    {
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.za2.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.za2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists delivered by the manager: a loaded or expanded list becomes this screen's
     * playlist with the stored repeat mode and current order, is synced with the service and
     * shown. NOT_LOADED starts an expand, and ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist also counts.
                boolean onCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                Playlist.PlayOrder playOrder = currentPlayOrder();

                Playlist currentPlaylist = Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // playlist already refers to the new list here, which syncServicePlaylist also
                    // reads.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // A loaded list is saved again; the expanded path skips this because the
                    // expand intent asked for a save afterwards.
                    savePlaylist();

                    if (onCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean onCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                Playlist.PlayOrder playOrder = currentPlayOrder();

                Playlist currentPlaylist = Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (onCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Expanding is finished, so refresh progress is hidden even when no playlist
                // arrived.
                hideRefreshAction();
            }
            else if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.za2.Podcast_1588534445_4207753a9c.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.za2.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name is turned back into the enum the manager sent.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }

            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is done without a service or a new playlist.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            // When the service's list does not match, it must at least be the same playlist;
            // otherwise the service keeps its own list and the method returns.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSame(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept when it points at the item playing; otherwise the
                // playing item is searched in the new list, first as an item and then by URI.
                // Example: index -1 with the playing item found at 7 makes 7 current.
                if ((index == -1) || (!AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOf(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The service's playback state is copied whenever it had a playlist, so the menu state
            // check sees it.
            newPlaylist.state = audioService.getState();
        }

        // Reached when the service had no playlist or when the lists match.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    // Clears the pending track info request
    void clearTrackInfoRequest()
    {
        // Leaves any running task alone; it only forgets the references.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // A newly filled track info dialog starts at the top
    void updateTrackInfoView()
    {
        // A newly filled track info dialog starts at the top.
        trackInfoScrollY = 0;
    }

    /**
     * False for null and for the value in lastBadHtml, so onPrepareDialog shows empty info for
     * that live URI without loading.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    // Must run on UI thread
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        // The request is complete, so it is forgotten before the dialog work is posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Posted so the dialog work runs on the main thread; it removes progress dialog 3,
            // fills the fields, resets the scroll and shows dialog 2, which onPrepareDialog then
            // populates.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    fillTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the fields dialog 2 reads. Artist, album and year are always emptied, so those
     * sections stay hidden; with no info, or the shared empty instance, only the title and
     * description remain.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        String shoutcastText;

        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String newline = System.getProperty("line.separator");

            // A non-empty song title goes below the item title after a blank line; otherwise the
            // item title stands alone.
            trackInfoTitle = ((info.getSongTitle().length() > 0) ?
                    audioItem.title + newline + newline + info.getSongTitle() : audioItem.title);

            StringBuilder text = new StringBuilder();

            // A non-zero status reads as online, 0 as offline.
            text.append(getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));

            text.append(newline);

            // Current listeners are shown against the listener slots; peak, maximum and bitrate
            // follow on their own lines.
            text.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.listenerSlots)));

            text.append(newline);

            text.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));

            text.append(newline);

            text.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));

            text.append(newline);

            text.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));

            shoutcastText = text.toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;

            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Formats a position in milliseconds through TimeFormatter.
     */
    private static String timeText(int positionMs)
    {
        return (TimeFormatter.formatTime(positionMs));
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; dismissing
     * with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Dialog 2 is filled from the track info fields each time it is shown. Dialog 3 starts the
     * matching metadata load: AudioLoader for live streams, AssetMetadataTask for assets,
     * UrlMetadataTask otherwise, each ending in showTrackInfo through TrackInfoListener.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
            {
                // Nothing is filled unless track info is being shown and the layout has been
                // inflated.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null)
                    {
                        String text;

                        // Empty titles show the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            text = trackInfoTitle;
                        }
                        else
                        {
                            text = getString(R.string.track_has_no_title);
                        }

                        title.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section shows its heading, line and text only for a non-empty value and
                    // hides all three otherwise; the same pattern repeats for album, year,
                    // Shoutcast and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the text is laid out; scrolling
                                // earlier could stop short of the saved offset.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: // Getting track info
            {
                final AudioItem audioItem = pendingTrackInfoItem;
                // With no pending item, for example after a cancel, the progress dialog is removed
                // in a later post.
                if (audioItem != null)
                {
                    if (audioItem.streamType.isLive())
                    {
                        // A live URI equal to lastBadHtml skips the network load and shows empty
                        // Shoutcast info at once.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;

                            InfoLoadTask.InfoCompleteListener listener = new TrackInfoListener(audioItem);
                            AudioLoader loader = new AudioLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;

                        InfoLoadTask.InfoCompleteListener listener = new TrackInfoListener(audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            trackInfoTask = metadataTask;

                            try
                            {
                                String filename = audioItem.uri;

                                // A recreated screen can prepare this dialog before its playlist has loaded.
                                String folder = (playlist != null) ? playlist.folder : null;

                                // Example: folder "f" and file "a.mp3" give "f/a.mp3"; a null or
                                // empty folder uses the bare file name.
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(filename);

                                metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                // On failure the request is cleared and showTrackInfo is posted
                                // with null info, so the dialog shows only title and description.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask metadataTask = new UrlMetadataTask(listener);
                            trackInfoTask = metadataTask;

                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds dialog 2, whose inflated view is kept in trackInfoView for onPrepareDialog, and
     * dialog 3, an indeterminate progress dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        final ProgressDialog loadingDialog;

        switch(id)
        {
            case 2: // Track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this)).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing the dialog ends the showing state that
                                // onSaveInstanceState records.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            case 3: // Getting track info
            {
                loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the load and removes the dialog so the next
                        // showDialog(3) builds it anew; with no task running the cancel changes
                        // nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // A delayed ad load also refills this screen's banner container.
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Attempt to play specified position in active playlist
    private void playTrack(int index)
    {
        // The index moves even when nothing can be played, so the list highlights the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an item or a service nothing is sent.
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if ((audioItem != null) && (audioService != null))
        {
            // Update service playlist and start track at index
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;

            audioService.setUiActive(true);

            Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());

            intent.putExtra("com.za2.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // A stored progress of 0 or more is sent as SEEK_TO; after a Rewind it is 0, so
                // playback restarts from the beginning.
                int position = audioCacheService.getProgress(audioItem.uri);
                if (position >= 0)
                {
                    // Resume from the last cached position
                    intent.putExtra("com.za2.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Dropped so showStatusText looks the title view up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * False without the cache service or a file name; otherwise checks that the path the cache
     * service gives for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                (new File(audioCacheService.getCachedFilePath(fileName)).exists()));
    }

    /**
     * Keeps the track a metadata load was started for; any result that is not ShoutcastInfo
     * reaches showTrackInfo as null, so only title and description are filled.
     */
    final class TrackInfoListener implements InfoLoadTask.InfoCompleteListener
    {
        final AudioItem track;

        TrackInfoListener(AudioItem track)
        {
            this.track = track;
        }

        @Override
        public void complete(final Object info)
        {
            showTrackInfo(track, (info instanceof ShoutcastInfo ? (ShoutcastInfo) info : null));
        }
    }
}
