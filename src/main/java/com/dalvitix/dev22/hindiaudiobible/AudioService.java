/*
 * onCreate publishes the instance in running, onStartCommand dispatches the actions, and onDestroy
 * releases the player. Each track gets a new MediaPlayer that is prepared asynchronously and
 * started in onPrepared. Completion moves on through the playlist, and errors stop playback with
 * an error broadcast. setState is the one place state changes, and it also mirrors the state into
 * the playlist, broadcasts it and updates the notification. A playlist requested before it is
 * loaded is remembered, then taken over once a PlaylistManager reports it.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer for the playlist screens. It is started with the actions
 * below (the screens' controls and the notification's buttons send them) and bound through a
 * ServiceBinder, through which a screen hands over its playlist and reads the playback state.
 * Every change goes out as a local broadcast that the screens' AudioServiceReceiver reads.
 * Bundled tracks play from the playlist's folder under assets/, remote files and streams from
 * their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from playCurrent until onPrepared; Stopped is also the state before the
     * first track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dalvitix.dev22.hindiaudiobible.";
    /**
     * Actions handled by onStartCommand and sent by the notification's buttons.
     */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Local broadcasts to the screens. STATE_CHANGED carries STATE and PLAYER_TYPE,
     * NOW_PLAYING_TEXT_CHANGED its text, POSITION_CHANGED SEEK_POSITION and ERROR ERROR_MESSAGE.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Bound to the main looper and static, so the static handOver can post without an instance.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, which the PlaylistManagers hand their loaded playlists to. */
    private static AudioService running;

    /**
     * The player type the bound screen plays with (0 for the audio screens, 3 for the radio), as
     * in the PLAYER_TYPE extra; the state broadcasts carry it.
     */
    public int startPosition;

    /**
     * Returned from onBind; bound screens reach this instance through it.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Null while stopped, and replaced for each track by playCurrent.
     */
    private MediaPlayer player;
    /**
     * Set by setPlaylist or handOver. While it is null, PLAY reports an error and NEXT and
     * PREVIOUS do nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    /** Whether a track asked for before its playlist was loaded starts once the playlist arrives. */
    private boolean autoPlay;
    /**
     * The id of the playlist a PLAY request is waiting for, with the track to start in
     * pendingTrackIndex; stop clears it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static handOver can reach the running instance; onDestroy clears it
        // only if no newer instance replaced it.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, possible when the system restarts a service, gives no action, so nothing
        // is done.
        String action = intent != null ? intent.getAction() : null;
        // PLAYER_TYPE is taken only when present, so otherwise the last known type is kept.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            startPosition = intent.getIntExtra(EXTRA_PLAYER_TYPE, startPosition);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS play only when the playlist actually moved; at either end nothing
            // changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that PLAY, NEXT and PREVIOUS act on; a track already playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist is told the current state at once, as setState does on every later
            // change.
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, playing or paused, so that its times can be read. */
    public boolean hasTrack() {
        // Preparing is left out, so duration and position are never read from a player that
        // prepareAsync has not finished.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** The track being played or prepared, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URL if it has none), or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The track's length in milliseconds, -1 without a track. */
    public int getDuration() {
        // This is -1 while Preparing, even though player already exists.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            // Seeks are ignored while preparing or stopped; onSeekComplete reports the new
            // position.
            player.seekTo(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then answers OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A PlaylistManager has loaded a saved playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A PlaylistManager has expanded a playlist from its resources. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** The PlaylistManagers call from their worker thread; the playlist is taken on the main one. */
    private static void handOver(final Playlist loaded) {
        // A null playlist is dropped before anything is posted.
        if (loaded == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // running is read when the runnable runs, not when it is posted.
                AudioService service = running;
                // The playlist is taken only when a PLAY request is waiting for exactly this id;
                // any other loaded playlist is ignored here.
                if (service != null && service.autoPlay && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared before playing, so a second report of the same playlist does not
                    // restart it.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * PLAY names a track of the playlist (the current one without TRACK_INDEX). A request for a
     * playlist that the service does not hold, made when no screen is there to hand it over,
     * carries an intent that loads it: the track then starts once the playlist arrives.
     */
    private void onPlayRequest(Intent intent) {
        // Without TRACK_INDEX the current track is used, or 0 when no playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // All three must hold: an id, a load intent, and a held playlist that is missing or has
        // another id. Otherwise the held playlist plays as it is.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            try {
                // Playback then waits for handOver to receive a playlist with this id.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent drops the wait, and the request ends with no playback and no
                // error broadcast.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /** Resumes the paused track, or starts track index (the first when index is -1). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Every negative index is treated as 0, not only -1.
        if (index < 0) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Resuming needs the same type and uri as the paused item; the prepared player then starts
        // again without a new MediaPlayer. For example, paused at track 2, PLAY with index 2
        // resumes while PLAY with index 3 prepares track 3.
        if (state == PlaybackState.Paused && currentItem.isSameAs(playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The playlist's current index moves first, because playCurrent reads the item from it.
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** A remote file that the cache holds plays from its copy, any other track from its URL. */
    private String getDownloadedCopy(AudioItem item) {
        // Only the map registered as audio_cache.dat is consulted.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A copy marked downloaded but gone from disk falls back to the uri.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
            return cache.getPath(item.uri);
        }
        return item.uri;
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // A playlist without a current item stops playback.
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released before the new one is built, so only one exists at a
        // time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder under assets, and with no
                // folder the uri is used as is; folder audio and uri a.mp3 open audio/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                if (Build.VERSION.SDK_INT >= 24) {
                    player.setDataSource(afd);
                } else {
                    // Before API 24 the descriptor, start offset and length are passed separately,
                    // because an asset can sit inside a larger file.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // The descriptor is closed once the player has taken its source.
                afd.close();
            } else {
                player.setDataSource(getDownloadedCopy(item));
            }
        } catch (IOException | RuntimeException e) {
            // Both an IOException from opening the source and a RuntimeException from
            // setDataSource end in failed().
            failed();
            return;
        }
        // Listeners hear of the new track and its text before the state turns Preparing; playback
        // starts in onPrepared.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // Pausing works only while Playing; during Preparing the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released and currentItem cleared before the state broadcast, so listeners
        // see a stopped service and the text broadcast then sends "".
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // stopSelf ends the started state; a bound screen keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Every prepared track starts at once; there is no prepare-only path.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track is followed by the one the playlist's modes give; without one, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK tells the playlist that the track ran out, as opposed to the MANUAL of a
        // NEXT press.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        failed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position is read after the seek, so the broadcast holds where playback actually is.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        send(intent);
    }

    private void failed() {
        // The title is read before stop, because stop clears currentItem and the text would then
        // be the no_track string.
        String title = getNowPlayingText();
        stop();
        sendError(getString(R.string.error_playing_track, title));
    }

    private void setState(PlaybackState newState) {
        // Every state change passes through here, so the playlist's copy, the broadcast and the
        // notification stay in step.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, startPosition);
        send(intent);
        updateNotification();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Sends "" rather than the no_track text when nothing plays.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * While a track is prepared or playing the service runs in the foreground with the media
     * notification; paused, the notification stays without it; stopped, it goes.
     */
    private void updateNotification() {
        // Preparing and Playing both take the foreground branch below.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification notification = buildNotification();
        if (state == PlaybackState.Paused) {
            // stopForeground(false) keeps the notification on screen, and notify then replaces it
            // with the version showing the play button.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        // Creating a channel that already exists changes nothing, so this runs on every build on
        // API 26 and up.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing, so it shows the pause action and an ongoing notification.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_skip_previous_black_24dp, getString(R.string.audio_menu_previous),
                        actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp,
                        getString(playing ? R.string.audio_menu_pause : R.string.audio_menu_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(R.drawable.ic_skip_next_black_24dp, getString(R.string.audio_menu_next),
                        actionIntent(ACTION_NEXT))
                .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.audio_menu_stop),
                        actionIntent(ACTION_STOP));
        // The playlist's id is its screen's class name: a tap on the notification opens that screen.
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingIntentFlags()));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // The action's hashCode is the request code, so each button gets its own PendingIntent.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_IMMUTABLE exists from API 23; older platforms get FLAG_UPDATE_CURRENT alone.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
