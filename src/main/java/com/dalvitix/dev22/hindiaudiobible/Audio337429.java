/*
 * Runs an audio playlist screen: it obtains a track list, shows it in a RecyclerView, and drives
 * playback through a bound AudioService whose broadcasts keep the play and pause buttons, seek
 * bar, time labels and title in step. An expandable list is loaded, expanded and saved by the
 * playlist manager service, which answers through PlaylistManagerReceiver; the activity then swaps
 * in the new list and syncs the service's current track into it. A plain list is built straight
 * from resource arrays. Services are bound and receivers registered in onStart, and both are
 * released in onStop. Shuffle and repeat modes live in shared preferences and are applied whenever
 * a list is built or loaded. Track context menu actions cover sharing, track info dialogs,
 * downloads and setting sounds after permission checks.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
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
import android.graphics.Color;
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

public class Audio337429 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by all instances of this activity and outlives any single
     * one; isHelperEnabled consults it with the argument "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    /** The class names of the activities */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**The title of the activity*/
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337429_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A white background is treated as "no custom color": the controls keep their background and
     * only the foreground goes through applyColors, which itself maps white to the theme's toolbar
     * foreground.
     */
    @Override
    protected final void applyToolbarColors(int androidColor_background, int androidColor_foreground) {
        if (androidColor_background != Color.WHITE) {
            // Kept in a field as well as applied, since the controls view may be absent
            // (findViewById returns null), and then only the field changes.
            controlsBackgroundColor = androidColor_background;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(androidColor_foreground);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private RefreshCacheTask cacheRefreshTask;
    private View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastInvalidUrl;

    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView playlistRecycler;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;

    boolean trackInfoShowing;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleRes = R.string.Audio337429_activity_title;

        setActivityTitle(titleRes);

        // The controls layout comes in through a ViewStub. setInflatedId(-1) passes View.NO_ID,
        // which leaves the inflated root with the id from its own layout instead of assigning a
        // new one.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles
        // their visibility later. Every control button routes its clicks to onClick(View).
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) lets RecyclerView skip resizing itself when adapter contents
        // change, which matters because notifyDataSetChanged is called after many state changes.
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // Set when a track info fetch was running at save time. Together with trackInfoShowing, it
        // makes the playlist load below use a maximum age of zero.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState. A missing key
            // yields null, false or the given default, so an empty bundle behaves like a fresh
            // start.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            //track title
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before the service binds keeps the last text on screen until
            // updatePlaybackUi or a service broadcast replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshPending carries a spinner request made before the options menu existed;
            // onCreateOptionsMenu calls showRefreshing again when it is set.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index to start once both the playlist and the service are
            // ready, with -1 meaning none. It is consumed, and reset to -1, by updatePlaylistView
            // or onServiceConnected, whichever finds both ready first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is idle, the track resources decide the route. An expandable
        // list is loaded from its saved file and gets the refresh action; any other list is built
        // synchronously from the resource arrays and shown at once. While the manager is busy, its
        // result arrives later through PlaylistManagerReceiver.
        if (!Audio337429_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337429_track_types, R.array.Audio337429_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, passed to the manager as the
                // maximum age of the saved playlist file.
                long maxAge = 24 * 60 * 60 * 1000; //1 day
                if (trackInfoShowing || gettingTrackInfo) {
                    //don't risk forcing this to be reloaded
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Uses the same path, load policy and class-name id as expandPlaylist, so a list
                // built here and one expanded by the manager carry the same identity. The shuffle
                // and repeat modes come from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337429/playlist_351960_214224_337429";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio337429_track_files, R.array.Audio337429_track_titles, R.array.Audio337429_track_descriptions, R.array.Audio337429_track_types);
                tracksExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                updatePlaylistView();
            }
        } else {
            //is loading
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337429_track_types, R.array.Audio337429_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion, not for a plain load. showRefreshing
            // defers it if the menu item does not exist yet.
            if (Audio337429_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //inject and show banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing white selects the theme's toolbar foreground as the primary color, so the
        // controls are tinted before any toolbar color is applied.
        applyColors(Color.WHITE);
    }

    private void applyColors(int androidColor) {
        // White acts as a sentinel for the theme default. If the toolbar_theme attribute does not
        // resolve (id 0), primaryColor keeps its previous value, which is the field initializer on
        // first use.
        if (androidColor == Color.WHITE) {
            int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, defaultTheme));
            }
        } else {
            primaryColor = androidColor;
        }
        // The secondary color starts equal to the primary. When the theme resolves, it becomes the
        // theme's inactive variant of the primary. The shuffle and repeat indicators use it until
        // updateShuffleButton or updateRepeatButton marks them active with the primary color.
        secondaryColor = primaryColor;

        int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, defaultTheme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Returns the fixed string "audio_event": "Audio".toLowerCase() gives "audio", and the suffix
     * is appended.
     */
    private static String eventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        preferredSource = PodcastPreferences.getPlayerType(this);

        // serviceBinding is raised before bindService and cleared only in onStop, so an onStart
        // that runs again before the connection callback does not issue a second bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in cacheConnection.onServiceConnected, and onStop unbinds
        // only when it is set.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null. onStop unregisters it and nulls the field, so a start after a stop registers
        // exactly one fresh instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen: loaded, not loaded, saved, expanded and
            // error, all handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When no service connection exists yet, this shows the idle state: a disabled seek bar,
        // zero times and the no_track title. onServiceConnected runs it again with the live
        // service.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed when the activity returns from being stopped.
        // An EXPANDED manager status triggers another expansion and returns; a SAVED status
        // reloads the file if it is at most one day old; any other status leaves the current list.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio337429_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; //1 day
                loadPlaylist(maxAge);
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
    protected void onPause()
    {
        // Saves the list scroll index and player state on every pause, so updatePlaylistView can
        // scroll back even if the activity is later destroyed.
        super.onPause();

        savePosition();

        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it when the instance is
        // kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        // After the base class refreshes, a new banner is loaded into the same container used in
        // onCreate.
        super.refreshAds();

        //inject and show banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // expandPlaylist asks the manager to save after expanding, so the playlist is saved here
        // only when no save or expansion is already in progress.
        if (playlistExpandable && !Audio337429_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); //intent service
        }

        // cancel(true) may interrupt the background pass. Once the task is cancelled, AsyncTask
        // calls onCancelled instead of onPostExecute, so the adapter is not touched after stop.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // The cache service is unbound before its reference is dropped, and cacheBound is cleared
        // so the next onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unbinding does not stop playback that was started with startService. Both flags are
        // reset so onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes later calls look them up again. With seekBar null, the
        // progress updater stops reposting itself.
        trackTitleView = null;
        seekBar = null;

        // hideRefreshing also clears refreshPending, so a spinner requested during this run is not
        // shown when the menu is rebuilt.
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track info fetch and forgets its item, then drops the player reference
        // and stops the blink timer so no tick keeps toggling the time view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance marks a configuration-change restart; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is in progress. Its presence on restore makes
        // onCreate load the playlist with a maximum age of zero.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInvalidUrl);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing. When it is not,
        // no offset is written, and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the refresh action and spinner without waiting
        // for the manager.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //track title
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337429_PlaylistManager.class);

        // Builds a playlist with the same path, load policy, modes and id as the one built in
        // onCreate, without adding the resource tracks. It is published through setCurrentPlaylist
        // before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337429/playlist_351960_214224_337429";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio337429_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager receives resource ids rather than strings, so it reads the track files,
        // titles, descriptions and types itself. SAVE_AFTER_EXPANDING asks it to save the result
        // to Audio337429_playlist.json, which is why onStop skips saving during an expansion.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337429_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337429_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337429_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337429_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337429_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is hidden again by PlaylistManagerReceiver on PLAYLIST_EXPANDED, on an ERROR
        // whose status is ERROR_EXPANDING, or by onStop.
        showRefreshing();
    }

    private void updatePlaylistView()
    {
        // Returns early when onCreate has not found the recycler.
        if (playlistRecycler == null) {
            return;
        }

        // The adapter is created once, with this activity as item click and context menu listener.
        // Later calls only swap in the new playlist.
        if (playlistRecycler.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337429);
            playlistRecycler.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistRecycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        //goto position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The scroll index comes from getPreferences, the activity's own preferences file written
        // by savePosition, not from the named file returned by getPrefs. With no saved value, the
        // list starts at position 0.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        //check for auto play
        if (playlist != null && audioService != null) {
            // An explicit track from the intent is played only when the service is stopped, or
            // paused on a different playlist. For example, if the service is paused on this same
            // list, nothing restarts and the user resumes by hand. Either way, the request is
            // consumed by setting autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean listHasPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !listHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play request, the method returns here and leaves
                // autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }

                boolean listHasPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !listHasPlaylist)) {
                    playTrack(0);
                }
            }

            // Reached only when both the service and the playlist exist. If either is missing, the
            // auto-play fields stay set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index is ignored, and nothing is played or logged.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventPrefix();
        getString(R.string.Audio337429_activity_title);
        // Every accepted click logs a Play event labelled with this screen's name.
        Analytics.trackEvent("Audio", "Play", "Audio337429");
    }

    private void playTrack(int index) {
        // The current index is set on the local playlist first, so the service receives a list
        // already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter. When no item exists at the index, only the index change
        // above takes effect.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
        if (item != null) {

            // Without a service reference nothing is started, so a click before the first
            // connection only moves the current index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                // startPosition 0 makes the chosen track start from its beginning, and autoplay is
                // switched off before the explicit play request is sent.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);

                // The play request goes through startService, so playback continues independently
                // of this activity's binding.
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi refresh the title from the
                // service's now-playing text, because its check treats a null view as a reason to
                // refresh.
                trackTitleView = null;

                // audioService can still be set after onServiceDisconnected has cleared
                // serviceBound. The same play intent is then used to bind again, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE (the shuffle mode).
        // Unlike getPreferences, it is not tied to this activity's class, so any code that opens
        // the same name shares these modes.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the indicator button and
     * preferences, in that order. commit writes synchronously on the calling thread. Menu
     * selections pass a null toast text, so only taps on the indicator button show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Each switch to SHUFFLE reshuffles the local list, even when it was already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or its
                // order differs from the local one, so a service list already in the local order
                // is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf never returns null, so with preferences available the fallback chain
            // below is not reached. A stored name that is not a RepeatMode constant makes valueOf
            // throw IllegalArgumentException. With nothing stored, the default is OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as getRepeatMode: the default is SEQUENTIAL, a stored name must be a
            // ShuffleMode constant, and the playlist or service is consulted only if preferences
            // are unavailable.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list or a row taller than the screen; that case is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putInt("listIndex", listIndex);

        // The player state and current track are stored alongside the scroll index when a playlist
        // exists. commit blocks until the file is written.
        if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        prefsEditor.commit();
    }

    /** Create the activity options menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        //activity main
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept and pinned to the action bar while shareActionEnabled is true;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists. It is remembered in
        // refreshMenuItem so showRefreshing can swap in a progress view, and a spinner requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /** Check the current shuffle and repeat modes in the options menu*/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" item. In the repeat submenu, OFF
        // and any mode not listed in the switch check the "off" item.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMode = shuffleModeMenuItem.getSubMenu();
            if (shuffleMode != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMode.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMode = repeatModeMenuItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMode.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options item is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        //act upon the clicked button (item)
        switch (item.getItemId()) {
            // Saves the scroll position before expanding, so the rebuilt list reopens at the same
            // row. Two Refresh events are logged: one labelled with this screen and one
            // unlabelled.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                eventPrefix();
                getString(R.string.Audio337429_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337429");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text is built in order of preference: first the service's now-playing text
                // (unless it is the no_track string) plus the uri of a remote current item; then
                // the description of the playlist's current item; then a label for
                // currentTrackIndex. For example, now-playing text "Psalm 1" with a remote item at
                // uri U gives the listening_to string for "Psalm 1", a space, and U.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    //get track for position
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Reports through a toast that there is no current track, without moving the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the selection is also passed to
            // super.onOptionsItemSelected after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat selections are applied only when a playlist exists. Otherwise handled stays
            // false and the base class receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Sends the service its stop action as a command. The item counts as handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True when a service reference exists and its playlist matches this activity's, whether
        // or not audio is currently playing. The service receiver and the prev, next and seek
        // handlers use it to ignore playback of another list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Create the list item context menu*/
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry uses the track index as item id and the action as group id, which
        // onContextItemSelected decodes. With the option flags as initialized in this class, only
        // the track info and share entries appear; the ringtone entry would also need
        // hasPhoneService.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasPhoneService()) {
                menu.add(SET_RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(SET_NOTIFICATION_ALERT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(SET_ALARM_ALERT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Groups 1 to 3 double as permission request codes. requestStoragePermission passes them to
     * requestPermissions, and onRequestPermissionsResult maps them back to the ringtone,
     * notification or alarm type.
     */
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_ALERT_MENU_GROUP = 2;
    private static final int SET_ALARM_ALERT_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int UNCACHE_MENU_GROUP = 13;
    private static final int PLAY_NOW_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_PROGRESS_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Handle the list item context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. An id of -1 goes
        // straight to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Setting a sound takes two grants on newer systems. Write-settings comes first,
                // via requestSettingsPermission and onActivityResult. Storage follows via
                // requestStoragePermission, which finally calls setAsRingtone.
                case SET_RINGTONE_MENU_GROUP: {
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_MENU_GROUP, trackIndex);
                        } else {
                            requestSettingsPermission(SET_RINGTONE_MENU_GROUP, trackIndex);
                        }
                    }
                    break;
                }
                case SET_NOTIFICATION_ALERT_MENU_GROUP: {
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_ALERT_MENU_GROUP, trackIndex);
                        } else {
                            requestSettingsPermission(SET_NOTIFICATION_ALERT_MENU_GROUP, trackIndex);
                        }
                    }
                    break;
                }
                case SET_ALARM_ALERT_MENU_GROUP: {
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_ALERT_MENU_GROUP, trackIndex);
                        } else {
                            requestSettingsPermission(SET_ALARM_ALERT_MENU_GROUP, trackIndex);
                        }
                    }
                    break;
                }
                case SHARE_MENU_GROUP: { //share
                    if (shareOptionEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;

                        // A missing playlist or item is reported with a toast, and no share
                        // chooser opens.
                        if (playlist != null) {
                            //get track for position
                            AudioItem audioItem = playlist.getItem(trackIndex); //may be null - shows error below

                            if (audioItem != null) {
                                shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens the progress dialog. onPrepareDialog for id 3 then
                // starts the fetch that ends in showTrackInfo.
                case TRACK_INFO_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(3); //getting track info
                        }
                    }
                    break;
                }
                case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            // Only remote, non-live items can be downloaded. Local and live items
                            // leave the menu without any action.
                            boolean isOnline = audioItem.isRemote();
                            if (!isOnline) {
                                break;
                            }

                            boolean isLive = audioItem.type.isLiveStream();
                            if (isLive) {
                                break;
                            }

                            // Request codes come from IdGenerator.next(). Distinct codes keep
                            // these PendingIntents apart, because intents differing only in extras
                            // count as equal, and flag 0 would return the existing PendingIntent
                            // with its old extras.
                            int requestCode = IdGenerator.next();

                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent names the track, the playlist id, the manager's
                            // action prefix, the title when present, and a nested PendingIntent
                            // that loads Audio337429_playlist.json. This lets the request be
                            // carried out later without this activity.
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337429_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio337429_PlaylistManager.createLoadIntent(this, "Audio337429_playlist.json");
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (playIntent != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // same URI, autoplay flag and PendingIntent go to the cache
                                // service as a DOWNLOAD command.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent queueIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(queueIntent);
                                }

                                eventPrefix();
                                getString(R.string.Audio337429_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio337429");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isOnline = audioItem.isRemote();
                            if (!isOnline) {
                                break;
                            }

                            boolean isLive = audioItem.type.isLiveStream();
                            if (isLive) {
                                break;
                            }

                            // Same route as above without autoplay: a bound service downloads
                            // directly; otherwise a DOWNLOAD command with AUTOPLAY false is
                            // started.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent queueIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }

                        }
                    }
                    break;
                }
                case UNCACHE_MENU_GROUP: {
                    // Removing a cached copy needs the bound cache service; without it this group
                    // does nothing. DELETE below falls back to a command instead.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                }
                case PLAY_NOW_MENU_GROUP: {
                    playTrack(trackIndex);
                    eventPrefix();
                    getString(R.string.Audio337429_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337429");
                    break;
                }
                case PLAY_MENU_GROUP: {
                    playTrack(trackIndex);
                    eventPrefix();
                    getString(R.string.Audio337429_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337429");
                    break;
                }
                case PAUSE_MENU_GROUP: {
                    // Pause and stop act only when this list is the service's and the chosen track
                    // is its current one. Otherwise the menu entry does nothing.
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case STOP_MENU_GROUP: {
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case RESET_PROGRESS_MENU_GROUP: {
                    // For the service's current track, the player also seeks to 0. For any other
                    // track, only the stored progress in the cache service is reset. Rows are
                    // redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }

                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the base class result instead of true.
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void requestStoragePermission(int permissionRequest, int trackIndex) {
        // The request and track are kept in fields because the answer can arrive later, in a
        // dialog callback or in onRequestPermissionsResult. The request code doubles as the
        // permission request code.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, the message is shown first and the real request
            // is made only on OK. Cancel, the negative button or dismissing the dialog resets the
            // pending fields to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Audio337429.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Permission is missing and must be requested.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            //permission granted
            switch (permissionRequest) {
                // With storage already granted, the sound is set at once. Request codes other than
                // 1 to 3 do nothing here.
                case SET_RINGTONE_MENU_GROUP: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case SET_NOTIFICATION_ALERT_MENU_GROUP: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case SET_ALARM_ALERT_MENU_GROUP: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by whichButton. Back presses
        // and outside touches go to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which happens when the request is interrupted, counts as a
        // denial. The pending fields are cleared afterwards in every branch, including requests
        // passed to the base class.
        switch (requestCode) {
            case SET_RINGTONE_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break; }
            case SET_NOTIFICATION_ALERT_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break; }
            case SET_ALARM_ALERT_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break; }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void requestSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        // On OK, the system screen for this package's write-settings permission opens; the action
        // string equals Settings.ACTION_MANAGE_WRITE_SETTINGS. The result returns to
        // onActivityResult with request code 50.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so this reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clears the pending fetch at once, so a later cancel or onDestroy does not touch a
        // finished task. The dialog work is then posted to the handler, which was created on the
        // UI thread with this activity, so this method may be called from a worker thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // it anew and onPrepareDialog starts a new fetch.
                    removeDialog(3); //getting track info dialog

                    setTrackInfo(item, metadata);
                    // A new info view always starts at the top.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2); //track info dialog

                    // The analytics label depends on whether the item's uri is the recorded
                    // invalid one.
                    if (isNewUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // With real metadata, the title gets the current song after a blank line. For example,
        // item "Station" and song "News" give "Station", two line breaks, then "News"; an empty
        // song title keeps just the item title. The status block lists online state (a status
        // other than 0 means online), listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on each call, so onPrepareDialog hides those sections
        // for any info set here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** True unless the uri is the last one whose status page could not be read*/
    private boolean isNewUrl(String uri) {
        // A null uri is not new, so a live stream without a uri gets empty metadata rather than a
        // fetch.
        return uri != null && !uri.equals(lastInvalidUrl);
    }

    /** Create a dialog*/
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialog ids: 2 shows the collected track info, and 3 is the indeterminate
        // progress shown while info is fetched. Other ids go to the base class.
        Dialog dialog = null;

        switch (id) {
            case 2: { //track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear trackInfoShowing. After that,
                                // onPrepareDialog stops filling the view, and a later onCreate no
                                // longer forces a maximum age of zero.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { //getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running fetch and removes the dialog.
                        // If no task is running, the cancel only dismisses the dialog, which is
                        // kept for reuse.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** Prepare a dialog*/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        //show text in the dialog
        if (id == 2) {
            // Each section (heading, line and text) is shown only when its text is non-null and
            // non-empty, and hidden otherwise. An empty title shows the track_has_no_title string
            // instead of being hidden.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied through post so it runs after the dialog
                        // lays out. ScrollView clamps scrollTo to its content height, which is
                        // still zero before layout.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { //getting track info dialog
            // Preparing the progress dialog starts the fetch. Managed dialogs are created and
            // prepared again after recreation, so the pendingItem restored in onCreate restarts
            // its fetch here.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is asked for its status page unless its uri is the recorded
                // invalid one. In that case the info shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        // A failing status page records the uri in lastInvalidUrl, so a retry on the
                        // same stream skips the fetch. The value survives rotation through the
                        // LastBad7Html key.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio337429MetadataTaskCallback(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                MetadataListener listener = new Audio337429MetadataListener(this, item);
                // Bundled assets are opened from the app's assets and read by AssetInfoTask;
                // anything else is fetched remotely by uri through RemoteFetchTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {
                        String relativePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the item's uri. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                        // empty folder, or a null playlist, uses the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + relativePath : relativePath;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // error runnable is posted to the UI handler.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio337429AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed at
            // once, with a toast, and the case is logged.
            if (handler != null) {
                handler.post(new Audio337429InfoErrorRunnable(this));
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 comes from the write-settings screen opened by
        // requestSettingsPermission. If the grant now holds and a request is pending, the flow
        // continues to the storage step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, reported by
        // devices without telephony, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int trackIndex, int type) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and for TYPE_RINGTONE, a phone. Each failure shows its own toast. The work
        // itself is done by SetRingtoneService, whose result actions are registered for
        // SetRingtoneReceiver in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null; //may be null - shows error below
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types passed by setAsRingtone have labels; any
                // other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String describeItem(AudioItem item) {
        String namePart = ""; //item with no title or URI yields an empty string
        if (item != null) {
            namePart = item.title;
            // A titled item gets its artist, album and year joined by ", " in brackets, skipping
            // empty parts. Artist "A" and year "Y" without an album give "T (A, Y)"; album "B"
            // alone gives "T (B)"; none of them gives "T". A remote item then gets a space and its
            // uri appended.
            if (namePart != null && namePart.length() > 0) {

                String part1 = item.artist;
                String part2 = item.album;
                String part3 = item.year;
                boolean part1Set = (part1 != null && part1.length() > 0);
                boolean part2Set = (part2 != null && part2.length() > 0);
                boolean part3Set = (part3 != null && part3.length() > 0);
                boolean hassubtitle = (part1Set || part2Set || part3Set);
                if (hassubtitle) {
                    namePart += " (";
                    if (part1Set) {
                        namePart += part1;
                        if (part2Set) {
                            namePart += ", " + part2;
                            if (part3Set) {
                                namePart += ", " + part3;
                            }
                        } else {
                            if (part3Set) {
                                namePart += ", " + part3;
                            }
                        }
                    } else {
                        if (part2Set) {
                            namePart += part2;
                            if (part3Set) {
                                namePart += ", " + part3;
                            }
                        } else {
                            if (part3Set) {
                                namePart += part3;
                            }
                        }
                    }
                    namePart += ")";
                }
                if (item.isRemote()) {
                    namePart = (namePart.length() > 0 ? namePart + " " : namePart) + item.uri;
                }
            } else {
                // An untitled item falls back to its uri, or to an empty string when that is
                // missing. The result is always wrapped in the listening_to string, even for a
                // null item.
                namePart = item.uri; //uri
                if (namePart == null || namePart.length() == 0) {
                    namePart = "";
                }
            }
        }

        return getString(R.string.listening_to, namePart);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {

                    // Play hands the whole playlist to the service and starts its current index (0
                    // without a playlist). Unlike playTrack, it leaves the service's autoplay
                    // setting unchanged.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventPrefix();
                    getString(R.string.Audio337429_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337429");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it is asked to move. Otherwise only the local
                // current index moves and the rows are redrawn, with a toast if there is no list.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms each
                // change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
                // announcing each step.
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
                    default:
                        break;
                }
            }
        }
    }

    /** Try to show the refresh menu item - if it hasn't been created, tries again when onCreateOptionsMenu is called*/
    private void showRefreshing()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshing()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing refreshPending keeps a later onCreateOptionsMenu from showing the spinner
        // again.
        refreshPending = false;
    }

    //these are set together
    private AudioService audioService;
    /**
     * serviceBound reflects a live connection. The audioService reference itself survives
     * onServiceDisconnected and is cleared only in onDestroy.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Context menu options. With these initial values, the ringtone, notification and alarm
     * entries stay hidden and sharing is offered.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the later null checks on
            // audioService cover get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this list makes the current time blink.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            // Reconciles lists with the service. A non-empty service list matching this one
            // replaces the local object, so both share the same index and state. An empty or
            // missing service list receives the local one. A non-empty service list for another
            // screen is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play follows the same rule as updatePlaylistView: an explicit track plays
                // only when the service is stopped, or paused on another list, and the request is
                // consumed either way. A pending request without a track starts track 0.
                if (autoPlayTrack >= 0) {
                    boolean listHasPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !listHasPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service switches to audio_cache.dat, then merges entries from
            // Audio337429_cache.dat, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio337429_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private CacheListener cacheListener;

    private Playlist playlist;

    /**
     * Used only as a fallback label when sharing; -1 is its initial value.
     */
    int currentTrackIndex = -1;

    /**
     * -1 means no pending auto-play track.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 in both fields means no permission flow is in progress.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /** General activity handler - executes tasks on UI thread*/
    private final Handler handler = new Handler();

    //Views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int controlsBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;

    private int displayRotation = -1;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs once per second while the service reports playing: it updates the bar and the
            // time, then reposts itself on the seek bar. It stops when playback pauses, when the
            // service is gone, or when onStop has cleared seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 from the service is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the ringtone service's success and error actions.
            String action = intent.getAction();

            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's playlist matches this screen's, so
            // playback started elsewhere does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state_str = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_str);
                switch (state) {
                    case Preparing:
                    {
                        // Preparing shows the now-playing title, the pause button and a steady
                        // time at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        // Stopped resets progress, shows the play button and clears a real title
                        // to an empty string. The no_track text is left as it is.
                        resetProgress();

                        setPlayPauseVisible(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing runs the full refresh, which also starts the once-per-second
                        // progress updater.
                        updatePlaybackUi();

                        setPlayPauseVisible(true);

                        startTimeBlink();

                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts the blinking time.
                        setPlayPauseVisible(false);
                        blinkCurrentTime();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter reflects the new state.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position updates move the bar and the current time only while a seek
                    // bar is cached.
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // showing, a new text is replaced by an empty string, so a stopped player shows no
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // An error replaces the title with its message when one is supplied.
                if (message != null) {
                    Audio337429.this.setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is false without a service, or when
                // the service holds a different list; a service with no list counts as true. For
                // example, with no service it is false and the later setPlaylist is skipped.
                boolean listHasPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    listHasPlaylist = false;
                }

                //restore the modes from preferences (loaded playlist may have default modes)
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio337429_PlaylistManager.getCurrentPlaylist();
                // If the manager has no current playlist, nothing below changes.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // The service is synced before the view updates, so its current track is
                    // carried into the new list before updatePlaylistView scrolls and checks
                    // auto-play.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateModeButtons();

                    // Saving right after the load writes the list back with the preference modes
                    // applied.
                    savePlaylist();

                    if (listHasPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the file, the list is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                // expansion was asked to save itself, and the spinner is hidden even when no
                // playlist came back.
                boolean listHasPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    listHasPlaylist = false;
                }

                //restore the modes from preferences (loaded playlist may have default modes)
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio337429_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeButtons();

                    if (listHasPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if (!"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work: it hides the spinner, while load and save
                // errors are ignored here. valueOf throws if the status is not a PlaylistStatus
                // name.
                String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxFileAgeInMillis) {
        // The file name and the maximum age in milliseconds travel as extras;
        // PlaylistManagerReceiver handles the loaded and not-loaded answers.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.LOAD", null, this, Audio337429_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337429_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeInMillis);

        startService(intent);
    }

    private void savePlaylist() {
        // The playlist to save is handed over through the static setCurrentPlaylist before the
        // service starts; the intent carries only the file name.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.SAVE", null, this, Audio337429_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337429_playlist.json");
        Audio337429_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private PlayerType preferredSource = PlayerType.STREAM;
    private Toast toast = null;

    private void setPlayPauseVisible(boolean visible) {
        // Exactly one of play and pause is visible. Pause shows only when it is requested and this
        // list is the service's; play shows in every other case, including when the service is
        // playing another screen's list.
        boolean showPause = (visible) && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // Shuffle on tints the icon with the primary color and keeps the current drawable. Off, or
        // any other mode, resets the drawable and uses the secondary color.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Must run on GUI thread*/
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
        // color; OFF and any other mode use the secondary color.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The time views are looked up lazily and cached; when a view is missing, the call does
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView trackTitleView;
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so onSaveInstanceState and the
        // receivers see the last text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean timeBlinkVisible = false;

    private void startTimeBlink() {
        // Stops the blink timer and leaves the time visible. When currentTimeView has not been
        // looked up yet, the timer is not stopped.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();

            //show the current time until we can get it
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies timeBlinkVisible and then flips it, so the time alternates between shown
     * and hidden: with the flag false it hides, and on the next tick it shows.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, which restores it after onStop has cleared the
        // field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The live branch needs a service holding this playlist; anything else falls through
            // to the idle state at the end.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when no title view is cached,
                    // no text is set, or the no_track text is shown, so an error message stays
                    // until something replaces it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While audio plays, the progress updater takes over one second from now.
                    if (audioService.isPlaying()) {
                        //start the progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. The service seeks only while it holds this list,
                        // but the time label follows the thumb whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            // Idle state: a disabled bar at 0, the play button, zero times, the no_track title and
            // a steady time, followed by a row refresh.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            startTimeBlink();

            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and an existing file at the
        // path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void blinkCurrentTime() {
        // Starts the blink timer used for paused playback; startTimeBlink stops it.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /** Hands the given playlist to the service, keeping the service's current track where possible*/
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign newPlaylist to playlist first, so this test asks whether the
                // service already holds the current list; if it does, no index search is needed.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service list matching neither belongs to another screen and is left in
                    // place; the method returns without handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is the one the service is
                    // on. Otherwise the service's current item is searched in the new list, first
                    // by item and then by uri. For example, a service at index 4 whose item at 4
                    // differs from its current item has that item looked up afresh; if it is not
                    // found, the result is -1 and the index is left unchanged.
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
                // The player state is copied so the new list reports the same state as the service
                // before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service list, the new list is handed over without any index change.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /** Brings the cache states of the playlist items in line with the cached files and the player*/
    final class RefreshCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; the background pass reads these
         * fields directly.
         */
        Audio337429 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the UI thread only when the pass changed a cache entry and the
            // task was not cancelled.
            if (!isCancelled() && changed && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The cache settings are read once per pass, so a change during the loop takes
                // effect on the next run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no item
                    // counts as current.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only entries the cache service reports ready are reconciled. A
                            // cached entry whose storage is disabled or whose file is gone loses
                            // its cached flag. A DOWNLOADED entry without the flag gains it if the
                            // file exists, or is reset to NONE if not.
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED remote non-live item is
                                // downloaded now. A PLAYING or STREAMING status on any item that
                                // is not the service's current one becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // audio plays, and PAUSED when paused. A stopped player leaves the
                            // status as is and does not mark a change.
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flags are reconciled: a valid cached entry
                    // is skipped, a broken one loses its flag, and a DOWNLOADED entry gains the
                    // flag or is reset to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Left empty; once the task is cancelled, AsyncTask calls this instead of onPostExecute.
         */
        @Override
        protected final void onCancelled() {}
    }

}
