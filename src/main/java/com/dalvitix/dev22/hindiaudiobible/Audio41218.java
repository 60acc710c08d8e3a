/*
 * Shows one fixed audio playlist as a list with music controls, and keeps that list in step with a
 * bound playback service and a bound cache service. The playlist either comes straight from
 * resource arrays or, when expandable, from Audio41218_PlaylistManager: this activity starts a
 * LOAD or EXPAND intent, parks playlists in the manager's static loaded-playlist slot, and picks
 * the result up when PlaylistManagerReceiver gets the matching local broadcast. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it in reverse and saves
 * the playlist. Buttons, menus and list clicks send action intents to AudioService. The service's
 * state broadcasts come back through AudioServiceReceiver, which drives the seek bar, the play and
 * pause buttons, the title and the blinking time. Shuffle and repeat modes live in a named
 * SharedPreferences file and are pushed into both the activity's and the service's playlist.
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

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener; refreshPlaylistView passes this for all three roles when it creates
 * the PlaylistAdapter.
 */
public class Audio41218
extends
		AndromoActivity
implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{

	private static boolean enabled = true;

	/**
	 * The field is static, so one helper object serves every instance of this activity;
	 * isHelperEnabled asks it with this activity and the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled( this, "none" );
	}

	@Override
	public final String[] getActivityClasses()
	{
		// The class names come from a string-array resource rather than from code, so the list can
		// change without touching this class.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString( R.string.Audio41218_activity_title );
	}

	/**
	 * The name is built at run time: "Audio" lowercased gives "audio", and appending "_" and
	 * "event" gives "audio_event".
	 */
	static private String getEventName()
	{
		return ("Audio").toLowerCase() + "_" + "event";
	}

	@Override
	protected final void setContentLayout()
	{
		// onCreate calls setHasFixedSize on R.id.recycler without a null check, so the layout set
		// here must contain that view.
		setContentView( R.layout.audio_main );
	}

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers; local broadcasts reach only receivers in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled with interruption and cleared in onStop, so no reconciliation pass keeps running
	 * against an activity that is no longer visible.
	 */
	private CacheSyncTask cacheSyncTask;

	// Connections to the services.

	private AudioService audioService;
	/**
	 * Set by cacheConnection once the binder arrives and nulled in onStop; while it is null, the
	 * context-menu cache actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it only when the field is null, and onStop unregisters it and nulls it again,
	 * so a repeated onStart never registers twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated once when onCreateDialog builds dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The fetch currently running for the track-info dialog; cancelled in onDestroy or when the
	 * progress dialog is cancelled, and cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Survives recreation through the saved-state bundle; isNewHtml compares URLs against it to
	 * decide whether a live stream's metadata is fetched again. Being volatile, a write on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBad7Html;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu entry whose action view is swapped for a progress spinner; null before the menu is
	 * created and whenever the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh began before the menu existed, so onCreateOptionsMenu can start the
	 * spinner once refreshItem is known; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is produced by the manager service (load or expand) instead of being
	 * built directly from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * onCreate restores it to choose the playlist age.
	 */
	boolean showingTrackInfo;
	/**
	 * Can be swapped for another object: the service's own playlist when it matches on connect, or
	 * the manager's loaded playlist after a LOADED or EXPANDED broadcast.
	 */
	private Playlist currentPlaylist;
	private CacheListener cacheListener;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Passed to LabelFormatter.getLabel to build the share text when nothing better is known about
	 * the current track.
	 */
	int labelIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * A color of -1 means "take the foreground color of the toolbar theme"; any other value is
	 * used as is. The inactive color is derived from the active one and paints only the shuffle
	 * and repeat indicators, which updateShuffleIcon and updateRepeatIcon later recolor by mode.
	 */
	private void applyTheme( final int color )
	{
		// Colorize play and pause buttons.
		if( color == -1 )
		{
			final int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			// When the toolbar theme attribute does not resolve, themeId is 0 and activeColor
			// keeps whatever value it already had.
			if( themeId != 0 )
			{
				activeColor = ThemeUtils.getForegroundColor( ThemeUtils.getThemedContext( this, themeId ) );
			}
		}
		else
		{
			activeColor = color;
		}
		// Defaulting to the active color means that without a resolvable theme the indicators look
		// the same as the other controls.
		inactiveColor = activeColor;
		final int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if( themeId != 0 )
		{
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeId ), activeColor );
		}
		final ImageView playButtonView = (ImageView) findViewById( R.id.play );
		if( playButtonView != null )
		{
			playButtonView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView pauseButtonView = (ImageView) findViewById( R.id.pause );
		if( pauseButtonView != null )
		{
			pauseButtonView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView titleView = (TextView) findViewById( R.id.track_title );
		if( titleView != null )
		{
			titleView.setTextColor( activeColor );
		}
		final TextView currentTimeView = (TextView) findViewById( R.id.time_current );
		if( currentTimeView != null )
		{
			currentTimeView.setTextColor( activeColor );
		}
		final ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if( prevButton != null )
		{
			prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView nextButton = (ImageView) findViewById( R.id.next );
		if( nextButton != null )
		{
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null )
		{
			shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeatButton != null )
		{
			repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView totalTimeView = (TextView) findViewById( R.id.time_total );
		if( totalTimeView != null )
		{
			totalTimeView.setTextColor( activeColor );
		}
	}

	@Override
	protected final void applyToolbarColors( final int controlsColor, final int color )
	{
		// A controls color of -1 leaves the control bar's background untouched, while color is
		// passed on unchanged, so -1 there also means a theme-derived color.
		if( controlsColor != -1 )
		{
			this.controlsColor = controlsColor;
			final LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if( controls != null )
			{
				controls.setBackgroundColor( this.controlsColor );
			}
		}
		applyTheme( color );
	}

	@Override
	public final void refreshAds()
	{
		// The banner is reloaded into the same contentAdLayout that onCreate fills.
		super.refreshAds();

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		// Order matters below: the control stub must be inflated before the buttons are looked up,
		// and the list must be configured before refreshPlaylistView runs, because that method
		// returns early without a RecyclerView.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Audio41218_activity_title );

		// CONFIGURE MUSIC CONTROLS
		final ViewStub controlStub = (ViewStub) findViewById( R.id.music_controls );
		if( controlStub != null )
		{
			controlStub.setLayoutResource( R.layout.music_controls );
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			controlStub.setInflatedId( ViewStub.NO_ID );
			final View inflated = controlStub.inflate();
			if( inflated == null )
			{
				controlStub.setVisibility( View.GONE );
			}
		}
		// Play and pause are kept in fields because updateControls toggles their visibility later;
		// the other buttons need only a click listener.
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if( button != null )
		{
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.next );
		if( button != null )
		{
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( button != null )
		{
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if( button != null )
		{
			button.setOnClickListener( this );
		}

		// CONFIGURE LIST
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true ); // Improves performance.
		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Becomes true when restored state shows the track-info dialog open or a track-info fetch
		// in progress; in that case the playlist is loaded with a maximum age of 0 instead of one
		// day.
		boolean trackInfoNew = false;

		if( savedInstanceState != null )
		{
			// The keys read here are the same ones onSaveInstanceState writes; a missing key
			// restores as false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoNew = showingTrackInfo;

			// restore cache of last bad 7.html request.
			lastBad7Html = savedInstanceState.getString( "LastBad7Html" );

			// Restore whether or not we were getting track info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A restored pendingItem means a track-info fetch was cut short by recreation, and it
			// is treated like an open dialog.
			if( pendingItem != null )
			{
				trackInfoNew = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// The title is restored through setTrackTitle so both statusText and the title view
			// are set.
			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null )
			{
				setTrackTitle( statusText );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if( intent != null )
		{
			// The default of -1 means no track is to be played automatically; otherwise the index
			// is consumed once, by refreshPlaylistView or by the service connection, whichever can
			// act first.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// If the manager is already loading or expanding (for example after a rotation in
		// mid-load), no new load is started; the broadcast from that run will deliver the
		// playlist. Only a fresh start must compute expandability here, because otherwise it was
		// restored from the bundle.
		if( Audio41218_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			if( savedInstanceState == null )
			{
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio41218_track_types,
								R.array.Audio41218_track_files
								);
				needRefreshAction = playlistExpandable;
			}

			// Currently loading or expanding.
			if( Audio41218_PlaylistManager.isExpanding( this ) )
			{
				// Currently expanding.
				startRefreshing();
			}
		}
		else
		{
			// Not currently loading or expanding.
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio41218_track_types,
							R.array.Audio41218_track_files
							);
			if( playlistExpandable )
			{
				needRefreshAction = true;
				long minPlaylistAge = 0;
				if( showingTrackInfo || trackInfoNew )
				{
					minPlaylistAge = 0;
				}
				else
				{
					// 1000 * 60 * 60 * 24 = 86,400,000 ms; this value goes to the manager as the
					// MAX_AGE_MILLISECS extra.
					minPlaylistAge = 1000 * 60 * 60 * 24;// one day
				}
				startPlaylistLoad( minPlaylistAge );
			}
			else
			{
				// The direct build uses the same path, load policy, stored modes and id (the class
				// name) as expandPlaylist, so both routes produce playlists set up the same way.
				final Playlist.PlaylistExpander source = new Playlist.PlaylistExpander( Audio41218.this );
				source.path = "Audio41218/playlist_351960_214224_41218";
				final Playlist.PlaylistExpander expander =
						source.addTracks(this,
								R.array.Audio41218_track_files,
								R.array.Audio41218_track_titles,
								R.array.Audio41218_track_descriptions,
								R.array.Audio41218_track_types
								);
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleModePref();
				expander.repeatMode = getRepeatModePref();
				expander.id = this.getClass().getName();
				// currentPlaylist has to be set before refreshPlaylistView, which hands it to the
				// adapter.
				currentPlaylist = expander.build();
				refreshPlaylistView();
			}
		}

		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Initialize banner ad.
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Get current orientation.
		final Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null )
		{
			displayRotation = display.getRotation();
		}

		// Runs last because applyTheme finds the control views by id, and they exist only after
		// the stub was inflated above.
		applyTheme( -1 );
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only the manager's playlist status is checked on restart; a non-expandable playlist
		// stays as built in onCreate.
		if( playlistExpandable )
		{
			AdManager.refresh();

			// Determine what action to take based on current status of playlist.
			final PlaylistStatus status = Audio41218_PlaylistManager.getStatus( this );
			// An already expanded playlist is handed out through expandPlaylist, and a saved one
			// is loaded with the one-day age (86,400,000 ms). Any other status starts nothing,
			// leaving a running operation to report through its broadcast.
			if( status == PlaylistStatus.EXPANDED )
			{
				// Already expanded so load into UI.
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED )
			{
				// Saved so load into UI (and expand if too old).
				startPlaylistLoad( 1000 * 60 * 60 * 24 );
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

		// Saving on every pause lets refreshPlaylistView scroll back to the same row the next time
		// the list is shown.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * serviceConnected is true only between onServiceConnected and the unbind in onStop;
	 * bindRequested stops a second bindService call while one bind is still pending, and onStop
	 * resets both.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on each start so a change made in settings takes effect
		// when the user comes back.
		playbackMode = PodcastPreferences.getPlayerType( this );

		if( !serviceConnected )
		{
			if( !bindRequested )
			{
				bindRequested = true;
				// BIND_AUTO_CREATE creates the playback service if it is not running; the intent
				// carries the START action and player type 0.
				Intent bindIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", (Uri) null, this, AudioService.class);
				bindIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
			}
		}
		// cacheBound becomes true only when cacheConnection receives the binder, and onStop clears
		// it.
		if( !cacheBound )
		{
			bindService( new Intent( "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", (Uri) null, this,
					AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		// Initialize the audio service receiver.
		if( audioServiceReceiver == null )
		{
			// The filter lists the five actions AudioServiceReceiver tells apart, under the
			// default category.
			IntentFilter filter = new IntentFilter( "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED" );
			filter.addAction( "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		// Initialize the ringtone receiver.
		if( ringtoneReceiver == null )
		{
			IntentFilter ringtoneFilter = new IntentFilter( "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
			}
		}

		// Initialize the playlist manager receiver.
		if( playlistReceiver == null )
		{
			// Same pattern for the playlist manager: the five actions here are the ones
			// PlaylistManagerReceiver checks.
			IntentFilter playlistFilter = new IntentFilter( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistFilter.addAction( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistFilter.addAction( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistFilter.addAction( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistFilter.addAction( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.ERROR" );
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, playlistFilter );
			}
		}

		// The controls are refreshed from whatever service reference exists now;
		// onServiceConnected refreshes them again once the binder arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding; an expand started
		// here also asks the manager to save once it finishes.
		if( playlistExpandable )
		{
			// Save the playlist when this activity is no longer visible.
			if( !Audio41218_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylist();
			}
		}

		// Stop cache check.
		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinding only when connected and then resetting bindRequested lets the next onStart
		// bind afresh.
		if( serviceConnected )
		{
			unbindService(playbackConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheService = null;
		}

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Dropping the cached seek bar also ends the progress loop, because progressUpdater does
		// not reschedule itself when seekBar is null; both views are looked up again later.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// The running fetch is cancelled with interruption so its result cannot reach a destroyed
		// activity, and the blink timer is stopped so it no longer toggles the time view.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingItem = null;
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set here and reset in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The item is written only while a fetch is running, so onCreate sees null under this key
		// when none was.
		if( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}

		// persist cache of last bad 7.html request
		outState.putString( "LastBad7Html", lastBad7Html );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is taken from the live dialog view only while it is shown; otherwise
		// the last stored value is not written again.
		if( showingTrackInfo && trackInfoView != null )
		{
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );

		// State is restored in onCreate().
	}

	/**
	 * The track-info fields are the dialog's content: showTrackInfo fills them, onPrepareDialog
	 * displays them, and they survive recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int controlsColor;
	/**
	 * This starting value holds until applyTheme runs with a resolvable theme or an explicit
	 * color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which choices
	 * onContextItemSelected acts on; with the values here, only the share entry is added besides
	 * track info.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Text currently shown as the track title.
	 */
	private String statusText;
	/**
	 * Stores the blink state of the current time indicator.
	 */
	private boolean blinkState = false;
	/**
	 * Handler for posting UI updates.
	 */
	private final Handler handler = new Handler();
	/**
	 * Current screen rotation.
	 */
	private int displayRotation = -1;
	// Item whose track info is being fetched.
	AudioItem pendingItem;

	/**
	 * Builds a playlist shell (path, load policy, stored modes and class-name id), parks it in the
	 * manager's static slot before sending the EXPAND intent, and passes the resource array ids
	 * and the file name. SAVE_AFTER_EXPANDING asks the manager to store the result, and the
	 * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// Start the expander service.
		final Intent intent =
				new Intent(
						"com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.action.EXPAND",
						null,
						Audio41218.this.getApplicationContext(),
						Audio41218_PlaylistManager.class)
        ;
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( Audio41218.this );
		expander.path = "Audio41218/playlist_351960_214224_41218";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.id = Audio41218.this.getClass().getName();
		Audio41218_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41218_track_files );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41218_track_titles );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41218_track_descriptions );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41218_track_types );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41218_playlist.json" );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);

		// The spinner is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
		// ERROR_EXPANDING status.
		startRefreshing();
	}

	private int autoPlayIndex = -1;

	/**
	 * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
	 * saved row (default 0). If the service is already available it starts a pending auto-play or
	 * first-track playback. Playback starts only when the service is stopped, or paused on another
	 * playlist: && binds tighter than ||, so a pause on this same playlist is left alone and keeps
	 * its position.
	 */
	private void refreshPlaylistView()
	{
		if( recyclerView == null )
		{
			return;
		}

		// Initialize the list adapter.
		if( recyclerView.getAdapter() == null )
		{
			// Specify an adapter.
			recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						currentPlaylist,
						R.layout.audio_list_row_audio41218 ) );
		}
		else
		{
			final PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist( currentPlaylist );
			}
		}

		// The row index comes from the activity-private preferences that saveListState writes, not
		// from the shared audio preferences file.
		final SharedPreferences settings = getPreferences( MODE_PRIVATE );
		if( settings != null )
		{
			final int position = settings.getInt( "listIndex", 0 );
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition( position );
			}
		}

		// Are we doing an auto-play or playing at the beginning?
		if( currentPlaylist != null && audioService != null )
		{
			if( autoPlayIndex >= 0 )
			{
				final boolean isServicePlayingCurrentPlaylist =
						currentPlaylist.matches( audioService.getPlaylist() );

				// Play if stopped, or if paused on another playlist.
				if( audioService.isStopped() || audioService.isPaused() && !isServicePlayingCurrentPlaylist )
				{
					playTrack( autoPlayIndex );
				}

				// The auto-play index is used up even when playback was not started, so it never
				// fires a second time.
				autoPlayIndex = -1;
			}
			else if( startPlaybackPending )
			{
				final boolean isServicePlayingCurrentPlaylist =
						currentPlaylist.matches( audioService.getPlaylist() );

				// Play if stopped, or if paused on another playlist.
				if( audioService.isStopped() || audioService.isPaused() && !isServicePlayingCurrentPlaylist )
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending there is no flag to clear, so the method ends here.
				return;
			}

			startPlaybackPending = false;
		}
	}

	boolean startPlaybackPending;

	@Override
	public final void onItemClick( final int index )
	{
		// can't play headers
		if( index < 0 )
		{
			return;
		}
		// Initiate the underlying service to start playing the clicked item.
		playTrack( index );

		// Analytics.
		getEventName();
		getString( R.string.Audio41218_activity_title );
		Analytics.trackEvent( "Audio", "Play", "Audio41218" );
	}

	/**
	 * Moves the playlist cursor first, then looks the item up through the adapter; with no adapter
	 * item or no service reference, only the cursor moves. The service is given the playlist, a
	 * start position of 0 and auto-play off before the play intent with TRACK_INDEX is sent.
	 */
	private void playTrack( final int index )
	{
		if( currentPlaylist != null )
		{
			currentPlaylist.setCurrentIndex( index );
		}

		PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem playlistItem = ((audioAdapter != null) ? audioAdapter.getItem(index) : null);
		if( playlistItem != null && audioService != null )
		{
			audioService.setPlaylist( currentPlaylist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );

			// Start the service.
			final Intent service =
					new Intent(
							audioService.getPlayAction(),
							(Uri) null, Audio41218.this, audioService.getClass()
                    )
			;
			service.putExtra(
					"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
					index );
			startService( service );
			// Clear the title view so that it is looked up again.
			trackTitleView = null;

			// If the binding is gone, the same intent is used to bind again and the method
			// returns; onServiceConnected then refreshes the controls.
			if( !serviceConnected )
			{
				bindRequested = true;
				bindService( service, playbackConnection, BIND_AUTO_CREATE );
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Handler for updating the progress bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		/**
		 * Updates the progress bar.
		 */
		@Override
		public final void run()
		{
			// If we are still playing, make sure we continue to update the progress.
			if( audioService != null )
			{
				// make sure seekbar still exists in layout
				if( seekBar != null )
				{
					int msec = audioService.getPosition();
					// A position of -1 means none is known; the text then shows "0:00", and
					// ProgressBar clamps the -1 progress to its minimum.
					if( msec != -1 )
					{
						seekBar.setProgress( msec );
						setCurrentTime( formatTime( msec ) );
					}
					else
					{
						seekBar.setProgress( msec );
						setCurrentTime( "0:00" );
					}

					if( audioService.isPlaying() )
					{
						// (Re)schedule if still playing.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
					return;
				}
				isProgressLoggingEnabled();
			}
		}
	};

	/**
	 * A named preferences file holds the shuffle and repeat modes, unlike getPreferences, which is
	 * private to this activity class and stores the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible" + "." + "AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * One Toast object is reused, so quick mode changes replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Pushes the mode to the service, the activity's playlist, the indicator icon and the
	 * REPEAT_MODE preference, stored as the enum's name. The menu passes a null status, which
	 * skips the toast; the indicator button passes a message.
	 */
	private void setRepeatMode(
			final Playlist.RepeatMode repeatMode,
			final String status )
	{
		// Update service.
		if( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		// Update playlist.
		if( currentPlaylist != null )
		{
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon( repeatMode );

		// Update preferences.
		final SharedPreferences settings = getAudioPreferences();
		if( settings != null )
		{
			final SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name() );
				editor.commit();
			}
		}

		// Notify user of change.
		if( status != null && status.length() > 0 )
		{
			showToast( status );
		}
	}

	/**
	 * Turning shuffle on reshuffles the activity's playlist. The service's playlist is reshuffled
	 * only when its order differs from the one just produced, or when there is no activity
	 * playlist to compare with. Turning shuffle off only records the mode here; nothing in this
	 * method restores the original order.
	 */
	private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String status )
	{
		// Update playlist.
		if( currentPlaylist != null )
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				currentPlaylist.shuffle();
			}
		}

		// Update the service's playlist.
		Playlist servicePlaylist = null;
		if( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder( currentPlaylist ) : true ) )
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon( shuffleMode );

		// Update preferences.
		final SharedPreferences settings = getAudioPreferences();
		if( settings != null )
		{
			final SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString(
						"PLAYLIST_MODE",
						shuffleMode.name() );
				// commit writes synchronously, so a getShuffleModePref call right afterwards reads
				// the new value.
				editor.commit();
			}
		}

		// Notify user of change.
		if( status != null && status.length() > 0 )
		{
			showToast( status );
		}
	}

	/**
	 * valueOf either returns a constant or throws for an unknown stored name, so the fallback
	 * chain below runs only when no preferences object was obtained. Without a stored value, the
	 * default is OFF.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences settings = getAudioPreferences();
		if( settings != null )
		{
			final String key = "REPEAT_MODE";
			final String defaultValue = Playlist.RepeatMode.OFF.name();
			mode = Playlist.RepeatMode.valueOf( settings.getString( key, defaultValue ) );
		}
		if( mode == null )
		{
			if( currentPlaylist != null )
			{
				mode = currentPlaylist.repeatMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatModePref, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences settings = getAudioPreferences();
		if( settings != null )
		{
			final String key = "PLAYLIST_MODE";
			final String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			mode = Playlist.ShuffleMode.valueOf( settings.getString( key, defaultValue ) );
		}
		if( mode == null )
		{
			if( currentPlaylist != null )
			{
				mode = currentPlaylist.shuffleMode;
			}
			else if( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveListState()
	{
		if( layoutManager != null )
		{
			// NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
			// list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == RecyclerView.NO_POSITION )
			{
				index = 0;
			}

			final SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if( settings != null )
			{
				final SharedPreferences.Editor editor = settings.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", index );
					if( currentPlaylist != null )
					{
						// The player state is stored by enum name together with the current track
						// index.
						editor.putString( "playerState", currentPlaylist.playerState.name() );
						editor.putInt( "currentTrack", currentPlaylist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Set share as an Action Bar action if enabled.
		if( shareMenuEnabled )
		{
			// When share is enabled it is shown as an always-visible action with its own icon;
			// otherwise the entry is removed from the menu.
			final MenuItem item = menu.findItem( R.id.share );
			if( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Add the refresh entry if the playlist can be refreshed.
		if( needRefreshAction )
		{
			// Remember the refresh item so that it can show progress.
			refreshItem = menu.findItem( R.id.refresh );

			if( startProgressWhenReady )
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu )
	{
		// Check the shuffle mode item.
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if( item != null )
		{
			// The checked radio items are taken from the stored preferences each time the menu
			// opens, so they follow changes made with the indicator buttons.
			final SubMenu subMenu = item.getSubMenu();
			if( subMenu != null )
			{
				item =
						subMenu.findItem(
								getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
								);
				if( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		// Check the repeat mode item.
		item = menu.findItem( R.id.repeat_mode );
		if( item != null )
		{
			final SubMenu subMenu = item.getSubMenu();
			if( subMenu != null )
			{
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				int id = R.id.repeat_mode_off;
				// Only ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other value
				// check the "off" item.
				switch( repeatMode )
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = subMenu.findItem( id );
				if( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		boolean handled = false;

		switch( item.getItemId() )
		{
		// The shuffle entries leave handled false, so the superclass also receives those
		// selections.
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			break;
		case R.id.repeat_mode_all:
		{
			// Repeat changes are accepted only while a playlist exists; without one, the selection
			// goes on to the superclass.
			if( currentPlaylist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_off:
		{
			if( currentPlaylist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_single:
		{
			if( currentPlaylist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
		}
		break;
		case R.id.goto_current_track:
		{
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

			handled = true;
		}
		break;
		case R.id.share:
		{
			// The share text prefers what the service is playing: its now-playing text (skipped
			// when it is the no-track placeholder), followed by the item's URI when remote, e.g.
			// title "T" and URI "u" give the listening_to text for "T", a space, and "u". Without
			// a service track, the playlist's current item is described instead, and the label
			// from LabelFormatter is the final fallback.
			String body = "";
			if( audioService != null && audioService.hasTrack() )
			{
				final String title = audioService.getNowPlayingText();
				if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
				{
					body = getString(R.string.listening_to, title);
				}
				final AudioItem item2 = audioService.getCurrentItem();
				if( item2 != null && item2.isRemote() )
				{
					if( body.length() > 0 )
					{
						body += " ";
					}
					body += item2.uri;
				}
			}
			else if( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 )
			{
				body = describeTrack( currentPlaylist.getCurrentItem() );
			}
			if( body.length() == 0 )
			{
				body = getString(R.string.listening_to, LabelFormatter.getLabel(this, labelIndex));
			}
			Intent send = new Intent( Intent.ACTION_SEND );
			send.setType( "text/plain" );
			send.putExtra( Intent.EXTRA_TEXT, body );
			startActivity( send );
		}
		handled = true;
		break;
		case R.id.refresh:
		{
			// Remember list position.
			saveListState();

			// Start the expander service.
			expandPlaylist();

			// Analytics
			getEventName();
			getString( R.string.Audio41218_activity_title );
			Analytics.trackEvent( "Audio", "Refresh", "Audio41218" );
			Analytics.trackEvent( "Audio", "Refresh", null );

			handled = true;
		}
		break;
		case R.id.stop:
			if( audioService != null )
			{
				Intent stop = new Intent( audioService.getStopAction(), (Uri) null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected( item );
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a service reference, a playlist, and a service playlist that matches this
		// one; the receivers and the controls use it to ignore another screen's playback.
		return audioService != null && currentPlaylist != null && currentPlaylist.matches( audioService.getPlaylist() );
	}

	@Override
	public final void onCreateItemContextMenu( final ContextMenu contextMenu, final int index )
	{
		// List separator needs no context menu.
		if( currentPlaylist != null && currentPlaylist.isValidIndex( index ) )
		{
			AudioItem item = null;
			item = currentPlaylist.getItem( index );

			// Configure the context menu.

			if( item != null )
			{
				contextMenu.setHeaderTitle( item.title );

				// Add the track info menu entry.
				contextMenu.add( 6, index, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if( ringtoneEnabled )
			{
				// The ringtone entry is offered only on devices with a phone radio.
				if( hasPhoneRadio() )
				{
					contextMenu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
				}
			}

			if( notificationEnabled )
			{
				contextMenu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			}

			if( alarmEnabled )
			{
				contextMenu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			}

			if( shareEnabled )
			{
				contextMenu.add( 4, index, 0, R.string.audio_context_menu_share );
			}
		}
	}

	// Context menu action and item waiting for a permission.
	private int pendingType = -1;
	private int pendingIndex = -1;

	@Override
	public boolean onContextItemSelected( MenuItem miItem )
	{
		// Get the menu item.
		final int index = miItem.getItemId();

		// Do nothing if it's not a real item.
		if( index != -1 )
		{
			switch( miItem.getGroupId() )
			{
			case 1:// RINGTONE
			{
				// Make sure this option is enabled.
				if( ringtoneEnabled )
				{
					// Writing a system sound needs two grants: if settings can already be written,
					// the storage permission step comes next; otherwise the write-settings screen
					// is shown first, and onActivityResult comes back to the storage step.
					if( canWriteSettings() )
					{
						requestWriteStoragePermission( 1, index );
					}
					else
					{
						requestWriteSettingsPermission( 1, index );
					}
				}
			}
			break;
			case 2:// NOTIFICATION_SOUND
			{
				// Make sure this option is enabled.
				if( notificationEnabled )
				{
					if( canWriteSettings() )
					{
						requestWriteStoragePermission( 2, index );
					}
					else
					{
						requestWriteSettingsPermission( 2, index );
					}
				}
			}
			break;
			case 3:// ALARM_SOUND
			{
				// Make sure this option is enabled.
				if( alarmEnabled )
				{
					if( canWriteSettings() )
					{
						requestWriteStoragePermission( 3, index );
					}
					else
					{
						requestWriteSettingsPermission( 3, index );
					}
				}
			}
			break;
			case 4:// SHARE
			{
				// Make sure this option is enabled.
				if( shareEnabled )
				{
					// The share intent is created only when the item exists; on any failure a
					// toast is shown and no activity starts.
					Intent i = null;
					if( currentPlaylist != null )
					{
						final AudioItem item = currentPlaylist.getItem( index );
						if( item != null )
						{
							String body = describeTrack( item );
							if( body.length() == 0 )
							{
								body = getString(R.string.listening_to, LabelFormatter.getLabel(this, labelIndex));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType( "text/plain" );
							i.putExtra( Intent.EXTRA_TEXT, body );
						}
						else
						{
							// Output warning.
							Toast.makeText(
									Audio41218.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						// Output warning.
						Toast.makeText(
								Audio41218.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG ).show();
					}
					if( i != null )
					{
						startActivity( i );
					}
				}
			}
			break;
			case 6:// SHOW_TRACK_INFO
			{
				if( currentPlaylist != null )
				{
					// Get the item.
					final AudioItem item = currentPlaylist.getItem( index );

					// If the item exists, initiate the get track info
					// process.
					if( item != null )
					{
						item.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for that dialog reads it to start the fetch.
						pendingItem = item;
						showDialog( 3 );
					}
				}
			}
			break;
			case 11:// CACHE AND PLAY
			{
				if( currentPlaylist != null )
				{
					final AudioItem item = currentPlaylist.getItem( index );
					// Caching applies only to remote items that are not live streams.
					if( item != null && item.isRemote() && !item.type.isLiveStream() )
					{
						// Set up the function to be called when done.
						final int id = IdGenerator.next();
						final Playlist playlist = currentPlaylist;
						final String title = item.title;

						// Build the action intent to execute on success.
						Intent playIntent =
								new Intent(
										"com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
										null,
										Audio41218.this,
										AudioService.class
                                        )
						;
						playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
								index );
						playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
								0 );
						if( playlist != null )
						{
							playIntent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
									playlist.id );
						}
						// Tell the service to expect the broadcasts to
						// have a particular action prefix.
						playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio41218_PlaylistManager.getActionPrefix() );
						if( title != null && !title.isEmpty() )
						{
							playIntent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.TITLE",
									title );
						}

						// Tell the service how to load the playlist file.
						final Intent actionLoadIntent =
								Audio41218_PlaylistManager.createLoadIntent(
                                        Audio41218.this,
										"Audio41218_playlist.json"
                                )
						;
						// The service also gets a PendingIntent that loads the playlist file,
						// under its own fresh request code from IdGenerator. PendingIntents with
						// the same request code and an equal intent would be the same object, so
						// separate codes keep the two apart.
						playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									Audio41218.this,
									IdGenerator.next(),
									actionLoadIntent,
									0
                                ) )
						;

						// Build the intent to run once the file is copied
						// to this device.
						final PendingIntent pendingAction =
								PendingIntent.getService(
                                        Audio41218.this,
										id,
										playIntent,
										0 );
						// The play intent is wrapped to run once the download finishes. The bound
						// cache service gets it directly; without a binding, a DOWNLOAD intent
						// carries the URI, AUTOPLAY true and the wrapped intent.
						if( pendingAction != null )
						{
							// Do we have a cache service interface?
							if( cacheService != null )
							{
								cacheService.enqueueDownload(
										item.uri,
										false,
										true,
										pendingAction );
							}

							// Initialize and start the cache service.
							else
							{
								final Intent downloadService =
										new Intent(
                                                "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
                                        );
								downloadService.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
										item.uri );
								downloadService.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
										true );
								downloadService.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
										pendingAction );
								startService( downloadService );
							}

							// Analytics.
							getEventName();
							getString( R.string.Audio41218_activity_title );
							Analytics.trackEvent( "Audio", "Play", "Audio41218" );
						}

						// Output warning.
						else
						{
							Toast.makeText(
									Audio41218.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG ).show();
						}
					}
				}
			}
			break;
			case 12:// CACHE
			{
				if( currentPlaylist != null )
				{
					final AudioItem item = currentPlaylist.getItem( index );
					if( item != null && item.isRemote() && !item.type.isLiveStream() )
					{
						// A plain download without auto-play, through the binding or, failing
						// that, through a DOWNLOAD intent with AUTOPLAY false.
						if( cacheService != null )
						{
							cacheService.download( item.uri );
						}
						else
						{
							Intent intent = new Intent(
									"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri );
							intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
			}
			break;
			case 13:// CANCEL DOWNLOAD
			{
				// Cancelling works only through the bound cache service; there is no intent
				// fallback.
				if( currentPlaylist != null && cacheService != null )
				{
					final AudioItem item = currentPlaylist.getItem( index );
					if( item != null )
					{
						cacheService.cancelDownload( item.uri );
					}
				}
			}
			break;
			case 14:// PLAY
			{
				playTrack( index );

				// Analytics
				getEventName();
				getString( R.string.Audio41218_activity_title );
				Analytics.trackEvent( "Audio", "Play", "Audio41218" );
			}
			break;
			case 15:
			{
				playTrack( index );

				// Analytics
				getEventName();
				getString( R.string.Audio41218_activity_title );
				Analytics.trackEvent( "Audio", "Play", "Audio41218" );
			}
			break;
			case 16:// PAUSE
			{
				if( audioService != null && currentPlaylist != null )
				{
					// Pause and stop act only when the clicked row is the current track of the
					// playlist the service is playing; for any other row, nothing happens.
					final boolean isPlayingCurrent =
							isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex( index );
					if( isPlayingCurrent )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						final Intent intent =
								new Intent(
										audioService.getPauseAction(),
										null,
										Audio41218.this,
										audioService.getClass() );
						startService( intent );
					}
				}
			}
			break;
			case 17:// STOP
			{
				if( audioService != null && currentPlaylist != null )
				{
					final boolean isPlayingCurrent = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex( index );
					if( isPlayingCurrent )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						final Intent intent =
								new Intent(
										audioService.getStopAction(),
										null,
										Audio41218.this,
										audioService.getClass()
                                        )
						;
						startService( intent );
					}
				}
			}
			break;
			case 18:// RESET POSITION
			{
				if( audioService != null && currentPlaylist != null )
				{
					// For the playing track the service seeks to 0 and the cache service's stored
					// progress is zeroed; for any other track only the stored progress is reset,
					// which needs the cache binding. The list is redrawn only when something
					// changed.
					boolean refresh = false;
					final boolean isPlayingCurrent = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(index);
					if(isPlayingCurrent)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setProgress(currentPlaylist.getUri(index), 0);
						}
						refresh = true;
					}
					else
					{
						if( cacheService != null )
						{
							cacheService.setProgress(currentPlaylist.getUri(index), 0);
							refresh = true;
						}
					}
					if(refresh)
					{
						// Refresh
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19:// UNCACHE
			{
				if( currentPlaylist != null )
				{
					final AudioItem item = currentPlaylist.getItem( index );
					if( item != null )
					{
						if( cacheService != null )
						{
							cacheService.deleteCachedFile( item.uri );
						}
						else
						{
							final Intent i = new Intent(
									"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							i.putExtra( "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri );
							startService( i );
						}
					}
				}
			}
			break;
			default:
			{
				return super.onContextItemSelected( miItem );
			}
			}

			// Every handled group consumes the event; an unknown group was already passed to the
			// superclass above.
			return true;
		}

		return super.onContextItemSelected( miItem );
	}

	/**
	 * Three outcomes: without the permission and with a rationale, a confirm dialog is shown whose
	 * OK requests the permission; without the permission and no rationale, it is requested
	 * directly; with the permission, the sound is set at once and the pending values are cleared.
	 */
	private void requestWriteStoragePermission(
			int contextMenuType,
			int contextMenuItem )
	{
		// Set up variables in anticipation of request being granted.
		pendingType = contextMenuType;
		pendingIndex = contextMenuItem;

		// Check for the permission.
		if( ContextCompat.checkSelfPermission(
				Audio41218.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED )
		{
			// Request the permission.
			if( ActivityCompat.shouldShowRequestPermissionRationale(
					Audio41218.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
							DialogInterface dialog,
							int which )
					{
						switch( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is pendingType (1, 2 or 3), which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(
										Audio41218.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType );
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// In case the request is again made.
								pendingType = -1;
								pendingIndex = -1;
							}
							break;
							default:
							{
								// In case the request is again made.
								pendingType = -1;
								pendingIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// In case the request is again made.
						pendingType = -1;
						pendingIndex = -1;
					}
				}
				);
				return;
			}
			// The answer arrives in onRequestPermissionsResult, which still needs pendingIndex, so
			// the pending values are not cleared on this path.
			ActivityCompat.requestPermissions(
					Audio41218.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
					contextMenuType );
			return;
		}

		// Permission already granted.
		switch( contextMenuType )
		{
			// The three menu types map to the RingtoneManager types RINGTONE, NOTIFICATION and
			// ALARM.
			case 1:
			{
				setSound( contextMenuItem, RingtoneManager.TYPE_RINGTONE );
			}
			break;
			case 2:
			{
				setSound( contextMenuItem, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
			case 3:
			{
				setSound( contextMenuItem, RingtoneManager.TYPE_ALARM );
			}
			break;
			default:
			{
			}
		}

		// Clean up variables after initiating ringtone set.
		pendingType = -1;
		pendingIndex = -1;
	}

	private void showConfirmDialog(
			final String text,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissing the dialog with back or an outside tap goes to the cancel listener instead.
		new AlertDialog.Builder( this )
				.setMessage( text )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults )
	{
		// An empty grantResults array means the request was cancelled, and nothing is set. The
		// pending values are cleared after every outcome, including codes passed to the
		// superclass.
		switch( requestCode )
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSound( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
			}
			break;
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSound( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
			}
			break;
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSound( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
			}
			break;
			default:
			{
				// Pass the message along to the superclass for processing.
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
			break;
		}

		// Clean up variables after processing request.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Stores the pending action, then asks whether to open the system screen where the user can
	 * let this app change settings; the result comes back to onActivityResult under request code
	 * 50.
	 */
	private void requestWriteSettingsPermission(
			int contextMenuType,
			int contextMenuItem )
	{
		pendingType = contextMenuType;
		pendingIndex = contextMenuItem;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(
					DialogInterface dialog,
					int which )
			{
				switch( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Bring up the settings page for this package where the user can allow writing settings.
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse("package:" + "com.dalvitix.dev22.hindiaudiobible" ) );
						startActivityForResult( intent, 50 );
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// In case the request is again made.
						pendingType = -1;
						pendingIndex = -1;
					}
					break;
					default:
					{
						// In case the request is again made.
						pendingType = -1;
						pendingIndex = -1;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				// In case the request is again made.
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before API 23 (M) this permission is granted at install time, so the method returns true
		// without asking.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// Check whether this app may modify system settings.
			result = Settings.System.canWrite( Audio41218.this );
		}

		return result;
	}

	/**
	 * Shows the provided information in the track info dialog.
	 *
	 * @param item        The item to use for non-metadata track info.
	 * @param shoutcastMetaData Shoutcast metadata.
	 */
	void showTrackInfo(
			final AudioItem item,
			final StreamMetadata shoutcastMetaData )
	{
		trackInfoTask = null;
		pendingItem = null;

		if( handler != null )
		{
			handler.post(
					new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) creates it again and onPrepareDialog starts a new fetch.
					removeDialog( 3 );

					// Update the track info if the returned shoutcast
					// metadata is valid.
					if( shoutcastMetaData != null && shoutcastMetaData != StreamMetadata.empty() )
					{
						final String nl =
								System.getProperty( "line.separator" );

						// Get information provided by the stream.
						if( shoutcastMetaData.getSongTitle().length() > 0 )
						{
							trackInfoTitle =
									item.title + nl + nl + shoutcastMetaData.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String status = "";
						// Any non-zero status counts as online.
						if( shoutcastMetaData.status != 0 )
						{
							status =
									getString( R.string.metadata_status_online );
						}
						else
						{
							status =
									getString( R.string.metadata_status_offline );
						}
						trackInfoShoutcast =
								status + nl
								+ getString(
										R.string.metadata_current_listeners,
										shoutcastMetaData.currentListeners,
										shoutcastMetaData.uniqueListeners ) + nl
								+ getString(
										R.string.metadata_peak_listeners,
										shoutcastMetaData.peakListeners ) + nl
								+ getString(
										R.string.metadata_max_listeners,
										shoutcastMetaData.maxListeners ) + nl
								+ getString(
										R.string.metadata_bitrate,
										shoutcastMetaData.bitrate );
					}

					// Otherwise show only the item's own info.
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections,
					// and the scroll offset is reset to the top for new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Show the dialog with the track info.
					showingTrackInfo = true;
					showDialog( 2 );

					// Analytics
					if( isNewHtml( item.uri ) )
					{
						Analytics.trackEvent( "Audio", "Show Track Info", "Valid 7.html" );
						return;
					}
					Analytics.trackEvent( "Audio", "Show Track Info", "Invalid 7.html" );
				}
			}
			);
		}
	}

	/**
	 * @param url
	 *
	 * @return Whether or not this URL has not yet been cached as bad.
	 */
	private boolean isNewHtml( final String url )
	{
		boolean result = false;

		if( url != null )
		{
			result = !( url.equals( lastBad7Html ) );
		}

		return result;
	}

	/**
	 * Managed dialogs: id 2 is built once around the inflated track-info view, and its OK and
	 * cancel handlers both clear showingTrackInfo; id 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog( final int id )
	{
		Dialog result = null;

		switch( id )
		{
		case 2:// track info dialog
		{
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView =
					inflater.inflate(
							R.layout.audio_track_info,
							null );
			result = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
		}
		break;
		case 3:// getting track info progress dialog
		{
			final ProgressDialog progressDialog = new ProgressDialog( this );
			result = progressDialog;

			progressDialog.setMessage( getString( R.string.getting_track_info ) );

			progressDialog.setIndeterminate( true );

			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog stops the running fetch, clears the
						// pending item and removes the dialog so a later showDialog(3) builds a
						// fresh one; with no task running it does nothing.
						if( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				}
			);
		}
		break;
		default:
		{
			result = super.onCreateDialog( id );
		}
		}

		return result;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills the sections from the trackInfo fields. For
	 * dialog 3 it starts the fetch that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch( id )
		{
		case 2:// TRACK_INFO
		{
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView textView;
				View labelView;
				View lineView;

				// HEADING
				textView =
						(TextView) trackInfoView.findViewById( R.id.title_text );
				if( textView != null )
				{
					// An empty title falls back to the track_has_no_title text, while every other
					// section is hidden with its heading and divider when empty.
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					{
						textView.setText( trackInfoTitle );
					}
					else
					{
						textView.setText( getString( R.string.track_has_no_title ) );
					}
				}

				// ARTIST
				labelView = trackInfoView.findViewById( R.id.artist_heading );
				lineView = trackInfoView.findViewById( R.id.artist_line );
				textView =
						(TextView) trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.VISIBLE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.GONE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				// ALBUM
				labelView = trackInfoView.findViewById( R.id.album_heading );
				lineView = trackInfoView.findViewById( R.id.album_line );
				textView =
						(TextView) trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.VISIBLE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.GONE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				// YEAR
				labelView = trackInfoView.findViewById( R.id.year_heading );
				lineView = trackInfoView.findViewById( R.id.year_line );
				textView =
						(TextView) trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.VISIBLE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.GONE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				// SHOUTCAST
				labelView = trackInfoView.findViewById( R.id.shoutcast_heading );
				lineView = trackInfoView.findViewById( R.id.shoutcast_line );
				textView =
						(TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.VISIBLE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.GONE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}

				// DESCRIPTION
				labelView = trackInfoView.findViewById( R.id.description_heading );
				lineView = trackInfoView.findViewById( R.id.description_line );
				textView =
						(TextView) trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.VISIBLE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.VISIBLE );
					}
					if( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						// Set the scroll position.
						final ScrollView scrollView =
								(ScrollView) trackInfoView
										.findViewById( R.id.scrollview );
						if( scrollView != null )
						{
							// The scroll is posted so it runs after the text has been laid out;
							// trackInfoScrollY is either the restored offset or the 0 set by
							// showTrackInfo.
							scrollView.post(
									new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							} );
						}
					}
				}
				else
				{
					if( labelView != null )
					{
						labelView.setVisibility( View.GONE );
					}
					if( lineView != null )
					{
						lineView.setVisibility( View.GONE );
					}
					if( textView != null )
					{
						textView.setVisibility( View.GONE );
					}
				}
			}
		}
		break;
		case 3:// getting track info
		{
			final AudioItem item = this.pendingItem;
			if( item != null )
			{
				final String url = item.uri;

				// Is a live stream?
				if( item.type.isLiveStream() )
				{
					// Get the shoutcast info only if the URL is new.
					if( isNewHtml( url ) )
					{
						// Remember the item.
						this.pendingItem = item;
						final MetadataFetchTask.Listener listener = new Audio41218MetadataTaskCallback( this, item );
						final MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
						trackInfoTask = metadataTask;
						metadataTask.execute( new String[]{ url } );
					}

					// Otherwise show the info without stream metadata.
					else
					{
						showTrackInfo( item, StreamMetadata.empty() );
					}
				}
				else
				{
					// Remember the item.
					this.pendingItem = item;

					final MetadataListener listener = new Audio41218MetadataListener( this, item );

					// Assets are opened relative to the playlist folder: folder "F" and URI
					// "a.mp3" give "F/a.mp3", while a null or empty folder uses the URI alone.
					// Other items are fetched by URL with RemoteFetchTask.
					if( item.isAsset() )
					{
						// Create the task.
						final AssetInfoTask assetTask = new AssetInfoTask( listener );
						trackInfoTask = assetTask;
						// Get the asset file.
						try
						{
							// Open the file.
							final String path = item.uri;
							final String root =
									currentPlaylist != null ? currentPlaylist.folder : null;
							final String assetPath =
									root != null && !"".equals( root ) ? root + "/" + path : path;
							assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
						}
						catch( IOException e )
						{
							e.printStackTrace();

							// Task and item are cleared, and the info dialog shows what the playlist
							// knows of the track.
							trackInfoTask = null;
							this.pendingItem = null;

							if( handler != null )
							{
								handler.post( new Audio41218AssetErrorRunnable( this, item ) );
							}
						}
					}
					else
					{
						final RemoteFetchTask remoteTask = new RemoteFetchTask( listener );
						trackInfoTask = remoteTask;
						remoteTask.execute( new String[]{ item.uri } );
					}
				}
			}
			else
			{
				// With no pending item, an error runnable is posted instead of a fetch.
				if( handler != null )
				{
					handler.post( new Audio41218InfoErrorRunnable( this ) );
				}

				// Analytics
				Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
			}
		}
			break;
		}
	}

	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data )
	{
		switch( requestCode )
		{
		// Request 50 is the write-settings screen. If the grant is now in place, the stored action
		// re-enters the storage permission step; otherwise it is dropped.
		case 50:// write settings permission
		{
			if( canWriteSettings() )
			{
				// Reenter the context menu handler as if the user had already given permission.
				if( pendingType != -1 && pendingIndex != -1 )
				{
					requestWriteStoragePermission( pendingType, pendingIndex );
				}
			}
			else
			{
				// Give up this operation.
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		// Falls through to pass the result to the superclass.
		default:
		{
			super.onActivityResult( requestCode, resultCode, data );
		}
		}
	}

	/**
	 * The result defaults to true when no TelephonyManager is available and is false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneRadio()
	{
		boolean result = true;

		// Check for telephone.
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if( telephonyManager != null )
		{
			if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Each check is reported with its own toast: external storage mounted, a playlist, a valid
	 * index, not a live stream, and a phone radio for ringtones. Only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the ringtone type.
	 */
	private void setSound( final int index, final int type )
	{
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if( currentPlaylist != null )
			{
				// Get the list item at the specified position.
				AudioItem item = null;
				if( currentPlaylist.isValidIndex( index ) )
				{
					item = currentPlaylist.getItem( index );
				}
				if( item != null )
				{
					// Can't do this if a live stream.
					if( item.type.isLiveStream() )
					{
						// Output warning.
						Toast.makeText(
								Audio41218.this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeName( type )
                                ),
								Toast.LENGTH_LONG ).show();
					}
					else
					{
						// Can't set a ringtone without a phone radio.
						if( !hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE )
						{
							// Output warning.
							Toast.makeText(
									Audio41218.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
						else
						{
							// Start the ringtone service.
							Intent intent =
									new Intent(
											Audio41218.this,
											SetRingtoneService.class
                                    )
							;
							intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
									item );
							intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder );
							intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
									type );
							startService( intent );
						}
					}
				}

				// Or output a warning if the list item doesn't exist.
				else
				{
					Toast.makeText(
							Audio41218.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			}

			// Or output a warning if there is no current playlist.
			else
			{
				Toast.makeText(
						Audio41218.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG ).show();
			}
		}

		// If there's no external storage attached, let's not try to save stuff.
		else
		{
			Toast.makeText(
					Audio41218.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws; the callers in this class pass
	 * only those three.
	 */
	private String getTypeName( final int type )
	{
		String result = null;

		switch( type )
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString( R.string.alarm_sound );
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return result;
	}

	/**
	 * Builds "Title (Artist, Album, Year)" with missing parts and their commas left out, then adds
	 * the URI for remote items. For example, title "T", no artist, album "B", year "" and remote
	 * URI "u" give "T (B) u". Without a title, the URI alone is used. The result is always wrapped
	 * in the listening_to string, even when it is empty.
	 */
	private String describeTrack( final AudioItem audioItem )
	{
		String result = "";
		if( audioItem != null )
		{
			if( audioItem.title != null && audioItem.title.length() > 0 )
			{
				result =
						audioItem.title;

				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				boolean artistExists = false;
				boolean albumExists = false;
				boolean yearExists = false;
				if( artist != null && artist.length() > 0 )
				{
					artistExists = true;
				}
				if( album != null && album.length() > 0 )
				{
					albumExists = true;
				}
				if( year != null && year.length() > 0 )
				{
					yearExists = true;
				}

				if( artistExists || albumExists || yearExists )
				{
					result += " (";

					if( artistExists )
					{
						result += artist;
						if( albumExists )
						{
							result += ", " + album;
						}
						if( yearExists )
						{
							result += ", " + year;
						}
					}
					else if( albumExists )
					{
						result += album;
						if( yearExists )
						{
							result += ", " + year;
						}
					}
					else if( yearExists )
					{
						result += year;
					}

					result += ")";
				}

				// Show URL?
				if( audioItem.isRemote() )
				{
					if( !result.isEmpty() )
					{
						result += " ";
					}
					result += audioItem.uri;
				}
			}
			else
			{
				if( audioItem.uri != null && audioItem.uri.length() > 0 )
				{
					result = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	@Override
	public void onClick( final View control )
	{
		if( control != null )
		{
			switch( control.getId() )
			{
			default:
				break;
			case R.id.play:
			{
				if( audioService != null )
				{
					// Make sure the service knows about the current playlist.
					audioService.setPlaylist( currentPlaylist );
					// The play intent names the playlist's current index, or 0 when there is no
					// playlist, and player type 0.
					audioService.startPosition = 0;

					// Start from the current track, or the first one if there is no playlist.
					final Intent intent =
							new Intent(
									audioService.getPlayAction(),
									null,
									Audio41218.this,
									audioService
										.getClass()
                                    )
					;
					intent.putExtra(
							"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0 );
					intent.putExtra(
							"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
							0 );
					startService( intent );

					// Analytics
					getEventName();
					getString( R.string.Audio41218_activity_title );
					Analytics.trackEvent( "Audio", "Play", "Audio41218" );
				}
				break;
			}
			case R.id.pause:
				if( audioService != null )
				{
					final Intent intent =
							new Intent(
									audioService.getPauseAction(),
									null,
									Audio41218.this,
									audioService.getClass()
                                    )
					;
					startService( intent );
				}
				break;
			case R.id.stop:
				if( audioService != null )
				{
					final Intent intent =
							new Intent(
									audioService.getStopAction(),
									null,
									Audio41218.this,
									audioService.getClass()
                                    )
					;
					startService( intent );
				}
				break;
			case R.id.prev:
			{
				// Previous and next go to the service only while it plays this playlist; otherwise
				// only the playlist cursor moves and the list is redrawn to show the new current
				// row.
				boolean isServicePlayingCurrentPlaylist = isPlayingCurrentPlaylist();

				if( isServicePlayingCurrentPlaylist )
				{
					final Intent intent =
							new Intent(
									audioService.getPreviousAction(),
									null,
									Audio41218.this,
									audioService.getClass() );
					startService( intent );
				}

				// If not, simply update the list position.
				else
				{
					if( currentPlaylist != null )
					{
						currentPlaylist.previous();
						// Refresh
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
								Audio41218.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG ).show();
					}
				}
				break;
			}
			case R.id.next:
			{
				boolean isServicePlayingCurrentPlaylist = isPlayingCurrentPlaylist();

				if( isServicePlayingCurrentPlaylist )
				{
					final Intent intent =
							new Intent(
									audioService.getNextAction(),
									null,
									Audio41218.this,
									audioService.getClass()
                                    )
					;
					startService( intent );
				}

				// If not, simply update the list position.
				else
				{
					if( currentPlaylist != null )
					{
						currentPlaylist.next( Playlist.AdvanceReason.MANUAL );
						// Refresh
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(
								Audio41218.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG ).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// The toggle reads the stored preference, not the playlist's own field, so it
				// follows the menu's choice too.
				if( getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					// Turn on shuffle now.
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					// Turn off shuffle now.
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString( R.string.audio_shuffle_is_off ) );
				}
			}
			break;
			case R.id.indicator_repeat:
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				switch( repeatMode )
				{
				case OFF:
				{
					// Turn on single repeat.
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
				}
				break;
				case ONE_TRACK:
				{
					// Turn on list repeat.
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
				}
				break;
				case ALL_TRACKS:
				{
					// Turn off repeat.
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
				}
				break;
				default:
				{
				}
				}
			}
			break;
			}
		}
	}

	/**
	 * With no menu item yet, only the wish is recorded; onCreateOptionsMenu then calls this again
	 * once refreshItem exists.
	 */
	private void startRefreshing()
	{
		if( refreshItem != null )
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any request still waiting for the menu.
	 */
	private void stopRefreshing()
	{
		if( refreshItem != null )
		{
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Gets a reference to the slide bar, adjusts its position according to the
	 * playback position, and enables or disables the playback controls.
	 */
	private void refreshPlaybackUi()
	{
		// Get the playback UI controls.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		// The controls are live only while the service plays this playlist. Without a loaded
		// track, the bar stays at 0 and no duration is known.
		if( seekBar != null )
		{
			// Initialize the playback UI.
			if( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( true );

				// Has playback really been started (beyond the Preparing state)?
				if( audioService.hasTrack() )
				{
					// Use the length of the track to determine the maximum
					// value of the bar.
					seekBar.setMax( audioService.getDuration() );

					// Get the current track name.
					if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					// Set the playback position.
					int msec = audioService.getPosition();
					// A position or duration of -1 is shown as "0:00".
					if( msec != -1 )
					{
						seekBar.setProgress( msec );
						setCurrentTime( TimeFormatter.format( msec ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					msec = audioService.getDuration();
					if( msec != -1 )
					{
						setTotalTime( TimeFormatter.format( msec ) );
					}
					else
					{
						setTotalTime( "0:00" );
					}

					if( audioService.isPlaying() )
					{
						// Update the position readout once a second.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// The listener passes changes of the slide bar on to the service.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						// Only user drags are forwarded; the service seeks only while it still
						// plays this playlist, but the time text follows the drag either way.
						@Override
						public final void onProgressChanged( SeekBar nouse, int progress, boolean fromUser )
						{
							// Seek to the new position if the change came from the user.
							if( fromUser && audioService != null )
							{
								// Guard for playback stopped in the meantime.
								if( isPlayingCurrentPlaylist() )
								{
									audioService.seekTo( progress );
								}
								setCurrentTime( formatTime( progress ) );
							}
						}

						@Override
						public final void onStartTrackingTouch( SeekBar nouse )
						{
						}

						@Override
						public final void onStopTrackingTouch( SeekBar nouse )
						{
						}
					}
				);

				// Make sure the buttons are in the right state.
				updateControls( audioService.isPlaying() );
			}

			// Show disabled control otherwise.
			else
			{
				// Show the blank UI for empty state.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updateControls( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				resetBlink();
				// Refresh the list.
				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved file if it is no older than playlistTtl milliseconds; the
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands the playlist on
	 * the latter.
	 */
	private void startPlaylistLoad( final long playlistTtl )
	{
		final Intent intent =
				new Intent(
						"com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.action.LOAD",
						null,
						Audio41218.this,
						Audio41218_PlaylistManager.class )
        ;
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41218_playlist.json" );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistTtl );
		startService( intent );
	}

	private void savePlaylist()
	{
		final Intent intent =
				new Intent(
						"com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.action.SAVE",
						null,
						Audio41218.this,
						Audio41218_PlaylistManager.class
                );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41218_playlist.json" );
		// The playlist is parked in the manager's static slot before the SAVE intent is sent.
		Audio41218_PlaylistManager.setLoadedPlaylist( currentPlaylist );
		startService( intent );
	}

	private void updateControls( final boolean isPlaying )
	{
		// The service's flag alone is not enough: if it is playing another playlist, this screen
		// still shows play. Exactly one of play and pause is visible once both views are found.
		final boolean actuallyPlaying = isPlaying && isPlayingCurrentPlaylist();

		if( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			if( actuallyPlaying )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			if( actuallyPlaying )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void updateShuffleIcon( final Playlist.ShuffleMode shuffleMode )
	{
		final ImageButton shuffleIcon =
				(ImageButton)
						findViewById(
								R.id.indicator_shuffle
						)
		;
		if( shuffleIcon != null )
		{
			// SHUFFLE keeps the current drawable and only switches to the active color; SEQUENTIAL
			// and any other mode reset the shuffle drawable and gray it out.
			switch( shuffleMode )
			{
			case SEQUENTIAL:
			{
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				// Gray it out.
				shuffleIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
			}
			break;
			case SHUFFLE:
			{
				// Don't change the icon.
				// Make it the regular color.
				shuffleIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
			}
			break;
			default:
			{
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
			}
			}
		}
	}

	private void updateRepeatIcon( final Playlist.RepeatMode repeatMode )
	{
		final ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeatIcon != null )
		{
			switch( repeatMode )
			{
			// OFF and unknown modes gray out the plain repeat icon; ONE_TRACK switches to the
			// repeat-one icon and ALL_TRACKS to the plain one, both in the active color.
			case OFF:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// Gray it out.
				repeatIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
			}
			break;
			case ONE_TRACK:
			{
				// Repeat-one icon in the regular color.
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
			}
			break;
			case ALL_TRACKS:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// Colorize repeat icon.
				repeatIcon.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary ) );
				repeatIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
			}
			break;
			default:
			{
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
			}
			}
		}
	}

	private void showToast( final String message )
	{
		// Empty or null messages are ignored, which is how callers passing no status avoid a
		// toast.
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void setTotalTime( final String totalTime )
	{
		// Each text view is looked up lazily and cached; until it exists, the setter does nothing.
		if( totalTimeView == null )
		{
			totalTimeView =
					(TextView) findViewById( R.id.time_total );
		}
		if( totalTimeView != null )
		{
			totalTimeView.setText( totalTime );
		}
	}

	private void setCurrentTime( final String currentTime )
	{
		if( currentTimeView == null )
		{
			currentTimeView =
					(TextView) findViewById( R.id.time_current );
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText( currentTime );
		}
	}

	private void setTrackTitle( final String title )
	{
		// statusText is recorded even when no view exists, so saved state and the placeholder
		// comparisons elsewhere see the latest title.
		statusText = title;

		if( trackTitleView == null )
		{
			trackTitleView =
					(TextView) findViewById( R.id.track_title );
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText(
					title
            )
			;
		}
	}

	/**
	 * Resets the blinking on the current time indicator.
	 */
	private void resetBlink()
	{
		// The time view is forced visible because the blink may have stopped during an invisible
		// phase.
		if( blinkTimer != null && currentTimeView != null )
		{
			blinkTimer.stop();

			// Make sure time is visible.
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Runs the blink animation on the current time indicator.
	 */
	private Runnable blinkAnimation = new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the time view between visible and invisible; the pace comes from
			// BlinkTimer.
			if( currentTimeView != null )
			{
				if( blinkState )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}

				blinkState = !blinkState;
			}
		}
	};

	/**
	 * Executes the blink animation on the current time indicator.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( blinkAnimation );

	private static String formatTime( final int msec )
	{
		return TimeFormatter.format( msec );
	}

	private boolean cachedFileExists( final String relativePath )
	{
		// False without a cache service or with a null or empty path; otherwise true only if a
		// file exists at the path the cache service gives for that relative name.
		return cacheService != null && relativePath != null && relativePath.length() > 0 && new File( cacheService.getFilePath( relativePath ) ).exists();
	}

	/**
	 * Associates the given playlist with the service, keeping the service's
	 * current track when it plays the same playlist.
	 */
	private void syncServicePlaylist( final Playlist playlist )
	{
		if( audioService != null && playlist != null )
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null )
			{
				Playlist.prepare();
				if( !servicePlaylist.matches( (Object) currentPlaylist ) )
				{
					if( !servicePlaylist.matches( playlist ) )
					{
						return;
					}
					// Try restoring the playlist's current track index.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if( trackIndex == -1
							|| !AudioItem.areSame(
							servicePlaylist.getItem( trackIndex ),
							audioService.getCurrentItem() ) )
					{
						final AudioItem serviceCurrentTrack = audioService.getCurrentItem();
						if( serviceCurrentTrack != null )
						{
							trackIndex = playlist.indexOf( serviceCurrentTrack );
							if( trackIndex == -1 )
							{
								trackIndex = playlist.indexOfUri( serviceCurrentTrack.uri );
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if( playlist.isValidIndex( trackIndex ) )
					{
						playlist.setCurrentIndex( trackIndex );
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
		}
	}

	private static boolean shouldRefreshPlaybackUi()
	{
		return true;
	}

	private static boolean isProgressLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean checkCache()
	{
		return false;
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do.
	}

	/**
	 * Manages the connection to the playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName componentName, IBinder binder )
		{
			// The binder exposes the service through serviceRef. The flag is set before the UI
			// refresh, which then shows live controls.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceConnected = true;

			refreshPlaybackUi();
			isProgressLoggingEnabled();

			// Blink the current time item if the service is paused.
			if( audioService != null && isPlayingCurrentPlaylist() )
			{
				if( audioService.getState() == AudioService.PlaybackState.Paused )
				{
					if( blinkTimer != null )
					{
						blinkTimer.start();
					}
				}
			}

			if( currentPlaylist != null && audioService != null )
			{
				// Use the now-playing playlist if there is one.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches this screen's playlist is adopted as
				// is, so the activity, the adapter and the service share one object with one
				// cursor. A service without a non-empty playlist is given ours instead. A
				// different playlist leaves the service alone.
				if( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// Take over the service's playlist if it is the same.
					if( currentPlaylist.matches( servicePlaylist ) )
					{
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay( checkCache() );
						checkCache();
						final PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// Associate the selected playlist with the service.
					audioService.setPlaylist(
							currentPlaylist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( checkCache() );
				}
				checkCache();

				// Pending auto-play follows the same rule as refreshPlaylistView: play only if
				// stopped, or paused on another playlist, and consume the index either way.
				if( autoPlayIndex >= 0 )
				{
					// Play after connected.
					if( audioService.isStopped()
							|| (audioService.isPaused() && !currentPlaylist.matches( audioService.getPlaylist() )) )
					{
						playTrack( autoPlayIndex );
					}

					autoPlayIndex = -1;
					startPlaybackPending = false;
				}
				else if( startPlaybackPending )
				{
					// Play after connected.
					playTrack( 0 );

					startPlaybackPending = false;
				}
			}

			// Restore the shuffle mode preference.
			Playlist.ShuffleMode mode = getShuffleModePref();
			updateShuffleIcon( mode );

			// Restore the repeat mode preference.
			Playlist.RepeatMode repeatMode = getRepeatModePref();
			updateRepeatIcon( repeatMode );
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName )
		{
			serviceConnected = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName componentName, IBinder binder )
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			// The cache service switches to the shared audio_cache.dat file and merges this
			// activity's own cache file into it.
			cacheService.switchFile( "audio_cache.dat" );
			cacheService.loadAndMerge( "Audio41218_cache.dat" );
			checkCache();
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName )
		{
			cacheBound = false;

			cacheListener = null;
			checkCache();
		}
	};
	private boolean cacheBound;

	/**
	 * Receives updates from the playback service.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				final Context context,
				final Intent intent
		)
		{
			// Every broadcast is ignored unless the service is playing this playlist, so another
			// screen's playback does not alter these controls.
			final String action = intent.getAction();

			// Only respond to changes for the currently playing playlist.
			if( !isPlayingCurrentPlaylist() )
			{
				return;
			}

			if( "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals( action ) )
			{
				final String stateName =
						intent.getStringExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.STATE"
						)
				;
				intent.getIntExtra(
						"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
						0 );
				// valueOf throws if the STATE extra is missing or names an unknown state.
				final AudioService.PlaybackState state =
						AudioService.PlaybackState
								.valueOf( stateName );

				switch( state )
				{
				case Stopped:
				{
					// Initialize progress bar.
					if( seekBar == null )
					{
						seekBar =
								(SeekBar) findViewById( R.id.seekbar )
						;
					}
					if( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					// Show buttons for play state.
					updateControls( false );
					// Stop flashing the time text.
					resetBlink();

					// On stop, a real title is blanked, while the placeholder is left as it is.
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( "" );
					}
				}
				break;
				case Paused:
				{
					// Show buttons for play state.
					updateControls( false );
					// Start flashing the time text.
					if( blinkTimer != null )
					{
						blinkTimer.start();
					}
				}
				break;
				case Playing:
				{
					shouldRefreshPlaybackUi();
					refreshPlaybackUi();
					// Show buttons for pause state.
					updateControls( true );
					// Stop flashing the time text.
					resetBlink();
				}
				break;
				case Preparing:
				{
					// Update the current track.
					if( audioService != null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updateControls( true );
					// Stop flashing the time text.
					resetBlink();
					if( seekBar != null )
					{
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
				}
				break;
				default:
					break;
				}

				// Refresh list after state change.
				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if( seekBar != null )
				{
					// Update position.
					int msec =
							intent.getIntExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION",
									0
							)
					;
					seekBar.setProgress( msec );
					setCurrentTime( formatTime( msec ) );
				}
				else
				{
					isProgressLoggingEnabled();
				}
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				isNowPlayingTextEnabled();
				String title = intent.getStringExtra( "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT" );
				// An empty title becomes the placeholder. With the service stopped and a real
				// title showing, a non-empty update blanks it instead, so no stale name sits next
				// to stopped controls.
				if( title == null || title.length() == 0 )
				{
					title = getString( R.string.no_track )
					;
				}
				else
				{
					if( audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped )
					{
						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							title = "";
						}
					}
				}
				setTrackTitle(
						title
				);
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Nothing to do.
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals( action ) )
			{
				String errorMessage =
						intent.getStringExtra( "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE" );
				// Service errors are shown in the title line; an error without a message changes
				// nothing.
				if( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent
		)
		{
			checkCache();
		}
	}

	/**
	 * Receives broadcasts regarding playlist loading/expansion.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent
		)
		{
			// LOADED and EXPANDED both adopt the playlist from the manager's static slot, apply
			// the stored modes, sync with the service and refresh the list; LOADED also saves the
			// result and refreshes the controls. NOT_LOADED falls back to expanding, and only an
			// ERROR_EXPANDING status stops the spinner.
			final String action = intent.getAction();
			if( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// associatePlaylist is computed before currentPlaylist is replaced: it is true
				// when a service exists and has either no playlist or one matching the old
				// playlist. For example, a service playing another screen's playlist gives false,
				// and that playback is kept.
				final boolean associatePlaylist =
						!( audioService == null
								|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches( currentPlaylist ) );
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				final Playlist playlist =
						Audio41218_PlaylistManager.getLoadedPlaylist();
				if( playlist != null )
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Associate the loaded playlist with the service.
					syncServicePlaylist( currentPlaylist );

					// Load it into the list.
					refreshPlaylistView();

					// Restore the shuffle mode preference.
					updateShuffleIcon( getShuffleModePref() );
					// Restore the repeat mode preference.
					updateRepeatIcon( getRepeatModePref() );

					// Save the loaded playlist.
					savePlaylist();

					if( associatePlaylist )
					{
						audioService.setPlaylist(
								currentPlaylist
						);
						audioService.startPosition = 0;
					}

					shouldRefreshPlaybackUi();
					refreshPlaybackUi();
					isProgressLoggingEnabled();

					// Blink the current time item if the service is paused.
					if( audioService != null && isPlayingCurrentPlaylist() )
					{
						if( audioService.getState()
								== AudioService.PlaybackState.Paused )
						{
							if( blinkTimer != null )
							{
								blinkTimer.start();
							}
						}
					}
					checkCache();
				}
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				final boolean associatePlaylist =
						!( audioService == null
								|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches( currentPlaylist ) );
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				final Playlist playlist =
						Audio41218_PlaylistManager.getLoadedPlaylist();
				if( playlist != null )
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Associate the expanded playlist with the service.
					syncServicePlaylist( currentPlaylist );

					// Load it into the list.
					refreshPlaylistView();

					// Restore the shuffle mode preference.
					updateShuffleIcon( getShuffleModePref() );
					// Restore the repeat mode preference.
					updateRepeatIcon( getRepeatModePref() );

					// No save is requested here, since expandPlaylist asks the manager to save
					// after expanding.
					if( associatePlaylist )
					{
						audioService.setPlaylist(
								currentPlaylist );
						audioService.startPosition = 0;
					}
					checkCache();
				}

				stopRefreshing();
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if( "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				final String statusName =
						intent.getStringExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS" );
				// A missing STATUS extra is ignored; an unknown name makes valueOf throw.
				if( statusName != null )
				{
					final PlaylistStatus status =
							PlaylistStatus.valueOf( statusName )
							;
					switch( status )
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
					{
						stopRefreshing();
					}
					break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles each cache entry with the files on disk and with playback, in the background, and
	 * returns a Boolean that is true when any entry changed. isCancelled is checked on every
	 * iteration, so the cancel in onStop ends the loop early.
	 */
	final class CacheSyncTask
			extends
			AsyncTask
	{
		/**
		 * doInBackground dereferences this field without a null check, so it has to be assigned
		 * before execute.
		 */
		Audio41218 activity;

		@Override
		protected final Object doInBackground( Object... nouse )
		{
			boolean cacheChanged = false;

			if( activity.currentPlaylist != null && activity.cacheService != null )
			{
				final boolean keepCacheFiles = CacheSettings.isCacheEnabled();
				final boolean automaticDownloads = CacheSettings.isAutoDownloadEnabled();

				if( activity.audioService != null )
				{
					// Is the playing playlist the current playlist?
					final boolean isServicePlayingCurrentPlaylist = activity.currentPlaylist.matches( activity.audioService.getPlaylist() );

					final AudioItem serviceCurrentTrack =
							isServicePlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int playlistSize = activity.currentPlaylist.size();
					for( int i = 0; i < playlistSize && !isCancelled(); ++i )
					{
						final AudioItem audioItem = activity.currentPlaylist.getItem( i );
						if( audioItem != null )
						{
							// Get the item's corresponding cache item if it exists.
							final String itemUri = audioItem.uri;
							final boolean isItemServiceCurrentTrack = audioItem.isSameAs( serviceCurrentTrack );
							if( activity.cacheService.isReady( itemUri ) )
							{
								final CacheItem cacheItem = activity.cacheService.getItem( itemUri );
								// A cached entry whose file is gone, or whose files are not kept,
								// is unflagged. A downloaded but unflagged entry is flagged when
								// its kept file exists, and reset to NONE otherwise.
								if( cacheItem.cached )
								{
									// Mark as not cached if the file is gone or files are not kept.
									if( !( keepCacheFiles && activity.cachedFileExists( cacheItem.fileName ) ) )
									{
										activity.cacheService.setFlag( itemUri, false );
										cacheChanged = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( keepCacheFiles && activity.cachedFileExists( cacheItem.fileName ) )
									{
										activity.cacheService.setFlag( itemUri, true );
									}
									else
									{
										activity.cacheService.setStatus( itemUri, CacheItem.CacheState.NONE );
									}
									cacheChanged = true;
								}

								final CacheItem.CacheState state = cacheItem.state;

								// Queued entries are downloaded only with automatic downloads on
								// and only for remote non-live items; PLAYING or STREAMING marks
								// on any row other than the service's current track are set to
								// STOPPED.
								if( automaticDownloads && state == CacheItem.CacheState.QUEUED )
								{
									// Request a download unless the item is a live stream.
									if( audioItem.isRemote() && !audioItem.type.isLiveStream() )
									{
										activity.cacheService.download( audioItem.uri );
									}
								}

								// Stop the cache item if it's not the current item.
								else if( ( state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING )
										&& ( !isServicePlayingCurrentPlaylist || !isItemServiceCurrentTrack ) )
								{
									activity.cacheService.setStatus( itemUri, CacheItem.CacheState.STOPPED );
									cacheChanged = true;
								}
							}
							// The current track's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left as it is in any
							// other state.
							if( isServicePlayingCurrentPlaylist && isItemServiceCurrentTrack )
							{
								if( activity.audioService.isPlaying() )
								{
									if( activity.audioService.isStreaming() )
									{
										activity.cacheService.setStatus( itemUri, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.cacheService.setStatus( itemUri, CacheItem.CacheState.PLAYING );
									}
								}
								else
								{
									if( !activity.audioService.isPaused() )
									{
										continue;
									}
									activity.cacheService.setStatus( itemUri, CacheItem.CacheState.PAUSED );
								}
								cacheChanged = true;
							}
						}
					}
				}

				// Sync up the cache state and current playlist if the
				// service isn't running.
				else
				{
					// Without a playback service only the file checks run: cached entries with a
					// missing or unkept file are unflagged, and downloaded entries are flagged or
					// reset to NONE.
					final int playlistSize = activity.currentPlaylist.size();
					for( int i = 0; i < playlistSize && !isCancelled(); ++i )
					{
						final AudioItem audioItem =
								activity.currentPlaylist.getItem( i );
						if( audioItem != null )
						{
							final String itemUri = audioItem.uri;
							if( activity.cacheService.isReady( itemUri ) )
							{
								final CacheItem cacheItem =
										activity.cacheService.getItem( itemUri )
								;
								if( cacheItem.cached )
								{
									if( keepCacheFiles && activity.cachedFileExists( cacheItem.fileName ) )
									{
										continue;
									}
									activity.cacheService.setFlag( itemUri, false );
								}
								else
								{
									if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									if( keepCacheFiles && activity.cachedFileExists( cacheItem.fileName ) )
									{
										activity.cacheService.setFlag( itemUri, true );
									}
									else
									{
										activity.cacheService.setStatus( itemUri, CacheItem.CacheState.NONE );
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object taskResult )
		{
			// The list is redrawn only when the pass changed something and was not cancelled.
			final boolean changed = ( (Boolean) taskResult ).booleanValue();

			if( !isCancelled() && changed && activity.recyclerView != null )
			{
				// Update the list.
				final RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
