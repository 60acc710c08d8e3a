/*
 * Runs playlist work on a background queue: it reads a saved playlist from a file and checks its
 * age, expands the current playlist with track data from string-array resources, and writes the
 * current playlist back to a file. Requests arrive as intents that onHandleIntent handles one at a
 * time. A cancel intent is caught earlier, in onStartCommand, and flags whichever loader or
 * expander is running. Results go out as local broadcasts, and the playlist produced is stored in
 * a static field before each success broadcast so receivers can fetch it with getCurrentPlaylist.
 * Every status change is also written to shared preferences, which lets the static query methods
 * report progress from any context.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337440_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it for
   * building matching filters.
   */
  private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Private preferences file that holds the last status under PREFS_KEY_STATUS, so it can be read
   * without a service instance.
   */
  private static final String PREFS_FILE = "com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Static, so it outlives a single service instance. A successful load or expansion replaces it,
   * and the save action reads it. Access to it is not synchronized.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These volatile fields are written on the worker thread in onHandleIntent and read or changed
   * on the main thread in onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audio337440_PlaylistManager() {
    super("Audio337440_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone, so a write under way is not told to
    // cancel; a loading loader gets the CANCEL policy.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Cancel is handled here rather than in onHandleIntent, because queued intents wait for
      // earlier ones to finish; setting the flag and policies here reaches work that is already
      // running.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default limit is 3600*1000*24 = 86,400,000 ms. Casting the first factor to long keeps
      // the whole product in long arithmetic.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 3600*1000*24); // 24 hours

      // A null filename leaves the filename extra out of the error broadcast, while an empty one
      // is included as "".
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAge);

      // Checked after loading, so a cancel that arrives mid-load ends in CANCELLED_LOADING even
      // when a playlist was read.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
    
      if (playlist != null) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist); // so we'll have set it before sending the broadcast
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
      } else {
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
        // a missing file from an outdated one.
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = null;
      final Playlist originalPlaylist = getCurrentPlaylist();
      final String originalPlaylistId;

      if (originalPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        originalPlaylistId = null;
        broadcastError(null, originalPlaylistId);
        return;
      }

      originalPlaylistId = originalPlaylist.id;
      // All four ids must be supplied: getStringArray throws Resources.NotFoundException for an id
      // it cannot resolve, such as the default 0.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A save needs both the flag and a filename that is not empty. A null filename still passes
      // this test, and savePlaylist then reports ERROR_SAVING.
      final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);
        return;
      } else if (originalPlaylist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // Stored in the field so onStartCommand and onDestroy can cancel the expansion while it
          // runs.
          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
          if (expander != null) {
            final String[] filenames = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(trackTypesResId);

            // The expander takes the current playlist's asset folder and its remote addresses.
            expander.path = originalPlaylist.folder;
            expander.url = originalPlaylist.url;
            expander.basePath = originalPlaylist.basePath;
            expander.fileName = originalPlaylist.fileName;

            // The four arrays are passed as read, and their lengths are not compared here.
            playlist = expander.expand(filenames, titles, descriptions, types).build();
          }
        }
      }

      // A cancel during expansion throws away any playlist that was built.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylistId);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the expanded playlist, before the current playlist is replaced
        // below.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist); // so we'll have set it before sending the broadcast
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs after the expanded broadcast, so receivers already have the new playlist
        // while it is written. The final status becomes SAVED or ERROR_SAVING.
        if (save) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, originalPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the static field holds. A null playlist, or a null or empty filename, ends
      // in ERROR_SAVING and an error broadcast.
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // already handled onStartCommand
    }
  }

  // Loads the playlist from the given file; returns null if it is missing, stale or could not be read.
  private Playlist loadPlaylist(String filename, final long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so time spent reading does not count toward the age.
        // For example, with maxAge 86,400,000 and a timestamp 25 hours earlier, age is 90,000,000,
        // which gives STALE and a null result. A maxAge of 0 skips the check. A timestamp ahead of
        // the clock gives a negative age and counts as stale.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the load was cancelled or failed without throwing, the method returns null and the
        // status stays LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fe) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first;
        // otherwise a missing file would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  // will set the status indicating whether successful or error, and if not
  // successful we'll broadcast the error. The current playlist will not change.
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now points to the saving loader, so onStartCommand's cancel reaches this
      // one instead.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        // Only a successful save returns early. Every other path falls through to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVED);
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    // commit writes synchronously, so the status is stored before any broadcast that follows it.
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    // UNKNOWN is returned until a status has been written to the preferences file at least once.
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * These queries read the stored status, so they report the last status written, not whether a
   * service instance exists.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio337440_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
    // intent is accepted at any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  private void broadcastError(String filename, String originalPlaylistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always included. The filename and the playlist id are added only when
    // they are not null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (originalPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
