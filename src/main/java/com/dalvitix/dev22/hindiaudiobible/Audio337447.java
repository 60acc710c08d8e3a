/*
 * Presents an audio playlist screen that builds its Playlist straight from array resources, or,
 * when those resources call for expansion, asks Audio337447_PlaylistManager to load, expand and
 * save it and adopts the result from the manager's broadcasts. Playback runs in a bound
 * AudioService: the activity hands it the playlist and sends play, pause, stop, previous and next
 * intents. AudioServiceReceiver and a one-second progress runnable keep the seek bar, times, title
 * and play/pause buttons current. A bound AudioCacheService backs the per-track cache, download,
 * rewind and delete actions in the item context menu. Both bindings and all three local receivers
 * are set up in onStart and released in onStop, while shuffle and repeat modes persist in shared
 * preferences and are mirrored onto both the local and the service playlist.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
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

/**
 * Audio playlist activity.
 */
public class Audio337447 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.dalvitix.dev22.hindiaudiobible.R.array.activity_000_classes);
    }

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether now-playing text may overwrite the title and whether a
     * stop should blank it.
     */
    private String statusText;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.dalvitix.dev22.hindiaudiobible.R.layout.audio_main);
    }

    /**
     * Background of the music control bar; only replaced when applyToolbarColors receives a value
     * other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Receives the toolbar palette; for either argument, -1 means no colour was supplied and the
     * current or theme-derived colour is kept.
     */
    @Override
    protected final void applyToolbarColors(int controlsBackgroundColor, int accentColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        applyColors(accentColor);
    }

    /**
     * Starting tint for control icons and texts until applyColors resolves an accent or theme
     * colour; inactiveColor is later derived from controlColor rather than set on its own.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Resolves controlColor from the accent, or from the toolbar theme's foreground when the
     * accent is -1, derives inactiveColor from the theme, then tints each control view that
     * exists. Play, pause, previous, next and the title and time texts take controlColor; the
     * shuffle and repeat indicators start in inactiveColor and are re-tinted by
     * updateShuffleIndicator and updateRepeatIndicator when a mode is active.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.dalvitix.dev22.hindiaudiobible.R.attr.toolbar_theme);
            // A zero id means the theme attribute is not set, so controlColor keeps its previous
            // value.
            if (themeId != 0) {
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            controlColor = color;
        }

        // Defaults the inactive tint to the active one so it is still defined when no toolbar
        // theme resolves.
        inactiveColor = controlColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.dalvitix.dev22.hindiaudiobible.R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView playImage = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView prevButton = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Lower-cases "Audio" and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Taken from the binder in onServiceConnected. onStop unbinds without clearing it; only
	 * onDestroy sets it to null, so its presence does not prove the binding is live.
	 */
	private AudioService audioService;
	private boolean serviceBound;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
     * second time while the first connection is still pending and serviceBound is still false.
     */
    private boolean bindRequested;
	/**
	 * Present only while the cache service is bound; cache actions fall back to startService
	 * intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved and restored so the description
     * reopens at the same place, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;

    /**
     * Texts displayed by the info dialog. showTrackInfo fills them, and they are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched or is about to be. It must be set before the progress
     * dialog is shown, and a non-null value at creation drops the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in progress for the info dialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    // Last 7.html URL known to be invalid.
    volatile String lastInvalidHtml;

    /**
     * True when the track resources need expansion through the playlist manager; it selects the
     * load, expand and save path in onCreate, onRestart and onStop instead of building the
     * playlist inline.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both playlist and service are ready; consumed by the
     * connection callback or by updatePlaylistView.
     */
    private boolean playFromStart;

    /**
     * Set when the activity is retained for a configuration change and cleared again on every
     * pause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu; null until the menu is built, or when refresh is not
     * offered.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it
     * once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action appears in the menu; it is set from playlist expandability.
     */
    private boolean refreshNeeded;

	/**
	 * True while the info dialog is displayed. It is saved across recreation, and when true at
	 * creation the playlist is loaded with a zero age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. It is replaced by the service's own instance when the two match,
	 * and by the manager's result after load or expand broadcasts.
	 */
	private Playlist playlist;

    private CacheListener playlistBinding;

	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;

    int trackIndex = -1;

	// used for asking for permission to save files
	private int pendingPermissionType = -1;
	/**
	 * Request code and track position carried across the asynchronous permission and
	 * system-settings flows; each flow resets both to -1 when it finishes or is abandoned.
	 */
	private int pendingPermissionTrack = -1;

	// for setting player type.
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen
	 * rather than queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * These three flags gate the ringtone, notification and alarm entries in the item context menu
	 * and the matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the per-item share entry; shareMenuEnabled gates the share action in the
	 * options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// used for seek bar progress blinking
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, on the main thread, so runnables posted to it run
	 * on the UI thread; it defers dialog changes out of onPrepareDialog and out of fetch
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

    // Track to start playing automatically, or -1.
    private int autoPlayTrack = -1;

	/**
	 * On connection, stores the service, refreshes the controls and restarts the blinker if the
	 * service is paused on this playlist, then reconciles playlists. An empty service receives
	 * this activity's playlist, while a matching service playlist replaces the local one so both
	 * refer to the same object. Only after that is a pending autoplay request run, so playTrack
	 * works on the reconciled state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {
			audioService = (AudioService)((ServiceBinder)service)
				.serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getState()
							== AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}

            // Synchronize with service.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is loaded; start position 0
                // with autoplay off means nothing plays until a track is chosen.
                if (p == null || p.size() == 0) {
                    // No playlist loaded in service, so synchronize service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A matching service playlist is adopted together with its current index and
                    // state; a non-matching one is left alone so whatever else the service is
                    // playing keeps going.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // An autoplay track from the launching intent only starts if the service is
                // stopped, or paused on another playlist. Example: the service is paused on this
                // same playlist, so nothing restarts and the user resumes with play. Either way
                // the request is consumed so it cannot fire on a later connection.
                if (autoPlayTrack >= 0) {
                    boolean synchronizedWithService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !synchronizedWithService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * After binding, selects the shared cache file and then loads and merges this activity's own
	 * cache file through the service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service)
				.serviceRef.get();

			cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337447_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The playlist binding is dropped together with the flag when the cache service goes
			// away.
			cacheBound = false;
            playlistBinding = null;
		}
    };

	// this blinks progress times when Paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time text between visible and invisible, with blinkVisible
		// holding the state for the next tick; startBlinking stops the timer and leaves the text
		// visible.
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the current-time text, then schedules
	 * itself again one second later only while the service is playing, so the loop ends once
	 * playback pauses or stops and refreshPlaybackUi has to start it again. A position of -1 means
	 * none is known and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.format(seek));
					}
					else {
						seekBar.setProgress(seek);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Inflates the music controls from their stub, wires the buttons to onClick, restores saved
	 * dialog and title state, then obtains a playlist in one of three ways: a manager load when
	 * expandable, an inline build from the track arrays otherwise, or, when the manager is already
	 * loading or expanding, nothing but waiting for its broadcast. Service binding is left to
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);

		final ViewStub musicControlsStub = (ViewStub)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(com.dalvitix.dev22.hindiaudiobible.R.layout.music_controls);
			// NO_ID makes the inflated layout keep its own root id instead of taking the stub's
			// id.
			musicControlsStub.setInflatedId(View.NO_ID);

			final View inflatedMusicControls = musicControlsStub.inflate();
			// Hides the stub when inflation gave no view, so the control area takes no space.
			if (inflatedMusicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The button may already have been cached by setPlayPauseVisible, so it is only looked up
		// when missing.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator =
			(ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator =
			(ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates do
        // not force a full layout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote, under the same keys; a saved status text is
        // written back into the title view straight away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is consumed once the service
            // connects or the playlist view is updated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // While the manager is busy, no new load is started here; the activity waits for the
        // manager's broadcast instead.
        if (!Audio337447_PlaylistManager.isLoadingOrExpanding(this)) {
            // First try to determine playlist expandability based on
            // array resources.
            playlistExpandable = Playlist.isExpandable(this,
                            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_types,
                            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist may be up to one day old (86,400,000 ms). While track info is
                // shown or being fetched, the limit drops to 0.
                long maxAgeMS = 86400000L;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMS = 0L;
                }

                loadPlaylist(maxAgeMS);
                // Do not update playlist view here since that will happen
                // when broadcast is received.
            } else {
                // Create playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337447/playlist_351960_214224_337447";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                           com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_files,
                           com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_titles,
                           com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_descriptions,
                           com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                updatePlaylistView();
            }
        }
        else {
            // Without saved state the flags were never restored, so they are recomputed from the
            // resources; with saved state the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_types,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_files);
            }

            // Show refresh progress if currently expanding.
            if (Audio337447_PlaylistManager.isExpanding(this)) {
                // Shows the spinner at once, or defers it through progressWhenReady when the
                // refresh item does not exist yet.
                showRefreshIcon();
            }
        }

		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 means no accent colour, so control colours come from the toolbar theme.
        applyColors(-1);
	}

    /**
     * Binds the audio and cache services and registers the three local receivers, each behind a
     * guard so a repeated onStart neither binds twice nor registers twice; onStop undoes all of
     * it. The controls are refreshed at the end so they reflect any service already known before
     * the connection callback arrives.
     */
    @Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested covers the gap between bindService and onServiceConnected, during which
		// serviceBound is still false.
		if (!serviceBound && !bindRequested) {
            bindRequested = true;

			Intent bindServiceIntent = new Intent(
				"com.dalvitix.dev22.hindiaudiobible.audio.action.START",
				null,
				Audio337447.this,
				AudioService.class
			);
			bindServiceIntent.putExtra(
				"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
				0
			);

			bindService(
				bindServiceIntent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
						AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// These receivers go through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them.
		if (audioServiceReceiver == null) {
			final IntentFilter BROADCASTS_TO_LISTEN_FOR =
				new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			// An extra filter category does not exclude intents that carry no categories, so
			// broadcasts with or without CATEGORY_DEFAULT both match.
			BROADCASTS_TO_LISTEN_FOR.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver,
					BROADCASTS_TO_LISTEN_FOR
				);
			}
		}

        if (setRingtoneReceiver == null) {
            final IntentFilter BROADCASTS_TO_LISTEN_FOR =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            BROADCASTS_TO_LISTEN_FOR.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        BROADCASTS_TO_LISTEN_FOR
                );
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter BROADCASTS_TO_LISTEN_FOR =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            BROADCASTS_TO_LISTEN_FOR.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.ERROR");
            BROADCASTS_TO_LISTEN_FOR.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        BROADCASTS_TO_LISTEN_FOR
                );
            }
        }

		refreshPlaybackUi();
	}

    /**
     * For expandable playlists, checks the manager status when returning from the stopped state:
     * EXPANDED starts a new expansion and returns, SAVED reloads the saved file with the one-day
     * limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio337447_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * The list position and player state are written on every pause, so they are already stored if
	 * the activity is later stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        savePlaylistState();

        // Cleared here; onRetainCustomNonConfigurationInstance runs after onPause and sets it
        // again when the pause is part of a configuration change.
        retainedInstance = false;
	}

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The title and seek bar
     * view references are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids starting a second save alongside its
        // own work.
        if (playlistExpandable && !Audio337447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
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

		trackTitle = null;
		seekBar = null;

        // The spinner is removed because, with the receivers unregistered, the expand broadcast
        // that would hide it can no longer reach this activity.
        hideRefreshIcon();
    }

	/**
	 * Cancels a running info fetch and stops the blinker so neither acts on this activity after it
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

		audioService = null;
		progressBlinker.stop();
		super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes track-info state, the refresh-menu flags, expandability and the status text under the
     * keys onCreate reads. The scroll offset is only captured while the info dialog is showing;
     * otherwise the key is left out and onCreate reads 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Hands the manager a base playlist with path, load policy, modes and id but no tracks, then
     * starts it with the resource ids of the four track arrays and the file to save to after
     * expanding. The result is handled by the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver,
     * which replaces this activity's playlist and hides the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio337447_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337447/playlist_351960_214224_337447";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The base playlist travels through a static slot on the manager rather than inside the
        // intent.
        Audio337447_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_files
        );
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_titles
        );
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_descriptions
        );
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio337447_track_types
        );
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337447_playlist.json"
        );
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);

        showRefreshIcon();
    }

    /**
     * Creates the adapter on first use or hands the existing one the new playlist, scrolls to the
     * saved row, then runs a pending autoplay or play-from-start request if the service is known.
     * Such a request only starts playback when the service is stopped or paused on another
     * playlist, so a paused session on this playlist is not restarted, and the request is consumed
     * either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio337447.this,
                    Audio337447.this,
                    Audio337447.this,
                    playlist,
                    com.dalvitix.dev22.hindiaudiobible.R.layout.audio_list_row_audio337447));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The first fully visible row stored by savePlaylistState; 0 when nothing is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean synchronizedWithService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !synchronizedWithService)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFromStart = false;
            }
            else if (playFromStart) {
                boolean synchronizedWithService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !synchronizedWithService)) {

                    playTrack(0);
                }

                playFromStart = false;
            }
        }
    }

    // RecyclerView item click listener.
    @Override
    public final void onItemClick(int idx) {
        // Negative positions are ignored, so no playlist index or service state changes.
        if (idx < 0) {
            return;
        }

        playTrack(idx);

        getEventName();
        getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337447");
    }

    /**
     * Sets the playlist's current index, then, only when the adapter has an item at that index and
     * the service is known, gives the service this playlist and sends it a play intent carrying
     * the index. If the binding is not live, the same intent is used to bind so the connection
     * callback refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrack(int idx) {
        // Set start track index.
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(idx) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio337447.this,
                        audioService.getClass()
                );
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", idx);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi treat the title as unset
                // and replace it with the new now-playing text.
                trackTitle = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE
                    );
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

	/**
	 * Preference file shared by name for the shuffle and repeat modes, separate from the
	 * per-activity getPreferences file that holds list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE
		);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores it
	 * under REPEAT_MODE and shows toastText when it is non-empty; menu selections pass null, so
	 * only the indicator button produces a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}
		if (playlist != null) {
			playlist.repeatMode = m;
		}
		updateRepeatIndicator(m);

    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("REPEAT_MODE", m.name());
    			prefsEditor.commit();
    		}
    	}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist. When shuffling, the local list is
	 * shuffled first; the service list is then shuffled only when hasSameOrder reports a different
	 * order from the local list, or when there is no local list. The mode is stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode m, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = m;

            if (m == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ap = audioService != null ? audioService.getPlaylist() : null;
        if (ap != null) {
            ap.shuffleMode = m;

            if (m == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = playlist != null ? !ap.hasSameOrder(playlist) : true;
                if (needToShuffle) {
                    ap.shuffle();
                }
            }
        }

		updateShuffleIndicator(m);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", m.name());
                prefsEditor.commit();
            }
        }

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. The playlist and service fallbacks only apply
	 * when the preferences object is null, because a stored or default name either yields a mode
	 * or makes valueOf throw IllegalArgumentException for an unknown name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode m = null;

    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
    		String modeString = prefs.getString(
    				"REPEAT_MODE",
    				Playlist.RepeatMode.OFF.name()
    				);
    		m = Playlist.RepeatMode.valueOf(modeString);
    	}

		if (m == null) {
			if (playlist != null) {
				m = playlist.repeatMode;
			}
            else if (audioService != null) {
                m = audioService.getRepeatMode();
            }
			else {
				m = Playlist.RepeatMode.OFF;
			}
		}

		return m;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode m = null;

    	SharedPreferences prefs = getAudioPreferences();
    	if (prefs != null) {
    		String modeString = prefs.getString(
    				"PLAYLIST_MODE",
    				Playlist.ShuffleMode.SEQUENTIAL.name()
    				);
    		m = Playlist.ShuffleMode.valueOf(modeString);
    	}

		if (m == null) {
			if (playlist != null) {
				m = playlist.shuffleMode;
			}
            else if (audioService != null) {
                m = audioService.getShuffleMode();
            }
			else {
				m = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return m;
	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
	 * is fully visible, plus the playlist's player state name and current index. Example: with
	 * rows 3 to 9 fully visible, listIndex becomes 3 and updatePlaylistView later scrolls back to
	 * it.
	 */
	private void savePlaylistState() {
		// preserve list position
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", top);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
	}

	/**
	 * Inflates the options menu, pins the share action to the action bar when enabled, and keeps
	 * the refresh item only when refreshNeeded is set. A spinner request made before the menu
	 * existed is honoured here through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dalvitix.dev22.hindiaudiobible.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.dalvitix.dev22.hindiaudiobible.R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.refresh);
            if (progressWhenReady) {
                showRefreshIcon();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.dalvitix.dev22.hindiaudiobible.R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, so changes
	 * made with the indicator buttons are reflected. Any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on; any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
                MenuItem subItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_off : com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode m = getRepeatMode();
				int itemId = com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_off;
				switch (m) {
				case ONE_TRACK:
					itemId = com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_all;
					break;
				default:
					break;
				}

                MenuItem subItem = repeatSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Decides whether the base class also sees the item: repeat entries count as handled only
		// when a playlist exists, and the shuffle entries leave it false so the base class still
		// receives them after the mode has changed.
		boolean consumed = false;

		switch (item.getItemId()) {
			case com.dalvitix.dev22.hindiaudiobible.R.id.goto_current_track:
				Toast.makeText(Audio337447.this, com.dalvitix.dev22.hindiaudiobible.R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.refresh:
            {
                // The list position is saved before expanding so updatePlaylistView scrolls the
                // rebuilt list back to the same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337447");
                Analytics.trackEvent("Audio", "Refresh", null);

                consumed = true;
                break;
            }
			case com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_all:
                if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				    consumed = true;
                }
				break;
			case com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_off:
                if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				    consumed = true;
                }
				break;
			case com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_single:
                if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				    consumed = true;
                }
				break;
			case com.dalvitix.dev22.hindiaudiobible.R.id.share:
			{
				// Share text comes from the service's now-playing text, followed by the current
				// item's URI for remote items; otherwise from the local current item; and finally
				// from the generic label. The no_track placeholder is never used as a title.
				String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String line = audioService.getNowPlayingText();
                    if (line != null && line.length() > 0
                            && !line.equals(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track))) {
                        msg = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, line);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildListeningText(playlist.getCurrentItem());
				}

                if (msg.length() == 0) {
                    msg = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, LabelFormatter.getLabel(Audio337447.this, trackIndex));
                }

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sharingIntent);

				consumed = true;
				break;
			}
			case com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case com.dalvitix.dev22.hindiaudiobible.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							Audio337447.this,
							audioService.getClass()
					);
					startService(intent);
				}
				consumed = true;
				break;
            default:
                break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	private boolean isPlaylistPlaying() {
        // Only compares playlists and does not consult playback state, so a service paused or
        // stopped on this playlist still counts.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
	}

	// Implements PlaylistAdapter.ContextMenuListener.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row. Every entry uses the row position as its item id
		// and a MENU_GROUP constant as its group id, which is how onContextItemSelected recovers
		// both the track and the action. Nothing is added for an invalid position.
		if (playlist != null
                && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
					MENU_GROUP_INFO,
					position,
					0,
					com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_track_info
					);
			}
			else {
				menu.setHeaderTitle(
						com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_title);
			}

			// The ringtone entry additionally needs telephony; hasTelephony treats a missing
			// TelephonyManager as present.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
					MENU_GROUP_RINGTONE,
					position,
					0,
					com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_ringtone
					);
			}

			if (notificationEnabled) {
				menu.add(
					MENU_GROUP_NOTIFICATION,
					position,
					0,
					com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_notification_sound
					);
			}

			if (alarmEnabled) {
				menu.add(
					MENU_GROUP_ALARM,
					position,
					0,
					com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_alarm_sound
					);
			}

			if (shareEnabled) {
				menu.add(
					MENU_GROUP_SHARE,
					position,
					0,
					com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_share
					);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 and unknown
		// groups go to the base class, and every handled group returns true even when its guards
		// skip the action.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
        case MENU_GROUP_INFO: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    trackInfoItem = audioItem;

                    // Showing the progress dialog is what makes onPrepareDialog start the fetch,
                    // and it reads trackInfoItem, so the item has to be stored first.
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;
        }
        case MENU_GROUP_RINGTONE: {
            if (ringtoneEnabled) {
                // Writing system sound settings needs its own grant first; once it is available
                // the storage permission is checked, and only then is the sound set.
                if (canWriteSettings()) {
                    checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS, position);
                }
                else {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS, position);
                }
            }
            break;
        }
        case MENU_GROUP_NOTIFICATION: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS, position);
                }
                else {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS, position);
                }
            }
            break;
        }
        case MENU_GROUP_ALARM: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS, position);
                }
                else {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS, position);
                }
            }
            break;
        }
        case MENU_GROUP_SHARE: {
            if (shareEnabled) {
                Intent sharingIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String msg = buildListeningText(audioItem);

                        if (msg.length() == 0) {
                            msg = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, LabelFormatter.getLabel(Audio337447.this, trackIndex));
                        }

                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
                        Toast.makeText(Audio337447.this, com.dalvitix.dev22.hindiaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
				} else {
                    Toast.makeText(Audio337447.this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

				if (sharingIntent != null) {
					startActivity(sharingIntent);
				}
			}

			break;
		}
        case MENU_GROUP_CACHE: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
                {
                    // Queues a download that fires a PendingIntent to play this position through
                    // AudioService when it completes. The play intent carries the position, the
                    // playlist id, the optional title, the manager's action prefix and a nested
                    // PendingIntent that reloads the saved playlist file.
                    int intentId = IdGenerator.next();

                    Playlist p = playlist;
                    String title = audioItem.title;

                    Intent playbackIntent = new Intent(
							"com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
							null,
                            Audio337447.this,
                            AudioService.class
                    );
                    playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
					playbackIntent.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
						0
					);
                    if (p != null) {
                        playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", p.id);
                    }
                    playbackIntent.putExtra(
							"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio337447_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playbackIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.TITLE",
                                title
                        );
                    }
                    Intent loadPlaylistIntent = Audio337447_PlaylistManager.createLoadIntent(
                            Audio337447.this, "Audio337447_playlist.json"
                    );

                    playbackIntent.putExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    Audio337447.this,
                                    IdGenerator.next(),
                                    loadPlaylistIntent,
                                    0
                            )
                    );
                    // Each PendingIntent gets a fresh request code from IdGenerator; with flags 0,
                    // getService would otherwise return an earlier PendingIntent whose intent
                    // differs only in extras, together with that earlier intent's old extras.
                    PendingIntent autoplayIntent = PendingIntent.getService(
                            Audio337447.this, intentId, playbackIntent, 0
                    );
                    if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent carrying the URI, the autoplay flag and
						// the play intent.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(
								audioItem.uri,
								false,
								true,
								autoplayIntent
								);
						}
						else {
							Intent intent = new Intent(
									"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
									);

							intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
									audioItem.uri
									);
							intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
									true
									);
							intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
									autoplayIntent
									);
							startService(intent);
						}

                        getEventName();
                        getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio337447");
                    }
                    else {
                        Toast.makeText(
                                Audio337447.this,
                                com.dalvitix.dev22.hindiaudiobible.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }

            break;
        }
        case MENU_GROUP_DOWNLOAD: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
                {
					// Plain download with no autoplay, using the same bound-or-intent fallback as
					// the cache group.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					}
					else {
						Intent intent = new Intent(
								"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
								);

						intent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
								audioItem.uri
								);
						intent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
								false
								);
						startService(intent);
					}
                }
            }

            break;
        }
        case MENU_GROUP_CANCEL: {
            if (playlist != null
					&& audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            break;
        }
        case MENU_GROUP_PLAY: {
            playTrack(position);
            getEventName();
            getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio337447");
            break;
        }
        case MENU_GROUP_STREAM: {
            playTrack(position);
            getEventName();
            getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio337447");
            break;
        }
		case MENU_GROUP_PAUSE:
			// Pause and stop only act when the service holds this playlist and the row is its
			// current track, so long-pressing another row cannot pause unrelated playback.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(
							audioService.getPauseAction(),
							null,
							Audio337447.this,
							audioService.getClass())
						);
				}
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(
							audioService.getStopAction(),
							null,
							Audio337447.this,
							audioService.getClass())
						);
				}
			}
			break;
        case MENU_GROUP_REWIND: {
            if (audioService != null && playlist != null) {
                // For the current track of the playlist the service holds, seeks to 0 and clears
                // the cached progress; for any other row only the cached progress is cleared. The
                // list is redrawn only when one of these happened.
                boolean consumed = false;

                boolean synchronizedWithService = playlist.matches(audioService.getPlaylist());
                if (synchronizedWithService
                    && playlist.isCurrentIndex(position)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}

                    consumed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    consumed = true;
                }

                if (consumed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;
        }
        case MENU_GROUP_DELETE: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent(
								"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
								);

						intent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
								audioItem.uri
								);
						startService(intent);
					}
                }
            }

            break;
		}
        default:
            return super.onContextItemSelected(item);
        }

		return true;
	}

	// Asks for storage permission if needed, then sets the ringtone.
	private void checkStoragePermission(int requestCode, int position) {
		// Stored first because the grant arrives asynchronously in onRequestPermissionsResult,
		// which takes the track from pendingPermissionTrack.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(
			this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, the request is only made after the user confirms the
			// dialog; declining or cancelling clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				showPermissionDialog(
						getString(com.dalvitix.dev22.hindiaudiobible.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio337447.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType
                                        );

                                        break;
                                    }
									// Any button other than positive falls through to the negative
									// case and clears the pending state.
									default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			}
			else {
				// permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(
						this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode
				);
			}
		}
		else {
			// permission already granted
			switch (requestCode) {
			// Permission is already held, so the sound is set at once and the pending state
			// cleared, since no callback will follow.
			case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument; back-press or
	 * outside-touch cancellation goes to onCancelListener instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults
		) {

		// Sets the sound for the pending track only when the first result is a grant. The pending
		// state is cleared after every request code, including those passed to the base class.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(
				requestCode, permissions, grantResults
				);

			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Sends the user to the system screen that controls this package's write-settings access; the
	 * outcome returns through onActivityResult with MY_PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS,
	 * where the pending request code and track resume the flow.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = position;

		showPermissionDialog(
				getString(com.dalvitix.dev22.hindiaudiobible.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + ACTIVITY_PACKAGE));

                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                            }
							default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;

                                break;
                            }
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * Settings.System.canWrite only exists from API 23, so earlier versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; whether access was granted is read again from
		// canWriteSettings, and the flow resumes only when both pending values are still set.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE, as on devices without a phone radio, gives false; a missing
		// TelephonyManager counts as telephony present.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands the track to SetRingtoneService after checking, in order, that external storage is
	 * mounted, a playlist exists, the position is valid, the track is not a live stream, and a
	 * ringtone target has telephony. Each failed check shows a toast and stops; notification and
	 * alarm sounds skip the telephony check.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder goes along because track URIs can be relative to it, as
					// the asset lookup in onPrepareDialog shows.
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int type) {
		// Maps the three RingtoneManager types used in this class to display names; any other
		// value throws IllegalArgumentException, so callers must pass one of them.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(com.dalvitix.dev22.hindiaudiobible.R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(com.dalvitix.dev22.hindiaudiobible.R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(com.dalvitix.dev22.hindiaudiobible.R.string.notification_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with what the service
	 * is playing. The activity field must be assigned before execute; the task returns whether any
	 * record changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio337447 activity;

		@Override
		protected final Boolean doInBackground(Void ... noParams) {
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null
				&& activity.audioCacheService != null) {
				boolean useFlagCache = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a service, statuses are also aligned with playback: the track the service
				// is on becomes PLAYING, STREAMING or PAUSED, and records left in PLAYING or
				// STREAMING for any other track become STOPPED. Without a service only the file
				// checks below run.
				if (activity.audioService != null) {
					boolean synchronizedWithService = activity.playlist.matches(
						activity.audioService.getPlaylist()
						);
					AudioItem playingItem = synchronizedWithService
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isForPlay = item.isSameAs(playingItem);

						if (activity.audioCacheService.isReady(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A record flagged as cached keeps the flag only while flag caching is
							// on and its file exists. A DOWNLOADED record without the flag gains
							// it when the file is present and is otherwise reset to NONE; both
							// count as updates.
							if (cacheItem.cached) {
								if (!(useFlagCache && activity.cacheFileExists(cacheItem.fileName))) {
									// Keep file flag up to date.
									activity.audioCacheService.setFlag(url, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (useFlagCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// With auto-download on, QUEUED items are started again, skipping live
							// streams and items that cannot be downloaded.
							if (autoDownloadEnabled
									&& state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!synchronizedWithService || !isForPlay))
							{
								// Not playing anymore, so change
								// status to Stopped.
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						if (synchronizedWithService && isForPlay) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							}
							else {
								// A service that is neither playing nor paused leaves the record
								// untouched and does not count as an update.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							updated = true;
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						if (activity.audioCacheService.isReady(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (useFlagCache && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setFlag(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (useFlagCache && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Boolean needsUpdate) {
			if (!isCancelled() && needsUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise checks the path
	 * the cache service builds for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Carries the service's position over to a new playlist before installing it. If the service
	 * holds a playlist matching neither the activity's field nor the new list, nothing changes. If
	 * it matches the new list only, the current track is found by index, item or URI and set on
	 * the new list; the player state is copied and the list installed with start position 0. A
	 * service with no playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the track the service is currently on.
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if the item there is the one the service
					// reports as current. Example: the stored index is 4 but the current item is
					// at 6 in the new list, so indexOf gives 6; the URI lookup is the last resort.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Dialog ids for showDialog and onCreateDialog; the progress dialog starts the fetch whose
	 * result opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Storage-permission request codes, one per sound type so the callback knows which type to
	 * set; 50 is kept apart from them for the system-settings activity result.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS = 3;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	/**
	 * Group ids for the item context menu; onContextItemSelected switches on them, so each value
	 * is distinct.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;

	// for use by context menu
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Updates the controls from service broadcasts, but only while the service holds this
	 * activity's playlist. STATE_CHANGED sets buttons, blinking and title per state and redraws
	 * the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
	 * ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				// Ignore broadcasts for playlists not part of this
				// activity.
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra(
					"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
					0
				);
                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException when it is not a PlaybackState name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
					    startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Resets progress to 0:00 and blanks the title, unless the title already shows
                    // the no_track placeholder, which is kept.
                    case Stopped: {
                        // set progress and display to stopped
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);
                        startBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();

                        setPlayPauseVisible(true);
					    startBlinking();
                        break;
                    }
                    // Paused is the only state that starts the blinker; Preparing, Stopped and
                    // Playing stop it and leave the time visible.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
					default:
						break;
				}

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
						"com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION",
						0
						);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, real
                // text is blanked unless the title already shows the placeholder, matching the
                // Stopped branch above.
                if (track == null || track.length() == 0) {
                    track = getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(
                            getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track))) {
                    track = "";
                }

				setTrackTitle(track);
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra(
					"com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE"
					);
				if (msg != null) {
					setTrackTitle(msg);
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
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync the service, redraw and refresh the indicators; LOADED also saves
     * again and refreshes playback, while EXPANDED hides the spinner. NOT_LOADED falls back to
     * expanding, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compare with current playlist in audio service before
                // fetched playlist is assigned to this activity.
                boolean loadedPlaylistIsSame = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio337447_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    // adjust playlist to current values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // The service gets the adopted playlist when it had none or held a match of
                    // the previous one.
                    if (loadedPlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from the resources
                // through the manager.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Compare with current playlist in audio service before
                // fetched playlist is assigned to this activity.
                boolean loadedPlaylistIsSame = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio337447_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    // adjust playlist to current values
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (loadedPlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshIcon();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIcon();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Formats the title followed by whichever of artist, album and year are present in
	 * parentheses, then appends the URI for remote items; with no title it uses the bare URI.
	 * Example: title "Track 1", artist "A", no album, year "2001" gives "Track 1 (A, 2001)". The
	 * result is wrapped in listening_to, so a null item yields listening_to with an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String msg = "";
		if (item != null) {
			String line = item.title;
			if (line != null && line.length() > 0) {
				msg = line;

				// add artist, album and year if present
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null
					&& artist.length() > 0;
				boolean hasAlbum = album != null
					&& album.length() > 0;
				boolean hasYear = year != null
					&& year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasYear) {
						msg += year;
					}
					msg += ")";
				}

				// Add URL if needed.
				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
                    msg += item.uri;
				}
			}
			else {
				line = item.uri;
				if (line != null && line.length() > 0) {
                    msg = item.uri;
				}
			}
		}

		return getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, msg);
	}

	/**
	 * Routes control clicks by view id. Play gives the service this playlist and plays its current
	 * index, or 0 without a playlist. Previous and next go to the service when it holds this
	 * playlist; otherwise they only move the local index and redraw the list. Shuffle toggles
	 * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(final View VIEW) {
		if (VIEW != null){
			final int ID = VIEW.getId();

			if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						Audio337447.this,
						audioService.getClass()
					);
					intent.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					intent.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
						0
					);
					startService(intent);

					getEventName();
					getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337447_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337447");
				}
			}
			else if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							Audio337447.this,
							audioService.getClass())
						);
				}
			}
			else if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Audio337447.this,
							audioService.getClass())
						);
				}
			}
			else if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null,
							Audio337447.this,
							audioService.getClass())
						);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio337447.this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							Audio337447.this,
							audioService.getClass())
						);
				}
				else if (playlist != null) {
					playlist.next(
						Playlist.AdvanceReason.MANUAL
						);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio337447.this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(com.dalvitix.dev22.hindiaudiobible.R.string.audio_shuffle_is_on)
							);
				}
				else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(com.dalvitix.dev22.hindiaudiobible.R.string.audio_shuffle_is_off)
							);
				}
			}
			else if (ID == com.dalvitix.dev22.hindiaudiobible.R.id.indicator_repeat) {
				Playlist.RepeatMode m = getRepeatMode();
				switch (m) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(com.dalvitix.dev22.hindiaudiobible.R.string.repeating_current_song)
						);

					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(com.dalvitix.dev22.hindiaudiobible.R.string.repeating_all_songs)
						);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(com.dalvitix.dev22.hindiaudiobible.R.string.repeat_is_off)
						);
					break;
				default:
					break;
				}
			}
		}
	}

    private void showRefreshIcon() {
        // With the menu item present, swaps in the progress layout; otherwise records the request
        // so onCreateOptionsMenu shows it once the item exists.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // The pending request is cleared even when there is no item to restore.
        progressWhenReady = false;
    }

	/**
	 * Looks up the seek bar again. When the service holds this playlist, syncs max, position,
	 * total time and title from it, attaches the user-seek listener, starts the one-second updater
	 * if playing and sets the play/pause buttons. Otherwise it disables the seek bar, zeroes both
	 * times, shows the no_track title, stops blinking and redraws the list.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.seekbar);
		if (seekBar != null) {
			boolean foundPlaylist = audioService != null
				&& isPlaylistPlaying();
			if (foundPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only overwritten when it has not been set yet or shows the
					// placeholder, so an error message set by the receiver is kept.
					if (trackTitle == null
						|| statusText == null
						|| statusText.equals(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.format(seek));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					seek = audioService.getDuration();
					if (seek != -1) {
						setTotalTime(TimeFormatter.format(seek));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and the
						// receiver also reach this callback with fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track));
				startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMS as the age limit; the
     * outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent loadIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.action.LOAD",
                null,
                Audio337447.this,
                Audio337447_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337447_playlist.json"
        );
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.action.SAVE",
                null,
                Audio337447.this,
                Audio337447_PlaylistManager.class
        );
        saveIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337447_playlist.json"
        );
        // As in expandPlaylist, the playlist goes through the manager's static slot and only the
        // file name travels in the intent.
        Audio337447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

	private void setPlayPauseVisible(boolean visibleWhenPlaying) {
		// Pause shows and play hides only when the argument is true and the service holds this
		// playlist; every other case shows play. Example: a Playing broadcast passes true, so
		// pause appears; Paused passes false, so play appears.
		boolean showPlay = visibleWhenPlaying
			&& isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode m) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE tints the icon with the active colour; SEQUENTIAL and any other value reset
			// the shuffle icon and use the inactive colour.
			switch (m) {
			case SHUFFLE: {
				shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			case SEQUENTIAL: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode m) {
		ImageView repeatIndicator = (ImageView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the repeat icon, both in the active colour.
			switch (m) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, com.dalvitix.dev22.hindiaudiobible.R.attr.colorPrimary));
				repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String s) {
		// Null or empty text shows nothing.
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void setTotalTime(String s) {
		// The view is looked up once and cached; onStop does not clear this reference.
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(s);
		}
	}

	private void setTrackTitle(String s) {
        // The text is recorded in statusText even when the view is missing, so it is still saved
        // and compared later.
        statusText = s;
		if (trackTitle == null) {
			trackTitle = (TextView)findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(s);
		}
	}

	private void startBlinking() {
		// Stops the blinker and leaves the time visible; does nothing until setCurrentTime has
		// looked up timeCurrent.
		if (progressBlinker != null && timeCurrent != null) {
			progressBlinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

    private final static String ACTIVITY_PACKAGE = "com.dalvitix.dev22.hindiaudiobible";

	/**
	 * Builds the info dialog around a freshly inflated trackInfoView, and the indeterminate
	 * progress dialog. OK or cancel on the info dialog clears showingTrackInfo; cancelling the
	 * progress dialog while a fetch runs cancels it and removes the dialog so the next showDialog
	 * creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
				com.dalvitix.dev22.hindiaudiobible.R.layout.audio_track_info, null
				);

			dialog = new AlertDialog.Builder(this)
					.setTitle(com.dalvitix.dev22.hindiaudiobible.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			dialog = new ProgressDialog(Audio337447.this);
			((ProgressDialog)dialog).setMessage(getString(
				com.dalvitix.dev22.hindiaudiobible.R.string.getting_track_info
				));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

		// For the info dialog, fills each section from the trackInfo fields and hides heading,
		// divider and text together for empty ones; the title alone falls back to
		// track_has_no_title instead of hiding.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Skips filling when the dialog is not meant to be showing or its view is missing.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView)trackInfoView.findViewById(
				com.dalvitix.dev22.hindiaudiobible.R.id.title_text
				);
			if (titleText != null) {
				if (trackInfoTitle != null
					&& trackInfoTitle.length() > 0)
				{
					titleText.setText(trackInfoTitle);
				}
				else {
					titleText.setText(
						getString(com.dalvitix.dev22.hindiaudiobible.R.string.track_has_no_title)
						);
				}
			}

			View artistHeading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(
				com.dalvitix.dev22.hindiaudiobible.R.id.artist_text
				);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_heading);
			View albumLine = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(
				com.dalvitix.dev22.hindiaudiobible.R.id.album_text
				);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_heading);
			View yearLine = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(
				com.dalvitix.dev22.hindiaudiobible.R.id.year_text
				);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(
				com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_text
				);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(
				com.dalvitix.dev22.hindiaudiobible.R.id.description_text
				);
			if (trackInfoDescription != null
				&& trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Scroll to same position as before.
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the newly set text has been laid out;
						// ScrollView clamps scrollTo to the current content height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(
									0,
									trackInfoScrollY
								);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		// Showing the progress dialog is what starts the fetch. A null item removes the dialog and
		// shows a toast through a posted call, so the removal happens after this prepare step returns.
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio337447InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}

			// Live streams fetch stream metadata unless the URL equals lastInvalidHtml, in which
			// case the dialog opens at once with empty metadata.
			if (item.type.isLiveStream()) {
				if (isNewTrackHtml(item.uri)) {
					trackInfoItem = item;

					MetadataFetchTask metadataTask = new MetadataFetchTask(
						new Audio337447MetadataTaskCallback(this, item));
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
				}
				else {
					showTrackInfo(item, StreamMetadata.empty());
				}
				break;
			}

			trackInfoItem = item;

			final Audio337447MetadataListener infoListener = new Audio337447MetadataListener(this, item);

			// Asset paths are relative to the playlist folder. For example, folder "audio" and url
			// "a.mp3" open "audio/a.mp3". If the file cannot be opened, the task is dropped and
			// the item's own title and description are shown.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(infoListener);
				trackInfoTask = assetTask;
				try {
					String trackFile = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						trackFile = folder + "/" + trackFile;
					}
					AssetFileDescriptor afd = getAssets().openFd(trackFile);
					assetTask.execute(new AssetFileDescriptor[]{afd});
				} catch (IOException IOe) {
					IOe.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;

					if (handler != null) {
						handler.post(new Audio337447AssetErrorRunnable(this, item));
					}
				}
			}
			else {
				// Any other item goes to RemoteFetchTask with its URI.
				RemoteFetchTask remoteTask = new RemoteFetchTask(infoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True for any non-null URL other than lastInvalidHtml; null gives false. Example: with
	 * lastInvalidHtml "u1", "u2" counts as new and "u1" does not.
	 */
	private boolean isNewTrackHtml(String url) {
		boolean newUrl = false;

		if (url != null) {
			if (!url.equals(lastInvalidHtml)) {
				newUrl = true;
			}
		}

		return newUrl;
	}

	/**
	 * Called when a fetch finishes. It clears the task state at once, then on the UI thread
	 * removes the progress dialog, builds the dialog texts and shows the info dialog. With
	 * metadata, the title gains the song title after a blank line and trackInfoShoutcast lists
	 * status, listeners and bitrate; without it, only the item title and description are used.
	 * Artist, album and year are always emptied.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					if (metadata != null
						&& metadata != StreamMetadata.empty())
					{
						String nl = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A nonzero status picks the online string and zero the offline one; each
						// later line is joined with the platform line separator.
						trackInfoShoutcast = getString(metadata.status != 0 ?
								com.dalvitix.dev22.hindiaudiobible.R.string.metadata_status_online : com.dalvitix.dev22.hindiaudiobible.R.string.metadata_status_offline)
							+ nl + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
								)
							+ nl + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners))
							+ nl + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_max_listeners,
								Integer.valueOf(metadata.maxListeners))
							+ nl + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_bitrate,
								Integer.valueOf(metadata.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each newly shown track starts its description at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					if (isNewTrackHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

}
