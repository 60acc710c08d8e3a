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

import java.io.File;
import java.io.IOException;

public class Audio41221 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed-dialog API: showDialog and removeDialog take them, onCreateDialog builds
	 * each dialog once, and onPrepareDialog refreshes it before every showing. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts the background info fetch, and the fetch result
	 * later replaces it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// activity for result arguments
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41221_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background colour of the inflated control bar, taken from the primary colour passed to
	 * applyToolbarColors; stays 0 until a primary colour other than -1 arrives.
	 */
	private int controlColor;

	/**
	 * Wires the controls, restores saved UI state, then obtains the playlist by one of three
	 * routes: load or expand it through the playlist manager service, build it synchronously from
	 * resource arrays, or, when the manager is already busy, wait for that manager's broadcast.
	 * Receivers are only registered in onStart, which the framework calls after onCreate, so
	 * manager results are handled after this method returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register our broadcastManager for local broadcasts from other App components
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set up action bar
		setActivityTitle(R.string.Audio41221_activity_title);

		// The controls live in a ViewStub; setting the inflated id to -1 keeps the id from the
		// layout itself, which applyToolbarColors relies on when it finds the bar by
		// R.id.music_controls and casts it to LinearLayout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1); // use ID from layout file
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}
		// Play and pause are cached in fields because setPlayVisible toggles their visibility on
		// every state change; the null checks let an already found button be reused. Each control
		// that exists routes its click to onClick, which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// set up RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes cannot change the RecyclerView's own size, so it can skip measuring
		// itself again when rows are updated.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when the track info dialog was open, or its fetch still pending, before recreation;
		// either case makes the playlist load below pass a max age of 0 instead of one day.
		boolean wasShowingInfo = false;
		// Keys here mirror those written in onSaveInstanceState; a missing key yields null, false
		// or 0, the same as a fresh start.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingInfo = showingTrackInfo;
			lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back into the control bar at once instead of waiting for the
			// service to reconnect.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we started the activity from the AutoPlay or Notification intent.
		Intent fromIntent = getIntent();
		// AutoPlayTrack is a track index to start once both the playlist and the bound service are
		// ready; -1 means none. refreshPlaylistView and onServiceConnected each check it and reset
		// it after use.
		if (fromIntent != null) {
			autoPlayTrack = fromIntent.getIntExtra("AutoPlayTrack", -1);
			fromIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// A new load or build only starts when the manager is neither loading nor expanding;
		// otherwise its pending broadcast delivers the playlist.
		if (!Audio41221_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41221_track_types, R.array.Audio41221_track_files);

			// Expandable playlists come from the saved JSON file through the manager service and
			// keep the refresh action. Worked case: a plain launch has neither info flag set, so
			// maxAgeMillis is 86400000 (24 × 60 × 60 × 1000, one day); a recreation with the info
			// dialog open passes 0.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = !showingTrackInfo && !wasShowingInfo ? 86400000L : 0L;
				loadPlaylistFile(maxAgeMillis);
			} else {
				// Non-expandable playlists are built at once from the four parallel resource
				// arrays, take their shuffle and repeat modes from the stored preferences, and use
				// this class name as their id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio41221/playlist_351960_214224_41221";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio41221_track_files, R.array.Audio41221_track_titles, R.array.Audio41221_track_descriptions, R.array.Audio41221_track_types);
				tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();

				mPlaylist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start while the manager is busy still needs the expandable flag and the
			// refresh action; after recreation both came from the saved bundle. If the manager is
			// expanding, the progress spinner is requested now and appears once the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41221_track_types, R.array.Audio41221_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio41221_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Ensure music is controlled by other apps while we are not playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner into the content ad container; refreshAds repeats the same call.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Maintain our own current rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the rotation at creation; with no display, displayRotation stays -1.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no toolbar colour was given, so the foreground colour of the toolbar theme is
		// used.
		applyThemeColors(-1);
	}

	/**
	 * Tints for the controls: activeColor for play, pause, skip buttons, labels and a mode
	 * indicator that is on, inactiveColor for an indicator that is off. Both keep these initial
	 * values until applyThemeColors finds the toolbar theme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Apply local color theme
	// Either use the provided color or the toolbar_theme color
	private void applyThemeColors(int toolbarColor) {
		// With no explicit colour the toolbar theme's foreground colour is used; if the theme
		// attribute does not resolve (id 0), activeColor keeps whatever value it already had.
		if (toolbarColor == -1) { // not set
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
		} else {
			activeColor = toolbarColor;
		}

		// pick inactive color based off the active color
		inactiveColor = activeColor;
		// The inactive tint is derived from the active one through the toolbar theme and stays
		// equal to the active colour when that theme does not resolve, so both indicators then
		// look enabled.
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		// audio controls
		ImageView playView = (ImageView)findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and replaces its colour with the tint; every view is
		// looked up again and a missing one is skipped.
		if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView labelView = (TextView)findViewById(R.id.track_title);
		if (labelView != null) labelView.setTextColor(activeColor);
		labelView = (TextView)findViewById(R.id.time_current);
		if (labelView != null) labelView.setTextColor(activeColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon switch them to activeColor for the modes that are on.
		if (indicatorView != null) indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		labelView = (TextView)findViewById(R.id.time_total);
		if (labelView != null) labelView.setTextColor(activeColor);
	}

	/**
	 * Receives the colours chosen for the toolbar; a primaryColor of -1 leaves the control bar
	 * background untouched, and toolbarColor goes on to applyThemeColors, where -1 again means use
	 * the theme.
	 */
	@Override
	protected final void applyToolbarColors(int primaryColor, int toolbarColor) {
		if (primaryColor != -1) {
			controlColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlColor);
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Lowercases "Audio" and appends the suffix, so it returns "audio_event" every time.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the three local receivers; onStop undoes each step, so
	 * state and position broadcasts are only handled while the activity is started. updateTrackUi
	 * runs at the end with whatever service is already bound, and again from onServiceConnected
	 * once a new binding completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceRequested blocks a second bindService call while the first connection has not
		// reported back; onStop clears it together with serviceBound.
		if (!serviceBound && !serviceRequested) {
			serviceRequested = true;
			Intent audioIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set by cacheConnection once connected and cleared in onStop after
		// unbinding.
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Playback state, now-playing text, position, track change and error broadcasts from
			// AudioService; AudioServiceReceiver ignores them unless the service holds this
			// activity's playlist.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			// Results of the SetRingtoneService request that setAsRingtone starts.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			// Answers from Audio41221_PlaylistManager to the LOAD, EXPAND and SAVE requests this
			// activity sends.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateTrackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the stopped state: for expandable playlists the ads refresh and the manager's
		// status picks the next step. EXPANDED re-runs the expansion and SAVED reloads the JSON
		// file with the one-day max age; other statuses keep the current playlist.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio41221_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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

		// Records the scroll position and current track so refreshPlaylistView can scroll back
		// after a restart or rotation.
		savePlaylistState();

		// Clears the flag that onRetainCustomNonConfigurationInstance sets during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written to the JSON file only when it is expandable and the manager is
		// not already saving or expanding, so a second save is not started while one is running.
		if (playlistExpandable && !Audio41221_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// Cancel a CacheRefreshTask
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Clearing serviceRequested together with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these cached views makes setTrackTitle and updateTrackUi look them up again,
		// and a null seekBar ends the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;

		// Removes the refresh spinner and clears any deferred request to show it.
		stopRefresh();
	}

	@Override
	protected void onDestroy() {
		// The fetch's listener holds this activity, so a running task is cancelled and pendingItem
		// cleared before the activity goes away; the blink timer is stopped for the same reason.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Runs during a configuration change such as rotation; the flag marks that this activity is
	 * being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// we want to retain ourselves during a rotation
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is only written while a track info fetch is in flight; onCreate reads it
		// back and treats the info dialog as still active.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
		// otherwise no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Requests a fresh expansion of the playlist from the manager service. An empty expander
	 * carrying the JSON path, stored modes and class-name id is built and placed in the manager's
	 * static current playlist before startService, and the track arrays travel as resource ids.
	 * The manager answers with PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks it to
	 * write the file as well.
	 */
	private void expandPlaylist() {
		// Refresh completes when the PlaylistManagerReceiver gets the result
		Intent expandIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio41221_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio41221/playlist_351960_214224_41221";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio41221_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41221_track_files);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41221_track_titles);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41221_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41221_track_types);
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41221_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Shows the spinner on the refresh action, or defers it to onCreateOptionsMenu when the
		// menu item does not exist yet.
		startRefresh();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved first row. Last it handles autoplay, which needs both the playlist and the bound
	 * service; when either is missing it returns, and onServiceConnected handles autoplay instead.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio41221));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(mPlaylist);
		}

		// scroll to first track shown before restart or rotation
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is the first fully visible row saved by savePlaylistState, or 0 when
			// nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (mPlaylist == null || audioService == null)
			return;
		// Starts the requested track only if the service is stopped, or paused on a different
		// playlist (&& binds tighter than ||). Example: service paused on this same playlist and
		// autoPlayTrack 3 → nothing plays, but autoPlayTrack still resets to -1 so it is not
		// retried.
		if (autoPlayTrack >= 0) {
			boolean playlistsMatch = mPlaylist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		} else if (pendingAutoPlay) {
			boolean playlistsMatch = mPlaylist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
				playTrack(0);
		} else {
			return;
		}
		pendingAutoPlay = false;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		// play track on tap
		playTrack(position);

		// log the event
		getEventName();
		getString(R.string.Audio41221_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio41221");
	}

	/**
	 * Marks the track as current, then asks the service to play it: the service gets this
	 * playlist, start position 0 and autoplay off, followed by a play intent carrying the index.
	 * If the adapter has no item at that index or no service is bound, only the current index
	 * changes.
	 */
	private void playTrack(int position) {
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(position);
		AudioItem item = null;
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
			item = playlistAdapter.getItem(position);
		if (item == null || audioService == null)
			return;
		audioService.setPlaylist(mPlaylist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
		startService(serviceIntent);
		// Nulling the cached title view makes updateTrackUi reset the title from the service's
		// now-playing text. When the service is not yet bound, the play intent doubles as the bind
		// intent and onServiceConnected refreshes the UI.
		trackTitleView = null;
		if (!serviceBound) {
			serviceRequested = true;
			bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateTrackUi();
		}
	}

	/**
	 * This shared preferences file holds the REPEAT_MODE and PLAYLIST_MODE choices; the list
	 * position uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it lives: service, local playlist, indicator icon and
	 * preferences, in that order. commit writes synchronously, so getRepeatMode reads the new
	 * value right after. A null or empty displayText skips the toast, which the menu paths use by
	 * passing null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String displayText) {
		// switch the service first
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		// switch the playlist
		if (mPlaylist != null)
			mPlaylist.repeatMode = newMode;

		// update icon
		updateRepeatIcon(newMode);

		// store the new mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// display a toast to show the new music mode
		if (displayText != null && displayText.length() > 0)
			showToast(displayText);
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
	 * different object. Turning shuffle on reshuffles the local list, and the service list is
	 * shuffled too only when hasSameOrder reports false or there is no local list. The mode is
	 * then shown on the icon and stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String displayText) {
		// switch the playlist
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				mPlaylist.shuffle();
		}

		// switch the service playlist if it isn't the same
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean same;
				if (mPlaylist != null)
					same = servicePlaylist.hasSameOrder(mPlaylist);
				else
					same = false;
				if (!same)
					servicePlaylist.shuffle();
			}
		}

		// update icon
		updateShuffleIcon(newMode);

		// store the new mode
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// display a toast to show the new music mode
		if (displayText != null && displayText.length() > 0)
			showToast(displayText);
	}

	/**
	 * Preferences win: with nothing stored the default name OFF is read, so the fallback chain
	 * below runs only when the preferences object is null. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (mPlaylist != null)
				repeatMode = mPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name and the local
	 * playlist, the service, then SEQUENTIAL as fallbacks.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (mPlaylist != null)
				shuffleMode = mPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
	 * playlist's player state and current index. Worked case: rows 4 to 9 on screen with row 4 cut
	 * off gives listIndex 5.
	 */
	private void savePlaylistState() {
		if (layoutManager == null)
			return;
		final int firstPos;
		int completelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (completelyVisiblePos != RecyclerView.NO_POSITION)
			firstPos = completelyVisiblePos;
		else
			firstPos = 0;
		// save the position of the list
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPos);
				if (mPlaylist != null) {
					editor.putString("playerState", mPlaylist.playerState.name());
					editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Share is forced into the action bar with its icon, or removed; the refresh item exists only
	 * when needRefreshAction is set. A refresh requested before the menu existed is shown now that
	 * refreshItem is assigned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode menu
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem currentModeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentModeItem != null)
					currentModeItem.setChecked(true);
			}
		}

		// Update repeat mode menu
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem currentModeItem = repeatSubMenu.findItem(resId);
				if (currentModeItem != null)
					currentModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled;
		// handled true ends the selection here, false passes the item on to the superclass. The
		// shuffle items change the mode and still reach super, and repeat items reach super when
		// there is no playlist.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Manual refresh: the scroll position is saved first so the rebuilt list can return to
			// it, then the playlist is expanded again through the manager.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio41221_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio41221");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text is chosen in this order: the now-playing title, unless it is the no_track
			// text, plus the URI for a remote track; else the text for the selected but not
			// playing track; else a label from LabelFormatter. It goes out as a plain-text
			// ACTION_SEND.
			case R.id.share:
				// share as text/plain
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					// if a track is playing, share the current track
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) { // append the URI
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + currentItem.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) { // a track is selected but not playing
					shareText = buildShareText(mPlaylist.getCurrentItem());
				}
				// if nothing else, share the app
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false; // super should handle it
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false; // super should handle it
				break;
			// Stop needs only a bound service and is sent to it as an intent.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service is bound and holds a playlist matching this one, whatever its play
	 * state; most controls and all AudioServiceReceiver handling depend on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && mPlaylist != null && mPlaylist.matches(audioService.getPlaylist()));
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track position, which
	 * onContextItemSelected reads back. Group 6 (track info) is only added for a real item; groups
	 * 1 to 4 depend on the enable flags, and the ringtone entry also needs telephony. Groups 11 to
	 * 19, handled below, are not added by this method.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			final AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes entries built with the track position as item id and the action as group id. An item
	 * id of -1 belongs to no track and goes to super; group 6 opens track info, the other known
	 * groups are handled in the switch, and unknown groups also go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId != 6) {
			Intent mediaIntent = null;
			boolean updated = false;
			switch (groupId) {
				// Ringtone, notification and alarm share one chain: if system settings may be
				// written, go straight to the storage permission check; otherwise show the
				// write-settings dialog, and onActivityResult resumes with the storage check when
				// the user returns.
				case 1: // set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(1, position);
							break;
						}
						checkWriteSettings(1, position);
					}
					break;
				case 2: // set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, position);
							break;
						}
						checkWriteSettings(2, position);
					}
					break;
				case 3: // set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, position);
							break;
						}
						checkWriteSettings(3, position);
					}
					break;
				// Share for a chosen row builds its text with buildShareText and only starts
				// ACTION_SEND when an item was found; a missing item or playlist shows an error
				// toast instead.
				case 4: // share
					if (shareEnabled) {
						if (mPlaylist != null) {
							AudioItem selectedItem = mPlaylist.getItem(position);
							if (selectedItem != null) {
								String shareText = buildShareText(selectedItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));

								// send the text off to another app that can share it
								mediaIntent = new Intent(Intent.ACTION_SEND);
								mediaIntent.setType("text/plain");
								mediaIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else { // selectedItem == null
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else { // mPlaylist == null
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (mediaIntent != null)
							startActivity(mediaIntent);
					}
					break;
				// Download and play: a PendingIntent for an AudioService PLAY action carries the
				// track index, playlist id, manager prefix, title and a second PendingIntent that
				// reloads the playlist JSON, and is handed to the cache along with the download.
				// Each PendingIntent gets a fresh IdGenerator request code, because Android treats
				// intents that differ only in extras as the same PendingIntent. With the cache
				// service bound the download is queued directly, otherwise a DOWNLOAD intent with
				// AUTOPLAY true starts it.
				case 11: // download and play
					if (mPlaylist != null) {
						AudioItem clickedItem = mPlaylist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
							final int intentId = IdGenerator.next();
							final Playlist playlist = mPlaylist;
							final String title = clickedItem.title;
							Intent autoPlayIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								autoPlayIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
							autoPlayIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41221_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								autoPlayIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
							Intent loadIntent = Audio41221_PlaylistManager.createLoadIntent(this, "Audio41221_playlist.json");
							autoPlayIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, intentId, autoPlayIntent, 0);
							if (autoPlayPendingIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(clickedItem.uri, false, true, autoPlayPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", clickedItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(downloadIntent);
								}

								// log the event
								getEventName();
								getString(R.string.Audio41221_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio41221");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download, skipping live streams and non-downloadable items as above;
				// without a bound cache service the request goes through a DOWNLOAD intent with
				// AUTOPLAY false.
				case 12: // download the track
					if (mPlaylist != null) {
						AudioItem clickedItem = mPlaylist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(clickedItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", clickedItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the request is dropped.
				case 13: // cancel the download
					if (mPlaylist != null && cacheService != null) {
						AudioItem clickedItem = mPlaylist.getItem(position);
						if (clickedItem != null)
							cacheService.cancelDownload(clickedItem.uri);
					}
					break;
				// Groups 14 and 15 both play the row's track the same way a tap does.
				case 14: // play
				case 15:
					playTrack(position);

					// log the event
					getEventName();
					getString(R.string.Audio41221_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio41221");
					break;
				// Pause and stop only act when the service holds this playlist and the row is its
				// current track, so the entry does nothing on any other row.
				case 16: // pause
					if (audioService != null && mPlaylist != null && mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // stop
					if (audioService != null && mPlaylist != null && mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Restart: when the row is the current track of the playlist the service holds,
				// the player seeks to 0 and the saved progress is reset; for any other row only
				// the cache's saved progress goes to 0, which needs the cache service. updated
				// tells whether the list must redraw to show the reset.
				case 18: // restart the track from the beginning
					if (audioService != null && mPlaylist != null) {
						if (mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(mPlaylist.getUri(position), 0);
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(mPlaylist.getUri(position), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
							if (playlistAdapter != null)
								playlistAdapter.notifyDataSetChanged();
						}
					}
					break;
				// Delete uses the bound cache service when present, otherwise a DELETE intent
				// started on the cache service.
				case 19: // delete the cached file
					if (mPlaylist != null) {
						AudioItem clickedItem = mPlaylist.getItem(position);
						if (clickedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(clickedItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", clickedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else if (mPlaylist != null) { // show track info
			final AudioItem clickedItem = mPlaylist.getItem(position);
			if (clickedItem != null) {
				clickedItem.type.isLiveStream();
				pendingItem = clickedItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}

		// Every group handled in the switch consumes the selection, including those whose checks
		// did nothing.
		return true;
	}

	/**
	 * Action waiting on a permission: kind 1 is ringtone, 2 notification, 3 alarm, and track the
	 * playlist index; -1 in both means nothing pending. The kind doubles as the permission request
	 * code so onRequestPermissionsResult can tell the three apart.
	 */
	private int pendingKind = -1;
	private int pendingTrack = -1;

	/**
	 * Stores the pending action, then either requests WRITE_EXTERNAL_STORAGE, after an explanation
	 * dialog when Android says one should be shown, or, when already granted, sets the sound at
	 * once and clears the pending state. Example: kind 2 with permission granted calls
	 * setAsRingtone(track, TYPE_NOTIFICATION).
	 */
	private void checkStoragePermission(int kind, int track) {
		pendingKind = kind;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending kind, 1 to 3, matched in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio41221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingKind);
										break;
									// Cancel, or any other button, abandons the pending action.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingKind = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingKind = -1;
								pendingTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
			}
		} else {
			switch (kind) {
				case 1:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingKind = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; the
	 * cancel listener covers the dialog being cancelled without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the kinds from checkStoragePermission; an empty grantResults, as
	 * when the request is interrupted, counts as denied. Pending state is cleared on every path,
	 * including unrelated codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingKind = -1;
		pendingTrack = -1;
	}

	/**
	 * Records the pending action and explains why settings access is needed; OK opens the system
	 * screen for this package, and the answer arrives in onActivityResult under
	 * WRITE_SETTINGS_REQUEST_CODE with the pending state kept for it.
	 */
	private void checkWriteSettings(int kind, int track) {
		pendingKind = kind;
		pendingTrack = track;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// go to the Settings app to allow writing settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
								Audio41221.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingKind = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingKind = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * Runtime write-settings permission exists only from API 23 (M); earlier versions are treated
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else // no settings
			return true;
	}

	/**
	 * Reports a finished fetch: the task and pending item are released first, then the work is
	 * posted to the handler so it runs on the activity's thread whatever thread calls this. There
	 * the progress dialog is swapped for the info dialog, and the analytics label records whether
	 * the item's URL differs from lastInvalidUrl.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null; // no need to cancel after this
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// dismiss the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Log the event
					if (isNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that is not the one recorded as invalid. Example:
	 * lastInvalidUrl equal to the item's URL gives false, so onPrepareDialog skips the stream
	 * fetch and shows empty metadata.
	 */
	private boolean isNewTrackInfo(String url) {
		return (url != null && !url.equals(lastInvalidUrl));
	}

	/**
	 * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its fields and scroll position; closing it
	 * either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// inflate the track info layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
						})
						.create();
				break;
			// Indeterminate progress while info is fetched; cancelling it cancels the fetch task,
			// drops pendingItem and removes the dialog, so the next request builds a new one.
			case DIALOG_GETTING_TRACK_INFO: { // progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * Runs before every showing, so the info dialog always reflects the current trackInfo fields;
	 * for the progress dialog, showing it is what starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleView.setText(trackInfoTitle);
						else
							titleView.setText(getString(R.string.track_has_no_title));
					}
					// Artist, album, year, stream status and description each have a heading,
					// divider and text; the three are shown only when the value is non-empty and
					// hidden together otherwise. setTrackInfo sets artist, album and year to empty
					// strings, so those sections stay hidden for info it produces.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the new text has been laid out,
							// since ScrollView clamps a scroll to its current content height. The
							// offset is the one saved across recreation, or 0 after a fresh fetch.
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			// Chooses the fetch by item kind: live streams use MetadataFetchTask unless the URL is
			// the recorded invalid one, assets open an AssetFileDescriptor for AssetInfoTask, and
			// other items go to RemoteFetchTask with their URI. Each task reports to a listener
			// built with this activity and the item.
			case DIALOG_GETTING_TRACK_INFO: // gather the info, then show the track info dialog
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							pendingItem = item;
							Audio41221TrackInfoListener metadataCallback = new Audio41221TrackInfoListener(this, item);
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
							infoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else { // local track
						pendingItem = item;
						Audio41221TrackInfoMetadataListener trackInfoCallback = new Audio41221TrackInfoMetadataListener(this, item);
						if (item.isAsset()) { // asset
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
							infoTask = assetInfoTask;
							try {
								final String filename = item.uri;
								final String path;
								// The asset path joins the playlist folder and the item's file
								// name; example: folder "audio" and uri "a.mp3" give
								// "audio/a.mp3", while a null or empty folder gives "a.mp3".
								final String folder = mPlaylist != null ? mPlaylist.folder : null;
								if (folder == null || "".equals(folder))
									path = filename;
								else
									path = folder + "/" + filename;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null; // no need to cancel after this
								pendingItem = null; // allow GC
								if (handler != null)
									handler.post(new Audio41221TrackInfoFallbackRunnable(this, item));
							}
						} else { // file
							RemoteFetchTask remoteFetchTask = new RemoteFetchTask(trackInfoCallback);
							infoTask = remoteFetchTask;
							remoteFetchTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null)
						handler.post(new Audio41221TrackInfoErrorRunnable(this));
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	// Called when you return to the activity after starting a new one with result expected
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen. If writing is now allowed and an action is
		// still pending, the chain continues to the storage permission; otherwise the pending
		// action is dropped. Request code 50 stays apart from the permission codes 1 to 3.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingKind != -1 && pendingTrack != -1)
					checkStoragePermission(pendingKind, pendingTrack);
			} else {
				pendingKind = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone, keeping the ringtone entry;
	 * PHONE_TYPE_NONE marks a device without telephony.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) // act like it does
			return true;
		return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Last step of the chain: it needs mounted external storage, a playlist and a valid index, and
	 * refuses live streams and, for TYPE_RINGTONE, devices without telephony, each with its own
	 * toast. The work itself goes to SetRingtoneService with the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (mPlaylist != null) {
				AudioItem selectedItem = null;
				if (mPlaylist.isValidIndex(trackIndex))
					selectedItem = mPlaylist.getItem(trackIndex);
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) { // live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
						ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else { // selectedItem == null
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else { // mPlaylist == null
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // external storage not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to labels for the error toasts; any other
	 * type throws IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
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
	 * Title first, then whichever of artist, album and year exist, in parentheses and joined by
	 * commas, then the URI for remote items; an item without a title uses its URI alone. The
	 * result is always wrapped in the listening_to string. Example: title "Song", artist "A",
	 * album "B", local item → "Song (A, B)"; with only album "B" → "Song (B)".
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				shareText = title;
				if (hasArtist || hasAlbum || hasYear)
					shareText += " (";
				if (hasArtist) {
					shareText += artist;
					if (hasAlbum)
						shareText += ", " + album;
					if (hasYear)
						shareText += ", " + year;
				} else if (hasAlbum) {
					shareText += album;
					if (hasYear)
						shareText += ", " + year;
				} else if (hasYear) {
					shareText += year;
				}
				if (hasArtist || hasAlbum || hasYear)
					shareText += ")";
				if (item.isRemote()) { // append the URI
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item.uri;
				}
			} else { // use the URI of the selected track
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
					shareText = item.uri;
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Handles every control in the bar by view id. Play hands this playlist to the service and
	 * plays its current index, or 0 with no playlist; prev and next go to the service only when it
	 * holds this playlist, otherwise they just move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(mPlaylist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				// log the event
				getEventName();
				getString(R.string.Audio41221_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio41221");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else { // not playing the playlist
				if (mPlaylist != null) {
					mPlaylist.previous();
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.notifyDataSetChanged();
				} else { // mPlaylist == null
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else { // not playing the playlist
				if (mPlaylist != null) {
					mPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.notifyDataSetChanged();
				} else { // mPlaylist == null
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
			final Playlist.RepeatMode mode = getRepeatMode();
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
				default:
					break;
			}
		}
	}

	/**
	 * When the refresh item exists its action view becomes the progress layout; otherwise the
	 * request is kept in startProgressWhenActionReady, which onCreateOptionsMenu and the saved
	 * instance state carry until the item exists.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		} else { // refreshItem == null
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Clears the deferred request in every case, even with no item to reset.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Syncs the control bar with the service. When the service holds this playlist the seek bar is
	 * enabled and set from position and duration, where -1 shows 0:00, a one-second update is
	 * scheduled while playing, and user drags seek the player. Otherwise everything returns to the
	 * idle state and the list redraws.
	 */
	private void updateTrackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached, nothing is stored, or
				// the stored text is the no_track text, so a title such as an error message set
				// from a broadcast stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");
				// Starts the progressUpdater loop, which reposts itself each second while
				// isPlaying stays true.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// fromUser filters out the setProgress calls this class makes; seeking checks
					// the playlist again because the service may hold another list by the time the
					// user drags.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
			setPlayVisible(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		setPlayVisible(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlink();
		RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
		if (playlistAdapter != null)
			playlistAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks the manager service to load the JSON playlist file with the given maximum age; it
	 * answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.LOAD", null,
				this, Audio41221_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41221_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The playlist is placed in the manager's static current playlist before the SAVE intent is
	 * started; the file name is the same one LOAD and EXPAND use.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.SAVE", null,
				this, Audio41221_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41221_playlist.json");
		Audio41221_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist. Example: the service is playing another playlist → play stays visible.
	 */
	private void setPlayVisible(boolean playing) {
		final boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
	 * reset it to the shuffle icon with the inactive tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable with the active tint; ALL_TRACKS the normal drawable
	 * with the active tint; OFF and anything else the normal drawable with the inactive tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text rather than queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both time labels are looked up lazily and cached; with no view the call does nothing.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText keeps the latest title even when no view exists, so it can be saved and compared
	 * with no_track later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The blink may have left the current time invisible, so stopping it also forces the label
	 * visible; nothing happens when the view was never found.
	 */
	private void stopBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used while paused; each tick of the BlinkTimer toggles the current time label.
	 */
	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the
	 * service's path for that name.
	 */
	private boolean isCachedFileAvailable(String localFile) {
		return cacheService != null && localFile != null && localFile.length() > 0 && new File(cacheService.getFilePath(localFile)).exists();
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata. With metadata other than
	 * StreamMetadata.empty(), the song title is added under the item title after a blank line, and
	 * the stream section lists status, current and unique listeners, peak, maximum and bitrate,
	 * one per line. Artist, album and year are always cleared and the description comes from the
	 * item.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero status shows the online text, 0 the offline text.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Resets progress to 0 and the time label to 0:00, looking the seek bar up again if onStop
	 * cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Hand the given playlist to the service, keeping the current track in step with it
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing without a service or playlist. When the service holds a playlist that does
		// not match mPlaylist but matches the given one, the service's current item is located in
		// the given playlist: by the service playlist's own index while it still points at that
		// item, else by item, then by URI, and a valid result becomes the current index. A service
		// playlist matching neither returns early and keeps its list.
		if (audioService == null || playlist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches((Object) mPlaylist)) {
				if (!servicePlaylist.matches(playlist))
					return;
				int foundIndex = servicePlaylist.getCurrentIndex();
				if (foundIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						foundIndex = playlist.indexOf(currentItem);
						if (foundIndex == -1)
							foundIndex = playlist.indexOfUri(currentItem.uri);
					} else {
						foundIndex = -1;
					}
				}
				if (playlist.isValidIndex(foundIndex))
					playlist.setCurrentIndex(foundIndex);
			}
			// The given playlist takes the service's player state before it is handed over with
			// start position 0.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * Repaints both indicators from the stored modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * BroadcastReceiver for broadcasts from the {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * BroadcastReceiver that handles the responses from the {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioService broadcasts only while the service holds this playlist, so events
		 * for other playlists leave this screen untouched.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			// State names are AudioService.PlaybackState constants. Preparing shows pause early
			// and zeroes progress, Stopped clears the title unless it is the no_track text,
			// Playing refreshes everything, and Paused starts the blink; after any state the list
			// redraws so rows show it.
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayVisible(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						setPlayVisible(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateTrackUi();
						setPlayVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayVisible(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					return;

				final int seekPosition = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			} else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * BroadcastReceiver that handles the responses from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Turns manager answers into the shown playlist. LOADED and EXPANDED both adopt the
		 * manager's current playlist with the stored modes, sync it to the service and refresh the
		 * list and icons; LOADED also saves the file and refreshes the track UI, while EXPANDED
		 * stops the spinner. NOT_LOADED falls back to expansion, and ERROR stops the spinner only
		 * for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before mPlaylist is replaced: true when a service is bound and either
				// has no playlist or one matching the old list. Example: the service holds another
				// playlist → false, so the loaded list is not pushed to it below.
				final boolean servicePlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(mPlaylist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio41221_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistFile();
					if (servicePlaying) {
						audioService.setPlaylist(mPlaylist);
						audioService.startPosition = 0;
					}
					// Runs after the service has the new list, so the seek bar and title reflect
					// it; a paused player restarts the blink.
					updateTrackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean servicePlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(mPlaylist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio41221_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					if (servicePlaying) {
						audioService.setPlaylist(mPlaylist);
						audioService.startPosition = 0;
					}
				}
				stopRefresh();
			} else if (!"com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Save and load errors return without changes; an expansion error stops the
				// spinner.
				final String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/* RECEIVER SUPPORT */

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * cacheService is null until cacheConnection connects and again after onStop; the cache
	 * actions above fall back to intents while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Background reconciliation of cache state, cancelled in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/* SERVICE SUPPORT */

	// Music controls
	private AudioService audioService;
	private CacheListener cacheListener;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	private boolean cacheBound;

	private boolean serviceRequested = false;

	/**
	 * The binder exposes the service through serviceRef. After refreshing the UI, the two
	 * playlists are reconciled: a non-empty service playlist that matches is adopted as mPlaylist
	 * so both sides share one object, while an empty or missing one receives mPlaylist. Pending
	 * autoplay then runs and the mode icons repaint.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binderInterface) {
			audioService = (AudioService)((ServiceBinder)binderInterface).serviceRef.get();
			serviceBound = true;

			updateTrackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();
			if (mPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (mPlaylist.matches(servicePlaylist)) {
						mPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				} else { // the service has no playlist yet
					audioService.setPlaylist(mPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					// Autoplay only when stopped, or paused on a different playlist; autoPlayTrack
					// is reset whether or not it played.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !mPlaylist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) { // autoplay track 1
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		// Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service first switches to the shared audio_cache.dat file, then
	 * loadAndMerge is called with this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binderInterface) {
			cacheService = (AudioCacheService)((ServiceBinder)binderInterface).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio41221_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/* UI SUPPORT */

	// Currently playing track info
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last title set on the control bar, saved in instance state and compared with no_track to
	 * tell that text from a real title.
	 */
	private String statusText;
	/**
	 * Replaced in each onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Track info dialog
	View trackInfoView;
	/**
	 * Track info dialog contents: filled by setTrackInfo, rendered by onPrepareDialog, and saved
	 * and restored through the instance state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the context-menu request until
	 * showTrackInfo, a failed asset open or a cancel clears it.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	/**
	 * URL recorded as having bad info; isNewTrackInfo compares against it and it is saved under
	 * LastBad7Html. volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastInvalidUrl;
	/**
	 * True when the playlist comes from the manager's JSON file and expansion rather than directly
	 * from the resource arrays.
	 */
	private boolean playlistExpandable;

	// Refresh action item
	private MenuItem refreshItem;
	/**
	 * startProgressWhenActionReady is a deferred spinner request; needRefreshAction decides
	 * whether the refresh item stays in the menu. Both survive recreation through the bundle.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;

	// context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * Context-menu flags fixed by their initialisers: ringtone, notification and alarm entries
	 * off, share on, and share pinned to the action bar.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	// UI interaction
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist mPlaylist;
	int trackIndex = -1;
	private Toast toast = null;
	/**
	 * -1 means no autoplay request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Rotation recorded in onCreate, -1 when no display was found.
	 */
	private int displayRotation = -1;

	/**
	 * Toggles the visibility of the current time display.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current time label; blinkOn starts false, so the first tick hides
		// it, the second shows it, and so on.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its runnables run on the thread that constructed it, the main
	 * thread.
	 */
	private final Handler handler = new Handler();

	// runnable for updating the seek position while playing
	private Runnable progressUpdater = new Runnable() {
		// Reads the player position once per second while playing and moves the seek bar and
		// label; the chain ends when the player is not playing, the service is gone, or seekBar
		// was cleared.
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Brings the cache state of the playlist's items in line with the files and the player.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * All work goes through this reference to the activity, so it must be set before the task
		 * runs.
		 */
		Audio41221 activity;

		/**
		 * On the main thread after the work: the list redraws only if a record changed and the
		 * task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Walks every playlist item and makes its cache record agree with the files on disk and,
		 * when a service is bound, with the player. Returns true if any record was changed, and
		 * checks for cancellation on every item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.mPlaylist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.mPlaylist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so no row counts as current.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.mPlaylist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.mPlaylist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isReady(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag is dropped when caching is disabled or its file is
								// missing; a DOWNLOADED record without the flag gains it if the
								// file exists, else returns to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setFlag(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on,
								// skipping live streams and non-downloadable items; a PLAYING or
								// STREAMING record that is not the current item of this playlist
								// becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.download(audioItem.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused; in any other player state
							// the row is left alone and not counted as changed.
							if (playlistPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								} else {
									if (!activity.audioService.isPaused())
										continue;
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file-consistency checks run, and player states
					// are not touched.
					int count = activity.mPlaylist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.mPlaylist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isReady(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setFlag(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed for the untyped AsyncTask; onPostExecute casts it back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}
	}
}
