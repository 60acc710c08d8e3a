/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls. Playback runs through a bound AudioService, and a bound AudioCacheService tracks
 * downloaded copies of each track. The playlist is either built at once from four parallel
 * resource arrays or, when those arrays make it expandable, loaded, expanded and saved by
 * Audio41234_PlaylistManager, which hands the result back through its static current playlist plus
 * a local broadcast. Both services are bound and the three broadcast receivers registered in
 * onStart, and all of them are released in onStop, so service events only reach the activity
 * between those two calls. Context menu actions for ringtone, notification and alarm sounds pass
 * through a write-settings check and a storage permission check, with pendingAction and
 * pendingIndex carrying the user's choice across dialogs and callbacks.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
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
import android.content.res.AssetManager;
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
 * Takes clicks from its own player buttons and, through the two PlaylistAdapter listener
 * interfaces, row clicks and context menu requests from the playlist list.
 */
public class Audio41234 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries
     * it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set only by applyToolbarColors when it receives a real background color, and painted onto
	 * the music controls bar there.
	 */
	private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and several paths compare it with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
	/**
	 * Name of the file the playlist manager loads from, saves to and writes after expanding; every
	 * manager intent built here carries it as the FILENAME extra.
	 */
	final private static String PLAYLIST_FILE = "Audio41234_playlist.json";

	/**
	 * Never reassigned in this class; it is passed to LabelFormatter.getLabel to build fallback
	 * share text when no track text is available.
	 */
	int selectedIndex = -1;

	/*
	 * Layouts
	 */

	private View trackInfoView;

	/*
	 * Track info
	 */

    int trackInfoScrollY;

	/**
	 * Track info dialog fields. showTrackInfo fills them, onSaveInstanceState and onCreate carry
	 * them across recreation, and onPrepareDialog hides any section whose value is null or empty.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Item whose info fetch is under way; non-null means dialog 3 is waiting for a result. It is
	 * parcelled on save so onCreate can reload the playlist with maximum age 0. showTrackInfo, a
	 * progress cancel, a failed asset open and onDestroy reset it to null.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch behind dialog 3; the progress dialog's cancel and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastInvalidUrl;// Last stream metadata URL that gave no valid data

	/*
	 * Asynchronous job state
	 */

	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, refreshAdapter and onServiceConnected start index 0 and
	 * then clear it.
	 */
	private boolean playFirstOnLoad;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/*
	 * Playlist views
	 */

	protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu entry. It is null until onCreateOptionsMenu runs, and also when the menu was
	 * built without the refresh item; in that case a spinner request is kept in
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can apply
	 * it later; saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only when the playlist is expandable; onCreateOptionsMenu removes the refresh item
	 * otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by showTrackInfo and cleared by dialog 2's OK button or cancel; it is saved so the
	 * dialog contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	/*
	 * Player service
	 */

	private Playlist playlist;
	
	private CacheListener cacheListener;

	// region, "Overrides"
	@Override
	protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }
	@Override
	protected final String getActivityType() { return "Audio"; } 
	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio41234_activity_title); }
	@Override
	protected final void setContentLayout() { setContentView(R.layout.audio_main); }
	// endregion

	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	/**
	 * Set from the binder in onServiceConnected. It is null before the first connection and again
	 * after onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Becomes true only in the cache connection callback, and false in onStop or on disconnect;
	 * onStart binds the cache service whenever it is false.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcasts reach only receivers in this app's process; all three receivers register
	 * and unregister through this one instance.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop before the cache binding is released.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Builds the player controls and the list, restores the saved state, and decides how the
     * playlist is obtained. For expandable lists the playlist may still be null when this returns;
     * it arrives later through PlaylistManagerReceiver, which is also where the adapter is first
     * created.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio41234_activity_title);
		
		ViewStub stub;
		// Inflates the music controls in the stub's place. Passing -1, which is View.NO_ID, keeps
		// whatever id the inflated layout's root declares instead of assigning a new one.
		stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) stub.setVisibility(View.GONE);
        }

        // The button fields are looked up once and then cached; updatePlayControls uses the same
        // lazy lookup, so either one can run first.
        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);

        btn = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (btn != null) btn.setOnClickListener(this);
        btn = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (btn != null) btn.setOnClickListener(this);

        // RecyclerView
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes never alter its own size,
		// which lets it skip a full relayout on each notifyDataSetChanged.
		recycler.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Set when a track info fetch was pending at save time; the playlist load below then uses
		// maximum age 0.
		boolean hasTrackInfoItem = false;
		// The keys read here mirror those written in onSaveInstanceState. A missing string key
		// yields null and a missing boolean yields false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasTrackInfoItem = true;
			}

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
			// -1 means no autoplay. A non-negative index is used once: refreshAdapter or
			// onServiceConnected reset it to -1 after checking it, whether or not playback
			// started.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

        /*
		 * Start playing when done loading
		 */
		playFirstOnLoad = false;

        // When the playlist manager is neither loading nor expanding, the playlist is either
        // loaded from PLAYLIST_FILE (expandable lists) or built at once from the resource arrays.
        // Otherwise a load or expand from an earlier instance is in flight, and its result comes
        // through PlaylistManagerReceiver.
        if (!Audio41234_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio41234_track_types, R.array.Audio41234_track_files);
        	if (playlistExpandable) {
		        needRefreshAction = true;
				// The manager receives this value as MAX_AGE_MILLISECS. Normally it is 86,400,000
				// ms, which is 24 hours; it is 0 when the track info dialog was showing or pending
				// at save time. A PLAYLIST_NOT_LOADED answer then leads to expandPlaylist.
				loadPlaylist(showingTrackInfo || hasTrackInfoItem ? 0 : 86400000L);
		    } else {
                // Non-expandable lists are built synchronously from the file, title, description
                // and type arrays with the saved shuffle and repeat modes. There is no manager
                // round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41234/playlist_351960_214224_41234";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio41234_track_files, R.array.Audio41234_track_titles, R.array.Audio41234_track_descriptions, R.array.Audio41234_track_types);
                trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; the stream autoplay intent in
                // onContextItemSelected passes this id as PLAYLIST_ID.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
		    }
        } else {
            // On a fresh start these flags were not restored, so they are recomputed here; after
            // recreation the saved values already apply.
            if (savedInstanceState == null)
            	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41234_track_types, R.array.Audio41234_track_files);
            
            // If the manager is still expanding for an earlier instance, the spinner is shown now.
            // It is hidden when PLAYLIST_EXPANDED or an expand error arrives.
            if (Audio41234_PlaylistManager.isExpanding(this)) {
            	showRefreshAction();
            }
        }

        // Volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants; the value stays -1 when there
        // is no default display.
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyColors to take the primary color from the toolbar theme rather than from a
        // given background.
        applyColors(-1);
	}

	/**
	 * Tints the player controls. With backgroundColor -1 the primary color is the toolbar theme's
	 * foreground color, and otherwise it is the given value; if the toolbar_theme attribute
	 * resolves to 0, primaryColor keeps its previous value. The secondary color starts equal to
	 * the primary one and becomes the theme's inactive variant of it; only the shuffle and repeat
	 * indicators use it.
	 */
	private void applyColors(int backgroundColor) {
        if (backgroundColor == -1) {
            Context appContext = this;
            int toolbarTheme = ThemeUtils.resolveResourceId(appContext, R.attr.toolbar_theme);
            if (toolbarTheme != 0) primaryColor =
                    ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(appContext, toolbarTheme));
        } else {
            primaryColor = backgroundColor;
        }
        secondaryColor = primaryColor;
        Context appContext = this;
        int toolbarTheme = ThemeUtils.resolveResourceId(appContext, R.attr.toolbar_theme);
        if (toolbarTheme != 0) secondaryColor =
                ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(appContext, toolbarTheme), primaryColor);

        // Play, pause, previous, next, the title and both time labels all take the primary color.
        ImageView buttonView;
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackInfoView;
        trackInfoView = ((TextView) findViewById(R.id.track_title));
        if (trackInfoView != null) trackInfoView.setTextColor(primaryColor);
        trackInfoView = ((TextView) findViewById(R.id.time_current));
        if (trackInfoView != null) trackInfoView.setTextColor(primaryColor);

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        buttonView = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (buttonView != null) buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        buttonView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (buttonView != null) buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        trackInfoView = (TextView) findViewById(R.id.time_total);
        if (trackInfoView != null) trackInfoView.setTextColor(primaryColor);
    }
	
	/**
	 * A -1 background leaves the controls bar untouched. The title bar text color then goes to
	 * applyColors, where -1 again means derive the color from the theme.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor,
                     int titleBarTextColor) {
	    if (backgroundColor != -1) {
	        musicControlsColor = backgroundColor;

	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(musicControlsColor);
        }
        applyColors(titleBarTextColor);
	}
	
	/**
	 * Binds both services, registers the three local receivers and refreshes the seek bar. onStop
	 * undoes each step, and the null and flag checks keep a repeated onStart from binding or
	 * registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind while the first connection is still pending;
			// serviceBound only turns true once onServiceConnected runs.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive events from player service
        if (audioServiceReceiver == null) {
        	// Receivers are created on demand. onStop unregisters them and sets them to null, so
        	// each start registers fresh ones.
        	IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

		if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

        /*
		 * Receive events from playlist manager service
		 */

		if (playlistManagerReceiver == null) {
	    	IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // On the first start audioService is still null here, so this shows the idle state;
        // onServiceConnected calls it again once the service is available.
        updateSeekBar();
    }

	/**
	 * Only expandable lists react here. If the manager last expanded the list, it is expanded
	 * again; if it last saved the list, the file is loaded with the 24-hour age limit. Any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio41234_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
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
	
	@Override
	protected void onPause() {
		super.onPause();

		// Persists the list scroll position and the current track before the activity can be
		// killed.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Saves the playlist while it is still set, then cancels the cache sync and releases both
	 * service bindings and all three receivers, so no local broadcast reaches the stopped
	 * activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on each stop unless the manager is already writing or
		// expanding it.
		if (playlistExpandable && !Audio41234_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist publishes the current playlist through the manager's static setter, so
            // it has to run while playlist still holds this activity's list.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Stop receiving events
		if (serviceBound) {
	    	unbindService(serviceConnection);
	    	serviceBound = false;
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
		
		// Clearing these makes the next setTrackTitle and updateSeekBar look the views up again
		// instead of reusing references from before the stop.
		trackTitleView = null;
		seekBar = null;
		
		// Started again from onServiceConnected when the next start binds while paused.
		if (blinkTimer != null) blinkTimer.stop();
		
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
        // Cancels an unfinished info fetch, then drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the track info state, the scroll offset, the refresh flags, expandability and the
	 * status text under the keys onCreate reads. The dialog's scroll offset is read only while the
	 * dialog is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastInvalidUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the playlist manager to rebuild the list. A playlist with the path, load policy, saved
     * modes and class-name id, but no tracks added, becomes the manager's current playlist. An
     * EXPAND intent then names the four resource arrays and PLAYLIST_FILE and asks for a save
     * afterwards. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * either one hides the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent service = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41234_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41234/playlist_351960_214224_41234";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Must come before startService, because the intent itself carries no playlist object.
        Audio41234_PlaylistManager.setCurrentPlaylist(expander.build());

        service.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41234_track_files);
        service.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41234_track_titles);
        service.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41234_track_descriptions);
        service.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41234_track_types);
        service.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist, unlike the PLAYLIST_LOADED handler.
        service.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(service);

		showRefreshAction();
	}

	/**
	 * Points the list at the current playlist, restores the saved scroll row, then runs any
	 * pending autoplay. Autoplay only starts when the service is stopped, or paused on a different
	 * playlist. For example, autoPlayTrack 3 with the service paused on this same list plays
	 * nothing, yet autoPlayTrack still drops to -1.
	 */
	private void refreshAdapter() {

		if (recycler == null) return;

        // List
        if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio41234));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
		    // getPreferences opens the activity's own preferences file, which is separate from the
		    // file getPrefs opens for shuffle and repeat; saveListState writes this key.
		    int listIndex = settings.getInt("listIndex", 0);// Get saved list scroll position
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

		// Without a bound service there is nothing to autoplay yet; onServiceConnected repeats the
		// autoplay check once the connection exists.
		if (playlist == null || audioService == null)
			return;

        if (autoPlayTrack >= 0) {// Autoplay
            boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                ((audioService.isPaused()) && (!playlistMatchesService))) {

                playTrack(autoPlayTrack);
            }
            // Reset even when the condition above held playback back, so the intent extra causes
            // at most one attempt.
            autoPlayTrack = -1;
        } else if (playFirstOnLoad) {
            boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                ((audioService.isPaused()) && (!playlistMatchesService))) {

                playTrack(0);// Play
            }
        } else return;

        // Only reached after one of the two autoplay branches; when neither applies, the method
        // has already returned.
        playFirstOnLoad = false;
    }

	// region, "OnItemListener"
	// The playlist adapter calls this with the position of a clicked row
	@Override
	public final void onItemClick(int position) {
        // Negative positions are dropped before the playlist is touched.
        if (position < 0) return;

        playTrack(position);
        Analytics.trackEvent("Audio",
                "Play",
                "Audio41234");// Analytics
	}
	// endregion

	private void playTrack(int position) {
		// Starts a track by index. The local playlist's current index moves first. The item is
		// fetched through the adapter, so an index with no row stops the method here. The service
		// then receives this playlist with start position 0 and autoplay off, before the play
		// intent carries the index. If the service is not bound, the same intent also binds it,
		// and the seek bar refresh waits for onServiceConnected.
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem track = null;
		if (adapter != null) track = adapter.getItem(position);
        if (track == null) return;
		
		if (audioService == null) return;

        audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		
		// Start playing this track
		Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass());
		// The service takes the track to start from this extra, not from the playlist's current
		// index.
		audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
		startService(audioServiceIntent);
		// Forces setTrackTitle to fetch the title view again, and lets updateSeekBar replace the
		// title with the new track's text.
		trackTitleView = null;

		if (!serviceBound) {
            bindRequested = true;
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
		}

        updateSeekBar();
	}

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; getRepeatMode and
	 * getShuffleMode read the same keys.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
	 * and the preferences. commit writes synchronously, so the next getRepeatMode sees the new
	 * value. The toast appears only for a non-empty message; menu choices pass null and the
	 * indicator button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;		
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
        }
		if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
	}

	/**
	 * Applies a shuffle mode to the local playlist, to the service's playlist and to the
	 * indicator, then stores it under PLAYLIST_MODE. Choosing SEQUENTIAL only changes the mode
	 * fields and does not reorder anything here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode,
								String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// Avoid reshuffling equal playlists
		Playlist shuffledPlaylist = null;
		if (audioService != null) shuffledPlaylist = audioService.getPlaylist();
        if (shuffledPlaylist != null) {
			shuffledPlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when its order differs from the
				// local list's, or when there is no local list.
				boolean playlistChanged = playlist != null ?
						!shuffledPlaylist.hasSameOrder(playlist)
						: true;
                if (playlistChanged)
                	shuffledPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}
        }
		if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
	}
	
	/**
	 * Reads the saved repeat mode, with OFF's name as the default. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant. Because the default
	 * name always parses, the fallback chain below only runs if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
		if ((repeatMode) == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
		return repeatMode;
	}
    
	/**
	 * Same scheme for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return shuffleMode;
	}

	// region, "Playlist state saving/loading"
	private void saveListState() {
        // Records the first completely visible row, falling back to 0 when no row is fully visible
        // (NO_POSITION is -1), along with the player state and the current index. refreshAdapter
        // scrolls back to this row.
        if (layoutManager == null) return;
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                	editor.putString("playerState", playlist.playerState.name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
	}

	/**
	 * Asks the manager to read PLAYLIST_FILE, passing ageMs as the maximum age. The answer arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand instead.
	 */
	private void loadPlaylist(long ageMs) {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.action.LOAD",
				null,
				this,
				Audio41234_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
		startService(intent);
	}
	
	/**
	 * The intent carries only the file name, so the playlist is published through
	 * setCurrentPlaylist before the service starts; a null playlist is published as it is.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.action.SAVE",
        		null,
        		this,
        		Audio41234_PlaylistManager.class);
        
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio41234_PlaylistManager.setCurrentPlaylist(playlist);
                
        startService(intent);
	}
	
	// endregion

	private int displayRotation = -1;// Display rotation at creation
	/**
	 * Index taken from the AutoPlayTrack extra; -1 means none is pending.
	 */
	private int autoPlayTrack = -1;

	// region, "Action menu"
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    // Inflates the list menu and pins the share action with its icon when showShareAction is
	    // set. The refresh entry is kept only for expandable lists, and a spinner request made
	    // before the menu existed is applied here through showRefreshAction.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share action
	    if (showShareAction) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else menu.removeItem(R.id.share);

        // Refresh action
        if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
	    return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat submenu entries that match the saved modes. Any shuffle
        // mode other than SEQUENTIAL checks the "on" entry, and an unlisted repeat mode checks
        // "off".
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Check correct shuffle mode
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int checkItemId;
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                	checkItemId = R.id.shuffle_mode_off;
				else checkItemId = R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleModeMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
 
        // Repeat
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
        	SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
        	if (repeatModeMenu != null) {
        	    // Check correct repeat mode
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		int checkId;
                switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						checkId = R.id.repeat_mode_off;
						break;
                }

                MenuItem checkItem = repeatModeMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean serviceMethodCalled = false;
		// Returns true when an item is handled here. The shuffle entries, and the repeat entries
		// when there is no playlist, leave serviceMethodCalled false, so the superclass also
		// receives them.
		switch (item.getItemId()) {
			// Shows the no_current_track toast whatever the playback state.
			case R.id.goto_current_track:
				Toast.makeText(this,
								R.string.no_current_track,
								Toast.LENGTH_LONG)
						.show();
				serviceMethodCalled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
					serviceMethodCalled = true;
                }
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					serviceMethodCalled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					serviceMethodCalled = true;
                }
				break;
			// Saves the scroll row first so the rebuilt list can return to it, then re-expands.
			// One analytics event carries the activity name and the other carries no label.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				Analytics.trackEvent("Audio",
						"Refresh",
						"Audio41234");// Analytics
				Analytics.trackEvent("Audio",
						"Refresh",
						null);// Analytics

				serviceMethodCalled = true;
				break;
			// Share text is chosen in order of preference. First comes the service's now-playing
			// text, unless it equals no_track, with a remote item's URI appended. Next comes the
			// local current item's text, and last a label built from selectedIndex. For example,
			// now-playing "Track A" on a remote item with URI "u" gives the listening_to text for
			// "Track A", followed by " u".
			case R.id.share:
				String listeningTo = "";
			    if ((audioService != null) && (audioService.hasTrack())) {
					String item1Text = audioService.getNowPlayingText();
					if ((item1Text != null) && (item1Text.length() > 0) &&
							(!item1Text.equals(getString(R.string.no_track)))) {
						listeningTo = getString(R.string.listening_to, item1Text);
					}

					AudioItem item2 = audioService.getCurrentItem();
				    if ((item2 != null) && (item2.isRemote())) {
			    		listeningTo = listeningTo.length() > 0 ?
                                 listeningTo + " " + item2.uri
			    		: item2.uri;
                    }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			        listeningTo = getNowPlayingText(playlist.getCurrentItem());
                }
			    
			    if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to,
	    					LabelFormatter.getLabel(this, selectedIndex));
                }
			    
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                sendIntent.setType("text/plain");

			    startActivity(sendIntent);

			    serviceMethodCalled = true;
			    break;
			// Stops playback through the service's own stop action; without a service the item is
			// still consumed.
			case R.id.stop:
	            if (audioService != null) {
	            	Intent audioServiceIntent = new Intent(audioService.getStopAction(),
							null,
							this,
	            			audioService.getClass());
	            	startService(audioServiceIntent);
	            }
				serviceMethodCalled = true;
			break;
		}

		return serviceMethodCalled ? serviceMethodCalled :
			super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service exists and plays a playlist that matches the local one. This
	 * gates seek bar enabling, the play/pause button state, the routing of previous and next, and
	 * whether AudioServiceReceiver handles events at all.
	 */
	private boolean isServicePlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}
 
	/*
	 * Context menu
	 */
	// region, "Context menu"

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
						int itemId) {
		// Builds the per-row context menu. Every entry carries the playlist index as its item id
		// and its action as the group id, which onContextItemSelected switches on: 6 track info, 1
		// ringtone, 2 notification sound, 3 alarm, 4 share. With the flags as initialised, only
		// share and, for an existing item, track info appear.
		if (playlist == null) return;
		if (!playlist.isValidIndex(itemId)) return;
		AudioItem item = playlist.getItem(itemId);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, which hasTelephony checks.
		if (ringtoneEnabled) {
            if (hasTelephony()) {
				menu.add(1,
						itemId,
						0,
						R.string.audio_context_menu_ringtone);
			}
        }
		if (notificationEnabled) {
			menu.add(2,
					itemId,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3,
					itemId,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4,
					itemId,
					0,
					R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The item id is the playlist index and the group id is the action. An item id of -1 and
	 * unknown groups go to the superclass. Every handled group returns true, even when its own
	 * checks make it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int playlistItemIndex = item.getItemId();
		if (playlistItemIndex == -1) return super.onContextItemSelected(item);

		Intent intent = null;
        switch (item.getGroupId()) {// All grouped together have the same key
			// Streams a downloadable, non-live item through the cache service. A PLAY intent for
			// AudioService is built with the index, player type, playlist id, manager prefix,
			// title and a pending reload of PLAYLIST_FILE. It is then wrapped in a PendingIntent
			// that the cache service uses for autoplay. Live streams and non-downloadable items
			// fall out silently.
			case 11:// stream
				if (playlist == null) break;
				AudioItem streamItem = playlist.getItem(playlistItemIndex);
	            if ((streamItem == null) ||
	        			(!streamItem.isDownloadable()) ||
						(streamItem.type.isLiveStream()))
	            	break;

				// With flag 0, PendingIntent.getService returns an existing PendingIntent when
				// both the request code and the intent match, and that one keeps its old extras. A
				// fresh id for each request keeps each track's extras separate.
				int requestCode = IdGenerator.next();
				AudioItem autoPlayItem = streamItem;// Item to autoplay
				Playlist playbackPlaylist = playlist;// Playlist to autoplay from

				String streamTitle = streamItem.title;

				// The cache service readies the item, then uses this intent to autoplay it
				intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
						null,
						this,
						AudioService.class);
				
	        	intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlistItemIndex);
	    		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				if (playbackPlaylist != null)
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
							playbackPlaylist.id);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41234_PlaylistManager.getActionPrefix());
				if ((streamTitle != null) && (!streamTitle.isEmpty()))
				    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", streamTitle);

				Intent getPlaylistServiceIntent =
						Audio41234_PlaylistManager.createLoadIntent(
						this,
						PLAYLIST_FILE);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), getPlaylistServiceIntent, 0));

				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
				if (pendingIntent != null) {
					// A bound cache service takes the request directly; otherwise a DOWNLOAD
					// intent with AUTOPLAY true carries the same PendingIntent to a newly started
					// service.
					if (cacheService != null) {
						cacheService.enqueueDownload(
								autoPlayItem.uri,
								false,
								true,
								pendingIntent);
					} else {
						Intent cacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
								autoPlayItem.uri);
						cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
								true);
						cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
								pendingIntent);
						this.startService(cacheServiceIntent);
					}
					Analytics.trackEvent("Audio",
							"Play",
							"Audio41234");// Analytics
				} else {
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
				}
				
		break;
		// Downloads the item without autoplay, under the same eligibility rules as streaming.
		case 12:// download
			if (playlist == null) break;
			AudioItem downloadItem = playlist.getItem(playlistItemIndex);
            if ((downloadItem == null) ||
        		(!downloadItem.isDownloadable()) ||
					(downloadItem.type.isLiveStream())) {

            	break;
            }

            if (cacheService != null) {
				cacheService.download(downloadItem.uri);
			} else {
				Intent cacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
						downloadItem.uri);
				cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
						false);
				this.startService(cacheServiceIntent);
			}

		break;
		// Cancels only through a bound cache service; with none bound nothing happens.
		case 13:// cancel download
			if ((playlist != null) && (cacheService != null)) {
				AudioItem item2 = playlist.getItem(playlistItemIndex);
				if (item2 != null) cacheService.cancelDownload(item2.uri);
            }
		break;
		// Groups 14 and 15 both play the row and log the same event.
		case 14:// local
			playTrack(playlistItemIndex);
			Analytics.trackEvent("Audio",
					"Play",
					"Audio41234");// Analytics
		break;
		
		case 15:
			playTrack(playlistItemIndex);
			Analytics.trackEvent("Audio",
					"Play",
					"Audio41234");// Analytics
		break;
		
		// Pauses only when the service plays this playlist and the row is its current track;
		// pausing any other row does nothing.
		case 16:
			if (audioService != null) {
				if (playlist != null) {
                    boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                    if (playlistMatchesService) {
                        boolean itemInPlaylist = playlist.isCurrentIndex(playlistItemIndex);
                        if (itemInPlaylist) {
							audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
		break;
		
		// Same guard as the pause case, but sends the stop action.
		case 17:
			if (audioService != null) {
				if (playlist != null) {
                    boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                    if (playlistMatchesService) {
                        boolean itemInPlaylist = playlist.isCurrentIndex(playlistItemIndex);
                        if (itemInPlaylist) {
							audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
		break;
		
		// Resets a track's progress to 0. For the service's current track, the player also seeks
		// to 0; for any other track, only the cache service's stored progress is cleared. Nothing
		// happens without a bound player service, even in the cache-only case, and the list
		// redraws only when something changed.
		case 18:
			boolean modelChanged = false;
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String fileName = playlist.getUri(playlistItemIndex);
							cacheService.setProgress(fileName, 0);
						}
						modelChanged = true;
                    } else if (cacheService != null) {
						String fileName = playlist.getUri(playlistItemIndex);
						cacheService.setProgress(fileName, 0);
						modelChanged = true;
					}
					if (modelChanged) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
                }
            }
		break;
		
		// Deletes the cached copy, either directly through a bound cache service or through a
		// DELETE intent that starts the service.
		case 19:// delete
			if (playlist == null) break;

			AudioItem deleteItem = playlist.getItem(playlistItemIndex);
			if (deleteItem == null) break;
			if (cacheService != null) {
				cacheService.deleteCachedFile(deleteItem.uri);
			} else {
				Intent cacheServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
	    				null,
	    				this.getApplicationContext(),
	    				AudioCacheService.class);
				cacheServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
						deleteItem.uri);
	        	startService(cacheServiceIntent);
			}
			
		break;
		
		// Remembers the item and shows dialog 3; onPrepareDialog then starts the matching fetch.
		case 6://Track info
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(playlistItemIndex);
                if (infoItem != null) {
					trackInfoItem = infoItem;
					showDialog(3);
                }
            }
			
		break;
		// Groups 1 to 3 share one flow. Without write-settings access, the user is first sent to
		// the system screen, and its result in onActivityResult continues to the storage check.
		// With access, the storage permission check runs at once and ends in setRingtone.
		case 1://Ringtone
			if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, playlistItemIndex);
					} else {
						checkWriteSettings(1, playlistItemIndex);
					}
				}
		break;
		
		case 2://Notification sound
			if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, playlistItemIndex);
					} else {
						checkWriteSettings(2, playlistItemIndex);
					}
				}
		break;
		
		case 3://Alarm
			if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, playlistItemIndex);
					} else {
						checkWriteSettings(3, playlistItemIndex);
					}
				}
		break;
		
    	// Shares the selected row's text rather than the playing track's.
    	case 4://Share
    		if (shareEnabled) {
    			if (playlist != null) {
        			AudioItem item1 = playlist.getItem(playlistItemIndex);// Item selected in list
        			if (item1 != null) {
        				String listeningTo = getNowPlayingText(item1);

        				if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to,
    								LabelFormatter.getLabel(this,
    								selectedIndex));
    					}
        				
		                intent = new Intent();
		                intent.setAction(Intent.ACTION_SEND);
		                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		                intent.setType("text/plain");
    				} else {
			    		Toast.makeText(this,
			    					R.string.error_could_not_get_selected_item,
			    					Toast.LENGTH_LONG)
			    				.show();
					}
    			} else {
		    		Toast.makeText(this,
		    					R.string.error_no_playlist,
		    					Toast.LENGTH_LONG)
		    				.show();
    			}
    			
    			if (intent != null) startActivity(intent);
    		}
		break;
		default:
			return super.onContextItemSelected(item);
        }

        return true;
	}// End onContextItemSelected

	/**
	 * Hold the chosen sound action (1 ringtone, 2 notification, 3 alarm) and the row index while
	 * dialogs, the permission request or the settings screen are open. Every ending path resets
	 * both to -1.
	 */
	private int pendingAction = -1;
	private int pendingIndex = -1;

	/**
	 * Sets the pending action, then either calls setRingtone at once when storage writing is
	 * already granted, or asks for the permission. An explanation dialog comes first when Android
	 * says a rationale should be shown. The action value doubles as the permission request code,
	 * so onRequestPermissionsResult can tell the three sound types apart.
	 */
	private void checkStoragePermission(int action, int index) {
		pendingAction = action;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {// Permission is not granted
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.
										WRITE_EXTERNAL_STORAGE)) {
						// Explain first, then request the permission when the user agrees
						showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.
												OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE: {
												ActivityCompat.requestPermissions(Audio41234.this,
														new String[]{Manifest.permission.
																WRITE_EXTERNAL_STORAGE},
														pendingAction);

												// pendingAction stays set so we can handle result in
												// callback
												break;
											}
											// The negative button shares this listener, so Cancel
											// lands here and clears the pending choice.
											default:
												pendingAction =
														-1;
												pendingIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingAction = -1;
										pendingIndex = -1;
									}
								});
					} else {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.
										WRITE_EXTERNAL_STORAGE},
								action);

						// pendingAction stays set so we can handle result in callback
					}
		} else {// Storage permission already acquired
			switch (action) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingAction = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Both buttons use okClickListener and are told apart by its which argument; okCancelListener
	 * covers cancelling the dialog, for example with the back key.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okClickListener,
									  DialogInterface.OnCancelListener okCancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(okCancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// A grant calls setRingtone with the index kept in pendingIndex, and a denial sets
		// nothing. Both pending fields reset afterwards for every code, including codes passed to
		// the superclass.
		switch (requestCode) {
			// When request is cancelled, the results array are empty
			case 1: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingAction = -1;
		pendingIndex = -1;
	}

	// Ask the user to allow this app to change system settings
	private void checkWriteSettings(int action, int index) {
		// Records the pending choice and explains why the app needs to change system settings. OK
		// opens the system's manage-write-settings screen for this package with request code 50,
		// which onActivityResult handles.
		pendingAction = action;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.
										ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
								// whose access the user is asked to change.
								intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingAction = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that level, this method reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	// endregion

	/*
	 * Shows the track info dialog for an item, with live stream metadata if there is any
	 */
	void showTrackInfo(AudioItem item,
							   StreamMetadata metadata) {
		// Fills the track info fields and opens dialog 2 for an item; onPrepareDialog also calls
		// it directly for live streams whose URL last failed. The task and item are cleared at
		// once, before the posted work runs. The posted work goes through the handler, which was
		// created on the main thread.
		trackInfoTask = null;

		trackInfoItem = null;

		// Might be called from background task, so post action from handler
        if (handler != null) handler.post(new Runnable() {

			@Override
			public void run() {
				// Removing dialog 3 dismisses the progress dialog and discards it, so the next
				// showDialog(3) creates a new one.
				removeDialog(3);

				// empty() is a sentinel compared by identity. Either null or that sentinel means
				// the stream gave no usable metadata.
				if (metadata == null || metadata == StreamMetadata.empty()) {
					trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
				} else {
                    // With song title "Verse" and item title "Chapter 1", the title field becomes
                    // "Chapter 1", two line separators, then "Verse"; an empty song title leaves
                    // the item title alone.
                    String newLine = System.getProperty("line.separator");
					String infoTitle = "";
					String streamTitle = "";
					if (metadata.getSongTitle().length() > 0)
						streamTitle = metadata.getSongTitle();
					if (streamTitle.length() > 0) {
						infoTitle = item.title;
						infoTitle += newLine + newLine;
						infoTitle += streamTitle;
					} else {
						infoTitle += item.title;
                    }
					trackInfoTitle = infoTitle;
					
                    String shoutcast = "";
					
					// A non-zero status reads as online. The remaining lines give current and
					// unique listeners, peak, maximum and bitrate, one per line.
					shoutcast += (metadata.status != 0 ?
							getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline));
                    shoutcast += newLine + getString(R.string.metadata_current_listeners,
                    		metadata.currentListeners, metadata.uniqueListeners);
                    shoutcast += newLine + getString(R.string.metadata_peak_listeners,
                    		metadata.peakListeners);
                    shoutcast += newLine + getString(R.string.metadata_max_listeners,
                    		metadata.maxListeners);
                    shoutcast += newLine + getString(R.string.metadata_bitrate,
                    		metadata.bitrate);
					
			        trackInfoShoutcast = shoutcast;
                }// End if we got metadata
        		
				// Artist, album and year are always cleared, so dialog 2 hides those sections;
				// only the title, the metadata block and the item's description can show.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				
				// A new info display starts scrolled to the top; a restored display uses the saved
				// offset instead.
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(2);
				// The label depends on lastInvalidUrl, which the metadata callback's onError sets
				// before calling here. A URL whose status page just failed is therefore logged as
				// "Invalid 7.html".
				if (isNewMetadataUrl(item.uri)) {
					Analytics.trackEvent("Audio",
						"Show Track Info",
						"Valid 7.html");// Analytics
                } else {
					Analytics.trackEvent("Audio",
						"Show Track Info",
						"Invalid 7.html");// Analytics
				}
        	}

		});
	}

	// True unless this URL is the last one that gave no valid metadata
	private boolean isNewMetadataUrl(String url) {
        // A null URL counts as not new, so a live item without a URI never starts a metadata
        // fetch.
        return (url != null) && (!url.equals(lastInvalidUrl));
    }

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 keeps its
	 * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState, and dialog 3 is
	 * an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch (id) {
			case 2:// Track info display/close
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);

				dialog = new AlertDialog.Builder(this)
		    	.setTitle(R.string.track_info_dialog_title)
		    	.setView(trackInfoView)
		    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	        	   showingTrackInfo = false;
	    	           }
	    	       })
		    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	           public void onCancel(DialogInterface dialog) {
	    	        	   showingTrackInfo = false;
	    	           }
	    	       })
		    	.create();
			break;
			case 3:// Track info progress
		    	ProgressDialog progressDialog = new ProgressDialog(this);
		    	progressDialog.setMessage(getString(R.string.getting_track_info));
		    	progressDialog.setIndeterminate(true);
		    	// Acts only when a task exists: it cancels the task, clears the item and discards
		    	// the dialog. Without a task, the cancelled dialog is kept for reuse.
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	           public void onCancel(DialogInterface dialog) {
	    	        	   if (trackInfoTask != null) {
	    	       				trackInfoTask.cancel(true);
	    	       				trackInfoTask = null;
	    	       				trackInfoItem = null;
	    	    	       		removeDialog(3);
	    	        	   }
	    	           }
	    	       });
		    	dialog = progressDialog;
		    		
		    break;
		    default:
		    	dialog = super.onCreateDialog(id);		
		    break;
	    }
	    
	    return dialog;
	}
	
	/**
	 * Runs before each display of a managed dialog. For dialog 2 it copies the fields into the
	 * view, and for dialog 3 it starts a fetch every time it runs.
	 */
	@Override
	protected void onPrepareDialog(int id,
								   Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        if (id == 2) {
			// Each section's heading, divider line and text are shown or hidden together,
			// depending on whether its field is non-empty.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						infoTextView.setText(trackInfoTitle);
                    else
						infoTextView.setText(getString(R.string.track_has_no_title));

		    	}
				
    			// Artist
    			View trackInfoArtistTextView = trackInfoView.findViewById(R.id.artist_heading);
    			View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
    			infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    				if (trackInfoArtistTextView != null) trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    if (trackInfoArtistLine != null) trackInfoArtistLine.setVisibility(View.VISIBLE);
    				if (infoTextView != null) {
    					infoTextView.setText(trackInfoArtist);
    					infoTextView.setVisibility(View.VISIBLE);
    		    	}
    			} else {
    				if (trackInfoArtistTextView != null) trackInfoArtistTextView.setVisibility(View.GONE);
	    			if (trackInfoArtistLine != null) trackInfoArtistLine.setVisibility(View.GONE);
	    			if (infoTextView != null) {
	    				infoTextView.setVisibility(View.GONE);
	    		    }
    			}
    			
    			// Album
    			View trackInfoAlbumTextView = trackInfoView.findViewById(R.id.album_heading);
    			View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
    			infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    				if (trackInfoAlbumTextView != null) trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumLine != null) trackInfoAlbumLine.setVisibility(View.VISIBLE);
    				if (infoTextView != null) {
	    				infoTextView.setText(trackInfoAlbum);
	    				infoTextView.setVisibility(View.VISIBLE);
	    		    }
    			} else {
    				if (trackInfoAlbumTextView != null) trackInfoAlbumTextView.setVisibility(View.GONE);
	    			if (trackInfoAlbumLine != null) trackInfoAlbumLine.setVisibility(View.GONE);
	    			if (infoTextView != null) {
	    				infoTextView.setVisibility(View.GONE);
	    		    }
    			}
    			
    	    	// Year
    			View trackInfoYearTextView = trackInfoView.findViewById(R.id.year_heading);
    			View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
    			infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    				if (trackInfoYearTextView != null) trackInfoYearTextView.setVisibility(View.VISIBLE);
                    if (trackInfoYearLine != null) trackInfoYearLine.setVisibility(View.VISIBLE);
    				if (infoTextView != null) {
    					infoTextView.setText(trackInfoYear);
    					infoTextView.setVisibility(View.VISIBLE);
    		    	}
    			} else {
    				if (trackInfoYearTextView != null) trackInfoYearTextView.setVisibility(View.GONE);
	    			if (trackInfoYearLine != null) trackInfoYearLine.setVisibility(View.GONE);
	    			if (infoTextView != null) {
	    				infoTextView.setVisibility(View.GONE);
	    		    }
    			}
    			
    	    	// Shoutcast
    			View trackInfoShoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackInfoShoutcast != null)
                 && (trackInfoShoutcast.length() > 0)) {
    				if (trackInfoShoutcastTextView != null) trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastLine != null) trackInfoShoutcastLine.setVisibility(View.VISIBLE);
    				if (infoTextView != null) {
    					infoTextView.setText(trackInfoShoutcast);
    					infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
    				if (trackInfoShoutcastTextView != null) trackInfoShoutcastTextView.setVisibility(View.GONE);
	    			if (trackInfoShoutcastLine != null) trackInfoShoutcastLine.setVisibility(View.GONE);
	    			if (infoTextView != null) {
	    				infoTextView.setVisibility(View.GONE);
	    		    }
    			}

    	    	// Description
    			View trackInfoDescriptionTextView = trackInfoView.findViewById(R.id.description_heading);
    			View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
    			infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if ((trackInfoDescription != null)
                 && (trackInfoDescription.length() > 0)) {
    				if (trackInfoDescriptionTextView != null) trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.VISIBLE);
    				if (infoTextView != null) {
    					infoTextView.setText(trackInfoDescription);
    					infoTextView.setVisibility(View.VISIBLE);
    			    	ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    			    	// Posting delays the scroll until after the pending layout pass, so the
    			    	// offset applies to the laid-out text.
    			    	if (scrollView != null) scrollView.post(new Runnable() {
    			    	    @Override
    			    	    public void run() {
    			    	        scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
    		    	}
    			} else {
    				if (trackInfoDescriptionTextView != null) trackInfoDescriptionTextView.setVisibility(View.GONE);
	    			if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.GONE);
	    			if (infoTextView != null) {
	    				infoTextView.setVisibility(View.GONE);
	    		    }
    			}
    			
    		}// End if showingTrackInfo
        } else if (id == 3) {
            // Chooses how to fetch. Live streams get stream metadata unless their URL is the last
            // one that failed, assets are read from a file descriptor, and anything else goes to a
            // remote fetch. Each path stores its task in trackInfoTask so the progress dialog can
            // cancel it.
            AudioItem item = trackInfoItem;
	    	if (item != null) {
	            if (item.type.isLiveStream()) {
	                if (isNewMetadataUrl(item.uri)) {
						// Remember the item so the fetch is not started again while in progress
						trackInfoItem = item;
				    	// Remember URLs whose status page failed so they are not fetched again
				    	Audio41234MetadataFetchListener metadataCallback = new Audio41234MetadataFetchListener(this, item);
				    	// MetadataFetchTask gets the stream URL as its only parameter, and the
				    	// listener is given the item it reports for.
				    	MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
				    	trackInfoTask = metadataTask;
				    	String[] stringParams = { item.uri };
				    	metadataTask.execute(stringParams);
				    	return;
	        		}

	        		// With StreamMetadata.empty(), showTrackInfo shows only the title and
	        		// description.
	        		showTrackInfo(item, StreamMetadata.empty());
	        		return;
	            }
				// Remember the item so the fetch is not started again while in progress
		    	trackInfoItem = item;
		    	Audio41234TrackInfoReadyListener infoCallback = new Audio41234TrackInfoReadyListener(this, item);
		    	// Read tags from the asset or from the remote file
		    	if (item.isAsset()) {
			    	AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String addressFrom = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "audio" and URI "a.mp3", the asset path is "audio/a.mp3"; a
                        // null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + addressFrom : addressFrom;
                        AssetManager assets = this.getAssets();
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor. The catch below then shows the item's own title and
                        // description.
                        AssetFileDescriptor afd = assets.openFd(path);
                        AssetFileDescriptor afds[] = { afd };
                        assetTask.execute(afds);
                    } catch (IOException e) {
                        e.printStackTrace();
                        
                        trackInfoTask = null;
                        trackInfoItem = null;

				        if (handler != null)
							handler.post(new Audio41234TrackInfoErrorRunnable(this, item));
                    }
                    return;
                }
		    	// Items that are neither assets nor live streams are read from their URI by
		    	// RemoteFetchTask.
		    	RemoteFetchTask remoteTask = new RemoteFetchTask(infoCallback);
                trackInfoTask = remoteTask;
                String[] stringParams = { item.uri };
		    	remoteTask.execute(stringParams);
		    	return;
		    }

	        // A null item dismisses the progress dialog with a toast and logs the error event.
	        if (handler != null)
				handler.post(new Audio41234UnableToGetInfoRunnable(this));
			// Reached only when dialog 3 is prepared with no item set.
			Analytics.trackEvent("Audio",
					"Show Track Info",
					"Error (AudioItem null)");// Analytics
        }// End if id == 3
    }// End onPrepareDialog

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {

		// Request code 50 is the write-settings screen opened by checkWriteSettings. The result
		// code is not examined; canWriteSettings decides whether the pending choice continues to
		// the storage check or is dropped.
		switch (requestCode) {
			case 50:
				// Returned from the write settings screen
				if (canWriteSettings()) {
					if ((pendingAction != -1) && (pendingIndex != -1))
						checkStoragePermission(pendingAction, pendingIndex);
				} else {
					pendingAction = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These flags decide which context menu sound and share entries appear; they keep their
	 * initial values throughout this class.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Reports false only for PHONE_TYPE_NONE; if the telephony manager is unavailable, a phone is
	 * assumed to be present.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	/**
	 * Asks SetRingtoneService to install a playlist item as the given sound type. It needs mounted
	 * external storage, a playlist, a valid index and a non-live item, and a ringtone also needs a
	 * phone radio; each failed check shows its own toast. SetRingtoneReceiver listens for the
	 * service's RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtone(int index,
							 int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ?
						playlist.getItem(index)
					: null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
						Toast.makeText(this,
					    		getString(R.string.unable_to_set_live_stream,
										getTypeName(type)),
					    		Toast.LENGTH_LONG)
							.show();
		            } else {
		            	boolean hasTelephony = hasTelephony();
		            	if (!hasTelephony && (type == RingtoneManager.TYPE_RINGTONE)) {
		            		Toast.makeText(this,
		            				R.string.unable_to_set_ringtone_on_wifi,
		            				Toast.LENGTH_LONG)
		            				.show();
                        } else {
		            		Intent setRingtoneIntent = new Intent(this,
		            				SetRingtoneService.class);
		            		setRingtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
		            				item);
		            		setRingtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
		            				playlist.folder);
		            		setRingtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
		            				type);
		                    startService(setRingtoneIntent);
				        }
				    }// End if not stream
                } else {// Couldn't get item data
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
				    		.show();
				}
            } else {// No playlist
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
			    		.show();
			}
	    } else {// No external storage
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
										getTypeName(type)),
							Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws,
	 * and this class passes only those three.
	 */
	private String getTypeName(int type) {
        switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

	/**
	 * Builds share text for an item. Album, artist and year, when present, follow the title in
	 * parentheses, separated by commas. A remote item adds a space and its URI, and an item
	 * without a title uses the URI alone. For example, title "T", album "A", no artist and year
	 * "2001" give "T (A, 2001)". The result is always wrapped in the listening_to string, even for
	 * a null item.
	 */
	private String getNowPlayingText(AudioItem item) {

		String nowPlayingText = "";

		AudioItem item1 = item;// Item selected for now playing text
		if (item1 != null) {
			if ((item1.title != null) && (item1.title.length() > 0)) {
				String title = item1.title;

				String album = item1.album;
				String artist = item1.artist;
				String year = item1.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String green = "";

					green += title;
					green += " (";
					if (hasAlbum) {
						green += album;
						if (hasArtist) {
							green += ", ";
							green += artist;
							if (hasYear) {
								green += ", ";
								green += year;
	                        }
						} else if (hasYear) {
							green += ", ";
							green += year;
						}
					} else if (hasArtist) {
						green += artist;
						if (hasYear) {
							green += ", ";
							green += year;
						}
					} else if (hasYear) {
						green += year;
					}
					green += ")";

					title = green;
				}
				
				nowPlayingText += title;
				
	        	if (item1.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item1.uri;
				}
			} else if ((item1.uri != null) && (item1.uri.length() > 0)) {
				nowPlayingText += item1.uri;
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

    // region, "Event"
	@Override
	public void onClick(View view) {// Player view clicked
		// Handles the player buttons. Previous and next go through the service only when it plays
		// this playlist; otherwise they move the local index and redraw the list, and with no
		// playlist a toast appears instead.
		if (view == null)
			return;
		
		int id = view.getId();
		if (id == R.id.play) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
        		
        		Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
								null,
								this,
        						audioService.getClass());
        		// Plays the local current index, or index 0 when there is no playlist.
        		audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ?
        				playlist.getCurrentIndex() : 0);
				audioServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
        		startService(audioServiceIntent);

		        Analytics.trackEvent("Audio",
		        		"Play",
		        		"Audio41234");// Analytics
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
            	Intent audioServiceIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
            			audioService.getClass());
            	startService(audioServiceIntent);
            }
		} else if (id == R.id.stop) {
            if (audioService != null) {
            	Intent audioServiceIntent = new Intent(audioService.getStopAction(),
						null,
						this,
            			audioService.getClass());
            	startService(audioServiceIntent);
            }
		} else if (id == R.id.prev) {
			if (isServicePlaylist()) {
            	Intent audioServiceIntent = new Intent(audioService.getPreviousAction(),
						null,
						this,
            			audioService.getClass());
            	startService(audioServiceIntent);
            } else if (playlist != null) {
				// Skip manually
				playlist.previous();
            	// Redraws every row so the list reflects the moved current index.
            	RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
        	} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
            }

		} else if (id == R.id.next) {
            if (isServicePlaylist()) {
            	Intent audioServiceIntent = new Intent(audioService.getNextAction(),
						null,
						this,
            			audioService.getClass());
            	startService(audioServiceIntent);
            } else if (playlist != null) {
				// Skip manually
				playlist.next(Playlist.AdvanceReason.MANUAL);
            	RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
        	} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
            }
        	
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
            } else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
        	switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
        }
    }// End onClick
    // endregion

	private void showRefreshAction() {
        // Replacing the action view shows the refresh_progress layout until hideRefreshAction
        // clears it.
        if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
        } else // onCreateOptionsMenu calls this again once the menu exists
            startProgressWhenReady = true;

    }
	
	/**
	 * Restores the refresh entry's normal look and drops any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) refreshItem.setActionView(null);
		startProgressWhenReady = false;
    }

    /**
     * Resyncs the seek bar, times, title and play/pause buttons with the service. With no service,
     * or with a different playlist playing, it shows an idle, disabled state with no_track as the
     * title. Otherwise it sets the range from the track duration, shows the current position, and
     * starts the once-a-second progress updates while playing. A position or duration of -1 shows
     * "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if ((audioService == null) || (!isServicePlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);

            // If hasTrack is false, the bar stays at 0 but remains enabled, and the play/pause
            // state still follows isPlaying.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when no view is cached or the text is empty or
                // no_track, so an error message already set through setTrackTitle stays visible.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1) setTotalTime(TimeFormatter.format(duration));
                else setTotalTime("0:00");

                // progressRunnable reposts itself while playback continues, so this single post
                // keeps the bar moving.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                    // Only user drags lead to a seek; progress set by code, including by
                    // progressRunnable, is ignored. The service only seeks when it plays this
                    // playlist, but the time label follows the drag either way.
                    if (!fromUser) return;
                    if (audioService == null) return;

                    if (isServicePlaylist())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayControls(audioService.isPlaying());
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track and state if it is the same list
    private void syncWithService(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. A service whose list matches neither
		// the field nor the new list keeps that list. A service with no list simply receives the
		// new one. In the remaining cases the new list takes over the service's state, and the
		// service receives it with start position 0.
		if ((audioService == null) || (newPlaylist == null)) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Kept ahead of the matches() calls below.
			Playlist.prepare();
			
			// When the service's list does not match the current field, the service's current
			// index is carried over to the new list, with a check that it still points at the
			// playing item.
			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) return;

				// The service's index is kept when its item is the one being played. Otherwise the
				// playing item is searched for in the new list, first with indexOf and then by
				// URI. For example, if index 4 holds another item and the playing item is found at
				// 6, index 6 is used. If it is not found, the result is -1, isValidIndex rejects
				// it, and the new list's index stays unchanged.
				int currentTrack = servicePlaylist.getCurrentIndex();
				if ((currentTrack == -1) || (!AudioItem.areSame(
								servicePlaylist.getItem(currentTrack),
								audioService.getCurrentItem()))) {
            		AudioItem currentItem = audioService.getCurrentItem();
            		if (currentItem != null) {
            			currentTrack = newPlaylist.indexOf(currentItem);
            			if (currentTrack == -1)
            				currentTrack = newPlaylist.indexOfUri(currentItem.uri);
            		} else {
            			currentTrack = -1;
            		}
        		}
    			if (newPlaylist.isValidIndex(currentTrack))
					newPlaylist.setCurrentIndex(currentTrack);
			}
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
    }

    /**
     * On connection, takes the service instance from the binder, refreshes the seek bar, and
     * starts the time blink if the service is paused on this playlist. It then reconciles
     * playlists: an empty service receives the local list, while a matching service list replaces
     * the local field. Pending autoplay runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className,
                                       IBinder service) {
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;
	    	
	        updateSeekBar();
	        if ((audioService != null) && (isServicePlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
                if (blinkTimer != null) blinkTimer.start();

            // Set up playlist if we have one loaded already
            if ((playlist != null) &&
                    (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // Replacing the field with the service's instance keeps later matches
                        // checks true and lets next/previous move the shared index.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same rule as in refreshAdapter: play only when the service is stopped, or paused
                // on another list; the request is used up either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    // Unlike refreshAdapter, this branch starts track 0 without checking the
                    // service's state.
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className,
                                       IBinder service) {
			// Points the cache service at AUDIO_CACHE_FILE first, then calls loadAndMerge with
			// this activity's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	        cacheBound = true;
	        
	        cacheService.switchFile(AUDIO_CACHE_FILE);
			cacheService.loadAndMerge(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
    };
    
    /**
     * Created during construction on the main thread, so runnables posted to it run there even
     * when they are posted from background work.
     */
    final private Handler handler = new Handler();

	/**
	 * True from onServiceConnected until onStop's unbind or a disconnect.
	 */
	private boolean serviceBound = false;
    private boolean bindRequested = false;

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while paused; resetBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
		    if (currentTimeView == null) return;

            if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
            else currentTimeView.setVisibility(View.INVISIBLE);
                
            blinkOn = !blinkOn;
        }
    });
    
    /**
     * Moves the seek bar to the service's position and reposts itself every 1000 ms only while the
     * service is playing, so updates stop on their own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
        	
        	if (audioService == null) return;
            if (seekBar == null) return;
        	
        	int position = audioService.getPosition();
        	if (position != -1) {
        		seekBar.setProgress(position);
        		setCurrentTime(TimeFormatter.format(position));
			} else {
    			seekBar.setProgress(position);
            	setCurrentTime("0:00");
    		}
        	
        	if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
	};

	/**
	 * Looked up again by updateSeekBar and by the Stopped handler, and cleared in onStop.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Cached by setTrackTitle; null forces a fresh lookup and, in updateSeekBar, a title refresh.
	 */
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean ringtoneEnabled = false;

	/**
	 * Registered in onStart for the ringtone service's success and error actions; both branches
	 * are empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Received ringtone-ready event
			} else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
				// Received error event
			}
		}// End onReceive
	}

	/**
	 * Reacts to the playlist manager. A loaded or expanded list becomes the local playlist with
	 * the saved modes, is synced with the service and is shown. A failed load starts an expand,
	 * and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Replace the service's playlist only if it has none or still has the old one
				boolean replaceServicePlaylist = true;
				// Decided before the field is replaced, because matches has to compare the
				// service's list with the old local one. The service receives the new list only
				// when it has none or still holds the old one; otherwise it keeps the list it is
				// playing.
				if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
					replaceServicePlaylist = false;
					
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				// The manager hands over the loaded list through its static current playlist, not
				// through the intent.
				Playlist newPlaylist = Audio41234_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncWithService(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded list is written back to PLAYLIST_FILE through the
					// manager.
					savePlaylist();

					// audioService is non-null whenever this flag is true, because the flag is
					// false without a service.
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if ((audioService != null) && (isServicePlaylist()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
						if (blinkTimer != null) blinkTimer.start();
				}
								
				return;
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded is answered by rebuilding the list from the
				// resource arrays.
				expandPlaylist();
				return;
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Replace the service's playlist only if it has none or still has the old one
				boolean replaceServicePlaylist = true;
				if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
					replaceServicePlaylist = false;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist expandedPlaylist = Audio41234_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					syncWithService(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when no playlist was published.
				hideRefreshAction();
				return;
			}// End if expanded
			
			// Save and load errors are ignored, and only an expand error hides the spinner.
			// valueOf throws for a status name that matches no constant.
			if ("com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
                }
            }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
	
	/**
	 * Applies player events to the controls. Events are dropped unless the service plays a list
	 * matching the local one, so playback of another list never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore events for other playlists
			if (!isServicePlaylist()) {
				return;
			}
			
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");

                // The state extra has to name a PlaybackState constant, because valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
					case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // here.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        resetBlink();

                        // Clears the title after a stop, unless it already reads no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
                        break;
                    }
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        resetBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
					case Playing: {
						updateSeekBar();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    }
					case Paused: {
						updatePlayControls(false);

                        // Paused is the only state that starts the blink; the other three states
                        // call resetBlink.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
					default:
						break;
                }

                // Redraws every row after each state event, whatever the new state is.
                RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					return;
				
				int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
            	setCurrentTime(TimeFormatter.format(position));
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives after playback stopped
				// blanks the title, unless it already reads no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
		    		nowPlayingText = getString(R.string.no_track);
		    	} else {
		    		// If playback has stopped, don't show old text
		    		if ((audioService != null) &&
                            (audioService.getState()
									== AudioService.PlaybackState
										.Stopped) &&
						    ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))))
		    			nowPlayingText = "";
		    	}
				
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {// Show the error as track title
				String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
    }// End AudioServiceReceiver

	/**
	 * Shows exactly one of play and pause: pause only while this activity's playlist is playing,
	 * and play otherwise.
	 */
	private void updatePlayControls(boolean playing) {
        boolean startPlaying = (playing && (isServicePlaylist()));

        if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (startPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (startPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * SEQUENTIAL and unknown modes use the shuffle icon in the secondary color; SHUFFLE keeps the
	 * current drawable and uses the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView =
				((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleIndicatorView != null)
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * OFF and unknown modes use the repeat icon in the secondary color. ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the repeat icon, both ending with the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView =
				((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatIndicatorView != null)
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getThemeColor(this,
							R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * stacking another toast.
	 */
	private Toast toast = null;

	private void showToast(String toastMessage) {
		if ((toastMessage == null) || (toastMessage.length() <= 0))
			return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}

    /**
     * Passed to switchFile when the cache service connects; CACHE_FILE is passed to loadAndMerge
     * right afterwards.
     */
    final private static String AUDIO_CACHE_FILE = "audio_cache.dat";
	final private static String CACHE_FILE = "Audio41234_cache.dat";

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio41234 activity;

        /**
         * Checks each playlist item's cache entry against the file system and the player. Entries
         * marked cached whose file is missing lose the flag; DOWNLOADED entries gain the flag if
         * the file exists, or drop to NONE if it does not. With the player present, it also
         * resumes queued downloads, moves stale PLAYING or STREAMING entries to STOPPED, and marks
         * the current item as STREAMING, PLAYING or PAUSED. It returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
        	if ((activity.playlist == null) || (activity.cacheService == null)) {
        		return new Boolean(false);
        	}

            boolean syncChanged = false;

            // With cache storage disabled, no file counts as present, so cached entries lose their
            // flag and DOWNLOADED entries fall to NONE.
            boolean cacheToExternal =
					CacheSettings.isCacheEnabled();
            boolean keepQueued =
					CacheSettings.isAutoDownloadEnabled();

    		AudioItem currentItem = null;
    		if (activity.audioService != null) {
        		boolean playlistMatchesService;
				// When another list is playing, AudioItem.empty() stands in as the current item.
				// The playing-status update further down is skipped.
				playlistMatchesService = activity.playlist.matches(activity.audioService.getPlaylist());
				if (playlistMatchesService) currentItem = activity.audioService.getCurrentItem();
				else currentItem = AudioItem.empty();

	            int audioCount = activity.playlist == null ?
						0
		    		: activity.playlist.size();

	            for (int i = 0; i < audioCount; i++) {
	            	// Cancellation is checked between items, so onStop's cancel ends the loop
	            	// after the item in progress.
	            	if (isCancelled()) break;

	            	AudioItem item = activity.playlist == null ?
							null
				    	: activity.playlist.getItem(i);
					if (item == null) continue;
					
					String fromUri = item.uri;
					boolean itemIsCurrent = item.isSameAs(currentItem);
					
		            // Only items that the cache service reports as ready are checked against the
		            // file system.
		            if (activity.cacheService.isReady(fromUri)) {
		            	CacheItem cacheItem = activity.cacheService.getItem(fromUri);
		            	if (cacheItem.cached) {
		            		String checkPath = cacheItem.fileName;
		            		boolean pathExists = (cacheToExternal) &&
		            				(checkPath != null) && (checkPath.length() > 0) ?
		            				(new File(activity.cacheService.getFilePath(checkPath)).exists())
		            				: false;
		            		if (!pathExists) {
		            			activity.cacheService.setFlag(fromUri, false);
		            			syncChanged = true;
		            		}
		            	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

		            		String checkPath = cacheItem.fileName;
		            		boolean pathExists = (cacheToExternal) && (checkPath != null) && (checkPath.length() > 0) ?
		            				(new File(activity.cacheService.getFilePath(checkPath)).exists())
                            : false;

		            		if (pathExists) activity.cacheService.setFlag(fromUri, true);
		            		else activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
		            		syncChanged = true;
		            	}

						CacheItem.CacheState cacheStatus = cacheItem.state;
						// Queued items are restarted only when auto-download is on, and only if
						// they are downloadable and not live.
						if (keepQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() &&
                                    (!item.type.isLiveStream()))
								activity.cacheService.download(item.uri);
						} else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
								(cacheStatus == CacheItem.CacheState.STREAMING)) &&
								((!playlistMatchesService) || (!itemIsCurrent))) {
		            		// A PLAYING or STREAMING mark on an item that is not the current track
		            		// of the service's matching list is stale, so it becomes STOPPED.
		            		activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
		            		syncChanged = true;
		            	}
		            }// End if this item exists in cache

		            // Update status if item is current
		            if ((playlistMatchesService) && (itemIsCurrent)) {
		                // Playing takes precedence over paused; a stopped current item keeps
		                // whatever state the checks above left.
		                boolean isPlaying = activity.audioService.isPlaying();
		                boolean isPaused = (activity.audioService.isPaused());
		                if (isPlaying) {
		                	boolean isStreaming = activity.audioService.isStreaming();
		                	if (isStreaming) {
		                		activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
		        				syncChanged = true;
                            } else {
		                		activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
		        				syncChanged = true;
		                	}
		                } else if (isPaused) {
		                	activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
		    				syncChanged = true;
                        }
		            }// End if updating the current statuses
		            
			    }// End for each audio item
    		} else {
		        // Without a player, only the file checks run, and playing states are left as they
		        // are.
		        int cacheCount = activity.playlist == null ?
						0
		        	: activity.playlist.size();
		            
		        for (int i = 0; i < cacheCount; i++) {
		        	
	    	    	if (isCancelled()) break;

		        	AudioItem item = activity.playlist == null ?
							null
					    : activity.playlist.getItem(i);
					if (item == null) continue;
					String fromUri = item.uri;

		    		if (activity.cacheService.isReady(fromUri)) {
		            	CacheItem cacheItem = activity.cacheService.getItem(fromUri);
		            	
		            	if (cacheItem.cached) {
		            		String checkPath = cacheItem.fileName;
		            		boolean pathExists = (cacheToExternal) &&
		            				(checkPath != null) && (checkPath.length() > 0) ?
		            				(new File(activity.cacheService.getFilePath(checkPath)).exists())
			            	    : false;
		            		if (!pathExists) {
		            			activity.cacheService.setFlag(fromUri, false);
				    			syncChanged = true;
				    		}
		            	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		            		String checkPath = cacheItem.fileName;
		            		boolean pathExists = (cacheToExternal)
                                    && (checkPath != null)
                                    && (checkPath.length() > 0) ?
		            				(new File(activity.cacheService.getFilePath(checkPath)).exists())
                                    : false;
		            		
		            		if (pathExists) activity.cacheService.setFlag(fromUri, true);
		            	    else activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
		            		syncChanged = true;
		            	}
                    }// End if item is in cache
		        }// End for each audio/cache item
	        }// End if this is the active playlist
        
            return new Boolean(syncChanged);
	     }

    	 @Override
    	 protected void onCancelled() {
    	 }

    	 @Override
     	 protected void onPostExecute(Object rs) {
    		 // Redraws the list only if the sync changed something and was not cancelled.
    		 boolean syncChanged = ((Boolean) rs);

			if (!isCancelled() && syncChanged) {
				if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
    	 }
     }

    /**
     * Stops the blink and leaves the label visible; it does nothing before the time view has been
     * looked up.
     */
    private void resetBlink() {
        if (blinkTimer == null) return;
        if (currentTimeView == null) return;

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
	
	/**
	 * The time and title views are looked up lazily and cached, so these setters work before or
	 * after the first updateSeekBar.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = ((TextView) findViewById(R.id.time_total));
		if (totalTimeView != null) totalTimeView.setText(time);
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = ((TextView) findViewById(R.id.time_current));
		if (currentTimeView != null) currentTimeView.setText(time);
	}
	
	/**
	 * Records the text in statusText even when no title view exists, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean blinkOn = false;
	
	/**
	 * Overwritten in every onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

}//End Audio
