/*
 * Runs playlist jobs on the service's worker thread: loading a saved playlist from a file,
 * expanding the shared template playlist from string-array resources, and saving the shared
 * playlist to a file. Each outcome is reported as a local broadcast and as a status that setStatus
 * also writes to SharedPreferences, where the static helpers read it. CANCEL is handled at once in
 * onStartCommand, while LOAD, EXPAND and SAVE are queued and run one at a time in onHandleIntent.
 * The static sharedPlaylist links the jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so they need an earlier LOAD, EXPAND or setCurrentPlaylist.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio41237_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate, before any intent is handled; every result here goes out as an
     * app-local broadcast through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; each load or save replaces fileLoader, so cancellation reaches only
     * the latest one.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and checked by LOAD and EXPAND; nothing shown here clears it again for this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the loaded or expanded playlist passes between this service and callers through
     * getCurrentPlaylist, not through an intent; broadcasts carry only filename and playlist id.
     */
    private static Playlist sharedPlaylist;
    /**
     * Holds the last value passed to setStatus; error and NOT_LOADED broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static void setCurrentPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return sharedPlaylist; }

    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.";

    private static final String ACTION_LOAD            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL          = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND          = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE            = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR        = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys are shared by request intents and broadcasts: EXTRA_FILENAME, for example, is
     * read from LOAD, EXPAND and SAVE requests and put on LOADED, NOT_LOADED, SAVED and ERROR
     * broadcasts.
     */
    private static final String EXTRA_FILENAME              = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID           = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID          = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager";
    private static final String PREFS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio41237_PlaylistManager() { super("Audio41237_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running or pending during a save is left alone so the write can finish;
        // otherwise it is only given the CANCEL policy, while the expander has cancel called on
        // it.
        if (this.status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isRunning() || fileLoader.isPending()) {
                fileLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so CANCEL takes effect while an earlier job is still running in
        // onHandleIntent; stopSelf then leads to the cleanup in onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (fileLoader != null) { fileLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL; }
                if (expander != null) { expander.cancel(); }
                this.stopSelf();
            }
        }

        // CANCEL is passed on and queued as well, but onHandleIntent has no branch for it, so
        // nothing more happens there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents and unknown actions do nothing and leave the status as it was.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOAD: reads a saved playlist from the given file
                setStatus(PlaylistStatus.LOADING);

                // Read in the filename and timeout params (default max age is one day)
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0 here, so this default applies only to LOAD
                // intents built some other way.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;

                // Sends ERROR_LOADING; a null filename is left off the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
                // when the loader reports cancelled or failed without throwing.
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading, so a CANCEL that comes in during a fresh load still
                // reports CANCELLED_LOADING, even though loadPlaylist has already handed the
                // playlist to AudioService. The expander checked here is one left from an earlier
                // EXPAND on this instance.
                if (this.cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    // Broadcast success of loading the playlist from the file
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can fetch the playlist with
                        // getCurrentPlaylist.
                        this.sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
                else  {

                    // Broadcast failure
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, such as STALE or NOT_FOUND.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Taken from sharedPlaylist; when it is null the job ends in the outer else with
                // ERROR_EXPANDING and an error broadcast that has neither extra.
                final Playlist template = this.sharedPlaylist;
                final Resources resources;
                String playlistId = null;

                if (template != null) { playlistId = template.id; }

                if (template != null) {

                    // Each of the four extras must name a string-array resource; a missing one
                    // defaults to 0, and getStringArray throws Resources.NotFoundException for
                    // that, which nothing here catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string.
                    // Example: flag true and filename null gives true here, and savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Catches a CANCEL that arrived before expansion began, so no expander is
                    // built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null && (resources = this.getResources()) != null) {

                        // EXPAND: uses the shared template playlist and the string array resources to build a fully-populated playlist
                        this.expander = new Playlist.PlaylistExpander(template.id, template.title);

                        if (this.expander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the template's folder, url, basePath and
                            // fileName; the template's folder goes into the expander's path field.
                            this.expander.path = template.folder;
                            this.expander.url = template.url;
                            this.expander.basePath = template.basePath;
                            this.expander.fileName = template.fileName;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during expansion wins over a built playlist: it is thrown away and
                    // CANCELLED_EXPANDING is reported.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // When saveAfterExpanding is set, savePlaylist then moves the status on to
                    // SAVED or ERROR_SAVING and sends its own broadcast, so EXPANDED does not stay
                    // the persisted status.
                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast success of expanding a playlist from template
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swaps the template for the expanded playlist, so a later SAVE or
                            // EXPAND works on the expanded one.
                            this.sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); }
                } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
            }

            else if (ACTION_SAVE.equals(action)) {

                // SAVE: writes the shared playlist into the specified file
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at that moment; when it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = this.sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or the loader reports cancelled
     * or failed; the status records which.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        // Stored in the field so that CANCEL and onDestroy can reach the load in progress.
        this.fileLoader = new Playlist.PlaylistLoader();

        if (this.fileLoader != null) {
            try {
                // Read before load, so the time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) { return null; }
                // A saved playlist older than maxAgeMillisecs is considered stale; a max age of 0 or less disables the check
                final long age = now - fileLoader.timestamp;
                // Example: maxAgeMillisecs 86,400,000 and a timestamp saved 90,000,000 ms before
                // now gives age 90,000,000, more than the limit, so the result is STALE and null.
                // A timestamp later than now gives a negative age, which is also STALE unless the
                // check is turned off.
                if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
                    playlist = fileLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the caller checks for
                    // cancellation or sends any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Held in fileLoader, so a CANCEL during the save sets this loader's policy, while
            // onDestroy skips it as long as the status is SAVING.
            this.fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null) { return; }

            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast success of saving the playlist
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
                // Only a successful save returns here; bad arguments and IOException both fall
                // through to ERROR_SAVING below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast failure to save the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persisted so getStatus can answer from any context, even after this service is gone; commit
     * writes before returning, so a getStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // MODE_PRIVATE keeps the stored status inside this app.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN until setStatus has run once; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains(PREFS_KEY)) { status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name())); }
        return status;
    }

    /**
     * These read the persisted status, so they show the last step written; after a save that
     * follows an expansion the status is SAVED, so isExpanding returns false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { final PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { final PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio41237_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any file that loads without error
        // counts as FRESH.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast an error while attempting to load or expand or read/write a playlist
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and playlist id are added only when not
        // null.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        this.broadcaster.sendBroadcast(broadcast);
    }
}
