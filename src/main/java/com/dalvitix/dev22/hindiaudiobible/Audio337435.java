/*
 * Runs the playlist screen. It gets a Playlist, shows it in a RecyclerView, and drives playback
 * through a bound AudioService, with cache state kept in a bound AudioCacheService. A simple
 * playlist is built straight from resource arrays in onCreate. An expandable one is requested from
 * Audio337435_PlaylistManager, which hands the result back through a static field and a local
 * broadcast. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them in the same pairing. Most handlers read the shared playlist,
 * audioService and cacheService fields, and each of these can be null until the matching callback
 * or broadcast has arrived.
 */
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio337435 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the toolbar background colour passed to applyToolbarColors, not the foreground colour
	 * used to tint the controls.
	 */
	private int controlsColor;
	/**
	 * Last text handed to setTrackTitle, even when the title view was missing; it is saved and
	 * restored, and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only in cacheConnection.onServiceConnected and cleared in onStop or on disconnect;
	 * onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * An AsyncTask reference that onStop cancels and clears.
	 */
	private CacheSyncTask cacheTask;

	private View trackInfoView;

	/**
	 * Together with the track* strings below, this holds what dialog 2 shows; all of them go into
	 * the saved state so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched for spinner dialog 3; if it is still set at save time,
	 * onCreate restores it and forces a playlist reload with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL for which isNewInfoUrl returns false, so no metadata fetch is started for it;
	 * it is saved under "LastBad7Html".
	 */
	volatile String lastInvalidUrl;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager; it chooses
	 * between the load/save/expand path and the direct build in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or service connection starts track 0; onCreate resets it
	 * to false.
	 */
	private boolean pendingPlaylistStart;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh spinner that was asked for before the menu existed; onCreateOptionsMenu
	 * starts it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener infoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 in this class; it is only passed to LabelFormatter when a share message would
	 * otherwise be empty.
	 */
	int selectedIndex = -1;
	/**
	 * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the list index
	 * it is for; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colours used until applyColors computes theme-based values.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Together these stop onStart from binding the audio service twice; serviceBound is set by the
	 * connection callback, and bindingInProgress is cleared only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	/**
	 * Gate which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; shareMenuAllowed controls the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Flipped on each blinkHelper tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the thread that constructs it, so the runnables posted from
	 * showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once refreshAdapter or the service connection has acted on it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Asks the shared static helper, with the key "none", whether its features apply to this
	 * screen.
	 */
	@Override
	protected final boolean isHelperEnabled() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio337435_activity_title);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched first, because onStart registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio337435_activity_title);

		// The controls are inflated from a stub; NO_ID keeps the inflated root's own id instead of
		// replacing it with the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields so updatePlayButtons can toggle them later; each null
		// check lets a layout leave a control out.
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

		final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed-size RecyclerView does not remeasure itself when the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch was running when the state was saved; it then
		// forces a zero maximum age for the playlist load below.
		boolean fetchTrackInfo = false;
		// The keys read here are the same ones onSaveInstanceState writes, so renaming one means
		// changing both places.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				fetchTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitle both stores the status text again and puts it in the
			// title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistStart = false;
		// If the playlist manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is started here.
		if (!Audio337435_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337435_track_types, R.array.Audio337435_track_files);
			if (playlistExpandable) {
				// The maximum age is 86400000 ms, that is 24 hours, and it becomes 0 when the
				// track-info dialog was open or a fetch was in flight.
				long playlistExpireTime = 86400000L;
				needRefreshAction = true;
				if (showingTrackInfo || fetchTrackInfo) {
					playlistExpireTime = 0;
				}

				loadPlaylist(playlistExpireTime);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays, taking
				// the stored shuffle and repeat modes and the class name as its id.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio337435/playlist_351960_214224_337435";
				final Playlist.PlaylistExpander withTracks = expander
					.addTracks(this,
						R.array.Audio337435_track_files,
						R.array.Audio337435_track_titles,
						R.array.Audio337435_track_descriptions,
						R.array.Audio337435_track_types);
				withTracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				// The service may not be bound yet; in that case any auto-play waits for
				// audioConnection.onServiceConnected.
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the flags, whereas a restored
			// start keeps the values read from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio337435_track_types, R.array.Audio337435_track_files);
				needRefreshAction = playlistExpandable;
			}

			// refreshItem is still null at this point, so this only sets startProgressWhenReady
			// for onCreateOptionsMenu.
			if (Audio337435_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			final Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				rotation = display.getRotation();
			}
		}

		// -1 asks applyColors to take the foreground colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Works out primaryColor for the main controls and secondaryColor for the inactive shuffle and
	 * repeat indicators, then tints every view that exists. -1 is the sentinel for using the
	 * toolbar theme, and it also equals 0xFFFFFFFF, so an explicit opaque white is handled as no
	 * colour. If the theme does not resolve, primaryColor keeps its earlier value, 0xDFFFFFFF at
	 * first.
	 */
	private void applyColors(int controlsColor) {
		if (controlsColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = controlsColor;
		}

		// The secondary colour starts equal to the primary, so the indicators match the other
		// controls when no toolbar theme resolves.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleButton and
		// updateRepeatButton switch them to primaryColor when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Sets the controls' background only when backgroundColor is not -1 and stores it in
	 * controlsColor; the foreground colours go through applyColors, where -1 again falls back to
	 * the theme.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int controlsColor) {
		if (backgroundColor != -1) {
			this.controlsColor = backgroundColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.controlsColor);
			}
		}

		applyColors(controlsColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start, so a changed preference takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			// Marked before binding, so a second onStart before the connection callback does not
			// bind again.
			bindingInProgress = true;

			// BIND_AUTO_CREATE creates the service if it is not running; the START action and a
			// player type of 0 go with the bind intent.
			Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// clears it, so registrations stay paired one to one with stops. Local broadcasts reach
		// only this process.
		if (audioServiceReceiver == null) {
			final IntentFilter serviceFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// At the first start audioService is still null, so the controls show the idle state; on
		// later starts the reference kept from the last binding is used.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here: an EXPANDED status runs the expansion
		// again, SAVED reloads with the 24-hour age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio337435_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long playlistExpireTime = 86400000L;
				loadPlaylist(playlistExpireTime);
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

		// Stores the scroll position, player state and current track before the screen may be
		// stopped or killed.
		saveListState();
		retaining = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expansion started by this class asks the manager to save afterwards, so no separate
		// save is started while one is saving or expanding.
		if (playlistExpandable && !Audio337435_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Once cacheService is null, context-menu actions fall back to sending intents to
		// AudioCacheService.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Only the binding is dropped; the audioService field keeps its reference until onDestroy.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes setTrackTitle and updatePlaybackUi look the views up again, and a
		// null trackTitleView also lets updatePlaybackUi overwrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch, so its result is not handled by a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// The blink timer is stopped before super.onDestroy so it no longer touches
		// currentTimeView.
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retaining is true from here until the next onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when set; finding it again on restore is what sets fetchTrackInfo in
		// onCreate.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing; otherwise no key is written,
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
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
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
	 * expander carrying the path, load policy, modes and id is handed over first through the
	 * static setter, and the EXPAND intent then names the arrays and the file name and asks for a
	 * save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio337435_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio337435/playlist_351960_214224_337435";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio337435_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio337435_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio337435_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio337435_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio337435_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337435_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, with this activity as its click and context-menu
	 * listener, and later only swaps its playlist. It then scrolls to the saved row and, once the
	 * service is known, carries out a pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337435));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences uses a file private to this activity, which is separate from the file
		// getPrefs uses for the modes; "listIndex" defaults to row 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// With no service yet, nothing is consumed here and onServiceConnected takes over.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always plays, while a paused one
				// plays only when it holds another list; paused on this same list leaves it alone,
				// yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (pendingPlaylistStart) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrack(0);
				}
			} else {
				// With no request pending, this returns before pendingPlaylistStart is touched.
				return;
			}

			pendingPlaylistStart = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio337435_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337435");
	}

	/**
	 * Makes position current in the local playlist and, when the adapter has an item there and the
	 * service is known, gives the service this playlist and sends a play intent with the track
	 * index. startService is used so the service keeps running past the binding. If the binding
	 * has gone, it binds again and the UI refreshes on connect; otherwise it refreshes at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view lets updatePlaybackUi put in the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist, the indicator and the stored
	 * preference, then shows message if it is not empty; menu selections pass null, so no toast
	 * appears for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatButton(mode);

		// Update saved repeat mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode called right after sees the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it when the mode is SHUFFLE, then sets it
	 * on the service's list as well. The service's list is shuffled separately only when it does
	 * not match the local one, so a shared list is not shuffled twice; with no local playlist it
	 * is always shuffled. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.matches((Object) playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleButton(mode);

		// Update saved shuffle mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored enum name, defaulting to OFF. Enum.valueOf never returns null, so the
	 * fallback branch below runs only when getPrefs returns null, and an unknown stored name
	 * throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// Restore saved repeat mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Restore saved shuffle mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Records the first fully visible row in the activity's private preferences so refreshAdapter
	 * can scroll back to it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
			// list, and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Inflates the menu, then shows or removes the share item and the refresh item according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Both checks pin the share item to the action bar; from API 14 on, its icon is
				// also replaced.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so startRefreshAnimation can put a progress view in it, and a start
		// requested before the menu existed is carried out here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes; any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle/repeat menu items
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}

				MenuItem subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case OFF:
					default: {
						break;
					}
				}

				MenuItem subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu actions. A case that leaves handled false also reaches the base implementation.
	 * The shuffle cases never set it, and the repeat cases set it only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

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
			// Always shows the "no current track" toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
            case R.id.share: {
                // Share the current track
                String message = "";
                // A message from the service takes its now-playing text, unless that is the
                // no_track placeholder, plus the item URI for remote items. For example, text T
                // with remote URI U gives the listening_to string for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
	                    message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                // The last fallback formats the label for selectedIndex into listening_to.
                if (message.length() == 0) {
                    final String title = LabelFormatter.getLabel(this, selectedIndex);
                    message = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, because the expanded playlist is shown through
                // refreshAdapter, which scrolls to the saved row.
                saveListState();
                expandPlaylist();

	            getEventName();
	            getString(R.string.Audio337435_activity_title);
	            Analytics.trackEvent("Audio", "Refresh", "Audio337435");
	            Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known, a local playlist exists and it matches the service's
     * list; seek, previous/next and all service broadcasts depend on this.
     */
    private boolean isPlayingPlaylist() {
	    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Each entry carries its action in the group id and the list index in the item id, which is
	 * how onContextItemSelected gets both back. Group 6 gives info, 1 ringtone (phones only), 2
	 * notification, 3 alarm and 4 share, each depending on its flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
	{
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listIndex,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, listIndex,
						0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, listIndex,
						0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, listIndex,
						0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, listIndex,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the list index from the item id and the action from the group id. Groups that are
	 * handled return true, and unknown groups or an invalid index go to the base implementation.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int listIndex = item.getItemId();
		Intent intent;
		AudioItem mi = null;
		if (listIndex != ListView.INVALID_POSITION) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// The sound groups first need write-settings permission, then storage permission,
				// then setAudioAs; the group number becomes the pending permission type.
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(2, listIndex);
						} else {
							checkSettingsPermission(2, listIndex);
						}
					}
					break;
				}
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(1, listIndex);
						} else {
							checkSettingsPermission(1, listIndex);
						}
					}
					break;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(3, listIndex);
						} else {
							checkSettingsPermission(3, listIndex);
						}
					}
					break;
				}
				// Shares a description of the chosen row, not of the playing track, and toasts
				// when the playlist or the item is missing.
				case 4: {
					if (shareAllowed) {
                        intent = null;
                        String message;
                        if (playlist != null) {
	                        final AudioItem chosenItem = playlist.getItem(listIndex);
	                        if (chosenItem != null) {
                                message = describeItem(chosenItem);
		                        if (message.length() == 0) {
			                        final String title = LabelFormatter.getLabel(this, selectedIndex);
			                        message = getString(R.string.listening_to, title);
		                        }

		                        intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
                        } else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}
				// Records the item and shows spinner dialog 3; onPrepareDialog then starts the
				// fetch that fills dialog 2.
				case 6: {
					if (playlist != null) {
						mi = playlist.getItem(listIndex);
						if (mi != null) {
							mi.type.isLiveStream();
							trackInfoItem = mi;
							showDialog(3);
						}
					}

					return true;
				}
				// Queues a download of a downloadable non-stream item and attaches a PendingIntent
				// that plays it afterwards.
				case 11: {
					if (playlist != null) {
						mi = playlist.getItem(listIndex);
						if (mi != null && mi.isDownloadable() && !mi.type.isLiveStream()) {
							// Request code for the playback PendingIntent
							final int requestCode = IdGenerator.next();

							// The PLAY intent carries the track index, player type, playlist id,
							// manager action prefix and, when present, the title, so it can start
							// playback by itself.
							final Playlist playlist_ = playlist;
							final String title = mi.title;

							// Build the playback intent
							intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", listIndex);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
							if (playlist_ != null) {
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist_.id);
							}

							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
									Audio337435_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
							}

							// Build the playlist load intent for use by the audio service
							final Intent loadIntent = Audio337435_PlaylistManager.createLoadIntent(this, "Audio337435_playlist.json");
							// Adds a PendingIntent for the playlist load, so the playlist file can
							// be loaded from it.
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// Add the playback intent to the intent for the cache service
							final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							// Each PendingIntent gets a fresh request code from IdGenerator,
							// because PendingIntents that differ only in extras would otherwise be
							// treated as the same one.
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true carries the same PendingIntent.
								if (cacheService != null) {
									cacheService.enqueueDownload(mi.uri, false, true, autoPlayIntent);
								} else {
									intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", mi.uri);
									intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
									intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

	                            getEventName();
	                            getString(R.string.Audio337435_activity_title);
	                            Analytics.trackEvent("Audio", "Play", "Audio337435");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				// Downloads without auto-play, by direct call when bound and by intent otherwise.
				case 12: {
					if (playlist != null) {
						final AudioItem mi_ = playlist.getItem(listIndex);
						if (mi_ != null && mi_.isDownloadable() && !mi_.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(mi_.uri);
							} else {
								intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", mi_.uri);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancels only through a bound cache service; when unbound it does nothing.
				case 13: {
					if (playlist != null && cacheService != null) {
						final AudioItem mi_ = playlist.getItem(listIndex);
						if (mi_ != null) {
							cacheService.cancelDownload(mi_.uri);
						}
					}
					break;
				}
	            case 14: {
		            playTrack(listIndex);
		            getEventName();
		            getString(R.string.Audio337435_activity_title);
		            Analytics.trackEvent("Audio", "Play", "Audio337435");
		            break;
	            }
	            case 15: {
		            playTrack(listIndex);
		            getEventName();
		            getString(R.string.Audio337435_activity_title);
		            Analytics.trackEvent("Audio", "Play", "Audio337435");
		            break;
	            }
	            // Pause and stop below act only when this row is the current track of the playlist
	            // the service is playing.
	            case 16: {
		            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
			            audioService.startPosition = 0;
			            audioService.setAutoPlay(false);
			            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(intent);
		            }
		            break;
	            }
	            case 17: {
		            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
			            audioService.startPosition = 0;
			            audioService.setAutoPlay(false);
			            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(intent);
		            }
		            break;
	            }
	            // Resets progress to the start: for the playing row it also seeks the service to
	            // 0, for any other row only the cached progress is cleared. Rows are redrawn only
	            // when something changed, which needs a playlist and a service.
	            case 18: {
		            boolean modified = false;
		            if (audioService != null && playlist != null) {
			            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
				            audioService.startPosition = 0;
				            audioService.setAutoPlay(false);
				            audioService.seekTo(0);
				            if (cacheService != null) {
					            cacheService.setProgress(playlist.getUri(listIndex), 0);
				            }
				            modified = true;
			            } else if (cacheService != null) {
				            cacheService.setProgress(playlist.getUri(listIndex), 0);
				            modified = true;
			            }

			            if (modified) {
				            RecyclerView.Adapter adapter = recyclerView.getAdapter();
				            if (adapter != null) {
					            adapter.notifyDataSetChanged();
				            }
			            }
		            }

		            break;
	            }
	            // Deletes the cached file, through the bound service or a DELETE intent.
	            case 19: {
		            if (playlist != null) {
			            mi = playlist.getItem(listIndex);
			            if (mi != null) {
				            if (cacheService != null) {
								cacheService.deleteCachedFile(mi.uri);
							} else {
					            Intent deleteFileService = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
								deleteFileService.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", mi.uri);
								startService(deleteFileService);
				            }
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request so the dialog callbacks, onRequestPermissionsResult and onActivityResult
	 * can resume it. If storage permission is already granted, it applies the sound at once and
	 * clears the pending state. Otherwise it explains first when the platform asks for a
	 * rationale, or requests directly; requestCode is the sound type, 1 to 3, and the result
	 * handler switches on it.
	 */
	private void checkStoragePermission(int requestCode, int track) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingPermissionType is used as the request code, so
										// onRequestPermissionsResult can pick the sound type.
										ActivityCompat.requestPermissions(Audio337435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									case DialogInterface.BUTTON_NEUTRAL:
									default: {
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAudioAs(track, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart through the which argument; cancelling
	 * by back or outside touch goes to onCancelListener.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		adb.create().show();
	}

	/**
	 * Codes 1 to 3 are the sound types from checkStoragePermission, and the stored track is
	 * applied only when the first result is a grant; other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending state is cleared whatever the outcome, so a later result can never reuse an old
		// track.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Stores the request, then a positive answer opens the system write-settings screen for this
	 * package with request code 50; onActivityResult picks the request up again on return.
	 */
	private void checkSettingsPermission(int requestCode, int track) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						case DialogInterface.BUTTON_NEUTRAL:
						default: {
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * Before API 23, Settings.System.canWrite does not exist and the permission is treated as
	 * held.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * Receives the outcome of an info fetch for item, clears the fetch state, and posts the UI
	 * work to the handler. For non-empty metadata the title becomes the item title, a blank line,
	 * then the song title; for example, item T and song S give "T", two line separators, "S".
	 * Artist, album and year are always blanked here, so those dialog rows stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the spinner dialog 3 so the info dialog 2 replaces it.
					removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					if (metadata != null && metadata != StreamMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// A non-zero metadata status chooses the "online" string, followed by
						// listener counts, peak, maximum and bitrate, one per line.
						trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends only on whether the URL differs from
					// lastInvalidUrl.
					if (isNewInfoUrl(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null URL and for the URL stored in lastInvalidUrl.
	 */
	private boolean isNewInfoUrl(String url) {
		return (url != null ? !url.equals(lastInvalidUrl) : false);
	}

	/**
	 * Builds the managed dialogs: 2 shows track info in an inflated view that is kept in
	 * trackInfoView, and 3 is an indeterminate spinner. A managed dialog is created once and then
	 * reused until removeDialog is called, which is why dialog 3 is removed after each use.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Both closing paths clear showingTrackInfo, so the dialog is not reopened
					// after recreation.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			dialog = adb.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner aborts the fetch and removes the dialog, so the next
					// showDialog(3) creates a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			break;
		}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For dialog 2, fills each section and hides its heading, rule and text when the value is
	 * empty. For dialog 3, starts the fetch that fits the recorded item, each time the dialog is
	 * prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View heading;
				View line;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the content height is
						// known; it is restored only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// For live streams, metadata is fetched unless the URL is stored in
				// lastInvalidUrl, in which case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewInfoUrl(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio337435MetadataTaskCallback(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;

					final Audio337435MetadataListener listener = new Audio337435MetadataListener(this, item);

					// Asset paths get the playlist folder in front; for example, folder F and URI
					// a gives "F/a", while a null or empty folder leaves the URI unchanged.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and an
							// error runnable is posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio337435AssetErrorRunnable(this, item));
							}
						}
					} else {
						RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item was recorded, for example after an unexpected restore, so the spinner is
				// removed with a toast instead of being left open.
				if (handler != null) {
					handler.post(new Audio337435InfoErrorRunnable(this));
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Request 50 returns from the write-settings screen; if writing is now allowed and a request
	 * is pending, it moves on to the storage check, and otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
	 * non-stream item and, for ringtones, a phone, and shows a different toast for each failure.
	 * On success it sends the item, its folder and the sound type to SetRingtoneService, whose
	 * result comes back as a local broadcast to SetRingtoneReceiver.
	 */
	private void setAudioAs(int track, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isPhoneDevice() || which != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio337435.this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", which);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(which)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int typeId) {
		switch (typeId) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + typeId);
		}
	}

	/**
	 * Builds "title (album, artist, year)" using only the parts that are not empty, with the URI
	 * added for remote items, and wraps the result in listening_to. For example, title T, album A,
	 * no artist and year Y give "T (A, Y)". An empty title falls back to the URI, and if both are
	 * empty an empty string is formatted.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				if (trackAlbum != null && trackAlbum.length() > 0) {
					hasAlbum = true;
				}

				if (trackArtist != null && trackArtist.length() > 0) {
					hasArtist = true;
				}

				if (trackYear != null && trackYear.length() > 0) {
					hasYear = true;
				}

				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasArtist) {
							trackTitle += ", " + trackArtist;
						}

						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasArtist) {
						trackTitle += trackArtist;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}

					trackTitle += ")";
				}

				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				message = trackTitle;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play resumes from the playlist's current index, or from track 0 when there is no
			// playlist, after handing the playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}

					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", track);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio337435_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337435");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, it moves tracks itself; otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio337435.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio337435.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE according to the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles the stored mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * When the menu does not exist yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		// Clearing the flag also cancels a start that was still waiting for the menu.
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again, then either mirrors the service's track, position and duration
	 * or, when the service is not playing this playlist, shows the idle state. Returning to the
	 * idle state also stops blinking and redraws the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten when the view was reset, when no status is stored,
					// or when the title still shows the no_track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					// A position or duration of -1 means unknown and is shown as "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which posts itself again every 1000 ms
						// for as long as the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service, and only while this playlist is still playing;
				// the time text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, with maxAgeMillis as the age limit; the
	 * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.action.LOAD",
				null, this, Audio337435_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337435_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the static setter before the SAVE intent starts, so the
	 * manager saves this object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.action.SAVE",
				null, this, Audio337435_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337435_playlist.json");
		Audio337435_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button shows only while the service is playing this playlist, and the play button
	 * shows in every other case.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlayingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and changes only the tint to primaryColor; the other modes
	 * reset the icon and use the inactive tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS sets a theme colour filter that the
	 * next line replaces with primaryColor.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast is kept and its text replaced, so quick taps update the message on screen instead
	 * of queueing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is updated before the view check, so the text is saved even when the layout has
	 * no title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stops the blink timer and leaves the time visible; it does nothing until currentTimeView has
	 * been looked up.
	 */
	private void startBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Applies the playlist to the service, keeping the current track and player state in step.
	private void syncServicePlaylist(Playlist newList) {
		// Without a service or a new list nothing happens, and a service with no list simply gets
		// newList.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// The current-track index is carried over only when the service holds another list
				// object, because the same object already points at the right track.
				if (!serviceList.matches((Object) playlist)) {
					// If the service's list matches neither the current nor the new playlist, the
					// method returns without replacing it.
					if (!serviceList.matches(newList)) {
						return;
					}

					int currentTrack = serviceList.getCurrentIndex();
					// The service's index is kept only when the item at it is the service's
					// current item; otherwise the current item is searched for in newList, first
					// as an item and then by URI. For example, index 4 pointing at another item
					// leads to newList.indexOf, and if that gives -1, to indexOfUri.
					if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newList.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newList.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}

				// The new list takes over the service's playback state, so the list and the
				// service agree on it.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; start and stop are
	 * called on it from the service and playlist callbacks.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		/**
		 * Blinks the current time view.
		 */
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles the audio service binding: stores the service taken from the binder, refreshes the
	 * UI and settles which Playlist object both sides use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// Blink the time while our playlist is paused
			if (audioService != null && isPlayingPlaylist()) {
				// A paused playlist of our own makes the time blink.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList !=null && serviceList.size() != 0) {
					// If the service already has a matching non-empty list, the activity adopts
					// that object, so both work on the same current index and state, and the
					// adapter shows it.
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service with no list or an empty list receives the activity's playlist
					// instead.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					boolean isSameList = playlist.matches(audioService.getPlaylist());
					// Same auto-play rule as refreshAdapter; a pending playlist start, by
					// contrast, plays track 0 here without checking the service state.
					if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlaylistStart = false;
				} else if (pendingPlaylistStart) {
					playTrack(0);
					pendingPlaylistStart = false;
				}
			}

			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; bindingInProgress stays true, so onStart will not bind
			// again before onStop.
			serviceBound = false;
		}
	};

	/**
	 * Cache binding; the order matters, because the shared cache file is switched to first and
	 * this screen's own cache file is then merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio337435_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService is not cleared here, only in onStop.
			cacheBound = false;
			infoLoader = null;
		}
	};

	/**
	 * Moves the seek bar and the time text to the service position, then posts itself again after
	 * 1000 ms while playing; once playback stops the loop ends. A position of -1 is passed on to
	 * setProgress, which ProgressBar clamps to 0.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the playback state,
	 * in the background. The activity field must be set before execute, because doInBackground
	 * reads the activity's fields from the worker thread. A record marked cached whose file is
	 * missing, or any file while caching is disabled, loses its cached flag. A DOWNLOADED record
	 * gets the flag back if its file exists, or is reset to NONE otherwise. The result is a
	 * Boolean saying whether any row changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio337435 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean listChanged = false;
			if (activity.playlist == null || activity.cacheService == null) {
				// Without a playlist or a bound cache service there is nothing to check, and false
				// is returned.
				return new Boolean(listChanged);
			}

			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				final boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another list, an empty item is used as the current item
				// for the comparisons below.
				final AudioItem currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
				final int length = activity.playlist.size();
				// The loop checks isCancelled on every step, so cancelling from onStop ends it
				// early.
				for (int i = 0; i < length && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						final String key = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentItem);

						// First try to synchronize the status
						if (activity.cacheService.isReady(key)) {
							final CacheItem existingItem = activity.cacheService.getItem(key);
							boolean checked = existingItem.cached;
							if (checked) {
								boolean retval = false;
								if (cacheEnabled) {
									retval = (activity.cacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(existingItem.fileName)).exists()));
								}

								if (!retval) {
									activity.cacheService.setFlag(key, false);
									listChanged = true;
								}
							} else {
								final CacheItem.CacheState status = existingItem.state;
								if (status == CacheItem.CacheState.DOWNLOADED) {
									boolean retval = false;
									if (cacheEnabled) {
										retval = (activity.cacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(existingItem.fileName)).exists()));
									}

									if (retval) {
										activity.cacheService.setFlag(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									listChanged = true;
								}
							}

							final CacheItem.CacheState status = existingItem.state;
							// With auto-download on, queued downloadable non-stream items are
							// started; PLAYING or STREAMING records that are not the current item
							// of our playing list are set to STOPPED.
							if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
								// Start the download of a queued item
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!isPlayingPlaylist || !isCurrentItem) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
						}

						// Now sync the playing information
						if (isPlayingPlaylist && isCurrentItem) {
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							boolean modified = true;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
							} else {
								modified = false;
							}

							listChanged = (listChanged ? true : modified);
						}
					}
				}
			} else {
				// Without a service, only the cached-file checks run, and no playback status is
				// touched.
				int listlen = activity.playlist.size();
				for (int index = 0; index < listlen && !isCancelled(); index++) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						final String key = item.uri;
						if (activity.cacheService.isReady(key)) {
							final Boolean changed;
							final CacheItem existingItem = activity.cacheService.getItem(key);
							if (existingItem.cached) {
								boolean retval = false;
								if (cacheEnabled) {
									retval = (activity.cacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(existingItem.fileName)).exists()));
								}

								if (!retval) {
									activity.cacheService.setFlag(key, false);
									changed = true;
								} else {
									changed = false;
								}
							} else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean retval = false;
								if (cacheEnabled) {
									retval = (activity.cacheService != null && existingItem.fileName != null && existingItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(existingItem.fileName)).exists()));
								}

								if (retval) {
									activity.cacheService.setFlag(key, true);
								} else {
									activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}

								changed = true;
							} else {
								changed = false;
							}

							listChanged = (listChanged ? true : changed);
						}
					}
				}
			}

			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The adapter is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object listChangedRetval) {
			boolean listChanged = (Boolean)listChangedRetval;
			if (!isCancelled()) {
				if (listChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the field,
	 * keeps the stored modes, is synced into the service and is shown. A failed load falls back to
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when the service has no list or
				// its list matches the old playlist.
				boolean isPlayingPlaylist = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio337435_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// A loaded playlist is saved again; the expanded branch below skips this step,
					// because the expansion intent asked the manager to save.
					savePlaylist();

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// Blink the time while our playlist is paused
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio337435_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				final String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Enum.valueOf throws on a status name it does not know; only ERROR_EXPANDING
					// stops the spinner.
					status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							// Do nothing.
							break;
						}
					}
				}
			}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's state, position, text and error broadcasts to the controls, but only
	 * while the service is playing this playlist; all others are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf, so a missing or unknown name throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);
						startBlinking();
						// On stop, the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button already shows, so the user can stop a
						// slow start.
						updatePlayButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayButtons(true);
						startBlinking();
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					default: {
						// Do nothing.
						break;
					}
				}

				// Rows are redrawn after every state change, so the adapter can show the current
				// state of each row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder, and new text that arrives while the service is
				// stopped blanks the title unless the placeholder is already showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				// Errors are shown in the title line instead of a toast.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
