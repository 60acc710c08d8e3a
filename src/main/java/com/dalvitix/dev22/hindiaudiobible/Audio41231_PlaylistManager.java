/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * actions. LOAD and EXPAND replace the static currentPlaylist, which EXPAND and SAVE then read, so
 * those two need an earlier LOAD or setCurrentPlaylist call. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, where the static query helpers can
 * read it from other components. CANCEL is handled on the main thread in onStartCommand; it sets
 * flags that the worker checks after loading or expanding.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for managing playlist loading, saving, and expanding in a separate
 * thread.
 */
public class Audio41231_PlaylistManager extends IntentService {
    /**
     * The loader and expander being run are written on the worker thread and read from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The in-memory status is what broadcastError sends, while setStatus keeps a persisted copy in
     * step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent. It is read after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass becomes the name of the IntentService worker thread.
     */
    public Audio41231_PlaylistManager() {
        super("Audio41231_PlaylistManager");
    }

    // Playlist shared with the rest of the app; held in memory only.
    private static Playlist currentPlaylist;

    /**
     * Lets other components install the playlist that a later EXPAND or SAVE intent will operate
     * on.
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
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's cancel policy is left alone, so a save in progress is not
        // switched to CANCEL when the service is destroyed.
        if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if(intent != null) {
            // This runs on the main thread before the intent is queued, so a long load or
            // expansion already running on the worker can see the flags right away. The intent is
            // still passed to super and reaches onHandleIntent, which ignores it.
            if("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, when the extra is
                // absent. createLoadIntent instead passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAge);
                    // Cancellation is checked after loading, so a CANCEL that arrives mid-load
                    // discards any loaded playlist and reports CANCELLED_LOADING instead.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        playlist = null;
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when loadPlaylistFile returned null. STATUS tells why:
                            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported failure or cancellation without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever playlist is current at the moment the intent is
                // handled, not when it was sent.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                String sourcePlaylistId = null;
                if(sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                // The four resource-id extras must be supplied. With the default
                                // 0, getStringArray throws Resources.NotFoundException.
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTags = res.getStringArray(trackTypesResId);
                                // A local reference is used so the expansion runs on this instance
                                // even if onStartCommand or onDestroy touch the field meanwhile.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.path = sourcePlaylist.folder;
                                expander.url = sourcePlaylist.url;
                                expander.basePath = sourcePlaylist.basePath;
                                expander.fileName = sourcePlaylist.fileName;
                                outputPlaylist = expander.expand(filenames, titles, descriptions, trackTags).build();
                            }
                        }
                    }
                    // This is checked after build(), so a cancel during expand outranks a
                    // finished result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(outputPlaylist);

                        if(outputPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if(savePlaylist) {
                            // Saving happens after the EXPANDED broadcast, so listeners get a
                            // second PLAYLIST_SAVED or ERROR broadcast later.
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so that CANCEL or onDestroy can reach this loader while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before load() starts, so a slow load does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000 and the playlist is STALE. A negative age, meaning a timestamp in
                    // the future, also counts as stale. A maxAge of 0 or less skips the check.
                    if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy's SAVING check now concerns this save
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
     * State handling
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preference write, so broadcastError sent afterwards
        // reports the new status.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // The enum name is stored so that getStatus can rebuild the value with valueOf.
                // Renaming a constant would make an older stored name throw
                // IllegalArgumentException there.
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, which is acceptable here because this runs on the
                // worker thread or during service callbacks.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status so components without a reference to the service can query it.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager", Context.MODE_PRIVATE);
        if((preferences != null) && preferences.contains("STATUS")) {
            retStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylistFile accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.LOAD", null, context, Audio41231_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /*
     * Error handling
     */
    private void broadcastError(String filename, String playlistId) {
        // Callers set the status first, because the STATUS extra is the current status field and
        // is how receivers tell the kinds of error apart.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
        // The filename and playlist id extras are added only when known, so receivers must allow
        // either to be absent.
        if(filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Service related
     */
    public static String getActionPrefix() {
        // Every action and broadcast string starts with this prefix. The extra keys use a
        // different prefix that omits Audio41231.
        return "com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.";
    }
}
