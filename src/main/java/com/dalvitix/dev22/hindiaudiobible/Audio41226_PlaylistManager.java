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

/** A service that manages the loading, expanding, and saving of Playlists,
 *  in response to intents.
 */
public class Audio41226_PlaylistManager extends IntentService {
    
    ////////////////////////////////////////////////////////////////////////////
    ///     Member Variables
    
    /**
     * The last status set by this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, so they are volatile. Each new load or save replaces
     * playlistFile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL intent sets this, nothing clears it, so any LOAD or EXPAND intents still
     * queued for this instance report as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static, so it outlives this service instance and is shared with the rest of the
     * process through the accessors below.
     */
    private static Playlist currentPlaylist;

    ////////////////////////////////////////////////////////////////////////////
    ///     Member Methods
    
    public Audio41226_PlaylistManager() {
        super("Audio41226_PlaylistManager");
    }
    
    /**
     * @param current the current Playlist
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * @return the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are local: only receivers registered in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel any remaining loads/expands.
        if(status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
        	// A save in progress is never cancelled here. Only a load is told to stop, by setting
        	// its cancel policy.
        	playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }       
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike onHandleIntent, this runs on the main thread, so a CANCEL can reach a load or
        // expand already running on the worker thread.
        if(intent != null 
                && getActionPrefix().concat("action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
            	playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        
        // Load the playlist.
        if (getActionPrefix().concat("action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
            // Without this extra the age limit is 86400000 ms, which is 24 hours. createLoadIntent
            // passes 0 to turn the limit off.
            final long maxAgeMilliseconds = intent.getLongExtra(
                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // We must have a filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING. It is
                // ERROR_LOADING too when the header read failed without throwing.
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return; 
            }
            if (newPlaylist != null) {
                // Set the loaded playlist as current.
                setCurrentPlaylist(newPlaylist);
                // The playlist is made current before the broadcast is sent, so receivers calling
                // getCurrentPlaylist see the new one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include the extras.
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        
        // Expand the playlist
        else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The playlist is read once into a local, so a later setCurrentPlaylist does not
            // change the one being expanded.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Each resource ID defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException, so all four extras must be set.
            final int filesId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A missing one does not, and savePlaylist then
            // broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] streamUrls = resources.getStringArray(filesId);
                        String[] trackTitles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        expander.path = playlist.folder;
                        expander.url = playlist.url;
                        expander.basePath = playlist.basePath;
                        expander.fileName = playlist.fileName;
                        newPlaylist = expander.expand(streamUrls, trackTitles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expand takes precedence over any expanded result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Now set it as the current active playlist.
                    setCurrentPlaylist(newPlaylist);
                    // Include the extras.
                    broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // If asked, save the playlist.
                if (saveAfterExpanding) {
                    // The save runs on the same worker thread, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // Save the playlist
        else if (getActionPrefix().concat("action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
            // With no current playlist, or a null or empty filename, savePlaylist broadcasts
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }

        // Cancel loading or expanding.
        else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Loads the Playlist from the specified file.
     * 
     * @param filename            the name of the Playlist file to load.
     * @param maxAgeMilliseconds  the maximum age of the file, or 0 for no limit.
     * @return the loaded Playlist, or NULL if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before the header is read, so the read itself does not count
            // toward the file's age.
            long nowMilliseconds = System.currentTimeMillis();
            // Read the file.
            playlistFile.load(this, filename);
            // A failed or cancelled header read returns null. A failed one sets ERROR_LOADING; a
            // cancelled one leaves the status to the caller.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Cancelled or unable to read.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }
            // check if the playlist file is fresh enough
            long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;
            // The file is fresh when there is no limit (max age 0 or less) or its age is within
            // the limit. For example, a file saved 3,600,000 ms ago loads under the default
            // 86,400,000 limit. A save time in the future gives a negative age and counts as
            // stale.
            if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0
                    && ageMilliseconds <= maxAgeMilliseconds)) {
                // Actually load the Playlist.
                newPlaylist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException ex) {
            // Unable to open the file.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            // Some other exception occurred.
            ex.printStackTrace();
            // FileNotFoundException is a subclass of IOException and is caught first, so only
            // other IO failures reach here.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }
    
    /**
     * Write the Playlist to disk in the specified filename.
     * 
     * @param playlist      the Playlist object to save.
     * @param savedFilename the name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String savedFilename) {
        if (playlist != null && savedFilename != null && !"".equals(savedFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The status is already SAVING before playlistFile is replaced, so onDestroy will not
            // cancel this write.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // Write the file.
                playlistFile.save(this, savedFilename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast an intent saying the Playlist was saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", savedFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Error saving playlist: broadcast an error intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // This is reached when the playlist or filename is null or empty, or the write threw. A
        // null filename is left out of the broadcast.
        broadcastError(savedFilename, null);
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     *  
     * @param newStatus the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept in memory for broadcasts and in shared preferences, so other
        // components can read it through getStatus.
        status = newStatus;
        // The preferences file is named by the action prefix without its trailing dot:
        // "com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager".
        SharedPreferences sharedPreferences = 
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spe = sharedPreferences.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                spe.commit();
            }
        }
    }
    
    /**
     * @return the status stored in the shared preferences, or UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored name must match a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException for any other string.
            retval = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }
    
    /**
     * @return true if expanding the Playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if either loading or expanding the Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if either saving or expanding the Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load the specified Playlist, with no age limit.
     * 
     * @param context           any Context in the package.
     * @param filename          the name of the file to load.
     * @return an Intent to initiate loading the Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio41226_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so even an old file is
        // loaded.
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    
    /**
     * Broadcasts an intent stating something bad happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix().concat("broadcast.ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is whatever setStatus stored last, so callers set the status before calling this.
        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * @return the prefix for action string constants.
     */
    public static String getActionPrefix() {
    	// The prefix ends with a dot so action names can be appended directly; setStatus and
    	// getStatus strip the dot for the preferences name. The extras keys use a different
    	// prefix, without "Audio41226".
    	return "com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.";
    }
    
}
