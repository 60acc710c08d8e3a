package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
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

import com.dalvitix.dev22.hindiaudiobible.CacheItem.CacheState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio List Activity - uses RecyclerView to list audio items, and handles
 * UI bindings for audio service and playlist.
 */
public class Audio337437 extends AndromoActivity
	implements android.view.View.OnClickListener, PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener {

	/** Static flag, not read by this activity */
	private static boolean firstLaunch = true;

	/** Helper for implementing platform-specific functionality */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/** Content layout ID */
	private static final int contentLayoutId = R.layout.audio_main;

	/** Background color of the music controls bar */
	private int primaryColor;

	/** Display rotation when the activity was created */
	private int rotation = -1;

	/** Whether retain nonconfiguration instance */
	private boolean retainingInstance;

	/** The recycler view */
	protected RecyclerView recyclerView;

	/** The layout manager */
	protected LinearLayoutManager layoutManager;

	/** Menu item with refresh action - can change value/appearance */
	private MenuItem refreshMenuItem;

	/** Whether to start the animation for the refresh button when created */
	private boolean startProgressWhenReady;

	/** Whether the playlist is expandable, or is defined in the manifest */
	private boolean playlistExpandable;

	/** Whether the refresh action is needed */
	private boolean needRefreshAction;

	/** Whether to play the first track when the service connects or the playlist refreshes */
	private boolean refreshPending;

	/** Service for playing audio items */
	private AudioService audioService;

	/** Service for downloading and caching audio items */
	private AudioCacheService audioCacheService;

	/** Broadcast receiver for Audio Service messages */
	private AudioServiceReceiver audioServiceReceiver;

	/** Playlist associated with the list UI */
	private Playlist playlist;

	/** Progress bar also used for seeking */
	private SeekBar seekBar;

	/** Time display for media current position */
	private TextView currentTimeView;

	/** Time display for media total duration */
	private TextView totalTimeView;

	/** TextView for title of song currently playing or paused, artist, etc. */
	private TextView trackTitleView;

	/** Text to display for the track title */
	private String statusText;

	/** Toast Message - to avoid repeated display */
	private Toast toast = null;

	/** PlayButton from music_controls.xml, used to show/hide */
	private ImageButton playButton;

	/** PauseButton from music_controls.xml, used to show/hide */
	private ImageButton pauseButton;

	/** Default color of a playing indicator */
	private int playColor = 0xDFFFFFFF;

	/** Default color of a normal indicator */
	private int inactiveColor = 0xDFFFFFFF;

	/** Whether the audio service is bound */
	private boolean serviceBound = false;

	/** Whether the audio service is being bound */
	private boolean serviceBinding = false;

	/** Whether the audio cache service is bound */
	private boolean cacheServiceBound;

	/** Ringtone Setter Receiver */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Whether to allow setting ringtone from playlist context menu */
	private boolean ringtoneAllowed = false;

	/** Whether to allow setting notification sound from playlist context menu */
	private boolean notificationAllowed = false;

	/** Whether to allow setting alarm sound from playlist context menu */
	private boolean alarmAllowed = false;

	/** Whether to allow adding share item to the context menu */
	private boolean shareAllowed = true;

	/** Whether the share action is visible in the action bar */
	private boolean shareActionVisible = true;
	
	/** Periodic time blinking (e.g. for paused) */
	private boolean blinkOn = false;

	/** Handles some periodic timer tasks */
	private final Handler handler = new Handler();
	
	/** Local broadcast manager from support */
	private LocalBroadcastManager localBroadcastManager;

	/** Task for syncing cache with playlist */
	private SyncCacheTask syncTask;

	/** Track info dialog */
	private View trackInfoView;

	/** Saved scroll position for scrollview in track info dialog */
	int trackInfoScrollY;

	/** Track title */
	String trackInfoTitle;

	/** Track album */
	String trackInfoAlbum;

	/** Track artist */
	String trackInfoArtist;

	/** Track year */
	String trackInfoYear;

	/** Track info for shoutcast streams */
	String trackInfoShoutcast;

	/** Track description */
	String trackInfoDescription;

	/** Current item for which info is being obtained */
	AudioItem pendingInfoItem;

	/** Task to load metadata */
	TrackInfoTask infoTask;

	/** Whether track info should be populated and shown */
	boolean showingTrackInfo;

	/** Last 7.html location saved in the instance state */
	volatile String lastInfoHtml;

	/** Receiver for playlist manager messages */
	private PlaylistManagerReceiver playlistReceiver;

	/** Cleared when the cache service disconnects */
	private CacheListener playlistLoader;

	/** Type of player to use - loaded from preferences */
	private PlayerType playerType = PlayerType.STREAM;

	/** Current playlist track position */
	int currentTrackIndex = -1;

	/**
	 * LayoutId used in layoutId of list items passed to the recycler view
	 * adapter.
	 */
	private static final int listItemLayoutId = R.layout.audio_list_row_audio337437;

	/** Pending request type (e.g. set ringtone) */
	private int pendingRequestType = -1;

	/** Track/list item index for pending requests */
	private int pendingTrackIndex = -1;

	/** Track (if any) to auto-play when the activity starts */
	private int autoPlayTrack = -1;

	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}

	/** Class names of the application's activities */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/** Activity title */
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio337437_activity_title); }

	/** Set the content view */
	@Override
	protected final void setContentLayout() { setContentView(contentLayoutId); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio337437_activity_title);

		// The inflated controls keep the id from their own layout because the inflated id is
		// NO_ID.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Set up click listeners for play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous and next buttons
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle indicator button
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Repeat indicator button
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself, so it can skip a relayout when items
		// change.
		recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Whether track info is shown or being obtained
		boolean trackInfoPending;

		// Check previous state
		if (savedInstanceState != null) {
			// trackInfoPending also becomes true when a GettingTrackInfo item was saved, even if
			// no dialog was showing.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}

			// Track info attributes
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown right away because the service may not be bound yet to
			// supply one.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Set the track title in case service is not yet started
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// Check for auto-play track index
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// Without a running manager, the list is either loaded through the manager (expandable) or
		// built straight from the resource arrays.
		if (!Audio337437_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337437_track_types, R.array.Audio337437_track_files);
			if (playlistExpandable) {
				// The default max age passed to loadPlaylist is 24*60*60*1000 = 86,400,000 ms, one
				// day.
				needRefreshAction = true;

				// Load playlist; use a 0 max age while track info is shown or pending
				loadPlaylist(
					!showingTrackInfo && !trackInfoPending ? 24*60*60*1000L : 0L);
			} else {
				// Build a new Playlist instead of using the manager
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path is set in expandPlaylist, so both builders name the same list.
				expander.path = "Audio337437/playlist_351960_214224_337437";
				expander = expander.addTracks(this, R.array.Audio337437_track_files, R.array.Audio337437_track_titles, R.array.Audio337437_track_descriptions, R.array.Audio337437_track_types);
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				// Refresh view with playlist
				refreshAdapter();
			}
		} else {
			// With the manager already running, these flags are worked out only on first launch.
			// After a rotation they come from the bundle read above.
			if (savedInstanceState == null) {
				// First launch
				needRefreshAction =
					playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio337437_track_types,
							R.array.Audio337437_track_files);
			}

			// Check for refresh status
			if (Audio337437_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply default color from customizations
		applyColors(-1);
	}

	/** Apply the specified color to appropriate views */
	private void applyColors(int specifiedColor) {
		// Default color for controls using text
		if (specifiedColor == -1) {
			// Get theme and lookup control color
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When no toolbar theme resolves (id 0), playColor keeps its default 0xDFFFFFFF.
			if (themeId != 0) {
				playColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			// -1 is the "use theme" value, so opaque white, whose int value is 0xFFFFFFFF = -1,
			// cannot be passed as a color.
			playColor = specifiedColor;
		}
		inactiveColor = playColor;
		// Get theme and lookup control color
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// The inactive color is derived from playColor, so it must be computed after playColor
			// is set.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), playColor);
		}

		// Play button
		ImageView actionView = (ImageView) findViewById(R.id.play);
		if (actionView != null) {
			actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause
		actionView = (ImageView) findViewById(R.id.pause);
		if (actionView != null) {
			actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(playColor);
		}

		// Current time
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(playColor);
		}

		// Prev track button
		actionView = (ImageView) findViewById(R.id.prev);
		if (actionView != null) {
			actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}

		// Next track image
		actionView = (ImageView) findViewById(R.id.next);
		if (actionView != null) {
			actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle mode indicator image
		actionView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (actionView != null) {
			actionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat mode indicator image
		actionView = (ImageView) findViewById(R.id.indicator_repeat);
		if (actionView != null) {
			actionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Total time 
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(playColor);
		}
	}

	/** Apply a specified primary color and control color */
	@Override
	protected final void applyToolbarColors(int primary, int controls) {
		// Save primary control color (adjust background of music_controls bar)
		if (primary != -1) {
			// -1 leaves the bar background unchanged, for the same reason as in applyColors.
			primaryColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(primaryColor);
			}
		}

		// Apply control color to all relevant views
		applyColors(controls);
	}

    /** Name to use in analytics (lowercase base name) */
	private static String analyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
    @Override
    protected void onStart() {
        super.onStart();

		// Get player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
				AudioService.class);
			audioIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receiver for audio service messages
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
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
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// This runs before the bind completes. With no service yet, the bar is disabled and the
		// title shows no-track.
		updateSeekBar();
	}

	/** Restart - expand or reload the playlist depending on its status */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus listStatus = Audio337437_PlaylistManager.getStatus(this);

			// Only EXPANDED or SAVED act here. Any other status leaves the current list as it is.
			if (listStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (listStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000L); // 24h expiration
			}
		}
	}

	/** Resume */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/** Back button */
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/** Pause */
	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and current track are written on every pause, so refreshAdapter can
		// scroll back to them later.
		savePosition();
		
		retainingInstance = false;
	}

	/** Reload the content ad */
	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Stop - release service */
    @Override
    protected void onStop() {
        super.onStop();

		// The list is saved only when the manager reports it unsaved, so an expand that already
		// saved it is not written again.
		if (playlistExpandable && !Audio337437_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// End sync task
		if (syncTask != null) {
			// The sync task is cancelled before unbinding, because its loop reads the service and
			// cache references.
			syncTask.cancel(true);
			syncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Unbind from AudioService
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister broadcast receivers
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

		// Stop blinking the time indicator; it restarts when the service reconnects
		if (blinkHelper != null) {
			blinkHelper.stop();
		}

		// Release view references
		trackTitleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so a pending animation does not start when the
		// menu is rebuilt.
		stopRefreshAnimation();
    }

	/** Destroy the activity */
	@Override
	protected void onDestroy() {
		// Cancelling here keeps a late task result from touching dialogs after the activity is
		// gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		// Release background service reference
		audioService = null;

		super.onDestroy();
	}

	/** Handle onRetainNonConfigurationInstance - flag */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Save instance state */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match the ones onCreate reads back.
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is captured only while the info dialog is up. Otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	/** Restore instance state */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Interface for binding/unbinding to the audio service
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/** Handle activity/service connected */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Save service reference in local member
			audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
			serviceBound = true;

			// Ensure seekBar reflects availability
			updateSeekBar();

			// serviceBinding stays true after connecting. onStop clears it together with
			// serviceBound, and onStart binds only when both are false.
			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				// Start blinking the time indicator
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				// Check for existing playlist with something to show
				Playlist currentPlaylist = audioService.getPlaylist();

				// An empty or missing service list is replaced with this one. A non-empty list
				// that is not the same is left in place.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// If the playlist is a match, use the current one
					if (playlist.matches(currentPlaylist)) {
						// The service's instance is adopted so the activity and service share one
						// current index and playback state.
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Give the service this playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An auto-play index from the intent wins over refreshPending. Both are cleared so
				// neither fires again on a later connect.
				if (autoPlayTrack >= 0) {
					// E.g. from a notification
					boolean currentIsPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !currentIsPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					// If requested, start playing the first track
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update mode indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Handle activity/service disconnected */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Interface for binding/unbinding to the audio cache service
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/** Handle activity/service connected */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Save service reference in local member
			audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");

			audioCacheService.loadAndMerge("Audio337437_cache.dat");
		}

		/** Handle activity/service disconnected */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/** Blink time text */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility, so the time shows on alternate ticks while paused.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/** Update progress bar */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					// -1 means no position. Progress is still set to -1, which ProgressBar clamps
					// to its minimum, and the label shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The runnable reposts itself every 1000 ms only while playing. It stops
						// by itself on pause or stop, and updateSeekBar posts it again.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/** Refresh/re-expand the playlist to get any new tracks from the server */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio337437_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio337437/playlist_351960_214224_337437";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// As with savePlaylist, the list is placed in the manager's static slot before the service
		// is started.
		Audio337437_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337437_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337437_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337437_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337437_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337437_playlist.json");

		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not call
		// savePlaylist itself.
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/** Assign adapter to RecyclerView */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				listItemLayoutId));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last list position
		SharedPreferences pref = getPreferences(0); // MODE_PRIVATE
		if (pref != null) {
			int viewIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(viewIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Check for existing playlist which matches new playlist
				boolean currentIsPlaylist = false;
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.matches(currentPlaylist)) {
					currentIsPlaylist = true;
				}

				// Play selected track if stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !currentIsPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!refreshPending) {
				return;
			} else {
				// Check for existing playlist which matches new playlist
				boolean currentIsPlaylist = false;
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.matches(currentPlaylist)) {
					currentIsPlaylist = true;
				}

				// Play first track if stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !currentIsPlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/** Handle item click in the RecyclerView */
	@Override
	public final void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		
        playTrack(pos);

		analyticsEventName();
		getString(R.string.Audio337437_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337437");
	}

	/** Play from within adapter */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the item lookup so the list and the service agree on the
			// current track.
			playlist.setCurrentIndex(position);
		}

		// Get track from position
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)
			recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		// With no adapter item at that position, or no service, nothing is sent.
		if (item != null && audioService != null) {
			// Swap lists
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			// Send track index
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
			startService(intent);

			// A null title view makes updateSeekBar take the title from the service's now-playing
			// text.
			trackTitleView = null;
			
			// Bind to audio service if not already
			if (!serviceBound) {
				// When unbound, the play intent is also used to bind. onServiceConnected then
				// updates the seek bar, so this call returns early.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/** Get preferences for the audio activity */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/** Set the repeat mode on the playlist, player and save value in preferences */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save the setting
		SharedPreferences sp = getPrefs();
		if (sp != null) {
	         SharedPreferences.Editor editor = sp.edit();
	         if (editor != null) {
	        	 editor.putString("REPEAT_MODE", mode.name());
	        	 // commit writes synchronously, so the mode is stored before the toast below is
	        	 // shown.
	        	 editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/** Set the shuffle mode on the playlist, player and save value in preferences */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The local list is shuffled first. The check below uses its new order.
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// A second shuffle is skipped when the service's list already has the order just
				// produced, so the two lists stay in step.
				boolean startNormal = true;
				if (playlist != null) {
					startNormal = !p.hasSameOrder(playlist);
				}
				if (startNormal) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Save the setting
		SharedPreferences sp = getPrefs();
		if (sp != null) {
	         SharedPreferences.Editor editor = sp.edit();
	         if (editor != null) {
	        	 editor.putString("PLAYLIST_MODE", mode.name());
	        	 editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/** Get saved repeat mode */
	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			// valueOf never returns null. It throws on a stored name that is not a RepeatMode, so
			// the fallback below runs only when there are no preferences.
			result = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	/** Get saved shuffle mode */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			// Same rule as getRepeatMode: an unknown stored name throws, and the fallback runs
			// only without preferences.
			result = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Save last list position to restore when the app restarts
	 */
	private void savePosition() {
		if (layoutManager != null) {
			//	Index of currently visible item (or 0);
			int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 is returned when no row is fully visible, for example on an empty list, and is
			// saved as 0.
			if (viewIndex == -1) {
				viewIndex = 0;
			}
	
			//	Save activity preferences
			SharedPreferences pref = getPreferences(0); // MODE_PRIVATE
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					// Save the viewed item index
					editor.putInt("listIndex", viewIndex);
	
					if (playlist != null) {
						// Save playback state text
						editor.putString("playerState", playlist.playerState.name());
	
						// Save current track index
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * CreateOptionsMenu: read layout from XML
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the "Share" menu item only if set to visible
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The share item is pinned to the action bar whenever shareActionVisible is set.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share item
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set only while a refresh action is needed. Otherwise it stays null
		// and the animation calls fall back to the deferral flag.
		if (needRefreshAction) {
			// Get reference to refresh button item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Process 'startProgressWhenReady' flag (can't start earlier)
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Remove the item
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/** onPrepareOptionsMenu(): check the current shuffle and repeat modes */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				int menuId = getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
				int menuId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch(mode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Handlers for options menu item selection */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				// Repeat items are handled only with a playlist. Otherwise result stays false and
				// the base class receives the item.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				// result stays false here, so the shuffle item is also passed to the base handler.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Save the list position
				savePosition();

				// Re-expand the playlist
				expandPlaylist();

				// Analytics
				analyticsEventName();
				getString(R.string.Audio337437_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio337437");
				Analytics.trackEvent("Audio", "Refresh", null);
				result = true;
				break;
			case R.id.share:
			{
				// Build the text to share
				String s = "";
				// The no-track label is never shared. A web URL, when the current item has one, is
				// appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String t = audioService.getNowPlayingText();
					if (t != null && t.length() > 0 &&
						!t.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, t);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = describeItem(playlist.getCurrentItem());
				}
				// Falls back to a label for currentTrackIndex when nothing above produced text.
				if (s.length() == 0) {
					// Otherwise default text
					s = getString(R.string.listening_to,
						LabelFormatter.getLabel(this, currentTrackIndex));
				}
				
				// Open share dialog
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, s);
			    startActivity(sendIntent);

				result = true;
			}
				break;
			case R.id.stop:
				// Stop the player media service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}

		/* Send unhandled messages to base class handler */
		return result || super.onOptionsItemSelected(item);
	}

	/** Check if the current playlist is the one loaded in the audio service */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			if (playlist.matches(current)) {
				result = true;
			}
		}
		return result;
	}

	/** Prepare the context menu for the list item that was long-clicked */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu at all. An item without data still gets a header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that have a phone radio.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /* Handle context menu item selection */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The context menu item id carries the list position and the group id selects the action.
		// See onCreateItemContextMenu, which adds groups 1, 2, 3, 4 and 6.
		int index = item.getItemId();
		if (index != -1) {
			// Get position where item was long-clicked
			switch(item.getGroupId()) {
				case 1:
					// Set ringtone
					if (ringtoneAllowed) {
						// Write-settings access is checked first. The storage permission is
						// requested only after it is granted, either here or on return through
						// onActivityResult with code 50.
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);							
						}
					}
					break;
				case 2:
					// Set notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					// Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// Share audio item
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							// Get shared item
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								// Build the text to share
								String s = describeItem(shareItem);
								if (s.length() == 0) {
									// Default text
									s = getString(R.string.listening_to,
										LabelFormatter.getLabel(this, currentTrackIndex));
								}

								// Open share dialog
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									   Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Show track info dialog
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.type.isLiveStream();

							// Save current item
							pendingInfoItem = trackItem;

							// Display the progress dialog; onPrepareDialog starts the task
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download file and play it afterwards
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						// Live streams and items that are not downloadable are ignored. Nothing is
						// queued and no message is shown.
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							// Create intent for autoPlay after download
							int intentId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = downloadItem.title;
							Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this,
								AudioService.class);
							// Specify the track index and playlist
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}

							// Specify the playlist prefix to use
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio337437_PlaylistManager.getActionPrefix());

							// Specify the title for media controls
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
							}

							// Intent to load the playlist if needed
							Intent loadIntent =
								Audio337437_PlaylistManager.createLoadIntent(this,
									"Audio337437_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator. With
							// the same code, an equal intent would resolve to an existing
							// PendingIntent instead of a new one.
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pi = PendingIntent.getService(this, intentId, intent, 0);

							if (pi != null) {
								// When the cache service is bound, the download is queued on it
								// directly. Otherwise the service is started with the same source,
								// autoplay flag and play intent passed as extras.
								if (audioCacheService != null) {
									// Queue with autoPlay flag set
									audioCacheService.enqueueDownload(downloadItem.uri,
										false, true, pi);
								} else {
									// Start the cache service
									intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									// Source of data to download
									intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", downloadItem.uri);

									// Set AutoPlay flag to start playing when the download is complete
									intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);

									// Set autoplay intent to play the track
									intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pi);

									startService(intent);
								}

								analyticsEventName();
								getString(R.string.Audio337437_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio337437");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									   Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download file without playing
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// Queue without autoPlay
								audioCacheService.download(downloadItem.uri);
							} else {
								// Start the service without auto-play
								Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null) {
							audioCacheService.cancelDownload(downloadItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play this track
					playTrack(index);

					analyticsEventName();
					getString(R.string.Audio337437_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337437");
					break;
				case 16:
					// Pause if this is the current track
					boolean pauseAllowed = false;
					if (audioService != null && playlist != null) {
						Playlist current = audioService.getPlaylist();
						if (playlist.matches(current)) {
							if (playlist.isCurrentIndex(index)) {
								pauseAllowed = true;
							}
						}
					}
					if (pauseAllowed) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop if this is the current track
					boolean stopAllowed = false;
					if (audioService != null && playlist != null) {
						Playlist current = audioService.getPlaylist();
						if (playlist.matches(current)) {
							if (playlist.isCurrentIndex(index)) {
								stopAllowed = true;
							}
						}
					}
					if (stopAllowed) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Reset the saved position of the item
					if (audioService != null && playlist != null) {
						boolean positionReset = false;
						// The service is rewound only when this list is in the service and the
						// item is its current track. Otherwise only the cache position is reset,
						// and only if the cache service is bound.
						boolean currentAllowed = false;
						Playlist current = audioService.getPlaylist();
						if (playlist.matches(current)) {
							if (playlist.isCurrentIndex(index)) {
								currentAllowed = true;
							}
						}
						if (currentAllowed) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							positionReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							positionReset = true;
						}

						// The row is refreshed only when a position was actually reset, so an
						// unbound cache service leaves the list as it is.
						if (positionReset) {
							// Update list item
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete any cached data
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(deleteItem.uri);
							} else {
								// cache service is not running - run delete action
								Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
									deleteItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = false;
				break;
			}
			if (result) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/** Request or use permission to save a ringtone */
	private void requestRingtonePermission(int type, int index) {
		// The type (1 ringtone, 2 notification, 3 alarm) is also used as the permission request
		// code. onRequestPermissionsResult switches on the same three values, so the two must stay
		// in step.
		pendingRequestType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation; the permission is requested when the user accepts
				showAlert(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
								// default falls through into BUTTON_NEGATIVE, so any button other
								// than positive drops the pending request.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType is used as the request code, so the
									// result comes back as 1, 2 or 3, and applySound then reads
									// pendingTrackIndex.
									ActivityCompat.requestPermissions(Audio337437.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					applySound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applySound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applySound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Once the sound has been applied directly, the pending pair is cleared so a later
			// permission result cannot apply it a second time.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Show simple alert for device permissions */
	private void showAlert(String message, DialogInterface.OnClickListener listener,
						   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/** Handle results of permissions requests */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int grantResults[]) {
		// Only codes 1 to 3 come from this activity. Every other code goes to the base class, but
		// the pending pair below is still cleared.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// This runs for every result, granted or not, so each request is answered at most once.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/** Request permissions to write system settings */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		// Show an explanation; the system settings are opened when the user accepts
		showAlert(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Start the system settings activity for result
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
							// Request code 50 is matched in onActivityResult. That handler
							// re-enters requestRingtonePermission with the saved type and index
							// once the settings grant is present.
							startActivityForResult(intent, 50);
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/** Determine if the user has granted permission to write system settings */
	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 there is no runtime write-settings grant, so the check reports true and
		// only the storage permission is requested.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/** Populate track info dialog from external objects */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clear task and pending item
		infoTask = null;
		// Clearing these first means a later cancel of the progress dialog finds no task and does
		// nothing.
		pendingInfoItem = null;
		// Posted to the handler created with the activity, so dialog changes run on the UI thread
		// whichever thread the task reports from.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown, so both are never up together.
					removeDialog(3);
					// StreamMetadata.empty() is treated like null: only the item title is shown
					// and the stream section stays blank.
					boolean valid = (metadata != null && metadata != StreamMetadata.empty());
					if (valid) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline +
								metadata.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 shows the offline text; any other value shows
						// online.
						trackInfoShoutcast = (
							Audio337437.this.getString(
								(metadata.status != 0) ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
							newline +
							Audio337437.this.getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newline +
							Audio337437.this.getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners) + newline +
							Audio337437.this.getString(
								R.string.metadata_max_listeners,
								metadata.maxListeners) + newline +
							Audio337437.this.getString(
								R.string.metadata_bitrate,
								metadata.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set flag that will cause 'populate' method to fire
					showingTrackInfo = true;
					showDialog(2);

					if (isNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/** Whether the location differs from the last saved 7.html location */
	private boolean isNewTrackInfo(String fileUrl) {
		return (fileUrl != null && !fileUrl.equals(lastInfoHtml));
	}

	/** Create the track info and progress dialogs */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Get reference to the dialog layout
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				// trackInfoView is inflated again each time this dialog is created, and
				// onPrepareDialog reads the fields through it. Both the button and cancel handlers
				// clear showingTrackInfo, so a rotation does not reopen the dialog.
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
		case 3:
			{
				// Progress dialog while track info is obtained
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// A cancel after the task has finished finds infoTask null and leaves the
						// dialog handling to showTrackInfo.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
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

	/** Prepare dialog for display */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		if (id == 2) {
			// Populate the dialog fields
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) (trackInfoView.findViewById(R.id.title_text));
				if (tv != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						tv.setText(getString(R.string.track_has_no_title));
					} else {
						tv.setText(trackInfoTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) (trackInfoView.findViewById(R.id.artist_text));
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) (trackInfoView.findViewById(R.id.album_text));
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) (trackInfoView.findViewById(R.id.year_text));
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) (trackInfoView.findViewById(R.id.description_text));
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Set the previous scroll position
						final ScrollView scroll = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
						if (scroll != null) {
							// Posted so scrollTo runs after the dialog has laid out its text.
							// Scrolling before layout has no content height to scroll within.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}				
			}
		} else if (id == 3) {
			// Start task to get track info
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// For live streams, metadata is fetched only when the path differs from
				// lastInfoHtml. A repeat of that path shows the info at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingInfoItem = item;
						// Start background task
						MetadataFetchTask task = new MetadataFetchTask(new Audio337437MetadataTaskCallback(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// Show the info without stream metadata
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingInfoItem = item;
					final Audio337437MetadataListener listener = new Audio337437MetadataListener(this, item);

					// Read metadata from an asset file, or from the remote file
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try {
							String pathname = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset path, so folder
							// "audio" with path "a.mp3" opens "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								pathname = folder + "/" + pathname;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
						} catch (IOException e) {
							// openFd throws for a missing asset or one stored compressed. The task
							// is then dropped and the progress dialog replaced by the track info
							// without metadata.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio337437AssetErrorRunnable(this, item));
							}
						}
					} else {
						final RemoteFetchTask task = new RemoteFetchTask(listener);
						infoTask = task;

						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to describe, the progress dialog is removed with a toast. No info
				// dialog follows.
				if (handler != null) {
					handler.post(new Audio337437InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/** Get the result of an activity */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Write Settings permission ended
			if (canWriteSettings()) {
				// Both values are -1 when the request was dropped while the settings screen was
				// open. In that case returning from settings does nothing.
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Determine if a device has a phone radio */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so the ringtone option stays
		// available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Set a sound from the playlist section at position in list */
	private void applySound(final int index, final int type) {
	 	Playlist currentPlaylist = playlist;

		String toastText = null;

		// Get external storage state
		String state = Environment.getExternalStorageState();

		// All three sound types need mounted external storage. Otherwise only the toast is shown.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Get selected audio item
			AudioItem item = null;
			if (currentPlaylist != null) {
				// Get selected item
				if (currentPlaylist.isValidIndex(index)) {
					item = currentPlaylist.getItem(index);
				}

				if (item != null) {
					// Check for live stream
					if (item.type.isLiveStream()) {
						toastText = getString(R.string.unable_to_set_live_stream,
							getTypeName(type));
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
							currentPlaylist.folder);
						intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					} else {
						// Ringtones can't be set on a device without a phone radio
						toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
				} else {
					toastText = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				toastText = getString(R.string.error_no_playlist);
			}
		} else {
			// Cannot write to external storage
			toastText = getString(R.string.unable_to_set_no_external_storage,
				getTypeName(type));
		}
		// Check for errors
		if (toastText != null) {
			Toast.makeText(Audio337437.this, toastText,
				Toast.LENGTH_LONG).show();
		}
	}

	/** Get type name */
	private String getTypeName(int type) {
		String result;
		// Only the three RingtoneManager types are valid here. Any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/** Produce a descriptive name for an item */
	private String describeItem(AudioItem item) {
		String trackName = "";
		if (item != null) {
			boolean hasArtist = false;
			boolean hasAlbum = false;
			boolean hasYear = false;
			String title = item.title;
			// With title "Song", artist "A" and album "B", the result is "Song (A, B)". A web URL
			// is added after a space. With no title, the path alone is used, or "" when there is
			// no path.
			if (title != null && title.length() > 0) {
				// Get metadata
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// Build full title if any metadata exists
				if (hasArtist || hasAlbum || hasYear) {
					String fullTitle = title + " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
					title = fullTitle;
				}

				// Format the full name
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackName = title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, even when trackName is empty.
		return getString(R.string.listening_to, trackName);
	}

	/** Respond to button clicks */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Start current service
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					// A null playlist sends track index 0.
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getString(R.string.Audio337437_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337437");
				}
			} else if (id == R.id.pause) {
				// Pause service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop player
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Go to previous item (if playing this playlist)
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// Refresh list to show new play position
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Go to next item (if playing this playlist)
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Refresh list to show new play position
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Get current state and advance to the next state
				ShuffleMode mode = getShuffleMode();
				// Each tap toggles between SEQUENTIAL and SHUFFLE.
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					setShuffleMode(mode,
						getString(R.string.audio_shuffle_is_on));
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch(mode) {
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						setRepeatMode(mode,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/** Start the animation for the refresh button if it exists */
	private void startRefreshAnimation() {
		// Before the menu exists, the start is deferred through startProgressWhenReady, which
		// onCreateOptionsMenu reads.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Delay call until after menu is created, through onCreateOptionsMenu
			startProgressWhenReady = true;
		}
	}

	/** Stop the animation for the refresh button if it exists */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/** Update the seek bar for the current track (or disable if no track is playing) */
	private void updateSeekBar() {
		// The bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was released, no status is set, or
					// the status is the no-track label. This keeps an error message set by a
					// broadcast.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// Use current track title
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show current time
					int t = audioService.getPosition();
					if (t != -1) {
						seekBar.setProgress(t);
						setCurrentTime(TimeFormatter.format(t));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Show total time
					t = audioService.getDuration();
					if (t != -1) {
						setTotalTime(TimeFormatter.format(t));
					} else {
						setTotalTime("0:00");
					}

					// Schedule progress updates if playing
					if (audioService.isPlaying()) {
						// This starts the one-second progress loop only while playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Handle seek bar updates during playback
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar1,
							final int progress, boolean fromUser) {
						// Only drags by the user seek. The label follows the drag even if this
						// list is not in the service.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar1) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar1) {
					}
				});

				// Update button visibility
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable the seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Set the buttons to show play
				updatePlayPauseButtons(false);

				// Update time views
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				// Stop blinking the time indicator
				stopBlink();

				// The rows are redrawn so their indicators drop the playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Loads the playlist if not older than the given age */
	private void loadPlaylist(long maxPlaylistAgeMillis)  {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.LOAD",
			null, this, Audio337437_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
			"Audio337437_playlist.json");

		// Specify the maximum age for a stored playlist
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver registered
		// in onStart handles both, and PLAYLIST_NOT_LOADED triggers an expand.
		startService(intent);
	}

	/** Saves the playlist to a Json file */
	private void savePlaylist()  {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.SAVE",
			null, this, Audio337437_PlaylistManager.class);

		// Specify the filename
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
			"Audio337437_playlist.json");

		// The manager reads the list from this static slot, so it must be set before the service
		// starts.
		Audio337437_PlaylistManager.setCurrentPlaylist(playlist);
		
		// Start the service
		startService(intent);
	}

	/** Display the "play" or "pause" button based on isPlaying */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only while playing this same
		// list.
		boolean displayPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Update shuffle indicator for current state */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton actionView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (actionView != null) {
			switch (mode) {
				case SEQUENTIAL:
					actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					actionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					actionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/** Update repeat indicator for current state */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView actionView = (ImageView) findViewById(R.id.indicator_repeat);
		if (actionView != null) {
			switch (mode) {
				case OFF:
					actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					actionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
			        actionView.setColorFilter(primaryColor);
					actionView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					actionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/** Show a toast message, reusing a single Toast */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// A single Toast is reused, so quick repeated taps replace its text instead of queuing
			// new toasts.
			if (toast == null) {
				toast = Toast.makeText(Audio337437.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/** Set the total time label */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/** Set the current time label */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/** Update title label for the current track (or any status) */
	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it can be saved in the instance
		// state and restored on recreate.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Stop blinking the time */
	private void stopBlink() {
		// Visibility is restored after stopping, so a blink cannot leave the time hidden.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Whether the cache service has a local file with this name */
	private boolean cachedFileExists(String localFile) {
		// A null or empty name, or an unbound cache service, counts as no file.
		return audioCacheService != null && localFile != null && localFile.length() > 0
			&& new File(audioCacheService.getFilePath(localFile)).exists();
	}

	/** Hand a new playlist to the audio service, keeping the current track and state */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service only when the service holds no list, holds this
		// activity's list, or holds a list that matches the new one. If the service is playing
		// some other list, it returns early and the service keeps that list.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					// The service holds a different list from this activity, so it must not be
					// replaced. Returning here skips setPlaylist below as well.
					if (!current.matches(newPlaylist)) {
						return;
					}
					// Keep the service's own index only while it still points at the item the
					// service reports as current. Otherwise find that item in the new list, first
					// by item and then by path, so a reload that reorders or rebuilds items still
					// lands on the same track.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							// Nothing is playing, so no index is carried over, and newPlaylist
							// keeps whatever index it already had.
							index = -1;
						}
					}
					// An index of -1, or one past the end of the new list, is never applied.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports the same Playing, Paused or
				// Stopped state as the list it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected final String getActivityType() { return "Audio"; }

	@Override
	protected void onUserLeaveHint() {}

	/** Receiver for broadcast messages from the set-ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/** Handle broadcast message */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** The actual playlist broadcast receiver */
	@SuppressWarnings("synthetic-access")
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playingThis is computed before playlist is replaced. Afterwards isSameAs would
			// compare against the new list and give the wrong answer.
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service holds no playlist or this one
				boolean playingThis = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Get the modes before replacing the playlist
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// A null manager playlist leaves the list, the service and the UI unchanged.
				Playlist mgrPlaylist = Audio337437_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;

					// Maintain repeat/shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update playlist, current track index and current playback state
					syncServicePlaylist(playlist);

					refreshAdapter();

					// Update buttons for shuffle and repeat modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save updated metadata
					savePlaylist();

					// When the service held no list or this one, it now gets the merged list and
					// starts from position 0.
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The seek bar, title and buttons are refreshed after the swap, because the
					// service's list may have changed underneath them.
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking the time indicator
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// File was not found or was too old - expand it
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service holds no playlist or this one
				boolean playingThis = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Get the modes before replacing the playlist
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio337437_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;

					// Maintain repeat/shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update playlist, current track index and current playback state
					syncServicePlaylist(playlist);

					refreshAdapter();

					// Update buttons for shuffle and repeat modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops even when the manager returned no playlist, so it
				// never spins forever after an expand.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receiver for broadcast messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		/** Handle broadcast message */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Receiver for audio service messages */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    /** Handle broadcast message */
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle messages while the current playlist is in the service
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateName =
		    		intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
		    	intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

	    		// The STATE extra must be a PlaybackState name. Enum.valueOf throws on null or on
	    		// an unknown name.
	    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
	                case Preparing:
	    				if (audioService != null) {
	    					setTrackTitle(audioService.getNowPlayingText());
	    				}
	    				updatePlayPauseButtons(true);
	     				stopBlink();

	     				if (seekBar != null) {
	     					seekBar.setProgress(0);
	     				}
	     				setCurrentTime("0:00");
	                    break;
	                case Stopped:
	                	if (seekBar == null) {
	                		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                	}
	     				if (seekBar != null) {
	     					seekBar.setProgress(0);
	     				}
	                	setCurrentTime("0:00");

	    				// Show the play button
	    				updatePlayPauseButtons(false);
	     				stopBlink();

	     				// On stop the title is blanked unless it already shows the no-track text,
	     				// so that text is not overwritten with an empty string.
	     				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		     				setTrackTitle("");
	     				}
	                    break;
	                case Paused:
	    				// Show the play button
	    				updatePlayPauseButtons(false);

	                	if (blinkHelper != null) {
	                		blinkHelper.start();
	                	}
	                    break;
	                case Playing:
                		updateSeekBar();

	                	// Update buttons
	    				updatePlayPauseButtons(true);
	     				stopBlink();
	                    break;
	                default:
	                	break;
	            }

				// The list is refreshed after every state change so the row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
	    		// A missing SEEK_POSITION extra reads as 0 and moves the bar to the start.
	    		if (seekBar != null) {
		        	int position =
		        		intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
	    		}
	    	} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track label. When the service is stopped, any new text
				// is blanked unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
	    		setTrackTitle(text);
	    	} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
		        // Show the error message as the title
		        String errorMessage =
		        	intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

		        if (errorMessage != null) {
		            setTrackTitle(errorMessage);
		        }
			}
		}
	}

	/**
	 * AsyncTask that syncs the cache states of the playlist items with the
	 * cached files and the player state, and refreshes the list when any changed.
	 */
	final class SyncCacheTask extends AsyncTask<Object, String, Boolean> {
		/** Activity to be updated */
		Audio337437 activity;

		/** Run background task */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean listChanged = false;
			Playlist p = activity.playlist;
			if (p != null && activity.audioCacheService != null) {
				// Read the settings once for the whole sync
				boolean flag_stop_playing = CacheSettings.isCacheEnabled();
				boolean flag_start_downloads = CacheSettings.isAutoDownloadEnabled();

				// isPlayingThis is false when another list is in the service. The
				// PLAYING/STREAMING fix-up below then resets every such item to STOPPED, whatever
				// playingItem matches.
				if (activity.audioService != null) {
					// Whether the current playlist is in the service
					boolean isPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem playingItem;
					if (isPlayingThis) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					// Loop thru all items in the playlist, syncing the cache
					int itemCount = activity.playlist.size();
					// The loop checks isCancelled on each item, so onStop's cancel ends the pass
					// early.
					for (int position = 0; position < itemCount && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Unpin if the file no longer exists
									if (!(flag_stop_playing && activity.cachedFileExists(cacheItem.fileName))) {
										// A pinned item is unpinned when caching is off or its
										// local file is gone.
										activity.audioCacheService.setFlag(uri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// Set new status based on file existence
									if (flag_stop_playing && activity.cachedFileExists(cacheItem.fileName)) {
										// A DOWNLOADED item is pinned when its file exists and
										// caching is on. Otherwise it drops back to NONE.
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									listChanged = true;
								}

								// Start queued downloads
								CacheState state = cacheItem.state;
								// Queued downloads start only when auto-download is enabled. Live
								// streams and items that are not downloadable stay queued.
								if (flag_start_downloads &&
										state == CacheState.QUEUED) {
									// Skip if live stream
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheState.PLAYING ||
										state == CacheState.STREAMING) {
									// Fix state for items incorrectly marked as active
									if (!isPlayingThis || !isPlayingItem) {
										// Only the service's current item of this list may stay
										// PLAYING or STREAMING. Every other active-looking item is
										// set to STOPPED.
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										listChanged = true;
									}
								}
							}

							if (isPlayingThis) {
								// Make sure the actual current item has the right state
								if (isPlayingItem) {
									// The current item's state is rewritten on every pass while
									// playing or paused, so listChanged is true even if the state
									// was already right.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(uri,
												CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(uri,
												CacheState.PLAYING);
										}
										listChanged = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(uri,
											CacheState.PAUSED);
										listChanged = true;
									}
								}
							}
						}
					}
				} else {
					// Audio service not bound

					// Loop thru all items in the playlist, syncing the cache
					int itemCount = activity.playlist.size();
					// Without the audio service, only the pin and DOWNLOADED checks run. Queued
					// downloads and play states are left alone.
					for (int position = 0; position < itemCount && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Unpin if the file no longer exists
									if (!(flag_stop_playing && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// Set new status based on file existence
									if (flag_stop_playing && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(listChanged);
		}

		/** Handle onPostExecute - fired on UI thread when task is complete */
		@Override
		protected final void onPostExecute(Boolean listChanged) {
			// The list is redrawn only when the pass finished uncancelled and changed something.
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				// Refresh the view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
}
