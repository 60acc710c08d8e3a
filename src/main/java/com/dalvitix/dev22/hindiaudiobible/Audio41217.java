/*
 * Drives a playlist screen for audio tracks. It lists the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for download state, and listens for local
 * broadcasts from the player, the ringtone service and Audio41217_PlaylistManager. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded asynchronously
 * by the manager, which replies with loaded, not-loaded or expanded broadcasts. onStart binds and
 * registers, and onStop saves, unbinds and unregisters, so audioService and cacheService may be
 * null whenever their service is not connected. Track info, ringtone permissions and
 * write-settings access each run as a chain of dialogs and callbacks that share pending fields.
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

public class Audio41217 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	/**
	 * Static, so one helper instance is shared by every instance of this activity. isHelperEnabled
	 * asks it about this activity, passing the string "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	private static boolean autoResume = true;

    @Override
    protected final boolean isHelperEnabled() { return adHelper.isEnabled(this, "none"); }
    
    @Override
    public final String[] getActivityClasses() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
    	return getString(R.string.Audio41217_activity_title);
    }

    @Override
    protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Last background color given to the music controls bar. It only changes when
     * applyToolbarColors receives a real color rather than the -1 sentinel.
     */
    private int barColor;

    @Override
    protected final void applyToolbarColors(int bgColor, int fgColor) {
        // -1 means no background override, so the controls bar keeps whatever color it already
        // has.
        if (bgColor != -1) {
            barColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        // Foreground colors are applied even when the background is left alone, because
        // applyColors resolves them independently.
        applyColors(fgColor);
    }

    private void applyColors(int fgColor) {
        // -1 means: take the foreground color from the toolbar theme.
        if (fgColor == -1) {
            // If the toolbar theme attribute does not resolve (id 0), activeColor keeps its
            // previous value, which on the first call is the field initializer.
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        }
        else {
            activeColor = fgColor;
        }

        // inactiveColor starts equal to activeColor so the shuffle and repeat indicators still get
        // a tint without a toolbar theme. With a theme, ThemeUtils derives it from the themed
        // context and activeColor.
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyle),
                    activeColor);
        }

        // Play, pause, prev, next and the title and time texts take the active color. Shuffle and
        // repeat start with the inactive color, and updateShuffleIcon and updateRepeatIcon later
        // retint them to match the current mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingView = (TextView)findViewById(R.id.track_title);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Tints read by updateShuffleIcon and updateRepeatIcon. applyColors replaces both, either from
     * the toolbar theme or from the caller's color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Builds the analytics event name from a fixed label. "Audio" is lower-cased and "_event" is
     * appended, giving "audio_event".
     */
    private static String getEventName() {
        String text = "Audio";

        if (text != null) {
            text = text.toLowerCase();
        }

        return text + "_event";
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It is null until
     * the first connection.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
     * bindService call still in flight, so onStart does not bind a second time before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * onStart creates and registers these receivers and onStop unregisters them and sets them back
     * to null. A null field therefore means not registered, and both methods rely on that check.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Views are looked up lazily and cached. onStop clears seekBar and titleView, and playTrack
     * also clears titleView so that the next updatePlayerUi takes the title from the service
     * again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;

    /**
     * Passed to LabelFormatter.getLabel to build the share text when no track text could be
     * produced.
     */
    int trackIndex = -1;

    /**
     * These hold the request code (one of the REQUEST_ constants) and the track index across the
     * rationale dialog, the system permission prompt and the write-settings screen. -1 in either
     * field means nothing is pending. Despite its name, pendingPermissionType carries the item
     * index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Codes 1 to 3 pick the RingtoneManager type in requestStoragePermission and
     * onRequestPermissionsResult. REQUEST_WRITE_SETTINGS is only passed to startActivityForResult
     * and checked again in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Player service connection. On connect it first refreshes the controls, then reconciles
     * playlists. A non-empty service playlist that matches ours replaces the local instance, so
     * both sides share one object. An empty or missing service playlist receives ours. A non-empty
     * one that does not match is left alone. Pending auto-play requests are served last, once the
     * playlist is in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            
            // If the service is paused on this playlist, the blinker starts so the elapsed time
            // flashes while paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // The service is told to start from position 0 with autoplay off. The same
                        // setPlaylist, startPosition and setAutoPlay(false) sequence recurs in
                        // playTrack and in the context-menu actions.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Only a service with no playlist, or an empty one, is given the local
                    // playlist here. A service busy with another non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                
                // autoPlayTrack comes from the AutoPlayTrack intent extra. The track starts only
                // when the service is stopped, or paused on a different playlist, so a session
                // that is already running is not interrupted. The request is consumed either way.
                // Example: extra 3 with the service stopped plays track 3, then autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                	if (audioService.isStopped()
                			|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                		playTrack(autoPlayTrack);
                	}
                	autoPlayTrack = -1;
                	autoPlayPending = false;
                }
                else if (autoPlayPending) {
                	playTrack(0);
                	autoPlayPending = false;
                }
            }

            // Icons are refreshed from the stored preferences. getShuffleMode and getRepeatMode
            // prefer those over the playlist's and the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    
    /**
     * Cache service connection. On connect it calls switchFile with the shared cache file and then
     * loadAndMerge with this screen's own file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio41217_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            lastTrackInfoTask = null;
        }
    };
    
    /**
     * Each time BlinkTimer runs this, it toggles the elapsed-time view between visible and
     * invisible; the title view is not touched. Playback pause starts the timer, and
     * startTitleBlink stops it and forces the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Starts false, so the first run hides the elapsed time, the second shows it again, and so on.
     */
    private boolean titleVisible = false;

    private final Handler handler = new Handler();
    /**
     * Polls the service position once per second, updating the seek bar and the elapsed text. It
     * reposts itself only while the service reports playing, so the loop ends by itself on pause
     * or stop and is restarted by updatePlayerUi. A null seekBar, set in onStop, also ends it. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setElapsedText(TimeFormatter.format(progress));
                    }
                   else {
                        seekBar.setProgress(progress);
                        setElapsedText("0:00");
                    }                

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            
        }
    };

    /**
     * Contents of the track-info dialog. They are kept in fields so onPrepareDialog can rebuild
     * the dialog and onSaveInstanceState can carry it across recreation. trackInfoScrollY restores
     * the description's scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_INFO),
     * read by onPrepareDialog to choose the fetch task, and cleared when the info is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    
    boolean showingTrackInfo;
    /**
     * Compared by isNewPage with a live stream's uri. A match makes onPrepareDialog show empty
     * metadata at once instead of starting MetadataFetchTask. It is saved and restored with the
     * instance state.
     */
    volatile String lastInvalidPage;
    private CacheListener lastTrackInfoTask;

    /**
     * expandablePlaylist decides whether the playlist comes from the manager. needRefresh keeps
     * the refresh menu item. startProgressPending remembers a spinner request made before the menu
     * existed. autoPlayTrack is a one-shot track index from the launch intent, -1 for none.
     */
    private boolean expandablePlaylist;
    private boolean startProgressPending;
    private boolean retainingInstance;
    private boolean autoPlayPending;
    private boolean needRefresh;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Assigned in onCreateOptionsMenu only when needRefresh is set. showRefreshItem and
     * hideRefreshItem swap its action view to show or remove a progress indicator.
     */
    private MenuItem refreshMenuItem;

    /**
     * These flags gate both the context-menu entries and their handlers. With these values, only
     * the track-info and share entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The current track list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and onServiceConnected may swap in the service's matching instance.
     */
    private Playlist playlist;

    /**
     * Wires up the controls, restores saved dialog and menu state, then picks where the playlist
     * comes from. While the manager is busy it only records whether a refresh item is needed. An
     * expandable playlist is loaded from its saved JSON. A fixed playlist is built straight from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        boolean restoringState = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41217_activity_title);

        // inflate() replaces the stub with the controls layout. Passing -1 (View.NO_ID) to
        // setInflatedId leaves the inflated root with the id its own layout gives it, and
        // applyToolbarColors later looks that id up as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them repeatedly.
        // The other buttons only need this activity as their click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not alter its own size. The layout
        // manager is kept in a field so savePosition can read the scroll position and
        // refreshAdapter can set it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasExtras = false;

        // Restoring after recreation: dialog contents, status text and menu flags come back from
        // the bundle written by onSaveInstanceState. A restored pendingItem marks a track-info
        // fetch that was in progress, and this later changes the maximum age passed to
        // loadPlaylist.
        if (savedInstanceState != null) {
            restoringState = true;

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasExtras = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown at once, before the service reconnects and
            // updatePlayerUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no auto-play request. The request is consumed by onServiceConnected or
            // refreshAdapter, whichever first runs with both a playlist and a service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is already busy, so no new load is started here. needRefresh is recomputed
        // only on a fresh start, because a restored bundle already carries it. The spinner is
        // requested only while an expansion is running.
        if (Audio41217_PlaylistManager.isLoadingOrExpanding(this)) {
            if (!restoringState) {
                needRefresh = expandablePlaylist = Playlist.isExpandable(this,
                        R.array.Audio41217_track_types, R.array.Audio41217_track_files);
            }

            if (Audio41217_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        else {
            expandablePlaylist = Playlist.isExpandable(this,
                    R.array.Audio41217_track_types, R.array.Audio41217_track_files);

            if (expandablePlaylist) {
                needRefresh = true;

                // Normally 86,400,000 ms (60*60*24*1000, one day) is passed. 0 is passed when
                // track info was showing or being fetched before recreation.
                long maxAge = (showingTrackInfo || hasExtras) ? 0 : 60 * 60 * 24 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // Not expandable: the playlist is assembled synchronously from the four parallel
                // resource arrays, using the stored shuffle and repeat modes and the class name as
                // its id. The adapter can then be filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio41217/playlist_351960_214224_41217";
                expander = expander.addTracks(this, R.array.Audio41217_track_files,
                        R.array.Audio41217_track_titles,
                        R.array.Audio41217_track_descriptions,
                        R.array.Audio41217_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

         if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyColors resolve the foreground color from the toolbar theme. The call comes
        // after the controls stub has been inflated, so the views it tints exist.
        applyColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Re-establish the connection to the Service
        // (onStop() disconnects from the Service)
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before onServiceConnected does not bind
            // again. onStop clears it together with serviceBound.
            serviceBinding = true;

            // The START action carries PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it
            // is not already running.
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start unless it is still bound. onStop releases it
        // and nulls cacheService.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent through the same
        // manager inside this process arrive. The filter covers the five player notifications that
        // AudioServiceReceiver handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's replies (loaded, not loaded, saved, expanded, error) are all handled in
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference exists now. onServiceConnected
        // calls it again once the connection is made.
        updatePlayerUi();
    }

    /**
     * Only manager-backed playlists act here, and ads are refreshed. An EXPANDED status runs the
     * expansion again. A SAVED status reloads the saved JSON with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandablePlaylist) {
            AdManager.refresh();
            PlaylistStatus status = Audio41217_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000); // 1 day in milliseconds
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

        // Scroll position and playback state are written on every pause, so refreshAdapter can
        // scroll back to the same row later.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while an expansion is running, because expandPlaylist already asks the
        // manager to save after expanding.
        if (expandablePlaylist && !Audio41217_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        
        // cancel(true) makes the loop in doInBackground stop at its next isCancelled() check, and
        // it also suppresses the list refresh in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with binding in onStart. Both flags drop, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next updatePlayerUi and setTrackTitle look the views up again.
        // A null seekBar also stops progressUpdater from rescheduling.
        titleView = null;
        seekBar = null;

        // Removes any refresh spinner and drops any pending request to show one.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts a running track-info fetch before the activity goes away. The
        // blinker is stopped too, so it no longer toggles the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while the info dialog is showing.
        // Otherwise nothing is written, and onCreate falls back to 0.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The empty
     * template built here carries path, modes and id, and it goes through the static
     * setCurrentPlaylist before the service starts, so it must be set first. The result comes back
     * as PLAYLIST_EXPANDED. That broadcast, or an ERROR_EXPANDING error, hides the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41217_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio41217/playlist_351960_214224_41217";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41217_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41217_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41217_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41217_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41217_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41217_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. Then it scrolls to the
     * row saved by savePosition, or 0 if none was saved. If both playlist and service exist, it
     * serves a pending auto-play request: the track plays when the service is stopped or paused on
     * another playlist, and a playing service is left alone. Example: autoPlayTrack 2 with the
     * service paused on this playlist gives playNow true, nothing plays, and autoPlayTrack becomes
     * -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41217);
            recyclerView.setAdapter(adapter);
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playNow = false;

            if (autoPlayTrack >= 0) {
                playNow = playlist.matches(audioService.getPlaylist());

                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !playNow) {
                        playTrack(autoPlayTrack);
                    }
                }
                else {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                playNow = playlist.matches(audioService.getPlaylist());

                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !playNow) {
                        playTrack(0);
                    }
                }
                else {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Record Analytics event.
        getEventName();
        getString(R.string.Audio41217_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41217");
    }

    /**
     * Marks the track as current, then asks the service to play it through a play-action intent
     * carrying TRACK_INDEX. The item is looked up through the adapter, so nothing is sent before
     * refreshAdapter has created the adapter, or for an index the adapter cannot resolve. If the
     * service is not bound, the same intent is used to bind; otherwise the controls refresh now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playNowItem = adapter != null
                ? adapter.getItem(position) : null;

        if (playNowItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updatePlayerUi take the title from the service, and makes
            // setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The preference value wins. The playlist's and the service's modes are only fallbacks when no
     * preferences object exists. A missing key yields OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored name first, with SEQUENTIAL when the key is
     * missing, and an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Shuffle mode is stored under the key PLAYLIST_MODE. Both keys live in the named file opened
     * by getPreferences4, which is separate from the activity-private file that savePosition uses.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE  = "REPEAT_MODE";

    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, then persists
     * it. commit() writes synchronously, so the next getRepeatMode reads the new value. A null or
     * empty message shows no toast, which keeps menu selections silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist immediately. The service's playlist gets
     * the same mode, but is only reshuffled when it does not match the local one, since after
     * onServiceConnected both may be one instance that was already shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist, the condition is true, so the service's playlist is
                // shuffled on its own.
                if (playlist != null ? !servicePlaylist.matches((Object) playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index. They go into the activity-private preferences with commit().
     */
    private void savePosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is either forced into the toolbar or removed entirely. The refresh item
     * survives only when needRefresh is set, and if showRefreshItem was called before the menu
     * existed, startProgressPending makes its spinner appear now. The result comes from the base
     * class createOptionsMenu with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the current mode.
     * SEQUENTIAL checks shuffle off and any other mode checks it on. For repeat, ONE_TRACK and
     * ALL_TRACKS map to their entries and any other mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists, and unhandled items fall
     * through to the base class. The shuffle entries change the mode but leave handled false, so
     * the base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // A null message keeps the shuffle change silent, unlike the toggle button in onClick.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The position is saved first, so refreshAdapter can scroll back once the expanded
            // playlist arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                // Record Analytics event.
                getEventName();
                getString(R.string.Audio41217_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41217");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }

            // Text is chosen in priority order. First comes the service's now-playing text, unless
            // it equals the no-track string, followed by the uri of a remote current item. Next is
            // the local playlist's current item through buildNowPlayingText. Last is a generic
            // label. The text is sent with ACTION_SEND as plain text.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and its playlist matches the local one. Most control
     * updates, prev and next, and all player broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry uses its group id for the action and the row position as its item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position. The ringtone
     * entry also requires telephony according to hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids that onContextItemSelected switches on. The protected values 11 to 19 are also
     * handled there.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;

    protected static final int CONTEXT_MENU_PLAY_NOW = 14;
    protected static final int CONTEXT_MENU_PLAY = 15;

    protected static final int CONTEXT_MENU_PLAY_NEXT = 16;
    protected static final int CONTEXT_MENU_MOVE_UP = 17;
    protected static final int CONTEXT_MENU_MOVE_TO_TOP = 18;
    protected static final int CONTEXT_MENU_ADD_TO_QUEUE = 11;
    protected static final int CONTEXT_MENU_DOWNLOAD = 12;
    protected static final int CONTEXT_MENU_STOP_DOWNLOADING = 13;
    protected static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * The item id is the track index stored when the menu was built. -1 goes straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    // From API level M, setting a ringtone needs write-settings access. Without
                    // it, the settings screen is requested first, and onActivityResult then
                    // continues to the storage check with the stored request.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, itemIndex);
                    }
                    else {
                        requestSettingsPermission(REQUEST_RINGTONE, itemIndex);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, itemIndex);
                    }
                    else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, itemIndex);
                    }
                    else {
                        requestSettingsPermission(REQUEST_ALARM, itemIndex);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, trackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Both play entries behave the same: they play the row and log a Play event.
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(itemIndex);
                getEventName();
                getString(R.string.Audio41217_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41217");
                return true;
            case CONTEXT_MENU_PLAY:
                playTrack(itemIndex);
                getEventName();
                getString(R.string.Audio41217_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41217");
                return true;

            case CONTEXT_MENU_PLAY_NEXT: {
                boolean movedNext = false;

                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                    if (isSamePlaylist) {
                        movedNext = playlist.isCurrentIndex(itemIndex);
                    }

                    if (movedNext) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_MOVE_UP: {
                boolean movedUp = false;

                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                    if (isSamePlaylist) {
                        movedUp = playlist.isCurrentIndex(itemIndex);
                    }

                    if (movedUp) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }

            // If the row is the service's current track on this playlist, playback seeks to 0. In
            // both branches, the cached progress for that uri is reset to 0 when the cache service
            // is bound, and the list is redrawn so rows show the new progress.
            case CONTEXT_MENU_MOVE_TO_TOP: {
                boolean movedUp = false;

                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                    if (isSamePlaylist) {
                        movedUp = playlist.isCurrentIndex(itemIndex);
                    }

                    if (movedUp) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String uri = playlist.getUri(itemIndex);
                            cacheService.setProgress(uri, 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        String uri = playlist.getUri(itemIndex);
                        cacheService.setProgress(uri, 0);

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

            // Only downloadable, non-live items are handled. A PLAY intent for this row carries
            // the playlist id, the manager prefix, the title and a PendingIntent that reloads the
            // saved playlist JSON. It is wrapped in a PendingIntent and handed to the cache
            // service with the download request: directly when the service is bound, otherwise
            // through a DOWNLOAD intent with AUTOPLAY true.
            case CONTEXT_MENU_ADD_TO_QUEUE: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // system treats PendingIntents whose intents differ only in extras as the
                        // same one, so sharing a code would reuse an older intent's extras.
                        int intentId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
                                this, AudioService.class);

                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }

                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41217_PlaylistManager.getActionPrefix());

                        boolean hasCustomTitle = (trackTitle != null && !trackTitle.isEmpty());
                        if (hasCustomTitle) {
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio41217_PlaylistManager.createLoadIntent(this, "Audio41217_playlist.json");
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio41217_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio41217");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            }

            // Live streams are never downloaded. A bound cache service is called directly;
            // otherwise the request goes through a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            }
            // Cancelling requires a bound cache service; there is no intent path here.
            case CONTEXT_MENU_STOP_DOWNLOADING: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Same direct-or-intent pattern as downloading, using the DELETE action.
            case CONTEXT_MENU_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog. onCreateDialog builds each dialog
     * and onPrepareDialog fills it.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The last text set as the track title. It is saved with the instance state and compared with
     * the no-track string to decide whether the service's title should replace it.
     */
    private String statusText;

    /**
     * Stores the request and the item first, because the rationale dialog listener and
     * onRequestPermissionsResult read them back. If write-storage access is already granted, it
     * maps the request code to a RingtoneManager type and calls setAsRingtone at once. Otherwise
     * it asks the system, after a rationale dialog when the platform suggests one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemIndex;

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored request code. Cancel shares
                        // this listener and clears the pending request instead.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio41217.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reached only on the granted path. The other paths clear these fields in their own
        // callbacks.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * Back goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For the three ringtone requests, the first grant result decides, and an empty result array,
     * which the platform sends for an interrupted request, counts as denied. pendingPermissionType
     * still holds the item index stored before the request. Afterwards the pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains why write-settings access is needed. OK opens the system settings screen for this
     * package through startActivityForResult with REQUEST_WRITE_SETTINGS, and the stored request
     * and item let onActivityResult resume afterwards. Cancel or Back clears them.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme makes the settings screen open directly on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Write-settings access became a separate grant in API level M. Below that level the method
     * returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Receives a fetched item and its metadata, clears the fetch state, then posts the UI work to
     * the handler created with the activity, so callers off the main thread are fine. Without
     * metadata the dialog shows only the item title. With metadata, the song title is appended
     * after a blank line and a block of status lines is built. Artist, album and year are always
     * emptied, which hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_INFO);

                // Comparing with StreamMetadata.empty() by reference treats that shared empty
                // value the same as null.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String lineSeparator = System.getProperty("line.separator");

                    if (metadata.getSongTitle().length() > 0) {
                        // Example: item title "A" and song title "B" give "A", an empty line, then
                        // "B", using the platform line separator.
                        trackInfoTitle = item.title + lineSeparator +
                            lineSeparator + metadata.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // The first line reports online or offline depending on whether
                    // metadata.status is non-zero. Current and unique listeners, peak listeners,
                    // max listeners and bitrate follow, each on its own line.
                    trackInfoShoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                           lineSeparator + getString(R.string.metadata_bitrate,
                           metadata.bitrate);
                }

                // The scroll offset is reset so a new dialog starts at the top of the description.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";         
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            	final boolean isNewPage = isNewPage(item.uri);
            	if (isNewPage) Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            	else Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
            }
        });
    }

    /**
     * False for a null url or one equal to lastInvalidPage. While lastInvalidPage is null, every
     * non-null url counts as new.
     */
    private boolean isNewPage(String url) {
        return url != null && !url.equals(lastInvalidPage);
    }	

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills in the content on every show.
     * Cancelling the progress dialog with Back cancels the running fetch, and removeDialog
     * discards the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_INFO: {
                // Return the "getting track info" dialog.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }

            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its text views and scroll view. OK and cancel both
            // clear showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                // Return a track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream status, description)
     * has a heading, a divider line and a text view. They are shown together when the section's
     * text is non-empty and set to GONE otherwise. For the progress dialog, it starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is shown outside the track-info flow or its view
            // has not been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                }
                else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog's layout pass, when the
                        // description has a height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Choosing the task: live streams use MetadataFetchTask, unless their uri equals
            // lastInvalidPage, in which case empty metadata is shown at once. Bundled assets are
            // opened with AssetManager.openFd. Anything else uses RemoteFetchTask. The task is
            // kept in trackInfoTask so the cancel listener and onDestroy can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!isNewPage(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    else {
                        pendingItem = item;
                        Audio41217TrackInfoDownloadCallback listener = new Audio41217TrackInfoDownloadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
                else {
                    pendingItem = item;
                    Audio41217TrackInfoMetadataCallback listener = new Audio41217TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio41217TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, a failure runnable is posted and the error is logged to
                // analytics.
                if (handler != null) {
                    handler.post(new Audio41217TrackInfoFailureRunnable(this));
                }       
            	Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returning from the write-settings screen: if access is now granted, the stored request
     * resumes through requestStoragePermission; if not, the request is cleared. The base class
     * still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise only PHONE_TYPE_NONE means
     * the device has none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony present for TYPE_RINGTONE. Each failure shows its own toast. When all
     * pass, it hands the item, the playlist folder and the type to SetRingtoneService, whose
     * RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int itemIndex, int whichRingtone) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(whichRingtone)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        if (whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                if (audioItem != null) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", whichRingtone);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(whichRingtone)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds the title, followed by any album, artist and year in parentheses, joined by commas in
     * that order with missing parts skipped. Remote items then append their uri after a space.
     * Without a title, the uri alone is used. The result is always passed through the listening_to
     * format, so a null item yields that format with an empty string. Example: title "T", album
     * "A", no artist, year "Y" gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String s = nowPlayingText + " (";

                    if (hasAlbum) {
                        s += album;

                        if (hasArtist) {
                            s += ", " + artist;

                            if (hasYear) {
                                s += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }

                    nowPlayingText = s + ")";
                }

                // Example: a remote item titled "T" with uri "u" becomes "T u" before formatting.
                if (audioItem.isRemote() && nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }

                if (audioItem.isRemote()) {
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String fileName = audioItem.uri;

                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Play hands the local playlist to the service and starts its current index, or 0 when there
     * is no playlist. Prev and next go through the service only while it plays this playlist;
     * otherwise they only move the local playlist's index and redraw the list. Shuffle toggles
     * between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
     * toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio41217_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41217");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
 			    }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // isPlayingThisPlaylist has already checked audioService for null, so the service's
            // actions can be read here.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view. If onCreateOptionsMenu has not yet assigned
     * refreshMenuItem, it only sets startProgressPending, and the spinner appears when the menu is
     * built.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. When the service plays this
     * playlist, it enables seeking, sets the bar's maximum to the track duration, shows position
     * and duration (-1 shown as 0:00), refreshes the title when needed, and starts progressUpdater
     * while playing. Otherwise it resets the controls to 0:00 and the no-track title, and redraws
     * the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // An existing status such as an error message is kept, unless the title view
                    // was cleared or the no-track text is showing.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setElapsedText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only while this
                // playlist is playing, but the elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setElapsedText("0:00");
                setTotalText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON with the given maximum age in milliseconds. It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded reply starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.action.LOAD",
                null, this, Audio41217_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41217_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist slot, so it must be
     * set before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.action.SAVE",
                null, this, Audio41217_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41217_playlist.json");
        Audio41217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is visible only when asked for and the service is playing this playlist, and play is
     * visible in every other case. Passing true while another playlist plays therefore still shows
     * play.
     */
    private void setPlayPauseVisible(boolean isVisible) {
        boolean currentlyPlaying = isVisible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode restore the plain shuffle drawable with the inactive tint.
     * SHUFFLE keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the inactive tint. ONE_TRACK uses
     * the repeat-one drawable and ALL_TRACKS the plain drawable, both ending with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused, so rapid toggles replace its text instead of stacking new
     * toasts.
     */
    private void showToast(String text) {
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
     * Time views are looked up on first use and cached. updatePlayerUi and progressUpdater call
     * these helpers repeatedly.
     */
    private void setTotalText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setElapsedText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also stores the text in statusText, so it survives recreation and can be compared against
     * the no-track string later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blinker and leaves the elapsed-time view visible, which ends any pause blinking.
     * It does not start blinking.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this playlist. STATE_CHANGED
     * adjusts the controls per state. Preparing shows the title and resets the position, Playing
     * refreshes all controls, Paused starts the blinker, and Stopped resets to 0:00 and blanks a
     * real title. The list is redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylist = isPlayingThisPlaylist();

            if (!currentPlaylist) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        startTitleBlink();
                        break;
                    }

                    case Paused: {
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        setPlayPauseVisible(false);
                        startTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setElapsedText(TimeFormatter.format(progress));
                }
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. New text that arrives while the service
                // is stopped is blanked when a real title is showing, in line with how Stopped
                // clears the title.
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");

                boolean hasNewTitle = nowPlayingText != null &&
                        nowPlayingText.length() != 0;

                if (hasNewTitle) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title and is kept in statusText like any
                // other title.
                String errorMessage = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's results. For loaded or expanded playlists, it swaps in the new
     * playlist with the stored modes, lets adjustPlaylist carry the service's current track over,
     * redraws, and hands the playlist to the service when the flag computed first allows it. Only
     * the loaded branch saves again and refreshes the controls, and only the expanded branch hides
     * the spinner. A not-loaded reply starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service is compared with the old
                // list. A service with no playlist also qualifies.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Refresh repeat & shuffle modes and the current track list
                // based on the new playlist and update the screen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio41217_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adjustPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio41217_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adjustPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for an unknown name. Of the error statuses,
                    // only ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Carries the service's current track over to a new playlist. If the service's playlist
     * matches neither the old local playlist nor the new one, the method returns without changes.
     * When it matches only the new one, the service's index is kept if the item at that index is
     * still the service's current item; otherwise that item is searched in the new list, first by
     * item and then by uri, and the index is set only if it is found. In every other case the
     * player state is copied and the service receives the new playlist.
     */
    private void adjustPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();
            boolean isSamePlaylist = servicePlaylist.matches((Object) playlist);

            if (!isSamePlaylist) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                int position = servicePlaylist.getCurrentIndex();

                // Example: service index -1 with current item X, and X found at index 6 of the new
                // list, gives index 6.
                if (position == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(position),
                        audioService.getCurrentItem())) {

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        position = newPlaylist.indexOf(item);

                        if (position == -1) {
                            position = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        position = -1;
                    }
                }

                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }

            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks that
     * the file exists at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache records with files on disk and with playback, on a background thread, and
     * returns whether anything changed. onPostExecute redraws the list only in that case, and not
     * after cancellation. Records flagged cached lose the flag when caching is off or the file is
     * gone, and DOWNLOADED records become cached or reset to NONE. With a connected service,
     * queued items download when auto-download is on, PLAYING or STREAMING marks on other tracks
     * become STOPPED, and the current track is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean keepCached = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem playing = isPlayingPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once cancel() has been requested. count is read once,
                    // so one pass covers the playlist size seen at its start.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled();
                            i++) {

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playing);

                            if (cacheService.isReady(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean isCached = cacheEnabled && cachedFileExists(cacheItem.fileName);

                                    if (!isCached) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && cachedFileExists(cacheItem.fileName);

                                    if (isCached) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (keepCached && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) {
                                    // A track counts as current only when the service is on this
                                    // playlist and isSameAs matches its current item.
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark is set from live playback state even when
                            // its cache record was not ready. A stopped service leaves the mark
                            // unchanged.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled();
                            i++) {

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isReady(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean isCached = cacheEnabled && cachedFileExists(cacheItem.fileName);

                                    if (!isCached) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && cachedFileExists(cacheItem.fileName);

                                    if (isCached) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        Audio41217 activity;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
