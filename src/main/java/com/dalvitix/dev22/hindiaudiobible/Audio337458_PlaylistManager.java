/*
 * Runs playlist work as an IntentService: it loads a playlist from a file, builds an expanded
 * playlist from string-array resources, and saves a playlist to a file, reporting each outcome as
 * a local broadcast. Work intents are handled one at a time on the worker thread in
 * onHandleIntent. Cancel intents are acted on earlier, in onStartCommand on the main thread, so
 * they can stop a loader or expander that is still running. The static currentPlaylist links the
 * steps: a load or expand stores its result there, expand reads its base playlist from it, and a
 * plain save writes it.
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

public class Audio337458_PlaylistManager extends IntentService {

    /**
     * Every action string is this prefix plus a suffix; broadcast actions add "broadcast." after
     * it.
     */
    private static final String ACTION_PREFIX =
        "com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.";
    private static final String LOG_TAG = "Audio337458_PlaylistManager";

    private static final String INTENT_EXTRA_PREFIX =
        "com.dalvitix.dev22.hindiaudiobible.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * ACTION_PREFIX is a compile-time constant, so it is already set when this initializer calls
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX_BROADCAST =
        getActionPrefix() + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Receivers of BROADCAST_ERROR read EXTRA_STATUS to tell whether loading, expanding or saving
     * failed or was cancelled.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    /**
     * Status is also stored in these preferences, so getStatus can query it without a service
     * instance and after the service has stopped.
     */
    private static final String PREFERENCES = "com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Assigned in onCreate and used by every broadcast, so no intent is handled before it is set.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the most recent loader and is replaced by each load or save; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so later load and expand
     * intents on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and can be read after the service
     * stops.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio337458_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio337458_PlaylistManager() {
        super(LOG_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left running while status is SAVING, so a write already in progress is not
     * interrupted; the expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    // Cancel reading or writing from storage.
                    store.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                // Cancel expanding the playlist.
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Cancel reading or writing from storage.
                    store.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if (builder != null) {
                    // Cancel expanding the playlist.
                    builder.cancel();
                }
                // Tell the IntentService to stop ASAP.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String
                action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sends 0, which turns the age check off.
                final long
                    maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000 // 1 day
                    );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and leaves it at LOADING if the load was cancelled or failed.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a playlist that did load is discarded if any
                // cancel arrived. A cancelled expander left from an earlier expand intent also
                // counts here.
                if (cancelled || store != null && store.isCancelled() || builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_LOADED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is left at FRESH, the value loadPlaylist set.
                        currentPlaylist = playlist;
                        m.putExtra(EXTRA_FILENAME, filename);
                        m.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(m);
                    }
                } else {
                    // The broadcast carries the status that loadPlaylist left, for example STALE
                    // or NOT_FOUND, so receivers can tell why nothing was loaded.
                    Intent m = new Intent();
                    m.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    m.addCategory(Intent.CATEGORY_DEFAULT);
                    m.putExtra(EXTRA_STATUS, status.name());
                    m.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(m);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final int
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expansion succeeds.
                final boolean
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Reads the static field once, so the base used for the id, title and location
                // fields stays the same even if setCurrentPlaylist is called during expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String
                    playlistId = basePlaylist.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources
                        resources = getResources();
                    if (resources != null) {
                        // The expander takes the base id and title, and the next lines copy the
                        // location fields, so the expanded playlist keeps the same id and file
                        // location as its base.
                        builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (builder != null) {
                            final String[]
                                files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);
                            builder.path = basePlaylist.folder;
                            builder.url = basePlaylist.url;
                            builder.basePath = basePlaylist.basePath;
                            builder.fileName = basePlaylist.fileName;
                            // The four resource arrays go to expand in the order files, titles,
                            // descriptions, track types.
                            playlist = builder
                                .expand(files, titles, descriptions, trackTypes)
                                .build()
                            ;
                        }
                    }
                }
                // This is checked before the result, so a cancelled expansion is reported as
                // cancelled even when build returned a playlist.
                if (builder != null ? builder.isCancelled() : false) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        m.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(m);
                    }
                    // The save runs after the EXPANDED broadcast, and it moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename is handled inside savePlaylist and
                // reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // We already handled this intent in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, the load is not cancelled or failed, and the
     * data is fresh enough. The age is measured from a time taken before the load begins. Example:
     * with maxAgeMillisecs 86,400,000 and a stored timestamp 90,000,000 ms old, the status becomes
     * STALE and null is returned. A timestamp in the future (negative age) also counts as stale,
     * and a maxAgeMillisecs of zero or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!(store.isCancelled() || store.hasFailed())) {
                    long age = now - store.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException FileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException fileNotRead) {
                fileNotRead.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader held in store, which onDestroy leaves running while the
     * status is SAVING. The ok flag stays false for a null playlist, a null or empty filename, or
     * an IOException; each of these is reported as ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent m = new Intent();
                    m.setAction(BROADCAST_PLAYLIST_SAVED);
                    m.addCategory(Intent.CATEGORY_DEFAULT);
                    m.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(m);
                } catch (IOException fileNotWritten) {
                    fileNotWritten.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously on the worker
     * thread, so getStatus sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * If the key was never written, this returns UNKNOWN. Otherwise it converts the stored name
     * with valueOf, which throws IllegalArgumentException if the name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String
            unknown = PlaylistStatus.UNKNOWN.name();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_PLAYLIST_STATUS)) {
                String s = pref.getString(PREF_PLAYLIST_STATUS, unknown);
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * These helpers read the stored status and not the instance field, so they work from any
     * context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING set by an expand intent's save-after-expanding step also makes this true, just as an
     * explicit save does.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The intent sets a max age of 0, so loadPlaylist accepts a file of any age and never reports
     * STALE for it.
     */
    static Intent createLoadIntent(Context context, String mediaDescriptionFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio337458_PlaylistManager.class);
        result.putExtra(Audio337458_PlaylistManager.EXTRA_FILENAME, mediaDescriptionFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    /**
     * The status extra holds the value of the field when this is sent; the filename and playlist
     * id are added only when not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent m = new Intent();
        m.setAction(BROADCAST_ERROR);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            m.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            m.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(m);
    }
}
