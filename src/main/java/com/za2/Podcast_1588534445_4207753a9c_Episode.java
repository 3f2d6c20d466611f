/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart fetches
 * the playlist, shows a track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds the services and unregisters the receivers, so every service
 * call here must cope with a null service reference. Buttons, the context menu and the options
 * menu send actions to the services, either directly or as started-service intents, and the
 * services answer through broadcasts that update status text, seek bar, download bar and menu
 * items. trackIndex names the episode on screen, which can differ from the episode the audio
 * service is playing.
 */
package com.za2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.za2.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1588534445_4207753a9c_Episode extends AndromoActivity {
	/**
	 * Checked together with the cache service before any download action is offered; this class
	 * only reads it.
	 */
	private static boolean downloadEnabled=true;
	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper=new AndromoActivity.NavigationHelper();
	/**
	 * The binding flags are set just before bindService and cleared in onStop. They stop a second
	 * onStart from binding again while the first connection is still pending.
	 */
	private boolean cacheServiceBinding;
	private boolean audioServiceBinding;
	/**
	 * Position of a matching entry in R.array.activity_000_classes, found once in onCreate; it
	 * stays -1 when no entry matches. It names the parent in the analytics tracker string built in
	 * showTrack.
	 */
	int parentIndex=-1;
	/**
	 * Playlist index of the episode on screen; -1 means none yet. onSaveInstanceState saves it
	 * under "Track".
	 */
	private int trackIndex=-1;
	private boolean showShareButton=true;
	/**
	 * Default used until onStart reads the user's play mode from PodcastPreferences.
	 */
	private PlayMode playMode=PlayMode.STREAM;
	private Playlist playlist;
	private boolean cacheServiceBound;
	/**
	 * Menu item references captured in onCreateOptionsMenu. They stay null until the options menu
	 * exists, so every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private LocalBroadcastManager broadcastManager;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	/**
	 * Main-thread handler that delays the status refresh after a cached file is deleted.
	 */
	private final Handler handler=new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set by onToolbarSwatchReady and painted behind the controls and the header.
	 */
	private int toolbarColor;
	/**
	 * Icon and text tint for the control strip; applyColors replaces it with a theme or swatch
	 * color.
	 */
	private int toolbarTint=0xdfffffff;

	/**
	 * Sets up views, listeners and colors only. The playlist, services and receivers are attached
	 * in onStart, which runs after this.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both services report their state through local broadcasts, so the manager must exist
		// before onStart registers the receivers.
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1588534445_4207753a9c_activity_title);
		ViewStub controlsStub;
		// The episode controls are inflated into the stub. NO_ID makes the inflated view keep the
		// id it has in its layout, so the play, pause and buttons lookups below can find their
		// views.
		controlsStub=(ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
		}
		// The null checks let the layout leave out any control. Registering a view for a context
		// menu makes a long press on it open the menu built in onCreateContextMenu.
		if(playButton == null) playButton=(ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) pauseButton=(ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) buttonsView=findViewById(R.id.buttons);
		if(buttonsView != null) registerForContextMenu(buttonsView);
		// Specify parent index (if not yet set)
		if(parentIndex == -1) {
			// Scans the listed class-name arrays, prefixing each entry with the package name and
			// comparing it with a fixed class name. The labelled break leaves both loops at the
			// first match, so a duplicate entry resolves to its lowest index; a match at entry 3
			// gives parentIndex 3.
			int[] classArrays={R.array.activity_000_classes};
			int foundIndex=-1;
			search:
			for(int arrayId : classArrays) {
				String[] classNames=getResources().getStringArray(arrayId);
				String prefix=getPackageName() + ".";
				for(int index=0;index < classNames.length;index++) {
					if("com.za2.Podcast_1588534445_4207753a9c".equals(prefix + classNames[index])) {
						foundIndex=index;
						break search;
					}
				}
			}
			parentIndex=foundIndex;
		}
		// Restore instance state if possible
		if(savedInstanceState != null) {
			// Restore current track
			trackIndex=savedInstanceState.getInt("Track");
			// The trackIndex restored here is also what onStart shows once it has fetched the
			// playlist.
			if(playlist != null) {
				if(trackIndex != -1) showTrack(trackIndex);
			}
		}
		if(playlist != null) {
			// If caller requested initial track, show it
			if(trackIndex == -1) {
				Intent intent=getIntent();
				if(intent != null) {
					int requestedTrack=intent.getIntExtra("TRACK_INDEX",-1);
					playlist=Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist();
					showTrack(requestedTrack);
				}
			}
		}
		// The banner loads into the content ad container; onDelayedAdLoad repeats the same load.
		LinearLayout layout=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this,layout);
		// The hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 tells applyColors to take the tint from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * A tint of -1 is a sentinel meaning "resolve the color from the toolbar theme attribute"; if
	 * that attribute resolves to 0, the previous toolbarTint is kept. Any other value is stored as
	 * is, so opaque white (0xFFFFFFFF, which is -1) cannot be passed in as a real tint. The chosen
	 * tint colors the play and pause icons with SRC_IN, which keeps each icon's shape but paints
	 * it in the tint, and colors the time, status, track and date texts.
	 */
	private void applyColors(int tint) {
		if(tint == -1) {
			int toolbarTheme=AndromoUtils.resolveAttr(this,R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				tint=AndromoUtils.getThemeColor(AndromoUtils.resolveTheme(this,toolbarTheme));
				toolbarTint=tint;
			}
		}
		else {
			toolbarTint=tint;
		}
		ImageView playView=(ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(toolbarTint,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView=(ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(toolbarTint,PorterDuff.Mode.SRC_IN);
		}
		TextView textView=(TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(toolbarTint);
		}
		textView=(TextView)findViewById(R.id.status_text);
		if(textView != null) {
			textView.setTextColor(toolbarTint);
		}
		textView=(TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(toolbarTint);
		}
		textView=(TextView)findViewById(R.id.track_text);
		if(textView != null) {
			textView.setTextColor(toolbarTint);
		}
		textView=(TextView)findViewById(R.id.date_text);
		if(textView != null) {
			textView.setTextColor(toolbarTint);
		}
	}

	/**
	 * The layout is installed through the base class hook. It must contain the music_controls stub
	 * and the ids looked up in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the long-press menu for play, pause and the button strip from the current cache and
	 * playback state. Only the header is added until the cache service is bound and a playlist is
	 * loaded. onContextItemSelected matches item ids 11 to 19.
	 */
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu,v,menuInfo);
		if(menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Restrict context menu actions based on cache status
		if(audioCacheService != null && playlist != null) {
			AudioItem track=playlist.getItem(trackIndex);
			// Download items appear only for a downloadable episode that is not yet cached. A
			// cached episode goes to the else branch, which offers play, pause and stop.
			if(track != null && track.isDownloadable() && !audioCacheService.isFileCached(getCurrentFileUrl())) {
				// For example, status NONE adds Download and play (11) and Download (12). Status
				// QUEUED fails canDownload but adds Cancel download (13).
				if(downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu,11,R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu,12,R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu,13,R.string.audio_context_menu_cancel_download);
				}
				String currentFileUrl=getCurrentFileUrl();
				CacheStatus cacheStatus=audioCacheService == null ? CacheStatus.NONE : audioCacheService.getStatus(currentFileUrl);
				// Stream (14) is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if(cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.PAUSED) {
				}
				else {
					addMenuItemIfMissing(menu,14,R.string.audio_context_menu_stream);
				}
				// Pause and stop appear only when the service is playing this very episode from
				// this playlist. isCurrentTrackPlaying is false without a service, so audioService
				// is non-null whenever it is dereferenced here.
				if(isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu,16,R.string.audio_context_menu_pause);
				}
				if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu,17,R.string.audio_context_menu_stop);
				}
			}
			else {
				// With no audio service, isCurrentTrackPlaying returns false, so the condition
				// below is true without touching audioService and Play (15) is added.
				if(audioService == null) {
					if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu,15,R.string.audio_context_menu_play);
					}
				}
				else {
					if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu,15,R.string.audio_context_menu_play);
					}
					if(isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu,16,R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu,17,R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind (18) needs a seek bar position above zero. Delete (19) needs only the file to
			// be in the cache, whether or not the item is marked downloadable.
			if(seekBar != null && seekBar.getProgress() > 0) addMenuItemIfMissing(menu,18,R.string.audio_context_menu_rewind);
			if(audioCacheService.isFileCached(getCurrentFileUrl())) addMenuItemIfMissing(menu,19,R.string.audio_context_menu_delete);
		}
	}

	/**
	 * The findItem check keeps one id from being added twice while a single menu is built.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu,int itemId,int titleResId) {
		if(menu.findItem(itemId) == null) menu.add(0,itemId,0,titleResId);
	}

	/**
	 * Handles the ids added in onCreateContextMenu. When the cache service is not bound, download
	 * and delete fall back to starting AudioCacheService with an action intent carrying the file
	 * URL. Cancel has no fallback and does nothing in that case.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		String currentFileUrl;
		Intent intent;
		switch(item.getItemId()) {
			case 11:
				if(playlist != null) {
					AudioItem track=playlist.getItem(trackIndex);
					if(track != null) {
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, because Android treats pending intents with equal intents and the
						// same request code as one. It is handed to the cache service along with
						// the autoplay request.
						int requestCode=RequestCodeGenerator.next();
						PendingIntent pendingIntent=Podcast_1588534445_4207753a9c.createPlayPendingIntent(this,playlist,trackIndex,track.title,requestCode);
						if(audioCacheService != null) {
							currentFileUrl=getCurrentFileUrl();
							audioCacheService.startDownload(currentFileUrl,false,true,pendingIntent);
						}
						else {
							intent=new Intent("com.za2.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.za2.extra.FROM_URI",getCurrentFileUrl());
							intent.putExtra("com.za2.extra.AUTOPLAY",true);
							intent.putExtra("com.za2.extra.AUTOPLAY_INTENT",pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			case 12:
				if(audioCacheService != null) {
					currentFileUrl=getCurrentFileUrl();
					audioCacheService.downloadFile(currentFileUrl,false);
				}
				else {
					intent=new Intent("com.za2.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
					intent.putExtra("com.za2.extra.FROM_URI",getCurrentFileUrl());
					intent.putExtra("com.za2.extra.AUTOPLAY",false);
					startService(intent);
				}
				return true;
			case 13:
				if(audioCacheService != null) {
					currentFileUrl=getCurrentFileUrl();
					audioCacheService.cancelDownload(currentFileUrl);
				}
				return true;
			case 14:
				// Stream always uses STREAM mode, whatever the saved preference; Play (15) uses
				// the mode read in onStart.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15:
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if(isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				// When the service holds a different playlist, nothing is sent and that playback
				// keeps running.
				if(isPlaylistActive()) {
					intent=new Intent("com.za2.audio.action.STOP",null,getApplicationContext(),AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			case 18:
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item, which may not be the episode on screen. The seek bar resets only when the
				// displayed episode is the one playing.
				if(isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentFileInfo=playlist.getCurrentItem();
						if(currentFileInfo != null) audioCacheService.setProgress(currentFileInfo.uri,0);
					}
					if(getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					return true;
				}
				return true;
			case 19:
				if(audioCacheService != null) {
					currentFileUrl=getCurrentFileUrl();
					audioCacheService.deleteCachedFile(currentFileUrl);
				}
				else {
					intent=new Intent("com.za2.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
					intent.putExtra("com.za2.extra.FROM_URI",getCurrentFileUrl());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The cache-status helpers treat an unbound cache service as false or NONE, so they can be
	 * called at any point in the lifecycle.
	 */
	private boolean isDownloading(String url) {
		if(audioCacheService == null) return false;
		CacheStatus status=audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String url) {
		if(audioCacheService == null) return false;
		CacheStatus status=audioCacheService.getStatus(url);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Prefers the cache's status and uses the fallback only when that status is NONE. For example,
	 * a DOWNLOADED file keeps showing DOWNLOADED while it plays, and a file with status NONE shows
	 * the fallback PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String url,CacheStatus fallback) {
		CacheStatus status=audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : fallback;
	}

	private CacheStatus getCacheStatus(String url) {
		CacheStatus status;
		if(audioCacheService != null) {
			status=audioCacheService.getStatus(url);
		}
		else {
			status=CacheStatus.NONE;
		}
		return status;
	}

	/**
	 * A download is allowed for every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
	 * and never without the cache service.
	 */
	private boolean canDownload(String url) {
		if(audioCacheService == null) return false;
		CacheStatus status=getCacheStatus(url);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	/**
	 * A null or zero-length URL never matches, so a broadcast without a file cannot change the
	 * displayed track.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
	}

	/**
	 * Checks only the playlist's own current index; unlike isCurrentTrackPlaying, it does not
	 * consult the audio service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Both checks require the service to hold the same playlist (isSame), so an equal index in a
	 * different playlist does not count.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.playingIndex == trackIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * A reused activity receives the new request here. The playlist is replaced only when the
	 * manager has one, and a missing TRACK_INDEX (-1) keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist newList=Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist();
			if(newList != null) playlist=newList;
			int newTrack=intent.getIntExtra("TRACK_INDEX",-1);
			if(newTrack != -1) showTrack(newTrack);
		}
	}

	/**
	 * Fills the episode screen for a playlist index; an index the playlist cannot resolve is
	 * ignored and trackIndex stays unchanged. After the texts, it refreshes cache status, download
	 * bar, saved position, duration, menu items and play/pause state, so it also serves as the
	 * general refresh after a playlist change.
	 */
	private void showTrack(int track) {
		if(playlist != null) {
			AudioItem currentFileInfo=playlist.getItem(track);
			if(currentFileInfo != null) {
				trackIndex=track;
				String title=currentFileInfo.title;
				String description=currentFileInfo.description;
				String date="";
				// A parseable date becomes a relative span such as "3 days ago", measured at
				// minute resolution with abbreviated units. An unparseable date is shown as is,
				// and an empty one hides the date row.
				if(currentFileInfo.date != null && currentFileInfo.date.length() > 0) {
					Date dateTime=DateParser.parse(currentFileInfo.date);
					Date now=new Date();
					if(dateTime != null) {
						date=DateUtils.getRelativeTimeSpanString(dateTime.getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date=currentFileInfo.date;
					}
				}
				TextView textView=(TextView)findViewById(R.id.title_text);
				if(textView != null) textView.setText(title);
				textView=(TextView)findViewById(R.id.track_text);
				// The counter is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
				// the x_of_y string.
				if(trackIndex != -1 && playlist != null) {
					String trackText=getString(R.string.x_of_y,trackIndex + 1,playlist.size());
					if(textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(textView != null) textView.setVisibility(View.GONE);
				}
				textView=(TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(textView != null) textView.setVisibility(View.GONE);
				}
				textView=(TextView)findViewById(R.id.description_text);
				if(textView != null) {
					if(description != null) {
						textView.setText(description);
					}
					else {
						textView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading=(TextView)findViewById(R.id.artist_heading);
				View artistLine=findViewById(R.id.artist_line);
				TextView artistText=(TextView)findViewById(R.id.artist_text);
				{
					// The artist heading, divider and text are shown only for non-empty artist
					// text; otherwise all three are hidden.
					String artist="";
					if(artist.length() > 0) {
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistText != null) {
							artistText.setText(artist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistText != null) artistText.setVisibility(View.GONE);
					}
				}
				// The status text comes from the cache service. It is left unchanged while that
				// service is unbound, and cacheConnection redoes it after binding.
				refreshStatus(currentFileInfo.uri);
				CacheStatus cacheStatus;
				cacheStatus=getCacheStatus(currentFileInfo.uri);
				// The download bar stays only while this file is DOWNLOADING; progress broadcasts
				// show it again.
				if(cacheStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(currentFileInfo.uri);
				// The item duration is scaled by 1000 for the seek bar, so a duration of 90 gives
				// a maximum of 90000. A zero or negative duration leaves the previous total and
				// maximum in place.
				if(currentFileInfo.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(currentFileInfo.duration));
					if(getSeekBar() != null) seekBar.setMax(currentFileInfo.duration * 1000);
				}
				updateGotoCurrentVisibility();
				updateMenuItems();
				refreshPlaybackState();
				String activityTitle=getActivityTitleForAnalytics();
				String tracker="Podcast (" + ActivityNames.getName(this,parentIndex) + ")";
			}
		}
	}

	/**
	 * Captures the go-to-current, download, cancel and delete items so updateMenuItems and
	 * onPrepareOptionsMenu can toggle them later. The share item is either pinned to the toolbar
	 * with its icon or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu,menu);
		gotoCurrentTrackItem=menu.findItem(R.id.goto_current_track);
		downloadItem=menu.findItem(R.id.download);
		cancelDownloadItem=menu.findItem(R.id.cancel_download);
		deleteItem=menu.findItem(R.id.delete);
		if(showShareButton) {
			MenuItem shareItem=menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater,menu,true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String currentFileUrl;
		switch(item.getItemId()) {
			case R.id.preferences:
				intent=new Intent(this,PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Jumps to the playlist's current index. When that index is -1 there is no current
			// track, and only a toast is shown.
			case R.id.goto_current_track: {
				Playlist playlist=this.playlist;
				int currentTrackNumber;
				if(playlist != null) {
					if((currentTrackNumber=playlist.getCurrentIndex()) != -1) {
						showTrack(currentTrackNumber);
					}
					else {
						Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Shares one plain-text line built from the shown episode: the title, an optional part
			// in parentheses, then the URI. For example, title Ep, artist A, album B and no date
			// give "Ep (A, B) " followed by the URI, inserted into the listening_to string.
			// Without a playlist, the activity title is shared instead.
			case R.id.share: {
				String listeningTo=getTitle().toString();
				String shareText="";
				String date;
				String artist;
				String album;
				boolean haveArtist;
				boolean haveAlbum;
				boolean haveDate;
				Playlist playlist=this.playlist;
				if(playlist != null) {
					AudioItem currentFileInfo=playlist.getItem(trackIndex);
					if(currentFileInfo != null) {
						String title=currentFileInfo.title;
						artist=currentFileInfo.artist;
						album=currentFileInfo.album;
						date=currentFileInfo.date;
						haveArtist=artist != null && artist.length() > 0;
						haveAlbum=album != null && album.length() > 0;
						haveDate=date != null && date.length() > 0;
						// Inside the parentheses, the artist comes first when present, then the
						// album, then the date formatted with abbreviated fields. A date that does
						// not parse is left out.
						if(haveArtist || haveAlbum || haveDate) {
							title+=" (";
							if(haveArtist) {
								title+=artist;
								if(haveAlbum) title+=", " + album;
								if(haveDate) {
									Date dateTime=DateParser.parse(date);
									if(dateTime != null) title+=", " + DateUtils.formatDateTime(this,dateTime.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(haveAlbum) {
								title+=album;
								if(haveDate) {
									Date dateTime=DateParser.parse(date);
									if(dateTime != null) title+=", " + DateUtils.formatDateTime(this,dateTime.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if(haveDate) {
								Date dateTime=DateParser.parse(date);
								if(dateTime != null) title+=DateUtils.formatDateTime(this,dateTime.getTime(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title+=")";
						}
						title+=" ";
						shareText=title + currentFileInfo.uri;
					}
					listeningTo=shareText;
				}
				intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.listening_to,listeningTo));
				startActivity(intent);
				return true;
			}
			// Same steps as context item 18.
			case R.id.rewind:
				if(isPlaylistActive()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentFileInfo=playlist.getCurrentItem();
						if(currentFileInfo != null) audioCacheService.setProgress(currentFileInfo.uri,0);
					}
					if(getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if(isPlaylistActive()) {
					Intent intentAudioService=new Intent("com.za2.audio.action.STOP",null,getApplicationContext(),AudioService.class);
					startService(intentAudioService);
				}
				return true;
			// Download, delete and cancel mirror context items 12, 19 and 13, including the intent
			// fallback when the cache service is not bound.
			case R.id.download:
				if(audioCacheService != null) {
					currentFileUrl=getCurrentFileUrl();
					audioCacheService.downloadFile(currentFileUrl,false);
				}
				else {
					intent=new Intent("com.za2.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
					intent.putExtra("com.za2.extra.FROM_URI",getCurrentFileUrl());
					intent.putExtra("com.za2.extra.AUTOPLAY",false);
					startService(intent);
				}
				return true;
			case R.id.delete:
				if(audioCacheService != null) {
					currentFileUrl=getCurrentFileUrl();
					audioCacheService.deleteCachedFile(currentFileUrl);
				}
				else {
					intent=new Intent("com.za2.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
					intent.putExtra("com.za2.extra.FROM_URI",getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if(audioCacheService != null) {
					currentFileUrl=getCurrentFileUrl();
					audioCacheService.cancelDownload(currentFileUrl);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the URI of the shown episode, or an empty string when there is no playlist or
	 * trackIndex does not resolve.
	 */
	private String getCurrentFileUrl() {
		Playlist playlist=this.playlist;
		if(playlist != null) {
			AudioItem currentFileInfo=playlist.getItem(trackIndex);
			if(currentFileInfo != null) return currentFileInfo.uri;
		}
		return "";
	}

	/**
	 * Runs each time the screen returns to the foreground: it shows the saved or requested track,
	 * reloads the play mode, binds the services and registers the receivers. Each of these steps
	 * is guarded, so starting again without an onStop in between neither binds nor registers
	 * twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(playlist == null) {
			playlist=Podcast_1588534445_4207753a9c_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null) {
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent=getIntent();
				if(intent != null) {
					int trackIndex=intent.getIntExtra("TRACK_INDEX",-1);
					if(trackIndex != -1) showTrack(trackIndex);
				}
			}
		}
		// Re-read on every start so a change made in PodcastPreferences applies on return.
		playMode=PodcastPreferences.getPlayMode(this);
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding=true;
			// Player type 2 is the same value playTrack sets on the service and that the receivers
			// and the connection callback compare against.
			Intent serviceIntent=new Intent("com.za2.audio.action.START",null,getApplicationContext(),AudioService.class);
			serviceIntent.putExtra("com.za2.extra.PLAYER_TYPE",2);
			bindService(serviceIntent,audioConnection,Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding=true;
			// The cache service is started as well as bound, so it can keep running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while bound.
			Intent intent=new Intent("com.za2.AudioCache.action.START",null,getApplicationContext(),AudioCacheService.class);
			startService(intent);
			bindService(intent,cacheConnection,Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceBound) {
			if(audioCacheService != null) {
				audioCacheService.selectCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1588534445_4207753a9c_cache.dat");
			}
		}
		// Each receiver is registered once per start. onStop unregisters it and nulls the field,
		// so the next onStart registers a fresh one.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.za2.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.za2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.za2.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.za2.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.za2.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
		}
		if(fileDownloaderReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.za2.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.za2.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.za2.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.za2.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver=new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver,intentFilter);
		}
		if(audioCacheServiceReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.za2.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.za2.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.za2.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.za2.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.za2.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.za2.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.za2.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.za2.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver=new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) broadcastManager.registerReceiver(audioCacheServiceReceiver,intentFilter);
		}
		// Brings the seek bar in line with the service or the saved progress; while the audio
		// service is unbound it changes nothing on screen.
		updateProgressUI();
	}

	/**
	 * Only trackIndex is saved; onStart fetches the playlist itself again from the playlist
	 * manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save track index
		savedInstanceState.putInt("Track",trackIndex);
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onStop() {
		super.onStop();
		// The cache state is saved before the service reference is cleared below.
		AudioCacheService.saveCache(this,audioCacheService);
		// Unbinding also covers a bind that is still in progress. Both flags and the reference are
		// reset, so later code sees the service as gone.
		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound=false;
			audioServiceBinding=false;
			audioService=null;
		}
		if(cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound=false;
			cacheServiceBinding=false;
			audioCacheService=null;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver=null;
		}
		if(audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver=null;
		}
		// The cached view references are dropped so the getters look them up again after the next
		// start.
		statusText=null;
		seekBar=null;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1588534445_4207753a9c_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is offered only when the service holds this playlist and its current track
		// is known and differs from the one on screen.
		if(gotoCurrentTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean isPlaylistActive=playlist.isSame(audioService.getPlaylist());
				int currentTrack=playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Delete needs a cached, downloadable file. Download needs an uncached, downloadable file
		// in an allowed status. Cancel needs an uncached file that is QUEUED or DOWNLOADING. All
		// three are hidden without the cache service or a playlist.
		if(downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFileUrl=getCurrentFileUrl();
			AudioItem currentFileInfo=playlist.getItem(trackIndex);
			boolean isDownloadable=currentFileInfo != null && currentFileInfo.isDownloadable() && !audioCacheService.isFileCached(currentFileUrl);
			if(downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(currentFileUrl));
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileUrl));
			if(deleteItem != null) deleteItem.setVisible(currentFileInfo != null && currentFileInfo.isDownloadable() && audioCacheService.isFileCached(getCurrentFileUrl()));
		}
		else {
			if(downloadItem != null) downloadItem.setVisible(false);
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if(deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A swatch color of -1 leaves the backgrounds unchanged. The title color always goes to
	 * applyColors, where -1 again means "use the theme tint".
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultSwatchColor,int defaultSwatchTitleColor) {
		if(defaultSwatchColor != -1) {
			toolbarColor=defaultSwatchColor;
			LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header=(LinearLayout)findViewById(R.id.episode_header);
			if(header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(defaultSwatchTitleColor);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this,"material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this,layout);
	}

	/**
	 * Recomputes the visibility of the three download items and invalidates the options menu only
	 * when one of them changes, so frequent progress broadcasts do not rebuild the menu each time.
	 * Here Cancel depends on the DOWNLOADING status only.
	 */
	private void updateMenuItems() {
		boolean update=false;
		if(audioCacheService == null || playlist == null) {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update=true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update=true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update=true;
			}
		}
		else {
			String currentFileUrl=getCurrentFileUrl();
			AudioItem currentFileInfo=playlist.getItem(trackIndex);
			boolean isDownloadable=currentFileInfo != null && currentFileInfo.isDownloadable() && !audioCacheService.isFileCached(currentFileUrl);
			if(downloadItem != null) {
				boolean shown=downloadItem.isVisible();
				boolean shouldBeShown=isDownloadable && canDownload(currentFileUrl);
				if(shown != shouldBeShown) {
					downloadItem.setVisible(shouldBeShown);
					update=true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean shown=cancelDownloadItem.isVisible();
				boolean shouldBeShown=isDownloadable && isDownloading(currentFileUrl);
				if(shown != shouldBeShown) {
					cancelDownloadItem.setVisible(shouldBeShown);
					update=true;
				}
			}
			if(deleteItem != null) {
				boolean shown=deleteItem.isVisible();
				boolean shouldBeShown=currentFileInfo != null && currentFileInfo.isDownloadable() && audioCacheService.isFileCached(getCurrentFileUrl());
				if(shown != shouldBeShown) {
					deleteItem.setVisible(shouldBeShown);
					update=true;
				}
			}
		}
		if(update) supportInvalidateOptionsMenu();
	}

	/**
	 * Starts the shown episode in the given mode. Local or remote items play directly, and items
	 * marked streamable or not downloadable start nothing. A cached file plays from the cache,
	 * STREAM mode streams, and otherwise a download is requested. Each play path sends the seek
	 * bar position as SEEK_TO and saves it as the file's progress, so playback resumes where the
	 * bar stands.
	 */
	private void playTrack(PlayMode playMode) {
		Intent intent;
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service receives this playlist before the play intent, which identifies the
			// episode only by TRACK_INDEX.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType=2;
				audioService.setUiActive(true);
			}
			final AudioItem currentFileInfo=playlist.getItem(trackIndex);
			if(currentFileInfo != null) {
				if(currentFileInfo.isLocal() || currentFileInfo.isRemote()) {
					intent=new Intent("com.za2.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
					intent.putExtra("com.za2.extra.TRACK_INDEX",trackIndex);
					intent.putExtra("com.za2.extra.PLAYER_TYPE",2);
					int seekTo=getSeekPosition();
					intent.putExtra("com.za2.extra.SEEK_TO",seekTo);
					if(audioCacheService != null) audioCacheService.setProgress(currentFileInfo.uri,seekTo);
					setStatusText(CacheStatus.PLAYING);
					startAndBindService(intent);
				}
				else if(currentFileInfo.isStreamable() || !currentFileInfo.isDownloadable()) {
				}
				else {
					if(audioCacheService != null) {
						if(audioCacheService.isFileCached(currentFileInfo.uri)) {
							intent=new Intent("com.za2.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
							intent.putExtra("com.za2.extra.TRACK_INDEX",trackIndex);
							intent.putExtra("com.za2.extra.PLAYER_TYPE",2);
							int seekTo=getSeekPosition();
							intent.putExtra("com.za2.extra.SEEK_TO",seekTo);
							audioCacheService.setProgress(currentFileInfo.uri,seekTo);
							CacheStatus displayStatus;
							// A cached file that the service is already streaming is labelled
							// STREAMING instead of PLAYING.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								displayStatus=CacheStatus.STREAMING;
							}
							else {
								displayStatus=CacheStatus.PLAYING;
							}
							setStatusText(displayStatus);
							startAndBindService(intent);
						}
						else if(playMode == PlayMode.STREAM) {
							intent=new Intent("com.za2.audio.action.PLAY",null,getApplicationContext(),AudioService.class);
							intent.putExtra("com.za2.extra.TRACK_INDEX",trackIndex);
							intent.putExtra("com.za2.extra.PLAYER_TYPE",2);
							int seekTo=getSeekPosition();
							intent.putExtra("com.za2.extra.SEEK_TO",seekTo);
							audioCacheService.setProgress(currentFileInfo.uri,seekTo);
							CacheStatus displayStatus;
							// A stream request for a file the service is already playing locally
							// is labelled PLAYING instead of STREAMING.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocal()) {
								displayStatus=CacheStatus.PLAYING;
							}
							else {
								displayStatus=CacheStatus.STREAMING;
							}
							setStatusText(displayStatus);
							startAndBindService(intent);
						}
						else if(canDownload(currentFileInfo.uri)) {
							String fromUri=currentFileInfo.uri;
							if(fromUri != null && fromUri.length() > 0) {
								// The seek position is saved before the download is requested.
								// Missing storage, or a download that fails to start, is reported
								// by a toast.
								if(NetworkUtils.isStorageAvailable()) {
									audioCacheService.setProgress(currentFileInfo.uri,getSeekPosition());
									boolean downloadStarted=audioCacheService.downloadFile(fromUri,true);
									if(!downloadStarted) {
										Toast.makeText(this,R.string.error_unable_to_start_download,Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this,R.string.error_external_storage_not_available,Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						Toast.makeText(this,R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private ServiceConnection audioConnection=new ServiceConnection() {
		// Reconciles playlists once the audio service binds. If the service holds a different
		// non-empty playlist that is preparing, playing or paused, that playlist is left alone; an
		// idle or empty one is replaced by this activity's playlist. A matching playlist is
		// adopted, so both sides share the service's instance. Without a playlist of its own, the
		// activity takes the service's playlist when its player type is 2 and its detail activity
		// or class key matches this class.
		public void onServiceConnected(ComponentName name,IBinder service) {
			// We have bound to AudioService, cast the IBinder and get AudioService instance
			audioService=(AudioService)((ServiceBinder)service).serviceReference.get();
			if(audioService == null) return;
			audioServiceBound=true;
			updateProgressUI();
			if(playlist != null) {
				Playlist servicePlaylist=audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(!playlist.isSame(servicePlaylist)) {
						if(servicePlaylist.state == AudioService.PlaybackState.Preparing || servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused) {
						}
						else {
							audioService.setPlaylist(playlist);
							audioService.playerType=2;
						}
					}
					else {
						playlist=servicePlaylist;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType=2;
				}
				supportInvalidateOptionsMenu();
				// On return to an episode paused in the service, the time starts blinking so the
				// paused state is visible.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentFileInfo=playlist.getCurrentItem();
					if(currentFileInfo != null && currentFileInfo.isSameAs(audioService.getCurrentItem())) startTextBlink();
				}
			}
			else {
				Playlist servicePlaylist=audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className=getClass().getName();
					if(className.equals(servicePlaylist.detailActivity) || className.contains(servicePlaylist.classKey)) {
						playlist=servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Android calls this only when the connection is lost unexpectedly; onStop handles normal
		// unbinding.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound=false;
			audioService=null;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {
		// Once the cache service binds, it loads the cache files, shows the status and restores
		// the saved position. The restore is skipped when the audio service is playing this very
		// track, because its live position takes precedence. The menu items are then recomputed.
		public void onServiceConnected(ComponentName name,IBinder service) {
			audioCacheService=(AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound=true;
			if(audioCacheService != null) {
				audioCacheService.selectCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1588534445_4207753a9c_cache.dat");
				if(playlist != null) {
					AudioItem currentFileInfo=playlist.getItem(trackIndex);
					if(currentFileInfo != null) {
						refreshStatus(currentFileInfo.uri);
						boolean localMatchesPlayingTrack=audioService != null && playlist.isSame(audioService.getPlaylist()) && audioService.playingIndex == trackIndex;
						if(audioService == null || !localMatchesPlayingTrack) {
							restoreProgress(currentFileInfo.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound=false;
			audioCacheService=null;
		}
	};

	/**
	 * Plays in the preferred mode. playPauseFor switches the button strip between this listener
	 * and the pause listener.
	 */
	private View.OnClickListener playClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	};

	private View.OnClickListener pauseClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			pausePlayback();
		}
	};

	/**
	 * Starting the service lets it outlive this binding. bindService is called only when not
	 * already bound, and the connection callback then refreshes the progress UI.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if(audioServiceBound) {
			updateProgressUI();
		}
		else {
			audioServiceBinding=true;
			bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Pauses only when the service is playing the shown episode from this playlist. The cache
	 * status is set to PAUSED before the pause request is sent.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
			if(audioCacheService != null) audioCacheService.setStatus(getCurrentFileUrl(),CacheStatus.PAUSED);
			Intent intent=new Intent("com.za2.audio.action.PAUSE",null,getApplicationContext(),AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Saves the status together with the audio service's current position when there is one.
	 * Without an audio service the position is -1, and only the status is written.
	 */
	private void setCacheStatus(String url,CacheStatus status) {
		if(url != null && audioCacheService != null && playlist != null) {
			int position;
			if(audioService != null) {
				position=audioService.getCurrentPosition();
			}
			else {
				position=-1;
			}
			if(position != -1) {
				audioCacheService.setProgressWithStatus(url,position,status);
				return;
			}
			audioCacheService.setStatus(url,status);
		}
	}

	/**
	 * Maps a service playback state to the UI. Playing shows the pause button, live progress, and
	 * the cache status or PLAYING. Paused blinks the time and shows PAUSED. Stopped resets the
	 * progress and shows the cache status or STOPPED. Preparing shows "buffering" only for a
	 * downloadable file that is not yet cached.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		playPauseFor(state == AudioService.PlaybackState.Playing);
		if(state == AudioService.PlaybackState.Playing) {
			updateProgressUI();
			stopTextBlink();
			CacheStatus status=resolveCacheStatus(getCurrentFileUrl(),CacheStatus.PLAYING);
			setStatusText(status);
		}
		else if(state == AudioService.PlaybackState.Paused) {
			startTextBlink();
			setStatusText(CacheStatus.PAUSED);
		}
		else if(state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopTextBlink();
			CacheStatus status=resolveCacheStatus(getCurrentFileUrl(),CacheStatus.STOPPED);
			setStatusText(status);
		}
		else if(state == AudioService.PlaybackState.Preparing) {
			stopTextBlink();
			if(playlist != null) {
				AudioItem currentFileInfo=playlist.getItem(trackIndex);
				if(currentFileInfo != null) {
					if(currentFileInfo.isDownloadable()) {
						boolean isCached=audioCacheService != null && audioCacheService.isFileCached(currentFileInfo.uri);
						if(!isCached) setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * true shows the pause button (playback running) and false shows the play button; the strip's
	 * click listener follows the same choice.
	 */
	private void playPauseFor(boolean toPause) {
		if(playButton == null) playButton=(ImageButton)findViewById(R.id.play);
		if(pauseButton == null) pauseButton=(ImageButton)findViewById(R.id.pause);
		if(buttonsView == null) buttonsView=findViewById(R.id.buttons);
		if(buttonsView != null) {
			buttonsView.setOnClickListener(toPause ? pauseClickListener : playClickListener);
		}
		if(playButton != null) playButton.setVisibility(toPause ? View.GONE : View.VISIBLE);
		if(pauseButton != null) pauseButton.setVisibility(toPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * The seek bar's progress is the start position sent with a play request; it is 0 when the bar
	 * is missing.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	private void setCurrentTime(String currentTime) {
		if(timeCurrentText == null) timeCurrentText=(TextView)findViewById(R.id.time_current);
		if(timeCurrentText != null) timeCurrentText.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if(timeTotalText == null) timeTotalText=(TextView)findViewById(R.id.time_total);
		if(timeTotalText != null) timeTotalText.setText(totalTime);
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void setStatusText(CacheStatus status) {
		if(statusText == null) statusText=(TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	private void setStatusMessage(String status) {
		if(statusText == null) statusText=(TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Same mapping as applyPlaybackState, but the state is read from the bound service instead of
	 * a broadcast, and the play/pause button follows isPlaying.
	 */
	private void refreshPlaybackState() {
		if(audioService != null) {
			playPauseFor(audioService.isPlaying());
			AudioService.PlaybackState state=audioService.getState();
			if(state == AudioService.PlaybackState.Playing) {
				updateProgressUI();
				stopTextBlink();
				CacheStatus status=resolveCacheStatus(getCurrentFileUrl(),CacheStatus.PLAYING);
				setStatusText(status);
			}
			else if(state == AudioService.PlaybackState.Paused) {
				startTextBlink();
				setStatusText(CacheStatus.PAUSED);
			}
			else if(state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopTextBlink();
				CacheStatus status=resolveCacheStatus(getCurrentFileUrl(),CacheStatus.STOPPED);
				setStatusText(status);
			}
			else if(state == AudioService.PlaybackState.Preparing) {
				stopTextBlink();
				if(playlist != null) {
					AudioItem currentFileInfo=playlist.getItem(trackIndex);
					if(currentFileInfo != null && currentFileInfo.isDownloadable()) {
						boolean isCached=audioCacheService != null && audioCacheService.isFileCached(currentFileInfo.uri);
						if(!isCached) setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Nothing is shown until the cache service is bound.
	 */
	private void refreshStatus(String url) {
		if(audioCacheService != null) {
			CacheStatus cacheStatus=audioCacheService.getStatus(url);
			setStatusText(cacheStatus);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar is visible only while progress is below max: 500 of 1000 shows it, 1000 of 1000
	 * hides it.
	 */
	private void updateDownloadProgress(int progress,int max) {
		if(downloadProgress == null) downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Only a positive saved position moves the seek bar; zero or a negative value leaves the bar
	 * unchanged.
	 */
	private void restoreProgress(String url) {
		if(audioCacheService != null) {
			int position=audioCacheService.getProgress(url);
			if(position > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}

	/**
	 * Caches the seek bar on first use; onStop clears the field, so the lookup runs again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) seekBar=(SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private void resetProgress() {
		if(seekBar == null) seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The blinker toggles the current time's visibility through the runnable below. Stopping it
	 * forces the text visible again, but only once the time view has been looked up.
	 */
	private void startTextBlink() {
		if(textBlinker != null) textBlinker.start();
	}

	private void stopTextBlink() {
		if(textBlinker != null && timeCurrentText != null) {
			textBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The next visibility to apply; it flips each time the blink runnable runs.
	 */
	private boolean textBlinkVisible;
	// Toggles the current time text while blinking
	private BlinkHandler textBlinker=new BlinkHandler(new Runnable() {
		public void run() {
			if(timeCurrentText != null) {
				timeCurrentText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible=!textBlinkVisible;
			}
		}
	});

	/**
	 * Always looks up the seek bar again, but changes it only when the audio service is bound. If
	 * the service has loaded the shown episode, the bar takes the service's duration and live
	 * position, and the one-second updater starts when playing. Otherwise the bar shows the
	 * cache's saved position for the shown episode.
	 */
	private void updateProgressUI() {
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean hasPlaylistActive=playlist != null && playlist.isSame(audioService.getPlaylist());
			boolean isSameTrack=hasPlaylistActive && audioService.playingIndex == trackIndex;
			if(audioService.isLoaded() && isSameTrack) {
				int duration=audioService.getDuration();
				seekBar.setMax(duration);
				int position=audioService.getCurrentPosition();
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration=audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater,1000);
			}
			else {
				AudioItem currentFileInfo=playlist != null ? playlist.getItem(trackIndex) : null;
				if(audioCacheService != null && currentFileInfo != null) {
					int savedPosition=audioCacheService.getProgress(currentFileInfo.uri);
					if(savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatTime(savedPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only when it is playing this episode, but the new
			// position is always saved to the cache, so a later play starts from there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
					if(fromUser && audioService != null) {
						boolean isSamePlaylist=playlist != null && playlist.isSame(audioService.getPlaylist());
						if(isSamePlaylist && audioService.playingIndex == trackIndex) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						if(audioCacheService != null) audioCacheService.setProgress(getCurrentFileUrl(),progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			boolean shouldPause=audioService.isPlaying() && isSameTrack;
			playPauseFor(shouldPause);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays and stops rescheduling once it pauses
	 * or stops. The position is copied to the bar only for the shown episode.
	 */
	private Runnable progressUpdater=new Runnable() {
		public void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist=playlist != null && playlist.isSame(audioService.getPlaylist());
				boolean isSameTrack=isSamePlaylist && audioService.playingIndex == trackIndex;
				if(isSameTrack) {
					int position=audioService.getCurrentPosition();
					if(position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater,1000);
			}
		}
	};

	/**
	 * Reacts to audio service broadcasts. STATE_CHANGED is applied only when it comes from player
	 * type 2 and concerns the shown episode while it is the playlist's current item; any other
	 * state change resets the controls to idle. POSITION_CHANGED is matched by file URL and is
	 * also stored as saved progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if("com.za2.broadcast.STATE_CHANGED".equals(action)) {
				String state=intent.getStringExtra("com.za2.extra.STATE");
				int playerType=intent.getIntExtra("com.za2.extra.PLAYER_TYPE",0);
				AudioItem currentFileInfo=intent.getParcelableExtra("com.za2.extra.CURRENT_ITEM");
				if(playerType == 2 && playlist != null && currentFileInfo != null && playlist.getCurrentIndex() == trackIndex && currentFileInfo.isSameAs(playlist.getCurrentItem())) {
					// The state extra must name a PlaybackState constant, since valueOf throws
					// otherwise.
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentVisibility();
					}
				}
				else {
					resetProgress();
					playPauseFor(false);
					stopTextBlink();
				}
			}
			else if("com.za2.broadcast.POSITION_CHANGED".equals(action)) {
				String file=intent.getStringExtra("com.za2.extra.FILE");
				if(isCurrentFile(file)) {
					int position=intent.getIntExtra("com.za2.extra.SEEK_POSITION",0);
					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if(audioCacheService != null) {
						audioCacheService.setProgress(file,position);
					}
				}
			}
			else if("com.za2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("com.za2.broadcast.TRACK_CHANGED".equals(action)) {
				// When the service moves to another track, the screen follows it to the new index.
				int index=intent.getIntExtra("com.za2.extra.TRACK_INDEX",-1);
				if(index != trackIndex) {
					showTrack(index);
				}
			}
			else if("com.za2.broadcast.ERROR".equals(action)) {
				if(audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Uses the same rule as onPrepareOptionsMenu, but invalidates the menu only when the item's
	 * visibility changes.
	 */
	private void updateGotoCurrentVisibility() {
		if(gotoCurrentTrackItem != null) {
			boolean shown=gotoCurrentTrackItem.isVisible();
			boolean shouldBeShown=audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if(shown != shouldBeShown) {
				gotoCurrentTrackItem.setVisible(shouldBeShown);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Reacts to downloader broadcasts for the shown file only. Progress reads as bytes of a total,
	 * or as bytes alone when the total is 0, and the bar moves only when the total is known.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context,Intent intent) {
			String action=intent.getAction();
			if("com.za2.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					long downloaded=intent.getLongExtra("com.za2.extra.PROGRESS_BYTES",0);
					long total=intent.getLongExtra("com.za2.extra.TOTAL_BYTES",0);
					String statusMessage;
					if(total > 0) {
						statusMessage=TimeFormatter.formatDownloadProgress(context,downloaded,total,context.getString(R.string.downloading_x_of_y_bytesize));
					}
					else {
						statusMessage=TimeFormatter.formatDownloadedSize(context,downloaded,context.getString(R.string.downloading_x_bytesize));
					}
					setStatusMessage(statusMessage);
					if(total > 0) {
						updateDownloadProgress(TimeFormatter.toProgressValue(downloaded),TimeFormatter.toProgressValue(total));
					}
					updateMenuItems();
				}
			}
			else if("com.za2.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if("com.za2.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String statusMessage=intent.getStringExtra("com.za2.extra.ERROR_MESSAGE");
					if(statusMessage != null && statusMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,statusMessage));
					}
					else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the status text and menu items in step with cache broadcasts for the shown file.
	 * LOADED applies to either of the two cache files loaded in onStart. After DELETED, the text
	 * reads "deleted" for 4500 ms and then returns to the playback or cache status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action=intent.getAction();
			if("com.za2.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName=intent.getStringExtra("com.za2.extra.FILENAME");
				if(fileName != null) {
					if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1588534445_4207753a9c_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if("com.za2.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			}
			else if("com.za2.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.za2.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					// Writes DOWNLOADED back to the cache, along with the current playback
					// position when the audio service has one.
					setCacheStatus(fromUri,CacheStatus.DOWNLOADED);
				}
			}
			else if("com.za2.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedFile=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(deletedFile != null && deletedFile.length() > 0 && deletedFile.equals(getCurrentFileUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(audioService != null) {
									CacheStatus status;
									if(audioService.isPlaying()) {
										status=CacheStatus.PLAYING;
										setStatusText(status);
									}
									else if(audioService.isPaused()) {
										status=CacheStatus.PAUSED;
										setStatusText(status);
									}
									else {
										if(audioCacheService != null) {
											status=audioCacheService.getStatus(getCurrentFileUrl());
											setStatusText(status);
										}
									}
								}
								else {
									if(audioCacheService != null) {
										CacheStatus status=audioCacheService.getStatus(getCurrentFileUrl());
										setStatusText(status);
									}
								}
								updateMenuItems();
							}
						},4500);
					}
					Toast.makeText(Podcast_1588534445_4207753a9c_Episode.this,context.getString(R.string.downloaded_file_deleted),Toast.LENGTH_LONG).show();
				}
			}
			else if("com.za2.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if("com.za2.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri=intent.getStringExtra("com.za2.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String statusMessage=intent.getStringExtra("com.za2.extra.ERROR_MESSAGE");
					if(statusMessage != null && statusMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,statusMessage));
					}
					else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if("com.za2.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file=intent.getStringExtra("com.za2.extra.FILE");
				if(file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
					String statusStr=intent.getStringExtra("com.za2.extra.STATUS");
					if(statusStr != null) {
						// The status extra must name a CacheStatus constant; valueOf throws
						// otherwise.
						CacheStatus status=CacheStatus.valueOf(statusStr);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

}
