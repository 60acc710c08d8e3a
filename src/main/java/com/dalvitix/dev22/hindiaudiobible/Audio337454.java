package com.dalvitix.dev22.hindiaudiobible;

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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev22.hindiaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the control buttons and the two PlaylistAdapter callbacks
 * for row taps and row context menus, so one instance receives every user action on the screen.
 * Its state mixes fields restored from the saved Bundle, fields filled by the service connections
 * and view references looked up lazily, and each group is reset at a different lifecycle step.
 */
public class Audio337454 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Passed to LabelFormatter.getLabel to build a share text when describing the current or
	 * selected track yields an empty string; it keeps its initial -1 in this class.
	 */
	int lastTrackIndex = -1;
	
	private static boolean autoStartEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
	 * the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {
    	return this.getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio337454_activity_title);
	}

	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	/**
	 * Lower-cases the activity type and appends a suffix, so the result is "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Holds the toolbar primary color once applyToolbarColors has received one, and is painted
	 * onto the control strip.
	 */
	private int backgroundColor;

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * A primary color of -1 means none was supplied, so the control strip keeps its layout
	 * background; the accent color is always forwarded, and applyColorTheme treats -1 as a request
	 * to take the color from the toolbar theme.
	 */
	@Override
	protected final void applyToolbarColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			backgroundColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(backgroundColor);
			}
		}
		applyColorTheme(accentColor);
	}

	/**
	 * Remembers which sound slot (1 ringtone, 2 notification, 3 alarm) and which row a permission
	 * flow was started for, so the work can resume after a system dialog or the write-settings
	 * screen returns; -1 in both means no flow is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Starts as STREAM and is replaced in each onStart by the value stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int displayRotation = -1;
	/**
	 * Track index taken from the EXTRA_AUTOPLAY_TRACK intent extra; -1 means none. Whichever of
	 * onServiceConnected and populateList runs with both a playlist and a service consumes it and
	 * sets it back to -1, so the request is acted on once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the screen in a fixed order: the control strip stub is inflated before any button is
	 * looked up, because the buttons live inside it, and saved state is restored before the
	 * playlist source is chosen, because the restored flags decide the max age of a playlist load
	 * and whether a refresh spinner is pending.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio337454_activity_title);

		// The controls live in a ViewStub; setInflatedId(-1), which is View.NO_ID, leaves the
		// inflated root with the id its own layout declares, and the stub is hidden when inflate
		// returns null.
		final ViewStub music = (ViewStub) findViewById(R.id.music_controls);
		if (music != null) {
			music.setLayoutResource(R.layout.music_controls);
			music.setInflatedId(-1);
			final View view = music.inflate();
			if (view == null) {
				music.setVisibility(View.GONE);
			}
		}

		// The fields are checked first so a button already found by updateControlButtons is reused
		// rather than looked up again.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter content changes do not change the size
		// of the list view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// autoCheckCurrentTrackInfo becomes true when the track-info dialog was open or a
		// track-info fetch was pending at the time of saving; in either case a playlist load below
		// is asked for with a zero max age instead of one day.
		boolean autoCheckCurrentTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_VISIBLE);
			autoCheckCurrentTrackInfo = showingTrackInfo;
			lastCheckedHtml = savedInstanceState.getString(LAST_CHECKED_HTML);
			// A non-null pendingAudioItem means the progress dialog was waiting for metadata; it
			// is kept so onPrepareDialog, which starts the fetch for it, has an item to work on.
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_AUDIO_ITEM);
			if (pendingAudioItem != null) {
				autoCheckCurrentTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The restored status text is put back in the title at once so the header keeps its
			// last message until the service reconnects and refreshes it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// startProgressWhenReady and needRefresh survive recreation because the options menu,
			// which applies them, is built after onCreate.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

		}

		final Intent intent = getIntent();
		if (intent != null) {
			// A launching intent can name a track index to start; when the extra is absent it
			// defaults to -1, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
		}
		autoPlayFirst = false;

		// When the playlist manager is idle the playlist source is decided here; when it is
		// already loading or expanding, no new request is sent and this instance waits for the
		// manager's broadcast instead.
		if (!Audio337454_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is not built here: loadPlaylist asks the manager for a saved
			// copy, and the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337454_track_types, R.array.Audio337454_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Example: with track info neither open nor pending, maxAge becomes
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms); otherwise it stays 0. The value travels
				// to the manager as MAX_AGE_MILLISECS.
				long maxAge = 0L;
				if (!showingTrackInfo && !autoCheckCurrentTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is assembled on the spot from the parallel file, title,
				// description and type arrays, given the stored shuffle and repeat modes, and
				// shown immediately.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio337454/playlist_351960_214224_337454";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio337454_track_files, R.array.Audio337454_track_titles, R.array.Audio337454_track_descriptions, R.array.Audio337454_track_types);
				tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracks.shuffleMode = loadPlaylistMode();
				tracks.repeatMode = loadRepeatMode();
				// The id is the activity's class name, the same value expandPlaylist gives the
				// shells it builds, so both routes produce playlists carrying one id.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				populateList();
			}
		} else {
			// On a first launch while the manager is busy, the expandable flag is still computed
			// so the refresh menu item appears; after recreation the restored flags are kept as
			// they were.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio337454_track_types, R.array.Audio337454_track_files);
				needRefresh = playlistExpandable;
			}
			// If an expansion is in progress the spinner is requested; setRefreshing defers it
			// until the options menu exists.
			if (Audio337454_PlaylistManager.isExpanding(this)) {
				setRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; refreshAds reloads it into the same container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyColorTheme derive the active color from the toolbar theme;
		// applyToolbarColors may later call it again with a real accent.
		applyColorTheme(-1);
	}

	/**
	 * Resolves activeColor from the accent, or from the toolbar theme when the accent is -1,
	 * derives inactiveColor from it and tints the controls. Playback buttons and the title and
	 * time texts get activeColor; the shuffle and repeat indicators start with inactiveColor and
	 * are retinted by updateShuffleIcon and updateRepeatIcon when their mode is on. If the theme
	 * attribute resolves to 0 and the accent is -1, activeColor keeps its previous value and
	 * inactiveColor equals it.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
				activeColor = ThemeUtils.getForegroundColor(context);
			}
		} else {
			activeColor = accentColor;
		}
		// inactiveColor falls back to activeColor so the indicators still get a tint when the
		// toolbar theme cannot be resolved.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		}
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Initial tint for both states, used until applyColorTheme resolves a theme or accent color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each string must stay identical in
	 * both places or the value is silently lost on recreation.
	 */
	private static final String TRACK_INFO_DIALOG_VISIBLE = "ShowingTrackInfo";
	private static final String TRACK_INFO_AUDIO_ITEM = "GettingTrackInfo";
	private static final String LAST_CHECKED_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Intent extra naming a zero-based track index to start automatically once the service is
	 * bound.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called, so onStart does not issue a second bind while the first is still
	 * pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheListener fetchTask;
	/**
	 * Background reconciliation of cache entries; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Feature switches for the row context menu: each entry is added only when its flag is true,
	 * and onContextItemSelected checks the flag again before acting. showShareAction decides
	 * whether the toolbar share item is kept or removed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;


	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; fetch callbacks use it to reach the UI.
	 */
	final private Handler mainHandler = new Handler();

	/**
	 * On connect the UI is refreshed first, then the local and service playlists are reconciled,
	 * then any pending autoplay request is served. If the service has no tracks it receives the
	 * local list; if its list matches the local one, the activity adopts the service's instance so
	 * both sides share the current index and player state; if it holds a different list, that list
	 * is left untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder typedService = (ServiceBinder) service;
			audioService = (AudioService) typedService.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Blink the title if the track is paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist service_playlist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced outright, with playback left
				// idle: start position 0 and autoplay off.
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the lists match, the service's object replaces the local one and is
					// pushed into the adapter, so later index changes made by the service show in
					// the rows.
					boolean areEqual = playlist.matches(service_playlist);
                    if (areEqual) {
                        // keep it in sync
                        playlist = service_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
				}

				// A requested track starts only when the service is stopped, or paused on a
				// different playlist; a paused session of this same playlist is not interrupted.
				// The request is cleared either way so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					boolean isPlayingList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
                    autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
                    autoPlayFirst = false;
                }
			}

			// The indicators are read back from preferences rather than from either playlist,
			// since preferences are what setShuffleMode and setRepeatMode write.
			updateShuffleIcon(loadPlaylistMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder typedService = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) typedService.serviceRef.get();
			cacheBound = true;

            // Both calls run each time the cache service connects, audio_cache.dat being switched
            // to before Audio337454_cache.dat is loaded and merged.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337454_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
            fetchTask = null;
		}
	};

    private boolean autoPlayFirst;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Turns local broadcasts from AudioService into UI updates. Every event is dropped while the
	 * service's playlist does not match this activity's, so another list playing in the background
	 * cannot overwrite this screen's title, times or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws on any other string and on null.
				final String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Playing resyncs seek bar, duration and title from the service, shows the pause
				// button and stops the blink so the elapsed time stays visible.
				case Playing: {
					refreshPlaybackUi();
					updateControlButtons(true);
					startBlink();
				} break;

				// Paused shows the play button and makes the elapsed time blink through
				// blinkTimer.
				case Paused: {
					updateControlButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				} break;

				// Stopped resets the position display; the title is blanked unless it already
				// shows the no-track text, so that message survives a stop.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControlButtons(false);
					startBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				} break;

				// Preparing shows the service's now-playing text and the pause button with the
				// position back at zero, before any progress has been reported.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					startBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				} break;

				default: {}
				}
				// Rows are redrawn after every state change so the adapter rebinds each row
				// against the new service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar reference is set; it is
				// cleared in onStop and found again by refreshPlaybackUi.
				if (seekBar != null) {
					int audioIndex = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(audioIndex);
					setCurrentTime(TimeFormatter.format(audioIndex));
				}
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked while the service is stopped and the title shows anything but the
				// no-track string, matching what the Stopped case does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// An error message replaces the title text; a missing message leaves the title as it
			// was.
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both swap in the manager's
	 * current playlist with the stored modes and push it to the service and the list; LOADED then
	 * saves and refreshes the playback UI, while EXPANDED stops the spinner. NOT_LOADED falls back
	 * to expanding from resources, and ERROR stops the spinner only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local playlist is replaced: true when the service has no
                // playlist or holds one matching the old local list, so a service that was
                // following this screen is moved to the new list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode playlistMode = loadPlaylistMode();
                // The manager hands over its result through a static accessor; a null result
                // leaves the current list, icons and service untouched.
                Playlist networkPlaylist = Audio337454_PlaylistManager.getCurrentPlaylist();
                if (networkPlaylist != null) {
                    playlist = networkPlaylist;
                    // Stored modes override whatever the loaded list carried, so the user's
                    // choices persist across reloads.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // before populateList redraws the rows and restores the scroll position.
                    syncServicePlaylist(playlist);
                    populateList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list, now carrying the stored modes and any carried-over index,
                    // is handed back to the manager with a SAVE request.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy: the playlist is rebuilt from the resource arrays, which
				// also shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
				expandPlaylist();
				return;
			}

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode playlistMode = loadPlaylistMode();
                Playlist networkPlaylist = Audio337454_PlaylistManager.getCurrentPlaylist();
                // Same swap as for PLAYLIST_LOADED but without a save; expandPlaylist already sent
                // SAVE_AFTER_EXPANDING true with the expansion request.
                if (networkPlaylist != null) {
                    playlist = networkPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshing();
                return;
            }

			if ("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name; a missing extra is
				// ignored, but an unknown non-null string makes valueOf throw.
				String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus reason = PlaylistStatus.valueOf(status);
					switch (reason) {
					// Only an expansion failure stops the spinner, since setRefreshing is called
					// only around expansion requests.
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
				return;
			}
		}
	}

	// Hands the new playlist to the service, keeping its current track when both lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a list there are three outcomes: if it matches the current
		// local list, only the player state is copied; if it matches neither the local nor the new
		// list, the method returns and the service keeps its own list; if it matches only the new
		// list, the service's current track is located in the new list. Every path that does not
		// return leaves the service holding newPlaylist with start position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only when the item at that index is
					// the one the service reports as current; otherwise the current item is looked
					// up in the new list with indexOf, then with indexOfUri. Example: index 3 in
					// the service but the current item at position 5 of the new list gives 5; an
					// item absent from the new list gives -1 and the new list's index is left as
					// it was.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, which saveListPosition
				// later stores as playerState.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Last text written to the title, kept even when the view is missing; it is compared with the
	 * no-track string to decide whether to retitle and is saved across recreation.
	 */
	private String statusText;

	/**
	 * Binds AudioService once per start, binds the cache service if not bound, registers the three
	 * local receivers if not registered, then refreshes the controls. Each step is guarded so a
	 * repeated onStart does not bind or register twice, and onStop clears the same guards.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
		// inside this process reach them; the DEFAULT category lets intents that carry it still
		// match.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs even before the service is bound, which shows the idle state until
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

    /**
     * Only for manager-backed playlists: ads are refreshed and, depending on the manager's last
     * status, the list is rebuilt (EXPANDED) or reloaded with a one-day max age (SAVED); other
     * statuses change nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio337454_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            	return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
    }

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	private boolean retainingInstance;

	/**
	 * The scroll position and playback index are written on every pause, so populateList can
	 * scroll back to the same row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		// Reset here and set in onRetainCustomNonConfigurationInstance, which the framework calls
		// while recreating the activity for a configuration change.
		retainingInstance = false;
	}

	/**
	 * Reloads the banner into the same container used in onCreate after the superclass refresh.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Undoes onStart: the manager-backed playlist is saved unless the manager is itself saving or
	 * expanding, background cache work is cancelled, both services are unbound, the receivers are
	 * unregistered, and the cached title view and seek bar are dropped so they are looked up again
	 * after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Audio337454_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// bindRequested is reset together with serviceBound so the next onStart binds again.
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Clearing trackTitleText also makes refreshPlaybackUi retitle from the service on the
        // next start, because it checks for a null view.
        trackTitleText = null;
		// The progress updater stops reposting itself once seekBar is null.
		seekBar = null;

		stopRefreshing();
	}

    /**
     * Cancels an in-flight metadata fetch and drops the pending item, and stops the blink timer
     * before the superclass tears the activity down.
     */
    @Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value onCreate reads back. The dialog's scroll offset is captured only while
	 * track info is shown; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (pendingAudioItem != null) {
			out.putParcelable(TRACK_INFO_AUDIO_ITEM, pendingAudioItem);
		}
		out.putString(LAST_CHECKED_HTML, lastCheckedHtml);
		out.putBoolean(TRACK_INFO_DIALOG_VISIBLE, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		out.putString(TRACK_INFO_TITLE, trackInfoTitle);
		out.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		out.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		out.putString(TRACK_INFO_YEAR, trackInfoYear);
		out.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		out.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		out.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		out.putBoolean(NEED_REFRESH, needRefresh);
		out.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		out.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A shell
     * playlist with the path, stored modes and class-name id is placed in the manager's static
     * slot before the service is started; the arrays travel as resource ids, along with the file
     * name and SAVE_AFTER_EXPANDING true. The result returns as a PLAYLIST_EXPANDED broadcast, and
     * the spinner is shown meanwhile.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337454_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio337454/playlist_351960_214224_337454";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Audio337454_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337454_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337454_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337454_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337454_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337454_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		setRefreshing();
	}

	/**
	 * Replaced by onServiceConnected when the service holds a matching list and by the manager
	 * receiver when a load or expansion finishes; the adapter is updated each time.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	/**
	 * Attaches the playlist to the RecyclerView, creating the adapter on the first call and
	 * swapping its playlist afterwards, then scrolls to the row saved under "listIndex" by
	 * saveListPosition, 0 when nothing was saved. If the service is already bound, a pending
	 * autoplay request is served the same way onServiceConnected serves it, so whichever of the
	 * two runs with both objects present starts playback.
	 */
	private void populateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337454));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
		}
		// getPreferences is private to this activity class, unlike getPrefs, which opens a named
		// file.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int firstPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.matches(audioService.getPlaylist());
				boolean startIt = audioService.isStopped() || (audioService.isPaused() && !isPlayingList);
				if (startIt) {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
                boolean isPlayingList = playlist.matches(audioService.getPlaylist());
				boolean startIt = audioService.isStopped() || (audioService.isPaused() && !isPlayingList);
                if (startIt) {
                    playTrack(0);
                }
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		// Analytics
		Analytics.trackEvent("Audio", "Play", "Audio337454");
	}

	/**
	 * Starts a given row. The local list's current index moves first, even if the adapter then
	 * yields no item and the method returns. With a service, the playlist is handed over and a
	 * play intent carrying TRACK_INDEX is started; trackTitleText is cleared so the next
	 * refreshPlaybackUi takes the title from the service. If the connection has dropped, the same
	 * intent is used to bind again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(startServiceIntent);

            trackTitleText = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any activity opening the same
	 * name sees the same values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the local list, the indicator and
	 * preferences. commit writes synchronously, so a later loadRepeatMode already sees the new
	 * value. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the local list each time, even if it was already shuffled;
	 * choosing SEQUENTIAL only changes the mode field. The service's list gets the same mode, and
	 * the choice is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service_playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder does not hold for it and
                // the local list, so a list sharing the local order is not shuffled a second time.
                if (!(playlist != null && service_playlist.hasSameOrder(playlist))) {
                    service_playlist.shuffle();
                }
			}
		}
		updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Returns the stored shuffle mode, or SEQUENTIAL when none was stored; valueOf throws if the
	 * stored name is not a ShuffleMode constant. The fallback to the playlist, then the service,
	 * then SEQUENTIAL runs only when getPrefs returns null.
	 */
	private ShuffleMode loadPlaylistMode() {
		ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null){
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadPlaylistMode for the repeat mode, defaulting to OFF.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null){
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row under "listIndex", plus the playlist's player state and
	 * current index. findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is
	 * fully visible, for instance on an empty list, and that is saved as 0. Without a layout
	 * manager nothing is written.
	 */
	private void saveListPosition() {
		int firstPosition = 0;
		if (layoutManager != null) {
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
        } else {
            return;
        }
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				if (playlist != null) {
					// playerState.name() needs a non-null playerState on the playlist.
					editor.putString("playerState", playlist.playerState.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * Set while the options menu holds the refresh item; null when the menu has not been created
	 * or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
	 * once the refresh item can carry the action view.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item is kept in the menu; set for manager-backed playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	/**
	 * Keeps the share item as an action when room allows, keeps the refresh item only when
	 * needRefresh is set and starts a deferred spinner there, then returns the superclass's
	 * createOptionsMenu result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				setRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu is about to show, so the checked shuffle and repeat entries follow
	 * the stored preferences. Example: REPEAT_MODE stored as ONE_TRACK checks repeat_mode_single;
	 * a mode other than ALL_TRACKS and ONE_TRACK leaves repeat_mode_off checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Load playlist status
		ShuffleMode playlistMode = loadPlaylistMode();
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = (playlistMode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		RepeatMode repeatMode = loadRepeatMode();
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This entry answers with a no-current-track toast whatever is playing.
		case R.id.goto_current_track: {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} break;

		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} break;
		case R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		} break;
			
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
		} break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
		} break;
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
		} break;
		// Refresh stores the scroll position before rebuilding, so populateList can return to the
		// same row when the expanded list arrives.
		case R.id.refresh: {
			handled = true;

			saveListPosition();
			expandPlaylist();

			// Analytics
			Analytics.trackEvent("Audio", "Refresh", "Audio337454");
			Analytics.trackEvent("Audio", "Refresh", null);

		} break;
			
		// Share text is chosen in order: when the service has a track, its now-playing text plus
		// the uri of a remote current item; otherwise a description of the local list's current
		// item; otherwise a LabelFormatter label for lastTrackIndex. Example: now-playing text "T"
		// with a remote current item gives the listening_to string for "T", a space, then the uri.
		case R.id.share: {
			handled = true;

			String listening_to = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0
						&& !currentTrack.equals(getString(R.string.no_track))) {
					listening_to = getString(R.string.listening_to, currentTrack);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listening_to.length() > 0) {
						listening_to += " ";
					}
					listening_to += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listening_to = describeItem(playlist.getCurrentItem());
			}
			if (listening_to.length() == 0) {
				listening_to = getString(R.string.listening_to, LabelFormatter.getLabel(this, lastTrackIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
			startActivity(shareIntent);
		} break;

		// Stop is sent to the service only when it is bound; otherwise nothing happens, though the
		// item is still reported as handled.
		case R.id.stop: {
			handled = true;
			
			if (audioService != null) {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
			}
			
		} break;
		
		default: {}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * True only when the service is bound, a local playlist exists and the service's list matches
	 * it; control and broadcast handling hinges on this check.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			// Header
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone
				if (ringtoneEnabled && hasPhone()) {
					menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
				}

				// Notification sound
				if (notificationEnabled) {
					menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
				}

				// Set alarm sound
				if (alarmEnabled) {
					menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
				}

                // share
                if (shareEnabled) {
                    menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
			}
		}
	}

	/**
	 * Group ids naming each row action; the ringtone, notification and alarm values 1, 2 and 3
	 * equal the type codes passed to requestStoragePermission and used as permission request
	 * codes.
	 */
	private static final int TRACK_INFO_GROUP = 6;
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;

	/**
	 * Dispatches on the group id, with the item id as row position. Ringtone, notification and
	 * alarm first ensure the system write-settings grant and then the storage permission, each
	 * step able to detour through a dialog. Numeric groups 11 to 19 cover download, cancel, play,
	 * pause, stop, restart and delete for a row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// handle context menu item selection
		int group = item.getGroupId();
        switch (group) {
		case RINGTONE_GROUP: {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
            }
		} break;
		case NOTIFICATION_GROUP: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
		} break;
		case ALARM_GROUP: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
		} break;
		case SHARE_GROUP: {
            if (shareEnabled) {
                // Row share uses describeItem on the row's item, with the LabelFormatter fallback
                // when the text is empty; a missing playlist or item shows an error toast instead.
                Intent shareIntent = null;
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listening_to = describeItem(audioItem);
                        if (listening_to.length() == 0) {
                            listening_to = getString(R.string.listening_to, LabelFormatter.getLabel(this, lastTrackIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
		}break;

        // Track info is fetched lazily: the row is stored as pendingAudioItem and the progress
        // dialog is shown, and onPrepareDialog starts the actual fetch.
        case TRACK_INFO_GROUP: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
        } break;

		// Download the track and play it when done
		case 11: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				break;
			}
			// Each PendingIntent gets its own request code from IdGenerator.next(). Android treats
			// PendingIntents with equal intents and equal request codes as one and, with flags 0,
			// hands back the existing one with its old extras, so distinct codes keep each queued
			// download's own track and title.
			int downloadRequestCode = IdGenerator.next();
			Playlist listenerPlaylist = this.playlist;
			String listenerTitle = audioItem.title;
            // The play intent carries what AudioService receives for starting this row later:
            // track index, player type, playlist id, manager action prefix, title and a
            // PendingIntent wrapping the manager's load intent for Audio337454_playlist.json.
            Intent audioServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
			audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			if (listenerPlaylist != null) {
				audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", listenerPlaylist.id);
			}
			audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337454_PlaylistManager.getActionPrefix());
			if (listenerTitle != null && !listenerTitle.isEmpty()) {
				audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", listenerTitle);
			}
			Intent activityIntent = Audio337454_PlaylistManager.createLoadIntent(this, "Audio337454_playlist.json");
			audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), activityIntent, 0));
			PendingIntent pi = PendingIntent.getService(this, downloadRequestCode, audioServiceIntent, 0);
			if (pi != null) {
                // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts the service and hands over the play PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                } else {
                    Intent audioCacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioCacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                    audioCacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                    audioCacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pi);
                    startService(audioCacheServiceIntent);
                }

				// Analytics
				Analytics.trackEvent("Audio", "Play", "Audio337454");
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Download the track only
		case 12: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				break;
			}
			// Download without playback, through the bound service or a DOWNLOAD intent with
			// AUTOPLAY false.
			if (audioCacheService != null) {
				audioCacheService.download(audioItem.uri);
            } else {
                Intent audioCacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                audioCacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                audioCacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                startService(audioCacheServiceIntent);
            }
			break;
		}
		case 13: {
			// Cancelling needs a bound cache service; with none bound the request is dropped.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		// Groups 14 and 15 both start the row as a tap would.
		case 14:
		case 15: {
			playTrack(position);
			// Analytics
			Analytics.trackEvent("Audio", "Play", "Audio337454");
			break;
		}
		case 16: {
			// Pause acts only when this row is the current one of the list the service is playing;
			// for any other row nothing is sent.
			if (audioService != null && playlist != null) {
                boolean isPlayingList = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (isPlayingList) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
                    Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseServiceIntent);
                }
			}

		} break;
		
		case 17: {
			// Stop follows the same rule as pause: only the current row of the playing list stops
			// the service.
			if (audioService != null && playlist != null) {
                boolean isPlayingList = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (isPlayingList) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopServiceIntent);
                }
			}

		} break;

		// Restart the track from the beginning
		case 18: {
			// Restarting the current row seeks to 0 and clears its stored progress; for any other
			// row only the stored progress is cleared, which needs the cache service. Rows are
			// redrawn only if something was reset.
			boolean needToReset = false;
			if (audioService != null && playlist != null) {
                boolean isPlayingList = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (isPlayingList) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    needToReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    needToReset = true;
                }
				if (needToReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			
		} break;

		case 19: {
			if (playlist == null) {
				break;
			}
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null) {
				break;
			}
			// Deleting the cached copy goes to the bound service or through a DELETE intent to a
			// freshly started one.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.uri);
			} else {
                Intent audioCacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                audioCacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                startService(audioCacheServiceIntent);
            }
			break;
		}
		
		// Groups not listed here are passed to the superclass.
		default: {
			return super.onContextItemSelected(item);
		}
        }

		return true;
	}

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. Without it, the user sees
     * either a rationale dialog that leads to the request or the request itself, with type as the
     * request code, and the answer resumes in onRequestPermissionsResult. With it, the sound is
     * set at once and the pending state cleared.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then ask again once the user agrees
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds this call's type, so the
                                // request code matches the one the direct path uses.
                                ActivityCompat.requestPermissions(Audio337454.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Types other than 1, 2 and 3 fall through without action but still clear the pending
        // state.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing the dialog with
     * back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types, and a grant sets the stored row as that
        // type. grantResults is empty when the request was interrupted, which is treated as a
        // refusal. The pending state is cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Asks the user to allow system-settings writes before a sound is assigned. The positive
     * button opens the platform's write-settings screen for this package and the answer returns to
     * onActivityResult, which resumes with requestStoragePermission; negative, other buttons and
     * cancel clear the pending action.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime grant for writing settings, so it reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Polls the service once per second while it is playing, moving the seek bar and elapsed time.
	 * It reposts itself only while playback continues and stops as soon as the service or seek bar
	 * is gone. A position of -1 means unknown: SeekBar clamps the negative progress to its minimum
	 * and the time reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Metadata (show track info)
	boolean showingTrackInfo;
	/**
	 * The inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
    int trackInfoScrollY;
	/**
	 * The row whose info is being fetched; non-null between the request and the result, and saved
	 * across recreation.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Managed-dialog ids passed to showDialog and removeDialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int PROGRESS_DIALOG = 3;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;

    /**
     * Texts shown in the track-info dialog; showTrackInfo builds them, and they are saved and
     * restored with instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Receives a fetch result, possibly off the main thread, so the UI work is posted to
	 * mainHandler. The task references are cleared before posting, which marks the fetch as
	 * finished for the cancel handlers. The posted code removes the progress dialog, builds the
	 * texts and shows the track-info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

		// Task is done
		metadataTask = null;
		pendingAudioItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(PROGRESS_DIALOG);
					// StreamMetadata.empty() is compared by reference to mean "no data". Both null
					// and none() fall through to the title-only view.
					if (metadata != null && metadata != StreamMetadata.empty()) {

						// With metadata present, the song title follows the track title after a
						// blank line: title "A" and song "B" give "A", two line separators, then
						// "B". An empty song title leaves the track title alone.
						String newline = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
                            trackInfoTitle = item.title;
						}

						// A non-zero status selects the online text; the listener and bitrate
						// lines follow it, each after a line separator.
						String statusString = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = statusString
								+ newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);

					} else {			
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked in both branches, so those sections stay
					// hidden; the description comes from the item and the scroll starts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					// The analytics label depends only on whether the item's uri differs from
					// lastCheckedHtml.
					if (isNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}

				}
			});
		}
	}

    /**
     * Compared with item uris by isNewTrackInfo and carried across recreation in the saved Bundle.
     */
    volatile String lastCheckedHtml;

    /**
     * True when the url is non-null and differs from lastCheckedHtml; with lastCheckedHtml null
     * any non-null url counts as new, while a null url never does.
     */
    private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastCheckedHtml);
	}

	/**
	 * Builds the two managed dialogs. The track-info view is inflated each time that dialog is
	 * created and kept in trackInfoView for onPrepareDialog; closing it with OK or cancel clears
	 * showingTrackInfo. The indeterminate progress dialog's cancel aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
			                }})
						.create();
			}
			break;
		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel does nothing once the fetch has delivered its result, because
					// showTrackInfo has already cleared metadataTask.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingAudioItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
		}
		break;
    default:
        dialog = super.onCreateDialog(id);
        break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call. For the track-info dialog it fills the title, or a
	 * placeholder, and shows artist, album, year, stream statistics and description each only when
	 * its text is non-empty, hiding heading and divider too. For the progress dialog it starts the
	 * fetch that suits the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted Runnable so it runs after
                            // the new text has been laid out and the scroll range covers it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

            }
			break;
		case PROGRESS_DIALOG:
			// Live streams are queried for stream metadata only when the uri differs from
			// lastCheckedHtml; otherwise the dialog opens at once with StreamMetadata.empty(),
			// which gives the title-only view.
			if (pendingAudioItem != null) {
				final AudioItem item = pendingAudioItem;
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingAudioItem = item;
						MetadataFetchTask handler = new MetadataFetchTask(new Audio337454MetadataTaskCallback(this, item));
						metadataTask = handler;
						handler.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingAudioItem = item;
					// Other items go through Audio337454MetadataListener: packaged assets are read
					// from a file descriptor, anything else is fetched by uri.
					Audio337454MetadataListener metadataHandler = new Audio337454MetadataListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetHandler = new AssetInfoTask(metadataHandler);
						metadataTask = assetHandler;
						try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and uri "t1.mp3" open "audio/t1.mp3".
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
							// openFd also throws for assets stored compressed in the package,
							// which lands in the catch below and shows the title-only info.
							assetHandler.execute(getAssets().openFd(file));
						} catch (IOException e) {
							// On failure the task and pending item are cleared, as a finished
							// fetch would clear them, and an error runnable is posted for the UI.
							e.printStackTrace();
							metadataTask = null;
							pendingAudioItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio337454AssetErrorRunnable(this, item));
							}
						}
					} else {
						RemoteFetchTask remoteHandler = new RemoteFetchTask(metadataHandler);
						metadataTask = remoteHandler;
						remoteHandler.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed right away with a toast.
				if (mainHandler != null) {
					mainHandler.post(new Audio337454InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

    /**
     * Reuses one Toast, so quick successive messages replace its text instead of queueing separate
     * toasts; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private Toast toast = null;

	/**
	 * Back from the write-settings screen: if the grant is now present and an action is pending,
	 * the flow continues to the storage permission; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports true when the device has a telephony radio; a missing TelephonyManager is also
     * counted as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and a phone exists when the slot is the ringtone; each
	 * failed check shows a toast. SetRingtoneService then receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent srIntent = new Intent(this, SetRingtoneService.class);
					srIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					srIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					srIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(srIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException. Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getTypeName(int type) {
		String typeString = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}


	
	// Util

    private String describeItem(AudioItem item) {
        // Builds a one-line description for sharing: the title with album, artist and year in
        // brackets, comma-separated and each only when non-empty, followed by the uri for remote
        // items. Example: title "T", album "A", artist "B" and no year give "T (A, B)"; a title
        // alone gives "T". Without a title the uri is used, and the result is wrapped in the
        // listening_to string.
        String listening_to = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean has_album = album != null && album.length() > 0;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                if (has_album || has_artist || has_year) {
                    listening_to = track + " (";
                    if (has_album) {
                        listening_to += album;
                        if (has_artist) {
                            listening_to += ", " + artist;
                        }
                        if (has_year) {
                            listening_to += ", " + year;
                        }
                    } else if (has_artist) {
                        listening_to += artist;
                        if (has_year) {
                            listening_to += ", " + year;
                        }
                    } else if (has_year) {
                        listening_to += year;
                    }
                    listening_to += ")";
                } else {
                    listening_to = track;
                }
                if (item.isRemote()) {
                    if (listening_to.length() > 0) {
                        listening_to += " ";
                    }
                    listening_to += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    listening_to = item.uri;
                }
            }
        }
        listening_to = getString(R.string.listening_to, listening_to);
        return listening_to;
    }

	// Song position, Seekbar and Controls state

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Play hands the local playlist to the service and starts it at the local current index, or 0
	 * without a playlist. Previous and next go to the service only when it is playing this list;
	 * otherwise they just move the local selection and redraw. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case R.id.play: {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);
				// Analytics
				Analytics.trackEvent("Audio", "Play", "Audio337454");
			}
		} break;

		case R.id.pause: {
			if (audioService != null) {
				Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseServiceIntent);
			}
		} break;

		case R.id.stop: {
			if (audioService != null) {
				Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopServiceIntent);
			}
		} break;

		case R.id.prev: {
			if (isPlayingPlaylist()) {
				Intent prevServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevServiceIntent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} break;

		case R.id.next: {
			if (isPlayingPlaylist()) {
				Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextServiceIntent);
				return;
			}
			if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} break;

		case R.id.indicator_shuffle: {
            ShuffleMode mode = loadPlaylistMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} break;

		case R.id.indicator_repeat: {
            RepeatMode mode = loadRepeatMode();
			switch (mode) {
			case ALL_TRACKS: {
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
			} break;
			case OFF: {
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			} break;
			case ONE_TRACK: {
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			} break;
			}
		} break;

		default: {

		} break;
		}
	}

	/**
	 * Shows the spinner in the refresh item if the menu is ready; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void setRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

	/**
	 * Removes the spinner and clears any deferred request, so a menu built later shows no spinner.
	 */
	private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
	}

	/**
	 * Looked up again on each refreshPlaybackUi and cleared in onStop; the position handlers skip
	 * their work while it is null.
	 */
	private SeekBar seekBar;

	/**
	 * Redraws the controls from the service. When the service plays this list, the seek bar is
	 * enabled with the duration as maximum, title and times are set, the one-second updater starts
	 * if playing, and a listener turns user drags into seeks. Otherwise everything resets to the
	 * idle display with the no-track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was dropped, no text was set, or it
				// shows the no-track text, so a text set by a broadcast is not overwritten.
				if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set seek bar and current time
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set total time
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// The listener is installed anew on each refresh. Only changes made by the user
			// (fromUser true) seek; progress set by code, such as the updater's, does not feed
			// back into the player.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean seekRequest) {
					if (seekRequest) {
						if (audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});

			updateControlButtons(audioService.isPlaying());

		} else {
			// Disable seekbar and pause button
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updateControlButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlink();

			// Update item views
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
		}
	}

	/**
	 * Asks the manager for the saved playlist file with maxAge as MAX_AGE_MILLISECS; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.action.LOAD", null, this, Audio337454_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337454_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list is placed in the manager's static slot before the SAVE intent is sent; the
	 * PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.action.SAVE", null, this, Audio337454_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337454_playlist.json");
		Audio337454_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When both buttons exist exactly one is visible: pause only when playing is true and this
	 * list is the service's, play otherwise.
	 */
	private void updateControlButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE tints the shuffle icon with activeColor; every other mode sets the shuffle drawable
	 * and tints it with inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
	 * activeColor, OFF and any other mode with inactiveColor.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Looked up on first use by the setters below; of the three, only trackTitleText is cleared in
	 * onStop.
	 */
	private TextView trackTitleText;
	private TextView currentTimeText;
	private TextView totalTimeText;

	private void setTotalTime(String totalTimeTextString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTimeTextString);
		}
	}

	private void setCurrentTime(String currentTimeTextString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTimeTextString);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String nowPlayingTextString) {
		statusText = nowPlayingTextString;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(nowPlayingTextString);
		}
	}

	/**
	 * Visibility toggle state for the elapsed-time blink; it flips on each tick while
	 * currentTimeText is known.
	 */
	private boolean blinkState = false;

	/**
	 * Each tick flips the elapsed time between visible and invisible, producing the paused blink;
	 * blinkTimer.start begins ticking and stop ends it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkState) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}

		}

	});

	/**
	 * Ends blinking and leaves the elapsed time visible; nothing happens while currentTimeText has
	 * not been looked up yet, so a timer already running keeps running in that case.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True when the cache service is bound and the path it gives for the cache file name exists on
	 * disk; false for a null or empty name.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	protected void onUserLeaveHint() {}

	// Brings the cache entries of the playlist in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads everything through this reference, which must be set before execute;
		 * doInBackground touches the playlist and both services from a worker thread.
		 */
		Audio337454 activity;

		/**
		 * Redraws the list only when the background pass changed something and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * With the audio service bound, each ready cache entry is reconciled: a cached flag
		 * without a file on disk is cleared; a DOWNLOADED entry without the flag gets it if the
		 * file exists, else goes back to NONE; QUEUED entries start downloading when auto-download
		 * is on; PLAYING or STREAMING entries that are not the current track become STOPPED. The
		 * current track then gets STREAMING, PLAYING or PAUSED from the service. Without the
		 * service only the flag reconciliation runs, and both loops stop early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageMounted = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() takes the place of
					// its current item in the isSameAs comparisons below.
					AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isPlayingList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// status and does not count as a change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}
	}

}
