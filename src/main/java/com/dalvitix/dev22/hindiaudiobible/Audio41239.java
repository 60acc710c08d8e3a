/*
 * Shows one audio playlist in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound AudioService and per-track
 * caching through a bound AudioCacheService. When the track resources are not expandable, the
 * playlist is built directly from resource arrays in onCreate. Otherwise
 * Audio41239_PlaylistManager loads, expands and saves it in the background, and
 * PlaylistManagerReceiver installs each result, hands it to the player service and redraws the
 * list. Services are bound and the three local receivers registered in onStart, and all are
 * released in onStop. Playback changes reach the UI through AudioServiceReceiver broadcasts and a
 * one-second progress poll. A per-track context menu offers track info dialogs, sharing, cache
 * actions, and ringtone setting behind a write-settings then storage permission chain.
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

public class Audio41239 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Set in onCreate; all three receivers are registered and unregistered through this manager,
	 * so they only see broadcasts sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts the spinner once refreshItem is available. Saved and restored so
	 * a pending spinner survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * True while the track info dialog (id 2) is meant to be on screen; its OK button and cancel
	 * clear it. onCreate also uses it to pick a maxAge of 0 when reloading.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog case 2 and read by onPrepareDialog and onSaveInstanceState, which
	 * also takes the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Track info texts shown by dialog 2. showTrackInfo fills them, and they go through the
	 * saved-state bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView; saved on rotation and re-applied by
	 * a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable,
	 * so after recreation onCreate sees a fetch in progress and onPrepareDialog can start it
	 * again.
	 */
	AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared against a track's uri in isNewTrackInfo; when they are equal, live-stream info
     * is shown from empty metadata instead of fetching. Volatile because it may be read and
     * written on different threads.
     */
    volatile String lastInvalidHtml;

	private CacheListener metadataTask;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared against the no_track string to decide whether a new
	 * now-playing text may overwrite it.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Whether the track arrays need expansion by the playlist manager; computed on a fresh start,
	 * otherwise restored from the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Display rotation captured in onCreate; -1 until then, or if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Together with autoPlayTrack, requests one automatic play once both a playlist and the
	 * service exist. refreshList and onServiceConnected consume the request and reset both values.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no auto-play request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Used only to build the fallback label when a share text comes out empty.
	 */
	int currentIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

    private SeekBar seekBar;
	private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Created lazily by showToast and reused, so a new message replaces the visible one instead of
     * queueing another toast.
     */
    private Toast toast = null;
	/**
	 * Background colour for the controls bar, stored only when applyToolbarColors receives a value
	 * other than 0xffffffff.
	 */
	private int controlsColor;
	/**
	 * Tint for active controls and text until applyThemeColors replaces it with a theme or toolbar
	 * colour.
	 */
	private int accentColor = 0xdfFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
	 * accentColor.
	 */
	private int secondaryColor = accentColor;

	/**
	 * serviceBound becomes true in onServiceConnected. binding is set before bindService so a
	 * second onStart does not bind again while a connection is still pending; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean binding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set in cacheConnection; onStart binds the cache service only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * These flags gate both adding the context menu entries and acting on them in
	 * onContextItemSelected, so a menu entry is only honoured while its flag stays true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share action is forced into the toolbar; when false onCreateOptionsMenu
	 * removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Set true when the framework asks for a non-configuration instance, cleared again in onPause.
	 */
	private boolean retainingInstance;

	private static boolean firstLaunch = true;

	/**
	 * Created with the activity on its main thread; showTrackInfo and the track-info error paths
	 * post their UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Phase of the blink cycle: the next blinkRunnable run shows the current-time view when true
	 * and hides it when false.
	 */
	private boolean blinkVisible = false;

	@Override
	protected final boolean isHelperEnabled() {
		// Delegates to the shared static helper with the fixed key "none".
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41239_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio41239_activity_title);

		// Inflates the control bar into the stub when the layout has one. setInflatedId(-1) passes
		// View.NO_ID, which lets the inflated root keep the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View view = musicControlsStub.inflate();
			if(view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons may already be cached, and any of them may be missing from the layout, so each
		// lookup and listener assignment is null-guarded. All clicks are routed to onClick in this
		// class.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Unlike the controls, the list is looked up without a null check; refreshList,
		// playTrackAt and the receivers all rely on it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track info fetch was in progress before recreation; it forces a
		// fresh playlist load below.
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState; strings absent from the bundle come
			// back null, and the scroll offset defaults to 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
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
            // Restores the title text at once, before the service has reconnected.
            if(statusText != null) {
				setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if(intent != null) {
			// An index of 3 here requests that track 3 start once the playlist and service are
			// ready; -1 means no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// The manager is still loading or expanding, so nothing is reloaded here: its result comes
		// by broadcast. Expandability is only recomputed on a fresh start; after recreation it comes
		// from the bundle.
		if(Audio41239_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41239_track_types, R.array.Audio41239_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the spinner is shown again. Before the menu
			// exists this only sets startProgressWhenReady.
			boolean hasRefreshed = Audio41239_PlaylistManager.isExpanding(this);
			if(hasRefreshed) {
				startRefreshAnimation();
			}
		} else {
			// Nothing is loading, so a load is started for expandable playlists, or the playlist
			// is built directly otherwise.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41239_track_types, R.array.Audio41239_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				boolean refresh = (showingTrackInfo || gettingTrackInfo);
				// With the info dialog showing or fetching, maxAge is 0; otherwise it is 86400000
				// ms (24 hours). The value travels as the MAX_AGE_MILLISECS extra to the manager.
				long maxAge = (refresh) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable path: the playlist is built synchronously from the four track
				// arrays, carrying the stored shuffle and repeat modes and the class name as its
				// id. refreshList then attaches it to the adapter.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio41239/playlist_351960_214224_41239";
				builder = builder.addTracks(this, R.array.Audio41239_track_files, R.array.Audio41239_track_titles, R.array.Audio41239_track_descriptions, R.array.Audio41239_track_types);
				builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// 0xffffffff tells applyThemeColors to take the accent from the toolbar theme instead of
		// using a given colour.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Computes accentColor and secondaryColor, then tints the controls. Play, pause, previous,
	 * next, the title and both times get the accent; shuffle and repeat get the inactive colour
	 * until the update indicator methods mark them active. Opaque white (0xffffffff) means no
	 * colour was supplied. If the theme attribute is missing, accentColor keeps its previous
	 * value.
	 */
	private void applyThemeColors(final int toolbarColor) {
		if(toolbarColor == 0xffffffff) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				final Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
				accentColor = ThemeUtils.getForegroundColor(themedContext);
			}
		} else {
            accentColor = toolbarColor;
		}
		secondaryColor = accentColor;

		// secondaryColor starts equal to accentColor and only becomes a distinct inactive shade
		// when the toolbar theme resolves.
		final int themeResId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResId2 != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId2), accentColor);
		}

		ImageView playButtonFrame = (ImageView) findViewById(R.id.play);
		if(playButtonFrame != null) {
			playButtonFrame.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonFrame = (ImageView) findViewById(R.id.pause);
		if(pauseButtonFrame != null) {
			pauseButtonFrame.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
	}

	@Override
	protected final void applyToolbarColors(final int controlsColor, final int toolbarColor) {
		// 0xffffffff leaves the controls background unchanged; any other value is stored and
		// painted on the music_controls layout.
		if(controlsColor != 0xffffffff) {
			this.controlsColor = controlsColor;
			LinearLayout controlsFrame = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsFrame != null) {
				controlsFrame.setBackgroundColor(this.controlsColor);
			}
		}

		// Text and icon tints are recomputed for every call, whatever the controls colour was.
		applyThemeColors(toolbarColor);
	}

	private static String eventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type preference each time the activity becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !binding) {
			binding = true;
			// PLAYER_TYPE 0 is sent with the bind intent; the service's reply comes through
			// playerConnection.
			Intent bindIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created only when null; onStop unregisters them and sets them back to
		// null, so registration and unregistration stay paired.
		if(audioReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, localFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, localFilter);
		}
		// audioService is only cleared in onDestroy, so after a restart this refresh uses the
		// reference from the previous binding until onServiceConnected replaces it.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status;
			status = Audio41239_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Writes the list position and playlist state to preferences each time the activity leaves
		// the foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		// Saves the playlist, then releases everything onStart acquired. Saving is skipped while
		// the manager is itself saving or expanding, so a save intent does not run alongside that
		// work.
		super.onStop();
		if(playlistExpandable && !Audio41239_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) makes the task's isCancelled checks stop its loop and keeps onPostExecute
		// from touching the adapter.
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            binding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Clearing the title view makes refreshPlaybackUi fetch the now-playing text again.
		// Clearing the seek bar makes progressUpdater stop reposting itself.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch so it cannot report back to a destroyed activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
		pendingItem = null;

        // Stops the blink timer before the service reference is dropped.
        blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only records that an instance is being retained; the object itself comes from the base
		// class.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Mirrors the keys read in onCreate. pendingItem is written only when a fetch is running,
		// which onCreate uses to detect an interrupted fetch.
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live ScrollView only while the info dialog is
		// showing; otherwise the key is left out and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Gets the service through the binder's reference. It switches the service to the
			// shared audio_cache.dat file and then merges this activity's own cache file into it.
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio41239_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataTask = null;
		}
    };

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player's
	 * state. It returns whether any record changed, so onPostExecute redraws the list only when
	 * needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio41239 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// Lists are redrawn only for a task that was not cancelled and reported a change.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed) {
				if(recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if(playlist != null && cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null) {
					// For a foreign playlist the items are compared against AudioItem.empty()
					// instead of the service's current track.
					boolean ownPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentTrack = (ownPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int size = playlist.size();
					// Checks isCancelled on every item so onStop's cancel(true) ends the loop
					// between items.
					for(int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if(item != null) {
							final String uri = item.uri;
							final boolean currentlyPlaying = item.isSameAs(currentTrack);
							// Only records the cache service reports as ready are touched; others
							// are left for a later run.
							if(cacheService.isReady(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								// A record flagged cached loses the flag when caching is off or
								// its file name is missing, empty or not on disk. For example,
								// cached true with fileName "" becomes false and marks the list
								// changed.
								if(cacheItem.cached) {
									if(!cacheEnabled || (cacheService == null ||
											                     cacheItem.fileName == null ||
											                     cacheItem.fileName.length() <= 0 ||
											                     !(new File(cacheService.getFilePath(cacheItem.fileName)).exists()))
									) {
										cacheService.setFlag(uri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED record that is not flagged gets the flag if
									// caching is on and its file exists; otherwise it falls back
									// to NONE. Either way the list changes.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if((cacheEnabled && (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()))) {
											cacheService.setFlag(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED item starts downloading,
								// provided it is downloadable and not a live stream.
								if(downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !currentlyPlaying)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. Other service states leave the record
							// unchanged.
							if(ownPlaylist && currentlyPlaying) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if(audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No player service: only the cached flag and the DOWNLOADED state are
					// corrected; playback states are left alone.
					int size = playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if(item != null) {
							final String uri = item.uri;
							if(cacheService.isReady(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								if(cacheItem.cached) {
									if(!cacheEnabled || (cacheService == null ||
											                               cacheItem.fileName == null ||
											                               cacheItem.fileName.length() <= 0 ||
											                               !(new File(cacheService.getFilePath(cacheItem.fileName)).exists()))
											) {
										cacheService.setFlag(uri, false);
										changed = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if((cacheEnabled && (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()))) {
											cacheService.setFlag(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private Runnable blinkRunnable = new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * Wraps blinkRunnable; onDestroy stops it.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(blinkRunnable);

    private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the four track arrays. The
		// manager receives an empty playlist shell carrying path, load policy, stored modes and
		// id, and is asked to save the result to the JSON file afterwards. The result arrives as a
		// PLAYLIST_EXPANDED broadcast.
		Intent expandIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio41239_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio41239/playlist_351960_214224_41239";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The shell is passed through the manager's static slot; PlaylistManagerReceiver later
		// reads the result from the same slot.
		Audio41239_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41239_track_files);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41239_track_titles);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41239_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41239_track_types);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41239_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, restores the scroll position and handles a pending
	 * auto-play.
	 */
	private void refreshList() {
		if(recyclerView == null) return;

		// The first call creates the adapter with this activity as its click and context menu
		// listener; later calls only swap the playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41239));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// listIndex is the first fully visible row stored by savePlaybackState in this
			// activity's own preferences; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null) {
			// The auto-play request is consumed whether or not it plays. It plays only when the
			// service is stopped, or paused on another playlist. For example, with autoPlayTrack 3
			// and the service playing this playlist, nothing starts, but the request is cleared.
			if(autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if(autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(servicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; accepted clicks play the track and log a Play analytics
		// event.
		if(position < 0) return;
		playTrackAt(position);
		eventName();
		getString(R.string.Audio41239_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio41239");
	}

	/**
	 * Starts the track at index in the service and refreshes the controls. The index is set on the
	 * activity's playlist first, even when nothing can be played.
	 */
	private void playTrackAt(final int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so a missing adapter or an invalid index (null item)
		// means nothing is sent to the service.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = ((PlaylistAdapter)adapter).getItem(index);
		}
		if(item != null) {
			if(audioService != null) {
				// The service takes this playlist, starts at position 0 with auto-play off, and
				// receives a play action carrying the index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Forces refreshPlaybackUi to re-read the now-playing title for the new track.
				trackTitleView = null;

				// If the connection was dropped, the service is bound again with the play intent,
				// and the UI refresh waits for onServiceConnected.
				if(!serviceBound) {
					binding = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getPreferences9() {
		// A named preferences file, separate from getPreferences(MODE_PRIVATE), which holds the
		// list position. Both repeat and shuffle modes are stored here.
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the indicator and preferences, in that
	 * order. A toast appears only for a non-empty msg: the menu passes null, the indicator button
	 * passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getPreferences9();
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
	 * updates the indicator and preferences. shuffle() is called only for SHUFFLE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the
				// activity's just-shuffled one. When both hold the same order, as when they are
				// the same instance, it is not shuffled a second time.
				boolean samePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if(!samePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getPreferences9();
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Stored preference first, with OFF as the default name. The fallback chain (playlist,
	 * service, OFF) is reached only when no preferences object is available. The stored string
	 * must be an enum constant name, as written by setRepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sp = getPreferences9();
		if(sp != null) {
			mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode: stored name first with SEQUENTIAL as the default, then
	 * playlist, service and SEQUENTIAL only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sp = getPreferences9();
		if(sp != null) {
			mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Persists the list position and the playlist's player state and current index in this
	 * activity's preferences. refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		if(layoutManager == null) return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
		// example in an empty list; 0 is stored instead.
		if(listIndex == -1) listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putInt("listIndex", listIndex);
				if(playlist != null) {
					ed.putString("playerState", playlist.playerState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is wanted. A spinner requested before
		// the menu existed starts now that the item is available.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int checkedID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = subMenu.findItem(checkedID);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int checkedID = R.id.repeat_mode_off;
				final Playlist.RepeatMode mode = getRepeatMode();
				// Unknown modes fall through default into OFF.
				switch(mode) {
					default:
                    case OFF:
						checkedID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedID = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(checkedID);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat entries are ignored until a playlist exists.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position before expansion replaces the playlist.
				savePlaybackState();
				expandPlaylist();
				eventName();
				getString(R.string.Audio41239_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio41239");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				{
					// Share text priority: the service's now-playing text (skipped when empty or
					// equal to no_track), followed by the uri for remote items. Otherwise the
					// activity playlist's current item is used. If both give nothing, a label
					// built from currentIndex is used.
					String shareText = "";
					boolean serviceRunning = false;
					if(audioService != null) {
						serviceRunning = audioService.hasTrack();
					}
					if(serviceRunning) {
						String nowPlaying = audioService.getNowPlayingText();
						if(nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						} else {
							nowPlaying = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem item2 = audioService.getCurrentItem();
						if(item2 != null && item2.isRemote()) {
							if(nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += item2.uri;
						}
						shareText = nowPlaying;
					} else if(playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = getListeningToText(playlist.getCurrentItem());
					}
					if(shareText.length() == 0) {
						shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service's playlist matches this activity's; playback state is not checked.
	 * Most UI updates use it so another activity's playback does not change these controls.
	 */
	private boolean isServicePlayingPlaylist() {
		if(audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(playlist.matches(servicePlaylist)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony; notification, alarm and share depend only
			// on their flags.
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		Intent intent;
		String shareText;
		switch(group) {
			// Groups 1 to 3 first make sure settings may be written, then storage. Their group
			// numbers are reused as permission request codes and match the cases in
			// onRequestPermissionsResult.
			case 1:
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				// Shares the long-pressed item's text, or shows an error toast when the item or
				// the playlist is missing.
				if(shareAllowed) {
					intent = null;
					if(playlist != null) {
						AudioItem listItem = playlist.getItem(id);
						if(listItem != null) {
							shareText = getListeningToText(listItem);
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Stores the item and shows progress dialog 3; the fetch itself is started in
				// onPrepareDialog.
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null) {
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			// Downloads the item and plays it afterwards. A PLAY intent for the service is wrapped
			// in a PendingIntent with a fresh request code from IdGenerator, so earlier pending
			// intents are not reused. It carries the playlist id, the manager's action prefix and
			// a pending load intent for the saved playlist file.
			case 11:
				if(playlist != null) {
					final AudioItem item3 = playlist.getItem(id);
					if(item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
						final int notificationId = IdGenerator.next();

						final Playlist currentPlaylist = playlist;

						final String name = item3.title;
						Intent broadcastIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", id);
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41239_PlaylistManager.getActionPrefix());
						if(name != null && !name.isEmpty()) {
							broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", name);
						}
						String playlistFilename = "Audio41239_playlist.json";
						Intent loadIntent = Audio41239_PlaylistManager.createLoadIntent(this, playlistFilename);
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, broadcastIntent, 0);
						// With the cache service bound, the download is queued directly; otherwise
						// a DOWNLOAD intent with the same autoplay intent starts the cache
						// service.
						if(autoPlayIntent != null) {
							if(cacheService != null) {
								cacheService.enqueueDownload(item3.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item3.uri);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							eventName();
							getString(R.string.Audio41239_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio41239");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download without playing, by the bound service or a DOWNLOAD intent; live
				// streams and non-downloadable items are skipped.
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(item2.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; nothing happens otherwise.
				if(playlist != null && cacheService != null) {
					AudioItem queueItem = playlist.getItem(id);
					if(queueItem != null) {
						cacheService.cancelDownload(queueItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(id);
				eventName();
				getString(R.string.Audio41239_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio41239");
				break;
			case 15:
				playTrackAt(id);
				eventName();
				getString(R.string.Audio41239_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio41239");
				break;
			case 16:
				// Pause is sent only when the service owns this playlist and the row is its
				// current track.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					boolean servicePlaying = playlist.isCurrentIndex(id);
					if(servicePlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				// Stop follows the same ownership rule as pause.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					boolean servicePlaying = playlist.isCurrentIndex(id);
					if(servicePlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				// Resets saved progress. For the playing track the service also seeks to 0; for
				// other rows only the cache service's stored progress is cleared. The list is
				// redrawn only when something was reset.
				boolean cleared = false;
				if(audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					if(isPlaying && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						cleared = true;
					} else if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						cleared = true;
					}
					if(cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				if(playlist != null) {
					AudioItem deleteItem = playlist.getItem(id);
					if(deleteItem != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", deleteItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Carry the action and track across the asynchronous permission steps; -1 means nothing
	 * pending. Every path resets both, whether it succeeds, is denied or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Runs the ringtone action at once if storage write permission is held; otherwise asks for it
	 * and lets onRequestPermissionsResult finish the job. requestType is used as the request code,
	 * so 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android recommends a rationale, a dialog explains first. OK requests the
			// permission, while the other button or cancelling clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio41239.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
				return;
			}
		}

		switch(requestType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				}
			case 2:
				{
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				{
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared for every request code, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * WRITE_SETTINGS needs runtime approval only from API 23 on; earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package. The return
	 * is handled by onActivityResult with request code 50, which continues to the storage step.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case Dialog.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
							startActivityForResult(permissionIntent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Fills the track info fields and shows dialog 2. The work is posted to the handler so it runs
	 * on the activity's main thread. Pending fetch state is cleared first so the progress dialog's
	 * cancel listener no longer acts.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);

						// With metadata, the title becomes the item title, a blank line, then the
						// stream's song title. For example "X" and "Y" give "X\n\nY". The status
						// text lists online state, listeners, peak, maximum and bitrate, one per
						// line.
						if(metadata != null && metadata != StreamMetadata.empty()) {
							String separator = System.getProperty("line.separator");
							if(metadata.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoShoutcast =
									getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
									getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
									getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
									getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
									getString(R.string.metadata_bitrate, metadata.bitrate);
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year are set empty, so onPrepareDialog hides those
						// sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
						// Only the analytics label depends on this check.
						boolean isValidTrackInfo = isNewTrackInfo(item.uri);
						if(isValidTrackInfo) {
							Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						} else {
							Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
						}
					}
				}
			);
		}
	}

    /**
     * False for a null uri or one equal to lastInvalidHtml.
     */
    private boolean isNewTrackInfo(final String audioUri) {
        return (audioUri != null && !audioUri.equals(lastInvalidHtml));
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					   .setTitle(R.string.track_info_dialog_title)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							   @Override
							   public final void onClick(DialogInterface dialog, int which) {
									// Closing the info dialog either way clears the flag, so it is
									// neither reshown after rotation nor used to force a reload.
									showingTrackInfo = false;
							   }
						   }
					   )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
					   .create();
				break;
			case 3: // Getting metadata
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch and discards the
							// dialog, so the next request builds a new one.
							if(pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are shown together when its field
					// is non-empty and hidden together otherwise; the same pattern repeats for
					// album, year, status and description.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) albumHeading.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) yearHeading.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would have no room to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					} else {
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				if(item != null) {
					// Live streams fetch stream metadata, unless the uri equals lastInvalidHtml,
					// in which case the info is shown at once from empty metadata.
					if(item.type.isLiveStream()) {
						if(isNewTrackInfo(item.uri)) {
							pendingItem = item;
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new StreamMetadataListener(this, item));
							pendingTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						final MetadataListener infoListener = new Audio41239TrackMetadataListener(this, item);
						// Bundled assets are opened by path relative to the playlist folder. For
						// example, folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
						// folder uses the uri alone.
						if(item.isAsset()) {
							AssetInfoTask ait = new AssetInfoTask(infoListener);
							pendingTask = ait;
							AssetFileDescriptor fd = null;
							try {
								String assetPath = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
								fd = getAssets().openFd(assetPath);
								ait.execute(new AssetFileDescriptor[]{fd});
							} catch(IOException x) {
								x.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Audio41239TrackInfoErrorRunnable(this, item));
								}
							}
						} else {
							// Remote items are fetched by uri in a background task that reports to
							// the same listener.
							RemoteFetchTask rft = new RemoteFetchTask(infoListener);
							pendingTask = rft;
							rft.execute(new String[]{item.uri});
						}
					}
				} else {
					// No item to fetch: an error runnable is posted and the case is logged.
					if(handler != null) {
						handler.post(new Audio41239UnableToGetTrackInfoRunnable(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * PHONE_TYPE_NONE is 0, so only a device reporting no phone radio counts as lacking telephony;
	 * a missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != 0);
	}

	/**
	 * Asks SetRingtoneService to install the track as ringtone, notification or alarm sound; its
	 * result comes back through SetRingtoneReceiver. External storage must be in the "mounted"
	 * state, and live streams are rejected.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		AudioItem item = null;
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on devices without telephony; notification and alarm
					// sounds are still allowed there.
					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(final int ringtoneType) {
		String typeName = "";
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Builds the listening_to text for an item: title, then album, artist and year in parentheses,
	 * then the uri for remote items. For example title "T", album "A" and year "Y" give "T (A,
	 * Y)". With no title, only the uri is used; a null item gives the template with an empty
	 * string.
	 */
	private String getListeningToText(AudioItem item) {
		String listenTrack = "";
		if(item != null) {
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0) {
				listenTrack += itemTitle;

				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if(hasAlbum || hasArtist || hasYear) {
					listenTrack += " (";
					if(hasAlbum) {
						listenTrack += album;

						if(hasArtist) {
							listenTrack += ", " + artist;
						}
						if(hasYear) {
							listenTrack += ", " + year;
						}
					} else if(hasArtist) {
						listenTrack += artist;
						if(hasYear) {
							listenTrack += ", " + year;
						}
					} else if(hasYear) {
						listenTrack += year;
					}
					listenTrack += ")";
				}
				if(item.isRemote()) {
					if(listenTrack.length() > 0) {
						listenTrack += " ";
					}
					listenTrack += item.uri;
				}
			} else {
				String trackUri = item.uri;
				if(trackUri != null && trackUri.length() > 0) {
					listenTrack += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listenTrack);
	}

	@Override
	public void onClick(View view) {
		if(view == null) return;
		final int id = view.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				eventName();
				getString(R.string.Audio41239_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio41239");
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if(id == R.id.prev) {
			// Previous and next go through the service only when it owns this playlist; otherwise
			// only the local selection moves and the list is redrawn.
			if(isServicePlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isServicePlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new state.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast for each step.
			final Playlist.RepeatMode mode = getRepeatMode();
			switch(mode) {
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
	 * Shows the spinner on the refresh item, or records the request until onCreateOptionsMenu
	 * creates the item.
	 */
	private void startRefreshAnimation() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
	 * looked up again each time because onStop clears it. When the service does not own this
	 * playlist, everything is reset to the no_track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				boolean serviceStarted = audioService.hasTrack();
				if(serviceStarted) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no title view yet or it shows
					// nothing or no_track, so an error message set by the receiver is not
					// overwritten.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						final String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int pos = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if(dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					// Starts the one-second poll only while playing; progressUpdater keeps
					// reposting itself until playback stops or the seek bar is cleared.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service owns this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if(fromUser && audioService != null) {
								if(isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent loadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.action.LOAD", null, this, Audio41239_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41239_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.action.SAVE", null, this, Audio41239_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41239_playlist.json");
		// The manager saves whatever playlist sits in its static slot, so the slot must be set
		// before the intent is sent.
		Audio41239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when forceVisible is true and
	 * the service owns this playlist.
	 */
	private void updatePlayPauseButtons(boolean forceVisible) {
		final boolean playing = (forceVisible && isServicePlayingPlaylist());
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon with the inactive tint; SHUFFLE keeps the icon and only switches
	 * to the accent tint. Unknown modes fall into SEQUENTIAL.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null) {
			switch(shuffleMode) {
				default:
	            case SEQUENTIAL:
		            indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon in accent, and
	 * ALL_TRACKS the plain icon in accent. The second filter call replaces the first.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null) {
			switch(repeatMode) {
				default:
	            case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Re-reads the position every 1000 ms while the service is playing. The chain ends once
	 * playback stops or onStop clears seekBar, because the repost is inside both checks.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(text);
                    toast.show();
                }
        }
    }

	/**
	 * The view is looked up on first use and cached; missing views are skipped silently.
	 * setCurrentTime works the same way.
	 */
	private void setTotalTime(final String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
    }

    private void setCurrentTime(final String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
    }

	/**
	 * statusText is updated before the view check, so the text is saved and compared even when no
	 * title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stops the blink timer and leaves the current time visible; the Paused state is what starts
	 * the blinking.
	 */
	private void startTitleBlink() {
		if(blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it
	private void attachPlaylistToService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches neither the activity's playlist nor the new
				// one, the method returns and the service keeps its own list.
				if(!servicePlaylist.matches((Object) playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
					// Look up the service's current track in the new playlist
					if(servicePlaylistTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack), audioService.getCurrentItem())) {
						final AudioItem newItem = audioService.getCurrentItem();
						if(newItem != null) {
							servicePlaylistTrack = newPlaylist.indexOf(newItem);
							if(servicePlaylistTrack == -1) {
								servicePlaylistTrack = newPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							servicePlaylistTrack = -1;
						}
					}
					if(newPlaylist.isValidIndex(servicePlaylistTrack)) {
						newPlaylist.setCurrentIndex(servicePlaylistTrack);
					}
				}
				// The new playlist takes the service's playback state before the service switches
				// to it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls. Every broadcast is ignored while the service
	 * is not on this playlist, so another activity's playback leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!isServicePlayingPlaylist()) return;
			if("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state) {
					// Stopped resets the bar and time, shows play, stops blinking and blanks the
					// title unless it already reads no_track.
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					// Preparing shows the new now-playing text and pause early, and resets the
					// position to 0:00.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Paused starts the blinking current time.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so row state indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a new text blanks the
				// title unless it currently reads no_track.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if(!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast puts its message into the title; a missing message changes
				// nothing.
				final String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists produced by the manager, starts expansion when no saved copy could be
	 * loaded, and stops the spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service may take over the loaded playlist
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = null;
				// The loaded playlist is read from the manager's static slot, not from the intent.
				newPlaylist = Audio41239_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service is attached before refreshList, so a pending
					// auto-play sees the service already holding the new list.
					attachPlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved straight back through the manager.
					savePlaylist();
					// isPlaying was computed before the playlist field was replaced, against the
					// previous playlist.
					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the track resources.
				expandPlaylist();
			} else if("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service may take over the expanded playlist
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Same installation as the loaded case, except no save here, because expansion
                // already asked the manager to save, and no playback refresh.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = null;
				newPlaylist = Audio41239_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager's slot held no playlist.
				stopRefreshAnimation();
			} else if("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The STATUS extra must hold a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes the UI.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Takes the service from the binder's reference and refreshes the controls with it; a
			// paused service on this playlist restarts the blink.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
            if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkHelper != null) {
					blinkHelper.start();
				}
			}

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching playlist, the activity adopts that
                    // same object, so index changes made by the service appear in the list.
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist, starting at position 0 with auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshList, a pending auto-play here starts only when the service is
                // stopped, or paused on another playlist.
                if(autoPlayTrack >= 0) {
                    // Only an explicit track request is checked against the service state; a
                    // pending request without an index always plays track 0.
                    if(audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

			// Indicators are refreshed from the stored modes after every connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
}
