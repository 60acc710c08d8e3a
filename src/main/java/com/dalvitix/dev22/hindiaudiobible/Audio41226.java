/*
 * Runs the audio playlist screen. It lists tracks in a RecyclerView, mirrors the bound
 * AudioService's playback state in the music controls, and turns list taps, menu picks and button
 * clicks into intents for that service. A plain playlist is built directly from four string-array
 * resources. An expandable one is requested from Audio41226_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver adopts into the shared playlist field. Service
 * bindings and receivers are set up in onStart and torn down in onStop, so most service calls
 * assume that window. Shuffle and repeat modes are kept in shared preferences and pushed into both
 * the activity's and the service's playlist, while the track-info dialogs, the ringtone permission
 * chain and CacheUpdateTask all work from the same fields.
 */
package com.dalvitix.dev22.hindiaudiobible;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

import com.dalvitix.dev22.hindiaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for every music-control button and as the adapter's
 * item-click and context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all
 * receive calls routed through this instance.
 */
public class Audio41226 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Created lazily by showToast and then reused, so each new status message replaces the text of
     * the one Toast instead of creating another.
     */
    private Toast statusToast = null;
    /**
     * Set only when applyToolbarColors receives a theme color other than the -1 sentinel. It then
     * becomes the music-controls background.
     */
    private int musicControlsColor;
    /**
     * Both indicator colors start as the same mostly opaque white (alpha 0xDF). applyColors
     * replaces them, and updateShuffleIcon and updateRepeatIcon tint with activeColor for an
     * enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private static boolean firstRun = true;
    /**
     * Static, so one instance is shared by every Audio41226 activity object in the process.
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return Audio41226.helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41226_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, because onStart registers all three receivers on this
        // manager. Local broadcasts stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41226_activity_title);

        // The controls layout is inflated into the stub once. A null result hides the stub so that
        // no empty space is left in its place.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout. Later lookups such as
            // findViewById(R.id.music_controls) in applyToolbarColors therefore depend on that
            // layout's root id.
            viewStub.setInflatedId(View.NO_ID);
            View music_controls = viewStub.inflate();
            if (music_controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles their visibility
        // later. The other buttons only need the click listener, so they stay local.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout is expected to contain R.id.recycler. Several later methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the track-info dialog was showing or a fetch was under way at save
        // time. In that case the playlist load below uses the zero max age instead of 24 hours.
        boolean reloadingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            reloadingTrackInfo = showingTrackInfo;
            // Restores the URL whose info request was last treated as bad, so hasNewInfoUrl keeps
            // rejecting it after recreation.
            lastBadInfoUrl =
                    savedInstanceState.getString(LAST_BAD7_HTML);
            // A non-null pendingItem means a track-info fetch was in progress when the state was
            // saved.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                reloadingTrackInfo = true;
            }
            trackTitleText = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
            // Puts the saved status line back into the title view and statusText. This keeps the
            // later no_track comparisons consistent across rotation.
            if (statusText != null) setTrackTitle(statusText);
            // Carries a refresh-spinner request that arrived before the options menu existed.
            // onCreateOptionsMenu honours it once the refresh item can be found.
            startProgressWhenReady =
                    savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(TAG_PLAYLIST_EXPANDABLE);
        }

        // INTENT_AUTO_PLAY_TRACK names a track to start once both the playlist and the service are
        // ready. A value of -1 means there is no request; refreshPlaylistView or
        // onServiceConnected consumes it, whichever finds both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex =
                    intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }
        // Cleared on every creation. Only refreshPlaylistView and onServiceConnected act on it,
        // and both reset it after acting.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new load is started. The result
        // arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Audio41226_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio41226_track_types,
                            R.array.Audio41226_track_files);

            // An expandable playlist is produced asynchronously by the manager, so the refresh
            // menu item is enabled and a LOAD request with a max age is sent.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // MAX_PLAYLIST_AGE_ALWAYS_RELOAD is 0 and the normal limit is 86400000 ms, which
                // is 24 hours. Each is sent as the MAX_AGE_MILLISECS extra.
                if (showingTrackInfo || reloadingTrackInfo) {
                    maxAge = MAX_PLAYLIST_AGE_ALWAYS_RELOAD;
                } else {
                    maxAge = MAX_PLAYLIST_AGE_IN_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays. The
                // path and id match the ones expandPlaylist uses for its blank playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41226/playlist_351960_214224_41226";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio41226_track_files,
                        R.array.Audio41226_track_titles,
                        R.array.Audio41226_track_descriptions,
                        R.array.Audio41226_track_types);
                // The modes are read from shared preferences through getShuffleMode and
                // getRepeatMode, so a fresh build keeps the user's last choice.
                trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // Uses the same id, the class name, as the blank playlist seeded by
                // expandPlaylist.
                trackExpander.id = getClass().getName();
                // The playlist is complete at this point, so the list is filled at once. Any
                // auto-play waits in refreshPlaylistView until audioService is bound.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed. After
            // recreation, the bundle value restored above is kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio41226_track_types,
                                R.array.Audio41226_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while expansion runs. If the menu does not exist yet,
            // startRefreshing only records the request in startProgressWhenReady.
            if (Audio41226_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Make sure correct volume control is used
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into contentAdLayout. refreshAds reloads it in the same container.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The -1 argument makes applyColors derive the accent from the toolbar theme instead of
        // using a supplied color.
        applyColors(-1);
    }

    @Override
    protected final void applyToolbarColors(int themeColor, int themeAccentColor) {
        // A themeColor of -1 means no theme color was supplied, so the controls keep their current
        // background. The accent is still applied in every case.
        if (themeColor != -1) {
            musicControlsColor = themeColor;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyColors(themeAccentColor);
    }

    private void applyColors(int themeAccentColor) {
        // With the -1 sentinel, the accent comes from the foreground color of a context themed
        // with toolbar_theme. If that attribute resolves to 0, activeColor keeps its previous
        // value.
        if (themeAccentColor == -1) {
            int tabId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tabId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, tabId));
            }
        } else {
            activeColor = themeAccentColor;
        }
        // The inactive color starts equal to the active one. It differs only when a toolbar theme
        // exists to derive a dimmer shade from.
        inactiveColor = activeColor;
        int tabId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tabId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tabId), activeColor);
        }

        // Playback buttons and time texts get the active color. Shuffle and repeat start with the
        // inactive color until updateShuffleIcon and updateRepeatIcon recolor them for the current
        // modes.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Builds "Audio" lowercased plus "_event", which gives "audio_event".
     */
    private static String getEventTag() {
        String eventTag = "Audio";
        eventTag = eventTag.toLowerCase();
        eventTag += "_event";
        return eventTag;
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a player-type preference changed elsewhere is picked up when
        // the screen returns.
        playMode = PodcastPreferences.getPlayerType(this);

        // Try binding again unless the connection already exists or we are waiting
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so that another onStart before the
            // connection arrives does not bind a second time. onStop clears it together with
            // serviceBound.
            bindRequested = true;
            Intent service = new Intent(
                    "com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent as an extra on the bind intent. The same value appears on the
            // play intents built in onClick and in the cache menu case.
            service.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start until cacheConnection reports a connection and
        // sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields back to null, so each start/stop pair registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listens for the service's state, position, now-playing text, track and error
            // broadcasts, and handles them in AudioServiceReceiver below.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // PlaylistManagerReceiver handles the manager's loaded, not-loaded, saved, expanded and
        // error broadcasts, which answer the LOAD, SAVE and EXPAND requests sent by this class.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service may not be connected yet, in which case serviceIsActive is false and the
        // inactive controls are shown. onServiceConnected calls this again once audioService is
        // set.
        updateFromService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped activity, an expandable playlist is refreshed from the manager.
        // EXPANDED triggers a new expansion, and SAVED triggers a load with the same 24-hour
        // (86400000 ms) limit as MAX_PLAYLIST_AGE_IN_MILLISECS.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio41226_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the current track index and state into the activity's
        // own preferences every time the screen loses focus.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hands the playlist to the manager for saving unless it is already saving or expanding.
        if (playlistExpandable && !Audio41226_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the reconciliation task with interruption. onPostExecute also checks
        // isCancelled, so a late result does not touch the adapter.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            // Only the cache service reference is cleared here. audioService keeps its value until
            // onDestroy, while serviceBound and bindRequested are reset so the next onStart binds
            // again.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Dropping the cached views makes setTrackTitle and updateFromService look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner action view. Without a menu item it just clears
        // startProgressWhenReady.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending metadata task so its callback cannot post a dialog into a destroyed
        // activity. The blink timer is stopped so it stops toggling currentTimeView.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation. onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending. onCreate reads its presence as a sign that track
        // info must be reloaded.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadInfoUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored trackInfoScrollY is not written at all.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitleText);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(TAG_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(TAG_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(TAG_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's shared current playlist with an empty one, then asks the manager service
     * to rebuild it from the track resources. The result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent loadIntent =
                new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio41226_PlaylistManager.class);

        // The blank playlist carries the path, load policy, modes and class-name id that the
        // expanded one is built on. onCreate uses the same values for a non-expandable build.
        Playlist.PlaylistExpander blank = new Playlist.PlaylistExpander(this);
        blank.path = "Audio41226/playlist_351960_214224_41226";
        blank.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        blank.shuffleMode = getShuffleMode();
        blank.repeatMode = getRepeatMode();
        blank.id = getClass().getName();

        // setCurrentPlaylist fills a static slot on the manager class. The activity and the
        // manager share this slot, and the receiver reads it back with getCurrentPlaylist.
        Audio41226_PlaylistManager.setCurrentPlaylist(blank.build());

        // Resource ids rather than contents are passed, so the manager reads the same four arrays
        // itself.
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41226_track_files);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41226_track_titles);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41226_track_descriptions);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41226_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the load intent in the
        // cache menu case, so all of them refer to one stored playlist.
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41226_playlist.json");

        // Asks the manager to save the expanded result right away. PlaylistManagerReceiver then
        // receives a PLAYLIST_SAVED broadcast, which it ignores.
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        // Shows the spinner until the EXPANDED or ERROR_EXPANDING broadcast arrives and
        // stopRefreshing runs.
        startRefreshing();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, then settles any
     * pending auto-play once both a playlist and audioService exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once and then only given new playlists, so its listeners and row
        // layout stay the same across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio41226));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads PREF_LIST_INDEX from the activity's private preferences, where savePlaybackState
        // writes the first fully visible row. The default is 0, the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Without a playlist or a bound service, the auto-play request stays pending.
        // onServiceConnected handles it when the service arrives.
        if (playlist == null || audioService == null) return;

        // Example: with autoPlayTrackIndex 3 and a stopped service, playTrack(3) runs and the
        // index is reset to -1. If the service is paused on this same playlist, the request is
        // dropped without playing.
        if (autoPlayTrackIndex >= 0) {
            boolean samePlaylist =
                    playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||. Playback starts if the service is stopped, or if it is
            // paused on a different playlist.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else {
            // If no auto-play is pending the method returns here, so autoPlayPending is cleared
            // only after a request has been handled.
            if (autoPlayPending) {
                boolean samePlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else return;
        }
        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventTag();
        getString(R.string.Audio41226_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41226");
    }

    /**
     * Moves the playlist cursor to index, gives the service this playlist, and starts playback
     * through a play-action intent that carries the index. The cursor moves even when the adapter
     * has no item there or the service is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track == null || audioService == null) return;

        // The service receives this activity's playlist object with start position 0 and auto-play
        // off before the play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The action and class come from the running service, so the intent reaches the same
        // service instance through startService.
        final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Clearing the cached title view makes updateFromService replace the title with the new
        // now-playing text.
        trackTitleView = null;

        // When not yet bound, the play intent doubles as the bind intent. onServiceConnected then
        // refreshes the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateFromService();
        }
    }

    /**
     * Playback modes live in a shared preferences file named by STATE_NAME. The list index lives
     * in the activity's own preferences file from getPreferences, so the two stores are separate.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(STATE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and stores the
     * enum name under REPEAT_MODE. A null or empty toastMessage suppresses the toast, as the menu
     * handlers do.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this returns
                // the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both playlists and persists it. In SHUFFLE the local playlist is reshuffled
     * on every call.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // The service's playlist is reshuffled only when there is no local playlist or its
                // order differs from the local one. When the two already have the same order, the
                // service copy is left as it is.
                if (shuffleMode == ShuffleMode.SHUFFLE && (
                        playlist == null ||
                                !servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Enum.valueOf never returns null and throws IllegalArgumentException for an unknown stored
     * name. The fallbacks below are therefore reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeat = null;
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }
        // Fallback order: the local playlist's mode, then the service's, then OFF.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same pattern as getRepeatMode. The stored PLAYLIST_MODE name defaults to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffle = null;
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * player state name and current track index when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        // These two keys sit in the same activity preferences file as
                        // PREF_LIST_INDEX.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled is fixed at true in its field, so the share item is always shown as
        // an action with the share icon.
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started here, now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshing();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode: shuffle_mode_off for SEQUENTIAL
        // and shuffle_mode_on otherwise.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                // Maps ONE_TRACK to repeat_mode_single and ALL_TRACKS to repeat_mode_all. OFF and
                // any other value check repeat_mode_off.
                RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the no_current_track message and consumes the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll state first, because refreshPlaylistView restores PREF_LIST_INDEX
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventTag();
                getString(R.string.Audio41226_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41226");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items are consumed only when a playlist exists. Otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Prefers what the service is playing: the now-playing text, unless it is empty or
            // equals no_track, followed by the URI for remote items. Otherwise it uses the local
            // playlist's current item, and as a last resort a label for currentTrackIndex.
            case R.id.share: {
                String shareSubject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // A space separates the text from the URI only when text is already present. A
                    // remote item with no usable title shares just its URI.
                    if (item2 != null && item2.isRemote()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += item2.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareSubject =
                            buildShareText(playlist.getCurrentItem());
                }
                if (shareSubject.length() == 0) {
                    String title = LabelFormatter.getLabel(this, currentTrackIndex);
                    shareSubject =
                            getString(R.string.listening_to, title);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(share);
                handled = true;
                break;
            }
            // Sends the service's own stop action, and consumes the item even when no service is
            // bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and its playlist matches the one this screen shows.
     * Transport and seek controls act on the service only in that case.
     */
    private boolean serviceIsActive() {
        return (audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Add 'Track Info' menu item
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone setting is offered only on devices with telephony (see hasPhoneService).
            // Notification and alarm sounds depend only on their feature flags.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position chosen in onCreateItemContextMenu. NO_POSITION goes
        // straight to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Storing pendingItem before showDialog is required, because onPrepareDialog reads it
            // to start the fetch for this track.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_RINGTONE:
                // When WRITE_SETTINGS is already granted, the chain skips to the storage
                // permission. Otherwise the system settings screen is requested first, and
                // onActivityResult resumes with the same pending values.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ALARM:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SHARE: {
                if (this.shareEnabled) {
                    // The share intent is built only for a valid item. Missing items or playlists
                    // produce an error toast, and the menu item is still consumed.
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            String shareSubject = buildShareText(audioItem);
                            if (shareSubject.length() == 0) {
                                String title = LabelFormatter.getLabel(this, currentTrackIndex);
                                shareSubject =
                                        getString(R.string.listening_to, title);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareSubject);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_CACHE: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable, non-live tracks are queued for a download that should
                    // start playback when it finishes.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int uniqueId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        Intent playIntent =
                                new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41226_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        // The load intent is wrapped in a PendingIntent and carried by the play
                        // intent, so the play request can reload the stored playlist by its file
                        // name.
                        Intent loadIntent =
                                Audio41226_PlaylistManager.createLoadIntent(this, "Audio41226_playlist.json");
                        PendingIntent playlistLoadIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                        PendingIntent resultIntent =
                                PendingIntent.getService(this, uniqueId, playIntent, 0);
                        if (resultIntent != null) {
                            // A bound cache service takes the request directly. Otherwise an
                            // equivalent DOWNLOAD intent carries the URI, an AUTOPLAY flag and the
                            // same PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri,
                                        false, true, resultIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }

                            getEventTag();
                            getString(R.string.Audio41226_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio41226");
                        } else {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_AUTO_CACHE: {
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Downloads without playback. The fallback intent sets AUTOPLAY to false
                        // and sends no autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_UNCACHE: {
                // Cancelling a download needs the bound cache service and has no intent fallback,
                // so it does nothing while unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletion has a DELETE-action intent fallback when the cache service is
                        // not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            // The PLAY and PLAY_NOTIFICATION groups behave the same: both call playTrack and log a
            // Play event.
            case CONTEXT_MENU_GROUP_PLAY: {
                playTrack(position);

                getEventTag();
                getString(R.string.Audio41226_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41226");
                return true;
            }
            case CONTEXT_MENU_GROUP_PLAY_NOTIFICATION: {
                playTrack(position);

                getEventTag();
                getString(R.string.Audio41226_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41226");
                return true;
            }
            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only on the track the service is currently on, and only when
                // the service plays this playlist.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // For the current track, the service seeks to 0 and the cached progress is reset. For
            // any other track only the stored progress is reset, which needs the cache service.
            // The list is refreshed when anything changed.
            case CONTEXT_MENU_GROUP_PLAY_FROM_START: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Remembers the request type and position before any dialog, because the permission result
     * arrives later and only carries the request code. Every outcome resets both values to -1.
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingPermissionType = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the request is made only after the
            // user accepts the dialog. Declining or cancelling discards the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type (1, 2 or 3) is used as the request
                                        // code, so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(Audio41226.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // With storage already granted, the work runs at once. Example:
            // PERMISSION_REQUEST_ALARM (3) at position 4 calls startRingtoneService(4,
            // TYPE_ALARM).
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons, and it tells them apart by the button id it
     * receives.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only a non-empty grant array whose first entry is granted starts the service. A denial
        // or an interrupted request (empty array) just drops the pending request.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed on to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the user to the system page for this package's write-settings access. The answer comes
     * back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int requestType, int position) {
        pendingPermissionType = requestType;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the info
     * dialog, filled from the item and any stream metadata. The dialog is posted only if
     * mainHandler exists, which is always the case because the field is final and initialised.
     */
    void showTrackInfo(final AudioItem finalItem,
                               final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {

            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or the shared empty metadata means there is no stream data. The title
                    // is then just the track title, and the stream section stays empty and hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackTitleText = finalItem.title;
                        trackShoutcast = "";
                    } else {
                        String lineSeparator =
                                System.getProperty("line.separator");
                        // Example: a track titled "Psalm 23" with song title "Live" becomes "Psalm
                        // 23", a blank line, then "Live".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitleText = finalItem.title +
                                    lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackTitleText = finalItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The five
                        // status lines are joined with the platform line separator.
                        String isLive = metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackShoutcast = isLive + lineSeparator +
                                listeners + lineSeparator +
                                peak + lineSeparator +
                                max + lineSeparator +
                                bitrate;
                    }
                    // Artist, album and year are always blank in this dialog, so onPrepareDialog
                    // hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends only on whether the URI differs from
                    // lastBadInfoUrl. The dialog is shown in both cases.
                    if (hasNewInfoUrl(finalItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URL is never new. With lastBadInfoUrl still null, any non-null URL counts as new.
     */
    private boolean hasNewInfoUrl(String url) {
        return (url != null && !url.equals(lastBadInfoUrl));
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is stored in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // saved and re-shown after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while a metadata task runs. Cancelling it stops
                // the task and clears pendingItem only when a task exists.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each showDialog call re-fills the info dialog from the track* fields, so the same dialog
        // object can show different tracks.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // An empty or null title falls back to the track_has_no_title text.
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackTitleText != null && trackTitleText.length() > 0) {
                    titleView.setText(trackTitleText);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional field (artist, album, year, stream status, description) shows its
            // heading, divider and text only when the text is non-empty, and hides all three
            // otherwise.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The scroll offset is applied through post so that it runs after the dialog
                    // is laid out. It is restored only when a description is shown.
                    final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Fetching starts here rather than where the context menu is handled, because
            // showDialog for the progress dialog calls onPrepareDialog each time.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With nothing to fetch, the progress dialog is removed with a toast in a later
                // main-thread message, after the current show completes.
                if (mainHandler != null) {
                    mainHandler.post(new Audio41226InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Live streams whose URL equals lastBadInfoUrl get the empty metadata at once. Other
            // live URLs are queried with MetadataFetchTask.
            if (item.type.isLiveStream()) {
                if (!hasNewInfoUrl(item.uri)) {
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Query the stream server for its metadata
                pendingItem = item;
                Audio41226MetadataTaskCallback listener = new Audio41226MetadataTaskCallback(this, item);
                MetadataFetchTask task = new MetadataFetchTask(listener);
                metadataTask = task;
                task.execute(item.uri);
                return;
            }

            pendingItem = item;
            Audio41226MetadataListener listener = new Audio41226MetadataListener(this, item);
            // Bundled assets are read through an asset file descriptor. Any other item is fetched
            // by URI with RemoteFetchTask.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                metadataTask = task;
                try {
                    String assetName = item.uri;
                    // A non-empty playlist folder is prefixed. Example: folder "audio" and uri
                    // "track1.mp3" open "audio/track1.mp3".
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        assetName = folder + "/" + assetName;
                    }
                    task.execute(getAssets().openFd(assetName));
                } catch (IOException e) {
                    // If the asset cannot be opened, the fetch state is cleared and an error
                    // runnable is posted, so the progress dialog does not stay open.
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    if (mainHandler != null) {
                        mainHandler.post(new Audio41226AssetErrorRunnable(this, item));
                    }
                }
            } else {
                RemoteFetchTask task = new RemoteFetchTask(listener);
                metadataTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // After returning from the settings screen, the chain moves on to the storage permission
        // only if access was granted and a request is still pending. Otherwise the request is
        // dropped.
        case REQUEST_CODE_WRITE_SETTINGS:
            if(canWriteSettings()){
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager also counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null &&
                telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private void startRingtoneService(int position, int type) {
        // Needs mounted external storage and a valid playlist index. Each failure shows a toast
        // naming the sound type or the missing playlist or item.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }
                if (selectedItem != null) {
                    // Live streams cannot become ringtone, notification or alarm sounds, and the
                    // toast names the requested type.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Reached for any type on a phone, and for notification and alarm types on
                        // devices without telephony. The service receives the item, the playlist
                        // folder and the RingtoneManager type.
                        Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundType;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            soundType = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundType = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundType = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, appends the URI
     * for remote items, and wraps the result in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareTitle = "";
        if (audioItem != null) {
            shareTitle = audioItem.title;
            if (shareTitle != null && shareTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = year != null && year.length() > 0;
                // Example: album "Vol 2", artist "Reader" and no year turn title "John 3" into
                // "John 3 (Vol 2, Reader)". Without album, the artist leads, as in "(Reader)".
                if (hasAlbum || hasArtist || hasDate) {
                    String detail = " (";
                    if (hasAlbum) {
                        detail += album;
                        if (hasArtist) {
                            detail += ", " + artist;
                        }
                        if (hasDate) {
                            detail += ", " + year;
                        }
                    } else if (hasArtist) {
                        detail += artist;
                        if (hasDate) {
                            detail += ", " + year;
                        }
                    } else if (hasDate) {
                        detail += year;
                    }
                    detail += ")";
                    shareTitle += detail;
                }
                if (audioItem.isRemote()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += audioItem.uri;
                }
            } else {
                // Without a title the URI is used alone. A null item or empty URI leaves an empty
                // string, which is still wrapped below.
                shareTitle = "";
                String audioPath = audioItem.uri;
                if (audioPath != null && audioPath.length() > 0) {
                    shareTitle = audioItem.uri;
                }
            }
        }
        // Every return value is formatted through listening_to, even one built from an empty
        // title.
        shareTitle = getString(R.string.listening_to, shareTitle);
        return shareTitle;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the service this playlist with the current index, or index 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    int position = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventTag();
                    getString(R.string.Audio41226_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41226");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With an active service, previous and next are handled by the service. Otherwise
                // only the local cursor moves, and the list is redrawn to show it.
                if (serviceIsActive()) {
                    Intent previousIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (serviceIsActive()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // showing a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows a progress action view in the refresh item. With no item yet, the request is stored in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared in both cases, so a request recorded earlier does not start a spinner
     * later.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons from the service, or resets them all
     * when the service is not playing this playlist.
     */
    private void updateFromService() {
        seekBar =
                findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceIsActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists, or the status still reads no_track. A custom status such as
                    // an error message is therefore kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows as 0 and "0:00". The same rule is
                    // applied to the duration for the total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    // While playing, progressUpdater takes over and refreshes the position once
                    // per second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener acts only on user drags. It seeks the service when active and
                // always updates the time text to match the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (serviceIsActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Inactive state: controls disabled, times zeroed, title set to no_track, blinking
                // stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the stored playlist file, passing the maximum acceptable age in
     * milliseconds. The answer is a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent =
                new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.action.LOAD", null, this,
                        Audio41226_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41226_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request, because the
     * request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.action.SAVE", null, this,
                        Audio41226_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41226_playlist.json");
        Audio41226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button is shown only when the service is playing this playlist. In every other
     * case the play button is shown.
     */
    private void updatePlayButtons(boolean running) {
        running = running && serviceIsActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (running) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (running) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other value
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS keeps the normal repeat drawable
     * with the active tint, and OFF uses the inactive tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final setColorFilter call with activeColor and SRC_IN is the tint that
                    // remains on the view.
                    int color = ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the one shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached, and the call does nothing if the layout has no
     * time_total view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing. It is saved with the instance state and
     * compared against no_track in several places.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlink() {
        // The blink stops only when the timer and the current-time view both exist. The view is
        // made visible as it stops.
        if (this.blinkTimer != null && currentTimeView != null) {
            this.blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks whether the cached file for the given path exists on disk
    private boolean cachedFileExists(String filePath) {
        // False when the cache service is unbound or the path is null or empty. Otherwise it
        // checks the file that the cache service maps the path to.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist already matches the activity's, only the player state is
        // copied. If it matches neither the old nor the new playlist, the method returns and the
        // service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item there is still the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI. Example: a miss on the item and a hit on its URI at
                    // 5 gives index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state means a saved playlist records whether it was
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Key in the activity's own preferences for the first fully visible row.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Name of the shared preferences file for shuffle and repeat modes, shared by any code that
     * opens the same name.
     */
    private static final String STATE_NAME = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys for values saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TAG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TAG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TAG_STATUS_TEXT = "StatusText";

    /**
     * 86400000 ms is 24 hours. The value 0 below is sent when a reload is wanted regardless of
     * age.
     */
    private static final long MAX_PLAYLIST_AGE_IN_MILLISECS =
            86400000;
    private static final long MAX_PLAYLIST_AGE_ALWAYS_RELOAD = 0;

    /**
     * Connects to the player service, refreshes the controls, starts blinking if paused,
     * reconciles playlists, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                         IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder carries a reference to the service. The cast assumes the player service
            // returns a ServiceBinder.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateFromService();

            // When the service is paused on this playlist, the current time blinks.
            if (audioService != null &&
                    serviceIsActive() &&
                    audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }

            // An empty or missing service playlist takes the local one. A matching one replaces
            // the local field, so the activity, the adapter and the service all share one object.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Same rule as in refreshPlaylistView: an auto-play index is played only if the
                // service is stopped, or paused on a different playlist. It is cleared either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from stored preferences, so they are correct even if the playlist was
            // adopted from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so audioService still refers to the old service until a
            // reconnect or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file and then merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio41226_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears trackInfoHolder when the cache service disconnects.
            trackInfoHolder = null;
        }
    };

    /**
     * Views cached by setters and updateFromService. onStop sets seekBar and trackTitleView back
     * to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. bindRequested
     * covers the wait before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by the context menu builder and handlers. Ringtone, notification and
     * alarm items are off, and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Values 1 to 3 are used both as permission request codes and as the pending type passed to
     * requestStoragePermission.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group to pick the action, and
     * the item id holds the row position.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_AUTO_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_UNCACHE = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOTIFICATION = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_START = 18;
    /**
     * Toggled by each blink tick: visible on one tick, invisible on the next.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Each tick flips currentTimeView's visibility. It is started when playback pauses and stopped
     * through stopBlink or onDestroy.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once per second while playing. It stops rescheduling itself as
     * soon as isPlaying is false, and a position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheTask;
    private CacheListener trackInfoHolder;
    private View trackInfoView;
    private boolean startProgressWhenReady;

    private boolean retainedInstance;
    /**
     * The item whose info is being fetched. It is also saved as a Parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    private boolean needRefreshAction;
    /**
     * The running info task. It is cancelled from onDestroy and from the progress dialog's cancel
     * listener, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * volatile makes a value written on another thread visible on the main thread. hasNewInfoUrl
     * reads it on the main thread.
     */
    volatile String lastBadInfoUrl;

    int trackInfoScrollY;
    String trackTitleText;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is open. It is saved across recreation and makes onCreate
     * pick the zero-age reload.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Hold a permission request across dialogs and system screens. The value -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * -1 means no requested auto-play. Otherwise it is the track index from the launch intent.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Used only to build the fallback share label when no better title is available.
     */
    int currentTrackIndex = -1;
    private int displayRotation = -1;
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Adopts playlists published in the manager's static slot, applies the stored modes, syncs
     * them into the service, and controls the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceReady = true;
                // && binds tighter than ||, so the service is not ready when it is missing, or
                // when it has a playlist that does not match the current one. This is checked
                // before the playlist field is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) serviceReady = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's shared slot rather than from the
                // broadcast.
                Playlist reloaded = Audio41226_PlaylistManager.getCurrentPlaylist();
                if (reloaded != null) {
                    playlist = reloaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the new playlist to the service. The
                    // serviceReady step below repeats that only when the service was following the
                    // previous playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist back with the stored modes
                    // applied.
                    savePlaylist();

                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateFromService();

                    if (audioService != null && serviceIsActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no stored playlist could be loaded, the tracks are expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceReady = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) serviceReady = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio41226_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager's slot held no playlist.
                stopRefreshing();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. valueOf throws for unknown names,
                // and only ERROR_EXPANDING stops the spinner.
                String statusString =
                        intent.
                                getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the player service's broadcasts to the controls, but only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, including errors.
            if (!serviceIsActive()) return;

            boolean isStateChanged =
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action);

            if (isStateChanged) {
                // The STATE extra must be a PlaybackState name. A null or unknown value makes
                // valueOf throw.
                String stateName =
                        intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track is preparing, the title switches to the new now-playing text
                    // and the pause button shows right away.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the controls from the service, which also restarts
                    // progress polling, and stops any blink left from a pause.
                    case Playing:
                        updateFromService();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        updatePlayButtons(false);
                        blinkTimer.start();
                        break;
                    case Stopped:

                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A real track title is cleared to empty on stop, while the no_track text
                        // is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, which defaults to 0 when
                // missing.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the service is stopped and a real title is
                // showing, the title is cleared to empty instead.
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title. An error without a message changes
                // nothing.
                String errorMessage =
                        intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk and with
     * the service's current playback, then redraws the list if anything changed.
     */
    final class CacheUpdateTask extends
            AsyncTask<Object, Integer, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services through it.
         */
        Audio41226 activity;

        @Override
        protected final Boolean doInBackground(Object[] batches) {
            boolean queueChanged = false;

            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return queueChanged;
            }

            // keepDownloads decides whether cached files may stay marked as cached. autoDownload
            // lets QUEUED items start downloading here.
            boolean keepDownloads = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean sameAudioQueue = activity.playlist.matches(activity.audioService.getPlaylist());

                // When the service plays a different playlist, the empty item stands in as
                // current, so no row matches isPlaying.
                AudioItem currentItem = sameAudioQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String audioPath = item.uri;

                    boolean isPlaying = item.isSameAs(currentItem);

                    // Only tracks the cache service reports as ready are reconciled. Others keep
                    // their state, apart from the current-track status below.
                    if (activity.cacheService.isReady(audioPath)) {

                        CacheItem cacheItem =
                                activity.cacheService.getItem(audioPath);
                        // A cached flag is dropped when downloads are not kept or the file is
                        // gone. A DOWNLOADED item is flagged as cached if its file exists and
                        // downloads are kept, and otherwise reset to NONE.
                        if (cacheItem.cached) {
                            if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                activity.cacheService.setFlag(audioPath, false);
                                queueChanged = true;
                            }
                        } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                            if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setFlag(audioPath, true);
                            } else {
                                activity.cacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                            }
                            queueChanged = true;
                        }

                        // QUEUED items start downloading when auto-download is on. PLAYING or
                        // STREAMING marks on rows that are not the current track become STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            if (!sameAudioQueue || !isPlaying) {
                                activity.cacheService.setStatus(audioPath, CacheItem.CacheState.STOPPED);
                                queueChanged = true;
                            }
                        }
                    }
                    // The current track is marked STREAMING or PLAYING while the service plays,
                    // and PAUSED while paused. In any other service state it is left as it is.
                    if (sameAudioQueue && isPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(audioPath, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(audioPath, CacheItem.CacheState.PLAYING);
                            }
                        } else if (!activity.audioService.isPaused()) {
                            continue;
                        } else {
                            activity.cacheService.setStatus(audioPath, CacheItem.CacheState.PAUSED);
                        }
                        queueChanged = true;
                    }
                }
            } else {
                // Without a bound player service, only the cached flags are reconciled, with the
                // same keep-or-reset rules as above.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String audioPath = item.uri;

                    if (activity.cacheService.isReady(audioPath)) {
                        CacheItem cacheItem =
                                activity.cacheService.getItem(audioPath);
                        if (cacheItem.cached) {
                            if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) continue;
                            activity.cacheService.setFlag(audioPath, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setFlag(audioPath, true);
                            } else {
                                activity.cacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                            }
                        }
                        queueChanged = true;
                    }
                }
            }
            // True when any item's flag or state was written. onPostExecute then redraws the list.
            return queueChanged;
        }

        @Override
        protected final void onPostExecute(Boolean queueChanged) {
            // Skips the redraw after cancellation, or when the activity has no RecyclerView.
            if (!isCancelled() && queueChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
}
