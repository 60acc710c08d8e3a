/*
 * Shows an audio playlist as a scrolling list with a player bar, and drives playback by binding to
 * AudioService and sending it action intents. AudioCacheService tracks downloads, and
 * Audio337424_PlaylistManager loads, expands and saves the playlist file in the background.
 * Results come back as local broadcasts. AudioServiceReceiver moves the seek bar, times and title,
 * and PlaylistManagerReceiver installs a loaded or expanded playlist and pushes it to the service.
 * The activity and the service each hold a Playlist, and isPlayingPlaylist compares them with
 * matches; most playback UI updates apply only when they match. Binding and receiver registration
 * happen in onStart and are undone in onStop.
 */
package com.dalvitix.dev22.hindiaudiobible;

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

import java.io.File;
import java.io.IOException;

public class Audio337424 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sharedDefault = true;
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    @Override protected final boolean isHelperEnabled() { return themeHelper.isEnabled(this, "none"); }

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected final String getActivityTitle() { return getString(R.string.Audio337424_activity_title); }

	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu then starts the spinner. It is saved in the instance state so the
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when this
	 * is set and removes it otherwise.
	 */
	private boolean needRefreshAction;
    private Playlist playlist;

    /**
     * True while the track info dialog is open. It is saved across recreation, and when restored
     * true it makes onCreate pass a zero maximum age to the playlist load.
     */
    boolean showingTrackInfo;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_CHECK = 3;

    /**
     * Passed to LabelFormatter.getLabel to build the fallback share text when describing a track
     * yields nothing.
     */
    int contextPosition = -1;
    /**
     * Last text given to setTrackTitle, kept even when no title view was found. Receivers compare
     * it with the no_track string to decide whether a title may be blanked or replaced.
     */
    private String statusText;
    /**
     * Context-menu group of a sound action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm), together with pendingItemIndex for its list position. It doubles as the permission
     * request code, and both fields go back to -1 once the request is answered, refused or
     * cancelled.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    private AudioService audioService;
    private boolean cacheBound;
    private int backgroundColor;
    private int accentColor = 0xdfffffff;
    /**
     * Dimmer tint derived from accentColor through the toolbar theme. The shuffle and repeat icons
     * use it while their mode is off, and the accent color marks an active mode.
     */
    private int iconColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop so a background sync never outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Contents of the track info dialog. showTrackInfoDialog fills them, and they round-trip
	 * through the instance state so onPrepareDialog can refill a dialog rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog shows, read in
	 * onPrepareDialog, and cleared when results arrive or the fetch is cancelled. It is saved as a
	 * parcelable, so after recreation onCreate knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item URI in isDifferentFromLastHtml; a live stream whose URI equals it
	 * skips the metadata fetch and shows empty metadata.
	 */
	volatile String lastHtmlUrl;
    private CacheListener pendingTask;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect. bindStarted
     * stops onStart from issuing a second bind while the first is still pending, and onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
	private boolean bindStarted = false;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick; a tick shows the time view when this is true and hides it
	 * otherwise.
	 */
	private boolean timeVisible = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Whether the playlist is built by the manager service from resource arrays instead of
	 * directly here; this gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * When true, the next service connection or adapter refresh starts track 0, under the same
	 * stopped-or-paused-elsewhere rule as autoPlayTrack.
	 */
	private boolean pendingScroll;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * whichever of onServiceConnected or refreshAdapter first sees both a playlist and a bound
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;

    private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder's serviceRef and then reconciles playlists. If the
		// service already holds a non-empty playlist matching ours, the activity adopts the
		// service's instance so both share index and order. If the service has no playlist or an
		// empty one, ours is handed over. A non-empty playlist that does not match is left alone.
		@Override public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so it reflects whatever playlist the
			// service held when it connected.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(serviceList);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A stopped service always plays the requested track. A paused one plays it only
				// when it holds a different playlist, so paused playback of this playlist is not
				// restarted. The index is then cleared so refreshAdapter does not start it a
				// second time.
				if (autoPlayTrack >= 0) {
					boolean same = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !same) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingScroll = false;
				}
				else if (pendingScroll) {
					playTrackAt(0);
					pendingScroll = false;
				}
			}
			// The icons follow the stored preferences, which take priority over the modes carried
			// by either playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName componentName,
													IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337424_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingTask is dropped with the connection.
            pendingTask = null;
        }
    };

    // Toggles the visibility of the current time display
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible, which gives the
        // blinking time shown while playback is paused. Nothing happens until currentTimeView has
        // been looked up.
        @Override public final void run() {
        	if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
        }
    });

    /**
     * Handles AudioService broadcasts; it is registered in onStart and unregistered in onStop.
     * Every broadcast is ignored while the service holds a different playlist, so playback started
     * from another screen never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf needs an exact constant name; a missing or unknown STATE
				// extra throws here.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// While a track prepares, the new title and the pause button appear at once,
					// blinking stops, and the position resets to 0:00 until playback begins.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						// onStop nulls seekBar, so it is looked up again before being reset. The
						// title is then blanked unless it already shows the no_track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// refreshPlaybackUi reloads duration and position and restarts the
						// one-second progressUpdater, which stops itself whenever the service is
						// not playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused: {
						// Paused shows the play button and starts blinking the time until a
						// Preparing, Stopped or Playing state arrives.
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}

					default:
						break;
				}
				// Any state change redraws the list so rows can show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
        	else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service pushes positions in the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration.
					int pos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
        	}
        	else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
        		// A non-empty text is blanked while the service is stopped and the title is not
        		// already the no_track text. An empty or missing text becomes no_track. For
        		// example, "Track 1" arriving while stopped with title "Track 1" ends as an empty
        		// title.
        		if (msg != null && msg.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						msg = "";
					}
        		}
				else {
					msg = getString(R.string.no_track);
				}
				setTrackTitle(msg);
        	}
        	else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; a message replaces the title, and a
				// missing message changes nothing.
				String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager service's results and installs the playlist it left in
	 * Audio337424_PlaylistManager.getCurrentPlaylist(). LOADED and EXPANDED both keep the stored
	 * repeat and shuffle modes, sync the service and refresh the list. LOADED also saves to disk
	 * and refreshes the player bar, EXPANDED stops the refresh spinner, and NOT_LOADED falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Was a playlist sent to the service before the intent to load the saved version was received?
				boolean serviceHasThisPlaylist = true;
				// Stays true when the service holds no playlist at all. It becomes false when
				// there is no service or the service holds one that does not match. It is checked
				// against the old playlist before that playlist is replaced.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					serviceHasThisPlaylist = false;
				}

				// Preserve repeat/shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio337424_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToDisk();
					if (serviceHasThisPlaylist) {
						// Reached only with a non-null audioService, because a null service makes
						// serviceHasThisPlaylist false.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays; the
				// PLAYLIST_EXPANDED broadcast that follows installs it.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Was a playlist sent to the service before the intent to load the saved version was received?
				boolean serviceHasThisPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					serviceHasThisPlaylist = false;
				}

				// Preserve repeat/shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio337424_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceHasThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if (!"com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the statusText field, so the track title is not
				// touched by manager errors.
				String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// An unknown STATUS name throws from valueOf. Saving and loading errors end
					// here with no UI change, and only an expansion error stops the refresh
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING: {
							return;
						}
						case ERROR_LOADING: {
							return;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both playlists exist and ours matches the service's. This gates
		// playback-bound UI updates and decides whether prev and next go to the service.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

    private Runnable progressUpdater = new Runnable() {
		// Polls the service position once a second, rescheduling itself on the seek bar, and stops
		// as soon as the service reports not playing; refreshPlaybackUi starts it again. A
		// position of -1 is passed to the seek bar unchanged and shows as 0:00.
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
    };

    @Override protected final void applyToolbarColors(int backgroundColor, int accentColor) {
		// A backgroundColor of -1 leaves the controls bar untouched. Any other value is stored and
		// painted on the bar before the accent pass runs.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.backgroundColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	/**
	 * Resolves the accent color, derives the dimmer icon color from the toolbar theme, and tints
	 * each player control. When -1 is passed and no toolbar_theme attribute resolves, the previous
	 * accentColor is kept.
	 */
	private void applyToolbarColors(int accentColor) {
    	// -1 means: take the accent color from the toolbar theme
		if (accentColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
			}
    	}
		else {
			this.accentColor = accentColor;
		}
		// The icon color falls back to the accent itself when the theme attribute is missing.
		this.iconColor = this.accentColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.accentColor);
		ImageView playview = (ImageView) findViewById(R.id.play);
		if (playview != null) playview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pausview = (ImageView) findViewById(R.id.pause);
		if (pausview != null) pausview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(this.accentColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(this.accentColor);
		ImageView prevview = (ImageView) findViewById(R.id.prev);
		if (prevview != null) prevview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextview = (ImageView) findViewById(R.id.next);
		if (nextview != null) nextview.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shufview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shufview != null) shufview.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		ImageView rptview = (ImageView) findViewById(R.id.indicator_repeat);
		if (rptview != null) rptview.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) totalView.setTextColor(this.accentColor);
	}

	/**
	 * Inflates the player bar, wires the click listeners and restores saved dialog and title
	 * state. It then picks one of three playlist paths. An expandable playlist is loaded from its
	 * JSON file through the playlist manager, and a fixed one is built right away from resource
	 * arrays. If the manager is already loading or expanding, nothing new is started and its later
	 * broadcast supplies the playlist.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio337424_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are kept in fields because updatePlayPauseButtons toggles their visibility
		// on every state change.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a restored pendingItem shows that a track info fetch was under way
		// before recreation.
		boolean showTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) setTrackTitle(statusText);
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the extra is absent, which means no track starts on its own.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        pendingScroll = false;
        if (!Audio337424_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Whether the track type and file arrays form an expandable playlist decides between
        	// loading through the manager and building the playlist inline.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio337424_track_types, R.array.Audio337424_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms goes out as the MAX_AGE_MILLISECS extra.
				// When the track info dialog was open or being fetched before recreation, 0 is
				// sent instead.
				long expirationMillis = 24 * 60 * 60 * 1000; // 1 day
				if (showingTrackInfo || showTrackInfo) expirationMillis = 0;
				loadPlaylistFile(expirationMillis);
			}
			else {
				// Builds the playlist synchronously from the four resource arrays, using the
				// stored shuffle and repeat modes and the class name as id, so the list fills
				// without waiting for any service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio337424/playlist_351960_214224_337424";
				Playlist.PlaylistExpander resourceExpander = expander
					.addTracks(Audio337424.this, R.array.Audio337424_track_files, R.array.Audio337424_track_titles,
							R.array.Audio337424_track_descriptions, R.array.Audio337424_track_types);
				resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = Audio337424.this.getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else {
        	// While the manager is busy, a fresh start still works out whether the refresh item is
        	// needed; a recreation already restored these flags from the bundle.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio337424_track_types, R.array.Audio337424_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio337424_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	private static String getEventName() {
		// Lower-cases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to both services and registers the three local receivers. Each step is guarded by a
	 * flag or a null field, so a repeated onStart without an onStop between them does not register
	 * a receiver twice.
	 */
	@Override protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindStarted is set before the asynchronous connection completes, so a second onStart in
		// that window does not bind again.
		if (!serviceBound && !bindStarted) {
			bindStarted = true;
			Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register receiver for messages from AudioService
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the bar from whatever service reference is still held; the new connection
		// calls it again once bound.
		this.refreshPlaybackUi();
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. If the manager last expanded, the playlist is expanded
		// again. If it last saved, the file is reloaded with the one-day limit of 86,400,000 ms.
		// Other statuses leave the current playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio337424_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000); // 1 day in milliseconds
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onPause() {
		super.onPause();
		// Saves the list scroll position and current track each time the screen leaves the
		// foreground, so refreshAdapter can return to them.
		savePosition();
		retainingInstance = false;
	}

	@Override public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the expandable playlist unless the manager is mid-save or mid-expand, cancels the
	 * cache sync, unbinds both services and unregisters the receivers.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio337424_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start. A null
		// trackTitleView also lets refreshPlaybackUi overwrite the title with the service text.
		trackTitleView = null;
		seekBar = null;
		// Stopping the spinner here also clears startProgressWhenReady, so a restarted screen does
		// not show a stale spinner.
		stopRefreshSpinner();
	}

	@Override protected void onDestroy() {
		// Cancels any running track info fetch and stops the blink timer so neither touches views
		// after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		timeBlinker.stop();
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retention; onPause sets the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value onCreate reads back, under the same keys. The info dialog's scroll offset
	 * is taken from its ScrollView and written only while the dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Publishes a playlist shell to the manager, with path, modes and id but no tracks added
		// here. It then asks the manager service to build tracks from the four resource arrays and
		// save the result to the JSON file, and the PLAYLIST_EXPANDED broadcast installs it. The
		// spinner starts now, or waits until the menu exists.
		Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio337424_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio337424/playlist_351960_214224_337424";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio337424_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337424_track_files);
		playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337424_track_titles);
		playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337424_track_descriptions);
		playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337424_track_types);
		playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337424_playlist.json");
		playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the saved listIndex. Once a service is bound, it consumes autoPlayTrack or pendingScroll
	 * with the same stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337424));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int top = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(top);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.matches(audioService.getPlaylist());
				// "&&" binds tighter than "||", so this reads isStopped() || (isPaused() &&
				// !same). A stopped service always gets the track; a paused one only when it
				// holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With nothing pending it returns early, leaving pendingScroll as it is.
				if (!pendingScroll) return;
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(0);
				}
			}
			pendingScroll = false;
		}
	}

    @Override public final void onItemClick(int position) {
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getString(R.string.Audio337424_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337424");
	}

	/**
	 * Moves the playlist's current index, hands the playlist to the service and sends a play
	 * intent carrying the index. It needs a bound service and an adapter item at that position;
	 * otherwise only the index changes. If the binding was lost, it rebinds with the same intent,
	 * and the connection callback refreshes the UI.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playFromList = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playFromList.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
			startService(playFromList);
			// Forces setTrackTitle to look the view up again, and lets refreshPlaybackUi replace
			// the title with the service text.
			trackTitleView = null;
			if (!serviceBound) {
				bindStarted = true;
				bindService(playFromList, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, separate from the activity-private
		// preferences used for the scroll position.
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the activity playlist, the icon and the REPEAT_MODE
	 * preference. commit writes synchronously, so a getRepeatMode call right after sees the new
	 * value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showMessage(msg);
	}

	/**
	 * The activity playlist is reshuffled on every switch to SHUFFLE. The service playlist is
	 * reshuffled only when its order then differs from ours, or when there is no activity
	 * playlist. When both hold the same object, it is shuffled only once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showMessage(msg);
	}

	/**
	 * When getPrefs returns preferences, a mode always comes back, defaulting to OFF, so the
	 * playlist and service fallbacks run only without preferences. A stored name that is not a
	 * RepeatMode constant throws from valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode: the PLAYLIST_MODE preference wins and defaults to SEQUENTIAL,
	 * and the playlist and service fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

    private void savePosition() {
    	if (layoutManager != null) {
			// The first fully visible row becomes listIndex, or 0 when no row is fully visible and
			// -1 comes back. The playlist's player state and current index are stored with it.
			int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleListItem == -1) firstVisibleListItem = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleListItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

	/**
	 * Keeps share as an always-visible action when sharing is enabled and removes it otherwise.
	 * The refresh item is kept only when needRefreshAction is set; it is stored in refreshItem so
	 * the spinner can attach, and any spinner requested earlier starts now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
    	if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshSpinner();
		}
		else {
			refreshItem = null;
        	menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
    	// Runs each time the menu opens, checking the submenu entries that match the stored modes.
    	// Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu shuffleMenu = shuffleItem.getSubMenu();
    		if (shuffleMenu != null) {
	    		Playlist.ShuffleMode mode = getShuffleMode();
	    		int modeId = (mode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
	    		MenuItem item = shuffleMenu.findItem(modeId);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
    		}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();
    		if (repeatMenu != null) {
	    		Playlist.RepeatMode mode = getRepeatMode();
	    		int modeId;
	    		switch (mode) {
	    			// An unexpected repeat mode falls through to the OFF entry.
	    			default:
					case OFF:
	    				modeId = R.id.repeat_mode_off;
	    				break;
	    			case ONE_TRACK:
	    				modeId = R.id.repeat_mode_single;
	    				break;
	    			case ALL_TRACKS:
	    				modeId = R.id.repeat_mode_all;
	    				break;
	    		}
	    		MenuItem item = repeatMenu.findItem(modeId);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items are not marked handled, so super also receives them. Repeat items count as
     * handled only when a playlist exists; otherwise they are passed on.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved first so that refreshAdapter can return to it once
				// the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio337424_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio337424");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text, plus the URI for a remote current item.
				// Without a service track it describes the activity's current item. An empty
				// result falls back to a label for contextPosition. For example, title "Psalm"
				// with remote URI u gives the listening_to text for "Psalm", a space, then u.
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (msg.length() > 0) msg += " ";
							msg += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeTrack(playlist.getCurrentItem());
				}

				if (msg.length() == 0) msg = getString(R.string.listening_to, LabelFormatter.getLabel(this, contextPosition));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}
    	if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id as the action code and the list position as item id, which
		// onContextItemSelected decodes. Invalid positions get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			// Ignore long clicks on invalid positions
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Show Track Info
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices that isCellularPhone accepts;
			// setAsSound repeats that check.
			if (isCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
			}
		}
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // Set as notification sound
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm sound
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share); // Share
	}

    @Override public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position and the group id the action. Groups 1 to 3 enter
		// the permission flow, 4 shares, 6 fetches track info, and 11 to 19 cover download,
		// playback and cache actions.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
        	case 1: {
        		if (ringtoneEnabled) {
        		  // Write-settings access is needed first, and only then is storage permission
        		  // checked. Without it the user is sent to the system settings screen, and
        		  // onActivityResult resumes the flow afterwards.
        		  if (canWriteSettings()) {
					  ensureWritePermission(1, position);
        		  }
				  else {
					  ensureWriteSettingsPermission(1, position);
				  }
        		}
        		break;
        	}
        	case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureWritePermission(2, position);
					}
					else {
						ensureWriteSettingsPermission(2, position);
					}
				}
				break;
			}
        	case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureWritePermission(3, position);
					}
					else {
						ensureWriteSettingsPermission(3, position);
					}
				}
				break;
			}
            case 4: {
				if (shareEnabled) {
					String msg = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							msg = describeTrack(audioItem);
							if (msg.length() == 0) msg = getString(R.string.listening_to, LabelFormatter.getLabel(this, contextPosition));
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							startActivity(sendIntent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
                break;
            }
            case 6: {
            	// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            	// starts the actual fetch.
            	if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(position);
	            	if (audioItem != null) {
	            		audioItem.type.isLiveStream();
	            		pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_CHECK);
					}
				}
				break;
			}
			case 11: {
				// Builds a PendingIntent that starts AudioService playing this position. It
				// carries a second PendingIntent that reloads the saved playlist, and both go to
				// the cache service as the download's autoplay intent. Separate request codes from
				// IdGenerator.next stop one PendingIntent from replacing an earlier one with an
				// equal intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int serviceId = IdGenerator.next();
						Playlist exportablePlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if (exportablePlaylist != null) {
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", exportablePlaylist.id);
						}
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337424_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio337424_PlaylistManager.createLoadIntent(this, "Audio337424_playlist.json");
						PendingIntent plman = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", plman);
						PendingIntent audio = PendingIntent.getService(this, serviceId, serviceIntent, 0);
						if (audio != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, audio);
							}
							else {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
								// attached.
								Intent cacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", audio);
								startService(cacheServiceIntent);
							}
							// event, action, target
							getEventName();
							getString(R.string.Audio337424_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio337424");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download only, with no autoplay; live streams and items that are not
				// downloadable are skipped.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent cacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service, since there is no intent fallback for
				// it.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: {
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio337424_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337424");
				break;
			}
			case 15: {
				playTrackAt(position);
				getEventName();
				getString(R.string.Audio337424_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337424");
				break;
			}
			case 16: {
				// Pause, and stop in group 17, act only when the service plays this playlist and
				// the chosen row is its current track; other rows are ignored.
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean same = (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position));
					if (same) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean same = (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position));
					if (same) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18: {
				// When the row is the playing track, the service seeks to 0. In either case, a
				// bound cache service has its stored resume position for that URI reset to 0, and
				// the list is redrawn if anything changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean same = (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position));
					if (same) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else {
						// Another playlist is playing, but the cached seek position can still be reset
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when none is bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						}
						else {
							Intent cacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
        }
        // Each listed group reports the item as consumed, even when its checks failed and nothing
        // happened.
        return true;
    }

    /**
     * Records the pending action, then runs it at once when storage permission is held. Otherwise
     * it requests the permission with the sound type as request code, first showing a rationale
     * dialog when the system says one is due. The pending fields are cleared after running or on
     * refusal, and onRequestPermissionsResult clears them after the answer.
     */
    private void ensureWritePermission(int ringtoneType, int position) {
    	pendingSoundType = ringtoneType;
    	pendingItemIndex = position;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingSoundType still equals the ringtoneType passed in, so the
								// request code matches a case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio337424.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							}
							default: {
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};
				showRationaleDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
    	}
    	else {
    		// Groups 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
    		switch (ringtoneType) {
    			case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
    			case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
    			case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
    			default: break;
    		}
    		pendingSoundType = -1;
    		pendingItemIndex = -1;
    	}
    }

	private void showRationaleDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	@Override public void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from ensureWritePermission. An empty grant
        // array, as after an interrupted request, runs nothing. The pending fields are cleared for
        // every code, including codes passed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
           	    }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
		pendingSoundType = -1;
		pendingItemIndex = -1;
    }

	/**
	 * Always shows the explanation dialog first. OK opens the system write-settings screen for
	 * this package under request code WRITE_SETTINGS_RESULT, and its result resumes the flow in
	 * onActivityResult.
	 */
	private void ensureWriteSettingsPermission(int ringtoneType, int position) {
		pendingSoundType = ringtoneType;
		pendingItemIndex = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
					}
					default: {
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};
		showRationaleDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings check, so true is returned.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Receives fetched metadata and posts the UI work through handler, which was created with the
	 * activity, so it runs on the main thread. It removes the progress dialog, fills the info
	 * fields and shows the info dialog.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
    	trackInfoTask = null;
    	pendingItem = null;
        if (handler != null) {
			handler.post(new Runnable() {
					@Override public final void run() {
        			removeDialog(DIALOG_TRACK_INFO_CHECK);
        			// Null metadata, or the very object StreamMetadata.empty() returns (an ==
        			// check), gives the item title only. Otherwise a non-empty song title is
        			// appended after a blank line, and the shoutcast section lists status,
        			// listeners, peak, maximum and bitrate, one per line.
        			if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
        			}
        			else {
						String line_separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + line_separator + line_separator + metadata.getSongTitle();
        				} else {
							trackInfoTitle = audioItem.title;
        				}
        				trackInfoShoutcast = getString(metadata.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator + getString(R.string.metadata_current_listeners,
        						metadata.currentListeners, metadata.uniqueListeners) + line_separator + getString(R.string.metadata_peak_listeners,
        						metadata.peakListeners) + line_separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + line_separator + getString(R.string.metadata_bitrate,
        						metadata.bitrate);
        			}
					// Artist, album and year are cleared, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
        			// The analytics label depends on whether the URI differs from lastHtmlUrl.
        			if (isDifferentFromLastHtml(audioItem.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        			}
        			else {
        				Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        			}
        		}
        	});
        }
	}

    private boolean isDifferentFromLastHtml(String uriAsString) {
    	// True only for a non-null URI that differs from lastHtmlUrl; a null URI counts as not
    	// different.
    	boolean different = false;
    	if (uriAsString != null && !uriAsString.equals(lastHtmlUrl)) {
    		different = true;
    	}
    	return different;
    }

    /**
     * Each managed dialog is built once and filled in onPrepareDialog, which runs on every
     * showDialog. The info view is kept in trackInfoView for that filling and for saving the
     * scroll offset.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        	case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
					})
					.create();
				break;
        	}
        	case DIALOG_TRACK_INFO_CHECK: {
    			ProgressDialog pd = new ProgressDialog(this);
    			pd.setMessage(getString(R.string.getting_track_info));
    			pd.setIndeterminate(true);
    		    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		        @Override public final void onCancel(DialogInterface dialog) {
    		        	// With no task running, cancelling only closes the dialog. Otherwise the
    		        	// fetch is aborted, the item forgotten and the dialog removed so the next
    		        	// request builds a new one.
    		        	if(trackInfoTask == null) return;
    		        	trackInfoTask.cancel(true);
    		        	trackInfoTask = null;
    		        	pendingItem = null;
    		        	removeDialog(DIALOG_TRACK_INFO_CHECK);
    		        }
    		    });
    			dialog = pd;
    			break;
        	}
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, shoutcast, description) shows its
     * heading, divider and text only when the text is non-empty; otherwise all three are GONE. An
     * empty title shows track_has_no_title.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        switch(id) {

        	case DIALOG_TRACK_INFO: {
        		if (showingTrackInfo && trackInfoView != null) {
		    		TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    		if (titleTextView != null) {
			    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			    			titleTextView.setText(trackInfoTitle);
			    		}
			    		else {
			    			titleTextView.setText(getString(R.string.track_has_no_title));
			    		}
		    		}
		    		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		    		View artistLineView = trackInfoView.findViewById(R.id.artist_line);
		    		TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    		if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
			    		if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
		    			if (artistTextView != null) {
				    		artistTextView.setText(trackInfoArtist);
			    			artistTextView.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
			    		if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
			    		if (artistLineView != null) artistLineView.setVisibility(View.GONE);
		    			if (artistTextView != null) {
			    			artistTextView.setVisibility(View.GONE);
		    			}
		    		}
		    		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		    		View albumLineView = trackInfoView.findViewById(R.id.album_line);
		    		TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    		if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
			    		if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
		    			if (albumTextView != null) {
				    		albumTextView.setText(trackInfoAlbum);
			    			albumTextView.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
			    		if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
			    		if (albumLineView != null) albumLineView.setVisibility(View.GONE);
		    			if (albumTextView != null) {
			    			albumTextView.setVisibility(View.GONE);
		    			}
		    		}
		    		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		    		View yearLineView = trackInfoView.findViewById(R.id.year_line);
		    		TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    		if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
			    		if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
		    			if (yearTextView != null) {
				    		yearTextView.setText(trackInfoYear);
			    			yearTextView.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
			    		if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
			    		if (yearLineView != null) yearLineView.setVisibility(View.GONE);
		    			if (yearTextView != null) {
			    			yearTextView.setVisibility(View.GONE);
		    			}
		    		}
		    		View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    		TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    		if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
			    		if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
		    			if (shoutcastTextView != null) {
				    		shoutcastTextView.setText(trackInfoShoutcast);
			    			shoutcastTextView.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else {
			    		if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
			    		if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
		    			if (shoutcastTextView != null) {
			    			shoutcastTextView.setVisibility(View.GONE);
		    			}
		    		}
		    		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		    		View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
		    		TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    		if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
			    		if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
		    			if (descriptionTextView != null) {
				    		descriptionTextView.setText(trackInfoDescription);
			    			descriptionTextView.setVisibility(View.VISIBLE);
				    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    		if (scrollView != null) {
								// Posting defers the scroll until the view has been laid out, so
								// the saved offset can take effect.
								scrollView.post(new Runnable() {
										@Override public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
								});
							}
		    			}
		    		}
		    		else {
			    		if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
			    		if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
		    			if (descriptionTextView != null) {
			    			descriptionTextView.setVisibility(View.GONE);
		    			}
		    		}
        		}
        		break;
        	}
        	case DIALOG_TRACK_INFO_CHECK: {
        		// The fetch starts here, so showDialog(DIALOG_TRACK_INFO_CHECK) both shows the
        		// spinner and launches the work. Live streams fetch stream metadata unless their
        		// URI equals lastHtmlUrl, in which case the info dialog opens at once with empty
        		// metadata. Other items use AssetInfoTask for packaged assets and RemoteFetchTask
        		// otherwise.
        		AudioItem audioItem = pendingItem;
    			if (audioItem != null) {
    				if (audioItem.type.isLiveStream()) {
    					if (isDifferentFromLastHtml(audioItem.uri)) {
							pendingItem = audioItem;
							Audio337424MetadataTaskCallback listener = new Audio337424MetadataTaskCallback(this, audioItem);
							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							trackInfoTask = fetchTask;
	            			fetchTask.execute(new String[] { audioItem.uri });
    					}
    					else {
							showTrackInfoDialog(audioItem, StreamMetadata.empty());
    					}
    				}
    				else {
    					pendingItem = audioItem;
						Audio337424MetadataListener listener = new Audio337424MetadataListener(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
    						trackInfoTask = assetTask;
	    					try {
	    						String uri = audioItem.uri;
	    						String folder = playlist != null ? playlist.folder : null;
	    						// With folder "audio" and uri "a.mp3" the asset path is
	    						// "audio/a.mp3"; a null or empty folder leaves "a.mp3".
	    						String filename = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
	    	        			assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
	    	        		} catch (IOException e) {
	    	        			// When the asset cannot be opened, fetch state is cleared and an
	    	        			// error runnable is posted instead of the info dialog.
	    	        			e.printStackTrace();
	    	        			trackInfoTask = null;
	    	        			pendingItem = null;
	    	        			if (handler != null) {
									handler.post(new Audio337424AssetErrorRunnable(this, audioItem));
	    	        			}
	    	        		}
    					}
    					else {
							RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
							trackInfoTask = remoteTask;
		        			remoteTask.execute(new String[] { audioItem.uri });
    					}
    				}
    			}
    			else {
    				if (handler != null) {
						// A null pending item, as when the dialog is shown again without a new
						// request, posts an error runnable instead of fetching.
						handler.post(new Audio337424InfoErrorRunnable(this));
    				}
    				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    			}
        		break;
        	}
        }
    }

	/**
	 * Request code for the system write-settings screen; it does not overlap the sound-type codes
	 * 1 to 3.
	 */
	private static final int WRITE_SETTINGS_RESULT = 50;

	/**
	 * The first parameter holds the request code here. Back from the settings screen, a granted
	 * permission re-enters ensureWritePermission with the stored action, which moves on to the
	 * storage permission. A refusal clears the pending action.
	 */
	@Override protected void onActivityResult(int resultCode, int resultValue, Intent intent) {
		if (resultCode == WRITE_SETTINGS_RESULT) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingItemIndex != -1) {
					ensureWritePermission(pendingSoundType, pendingItemIndex);
				}
			}
			else {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(resultCode, resultValue, intent);
	}

    private boolean isCellularPhone() {
    	// True when the device reports any phone type other than PHONE_TYPE_NONE, and also when no
    	// TelephonyManager is available.
    	boolean hasTelephoneService = false;
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
    		hasTelephoneService = true;
    	}
    	return hasTelephoneService;
    }

	/**
	 * Checks that external storage is mounted, the position is valid, the item is not a live
	 * stream and, for ringtones, that the device has telephony. It then hands the item, the
	 * playlist folder and the RingtoneManager type to SetRingtoneService. Each failed check shows
	 * a toast instead.
	 */
	private void setAsSound(int position, int typeId) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
        		AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        		if (item != null) {
        		    if (item.type.isLiveStream()) {
        				// Can't set live stream as ringtone
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(typeId)), Toast.LENGTH_LONG).show();
        				return;
        		    }
        		    else {
        		        if (!isCellularPhone() && typeId == RingtoneManager.TYPE_RINGTONE) {
        					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
       				        return;
					    }
        		        else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", typeId);
							startService(intent);
        		        }
        			}
        		}
        		else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
        	}
        	else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(typeId)), Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeLabel(int typeId) {
		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + typeId);
        }
    }

	/**
	 * Builds "title (artist, album, year)" from the parts that are non-empty, appends the URI for
	 * remote items and wraps the result in listening_to. For example, title T, album A, year Y and
	 * no artist give "T (A, Y)". Without a title the URI is used, and a null item fills the
	 * template with an empty string.
	 */
	private String describeTrack(final AudioItem audioItem) {
    	String message = "";
        if (audioItem != null) {
        	String title = audioItem.title;
    		if (title != null && title.length() > 0) {
        		String artist = audioItem.artist;
        		String album = audioItem.album;
        		String year = audioItem.year;
        		boolean has_artist = (artist != null && artist.length() > 0);
        		boolean has_album = (album != null && album.length() > 0);
        		boolean has_year = (year != null && year.length() > 0);
        		if (has_artist || has_album|| has_year) {
            		title += " (";
            		if (has_artist) {
            		    title += artist;
            		    if (has_album) title += ", " + album;
            		    if (has_year) title += ", " + year;
            		}
            		else if (has_album) {
            		    title += album;
            		    if (has_year) title += ", " + year;
            		}
            		else if (has_year) {
            		    title += year;
            		}
            		title += ")";
            	}
        		if (audioItem.isRemote()) {
        		    if (title.length() > 0) title += " ";
            	    title += audioItem.uri;
            	}
        		message = title;
        	}
    		else {
    			String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
    				message = audioItem.uri;
				}
			}
        }
		return getString(R.string.listening_to, message);
    }

    /**
     * Play hands our playlist to the service and starts it at our current index, taking over from
     * any other playlist. Prev and next go to the service only when it plays our playlist;
     * otherwise they move our playlist's index and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override public void onClick(View view) {
    	if (view == null) return;
    	int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int nowPlayingIndex = 0;
				if (playlist != null) nowPlayingIndex = playlist.getCurrentIndex();
				playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", nowPlayingIndex);
				playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				// event, action, target
				getEventName();
				getString(R.string.Audio337424_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337424");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
        else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
	            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
        else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            switch (oldRepeatMode) {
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
     * Before the menu item exists, the request is recorded in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
    	if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
    	}
    }

    private void stopRefreshSpinner() {
		// Clearing the flag too stops a later onCreateOptionsMenu from restarting a spinner that
		// has already been stopped.
		if (refreshItem != null) refreshItem.setActionView(null);
		startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on each call. When the service plays this playlist, it enables
     * seeking, sets the maximum to the duration, fills position and total (0:00 for -1) and sets
     * the title if unset or no_track. It then starts polling if playing and installs the seek
     * listener. Otherwise everything resets to the no-track state. Without a seek bar in the
     * layout nothing happens.
     */
    private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    				seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
                	}
                	int pos = audioService.getPosition();
					if (pos != -1) {
                		seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
                	} else {
                		seekBar.setProgress(0);
						setCurrentTime("0:00");
                	}
                	int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
                	}
                	if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
                	}
        		}
				else {
                	seekBar.setProgress(0);
            	}
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override public final void onProgressChanged(SeekBar sb, int progress,
		                    boolean fromUser) {
		                // Only user drags seek, and only while our playlist is the one playing;
		                // the time label follows the drag either way.
		                if(fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
		                    setCurrentTime(TimeFormatter.format(progress));
		                }
		            }

		            @Override public final void onStartTrackingTouch(SeekBar sb) {}

		            @Override public final void onStopTrackingTouch(SeekBar sb) {}
            	});
                updatePlayPauseButtons(audioService.isPlaying());
                return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

	private void loadPlaylistFile(long expirationMillis) {
		// The manager reads the playlist from this file unless it is older than expirationMillis,
		// and reports back through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.LOAD", null, this, Audio337424_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337424_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	private void savePlaylistToDisk() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.SAVE", null, this, Audio337424_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337424_playlist.json");
		// The intent carries only the file name, so the playlist goes through the manager's static
		// holder before the SAVE action starts.
		Audio337424_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds our playlist; in every other case
		// play shows, so playback from another screen leaves play visible here.
		boolean mine = (playing && isPlayingPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (mine) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (mine) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
                pauseButton.setVisibility(View.GONE);
            }
		}
    }

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
	 * mode reset the drawable and use the dimmer icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
            	shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
			    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            	break;
        }
    }

	/**
	 * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
	 * with the accent; OFF and any other mode use the plain drawable in iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;
        switch (mode) {
			case OFF: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            	repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
            	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               	break;
            }
        }
    }

    private void showMessage(String message) {
        // Reuses one Toast, so a new message replaces the text of the one on screen instead of
        // queuing another.
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; calls made before the layout holds it do
        // nothing.
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String msg) {
		// statusText is recorded even when the view is missing, so title checks elsewhere still
		// work.
		statusText = msg;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(msg);
    }

    private void stopTimeBlink() {
		// Stops only when the time view exists, then forces it visible so a stopped blink never
		// leaves the time hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
    }

	private static boolean cachedFileExists(Audio337424 activity, String path) {
		// False without a bound cache service or with a null or empty path; otherwise true when
		// the file at the cache service's path for it exists.
		return activity.audioCacheService != null && path != null && path.length() > 0
				&& new File(activity.audioCacheService.getFilePath(path)).exists();
	}

	// Hands the loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service's playlist matches neither the old nor the loaded one, nothing is handed
		// over. When it matches only the loaded one, the loaded playlist takes the service's
		// current index, or finds the item actually playing by identity and then by URI. The
		// loaded playlist always takes the service's player state and then replaces the service's
		// playlist.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.matches(loadedPlaylist)) {
						return;
					}
					int i = serviceList.getCurrentIndex();
					// For example, index 3 may hold item B while the service plays C. C is then
					// searched in the loaded list; if it sits at 5, the loaded index becomes 5,
					// and a miss gives -1, which isValidIndex rejects.
					if (i == -1 || !AudioItem.areSame(serviceList.getItem(i), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = loadedPlaylist.indexOf(item);
							if (i == -1) {
								i = loadedPlaylist.indexOfUri(item.uri);
							}
						}
						else i = -1;
					}
					if (loadedPlaylist.isValidIndex(i)) {
						loadedPlaylist.setCurrentIndex(i);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override protected final String getActivityType() {
		return "Audio";
	}

	@Override protected void onUserLeaveHint() {}

	/**
	 * Reconciles cache records with the files on disk and with playback state on a background
	 * thread, then redraws the list if anything changed. Its activity field must be set before
	 * execute, since doInBackground reads it unchecked.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio337424 activity;

		@Override protected final void onPostExecute(Object arg) {
			Boolean result = (Boolean) arg;
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cache_enabled = CacheSettings.isCacheEnabled();
				boolean auto_download = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean same = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(), so no row counts as the service's current item.
					AudioItem current_serviceItem = (same ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isTheCurrentItemInTheService = item.isSameAs(current_serviceItem);
							// A cached flag with no file clears the flag. A DOWNLOADED record
							// without the flag sets it when the file exists and resets to NONE
							// otherwise. With caching disabled, every file counts as missing.
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean exists = (cache_enabled && cachedFileExists(activity, cacheItem.fileName));
									if (!exists) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (cache_enabled && cachedFileExists(activity, cacheItem.fileName));
									if (exists) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED items that can be downloaded start
								// downloading. PLAYING or STREAMING records of rows that are not
								// the service's current track become STOPPED.
								if (auto_download && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!same || !isTheCurrentItemInTheService)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's record mirrors the service as STREAMING, PLAYING
							// or PAUSED; a stopped service leaves the record unchanged.
							if (same && isTheCurrentItemInTheService) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the flag and file reconciliation runs; playback
					// states are not touched.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean exists = (cache_enabled && cachedFileExists(activity, cacheItem.fileName));
									if (exists) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean exists = (cache_enabled && cachedFileExists(activity, cacheItem.fileName));
									if (exists) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(changed);
		}

		@Override protected final void onCancelled() { }
	}

}
