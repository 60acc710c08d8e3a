/*
 * Runs a playlist player screen. It builds a playlist from resource arrays, or has
 * Audio41222_PlaylistManager load or expand one, and lists it in a RecyclerView. Taps become play,
 * pause, stop, skip and seek requests sent to a bound AudioService. onStart binds the audio and
 * cache services and registers three local receivers, and onStop saves, unbinds and unregisters
 * them; in between, service and manager broadcasts drive the seek bar, title and row states.
 * Context menu entries download, delete, restart or set a track as a sound after permission
 * checks, and track info is fetched in the background behind a wait dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.annotation.NonNull;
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

/**
 * Plays the tracks of a playlist and shows their info.
 */
public class Audio41222
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {
  /**
   * Passed to LabelFormatter.getLabel to build the share text when no track description can be
   * made; starts at -1.
   */
  int selectedIndex = -1;
  /**
   * Background color of the music controls bar, kept from the last applyToolbarColors call that
   * passed a color other than -1.
   */
  private int controlsColor;
  /**
   * True when the playlist is loaded, expanded and saved through Audio41222_PlaylistManager rather
   * than built directly in onCreate. It decides whether onRestart reloads and whether onStop
   * saves. Kept across recreation through the "PlaylistIsExpandable" Bundle key.
   */
  private boolean playlistExpandable;

  /**
   * Set true when the framework asks for a non-configuration instance, which happens during a
   * configuration change, and reset to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing. Other methods
   * compare it with the no_track string to decide whether the title may be overwritten, and it is
   * saved under "StatusText".
   */
  private String statusText;

  /**
   * Asks the shared static helper whether it is enabled for this activity, using the key "none".
   */
  @Override
  protected final boolean isHelperEnabled() {
    return helper.isEnabled(this, "none");
  }

  /**
   * Static, so one helper instance is shared by every instance of this activity.
   */
  private static AndromoActivity.ActivityHelper helper =
      new AndromoActivity.ActivityHelper();
  private static boolean firstRun = true;

  /**
   * Reads the activity class names from the activity_000_classes string array resource.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio41222_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets up the screen in order: inflate the controls, wire the buttons, create the list, restore
   * saved state, read the auto-play extra, then build or request the playlist. The playlist step
   * needs the restored flags, because they pick the load age and decide whether a refresh spinner
   * is wanted.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio41222_activity_title);

    // The stub is replaced by the music_controls layout. Passing -1 (View.NO_ID) as the inflated
    // id leaves the inflated root's own id in place instead of overriding it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them on
    // every state change; it also looks them up lazily if they are still null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // Prev, next, shuffle and repeat are only looked up here to attach onClick, which tells them
    // apart by view id.
    ImageButton iButton = (ImageButton)findViewById(R.id.prev);
    if (iButton != null) {
      iButton.setOnClickListener(this);
    }
    iButton = (ImageButton)findViewById(R.id.next);
    if (iButton != null) {
      iButton.setOnClickListener(this);
    }
    iButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (iButton != null) {
      iButton.setOnClickListener(this);
    }
    iButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (iButton != null) {
      iButton.setOnClickListener(this);
    }

    // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change; only
    // rows are rebound.
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // True when a track info dialog was showing or being prepared.
    boolean restoringTrackInfo;
    // A saved pendingItem means the wait dialog was up mid-fetch, so it counts as restoring track
    // info even if "ShowingTrackInfo" was false. The managed dialog is shown again by the
    // framework and onPrepareDialog restarts the fetch from pendingItem.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Pushes the restored title back into the view, because the view was recreated empty.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restores a refresh-spinner request that was made before the options menu existed;
      // onCreateOptionsMenu honours it.
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    // "AutoPlayTrack" is a track index to start once both the playlist and the service are ready;
    // -1 means none. refreshAdapter or onServiceConnected consumes it and sets it back to -1.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared here so that only an explicit AutoPlayTrack index starts playback; with this false,
    // refreshAdapter returns before choosing track 0.
    autoPlayOnLoad = false;

    // When the manager is idle, the playlist is either fetched through it or built here. A manager
    // that is already loading or expanding will broadcast its result, so the activity only waits
    // for it.
    if (!Audio41222_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio41222_track_types,
          R.array.Audio41222_track_files);
      // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000 ms (24
      // hours). While a track info dialog is being restored the age passed is 0 instead.
      if (playlistExpandable) {
        needRefresh = true;
        loadPlaylist(
            (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built at once from the four resource arrays. It takes the
        // saved shuffle and repeat modes, and its id is the class name, which the service later
        // uses to match playlists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41222/playlist_351960_214224_41222";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Audio41222_track_files,
            R.array.Audio41222_track_titles,
            R.array.Audio41222_track_descriptions,
            R.array.Audio41222_track_types);
        tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        currentPlaylist = tracks.build();
        refreshAdapter();
      }
    } else {
      // With the manager busy, a fresh start recomputes whether the playlist is expandable, so the
      // refresh item appears in the menu. A restored start already read that flag from the Bundle.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio41222_track_types,
            R.array.Audio41222_track_files);
      }
      // If the manager is expanding, the spinner is requested now; with no menu yet this only sets
      // startProgressWhenReady.
      if (Audio41222_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyColors read the active color from the toolbar theme instead of taking a given
    // color.
    applyColors(-1);
  }

  /**
   * With -1, activeColor comes from the toolbar theme's foreground color; if that theme attribute
   * does not resolve, activeColor keeps its previous value. inactiveColor equals activeColor
   * unless the theme resolves, in which case ThemeUtils derives it from activeColor. The shuffle
   * and repeat indicators get the inactive tint, and updateShuffleIcon and updateRepeatIcon later
   * re-tint them by mode.
   */
  private void applyColors(int colorPrimary) {
    if (colorPrimary == -1) {
      int theme = ThemeUtils.resolveResourceId(
          this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeColor = ThemeUtils.getForegroundColor(
            ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      activeColor = colorPrimary;
    }
    inactiveColor = activeColor;
    int theme = ThemeUtils.resolveResourceId(
        this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getThemedContext(this, theme), activeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * A color of -1 leaves the controls background unchanged; primary is passed on to applyColors,
   * where -1 again means "read from theme".
   */
  @Override
  protected final void applyToolbarColors(int color, int primary) {
    if (color != -1) {
      controlsColor = color;
      LinearLayout musicControls =
          (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(controlsColor);
      }
    }
    applyColors(primary);
  }

  @Override
  protected final String getActivityType() {
    return "Audio"; //$NON-NLS-1$
  }

  /**
   * Returns "audio_event", the lowercased activity type plus a fixed suffix.
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
  }

  /**
   * Binds AudioService and AudioCacheService and registers the receivers for service, ringtone and
   * playlist-manager broadcasts. Each step is guarded by a flag or a null field, so repeated
   * starts do not bind or register twice. updateSeekBar runs at the end, but the service may still
   * be null here; onServiceConnected calls it again once the binding completes.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // binding is set before bindService returns, so a second onStart, or playTrack, does not start
    // another bind while the first connection is still pending.
    if (!bound && !binding) {
      binding = true;
      Intent serviceIntent = new Intent(
          "com.dalvitix.dev22.hindiaudiobible.audio.action.START", null,
          Audio41222.this, AudioService.class);
      // Player type 0 is sent as the PLAYER_TYPE extra; the same value is used in onClick and the
      // download-and-play intent.
      serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
          0);
      bindService(serviceIntent, serviceConnection,
          BIND_AUTO_CREATE);
    }
    // cacheBound only turns true in cacheConnection.onServiceConnected, which also fills
    // cacheService.
    if (!cacheBound) {
      bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent inside
    // this app's process. onStop unregisters each one and nulls its field, so the next onStart
    // registers it again.
    if (serviceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
      filter.addAction(
          "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver,
            filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver,
            ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Runs when the activity comes back after being stopped. For expandable playlists it refreshes
   * ads and re-syncs with the manager: EXPANDED rebuilds the list through expandPlaylist, and
   * SAVED reloads the JSON with the 24-hour age limit. Any other status is left alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio41222_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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
   * Saves the list scroll position and the playlist's current track each time the screen leaves
   * the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding it, because that work
   * ends in its own save. Then it cancels any cache sync, unbinds both services and unregisters
   * all three receivers. titleText and seekBar are dropped so the next lookups find fresh views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio41222_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }

    // binding is reset with bound so the next onStart binds again. If the connection never
    // completed, bound is false and this block is skipped.
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
      binding = false;
    }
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
    titleText = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Cancels a running info fetch so its callback does not post into a destroyed activity, and
   * stops the blink timer.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    blinkTimer.stop();
    service = null;
    super.onDestroy();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the mark
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the state that onCreate reads back under the same keys. The dialog's scroll offset is
   * read from the live view only while the info dialog is showing; otherwise the last stored
   * trackInfoScrollY is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Has the manager rebuild the playlist from resource arrays. A track-less playlist carrying the
   * path, modes and id is handed over first through a static setter, and the intent then passes
   * only resource ids and a filename. SAVE_AFTER_EXPANDING makes the manager save the result. The
   * answer comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the
   * spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio41222_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio41222/playlist_351960_214224_41222";
    expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio41222_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio41222_track_files);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio41222_track_titles);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio41222_track_descriptions);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio41222_track_types);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio41222_playlist.json");
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Applies the manager's results. LOADED and EXPANDED both replace currentPlaylist with the
   * manager's playlist while keeping the user's shuffle and repeat modes, then hand it to the
   * service, redraw the list and update the mode icons. LOADED also saves the playlist and
   * refreshes the seek bar. NOT_LOADED falls back to expansion, and ERROR stops the spinner only
   * for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced, because it compares the service's playlist
        // with the old one. True when the service has no playlist or holds the one this screen
        // showed, so the service should switch to the new object.
        boolean restartLastTrack = service != null &&
            (service.getPlaylist() == null || service.getPlaylist().matches(currentPlaylist));
        // Modes are read before the swap, so whatever modes the loaded file carried are
        // overwritten by the saved preferences.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio41222_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = oldRepeatMode;
          currentPlaylist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshAdapter();
          updateModeIcons();
          savePlaylist();

          if (restartLastTrack) {
            service.setPlaylist(currentPlaylist);
            service.startPosition = 0;
          }

          updateSeekBar();
          // A track left paused on this playlist gets its current time blinking again.
          if (service != null && isCurrentPlaylistPlaying() &&
              service.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          action)) {
        // No saved JSON, or one older than the maximum age, leads to rebuilding the playlist from
        // resources.
        expandPlaylist();
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        boolean restartLastTrack = service != null &&
            (service.getPlaylist() == null || service.getPlaylist().matches(currentPlaylist));
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio41222_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = oldRepeatMode;
          currentPlaylist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(currentPlaylist);
          refreshAdapter();
          updateModeIcons();

          if (restartLastTrack) {
            service.setPlaylist(currentPlaylist);
            service.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if (!"com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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
   * Listens for ringtone-set and error broadcasts from SetRingtoneService; neither action does
   * anything here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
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
   * Reflects service broadcasts in the controls. Everything is ignored unless the service holds
   * this screen's playlist, so playback of another playlist never changes this screen's seek bar
   * or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
        // valueOf throws on a null or unknown STATE extra. Preparing shows the pause button and
        // resets time to 0:00. Stopped clears the position and the title. Playing restarts
        // seek-bar polling, and Paused starts the blinking time.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (service != null) {
              setTrackTitle(service.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            setPlayPauseVisible(false);
            stopBlink();
            // Blanks the title only if it is not already the no_track text, so "no track" stays
            // visible after a stop.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            setPlayPauseVisible(true);
            stopBlink();
            break;
          case Paused:
            setPlayPauseVisible(false);
            startBlink();
            break;
          default:
            break;
        }
        // Row visuals depend on the playback state, so every state change redraws the whole list.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
          && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * True when the service holds a playlist that matches this screen's, whatever the playback
   * state; a paused or stopped service still counts. Every control path checks this before sending
   * service actions that act on "the" playlist.
   */
  private boolean isCurrentPlaylistPlaying() {
    return service != null && currentPlaylist != null &&
        currentPlaylist.matches(service.getPlaylist());
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the
   * "listIndex" saved by savePosition. It then handles auto-play, which needs both a playlist and
   * a bound service; without a service, autoPlayTrack is left for onServiceConnected.
   */
  private void refreshAdapter() {
    if (recycler == null) {
      return;
    }
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(
          new PlaylistAdapter(this, this, this, currentPlaylist,
              R.layout.audio_list_row_audio41222));
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (currentPlaylist != null && service != null) {
      // An explicit track starts only if the service is stopped, or paused on another playlist. It
      // is then cleared so it fires once; for example AutoPlayTrack 3 with the service paused on
      // this playlist just resets to -1.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = currentPlaylist.matches(service.getPlaylist());
        if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayOnLoad) {
          return;
        }
        boolean samePlaylist = currentPlaylist.matches(service.getPlaylist());
        if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayOnLoad = false;
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
   * ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getString(R.string.Audio41222_activity_title);
    Analytics.trackEvent("Audio",
        "Play", "Audio41222");
  }

  /**
   * Moves the playlist's current index first, even when no service is bound, so the list
   * highlights the chosen row. Then it hands the playlist to the service and sends the play action
   * with TRACK_INDEX. Auto-play is turned off on the service and the start offset is 0. If the
   * service is not bound yet, the same intent is used to bind; if it is, the seek bar is refreshed
   * at once.
   */
  private void playTrack(int position) {
    if ((currentPlaylist != null)) {
      currentPlaylist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter =
        (PlaylistAdapter)recycler.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(position) : null);
    if (item != null) {
      if (service != null) {
        service.setPlaylist(currentPlaylist);
        service.startPosition = 0;
        service.setAutoPlay(false);
        Intent intent =
            new Intent(service.getPlayAction(), null, Audio41222.this,
                service.getClass());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view lets the next setTrackTitle look it up again.
        titleText = null;
        if (!bound) {
          binding = true;
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * The mode preferences live in this named file, apart from the activity's own getPreferences
   * file, which holds the list position and track.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service, the playlist and the icon, then stores its enum name
   * under REPEAT_MODE, which getRepeatMode reads back. commit writes before returning. A null or
   * empty toast text shows nothing, which is what the menu path passes.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastEnabled) {
    if (service != null) {
      service.setRepeatMode(mode);
    }

    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
        editor.commit();
      }
    }

    if (toastEnabled != null && toastEnabled.length() > 0) {
      showToast(toastEnabled);
    }
  }

  /**
   * Switching to SHUFFLE reshuffles this playlist. The service's playlist gets the new mode too,
   * and is shuffled again only when hasSameOrder says its order differs from this one, or when
   * this screen has no playlist. SEQUENTIAL only changes the mode field here. The mode name is
   * stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastEnabled) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }

    Playlist serviceFeed = (service != null ? service.getPlaylist() : null);
    if (serviceFeed != null) {
      serviceFeed.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (currentPlaylist != null) {
          if (!serviceFeed.hasSameOrder(currentPlaylist)) {
            serviceFeed.shuffle();
          }
        } else {
          serviceFeed.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
        editor.commit();
      }
    }

    if (toastEnabled != null && toastEnabled.length() > 0) {
      showToast(toastEnabled);
    }
  }

  /**
   * Reads the stored REPEAT_MODE name, defaulting to OFF; valueOf throws if the stored text is not
   * a RepeatMode name. The playlist, service and OFF fallbacks run only when no preferences object
   * was obtained.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.repeatMode;
      } else if (service != null) {
        mode = service.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeStr);
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.shuffleMode;
      } else if (service != null) {
        mode = service.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row so refreshAdapter can scroll back to it, plus the
   * playlist's player state and current index. NO_POSITION, seen with an empty list or no fully
   * visible row, is stored as 0.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIndex == RecyclerView.NO_POSITION) {
        firstIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstIndex); //$NON-NLS-1$
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name()); //$NON-NLS-1$
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Shows share as an always-visible action, or removes it when showShare is false. The refresh
   * item is kept only when needRefresh is set, as for expandable playlists. A spinner requested
   * before the menu existed is started here from the startProgressWhenReady flag.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu,
        menu);

    if (showShare) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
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
   * Checks the submenu entries that match the saved modes each time the menu opens. Any shuffle
   * mode other than SEQUENTIAL checks "on", and an unknown repeat mode falls through to OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem subMenuItem = shuffleSubMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on));
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        MenuItem subMenuItem;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          default:
          case OFF:
            subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
            break;
        }
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for entries it fully handled, so the superclass is not asked. Repeat entries
   * count as handled only when a playlist exists. Shuffle entries always pass on to the superclass
   * after applying the mode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this,
            R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Saves the scroll position before the manager rebuilds and the list is reset, then starts
      // expansion and logs two analytics events.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio41222_activity_title);
        Analytics.trackEvent("Audio",
            "Refresh",
            "Audio41222");
        Analytics.trackEvent("Audio",
            "Refresh", null);
        handled = true;
        break;
      // Share text is built in this order. First comes the service's now-playing title, unless it
      // is empty or no_track, followed by the URI for remote items. Otherwise the playlist's
      // current item is described through describeItem. If the text is still empty, the label
      // lookup on selectedIndex is used.
      case R.id.share:
        String shareText = "";
        if (service != null && service.hasTrack()) {
          String title = service.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem item2 = service.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item2.uri;
          }
        } else if (currentPlaylist != null &&
            currentPlaylist.getCurrentIndex() != -1) {
          shareText = describeItem(
              currentPlaylist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              LabelFormatter.getLabel(this, selectedIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (service != null) {
          startService(new Intent(service.getStopAction(), null,
              Audio41222.this, service.getClass()));
        }
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each entry's item id is the row position and its group id names the action;
   * onContextItemSelected decodes both. The ringtone entry also needs a phone-capable device. The
   * can* flags decide the remaining entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXTMENU_TRACKINFO_GROUP_ID, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (canSetRingtone && isPhone()) {
        menu.add(CONTEXTMENU_RINGTONE_GROUP_ID, position, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (canSetNotification) {
        menu.add(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID, position,
            0, R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarm) {
        menu.add(CONTEXTMENU_ALARM_SOUND_GROUP_ID, position,
            0, R.string.audio_context_menu_alarm_sound);
      }

      if (canShare) {
        menu.add(CONTEXTMENU_SHARE_GROUP_ID, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The menu item id carries the track position, and -1 marks items this screen did not build,
   * which go to the superclass. The three sound entries first need the write-settings permission
   * from API 23 on, then storage permission. Both are requested in turn and the pending type and
   * position are remembered.
   */
  @Override
  public boolean onContextItemSelected(MenuItem contextMenuItem) {
    int position = contextMenuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(contextMenuItem);
    }

    switch (contextMenuItem.getGroupId()) {
      case CONTEXTMENU_RINGTONE_GROUP_ID:
        if (canSetRingtone) {
          if (canWriteSettings()) {
            checkPermissionAndSet(CONTEXTMENU_RINGTONE_GROUP_ID, position);
          } else {
            requestWriteSettings(CONTEXTMENU_RINGTONE_GROUP_ID, position);
          }
        }
        break;

      case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
        if (canSetNotification) {
          if (canWriteSettings()) {
            checkPermissionAndSet(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID, position);
          } else {
            requestWriteSettings(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID, position);
          }
        }
        break;

      case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
        if (canSetAlarm) {
          if (canWriteSettings()) {
            checkPermissionAndSet(CONTEXTMENU_ALARM_SOUND_GROUP_ID, position);
          } else {
            requestWriteSettings(CONTEXTMENU_ALARM_SOUND_GROUP_ID, position);
          }
        }
        break;

      // Describes the pressed track, falling back to the label text when the description is empty.
      // A missing item or playlist shows an error toast and no share sheet.
      case CONTEXTMENU_SHARE_GROUP_ID:
        if (canShare) {
          Intent shareIntent = null;
          if (currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
              String description = describeItem(item);
              if (description.length() == 0) {
                description = getString(R.string.listening_to,
                    LabelFormatter.getLabel(this, selectedIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      // Downloads a non-live track and plays it when done. A PLAY intent for AudioService is
      // wrapped in a PendingIntent that the cache service fires after the download. It carries the
      // track index, playlist id, manager prefix, title, and a second PendingIntent that reloads
      // the playlist JSON. Fresh IdGenerator request codes keep each PendingIntent from matching
      // an earlier one, which would otherwise be reused with its old extras under flags 0.
      case CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP_ID:
        if (currentPlaylist != null) {
          AudioItem item = currentPlaylist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist playlist = currentPlaylist;
            String title = item.title;
            Intent startIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
                this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
            }
            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                Audio41222_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
            }
            Intent loadIntent = Audio41222_PlaylistManager.createLoadIntent(this,
                "Audio41222_playlist.json");
            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(),
                    loadIntent, 0));
            PendingIntent autoPlayIntent =
                PendingIntent.getService(this, requestCode, startIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service queues the download directly; otherwise the same request
              // goes out as a DOWNLOAD intent to AudioCacheService.
              if (cacheService != null) {
                cacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
                startService(downloadIntent);
              }
              eventName();
              getString(R.string.Audio41222_activity_title);
              Analytics.trackEvent("Audio",
                  "Play",
                  "Audio41222");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case CONTEXTMENU_DOWNLOAD_GROUP_ID:
        if (currentPlaylist != null) {
          AudioItem item = currentPlaylist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(item.uri);
            } else {
              Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      // No intent fallback here: cancelling needs a bound cache service.
      case CONTEXTMENU_STOP_DOWNLOAD_GROUP_ID:
        if (currentPlaylist != null && cacheService != null) {
          AudioItem item = currentPlaylist.getItem(position);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;

      case CONTEXTMENU_PLAY_GROUP_ID:
        playTrack(position);
        eventName();
        getString(R.string.Audio41222_activity_title);
        Analytics.trackEvent("Audio",
            "Play",
            "Audio41222");
        break;

      case CONTEXTMENU_RESUME_GROUP_ID:
        playTrack(position);
        eventName();
        getString(R.string.Audio41222_activity_title);
        Analytics.trackEvent("Audio",
            "Play",
            "Audio41222");
        break;

      // Pause and stop act only when the service holds this playlist and the pressed row is its
      // current track, so a menu on another row cannot stop what is playing.
      case CONTEXTMENU_PAUSE_GROUP_ID:
        if (service != null && currentPlaylist != null &&
            (currentPlaylist.matches(service.getPlaylist()) &&
                currentPlaylist.isCurrentIndex(position))) {
          service.startPosition = 0;
          service.setAutoPlay(false);
          startService(new Intent(service.getPauseAction(), null,
              Audio41222.this, service.getClass()));
        }
        break;

      case CONTEXTMENU_STOP_GROUP_ID:
        if (service != null && currentPlaylist != null &&
            (currentPlaylist.matches(service.getPlaylist()) &&
                currentPlaylist.isCurrentIndex(position))) {
          service.startPosition = 0;
          service.setAutoPlay(false);
          startService(new Intent(service.getStopAction(), null,
              Audio41222.this, service.getClass()));
        }
        break;

      // On the current track, restart seeks the service to 0 and clears the saved progress. On any
      // other track it only clears the saved progress, and only if the cache service is bound. The
      // list redraws in either case.
      case CONTEXTMENU_RESTART_GROUP_ID:
        if (service != null && currentPlaylist != null) {
          boolean refresh = false;
          if (currentPlaylist.matches(service.getPlaylist()) &&
              currentPlaylist.isCurrentIndex(position)) {
            service.startPosition = 0;
            service.setAutoPlay(false);
            service.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(
                  currentPlaylist.getUri(position), 0);
            }
            refresh = true;
          } else if (cacheService != null) {
            cacheService.setProgress(
                currentPlaylist.getUri(position), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXTMENU_DELETE_GROUP_ID:
        if (currentPlaylist != null) {
          AudioItem item = currentPlaylist.getItem(position);
          if (item != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item.uri);
            } else {
              Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      // pendingItem must be set before showDialog, because onPrepareDialog reads it to choose and
      // start the fetch.
      case CONTEXTMENU_TRACKINFO_GROUP_ID:
        if (currentPlaylist != null) {
          AudioItem item = currentPlaylist.getItem(position);
          if (item != null) {
            item.type.isLiveStream();
            pendingItem = item;
            showDialog(DIALOG_GET_TRACKINFO_ID);
          }
        }
        break;

      default:
        return super.onContextItemSelected(contextMenuItem);
    }
    // True is returned for every group handled above, even when a guard skipped the action.
    return true;
  }

  /**
   * Remembers the type and position so a permission callback can finish the job. The request code
   * is the menu group id, which onRequestPermissionsResult maps back to a ringtone type. With
   * storage permission already granted, the sound is set at once and the pending values are
   * cleared.
   */
  private void checkPermissionAndSet(int type, int position) {
    pendingType = type;
    pendingTrack = position;
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When Android says a rationale should be shown, a dialog explains first; OK requests the
      // permission and Cancel or dismissal clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio41222.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      switch (type) {
        case CONTEXTMENU_RINGTONE_GROUP_ID:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingTrack = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; dismissing
   * without a button goes to cancelListener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Request codes are the sound group ids set in checkPermissionAndSet. Only index 0 is checked,
   * since one permission was requested. Pending values are cleared afterwards in every case,
   * including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case CONTEXTMENU_RINGTONE_GROUP_ID:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * Opens the system write-settings page for this package with request code 50. The pending type
   * and position stay set so onActivityResult can continue to the storage check; declining clears
   * them.
   */
  private void requestWriteSettings(int type, int position) {
    pendingType = type;
    pendingTrack = position;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent requestIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                requestIntent.setData(
                    Uri.parse("package:" + getPackageName()));
                startActivityForResult(requestIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
        });
  }

  /**
   * Before API 23 there is no runtime check for this, so it reports true; from API 23 on it asks
   * Settings.System.canWrite.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = (Settings.System.canWrite(this));
    }
    return canWrite;
  }

  /**
   * The item whose info is being fetched. It is saved as a Parcelable, so after recreation the
   * re-shown wait dialog can restart the fetch through onPrepareDialog.
   */
  AudioItem pendingItem;

  /**
   * Receives fetch results and posts the display work to the Handler, which was created with the
   * activity and so runs on its thread. It clears infoTask and pendingItem first, so a later save
   * does not restart a finished fetch. The wait dialog is removed before the info dialog is shown.
   */
  void showTrackInfo(final AudioItem item,
                             final StreamMetadata metadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACKINFO_ID);
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title is added after a blank line, for example "Track 5", a blank line, then
            // "Live Song"; without one, only the item title is used.
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title +
                  lineSep + lineSep + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = getString(metadata.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + lineSep +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate,
                    metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared so their sections stay hidden; only the title,
          // stream details and the item's description are shown.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACKINFO_ID);
          // The analytics label depends on whether this URI is the one recorded in lastBadHtml.
          if (isNewHtml(item.uri)) {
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

  /**
   * True when the URL is non-null and differs from the last URL recorded as failing; a null URL
   * counts as not new.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * The wait dialog's cancel stops a running fetch and discards its item. The info dialog inflates
   * a fresh trackInfoView, which onPrepareDialog fills. OK or cancel clears showingTrackInfo, so
   * state saving and onPrepareDialog stop treating it as open.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_GET_TRACKINFO_ID: {
        final ProgressDialog waitDialog = new ProgressDialog(this);
        dialog = waitDialog;
        waitDialog.setMessage(getString(R.string.getting_track_info));
        waitDialog.setIndeterminate(true);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACKINFO_ID);
            }
          }
        });
      }
        break;

      case DIALOG_TRACKINFO_ID:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create()
        ;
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
      // Chooses the fetch: live streams fetch metadata unless the URI last failed, assets are read
      // from the APK, and anything else is fetched remotely. Each fetch removes the wait dialog
      // when it reports back. A null item removes the dialog straight away, with a toast.
      case DIALOG_GET_TRACKINFO_ID: {
        // pendingItem is read once into a final local so the fetch setup works on one item even if
        // the field changes later.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              // A fetch that fails with code -3 or -1 records the URI, so the next request for
              // this stream skips the network.
              MetadataFetchTask task = new MetadataFetchTask(
                  new Audio41222TrackInfoDownloadCallback(this, item));
              infoTask = task;
              task.execute(new String[]{item.uri});
              return;
            }
            // A stream whose URI last failed skips the network and shows the item's own title and
            // description through empty metadata.
            showTrackInfo(item, StreamMetadata.empty());
            return;
          }
          pendingItem = item;
          Audio41222TrackInfoMetadataListener listener = new Audio41222TrackInfoMetadataListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              String path = item.uri;
              // The playlist folder prefixes the asset path; for example folder "audio" and URI
              // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves the URI alone.
              String folder = currentPlaylist != null ? currentPlaylist.folder : null;
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
              // openFd throws an IOException subclass for a missing asset or a compressed one. The
              // catch drops the fetch and shows the item's own title and description.
              task.execute(getAssets().openFd(assetPath));
              return;
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio41222TrackInfoFallbackTask(this, item));
              }
              return;
            }
          }
          // Items that are neither live streams nor assets have their info fetched from the URI by
          // RemoteFetchTask.
          RemoteFetchTask task = new RemoteFetchTask(listener);
          infoTask = task;
          task.execute(new String[]{item.uri});
          return;
        }
        // With no item, the error task is posted to clear the wait dialog and report the problem,
        // and the case is logged.
        if (handler != null) {
          handler.post(new Audio41222TrackInfoErrorTask(this));
        }
        Analytics.trackEvent("Audio",
            "Show Track Info", "Error (AudioItem null)");
        break;
      }

      // Fills the info view from the trackInfo fields only while showingTrackInfo is set. A
      // missing title shows the track_has_no_title string.
      case DIALOG_TRACKINFO_ID: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              text.setText(trackInfoTitle);
            } else {
              text.setText(getString(R.string.track_has_no_title));
            }
          }
          // Each optional section (artist, album, year, stream details, description) shows its
          // heading, divider and text only when its string is non-empty, and hides all three
          // otherwise.
          View heading =
              trackInfoView.findViewById(R.id.artist_heading);
          View topLine =
              trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading =
              trackInfoView.findViewById(R.id.album_heading);
          topLine =
              trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading =
              trackInfoView.findViewById(R.id.year_heading);
          topLine =
              trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          topLine =
              trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          heading =
              trackInfoView.findViewById(R.id.description_heading);
          topLine =
              trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout; before layout the ScrollView has no
              // content height and the offset restored from the Bundle would have nothing to
              // scroll into.
              final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(
                  R.id.scrollview);
              if (scrollview != null) {
                scrollview.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (topLine != null) {
              topLine.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
    }
  }

  /**
   * Code 50 comes from requestWriteSettings. The permission itself is checked instead of
   * resultCode. If it is now granted and a request is pending, the flow continues with the storage
   * check; otherwise the pending values are cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrack != -1) {
          checkPermissionAndSet(pendingType, pendingTrack);
        }
      } else {
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True when there is no telephony service or the phone type is not PHONE_TYPE_NONE. A device
   * that reports PHONE_TYPE_NONE gets false, which hides the ringtone entry and blocks
   * TYPE_RINGTONE in setRingtone.
   */
  private boolean isPhone() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the track
   * is not a live stream, and a ringtone is being set on a phone. Each failure shows its own
   * toast. On success, SetRingtoneService gets the item, the playlist folder and the type, and
   * reports back through broadcasts to SetRingtoneReceiver.
   */
  private void setRingtone(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (currentPlaylist != null) {
        AudioItem item;
        if (currentPlaylist.isValidIndex(position)) {
          item = currentPlaylist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
              currentPlaylist.folder);
          intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display names for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Adds the present details to the title, for example title "Track", artist "Reader", album "Vol
   * 1" gives "Track (Reader, Vol 1)". Remote items get a space and the URI appended. Without a
   * title, the URI alone is used, and with neither the text is empty. The result is always wrapped
   * in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }
        description = item.isRemote()
            ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Play resumes at the playlist's current index, or 0 without a playlist. Prev and next go
   * through the service only when it holds this playlist; otherwise they move the local index and
   * redraw the list. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
   * OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (service != null) {
        service.setPlaylist(currentPlaylist);
        service.startPosition = 0;
        Intent intent = new Intent(service.getPlayAction(), null,
            Audio41222.this, service.getClass());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getString(R.string.Audio41222_activity_title);
        Analytics.trackEvent("Audio",
            "Play", "Audio41222");
      }
    } else if (id == R.id.pause) {
      if (service != null) {
        startService(new Intent(service.getPauseAction(), null,
            Audio41222.this, service.getClass()));
      }
    } else if (id == R.id.stop) {
      if (service != null) {
        startService(new Intent(service.getStopAction(), null,
            Audio41222.this, service.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(service.getPreviousAction(), null,
            Audio41222.this, service.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(service.getNextAction(), null,
            Audio41222.this, service.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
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

  /**
   * The spinner is an action view on the refresh item. If the menu is not built yet, the request
   * is kept in startProgressWhenReady, which onCreateOptionsMenu and the saved Bundle both honour.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the pending request even when there is no menu item, so a later menu build does not
   * show a stale spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks the bar up again each call because onStop drops the field. The bar is enabled only while
   * the service holds this playlist, with its maximum set to the track duration. A position or
   * duration of -1 shows 0:00. While playing, progressUpdater is scheduled after 1000 ms.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (service != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (service.hasTrack()) {
          seekBar.setMax(service.getDuration());
          // The title is refreshed only when no title view is cached yet or the text is missing or
          // no_track, so an error message or blank title set by a broadcast is kept.
          if (titleText == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(service.getNowPlayingText());
          }
          int seekPos = service.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = service.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          } else {
            setTotalTime("0:00");
          }
          if (service.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public final void onStopTrackingTouch(SeekBar seekBar) {
              }

              // Only user drags seek, and only while the service holds this playlist; progress set
              // by the code itself is ignored.
              @Override
              public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                if (fromUser) {
                  if (service != null) {
                    if (isCurrentPlaylistPlaying()) {
                      service.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                  }
                }
              }
            });
        setPlayPauseVisible(service.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds. It answers
   * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
   * playlist from resources.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.action.LOAD", null,
        this, Audio41222_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio41222_playlist.json");
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /**
   * The playlist goes to the manager through its static setter before the service starts, since
   * the intent carries only the filename.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.action.SAVE", null,
        this, Audio41222_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio41222_playlist.json");
    Audio41222_PlaylistManager.setCurrentPlaylist(
        currentPlaylist);
    startService(intent);
  }

  /**
   * Brings the cache states of the playlist items in line with the cached
   * files and the track the service is playing.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be set before execute, because doInBackground reads the playlist and services through
     * it.
     */
    Audio41222 activity;

    /**
     * Walks the playlist and returns true if any cache entry changed, so onPostExecute redraws. A
     * cached flag is dropped when caching is off or the file is gone, and a DOWNLOADED entry is
     * marked cached if its file exists, otherwise reset to NONE. Cancellation is checked before
     * each item.
     */
    @Override
    protected final Boolean doInBackground(Void[] params) {
      boolean syncOk = false;
      if (activity.currentPlaylist != null && activity.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean queuingAllowed = CacheSettings.isAutoDownloadEnabled();

        if (activity.service != null) {
          boolean isCurrentPlaylist =
              activity.currentPlaylist.matches(
                  activity.service.getPlaylist());
          // When the service holds another playlist, nowPlaying is an empty item, so no row counts
          // as now playing and any PLAYING or STREAMING row is set to STOPPED.
          AudioItem nowPlaying = isCurrentPlaylist ?
              activity.service.getCurrentItem() : AudioItem.empty();
          int itemCount =
              activity.currentPlaylist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isNowPlaying = item.isSameAs(nowPlaying);
              if (activity.cacheService.isReady(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setFlag(fromUri, false);
                    syncOk = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setFlag(fromUri, true);
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  syncOk = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // QUEUED entries start downloading only when auto-download is enabled and the item
                // is downloadable and not a live stream.
                if (queuingAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.STREAMING) {
                  if (!isCurrentPlaylist || !isNowPlaying) {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    syncOk = true;
                  }
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; a stopped service leaves its status alone.
              if (isCurrentPlaylist && isNowPlaying) {
                if (activity.service.isPlaying()) {
                  if (activity.service.isStreaming()) {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  syncOk = true;
                } else if (activity.service.isPaused()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  syncOk = true;
                }
              }
            }
          }
        } else {
          syncOk = false;
          int itemCount =
              activity.currentPlaylist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.cacheService.isReady(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setFlag(fromUri, false);
                    syncOk = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setFlag(fromUri, true);
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  syncOk = true;
                }
              }
            }
          }
        }
      }
      return syncOk;
    }

    /**
     * Redraws the list only for an uncancelled run that changed something and while the list still
     * exists.
     */
    @Override
    protected final void onPostExecute(Boolean result) {
      if (!isCancelled() && result && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private CacheSyncTask cacheSyncTask;

  /**
   * False for an unbound cache service or a null or empty name; otherwise checks the file at the
   * path the cache service builds.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Looks the bar up if onStop dropped it; the time label resets even when no bar is found.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The timer's runnable toggles the current-time label between visible and invisible to mark a
   * paused track.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Hands the given playlist to the service, keeping the track the service
   * is on when the service holds the same playlist.
   */
  private void syncServicePlaylist(Playlist playlist) {
    if (service != null && playlist != null) {
      Playlist servicePlaylist = service.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // No remapping is needed when the service already holds this screen's playlist. When it
        // holds a playlist that matches neither, the method returns and the service keeps its own
        // playlist.
        if (!servicePlaylist.matches((Object)currentPlaylist)) {
          if (!servicePlaylist.matches(playlist)) {
            return;
          }
          // The service's index is kept when it points at the item the service is playing.
          // Otherwise the playing item is looked up in the new playlist, first as an item and then
          // by URI; for example an item at index 2 found only by URI gives index 2. An index that
          // stays invalid leaves the playlist's own index unchanged.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                  service.getCurrentItem())) {
            AudioItem nowPlaying = service.getCurrentItem();
            if (nowPlaying != null) {
              trackIndex = playlist.indexOf(nowPlaying);
              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUri(nowPlaying.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }
        // Copies the service's playback state so the list shows the right row state; a service
        // with no playlist skips this and only gets the new one.
        playlist.playerState = service.getState();
      }
      service.setPlaylist(playlist);
      service.startPosition = 0;
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * The pause button shows only when the service holds this playlist and is playing. Exactly one
   * of play and pause is visible once both are found.
   */
  private void setPlayPauseVisible(boolean playing) {
    playing = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * volatile, so a write from any thread is seen by the next read on the main thread; isNewHtml
   * compares URIs with it.
   */
  volatile String lastBadHtml;

  /**
   * SEQUENTIAL, and any unlisted mode, resets the drawable and uses the inactive tint; SHUFFLE
   * keeps the drawable and uses the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        default:
        case SEQUENTIAL:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable with
   * the active tint, and OFF uses it with the inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (mode) {
        case OFF:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(
              ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick repeated taps update its text instead of queueing a new toast
   * for each.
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

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  /**
   * statusText is updated even when the view is not found, so the text is still saved in
   * onSaveInstanceState and compared by the receivers.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleText == null) {
      titleText = (TextView)findViewById(R.id.track_title);
    }
    if (titleText != null) {
      titleText.setText(text);
    }
  }

  /**
   * Does nothing until the time label has been found. Otherwise it stops the timer and forces the
   * label visible, so it does not stay hidden mid-blink.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Track index to auto-play once both the playlist and the service are ready; -1 means none.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayOnLoad;

  /**
   * True for expandable playlists; decides whether the refresh item stays in the options menu.
   */
  private boolean needRefresh;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
   * removed.
   */
  private MenuItem refreshItem;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * Info dialog contents, kept in fields so they survive recreation through the Bundle and can be
   * read by onPrepareDialog.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private Toast toast = null;

  /**
   * Starting tint values; applyColors replaces them once the toolbar theme resolves.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * Filled when the cache connection completes and cleared in onStop. Callers fall back to
   * starting AudioCacheService with an intent while it is null.
   */
  private AudioCacheService cacheService;

  private boolean cacheBound;
  private LocalBroadcastManager broadcastManager;

  private boolean bound = false;
  private boolean binding = false;
  /**
   * On connect, takes the service from the binder's reference, marks it bound, then calls
   * switchFile with "audio_cache.dat" and loadAndMerge with this screen's cache file, in that
   * order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder binderService) {
      cacheService = (AudioCacheService)((ServiceBinder)binderService).serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio41222_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheListener = null;
    }
  };

  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private AudioService service;

  private boolean startProgressWhenReady;
  /**
   * Each tick flips blinkOn and shows or hides the current-time label to match.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeText != null) {
            if (Audio41222.this.blinkOn) {
              currentTimeText.setVisibility(View.VISIBLE);
            } else {
              currentTimeText.setVisibility(View.INVISIBLE);
            }
            Audio41222.this.blinkOn = !Audio41222.this.blinkOn;
          }
        }
      });
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Managed dialog ids for the wait dialog (3) and the info dialog (2), matched in onCreateDialog
   * and onPrepareDialog.
   */
  private static final int DIALOG_GET_TRACKINFO_ID = 3;

  /**
   * Running info fetch, if any; cancelled when the wait dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask infoTask;

  private static final int DIALOG_TRACKINFO_ID = 2;

  /**
   * Context menu group ids that say which action an entry runs. The ringtone, notification and
   * alarm ids are also the permission request codes.
   */
  private static final int CONTEXTMENU_DELETE_GROUP_ID = 19;

  private static final int CONTEXTMENU_RESTART_GROUP_ID = 18;

  private static final int CONTEXTMENU_STOP_GROUP_ID = 17;

  private static final int CONTEXTMENU_PAUSE_GROUP_ID = 16;

  private static final int CONTEXTMENU_RESUME_GROUP_ID = 15;

  private static final int CONTEXTMENU_PLAY_GROUP_ID = 14;

  private static final int CONTEXTMENU_STOP_DOWNLOAD_GROUP_ID = 13;

  private static final int CONTEXTMENU_DOWNLOAD_GROUP_ID = 12;

  private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;

  private static final int CONTEXTMENU_TRACKINFO_GROUP_ID = 6;

  private static final int CONTEXTMENU_SHARE_GROUP_ID = 4;

  private static final int CONTEXTMENU_ALARM_SOUND_GROUP_ID = 3;

  private static final int CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID = 2;

  private static final int CONTEXTMENU_RINGTONE_GROUP_ID = 1;

  /**
   * Decide which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on
   * them.
   */
  private boolean canSetRingtone = false;

  private boolean canSetNotification = false;

  private boolean canSetAlarm = false;

  private boolean canShare = true;

  private boolean showShare = true;

  private int rotation = -1;
  private View trackInfoView;

  /**
   * On connect, the seek bar and mode icons are brought up to date and a paused track blinks. A
   * matching playlist in the service replaces currentPlaylist, so both share one object; an empty
   * service gets this screen's playlist. A pending AutoPlayTrack then plays under the same rules
   * as refreshAdapter, and otherwise autoPlayOnLoad plays track 0.
   */
  private ServiceConnection serviceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                      IBinder binderService) {
          service = (AudioService)((ServiceBinder)binderService).serviceRef
              .get();
          bound = true;
          updateSeekBar();
          if (service != null && isCurrentPlaylistPlaying() &&
              (service.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
          if (currentPlaylist != null && service != null) {
            Playlist loadedPlaylist = service.getPlaylist();
            if (loadedPlaylist != null &&
                loadedPlaylist.size() != 0) {
              if (currentPlaylist.matches(loadedPlaylist)) {
                currentPlaylist = loadedPlaylist;
                service.startPosition = 0;
                service.setAutoPlay(false);
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(
                      loadedPlaylist);
                }
              }
            } else {
              service.setPlaylist(currentPlaylist);
              service.startPosition = 0;
              service.setAutoPlay(false);
            }
            if (autoPlayTrack >= 0) {
              if (service.isStopped()
                      || (service.isPaused() && !currentPlaylist.matches(service.getPlaylist()))) {
                playTrack(autoPlayTrack);
              }
              autoPlayTrack = -1;
              autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
              playTrack(0);
              autoPlayOnLoad = false;
            }
          }
          updateModeIcons();
        }

        // Only bound is reset here; binding is reset in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
          bound = false;
        }
      };

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver serviceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean blinkOn = false;
  /**
   * Created with the activity, so posted runnables run on its thread even when fetch callbacks
   * come from elsewhere.
   */
  private final Handler handler = new Handler();
  /**
   * Sound type and track waiting on a permission; -1 in both means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private CacheListener cacheListener;
  /**
   * Polls the service position once a second and reschedules itself only while the service is
   * playing. A position of -1 is passed to setProgress, which clamps it to the bar's minimum, and
   * the label shows 0:00.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (service != null) {
            if (seekBar != null) {
              int seekPos = service.getPosition();
              if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
              } else {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
              }
              if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
              }
            }
          }
        }
      };
  /**
   * The playlist shown in the list. It may be the same object the service holds after
   * onServiceConnected or syncServicePlaylist.
   */
  private Playlist currentPlaylist;
  /**
   * Cached title view; playTrack and onStop drop it so setTrackTitle looks it up again.
   */
  private TextView titleText;
}
