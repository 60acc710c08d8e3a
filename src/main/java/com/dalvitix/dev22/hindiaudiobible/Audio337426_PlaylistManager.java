/*
 * Keeps one playlist in a static field that outlives any service instance: LOAD fills it from a
 * file, EXPAND replaces it with a full playlist built from it plus four string-array resources,
 * and SAVE writes it back out. The volatile status field and the preferences copy move together
 * through saveStatus, and every result broadcast reads the in-memory field. CANCEL is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the live loader or expander;
 * the worker thread then sees this in its checks. EXPAND and SAVE need a playlist already loaded
 * or set through setCurrentPlaylist.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Results go out as
 * local broadcasts, and the status is also stored in shared preferences so other components can
 * read it through getStatus.
 */
public class Audio337426_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager";
    /**
     * Adds a trailing dot, giving the start of every action and broadcast name declared here, for
     * example ACTION_PREFIX + ".action.LOAD".
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    /**
     * Extra keys use a different prefix than the actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Created in onCreate; every broadcast in this class is sent through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for LOAD and also the one savePlaylist creates. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned during EXPAND so that CANCEL or onDestroy can reach the running expander from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by CANCEL and never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last saved status. broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it survives the service being destroyed between commands. Written by LOAD, by a
     * successful EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist playlist;

    static void setCurrentPlaylist(Playlist playlist) { Audio337426_PlaylistManager.playlist = playlist; }
    static Playlist getCurrentPlaylist() { return playlist; }

    public Audio337426_PlaylistManager() {
        super("Audio337426_PlaylistManager");
        // Stays UNKNOWN until the first saveStatus call, while the preferences still hold the last
        // status written earlier, so getStatus can differ from this field.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // If user exits app while loading, cancel so it stops as soon as possible.
        if (status != PlaylistStatus.SAVING) {
            // The SAVING check leaves the loader alone during a save, because savePlaylist stores
            // its own loader in the same field.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        // If user exits app while expanding, cancel so it stops building the playlist obj.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }
        super.onDestroy();
    }

    // Pass in filename of playlist file to load.
    static Intent createLoadIntent(Context context, String filename)
    {
        // Uses an explicit component with the LOAD action, so only this service receives it.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio337426_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which requires maxAgeMillisecs >
        // 0, so a file of any age loads as FRESH.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return serviceIntent;
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued. This lets CANCEL
     * act at once instead of waiting behind queued LOAD or EXPAND work.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the default is 1000*60*60*24 = 86,400,000 ms, one day.
                // createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000*60*60*24);
                Playlist playlist = null;
                // A null or empty name ends with ERROR_LOADING. A null name adds no filename extra
                // to the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The result is published only if no cancel came through the flag, the loader or a
                // builder left over from an earlier EXPAND in this instance.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((builder == null) || !builder.isCancelled())) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success. A failed or stale load
                        // keeps the previous one.
                        Audio337426_PlaylistManager.playlist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // If the loader reported failure, the status stays LOADING, because
                        // loadPlaylist sets no status in that case.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            // EXPAND
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the rest of EXPAND works on this snapshot.
                Playlist simplePlaylist = playlist;
                Playlist expandedPlaylist = null;
                if (simplePlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    final String simplePlaylistId = simplePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, and
                    // getStringArray then throws. Callers must supply all four ids.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If user cancelled EXPAND then exit.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylist.id);
                        return;
                     // Grab resources and build the expanded playlist
                    } else if (simplePlaylist == null) {
                        // nothing to expand
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the long expand starts, so a cancel from
                            // the main thread can reach it.
                            builder = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                Playlist.PlaylistExpander playlistBuilder = builder;
                                playlistBuilder.path = simplePlaylist.folder;
                                playlistBuilder.url = simplePlaylist.url;
                                playlistBuilder.basePath = simplePlaylist.basePath;
                                playlistBuilder.fileName = simplePlaylist.fileName;
                                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((builder != null) && builder.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylistId);
                    } else if (expandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the static field is
                        // swapped for it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the expanded playlist.
                        playlist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast. The status then moves to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, simplePlaylistId);
                    }
                }

            // SAVE
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty or null name makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);

            // CANCEL
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. Handled by onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file loads without cancellation or failure and is fresh enough.
     * Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives STALE and null. A
     * timestamp in the future (negative age) is also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader != null) && (!loader.isCancelled() && !loader.hasFailed())) {
                    final long ageMillisecs = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0)
                    && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                        saveStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist on the worker thread before
                        // onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, which
                // keeps NOT_FOUND apart from ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty name and
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist thePlaylist, final String filename) {
        if (thePlaylist != null) {
            if (filename != null && !"".equals(filename)) {
                saveStatus(PlaylistStatus.SAVING);
                // Reuses the loader field to wrap the playlist for writing, which is why onDestroy
                // checks for SAVING.
                loader = new Playlist.PlaylistLoader(thePlaylist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        saveStatus(PlaylistStatus.SAVED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(PlaylistStatus statusValue) {
        // The field is set first, so a broadcastError that follows on the same thread sends this
        // status.
        status = statusValue;
        // commit writes synchronously, so a later getStatus in any component sees this value.
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", statusValue.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads only the preferences, so it works from any component whether or not the service is
     * running. It returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            statusValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return statusValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus statusValue = getStatus(context);
        return (statusValue == PlaylistStatus.LOADING) || (statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus statusValue = getStatus(context);
        return (statusValue == PlaylistStatus.SAVING) || (statusValue == PlaylistStatus.EXPANDING);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must allow them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
