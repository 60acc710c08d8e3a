/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Callers start it with intents built from the action and extra
 * constants below. onHandleIntent dispatches on the action: file work goes to loadPlaylist and
 * savePlaylist through a Playlist.PlaylistLoader, and expansion goes through a
 * Playlist.PlaylistExpander fed from string-array resources. Each load, expand and save step
 * records a PlaylistStatus through setStatus, both in a field and in shared preferences, so static
 * helpers such as getStatus can read it from other components. A cancel intent is handled in
 * onStartCommand on the main thread and flags the workers while the worker thread is still busy.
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
 * PlaylistManager: background service, with ability to send broadcasts to interested components.
 * Responsible for slow creation, loading, saving, etc. on Playlists.
 */
public class Audio41228_PlaylistManager extends IntentService{

// String actions for intents.
    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41228.PlaylistManager.";
    /**
     * ACTION_CANCEL is acted on in onStartCommand as soon as it is delivered, rather than waiting
     * in the worker queue behind the other three actions.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

// String extras for intent parameters.
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
    /**
     * Extras use EXTRA_PREFIX, which has no Audio41228 segment, unlike ACTION_PREFIX, so senders
     * and receivers must use these same constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Milliseconds. onHandleIntent defaults it to one day when absent, and any value of 0 or less
     * turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four extras are resource ids of string arrays read during expansion, and each defaults
     * to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries status.name() in the not-loaded and error broadcasts so receivers can tell which
     * stage ended and how.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file, with PREF_STATUS as its only key, that setStatus
     * writes and getStatus reads.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41228.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

// Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

//
// Broadcast information.
//
// Actions
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, EXPANDED
     * the playlist id, SAVED the filename, and ERROR the status plus whichever of filename and id
     * is known.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
// Category
    private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
// Broadcaster
    private LocalBroadcastManager broadcaster;

// Rest of class members.
    private static Playlist currentPlaylist;
    /**
     * The loader is replaced by each load and each save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio41228_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio41228_PlaylistManager.class.getSimpleName());
    }

    /**
     * Static, so it is shared across service instances and with other components. The load and
     * expand paths replace it only when they succeed.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Cancel work gracefully.
        // NOTE: Do not cancel save operations.
        if (status != PlaylistStatus.SAVING){
            // A save in progress is left to finish, while a running or pending load is told to
            // cancel. The expander is cancelled whatever the status.
            if (fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())){
                fileHandler.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Cancel everything and stop the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            // Set cancelled flag.
            cancelled = true;
            // Let the various workers know to stop.
            if (fileHandler != null)
                fileHandler.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            if (expander != null)
                expander.cancel();
            // super.onStartCommand below still queues the cancel intent for the worker. The
            // ACTION_CANCEL branch in onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. createLoadIntent always
                // sends 0 instead.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails at once. A null filename is left out of the
                // error broadcast.
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else{
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after loading and wins even if a playlist came back.
                    // The expander is checked too, since it may remain from an earlier expand.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null){
                        if (loadedPlaylist != null){
                            Intent outIntent = new Intent();
                            outIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist.
                            currentPlaylist = loadedPlaylist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }
                    }
                    else{
                        // Reached when loadPlaylist returns null without a cancellation. The
                        // status it left, such as STALE or NOT_FOUND, goes in the broadcast.
                        Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(outIntent);
                    }
               }
            }
            else if (ACTION_EXPAND.equals(action)){
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Bundle parameters.
                final Playlist playlist = currentPlaylist;
                // The static field is copied into a local first, so this run works on one playlist
                // even if the field changes. With no current playlist the result is
                // ERROR_EXPANDING with neither filename nor id.
                if (playlist != null){
                    String playlistId = playlist.id;
                    // getStringArray throws Resources.NotFoundException for id 0, so callers must
                    // supply all four array ids.
                    int metadataFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int metadataTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int metadataDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is true and the filename is not empty. A null
                // filename still passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this intent ran skips the expansion work entirely.
                if (cancelled){  // Cancelled before doing work: don't do work, just update the status and broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) { // Don't start expanding the playlist if it's already been cancelled.
                        // Get resources.
                        Resources r = getResources();
                        // The expander is stored in the volatile field before expanding, so
                        // onStartCommand and onDestroy can cancel it mid-run.
                        if (r != null) {
                            // Get stuff from PlaylistExpander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); // Pass ID and name of playlist.
                            if (expander != null){
                                // Files
                                String[] tracks = r.getStringArray(metadataFilesResId);
                                // Titles
                                String[] titles = r.getStringArray(metadataTitlesResId);
                                // Descriptions
                                String[] descriptions = r.getStringArray(metadataDescriptionsResId);
                                // Types
                                String[] types = r.getStringArray(trackTypesResId);
                                // Copy bases from the source playlist.
                                expander.path = playlist.folder;
                                expander.url = playlist.url;
                                expander.basePath = playlist.basePath;
                                expander.fileName = playlist.fileName;
                                // Add tracks, then get back the expanded playlist.
                                expandedPlaylist = expander.expand(tracks, titles, descriptions, types).build();
                            }
                        }
                }
                    // Only the expander's own cancel state is checked here. A cancelled expander
                    // overrides any playlist the build returned.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out. The expanded
                        // playlist then replaces the shared one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist!= null){
                            Intent outIntent = new Intent();
                            outIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding){
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                    else{
                        // Reached when resources were null or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds. A null playlist or a missing filename
                // ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * file passes the age check. Otherwise it returns null with the status set to explain why. A
     * cancelled or failed loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis){
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        long now = 0;
        if (fileHandler != null){
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.isCancelled() || fileHandler.hasFailed()){
                    ; // If cancelled or failed, don't proceed.
                }
                else {
                    // Example with maxAgeInMillis 86,400,000: a timestamp 90,000,000 ms before now
                    // gives an age of 90,000,000, which is too old, so the status is STALE and
                    // null is returned. A timestamp later than now gives a negative age and is
                    // also STALE.
                    long age = now - fileHandler.timestamp;
                    if (maxAgeInMillis > 0
                            && (age  < 0 || age > maxAgeInMillis)){
                        setStatus(PlaylistStatus.STALE);  // Too old.
                    }
                    else{
                        playlist = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * saved becomes true only after save returns without throwing. Every other path, including bad
     * arguments, ends in ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFilename){
        boolean saved = false;
        if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename)){
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileHandler. While the status is SAVING, onDestroy does not set this loader
            // to cancel.
            fileHandler = new Playlist.PlaylistLoader(playlistToSave);
            if (fileHandler != null){
                try {
                    fileHandler.save(this, saveFilename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved.
                    {
                        Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                        outIntent.addCategory(CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_FILENAME, saveFilename);
                        broadcaster.sendBroadcast(outIntent);
                    }
                }
                catch (IOException exception){
                    exception.printStackTrace();
                }
            }
        }
        if (!saved){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

// Set the status and write it to a member variable and the preferences.
    private void setStatus(PlaylistStatus status){
        // The field serves this instance, for example onDestroy and broadcastError. The preference
        // serves other components through getStatus. commit writes synchronously, so the value is
        // stored before the next step runs.
        this.status = status;
        // Write new status to prefs.
        SharedPreferences settings =  getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null){
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

// Read status.
    static PlaylistStatus getStatus(ContextWrapper context){
        // UNKNOWN is returned when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null){
            if (settings.contains(PREF_STATUS)){
                statusToReturn = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusToReturn;
    }

    /**
     * These helpers read the stored preference, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 accepts a stored file of any age.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The current status name tells receivers which stage failed and how. The filename and id are
     * included only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent outIntent = new Intent();
        outIntent.setAction(ACTION_BROADCAST_ERROR);
        outIntent.addCategory(CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            outIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(outIntent);
    }

    /**
     * The broadcast action constants are private, and this shared prefix is the only part exposed
     * to other code.
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
}
