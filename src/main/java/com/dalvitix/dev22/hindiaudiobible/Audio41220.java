/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar, and drives playback through a bound AudioService, using both intents and direct calls.
 * Downloads and cache records go through a second bound service, AudioCacheService. The playlist
 * is built directly from bundled resource arrays, or, when it is expandable, requested from a
 * playlist manager service that loads, expands and saves a JSON file and answers with local
 * broadcasts. onCreate picks the playlist source, onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. The receivers and the service
 * connection then keep the shared fields playlist, service and statusText and the widgets in step.
 * The item context menu opens a track info dialog backed by background fetch tasks, sets a
 * ringtone through a two-step permission flow, shares a track, and runs download actions.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the media buttons and as the adapter's row-click and
 * context-menu listener. Most fields are declared near the end of the class, after the methods
 * that use them.
 */
public class Audio41220 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Action prefix for intents sent to AudioService. onStart appends "action.START" and the
   * download-and-play context action appends "action.PLAY".
   */
  private static final String AUDIO_INTENT_PREFIX = 
    "com.dalvitix.dev22.hindiaudiobible.audio.";
  /**
   * Action prefix for AudioCacheService intents. It is completed as "action.START",
   * "action.DOWNLOAD" or "action.DELETE" depending on the caller.
   */
  private static final String CACHE_INTENT_PREFIX =
    "com.dalvitix.dev22.hindiaudiobible.AudioCache.";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. loadPlaylist widens it to long when
   * it becomes the playlist file's maximum age.
   */
  private static final int ONE_DAY = 1000 * 60 * 60 * 24;

  /**
   * Request code for the write-settings screen launched from
   * ensureSettingsPermissionThenSetRingtone. onActivityResult matches on it.
   */
  private static final int SETTINGS_PERMISSION_RESULT = 50;

  // Some RecyclerView stuff
  protected RecyclerView recyclerView;
  /**
   * Used both to restore the list position in refreshAdapter and to read the first fully visible
   * row in savePlaylistPosition.
   */
  protected LinearLayoutManager layoutManager;

  //-------------------------------------------------------------------------
  // Interface

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final boolean isHelperEnabled()
  {
    // Asks the static helper whether it is enabled for this activity, passing the key "none".
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    // Class names come from a string-array resource, so changing the list needs no code change.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio41220_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // super.onCreate runs first, so setContentLayout has inflated audio_main before any
    // findViewById below.
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers all three receivers through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // The title is set from the same resource that getActivityTitle returns.
    setActivityTitle(R.string.Audio41220_activity_title);

    // Inflate the music control widget if it's in a ViewStub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The music controls may be a ViewStub. -1 is View.NO_ID, so the inflated root keeps the id
    // from its own layout instead of being given a new one, and applyToolbarColors can still find
    // it by R.id.music_controls.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }


    // The buttons are looked up only when the field is still null. setPlayPauseVisible uses the
    // same lazy lookup, so either path can run first.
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

    // Previous, next, shuffle and repeat are not kept in fields. They only need this activity as
    // their click listener, and onClick tells them apart by view id.
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }

    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes never resize the RecyclerView itself, so it can skip a full layout pass when the
    // adapter is swapped or notified.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // This local becomes true if the track info dialog was open or a metadata fetch was in
    // progress. Either case makes the playlist load below use a max age of 0 instead of ONE_DAY.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      // Restore saved state
      this.showingTrackInfo =
        savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = this.showingTrackInfo;

      lastInvalidPage =
        savedInstanceState.getString(KEY_LAST_BAD_URL);

      // A non-null pending item means the progress dialog was up when the state was saved.
      // onSaveInstanceState stores it only in that case.
      pendingItem =
        savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        showingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(KEY_SHOUTCAST_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_SHOUTCAST_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_SHOUTCAST_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_SHOUTCAST_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST_INFO);
      trackInfoDescription =
        savedInstanceState.getString(KEY_SHOUTCAST_DESCRIPTION);

      trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);

      // setTrackTitle stores the value back into statusText and pushes it to the title view, so
      // the title text survives rotation.
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // progressPending records that the refresh animation was asked for before the menu existed.
      // onCreateOptionsMenu starts the animation once the refresh item is available.
      progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
      needRefresh = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
      playlistExpandable =
        savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track should start automatically. A valid index is consumed once, either in
      // refreshAdapter or in onServiceConnected, whichever has both the playlist and the service
      // first.
      autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoScroll = false;

    // When the manager is idle, this activity decides how the playlist is obtained. Otherwise the
    // manager's later broadcast will supply it.
    if (!Audio41220_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio41220_track_types,
        R.array.Audio41220_track_files);
      if (playlistExpandable) {
        // Load the playlist.  It may be saved, auto-generated or empty.
        needRefresh = true;
        // Example: after rotating with the track info dialog open, the max age is 0 rather than
        // 86,400,000 ms, so the request is not satisfied by a saved file's age alone.
        loadPlaylist(this.showingTrackInfo || showingTrackInfo ?
          0 : ONE_DAY);
      } else {
        // Build the playlist from the bundled track resources
        Playlist.PlaylistExpander pe =
            new Playlist.PlaylistExpander(this);
        // The expander is given a fixed asset path and filled from four parallel resource arrays:
        // files, titles, descriptions and types. The same path is used in expandPlaylist so both
        // routes describe the same list.
        pe.path = "Audio41220/" + "playlist_351960_214224_41220";
        pe = pe.addTracks(this, R.array.Audio41220_track_files, R.array.Audio41220_track_titles,
          R.array.Audio41220_track_descriptions,
          R.array.Audio41220_track_types);
        pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        // Shuffle and repeat come from the stored preferences, so a freshly built list starts with
        // the modes the user picked last time.
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        // The id is this class's name. Playlist.matches comparisons against the service's list
        // rely on the lists built here and in expandPlaylist carrying the same id.
        pe.id = this.getClass().getName();
        playlist = pe.build();
        // The bundled playlist is ready at once, so the adapter is installed now instead of
        // waiting for a manager broadcast.
        refreshAdapter();
      }

    } else {
      // Playlist manager is busy.  When it has loaded or expanded
      // the playlist, the PlaylistManagerReceiver sets up the adapter
      // and turns off the refresh action animation.
      if (savedInstanceState == null) {
        // The chained assignment sets both flags from one check. It happens only on a fresh start,
        // because a restored bundle already supplied them.
        needRefresh = playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio41220_track_types,
            R.array.Audio41220_track_files);
      }

      // If the options menu is not built yet, startRefreshAnimation only sets progressPending, and
      // the spinner appears when the menu is created.
      if (Audio41220_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Always play stuff via the music volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add an ad to the UI by dynamically inserting an AdView
    // into the view hierarchy.
    AdManager.loadBanner(this, (LinearLayout)findViewById(
        R.id.contentAdLayout));

    // Remember the screen rotation, if possible
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    // The rotation is stored in displayRotation. A null display leaves it at -1.
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to derive the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * -1 for primary is a sentinel meaning "resolve from the toolbar theme attribute". Any other
   * value is used directly. If the theme attribute is missing, primaryColor keeps its current
   * value.
   */
  private void applyThemeColors(int primary)
  {
    if (primary == -1) {
      int resId = ThemeUtils.resolveResourceId(this,
          R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor =
            ThemeUtils.getForegroundColor(
                ThemeUtils.getThemedContext(this, resId));
      }
    } else {
      primaryColor = primary;
    }
    // Secondary falls back to primary and is then replaced by the theme's inactive variant when a
    // toolbar theme is available. The shuffle and repeat icons use it for their off state.
    secondaryColor = primaryColor;
    int resId = ThemeUtils.resolveResourceId(this,
        R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor =
          ThemeUtils.getInactiveColor(
              ThemeUtils.getThemedContext(this, resId), primaryColor);
    }

    // Play, pause, previous, next, the title and both time labels get the primary color. Shuffle
    // and repeat start in the secondary color until updateShuffleIndicator and
    // updateRepeatIndicator retint them for the active mode.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    final TextView trackProgress =
        (TextView) findViewById(R.id.time_current);
    if (trackProgress != null) {
      trackProgress.setTextColor(primaryColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(
        R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(
        R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
    }

    final TextView trackDuration =
        (TextView) findViewById(R.id.time_total);
    if (trackDuration != null) {
      trackDuration.setTextColor(primaryColor);
    }
  }

  @Override
  protected final void applyToolbarColors(int toolbar, int themed)
  {
    // -1 for toolbar leaves the control strip background untouched. The themed value is always
    // passed on, where -1 again means "derive from the theme".
    if (toolbar != -1) {
      toolbarColor = toolbar;


      // The music controls root is cast to LinearLayout, so its layout must use one for this cast
      // to succeed.
      LinearLayout musicControls = (LinearLayout)
          findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(
            toolbarColor);
      }
    }



    applyThemeColors(themed);
  }

  private static String getEventName()
  {
    // Builds "audio_event" by lowercasing "Audio" and adding a suffix.
    return "Audio".toLowerCase()
        + "_event";
  }

  @Override
  protected void onStart()
  {
    // Runs before the bindings and receivers below, which onStop undoes in the opposite direction.
    super.onStart();

    // Re-read on every start, so a change made in the preferences screen is picked up when the
    // user returns.
    playbackType = PodcastPreferences.getPlayerType(this);

    // Bind to Audio Service
    if (!serviceBound && !serviceBinding) {
      // serviceBinding stops a second bindService while the first connection is still pending.
      // serviceBound only becomes true in onServiceConnected, and onStop clears both.
      serviceBinding = true;
      Intent intent = new Intent(AUDIO_INTENT_PREFIX + "action.START",
          null, this, AudioService.class);
      // The player type extra is always sent as 0 from this activity, here and in the play
      // intents.
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    // The cache binding is guarded only by cacheBound, which is set in
    // cacheConnection.onServiceConnected and cleared in onStop or on disconnect.
    if (!cacheBound) {
      bindService(new Intent(CACHE_INTENT_PREFIX + "action.START", null, this, AudioCacheService.class),
          cacheConnection, BIND_AUTO_CREATE);
    }

    // Receive broadcasts from the service
    if (serviceReceiver == null) {
      // The service's state, now-playing text, position, track and error broadcasts all go to one
      // receiver, which ignores them unless this playlist is the one playing.
      IntentFilter filter =
        new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }

    // Receive broadcasts from the SetRingtoneService
    if (ringtoneReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Ringtone results arrive by local broadcast. The receiver currently takes no action on
      // either action.
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register receiver for the Playlist Manager
    if (playlistReceiver == null) {
      // The playlist manager reports load, not-loaded, save, expand and error outcomes here. Each
      // receiver field is non-null only between this registration and onStop.
      IntentFilter filter = new IntentFilter(
          "com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The service is usually not connected yet at this point, so this shows the stopped "no track"
    // state until onServiceConnected calls it again.
    updateMediaControls();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are checked on restart. The bundled list cannot change while the
    // activity is stopped.
    if (playlistExpandable) {
      // If we can refresh, check the status to see if something changed
      // while we were stopped.
      AdManager.refresh();

      // An EXPANDED status triggers a new expansion, and SAVED reloads the file subject to the
      // one-day age limit. Other statuses leave the current list as it is.
      PlaylistStatus status = Audio41220_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the playlist if it is older than a day
        loadPlaylist(ONE_DAY);
      }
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

  @Override
  protected void onPause() 
  {
    super.onPause();
    // The scroll position and player state are saved on every pause, so refreshAdapter can restore
    // the position even if the activity is later destroyed.
    savePlaylistPosition();

    // Set true in onRetainCustomNonConfigurationInstance during a configuration change and cleared
    // again on each pause.
    retainingInstance = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    // Reloads the banner into the same container onCreate used.
    AdManager.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() 
  {
    super.onStop();

    // The playlist is saved before the services are unbound, while playlist still holds the latest
    // order and modes.
    if (playlistExpandable) {
      // Skipped while the manager is saving or expanding. An expansion already saves its own
      // result because of the SAVE_AFTER_EXPANDING extra.
      if (!Audio41220_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      // cancel(true) interrupts the task, and doInBackground checks isCancelled before each
      // playlist item, so a long reconciliation stops early.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Only the flags are reset here. The service field keeps its reference until onDestroy clears
    // it.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      // Unlike service, cacheService is dropped at once, so every cache action after onStop falls
      // back to sending intents.
      cacheService = null;
    }

    // Every receiver is unregistered and nulled so the null checks in onStart register a fresh one
    // on the next start.
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clear UI references
    trackTitle = null;
    // These views are looked up again lazily. A null trackTitle also makes updateMediaControls
    // refresh the title from the service.
    seekBar = null;

    // Clears the spinner and progressPending, so a stopped activity does not resume with a stale
    // animation.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() 
  {
    // A running metadata task would later post showTrackInfo to a destroyed activity, so it is
    // cancelled first.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // Clear references
    pendingItem = null;
    // Stops the timer that blinks the current-time label while paused.
    blinkHelper.stop();
    service = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the coming teardown as a configuration change. onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);
    // The pending item is saved only when present. onCreate treats its presence as "the metadata
    // progress dialog was up".
    if (pendingItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
    }

    outState.putString(KEY_LAST_BAD_URL, lastInvalidPage);

    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing. Otherwise the
    // last stored trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScroll = trackInfoView.findViewById(
        R.id.scrollview);
      if (trackInfoScroll != null) {
        trackInfoScrollY = trackInfoScroll.getScrollY();
        outState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(KEY_SHOUTCAST_TITLE, trackInfoTitle);
    outState.putString(KEY_SHOUTCAST_ALBUM, trackInfoAlbum);
    outState.putString(KEY_SHOUTCAST_ARTIST, trackInfoArtist);
    outState.putString(KEY_SHOUTCAST_YEAR, trackInfoYear);
    outState.putString(KEY_SHOUTCAST_INFO, trackInfoShoutcast);
    outState.putString(KEY_SHOUTCAST_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS, progressPending);
    outState.putBoolean(KEY_REFRESH_ACTION, needRefresh);
    // Each value here is read back in onCreate under the same key. Renaming a key on one side only
    // loses that piece of state across recreation.
    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    // All restoring is done in onCreate from savedInstanceState, so nothing extra happens here.
    super.onRestoreInstanceState(inState);
  }

  //-------------------------------------------------------------------------
  // PlaylistManager control

  private void expandPlaylist()
  {
    // Sends an EXPAND request to the playlist manager. The result comes back as a
    // PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast carrying ERROR_EXPANDING.
    Intent intent = new Intent(
        "com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.action.EXPAND", null, 
        getApplicationContext(), Audio41220_PlaylistManager.class);

    // Set up the PlaylistExpander
    Playlist.PlaylistExpander pe =
        new Playlist.PlaylistExpander(this);
    pe.path = "Audio41220/" + "playlist_351960_214224_41220";

    pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.id = this.getClass().getName();
    // The manager receives an empty template playlist with the same path, modes and id as the one
    // built in onCreate. It is handed over before startService so the manager can fill it from the
    // resource ids below.
    Audio41220_PlaylistManager.setCurrentPlaylist(pe.build());

    // Set up resources that specify the files to read
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio41220_track_files);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio41220_track_titles);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio41220_track_descriptions);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio41220_track_types);

    // Set up output filename
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio41220_playlist.json");

    // Set flag to save immediately after expanding
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    // The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
    // stopRefreshAnimation.
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The list currently shown. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by the
   * service's own matching list in onServiceConnected.
   */
  private Playlist playlist;

  /**
   * Installs the adapter or swaps its playlist, restores the saved scroll position, then consumes
   * any pending autoplay request.
   */
  private void refreshAdapter()
  {
    // Returns quietly if the RecyclerView is missing.
    if (recyclerView == null) return;

    // The first call creates the adapter with this activity as both listeners. Later calls keep
    // the adapter and only replace its playlist, so scroll state and view holders are reused.
    if (recyclerView.getAdapter() == null) {
      // Install the recycler adapter to map the audio items to the view
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this, // ContextMenuListener
              this, // ItemClickListener
              playlist,
              R.layout.audio_list_row_audio41220));
    } else { // Refresh
      PlaylistAdapter adapter = (PlaylistAdapter)
          recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position
    SharedPreferences prefs = getPreferences(0);
    // listIndex is written by savePlaylistPosition in the same activity-private preferences. It
    // defaults to row 0.
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If we have a pending autoplay, check it here
    if (playlist != null && service != null) {
      // The autoplay track starts only if the service is stopped, or paused on another playlist.
      // Example: paused on this same playlist, nothing starts, but the index is still cleared to
      // -1 so it is never retried.
      if (autoPlayIndex >= 0) {
        boolean autoPlaying = playlist.matches(service.getPlaylist());
        if (service.isStopped() ||
          (service.isPaused() && !autoPlaying)) {

          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else {
        // Without a pending auto-scroll request the method ends here and pendingAutoScroll stays
        // false.
        if (!pendingAutoScroll) return;

        boolean autoPlaying = playlist.matches(service.getPlaylist());
        if (service.isStopped() ||
          (service.isPaused() && !autoPlaying)) {

          playTrack(0);
        }
      }
      pendingAutoScroll = false;
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (index < 0) return;

    playTrack(index);

    getEventName();
    getString(R.string.Audio41220_activity_title);
    // Every play path in this class records the same category, action and label.
    Analytics.trackEvent("Audio",
        "Play",
        "Audio41220");
  }

  /**
   * Moves the playlist cursor to index, pushes the list to the service, and asks it to play that
   * index with an intent. If the service is not bound yet, the same intent is used to bind.
   */
  private void playTrack(int index)
  {
    // Retrieve the selected item and play it
    if (playlist != null) {
      // The cursor moves even if the service is missing, so the list highlight follows the tap.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read through the adapter, not the playlist, so the index must match the
    // adapter's current rows.
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && service != null) {
      service.setPlaylist(playlist);
      // startPosition 0 and autoplay off are set before the intent, so the service starts the
      // chosen track from the beginning.
      service.startPosition = 0;
      service.setAutoPlay(false);

      // Generate an Intent to start that song playing
      Intent intent = new Intent(service.getPlayAction(), null,
        this, service.getClass());
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling the view reference makes updateMediaControls and setTrackTitle look it up again,
      // and lets updateMediaControls replace the title with the service's now-playing text.
      trackTitle = null;

      // The service may not be running yet.  Bind to it
      // so we can update the UI.
      if (!serviceBound) {
        serviceBinding = true;
        // Binding with the play intent lets onServiceConnected run updateMediaControls once the
        // service starts.
        bindService(intent, serviceConnection,
          Context.BIND_AUTO_CREATE);
      } else { // Service already bound
        updateMediaControls();
      }
    }
  }

  //-------------------------------------------------------------------------
  // Playback options

  private SharedPreferences getAudioPreferences()
  {
    // A private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
    // getPreferences(0), which stores the list position.
    return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the shown playlist, the indicator and the stored
   * preference, then shows msg as a toast if it is not empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String msg)
  {
    // Save repeat mode to service
    if (service != null) {
      service.setRepeatMode(repeat);
    }

    // Save repeat mode to playlist
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }

    // Update UI
    updateRepeatIndicator(repeat);

    // Save to preferences
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The enum name is stored so getRepeatMode can rebuild the value with valueOf.
        editor.putString("REPEAT_MODE", repeat.name());
        // commit writes synchronously, so the next getRepeatMode call, such as from
        // onPrepareOptionsMenu, already sees the new value.
        editor.commit();
      }
    }


    // Notify user
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Applies a shuffle mode to both lists. Choosing SEQUENTIAL only sets the flag and does not
   * restore any order.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg)
  {
    // Save shuffle mode to playlist
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        // Reorders the shown playlist in place as soon as shuffle is turned on.
        playlist.shuffle();
      }
    }

    // Save shuffle mode to service's playlist
    Playlist servicelist = service != null ? service.getPlaylist() : null;
    if (servicelist != null) {
      servicelist.shuffleMode = shuffle;
      // The service's list is shuffled only if there is no shown list, or its order differs from
      // the freshly shuffled one. When both already share an order, a second shuffle would move
      // the service's list out of step with the rows on screen.
      if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicelist.hasSameOrder(playlist))) {

        servicelist.shuffle();
      }
    }

    // Update UI
    updateShuffleIndicator(shuffle);


    // Here is where we save to preferences
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The shuffle mode is stored under "PLAYLIST_MODE", which getShuffleMode reads back.
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      }
    }



    // Notify user
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The preference, defaulting to "OFF", is checked first, so repeat is non-null whenever
   * preferences exist. The playlist, then the service, then OFF are used only when preferences are
   * unavailable. Example: stored "ONE_TRACK" gives ONE_TRACK. valueOf throws
   * IllegalArgumentException for a name that is not in the enum.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeat = null;


    // Retrieve from preferences
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String repStr =
        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeat = Playlist.RepeatMode.valueOf(repStr);
    }



    if (repeat == null) {
      // Retrieve from playlist
      if (playlist != null) {
        repeat = playlist.repeatMode;

      // Or from the service
      } else if (service != null) {
        repeat = service.getRepeatMode();

      // Or default
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }

    return repeat;
  }

  /**
   * Same order as getRepeatMode: the "PLAYLIST_MODE" preference defaulting to SEQUENTIAL, then the
   * playlist, then the service, then SEQUENTIAL. An unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffle = null;

    // Retrieve from preferences
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String shuffleStr =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffle = Playlist.ShuffleMode.valueOf(shuffleStr);
    }



    if (shuffle == null) {
      // Retrieve from playlist
      if (playlist != null) {
        shuffle = playlist.shuffleMode;

      // Or from the service
      } else if (service != null) {
        shuffle = service.getShuffleMode();

      // Or default
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffle;
  }

  //-------------------------------------------------------------------------
  // Menus

  private void savePlaylistPosition()
  {
    // Returns quietly when there is no layout manager.
    if (layoutManager == null) return;

    // If no row is fully visible, the method returns NO_POSITION (-1), which is stored as 0 so the
    // restore scrolls to the top.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          // The player state name and the cursor index are saved with the scroll position.
          // refreshAdapter only reads back listIndex.
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  // Refresh is only put on the options menu if we can re-expand the playlist.

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Builds the menu from the layout, then removes Share and Refresh when their flags are off.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the action bar with its own icon. Otherwise it is removed from the
    // menu.
    if (showShareAction) {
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

    // If Refresh is allowed, add it to the menu
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The inflater and menu go to the base class's own createOptionsMenu, not to
    // onCreateOptionsMenu.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu opens, so the checked radio items follow the stored modes even after
    // the on-screen buttons changed them.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null) {
        MenuItem radio = null;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          radio = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
        } else {
          radio = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
        }
        if (radio != null) {
          radio.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int radioId = R.id.repeat_mode_off;
        // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and any
        // other mode keeps repeat_mode_off.
        switch (mode) {
          case ONE_TRACK: radioId = R.id.repeat_mode_single; break;
          case ALL_TRACKS: radioId = R.id.repeat_mode_all; break;
          default: break;
        }
        MenuItem radio = repeatSubmenu.findItem(radioId);
        if (radio != null) {
          radio.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    // Any selection left unhandled falls through to the superclass.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Let the user know there is no current track
        Toast.makeText(this,
                R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        // This item always shows the "no current track" toast and does nothing else.
        handled = true;
        break;

      case R.id.refresh:
        // Expand playlist (and then save it to disk)
        savePlaylistPosition();
        // The list position is saved before expansion so refreshAdapter can scroll back to it once
        // PLAYLIST_EXPANDED arrives.
        expandPlaylist();

        // Analytics
        getEventName();
        getString(R.string.Audio41220_activity_title);
        Analytics.trackEvent("Audio",
                "Refresh",
                "Audio41220");

        // Refresh is logged twice: once with the activity label and once with a null label.
        Analytics.trackEvent("Audio",
                "Refresh", null);

        handled = true;
        break;

      case R.id.repeat_mode_all:
        // The repeat items count as handled only when a playlist exists. Otherwise the superclass
        // also receives the selection.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        // Share text comes from the playing service when it has a track, appending the item URI
        // for remote items. Otherwise it comes from the shown list's current item, and finally
        // from a label for currentTrackIndex.
        String desc = "";
        if (service != null && service.hasTrack()) {
          String title = service.getNowPlayingText();
          if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
            desc = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = service.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (desc.length() > 0) desc += " ";
            desc += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          desc = buildTrackDescription(
            playlist.getCurrentItem());

        }
        if (desc.length() == 0) {
          String label = LabelFormatter.getLabel(this, currentTrackIndex);
          desc = getString(R.string.listening_to, label);
        }
        // ACTION_SEND with plain text lets the system pick the receiving app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, desc);
        startActivity(intent);
        handled = true;
        break;
      // The shuffle items leave handled false, so the superclass also sees them after the mode
      // changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (service != null) {
          // Stop goes through an intent on the service's own class, which works while the service
          // is still bound.
          startService(new Intent(service.getStopAction(), null,
            this, service.getClass()));
        }
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  //-------------------------------------------------------------------------
  // Context menu

  private boolean isPlayingThisPlaylist()
  {
    // True only when the service is present and holds a list that matches the shown one. Seeking,
    // progress, blinking and service broadcasts are all gated on it.
    return service != null && playlist != null &&
        playlist.matches(service.getPlaylist());
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // A null list or an invalid index adds no items, so no menu appears for that row.
    if (playlist == null || !playlist.isValidIndex(index)) return;

    // Create a context menu for the selected item
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
      // the item id carries the row index. onContextItemSelected decodes both.
      menu.add(6, index, 0,
        R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // A ringtone also needs telephony. With the flags as initialized, only track info and share
    // are offered.
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, index, 0,
        R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, index, 0,
        R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, index, 0,
        R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, index, 0,
        R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row index chosen when the menu was built. -1 marks an item added
    // elsewhere and is passed on.
    int index = item.getItemId();

    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 6: // Track info
        if (playlist == null) break;

        final AudioItem item5 = playlist.getItem(index);
        if (item5 != null) {
          item5.type.isLiveStream();
          // The item is stored before showDialog so onPrepareDialog can find it and start the
          // matching fetch task.
          pendingItem = item5;
          showDialog(DIALOG_METADATA);
        }
        break;

      case 1: // Ringtone
        if (ringtoneAllowed) {
          // Setting any sound needs two grants in order. The write-settings permission comes
          // first, and its result path continues on to the storage permission with the same type
          // and index.
          if (canWriteSettings()) {
            ensureStoragePermissionThenSetRingtone(1, index);
          } else {
            ensureSettingsPermissionThenSetRingtone(1, index);
          }
        }
        break;

      case 2: // Notification
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermissionThenSetRingtone(2, index);
          } else {
            ensureSettingsPermissionThenSetRingtone(2, index);
          }
        }
        break;

      case 3: // Alarm
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermissionThenSetRingtone(3, index);
          } else {
            ensureSettingsPermissionThenSetRingtone(3, index);
          }
        }
        break;

      case 4: // Share
        Intent intent = null;
        if (shareAllowed) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Share text for one row comes from buildTrackDescription. The label fallback is
              // used only if that text is empty.
              String desc = buildTrackDescription(audioItem);

              if (desc.length() == 0) {
                String label = LabelFormatter.getLabel(this, currentTrackIndex);
                desc = getString(R.string.listening_to, label);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, desc);

            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      default:
        // Groups 11 to 19 are decoded in this nested switch. Any other group goes to the
        // superclass.
        switch (item.getGroupId()) {
          case 11: // Download and play
            if (playlist != null) {
              final AudioItem item3 = playlist.getItem(index);
              if (item3 != null && item3.isDownloadable() &&
                !item3.type.isLiveStream()) {

                // Prepare the parameters needed to play the file
                int requestCode = IdGenerator.next();
                Playlist playlist2 = playlist;
                String title = item3.title;
                Intent playIntent = new Intent(AUDIO_INTENT_PREFIX +
                  "action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                if (playlist2 != null) {
                  playIntent.putExtra(
                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                    playlist2.id);
                }
                playIntent.putExtra(
                  "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio41220_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                }

                // Lets the service reload the playlist if needed
                Intent downloadIntent = Audio41220_PlaylistManager.createLoadIntent(
                  this, "Audio41220_playlist.json");
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), downloadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(
                  this, requestCode, playIntent, 0);

                if (pendingIntent != null) {
                  // If the cache service is bound, the download is queued directly with the play
                  // PendingIntent. Otherwise a DOWNLOAD intent carrying the same PendingIntent and
                  // the autoplay flag starts the cache service.
                  if (cacheService != null) {
                    cacheService.enqueueDownload(item3.uri,
                        false, true,
                        pendingIntent);
                  } else {
                    // Use the intent to start the download service
                    intent = new Intent(CACHE_INTENT_PREFIX +
                        "action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                        item3.uri);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                        true);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                    startService(intent);
                  }

                  getEventName();
                  getString(R.string.Audio41220_activity_title);
                  Analytics.trackEvent("Audio",
                      "Play",
                      "Audio41220");
                } else {
                  Toast.makeText(this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case 12: // Download
            if (playlist != null) {
              final AudioItem item4 = playlist.getItem(index);
              // Only downloadable, non-live items are fetched. Here the download has no autoplay.
              if (item4 != null && item4.isDownloadable() &&
                !item4.type.isLiveStream()) {

                if (cacheService != null) {
                  cacheService.download(item4.uri);
                } else {
                  Intent intent2 = new Intent(CACHE_INTENT_PREFIX +
                      "action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                      item4.uri);
                  intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                      false);
                  startService(intent2);
                }
              }
            }
            break;
          case 13: // Cancel Download
            // Cancel needs the bound cache service. There is no intent fallback, so nothing
            // happens after onStop.
            if (playlist != null && cacheService != null) {
              AudioItem cacheItem = playlist.getItem(index);
              if (cacheItem != null) {
                cacheService.cancelDownload(cacheItem.uri);
              }
            }
            break;
          case 14: // Play track
            playTrack(index);

            getEventName();
            getString(R.string.Audio41220_activity_title);
            Analytics.trackEvent("Audio",
                "Play",
                "Audio41220");
            break;
          case 15: // Play asset
            playTrack(index);

            getEventName();
            getString(R.string.Audio41220_activity_title);
            Analytics.trackEvent("Audio",
                "Play",
                "Audio41220");
            break;
          case 16: // Pause current track
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing. A tap on any other row is ignored.
            if (service != null && playlist != null &&
                playlist.matches(service.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              service.startPosition = 0;
              service.setAutoPlay(false);
              startService(new Intent(service.getPauseAction(), null,
                this, service.getClass()));
            }
            break;
          case 17: // Stop current track
            if (service != null && playlist != null &&
                playlist.matches(service.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              service.startPosition = 0;
              service.setAutoPlay(false);
              startService(new Intent(service.getStopAction(), null,
                this, service.getClass()));
            }
            break;
          case 18: // Rewind track
            if (service != null && playlist != null) {
              boolean changed = false;
              // For the row now playing, the service seeks to 0 and the stored progress is reset.
              // For another row only the stored progress is reset, which needs the bound cache
              // service. The rows are redrawn in either case.
              if (playlist.matches(service.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                service.startPosition = 0;
                service.setAutoPlay(false);
                service.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(index), 0);
                }
                changed = true;
              } else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
                changed = true;
              }

              // Force refresh of UI for the item
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19: // Delete downloaded file
            if (playlist != null) {
              final AudioItem item2 = playlist.getItem(index);
              if (item2 != null) {
                // Deletion goes straight to the bound cache service, or through a DELETE intent
                // when unbound.
                if (cacheService != null) {
                  cacheService.deleteCachedFile(item2.uri);
                } else {
                  intent = new Intent(CACHE_INTENT_PREFIX +
                      "action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                      item2.uri);
                  startService(intent);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
        break;
    }

    // Every recognized group reports handled, even when its guard skipped the action.
    return true;
  }

  // If WRITE_EXTERNAL_STORAGE permission has not been granted,
  // explain why if needed, then request the permission.
  private void ensureStoragePermissionThenSetRingtone(int type, int index)
  {
    // Both fields describe one pending request: storagePermissionRequest holds the sound type 1 to
    // 3, and settingsPermissionRequest holds the row index. -1 in both means nothing is pending.
    storagePermissionRequest = type;
    settingsPermissionRequest = index;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // The storage permission is requested with the type as the request code, so
    // onRequestPermissionsResult knows which sound to set. A rationale dialog comes first when the
    // platform says one should be shown.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      boolean shouldShowExplanation =
          ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (shouldShowExplanation) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio41220.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        storagePermissionRequest);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining or cancelling the rationale dialog clears the pending request, so
                    // a later permission result cannot act on stale values.
                    storagePermissionRequest = -1;
                    settingsPermissionRequest = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                storagePermissionRequest = -1;
                settingsPermissionRequest = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(Audio41220.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    } else { // STORAGE permission already granted
      // With the permission already granted, type 1, 2 or 3 maps straight to the ringtone,
      // notification or alarm constant and the pending state is cleared.
      switch (type) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      storagePermissionRequest = -1;
      settingsPermissionRequest = -1;
    }
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onOkClick,
                                    DialogInterface.OnCancelListener onCancel)
  {
    // Both buttons share one listener, which tells them apart by the which argument. A back-press
    // cancel goes to the separate cancel listener.
    new AlertDialog.Builder(Audio41220.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onOkClick)
        .setNegativeButton(android.R.string.cancel, onOkClick)
        .setOnCancelListener(onCancel)
        .create().show();
  }

  // Callback for STORAGE permission request
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // Request codes 1, 2 and 3 match the sound types. The row index was left in
    // settingsPermissionRequest. An interrupted request delivers an empty grant array and sets
    // nothing.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(settingsPermissionRequest,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(settingsPermissionRequest,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(settingsPermissionRequest,
              RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared after every result, including codes passed to the superclass.
    storagePermissionRequest = -1;
    settingsPermissionRequest = -1;
  }

  // Check for right to change system settings.
  // Needed to set ringtone.
  private void ensureSettingsPermissionThenSetRingtone(int type, int index)
  {
    // Stores the pending type and index, then shows a dialog whose OK button opens the system
    // screen for this package's write-settings permission. onActivityResult continues the flow.
    storagePermissionRequest = type;
    settingsPermissionRequest = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.dalvitix.dev22.hindiaudiobible"));
                // Started for a result, so onActivityResult runs when the user comes back and can
                // re-check the permission.
                Audio41220.this.startActivityForResult(intent, SETTINGS_PERMISSION_RESULT);
              }
              break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                storagePermissionRequest = -1;
                settingsPermissionRequest = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            storagePermissionRequest = -1;
            settingsPermissionRequest = -1;
          }
        });
  }

  // API 23+ needs to ask permission for changing system settings
  // in order to set the ringtone.
  private boolean canWriteSettings()
  {
    boolean canWrite;
    // Before API 23 no runtime check exists and writing settings is treated as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = android.provider.Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  //-------------------------------------------------------------------------
  // Track info

  int trackInfoScrollY;
  /**
   * Text shown in the track info dialog. It is filled by showTrackInfo, kept across rotation
   * through the instance state, and read in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched. It is cleared when the fetch ends, fails or is
   * cancelled.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile because it may be read and written away from the main thread. isNewPage compares URLs
   * against it.
   */
  volatile String lastInvalidPage;

  /**
   * Called when a metadata fetch finishes. The dialog work is posted to the main-thread handler.
   * The task and pending fields are cleared right away so a cancel or rotation no longer refers to
   * a finished fetch.
   */
  void showTrackInfo(final AudioItem item,
                             final StreamMetadata result)
  {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public final void run()
        {
          // Close the progress dialog
          removeDialog(DIALOG_METADATA);

          final String lineSep = System.getProperty("line.separator");

          // The empty metadata marker is compared by reference, so only the StreamMetadata.empty()
          // instance or null counts as "no metadata".
          if (result == null || result == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String screenTitle = result.getSongTitle();
            if (screenTitle.length() > 0) {
              // Example: item title "Intro" and song title "Part 1" become "Intro", two line
              // separators, then "Part 1".
              trackInfoTitle = item.title + lineSep + lineSep + screenTitle;
            } else {
              trackInfoTitle = item.title;
            }
            // Any non-zero status reads as online. The lines after it add current and unique
            // listeners, peak, max and bitrate, each on its own line.
            boolean online = result.status != 0;
            int statusId = online ? R.string.metadata_status_online :
              R.string.metadata_status_offline;
            trackInfoShoutcast = getString(statusId);
            trackInfoShoutcast += lineSep + 
              getString(R.string.metadata_current_listeners, 
                result.currentListeners, 
                result.uniqueListeners);
            trackInfoShoutcast += lineSep +
              getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackInfoShoutcast += lineSep +
              getString(R.string.metadata_max_listeners, result.maxListeners);
            trackInfoShoutcast += lineSep +
              getString(R.string.metadata_bitrate, result.bitrate);
          }

          // Artist, album and year are blanked, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          // The analytics label depends on whether the item's URL differs from the last one
          // recorded as invalid.
          if (isNewPage(item.uri)) {
            Analytics.trackEvent("Audio",
                "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackEvent("Audio",
                "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  private boolean isNewPage(String url)
  {
    // A null URL always counts as not new. Example: if lastInvalidPage equals the item's URI, it
    // is not new and the live-stream fetch is skipped.
    return url != null && !url.equals(lastInvalidPage);
  }

  @Override
  protected Dialog onCreateDialog(int id) 
  {
    // Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
    // refreshes their contents on each show.
    Dialog dialog = null;
    switch(id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        // reach its child views and scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
            null);

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Closing the dialog in either way clears showingTrackInfo, so it is not reopened
              // after rotation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case DIALOG_METADATA:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the spinner stops the fetch and removes the dialog. When no task is
            // running the dialog is simply left cancelled.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_METADATA);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs on every showDialog, including the automatic re-show after rotation, so each show of
    // DIALOG_METADATA starts a new fetch for pendingItem.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_METADATA:
        final AudioItem item = pendingItem;

        if (item != null) {

          // Live streams get their info from the stream server,
          // other tracks from the file itself.
          if (item.type.isLiveStream()) {

            // Only fetch the metadata if the page has not
            // previously returned invalid metadata.
            if (isNewPage(item.uri)) {
              pendingItem = item;

              MetadataFetchTask.Listener listener = new Audio41220MetadataTaskCallback(this, item);

              MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
              trackInfoTask = metadataTask;
              // The task receives the stream URI. Audio41220MetadataTaskCallback delivers its
              // result, which ends in showTrackInfo.
              metadataTask.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {

            pendingItem = item;

            // One listener serves both the asset task and the remote task.
            MetadataListener listener = new Audio41220MetadataListener(this, item);

            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String fileName = item.uri;
                String assetPath = playlist != null ? playlist.folder : null;
                // The asset path is the playlist folder joined to the item URI. Example: folder
                // "music" and URI "a.mp3" open "music/a.mp3". An empty or missing folder leaves
                // the URI as is.
                if (assetPath != null && !"".equals(assetPath)) {
                  fileName = assetPath + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;

                if (handler != null) {
                  handler.post(new Audio41220AssetErrorRunnable(this, item));
                }
              }
            } else {
              // Any non-asset, non-live item is read from its URI by the remote task.
              RemoteFetchTask streamTask = new RemoteFetchTask(listener);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { item.uri });
            }
          }
        } else {

          // With no pending item the progress dialog is removed, with a toast, on the next loop
          // pass rather than while it is still being prepared.
          if (handler != null) {
            handler.post(new Audio41220InfoErrorRunnable(this));
          }

          Analytics.trackEvent("Audio",
                  "Show Track Info", "Error (AudioItem null)");
        }
        break;

      // Each section (artist, album, year, stream info, description) is shown with its heading and
      // divider only when its text is non-empty, and hidden with GONE otherwise so it takes no
      // space.
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView trackInfoTitleView =
              (TextView) trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleView != null) {
            // An empty title shows the "no title" string instead of a blank line.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackInfoTitleView.setText(trackInfoTitle);
            } else {
              trackInfoTitleView.setText(
                  getString(R.string.track_has_no_title));
            }
          }

          View trackInfoArtistHeading = trackInfoView.findViewById(
                  R.id.artist_heading);
          View trackInfoArtistLine = trackInfoView.findViewById(
                  R.id.artist_line);
          TextView trackInfoArtistView = (TextView)
                  trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (trackInfoArtistHeading != null)
              trackInfoArtistHeading.setVisibility(View.VISIBLE);

            if (trackInfoArtistLine != null)
              trackInfoArtistLine.setVisibility(View.VISIBLE);

            if (trackInfoArtistView != null) {
              trackInfoArtistView.setText(trackInfoArtist);
              trackInfoArtistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoArtistHeading != null)
              trackInfoArtistHeading.setVisibility(View.GONE);

            if (trackInfoArtistLine != null)
              trackInfoArtistLine.setVisibility(View.GONE);

            if (trackInfoArtistView != null)
              trackInfoArtistView.setVisibility(View.GONE);
          }

          View trackInfoAlbumHeading = trackInfoView.findViewById(
                  R.id.album_heading);
          View trackInfoAlbumLine = trackInfoView.findViewById(
                  R.id.album_line);
          TextView trackInfoAlbumView = (TextView)
                  trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (trackInfoAlbumHeading != null)
              trackInfoAlbumHeading.setVisibility(View.VISIBLE);

            if (trackInfoAlbumLine != null)
              trackInfoAlbumLine.setVisibility(View.VISIBLE);

            if (trackInfoAlbumView != null) {
              trackInfoAlbumView.setText(trackInfoAlbum);
              trackInfoAlbumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoAlbumHeading != null)
              trackInfoAlbumHeading.setVisibility(View.GONE);

            if (trackInfoAlbumLine != null)
              trackInfoAlbumLine.setVisibility(View.GONE);

            if (trackInfoAlbumView != null)
              trackInfoAlbumView.setVisibility(View.GONE);
          }

          View trackInfoYearHeading = trackInfoView.findViewById(
                  R.id.year_heading);
          View trackInfoYearLine = trackInfoView.findViewById(
                  R.id.year_line);
          TextView trackInfoYearView = (TextView)
                  trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (trackInfoYearHeading != null)
              trackInfoYearHeading.setVisibility(View.VISIBLE);

            if (trackInfoYearLine != null)
              trackInfoYearLine.setVisibility(View.VISIBLE);

            if (trackInfoYearView != null) {
              trackInfoYearView.setText(trackInfoYear);
              trackInfoYearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoYearHeading != null)
              trackInfoYearHeading.setVisibility(View.GONE);

            if (trackInfoYearLine != null)
              trackInfoYearLine.setVisibility(View.GONE);

            if (trackInfoYearView != null)
              trackInfoYearView.setVisibility(View.GONE);
          }

          View trackInfoShoutcastHeading = trackInfoView.findViewById(
                  R.id.shoutcast_heading);
          View trackInfoShoutcastLine = trackInfoView.findViewById(
                  R.id.shoutcast_line);
          TextView trackInfoShoutcastView = (TextView)
                  trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (trackInfoShoutcastHeading != null)
              trackInfoShoutcastHeading.setVisibility(View.VISIBLE);

            if (trackInfoShoutcastLine != null)
              trackInfoShoutcastLine.setVisibility(View.VISIBLE);

            if (trackInfoShoutcastView != null) {
              trackInfoShoutcastView.setText(trackInfoShoutcast);
              trackInfoShoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoShoutcastHeading != null)
              trackInfoShoutcastHeading.setVisibility(View.GONE);

            if (trackInfoShoutcastLine != null)
              trackInfoShoutcastLine.setVisibility(View.GONE);

            if (trackInfoShoutcastView != null)
              trackInfoShoutcastView.setVisibility(View.GONE);
          }

          View trackInfoDescriptionHeading = trackInfoView.findViewById(
                  R.id.description_heading);
          View trackInfoDescriptionLine = trackInfoView.findViewById(
                  R.id.description_line);
          TextView trackInfoDescriptionView = (TextView)
                  trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (trackInfoDescriptionHeading != null)
              trackInfoDescriptionHeading.setVisibility(View.VISIBLE);

            if (trackInfoDescriptionLine != null)
              trackInfoDescriptionLine.setVisibility(View.VISIBLE);

            if (trackInfoDescriptionView != null) {
              trackInfoDescriptionView.setText(trackInfoDescription);
              trackInfoDescriptionView.setVisibility(View.VISIBLE);

              // Restore the saved scroll position
              final ScrollView scrollView = (ScrollView)
                trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has been laid out. Before
                // layout the ScrollView has no content height and scrollTo would have no effect.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    // trackInfoScrollY is read when the runnable runs, so it uses the value
                    // restored in onCreate or saved in onSaveInstanceState.
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (trackInfoDescriptionHeading != null)
              trackInfoDescriptionHeading.setVisibility(View.GONE);

            if (trackInfoDescriptionLine != null)
              trackInfoDescriptionLine.setVisibility(View.GONE);

            if (trackInfoDescriptionView != null)
              trackInfoDescriptionView.setVisibility(View.GONE);
          }
        }
        break;
    }
  }

  //-------------------------------------------------------------------------
  // Result of the system settings permission screen

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The result code is not used. The permission is re-checked with canWriteSettings instead,
    // because the settings screen does not report a grant through it.
    switch (requestCode) {
      case SETTINGS_PERMISSION_RESULT:
        if (!canWriteSettings()) {
          storagePermissionRequest = -1;
          settingsPermissionRequest = -1;
        } else {
          // The storage step continues only if both pending values survived. A cancel in the
          // meantime sets them to -1.
          if (storagePermissionRequest != -1 &&
              settingsPermissionRequest != -1) {
            ensureStoragePermissionThenSetRingtone(
                storagePermissionRequest, settingsPermissionRequest);
          }
        }
        break;
    }
    // The superclass always gets the result, including for request codes handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhoneService()
  {
    // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, such as on a
    // device without a radio, returns false.
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasTelephony =
      telephonyManager == null ||
      telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return hasTelephony;
  }

  private void setRingtone(int index, int ringtoneType)
  {
    // Guards run in order: external storage must be mounted, a playlist must exist, the index must
    // be valid, the item must not be a live stream, and a ringtone needs telephony. Each failure
    // shows a toast and returns.
    String storageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
      Toast.makeText(this, 
          getString(R.string.unable_to_set_no_external_storage, 
              getRingtoneTypeName(ringtoneType)), 
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (item != null) {
      if (item.type.isLiveStream()) {
        Toast.makeText(this, 
            getString(R.string.unable_to_set_live_stream, 
                getRingtoneTypeName(ringtoneType)), 
            Toast.LENGTH_LONG).show();
        return;
      } else if (!hasPhoneService() && 
          ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, 
            R.string.unable_to_set_ringtone_on_wifi, 
            Toast.LENGTH_LONG).show();
        return;
      }

      // The folder is sent along so the service can find bundled assets the same way
      // onPrepareDialog does.
      String srcFolder = playlist.folder;

      Intent intent = new Intent(this, SetRingtoneService.class);
      // pass a parcel with the AudioItem
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
      // pass the folder the audio file lives in
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", srcFolder);
      // pass an int with the ringtone type
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      // The result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
      startService(intent);
    } else {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type)
  {
    String name = null;
    // Only the three RingtoneManager types have names. Any other value throws
    // IllegalArgumentException, so callers must pass one of those constants.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: 
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM: 
        name = getString(R.string.alarm_sound);
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private String buildTrackDescription(AudioItem audioItem)
  {
    // Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
    // remote items. With no title, the URI alone is used. The result is wrapped in the
    // listening_to string.
    String desc = "";
    if (audioItem != null) {
      String chapter = audioItem.title;
      if (chapter != null && chapter.length() > 0) {
        String languageName = audioItem.album;
        String voiceName = audioItem.artist;
        String encoder = audioItem.year;

        boolean hasLanguage = languageName != null &&
          languageName.length() > 0;
        boolean hasVoice = voiceName != null && voiceName.length() > 0;
        boolean hasEncoder = encoder != null && encoder.length() > 0;

        // Example: album "A", no artist, year "Y" gives "Title (A, Y)". Artist only gives "Title
        // (B)". No parentheses are added when all three are empty.
        if (hasLanguage || hasVoice || hasEncoder) {
          chapter += " (";
          if (hasLanguage) {
            chapter += languageName;
            if (hasVoice) {
              chapter += ", " + voiceName;
            }
            if (hasEncoder) {
              chapter += ", " + encoder;
            }
          } else if (hasVoice) {
            chapter += voiceName;
            if (hasEncoder) {
              chapter += ", " + encoder;
            }
          } else if (hasEncoder) {
            chapter += encoder;
          }
          chapter += ")";
        }
        desc = chapter;
        if (audioItem.isRemote()) {
          if (desc.length() > 0) desc += " ";
          desc += audioItem.uri;
        }
      } else {
        String title = audioItem.uri;
        if (title != null && title.length() > 0) {
          desc = audioItem.uri;
        }
      }
    }
    // The listening_to format is applied even when desc is empty, including for a null item.
    return getString(R.string.listening_to, desc);
  }

  //-------------------------------------------------------------------------
  // Media control buttons

  @Override
  public void onClick(View view)
  {
    // Views without a matching id are ignored.
    if (view == null) return;

    int id = view.getId();
    if (id == R.id.play) {
      if (service != null) {
        // Play pushes the shown list to the service and asks for its current index, or 0 when
        // there is no list.
        service.setPlaylist(playlist);
        service.startPosition = 0;
        Intent intent = new Intent(service.getPlayAction(), null,
          this, service.getClass());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getString(R.string.Audio41220_activity_title);
        Analytics.trackEvent("Audio",
            "Play",
            "Audio41220");
      }
    } else if (id == R.id.pause) {
      if (service != null) {
        startService(new Intent(service.getPauseAction(), null,
          this, service.getClass()));
      }
    } else if (id == R.id.stop) {
      if (service != null) {
        startService(new Intent(service.getStopAction(), null,
          this, service.getClass()));
      }
    } else if (id == R.id.prev) {
      // When this list is the one playing, the service moves to the previous track. Otherwise only
      // the local cursor moves and the rows are redrawn, without starting playback.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(service.getPreviousAction(), null,
          this, service.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(service.getNextAction(), null,
          this, service.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffle and shows a toast that names the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycle through the repeat modes
      switch (getRepeatMode()) {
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
        default:
          break;
      }
    }
  }

  //-------------------------------------------------------------------------
  // Receive broadcasts from ringtone service.

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    /**
     * Both ringtone service outcomes are received but cause no UI change.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }
  
  //-------------------------------------------------------------------------
  // Control the audio service

  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids for the managed dialogs used with showDialog and removeDialog. DIALOG_METADATA is the
   * spinner shown while track info is fetched.
   */
  private static final int DIALOG_METADATA = 3;

  // The service
  private AudioService service;
  /**
   * Set when the cache service connects and nulled in onStop. Each cache action checks it and
   * falls back to intents when it is null.
   */
  private AudioCacheService cacheService;

  // Binding to the service
  private boolean serviceBound = false;
  /**
   * True from bindService until onStop. It keeps onStart and playTrack from binding twice while
   * the connection is pending.
   */
  private boolean serviceBinding = false;
  private ServiceConnection serviceConnection = new ServiceConnection() 
  {
    public void onServiceConnected(ComponentName name, IBinder binder) 
    {
      // The binder exposes the service through serviceRef. A null get() leaves service null, and
      // the checks below allow for that.
      ServiceBinder sb = (ServiceBinder) binder;
      service = (AudioService) sb.serviceRef.get();
      serviceBound = true;
      // Runs before the playlist sync below, so the controls first show the service's actual
      // state.
      updateMediaControls();
      if (service != null && isPlayingThisPlaylist()) {
        if (service.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }

      if (playlist != null && service != null) {
        // If service has a playlist, use it.
        Playlist svclist = service.getPlaylist();
        // A non-empty service list that matches ours replaces the activity's object, so both share
        // one cursor and order. A non-matching list is left alone. A null or empty one is replaced
        // by ours.
        if (svclist != null && svclist.size() != 0) {
          if (playlist.matches(svclist)) {
            playlist = svclist;


            service.startPosition = 0;
            service.setAutoPlay(false);


            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svclist);
            }
          }

        // If service doesn't have a playlist, tell it about ours
        } else {
          service.setPlaylist(playlist);


          service.startPosition = 0;
          service.setAutoPlay(false);

        }

        // If we have a pending autoplay, check it here
        if (autoPlayIndex >= 0) {
          // As in refreshAdapter, pending autoplay here starts only when the service is stopped,
          // or paused on another playlist.
          if (service.isStopped()
                  || (service.isPaused() && !playlist.matches(service.getPlaylist()))) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          pendingAutoScroll = false;
        } else if (pendingAutoScroll) {
          // Unlike the autoplay branch, a pending auto-scroll plays the first track without
          // checking the service's state.
          playTrack(0);
          pendingAutoScroll = false;
        }
      }

      // The indicators are refreshed last so they reflect the modes after the playlist sync.
      updateIndicators();
    }

    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. The service field keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() 
  {
    public void onServiceConnected(ComponentName name, IBinder binder) 
    {
      ServiceBinder sb = (ServiceBinder) binder;
      // The cache records are switched to the shared file first, then this activity's own file is
      // merged into it, so the order of the two calls matters.
      cacheService = (AudioCacheService) sb.serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio41220_cache.dat");
    }

    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Dropping the connection also drops any pending trackInfoRequest.
      trackInfoRequest = null;
    }
  };

  private boolean cacheBound;
  private CacheListener trackInfoRequest;

  //-------------------------------------------------------------------------
  // Broadcast receivers

  private static boolean initialized = true;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Turns the playlist manager's broadcasts into changes to the shown list: load, not-loaded
   * fallback to expansion, expansion, save and errors.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {

        // Computed before playlist is replaced: true if the service has no list, or its list
        // matches the list being replaced.
        boolean autoPlaying = service != null &&
            (service.getPlaylist() == null ||
            service.getPlaylist().matches(playlist));

        // The modes are read before the swap. Preferences come first in those getters, so the new
        // list takes the user's stored modes instead of those in the file.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist newlist =
            Audio41220_PlaylistManager.getCurrentPlaylist();
        if (newlist != null) {

          playlist = newlist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          // The new list goes to the service before the adapter refresh, so the rows and the
          // service agree on order and cursor.
          applyPlaylistToService(playlist);

          refreshAdapter();

          // refreshAdapter() gets the indicators from stored
          // preferences, so they need to be reset.
          updateIndicators();

          // The loaded list is saved again, now with the current modes.
          savePlaylist();

          if (autoPlaying) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
          }
          updateMediaControls();
          if (service != null && isPlayingThisPlaylist()) {
            if (service.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {

        // No playlist file present, so expand the playlist
        expandPlaylist();

      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {

        boolean autoPlaying = service != null &&
            (service.getPlaylist() == null ||
            service.getPlaylist().matches(playlist));

        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist newlist =
            Audio41220_PlaylistManager.getCurrentPlaylist();
        if (newlist != null) {

          playlist = newlist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          applyPlaylistToService(playlist);

          refreshAdapter();

          // refreshAdapter() gets the indicators from stored
          // preferences, so they need to be reset.
          updateIndicators();


          if (autoPlaying) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
          }
        }

        // Stop the refresh animation
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.broadcast.ERROR"
          .equals(action)) {

        String status = intent.getStringExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException if the status is not a PlaylistStatus name.
          PlaylistStatus error = PlaylistStatus.valueOf(status);
          switch (error) {
            case ERROR_SAVING:
              // Save failure is ignored
              break;
            case ERROR_LOADING:
              // Load failure is ignored
              break;
            case ERROR_EXPANDING:
              // Stop the refresh animation
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hand a newly loaded playlist to the service, keeping the
  // service's current track and playback state.
  private void applyPlaylistToService(Playlist newlist)
  {
    // When the service has a list, the new list takes its player state, and its cursor is copied
    // when the lists differ but match. The new list is always installed on the service, with a
    // start position of 0.
    if (service != null && newlist != null) {
      Playlist svclist = service.getPlaylist();
      if (svclist != null) {
        Playlist.prepare();
        // If the service's list matches neither the shown list nor the new one, the method returns
        // and the service keeps its own list.
        if (!svclist.matches((Object) playlist)) {
          if (!svclist.matches(newlist)) {
            return;
          }
          int current = svclist.getCurrentIndex();
          // If the service's cursor is unset or points at a different item than the one it is
          // playing, the playing item is found in the new list, first as the same object and then
          // by URI. Example: playing URI "u" found at index 3 sets the new cursor to 3.
          if (current == -1 ||
              !AudioItem.areSame(svclist.getItem(current), service.getCurrentItem())) {
            AudioItem currentItem = service.getCurrentItem();
            if (currentItem != null) {
              current = newlist.indexOf(currentItem);
              if (current == -1) {
                current = newlist.indexOfUri(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }
          // An index that is not found or is out of range leaves the new list's cursor unchanged.
          if (newlist.isValidIndex(current)) {
            newlist.setCurrentIndex(current);
          }
        }
        newlist.playerState = service.getState();
      }
      service.setPlaylist(newlist);
      service.startPosition = 0;
    }
  }

  private void updateIndicators()
  {
    // Both indicators are taken from the getters, so they show the stored preferences.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Broadcast receiver that receives status information
   * from the Audio Service
   */
  private AudioServiceReceiver serviceReceiver;
  /**
   * True while the track info dialog is open. It is saved across rotation, and onCreate uses it to
   * force a fresh playlist load.
   */
  boolean showingTrackInfo;
  /**
   * A receiver for broadcast messages the service
   * sends to inform the activity of what is happening
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored unless this activity's list is the one the service is playing, so
      // another screen's playback does not change these controls.
      boolean autoPlaying = isPlayingThisPlaylist();
      if (!autoPlaying) return;

      if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        // One of the playback states
        String stateText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
        intent.getIntExtra(
          "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

        // valueOf throws if the state extra is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            stopBlinking();
            // On stop, a real title is cleared to blank. The "no track" placeholder is kept.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          case Preparing:
            if (service != null) {
              // Preparing shows the new title and zeroes the progress before any position
              // broadcast arrives.
              setTrackTitle(service.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            updateMediaControls();
            setPlayPauseVisible(true);
            stopBlinking();
            break;

          // Paused shows the play button and blinks the current time.
          case Paused:
            setPlayPauseVisible(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Update the progress on the play/pause button
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // How far into the file we are
        if (seekBar != null) {
          // Missing positions count as 0. Nothing changes while the seek bar reference is null,
          // for example after onStop.
          int seekPos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }

      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The track title or status in the player UI
        String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
        // Empty text shows the "no track" placeholder. New text is blanked while the service is
        // stopped and a real title is already shown.
        if (msg == null || msg.length() == 0) {
          msg = getString(R.string.no_track);
        } else if (service != null &&
                   service.getState() == AudioService.PlaybackState.Stopped && 
                   statusText != null && 
                   !statusText.equals(getString(R.string.no_track))) {
          msg = "";
        }
        setTrackTitle(msg);

      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do

      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
        // Errors replace the title text. A null message leaves the title unchanged.
        String errorText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  //-------------------------------------------------------------------------

  public class AudioCacheServiceReceiver extends BroadcastReceiver 
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  //-------------------------------------------------------------------------
  // Configure

  // Options shown on the item context menu
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Share is on by default. Ringtone, notification and alarm start off, so their context items are
   * not added.
   */
  private boolean shareAllowed = true;

  // Enables the Refresh button on the Action bar
  private boolean needRefresh;
  /**
   * needRefresh controls the Refresh menu item. playlistExpandable controls the reload in
   * onRestart and the save in onStop.
   */
  private boolean playlistExpandable;

  // Hang on to the Refresh menu item so it can be animated
  private MenuItem refreshItem;

  // Display a Share action on the action bar
  private boolean showShareAction = true;

  //-------------------------------------------------------------------------
  // Various state

  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Bundle keys shared by onSaveInstanceState and onCreate. Their values must stay the same on
   * both sides.
   */
  private static final String KEY_LAST_BAD_URL = "LastBad7Html";
  private static final String KEY_SHOUTCAST_TITLE = "TrackInfoTitle";
  private static final String KEY_SHOUTCAST_ALBUM = "TrackInfoAlbum";
  private static final String KEY_SHOUTCAST_ARTIST = "TrackInfoArtist";
  private static final String KEY_SHOUTCAST_YEAR = "TrackInfoYear";
  private static final String KEY_SHOUTCAST_INFO = "TrackInfoShoutcast";
  private static final String KEY_SHOUTCAST_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
  private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_STATUS_TEXT = "StatusText";
  /**
   * Intent extra naming the track to start automatically. A missing extra means -1.
   */
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

  private int toolbarColor;
  /**
   * Set when a refresh animation is requested before the refresh menu item exists, and cleared
   * once it starts or stops.
   */
  private boolean progressPending;
  private boolean retainingInstance;

  // Widgets
  private ImageButton playButton;
  /**
   * Widget references found lazily with findViewById. trackTitle and seekBar are nulled in onStop
   * so they are looked up again.
   */
  private ImageButton pauseButton;
  private TextView trackTitle;
  private TextView timeCurrent;
  private TextView timeTotal;
  private SeekBar seekBar;

  // Track info
  int currentTrackIndex = -1;

  // The view of the track info dialog
  private View trackInfoView;

  // Permissions

  // Ringtone type and item index of a pending permission request.
  private int storagePermissionRequest = -1;
  /**
   * The pending request survives the round trip through the system dialogs and the settings
   * screen, and -1 marks none. storagePermissionRequest carries the type and this one the row
   * index.
   */
  private int settingsPermissionRequest = -1;

  // Where the audio is played from; read from the preferences.
  private PlayerType playbackType = PlayerType.STREAM;

  /**
   * Autoplay row from the starting intent. It is reset to -1 once used.
   */
  private int autoPlayIndex = -1;

  // UI helpers
  private Toast toast = null;
  /**
   * Starting colors until applyThemeColors replaces them with theme values.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * onStop cancels any running reconciliation task held here.
   */
  private PlaylistCacheTask cacheTask;

  // Helpers
  private static AndromoActivity.ActivityHelper activityHelper =
      new AndromoActivity.ActivityHelper();

  // If true, play the first track once the service is ready
  private boolean pendingAutoScroll;

  @Override
  protected void onUserLeaveHint()
  {
  }

  //-------------------------------------------------------------------------
  // Helper

  private final Handler handler = new Handler(); 

  /**
   * Updates the seek bar and time label from the service's position, and reposts itself every 1000
   * ms only while playing. It stops by itself once playback pauses or stops, or when the service
   * or seek bar is null.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run()
    {
      if (service == null) return;

      if (seekBar == null) return;

      int seekPos = service.getPosition();
      if (seekPos != -1) {
        seekBar.setProgress(seekPos);
        setCurrentTime(TimeFormatter.format(seekPos));
      } else {
        // A position of -1 means none is known, and the label is reset to 0:00.
        seekBar.setProgress(seekPos);
        setCurrentTime("0:00");
      }

      if (service.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  private LocalBroadcastManager broadcastManager;

  /**
   * -1 until onCreate reads the default display.
   */
  private int displayRotation = -1;

  /**
   * Reconciles the cache records for each playlist item with the files on disk and with what the
   * service is playing, on a background thread. It returns true when any record changed, so the
   * rows need redrawing.
   */
  final class PlaylistCacheTask extends
    AsyncTask<Object, Float, Boolean>
  {
    @Override
    protected Boolean doInBackground(Object ... params)
    {
      boolean refreshRequired = false;
      if (playlist != null && cacheService != null) {
        boolean autoDelete = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (service != null) {
          boolean autoPlaying = playlist.matches(service.getPlaylist());
          // The service's current item is only relevant when this list is the one playing.
          // Otherwise it compares against AudioItem.empty().
          AudioItem current = autoPlaying ? service.getCurrentItem() : AudioItem.empty();

          int n = playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String filename = item.uri;
              final boolean isCurrent = item.isSameAs(current);

              // Items whose cache record is not ready are skipped entirely.
              if (cacheService.isReady(filename)) {
                CacheItem cacheItem =
                    cacheService.getItem(filename);
                if (cacheItem.cached) {
                  // exists is true only when autoDelete is on and the cached file is present. In
                  // every other case the cached flag is cleared.
                  boolean exists = autoDelete && isCacheFileReady(
                      cacheItem.fileName);
                  if (!exists) {
                    cacheService.setFlag(
                        filename, false);
                    refreshRequired = true;
                  }
                } else if (cacheItem.state ==
                    CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED record is marked cached when the file is there (with autoDelete
                  // on). Otherwise it is reset to NONE. Either way the rows need redrawing.
                  boolean isAutoDeleted = autoDelete &&
                      isCacheFileReady(cacheItem.fileName);
                  if (isAutoDeleted) {
                    cacheService.setFlag(
                      filename, true);
                  } else {
                    cacheService.setStatus(
                      filename,
                      CacheItem.CacheState.NONE);
                  }
                  refreshRequired = true;
                }
                // The state is read from the record fetched above, so setStatus calls made just
                // before do not change it.
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading only when auto-download is on, and only if they
                // are downloadable and not live.
                if (autoDownload &&
                    status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.STREAMING) &&
                    (!autoPlaying || !isCurrent)) {
                  cacheService.setStatus(
                    filename,
                    CacheItem.CacheState.STOPPED);
                  refreshRequired = true;
                }
              }
              // Update the item status, if it should reflect service state
              if (autoPlaying && isCurrent) {
                if (service.isPlaying()) {
                  if (service.isStreaming()) {
                    cacheService.setStatus(
                      filename,
                      CacheItem.CacheState.STREAMING);
                  } else {
                    cacheService.setStatus(
                      filename,
                      CacheItem.CacheState.PLAYING);
                  }
                  refreshRequired = true;
                } else if (service.isPaused()) {
                  cacheService.setStatus(
                    filename,
                    CacheItem.CacheState.PAUSED);
                  refreshRequired = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the file checks for cached and downloaded records are done.
          int n = playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String filename = item.uri;
              if (cacheService.isReady(filename)) {
                CacheItem cacheItem = cacheService.getItem(filename);
                if (cacheItem.cached) {
                  boolean exists = autoDelete && isCacheFileReady(
                          cacheItem.fileName);
                  if (!exists) {
                    cacheService.setFlag(filename, 
                        false);
                    refreshRequired = true;
                  }
                } else if (cacheItem.state == 
                    CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = autoDelete && isCacheFileReady(
                          cacheItem.fileName);
                  if (exists) {
                    cacheService.setFlag(filename, 
                        true);
                  } else {
                    cacheService.setStatus(filename, 
                        CacheItem.CacheState.NONE);
                  }
                  refreshRequired = true;
                }
              }
            }
          }
        }
      }

      return refreshRequired;
    }
    @Override
    protected void onPostExecute(Boolean refreshRequired)
    {
      // Rows are redrawn only if something changed, the task was not cancelled and the view still
      // exists.
      if (!isCancelled() && refreshRequired.booleanValue() &&
            recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    @Override
    protected void onCancelled() 
    {
    }
  }

  private boolean isCacheFileReady(String name)
  {
    boolean result = false;
    // Only the existence of the file at the cache service's path is checked. A null or empty name,
    // or no bound cache service, gives false.
    if (cacheService != null && name != null && name.length() > 0) {
      File file = new File(cacheService.getFilePath(name));
      if (file.exists()) {
        result = true;
      }
    }

    return result;
  }

  private void startRefreshAnimation()
  {
    // If the menu item exists, its action view becomes the spinner layout. Otherwise the request
    // is remembered in progressPending for onCreateOptionsMenu.
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.refresh_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      // Clearing the action view restores the normal refresh icon, and the pending request is
      // dropped either way.
      refreshItem.setActionView(null);
    }
    progressPending = false;
  }

  // Set the seeker bar from the service properties
  private void updateMediaControls()
  {
    // The seek bar is looked up again on each call, since onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {

      // Controls are enabled only when the service is playing this list. The seek bar's maximum is
      // the track duration, so progress values are in the same units as getPosition.
      if (service != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (service.hasTrack()) {
          seekBar.setMax(service.getDuration());

          // The title is replaced with the service's text only when no title view is cached or the
          // current text is missing or the "no track" placeholder. A title shown from a broadcast
          // stays.
          if (trackTitle == null || 
            statusText == null ||
            statusText.equals(getString(R.string.no_track))) {

            setTrackTitle(service.getNowPlayingText());
          }

          int value = service.getPosition();
          if (value != -1) {
            seekBar.setProgress(value);
            setCurrentTime(TimeFormatter.format(value));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int max = service.getDuration();
          if (max != -1) {
            setTotalTime(TimeFormatter.format(max));
          } else {
            setTotalTime("0:00");
          }


          // Update progress every second
          if (service.isPlaying()) {
            // Starts the once-per-second progress updates. progressUpdater keeps reposting itself
            // while playback continues.
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }

        // User drags seek the service only while this list is playing. The time label follows the
        // drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress, 
                                        boolean fromUser)
          {
            if (fromUser && service != null) {
              // Tell the service to seek to the selected position
              if (isPlayingThisPlaylist()) {
                service.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar) {}

          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        setPlayPauseVisible(service.isPlaying());

      } else { // Can't control playback that we haven't started
        // When another list or no service is active, everything is reset to the idle "no track"
        // state and the rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Kick off the process to load the playlist in a different thread
  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the playlist manager to load the saved JSON file, passing the age limit in milliseconds
    // (86,400,000 for ONE_DAY, or 0). The answer arrives as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED.
    Intent intent = new Intent(
        "com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.action.LOAD", null,
        this, Audio41220_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio41220_playlist.json");
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  // Save the playlist in a different thread
  private void savePlaylist()
  {
    Intent intent = new Intent(
        "com.dalvitix.dev22.hindiaudiobible.Audio41220.PlaylistManager.action.SAVE", null, 
      this, Audio41220_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio41220_playlist.json");
    // The playlist is handed to the manager before the SAVE request starts, so the manager saves
    // this object. The PLAYLIST_SAVED reply causes no action.
    Audio41220_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setPlayPauseVisible(boolean visible)
  {
    // Update the Play/Pause buttons
    boolean playing = visible && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Set shuffle indicator on widget
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffle = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      // SHUFFLE keeps the current drawable and only switches to the primary tint. The other modes
      // reset to the shuffle icon in the secondary tint.
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          // Secondary is set in applyThemeColors()

          shuffle.setColorFilter(secondaryColor,
                  PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // Primary is set in applyThemeColors()
          shuffle.setColorFilter(primaryColor,
                  PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          // Secondary is set in applyThemeColors()
          shuffle.setColorFilter(secondaryColor,
                  PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Set repeat indicator on widget
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeat = (ImageView)
      findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      // ONE_TRACK shows the repeat-one icon. ALL_TRACKS uses the normal icon in the active tint,
      // and OFF uses it in the inactive tint.
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          // Secondary is set in applyThemeColors()
          repeat.setColorFilter(secondaryColor,
                  PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          // Primary is set in applyThemeColors()
          repeat.setColorFilter(primaryColor,
                  PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          final int accentColor = ThemeUtils.getThemeColor(
              this, R.attr.colorPrimary);
          // A second setColorFilter call replaces the first, so the primary color ends up on the
          // icon.
          repeat.setColorFilter(accentColor);
          // Primary overrides the accent color
          repeat.setColorFilter(primaryColor,
                  PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          // Secondary is set in applyThemeColors()
          repeat.setColorFilter(
              secondaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick repeated taps replace its text instead of queueing several
      // toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTime(String value)
  {
    // The total-time view is looked up on first use and then cached.
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(value);
    }
  }

  private void setCurrentTime(String value)
  {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(value);
    }
  }

  private void resetProgress()
  {
    // Zeroes the progress and the time label, looking up the seek bar if onStop cleared it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The last text passed to setTrackTitle, even when no title view exists. The receivers compare
   * it with the "no track" string, and it is saved across rotation.
   */
  private String statusText;
  private void setTrackTitle(String value)
  {
    statusText = value;
    if (trackTitle == null) {
      trackTitle = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitle != null) {
      trackTitle.setText(value);
    }
  }

  private void startBlinking()
  {
    // Starts the timer that toggles the current-time label while paused.
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private void stopBlinking()
  {
    // Stops blinking only when the time label has been found, and then forces it visible so it is
    // not left hidden.
    if (blinkHelper != null && timeCurrent != null) {
      blinkHelper.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private boolean blinkVisible = false;

  // Blinks the current time while paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run()
    {
      // Each tick flips the label between VISIBLE and INVISIBLE. INVISIBLE keeps its space in the
      // layout, so the controls do not shift while blinking.
      if (timeCurrent != null) {
        if (blinkVisible)
          timeCurrent.setVisibility(View.VISIBLE);
        else
          timeCurrent.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });
}
