/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A request is one of three actions. Load reads a
 * stored playlist and rejects it if it is too old. Expand rebuilds the current playlist from
 * string-array resources, and can save the result. Save writes the current playlist. The static
 * currentPlaylist carries state between requests: load and expand replace it, while expand and
 * save read it. Expand therefore needs a successful load or a setCurrentPlaylist call first. Each
 * status change is also persisted to shared preferences, so other components can query progress
 * through the static getters.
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

/** Manager for loading, expanding, and saving playlists. */
public class Audio41238_PlaylistManager extends IntentService
{
   /**
    * Actions and broadcast names share this prefix, which getActionPrefix exposes to receivers.
    */
   private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41238.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
   /**
    * Preferences file where setStatus stores the status name under the key "STATUS" and getStatus
    * reads it back.
    */
   private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41238.PlaylistManager";

   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   /**
    * Maximum playlist age in milliseconds. Load uses one day when the extra is absent, and a value
    * of zero or less disables the age check.
    */
   private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * Combined with the filename on expand. A null filename still passes that check, and
    * savePlaylist then reports ERROR_SAVING.
    */
   private static final String EXTRA_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

   private LocalBroadcastManager broadcastManager;
   
   /**
    * Static, so it outlives service instances. It is written on the worker thread by load and
    * expand, and by any caller of setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
   static Playlist getCurrentPlaylist() { return currentPlaylist; }

   /**
    * The worker thread writes this, while onDestroy and broadcastError read it. Volatile makes
    * writes visible across threads.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set on the main thread by a cancel intent and never cleared in this class. Later requests
    * handled by the same instance are reported as cancelled on load, or abandoned on expand.
    */
   private volatile boolean cancelled;

   /**
    * Holds the loader of the latest load or save so that cancel and onDestroy can reach it. Each
    * load or save replaces it.
    */
   private volatile Playlist.PlaylistLoader playlistStorage;
   private volatile Playlist.PlaylistExpander playlistBuilder;

   public Audio41238_PlaylistManager()
   {
      super("Audio41238_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish. Otherwise a running or pending loader gets the
      // CANCEL policy, and a running or pending expander is cancelled.
      if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)
            && (playlistStorage.isRunning() || playlistStorage.isPending()))
         playlistStorage.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
      if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
         playlistBuilder.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread before the intent is queued, so a cancel reaches the current
      // work immediately instead of waiting behind it. The cancel intent is still queued
      // afterwards, and onHandleIntent ignores it.
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
      {
         cancelled = true;
         if (playlistStorage != null)
            playlistStorage.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
         if (playlistBuilder != null)
            playlistBuilder.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default of 24*60*60*1000 = 86,400,000 ms, which is one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
            // A null or empty filename skips loading entirely and is reported as ERROR_LOADING.
            if ((filename != null) && (! "".equals(filename)))
            {
               final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked after loading, because a cancel can arrive mid-load and
               // loadPlaylist may still return a playlist. The expander check covers an expander
               // left by an earlier expand in this instance.
               if (cancelled
                     || ((playlistStorage != null) && playlistStorage.isCancelled())
                     || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist != null)
               {
                  if (loadedPlaylist != null)
                  {
                     // notify listeners of newly loaded playlist
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced only when a fresh playlist was loaded and
                     // nothing was cancelled.
                     currentPlaylist = loadedPlaylist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If
                  // the loader failed without throwing, the status stays LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot taken so that a concurrent setCurrentPlaylist cannot change the source
            // during expansion.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null)
            {
               final String playlistID = sourcePlaylist.id;
               // A missing resource extra yields ID 0, which getStringArray rejects with
               // Resources.NotFoundException. That exception is not caught here.
               final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Example: filename "a.pls" with EXTRA_SAVE true gives save = true. An empty
               // filename gives false whatever the flag is.
               final boolean save = ((! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE, false));
               Playlist expandedPlaylist;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else
               {
                  expandedPlaylist = null;
                  if (sourcePlaylist != null)
                  {
                     final Resources r = this.getResources();
                     if (r != null)
                     {
                        // Stored in the field before expanding so that a cancel arriving on the
                        // main thread can stop it.
                        playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistBuilder != null)
                        {
                           final String[] files = r.getStringArray(filesID);
                           final String[] titles = r.getStringArray(titlesID);
                           final String[] descriptions = r.getStringArray(descriptionsID);
                           final String[] trackTypes = r.getStringArray(trackTypesID);
                           final Playlist.PlaylistExpander builder = playlistBuilder;
                           // The source's folder, URL, base path and file name are copied onto the
                           // builder before the resource arrays are expanded.
                           builder.path = sourcePlaylist.folder;
                           builder.url = sourcePlaylist.url;
                           builder.basePath = sourcePlaylist.basePath;
                           builder.fileName = sourcePlaylist.fileName;
                           expandedPlaylist = builder
                                 .expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // Checked after expand returns, because a cancel may interrupt it midway. A
               // cancelled expansion is reported as an error even if a playlist was built.
               if ((playlistBuilder != null) && playlistBuilder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // This receives the expanded playlist. currentPlaylist still holds the
                  // unexpanded one here.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                     // notify listeners of newly expanded playlist
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // Saving happens after the EXPANDED broadcast, so listeners hear of the
                  // expansion first and then get either SAVED or ERROR.
                  if (save)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. If it is null, or the filename is missing, an
            // ERROR_SAVING broadcast results.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Returns the playlist only when it loaded without cancellation or failure and is fresh enough.
    * Otherwise it returns null and leaves the reason in status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist loadedPlaylist = null;
      playlistStorage = new Playlist.PlaylistLoader();
      if (playlistStorage != null)
      {
         try
         {
            // The time is taken before loading, so time spent loading does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            if (! playlistStorage.isCancelled() && ! playlistStorage.hasFailed())
            {
               final long playlistAgeMillisecs = now - playlistStorage.timestamp;
               // Example: with maxAge 86,400,000 and a timestamp 25 hours old, the age is
               // 90,000,000, which exceeds maxAge, so the status is STALE and null is returned. A
               // timestamp in the future gives a negative age and is also treated as stale.
               if ((maxAgeMillisecs > 0)
                     && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  loadedPlaylist = playlistStorage.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService hears of the playlist here, before onHandleIntent sets
                  // currentPlaylist and broadcasts PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(loadedPlaylist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // This is caught before IOException because it is a subclass; a missing file gets its
            // own status, NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return loadedPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) && (filename != null) && (! "".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         // The loader is wrapped around the playlist to write it. It replaces playlistStorage, and
         // because status is SAVING, onDestroy leaves it running.
         playlistStorage = new Playlist.PlaylistLoader(playlist);
         if (playlistStorage != null)
         {
            try
            {
               playlistStorage.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               // notify listeners of the saved playlist
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Updates both the field and the preferences. commit writes synchronously, so getStatus in
    * another component sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      final SharedPreferences prefs = this.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
      // The contains check keeps UNKNOWN when nothing has been stored. valueOf throws
      // IllegalArgumentException if the stored string is not a constant name.
      if ((prefs != null) && prefs.contains("STATUS"))
         status = PlaylistStatus.valueOf(
               prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   static Intent createLoadIntent(Context c, String filename)
   {
      final Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio41238_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check, so a stored playlist is accepted however old
      // it is.
      loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
      return loadIntent;
   }

   /**
    * Reports the current status field, so each caller sets the failing status first. The filename
    * and ID extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistID)
   {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistID != null)
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * Receivers can match this prefix, since every action and broadcast name starts with it.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
}
