/*
 * Shows a list of audio tracks with player controls and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloaded copies. The list is either built straight from
 * resource arrays or requested from Audio41233_PlaylistManager through load and expand intents,
 * and the result comes back as a local broadcast that PlaylistManagerReceiver adopts. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so UI updates from the service arrive only while the activity is started. Shuffle and
 * repeat modes are kept in shared preferences and copied onto the activity's list and the
 * service's list. Per-track context menu groups lead to sharing, a two-dialog track info lookup,
 * cache actions, or setting a track as a system sound after write-settings and storage permission
 * steps.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev22.hindiaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio41233 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * One helper instance shared by every instance of this activity, since the field is static.
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected final boolean isHelperEnabled()
    {
        // The answer comes entirely from the shared helper, queried with this activity and the
        // fixed key "none".
        return helper.isEnabled(this, "none");
    }



    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from a string array resource, not from code, so it can change
        // without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio41233_activity_title); }

    @Override
    protected final String getActivityType() { return "Audio"; }

    /**
     * The body is empty and super is not called, so this activity adds nothing when the user
     * leaves it.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // nothing to do
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main must contain the ids looked up later, above all the recycler and the
        // music_controls stub, because onCreate uses the recycler without a null check.
        setContentView(R.layout.audio_main);
    }


    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several branches
     * compare it with the no_track string to tell a real title from the placeholder. It is saved
     * and restored under "StatusText".
     */
    private String statusText;


    /**
     * Obtained in onCreate; all three receivers register with it, so only broadcasts sent through
     * LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null means not registered: onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Turns the audio service's broadcasts into updates of the seek bar, time labels, title,
     * play/pause buttons and list rows. Every broadcast is dropped unless isPlayingPlaylist holds,
     * so playback of some other list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // if the message isn't about this player, ignore it
            if (!Audio41233.this.isPlayingPlaylist())
            {
                return;
            }

            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // valueOf accepts nothing else.
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // onStop sets seekBar to null, so it is looked up again here before the reset.
                    // The title is cleared only when it shows something other than the no_track
                    // placeholder, which is left as it is.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // The now-playing text is shown as soon as preparation starts, and
                    // updatePlayPauseButtons(true) already shows the pause button before any sound
                    // is heard.
                    case Preparing:
                        if (audioService != null)
                        {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerControls reloads duration and position from the service and
                        // starts the one-second progress polling.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing starts the blinker, which keeps toggling the current-time label
                    // until stopBlinking or onDestroy stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }

                // refresh the now-playing indicator and any download indicators
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // A non-empty title is replaced by an empty string when the service is already
                // stopped and the screen shows a real title. Example: service Stopped, statusText
                // "T1", broadcast title "T2": the title becomes "". A missing or empty title
                // always becomes the no_track text.
                if (title != null && title.length() != 0)
                {
                    // if this player is no longer playing, quickly clear the track info
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the current title in place; any other message
                // replaces the title text.
                String title = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (title != null)
                {
                    setTrackTitle(title);
                }
            }
        }
    } // public class AudioServiceReceiver extends BroadcastReceiver


    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Listens for the two results of the ringtone service; neither recognised action changes any
     * state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // public class SetRingtoneReceiver extends BroadcastReceiver


    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the replies to load, expand and save requests. The new list is not carried in the
     * intent; it is read from the manager's static getCurrentPlaylist, so the manager must have
     * set it before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when the service has no list or is holding one that matches the
                // activity's list.
                boolean restartPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Modes come from preferences and overwrite the ones stored in the loaded list, so
                // the user's latest choice wins over the saved file.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                // get the playlist resulting from a load
                Playlist loadedPlaylist = Audio41233_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // mergePlaylist hands the new list to the service while keeping its current
                    // track; when restartPlay is true the same list is set again with
                    // startPosition 0.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing back right after a load stores the list with the modes just applied.
                    savePlaylist();

                    if (restartPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // if the player is paused on this playlist, start the blinking
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused)
                    {
                        // Blinking restarts here because the new list object replaced the one the
                        // Paused broadcast was checked against.
                        if(blinker != null)  blinker.start();
                    }
                }
            }
            else if("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no list was loaded, the list is rebuilt by
                // expansion from the resource arrays.
                expandPlaylist();
            }
            else if("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the loaded case, but without an explicit save, since the expand
                // request already asks the manager to save afterwards, and without the blink
                // check.
                boolean restartPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                // get the playlist resulting from a refresh
                Playlist loadedPlaylist = Audio41233_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // stop the refresh animation in any case
                collapseRefreshAction();
            }
            else if("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // just ignore for now
            }
            else if("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be the name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect, stopping the spinner; loading and saving errors
                // are ignored.
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // public class PlaylistManagerReceiver extends BroadcastReceiver

    // adopt the new playlist in the audio service, keeping the current track where possible
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is bound or when the new list is null.
        if (audioService != null && newPlaylist != null)
        {
            // When the service holds no list, the new one is handed over as is, with no index or
            // player state copied.
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service already holds this activity's list object, index carry-over
                // is skipped and only the player state is copied.
                if (!current.matches((Object) playlist))
                {
                    // A service list that matches neither the activity's list nor the new one
                    // belongs to other content, so the method returns and the service keeps it
                    // untouched.
                    if (!current.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service list's own index is kept only while its item at that index is
                    // the service's current item; otherwise the current item is looked up in the
                    // new list, first as an item and then by URI. Example: service list says index
                    // 4 but its current item is elsewhere; the item is found at 5 in the new list,
                    // so 5 is used.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state keeps the new list marked as playing or paused like
                // the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }



    /**
     * Read only as the argument to LabelFormatter.getLabel in the share fallbacks; its initial
     * value is -1.
     */
    int currentTrack = -1;


    /**
     * Set when the binding connects and cleared in onDestroy. onStop unbinds without clearing it,
     * so code running after a restart may use this reference until the next connection replaces
     * it.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // if the player is paused on this playlist, start the blinking
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            // now compare the service's playlist with ours to see if we have to reset the index
            if (playlist != null && audioService != null)
            {
                Playlist alternate = audioService.getPlaylist();
                if (alternate != null && alternate.size() != 0)
                {
                    if (playlist.matches(alternate))
                    {
                        playlist = alternate;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // playlist position changed, so refresh
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch intent's AutoPlayTrack starts that track only when the service is
                // stopped, or paused on a different list; it is then cleared so a reconnect does
                // not replay it. Example: AutoPlayTrack 3 while the service is paused on this same
                // list: nothing plays and the value becomes -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending autoplay with no specific track starts the first entry.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference to the old service
            // object.
            serviceBound = false;
        }
    };


    /**
     * Valid only between the cache connection and onStop, which sets it back to null.
     */
    private AudioCacheService audioCacheService;
    private CacheListener audioCacheServiceHandler;

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile with the shared file name is always called before loadAndMerge with this
            // activity's file, each time the connection is made.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41233_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheServiceHandler = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // nothing to do for now
        }
    } // public class AudioCacheServiceReceiver extends BroadcastReceiver


    /**
     * onStop cancels the running task and drops this reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Checks each track's cache record against the files on disk and the player's state, and
     * returns true when any record changed so onPostExecute redraws the rows. activity must be set
     * before execute; doInBackground reads that activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio41233 activity;

        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run and applied to every track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueRapidSkip = CacheSettings.isAutoDownloadEnabled();

                // if playing the playlist
                if (activity.audioService != null)
                {
                    // When another list is playing, currentItem is AudioItem.empty(), and the
                    // checks below also require playingThisPlaylist, so no track counts as
                    // current.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // check each file
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checking before each track lets onStop's cancel(true) end the scan
                        // early.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String trackUrl = track.uri;
                            boolean currentTrack = track.isSameAs(currentItem);
                            // if the file is cached or already been checked, get the item from the cache service
                            if (activity.audioCacheService.isReady(trackUrl))
                            {
                                CacheItem item = activity.audioCacheService.getItem(trackUrl);
                                // if the file doesn't exist, reset the file status
                                if (item.cached)
                                {
                                    boolean fileExists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // item was read before the setFlag and setStatus calls above, so
                                // this is the state the track had at the start of its check.
                                CacheItem.CacheState status = item.state;
                                // if the file has been queued, and rapid queueing is on, then download it
                                if (queueRapidSkip && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued tracks are downloaded only when they are downloadable
                                    // and not live streams. This call does not set changed.
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                // if the cache state is still PLAYING, STREAMING but the item is not current or the player is not playing, then STOPPED
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        !(playingThisPlaylist && currentTrack))
                                {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked from the live player state even without
                            // a ready record. A stopped player leaves its mark unchanged.
                            if (playingThisPlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // if a playlist, but no player yet
                else
                {
                    // check each file
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String trackUrl = track.uri;
                            // if the file is cached or already been checked, get the item from the cache service
                            if (activity.audioCacheService.isReady(trackUrl))
                            {
                                CacheItem item = activity.audioCacheService.getItem(trackUrl);
                                // if the file doesn't exist, reset the file status
                                if (item.cached)
                                {
                                    boolean fileExists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task never redraws; otherwise the rows are redrawn only when a record
            // changed.
            if (isCancelled()) return;
            if (result && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        protected final void onCancelled() {}
    }


    /**
     * serviceBound and serviceBinding together keep onStart from binding twice while a connection
     * is pending; onStop resets both only when bound.
     */
    private boolean serviceBound = false;
    private boolean autoPlayPending;

    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is shown in the options menu or removed from it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Views found lazily and cached; onStop sets seekBar and titleView back to null, so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as showTrackInfo's work, run on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * Screen rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Each tick flips the current-time label between visible and invisible; BlinkTimer decides
     * when ticks happen. Started on pause, stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the label and the next one shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the service once per second and copies the position to the seek bar and time label. It
     * reposts itself only while the service is playing, so polling ends by itself after a pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Tint colours for the controls; both are replaced in applyColors, and secondaryColor marks
     * the inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private void applyColors(int primary)
    {
        // -1 means use the toolbar theme's foreground colour; if the theme attribute is missing,
        // the previous primaryColor is kept.
        if (primary == -1)
        {
            // get the default colors from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = primary;
        }

        // secondaryColor equals primaryColor unless the toolbar theme is present, in which case
        // ThemeUtils derives an inactive colour from the primary one.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints last only until updateShuffleIcon and updateRepeatIcon choose a colour for
        // the current mode.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

    }

    @Override
    protected final void applyToolbarColors(int accent, int primary)
    {
        // An accent of -1 leaves the controls background as it is; any other value becomes
        // controlsColor and fills the music_controls layout.
        if (accent != -1)
        {
            controlsColor = accent;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(controlsColor);
            }
        }
        applyColors(primary);
    } // protected final void applyToolbarColors(int accent, int primary)
    private int controlsColor;


    private static String eventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41233_activity_title);

        ImageButton button;

        // The controls come from a ViewStub. Because setInflatedId gets -1 the inflated root keeps
        // its own id, so later lookups of R.id.music_controls find it only if the music_controls
        // layout's root carries that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // do not need to set id because the final layout should have it
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }




        // The recycler is used without a null check, so audio_main must contain it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        boolean activityJustCreated;
        // Restores dialog and lookup state. The local activityJustCreated flag ends up true when
        // track info was showing or a lookup was pending, and that flag forces a max age of 0
        // below.
        if (savedInstanceState != null)
        {
            activityJustCreated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = activityJustCreated;
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                activityJustCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The title is shown from the saved text before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            activityJustCreated = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1, the default, means no track was requested.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only when the manager is idle does this code decide where the list comes from; otherwise
        // the manager's pending reply delivers it.
        if (!Audio41233_PlaylistManager.isLoadingOrExpanding(this))
        {
            // get a saved manifest if possible:
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41233_track_types, R.array.Audio41233_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The normal max age is one day, 86,400,000 ms; 0 is passed when restoring with
                // track info showing or a lookup pending.
                long maxAge = !showingTrackInfo && !activityJustCreated ? 1000 * 60 * 60 * 24 : 0L;
                loadPlaylist(maxAge);
            }
            // or create one from scratch
            else
            {
                // A list that cannot be expanded is built directly from the resource arrays. Its
                // folder and id must match the ones used in expandPlaylist for the two lists to be
                // treated as the same.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41233/playlist_351960_214224_41233";
                expander = expander.addTracks(this, R.array.Audio41233_track_files,
                        R.array.Audio41233_track_titles, R.array.Audio41233_track_descriptions, R.array.Audio41233_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // On this path the adapter is created right away; on the expandable path it is
                // created when the manager's reply arrives.
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the refresh flags are recomputed; on restore the saved values are
            // kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio41233_track_types, R.array.Audio41233_track_files);
            }
            if (Audio41233_PlaylistManager.isExpanding(this))
            {
                // While an expansion is running, the spinner is shown, or marked to start once the
                // menu exists.
                expandRefreshAction();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's default colour.
        applyColors(-1);
    }

    /**
     * The activity's list. It is replaced by load and expand replies and by the service's matching
     * list on connection; most methods check it for null.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * True when the list is built by the playlist manager rather than directly from resources; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds a list shell with the same folder, load policy, modes and id as the one built in
     * onCreate, but adds no tracks here. It registers the shell with the manager, then sends
     * EXPAND with the resource array ids, and the manager fills and saves it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41233_PlaylistManager.class);

        // (re)fill the playlist (with title and description for the UI)
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio41233.this);
        // Folder, load policy, modes and id here must match the ones in onCreate so the
        // expanded list still counts as the same playlist.
        expander.path = "Audio41233/playlist_351960_214224_41233";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio41233_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41233_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41233_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41233_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41233_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41233_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner stays on until a PLAYLIST_EXPANDED reply or an ERROR_EXPANDING error.
        startService(intent);
        expandRefreshAction();
    }


    /**
     * Remembers that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the menu is created and whenever the refresh action was removed from it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written by another thread is seen by isNewInfoUrl on the main thread.
     * Saved under "LastBad7Html".
     */
    volatile String lastBadInfoUrl;

    /**
     * -1 means no pending request; cleared to -1 after its first use in refreshAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Scroll offset of the track info text; saved in onSaveInstanceState and applied when dialog 2
     * is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and read when that dialog is prepared or the state
     * is saved.
     */
    private View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // The share action is either always shown with its icon or removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        // The refresh action is kept only for expandable lists. When a spinner was requested
        // before this point, it starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Returns the base class's createOptionsMenu result, with the inflater passed along.
        return super.createOptionsMenu(inflater, menu);
    } // public boolean onCreateOptionsMenu(Menu menu)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Unknown repeat modes fall through to the "off" entry, as OFF does.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service is bound, this activity has a list, and that list matches the
     * service's list. Most control actions and the broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track message, whatever is playing.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                int duration = Toast.LENGTH_LONG;

                Toast.makeText(this, message, duration).show();

                handled = true;
                break;
            case R.id.refresh:

                // The scroll position is saved first so refreshAdapter can return to it when the
                // expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio41233_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41233");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleWithMessage(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries return false, so the base class also receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleWithMessage(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only when a list exists; otherwise they fall through
                // to the base class.
                if (playlist != null)
                {
                    setRepeatWithMessage(RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatWithMessage(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatWithMessage(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.stop:
                // Sends the service's stop action to the service class; without a bound service
                // nothing is sent but the item still counts as handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
            {
                String sharingText = "";
                // Share text is built in order of preference: the service's now-playing title,
                // with a remote item's URI appended; else the list's current item via
                // describeTrack; else the label fallback. Example: title "T" and remote URI "U"
                // give the listening_to text for "T" followed by " U".
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        sharingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (sharingText.length() > 0)
                        {
                            sharingText = sharingText + " ";
                        }
                        sharingText = sharingText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sharingText = describeTrack(playlist.getCurrentItem());
                }
                if (sharingText.length() == 0)
                {
                    String activityTitle = LabelFormatter.getLabel(this, currentTrack);
                    sharingText = getString(R.string.listening_to, activityTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // The base class is asked only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }



    private SharedPreferences getPrefs()
    {
        // A shared preferences file, separate from the per-activity getPreferences file used for
        // scroll and track position.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored string must be a RepeatMode constant name, because valueOf accepts
            // nothing else; a missing value defaults to OFF.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // The fallback chain of list, then service, then OFF is reached only when getPrefs returns
        // null.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // As with the repeat mode, the stored string must name a ShuffleMode constant; the
            // default is SEQUENTIAL.
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    private void setRepeatWithMessage(RepeatMode mode, String msg)
    {
        // The mode goes to the service, the activity's list, the icon and preferences, so all of
        // them agree; commit writes synchronously.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void setShuffleWithMessage(ShuffleMode mode, String msg)
    {
        // The activity's list is shuffled every time SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist alternate = null;
        if (audioService != null)
        {
            alternate = audioService.getPlaylist();
        }
        if (alternate != null)
        {
            alternate.shuffleMode = mode;
            // shuffle the track list if shuffle is on and the playlist has not already been shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !alternate.hasSameOrder(playlist) : true))
            {
                alternate.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }


    private void savePlaylistPosition()
    {
        // get the scroll position
        if (playlistLayoutManager != null)
        {
            // The first fully visible row is stored, or 0 when no row is fully visible, for
            // example while the list is empty.
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // playerState must not be null, since its name is written; the list's
                        // current index is stored alongside it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Binds with the START action and player type 0; serviceBinding stays true until
            // onStop sees the connection.
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null,
                    Audio41233.this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start when not already bound; onStop unbinds it.
        if (!cacheBound)
        {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // set up the receivers for various messages
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // Before the service connects, this shows the no-track state; afterwards the connection
        // callback fills in the real state.
        updatePlayerControls();
    } // protected void onStart()


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED manager status triggers a
        // new expansion and SAVED a reload with a one-day max age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio41233_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24); // one day
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause so refreshAdapter can restore it later.
        savePlaylistPosition();
        retainingInstance = false;
    } // protected void onPause()
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, so two saves do
        // not overlap.
        if (playlistExpandable && !Audio41233_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The cache task is cancelled before the cache service is unbound, since its background
        // loop reads that service.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // With the receivers gone, broadcasts sent while stopped are missed; onStart catches up
        // through updatePlayerControls.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    } // protected void onStop()
    @Override
    protected void onDestroy()
    {
        // The pending lookup is cancelled and pendingItem dropped, so a finished lookup does not
        // update this activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinker.stop();

        audioService = null;

        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // A pending lookup item is saved so onCreate restores it and the lookup can resume.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while track info is showing; otherwise the value
        // already in trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null)
            {
                trackInfoScrollY = container.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // public void onSaveInstanceState(Bundle savedInstanceState)
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void refreshAdapter()
    {
        if (playlistView == null) return;

        // The adapter is created once, with this activity as context, context menu listener and
        // item click listener; later calls only swap its list.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio41233));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the row saved by savePlaylistPosition, or row 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
        // Autoplay is decided here only while the service is bound; otherwise the request stays
        // for onServiceConnected.
        if (playlist != null &&
                audioService != null)
        {
            boolean playImmediately = false;
            if (autoPlayTrack >= 0)
            {
                // Same rule as onServiceConnected: play when stopped, or when paused on another
                // list. Either way the request is cleared.
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playImmediately = true;
                }
                else if (audioService.isPaused() && !playingThisList)
                {
                    playImmediately = true;
                }

                if (playImmediately)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playImmediately = true;
                }
                else if (audioService.isPaused() && !playingThisList)
                {
                    playImmediately = true;
                }

                if (playImmediately)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);

        eventName();
        getString(R.string.Audio41233_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41233");
    }


    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The list's index moves even when no service is bound, so the row shows as selected.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter at the same position, so the adapter must hold this same
        // list.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updatePlayerControls write the new track's title on its
            // next call.
            titleView = null;
            // When not bound, the play intent is also used to bind, and the connection callback
            // updates the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else updatePlayerControls();
        }
    } // private void playTrack(int position)

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One Toast is reused, so a new message replaces the text shown instead of queuing
            // another toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * The player controls registered in onCreate. Previous and next go to the service while it
     * plays this list; otherwise only the list's own index moves.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this list before every play; the track index is the list's
                // current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev || id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                // While the service plays this list, it moves itself; its broadcasts then update
                // the screen.
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                if (id == R.id.prev)
                {
                    playlist.previous();
                }
                else
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleWithMessage(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleWithMessage(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatWithMessage(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatWithMessage(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatWithMessage(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; the notification and alarm entries do not.
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    } // public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;
        int groupIndex = menuItem.getGroupId();
        switch (groupIndex)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // If settings can already be written, the flow goes straight to the storage
                    // permission; otherwise write-settings access is asked first and
                    // onActivityResult continues from there.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            // describeTrack wraps its text in the listening_to string, so the
                            // fallback below applies only to an empty result.
                            String text = describeTrack(item);
                            if (text.length() == 0)
                            {
                                text = LabelFormatter.getLabel(this, currentTrack);
                                text = getString(R.string.listening_to, text);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
            {
                // download the track and play it once it is ready
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable())
                    {
                        if (!item.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // new download does not match and reuse an earlier PendingIntent.
                            int nextId = IdGenerator.next();
                            Playlist advancePlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (advancePlaylist != null)
                            {
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", advancePlaylist.id);
                            }
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41233_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent for loading the saved list,
                            // plus the list id and manager prefix, so the service can load the
                            // list when the download starts playback.
                            Intent loadIntent = Audio41233_PlaylistManager.createLoadIntent(this, "Audio41233_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextId, intent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                // PendingIntent is sent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                eventName();
                                getString(R.string.Audio41233_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio41233");
                            }
                            else
                            {
                                String error = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // download track
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable())
                    {
                        if (!item.type.isLiveStream())
                        {
                            // As above: direct call when bound, otherwise a DOWNLOAD intent with
                            // AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14: // play
                playTrack(itemIndex);

                eventName();
                getString(R.string.Audio41233_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41233");

                break;
            case 15: // cue
                playTrack(itemIndex);

                eventName();
                getString(R.string.Audio41233_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41233");

                break;

            case 16: // pause the current track
            {
                // Pause and stop act only when this list is playing and the chosen row is its
                // current one; other rows are ignored.
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    boolean playingThisItem = playingThisList && playlist.isCurrentIndex(itemIndex);
                    if (playingThisItem)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: // stop
            {
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    boolean playingThisItem = playingThisList && playlist.isCurrentIndex(itemIndex);
                    if (playingThisItem)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: // reset position
            {
                boolean needUpdate = false;
                // The current track is also sought to 0; other tracks only have their stored cache
                // progress reset, which needs the cache service.
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    boolean playingThisItem = playingThisList && playlist.isCurrentIndex(itemIndex);
                    if (playingThisItem)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        needUpdate = true;
                    }
                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                // delete from cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                // show track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                        // pendingItem.
                        pendingItem = item; // so dialog is not lost on screen rotation
                        showDialog(3);
                    }
                }
                break;
            default:
                handled = false;
                break;
        } // switch (groupIndex)
        if (handled)
        {
            return true;
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Carry the sound type (1 to 3) and row index across the asynchronous permission steps; -1
     * means none pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    private void requestStoragePermission(int type, int index)
    {
        // Stored first because the rationale dialog and the system request both finish later, in
        // other callbacks.
        permissionRequestCode = type;
        permissionRequestIndex = index;


        // Permission has not been granted and must be requested.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested once the user accepts.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio41233.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                // then, onRequestPermissionsResult is triggered when the permission has been requested
                                // which calls applyRingtone()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                };

                String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

                // then, onRequestPermissionsResult is triggered when the permission has been requested
            }
        }
        else
        {
            // Permission is granted
            switch (type)
            {
                // Types 1, 2 and 3 map to ringtone, notification and alarm; other types do
                // nothing, and the pending values are cleared either way.
                case 1:
                    applyRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    } // private void requestStoragePermission(int type, int index)

    private void showPermissionDialog(String explanationMessage,
            DialogInterface.OnClickListener permissionListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that switches on the button; cancelling by back or
        // outside touch clears the pending request.
        new AlertDialog.Builder(this)
                .setMessage(explanationMessage)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // requestCode is the sound type passed to requestPermissions; the row comes from
        // permissionRequestIndex, so both must still be set when the result arrives.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    applyRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }
    private void requestWriteSettings(final int type, final int index)
    {
        permissionRequestCode = type;
        permissionRequestIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        };

        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation, listener, cancelListener);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; canWriteSettings is checked again to decide whether access
        // was granted.
        if (requestCode == 50)
        {
            // request canceled
            if (!canWriteSettings())
            {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
            // request accepted
            else
            {
                // A granted return continues to the storage permission only when a type and row
                // are still pending.
                if (permissionRequestCode != -1 && permissionRequestIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionRequestIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 no special grant exists, so writing settings is always allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            // PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager is treated as
            // having one.
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            return true;
        }
    }


    private void applyRingtone(int index, int type)
    {
        String storage = Environment.getExternalStorageState();
        // External storage must be mounted before any item checks are made.
        if (Environment.MEDIA_MOUNTED.equals(storage))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The item, the list's folder and the sound type are sent to
                            // SetRingtoneService.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else // live stream
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, typeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else // audioItem == null
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } // if (Environment.MEDIA_MOUNTED.equals(storage))
        else // external storage not available
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    } // private void applyRingtone(int index, int type)

    private String typeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types above are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        // The lookup state is cleared at once, and the UI work is posted to the main-thread
        // handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3); // getting track info
                    // The comparison is by reference against StreamMetadata.empty(), so only that
                    // instance counts as no data.
                    if (result != null && result != StreamMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A song title is added under the item title after a blank line. Example:
                        // item "I" and song "S" give "I", line break, line break, "S".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                    newLine + newLine + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        String template;
                        template = Audio41233.this.getString(
                                result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        String status = template;
                        template = Audio41233.this.getString(
                                R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String current = template;
                        template = Audio41233.this.getString(
                                R.string.metadata_peak_listeners, result.peakListeners);
                        String peak = template;
                        template = Audio41233.this.getString(
                                R.string.metadata_max_listeners, result.maxListeners);
                        String max = template;
                        template = Audio41233.this.getString(
                                R.string.metadata_bitrate, result.bitrate);
                        String bitrate = template;
                        trackInfoShoutcast =
                                status + newLine +
                                        current + newLine +
                                        peak + newLine +
                                        max + newLine +
                                        bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);


                    // The analytics label depends on whether the URI differs from the last one
                    // marked bad.
                    if (isNewInfoUrl(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    } // private void showTrackInfo(final AudioItem item, final StreamMetadata result)

    private boolean isNewInfoUrl(final String url)
    {
        // A null URL is never new; any other URL is new unless it equals lastBadInfoUrl.
        return url != null && !url.equals(lastBadInfoUrl);
    }



    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Dialog 2 shows track info; OK or cancel clears showingTrackInfo so it is not
                // restored after recreation.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: // getting track info
            {
                // Dialog 3 is the progress dialog; cancelling it cancels the running lookup and
                // removes the dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3); // getting track info
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    } // protected Dialog onCreateDialog(int id)

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Each optional field shows its heading, line and text only when it is non-empty;
                // otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View line, heading;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the text has been laid
                                // out; before that the offset could not be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                final AudioItem item = pendingItem;
                // Without a pending item, there is nothing to look up. The removal and its toast
                // are posted so they run after the dialog is shown, not during its preparation.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio41233UnableInfoRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                boolean liveStream = item.type.isLiveStream();
                // Live streams have their metadata fetched from the URI unless it was marked bad,
                // in which case the dialog shows without station data.
                if (liveStream)
                {
                    // check if we might already have the data
                    if (isNewInfoUrl(item.uri))
                    {
                        // setting to non-null means if we're killed, we'll resume getting track info
                        pendingItem = item;

                        // A status page that fails marks the URL as bad, so the next request
                        // skips the network call.
                        Audio41233StreamInfoListener listener = new Audio41233StreamInfoListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // just show the info without station data
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // setting to non-null means if we're killed, we'll resume getting track info
                    pendingItem = item;
                    Audio41233MetadataInfoListener listener = new Audio41233MetadataInfoListener(this, item);
                    // Asset paths are prefixed with the list's folder when it is non-empty.
                    // Example: folder "f" and URI "t.mp3" open "f/t.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            uri = folder + "/" + uri;
                        }
                        try
                        {
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // progress dialog is replaced by the item's own title and description.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio41233ErrorInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other item has its metadata fetched from its URI.
                        RemoteFetchTask fileTask = new RemoteFetchTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
            } // case 3
        } // switch (id)
    } // protected void onPrepareDialog(int id, Dialog dialog)



    private void updatePlayerControls()
    {
        // The seek bar is looked up on every call, because onStop clears it; without it nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is rewritten only when the view is not cached yet or shows no real
                // title, so other text already shown is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Starts the once-per-second polling; progressUpdater stops reposting itself
                    // when playback ends.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // setProgress calls this listener with fromUser false; without this check
                    // every programmatic update would seek the player.
                    if (!fromUser)
                    {
                        return;
                    }
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Without this list playing, every control returns to the no-track state and the rows
            // are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    } // private void updatePlayerControls()

    private void expandRefreshAction()
    {
        // Without a menu item yet, only the request is remembered, and onCreateOptionsMenu starts
        // the spinner later.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a spinner that was requested but never started.
        startProgressWhenReady = false;
    }

    private void loadPlaylist(final long maxAge)
    {
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.action.LOAD", null,
                Audio41233.this, Audio41233_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41233_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private void savePlaylist()
    {
        // The manager replies with PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.action.SAVE", null,
                Audio41233.this, Audio41233_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41233_playlist.json");
        // hand the current playlist to the manager so that it is the one saved
        Audio41233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playback of another list counts as not playing, so the play button is shown.
        isPlaying &= isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of the two buttons is visible once both are found.
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else // !isPlaying
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else // !isPlaying
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons(boolean isPlaying)

    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE keeps the current drawable and tints it with the active colour; any other
            // mode resets the icon and uses the inactive colour.
            switch (mode)
            {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon in the active colour,
            // and OFF or any other mode the plain icon in the inactive colour.
            switch (mode)
            {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so later comparisons and saved
        // state still see the latest title.
        this.statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            // The label is forced visible, so a stop mid-blink does not leave the time hidden.
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    } // private void stopBlinking()

    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            description = item.title;
            if (description != null &&
                    description.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present album, artist and year are listed in that order in brackets. Example:
                // title "T", album "A", year "Y" and no artist give "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description = description + " (";
                    if (hasAlbum)
                    {
                        description = description + album;
                        if (hasArtist)
                        {
                            description = description + ", " + artist;
                        }
                        if (hasYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description = description + artist;
                        if (hasYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description = description + year;
                    }
                    description = description + ")";
                }


                // Remote items have their URI appended after a space.
                if (item.isRemote())
                {
                    String link = item.uri;
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + link;
                }
            }
            else
            {
                // With no title, the URI alone is used, or an empty string if the URI is missing
                // too.
                description = "";
                String properties = item.uri;
                if (properties != null && properties.length() > 0)
                {
                    description = item.uri;
                }
            }
        } // if (item != null)
        // The result is always wrapped in the listening_to text, even for a null item.
        description = getString(R.string.listening_to, description);
        return description;
    } // private String describeTrack(AudioItem item)

}
