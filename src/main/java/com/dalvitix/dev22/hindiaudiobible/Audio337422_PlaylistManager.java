/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. Cancel requests are handled in onStartCommand on the main
 * thread, and they reach the running loader or expander through volatile fields. The current
 * Playlist sits in a static slot. Load and expand results fill it, and expand and save read it, so
 * EXPAND or SAVE needs a prior successful LOAD or a call to setCurrentPlaylist. Each status change
 * goes through setStatus, which writes it both to a field and to SharedPreferences, so other
 * components can poll it with getStatus and the is... helpers.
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
 * As an IntentService, onHandleIntent runs queued intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the fields both sides touch
 * are volatile.
 */
public class Audio337422_PlaylistManager extends IntentService {

  /**
   * Process-wide slot for the current playlist, written by setCurrentPlaylist and by both success
   * broadcasts and read by EXPAND and SAVE; a null slot makes EXPAND report ERROR_EXPANDING and
   * SAVE report ERROR_SAVING.
   */
  private static Playlist sharedPlaylist;
  /**
   * Last status set; broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS,
   * so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by every load and every save, so it refers to whichever of those jobs ran last;
   * onDestroy and ACTION_CANCEL stop it through its cancelPolicy.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by ACTION_CANCEL; onHandleIntent reads it after a load and before an expand starts.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio337422_PlaylistManager() {
    super("Audio337422_PlaylistManager");
  }

  /**
   * Other components can fill the slot here before sending EXPAND or SAVE, which both read it.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader holds the save job, so it is left alone; otherwise a pending or
    // running load is marked to cancel, and the expander is cancelled in either case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action;
    if (intent != null) {
      action = intent.getAction();
      // Handled here because this runs before the intent is queued, so it can reach a job
      // onHandleIntent is still running; super still queues the CANCEL intent, which then matches
      // no branch in onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day, 1000*60*60*24 = 86,400,000 ms. createLoadIntent passes 0, which turns
        // the age check off.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 1 day max age
        // A missing or empty filename fails at once with ERROR_LOADING, before any loader is
        // created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a playlist loaded just before a cancel
          // is neither broadcast nor put in the slot, though loadPlaylist has already handed it to
          // AudioService.
          if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            } else {
              // A null result without a cancel carries the status loadPlaylist set, such as STALE,
              // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
              Intent returnIntent = new Intent();
              returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
              returnIntent.putExtra(EXTRA_STATUS, status.name());
              returnIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(returnIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId;
        int resArrayIdFiles;
        int resArrayIdTitles;
        int resArrayIdDescriptions;
        int resArrayIdTypes;
        String filename;
        boolean saveAfterExpanding;
        
        // Read once so the whole expansion works on one playlist even if the slot is replaced
        // meanwhile.
        final Playlist original = sharedPlaylist;
        if (original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = original.id;
        // Missing ids default to 0, which is never a valid resource id, so getStringArray would
        // throw Resources.NotFoundException; callers must supply all four arrays.
        resArrayIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        resArrayIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        resArrayIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        resArrayIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still allows saving when the flag is set; savePlaylist then rejects it
        // with ERROR_SAVING and an error broadcast.
        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        } else {
          if (original != null) {
            Resources res = getResources();
            if (res != null) {
              String[] files;
              String[] titles;
              String[] descriptions;
              String[] types;
              // these can take a long time to load
              expander = new Playlist.PlaylistExpander(original.id, original.title);
              if (expander != null) {
                files = res.getStringArray(resArrayIdFiles);
                titles = res.getStringArray(resArrayIdTitles);
                descriptions = res.getStringArray(resArrayIdDescriptions);
                types = res.getStringArray(resArrayIdTypes);
                expander.url = original.url;
                expander.path = original.folder;
                expander.basePath = original.basePath;
                expander.fileName = original.fileName;
                playlist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
        }
        // A cancel during expansion wins over a built playlist, which is then discarded and
        // reported as CANCELLED_EXPANDING with the original id.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, as receivers do through the shared
            // slot.
            AudioService.onPlaylistExpanded(playlist);
            // The broadcast fills the slot first, and only then is the save run, so
            // PLAYLIST_EXPANDED always goes out before PLAYLIST_SAVED or a save error.
            broadcastPlaylistExpanded(playlist, filename);
            if (saveAfterExpanding) savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever is in the shared slot at this moment; a null slot or filename gives
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlist = sharedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * Returns a playlist only when the load succeeds and is fresh enough; every other outcome
   * returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // now is taken before load runs, so time spent loading does not add to the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // On cancel status stays LOADING, on loader error it becomes ERROR_LOADING, and null is returned.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
          // exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
          // age and is also STALE.
          long age = now - loader.timestamp;
          // skip this check if the maxAge is 0, which effectively means it doesn't matter how old the load file is
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears only about fresh playlists, and it is told before onHandleIntent
            // checks for a cancel.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes through a new loader that wraps the playlist, replacing the loader field; because
   * status is SAVING, onDestroy leaves that loader running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent returnIntent = new Intent();
          returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
          returnIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(returnIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * Status is also persisted so other components can read it with getStatus. commit writes
   * synchronously, so it is stored before any following broadcast.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        final String STATUS = "STATUS";
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads what setStatus stored, or UNKNOWN when nothing is stored; a stored name that is not a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These helpers read the persisted status, which keeps its last written value even after the
   * service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Fills the slot before sending, because the intent carries only the filename and playlist id;
   * receivers fetch the playlist itself with getCurrentPlaylist.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  /**
   * Like the loaded broadcast, but it carries only the playlist id, with no filename even when one
   * was given.
   */
  private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  /**
   * Carries the current status name, so callers set the failure status first; filename and id are
   * added only when non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent returnIntent = new Intent();
    returnIntent.setAction(BROADCAST_ERROR);
    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
    returnIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) returnIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(returnIntent);
  }
  
  /**
   * Max age 0 turns off the staleness check, so any saved file is accepted; LOAD intents sent
   * without this extra get the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio337422_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * setStatus and getStatus share this private preferences file, using the key STATUS.
   */
  private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager";
  private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";
  private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
  private static final String BROADCAST_ERROR     = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  
  /**
   * Broadcast actions are built on this same prefix, so the value returned here begins every
   * action and every broadcast action name.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
