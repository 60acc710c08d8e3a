/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records its progress in a status
 * field that setStatus also commits to SharedPreferences, so the static helpers can read it from
 * any ContextWrapper. The static currentPlaylist links the actions: a successful load or expand
 * sets it, and expand and save read it, so one of them must succeed first. Cancel intents are
 * acted on in onStartCommand on the main thread, setting flags that onHandleIntent checks after
 * loading or expanding.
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
 * An {@link IntentService} subclass for loading and saving playlists in a background thread.
 */
public class Audio41221_PlaylistManager extends IntentService {

  /**
   * Replaced on every load and save, and read from the main thread by onStartCommand and
   * onDestroy, which is why it is volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel intent and never reset here, so once it is set, every later load or expand
   * handled by this service instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * The last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded copy it into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives each service instance and is shared with callers through the accessors
   * below.
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio41221_PlaylistManager() {
    super("Audio41221_PlaylistManager");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this, so it must be set before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onDestroy() {
    // While saving, the loader is left alone so the write can finish. Otherwise a pending or
    // running load is flagged to cancel. The expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while an earlier intent is still being handled. super.onStartCommand still queues
      // the cancel intent, but onHandleIntent has no branch for it.
      if (ACTION_CANCEL.equals(action)) {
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

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to 24 hours when the extra is absent. createLoadIntent passes 0, which turns
        // the age check off in loadPlaylist.
        long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A missing or empty filename ends here with ERROR_LOADING and an error broadcast, before
        // any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

        // A cancel overrides whatever loadPlaylist returned, so a cancelled load never replaces
        // currentPlaylist. An expander left over from an earlier expand in this instance also
        // counts.
        if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename);
          return;
        }

        // A null result means the playlist was stale, not found, failed or unreadable.
        // loadPlaylist has already set the matching status, and the not-loaded broadcast carries
        // that status.
        if (playlist != null) {
          currentPlaylist = playlist;
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          broadcastPlaylistNotLoaded(filename);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // A local copy, so the base stays fixed even if currentPlaylist is replaced while
        // expanding.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the extra set to true and a non-empty filename. A null filename passes this
        // test, but savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = (!"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        // A cancel that arrived before this point skips reading the resource arrays altogether.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        } else {
          final Resources resources = getResources();
          if (resources != null) {
            // The expander gets the base playlist's id, title, folder and addresses. The tracks come only
            // from the four resource arrays.
            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] types = resources.getStringArray(typesResId);
              expander.path = basePlaylist.folder;
              expander.url = basePlaylist.url;
              expander.basePath = basePlaylist.basePath;
              expander.fileName = basePlaylist.fileName;
              playlist = expander.expand(files, titles, descriptions, types).build();
            }
          }
        }

        // The expander may have been cancelled from the main thread during expand(), so its result
        // is discarded.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the expanded playlist before it replaces currentPlaylist.
          AudioService.onPlaylistExpanded(playlist);
          currentPlaylist = playlist;
          broadcastPlaylistExpanded(playlist);

          // A playlist must have expanded to be saved.
          if (saveAfterExpanding) {
            // savePlaylist sets its own status, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, basePlaylist.id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds. If no load or expand has set it, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
   * enough. On cancel or failure the status stays LOADING. Example: with a max age of 86,400,000
   * ms and data stamped 90,000,000 ms ago, the age is too great, so the status becomes STALE and
   * null is returned. With a max age of 0, any age is accepted.
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMillisec) {
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;

    Playlist playlist = null;
    try {
      long timestamp = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed())
        return null;

      // A negative age means the stored timestamp is later than now; it is treated as stale, like
      // an age beyond the limit.
      long ageMillisec = timestamp - loader.timestamp;
      if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
        // broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Any rejected input or IOException falls through to ERROR_SAVING and an error broadcast.
   * Replacing the loader field while the status is SAVING keeps onDestroy from cancelling this
   * write.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit() writes synchronously, so getStatus sees the new value as soon as this returns. Mode
    // 0 is MODE_PRIVATE.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  /**
   * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws on a string that is not
   * a constant name, so the key is expected to hold only names written by setStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  /**
   * These read the persisted status, so they report the last committed value even when no service
   * instance is running.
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
   * The max age of 0 disables the freshness check, so a load from this intent accepts data of any
   * age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41221_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(i);
  }
  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_EXPANDED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(i);
  }
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart by this extra.
    i.putExtra(EXTRA_STATUS, status.name());
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }
  /**
   * The status is always included. The filename and playlist id are added only when non-null, so
   * receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(i);
  }
  private void broadcastError(String filename) {
    broadcastError(filename, null);
  }

  /**
   * The name of a SharedPreferences object that stores the playlist loading status: e.g. uninitialized, loading, idle.
   */
  private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager";
  /**
   * The key to store the playlist loading and expanding status as a string value.
   */
  private static final String KEY_STATUS = "STATUS";

  /** A cancellation action. */
  static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.CANCEL";

  /** A load action. The following extras may be specified in the intent for additional parameters. */
  static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.LOAD";
  static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** The extra that contains the filename of the playlist to be loaded. Required. */
  private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
  /** The extra that specifies how old a playlist can be to be loaded. If less than or equal to zero, any age is accepted. Default 24 hours. */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
  /**
   * 3600 s × 24 h × 1000 ms = 86,400,000 ms, or 24 hours.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 3600L * 24L * 1000L;

  /** An expand action. The following extras should be specified in the intent. */
  private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.EXPAND";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** Resource id for the files array. Required. */
  private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
  /** Resource id for the titles array. Required. */
  private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  /** Resource id for the description array. Defaults to zero. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Resource id for the track type array. Defaults to zero. */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** Whether to save the expanded playlist under the given filename. Optional: defaults to false. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** A save action. The following extras should be specified in the intent. */
  private static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.action.SAVE";
  private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";

  /** An error broadcast. */
  private static final String ACTION_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.broadcast.ERROR";

  /**
   * The shared start of the action and broadcast strings, which lets receivers match them by
   * prefix. The EXTRA keys use a different prefix and do not match it.
   */
  public static String getActionPrefix() {
    return "com.dalvitix.dev22.hindiaudiobible.Audio41221.PlaylistManager.";
  }

}
