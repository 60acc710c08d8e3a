/*
 * Runs the audio player screen for one fixed playlist: it shows the tracks in a RecyclerView with
 * play, pause, previous, next, shuffle and repeat controls, and it leaves the actual playback to a
 * bound AudioService. Playlist data comes either straight from the track resource arrays or from
 * the Audio337438_PlaylistManager service, which loads, expands and saves it and reports back
 * through local broadcasts. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes all of it. Broadcasts from the player drive the seek bar, the time
 * labels, the title and the play/pause buttons, and a timer makes the current time blink while
 * paused. The activity and the service share one Playlist object whenever their playlists match,
 * so current index, modes and state stay in step. Per-track context actions open a track info
 * dialog, share text, or set the track as a ringtone after permission checks.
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
 * Serves as the click listener for the control buttons and also as both callback roles of
 * PlaylistAdapter; updateAdapter passes this activity twice to the adapter's constructor for those
 * roles.
 */
public class Audio337438 extends AndromoActivity implements View.OnClickListener, 
															  PlaylistAdapter.ContextMenuListener,
                                                              PlaylistAdapter.ItemClickListener
{
    /**
     * Delegates to the shared static helper below and passes the literal key shown; whatever the
     * helper decides applies to every instance of this activity.
     */
    @Override protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Reads the class list from the string-array resource on every call; nothing here caches it.
     */
    @Override public final String[] getActivityClasses()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override protected final String getActivityType() { return "Audio"; }
    
    @Override protected final String getActivityTitle() { return getString(R.string.Audio337438_activity_title); }
    
    /**
     * onCreate looks up views from this layout right after super.onCreate (the music_controls
     * stub, the control buttons and the recycler), so audio_main must contain those ids or the
     * lookups return null and the recycler setup fails.
     */
    @Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * One helper is shared by every instance because the field is static; isHelperEnabled is its
	 * only caller here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper =
    		                 new AndromoActivity.ActivityHelper();
	
	/**
	 * Receives the player's local broadcasts, registered in onStart for five actions and
	 * unregistered in onStop. It acts only while this activity's playlist matches the one the
	 * service holds, so events about another screen's playlist never touch these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    public AudioServiceReceiver()
	    {
	        super();
    	}

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	// The action picks the branch below; an intent with an action outside the five
	    	// filtered ones falls through every test and is ignored.
	    	String action = intent.getAction();

	    	// isCurrentPlaylistPlaying only compares playlists, so this also lets through Paused
	    	// and Stopped events for the matching playlist, which the state switch relies on.
	    	if ( isCurrentPlaylistPlaying() ) {
	    		if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action) ) {
	    			// The state name must exactly match a PlaybackState constant: a missing extra
	    			// gives null and valueOf throws NullPointerException, and an unknown name
	    			// makes it throw IllegalArgumentException.
	    			String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
	    			intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
	    			switch ( AudioService.PlaybackState.valueOf(state) ) {
						// Preparing starts a new track, so the seek bar and the elapsed time reset
						// to zero, the title is taken from the service's now-playing text, and the
						// pause button is shown before any audio is heard.
						case Preparing:
							if ( audioService != null ) {
								setTrackTitle( audioService.getNowPlayingText() );
							}
							// Passing true shows the pause button; setPlayPauseVisible still falls
							// back to the play button when the playlists no longer match.
							setPlayPauseVisible(true);
							// Blinking belongs only to the paused state, so every other state
							// stops it and makes the time label visible again.
							Audio337438.this.stopBlinking();
							if ( seekBar != null ) {
								seekBar.setProgress(0);
							}
							Audio337438.this.setCurrentTime("0:00");
							break;
						// Playing needs the full refresh because only refreshPlayerUi sets the
						// seek bar's maximum from the duration and schedules progressUpdater,
						// which keeps moving the bar while playback lasts.
						case Playing:
							Audio337438.this.refreshPlayerUi();
							setPlayPauseVisible(true);
							Audio337438.this.stopBlinking();
							break;
						// Paused shows the play button and starts the blinker, which toggles the
						// current-time label on each tick until stopBlinking or onDestroy stops
						// it.
						case Paused:
							setPlayPauseVisible(false);
							if ( blinker != null ) {
								blinker.start();
							}
							break;
						case Stopped:
							// onStop sets seekBar to null, so a Stopped event arriving after a
							// restart looks the view up again before it resets the bar.
							if ( seekBar == null ) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if ( seekBar != null ) {
								seekBar.setProgress(0);
							}
							Audio337438.this.setCurrentTime("0:00");
							setPlayPauseVisible(false);
							Audio337438.this.stopBlinking();
							// A finished title is blanked, but the "no track" text is kept. For
							// example, with statusText "Chapter 1" the title becomes empty, while
							// with the no_track string it stays as it is.
							if (    statusText != null
									&& !statusText.equals(getString(R.string.no_track)) )
							{
								Audio337438.this.setTrackTitle("");
							}
							break;
						default:
							break;
	    			}
	    			// Notify list view that something's changed.
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			// The adapter is null until updateAdapter has run, which for an expandable
	    			// playlist only happens once the manager's broadcast arrives.
	    			if ( adapter != null ) {
	    				adapter.notifyDataSetChanged();
	    			}
	    			
	    		} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action) ) {
	    			// The position extra uses the same unit as the seek bar's maximum, which
	    			// refreshPlayerUi sets from getDuration; without the extra the bar and label
	    			// drop to zero. If seekBar is null after onStop, the event is ignored until
	    			// the next refresh.
	    			if ( seekBar != null ) {
	    				int progress = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
	    				seekBar.setProgress( progress );
	    				Audio337438.this.setCurrentTime(TimeFormatter.format(progress));
	    			}
	    			
	    		} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
	    			// Null or empty text shows the no_track string. A real title while the service
	    			// is Stopped is blanked, unless the label currently shows no_track, which
	    			// matches the Stopped case above so a stopped player never shows a stale
	    			// title.
	    			String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
	    			if ( text == null || text.length() == 0 ) {
	    				text = getString(R.string.no_track);
	    			} else if ( audioService != null ) {
	    				if ( audioService.getState() == AudioService.PlaybackState.Stopped ) {
	    					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
	    						text="";
	    					}
	    				}
	    			}
	    			Audio337438.this.setTrackTitle(text);
	    			
	    		} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action) ) {
	    			// Nothing to do.
    			
	    		} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action) ) {
	    			// Error messages replace the title and also become statusText, so
	    			// refreshPlayerUi leaves them in place later, because it only rewrites titles
	    			// that are null or no_track. An error without a message changes nothing.
	    			String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
	    			if ( msg != null ) {
	    				Audio337438.this.setTrackTitle(msg);
	    			}
	    		}
	    	}
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    public AudioCacheServiceReceiver()
	    {
	        super();
    	}

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
	}

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop; onReceive changes no state in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	SetRingtoneReceiver() {}
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ( !"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action) ) {
    		    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }
    
    /* package */ final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
    	/**
    	 * Owning activity whose playlist, services, fileExists and recyclerView both callbacks
    	 * read, so it must be assigned before execute; it is read from the worker thread too.
    	 */
    	Audio337438 activity;
    	
		/**
		 * Reconciles the cache service's per-URI records with the files on disk and, when the
		 * player is bound, with the player's state. It returns true when any record changed, so
		 * onPostExecute knows to redraw the rows. With the audio service present it also starts
		 * queued downloads and marks stale playing records as stopped; without it, only the file
		 * checks run.
		 */
		@Override protected Boolean doInBackground(Object[] unused)
		{
			// Remains false when the playlist or cache service is missing, so no redraw follows.
			boolean changed = false;
			
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				// Both settings are read once per run, so a change made while the loop runs takes
				// effect only on the next sync.
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null )
				{
					// When the service holds another playlist, no item here counts as current, so
					// every PLAYING or STREAMING record in this playlist is downgraded below.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem cur;
					// When the service holds another playlist, cur is AudioItem.empty(). The
					// samePlaylist && isCurrent tests below are false in that case anyway.
					if ( samePlaylist ) {
						cur = activity.audioService.getCurrentItem();
					} else {
						cur = AudioItem.empty();
					}
					
					int count = activity.playlist.size();
					for ( int i=0; i<count; ++i ) {
						// Cancellation is checked per item; any records already changed stay
						// changed, but onPostExecute skips the redraw once the task is cancelled.
						if ( isCancelled() ) { break; }
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(cur);
							
							// Items without a record in the cache service are skipped for the file
							// checks, though the player-state block further down can still write a
							// status for the current one.
							if ( activity.audioCacheService.isReady(key) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A cached flag survives only while caching is enabled and the
								// named file still exists; with caching turned off, every cached
								// entry loses its flag on the next sync.
								if ( cacheItem.cached ) {
									// Do we still use a cached file?
									boolean usesCopy =
											(allowCaching && activity.fileExists(cacheItem.fileName));
									if ( !usesCopy ) {
										activity.audioCacheService.setFlag(key, false);
										changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean usesCopy =
											(allowCaching && activity.fileExists(cacheItem.fileName));
									if ( usesCopy ) {
										activity.audioCacheService.setFlag(key, true);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// If this file is queued, and queued downloads are allowed, download it.
								// A track that is no longer playing is marked as stopped.
								CacheItem.CacheState cs = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// the item is downloadable and it is not a live stream; a QUEUED
								// live stream keeps its state.
								if ( allowQueue && cs == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() ) {
										if ( !item.type.isLiveStream() ) {
											activity.audioCacheService.download(item.uri);
										}
									}
								} else if (    cs == CacheItem.CacheState.PLAYING
										    || cs == CacheItem.CacheState.STREAMING )
								{
									// A record left in PLAYING or STREAMING for a track the player
									// is no longer on becomes STOPPED, so only the real current
									// row shows as active.
									if ( !samePlaylist || !isCurrent ) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Keep the cache state of the current track in line with the player.
							if ( samePlaylist && isCurrent ) {
								// The current track's record mirrors the player: STREAMING or
								// PLAYING while playing, depending on isStreaming, and PAUSED
								// while paused. In any other player state the record is left
								// untouched.
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setStatus(
												key, CacheItem.CacheState.STREAMING
										);
									} else {
										activity.audioCacheService.setStatus(
												key, CacheItem.CacheState.PLAYING
										);
									}
									changed = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setStatus(
											key, CacheItem.CacheState.PAUSED
									);
									changed = true;
								}
							}
						}
					}
					
				} else {
					// Without a bound player nothing is known about the current track, so this
					// branch repeats only the file-consistency checks and neither starts downloads
					// nor touches playing states.
					int count = activity.playlist.size();
					for ( int i=0; i<count; ++i ) {
						if ( isCancelled() ) { break; }
						
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String key = item.uri;
							if ( activity.audioCacheService.isReady(key) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if ( cacheItem.cached ) {
									// Do we still use a cached file?
									boolean usesCopy =
											(allowCaching && activity.fileExists(cacheItem.fileName));
									if ( !usesCopy ) {
										activity.audioCacheService.setFlag(key, false);
										changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean usesCopy =
											(allowCaching && activity.fileExists(cacheItem.fileName));
									if ( usesCopy ) {
										activity.audioCacheService.setFlag(key, true);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed for the AsyncTask result type; onPostExecute unboxes it in its condition.
			return new Boolean(changed);
		}
    	
		/**
		 * Empty on purpose here: a cancelled sync leaves the list as it is, and onStop has already
		 * dropped the task reference.
		 */
		@Override protected void onCancelled()
		{
		}
		
		/**
		 * Runs on the main thread, so it may touch the adapter; nothing is redrawn when the task
		 * was cancelled or no record changed.
		 */
		@Override protected void onPostExecute(Boolean result)
		{
		    if ( !isCancelled() && result ) {
			    if ( activity.recyclerView != null ) {
	    			// Notify list view that something's changed.
	    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    			if ( adapter != null ) {
	    				adapter.notifyDataSetChanged();
	    			}
			    }
		    }
		}
    }

    /**
     * Handles the playlist manager's results. A load or expand replaces this activity's playlist
     * with the manager's static current playlist, reapplies the user's shuffle and repeat modes,
     * and passes the new list to the adapter and the player. NOT_LOADED falls back to expanding
     * from resources, and expand errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before the playlist field is replaced, so it refers to the old list:
                // the player receives the new playlist only if it held none or was on this
                // activity's previous one. If it is on another screen's playlist, it keeps that.
                boolean updatePlaylistPlayer =
                        (    audioService != null
                          && (    audioService.getPlaylist() == null
                               || audioService.getPlaylist().matches(playlist) ) );
                // Modes are read from the preferences before the swap, so the loaded playlist
                // takes the user's current choices rather than whatever was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist otherPlaylist;
                // The manager hands the result over through a static slot; when it is null,
                // nothing changes apart from the spinner in the expand case.
                otherPlaylist = Audio337438_PlaylistManager.getCurrentPlaylist();
                if ( otherPlaylist != null ) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field already points at the new list, so the player's
                    // current position carries over into the new instance before the player takes
                    // it.
                    syncServicePlaylist(playlist);
                    
                	Audio337438.this.updateAdapter();
                	Audio337438.this.updateShuffleIcon( Audio337438.this.getShuffleMode() );
                	Audio337438.this.updateRepeatIcon( Audio337438.this.getRepeatMode() );

                    // A freshly loaded playlist is written back at once; the expand path below
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // Setting startPosition to zero makes the player start the next track from its
                    // beginning rather than at a stored offset.
                    if ( updatePlaylistPlayer ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    Audio337438.this.refreshPlayerUi();
                    
                    // After the swap the blinker has to be restarted if the player is paused on
                    // this playlist, because refreshPlayerUi does not start it.
                    if ( audioService != null ) {
                        if ( isCurrentPlaylistPlaying() ) {
                            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                                if ( blinker != null ) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                
            } else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays; the answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();

            } else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same swap as for PLAYLIST_LOADED, minus the save and the UI refresh; the spinner
                // is cleared even if no playlist arrived.
                boolean updatePlaylistPlayer =
                        (    audioService != null
                          && (    audioService.getPlaylist() == null
                               || audioService.getPlaylist().matches(playlist) ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist otherPlaylist;
                otherPlaylist = Audio337438_PlaylistManager.getCurrentPlaylist();
                if ( otherPlaylist != null ) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    
                    Audio337438.this.updateAdapter();
                    Audio337438.this.updateShuffleIcon( Audio337438.this.getShuffleMode() );
                    Audio337438.this.updateRepeatIcon( Audio337438.this.getRepeatMode() );

                    if ( updatePlaylistPlayer ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshing();

            } else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
                // Nothing to do.

            } else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // Only an expand failure needs the spinner cleared; load and save errors leave the
                // screen as it is. An unknown status name makes valueOf throw
                // IllegalArgumentException.
                String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch ( status ) {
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

    /**
     * Builds an empty playlist shell with this screen's path, load policy, modes and id, and
     * publishes it through the manager's static slot before starting the manager, which then fills
     * it from the four resource arrays. The spinner shown here is cleared by PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.action.EXPAND",
                            null, getApplicationContext(), Audio337438_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio337438/playlist_351960_214224_337438";
        pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same value onCreate gives the playlist it
        // builds directly, so both routes produce playlists with the same id.
        pe.id = getClass().getName();
        Playlist newPlaylist = pe.build();
        // The shell must be in the static slot before startService, because the manager reads it
        // when the EXPAND intent arrives.
        Audio337438_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Resource ids rather than arrays are sent, and the manager resolves them itself; the four
        // arrays must run in parallel, one entry per track.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337438_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio337438_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio337438_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio337438_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With this flag set the manager writes the result to PLAYLIST_FILE itself, which is why
        // the expand branch of the receiver does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistState. Finally it starts any auto-play request. Auto-play never
     * interrupts playback of this playlist: it fires only when the player is stopped, or paused on
     * another playlist.
     */
    private void updateAdapter()
    {
    	// onCreate sets recyclerView before any call, so this guard only matters if the method
    	// runs before onCreate's lookup.
    	if ( recyclerView == null ) { return; }
    	
		// The adapter gets the playlist field by reference, so later edits to that same Playlist
		// object show after notifyDataSetChanged without a new setPlaylist.
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(
		            new PlaylistAdapter(this, Audio337438.this, Audio337438.this,
                                        playlist, R.layout.audio_list_row_audio337438));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to the last position the user engaged.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			// listIndex comes from this activity's private preferences, written by
			// savePlaylistState in onPause; the default 0 scrolls to the top on a first run.
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ( playlist != null && audioService != null ) {
		    // The index from the AutoPlayTrack extra is consumed even when playback is not
		    // started. For example, with AutoPlayTrack=3 and the player already playing this
		    // playlist, nothing plays and the index drops to -1, so it cannot fire later.
		    if ( autoPlayTrackIndex >= 0 ) {
	    		boolean samePl = playlist.matches( audioService.getPlaylist() );
				if (    audioService.isStopped()
					 || (audioService.isPaused() && !samePl) )
				{
    				playTrack(autoPlayTrackIndex);
				}
	    		autoPlayTrackIndex = -1;
			} else if ( pendingAutoPlay ) {
	    		boolean samePl = playlist.matches( audioService.getPlaylist() );
				if (    audioService.isStopped()
					 || (audioService.isPaused() && !samePl) )
				{
    				playTrack(0);
				}
			} else {
			    // With neither request present there is nothing to clear, so the method returns
			    // early.
			    return;
			}
			pendingAutoPlay = false;
		}
    }

    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem gettingTrackInfo;
    /* package */ TrackInfoTask trackInfoTask;
    /* package */ volatile String lastBad7Html;
    /**
     * True when the track resource arrays describe a playlist that must be expanded through the
     * manager. It decides whether onCreate loads from file, whether onRestart reloads and whether
     * onStop saves, and it survives recreation through the state bundle.
     */
    private boolean playlistIsExpandable = false;
    /**
     * Request to play from track 0 once the player and playlist are both available; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay = false;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig = false;
    /**
     * Held only while the options menu includes a refresh item; null means showRefreshing can only
     * remember the request in startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; it is also saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the state bundle.
     */
    private boolean needRefreshAction;
    /* package */ boolean showingTrackInfo;
    /* package */ int trackInfoScrollY;
    /**
     * Inflated once when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /* package */ int selectedIndex = -1;

    /**
     * Together with pendingTrackIndex, carries a ringtone or sound request across permission
     * dialogs and the system settings screen; -1 means none, and both are always reset together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Null until the first connection; most code checks it before use because the binding
	 * completes after onStart has returned.
	 */
	private AudioService audioService;
	/**
	 * Set on connection and cleared in onStop; cache actions fall back to startService intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Read from the podcast preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Used for all receiver registrations, so the broadcasts stay within this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set on connection and cleared in onStop after unbinding, so onStart binds the cache service
	 * again.
	 */
	private boolean cacheServiceBound;
	private Toast toast = null;  // Use to prevent stacking of Toast's.
    private int backgroundColor;
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
	
	/**
	 * serviceBound becomes true only on connection, while serviceBinding marks a bind already
	 * requested, so onStart does not bind twice while the connection is pending; onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With these flags false, the matching context menu entries are not added and their handlers
	 * do nothing.
	 */
	private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
	/**
	 * Toggled by the blinker on every tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; refresh logic
	 * compares it with the no_track string, and it survives recreation.
	 */
	private String statusText;
	
	/**
	 * Assigned in onCreate and used without null checks by several callbacks, so those callbacks
	 * rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown here; when it matches the player's, onServiceConnected replaces it with
	 * the player's own instance so both share index and state.
	 */
	private Playlist playlist;
    private CacheListener cacheConnectionHolder;
    private CacheSyncTask cacheSyncTask;
    /**
     * Cached view reference; onStop sets it to null, and refreshPlayerUi looks it up again on
     * every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;

	/**
	 * Links the activity to the player. On connection it refreshes the controls and resumes
	 * blinking if this playlist is paused. It then either gives the player this playlist (when the
	 * player has none), or adopts the player's instance (when they match), and finally serves any
	 * pending auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; if get() returns null, audioService
			// stays null and every block below that needs it is skipped.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// Runs before the playlist reconcile, so the controls first reflect whatever the
			// player is doing right now.
			Audio337438.this.refreshPlayerUi();
			
			if ( audioService != null ) {
			    if ( Audio337438.this.isCurrentPlaylistPlaying() ) {
    				if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
    					if ( blinker != null ) {
    						blinker.start();
    					}
    				}
			    }
			}
			
			// If the player holds a playlist that matches neither condition below, it stays on
			// that other playlist and this screen only shows its own list.
			if ( playlist != null && audioService != null ) {
			    Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty player playlist is replaced by this one, with auto-play off,
                // so connecting never starts sound by itself.
                if ( servicePlaylist == null
                     || servicePlaylist.size() == 0 )
                {
                	audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if ( playlist.matches(servicePlaylist) ) {
    				// Sync this activity's playlist with the playlist
                    // being used by the service.
    				playlist = servicePlaylist;
                    // After adopting the player's instance, the adapter must be given it too, or
                    // the rows would keep drawing the old object's current index.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
    				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    				if ( adapter != null ) {
    					adapter.setPlaylist(playlist);
    				}
    			}
                // As in updateAdapter, auto-play never interrupts playback.
                if ( autoPlayTrackIndex >= 0 ) {
                    // Same rule as in updateAdapter: play the requested index only when the player
                    // is stopped, or paused on another playlist; the request is used up either
                    // way.
                    boolean samePl = playlist.matches( audioService.getPlaylist() );
                    if ( audioService.isStopped() || (audioService.isPaused() && !samePl) ) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if ( pendingAutoPlay ) {
                    // This branch starts track 0 without checking the player's state first.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
			
			// Icons are redrawn from the stored preferences, which take precedence over whatever
			// modes the player reported.
			Audio337438.this.updateShuffleIcon( Audio337438.this.getShuffleMode() );
			Audio337438.this.updateRepeatIcon( Audio337438.this.getRepeatMode() );
		}
		
		// Only the flag is cleared; audioService keeps its old reference until onDestroy, so code
		// that checks it for null still reaches that service object.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Links the activity to the cache service and points it at the shared cache file before
	 * merging this screen's own cache file into it; that order means the merge lands in the shared
	 * file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.switchFile(CACHE_FILE);
			audioCacheService.loadAndMerge(AUDIO_CACHE_FILE);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Drops the holder along with the flag so nothing keeps the lost connection alive.
			cacheServiceBound = false;
			cacheConnectionHolder = null;
		}
	};
	
    /**
     * Blink tick: flips the current-time label between visible and invisible. It does nothing
     * until setCurrentTime has cached the view, and the timing comes from BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
        	if ( currentTimeView != null ) {
                if ( blinkVisible ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
        	}
    	}
    });

    /**
     * Seek bar poller: it copies the player's position into the bar and the label, then reposts
     * itself one second later while the player is still playing, so the loop ends by itself on
     * pause or stop. It stops early when the service or seekBar is null, for example after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
        	if ( audioService != null ) {
                if ( seekBar != null ) {
                	int ms = audioService.getPosition();
    				// -1 means the position is unknown; the bar then receives -1, which
    				// ProgressBar clamps to its minimum, and the label shows 0:00.
    				if ( ms != -1 ) {
                        seekBar.setProgress( ms );
                        Audio337438.this.setCurrentTime(TimeFormatter.format(ms));
    				} else {
                        seekBar.setProgress( ms );
                        Audio337438.this.setCurrentTime("0:00");
    				}
                    if ( audioService.isPlaying() ) {
                        // The callback is posted on the seek bar's own queue, so it runs on the
                        // main thread like the other view updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
        	}
    	}
    };
    
    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the views and click listeners, restores dialog and refresh state from the
        // bundle, reads the auto-play index from the launch intent, and gets the playlist. An
        // expandable playlist is requested from the manager, or the manager's running job is
        // awaited; otherwise the playlist is built directly from resources. Colors come from the
        // toolbar theme.
        super.onCreate(savedInstanceState);
        
        // Needed by onStart for registering receivers, so it must be set here rather than later.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio337438_activity_title);
        
    	// The controls live in a ViewStub that must be inflated before the button lookups below;
    	// an inflated id of -1 leaves the inflated root with whatever id its own layout gives it.
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if ( stub != null ) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(-1);
    		if ( stub.inflate() == null ) {
    		    stub.setVisibility(View.GONE);
    		}
    	}
    	
    	// The fields are still null on a fresh instance, so these lookups fill the caches that
    	// setPlayPauseVisible later reuses.
    	if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if ( playButton != null ) {
            playButton.setOnClickListener(this);
    	}

    	if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
    	}

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if ( btn != null ) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if ( btn != null ) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( btn != null ) {
            btn.setOnClickListener(this);
        }
        
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( btn != null ) {
            btn.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used at once without a null check; a
        // fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Restore state.
        boolean restoringTrackInfo;
        // The keys read here must match those written in onSaveInstanceState, and missing keys
        // fall back to false, null or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch that was still running counts as restoring, even when the dialog
            // itself was not showing yet.
            if ( gettingTrackInfo != null ) {
            	restoringTrackInfo = true;
            }        
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored title back also rebuilds statusText, which the broadcast
            // handlers compare against no_track.
            if ( statusText != null ) {
            	setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 means no request; updateAdapter or onServiceConnected acts on any other value
            // once both the playlist and the player exist.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
	        
        // Load the playlist.
        if ( !Audio337438_PlaylistManager.isLoadingOrExpanding(this) ) {
            // Recomputed on every fresh load, so it overrides the restored bundle value in this
            // branch.
            playlistIsExpandable = Playlist.isExpandable(
                this, R.array.Audio337438_track_types, R.array.Audio337438_track_files);
            if ( playlistIsExpandable ) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old (MILLIS_PER_DAY, 86,400,000 ms) is
                // accepted; a max age of 0 is passed when a track info dialog is showing or being
                // restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? MILLIS_PER_DAY : 0L;
                loadPlaylist(maxAge);
            } else {
    	        // Non-expandable playlists are built synchronously from the four parallel resource
    	        // arrays, so the adapter can be filled right away without a broadcast.
    	        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    	        playlistExpander.path = "Audio337438/playlist_351960_214224_337438";
    	        Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
    	                R.array.Audio337438_track_files,
    	                R.array.Audio337438_track_titles,
    	                R.array.Audio337438_track_descriptions,
    	                R.array.Audio337438_track_types);
    	        trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    	        trackExpander.shuffleMode = getShuffleMode();
    	        trackExpander.repeatMode = getRepeatMode();
    	        trackExpander.id = getClass().getName();
    	        playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // On a recreate the restored flags are kept; only a cold start recomputes them. The
            // manager's running job answers later through PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // once onStart has registered the receiver.
            if ( savedInstanceState == null ) {
                playlistIsExpandable = Playlist.isExpandable(
                    this, R.array.Audio337438_track_types, R.array.Audio337438_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            boolean expanding = Audio337438_PlaylistManager.isExpanding(this);
            if ( expanding ) {
                showRefreshing();
            }
        }
        
        // Makes the volume keys adjust media volume while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get this activity's initial Display.
        WindowManager mWinMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Display rotation is recorded when a display is returned; otherwise the field keeps -1.
        Display mDisplay = mWinMan.getDefaultDisplay();
        if ( mDisplay != null ) {
            displayRotation = mDisplay.getRotation();
        }

        // -1 asks applyColors to derive the accent from the toolbar theme instead of using a given
        // color.
        applyColors(-1);
    }
    
    /**
     * Sets the accent color (passed in, or when i is -1 taken from the toolbar theme's foreground)
     * and a tint derived as its inactive variant, then paints the controls. Play, pause, prev,
     * next and the time and title texts use the accent. Shuffle and repeat start in the tint and
     * switch to the accent when active.
     */
    private void applyColors(int i)
    {
        // Derive the accent and tint colors from the toolbar theme.
        int ca = accentColor;
        // -1 is the sentinel, and as an ARGB int it is also opaque white, so an explicit opaque
        // white cannot be passed in; it is treated as the request to use the theme.
        if ( i == -1 ) {
            int r = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( r != 0 ) {
                Context themed = ThemeUtils.getThemedContext(this, r);
                ca = ThemeUtils.getForegroundColor(themed);
            }
        } else {
            ca = i;
        }
        accentColor = ca;
        
    	int tc = accentColor;
        // A zero id means the theme attribute is missing, and the tint then stays equal to the
        // accent.
        int r = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( r != 0 ) {
            Context ct = ThemeUtils.getThemedContext(this, r);
            tc = ThemeUtils.getInactiveColor(ct, tc);
        }
        tintColor = tc;
        
    	ImageView img = (ImageView) findViewById(R.id.play);
    	if ( img != null ) {
    		img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	img = (ImageView) findViewById(R.id.pause);
    	if ( img != null ) {
    		img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView tv = (TextView) findViewById(R.id.track_title);
    	if ( tv != null ) {
    		tv.setTextColor(accentColor);
    	}
    	tv = (TextView) findViewById(R.id.time_current);
        if ( tv != null) {
        	tv.setTextColor(accentColor);
        }
        
    	img = (ImageView) findViewById(R.id.prev);
    	if ( img != null ) {
    		img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	img = (ImageView) findViewById(R.id.next);
        if ( img != null) {
        	img.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the tint only here; updateShuffleIcon and updateRepeatIcon switch
        // them to the accent when their mode is active.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( img != null) {
        	img.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if ( img != null) {
        	img.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

    	tv = (TextView) findViewById(R.id.time_total);
        if ( tv != null) {
        	tv.setTextColor(accentColor);
        }
    }
    
    /**
     * Called with the toolbar colors: the control strip takes a background color other than -1,
     * and the text tint goes to applyColors, where -1 again means derive from the theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int textTint)
    {
    	if ( backgroundColor != -1 ) {
    		this.backgroundColor = backgroundColor;
    		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
    		if ( layout != null ) {
    			layout.setBackgroundColor(this.backgroundColor);
    		}
    	}
    	applyColors(textTint);
    }
    
    /**
     * Lower-cases the literal, giving "audio_event", on every call.
     */
    private static String getEventKey()
    {
    	return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Binds the player and cache services unless already bound or binding, registers the three
	 * receivers, and refreshes the controls at once. Each receiver is created only when its field
	 * is null, and onStop sets the fields back to null after unregistering, so each start
	 * registers each receiver exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is refreshed on every start, so a change made in the preferences applies
		// when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			// The same START intent both binds the service and, with BIND_AUTO_CREATE, creates it
			// if needed.
			Intent intent = new Intent(
					    "com.dalvitix.dev22.hindiaudiobible.audio.action.START",
						null, this, AudioService.class
					);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound again on every start because onStop always unbinds it; the connection callback
		// then switches and merges the cache files again.
		if ( !cacheServiceBound ) {
		    bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
		            AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioServiceReceiver == null ) {
            IntentFilter stateFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
	        stateFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        stateFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
	        stateFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
	        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
	        if ( audioServiceReceiver != null ) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
	        }
		}
		
		if ( setRingtoneReceiver == null ) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
	        if ( setRingtoneReceiver != null ) {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
	        }
		}
		
		if ( playlistManagerReceiver == null ) {
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		
		// On a first start audioService is still null, so this shows the disabled "no track" state
		// until onServiceConnected refreshes with real data.
		refreshPlayerUi();
	}
	
	/**
	 * When returning to a stopped screen, an expandable playlist is brought up to date: a status
	 * of EXPANDED triggers a fresh expansion, and SAVED reloads the saved file with a one-day max
	 * age. Other statuses, including loading, leave it alone.
	 */
	@Override
	protected void onRestart()
	{
	    super.onRestart();
	    
	    if ( playlistIsExpandable ) {
            AdManager.refresh();
	        PlaylistStatus status = Audio337438_PlaylistManager.getStatus(this);
	        if ( status == PlaylistStatus.EXPANDED ) {
	            expandPlaylist();
	        } else if ( status == PlaylistStatus.SAVED ) {
	            loadPlaylist(MILLIS_PER_DAY);
	        }
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override public void onBackPressed()
    {
    	super.onBackPressed();
    }

	/**
	 * Saves the list position and player state before the activity may be killed.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}
	
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Undoes onStart in reverse: it saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
	 * receivers, and clears cached views so the next refresh looks them up again.
	 */
	@Override protected void onStop() {
		super.onStop();
		
		// Save the playlist.
		if ( playlistIsExpandable && !Audio337438_PlaylistManager.isSavingOrExpanding(this) ) {
    	    savePlaylist();
		}

		// The sync task reads the cache service, so it is cancelled before that service is
		// unbound.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ( cacheServiceBound ) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		
		// Clearing serviceBinding as well lets the next onStart bind again.
		if ( serviceBound ) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if ( playlistManagerReceiver != null ) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
		}
		
		// Dropping these views makes setTrackTitle and refreshPlayerUi look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner state, so a pending request is not restored on the next menu
		// creation.
		hideRefreshing();
	}

    @Override protected void onDestroy()
    {
        // A running track info fetch is cancelled so its callback cannot post dialog work to a
        // destroyed activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        // Stops the blink timer so it stops posting ticks to this activity.
        blinker.stop();
        super.onDestroy();
    }
    
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
	    retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the dialog, title and refresh state that onCreate reads back; the key names in both
	 * places must match.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putString("LastBad7Html", lastBad7Html);
	    
	    // Written only when a fetch is in progress; onCreate treats a non-null value as a track
	    // info dialog being restored.
	    if ( gettingTrackInfo != null ) {
	        savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
	    }
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the live view here, because the user may have scrolled
	    // since the dialog was filled.
	    if ( showingTrackInfo && trackInfoView != null ) {
            View scrollViewContent = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollViewContent != null ) {
                trackInfoScrollY = scrollViewContent.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
	    }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle myStateBundle)
	{
		super.onRestoreInstanceState(myStateBundle);
	}

    /**
     * Asks the manager to load PLAYLIST_FILE, accepting a saved copy no older than maxAgeMillis;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.action.LOAD",
                null, this, Audio337438_PlaylistManager.class);
        intent.putExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes this playlist in the manager's static slot before starting it, because the manager
     * saves whatever that slot holds when SAVE arrives.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.action.SAVE",
                null, this, Audio337438_PlaylistManager.class);
        intent.putExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio337438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes position current in the local playlist, hands the playlist to the player and sends a
     * play intent for that index. Nothing is sent when the adapter or player is missing, but the
     * index change still stands. When not yet bound, it binds with the same intent and returns,
     * and the UI refresh then comes from onServiceConnected.
     */
    private void playTrack(int position)
    {
    	if ( playlist != null ) {
            playlist.setCurrentIndex(position);
    	}
    	
    	// The item is taken through the adapter only to confirm the index is valid; an
    	// out-of-range position gives no item and nothing plays.
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = 
    			(adapter != null ? adapter.getItem(position) : null);
        if ( item != null && audioService != null ) {
       		audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
       		audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					                   this, audioService.getClass());
	   		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
	   		startService(intent);
        	// Clearing the cached title view makes refreshPlayerUi replace the title with the new
        	// track's text.
        	trackTitleView = null;
	    	
	    	if ( !serviceBound ) {
				serviceBinding = true;
	            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	            return;
			}
    	    Audio337438.this.refreshPlayerUi();
    	}
    }

    /**
     * Holds shuffle and repeat modes in a named file shared by the whole app, unlike
     * getPreferences, which is private to this activity and holds the list position.
     */
    private SharedPreferences getPreferences2()
    {
        String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player, the local playlist and the icon, stores it for later
     * getRepeatMode calls, and shows message as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                // Stored by enum name, which getRepeatMode parses back with valueOf, so renaming a
                // constant would break reading stored values.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists and shuffles each when SHUFFLE is chosen, then redraws the
     * icon, stores the choice and toasts the message. The player's playlist is not reshuffled if
     * it already has the local order, for example when both are the same object, which keeps the
     * two orders in step.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if ( playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if ( audioService != null ) {
            svcPlaylist = audioService.getPlaylist();
        }
        if ( svcPlaylist != null ) {
            svcPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean newOrder = true;
                if ( playlist != null && svcPlaylist.hasSameOrder(playlist) ) {
                    newOrder = false;
                }
                if ( newOrder ) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getPreferences2();
        if ( prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException; a missing key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Preference first, then the playlist, then the service, then the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if ( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE as written by setRepeatMode; a missing key gives OFF, and a name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Preference first, then the playlist, then the service, then the default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if ( prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Stores the first fully visible row as listIndex, along with the playlist's player state and
     * current index. NO_POSITION (-1, for example on an empty list) is stored as 0, so
     * updateAdapter never scrolls to a negative row.
     */
    private void savePlaylistState() {
    	if ( layoutManager != null ) {
            // Save the position of the list so we can return to it when the app resumes.
        	int childCount = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if ( childCount == RecyclerView.NO_POSITION ) { childCount = 0; }
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if ( prefs != null ) {
	            SharedPreferences.Editor ed = prefs.edit();
	            if ( ed != null ) {
		            ed.putInt("listIndex", childCount);
	            	if ( playlist != null ) {
	            		ed.putString("playerState", playlist.playerState.name());
		            	ed.putInt("currentTrack", playlist.getCurrentIndex());
	            	}
		            ed.commit();
	            }
    		}
    	}
    }
    
    /**
     * Shared cache file that the cache service switches to on every connection.
     */
    private static final String CACHE_FILE        = "audio_cache.dat";
    /**
     * This screen's own cache file, merged into the shared one after the switch.
     */
    private static final String AUDIO_CACHE_FILE  = "Audio337438_cache.dat";
    /**
     * File name the manager loads from and saves to for this screen's playlist.
     */
    private static final String PLAYLIST_FILE     = "Audio337438_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the max age used when reloading a saved
     * playlist.
     */
    private static final long MILLIS_PER_DAY      = 24L * 60L * 60L * 1000L;

    /**
     * Track index from the launch intent waiting to be played; -1 means none, and each consumer
     * resets it after one attempt.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * Shows share as an action always, and keeps the refresh item only for expandable playlists.
     * If a spinner was requested before the menu existed, it starts it now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    if ( shareMenuAllowed ) {
		    MenuItem shareMenuItem = menu.findItem(R.id.share);
		    if ( shareMenuItem != null ) {
		        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if ( shareMenuItem != null ) {
		            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
    	} else {
    		menu.removeItem(R.id.share);
	    }
	    
	    // refreshMenuItem is only held while the item exists, so showRefreshing cannot attach a
	    // spinner to a removed item.
	    if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenActionReady ) {
                showRefreshing();
            }
	    } else {
            refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    
	    return super.createOptionsMenu(menuInflater, menu);
	}

    /**
     * Checks the radio entries that match the stored modes each time the menu opens: SEQUENTIAL
     * marks off and any other shuffle mode marks on; ONE_TRACK and ALL_TRACKS map to their entries
     * and everything else marks repeat off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode shu = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if ( shu == Playlist.ShuffleMode.SEQUENTIAL ) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch ( rm ) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles menu actions itself and passes unhandled or only partly handled ones to the
	 * superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId()) {
		    // This entry only shows a toast; it never scrolls the list.
		    case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;
			// The list position is saved first because the expansion replaces the adapter's
			// playlist and updateAdapter scrolls back to the saved row.
			case R.id.refresh:
				// Refresh the playlist.
		        savePlaylistState();
	            expandPlaylist();
				getEventKey();
				getString(R.string.Audio337438_activity_title);
		    	Analytics.trackEvent("Audio", "Refresh", "Audio337438");
		    	Analytics.trackEvent("Audio", "Refresh", null);
				break;
    	    // Without a playlist, repeat choices are left to the superclass instead.
    	    case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
    	    case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
    	    case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
    	    // The shuffle is applied, yet handled stays false, so the superclass also receives the
    	    // item.
    	    case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
    	    case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
			// Share text prefers the player's now-playing title, adding the URI for remote items,
			// then the playlist's current item, then a label for selectedIndex. For example, title
			// "A" on remote item "u" gives the listening_to text for "A" followed by " u".
			case R.id.share:
                String text = "";
                // The no_track placeholder is never shared as if it were a title.
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem ti = audioService.getCurrentItem();
                    if ( ti != null && ti.isRemote() ) {
                        if ( text.length() > 0 ) {
                            text += " ";
                        }
                        text += ti.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem ti = playlist.getCurrentItem();
                    text = getListeningToText(ti);
                }
                
                if ( text.length() == 0 ) {
                    String label =
                            LabelFormatter.getLabel(this, selectedIndex);
                    String title = label;
                    text = getString(R.string.listening_to, title);
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
				break;
    	    // Stop goes to the player as an intent even though the service is bound, like the
    	    // control buttons do.
    	    case R.id.stop:
    	        if ( audioService != null ) {
                    Intent i = new Intent(audioService.getStopAction(), null, 
					                      this, audioService.getClass());
                    startService(i);
                }
                break;
			default:
				handled = false;
		}

		// Anything not handled above, including the shuffle items on purpose, is offered to the
		// superclass.
		if ( !handled ) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * True whenever the player's playlist matches this one, whatever the playback state; false
	 * when either is null. Callers use it to decide whether broadcasts and buttons concern this
	 * screen.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean isPlaying = false;
		
		if ( audioService != null && playlist != null ) {
			isPlaying = playlist.matches( audioService.getPlaylist() );
		}
		
		return isPlaying;
	}

    /**
     * Called by PlaylistAdapter when a list row is clicked; plays the track at
     * the given index.
     */
    @Override public final void onItemClick(int itemIndex)
    {
        int position = itemIndex;
        // Negative indexes, such as a no-position value from the adapter, are ignored.
        if ( position < 0 ) { return; }

		playTrack(position);

	    getEventKey();
	    getString(R.string.Audio337438_activity_title);
	    Analytics.trackEvent("Audio", "Play", "Audio337438");
	}

    /**
     * Builds the long-press menu for one row: the group id encodes the action and the item id
     * carries the track index, which onContextItemSelected reads back. Group 6 is track info, 1 is
     * ringtone (phones only), 2 notification sound, 3 alarm and 4 share.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        int i = itemIndex;
        if ( playlist != null && playlist.isValidIndex(i) ) {
            AudioItem current = playlist.getItem(i);
            if ( current != null ) {
                menu.setHeaderTitle(current.title);
                // The info entry is added only when the item exists; the sound and share entries
                // below are added either way.
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneAllowed && isPhoneDevice() ) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationSoundAllowed ) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmSoundAllowed ) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareAllowed ) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the track index from the item id. Sound actions go through
     * the write-settings and storage permission checks. Other groups show info, share, manage
     * downloads, or control playback of the current track. Item id -1 and unknown groups go to the
     * superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if ( i == -1 ) {
        	return super.onContextItemSelected(item);
        }
        
        switch ( item.getGroupId() ) {
        	case 1:
                if ( ringtoneAllowed ) {
                    // Without system write permission the request detours through the settings
                    // screen; onActivityResult then retries requestSoundAction with the stored
                    // pending values.
                    if ( canWriteSettings() ) {
                        requestSoundAction(REQUEST_RINGTONE, i);
                    } else {
                    	requestWriteSettings(REQUEST_RINGTONE, i);
                    }
                }
                break;
            case 2:
                if ( notificationSoundAllowed ) {
                    if ( canWriteSettings() ) {
                        requestSoundAction(REQUEST_NOTIFICATION_SOUND, i);
                    } else {
                    	requestWriteSettings(REQUEST_NOTIFICATION_SOUND, i);
                    }
                }
                break;
            case 3:
                if ( alarmSoundAllowed ) {
                	if ( canWriteSettings() ) {
                        requestSoundAction(REQUEST_ALARM_SOUND, i);
                	} else {
                	    requestWriteSettings(REQUEST_ALARM_SOUND, i);
                	}
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if ( playlist != null ) {
                    AudioItem ti = playlist.getItem(i);
                    if ( ti != null ) {
                        ti.type.isLiveStream();
                        gettingTrackInfo = ti;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Shares the listening_to text for the chosen row, with toasts for a missing playlist
            // or item; nothing is sent when shareAllowed is false.
            case 4:
                Intent shareIntent = null;
                if ( shareAllowed ) {
                    if ( playlist != null ) {
                        AudioItem ti = playlist.getItem(i);
                        if ( ti != null ) {
                            String text = getListeningToText(ti);
                            if ( text.length() == 0 ) {
                                String label = LabelFormatter.getLabel(this, selectedIndex);
                                String title = label;
                                text = getString(R.string.listening_to, title);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Starts a download directly through the bound cache service, or through a DOWNLOAD
            // intent without auto-play when unbound; live streams and non-downloadable items are
            // skipped.
            case 12:
                if ( playlist != null ) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(i);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (    playlist != null
                     && audioCacheService != null )
                {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(i);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
	                if ( playlist != null ) {
                	    AudioItem audioItem;
                	    audioItem = playlist.getItem(i);
                	    if ( audioItem != null ) {
        	    		    if ( audioCacheService != null ) {
        	    		        audioCacheService.deleteCachedFile( audioItem.uri );
        	    		    } else {
        	    		        Intent intent = new Intent(
      	    		                              "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
      	    		                              null, getApplicationContext(), AudioCacheService.class);
      	    		            intent.putExtra(
      	    		                     "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
      	    		            startService(intent);
        	    		    }
                	    }
	                }
	                break;
            // Download-then-play: builds a PLAY intent for the player carrying the track index,
            // playlist id, manager prefix, title and a pending intent that reloads the playlist
            // file. It wraps that as a PendingIntent which the cache service fires after the
            // download.
            case 11:
	                if ( playlist != null ) {
	                    AudioItem audioItem = playlist.getItem(i);
	                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
	                        // Each PendingIntent gets its own request code from IdGenerator, so
	                        // two requests are not merged into one PendingIntent.
	                        int intentCode = IdGenerator.next();
	                        Playlist pl = playlist;
	                        String title = audioItem.title;
	        				Intent intent = new Intent(
	        					                  "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
	        									  null, this, AudioService.class
	        								  );
	        	    		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", i);
	        				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
	        	    		if ( pl != null ) {
	        	    			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", pl.id);
	        	    		}
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
	        	    		                Audio337438_PlaylistManager.getActionPrefix());
	        	    		if ( title != null && !title.isEmpty() ) {
	        	    		    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
	        	    		}
	        	    		// The player may start after this activity is gone, so it gets a way
	        	    		// to reload PLAYLIST_FILE through the manager instead of relying on
	        	    		// the in-memory playlist.
	        	    		Intent loadIntent = Audio337438_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	        	    		PendingIntent loadPendingIntent =
	        	    			    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
	        	    		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
	        	    		
	        	    		PendingIntent pendingIntent =
	        	    			    PendingIntent.getService(this, intentCode, intent, 0);

		        	    		// The same pending intent goes to the bound cache service, or
		        	    		// inside a DOWNLOAD intent with AUTOPLAY true when unbound.
		        	    		if ( pendingIntent != null ) {
			                        if ( audioCacheService != null ) {
			                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
			                        } else {
			                            Intent intent1 = new Intent(
                      	    		             "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                      	    		             null, getApplicationContext(), AudioCacheService.class);
			                            intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
			                            intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
			                            intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
			                            startService(intent1);
                                    }
			                        getEventKey();
			                        getString(R.string.Audio337438_activity_title);
			                        Analytics.trackEvent("Audio", "Play", "Audio337438");
		        	    		} else {
		        	    			Toast.makeText(
		        	    				this,
	        	    					R.string.error_unable_to_start_audio_service,
	        	    					Toast.LENGTH_LONG
	        	    				).show();
		        	    		}
	                    }
	                }
                break;
	        // Both groups simply play the row, the same as tapping it.
	        case 14:
	        case 15:
	                playTrack(i);
	                getEventKey();
	                getString(R.string.Audio337438_activity_title);
	                Analytics.trackEvent("Audio", "Play", "Audio337438");
	        	    break;
            // Pause and the stop below act only when the row is the current track of the player's
            // playlist; other rows are ignored.
            case 16:
                    if ( audioService != null && playlist != null ) {
                        boolean samePl = playlist.matches( audioService.getPlaylist() );
                        if ( samePl ) {
                            if ( playlist.isCurrentIndex(i) ) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
            case 17: {
                        if ( audioService != null && playlist != null ) {
                            boolean samePl = playlist.matches( audioService.getPlaylist() );
                            if ( samePl ) {
                                if ( playlist.isCurrentIndex(i) ) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
	    // Rewind: on the current track it seeks the player to zero and clears the stored progress;
	    // on another row it clears the stored progress only when the cache service is bound. The
	    // rows redraw only when something was reset.
	    case 18:
	        boolean refresh = false;
	        if ( audioService != null && playlist != null ) {
	            boolean samePl = playlist.matches( audioService.getPlaylist() );
	            if ( samePl && playlist.isCurrentIndex(i) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if ( audioCacheService != null ) {
                        String key = playlist.getUri(i);
                        audioCacheService.setProgress(key, 0);
                    }
                    refresh = true;
	            } else if ( audioCacheService != null ) {
	                String key = playlist.getUri(i);
	                audioCacheService.setProgress(key, 0);
	                refresh = true;
	            }
		        if ( refresh ) {
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if ( adapter != null ) {
		                adapter.notifyDataSetChanged();
		            }
	            }
	        }
	        break;
	        default:
    			return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Stores the pending request, then asks for storage write permission when missing. A rationale
     * dialog is shown first when the platform suggests one. The request code is the action type
     * (1, 2 or 3), matched in onRequestPermissionsResult. With permission already granted it acts
     * at once and clears the pending state.
     */
    private void requestSoundAction(int actionType, int itemIndex) {
        pendingRequestType = actionType;
        pendingTrackIndex = itemIndex;
        String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if ( ContextCompat.checkSelfPermission(
                           this, p) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, p) ) {
                String message =
                    this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds actionType here, so the result
                                // arrives with the matching request code.
                                ActivityCompat.requestPermissions(
                                        Audio337438.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancel =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { p }, actionType);
            }
        } else {
            // Request codes map to sound types; REQUEST_ALARM_SOUND (3) maps to SOUND_TYPE_ALARM
            // (4), since the two numbering schemes differ.
            switch ( actionType ) {
                case REQUEST_RINGTONE:
                    setRingtoneOrSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneOrSound(itemIndex, A_NOTIFICATION_SOUND);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneOrSound(itemIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back goes to onCancel.
     */
    private void showPermissionDialog(String message, 
            DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel);
        b.create()
            .show();
    }

    /**
     * Acts only for the three sound request codes, and only when the first grant succeeded; an
     * empty grants array, which a cancelled request gives, does nothing. Pending state is cleared
     * after every result, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(
										int reqCode, String[] perms, int[] grants)
    {
	    switch ( reqCode ) {
        case REQUEST_RINGTONE:
            if ( grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtoneOrSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND:
            if ( grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtoneOrSound(pendingTrackIndex, A_NOTIFICATION_SOUND);
            }
            break;
        case REQUEST_ALARM_SOUND:
            if ( grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtoneOrSound(pendingTrackIndex, SOUND_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(reqCode, perms, grants);
            break;
		}
	    pendingRequestType = -1;
	    pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen that controls this package's permission to
     * modify system settings; the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettings(int actionType, int itemIndex) {
        pendingRequestType = actionType;
        pendingTrackIndex = itemIndex;
        String message =
            this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri pk = Uri.parse("package:" + getPackageName());
                        writeSettings.setData(pk);
                        // Must stay equal to the value onActivityResult compares against.
                        int permReqResult = 50;
                        startActivityForResult(writeSettings, permReqResult);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dlg) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * Before API 23 (Marshmallow), system settings permission is granted at install, so true is
     * returned without asking.
     */
    private boolean canWriteSettings()
    {
        boolean canChange = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    /**
     * Completion path for every track info fetch. It clears the task references at once, then on
     * the main thread removes the progress dialog, builds the title and stream statistics text,
     * resets the other fields and shows the info dialog. Posting is needed because fetch callbacks
     * may run off the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Compared by identity with the shared empty instance, so only that exact
                    // object counts as "no metadata".
                    if ( metadata != null && metadata != StreamMetadata.empty() ) {
                        String lineSep = System.getProperty("line.separator");

                        // A live song title goes under the track title after a blank line; for
                        // example "Track" and "Song" give "Track", two line separators, then
                        // "Song".
                        if ( metadata.getSongTitle().length() > 0 ) {
                            trackInfoTitle = item.title + lineSep + lineSep
                                             + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        String statusLabel =
                                getString(metadata.status != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline );
                        String currentListeners =
                                getString(R.string.metadata_current_listeners,
                                          Integer.valueOf(metadata.currentListeners),
                                          Integer.valueOf(metadata.uniqueListeners) );
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                          Integer.valueOf(metadata.peakListeners) );
                        String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                          Integer.valueOf(metadata.maxListeners) );
                        String bitrate =
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate) );
                        String sc = statusLabel    + lineSep
                                    + currentListeners + lineSep
                                    + peakListeners    + lineSep
                                    + maxListeners     + lineSep
                                    + bitrate;
                        trackInfoShoutcast = sc;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // The file's tag fields are always blanked here; only title, statistics and
                    // description come from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog starts at the top rather than at a scroll offset left from an
                    // earlier track.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    String result = "";
                    if ( isNewTrackInfo(item.uri) ) {
                        result = "Valid 7.html";
                    } else {
                        result = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", result);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBad7Html; while that field is null, every non-null
     * URL counts as new.
     */
    private boolean isNewTrackInfo(String baseUrl) {
            return baseUrl != null && !baseUrl.equals(lastBad7Html);
    }

    /**
     * Creates the two managed dialogs once; they are reused, and onPrepareDialog fills them before
     * each showing.
     */
    @Override protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dlg = null;

    	switch ( dialogId ) {
        case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch so its result cannot open
                // the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;

    	case DIALOG_TRACK_INFO:
            // Inflated without a parent because the dialog supplies one; the field keeps the view
            // for onPrepareDialog and onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so onSaveInstanceState stops saving
                        // the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            dlg = builder.create();
            break;
    
    	default:
    		dlg = super.onCreateDialog(dialogId);
    		break;
    	}

    	return dlg;
	}

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the sections from
     * the trackInfo fields. For the progress dialog it starts the right fetch for the item.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
        case DIALOG_TRACK_INFO:
            // Filling needs the flag and the view; without them the dialog shows whatever it held
            // before.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( text != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise; the four sections below follow the same
                // pattern.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine   = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeader != null ) { artistHeader.setVisibility(View.VISIBLE); }
                    if ( artistLine   != null ) { artistLine.setVisibility(View.VISIBLE); }
                    if ( text != null ) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeader != null ) { artistHeader.setVisibility(View.GONE); }
                    if ( artistLine   != null ) { artistLine.setVisibility(View.GONE); }
                    if ( text != null ) { text.setVisibility(View.GONE); }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine   = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeader != null ) { albumHeader.setVisibility(View.VISIBLE); }
                    if ( albumLine   != null ) { albumLine.setVisibility(View.VISIBLE); }
                    if ( text != null ) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeader != null ) { albumHeader.setVisibility(View.GONE); }
                    if ( albumLine   != null ) { albumLine.setVisibility(View.GONE); }
                    if ( text != null ) { text.setVisibility(View.GONE); }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine   = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeader != null ) { yearHeader.setVisibility(View.VISIBLE); }
                    if ( yearLine   != null ) { yearLine.setVisibility(View.VISIBLE); }
                    if ( text != null ) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( yearHeader != null ) { yearHeader.setVisibility(View.GONE); }
                    if ( yearLine   != null ) { yearLine.setVisibility(View.GONE); }
                    if ( text != null ) { text.setVisibility(View.GONE); }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine   = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeader != null ) { shoutcastHeader.setVisibility(View.VISIBLE); }
                    if ( shoutcastLine   != null ) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if ( text != null ) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeader != null ) { shoutcastHeader.setVisibility(View.GONE); }
                    if ( shoutcastLine   != null ) { shoutcastLine.setVisibility(View.GONE); }
                    if ( text != null ) { text.setVisibility(View.GONE); }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine   = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeader != null ) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( text != null ) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollViewContent =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollViewContent != null) {
                            // Posted so the scroll runs after the new text has been laid out; an
                            // immediate scrollTo would be clamped against the old content height.
                            scrollViewContent.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewContent.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( descriptionHeader != null ) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts one fetch for the recorded item: stream metadata for live streams, file tags for
        // assets or remote files. Each path ends in showTrackInfo through its listener.
        case DIALOG_TRACK_INFO_PROGRESS:
            if ( gettingTrackInfo != null ) {
            	final AudioItem ti = gettingTrackInfo;
                if ( ti.type.isLiveStream() ) {
                    // A live URL equal to lastBad7Html skips fetching and shows the dialog at once
                    // with empty metadata.
                    if ( isNewTrackInfo(ti.uri) ) {
                        gettingTrackInfo = ti;
                        MetadataFetchTask.Listener metadataListener = new StreamInfoCallback(this, ti);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { ti.uri });
                    } else {
                        showTrackInfo(ti, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = ti;
                    // For other items the dialog shows the file's tags.
                    MetadataListener listener = new MetadataReadyListener(this, ti);
                    if ( ti.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = ti.uri;
                            // Asset paths are relative to the playlist folder, for example folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; an empty folder leaves
                            // the URI as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null && !"".equals(folder) ) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // An asset that cannot be opened still produces an info dialog through
                            // the posted runnable, after the fetch state has been cleared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if ( handler != null ) {
                                handler.post(new ShowInfoRunnable(this, ti));
                            }
                        }
                    } else {
                        RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { ti.uri });
                    }
                }
            } else {
                // Removal is posted because the dialog is still being prepared at this point. A
                // toast tells that no info could be had.
                if ( handler != null ) {
                    // Removal is posted so the handler runs after preparation finishes.
                    handler.post(new Audio337438TrackInfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

            break;

        default:
            break;
        }
    }

    /**
     * Handles the return from the system settings screen: if writing is now allowed and a request
     * is pending, requestSoundAction runs again, which next checks storage permission. Otherwise
     * the pending request is dropped.
     */
    @Override protected void onActivityResult(int rc, int rs, Intent i)
    {
        final int permReqResult = 50;
        if ( rc == permReqResult ) {
            if ( canWriteSettings() ) {
                // Both values must be set; a request that was cancelled while on the settings
                // screen has already been cleared to -1.
                if ( pendingRequestType != -1 && pendingTrackIndex != -1 ) {
                    requestSoundAction(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(rc, rs, i);
    }

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Sound type codes 1, 2 and 4, which getSoundTypeName and the ringtone service receive; other
     * values make getSoundTypeName throw.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int A_NOTIFICATION_SOUND = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Permission request codes 1 to 3, distinct from the sound types above; requestSoundAction
     * translates between them.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists, so an unbound service makes every cached entry look missing.
     */
    private boolean fileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the player. If the player's playlist matches
     * the new one but not the current field, the player's current track is located in the new list
     * and made current there. The player's state is copied over, and the player then takes the new
     * list with startPosition 0. It returns early without changing the player when the player's
     * playlist matches neither.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( !servicePlaylist.matches((Object) playlist) ) {
                    if ( !servicePlaylist.matches(newPlaylist) ) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only when it points at the item actually
                    // playing. Otherwise the item is searched in the new list by item, then by
                    // URI; for example, when the item is not found but its URI sits at index 4,
                    // index 4 is used.
                    if ( index == -1
                         || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null ) {
                            index = newPlaylist.indexOf(current);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's current index
                    // untouched.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the player had a playlist, so the rows show playing
                // or paused correctly in the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the control strip in line with the player. When the player holds this playlist it
     * enables the bar, sets maximum, position, times and title, and restarts polling while
     * playing. Otherwise it disables the bar, zeroes the times, shows no_track and redraws the
     * rows.
     */
    private void refreshPlayerUi()
    {
	    // Looked up afresh on every call because onStop drops the reference.
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
    
	    if ( seekBar != null ) {
    	    if ( audioService != null && isCurrentPlaylistPlaying() ) {
    	        seekBar.setEnabled(true);
    	        
        	    if ( audioService.hasTrack() ) {
        	        seekBar.setMax( audioService.getDuration() );
        	        
        		    // The title is rewritten only when the view was dropped, no title is known, or
        		    // it shows no_track, so an error message from the ERROR broadcast stays in
        		    // place.
        		    if (    trackTitleView == null
        		    	 || statusText == null
        		    	 || statusText.equals(getString(R.string.no_track)) )
        		    {
        	    	    setTrackTitle( audioService.getNowPlayingText() );
        		    }
                    
                    // -1 is an unknown position or duration, and it is displayed as 0:00.
                    int ms = audioService.getPosition();
    				if ( ms != -1 ) {
                        seekBar.setProgress( ms );
                        Audio337438.this.setCurrentTime(TimeFormatter.format(ms));
    				} else {
                        seekBar.setProgress( 0 );
                        Audio337438.this.setCurrentTime("0:00");
    				}
    				
    				ms = audioService.getDuration();
    				if ( ms != -1 ) {
                		setTotalTime(TimeFormatter.format(ms));
    				} else {
    					setTotalTime("0:00");
    				}
    				
    			    // Each call while playing posts a new poll; the poll loop itself stops once
    			    // playback stops.
    			    if ( audioService.isPlaying() ) {
    			        seekBar.postDelayed(progressUpdater, 1000);
    			    }
        	    } else {
        	        seekBar.setProgress(0);
        	    }
        		
        	    // A new listener is set on each refresh; only user drags seek, and only while this
        	    // playlist is the player's, but the time label follows the thumb in both cases.
        	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        	    {
    				@Override
    				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    				{
    				    if ( fromUser && audioService != null ) {
    				        if ( Audio337438.this.isCurrentPlaylistPlaying() ) {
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

        	    setPlayPauseVisible(audioService.isPlaying());
    	    } else {
        		seekBar.setEnabled(false);
    		    seekBar.setProgress(0);
    		    Audio337438.this.setPlayPauseVisible(false);
                Audio337438.this.setCurrentTime("0:00");
                Audio337438.this.setTotalTime("0:00");
                Audio337438.this.setTrackTitle(getString(R.string.no_track));
    		    Audio337438.this.stopBlinking();
    	        // Notify list view that something's changed.
    	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if ( adapter != null ) {
    	            adapter.notifyDataSetChanged();
    	        }
    	    }
	    }
	}

    /**
     * Shows exactly one of play or pause: pause only when visible is true and the player holds
     * this playlist, play otherwise. Null buttons are looked up and then cached.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        if ( !visible || !isCurrentPlaylistPlaying() ) {
            if ( playButton == null ) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if ( playButton != null ) {
            	playButton.setVisibility(View.VISIBLE);
            }
            if ( pauseButton == null ) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if ( pauseButton != null ) {
            	pauseButton.setVisibility(View.GONE);
            }
        } else {
            if ( playButton == null ) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if ( playButton != null ) {
            	playButton.setVisibility(View.GONE);
            }
            if ( pauseButton == null ) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if ( pauseButton != null ) {
            	pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the accent color; SEQUENTIAL and any
     * other value reset the drawable and use the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if ( btn != null) {
	    	switch (shuffleMode) {
	    	    case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    	        btn.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	    	break;
	    	    case SHUFFLE:
		    	    btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	    	break;
	    	    default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    	        btn.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	    	break;
	        }
		}
    }

    /**
     * An unknown mode falls through to OFF; ONE_TRACK gets its own drawable, while ALL_TRACKS
     * shares the OFF drawable but takes the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
    	ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
    	if ( btn != null) {
	    	switch (repeatMode) {
    	    	default:
	    	    case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    	        btn.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	    	break;
	    	    case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    	    btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	    	break;
	    	    case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(Audio337438.this, R.attr.colorPrimary));
		    	    btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    	    	break;
	        }
		}
    }
    
    /**
     * Reuses one Toast, so quick mode changes replace the shown text instead of queueing several
     * toasts.
     */
    private void showToast(String message)
    {
    	if ( message != null && message.length() > 0 ) {
    		// Allow only one toast at a time.
    		if ( toast == null ) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if ( toast != null ) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }

    /**
     * Cached lookup; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeText)
    {
    	if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	
        if ( totalTimeView != null ) {
        	totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Caching this view is also what lets the blinker and stopBlinking work, since both need
     * currentTimeView set.
     */
    private void setCurrentTime(String timeText)
    {
    	if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	
        if ( currentTimeView != null) {
        	currentTimeView.setText(timeText);
        }
    }

    /**
     * Records the text even when the view is missing, because the broadcast handlers,
     * refreshPlayerUi and the saved state all read statusText.
     */
    private void setTrackTitle(String statusText)
    {
    	this.statusText = statusText;
    	if ( trackTitleView == null ) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
        if ( trackTitleView != null) {
        	trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Does nothing until the current-time view has been cached, so the blinker keeps running in
     * that case.
     */
    private void stopBlinking()
    {
    	if (    blinker != null
    		 && currentTimeView != null )
    	{
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Only PHONE_TYPE_NONE counts as no phone; when no telephony manager is returned, the device
     * is treated as a phone.
     */
    private boolean isPhoneDevice()
    {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phone = false;
        }
        return phone;
    }

    /**
     * Checks that external storage is mounted, the index is valid and the item is not a live
     * stream. It also rejects ringtones on devices without telephony. It then hands the item, the
     * playlist folder and the sound type to SetRingtoneService, whose result arrives through the
     * ringtone receiver. Every failure ends in a toast.
     */
    private void setRingtoneOrSound(final int trackIndex, final int type)
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            AudioItem ti = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex(trackIndex) ) {
                    ti = playlist.getItem(trackIndex);
                }
                if ( ti != null ) {
                    if ( ti.type.isLiveStream() ) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ( !isPhoneDevice() && type == SOUND_TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", ti);
                        // The folder lets the service resolve asset paths the same way the info
                        // fetch does, by prefixing it to the item's URI.
                        final String audioFolder  = playlist.folder;
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", audioFolder);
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
            String message =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their display names for toasts; any other value, such as
     * a request code of 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String s = "";
        switch ( type ) {
            case SOUND_TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case A_NOTIFICATION_SOUND:
                s = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Builds the share text for an item: title plus album, year and artist in parentheses, joined
     * by commas in that order, with the URI appended for remote items. For example "T", "A", "Y",
     * "R" give "T (A, Y, R)". Without a title only the URI is used, and the result always goes
     * through the listening_to string, even when empty.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        String text = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if ( hasTitle ) {
                String album = audioItem.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String year = audioItem.year;
                boolean hasYear = (year != null && year.length() > 0);
                String shoutcast = audioItem.artist;
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                if ( hasAlbum || hasYear || hasShoutcast ) {
                    title += " (";
                    if ( hasAlbum ) {
                        title += album;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                        if ( hasShoutcast ) {
                            title += ", " + shoutcast;
                        }
                    } else if ( hasYear ) {
                        title += year;
                        if ( hasShoutcast ) {
                            title += ", " + shoutcast;
                        }
                    } else if ( hasShoutcast ) {
                        title += shoutcast;
                    }
                    title += ")";
                }

                // Remote items add their URI after a space so the text includes the URI of the
                // remote item.
                if ( audioItem.isRemote() ) {
                    if ( title.length() > 0 ) {
                        text = title + ' ';
                    } else {
                        text = title;
                    }
                    text += audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                boolean hasUri = (uri != null && uri.length() > 0);
                if ( hasUri ) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes control clicks. Play, pause and stop go to the player as intents. Prev and next go
     * through the player only when it holds this playlist; otherwise they just move the local
     * current index and redraw. Shuffle toggles on and off, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View src)
    {
        if ( src != null ) {
        	int id = src.getId();
        	if ( id == R.id.play ) {
	            if ( audioService != null ) {
	                audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
		            Intent playIntent =
		            	new Intent(audioService.getPlayAction(), null, 
				                   this, audioService.getClass());
		            // Plays the playlist's current index, or track 0 without a playlist; play does
		            // nothing until the service is bound.
		            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
		            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
		            startService(playIntent);
		            
	                getEventKey();
	                getString(R.string.Audio337438_activity_title);
	                Analytics.trackEvent("Audio", "Play", "Audio337438");
	            }
	        } else if ( id == R.id.pause ) {
	            if ( audioService != null ) {
		            Intent pauseIntent =
		            	new Intent(audioService.getPauseAction(), null, 
	                               this, audioService.getClass());
		            startService(pauseIntent);
	            }
        	} else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, 
                                   this, audioService.getClass());
                    startService(stopIntent);
	            }
	        } else if ( id == R.id.prev ) {
	        	// When the player is on another playlist, the button only moves the highlighted
	        	// track here, and the next play press starts from it.
	        	boolean streaming = isCurrentPlaylistPlaying();
	            if ( streaming ) {
	        	    Intent prevIntent =
	        	    	new Intent(audioService.getPreviousAction(), null, 
			            	       this, audioService.getClass());
	        	    startService(prevIntent);
	        	} else {
                    if ( playlist != null ) {
                    	playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
	        	}
	        } else if ( id == R.id.next ) {
	        	boolean streaming = isCurrentPlaylistPlaying();
	            if ( streaming ) {
	        	    Intent nextIntent =
	        	    	new Intent(audioService.getNextAction(), null, 
	        	    			   this, audioService.getClass());
	        	    startService(nextIntent);
	        	} else {
                	if ( playlist != null ) {
                		playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                	} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
	        	}
	    	} else if ( id == R.id.indicator_shuffle ) {
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
	            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	        } else if ( id == R.id.indicator_repeat ) {
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		switch ( repeatMode ) {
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

    /**
     * Replaces the refresh item with a progress view; before the menu exists it only sets the flag
     * that onCreateOptionsMenu reads.
     */
    private void showRefreshing()
    {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred request, so a later menu creation
     * does not start the spinner.
     */
    private void hideRefreshing()
    {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }


}
