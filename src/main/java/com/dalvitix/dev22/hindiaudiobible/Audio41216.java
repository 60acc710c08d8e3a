/*
 * Shows a playable track list in a RecyclerView and drives an AudioService and an
 * AudioCacheService that it binds in onStart and releases in onStop. onCreate either builds the
 * playlist directly from resource arrays or asks Audio41216_PlaylistManager to load or expand it.
 * The manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, which is synced to the bound service, shown through the adapter, and saved back.
 * Playback state reaches the screen through AudioServiceReceiver broadcasts and a once-a-second
 * progress poll, both writing into the shared seek bar, time and title views. Shuffle and repeat
 * choices persist in SharedPreferences and are copied onto every playlist this class installs.
 */
package com.dalvitix.dev22.hindiaudiobible;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity behind the track list screen. Taps and long presses on rows come back from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu. Button clicks on the music
 * controls arrive through onClick and are told apart by view id. Most fields below are shared
 * between lifecycle callbacks, the receivers and the service connections. All of those run on the
 * main thread except UpdateCacheTask.doInBackground.
 */
public class Audio41216 extends AndromoActivity
    implements View.OnClickListener,
                PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.ItemClickListener
                {

    private static boolean enabled = true;
    /**
     * One helper instance is shared by every instance of this activity because the field is
     * static, so any state it keeps lives across screens and recreations.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared helper, passing the literal key "none" with this activity.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the string array resource on each call; nothing is cached here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio41216_activity_title); }

    @Override
    protected final void setContentLayout() {
        // Every view found by id later (the music_controls stub, recycler, seekbar, play and pause
        // buttons, and the time and title text views) is looked up inside this layout, so a lookup
        // returns null when the layout lacks that id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so results that arrive while the activity is stopped are not seen
     * here. onRestart re-requests them instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                boolean needToSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The saved preference modes, not the modes stored with the loaded list, win. Both
                // are read before the field changes, so getRepeatMode and getShuffleMode see the
                // old playlist in their fallback paths.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio41216_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // By this point the playlist field already refers to newPlaylist, so both
                    // match tests inside syncServicePlaylist compare against the same list. The
                    // service receives it only when the service has no list or holds one from the
                    // same source.
                    syncServicePlaylist(playlist);

                    // May also start playback: refreshAdapter consumes a pending autoPlayTrack
                    // once the service is bound.
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager. savePlaylist sets
                    // it as the manager's current playlist before the SAVE intent.
                    savePlaylist();

                    if (needToSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // If the service is paused on this very list, the blink timer restarts so the
                    // current time flashes, matching what the Paused broadcast does.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Without a usable saved copy, the list is rebuilt from the resource arrays by
                // expansion, and the EXPANDED broadcast follows.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                boolean needToSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio41216_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, ending the refresh spinner that
                // expandPlaylist started.
                stopRefreshing();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status extra carries an enum constant name. A missing extra is skipped, but
                // a name that isn't a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only an expansion error stops the spinner, since in this class only
                        // expansion (expandPlaylist, or an expansion found in progress in
                        // onCreate) starts it.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions, the outcomes of the
     * SetRingtoneService request made in setAsRingtone. Both branches accept the action and change
     * no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives AudioService broadcasts. Every one is dropped unless the service is playing this
     * screen's playlist, so playback of another list never moves this screen's seek bar, title or
     * buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The state extra holds an enum constant name. A missing extra makes Enum.valueOf
                // throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                String stateStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // updatePlaybackUi re-reads duration, position and title from the service and
                    // schedules the progress poll. startBlink stops the paused-state blinking and
                    // makes the time visible again.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startBlink();
                        break;
                    // Shows the play button, because setPlayPauseVisible(false) hides pause. The
                    // blink timer then flashes the frozen current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // A new track is loading: the title comes from the service, and the seek bar
                    // and time return to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may need looking up again here before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startBlink();
                        // A real track name is blanked, while the no-track label, if showing, is
                        // left in place. NOW_PLAYING_TEXT_CHANGED applies the same rule for a
                        // stopped service.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows so per-row play indicators follow the
                // service. recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position is in the same unit as the service's getDuration, which
                    // updatePlaybackUi uses as the seek bar maximum. A missing extra reads as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track label. Otherwise, when the
                // service is Stopped and a real title is showing, the title is blanked rather than
                // replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (
                        audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))
                        ) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(intentAction)) {
                // The service's error message takes the title line; a broadcast without a message
                // leaves the title unchanged.
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with the service's playback state. The audio field must refer to the activity before
     * execute, because every step reads through it. onStop cancels the task and drops it.
     */
    final class UpdateCacheTask extends AsyncTask {
        Audio41216 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever any cache record is changed, so onPostExecute redraws the list only
            // when something moved.
            boolean updated = false;

            // Without a playlist or a bound cache the task does nothing and reports false.
            if (audio.playlist != null && audio.audioCache != null) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
                // No bound player: only the cached flags are checked against the files. The
                // playback-status updates in the other branch need the service.
                if (audio.audioService == null) {

                    int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemId = audioItem.uri;

                            // Records the cache does not report as ready are skipped entirely.
                            if (audio.audioCache.isReady(audioItemId)) {
                                CacheItem cacheItem = audio.audioCache.getItem(audioItemId);
                                // A record flagged cached loses the flag when caching is disabled,
                                // the file name is empty, or the file is gone. With allowCache
                                // false, every flagged record is unflagged.
                                if (cacheItem.cached) {
                                    boolean fileExists = (allowCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCache.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        audio.audioCache.setFlag(audioItemId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (allowCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCache.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        audio.audioCache.setFlag(audioItemId, true);
                                    } else {
                                        audio.audioCache.setStatus(audioItemId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so isCurrent is false for every row.
                    boolean isPlayingPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemId = audioItem.uri;
                            // isCurrent compares against the service's current item, or against
                            // AudioItem.empty() when another list is playing.
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            if (audio.audioCache.isReady(audioItemId)) {
                                CacheItem cacheItem = audio.audioCache.getItem(audioItemId);
                                if (cacheItem.cached) {
                                    boolean fileExists = (allowCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCache.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        audio.audioCache.setFlag(audioItemId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (allowCache && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCache.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        audio.audioCache.setFlag(audioItemId, true);
                                    } else {
                                        audio.audioCache.setStatus(audioItemId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A queued row starts downloading only when auto-download is on
                                // and the item is remote and not a live stream. Local and live
                                // items stay queued.
                                if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audio.audioCache.download(audioItemId);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        audio.audioCache.setStatus(audioItemId, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Outside the isReady check, the current row always takes its status
                            // from the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped service leaves it as it is.
                            if (isPlayingPlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCache.setStatus(audioItemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCache.setStatus(audioItemId, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCache.setStatus(audioItemId, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because this raw AsyncTask passes an Object result to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task skips the redraw, which keeps a task
            // cancelled in onStop from touching the list.
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (updated) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Set only while a cache reconciliation is running; onStop cancels it and clears the field.
     */
    private UpdateCacheTask updateCacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned by cacheConnection when the cache service connects and cleared in onStop. Context
     * menu actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCache;
    /**
     * Every receiver here is registered with the local broadcast manager, so it hears only
     * broadcasts sent inside this app process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The inflated track info dialog body, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and re-applied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. Its presence in the saved bundle makes onCreate
     * treat the dialog as being restored.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write on any thread visible to the next read on another. isNewHtml compares
     * URLs against it.
     */
    volatile String lastBad7Html;
    /**
     * Mirror of the text last put on the title line. setTrackTitle updates it even when the view
     * isn't found, and several checks compare it with the no-track label.
     */
    private String statusText;
    /**
     * Set true when a configuration-change instance is being retained and back to false in every
     * onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the list must come from the playlist manager rather than being built directly; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once the service is available; onCreate sets it false.
     */
    private boolean autoPlayFirst;

    /**
     * The refresh menu item, non-null only while the options menu exists and needRefreshAction
     * kept it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner requested before the menu existed, so onCreateOptionsMenu can start it
     * later.
     */
    private boolean startProgressWhenReady;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41216_activity_title);


        // Inflating the controls stub here puts the play, pause and other control views in place
        // before the lookups below. With inflated id NO_ID, the inflated root keeps the id from
        // its own layout.
        ViewStub musicBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicBarStub != null) {
            musicBarStub.setLayoutResource(R.layout.music_controls);
            musicBarStub.setInflatedId(View.NO_ID);
            View stubInflatedView = musicBarStub.inflate();
            if (stubInflatedView == null) {
                musicBarStub.setVisibility(View.GONE);
            }
        }



        // Cached in a field because setPlayPauseVisible toggles these two buttons on every
        // playback change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }


        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }


        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        // Previous, next, shuffle and repeat are not cached. onClick tells them apart by view id,
        // and the icon updaters look them up again.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not resize the RecyclerView itself, so item updates
        // don't trigger a full relayout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was showing or still being fetched
        boolean restoringTrackInfo = false;

        // Keys read here must match those written in onSaveInstanceState. Missing booleans read as
        // false and missing strings as null.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in progress also counts as restoring, even if the dialog
            // itself wasn't yet showing.
            if (gettingTrackInfo != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown immediately, before the audio service reconnects and
            // updatePlaybackUi can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Track index to start automatically, -1 when the extra is absent. refreshAdapter or
            // onServiceConnected plays it once and resets it to -1.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, DEFAULT_AUTOPLAY_TRACK);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // A load or expansion already running in the manager will broadcast its result, so a
        // second request is not started.
        if (!Audio41216_PlaylistManager.isLoadingOrExpanding(this)) {

            // When the arrays describe a list that needs no expansion, it is built here
            // synchronously and shown at once, with no manager round trip.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41216_track_types,
                    R.array.Audio41216_track_files);
            if (!playlistExpandable) {

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio41216/playlist_351960_214224_41216";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio41216_track_files,
                        R.array.Audio41216_track_titles,
                        R.array.Audio41216_track_descriptions,
                        R.array.Audio41216_track_types);
                // The built list carries the saved shuffle and repeat modes and this class's name
                // as its id.
                playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            } else {

                // The refresh action is offered only for manager-backed lists. The load accepts a
                // saved file up to 86400000 ms (24 hours) old, but passes a maximum age of 0 when
                // the track info dialog is being restored.
                needRefreshAction = true;
                startPlaylistLoad((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            }
        } else {



            // With no saved bundle, these flags weren't restored above, so they are recomputed
            // from the arrays. The chained assignment sets both to the same value.
            if (savedInstanceState == null) {
                playlistExpandable =
                needRefreshAction =
                Playlist.isExpandable(this,
                        R.array.Audio41216_track_types,
                        R.array.Audio41216_track_files);
            }


            // An expansion already in flight gets its spinner back; the PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio41216_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);



        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once at creation; the field stays -1 when the display can't be obtained.
            rotation = display.getRotation();
        }




        // -1 selects the theme-derived colors in applyToolbarColors(int).
        int primaryColor = -1;
        applyToolbarColors(primaryColor);
    }

    private int toolbarColor;

    /**
     * With -1, the accent becomes the foreground color of the toolbar theme when that attribute
     * resolves, and otherwise keeps its current value. Any other value is used directly. The
     * secondary color is the theme's inactive variant of the accent. Play, pause, previous, next
     * and the time and title texts take the accent, while the shuffle and repeat indicators take
     * the secondary color until the icon updaters mark them active.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int audioToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (audioToolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, audioToolbarTheme));
            }
        } else {
            accentColor = primaryColor;
        }

        secondaryColor = accentColor;
        // The theme is resolved again because the first lookup happens only on the -1 branch. The
        // secondary color stays equal to the accent when the attribute is missing.
        int audioToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (audioToolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, audioToolbarTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int primaryColor, int viewColor) {

        // Only a real color, not -1, repaints the controls bar background. The view color is then
        // passed on unchanged to tint the controls.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }



        applyToolbarColors(viewColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window doesn't bind twice. onStop clears both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev22.hindiaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent names player type 0, the same value the play intents in this class
            // send.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);


            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected; cacheConnection sets
        // cacheBound on connection.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so each start registers them exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Covers every manager result this screen reacts to: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start the service is usually not connected yet, so this draws the idle
        // no-track state. onServiceConnected calls it again once the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed on return. After an expansion the list is
        // expanded again, after a save it is reloaded with the 24 hour age limit, and any other
        // status leaves it as it is.
        if (playlistExpandable) {
            AdManager.refresh();


            PlaylistStatus playlistStatus = Audio41216_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and the playlist's state and index each time the screen
        // leaves the foreground, so refreshAdapter can scroll back to the same row.
        savePosition();
        retaining = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the banner into the content layout after the base class's refresh.
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two writes of the
        // same file are never queued from here.
        if (playlistExpandable &&
            !Audio41216_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }


        // Stops the background cache reconciliation so it cannot redraw a stopped screen.
        if (updateCacheTask != null) {
            updateCacheTask.cancel(true);
            updateCacheTask = null;
        }

        // audioService itself is kept until onDestroy, so code that checks only audioService !=
        // null can still reach the service while unbound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCache = null;
        }


        // Unregistering and nulling lets the next onStart register fresh receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Nulling the cached views forces fresh lookups on the next start; it also ends the
        // progress poll, which stops when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spinner request, so a returning screen doesn't start one for a
        // request it will no longer hear about.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its result cannot post a dialog onto a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        blinkTimer.stop();


        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when a fetch is running; onCreate treats its presence as
        // a restore signal.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is written back.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate; nothing more is read here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends the manager an EXPAND request for this screen's resource arrays. Before that, an empty
     * list carrying the saved shuffle and repeat modes and this class's id is set as the manager's
     * current playlist. The manager is asked to save the expanded list to the playlist JSON file,
     * and the spinner starts until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio41216_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio41216/playlist_351960_214224_41216";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio41216_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The arrays travel as resource ids, not contents, so the manager reads them itself.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41216_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41216_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41216_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41216_track_types);

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41216_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the adapter
     * object survives reloads.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41216));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePosition stored, or to row 0 when nothing was saved.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Starts the requested track once, then clears the request. In the test, && binds
            // tighter than ||: playback starts when the service is stopped, or when it is paused
            // on another list. Paused on this list, say at track 3, nothing starts, so the paused
            // track is kept.
            if (autoPlayTrack >= 0) {
                Playlist playlistService = audioService.getPlaylist();
                boolean sameSource = playlist.matches(playlistService);
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist playlistService = audioService.getPlaylist();
                boolean sameSource = playlist.matches(playlistService);
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);

        Analytics.trackEvent("Audio", "Play", "Audio41216");
    }

    /**
     * Marks the track as current in the local list. When the adapter has an item at that position
     * and the service reference exists, the service is given this playlist and sent a play intent
     * for the index. startService keeps the service alive apart from the binding. Without a
     * service reference only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi set the title from the
                // service.
                trackTitleView = null;

                // If the service isn't bound, the same play intent is used to bind it; otherwise
                // the controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes. It is separate from the
        // getPreferences file that holds the list position.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon, and persists the
     * constant name. commit writes synchronously so the next getRepeatMode reads the new value. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled only when
     * its order differs from the local one, or when there is no local list. Switching to
     * SEQUENTIAL only changes the mode field; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistService = audioService != null ? audioService.getPlaylist() : null;
        if (playlistService != null) {
            playlistService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !playlistService.hasSameOrder(playlist) : true))
            {
                playlistService.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the stored constant name, defaulting to OFF. An unknown stored name makes valueOf
     * throw, and valueOf never returns null, so the playlist and service fallbacks run only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, NO_POSITION
            // (-1) is stored as 0 so refreshAdapter scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    Playlist currentPlaylist = this.playlist;
                    if (currentPlaylist != null) {
                        // The current list's player state and index are stored together with the
                        // row position in the same commit.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar as an always-shown action with its icon, or removed
        // from the menu.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for manager-backed lists. A spinner
        // requested before the menu existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from the base class's createOptionsMenu with the same inflater
        // and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode: off for SEQUENTIAL and on
        // for anything else.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem;
                int subMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subMenuItem;
                // Repeat defaults to the off entry; ALL_TRACKS and ONE_TRACK select their own
                // entries.
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Context context = this;
                Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat entries act only when a playlist exists, so without one the selection falls
            // through to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the method's result comes from the
            // superclass even though the mode was changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop intent goes to the service's class with its own stop action; without a
                // service reference the item is still reported as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is stored before re-expansion so refreshAdapter can return
                // to the same row.
                savePosition();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio41216");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                handled = true;
                String songName = "";
                // With a track in the service, the share text is the now-playing line plus the
                // stream URI for remote items. With no track but a current local index,
                // describeItem is used instead. An empty result falls back to the label for
                // currentIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null) {
                        if (streamingItem.isRemote()) {
                            if (songName.length() > 0) {
                                songName += " ";
                            }
                            songName += streamingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = describeItem(playlist.getCurrentItem());
                }
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to, LabelFormatter.getLabel(Audio41216.this, currentIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(sendIntent);
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when both the service and a local list exist and the service's list comes from
        // the same source.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid row. Each entry's item id is the row position and its
        // group id is the action, which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone requires the ringtone flag and a device that hasPhone reports as having
        // telephony; notification, alarm and share depend only on their flags.
        if (canSetRingtone && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position comes from the item id set in onCreateItemContextMenu; -1 means no row
        // and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);
        Intent intent;
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Stores the item first because onPrepareDialog for the progress dialog
                        // starts the fetch from gettingTrackInfo.
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (canSetRingtone) {
                    // Sound actions first need system-settings write access (only checked on API
                    // 23+), then external storage permission; each step keeps the dialog id and
                    // position in pendingKind and pendingIndex.
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(DIALOG_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(DIALOG_SET_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(DIALOG_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(DIALOG_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(DIALOG_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(DIALOG_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // An empty description falls back to the label for currentIndex.
                            String itemStr = describeItem(item);
                            if (itemStr.length() == 0) {
                                itemStr = getString(R.string.listening_to, LabelFormatter.getLabel(Audio41216.this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemStr);
                        } else {
                            Context context = this;
                            Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Context context = this;
                        Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            // Both pending intents get fresh request codes from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one and overwrite each other's extras.
                            int intentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = item.title;

                            Intent playIntent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41216_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
                            }
                            // The load pending intent lets the service reload this screen's saved
                            // playlist file through the manager; it travels inside the play
                            // intent.
                            Intent intent2 = Audio41216_PlaylistManager.createLoadIntent(Audio41216.this, "Audio41216_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(
                                    Audio41216.this, IdGenerator.next(), intent2, 0
                            );
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent playIntent2 = PendingIntent.getService(Audio41216.this, intentId, playIntent, 0);
                            if (playIntent2 != null) {
                                // With a bound cache the download is queued directly with the play
                                // intent to fire afterwards. Otherwise a DOWNLOAD intent asks
                                // AudioCacheService to do the same via extras.
                                if (audioCache != null) {
                                    audioCache.enqueueDownload(item.uri, false, true, playIntent2);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", playIntent2);
                                    startService(downloadIntent);
                                }

                                Analytics.trackEvent("Audio", "Play", "Audio41216");
                            } else {
                                Context context = this;
                                Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Only remote, non-live items can be downloaded. The bound cache is used
                        // if present, otherwise an intent with AUTOPLAY false.
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(item.uri);
                            } else {
                                Intent intent2 = new Intent(
                                        "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                                intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    // Cancelling needs the bound cache; there is no intent fallback for it.
                    if (audioCache != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            audioCache.cancelDownload(itemId);
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Deleting uses the bound cache or, without it, a DELETE intent for the
                        // item's URI.
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(item.uri);
                        } else {
                            Intent intent2 = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                            startService(intent2);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY_LOCAL:
            case MENU_GROUP_PLAY:
                playTrack(position);

                Analytics.trackEvent("Audio", "Play", "Audio41216");
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and the row is its
                // current index; for any other row they do nothing.
                boolean isPlayingThisTrack = false;
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            isPlayingThisTrack = true;
                        }
                    }
                }
                if (isPlayingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                isPlayingThisTrack = false;
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            isPlayingThisTrack = true;
                        }
                    }
                }
                if (isPlayingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent2 = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent2);
                }
                break;
            case MENU_GROUP_GOTO_START:
                isPlayingThisTrack = false;
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.matches(currentPlaylist)) {
                        if (playlist.isCurrentIndex(position)) {
                            isPlayingThisTrack = true;
                        }
                    }
                    // For the current track, the player seeks to 0 and the cached progress is
                    // reset. For another row only the cached progress is reset. Without a cache
                    // the row is left alone and no redraw happens.
                    if (isPlayingThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(position), 0);
                    } else {
                        break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, including those that did nothing because a
        // precondition failed.
        return true;
    }

    private void requestWriteStoragePermission(int dialogId, int index) {
        // The pending pair is stored first because the permission result arrives later in
        // onRequestPermissionsResult, which uses the dialog id as its request code.
        this.pendingKind = dialogId;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user confirms first. OK
            // requests the permission, while cancel, any other button or dismissing clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41216.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingKind = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingKind = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingKind = -1;
                                pendingIndex = -1;
                            }
                        }
                        );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        dialogId);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending pair is
            // cleared.
            switch (dialogId) {
                case DIALOG_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case DIALOG_SET_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case DIALOG_SET_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingKind = -1;
            pendingIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the which argument tells OK from cancel.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DIALOG_SET_RINGTONE:
                // Each request code is a dialog id that maps to a ringtone type. An empty result
                // array, which the platform delivers for an interrupted request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case DIALOG_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case DIALOG_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        pendingKind = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettingsPermission(int dialogId, final int index) {
        this.pendingKind = dialogId;
        this.pendingIndex = index;
        // On OK, the system write-settings screen opens for this app's package. onActivityResult
        // with REQUEST_WRITE_SETTINGS continues the flow, and any other choice clears the pending
        // pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingKind = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingKind = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Write-settings permission exists only from API 23; older versions are treated as always
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata info2) {

        // Clearing these first marks the fetch as finished, so a later rotation doesn't restart
        // it.
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;

        if (handler != null) {
            // The handler was created with the activity on the main thread, so dialog work runs
            // there even when a background fetch calls this. Without a handler nothing is shown.
            handler.post(new Runnable() {

                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No metadata, or the empty marker, shows just the item title and hides the
                    // stream section, whose text is empty.
                    if (info2 == null || info2 == StreamMetadata.empty()) {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info2.getSongTitle().length() > 0) {

                            // With a song title the text becomes item title, a blank line, then
                            // the song title; for "A" and "B" that is "A", line separator, line
                            // separator, "B".
                            trackInfoTitle = item.title + eol + eol + info2.getSongTitle();
                        } else {

                            trackInfoTitle = item.title;
                        }
                        // Status 0 selects the offline string and any other value the online
                        // string. This is followed by current and unique listeners, peak, maximum
                        // and bitrate, each on its own line.
                        trackInfoShoutcast =
                                getString(info2.status == 0
                                        ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online) + eol +
                                        getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info2.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info2.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info2.bitrate);
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";


                    trackInfoDescription = item.description;


                    // A new dialog starts at the top; only a restored one keeps its scroll offset.
                    trackInfoScrollY = 0;


                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the item URI differs from
                    // lastBad7Html.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or one equal to lastBad7Html, and true otherwise.
        return (url != null && !url.equals(lastBad7Html));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The managed track info dialog keeps its inflated body in trackInfoView. Both OK and
            // cancel clear showingTrackInfo, so onSaveInstanceState stops restoring it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog shown while fetching. Cancelling it cancels
                // the running task, clears the pending item and removes the dialog so it is
                // created fresh next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {


                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title shows the no-title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Each section's heading, divider and text appear only when its text is
                        // non-empty and are otherwise removed from layout with GONE. The same
                        // pattern repeats for album, year, stream stats and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }

                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }

                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {

                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }

                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }

                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog lays out its content. It is only applied
                                // when a description is present.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {

                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }

                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null item after a restore closes the progress dialog with a toast and logs the case.
                final AudioItem item = gettingTrackInfo;

                if (item != null) {
                    // Live streams fetch stream metadata unless their URL equals lastBad7Html. In
                    // that case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio41216MetadataTaskCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        Audio41216MetadataListener listener = new Audio41216MetadataListener(this, item);

                        // Assets are opened from the playlist folder when it is non-empty. Folder
                        // "audio" with item "a.mp3" opens "audio/a.mp3". openFd throws IOException
                        // when the asset is missing or can't be opened as a descriptor, and the
                        // error runnable is posted instead of a fetch.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetId = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetId = audioFolder + "/" + assetId;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetId);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio41216AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is fetched remotely by URI, with the same listener
                            // reporting back.
                            RemoteFetchTask task = new RemoteFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio41216InfoErrorRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted, a still-pending request
        // continues to the storage permission step; otherwise the pending pair is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingKind != -1 && pendingIndex != -1) {
                        requestWriteStoragePermission(pendingKind, pendingIndex);
                    }
                } else {
                    pendingKind = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // The sound is set only with mounted external storage, a playlist and a valid non-live
        // row. A ringtone additionally needs telephony. Each failed check shows its own toast.
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Context context = Audio41216.this;
                            Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the ringtone type go to
                            // SetRingtoneService; SetRingtoneReceiver is registered for its
                            // outcome actions.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Context context = Audio41216.this;
                        String ringtoneTypeString = getTypeName(ringtoneType);
                        Toast.makeText(context,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeString),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Context context = Audio41216.this;
                    Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Context context = Audio41216.this;
                Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Context context = Audio41216.this;
            String ringtoneTypeString = getTypeName(ringtoneType);
            Toast.makeText(context,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType) {
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException. The
        // callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts and the brackets when all
     * three are missing, and appends the URI for remote items. Title "T", artist "A" and year "Y"
     * give "T (A, Y)". An empty title uses the URI alone, and a null item uses "". The result is
     * then formatted into the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String itemStr = "";
        if (audioItem != null) {
            itemStr = audioItem.title;
            if (itemStr != null && itemStr.length() > 0) {

                String artistStr = audioItem.artist;
                String albumStr = audioItem.album;
                String yearStr = audioItem.year;
                boolean hasArtist = (artistStr != null && artistStr.length() > 0);
                boolean hasAlbum = (albumStr != null && albumStr.length() > 0);
                boolean hasYear = (yearStr != null && yearStr.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    itemStr += " (";

                    if (hasArtist) {
                        itemStr += artistStr;

                        if (hasAlbum) {
                            itemStr += ", " + albumStr;
                        }
                        if (hasYear) {
                            itemStr += ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        itemStr += albumStr;

                        if (hasYear) {
                            itemStr += ", " + yearStr;
                        }
                    } else if (hasYear) {
                        itemStr += yearStr;
                    }

                    itemStr += ")";
                }

                if (audioItem.isRemote()) {
                    if (itemStr.length() > 0) {
                        itemStr += " ";
                    }
                    itemStr += audioItem.uri;
                }
            } else {

                String uriString = audioItem.uri;
                if (uriString == null || uriString.length() <= 0) {
                    itemStr = "";
                } else {
                    itemStr = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemStr);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the local list to the service and starts the list's current index, or
                // 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio41216");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio41216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio41216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,

                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,

                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,

                                getString(R.string.repeating_current_song));
                        break;
                }

            }
        }
    }

    private void startRefreshing() {
        // With the refresh item present the spinner replaces it now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Restores the normal refresh icon and drops any remembered request.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list. Otherwise the controls
            // reset to zero times, the play button and the no-track label.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached yet or the
                    // no-track label is showing, so a title set by a broadcast isn't overwritten.
                    if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // A position or duration of -1 shows as "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, the progress poll is scheduled one second later and
                    // reschedules itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, and only while the service plays this
                        // list; programmatic setProgress calls are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the playlist JSON file if it is no older than maxAgeMillis; the
        // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.action.LOAD",
                null,
                this,
                Audio41216_PlaylistManager.class
        );

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41216_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.action.SAVE",
                null,
                this,
                Audio41216_PlaylistManager.class
        );

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41216_playlist.json");
        // The intent carries only the file name, so the list to write is set as the manager's
        // current playlist first.
        Audio41216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, carrying over the current track when both lists come from the same source
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list from another source makes the method return without handing over. With no
        // service list, the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // When the service's current index is missing or no longer points at its
                    // playing item, the playing item is searched for in the new list, first as an
                    // item and then by URI. A match becomes the new list's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when playing is true and the service is playing this list;
        // in every other case the play button shows.
        boolean fromSender = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (fromSender) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (fromSender) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // SEQUENTIAL resets the plain shuffle icon in the secondary color. SHUFFLE
                    // keeps the current drawable and only switches it to the accent color.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                // OFF shows the plain repeat icon in the secondary color, ALL_TRACKS the same icon
                // in the accent, and ONE_TRACK the single-track icon in the accent.
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused, so repeated messages replace its text
            // instead of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(Audio41216.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String str) {
        // The view is looked up lazily and cached; the cache lasts until a lookup finds it.
        TextView timeView = totalTimeView;
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_total);
            totalTimeView = timeView;
        }
        if (timeView != null) {
            timeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        TextView timeView = currentTimeView;
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
            currentTimeView = timeView;
        }
        if (timeView != null) {
            timeView.setText(str);
        }
    }

    private void setTrackTitle(String title) {
        // The status is stored before the view lookup, so saved state and no-track comparisons
        // follow it even when the view is missing.
        statusText = title;
        TextView trackTitle = trackTitleView;
        if (trackTitle == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlink() {
        // Stops the blinking and makes the time visible again. It acts only when the time view is
        // already cached.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

	/**
	 * Intent extra naming the track to play on arrival, with -1 meaning none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final int DEFAULT_AUTOPLAY_TRACK = -1;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids. The group picks the action in onContextItemSelected, while the item
	 * id carries the row position.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_LOCAL = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_GOTO_START = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	/**
	 * Managed dialog ids. The three set-sound ids also serve as permission request codes and
	 * pendingKind values.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_SET_ALARM_SOUND = 3;
	private static final int DIALOG_SET_RINGTONE = 1;
	private static final int DIALOG_SET_NOTIFICATION_SOUND = 2;

    /**
     * Row label index used when share text would otherwise be empty; starts at -1.
     */
    int currentIndex = -1;


    /**
     * Dialog id and row awaiting a permission result, both -1 when nothing is pending; they are
     * always set and cleared together.
     */
    private int pendingKind = -1;
    private int pendingIndex = -1;
    private int autoPlayTrack = -1;
    /**
     * The list shown in the adapter. After onServiceConnected it can be the same object as the
     * service's list, so index changes on one appear in the other.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;


    private Toast toast = null;

    private int accentColor = 0xDFFFFFFF;
    /**
     * Initialized from accentColor because it is declared after it; applyToolbarColors replaces
     * both.
     */
    private int secondaryColor = accentColor;

    /**
     * Overwritten from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Whether the options menu keeps the refresh item; true only for manager-backed lists.
     */
    private boolean needRefreshAction;

    /**
     * serviceBound is true between connection and unbinding; bindRequested also covers a bind
     * still in progress.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread, so runnables posted from background
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference yields the running service; the UI is redrawn at once, and a
            // paused service on this list restarts the blink.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }




            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list from the same source replaces the local one as the
                // shared object, and the adapter shows it. Otherwise the local list is handed to
                // the service. Auto-play is switched off in both cases.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {

                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending track starts only when the service is stopped or paused on another
                // list, then the request clears. The autoPlayFirst path plays track 0 without that
                // check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed from the stored modes once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is switched first, and this screen's own cache file is then merged
            // into it.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            audioCache.switchFile("audio_cache.dat");
            audioCache.loadAndMerge("Audio41216_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener reference is dropped with the connection.
            cacheListener = null;
        }
    };
    private boolean cacheBound;
    private CacheListener cacheListener;

    /**
     * Polls the service position every 1000 ms while it plays. The loop ends when playback stops
     * or onStop nulls seekBar. A position of -1 is passed to the bar as-is, and ProgressBar clamps
     * it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio41216.this.seekBar;
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Nulled in onStop and found again by updatePlaybackUi or the Stopped broadcast.
     */
    private SeekBar seekBar;


    private TextView currentTimeView;


    private TextView totalTimeView;



    private TextView trackTitleView;
    /**
     * Each tick flips blinkOn and alternates the current time between visible and invisible.
     * startBlink stops the timer and leaves the time visible.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });
}
