/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with per-track download and cache state kept by a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio337444_PlaylistManager, which hands the result back through a static getter and
 * a local broadcast. Services are bound and receivers registered in onStart, and both are released
 * in onStop, so every UI update driven by the service happens between those two calls. Shuffle and
 * repeat modes persist in shared preferences. Track-info and permission flows keep their progress
 * in fields that survive recreation through the saved-state Bundle.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu callback for the list rows, so taps on rows reach playTrack and the group switch in
 * onContextItemSelected.
 */
public class Audio337444 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity asks the same helper; isHelperEnabled passes it
	 * the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled()
	{
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio337444_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * The order here matters: the broadcast manager must exist before onStart registers receivers,
	 * and the views must be found before saved state calls setTrackTitle.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// Kept in a field because onStart registers three receivers with it and onStop unregisters
		// them through the same instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio337444_activity_title);

		// The controls layout is inflated into the stub at runtime; if inflation yields nothing,
		// the placeholder is hidden so it takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
			// instead of taking one from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are only needed here to attach the listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list is assumed to exist in audio_main; later code calls recyclerView.getAdapter()
		// directly. Fixed size tells RecyclerView that adapter changes do not change its own size,
		// so it can skip re-measuring.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the track-info dialog was open or a metadata fetch was pending;
		// loadPlaylist then gets a max age of 0 instead of one day.
		boolean processed = false;

		if (savedState != null)
		{
			// Restores what onSaveInstanceState wrote. Missing string keys come back as null,
			// which the dialog code treats as an empty section.
			processed = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = processed;

			lastInvalidHtml = savedState.getString(LAST_INVALID_HTML_KEY);
			pendingAudioItem = (AudioItem) savedState.getParcelable(PENDING_AUDIO_ITEM_KEY);

			// A saved pending item means a track-info request was under way when the activity was
			// torn down.
			if (pendingAudioItem != null)
				processed = true;

			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION_KEY);

			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

			statusText = savedState.getString(STATUS_TEXT_KEY);

			// Puts the last status line back before the service reconnects, so the title does not
			// flash empty.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no autoplay request. Whichever of refreshPlaylistAdapter or the service
			// connection first sees both a playlist and a service consumes it.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Decisions about the playlist are made only when the manager is idle; while it is busy,
		// its finishing broadcast supplies the playlist instead.
		autoPlayFirst = false;
		if (!Audio337444_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is not built here: loadPlaylist asks the manager to read the
			// saved file, and the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast continues the
			// work.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337444_track_types, R.array.Audio337444_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// PLAYLIST_FILE_MAX_AGE is passed on a normal start. 0 is passed when a dialog or
				// fetch is being restored.
				loadPlaylist(!showingTrackInfo && !processed ? PLAYLIST_FILE_MAX_AGE : 0);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays, with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(
						this, R.array.Audio337444_track_files, R.array.Audio337444_track_titles,
						R.array.Audio337444_track_descriptions, R.array.Audio337444_track_types);
				trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				// The class name is used as the id, the same id expandPlaylist gives, so both
				// build paths tag the playlist alike.
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start, the flags are recomputed from resources. After recreation, the
			// values restored above are kept.
			if (savedState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337444_track_types, R.array.Audio337444_track_files);
			}

			// Only expansion shows the refresh spinner; a plain load in progress does not.
			if (Audio337444_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyThemeColors to take the accent color from the toolbar theme.
		applyThemeColors(-1);
	}



	/**
	 * Colors the playback controls. controlsColor -1 means take the foreground color of the
	 * toolbar theme; any other value is used directly. When the value is -1 and there is no
	 * toolbar theme, accentColor keeps its previous value.
	 */
	private void applyThemeColors(int controlsColor)
	{
		if (controlsColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			accentColor = controlsColor;

		// Without a toolbar theme, the inactive color equals the accent, so the shuffle and repeat
		// indicators look the same whether on or off.
		inactiveColor = accentColor;

		// Color main UI items
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(accentColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
		// updateRepeatIndicator repaint them to match the current mode.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(accentColor);
	}


	/**
	 * A backgroundColor of -1 leaves the control bar background unchanged. The control colors are
	 * always reapplied, and -1 for controlsColor re-derives them from the theme.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int controlsColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(controlsColor);
	}

	/**
	 * Evaluates to "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs on every start, including a return from onStop, which released all bindings and
	 * receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService's binder
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent bindIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is guarded only by cacheServiceBound, which cacheConnection sets once
		// the binding completes.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent in-process through
		// that manager reach them. The null checks pair with onStop, which nulls each receiver
		// after unregistering it.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// audioService is not cleared in onStop, so after a restart this first shows the
		// last-known service state. It runs again from onServiceConnected once the new binding is
		// live.
		updateSeekBar();
	}

	/**
	 * Only an expandable playlist is refreshed. EXPANDED status re-runs expansion, SAVED reloads
	 * the file with the one-day age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio337444_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_FILE_MAX_AGE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The list position and player state are written on every pause, so refreshPlaylistAdapter can
	 * scroll back to them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		// Set in onRetainCustomNonConfigurationInstance and cleared here.
		retainingConfig = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases everything onStart acquired, in an order that keeps the next onStart correct.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist file is not written while the manager is already saving or expanding, to
		// avoid overlapping writes of the same file.
		if (playlistExpandable)
		{
			if (!Audio337444_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}


		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are dropped so they are looked up again after restart; for example, the
		// Stopped handler re-finds seekBar when it is null.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a new options menu does not restart a spinner
		// from an expansion that ended off screen.
		stopRefreshAnimation();
	}

	/**
	 * Cancels an in-flight metadata fetch before the activity goes away, so its callback cannot
	 * post a dialog into a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingAudioItem = null;

		audioService = null;

		// Stopping the blinker keeps its runnable from toggling currentTimeView after destruction.
		titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores, so a rotation keeps the track-info dialog, a pending
	 * fetch, the refresh spinner and the status line.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// Written only while a fetch is pending. On restore, its presence makes onCreate treat
		// state as in progress.
		if (pendingAudioItem != null)
			savedState.putParcelable(PENDING_AUDIO_ITEM_KEY, pendingAudioItem);

		savedState.putString(LAST_INVALID_HTML_KEY, lastInvalidHtml);
		savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is captured only while the dialog is showing; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}

		savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		savedState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		savedState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
	 * manager saves it to PLAYLIST_FILENAME and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337444_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();

		// The manager takes the empty playlist built here through a static setter. The intent
		// carries only the resource ids and file name.
		Audio337444_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337444_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337444_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337444_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337444_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// True, so the manager writes the file itself. For that reason, the EXPANDED handler does
		// not call savePlaylistToFile.
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * Attaches the current playlist to the list and runs any pending autoplay request. It is safe
	 * to call repeatedly: the adapter is created once and afterwards only receives the new
	 * playlist.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created on the first call only; later calls swap in the new playlist so
		// the list keeps its scroll state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337444));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the scroll position that savePlaylistState stored under "listIndex" in this
		// activity's private preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Without a service, the autoplay request stays pending and onServiceConnected handles it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A track is started when the service is stopped, or paused on a different
				// playlist. If it is playing, or paused on this playlist, it is left alone. For
				// example, autoPlayTrack 3 with the service paused on another list plays track 3.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (!audioService.isStopped())
				{
					if (audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrack);
				}
				else
					playTrack(autoPlayTrack);

				// The request is consumed even when nothing was played, so a later refresh does
				// not start playback unexpectedly.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (!audioService.isStopped())
				{
					if (audioService.isPaused() && !samePlaylist)
						playTrack(0);
				}
				else
					playTrack(0);
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}


	/**
	 * Runs in the background to bring the cache service's records in line with the files on disk
	 * and with the service's current playback. The activity field must be set before execute. The
	 * result is a Boolean saying whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Read from the worker thread; the task touches the activity's playlist and services
		 * through it.
		 */
		Audio337444 activity;

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean updated = (Boolean) obj;
			// The list is redrawn only when something changed and the task was not cancelled
			// (onStop cancels it).
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			// Both the playlist and the cache service must be present; otherwise nothing is
			// checked and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// File existence is checked only when this is true. When it is false, hasAudioFile
				// stays false, so a cached item has its flag cleared below.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When another playlist is playing, audioItem is the empty placeholder, so no
					// track here is treated as the playing one.
					boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem =
							playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem
									.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;

						String uri = track.uri;
						boolean isPlayingTrack = track.isSameAs(audioItem);

						// Only tracks the cache service already has a record for are reconciled.
						if (activity.audioCacheService.isReady(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// A track flagged as cached whose file cannot be confirmed loses its
							// flag.
							if (cacheItem.cached)
							{
								boolean hasAudioFile = false;

								if (autoDelete && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
								{
									String fullPath =
											activity.audioCacheService.getFilePath(cacheItem.fileName);
									File file = new File(fullPath);
									hasAudioFile = file.exists();
								}

								if (!hasAudioFile)
								{
									activity.audioCacheService.setFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasAudioFile = false;

								if (autoDelete && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String fullPath =
											activity.audioCacheService.getFilePath(cacheItem.fileName);
									File file = new File(fullPath);
									hasAudioFile = file.exists();
								}

								if (hasAudioFile)
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								updated = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when auto-download is on, and
							// only for downloadable tracks that are not live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
								{
									activity.audioCacheService.download(track.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playlistIsPlaying || !isPlayingTrack))
							{
								// A PLAYING or STREAMING mark left on a track that is no longer
								// the one playing is reset to STOPPED.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The playing track's status mirrors the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused. In any other state, the loop moves
						// on without marking a change.
						if (playlistIsPlaying && isPlayingTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							else
								continue;

							updated = true;
						}
					}
				}
				else
				{
					// not connected to service

					int count = activity.playlist.size();

					// Without a playback service, only the file checks run; no play-state marks
					// are touched.
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;

						String uri = track.uri;

						if (activity.audioCacheService.isReady(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.cached)
							{
								boolean hasAudioFile = false;

								if (autoDelete && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
								{
									String fullPath =
											activity.audioCacheService.getFilePath(cacheItem.fileName);
									File file = new File(fullPath);
									hasAudioFile = file.exists();
								}

								if (!hasAudioFile)
								{
									activity.audioCacheService.setFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasAudioFile = false;

								if (autoDelete && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
								{
									String fullPath =
											activity.audioCacheService.getFilePath(cacheItem.fileName);
									File file = new File(fullPath);
									hasAudioFile = file.exists();
								}

								if (hasAudioFile)
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								updated = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Called when a track in the list has been selected
	 */
	@Override
	public final void onItemClick(int index)
	{
		// A negative index means the adapter had no valid position for the tap.
		if (index < 0)
			return;

		playTrack(index);

		getEventPrefix();
		getString(R.string.Audio337444_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337444");
	}

	/**
	 * Starts playback of one row. The playlist cursor moves first so the list highlights the row
	 * even when no service is bound yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The track is taken from the adapter, whose playlist is the one most recently given to it
		// by refreshPlaylistAdapter or the service connection.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;

		if (track != null && audioService != null)
		{
			// The service gets this playlist, a start position of 0 and autoplay off before the
			// play intent, so the intent's index refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);

			// Playback goes through startService, not only the binding, so the service keeps
			// running after onStop unbinds.
			startService(intent);
			// Clearing this makes the next setTrackTitle look up the title view again.
			trackTitleView = null;
			// If the binding has dropped, the same play intent is used to bind, and
			// onServiceConnected refreshes the controls. Otherwise the seek bar is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * A named preferences file that holds the repeat and shuffle modes. It is separate from
	 * getPreferences, which holds this screen's list index and player state.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator icon
	 * and the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String label)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(REPEAT_MODE_KEY, repeatMode.name());
				// commit writes synchronously, so getRepeatMode reads the new value right away.
				ed.commit();
			}
		}

		// Menu paths pass null and show no toast; the indicator button passes a label.
		if (label != null && label.length() > 0)
			showToast(label);
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, updates the indicator
	 * and stores the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentShuffledPlaylist = null;
		if (audioService != null)
			currentShuffledPlaylist = audioService.getPlaylist();

		// The service may hold its own playlist instance, which needs the mode as well.
		if (currentShuffledPlaylist != null)
		{
			currentShuffledPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sendShuffleInfo = true;
				// The service's copy is reshuffled only if its order differs from this playlist's.
				// When both fields point to one object, as after onServiceConnected adopts the
				// service's playlist, it has just been shuffled above and is not shuffled twice.
				if (playlist != null)
					sendShuffleInfo = !currentShuffledPlaylist.hasSameOrder(playlist);
				if (sendShuffleInfo)
					currentShuffledPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				ed.commit();
			}
		}

		if (label != null && label.length() > 0)
			showToast(label);
	}

	/**
	 * Preferences come first, with OFF as the default. valueOf throws IllegalArgumentException if
	 * the stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
			result =
					Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY,
							Playlist.RepeatMode.OFF.name()));

		// valueOf never returns null, so this fallback runs only when getAppPreferences returns
		// null.
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Mirrors getRepeatMode, with SEQUENTIAL as the default and the same fallback order.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
			result =
					Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY,
							Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Needs the layout manager. Without it, nothing is written, not even the player state.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);

					if (playlist != null)
					{
						// The player state is stored by enum name along with the current index.
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu. Share is pinned to the action bar, and refresh is kept only when
	 * the playlist can be re-expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is remembered so startRefreshAnimation and stopRefreshAnimation can
		// swap its action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was requested before the menu existed, for example during
			// onCreate or after recreation.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class adds its own items after this menu is inflated.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, so the checked items always reflect the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				MenuItem shuffleItem =
						shuffleSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				MenuItem repeatItem = null;

				switch (mode)
				{
					case ONE_TRACK:
						repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here. Otherwise the base class gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			// Always shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			// consumed stays false for both shuffle items, so the base class also sees the
			// selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;

			// Re-expands the playlist from resources and tracks the refresh twice, once with this
			// screen's label and once without a label.
			case R.id.refresh:

				// The scroll position is saved first so refreshPlaylistAdapter can restore it when
				// the expanded playlist arrives.
				savePlaylistState();

				expandPlaylist();
				consumed = true;

				getEventPrefix();
				getString(R.string.Audio337444_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio337444");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;

			// Share text priority: the service's now-playing text plus the URI for remote items,
			// then the playlist's current item, then a label built from selectedTrack.
			case R.id.share:

				String listText = "";

				// A now-playing text equal to the no_track placeholder is not quoted as a track
				// name.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0)
					{
						if (!trackName.equals(getString(R.string.no_track)))
							listText = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (listText.length() > 0)
							listText += " ";

						listText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listText = buildShareText(playlist.getCurrentItem());
				}

				// The fallback applies when neither source produced any text.
				if (listText.length() == 0)
				{
					listText = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedTrack));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listText);
				startActivity(shareIntent);

				consumed = true;
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is known and its playlist matches this one. The receivers and
	 * control updates check it so that another screen's playback does not drive this one.
	 */
	@SuppressWarnings("null")
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Each entry's item id is the row position, and its group id is the action, so
	 * onContextItemSelected recovers both from the MenuItem.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem track = playlist.getItem(position);

		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			// The info entry is offered only when the row's track exists.
			menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed)
		{
			// The ringtone entry also needs a device with telephony, as reported by
			// isVoiceCapable.
			if (isVoiceCapable())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id and uses the item id as the row position. Handled groups return
	 * true; anything unknown goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An id of -1 is not one of the row entries added in onCreateItemContextMenu.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Ringtone, notification and alarm share one flow: system-settings write access first,
			// then storage permission, then setAudioAs.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
				}
				break;

			// Builds the share text for the chosen row rather than the playing track, and reports
			// a missing playlist or track with a toast.
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							String shareText = buildShareText(track);

							// An empty result falls back to the same selectedTrack label used by
							// the options-menu share.
							if (shareText.length() == 0)
							{
								shareText =
										getString(R.string.listening_to,
												LabelFormatter.getLabel(this, selectedTrack));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			// Both play groups start the row at once through playTrack.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_IMMEDIATELY:
				playTrack(position);
				getEventPrefix();
				getString(R.string.Audio337444_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337444");
				break;

			// Only records the item and opens the progress dialog. The fetch starts in
			// onPrepareDialog, which sees pendingAudioItem.
			case CONTEXT_MENU_GROUP_INFO:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						track.type.isLiveStream();
						pendingAudioItem = track;
						showDialog(AUDIO_PROGRESS_DIALOG);
					}
				}
				break;

			// Downloads go through the bound cache service when one is known, or through a
			// DOWNLOAD intent that starts it.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri);
						}
						else
						{
							Intent intent =
									new Intent(
											"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Queues a download whose completion plays the track, using a PendingIntent that the
			// cache service fires later, possibly after this activity is gone.
			case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// platform does not merge it with an earlier one that has an equal intent.
						int requestId = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = track.title;

						// The play intent carries what AudioService needs to rebuild the context
						// on its own: index, player type, playlist id and the manager's action
						// prefix.
						Intent playIntent =
								new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio337444_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
						// A nested PendingIntent lets the service ask the manager to reload this
						// playlist's file before playing.
						Intent loadIntent =
								Audio337444_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent =
								PendingIntent.getService(this, requestId, playIntent, 0);

						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								// The playPendingIntent is passed as the completion action.
								audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent intent =
										new Intent(
												"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
										track.uri);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(intent);
							}

							getEventPrefix();
							getString(R.string.Audio337444_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio337444");

						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one, the selection is ignored.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;

			// The cached file is deleted through the bound service, or through a DELETE intent
			// when none is bound.
			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(track.uri);
						else
						{
							Intent intent =
									new Intent(
											"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					boolean isActive =
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isActive)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null)
				{
					boolean isActive =
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isActive)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the playing track, the service seeks to 0 and the saved progress is reset. For
			// any other row, only the saved progress is reset, which needs the cache service.
			case CONTEXT_MENU_GROUP_RESET_LOCATION:
				if (audioService != null && playlist != null)
				{
					boolean needToNotify = false;
					boolean isActive =
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isActive)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);

						needToNotify = true;
					}
					else if (audioCacheService != null)
					{
						// The list is redrawn whenever progress was reset, so progress indicators
						// shown in rows refresh.
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needToNotify = true;
					}

					if (needToNotify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Second step of the set-as-sound flow. It makes sure external storage may be written, then
	 * calls setAudioAs.
	 */
	private void requestRingtonePermission(int type, int trackIndex)
	{
		// Stored in fields because the dialog callbacks and onRequestPermissionsResult run later
		// and need the same type and row.
		pendingType = type;
		pendingTrackIndex = trackIndex;

		int internalResult =
				ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// The type (1, 2 or 3) doubles as the permission request code, so
		// onRequestPermissionsResult can map it straight back.
		if (internalResult != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, the user confirms first;
			// declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType, not the type parameter, is used because
										// this runs later from the dialog.
										ActivityCompat.requestPermissions(Audio337444.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			// Permission is already held, so the sound is set at once.
			switch (type)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is done, so it is cleared to keep onActivityResult from repeating it.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission. The first grant result decides,
	 * and an empty array counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after any result, including codes passed to the base
		// class.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step of the set-as-sound flow when system settings cannot be written. It sends the
	 * user to the settings screen for this package, and onActivityResult resumes with
	 * REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The package URI opens the write-settings page for this app
								// directly.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
								startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Write-settings access is a runtime grant only from API 23 (M). Earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Called by the metadata callbacks when a fetch finishes, possibly off the main thread, so all
	 * UI work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The task and item are cleared first, so a state save during display does not restart the
		// fetch.
		metadataTask = null;
		pendingAudioItem = null;

		// removeDialog discards the progress dialog's cached instance, so the next showDialog
		// builds a fresh one.
		if (handler != null)
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(AUDIO_PROGRESS_DIALOG);

					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");

						// A non-empty song title is added below the track title after a blank
						// line: title A and song B become A, newline, newline, B.
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Builds five lines of stream statistics: online or offline status,
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(AUDIO_DIALOG);

					// Records whether this URI had usable info, as decided by hasNewTrackInfo.
					if (hasNewTrackInfo(item.uri))
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
	}

	/**
	 * False for a null URI or for the URI held in lastInvalidHtml, so a live stream with known-bad
	 * info skips the network fetch.
	 */
	private boolean hasNewTrackInfo(String urlString)
	{
		return urlString != null && !urlString.equals(lastInvalidHtml);
	}



	/**
	 * Builds the two managed dialogs. showDialog calls this once per id until removeDialog
	 * discards the instance, and onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case AUDIO_DIALOG:
				android.view.LayoutInflater factory =
						LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Both ways of dismissing clear showingTrackInfo, so the dialog is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				return dialog;

			case AUDIO_PROGRESS_DIALOG:
				final ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and drops the pending item, so
				// showTrackInfo never runs for it.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;

							pendingAudioItem = null;

							// Removal makes the next showDialog create the dialog again, rather
							// than reuse the cancelled one.
							removeDialog(AUDIO_PROGRESS_DIALOG);
						}
					}
				});
				return dlg;
		}

		return super.onCreateDialog(id);
	}
	/**
	 * For the info dialog, fills the fields from the trackInfo* strings. For the progress dialog,
	 * starts the fetch that will later call showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case AUDIO_DIALOG:
				// Nothing is filled unless the info is marked as showing and the view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section's heading, divider and text share one visibility: all visible
					// when its text is non-empty, all GONE otherwise. The same pattern repeats for
					// album, year, statistics and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied only when a description is shown,
							// since that is the section long enough to scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog's layout pass;
								// scrolling before layout would have no content height to move
								// into.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			// Each show of the progress dialog starts a new fetch for pendingAudioItem. A null
			// item posts an error runnable instead.
			case AUDIO_PROGRESS_DIALOG:
				if (pendingAudioItem != null)
				{
					final AudioItem item = pendingAudioItem;

					// Live streams use MetadataFetchTask, unless their URI is known to give no
					// info, in which case empty metadata is shown at once.
					if (item.type.isLiveStream())
					{
						// The fetch result is delivered through Audio337444MetadataTaskCallback,
						// which is given this activity and the item.
						if (hasNewTrackInfo(item.uri))
						{
							pendingAudioItem = item;

							MetadataFetchTask.Listener listener =
									new Audio337444MetadataTaskCallback(this, item);

							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							metadataTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						}
						else
						{
							// Empty metadata leads showTrackInfo to use only the item's title and
							// description.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingAudioItem = item;

						MetadataListener listener = new Audio337444MetadataListener(this, item);

						// Bundled assets are read from the APK through an AssetFileDescriptor;
						// other items go through RemoteFetchTask with their URI.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;

							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								// A non-empty playlist folder is prefixed to the URI: folder "a"
								// and URI "b.mp3" give "a/b.mp3"; a null or empty folder leaves
								// the URI as it is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

								// openFd throws IOException when the asset is missing or
								// compressed in the APK, which leads to the error path below.
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// The state is cleared before the error runnable is posted, so no
								// stale task or item remains.
								metadataTask = null;

								pendingAudioItem = null;

								if (handler != null)
									handler.post(new Audio337444AssetErrorRunnable(this, item));
							}
						}
						else
						{
							// Remote items are fetched by URI; the listener receives the result.
							RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without an item, there is nothing to fetch, so an error runnable is posted
					// and the failure is tracked.
					if (handler != null)
						handler.post(new Audio337444InfoErrorRunnable(this));

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Returning from the write-settings screen. resultCode is ignored, and access is checked again
	 * directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// With access granted, the stored request moves on to the storage-permission
					// step.
					if (pendingType != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingType, pendingTrackIndex);
				}
				else
				{
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// The base class still gets every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats a missing TelephonyManager as capable. Only PHONE_TYPE_NONE, a device without
	 * telephony, returns false.
	 */
	private boolean isVoiceCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs checks in order and stops at the first failure with a toast: storage mounted, playlist
	 * present, valid row, not a live stream, and telephony for ringtones. It then hands the work
	 * to SetRingtoneService.
	 */
	private void setAudioAs(int trackIndex, int type)
	{
		// The sound file is written to external storage, so that storage must be mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = null;
		if (playlist.isValidIndex(trackIndex))
			track = playlist.getItem(trackIndex);

		if (track == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (track.type.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
		// device.
		if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the track, the playlist folder to resolve its file, and the
		// RingtoneManager type. It reports back through RINGTONE_SET or ERROR broadcasts.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			// Callers pass only the three RingtoneManager constants; any other value throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Formats a track for sharing and always wraps the result in the listening_to string.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details in parentheses come in the order artist, album, year, separated by ", ":
				// title T, artist A, no album, year Y gives "T (A, Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
						details += year;

					title = details + ")";
				}

				// Remote items also get their URI after a space, so the shared text points to the
				// stream.
				if (item.isRemote())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		// An item that is null, or has no title and no URI, still yields listening_to with an
		// empty name.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Keeps the service's playlist in step with a newly loaded or expanded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Needs both a service and a new playlist; otherwise the service keeps what it has.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			Playlist.prepare();

			// If the service's playlist matches the one in the field, only the player state is
			// copied below before the new playlist is handed over.
			if (!oldPlaylist.matches((Object) playlist))
			{
				// A service playlist that matches neither the field nor the new playlist belongs
				// to another screen and is left untouched.
				if (!oldPlaylist.matches(newPlaylist))
					return;

				// The service's position is carried into the new playlist, so the highlighted row
				// stays on the track that is actually playing.
				int position = oldPlaylist.getCurrentIndex();

				// When the old index is -1, or no longer points at the service's current item, the
				// item is looked up in the new list, first as an item and then by URI.
				if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position),
						audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						position = newPlaylist.indexOf(currentItem);
						if (position == -1)
							position = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						position = -1;
				}

				// An index not found stays -1 and fails isValidIndex, so the new playlist's cursor
				// is left as it is.
				if (newPlaylist.isValidIndex(position))
					newPlaylist.setCurrentIndex(position);
			}

			// The new playlist takes over the service's playback state.
			newPlaylist.playerState = audioService.getState();
		}

		// startPosition 0 is set here, as on every playlist hand-over.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * The manager is given the file name and the maximum age in milliseconds, and replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxFileAge)
	{
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.action.LOAD", null, this, Audio337444_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

		startService(intent);
	}

	/**
	 * Asks the manager to write the current playlist to PLAYLIST_FILENAME; its PLAYLIST_SAVED
	 * reply needs no action here.
	 */
	private void savePlaylistToFile()
	{
		Intent intent =
				new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.action.SAVE", null, this, Audio337444_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist travels through the manager's static setter; only the file name goes in the
		// intent.
		Audio337444_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Context-menu group ids, which also select the action in onContextItemSelected. The first
	 * three also serve as permission request codes.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_IMMEDIATELY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_LOCATION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int AUDIO_DIALOG = 2;
	private static final int AUDIO_PROGRESS_DIALOG = 3;

	/**
	 * Request code for the write-settings screen; it has to differ from the permission codes 1 to
	 * 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * The file the manager saves to and loads from for this screen's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio337444_playlist.json";
	private static final String PLAYLIST_PATH = "Audio337444/playlist_351960_214224_337444";

	/**
	 * Intent extra naming the row to play once a playlist and service are both available.
	 */
	private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String LAST_INVALID_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String PENDING_AUDIO_ITEM_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	/**
	 * Keys in getAppPreferences holding the enum names of the repeat and shuffle modes.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * 86,400,000 ms is 24 hours, passed as the MAX_AGE_MILLISECS extra.
	 */
	private static final long PLAYLIST_FILE_MAX_AGE = 86400000L;

	private int toolbarColor;

	/**
	 * The last text given to setTrackTitle. It is compared with no_track to decide whether a real
	 * title is showing, and survives recreation.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
	 * between onStop and the next connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheListener playlistLoader;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Cached views; seekBar and trackTitleView are nulled in onStop and found again when next
	 * needed.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Row label used by the share fallbacks; -1 means no row.
	 */
	int selectedTrack = -1;

	/**
	 * The set-as-sound request waiting on a dialog, permission or settings screen; -1 in both
	 * means none.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound and cacheServiceBound mirror the connections' callbacks.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice.
	 */
	private boolean bindRequested = false;

	/**
	 * Gates on context-menu entries and their handlers; an action runs only if its flag is still
	 * true when selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * True while the info dialog should be showing. It is saved across recreation and cleared by
	 * the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	private boolean titleBlinkOn = false;

	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog, saved so a rotation returns to the same place.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is non-null only from the context-menu request
	 * until showTrackInfo, a cancel or an error clears it.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running fetch, kept so cancel and onDestroy can stop it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Declared volatile so a value written on one thread is seen by hasNewTrackInfo on another.
	 */
	volatile String lastInvalidHtml;

	private boolean playlistExpandable;

	private Playlist playlist;

	private boolean autoPlayFirst;
	private int autoPlayTrack;
	private int rotation;

	/**
	 * Null until onCreateOptionsMenu runs, and null whenever the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;

	private boolean retainingConfig;
	/**
	 * Set when a spinner is wanted before the refresh item exists; onCreateOptionsMenu starts the
	 * spinner and clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action belongs in the menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * One reusable toast, so repeated taps replace its text instead of queuing several toasts.
	 */
	private Toast toast;
	{
		toast = null;
	}

	/**
	 * Created during construction on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	{
		// -1 marks both as unset until onCreate fills them.
		rotation = -1;
		autoPlayTrack = -1;
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible, which makes the time blink
	 * while paused. startTitleBlink stops it and leaves the time visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when AudioService binds. It records the service, syncs the playlist in both
		// directions, then handles any pending autoplay.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; get() may yield null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service playing this playlist starts the blinking time display.
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}

			// Playlist sync needs both sides to exist.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// When the service already holds this playlist, the activity and adapter adopt
					// the service's instance, so index and shuffle changes made by either side are
					// shared.
					if (playlist.matches(currentPlaylist))
					{
						playlist = currentPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given this one without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// The service's playlist may have just been set to this one, in which case
				// samePlaylist is true and a paused service is not restarted.
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// && binds tighter than ||, so this reads as: stopped, or paused on another
					// playlist.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					// Unlike the index request, the first-track request plays whatever the
					// service's state is.
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Run last so the icons reflect stored modes after any playlist swap above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag changes; the service reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service that tracks downloads and cached files per URI.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Like the audio connection, it reaches the service through the binder's reference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Switches the service to the shared cache file, then merges in this screen's own
			// cache file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio337444_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Turns AudioService broadcasts into control and list updates, and ignores them all while the
	 * service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The isPlaylistPlaying check also covers the time before the service connects.
			if (!isPlaylistPlaying())
				return;

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString =
						intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

				// valueOf throws if the extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// While preparing, the title is shown, the pause button appears and progress
					// starts at zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;

					// Paused starts the blinker; playing and stopped call startTitleBlink, which
					// stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;

					// seekBar may be null after onStop, so it is looked up again before being
					// reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// A real title is cleared on stop, while the no_track placeholder is kept.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Every state change redraws the list so the rows' play marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position values use the same units as the seek bar's max, which updateSeekBar
				// sets from the service's duration.
				if (seekBar != null)
				{
					int position =
							intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying =
						intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and a real title is showing.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action))
			{
				String errorMessage =
						intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	
	/**
	 * Handles the playlist manager's replies. Load and expand results replace this playlist and
	 * pass it to the service, and a failed load triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the field is replaced, so it checks whether the service was on
				// the old playlist or had none.
				boolean playlistExpanded =
						audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio337444_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Stored modes override the ones read from the file, so the user's latest
					// choice wins.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs the service's position into the new playlist before the adapter shows
					// it.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, with the modes applied, is written back to the file.
					savePlaylistToFile();

					// A service that was on the old playlist, or on none, is switched to the new
					// instance.
					if (playlistExpanded)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
								titleBlinker.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistExpanded =
						audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio337444_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistExpanded)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is skipped; an unknown name makes valueOf throw.
				String statusString =
						intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				PlaylistStatus status =
						(statusString != null ? PlaylistStatus.valueOf(statusString) : null);

				if (status != null)
				{
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						// Only an expansion error affects the UI, by stopping the spinner that
						// expandPlaylist started.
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the transport and mode buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play gives the service this playlist and its current index (0 without a playlist),
			// then starts it through an intent.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Player type 0 matches the value used when binding.
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getString(R.string.Audio337444_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337444");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When this playlist is playing, the service moves to the previous track; otherwise
			// only the cursor moves and the list redraws, with no playback.
			if (isPlaylistPlaying())
			{
				Intent intent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// The list is redrawn so the highlight follows the moved cursor.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and shows the new state in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
	 * Shows the progress view in the refresh action. When the menu item does not exist yet, the
	 * request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);

			// Cleared because the request has been carried out.
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also clears a pending request, so a later menu build shows no spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The controls are
	 * enabled only while this playlist is the one playing.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop nulls the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The seek bar's range is the track duration, so service positions map to it
					// directly.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when nothing meaningful is showing, so an error
					// message set by the receiver is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					// -1 means no position is known yet, and the display resets to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1)
						setTotalTimeText(TimeFormatter.format(total));
					else
						setTotalTimeText("0:00");

					// While playing, progressUpdater takes over and polls the position once a
					// second.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// Only a user's drag seeks, and only on this playlist. Programmatic
						// setProgress calls pass fromUser false and are ignored.
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// audioService is known to be non-null in this branch.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: disabled bar, zero times, no_track title, blinking stopped and rows
				// redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. A playing flag counts only while this playlist is the
	 * one playing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Masking the flag means another screen's playback still shows the play button here.
		playing &= isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the shuffle icon: accent when shuffling, inactive color otherwise.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				// Only the tint changes here, so the drawable set for another mode stays in place.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the repeat icon: repeat-one for ONE_TRACK, plain repeat for the others, and accent tint
	 * only when repeat is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				// Single-track repeat is the only mode with its own drawable.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					// setColorFilter replaces any earlier filter, so the accent tint set next is
					// what shows.
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			// Created once with empty text; later calls reuse it with setText.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * setTotalTimeText and setCurrentTimeText look up their views once and skip silently if the
	 * layout lacks them.
	 */
	private void setTotalTimeText(String total)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(total);
	}

	private void setCurrentTimeText(String current)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(current);
	}

	/**
	 * Also records statusText, so the saved state and the no_track comparisons see the same text
	 * as the screen.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Stops the blinker and leaves the time visible, despite the name. It acts only when the time
	 * view has already been found.
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service once a second while it is playing, updating the bar and the current time.
	 * It stops rescheduling when playback ends or seekBar is null, which is the case after onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// A -1 position is passed to setProgress, which clamps it into the bar's
						// range, so the bar shows 0.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Rescheduling only while playing ends the loop on pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint()
	{
	}
}
