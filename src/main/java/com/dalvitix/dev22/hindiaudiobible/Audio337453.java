/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat choices to a bound AudioService while
 * mirroring that service's state in the on-screen controls. onStart binds the playback and cache
 * services and registers three local broadcast receivers. onStop saves the playlist, unbinds both
 * services and unregisters the receivers, so service callbacks and broadcasts reach this screen
 * only between those two calls. Loading, saving and refreshing the playlist run in
 * Audio337453_PlaylistManager, which hands results back through its static current playlist and
 * broadcasts that PlaylistManagerReceiver handles. Long-pressing a track opens a menu that can
 * show track info dialogs, set the track as a ringtone, notification or alarm sound after
 * permission checks, share it, or start, cancel and delete cache downloads.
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
 * activity_000 - Audio
 */
public class Audio337453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;

    // Decides whether the ad layout is used
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * The helper is a static field, so every instance of this activity asks the same object, and
     * always with the key "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return sharedHelper.isEnabled(this, "none");
    }

    //
    // Creation
    //

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource, so the list is fixed by the resources
        // rather than computed at run time.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337453_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // audio_main is the layout that the later findViewById calls search, including the
        // music_controls stub, the seek bar, the time views and the recycler.
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the controls, restores dialog and refresh state from the bundle, and reads any
     * autoplay track from the intent. It then either asks the playlist manager to load or expand
     * the playlist, or builds one directly from the track resources. Restoring comes before
     * building because whether dialogs are being restored decides the max age passed to
     * loadPlaylistFile.
     */
    @Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

        // This must be set before onStart runs, because onStart registers all three receivers
        // through it and onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337453_activity_title);

        // Set layout
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by music_controls. Setting its inflated id to NO_ID lets the
        // inflated root keep the id it has in its own layout, and applyToolbarColors later looks
        // it up by R.id.music_controls. If inflation yields nothing, the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayControls switches their
        // visibility on every state change. The null checks let a layout without one of these
        // buttons still work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        // Repeat button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler declares a fixed size, so RecyclerView does not re-measure itself when
        // items change. This matters because state broadcasts call notifyDataSetChanged often.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Are we restoring data?
        boolean showingDialogs = false;
        // Only a recreated activity has a bundle. The keys read here must match the ones written
        // in onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            // First make sure dialogs will be recreated
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialogs = showingTrackInfo;

            // Then restore other values for onCreateDialog
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pendingItem is saved only while a track info fetch was in progress, so its
            // presence also counts as a dialog being restored.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingDialogs = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 starts the description scroll at the top when no scroll value was
            // saved, for example when the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Other values
            statusText = savedInstanceState.getString("StatusText");

            // Shows the last status text right away, so the title does not go blank until the
            // service reports again.
            if (statusText != null) setTrackTitle(statusText);

            // progressStartPending is kept so that onCreateOptionsMenu can start the refresh
            // spinner once the menu item exists in the new instance.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Are we getting a track to autoplay?
        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means there is no request. A value of 0 or more is used up once, by
            // refreshPlaylistView or by the playback connection, whichever finds both the playlist
            // and the service first.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Build the playlist
        if (!Audio337453_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable looks at the track types and files. An expandable playlist
            // comes from the manager's saved JSON file, or from an expand when that file cannot be
            // loaded. Any other playlist is built synchronously from the resources in the else
            // branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337453_track_types, R.array.Audio337453_track_files);
            if (playlistExpandable) {
                // Load the saved playlist file
                needRefreshAction = true;
                // A max age of 0 is used while restored dialogs refer to the current playlist, so
                // the restored dialog and the loaded file keep describing the same tracks.
                final long maxAgeMillis;
                if (showingTrackInfo || showingDialogs)
                    maxAgeMillis = 0L;              // never expire this screen's playlist file
                else
                    maxAgeMillis = 1 * 86400000L;   // expire the playlist file after 1 day
                // The manager replies with PLAYLIST_LOADED, which installs the playlist, or with
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Build an automatic playlist based on the provided playlist's tracks
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same path, modes and class-name id as expandPlaylist, so resource-built
                // and expanded playlists carry the same identity when compared with the service's
                // playlist.
                builder.path = "Audio337453/playlist_351960_214224_337453";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio337453_track_files, R.array.Audio337453_track_titles,
                        R.array.Audio337453_track_descriptions, R.array.Audio337453_track_types);
                // The shuffle and repeat modes come from the player preferences, so a rebuilt
                // playlist keeps the user's last choices.
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // At this point the playback service is not yet bound, because binding happens in
                // onStart. audioService is therefore null, and any autoplay request waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Re-build the saved playlist file
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the refresh option is worked out
                // again. After a restore, the values read from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337453_track_types, R.array.Audio337453_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshState only sets progressStartPending, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio337453_PlaylistManager.isExpanding(this)) {
                // Show the refresh button as progress bar
                showRefreshState();
            }
        }

        // Allow user to control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Passing -1 tells applyThemeColors to take its colors from the toolbar theme instead of a
        // given color.
        applyThemeColors(-1);
	}

    /**
     * Play, pause, previous, next, the title and both time views get primaryColor. The shuffle and
     * repeat indicators get secondaryColor, an inactive shade from ThemeUtils, which the indicator
     * updaters also use to show that a mode is off. When primaryColor is -1 and the toolbar theme
     * attribute does not resolve (id 0), the field keeps its previous value.
     */
    private void applyThemeColors(int primaryColor) {
        // Colors
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
        } else {
            this.primaryColor = primaryColor;
        }
        // secondaryColor falls back to the primary color when no toolbar theme resolves, so the
        // indicators then look the same in their on and off states.
        secondaryColor = this.primaryColor;
        int vThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (vThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, vThemeId), this.primaryColor);
        }
        ImageView imgButton = (ImageView) findViewById(R.id.play);
        if (imgButton != null) imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imgButton = (ImageView) findViewById(R.id.pause);
        if (imgButton != null) imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) txtView.setTextColor(this.primaryColor);
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) txtView.setTextColor(this.primaryColor);
        imgButton = (ImageView) findViewById(R.id.prev);
        if (imgButton != null) imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imgButton = (ImageView) findViewById(R.id.next);
        if (imgButton != null) imgButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imgButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imgButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgButton != null) imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) txtView.setTextColor(this.primaryColor);
    }

    /**
     * A backgroundColor of -1 leaves the controls' background as it is. Any other value is stored
     * and painted onto the inflated music_controls layout.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int primaryColor) {
        // Color the controls background if available
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }

        // Apply theme colors
        applyThemeColors(primaryColor);
    }

    /**
     * Lower-cases the literal "Audio" and appends a suffix, so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

	/**
	 * Binding and registration are guarded by flags and null checks, so a repeated onStart does
	 * not repeat them. onStop clears the same flags and fields, so the next onStart does the work
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // Get the playback mode from preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to Playback Service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a later onStart does not bind a second
            // time while this bind is still pending. playbackConnection sets serviceBound once the
            // service connects.
            serviceBinding = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent startPlayback = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            startPlayback.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startPlayback, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately. cacheConnection sets cacheServiceBound and then
        // switches the service to this screen's cache file.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a broadcast receiver to receive updates from the audio playback service
        if (audioServiceReceiver == null) {
            // All five playback broadcasts go to one receiver, which ignores them unless the
            // service is holding this screen's playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create a broadcast receiver to receive updates from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Create a broadcast receiver to receive updates from the playlist manager
        if (playlistManagerReceiver == null) {
            // These action names carry the Audio337453 prefix of the manager this screen starts,
            // so the receiver handles only that manager's results.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update play/pause buttons and seek bar
        updatePlayerControls();
	}

    /**
     * When the activity comes back from the stopped state, an expandable playlist is brought up to
     * date with the manager. EXPANDED runs the expand again, SAVED reloads the file with a one-day
     * max age, and any other status keeps the playlist already shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Resume ad updates
        if (playlistExpandable) {
            AdManager.refresh();

            // Check if the playlist has changed
            PlaylistStatus status = Audio337453_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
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
		// Saves the first fully visible row and the playlist state on every pause, so that
		// refreshPlaylistView can scroll back to that row next time.
		super.onPause();

        // Save the current state of play so it may be resumed later
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Make sure ad layout is turned on
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown order: save a modified playlist, cancel the cache sync, unbind the cache and
     * playback services, unregister the receivers, drop the cached views, then stop the spinner.
     * The save is skipped while the manager is saving or expanding, because an expand writes its
     * own result (SAVE_AFTER_EXPANDING).
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save a modified playlist
        if (playlistExpandable && !Audio337453_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Cancel the cache synchronization
        if (cacheSyncTask != null) {
            // The task is cancelled with interruption allowed and the field is cleared, so its
            // onPostExecute sees isCancelled and skips the repaint.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            // Each unbind is paired with its bound flag. That flag is set only in the connection
            // callback, so a service that never connected is not unbound.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Disconnect from Playback Service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove set ringtone service broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove playlist manager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset UI elements so they get refreshed
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh button
        hideRefreshState();
    }

    /**
     * Cancels a running track info task and stops the blink timer before the base class finishes
     * destroying the activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The key names, for example "LastBad7Html" and
        // "GettingTrackInfo", must stay identical on both sides.
        super.onSaveInstanceState(outState);

        // Save info needed for onCreateDialog
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing.
        // Otherwise no "TrackInfoScrollY" is written, and onCreate uses its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Other values
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist without tracks that carries this screen's path, modes and id, puts it in
     * the manager's static slot, then sends EXPAND with the track resource ids and the file name.
     * The manager fills the playlist and replies with PLAYLIST_EXPANDED, which the receiver turns
     * into the shown playlist, or with an ERROR.
     */
    private void expandPlaylist() {
        Intent managePlaylist = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337453_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio337453/playlist_351960_214224_337453";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio337453_PlaylistManager.setCurrentPlaylist(builder.build());
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337453_track_files);
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337453_track_titles);
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337453_track_descriptions);
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337453_track_types);
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337453_playlist.json");
        // With SAVE_AFTER_EXPANDING, the expanded result is written to Audio337453_playlist.json,
        // the same file that loadPlaylistFile later reads.
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner stays up until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop calls
        // hideRefreshState.
        startService(managePlaylist);
        showRefreshState();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls. It then
     * scrolls to the row saved by savePlaybackState and, if the service is connected, uses up any
     * autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // This activity implements both PlaylistAdapter listener interfaces, so it is passed to
        // the adapter in several roles.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337453));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }

        // Restore previous list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default of 0 scrolls to the top when no position has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A requested track starts when the service is stopped, or when it is paused on
            // a different playlist. The request is dropped either way, so it runs at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Worked case: the service is paused on this same playlist and autoPlayTrackIndex
                // is 3. samePlaylist is true, so startTrack is false, nothing starts, and the
                // index is still reset to -1 below.
                boolean startTrack = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (startTrack) playTrackAt(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Start the playlist from the beginning
                boolean startTrack = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (startTrack) playTrackAt(0);
            } else
                return;

            // This line is reached only when one of the two requests was handled. With no request
            // at all, the method returns before it.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);

        getAnalyticsEventName();
        getString(R.string.Audio337453_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio337453");
    }

    /**
     * Moves the playlist's current index first, so the adapter and the service agree on it. It
     * then hands the whole playlist to the service and sends a play intent with the track index.
     * When the adapter has no item at that position or the service is not connected, nothing is
     * sent, but the index has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Try binding to the playback service again, to make sure it's connected
            trackTitleView = null;
            // If the service is not bound yet, binding uses the same play intent and
            // onServiceConnected updates the controls. Otherwise the controls are updated right
            // away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // This is a named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is
        // separate from getPreferences(), which holds the list position and playback state.
        return this.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the shown playlist and the indicator, then stores the enum
     * name under REPEAT_MODE so that getRepeatMode returns it. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save repeat mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Show confirmation
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The shown playlist is reshuffled whenever SHUFFLE is chosen. The service's copy is shuffled
     * only when there is no shown playlist or when hasSameOrder reports that its order differs
     * from the shown one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Apply the new shuffle mode to the playlist instances that are available when this is called
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The toast appears only for a non-empty message. The menu passes null, and the
                // indicator button passes confirmation text.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save playlist mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Show confirmation
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The stored preference wins. Because OF's name is passed as the default, modeName is non-null
     * whenever prefs exists, so the playlist and service fallbacks are used only if
     * getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Restore repeat mode preference
        final Playlist.RepeatMode mode;
        String modeName = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
        // constant.
        Playlist.RepeatMode m = (modeName != null) ? Playlist.RepeatMode.valueOf(modeName) : null;
        if (m != null)
            mode = m;
        else if (playlist != null)
            mode = playlist.repeatMode;
        else if (audioService != null)
            mode = audioService.getRepeatMode();
        else
            mode = Playlist.RepeatMode.OFF;

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, with SEQUENTIAL's name as the
     * default, then the playlist, then the service, then SEQUENTIAL. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Restore shuffle mode preference
        final Playlist.ShuffleMode mode;
        String modeName = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        Playlist.ShuffleMode m = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (m != null)
            mode = m;
        else if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    private void savePlaybackState() {
        // Remember which item was playing
        if (layoutManager != null) {
            // Save which list item should be displayed at the top of the list, so it may be resumed next time the activity starts
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, for example on an empty list, so 0 is stored instead.
            if (listIndex == -1) listIndex = 0;
            // getPreferences is private to this activity class. refreshPlaylistView reads
            // "listIndex" from the same file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    //
    // Options Menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu, then removes the share and refresh items when they do not apply.
        // refreshMenuItem is kept only while refresh is offered, so that showRefreshState can swap
        // its action view.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, marked by progressStartPending, starts
            // here now that the item exists.
            if (progressStartPending) showRefreshState();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from the base class's createOptionsMenu, called with the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle sub menu with the current shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem current = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (current != null) current.setChecked(true);
            }
        }

        // Update the repeat sub menu with the current repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                // ONE_TRACK and ALL_TRACKS map to their own entries. Every other mode checks the
                // "off" entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem current = subMenu.findItem(id);
                if (current != null) current.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When handled stays false, the item also goes to the base class in the return statement
        // below.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:

                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Consume the action
                handled = true;
                break;
            // The shuffle choices apply the mode but leave handled false, so the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices need a playlist. Without one nothing changes, handled stays
                // false, and the base class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    // Consume the action
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    // Consume the action
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    // Consume the action
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding because the expanded playlist
                // replaces the shown one, and refreshPlaylistView then scrolls back to the saved
                // row.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio337453_activity_title);
                Analytics.trackEvent(getActivityType(), "Refresh", "Audio337453");
                Analytics.trackEvent(getActivityType(), "Refresh", null);

                // Consume the action
                handled = true;
                break;
            case R.id.stop:

                // Stop is sent as a service command with the service's own stop action. Without a
                // connected service nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    // Stop playing
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Consume the action
                handled = true;
                break;
            case R.id.share:
                // When the service has a track, the text is "listening to" plus its now-playing
                // text, followed by the item's URI for a remote item. Otherwise the playlist's
                // current item is used. If the text is still empty, the app label (via
                // appNameIndex) is used instead.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current item text
                    String itemTitle = audioService.getNowPlayingText();
                    // Leaves out the no_track placeholder, so that placeholder text is never
                    // shared as a title.
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, itemTitle);

                    // Add the current item url
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                    text = getListeningToText(playlist.getCurrentItem());
                if (text.length() == 0) text = getString(R.string.listening_to,
                        LabelFormatter.getLabel(this, appNameIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                // Consume the action
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether the current playlist is playing
     */
    private boolean isCurrentPlaylistPlaying() {
        // Returns true whenever the service's playlist matches this one, whether it is playing,
        // paused or stopped. The receivers and controls use it to decide whether the service's
        // state belongs to this screen.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Context Menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position, and its group id selects the action in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share. The ringtone entry also needs a device that can make calls.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        // A null item gets the generic menu title and no track info entry, but the sound and share
        // entries can still be added.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            /* Track Info */
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && isPhoneCapable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position assigned in onCreateItemContextMenu, and
        // NO_POSITION falls through to the base class.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Stores the item for progress dialog 3, whose onPrepareDialog starts
                            // the info fetch from pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // If WRITE_SETTINGS is already allowed, requestWriteSettings goes on to the
                    // storage permission check. Otherwise writeSettingsPermission explains and
                    // opens the system settings screen, and onActivityResult later calls
                    // requestWriteSettings.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestWriteSettings(1, position);
                        else
                            writeSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestWriteSettings(2, position);
                        else
                            writeSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestWriteSettings(3, position);
                        else
                            writeSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    // The share text comes from getListeningToText for this one item. Missing
                    // items or a missing playlist produce a toast, and no intent is started.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Get the current item text
                                String text = getListeningToText(audioItem);
                                if (text.length() == 0) text = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, appNameIndex));

                                // Share the current item text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 11:
                    // Download then play: builds a playback intent for this track and playlist,
                    // plus a nested PendingIntent that loads the saved playlist file. The cache
                    // service is given the wrapped playback PendingIntent, to fire after the
                    // download finishes. Items that cannot be downloaded, and live streams, are
                    // skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Play this track when it's downloaded
                            int id = IdGenerator.next();

                            Playlist playlist2 = this.playlist;
                            String trackTitle = audioItem.title;

                            // PendingIntent to post when playback should begin
                            Intent playbackIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null) playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist2.id);
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337453_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);

                            // PendingIntent to post when the playlist is done loading
                            Intent loadPlaylistIntent = Audio337453_PlaylistManager.createLoadIntent(this, "Audio337453_playlist.json");
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents with equal intents and the same request code would
                            // otherwise be the same token and replace each other.
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playbackPendingIntent = PendingIntent.getService(this, id, playbackIntent, 0);

                            // Enqueue the download
                            if (playbackPendingIntent != null) {
                                // When the cache service is not bound, a DOWNLOAD intent with
                                // AUTOPLAY and the same PendingIntent starts the service instead.
                                if (cacheService != null)
                                    cacheService.enqueueDownload(audioItem.uri, false, true, playbackPendingIntent);
                                else {
                                    // Launch the cache service to download the track
                                    Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                    startService(downloadIntent);
                                }

                                // Track the event in analytics
                                getAnalyticsEventName();
                                getString(R.string.Audio337453_activity_title);
                                Analytics.trackEvent(getActivityType(), "Play", "Audio337453");
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    // Download only, with no autoplay. It uses the bound cache service, or a
                    // DOWNLOAD intent with AUTOPLAY false when the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri);
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service. Unlike download and delete, this
                        // action has no intent fallback.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the playlist at this track at once through
                // playTrackAt.
                case 14:
                    // Start the playlist from this track immediately
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getString(R.string.Audio337453_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio337453");

                    break;
                case 15:
                    // Start the playlist from this track immediately
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getString(R.string.Audio337453_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio337453");

                    break;
                case 16:
                    // Pause applies only when the service is playing this playlist and the chosen
                    // row is its current track. Otherwise nothing happens, but the item counts as
                    // handled.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Set resume playlist position
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Pause playing
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Same guard as pause: stop is sent only for the current track of this
                    // playlist.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Set resume playlist position
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Stop and unload
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restarts a track from the beginning. For the current track, the service
                    // seeks to 0 and the cached progress is cleared. For any other track, only the
                    // cached progress is cleared, which needs the cache service. The list repaints
                    // only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean repaintNow = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Set resume playlist position
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Seek to start
                            audioService.seekTo(0);

                            // Reset the cached playback position
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            repaintNow = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            repaintNow = true;
                        }

                        if (repaintNow) {
                            // Refresh the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete track from cache
                            if (cacheService != null) {
                                // Uses the bound cache service, or a DELETE intent with the track
                                // URI to start the service when it is not bound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Any recognised group returns true, even when its guard prevented the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Requests permission to write external storage if necessary, then sets the sound
     * @param dialogID
     * @param track
     */
    private void requestWriteSettings(int dialogID, int track) {
        // The action and track are stored first because the permission result arrives later in
        // onRequestPermissionsResult, which reads them. The dialogID (1, 2 or 3) doubles as the
        // permission request code.
        pendingPermissionRequest = dialogID;
        pendingPermissionTrack = track;

        // Check for permission to write files or request it if needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored action as its request
                                // code. Cancel, or any other button, clears the pending action.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337453.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                                    default:

                                        // Clear pending request
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending request
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        dialogID);
            }
        } else {
            // Permission has already been granted: set the sound
            switch (pendingPermissionRequest) {
                // With storage permission already held, the sound is applied at once and the
                // pending fields are cleared below.
                case 1:
                    applyAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Displays a permission request dialog and responds to the user's choice
     * @param message
     * @param listener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the which argument. The
        // cancel listener covers dismissal by back press or by touching outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 means no pending sound action. Both fields are always set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the dialog ids used by requestWriteSettings. After any result,
        // granted or not and including codes passed to the base class, the pending fields are
        // cleared.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted: set the ringtone
                    applyAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted: set the notification sound
                    applyAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted: set the alarm sound
                    applyAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request WRITE_SETTINGS permission
     * @param dialogID - selective int identifying the action to take
     */
    private void writeSettingsPermission(int dialogID, int track) {
        // Stores the action, explains, and on OK opens the system WRITE_SETTINGS screen for this
        // package with request code 50. onActivityResult checks the permission again and continues
        // through requestWriteSettings.
        pendingPermissionRequest = dialogID;
        pendingPermissionTrack = track;

        // Show an explanation to the user, then open the settings screen
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Take user to settings activity to change the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // fall through
                            default:

                                // Clear pending request
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending request
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so no run-time check is made.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is that fetch. The
     * dialog's cancel listener and onDestroy cancel the task, and pendingItem survives recreation
     * under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares this value with a track URI, and onSaveInstanceState saves it under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * These strings are what onPrepareDialog shows in dialog 2. They are saved in the bundle, so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Clears the pending state, then, through the handler, removes the progress dialog, builds the
     * title and live-stream status text, and opens dialog 2, whose onPrepareDialog reads these
     * fields. Artist, album and year are always set to empty strings, so their rows stay hidden.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData) {
        // Reset the pending flags
        pendingTask = null;
        pendingItem = null;

        // Build the track info if available
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {

                // Hide the progress indicator
                removeDialog(3);

                // StreamMetadata.empty() is compared by reference, so only that exact instance, or
                // null, counts as having no metadata.
                if (metaData != null && metaData != StreamMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");

                    // Get the description text
                    if (metaData.getSongTitle().length() > 0)
                        trackInfoTitle = audioItem.title + newLine + newLine + metaData.getSongTitle();
                    else
                        trackInfoTitle = audioItem.title;

                    // Build the Shoutcast status text
                    StringBuilder builder = new StringBuilder();
                    // Worked case: an item titled "A" whose song title is "B" gets the title "A",
                    // two line separators, then "B". A status of 0 shows offline, and any other
                    // value online, followed by the listener and bitrate lines.
                    int statusId = (metaData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    String statusString = getString(statusId);
                    builder.append(statusString).
                            append(newLine).
                            append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)).
                            append(newLine).
                            append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).
                            append(newLine).
                            append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).
                            append(newLine).
                            append(getString(R.string.metadata_bitrate, metaData.bitrate));
                    trackInfoShoutcast = builder.toString();
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

                // The description comes from the audio item itself, and the saved scroll is reset
                // so the new dialog opens at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // The flag is set before showDialog because onPrepareDialog fills the views only
                // while showingTrackInfo is true.
                showDialog(2);

                if (isNewHtml(audioItem.uri)) {
                    Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * A null URL counts as not new. Any URL other than the last one remembered in lastBadHtml
     * counts as new.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Dialog 2 holds the track info view, which is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is an indeterminate progress dialog. Closing dialog 2 clears
     * showingTrackInfo, so onSaveInstanceState stops recording it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:

                // Create the layout and make it part of the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated with no parent, because AlertDialog.Builder.setView
                // attaches it.
                trackInfoView = (inflater != null) ? inflater.inflate(R.layout.audio_track_info, null) : null;

                // Build the dialog with the track info layout
                dialog = new AlertDialog.Builder(this)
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
            case 3:
                // Cancelling the progress dialog cancels the fetch task. If no task exists yet,
                // the cancel leaves pendingItem and the dialog as they are.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one and onPrepareDialog runs again for the next item.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including after recreation. For dialog 2 it fills
     * the views from the track info fields. For dialog 3 it starts the fetch for pendingItem,
     * using a live-stream metadata fetch, an asset read or a remote fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:

                // Fill in the info if available
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title shows the track_has_no_title placeholder instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            view.setText(trackInfoTitle);
                        else view.setText(getString(R.string.track_has_no_title));
                    }

                    View viewLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row has a heading, a divider line and a text. All three are
                    // shown when the value is non-empty and set to GONE otherwise, so empty rows
                    // take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewLabel != null) viewLabel.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewLabel != null) viewLabel.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewLabel = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewLabel != null) viewLabel.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewLabel != null) viewLabel.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewLabel = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewLabel != null) viewLabel.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewLabel != null) viewLabel.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewLabel != null) viewLabel.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewLabel != null) viewLabel.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewLabel = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewLabel != null) viewLabel.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Scroll to the saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the dialog lays out.
                            // Before layout the content has no height, and the scroll position
                            // could not be applied.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (viewLabel != null) viewLabel.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:

                // Initialize track info retrieval
                final AudioItem audioItem = pendingItem;
                // For a live stream, metadata is fetched only when its URI differs from
                // lastBadHtml. Otherwise the dialog opens at once with empty metadata.
                if (audioItem != null) {
                    // Is this a Shoutcast station?
                    if (audioItem.type.isLiveStream()) {
                        // Get the info from 7.html if needed
                        if (isNewHtml(audioItem.uri)) {
                            // Make sure the correct audio item gets shown
                            pendingItem = audioItem;

                            // Asynchronously get track info
                            final Audio337453MetadataTaskCallback listener = new Audio337453MetadataTaskCallback(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        // The break ends case 3 for live streams, so they never reach the asset or
                        // remote branches.
                        break;
                    }

                    // This is not a live stream: a file item is read from bundled assets when
                    // isAsset is true, and otherwise fetched remotely by its URI.
                    pendingItem = audioItem;

                    final Audio337453MetadataListener listener =
                    new Audio337453MetadataListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        // Setup the task
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            // Open the asset file and run the task
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the url alone when playlist.folder is null or
                            // empty, else folder + "/" + url; folder "audio" with url "a.mp3"
                            // gives "audio/a.mp3". A null playlist also uses the url alone.
                            String fromAsset = (folder == null || "".equals(folder)) ? audioItem.uri : (folder + "/" + audioItem.uri);
                            // openFd throws when the asset is missing or stored compressed. The
                            // catch clears the pending state and posts an error runnable in place
                            // of the dialog.
                            task.execute(getAssets().openFd(fromAsset));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Clear pending flags
                            pendingTask = null;
                            pendingItem = null;

                            // The error runnable is posted rather than run directly, so it runs
                            // after onPrepareDialog returns.
                            if (handler != null) handler.post(new Audio337453AssetErrorRunnable(this, audioItem));
                        }
                        break;
                    }

                    // The remote fetch gets the same listener type as the asset path, and
                    // pendingTask makes it cancellable from the progress dialog.
                    RemoteFetchTask task = new RemoteFetchTask(listener);
                    pendingTask = task;
                    task.execute(audioItem.uri);
                    break;
                }

                // No pending item, for instance after a restore without one: the progress dialog
                // is taken down right away and a toast tells the failure.
                if (handler != null) handler.post(new Audio337453InfoErrorRunnable(this));

                // Reached only when pendingItem was null, after the error runnable has been
                // posted.
                Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch(requestCode) {
            // Request 50 is the WRITE_SETTINGS screen. If the permission is now held and an action
            // is still pending, the flow resumes with the storage permission step. If not, the
            // pending action is dropped.
            case 50: {
                // Get back from settings activity
                boolean granted = canWriteSettings();
                if (granted) {
                    // Try again to set the sound if necessary
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                        requestWriteSettings(pendingPermissionRequest, pendingPermissionTrack);
                } else {
                    // Clear original request
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            }
        }
        // Every result, including 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as a device
        // that cannot make calls.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets menu context item index as the specified audio type
     */
    private void applyAudioAs(int position, int type) {
        // Checks in order: external storage is mounted, the playlist index is valid, the item is
        // not a live stream, and a ringtone needs a device that can make calls. Each failure shows
        // a toast that names the sound type. On success SetRingtoneService gets the item, the
        // playlist folder and the RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio337453.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Get the audio item
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                // Live streams can't be used as sounds
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio337453.this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Is this a wifi only device trying to set the ringtone?
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio337453.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to set the item as the target audio type
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The playlist folder goes with the item so the service can work out where an
                // asset lives, the same way the track info asset path does.
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
                Toast.makeText(Audio337453.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio337453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        // Only the three RingtoneManager types used in this class are named. Any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Worked case: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A remote item adds
     * a space and its URI. With no title, the URI alone is used. The result is always wrapped in
     * the listening_to string, even when the text is empty, for example for a null item.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";

        // Get the current item text
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // Add a descriptive artist/album/year string if possible
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present are joined with ", " inside the parentheses, in
                // the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                            if (hasYear) itemTitle += ", " + year;
                        } else if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) itemTitle += ", " + year;
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                // Add the item url
                if (audioItem.isRemote())
                    text = ((itemTitle.length() > 0) ? itemTitle + " " : itemTitle) + audioItem.uri;
                else
                    text = itemTitle;
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop need a connected service. Previous and next go to the service only
        // while it holds this playlist, and otherwise just move the local index and repaint.
        if (v == null) return;

        switch(v.getId()) {
            case R.id.play:
                // Hands the service this playlist and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getString(R.string.Audio337453_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio337453");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    // Play the previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    // Play the next track
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without a service holding this playlist, next only advances the local index
                    // with reason MANUAL. Nothing plays, and the list repaints to show the new
                    // current row.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a confirmation toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Switch to the next repeat mode
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (currentMode) {
                    case OFF:
                        // Switch to single track repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Switch to all tracks repeat
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Switch to no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private MenuItem refreshMenuItem; // Menu item that shows when the playlist can be refreshed
    /**
     * Set by showRefreshState when the menu item does not exist yet. It is saved across recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean progressStartPending; // Start the progress bar as soon as it's available
    private boolean needRefreshAction; // Whether refresh action is needed
    private boolean playlistExpandable; // Whether the playlist may be refreshed

    /**
     * Asks the playlist manager to load this activity's playlist file
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager reads Audio337453_playlist.json and gets the max age as MAX_AGE_MILLISECS.
        // onCreate passes 0 or one day (86400000 ms), and onRestart passes one day. The result
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent managePlaylist = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.LOAD", null, this, Audio337453_PlaylistManager.class);
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337453_playlist.json");
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managePlaylist);
    }

    /**
     * Saves this activity's playlist file to disk
     */
    private void savePlaylist() {
        // Initiate save by sending the service an intent action
        Intent managePlaylist = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.SAVE", null, this, Audio337453_PlaylistManager.class);
        // Uses the same file name as loading and expanding, so the file written here is the one
        // that later loads read.
        managePlaylist.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337453_playlist.json");

        // Hand the playlist in memory to the manager so it can be saved
        Audio337453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managePlaylist);
    }

    /**
     * Starts the refresh action bar state by showing progress
     */
    private void showRefreshState() {
        // Start the progress indicator
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with the refresh_progress layout. Setting an action view
            // of null in hideRefreshState brings the icon back.
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressStartPending = false;
        } else
            progressStartPending = true;
    }

    /**
     * Stops the refresh action bar state by showing refresh icon
     */
    private void hideRefreshState() {
        if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
        progressStartPending = false;
    }

    private Playlist playlist; // Playlist shown in the list
    /**
     * NO_POSITION is -1, the same "no request" value that the autoplay checks test with a
     * comparison of 0 or more.
     */
    private int autoPlayTrackIndex = RecyclerView.NO_POSITION; // Track requested to play automatically
    private boolean pendingAutoPlay; // Play the first track when we can actually connect to the audio service

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;

    //
    // Playback Control
    //

    private AudioService audioService;
    /**
     * Set only while the cache connection is live. It is cleared in onStop, and the context menu
     * actions fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;

    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast statusToast = null;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * These are the starting colors, used until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBinding marks a bind that has been requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Holds the visibility to apply on the next blink tick, and each tick flips it.
     */
    private boolean progressBlinkVisible = false;

    int appNameIndex = -1;

    /**
     * Created when the activity is constructed, on the main thread. showTrackInfo and the dialog
     * error paths post UI work through it.
     */
    final private Handler handler = new Handler();

    // Used to implement messaging
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop, and onStart uses null to decide
     * whether to register it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Text shown as the track title
    private String statusText;

    private int displayRotation = -1;

    // Background color of the music controls
    private int controlsBackgroundColor;

    //
    // Service Connections
    //

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Gets the service, refreshes the controls, then reconciles the two playlists. If the
        // service holds a matching non-empty playlist, this screen adopts the service's own
        // instance, so both share the same index and order. If the service holds none, or an empty
        // one, it is given this screen's playlist. Finally any pending autoplay runs and the
        // indicators update.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. A null result leaves audioService
            // null, and the checks below then skip the service work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update play/pause buttons and seek bar
            updatePlayerControls();
            didUpdateControls();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's instance, rather than keeping a copy, means later index
                // changes here are seen by the service directly.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // synchronizeCache returns false, so this call turns the service's
                        // autoplay off.
                        audioService.setAutoPlay(synchronizeCache());
                        synchronizeCache();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // With no usable service playlist, the service is given this screen's
                    // playlist, so the controls and autoplay have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(synchronizeCache());
                }
                synchronizeCache();

                // Now that the audio service is connected, we can play a track if the activity requested to
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay waits for the connection because playTrackAt sends nothing without
                    // audioService. As in refreshPlaylistView, it never interrupts playback.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // Uses the same rule as refreshPlaylistView: start only when the service is
                    // stopped, or paused on another playlist. The request is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Runs even without a playlist, so the indicators show the saved modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared file and then merges this screen's own cache file
     * into it. The order matters because the merge goes into whichever file is active.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache file
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337453_cache.dat");

            synchronizeCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            // Clears the cache listener when the cache service disconnects.
            cachedTrackInfo = null;
            synchronizeCache();
        }
    };

    private boolean cacheServiceBound;

    /**
     * Ignores every broadcast while the service holds another screen's playlist. STATE_CHANGED
     * maps the state name to the controls, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action of the intent
            String action = intent.getAction();

            // Is this activity in charge of the currently playing track?
            if (!isCurrentPlaylistPlaying()) return;

            // Handle changes to playback state
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Get info about the current state
                String stateText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // Update the UI
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        // Update controls with current track info
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // hideTrackTitle stops the pause blink and makes the current time visible
                        // again, so the time is not left hidden when playback resumes.
                        updatePlayControls(true);
                        hideTrackTitle();

                        // Update seek bar
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Stopped:

                        // Reset UI elements
                        resetSeekBar();
                        // On a stop the seek bar and time go back to zero, and the play button
                        // returns. The title is then cleared unless it already shows the no_track
                        // placeholder.
                        updatePlayControls(false);
                        hideTrackTitle();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        // Update controls with current track info
                        willUpdateControls();
                        updatePlayerControls();

                        // Update play/pause buttons
                        updatePlayControls(true);
                        hideTrackTitle();

                        break;
                    case Paused:
                        // Update play/pause buttons and blink the current time
                        updatePlayControls(false);
                        // While paused, the blink timer makes the current time flash until the
                        // next Preparing or Playing state stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list repaints after every state change so the rows can show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position
                if (seekBar != null) {
                    // Skipped while the seek bar is null, for example after onStop and before
                    // updatePlayerControls finds it again.
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the view with the current time info
                    setCurrentTime(TimeFormatter.format(position));
                } else
                    didUpdateControls();
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                willUpdateTrackTitle();

                // Update the text view
                String trackTitle = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder. When the service is stopped and
                // the title shows real text, the title is cleared instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

                // Update the view with the error message
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Both actions are received and left unhandled, so setting a sound gives no feedback on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action of the intent
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set
            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Calls synchronizeCache on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronizeCache();
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static current playlist,
     * apply the saved modes, sync it with the service and refresh the list. LOADED also saves the
     * playlist and refreshes the controls. PLAYLIST_NOT_LOADED starts an expand, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action of the intent
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service use this activity's playlist?
                boolean matchesServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode_ = getRepeatMode();
                Playlist.ShuffleMode shuffleMode_ = getShuffleMode();
                Playlist passedPlaylist = Audio337453_PlaylistManager.getCurrentPlaylist();

                // Set the new playlist to be used and refresh the view
                if (passedPlaylist != null) {
                    playlist = passedPlaylist;
                    playlist.repeatMode = repeatMode_;
                    playlist.shuffleMode = shuffleMode_;
                    // Copies the service's current track and player state into the new playlist
                    // before it replaces the one the service holds.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the playlist for this activity
                    savePlaylist();

                    // Set resume playlist position
                    if (matchesServicePlaylist) {
                        // startPosition is reset together with the new playlist, matching the
                        // other places this class hands a playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    willUpdateControls();
                    updatePlayerControls();
                    didUpdateControls();
                    // Restores the paused blink if the adopted playlist is the one paused in the
                    // service.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    synchronizeCache();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the service use this activity's playlist?
                boolean matchesServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode_ = getRepeatMode();
                Playlist.ShuffleMode shuffleMode_ = getShuffleMode();
                Playlist passedPlaylist = Audio337453_PlaylistManager.getCurrentPlaylist();

                // Set the new playlist to be used and refresh the view
                if (passedPlaylist != null) {
                    playlist = passedPlaylist;
                    playlist.repeatMode = repeatMode_;
                    playlist.shuffleMode = shuffleMode_;
                    // The expand path syncs the same way as the load path but does not save here,
                    // because the manager's SAVE_AFTER_EXPANDING already wrote the file.
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Set resume playlist position
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    synchronizeCache();
                }

                // Hide the progress bar
                hideRefreshState();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so it must be a PlaylistStatus constant.
                // Load and save errors return without any UI change.
                final String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                // Take action according to the playlist status
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        // Only a failed expand needs UI work: it stops the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            hideRefreshState();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Audio Cache
    //
    private CacheListener cachedTrackInfo;

    // Cache synchronization is disabled; always returns false
    private static boolean synchronizeCache() {
        return false;
    }

    // No-op hook before the player controls are updated; always returns true
    private static boolean willUpdateControls() {
        return true;
    }

    // No-op hook after the player controls are updated; always returns false
    private static boolean didUpdateControls() {
        return false;
    }

    // No-op hook before the now playing text is shown; always returns true
    private static boolean willUpdateTrackTitle() {
        return true;
    }

    /**
     * Returns true only when the cache service is bound, the path is non-empty, and the file at
     * the service's path for it exists on disk.
     */
    private boolean isCachedFile(String path) {
        return (cacheService != null && path != null && path.length() > 0 && (new File(cacheService.getFilePath(path))).exists());
    }

    /**
     * Copies the current track, its position and the play state to the service's playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches neither the shown one nor the new one, nothing
        // changes. If it matches the new one only, the service's current track is found in the new
        // playlist and made current. Player state is copied whenever the service holds a playlist,
        // and the new playlist is then handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) return;

                    // Find the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item being
                    // played. Otherwise the item is searched for in the new playlist, first by
                    // item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) is invalid, so the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads both modes from the preferences, so the indicators always follow what was stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Walks the playlist in the background and reconciles each ready cache entry with the files on
     * disk and with the service. Cached flags are cleared when files have gone, DOWNLOADED entries
     * are flagged or reset to NONE, queued downloads start when auto download is on, and play
     * states are set for the track being played. It returns whether anything changed, so that
     * onPostExecute can repaint.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio337453 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;
            // Without a playlist or a bound cache service, the task returns false and changes
            // nothing.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Decides once per run whether the service is playing this playlist. If not,
                    // playingItem is the empty item, so no row counts as the current one.
                    boolean serviceMatchesThis = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the playing item
                    AudioItem playingItem = serviceMatchesThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Check each track to make sure it is ready, queued, etc
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemID = item.uri;
                            boolean thisIsIt = item.isSameAs(playingItem);

                            // Only update items with existing information
                            if (activity.cacheService.isReady(itemID)) {
                                // Only entries that the cache service reports as ready are
                                // reconciled. Other tracks are left alone apart from the
                                // current-track step below.
                                CacheItem existingItem = activity.cacheService.getItem(itemID);

                                if (existingItem.cached) {
                                    // It should be cached. Does the file still exist?
                                    if (!(cacheEnabled && activity.isCachedFile(existingItem.fileName))) {
                                        activity.cacheService.setFlag(itemID, false);
                                        cacheUpdated = true;
                                    }
                                } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(existingItem.fileName))
                                        activity.cacheService.setFlag(itemID, true);
                                    else
                                        activity.cacheService.setStatus(itemID, CacheItem.CacheState.NONE);
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = existingItem.state;
                                // Queued tracks are downloaded only when auto download is enabled
                                // and the item is downloadable and not a live stream.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Download queued tracks
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceMatchesThis || !thisIsIt)) {
                                    activity.cacheService.setStatus(itemID, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // Reflect the play state of the current track
                            if (serviceMatchesThis && thisIsIt) {
                                // The current track gets STREAMING or PLAYING to match the
                                // service. A stopped service, neither playing nor paused, leaves
                                // the entry untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(itemID, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(itemID, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) continue;
                                    activity.cacheService.setStatus(itemID, CacheItem.CacheState.PAUSED);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached flags are reconciled with the
                    // files on disk. Queue and play states are left unchanged.
                    int count = activity.playlist.size();

                    // Check each track to make sure its cached file is still there
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemID = item.uri;

                            // Only update items with existing information
                            if (activity.cacheService.isReady(itemID)) {
                                CacheItem existingItem = activity.cacheService.getItem(itemID);

                                // A cached entry whose file still exists, with caching enabled, is
                                // skipped. Otherwise its flag is cleared.
                                if (existingItem.cached) {
                                    if (cacheEnabled && activity.isCachedFile(existingItem.fileName)) continue;
                                    activity.cacheService.setFlag(itemID, false);
                                } else {
                                    // A non-cached entry needs work only when it is DOWNLOADED. It
                                    // is flagged as cached if its file exists, and reset to NONE
                                    // otherwise.
                                    if (existingItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (cacheEnabled && activity.isCachedFile(existingItem.fileName))
                                        activity.cacheService.setFlag(itemID, true);
                                    else
                                        activity.cacheService.setStatus(itemID, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed in the test below, and the list
            // repaints only when a cache entry changed and the task was not cancelled.
            Boolean boolResult = (Boolean) result;

            // Refresh the list if the cache changed
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the player controls
     */
    private void updatePlayerControls()	{
        // Looks up the seek bar again on every call, because onStop nulls it. When the service
        // holds this playlist, it sets the bar's maximum, the title, the position and the total
        // time, and schedules the one-second updater while playing. Otherwise it disables the bar,
        // shows zeros and the no-track title, and repaints the list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without a loaded track, the bar is reset to 0 but stays enabled and still gets
                // the seek listener.
                if (audioService.hasTrack()) {
                    // Update the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the view lookup is pending
                    // or the title shows the placeholder, so an error message already on display
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Update the seek bar progress
                    int progress = audioService.getPosition();
                    // -1 from getPosition or getDuration means there is no value yet, and the
                    // matching label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update track duration text
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                    seekBar.setProgress(0);

                // The listener is attached again on every call. It seeks only for user drags while
                // this playlist is playing, but the time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            // Update the view with the current time info
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update play and pause buttons
                boolean isPlaying = audioService.isPlaying();
                // Play and pause follow the service's playing flag, and updatePlayControls checks
                // again that the playlist is this screen's.
                updatePlayControls(isPlaying);
            } else {
                // With no service, or a service on another playlist, the controls show an idle
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitle();

                // Update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Blinks the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick alternates the current time between visible and invisible. hideTrackTitle
        // stops the timer and leaves the time visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service is playing. The loop ends when playback
     * stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the seek bar
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // For a position of -1 the bar is given -1, which ProgressBar clamps to 0, and
                    // the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // If the audio service is still playing, this method will be called again in 1000 ms
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    didUpdateControls();
            }
        }
    };

    /**
     * Finds the seek bar if onStop cleared it, so a Stopped broadcast can still zero the bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Switch play button for pause button
     * @param show_pause
     */
    private void updatePlayControls(boolean show_pause) {
        // The pause button shows only when show_pause is set and the service holds this playlist.
        // Exactly one of the play and pause buttons is visible at a time.
        boolean playing = (show_pause && isCurrentPlaylistPlaying());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any unknown mode show the shuffle icon in secondaryColor. SHUFFLE only
        // changes the tint to primaryColor and keeps the current icon.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // Update the shuffle indicator with the new shuffle mode
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Updates the repeat indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain repeat icon, both tinted primaryColor.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // Update the repeat indicator with the new repeat mode
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays a Toast with the specified message
     * @param message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused and its text replaced, so quick toggles update the toast on
            // screen instead of queueing new ones.
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String timeTotal) {
        // The time views are looked up once and cached. They are not cleared in onStop, unlike the
        // seek bar and the title view.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeTotal);
    }

    private void setCurrentTime(String timeCurrent) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeCurrent);
    }

    private void setTrackTitle(String newTrackTitle){
        // statusText is updated even when the view is missing. It is saved under "StatusText" and
        // compared with the no_track placeholder in several places.
        statusText = newTrackTitle;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(newTrackTitle);
    }

    private void hideTrackTitle() {
        // Acts only once currentTimeView has been looked up by setCurrentTime. Before that, the
        // blink timer is left running.
        if (blinkTimer != null && currentTimeView != null) {
            // Stop blinking and show the current time
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overrides without calling super, so the base class's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
