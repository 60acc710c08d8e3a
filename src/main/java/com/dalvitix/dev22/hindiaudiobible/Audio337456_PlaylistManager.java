/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying only a filename, a playlist ID and a
 * status name. onStartCommand intercepts cancel intents synchronously on the main thread, setting
 * a flag and reaching the loader and expander through volatile fields while a job may still be
 * running. The working playlist sits in a static field: a successful load replaces it, expand
 * builds a richer playlist from it plus string-array resources and can save the result, and save
 * writes it out. Every status change is also committed to private SharedPreferences, so other
 * components can query progress through the static helpers without a service instance.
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

/**
 * An {@link IntentService} subclass for handling intents
 * that need to load, expand and/or save a playlist, off of the main UI thread.
 */

public class Audio337456_PlaylistManager extends IntentService {

  // IntentService actions.
  private static final String ACTION_CANCEL =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.CANCEL";
  /**
   * ACTION_LOAD intents are built by createLoadIntent; every action and broadcast name shares the
   * prefix returned by getActionPrefix.
   */
  private static final String ACTION_LOAD =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.SAVE";

  // Broadcast Intent action names.
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load finished uncancelled but produced no playlist; cancellations, an empty
   * filename, and expand or save failures go out as BROADCAST_ERROR instead.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.ERROR";

  // Intent extra names.
  private static final String EXTRA_STATUS =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILENAME =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
  /**
   * A value of zero or less turns the age check off; when the extra is absent, load uses 86400000
   * ms, which is one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * These four extras name string-array resources that are read during expand; a missing extra
   * reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Only honoured when the filename extra is not the empty string; see the trace in
   * onHandleIntent.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


  // Track state and progress.
  private volatile boolean cancelled;
  /**
   * Written on the worker thread and read by onDestroy and broadcastError, so it is volatile;
   * setStatus keeps it in step with the stored copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // In-app broadcast messages targeted to this application.
  private LocalBroadcastManager broadcastManager;

  // Concurrent loaders and expanders for keeping track of or canceling jobs.
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Left in place after a job ends, so later cancel checks can still see an expander from an
   * earlier expand in the same instance.
   */
  private volatile Playlist.PlaylistExpander expander;

  // Current working playlist.
  private static Playlist currentPlaylist;


  /**
   * The constructor.
   * Creates an Audio337456_PlaylistManager instance with the given name.
   */
  public Audio337456_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio337456_PlaylistManager");
  }

  /**
   * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on; the field is
   * static, so it outlives this service instance within the process.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every broadcast in this class goes through
    // it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the saving loader, so its cancel policy is left alone;
    // an expander is cancelled either way.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        // Unlike the expander, the loader is stopped by setting its cancelPolicy field rather than
        // by a method call.
        loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles cancel requests as soon as they arrive.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel loading or expanding if that appears to be what the user wants.
    // (This test must occur synchronously and BEFORE onHandleIntent().)
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is never cleared, so for the rest of this instance's life each later load ends
        // as CANCELLED_LOADING and each later expand as CANCELLED_EXPANDING.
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
    // The cancel intent is still queued here and reaches the empty ACTION_CANCEL branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Manage the intent:  load, expand or save a Playlist.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Load or expand a Playlist.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // An empty filename is still put into the error broadcast; only a null one is left out.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);  // Broadcasts an error intent.
        } else {
          // If the loader was cancelled without failing, loadPlaylist leaves the status at
          // LOADING, and the check below then turns it into CANCELLED_LOADING.
          final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);  // Loads and sets a status.
          // Any one of the three cancel signals discards the result, even when a playlist was
          // loaded.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (newPlaylist != null) {
              // Broadcast the newly loaded Playlist.
              if (newPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist changes only here, after loadPlaylist has already handed the
                // same playlist to AudioService.onPlaylistLoaded.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);  // Just the ID.
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Broadcast an error.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status gives the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // A cancelled load is reported through BROADCAST_ERROR, not
            // BROADCAST_PLAYLIST_NOT_LOADED, even though AudioService may already have received
            // the playlist.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);  // Broadcasts an error intent.
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Create an expanded playlist from a basic playlist (currentPlaylist) and some Android resources.
        final Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          final String playlistId = playlist.id;
          // A missing extra gives 0, which is never a valid resource ID, so the getStringArray
          // calls below would throw Resources.NotFoundException, which nothing here catches.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, because "".equals(null) is false; with the flag set,
          // savePlaylist then rejects the null and broadcasts ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist expandedPlaylist = null;  // Set this below.
          // Checked before any resources are read, so a cancel that arrived earlier costs no
          // expansion work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);  // Just the ID.
            return;
          } else {
            if (playlist != null) {
              final Resources res = getResources();
              if (res != null) {
                // The expander is kept in a field so that onStartCommand and onDestroy can cancel
                // it while expand runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The expanded playlist keeps the source playlist's folder, URL, base path and
                  // file name through these copies.
                  expander.path = playlist.folder;
                  expander.url = playlist.url;
                  expander.basePath = playlist.basePath;
                  expander.fileName = playlist.fileName;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Cancellation is tested first, so a cancel during expand wins even when build returned
          // a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // EXPANDED is set before the optional save, which then moves the status on to SAVING
            // and finally SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist here; currentPlaylist switches to it
            // just below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);  // Just the ID.
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Expand needs an earlier load or setCurrentPlaylist; without one, the error broadcast
          // carries neither a filename nor an ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist was last loaded, expanded or set, with the same null and
        // empty-name rules as an expand-then-save.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand, above, so that it can be processed synchronously.
      }
    }
  }

  /**
   * Loads a playlist and returns it, or null if it is missing, too old,
   * cancelled or could not be read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // The loader is stored in a field so that a cancel arriving during load can reach it through
    // cancelPolicy.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is read before load, so the time spent loading is not counted in the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: a timestamp 1,000 ms before now with a limit of 86,400,000 gives an age of
          // 1,000, which is FRESH; a timestamp in the future gives a negative age and counts as
          // STALE unless the limit is zero or less.
          long ageMillis = now - loader.timestamp;
          if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
            playlist = loader.toPlaylist(this);  // Normal case - return the Playlist.
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before the caller's cancel check, so it can receive a
            // playlist whose load is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must come first to
        // keep NOT_FOUND separate from ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves a playlist to the given file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING broadcast
    // at the end.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field, so a later cancel sets the policy on this saving loader,
      // while onDestroy leaves it alone as long as the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        // The return keeps a successful save from falling through to the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously on the worker thread, so any component calling getStatus
   * afterwards sees the new value; the preferences name and the "STATUS" key must match getStatus.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    SharedPreferences preferences = getSharedPreferences(
        "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing was stored; the value persists across service and process
   * lifetimes, so a process that died mid-job leaves that job's status behind, and valueOf throws
   * if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper userContext) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = userContext.getSharedPreferences(
        "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      value = PlaylistStatus.valueOf(name);
    }
    return value;
  }

  static boolean isExpanding(ContextWrapper userContext) {
    PlaylistStatus value = getStatus(userContext);
    return (value == PlaylistStatus.EXPANDING);
  }

  /**
   * Like the other helpers here, this reads the stored status rather than the instance field, so
   * it works from any context without a running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper userContext) {
    PlaylistStatus value = getStatus(userContext);
    return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper userContext) {
    PlaylistStatus value = getStatus(userContext);
    return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
  }

  public static String getActionPrefix() {
    return "com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.";
  }

  /**
   * A maximum age of 0 turns off the staleness check, so any successfully read file counts as
   * FRESH.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio337456_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The status extra always comes from the current field, so callers set the status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
