/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, controls an AudioService
 * through start intents and a bound connection, and lets the user download, share, set as a
 * ringtone or inspect each track. onCreate either asks Radio62160_PlaylistManager to load or
 * expand the playlist, or builds it at once from resource arrays; PlaylistManagerReceiver then
 * adopts the result, passes it through applyPlaylist to the service and refreshes the list.
 * onStart binds the service and registers three local receivers, and onStop undoes both, saves the
 * playlist when it is expandable and cancels the cache task. Service broadcasts drive the play and
 * pause buttons, elapsed time, title and the paused-state blinking. The shared state is
 * currentPlaylist, audioService and cacheService, plus pending fields that carry a permission
 * request or a track-info fetch across asynchronous steps.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

//*********************************************************
public class Radio62160 extends AndromoActivity

        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener
{
    /**
     * Only passed to LabelFormatter.getLabel for the fallback share text. Nothing in this class
     * assigns it after it starts at -1, so that fallback always asks for the label of -1.
     */
    int currentTrackIndex = -1;
    /**
     * Set only by applyToolbarColors when it receives a background other than -1, and then painted
     * onto the music_controls layout.
     */
    private int backgroundColor;

    /**
     * Asks the static actionHelper, which all instances of this screen share, whether the helper
     * is enabled, passing "none" as the second argument.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return actionHelper.isEnabled(this, "none");
    }

    /**
     * Reads the class list from the activity_000_classes string array, so that resource decides
     * the result.
     */
    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }


    @Override
    protected final String getActivityTitle() { return getString(R.string.Radio62160_activity_title); }


    @Override
    protected final String getActivityType() { return "Radio"; }


    /**
     * The audio_main layout must provide the recycler view, because onCreate calls methods on it
     * without a null check. The music_controls stub, contentAdLayout and the button ids are looked
     * up with null checks.
     */
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }






    //****************************
    final class CacheSyncTask extends AsyncTask
    //****************************
    {
        /**
         * Back reference that doInBackground uses without a null check, so it must be set before
         * execute. The task reads the activity's playlist and services from its worker thread.
         */
        Radio62160 activity;

        /**
         * Empty on purpose. Cancellation is polled through isCancelled inside both track loops and
         * again in onPostExecute, so nothing needs releasing here.
         */
        @Override
        protected final void onCancelled() {}


        /**
         * Walks every track of the activity's playlist, brings the cache service's record for it
         * into line with the files on disk and with the service's playback state, and returns a
         * Boolean that tells onPostExecute whether any record changed. It returns false when
         * either the playlist or the cache service is missing.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean hasUpdates = false;

            // With no playlist or no cache service there is nothing to reconcile, so the task
            // returns false and the list is not rebound.
            if (activity.currentPlaylist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem nowPlayingItem;
                    // Decided once before the loop. When the service plays a different playlist,
                    // an empty item takes the place of the now-playing item, and the current-track
                    // block further down also requires this flag, so no row in this list is given
                    // a playback status.
                    boolean sameAsPlaylistPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    if (sameAsPlaylistPlaying)
                    {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int numTracks = activity.currentPlaylist.size();

                    for (int i = 0; i < numTracks; i++)
                    {
                        // Polled on each track, so cancel(true) from onStop stops the walk between
                        // two tracks rather than after the whole list.
                        if (isCancelled())
                        {
                            break;
                        }
                        // Check for updates to cache status first
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean currentTrack = item.isSameAs(nowPlayingItem);
                            boolean newStatus;

                            // Only records that the cache service reports as ready are reconciled.
                            // Other tracks keep whatever status they already have.
                            if (activity.cacheService.isReady(uri))
                            {
                                CacheItem cacheObject = activity.cacheService.getItem(uri);

                                // The record says the file is cached. That is kept only if caching
                                // is enabled and isFileCached finds the file. For example, with
                                // caching turned off newStatus stays false, the flag is cleared
                                // and the list is marked for a rebind.
                                if (cacheObject.cached)
                                {
                                    newStatus = false;

                                    if (cacheEnabled)
                                    {
                                        newStatus = activity.isFileCached(cacheObject.fileName);
                                    }

                                    if (!newStatus)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        hasUpdates = true;
                                    }
                                }
                                else if (cacheObject.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download whose flag was never set. If caching is
                                    // on and the file exists, the flag is set. Otherwise the
                                    // status drops back to NONE. Both outcomes change the record,
                                    // so hasUpdates is set either way.
                                    newStatus = false;

                                    if (cacheEnabled)
                                    {
                                        if (activity.isFileCached(cacheObject.fileName))
                                        {
                                            activity.cacheService.setFlag(uri, true);
                                            newStatus = true;
                                        }
                                    }

                                    if (!newStatus)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    hasUpdates = true;
                                }

                                // A queued track is downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on any track that is not the service's current
                                // track in this playlist is reset to STOPPED.
                                CacheItem.CacheState itemStatus = cacheObject.state;

                                if (autoDownloadEnabled && itemStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) &&
                                         (!sameAsPlaylistPlaying || !currentTrack))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasUpdates = true;
                                }
                            }

                            // Next check current playing track
                            if (sameAsPlaylistPlaying && currentTrack)
                            {
                                // The current track's cache status follows the service: STREAMING
                                // while it plays from a stream, PLAYING while it plays otherwise,
                                // and PAUSED while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // A current track that is neither playing nor paused, such
                                        // as one that is stopped or preparing, is skipped without
                                        // touching its status or the hasUpdates flag.
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                hasUpdates = true;
                            }
                        }
                    }
                }
                else // audioService == null
                {
                    // With no bound audio service only the cached flags are reconciled, with the
                    // same rules as above. No playback status is written, because there is no
                    // service to read it from.
                    for (int i = 0, numTracks = activity.currentPlaylist.size(); i < numTracks; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri))
                            {
                                CacheItem cacheObject = activity.cacheService.getItem(uri);
                                boolean newStatus;

                                if (cacheObject.cached)
                                {
                                    newStatus = false;

                                    if (cacheEnabled)
                                    {
                                        newStatus = activity.isFileCached(cacheObject.fileName);
                                    }

                                    if (!newStatus)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        hasUpdates = true;
                                    }
                                }
                                else if (cacheObject.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    newStatus = false;

                                    if (cacheEnabled)
                                    {
                                        if (activity.isFileCached(cacheObject.fileName))
                                        {
                                            activity.cacheService.setFlag(uri, true);
                                            newStatus = true;
                                        }
                                    }

                                    if (!newStatus)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask is used raw here. onPostExecute unboxes it, and it is never
            // null because every path reaches this return.
            return new Boolean(hasUpdates);
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxing is safe because doInBackground returns a Boolean on every path. A task
            // cancelled after its work finished still returns without touching the list.
            boolean hasUpdates = ((Boolean)result).booleanValue();
            if (isCancelled())
            {
                return;
            }
            // notifyDataSetChanged rebinds every row so the cache icons show the new records. It
            // runs here because onPostExecute runs on the UI thread.
            if (hasUpdates && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running reconciliation task, if any. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created in onCreateDialog for dialog 2. onPrepareDialog fills its text, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved only while that dialog is
     * showing, restored with default 0, reset to 0 when new info arrives, and applied by the
     * scroll posted in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The order matters here: the broadcast manager must exist before onStart registers receivers,
     * the controls must be inflated before the buttons are looked up, and the restored flags must
     * be read before the playlist setup uses them to choose a load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created here, because onStart registers all three receivers through it and onStop
        // unregisters them through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // finish building the view
        setActivityTitle(R.string.Radio62160_activity_title);


        // The controls stub is replaced by the radio_controls layout. setInflatedId(-1) passes
        // View.NO_ID, which lets the inflated view keep the id declared in that layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            // If inflation produces no view, the stub is hidden so the empty slot takes no space.
            if (controlsView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields start null on a new instance, so they are looked up here.
        // updatePlayButtons repeats the same lazy lookup. Each button's click is routed to
        // onClick.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (this.stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Must exist in audio_main. setHasFixedSize tells RecyclerView that changes to the
        // adapter's contents do not change its own size, so notifyDataSetChanged does not trigger
        // a new layout of the parent.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean shouldShowTrackInfo;
        // These keys mirror the ones written in onSaveInstanceState. A track-info fetch that was
        // still running forces shouldShowTrackInfo true, and that choice later sets the playlist
        // load age to 0.
        if (savedInstanceState != null)
        {
            shouldShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = shouldShowTrackInfo;
            this.lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
            {
                shouldShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText and showing it again keeps the track title across a rotation,
            // before any service broadcast arrives.
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            shouldShowTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent. A non-negative index is used once, either by
            // refreshAdapter or by onServiceConnected, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }

        // Cleared on every creation, so only an explicit AutoPlayTrack extra can start playback
        // automatically from here.
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so this screen does not start a second load.
        boolean usingExternalPlaylist = Radio62160_PlaylistManager.isLoadingOrExpanding(this);
        if (!usingExternalPlaylist)
        {
            // An expandable playlist is fetched through the manager's saved JSON file, and the
            // refresh menu action stays available so the user can expand it again.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio62160_track_types,
                                                            R.array.Radio62160_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Worked values: on a fresh launch with no track info showing, expiresIn is
                // DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms. If the info dialog was showing
                // or a fetch was pending, it is 0. The value is sent as the MAX_AGE_MILLISECS
                // extra.
                long expiresIn = (!this.showingTrackInfo && !shouldShowTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                requestPlaylistLoad(expiresIn);
            }
            else
            {
                // A playlist that is not expandable is built at once from the four resource
                // arrays. The path, load policy, modes and id match the ones expandPlaylist sets,
                // so both ways of building produce playlists with the same settings and the same
                // class-name id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio62160/radio_playlist_351960_214224_62160";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio62160_track_files,
                                                                   R.array.Radio62160_track_titles,
                                                                   R.array.Radio62160_track_descriptions,
                                                                   R.array.Radio62160_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                this.currentPlaylist = trackBuilder.build();
                // audioService is still null on a new instance, because binding only starts in
                // onStart. Any auto-play therefore waits for onServiceConnected, while the adapter
                // and scroll position are set now.
                this.refreshAdapter();

            } // expandable asset/resource path exists or not

        }
        else // external playlist exists
        {
            // On first creation the expandable flags are worked out again. On recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                boolean shouldBeExpanded =
                    Playlist.isExpandable(this, R.array.Radio62160_track_types, R.array.Radio62160_track_files);
                this.playlistExpandable = shouldBeExpanded;
                this.needRefreshAction = shouldBeExpanded;
            }
            // startRefreshSpinner may run before the options menu exists. In that case it only
            // records the request in startProgressWhenReady, and onCreateOptionsMenu shows the
            // spinner later.
            boolean expanding = Radio62160_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys change the music stream while this screen has focus, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Records the display's rotation at creation in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyControlColors to take the color from the toolbar theme rather than from a
        // given value.
        applyControlColors(-1);
    }


    /**
     * Works out themeColor and themeAccentColor, then tints the play, pause and stop icons and
     * colors the title and elapsed-time text. A color of -1 means "use the toolbar theme's
     * foreground". Because -1 is also opaque white (0xFFFFFFFF), white itself cannot be passed
     * explicitly. If the theme attribute does not resolve, themeColor keeps its previous value.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.themeColor = color;
        }

        // The accent starts equal to the main color and stays so when no toolbar theme resolves.
        // Otherwise it becomes the theme's inactive variant of that color.
        this.themeAccentColor = this.themeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.themeAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                                                     this.themeColor);
        }

        // SRC_IN keeps the icon's alpha shape and fills it with the color, so each button shows as
        // a solid silhouette in themeColor.
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.themeColor);
        }

        TextView elapsedTimeView = (TextView)findViewById(R.id.time_current);

        if (elapsedTimeView != null)
        {
            elapsedTimeView.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);

        if (stopButton != null)
        {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * A background of -1 leaves the controls' background as it was. The foreground color always
     * goes to applyControlColors, where -1 again means the theme color.
     */
    @Override
    protected final void applyToolbarColors(int background, int color)
    {
        if (background != -1)
        {
            this.backgroundColor = background;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyControlColors(color);
    }


    /**
     * Lower-cases the type and appends a suffix, giving "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }


    /**
     * Reads the player type, binds the audio service once, registers the three local receivers and
     * refreshes the display. onStop does not clear audioService, so on a restart this refresh can
     * use the previous service object before the new binding completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Together the two flags stop a second bind while one is pending or active. onStop clears
        // both, but only when the service was actually bound.
        if (!this.serviceBound && !this.bindingInProgress)
        {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters each receiver and nulls its field, so every start registers a new
        // one. The null check prevents registering twice while one is still in place.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        updatePlaybackDisplay();
    }


    //****************************
    public class PlaylistManagerReceiver extends BroadcastReceiver
    //****************************
    {
        /**
         * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
         * apply the repeat and shuffle modes, hand it to the service and rebind the list.
         * NOT_LOADED falls back to expanding. An ERROR with status ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean samePlaylist = false;
                if (audioService != null)
                {
                    // Worked out before currentPlaylist is replaced, so it compares the service
                    // against the old list. It is true when the service has no playlist yet, and
                    // false when there is no service, which keeps the service call below from
                    // running on null.
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio62160_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    // Whatever the saved file held, repeat is reset to OFF and shuffle to the
                    // value getShuffleMode returns.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the adapter refresh, so the rows are bound with
                    // the index and player state taken from the service.
                    applyPlaylist(currentPlaylist);

                    refreshAdapter();
                    // Writes the playlist that was just loaded back through the manager, using the
                    // same file name that requestPlaylistLoad reads.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 3;
                    }

                    updatePlaybackDisplay();

                    // A service that stays paused on this playlist starts the elapsed-time
                    // blinking again after the list is swapped.
                    if (audioService != null && isServicePlaylistCurrent())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }

            } // load action
            else if ("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from its sources. expandPlaylist also
                // shows the spinner, which the EXPANDED or ERROR broadcast stops.
                expandPlaylist();

            } // not loaded action
            else if ("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for LOADED, but without savePlaylist. expandPlaylist already
                // sent SAVE_AFTER_EXPANDING to the manager. The spinner is stopped even when the
                // manager has no playlist to give.
                boolean samePlaylist = false;
                if (audioService != null)
                {
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio62160_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(currentPlaylist);

                    refreshAdapter();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 3;
                    }
                }
                stopRefreshSpinner();
            } // expanded action
            else if ("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } // saved action
            else if ("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be the name of a PlaylistStatus, since valueOf throws
                // IllegalArgumentException for any other name. ERROR_LOADING and ERROR_SAVING
                // change nothing on screen.
                String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }

            } // error action
        }
    }


    //****************************
    public class AudioServiceReceiver extends BroadcastReceiver
    //****************************
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist matches this screen's, so
            // playback of any other playlist leaves these controls unchanged.
            if (!isServicePlaylistCurrent())
            {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState. A missing extra makes valueOf
                // throw NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateStr);
                switch (status)
                {
                    case Paused:
                        // Paused shows the play button, hides pause and starts the elapsed-time
                        // blinking.
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Playing:
                        // updatePlaybackDisplay posts progressUpdater, which repeats every second
                        // while the service reports playing.
                        updatePlaybackDisplay();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the pause button and restarts the time at zero, so the
                    // previous track's position is not shown while the new one loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared when playback stops, unless it already shows the
                        // no_track text. For example, "Song A" becomes "", no_track stays, and a
                        // null statusText is left as it is.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                        }
                        break;
                }
                // Rebinds every row so their icons follow the new state. recyclerView is set in
                // onCreate and dereferenced here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } // state changed action
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same SEEK_POSITION value goes both to the seek bar and, through
                // TimeFormatter, to the time text. With no seek bar only the text changes. A
                // missing extra counts as 0.
                if (seekBar != null)
                {
                    int currentTime = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setElapsedTime(TimeFormatter.format(currentTime));
                }
                else
                {
                    int currentTime = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(currentTime));
                }
            } // position changed action
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track. For
                // example, with statusText "Song A" and the service stopped, the title becomes "".
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }

                }

                setTrackTitle(nowPlaying);

            } // now playing text changed action
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            } // track changed action
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title through setTrackTitle, so it is also stored
                // in statusText and survives a rotation.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            } // error action
        }
    }


    //****************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    //****************************
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Only expandable playlists react. EXPANDED status triggers a new expansion, SAVED triggers a
     * load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio62160_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long expiresIn = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(expiresIn);
            }
        }
    }


    @Override protected void onResume()  { super.onResume();  }
    @Override protected void onUserLeaveHint(){}
    @Override public void onBackPressed() { super.onBackPressed(); }


    /**
     * Saves the scroll position and player state on every pause, because refreshAdapter reads
     * listIndex back when it next installs or swaps the adapter.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Loads the banner into the same contentAdLayout that onCreate used.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }


    /**
     * Releases what onStart took and saves what onCreate restores. The views nulled at the end are
     * looked up again lazily, and that also lets updatePlaybackDisplay set the title again on the
     * next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable)
        {
            // When the manager is already saving or expanding, it will write the file itself, so a
            // second save is not queued.
            boolean playlistSaved = Radio62160_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistSaved)
            {
                savePlaylist();
            }
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again. The audioService reference stays
        // set until onDestroy.
        if (this.serviceBound)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // With trackTitleView null, the next updatePlaybackDisplay calls setTrackTitle, and
        // setTrackTitle and resetProgress look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();
    }


    /**
     * The fetch is cancelled first so its callback does not post to a screen that is going away.
     * The blink timer is stopped and the service reference dropped before the base class finishes
     * the teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.blinkAnimator.stop();
        this.audioService = null;

        super.onDestroy();
    }


    /**
     * Sets retainingInstance to true for a configuration change. onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The keys match the ones onCreate reads. The scroll offset is written only while the info
     * dialog is showing, and otherwise onCreate falls back to getInt's default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Sends EXPAND to the manager with the four resource array ids and the JSON file name, and
     * asks it to save after expanding. Before that, an empty playlist carrying this screen's path,
     * policy, modes and id is put into the manager's shared slot. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent playlistServiceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.action.EXPAND",
                                                  null, getApplicationContext(), Radio62160_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio62160/radio_playlist_351960_214224_62160";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio62160_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                                       R.array.Radio62160_track_files);
        playlistServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                                       R.array.Radio62160_track_titles);
        playlistServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                       R.array.Radio62160_track_descriptions);
        playlistServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                       R.array.Radio62160_track_types);
        playlistServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                                       "Radio62160_playlist.json");
        playlistServiceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                       true);

        startService(playlistServiceIntent);
        startRefreshSpinner();
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It stays null until the options menu is built, and also when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null. onCreateOptionsMenu
     * honours it, and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu. It is true for expandable playlists and is saved
     * and restored.
     */
    private boolean needRefreshAction;

    /**
     * Installs the adapter or gives the existing one the new playlist, scrolls to the saved list
     * position and then handles a pending auto-play. For example, with autoPlayTrack 2 and a
     * stopped service, track 2 plays. With the service paused on this same playlist nothing plays.
     * In both cases autoPlayTrack goes back to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times because it acts as the context and implements
            // both of the adapter's listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                                                        R.layout.audio_list_row_radio62160));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Read from the activity-private preferences that savePlaybackState writes. It falls back
        // to 0 when the key was never written.
        int listIndex = -1;

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.currentPlaylist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean sameAsPlaylistBeingPlayed = this.currentPlaylist.matches(this.audioService.getPlaylist());

                boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !sameAsPlaylistBeingPlayed))
                {
                    playTrack(this.autoPlayTrack);
                }

                // Cleared even when nothing was played, so a later call does not try to auto-play
                // again.
                this.autoPlayTrack = -1;
            }
            else if (!autoPlayPending)
            {
                // No auto-play is wanted, so the method returns without touching autoPlayPending,
                // which is already false.
                return;
            }
            else
            {
                boolean sameAsPlaylistBeingPlayed = this.currentPlaylist.matches(this.audioService.getPlaylist());

                boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !sameAsPlaylistBeingPlayed))
                {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }


    /**
     * Negative positions, such as -1, are ignored. Valid ones play that row and log a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Radio62160");
    }


    /**
     * Moves the playlist's cursor to the index, then, if the adapter has an item there and a
     * service exists, hands the playlist over and sends the play action with TRACK_INDEX. Without
     * a service only the cursor moves. The adapter row index is taken to be the playlist index.
     */
    private void playTrack(int trackIndex)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the field makes updatePlaybackDisplay set the title from the service's
            // now-playing text again.
            trackTitleView = null;

            // An unbound service is bound with the same intent, and onServiceConnected then
            // refreshes the display. A bound one is refreshed right away.
            if (!this.serviceBound)
            {
                this.bindingInProgress = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackDisplay();
            }
        }
    }


    /**
     * Separate preference file for repeat and shuffle choices, kept apart from the
     * activity-private file that holds list position and player state.
     */
    private static final String SHARED_PLAYBACK_PREFS = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * One toast is reused, so quick messages replace its text rather than queueing a new toast
     * each.
     */
    private Toast toast = null;

    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(SHARED_PLAYBACK_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the service and on the playlist, stores its name with commit, which writes
     * synchronously, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(REPEAT_MODE_PREF, repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }


    /**
     * The mode is set on this screen's playlist and on the service's. After onServiceConnected
     * adopts the service's list these can be the same object.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null)
        {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }


    /**
     * The local starts as SEQUENTIAL, and the fallback chain below runs only when that starting
     * value is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (this.currentPlaylist != null)
            {
                shuffleMode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Saves the first fully visible row, the playlist's player state name and its current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. For example, with row 5 at the top, refreshAdapter later scrolls back to 5.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.currentPlaylist != null)
                    {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }


    /**
     * These fixed flags decide which menu items are offered and whether their handlers act.
     * Sharing is on, while ringtone, notification and alarm sounds are off.
     */
    private boolean shareAllowed = true;
    private boolean contextShareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * Shows share as an action with its icon, and keeps refresh only when needRefreshAction is
     * set. A spinner requested before this point starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareAllowed)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Actions that are handled set result to true. The shuffle cases and any repeat case without a
     * playlist leave it false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio62160");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // For the service's track the text is listening_to around the title, with the uri
                // appended for remote items. For example, a title "Hymn" on a remote item gives
                // listening_to("Hymn") followed by a space and the uri.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
                {
                    nowPlaying = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                // When no text could be built, the share falls back to listening_to around the
                // label for currentTrackIndex.
                String shareText = nowPlaying.length() == 0
                                   ? getString(R.string.listening_to, LabelFormatter.getLabel(this, this.currentTrackIndex))
                                   : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            case R.id.goto_current_track:
                // Always shows the no_current_track toast and consumes the item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Stop is sent only when a service exists, but the item counts as handled either
                // way.
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
        }
        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    //******************************************** context menus ********************************************

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
         * It reads the action and changes no state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Like the audio receiver, it is null whenever it is not registered, and that null is what
     * onStart checks before registering.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;


    /**
     * The group id carries the action and the item id carries the track index, and
     * onContextItemSelected reads them back. For example, long-pressing row 4 with sharing allowed
     * adds (6, 4) for track info and (4, 4) for share. Ringtone also needs a device with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index))
        {
            AudioItem item = this.currentPlaylist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        } // playlist contains the selected track index
    }


    /**
     * The item id is the track index and the group id picks the action. An item id of -1 and
     * unknown groups go to super. Every other group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // With write-settings access already granted, it goes straight to the storage check.
            // Otherwise the settings page comes first, and onActivityResult continues the chain.
            case 1: // ringtone
                if (this.ringtoneAllowed)
                {
                    boolean hasPermission = this.canWriteSettings();
                    if (hasPermission)
                    {
                        this.requestWriteStoragePermission(1, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            // Builds a PendingIntent that plays this index later, carrying the playlist id, the
            // manager prefix, the title and a nested PendingIntent that reloads the saved
            // playlist. It then queues the download with it. Each PendingIntent gets its own
            // IdGenerator request code, so several downloads do not share or overwrite one intent.
            case 11: // download
                if (!(this.currentPlaylist == null))
                {

                    AudioItem selectedTrack = this.currentPlaylist.getItem(index);

                    if (selectedTrack != null && selectedTrack.isDownloadable() &&
                        !selectedTrack.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();

                        Playlist playlist = this.currentPlaylist;
                        String trackTitle = selectedTrack.title;

                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
                                                       this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio62160_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio62160_PlaylistManager.createLoadIntent(this, "Radio62160_playlist.json");
                        int playlistCode = IdGenerator.next();
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, playlistCode, loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (this.cacheService != null)
                            {
                                // With the cache service bound, the download is queued directly.
                                // Without it, a DOWNLOAD start intent carries the same
                                // PendingIntent as AUTOPLAY_INTENT.
                                this.cacheService.enqueueDownload(selectedTrack.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }

                            Analytics.trackEvent("Radio", "Play", "Radio62160");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }

                    }
                }
                break;

            // Same eligibility as an immediate download, but without a play intent, and AUTOPLAY
            // is false on the fallback path.
            case 12: // download later
                if (!(this.currentPlaylist == null))
                {

                    AudioItem selectedTrack = this.currentPlaylist.getItem(index);

                    if (selectedTrack != null && selectedTrack.isDownloadable() &&
                        !selectedTrack.type.isLiveStream())
                    {

                        if (this.cacheService != null)
                        {
                            this.cacheService.download(selectedTrack.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", selectedTrack.uri);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            // Cancelling goes only through a bound cache service. Without one, the selection does
            // nothing.
            case 13: // cancel download
                if (this.currentPlaylist != null && this.cacheService != null)
                {
                    AudioItem selectedTrack = this.currentPlaylist.getItem(index);
                    if (selectedTrack != null)
                    {
                        this.cacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                break;

            case 14: // play

                this.playTrack(index);
                Analytics.trackEvent("Radio", "Play", "Radio62160");
                break;

            case 15: // resume
                this.playTrack(index);
                Analytics.trackEvent("Radio", "Play", "Radio62160");
                break;

            // Pause is sent only when the service plays this playlist and this index is its
            // current track. Other rows do nothing.
            case 16: // pause
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    boolean sameCurrTrack = this.currentPlaylist.matches(this.audioService.getPlaylist()) &&
                                            this.currentPlaylist.isCurrentIndex(index);

                    if (sameCurrTrack)
                    {
                        this.audioService.startPosition = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(
                                new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    } // same current track
                } // audioservice exists and there is a playlist
                break;

            case 17: // stop
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    boolean sameCurrTrack = this.currentPlaylist.matches(this.audioService.getPlaylist()) &&
                                            this.currentPlaylist.isCurrentIndex(index);

                    if (sameCurrTrack)
                    {
                        this.audioService.startPosition = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    } // same current track
                } // audioservice exists and there is a playlist
                break;

            // The current track is sought to 0 and its stored progress reset. For any other track
            // only the stored progress is reset, and only when the cache service is bound. The
            // list is rebound when either happened.
            case 18: // restart
                if (this.audioService != null && this.currentPlaylist != null)
                {
                    boolean sameCurrTrack = this.currentPlaylist.matches(this.audioService.getPlaylist()) &&
                                            this.currentPlaylist.isCurrentIndex(index);
                    boolean needUpdate = false;
                    if (sameCurrTrack)
                    {
                        this.audioService.startPosition = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                        }
                        needUpdate = true;
                    } // same current track
                    else
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                            needUpdate = true;
                        }
                    }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged(); // call only on UI thread
                        }
                    }
                } // audioservice exists and there is a playlist
                break;

            // Deletes the cached file through the bound service, or else through a DELETE start
            // intent for the same uri.
            case 19: // delete
                if (this.currentPlaylist != null)
                {
                    AudioItem selectedTrack = this.currentPlaylist.getItem(index);

                    if (selectedTrack != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(selectedTrack.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", selectedTrack.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 2: // notification sound
                if (this.notificationSoundAllowed)
                {
                    boolean hasPermission = this.canWriteSettings();
                    if (hasPermission)
                    {
                        this.requestWriteStoragePermission(2, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (this.alarmSoundAllowed)
                {
                    boolean hasPermission = this.canWriteSettings();
                    if (hasPermission)
                    {
                        this.requestWriteStoragePermission(3, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares the selected track's text from getNowPlayingText. If that text is empty, it
            // falls back to the label for currentTrackIndex. A missing item or playlist shows an
            // error toast instead.
            case 4: // share

                if (this.contextShareAllowed)
                {

                    Intent intent = null;
                    if (this.currentPlaylist != null)
                    {
                        AudioItem selectedTrack = this.currentPlaylist.getItem(index);
                        if (selectedTrack != null)
                        {
                            String nowPlaying = this.getNowPlayingText(selectedTrack);
                            if (nowPlaying.length() == 0)
                            {
                                String trackStr = LabelFormatter.getLabel(this, this.currentTrackIndex);
                                nowPlaying = getString(R.string.listening_to, trackStr);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                        this.startActivity(intent);
                    }
                }
                break;

            case 6: // track info

                if (this.currentPlaylist != null)
                {
                    AudioItem selectedTrack = this.currentPlaylist.getItem(index);
                    if (selectedTrack != null)
                    {
                        selectedTrack.type.isLiveStream();

                        // Stored first because onPrepareDialog for dialog 3 reads this field to
                        // decide which fetch to start.
                        this.pendingTrackInfoItem = selectedTrack;
                        this.showDialog(3); // info is fetched when this progress dialog is prepared

                    }

                }

                break;

            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }


    /**
     * Keep the pending ringtone action (1 to 3) and track index across the permission dialogs and
     * the settings screen. -1 means nothing is pending, and every branch that ends a request
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the pending request. If storage permission is missing, it shows a rationale dialog
     * or asks the system directly, and the answer arrives in onRequestPermissionsResult under the
     * same request code. If permission is already granted, it sets the sound at once and clears
     * the pending values.
     */
    private void requestWriteStoragePermission(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPermissionResult = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        final String[] PERMISSIONS_STORAGE = { "android.permission.WRITE_EXTERNAL_STORAGE" };

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the parameter, so
                                // onRequestPermissionsResult receives the code stored for this
                                // request.
                                ActivityCompat.requestPermissions(Radio62160.this, PERMISSIONS_STORAGE,
                                                                  pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onPermissionCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                this.showPermissionDialog(permissionRequestMessage, onPermissionResult, onPermissionCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
                // wait for callback to onRequestPermissionsResult (see below)
            }
        }
        else
        {
            // Codes 1, 2 and 3 are the context-menu groups, mapped to the ringtone, notification
            // and alarm types.
            switch (requestCode)
            {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }


    /**
     * OK and Cancel share one listener that tells them apart by which. Back or an outside tap goes
     * to the cancel listener, which clears the pending request.
     */
    private void showPermissionDialog(String permissionRequestMessage,
                                      DialogInterface.OnClickListener onPermissionResult,
                                      DialogInterface.OnCancelListener onPermissionCancel)
    {
        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this)
                                                          .setMessage(permissionRequestMessage)
                                                          .setPositiveButton(android.R.string.ok, onPermissionResult)
                                                          .setNegativeButton(android.R.string.cancel, onPermissionResult)
                                                          .setOnCancelListener(onPermissionCancel);
        AlertDialog permissionDialog = permissionDialogBuilder.create();
        permissionDialog.show();
    }


    /**
     * An empty grantResults, as from an interrupted request, counts as a denial. The pending
     * values are cleared after every code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }


    /**
     * Records the pending request and explains why write-settings access is needed. OK opens the
     * system's write-settings page for this package for a result, and onActivityResult checks
     * access again and moves on to the storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onPermissionResult = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        Radio62160.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio62160.this.pendingRequestCode = -1;
                        Radio62160.this.pendingTrackIndex = -1;
                        break;

                    default:
                        Radio62160.this.pendingRequestCode = -1;
                        Radio62160.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onPermissionCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Radio62160.this.pendingRequestCode = -1;
                Radio62160.this.pendingTrackIndex = -1;
            }
        };

        this.showPermissionDialog(permissionRequestMessage, onPermissionResult, onPermissionCancel);
    }


    /**
     * The request code that onActivityResult matches for the return from the write-settings page.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;


    /**
     * On API 23 (M) and later, Settings.System.canWrite decides. Earlier releases need no runtime
     * grant, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return true;
    }


    /**
     * The running track-info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results arrive.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The uri that last failed to give stream metadata. It is volatile so a value written by the
     * fetch callback is seen on the UI thread, and it is saved and restored so that failed uri is
     * not fetched again.
     */
    volatile String lastInvalidHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;


    /**
     * Can be reached from a fetch callback. It clears the task and pending item at once, then
     * posts the UI work to the main-thread handler: remove the progress dialog, fill the info
     * fields, reset the scroll, show dialog 2 and log whether the uri was marked invalid.
     */
    private void setTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removed rather than dismissed, so the next showDialog(3) creates the dialog
                    // again and runs onPrepareDialog, which starts a new fetch.
                    removeDialog(3); // "getting track info" progress dialog if it is displayed
                    setTrackInfoText(item, result);
                    Radio62160.this.trackInfoScrollY = 0;
                    Radio62160.this.showingTrackInfo = true;
                    showDialog(2);
                    if (isHtmlChanged(item.uri))
                    {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }


    /**
     * False for a null uri or for the last uri marked invalid, true otherwise. For example, after
     * a failure on uri X, asking about X again gives false, and dialog 3 then shows empty metadata
     * rather than fetching.
     */
    private boolean isHtmlChanged(String uri)
    {
        if (uri == null || uri.equals(this.lastInvalidHtml))
        {
            return false;
        }
        return true;
    }


    /**
     * A system property key. System.getProperty with it returns the platform line separator that
     * setTrackInfoText puts between lines.
     */
    private static final String NL = "line.separator";
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown, saved in the
     * bundle and cleared once a result, a cancellation or an asset error arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The trackInfo strings are filled by setTrackInfoText, saved and restored with the instance
     * state, and read by onPrepareDialog for dialog 2. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Managed dialogs are created once per id and reused. Each showDialog then calls
     * onPrepareDialog, which is where dialog 2 gets its values and dialog 3 starts its fetch. OK
     * and cancel on dialog 2 both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog infoDialog;
        switch (id)
        {
            // track info
            case 2: // view built here; values set in onPrepareDialog
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder infoDialogBuilder =
                    new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Radio62160.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Radio62160.this.showingTrackInfo = false;
                            }
                        });
                infoDialog = infoDialogBuilder.create();
                dialog = infoDialog;
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and removes the dialog, but only
                // when a task is running. With no task the dialog is simply cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        if (Radio62160.this.trackInfoTask != null)
                        {
                            Radio62160.this.trackInfoTask.cancel(true);
                            Radio62160.this.trackInfoTask = null;
                            Radio62160.this.pendingTrackInfoItem = null;
                            Radio62160.this.removeDialog(3);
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
     * Dialog 2 fills the title and shows each optional section only when its text is non-empty.
     * Dialog 3 picks the fetch for the pending item: stream metadata for live streams,
     * AssetInfoTask for assets, RemoteFetchTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or missing title shows track_has_no_title rather than a blank
                        // line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            titleView.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeaderView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field controls three views together: heading, divider line and
                    // text. For example, an empty artist sets all three artist views to GONE.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeaderView != null) { artistHeaderView.setVisibility(View.VISIBLE); }
                        if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                        if (artistView != null)
                        {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeaderView != null) { artistHeaderView.setVisibility(View.GONE); }
                        if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }

                    View albumHeaderView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeaderView != null) { albumHeaderView.setVisibility(View.VISIBLE); }
                        if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                        if (albumView != null)
                        {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeaderView != null) { albumHeaderView.setVisibility(View.GONE); }
                        if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }

                    View yearHeaderView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeaderView != null) { yearHeaderView.setVisibility(View.VISIBLE); }
                        if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                        if (yearView != null)
                        {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeaderView != null) { yearHeaderView.setVisibility(View.GONE); }
                        if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }

                    View shoutcastHeaderView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeaderView != null) { shoutcastHeaderView.setVisibility(View.VISIBLE); }
                        if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeaderView != null) { shoutcastHeaderView.setVisibility(View.GONE); }
                        if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
                        if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                    }

                    View descriptionHeaderView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeaderView != null) { descriptionHeaderView.setVisibility(View.VISIBLE); }
                        if (descriptionLineView != null) { descriptionLineView.setVisibility(View.VISIBLE); }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the text has been laid out and the scroll range exists. It only
                            // happens when a description is shown.
                            final ScrollView scroll =
                                (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, Radio62160.this.trackInfoScrollY);
                                    } // run()
                                });
                            }
                        } // description text view exists
                    }
                    else
                    {
                        if (descriptionHeaderView != null) { descriptionHeaderView.setVisibility(View.GONE); }
                        if (descriptionLineView != null) { descriptionLineView.setVisibility(View.GONE); }
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                    }
                }

                break;

            case 3:
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null)
                {
                    // A live stream not marked invalid starts a metadata fetch. One that is marked
                    // invalid gets StreamMetadata.empty() at once, so the dialog shows just the
                    // item's title.
                    if (item.type.isLiveStream())
                    {
                        if (isHtmlChanged(item.uri))
                        {
                            this.pendingTrackInfoItem = item;

                            MetadataFetchTask.Listener callback =
                                new MetadataFetchTask.Listener()
                                {

                                    @Override
                                    public void onMetadataFetched(StreamMetadata metadata)
                                    {
                                        setTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int code)
                                    {
                                        // A page that is no status line (-1) or an HTTP error (-3)
                                        // marks the uri, so it is not fetched again.
                                        if (code == -3 || code == -1)
                                        {
                                            lastInvalidHtml = url;
                                        }
                                    }
                                };

                            MetadataFetchTask task = new MetadataFetchTask(callback);

                            this.trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            setTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackInfoItem = item;

                        // Both asset and remote fetches report through this listener, which passes
                        // null metadata to setTrackInfo, so the dialog shows the item's own title
                        // and description.
                        MetadataListener callback =
                            new MetadataListener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata result)
                                {
                                    setTrackInfo(item, null);
                                }
                            };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            this.trackInfoTask = task;

                            try
                            {
                                String assetPath = item.uri;
                                String audioFolder = this.currentPlaylist.folder;

                                // An audio folder is put in front of the uri. For example, folder
                                // "audio" with uri "a.mp3" opens "audio/a.mp3". A null or empty
                                // folder leaves the uri as it is.
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                // If the asset cannot be opened, the task is never started, the
                                // pending state is cleared and the progress dialog is removed in a
                                // posted runnable, so the removal runs after this prepare call
                                // returns.
                                AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { descriptor });

                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            } // try/catch
                        }
                        else
                        {
                            RemoteFetchTask task = new RemoteFetchTask(callback);

                            this.trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog is removed on the next pass of the
                    // message loop and the failure is logged to Analytics.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

        } // switch (id)

    }


    /**
     * resultCode is not used. Access is checked again with canWriteSettings. If it was granted and
     * a request is pending, the chain goes on to the storage permission. If not, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                boolean permissionGranted = this.canWriteSettings();

                if (permissionGranted)
                {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    {
                        this.requestWriteStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
     * counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the track
     * is not a live stream and, for a ringtone, that the device has a phone. It then passes the
     * item, folder and type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        boolean extstoragewritable = false;

        String extstoragestate = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extstoragestate))
        {
            extstoragewritable = true;
        }

        if (extstoragewritable)
        {
            AudioItem item = null;

            if (this.currentPlaylist != null)
            {
                if (this.currentPlaylist.isValidIndex(trackIndex))
                {
                    item = this.currentPlaylist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                        return;
                    } // item is live audio stream


                    boolean hasPhone = this.hasPhoneService();
                    // 1 is RingtoneManager.TYPE_RINGTONE. Notification and alarm sounds do not
                    // need a phone.
                    boolean isRingtone = ringtoneType == 1;
                    if (!hasPhone && isRingtone)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    this.currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else // item == null
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Takes RingtoneManager types: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
     * For example, TYPE_ALARM gives alarm_sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Play hands this playlist to the service and sends its current index, or 0 when there is no
     * playlist. Pause and stop are sent only when a service exists. Previous and next go through
     * the service only when it plays this playlist, and otherwise move this list's cursor and
     * rebind the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                                    this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.trackEvent("Radio", "Play", "Radio62160");
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isServicePlaylistCurrent())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.currentPlaylist != null)
                {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
            else if (id == R.id.next)
            {
                if (isServicePlaylistCurrent())
                {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.currentPlaylist != null)
                {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
                // Toggles between SEQUENTIAL and SHUFFLE using the value getShuffleMode returns,
                // and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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


    //******************************************** audio service ********************************************

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceRef gives the service. After connecting, this
        // refreshes the display, resumes blinking for a paused service, reconciles the two
        // playlists and runs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            //get service
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            Radio62160.this.updatePlaybackDisplay();

            if (audioService != null && isServicePlaylistCurrent())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, this
                // screen adopts the service's instance so both share cursor and modes. A missing
                // or empty service list receives this screen's playlist. A different non-empty one
                // is left alone.
                if (serviceList != null && serviceList.size() != 0)
                {
                    boolean samePlaylist = currentPlaylist.matches(serviceList);
                    if (samePlaylist)
                    {
                        currentPlaylist = serviceList;
                        audioService.startPosition = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 3;
                    audioService.setAutoPlay(false);
                }
                // Same rule as refreshAdapter. For example, with autoPlayTrack 3 and a stopped
                // service, track 3 plays. A service paused on this playlist is left paused. Both
                // pending markers are cleared either way.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    Radio62160.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
        }


        //****************************
        @Override
        public final void onServiceDisconnected(ComponentName name)
        //****************************
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache service selects audio_cache.dat before merging this screen's
        // Radio62160_cache.dat, so the merge happens after the switch.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            //get service
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio62160_cache.dat");
        }


        //****************************
        @Override
        public final void onServiceDisconnected(ComponentName name)
        //****************************
        {
            cacheServiceBound = false;
            // The pending cache listener is dropped along with the connection.
            pendingTask = null;
        }
    };

    /**
     * Shows the service's position in the seek bar and time text, then reposts itself after 1000
     * ms only while the service reports playing, so stopping or pausing ends the loop. A position
     * of -1 shows "0:00", and the seek bar's value is kept within its range by ProgressBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Radio62160.this.audioService != null)
            {
                if (seekBar != null)
                {

                    int progress = Radio62160.this.audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setElapsedTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setElapsedTime("0:00");
                    }
                    if (Radio62160.this.audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } // seekbar exists
                else
                {
                    int progress = Radio62160.this.audioService.getPosition();
                    if (progress != -1)
                    {
                        setElapsedTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setElapsedTime("0:00");
                    }
                    if (Radio62160.this.audioService.isPlaying())
                    {
                        elapsedTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } // audioservice exists
        }
    };

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static AndromoActivity.ActivityHelper actionHelper = new AndromoActivity.ActivityHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView elapsedTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Can be replaced by the service's own instance in onServiceConnected. After that, cursor and
     * mode changes made here are visible to the service.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingTask;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Kept when the toolbar theme attribute does not resolve. The accent starts from the same
     * value.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private int displayRotation = -1;
    /**
     * -1 means no track is waiting to auto-play. It is set from the launching intent and cleared
     * after one use.
     */
    private int autoPlayTrack = -1;

    private boolean serviceBound = false;
    /**
     * Set when the cache connection connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    private boolean bindingInProgress = false;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while dialog 2 should show its text. setTrackInfo sets it, the dialog's OK and cancel
     * clear it, and the saved state keeps it across a recreation.
     */
    boolean showingTrackInfo;

    // Toggles the elapsed time between visible and invisible while playback is paused
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
    {
        // Alternates the elapsed time between invisible and visible on each tick, starting with
        // invisible because blinkVisible begins false. stopBlinking stops the timer and forces the
        // text visible.
        @Override
        public final void run()
        {
            if (elapsedTimeView != null)
            {
                if (blinkVisible)
                {
                    elapsedTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    elapsedTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            } // if (elapsedTimeView != null)
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so it posts to the main looper.
     * setTrackInfo and the dialog-removal paths use it to reach the UI thread from fetch
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The last title passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track text when playback stops.
     */
    private String statusText;


    //******************************************** other methods ********************************************

    private boolean isServicePlaylistCurrent()
    {
        // True only with a bound service whose playlist matches the current one.
        if (this.audioService == null || currentPlaylist == null || !(currentPlaylist.matches(audioService.getPlaylist())))
        {
            return false;
        }

        return true;
    }


    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it. The background task calls it for every cached record.
     */
    private boolean isFileCached(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
               && new File(this.cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Does nothing until elapsedTimeView has been looked up. When it acts, it leaves the text
     * visible whatever the current blink phase was.
     */
    private void stopBlinking()
    {
        if (this.blinkAnimator != null && this.elapsedTimeView != null)
        {
            this.blinkAnimator.stop();
            this.elapsedTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void startBlinking()
    {
        if (this.blinkAnimator != null)
        {
            this.blinkAnimator.start();
        }
    }


    /**
     * Looks the seek bar up lazily, because onStop nulls the field.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }


    /**
     * Acts only when the service plays this playlist. The title is set only while trackTitleView
     * is null, which happens first after onStop or playTrack. A position of -1 shows "0:00". A
     * playing service also gets progressUpdater posted after one second.
     */
    private void updatePlaybackDisplay()
    {
        if (audioService != null && isServicePlaylistCurrent())
        {
            if (audioService.hasTrack())
            {
                if (this.trackTitleView == null)
                {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentTime = this.audioService.getPosition();
                if (currentTime != -1)
                {
                    setElapsedTime(TimeFormatter.format(currentTime));
                }
                else
                {
                    setElapsedTime("0:00");
                }

                if (this.audioService.isPlaying())
                {
                    if (this.elapsedTimeView != null)
                    {
                        this.elapsedTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } // audioService is prepared

            else
            {
                setElapsedTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());

        }
    }


    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age decides
     * whether the saved file still counts as usable.
     */
    private void requestPlaylistLoad(long expiration)
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.action.LOAD", null,
                                   this, Radio62160_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Radio62160_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        this.startService(intent);
    }


    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.action.SAVE", null,
                                   this, Radio62160_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Radio62160_playlist.json");
        // The playlist goes into the manager's shared slot before the SAVE intent is sent, so the
        // manager finds it when it handles the action.
        Radio62160_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }


    /**
     * Without a menu item yet, the request is only remembered. For example, expandPlaylist called
     * from onCreate sets startProgressWhenReady, and onCreateOptionsMenu then shows the spinner.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }


    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }


    /**
     * Pause shows only while playing and the service plays this playlist. Otherwise play shows.
     * For example, a service playing another screen's playlist leaves play visible and pause gone
     * here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean isCurrentTrack = isPlaying && isServicePlaylistCurrent();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (isCurrentTrack)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (isCurrentTrack)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Looks the view up lazily, because the field starts null on each new instance.
     */
    private void setElapsedTime(String time)
    {
        if (this.elapsedTimeView == null)
        {
            this.elapsedTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.elapsedTimeView != null)
        {
            elapsedTimeView.setText(time);
        }
    }


    /**
     * statusText is stored even when the view cannot be found, so the saved state and the Stopped
     * handling still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    // Hands the playlist to the audio service, keeping the service's current track selected
    private void applyPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // When the service's list does not match the current one but does match the new
                // list, the current index is carried over. It keeps the service's index if that
                // slot holds the service's current item. Otherwise it searches for that item with
                // indexOf, then by uri. For example, if the item sits at index 6 in the new list,
                // index 6 is selected.
                if (!serviceList.matches((Object) this.currentPlaylist))
                {
                    if (!serviceList.matches(playlist))
                    {
                        // The service plays some other playlist, so nothing is handed over and
                        // that playback is left alone.
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(serviceList.getItem(currentIndex),
                                               this.audioService.getCurrentItem()))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            int newIndex = playlist.indexOf(item);
                            if (newIndex == -1)
                            {
                                newIndex = playlist.indexOfUri(item.uri);
                            }
                            currentIndex = newIndex;
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied onto the playlist so that savePlaybackState stores
                // it by name.
                playlist.playerState = this.audioService.getState();
            } // service list exists
            audioService.setPlaylist(playlist);
            audioService.startPosition = 3;
        }
    }


    /**
     * Example: title "Intro", artist "Choir", no album or year gives "Intro (Choir)". The uri
     * follows after a space for a remote item, and the result is wrapped in listening_to. Without a
     * title only the uri is used. A null item wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: album "A", artist "B" and year "Y" give "T (A, B, Y)". A year
                // alone gives "T (Y)". With no album, artist or year the title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                itemText = title;
                if (item.isRemote())
                {
                    if (itemText.length() > 0)
                    {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    itemText = item.uri;
                }
            }

        }
        return getString(R.string.listening_to, itemText);
    }


    /**
     * Builds the info dialog text. Without metadata, or with the value passed for a uri marked
     * invalid (compared by reference with StreamMetadata.empty()), it uses only the item's title
     * and an empty stream block. Artist, album and year are always cleared, and the description
     * comes from the item.
     */
    private void setTrackInfoText(AudioItem item, StreamMetadata result)
    {
        String trackTitleText = null;
        String shoutcastText = null;

        if (result == null || result == StreamMetadata.empty())
        {
            trackTitleText = item.title;
            shoutcastText = "";
        }
        else
        {
            String newLine = System.getProperty(NL);
            if (result.getSongTitle().length() > 0)
            {
                // The song title goes under the item title with a blank line between. For example,
                // "Live" and "Hymn" give "Live", an empty line, then "Hymn".
                trackTitleText = item.title + newLine + newLine + result.getSongTitle();
            }
            else
            {
                trackTitleText = item.title;
            }
            int status = result.status;
            // Any status other than 0 shows the online text. 0 shows offline.
            int resId = status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

            String streamStatus = getString(resId);

            streamStatus += newLine;

            int currentListeners = result.currentListeners;
            int uniqueListeners = result.uniqueListeners;

            // Each following line comes from a format string: current and unique listeners first,
            // then peak, maximum and bitrate, separated by the platform line separator.
            streamStatus += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);

            streamStatus += newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners);

            streamStatus += newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners);

            streamStatus += newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);

            shoutcastText = streamStatus;
        } // metadata retrieved

        this.trackInfoTitle = trackTitleText;
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

}
