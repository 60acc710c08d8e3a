/*
 * Shows a playlist built from this screen's track arrays in a RecyclerView. Playback runs through
 * a bound AudioService, downloads and cache state through a bound AudioCacheService, and loading,
 * expanding and saving of the playlist file through Audio41219_PlaylistManager. Requests go out as
 * service intents or direct calls, and results come back as local broadcasts to three receivers
 * that onStart registers and onStop removes. currentPlaylist is the shared state that the adapter,
 * services and menus all read; it is replaced when the manager or the service holds a matching
 * playlist. Shuffle and repeat modes persist in shared preferences, and track info lookups and
 * sound-setting requests run through dialogs and permission callbacks.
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

public class Audio41219 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41219_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Must be set before onStart, which registers all three receivers on it and relies on onStop
     * to unregister them from the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * File name handed to the playlist manager for load, save and expand, and to createLoadIntent
     * on the download-and-play path; all of them must use the same name for a saved playlist to be
     * found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio41219_playlist.json";
    /**
     * Name of the shared preferences file that getPrefs opens, where the shuffle and repeat modes
     * are stored; it is separate from getPreferences, which keeps the list scroll state.
     */
    private static final String AUDIO_ACTIVITY = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance when the instance is recreated for a
     * configuration change, and back to false on each onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether
     * onRestart reloads and onStop saves the playlist file, and it survives recreation under
     * PLAYLIST_IS_EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateAdapter or service connection starts track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
     * side only loses that value after rotation.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Wires the controls, restores saved state, then decides how the playlist is obtained: a load
     * or expand request to the manager when the track arrays are expandable, a direct build from
     * the arrays otherwise, or waiting for a manager job already running. Saved state is read
     * before that decision because a pending info dialog lowers the accepted age of the saved
     * playlist file.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio41219_activity_title);

        // The controls bar is inflated from a ViewStub; afterwards its buttons, labels and seek
        // bar are found through the activity's findViewById like any other view.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            // applyToolbarColors() relies on that when it looks up R.id.music_controls.
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields that setPlayButtonsVisible also fills on
        // demand; looking them up only when null keeps one view instance for both uses.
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // recycler is used without a null check, so audio_main must contain it; updateAdapter,
        // playTrack and the click handlers read recyclerView later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, which suits the
        // frequent notifyDataSetChanged calls in this class.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the previous instance was showing the info dialog or had a lookup in flight;
        // it makes the load request below accept no saved file age at all.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A non-null item means the progress dialog was up; the framework's managed-dialog
            // restore reopens it, and onPrepareDialog then restarts the lookup for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Default 0 starts the description at the top when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the restored status in the title view at once, before any service update
            // arrives.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; whichever of updateAdapter and onServiceConnected
            // first has both a playlist and a service consumes a value of 0 or more and resets it
            // to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so for a new instance only an index from AutoPlayTrack can
        // start auto-play.
        autoPlayPending = false;

        // If the manager is already loading or expanding, its result will arrive through
        // PlaylistManagerReceiver, so no new request is made here.
        if (!Audio41219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41219_track_types, R.array.Audio41219_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum file age sent to the manager is 0 when an info dialog or lookup is
                // being restored, and otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                final long maxAgeMillis = trackInfoPending || this.showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks need no manager: the playlist is built here from the four
                // parallel resource arrays, with the stored shuffle and repeat modes, and with the
                // class name as id, the same id expandPlaylist gives.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio41219/playlist_351960_214224_41219";
                final Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio41219_track_files,
                        R.array.Audio41219_track_titles, R.array.Audio41219_track_descriptions,
                        R.array.Audio41219_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                currentPlaylist = tracks.build();
                // updateAdapter installs or refreshes the adapter and may start auto-play if the
                // service is already bound.
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Both fields receive the same result; this is done only on a fresh start, since a
                // restored bundle already carried both values.
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio41219_track_types, R.array.Audio41219_track_files);
            }
            // Shows the progress action view, or records that it should appear once the menu
            // exists (see showRefresh).
            if (Audio41219_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no explicit control colour, so applyThemeColors takes the toolbar theme's
        // foreground colour.
        applyThemeColors(-1);
    }

    // -1 takes the control colour from the toolbar theme.
    private void applyThemeColors(final int colorControlNormal) {
        // primaryColor comes from the toolbar theme when the input is -1, or is the given colour
        // otherwise; a theme id of 0 leaves the previous primaryColor, initially the field
        // default.
        if (colorControlNormal == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = colorControlNormal;
        }

        // secondaryColor starts equal to primaryColor and becomes the theme's inactive shade of it
        // when the toolbar theme resolves; the mode indicators use it in their off state.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels get the primary colour, and
        // the two mode indicators get the secondary one; missing views are skipped.
        // updateShuffleIcon and updateRepeatIcon later retint the indicators according to the
        // current mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A colorPrimary of -1 leaves the controls background untouched and a colorControlNormal of -1
     * makes applyThemeColors fall back to the theme; controlsColor keeps the last background
     * applied.
     */
    @Override
    protected final void applyToolbarColors(final int colorPrimary, final int colorControlNormal) {
        if (colorPrimary != -1) {
            controlsColor = colorPrimary;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(colorControlNormal);
    }

    /**
     * Binds to both services, registers the three local receivers and refreshes the controls. Each
     * step is guarded so a repeated onStart does not bind or register twice, and onStop undoes
     * every step and resets the guards.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Overwrites the field default with the stored player type on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false; without it, a second onStart or playTrack in that gap would
        // issue another bind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is the same value that the play button and download-and-play send.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheService becomes usable only in cacheConnection.onServiceConnected; until then the
        // context menu handlers fall back to starting the cache service with intents.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop unregisters them and sets them to null, so
        // each registration is paired with one unregister.
        if (serviceReceiver == null) {
            // All five playback actions go to AudioServiceReceiver, which ignores them unless the
            // service holds this screen's playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports both a successful set and an error to this receiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver decides the follow-up for each.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs with whatever audioService holds now; bindService connects asynchronously, so
        // onServiceConnected repeats this once the connection arrives.
        updateServiceState();
    }

    /**
     * Coming back from a stop, an expandable playlist is refreshed according to the manager's
     * recorded status: EXPANDED runs the expansion again, SAVED reloads the saved file if it is at
     * most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saving the scroll position here rather than in onStop stores it whenever the activity loses
     * the foreground, even when it stays partly visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in this order: save the playlist, cancel the cache sync, unbind both services,
     * unregister the receivers, drop cached views. The save is skipped while the manager is
     * already saving or expanding, so a second save is not started on top of a running one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio41219_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use; updateServiceState treats a null
        // trackTitleView as the cue to overwrite the status text with the now-playing text.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressOnReady, so a menu created later does not show a spinner for a
        // request from before the stop.
        hideRefresh();
    }

    /**
     * Cancels a running info lookup so its callback has nothing to post, stops the blink timer and
     * drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every track info field, the pending lookup and the refresh and expandable flags, so
     * onCreate can rebuild dialogs and menu state after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is captured only while the info dialog is open; otherwise no
        // TRACK_INFO_SCROLL_Y is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. The playlist built here has no tracks added; it carries path, load policy, modes
     * and id, and is handed over through the manager's static setCurrentPlaylist before
     * startService. The result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41219_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio41219/playlist_351960_214224_41219";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio41219_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41219_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41219_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41219_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41219_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so a later LOAD
        // can reuse it instead of expanding again.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        showRefresh();
    }

    /**
     * Keys in the activity's own getPreferences file; LIST_INDEX is read back by updateAdapter to
     * restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * True while the track info dialog is open; cleared by its OK and cancel handlers and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The playlist this screen shows. After onServiceConnected adopts a matching service playlist,
     * it is the same object the service holds, so changing its index or modes then also affects
     * playback.
     */
    private Playlist currentPlaylist;
    private int controlsColor;
    /**
     * Last text passed to setStatusText; kept so it survives recreation and so the state handlers
     * can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when showRefresh runs before the menu's refresh item exists; onCreateOptionsMenu then
     * shows the spinner.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it true only for
     * expandable playlists.
     */
    private boolean needRefresh;
    private int autoPlayTrack = -1;
    /**
     * Passed to LabelFormatter.getLabel when a share text would otherwise be empty.
     */
    int selectedTrack = -1;
    /**
     * Sound type (a CONTEXT_MENU_SET_* value) and row index of a sound request waiting for a
     * permission; both return to -1 when the request finishes or is declined.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Context menu group ids: the group picks the action and the item id carries the row index.
     * The three SET_* values also serve as permission request codes, so they must stay distinct
     * from each other and from CODE_WRITE_SETTINGS_PERMISSION.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_SKIP_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    /**
     * The running info lookup; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the live stream whose last metadata lookup failed, compared by isNewHtml; volatile,
     * so writes made off the main thread are visible there.
     */
    volatile String lastBad7Html;
    /**
     * Replaced in applyThemeColors once a theme or explicit colour is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Item whose info lookup is pending; it must be set before showDialog(CODE_PROGRESS_DIALOG),
     * because onPrepareDialog reads it to choose what to fetch.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's description, saved on rotation and applied again after
     * layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * serviceBound is true only from onServiceConnected until onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries; the selection handlers check the same flags, so an
     * entry turned off here is refused even if its group id arrives.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * The menu's refresh item, or null when the menu has none or does not exist yet; showRefresh
     * and hideRefresh both accept null.
     */
    private MenuItem refreshItem;
    private CacheListener cacheListener;

    /**
     * Installs the adapter on the first call and swaps its playlist on later ones, restores the
     * saved scroll row, then starts any requested auto-play once both a playlist and the service
     * are present.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio41219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // LIST_INDEX holds the first fully visible row that saveListState stored, or 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play starts only if the service is stopped, or paused on a different playlist; a
        // playing service, or one paused on this playlist, is left alone. For example
        // AutoPlayTrack 3 with the service stopped plays row 3 and then resets autoPlayTrack, so
        // later calls do not play it again.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio41219_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41219");
    }

    /**
     * Makes selectedTrack current in the local playlist, hands that playlist to the service, sets
     * the service's startPosition to 0 and auto-play off, and sends the play action with the track
     * index. Nothing is sent if the adapter has no item at that index or audioService is null.
     */
    private void playTrack(final int selectedTrack) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(selectedTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(selectedTrack) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", selectedTrack);
            startService(serviceIntent);
            // Clearing trackTitleView makes the next updateServiceState overwrite the status text
            // with the new track's now-playing text.
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and the controls refresh in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode name under REPEAT_MODE and shows popup when it is non-empty; getRepeatMode reads
     * the stored name back.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String popup) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes to storage before returning, unlike apply.
                editor.commit();
            }
        }
        if (popup != null && popup.length() > 0) {
            showToast(popup);
        }
    }

    /**
     * The local playlist and the service playlist are shuffled separately. When both are the same
     * object, the first shuffle already reorders it, hasSameOrder then returns true and the
     * service list is not shuffled a second time. Turning shuffle off only changes the mode and
     * leaves the current order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String popup) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = currentPlaylist != null ? !serviceList.hasSameOrder(currentPlaylist) : true;
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (popup != null && popup.length() > 0) {
            showToast(popup);
        }
    }

    /**
     * Reads the stored name, with OFF as the default when nothing is stored. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant, so stored values must
     * come from name(). The fallbacks below are reached only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, with -1 (no row fully visible) mapped to 0,
     * together with the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar; refresh is kept only when needRefresh is set, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleMode = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(shuffleMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = null;
                repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle items leave handled false, so they also reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handle menu selections
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio41219_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41219");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                final Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            // Builds the share text from, in order: the service's now-playing text plus the uri of
            // a remote current item, then the local playlist's current item, then the label
            // fallback. The default no_track text is never shared as now-playing.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        String defaultNowPlaying = getString(R.string.no_track);
                        if (!nowPlayingText.equals(defaultNowPlaying)) {
                            listeningTo = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                } else if (currentPlaylist != null) {
                    int track = currentPlaylist.getCurrentIndex();
                    // A current index of -1 means no track was chosen, which leaves the label
                    // fallback below.
                    if (track != -1) {
                        AudioItem item2 = currentPlaylist.getCurrentItem();
                        listeningTo = getListeningTo(item2);
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, selectedTrack));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat changes need a playlist; without one, handled stays false and the item goes
            // to the base class.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Stop needs the service; the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when audioService and currentPlaylist exist and the service's playlist matches
     * this screen's; most playback actions and broadcasts are filtered through it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Adds entries for the long-pressed row, each with the action as group id and the row index as
     * item id, which onContextItemSelected reads back. An index outside the playlist adds nothing,
     * and a null item still gets the optional entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO,
                        index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem) {
                // The ringtone entry appears only on devices with a phone radio, as
                // isMobileNetwork reports it.
                if (isMobileNetwork()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE,
                            index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_MENU_SHARE_TRACK,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the row index taken from the item id; every group handled in
     * the switch returns true, and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // The lookup itself starts in onPrepareDialog, which reads pendingItem, so it must be
            // set before showDialog.
            case CONTEXT_MENU_TRACK_INFO: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(CODE_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            // Setting a sound takes two permission steps: writing system settings first
            // (requestWriteSettings, resumed in onActivityResult), then external storage inside
            // requestSystemSound.
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestSystemSound(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestSystemSound(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE_TRACK: {
                if (showShareItem) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = getListeningTo(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, selectedTrack));
                            }
                            Intent i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            startActivity(i);
                        } else {
                            final Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE: {
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestSystemSound(CONTEXT_MENU_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable track and plays it afterwards. The play intent
            // carries the track index, player type, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist; it is itself wrapped in a
            // PendingIntent handed to the cache service with the download request.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct from earlier
                        // ones; with flags 0, an equal request code and an equal intent would
                        // return the existing PendingIntent.
                        final int requestId = IdGenerator.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = item2.title;
                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio41219_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pi = PendingIntent
                                .getService(this, requestId, playIntent, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                // Service is alive.
                                cacheService.enqueueDownload(item2.uri, false, true, pi);
                            } else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                // attached.
                                final Intent intent =
                                        new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio41219_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio41219");
                        } else {
                            final Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            // A plain download without playback; the intent fallback sets AUTOPLAY to false.
            case CONTEXT_MENU_DOWNLOAD: {
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Service is alive.
                            cacheService.download(item2.uri);
                        } else {
                            final Intent intent =
                                    new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (currentPlaylist != null && cacheService != null) {
                    // Service is alive.
                    AudioItem item2 = currentPlaylist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Play and skip both start the chosen row through playTrack.
            case CONTEXT_MENU_PLAY_TRACK: {
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio41219_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41219");
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track; other rows are ignored.
            case CONTEXT_MENU_PAUSE_TRACK: {
                if (audioService != null && currentPlaylist != null) {
                    final boolean playingPlaylist = isPlayingPlaylist();
                    if (playingPlaylist && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_TRACK: {
                if (audioService != null && currentPlaylist != null) {
                    final boolean playingPlaylist = isPlayingPlaylist();
                    if (playingPlaylist && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SKIP_TRACK: {
                playTrack(index);

                getEventPrefix();
                getString(R.string.Audio41219_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41219");
                break;
            }
            // Resets the saved progress to 0. For the current track of the playing playlist it
            // also seeks the player to 0; for any other row only the cache's stored position
            // changes, which needs the cache service. The list is redrawn only when something
            // changed.
            case CONTEXT_MENU_RESET_POSITION: {
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (isPlayingPlaylist() && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case CONTEXT_MENU_DELETE_FILE: {
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            final Intent intent =
                                    new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then checks the storage permission. If granted, the sound is
     * set at once and the pending fields are cleared. Otherwise a rationale is shown first when
     * the system suggests one, or permission is asked directly; onRequestPermissionsResult
     * finishes the request using the sound type as request code and pendingTrack as the row.
     */
    private void requestSystemSound(final int requestCode, final int selectedTrack) {
        pendingType = requestCode;
        pendingTrack = selectedTrack;
        final int permission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the requestCode passed in, so the
                                        // result arrives under the same sound type.
                                        ActivityCompat.requestPermissions(Audio41219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE: {
                    setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                    setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_SET_ALARM_SOUND: {
                    setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener handles both OK and Cancel and tells them apart by the which argument; back
        // or outside touches go to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the sound type, so it selects the RingtoneManager type, and pendingTrack
     * supplies the row. An empty grantResults, as with an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes passed to the base class.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the user to allow writing system settings; the answer returns through onActivityResult
     * with CODE_WRITE_SETTINGS_PERMISSION, which retries requestSystemSound with the stored
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int selectedTrack) {
        pendingType = requestCode;
        pendingTrack = selectedTrack;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Below API 23 this permission is granted at install time, so true is returned; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * @param item   The track whose info is shown.
     * @param result The stream metadata that was looked up, or null if there is none.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Clearing the task and pending item first stops the progress dialog's cancel handler from
        // acting on a finished lookup. The UI work is posted to handler, which belongs to the
        // thread that created the activity, so this method may be called from any thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio41219.this.removeDialog(CODE_PROGRESS_DIALOG);
                    setTrackInfo(item, result);
                    // A fresh result starts the description at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CODE_TRACK_INFO_DIALOG);
                    // isNewHtml() is false for a stream whose lookup just failed, because
                    // the callback recorded its uri first, so such cases log as invalid.
                    boolean valid7Html = isNewHtml(item.uri);
                    if (valid7Html) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the one recorded as failing; a null uri never counts as
     * new.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Managed dialogs: each is created once per id, and onPrepareDialog fills it before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case CODE_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read views from
                // it.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case CODE_PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back stops the lookup and removes the dialog so the next
                // showDialog creates a fresh one; removeDialog runs only if a task was still set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(CODE_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream statistics, description) shows its heading,
        // separator and text only when its text is non-empty; an empty title shows
        // track_has_no_title instead.
        if (id == CODE_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View viewLabel = trackInfoView.findViewById(R.id.artist_heading);
                View viewSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewLabel = trackInfoView.findViewById(R.id.album_heading);
                viewSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewLabel = trackInfoView.findViewById(R.id.year_heading);
                viewSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                viewLabel = trackInfoView.findViewById(R.id.description_heading);
                viewSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.VISIBLE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so it runs after the new description has been laid
                        // out; called at once, the scroll range could still be zero.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewLabel != null) {
                        viewLabel.setVisibility(View.GONE);
                    }
                    if (viewSeparator != null) {
                        viewSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == CODE_PROGRESS_DIALOG) {
            // Starting the lookup here means a restored progress dialog also starts it again. Live
            // streams use MetadataFetchTask unless their uri last failed, assets read their file
            // descriptor, and anything else uses RemoteFetchTask; each task reports through a
            // callback holding this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed (its uri is in lastBad7Html) is
                    // not queried again. Its info dialog opens at once without stream data.
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        final MetadataFetchTask shoutcastTask =
                                new MetadataFetchTask(new Audio41219MetadataTaskCallback(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // StreamMetadata.empty() makes setTrackInfo use the item's own data only.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                final Audio41219MetadataListener callback = new Audio41219MetadataListener(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        // Assets live under the playlist folder when one is set. For example
                        // folder "tracks" and uri "one.mp3" open "tracks/one.mp3", while a null or
                        // empty folder opens the uri as it is.
                        String assetDir = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio41219AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                final RemoteFetchTask remoteTask = new RemoteFetchTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item (for example if the lookup was already cleared) closes the
            // progress dialog with a toast.
            if (handler != null) {
                handler.post(new Audio41219InfoErrorRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code for the write-settings screen; it must not equal any CONTEXT_MENU_SET_* code
     * used for permission requests.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Only the write-settings result is handled: if the permission is now granted and a request is
     * pending, it continues into the storage check, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        requestSystemSound(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reports a phone radio from the phone type; PHONE_TYPE_NONE, as on devices without telephony,
     * gives false, and a missing telephony service defaults to true.
     */
    private boolean isMobileNetwork() {
        boolean isMobile = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isMobile = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isMobile;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio; each failure shows a toast. Passing all checks starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int selectedTrack, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item =
                        currentPlaylist.isValidIndex(selectedTrack)
                                ? currentPlaylist.getItem(selectedTrack) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String typeString = getSoundName(type);
                        final String popup =
                                getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, popup, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // stopOnWifi stays true except for a ringtone on a device without a phone
                        // radio, which is refused; notification and alarm sounds pass on any
                        // device.
                        boolean stopOnWifi = true;
                        if (!isMobileNetwork()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                stopOnWifi = false;
                            }
                        }
                        if (!stopOnWifi) {
                            final Toast toast =
                                    Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    final Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String typeString = getSoundName(type);
            final String popup =
                    getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, popup, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundName(int type) {
        final String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
     * remote items, and wraps the result in the listening_to string. For example title "T", no
     * album, artist "B" and year "Y" give "T (B, Y)". Without a title the uri alone is used.
     */
    private String getListeningTo(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Handles the control bar buttons. Play sends the local current index, or 0 without a
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local selection and redraw the list.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    final Intent serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventPrefix();
                    getString(R.string.Audio41219_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41219");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                final boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                final boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String popup = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, popup);
                } else {
                    String popup = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, popup);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per press.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * If the menu's refresh item exists, the spinner is shown now; otherwise startProgressOnReady
     * asks onCreateOptionsMenu to show it later.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Removes the spinner and cancels any deferred request for it.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressOnReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist, it
     * enables the seek bar, shows duration, position and status, starts one-second polling while
     * playing and attaches a seek listener. Otherwise it disables and zeroes everything, shows
     * no_track and redraws the list.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    } else {
                        // With a title view already cached, only a missing or no_track status is
                        // replaced, so other text such as an error message stays.
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String formatted = TimeFormatter.format(duration);
                        setTotalTime(formatted);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms while the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only changes made by the user seek, and
                // only while the service still holds this playlist; the time label follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormatter.format(progress);
                            setCurrentTime(formatted);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // setPlayButtonsVisible checks isPlayingPlaylist again itself.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is not older than maxAgeMillis; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent;
        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.action.LOAD", null, this,
                Audio41219_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent, which names
     * only the file; the manager answers with PLAYLIST_SAVED or an error.
     */
    private void savePlaylist() {
        final Intent intent;
        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.action.SAVE", null, this,
                Audio41219_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio41219_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * audioService is cleared only in onDestroy, while cacheService is already cleared in onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect it keeps the service, refreshes the controls, then reconciles the playlists. A
     * non-empty service playlist that matches replaces currentPlaylist, so both then share one
     * object; an empty or missing one receives currentPlaylist instead. Finally any pending
     * auto-play runs and the mode icons are updated.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked before
            // use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateServiceState();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused playback of this playlist is shown by blinking the current time.
                blinkCurrentTime();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike updateAdapter(), a pending auto-play here starts even while the service
                // is playing another playlist, but not while it holds this one and is not stopped.
                // autoPlayTrack is reset to -1 so it fires only once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || !currentPlaylist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to audio_cache.dat and then loads and merges
     * Audio41219_cache.dat, in that order.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio41219_cache.dat");
        }

        // cacheListener is cleared here, while cacheService keeps its value until onStop.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * playlist; broadcasts about other playlists are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            final boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
                String intentState = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intentState);
                switch (state) {
                    // Stopped zeroes the bar, shows play and stops blinking; the status is blanked
                    // unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        startBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs the full updateServiceState, which also starts position
                    // polling.
                    case Playing:
                        updateServiceState();
                        setPlayButtonsVisible(true);
                        startBlink();
                        break;
                    // Paused shows play, and the current time blinks until a later state calls
                    // startBlink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        blinkCurrentTime();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTime(formatted);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setStatusText(text);
            } else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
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
     * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist with the
     * stored modes, align it with the service and refresh list and icons; LOADED also saves and
     * refreshes the controls, and NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: false without a service, true when
                // the service has no playlist, otherwise whether the service's playlist matches
                // the old one.
                boolean playingPlaylist = audioService != null ?
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().matches(currentPlaylist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio41219_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylistState(currentPlaylist);
                    updateAdapter();
                    updateModeIcons();
                    savePlaylist();
                    // The service is switched to the new object when it was on the old playlist or
                    // had none.
                    if (playingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null ?
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().matches(currentPlaylist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio41219_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylistState(currentPlaylist);
                    updateAdapter();
                    updateModeIcons();
                    if (playingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if (!"com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with
     * playback. The audio field must be set before execute, and the pass reads activity fields
     * from the worker thread. It returns whether any entry changed, so onPostExecute redraws only
     * then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio41219 audio;

        @Override
        protected final Boolean doInBackground(final Object[] args) {
            Playlist playlist = audio.currentPlaylist;
            boolean updated = false;
            if (playlist != null && audio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, the item being played is found so its status can show playing,
                // streaming or paused; other items left in PLAYING or STREAMING become STOPPED.
                if (audio.audioService != null) {
                    boolean playingPlaylist = audio.currentPlaylist.matches(audio.audioService.getPlaylist());
                    // AudioItem.empty() matches no row, so when the service is on another playlist
                    // no item counts as selected.
                    AudioItem selectedTrack =
                            playingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemSelected = item.isSameAs(selectedTrack);
                            // Items the cache service is not ready for skip the status checks but
                            // can still receive a playback status below.
                            if (audio.cacheService.isReady(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                // Update downloaded status
                                if (cacheItem.cached) {
                                    // Marked as downloaded, but the cached file is not usable.
                                    if (!(cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cache file exists, but no flag.
                                    if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.cacheService.setFlag(uri, true);
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items start
                                // downloading; otherwise an item still PLAYING or STREAMING that
                                // is not the playing selection becomes STOPPED.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.cacheService.download(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !itemSelected)) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (playingPlaylist && itemSelected) {
                                // The selected item is paused or playing.
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped, leaves the
                                    // status unchanged and does not set updated.
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Audio service not connected: there is no selected item, so only the
                    // downloaded status is updated.
                    int count = audio.currentPlaylist.size();
                    updated = false;
                    // Check if user has cancelled this task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.cacheService.isReady(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                // Update downloaded status
                                if (cacheItem.cached) {
                                    // A flagged entry whose file is available needs nothing;
                                    // continue skips setting updated.
                                    if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // unmark item
                                    audio.cacheService.setFlag(uri, false);
                                } else {
                                    // Unflagged entries need work only when they are DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Cache file exists, but no flag.
                                    if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        // mark item
                                        audio.cacheService.setFlag(uri, true);
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean updated) {
            if (!isCancelled() && updated && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the current time between visible and invisible, with blinkOn holding the
     * next visibility; ticks do nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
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

    /**
     * Polls the service position and reposts itself after 1000 ms only while playing, so the chain
     * ends by itself when playback pauses or stops; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows pause instead of play only when asked to and the service holds this playlist; in every
     * other case play is visible.
     */
    private void setPlayButtonsVisible(final boolean showPause) {
        boolean playingPlaylist = showPause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
     * restore the shuffle drawable in the secondary colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat drawable and differ by tint, secondary for OFF and
     * primary for ALL_TRACKS; ONE_TRACK uses the single-track drawable in primary.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView mRepeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (mRepeatIndicator != null) {
            switch (mode) {
                case OFF:
                    mRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mRepeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    mRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mRepeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    mRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mRepeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    mRepeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    mRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mRepeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and then kept; onStop does not clear it.
     */
    private void setTotalTime(final String pos) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(pos);
        }
    }

    private void setCurrentTime(final String pos) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pos);
        }
    }

    /**
     * statusText keeps the value even when no title view exists, so it is still saved on rotation.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the time visible; while currentTimeView is still null, the blinker
     * is not stopped.
     */
    private void startBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar if needed and returns it and the time label to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Checks for the file under the cache service's path; false without a bound service or with a
     * null or empty file name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the reloaded playlist to the audio service, keeping the track that is currently playing.
    private void applyPlaylistState(final Playlist playlist) {
        // A service with no playlist gets the new one directly. If the service's playlist matches
        // neither the current nor the new playlist, the method returns without touching the
        // service. Otherwise the service's current item is looked up in the new playlist, first as
        // an item and then by uri, and becomes its current index when valid, for example row 4 in
        // the old list found at row 5 after reload.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's playback state before the service
                // receives it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Fills the info fields from the item and, for a real stream result, from its metadata: the
     * song title on two new lines after the item title, plus lines for status, listeners, peak,
     * maximum and bitrate. Artist, album and year are always blanked, so onPrepareDialog hides
     * those sections.
     */
    private void setTrackInfo(final AudioItem item, final StreamMetadata result) {
        // StreamMetadata.empty() is compared by identity, so only that shared instance counts as
        // no result.
        if (result != null && result != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows online, zero shows offline.
            String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = status + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ids for showDialog and onCreateDialog; the base class handles any other id.
     */
    private static final int CODE_TRACK_INFO_DIALOG = 2;
    private static final int CODE_PROGRESS_DIALOG = 3;
    /**
     * Replaced on every onStart with the stored player type.
     */
    private PlayerType playerMode = PlayerType.STREAM;
}
