/*
 * Runs an audio playlist screen. It builds or loads a playlist from array resources, shows it in a
 * RecyclerView, and hands it to a bound AudioService for playback, while a bound AudioCacheService
 * records downloads. Loading, expanding and saving the playlist are requests sent by intent to
 * Audio337443_PlaylistManager. Its results come back as local broadcasts to
 * PlaylistManagerReceiver, and player state, position and now-playing text come back to
 * AudioServiceReceiver, which repaints the controls. The currentPlaylist field is the shared
 * state, and onServiceConnected may swap it for the service's matching playlist so both sides hold
 * one object. Services are bound and receivers registered in onStart and released in onStop, so
 * code elsewhere must allow a null audioService.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio337443 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so one helper instance serves every instance of this activity and keeps its state
   * across recreation.
   */
  private static ActivityHelper adHelper = new ActivityHelper();

  @Override
  protected final boolean isHelperEnabled()
  {
    return adHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Bundle keys for the track-info dialog state, written in onSaveInstanceState and read back in
   * onCreate.
   */
  protected static final String LAST_BAD_HTML = "LastBad7Html";
  protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  /**
   * Keys in the activity's own getPreferences store. savePlaylistPosition writes all three, but
   * only PLAYER_LIST_POSITION_INT is read back here, by updateTrackList to restore the scroll
   * position.
   */
  protected static final String PLAYER_STATE_STRING = "playerState";
  protected static final String PLAYER_CURRENT_TRACK_INT = "currentTrack";
  protected static final String PLAYER_LIST_POSITION_INT = "listIndex";

  /**
   * Name of the shared-preferences file that holds the shuffle and repeat modes. getPlaylistMode
   * and getRepeatMode read it, and applyPlaylistMode and applyRepeatMode write it.
   */
  protected static final String PLAYER_PREFERENCES = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";
  protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  protected static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Request code for the system write-settings screen. onActivityResult matches on it to resume
   * the pending ringtone, notification or alarm request.
   */
  protected static final int REQUEST_ACTIVITY_RESOLVE_FOR_WRITE_SETTINGS = 50;

  /**
   * Ids for managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is fetched,
   * then gives way to DIALOG_TRACK_INFO with the results.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Local-broadcast actions that onStart registers for AudioServiceReceiver. They report player
   * state, now-playing text, track, position and errors.
   */
  protected static final String BROADCAST_AUDIO_SERVICE_STATE_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED";
  protected static final String BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
  protected static final String BROADCAST_AUDIO_SERVICE_TRACK_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED";
  protected static final String BROADCAST_AUDIO_SERVICE_POSITION_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED";
  protected static final String BROADCAST_AUDIO_SERVICE_ERROR = "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR";

  /**
   * Local-broadcast actions registered for SetRingtoneReceiver in onStart.
   */
  protected static final String SET_RINGTONE_RINGTONE_SET = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET";
  protected static final String SET_RINGTONE_RINGTONE_ERROR = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR";

  /**
   * Intent actions for AudioService: PLAY is sent by the download-then-play menu item, START by
   * the bind in onStart.
   */
  protected static final String ACTION_AUDIO_SERVICE_PLAY_TRACK = "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY";
  protected static final String ACTION_AUDIO_SERVICE_START = "com.dalvitix.dev22.hindiaudiobible.audio.action.START";

  /**
   * Extra keys read or written on AudioService intents and broadcasts, such as the track index for
   * PLAY and the seek position in POSITION_CHANGED.
   */
  protected static final String EXTRA_AUDIO_SERVICE_TRACK_INDEX = "com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX";
  protected static final String EXTRA_AUDIO_SERVICE_SEEK_POSITION = "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION";
  protected static final String EXTRA_AUDIO_SERVICE_STATE = "com.dalvitix.dev22.hindiaudiobible.extra.STATE";
  protected static final String EXTRA_AUDIO_SERVICE_PLAYER_TYPE = "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE";
  protected static final String EXTRA_AUDIO_SERVICE_NOW_PLAYING_TEXT = "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT";
  protected static final String EXTRA_AUDIO_SERVICE_ERROR_MESSAGE = "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE";
  protected static final String EXTRA_AUDIO_SERVICE_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID";
  protected static final String EXTRA_AUDIO_SERVICE_PLAYLIST_MANAGER_PREFIX = "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX";
  protected static final String EXTRA_AUDIO_SERVICE_TITLE = "com.dalvitix.dev22.hindiaudiobible.extra.TITLE";
  protected static final String EXTRA_AUDIO_SERVICE_PLAYLIST_LOAD_INTENT = "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT";

  /**
   * Service actions sent to Audio337443_PlaylistManager by loadPlaylist, savePlaylist and
   * expandPlaylist.
   */
  private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.action.LOAD";
  private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.action.SAVE";
  private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.action.EXPAND";

  /**
   * Local broadcasts the playlist manager sends back. PlaylistManagerReceiver handles each of
   * them.
   */
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.broadcast.ERROR";
  /**
   * Extras for manager intents: the playlist file name, the maximum age for a load, resource ids
   * of the track arrays for an expand, and a status name on errors.
   */
  private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

  /**
   * File and folder names tied to this screen. PLAYLIST_ID and AUDIO_FOLDER are joined as
   * "Audio337443/playlist_351960_214224_337443" to form the expander path.
   */
  protected static final String PLAYLIST_FILENAME = "Audio337443_playlist.json";
  protected static final String PLAYLIST_ID = "playlist_351960_214224_337443";
  protected static final String AUDIO_FOLDER = "Audio337443";

  /**
   * Per-screen cache file that cacheConnection merges into the cache service after switching it to
   * the shared file.
   */
  protected static final String CACHE_FILENAME = "Audio337443_cache.dat";

  /**
   * Builds "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is appended.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio337443_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Adds menu entries under group ids that onContextItemSelected dispatches on: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. The item id carries the playlist position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position adds nothing, so the framework shows no menu for it.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    {
      AudioItem item = currentPlaylist.getItem(position);
      // The track-info entry is offered only when the playlist returns an item. Otherwise a
      // generic header is used and only the sound and share entries can appear.
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Setting a ringtone is offered only on devices with a phone radio. setTrackAs checks this
      // again before starting the service.
      if (mRingtoneEnabled && isPhoneCapable())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (mNotificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (mAlarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (mShareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a position that is no longer in the list, are ignored before any
    // playback or tracking happens.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio337443_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio337443");
  }

  /**
   * Each context item carries the playlist position as its item id and the action as its group id.
   * Every handled group returns true, including when its preconditions fail, so a failed action is
   * swallowed without reaching super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // An item id of -1 carries no position, so the menu item is not one of these track actions and
    // is passed to super.
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    // Pause is sent only when the service is playing this same playlist and the chosen row is its
    // current index. Resetting startPosition and autoplay first keeps the service from resuming on
    // its own.
    case 16:
      if (audioService != null && currentPlaylist != null)
      {
        boolean thisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
        boolean changed = thisPlaylist && currentPlaylist.isCurrentIndex(index);
        if (changed)
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      return true;

    // Stop follows the same rule as pause: it applies only to the service's current track of this
    // playlist.
    case 17:
      if (audioService != null && currentPlaylist != null)
      {
        boolean thisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
        boolean changed = thisPlaylist && currentPlaylist.isCurrentIndex(index);
        if (changed)
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      return true;

    // Rewinds the track to 0 in two places: in the player when it is the current track here, and
    // in the cache service's saved progress for its uri. The list is redrawn if either changed, so
    // progress bars in the rows reset.
    case 18:
      if (audioService != null && currentPlaylist != null)
      {
        boolean thisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
        boolean listChanged = thisPlaylist && currentPlaylist.isCurrentIndex(index);
        if (listChanged)
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
        }
        boolean cacheChanged = false;
        if (audioCacheService != null)
        {
          audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
          cacheChanged = true;
        }
        if (cacheChanged || listChanged)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;

    // Groups 14 and 15 both play the row's track and log the play event.
    case 14:
      playTrack(index);
      getEventName();
      getString(R.string.Audio337443_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio337443");
      return true;

    case 15:
      playTrack(index);
      getEventName();
      getString(R.string.Audio337443_activity_title);
      Analytics.trackEvent("Audio", "Play", "Audio337443");
      return true;

    // Cancels an in-progress download by the item's uri. This needs the bound cache service; with
    // none bound the request is dropped.
    case 13:
      if (currentPlaylist != null && audioCacheService != null)
      {
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null)
        {
          String fromUri = audioItem.uri;
          audioCacheService.cancelDownload(fromUri);
        }
      }
      return true;

    // Downloadable, non-live items are downloaded without autoplay. The bound service is called
    // directly when available; otherwise a DOWNLOAD intent starts the cache service with the uri.
    case 12:
      if (currentPlaylist != null)
      {
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          String fromUri = audioItem.uri;
          if (audioCacheService != null)
          {
            audioCacheService.download(fromUri);
          }
          else
          {
            // Fallback used while the cache service is unbound, as between onStop and the next
            // onServiceConnected. The action string and extras name what the service reads.
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
              null,
              this.getApplicationContext(),
              AudioCacheService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      return true;

    // Deletes the cached file for the item's uri, through the bound service or through a DELETE
    // intent when unbound.
    case 19:
      if (currentPlaylist != null)
      {
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null)
        {
          String fromUri = audioItem.uri;
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(fromUri);
          }
          else
          {
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
              null,
              this.getApplicationContext(),
              AudioCacheService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
            startService(intent);
          }
        }
      }
      return true;

    // The item is stored in pendingTrackItem before showDialog. onPrepareDialog for
    // DIALOG_GETTING_TRACK_INFO reads it to start the metadata fetch, so this order is needed.
    case 6:
      if (currentPlaylist != null)
      {
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          pendingTrackItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }

      return true;

    // Download-then-play: the cache service gets a PendingIntent that, when fired, starts
    // AudioService with PLAY for this index.
    case 11:
      if (currentPlaylist != null)
      {
        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          // The request code comes from IdGenerator so that this PendingIntent stays distinct from
          // earlier ones. The platform would otherwise hand back an existing PendingIntent with
          // the same code and an equal intent.
          int pendingIntentId = IdGenerator.next();
          Playlist useCurrentPlaylist = currentPlaylist;

          String fromUri = audioItem.uri;
          String title = audioItem.title;
          Intent intent = new Intent(ACTION_AUDIO_SERVICE_PLAY_TRACK,
            null,
            this,
            AudioService.class);
          // Player type 0 matches the value used when binding in onStart and in the play button
          // handler.
          intent.putExtra(EXTRA_AUDIO_SERVICE_TRACK_INDEX, index);
          intent.putExtra(EXTRA_AUDIO_SERVICE_PLAYER_TYPE, 0);
          if (useCurrentPlaylist != null)
          {
            intent.putExtra(EXTRA_AUDIO_SERVICE_PLAYLIST_ID,
              useCurrentPlaylist.id);
          }
          intent.putExtra(EXTRA_AUDIO_SERVICE_PLAYLIST_MANAGER_PREFIX,
            Audio337443_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
          {
            intent.putExtra(EXTRA_AUDIO_SERVICE_TITLE, title);
          }
          // Besides the play request, the service receives a PendingIntent that reloads the
          // playlist file through the manager, plus the manager action prefix. It can then rebuild
          // the playlist if this activity is gone.
          Intent playlistLoadIntent = Audio337443_PlaylistManager.createLoadIntent(this,
            PLAYLIST_FILENAME);
          intent.putExtra(EXTRA_AUDIO_SERVICE_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(this,
              IdGenerator.next(),
              playlistLoadIntent,
              0));
          PendingIntent useIntent = PendingIntent.getService(this,
            pendingIntentId,
            intent,
            0);
          // A null PendingIntent means nothing can be scheduled, so the user sees an error toast
          // instead of a silent no-op.
          if (useIntent != null)
          {
            if (audioCacheService != null)
            {
              // Arguments are the uri, autoplay false and a second flag true, then the play
              // PendingIntent. The unbound path below sends AUTOPLAY true with the same
              // PendingIntent.
              audioCacheService.enqueueDownload(fromUri, false, true, useIntent);
            }
            else
            {
              Intent start = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                null,
                this.getApplicationContext(),
                AudioCacheService.class);
              start.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", fromUri);
              start.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
              start.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                useIntent);

              startService(start);
            }

            getEventName();
            getString(R.string.Audio337443_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio337443");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }

      return true;

    // Groups 2, 1 and 3 (notification, ringtone, alarm) all follow the same chain: if writing
    // system settings is not yet allowed, ask for it first; storage permission is checked after
    // that and the sound is then set. The group number becomes the pending type.
    case 2:
      if (mNotificationEnabled)
      {
        if (canWriteSettings())
        {
          ensureStoragePermission(2, index);
        }
        else
        {
          ensureWriteSettingsPermission(2, index);
        }
      }
      return true;

    case 1:
      if (mRingtoneEnabled)
      {
        if (canWriteSettings())
        {
          ensureStoragePermission(1, index);
        }
        else
        {
          ensureWriteSettingsPermission(1, index);
        }
      }
      return true;

    case 3:
      if (mAlarmEnabled)
      {
        if (canWriteSettings())
        {
          ensureStoragePermission(3, index);
        }
        else
        {
          ensureWriteSettingsPermission(3, index);
        }
      }
      return true;

    // Share builds a text/plain ACTION_SEND intent from the item. Missing playlist or item produce
    // a toast, and no chooser is opened.
    case 4:
      if (mShareEnabled)
      {
        Intent intent = null;
        if (currentPlaylist != null)
        {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null)
          {
            // getListeningToText returns a "listening to" string. The label from LabelFormatter
            // for currentTrackIndex is used only when that string is empty.
            String listeningToString = getListeningToText(audioItem);
            if (listeningToString.length() == 0)
            {
              listeningToString = getString(R.string.listening_to,
                LabelFormatter.getLabel(this,
                  currentTrackIndex));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToString);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
        }
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Records the request in pendingType and pendingTrackIndex so the permission callbacks can
   * finish it. With permission already held it sets the sound at once and clears both to -1.
   */
  private void ensureStoragePermission(int type, int index)
  {
    this.pendingType = type;
    this.pendingTrackIndex = index;
    // A value of 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage write
    // access is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the platform asks for a rationale, a dialog explains first. Only OK proceeds to the
      // system request; Cancel, any other button or dismissing the dialog clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingTrackIndex = -1;
                return;

              case DialogInterface.BUTTON_POSITIVE:
                // The pending type (1, 2 or 3) is used as the request code, so
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(Audio337443.this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                  pendingType);
                return;

              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                return;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingType = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }
      // No rationale needed: ask straight away, with the type as request code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }
    // Menu types map to ringtone types: 1 gives 1 (ringtone), 2 gives 2 (notification), 3 gives 4
    // (alarm). For example an alarm request arrives as type 3 and reaches setTrackAs as 4, which
    // getRingtoneTypeName names as the alarm sound.
    switch (type)
    {
    case 1:
      setTrackAs(index, 1);
      break;

    case 2:
      setTrackAs(index, 2);
      break;

    case 3:
      setTrackAs(index, 4);
      break;

    default:
      break;
    }
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument. Back or
   * touching outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 are the pending types set in ensureStoragePermission. Each uses the same
   * 3-to-4 alarm mapping. Any other code goes to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults array, which happens when the request is interrupted, is treated as
      // a denial.
      if (grantResults.length > 0 && grantResults[0] == 0)
      {
        setTrackAs(pendingTrackIndex, 1);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0)
      {
        setTrackAs(pendingTrackIndex, 2);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0)
      {
        setTrackAs(pendingTrackIndex, 4);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared for every request code, including codes passed to super, so a stale pending request
    // cannot be replayed later.
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the request, then asks whether to open the system screen for this app's write-settings
   * access. On return onActivityResult re-checks the access and continues to the storage step.
   */
  private void ensureWriteSettingsPermission(int type, int index)
  {
    this.pendingType = type;
    this.pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingType = -1;
            pendingTrackIndex = -1;
            return;

          case DialogInterface.BUTTON_POSITIVE:
          {
            // The package: data uri limits the settings screen to this app's entry.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
            startActivityForResult(intent, REQUEST_ACTIVITY_RESOLVE_FOR_WRITE_SETTINGS);
            return;
          }

          default:
            pendingType = -1;
            pendingTrackIndex = -1;
            return;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  private boolean canWriteSettings()
  {
    // Below API 23 writing system settings needs no runtime grant, so it counts as allowed; from
    // 23 on Settings.System.canWrite decides.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * The result code is not consulted; the access is read again instead. If it was granted and a
   * request is pending, the storage step resumes with the saved type and index. Otherwise the
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_ACTIVITY_RESOLVE_FOR_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (pendingType != -1 && pendingTrackIndex != -1)
        {
          ensureStoragePermission(pendingType, pendingTrackIndex);
        }
      }
      else
      {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Defaults to true when no TelephonyManager is available. Otherwise PHONE_TYPE_NONE, as on
   * Wi-Fi-only tablets, makes it false.
   */
  private boolean isPhoneCapable()
  {
    boolean usePhone = true;
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
      Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      usePhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return usePhone;
  }

  /**
   * Checks run in this order: external storage must be mounted, a playlist must exist, the index
   * must be valid, the track must not be a live stream, and a ringtone needs a phone-capable
   * device. Only then is SetRingtoneService started with the item, the playlist folder and the
   * ringtone type. Each failure shows its own toast.
   */
  private void setTrackAs(int itemIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      // Something with external storage available
      if (currentPlaylist != null)
      {
        // Out-of-range indexes, including the -1 reset value, yield null and end in the "could not
        // get selected item" toast.
        AudioItem audioItem = (currentPlaylist.isValidIndex(itemIndex) ? currentPlaylist.getItem(
          itemIndex) : null);
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            // Shoutcast track
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
            return;
          }

          // Type 1 is the ringtone, which needs a phone radio. Notification (2) and alarm (4)
          // sounds are allowed on any device.
          if (!isPhoneCapable() && (ringtoneType == 1))
          {
            Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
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
        getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds the text inside the "listening to" string. The title is followed by whichever of album,
   * artist and year exist, in parentheses and comma-separated; a remote item then adds its uri.
   * For example title "T", album "A", no artist, year "Y" gives "T (A, Y)". Without a title the
   * uri alone is used, and without either an empty string goes into the format.
   */
  private String getListeningToText(AudioItem audioItem)
  {
    String scheme = "";
    if (audioItem != null)
    {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0)
      {
        String title = trackTitle;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean gotAlbum = (album != null && album.length() > 0);
        boolean gotArtist = (artist != null && artist.length() > 0);
        boolean gotYear = (year != null && year.length() > 0);
        // The parentheses are added only when at least one of album, artist and year is non-empty,
        // so a bare title gets no empty "()".
        if (gotAlbum || gotArtist || gotYear)
        {
          title += " (";
          if (gotAlbum)
          {
            title += album;
            if (gotArtist)
            {
              title += ", " + artist;
            }
            if (gotYear)
            {
              title += ", " + year;
            }
          }
          else
          {
            if (gotArtist)
            {
              title += artist;
              if (gotYear)
              {
                title += ", " + year;
              }
            }
            else
            {
              if (gotYear)
              {
                title += year;
              }
            }
          }
          title += ")";
        }

        // Remote items add their uri after a space so the shared text carries a playable link.
        if (audioItem.isRemote())
        {
          if (title.length() > 0)
          {
            title += " ";
          }
          title += audioItem.uri;
        }

        scheme = title;
      }
      else
      {
        String trackFile = audioItem.uri;
        if (trackFile != null && trackFile.length() > 0)
        {
          scheme = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, scheme);
  }

  /**
   * Accepts only ringtone types 1, 2 and 4. Passing the menu type 3 instead of 4 throws, so
   * callers must map the menu type first.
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
   * The playlist shown in the list. It is replaced by manager broadcasts and possibly by the
   * service's matching playlist in onServiceConnected. It stays null until one of those or
   * onCreate sets it.
   */
  private Playlist currentPlaylist;

  private CacheListener pendingDataLoader;

  /**
   * Index given to LabelFormatter.getLabel for the fallback share text.
   */
  int currentTrackIndex = -1;
  /**
   * A pending permission request: the menu type and the playlist index. -1 in both means none, and
   * onActivityResult resumes only when both are set.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Background colour for the music controls bar, set from the toolbar primary colour.
   */
  private int controlsColor;
  /**
   * accentColor tints active controls; themeColor is an inactive variant of it for idle shuffle
   * and repeat icons. Both are resolved in applyThemeColors.
   */
  private int accentColor = 0xdfffffff;
  private int themeColor = 0xdfffffff;
  /**
   * Which phase the next blinker tick shows; each tick flips it.
   */
  private boolean blinkVisible = false;

  /**
   * One Toast is reused so that quick status messages replace each other rather than queueing.
   */
  private Toast statusToast = null;

  private int rotation = -1;
  private LocalBroadcastManager localBroadcastManager;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner should start before the options menu exists. onCreateOptionsMenu
   * then starts it, and the value is saved across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
   * bindService and that callback, so onStart does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set in cacheConnection.onServiceConnected and cleared on unbind or disconnect.
   */
  private boolean cacheServiceBound;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configRetained;

  /**
   * Autoplay requests. autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
   * cleared once used; autoPlayFirst is set false in onCreate.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;
  /**
   * Whether the options menu keeps the refresh item. It is true for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;

  /**
   * Set when the track arrays need expansion through the playlist manager. This decides whether
   * onRestart and onStop talk to the manager.
   */
  private boolean playlistExpandable;
  /**
   * Flags that gate the context-menu entries and their handlers. Only sharing is on by default.
   */
  private boolean mRingtoneEnabled = false;
  private boolean mNotificationEnabled = false;
  private boolean mAlarmEnabled = false;
  /**
   * mShareEnabled gates the context-menu share entry; showShareAction decides whether the toolbar
   * share action is shown or removed.
   */
  private boolean mShareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Registered in onStart and unregistered and nulled in onStop, so a null value means "register
   * on the next start".
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }  // AudioCacheServiceReceiver

  /**
   * Handles AudioService broadcasts, but only while the service's playlist matches
   * currentPlaylist. Broadcasts about another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // The check runs first, so errors and position updates from another playlist's playback
      // never touch this screen.
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if (BROADCAST_AUDIO_SERVICE_STATE_CHANGED.equals(action))
      {
        String stateString = intent.getStringExtra(EXTRA_AUDIO_SERVICE_STATE);
        intent.getIntExtra(EXTRA_AUDIO_SERVICE_PLAYER_TYPE, 0);
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // a missing extra, so the state extra must be a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
        // Preparing resets the position to 0:00 and shows the pause button ahead of actual
        // playback, so the controls respond at once.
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
          setCurrentTime("0:00");
          break;

        case Playing:
          updatePlaybackUi();
          updatePlayButtons(true);
          stopBlinking();
          break;

        // Paused starts the blinking current-time label; every other state stops it.
        case Paused:
          updatePlayButtons(false);
          startBlinking();
          break;

        // On stop the title is blanked unless it already shows "no track". An existing "no track"
        // text is left in place.
        case Stopped:
          resetSeekBar();
          updatePlayButtons(false);
          stopBlinking();
          // statusText holds the last title set through setTrackTitle, so the check looks at the
          // text on screen without reading the view.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }

          break;

        default:
          break;
        }
        // State changes redraw every row so per-row playing indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if (BROADCAST_AUDIO_SERVICE_POSITION_CHANGED.equals(action))
      {
        if (seekBar != null)
        {
          // The position extra defaults to 0 when missing, so the bar and label then show the
          // start of the track.
          int position = intent.getIntExtra(EXTRA_AUDIO_SERVICE_SEEK_POSITION, 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if (BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action))
      {
        // Empty or missing text becomes "no track". Non-empty text arriving while the player is
        // stopped is blanked unless "no track" is already displayed, which keeps a stopped player
        // from showing a stale title.
        String nowPlayingText = intent.getStringExtra(EXTRA_AUDIO_SERVICE_NOW_PLAYING_TEXT);
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          if (audioService != null)
          {
            if (audioService.getState() == AudioService.PlaybackState.Stopped)
            {
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                nowPlayingText = "";
              }
            }
          }
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      }
      else if (BROADCAST_AUDIO_SERVICE_TRACK_CHANGED.equals(action))
      {
      }
      else if (BROADCAST_AUDIO_SERVICE_ERROR.equals(action))
      {
        String errMsg = intent.getStringExtra(EXTRA_AUDIO_SERVICE_ERROR_MESSAGE);
        // A broadcast without a message leaves the current title unchanged.
        if (errMsg != null)
        {
          setTrackTitle(errMsg);
        }
      }
    }
  }  // AudioServiceReceiver

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (SET_RINGTONE_RINGTONE_SET.equals(action))
      {
      }
      else if (SET_RINGTONE_RINGTONE_ERROR.equals(action))
      {
      }
    }
  }  // SetRingtoneReceiver

  /**
   * Applies playlist manager results. On load or expand it adopts the manager's current playlist
   * and re-applies the saved modes. A missing file triggers an expand; an expand error stops the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action))
      {
        // sameTracks is computed before currentPlaylist is replaced. It is true when the service
        // has no playlist or holds one matching the old list, and stays false when audioService is
        // null.
        boolean sameTracks = false;
        if (audioService != null)
        {
          Playlist currentServicePlaylist = audioService.getPlaylist();
          sameTracks = currentServicePlaylist == null || currentServicePlaylist.matches(currentPlaylist);
        }
        // Modes come from preferences rather than from the loaded file, so the user's last choices
        // win.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // Null here means the manager holds no playlist, and the broadcast is then ignored.
        Playlist useCurrentPlaylist = Audio337443_PlaylistManager.getCurrentPlaylist();
        if (useCurrentPlaylist != null)
        {
          currentPlaylist = useCurrentPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          updateTrackList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is written back at once, carrying the re-applied modes.
          savePlaylist();
          // Pushes the new playlist to the service only when it was idle or on the same tracks.
          // For example, if the service plays another screen's list, sameTracks is false and that
          // playback is left alone.
          if (sameTracks)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              startBlinking();
            }
          }
        }
      }
      else if (BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action))
      {
        // A load that found no usable file, for example one older than the requested maximum age,
        // falls back to expanding from the resource arrays.
        expandPlaylist();
      }
      else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action))
      {
        String statusString = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
        if (statusString != null)
        {
          // valueOf requires the status extra to be a PlaylistStatus name. Only an expansion error
          // changes the UI, by stopping the refresh spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;

          case ERROR_SAVING:
            break;

          default:
            break;
          }
        }
      }
      else if (BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action))
      {
        // Same adoption steps as a load, but with no savePlaylist here: expandPlaylist asks the
        // manager to save after expanding.
        boolean sameTracks = false;
        if (audioService != null)
        {
          Playlist currentServicePlaylist = audioService.getPlaylist();
          sameTracks = currentServicePlaylist == null || currentServicePlaylist.matches(currentPlaylist);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist useCurrentPlaylist = Audio337443_PlaylistManager.getCurrentPlaylist();
        if (useCurrentPlaylist != null)
        {
          currentPlaylist = useCurrentPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          updateTrackList();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          if (sameTracks)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if (BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action))
      {
      }
    }
  }  // PlaylistManagerReceiver

  // Hands the given playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist playlist)
  {
    // Does nothing without both a service and a playlist. Without a service playlist, the new
    // playlist is handed over with no state copied.
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Compares against the field currentPlaylist. If the service's playlist matches neither it
        // nor the argument, the method returns and leaves the service untouched.
        if (!servicePlaylist.matches((Object) currentPlaylist))
        {
          if (!servicePlaylist.matches(playlist))
          {
            return;
          }
          // The service's index is kept unless it is -1 or no longer points at the item the
          // service is playing. In that case the playing item is looked up in the new playlist,
          // first by item and then by uri.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null)
            {
              trackIndex = playlist.indexOf(currentTrack);
              if (trackIndex == -1)
              {
                trackIndex = playlist.indexOfUri(currentTrack.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          // An index not found (-1) leaves the new playlist's own current index unchanged.
          if (playlist.isValidIndex(trackIndex))
          {
            playlist.setCurrentIndex(trackIndex);
          }
        }
        // The player state is copied so the list can show the right indicator for the current row.
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Created when the activity is constructed on the main thread, so posted runnables run on the UI
   * thread.
   */
  private final Handler handler = new Handler();

  /**
   * Inflates the controls, wires the buttons, restores dialog and status state, then either asks
   * the playlist manager to load or expand, or builds the playlist directly from resources.
   * Services are not bound here; onStart does that.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers receivers and before any manager broadcast can arrive.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio337443_activity_title);
    // The controls layout is inflated into the stub. If inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than taking
      // one from the stub.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached from an earlier lookup, so findViewById runs only when the
    // field is null.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
    {
      indicatorShuffle.setOnClickListener(this);
    }

    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
    {
      indicatorRepeat.setOnClickListener(this);
    }

    // The recycler view is required; a layout without R.id.recycler would throw here.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingTrackInfo = false;
    // Restores the track-info dialog state. A saved pending item means a fetch was running, so the
    // local flag is treated as showing track info.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      // The item was stored as a Parcelable in onSaveInstanceState. With it restored, the managed
      // progress dialog's onPrepareDialog can restart the fetch.
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
      {
        showingTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      // A restored status is pushed back into the title view right away, so the controls show it
      // before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack defaults to -1, which means no automatic playback.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // With autoPlayFirst false, only a non-negative AutoPlayTrack can start playback
    // automatically, in updateTrackList or onServiceConnected.
    autoPlayFirst = false;
    // If the manager is already loading or expanding, nothing new is requested and its broadcast
    // will deliver the playlist. Otherwise the playlist is requested or built now.
    if (!Audio337443_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Playlist.isExpandable decides from the track type and file arrays whether the playlist
      // must go through the manager.
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio337443_track_types,
        R.array.Audio337443_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Maximum age for the saved playlist file: 0 when the track-info dialog is being restored,
        // else 86,400,000 ms, which is 24 hours.
        long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0
          : 86400000L;
        loadPlaylist(maxAge);
      }
      else
      {
        // A non-expandable playlist is built here on the main thread from the four track arrays,
        // using the saved modes and the class name as id, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = AUDIO_FOLDER + "/" + PLAYLIST_ID;
        expander = expander.addTracks(this,
          R.array.Audio337443_track_files,
          R.array.Audio337443_track_titles,
          R.array.Audio337443_track_descriptions,
          R.array.Audio337443_track_types);
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        currentPlaylist = expander.build();
        updateTrackList();
      }

    }
    else
    {
      // On a fresh start while the manager is busy, expandability is computed here. After
      // recreation it was already restored from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio337443_track_types,
          R.array.Audio337443_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion in progress restarts the spinner. If the menu does not exist yet,
      // startRefreshAnimation sets startProgressWhenReady instead.
      if (Audio337443_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
    // Records the display rotation at creation.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the accent from the toolbar theme.
    applyThemeColors(-1);
  }


  /**
   * -1 means no primary colour. The accent is always applied, and -1 there also falls back to the
   * theme.
   */
  @Override
  protected final void applyToolbarColors(int colorPrimary, int colorAccent)
  {
    if (colorPrimary != -1)
    {
      controlsColor = colorPrimary;
      LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
      if (container != null)
      {
        container.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(colorAccent);
  }

  /**
   * Resolves accentColor and derives themeColor, then tints the controls. Play, pause, prev, next
   * and the time and title texts use the accent; shuffle and repeat use the inactive themeColor.
   */
  private void applyThemeColors(int themeColor)
  {
    // The sentinel -1 equals opaque white (0xFFFFFFFF), so passing exactly that colour also
    // triggers the theme lookup. If the theme has no toolbar_theme attribute, the previous accent
    // is kept.
    if (themeColor == -1)
    {
      int toolbarThemeSetId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeSetId != 0)
      {
        this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeSetId));
      }
    }
    else
    {
      this.accentColor = themeColor;
    }

    // themeColor starts as the accent and is replaced by the inactive variant only when a toolbar
    // theme resolves.
    this.themeColor = this.accentColor;
    int toolbarThemeSetId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeSetId != 0)
    {
      this.themeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeSetId),
        accentColor);
    }

    // Views are looked up by id each time, so a missing control is skipped.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      // The idle shuffle and repeat icons use the dimmer colour; updateShuffleIcon and
      // updateRepeatIcon switch to the accent when a mode is on.
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Binds the playback and cache services and registers the three local receivers, each skipped if
   * already done. onStop undoes all of it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    mPlayerType = PodcastPreferences.getPlayerType(this);

    // bindRequested stops a second bind while the first is still waiting for onServiceConnected.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent playbackIntent = new Intent(ACTION_AUDIO_SERVICE_START,
        null,
        this,
        AudioService.class);
      playbackIntent.putExtra(EXTRA_AUDIO_SERVICE_PLAYER_TYPE, 0);
      bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // BIND_AUTO_CREATE creates the cache service if it is not running. The connection callback
    // then loads the cache files.
    if (!cacheServiceBound)
    {
      bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
              AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start, and onStop nulls it so the next
    // start registers a fresh one.
    if (audioServiceReceiver == null)
    {
      final String[] actions = new String[]{
        BROADCAST_AUDIO_SERVICE_STATE_CHANGED,
        BROADCAST_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED,
        BROADCAST_AUDIO_SERVICE_POSITION_CHANGED,
        BROADCAST_AUDIO_SERVICE_TRACK_CHANGED,
        BROADCAST_AUDIO_SERVICE_ERROR
      };
      IntentFilter intentFilter = new IntentFilter(actions[0]);
      for (int i = 1; i < actions.length; ++i)
      {
        intentFilter.addAction(actions[i]);
      }
      // Adding CATEGORY_DEFAULT lets broadcasts that carry it match. Broadcasts with no category
      // still match, since only categories present on the intent are checked.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      final String[] actions = new String[]{
        SET_RINGTONE_RINGTONE_SET,
        SET_RINGTONE_RINGTONE_ERROR,
      };
      IntentFilter intentFilter = new IntentFilter(actions[0]);
      for (int i = 1; i < actions.length; ++i)
      {
        intentFilter.addAction(actions[i]);
      }
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      final String[] actions = new String[]{
        BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED,
        BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED,
        BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED,
        BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED,
        BROADCAST_PLAYLIST_MANAGER_ERROR
      };
      IntentFilter intentFilter = new IntentFilter(actions[0]);
      for (int i = 1; i < actions.length; ++i)
      {
        intentFilter.addAction(actions[i]);
      }
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Runs before the service connects, so the controls show the idle "no track" state until
    // onServiceConnected calls this again.
    updatePlaybackUi();
  }

  /**
   * Returning to a stopped screen re-syncs an expandable playlist: EXPANDED triggers a new expand,
   * SAVED reloads a file up to 24 hours old. Other statuses leave things as they are.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio337443_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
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
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Only the list scroll position and playback pointers are saved here; the playlist itself is
    // saved in onStop.
    savePlaylistPosition();
    configRetained = false;
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  /**
   * Saves the playlist unless the manager is busy, cancels the cache sync, unbinds both services
   * and unregisters receivers. Cached views are dropped so later lookups find fresh ones.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Skipping the save while the manager is saving or expanding keeps two writes of the playlist
    // file from overlapping.
    if (playlistExpandable)
    {
      boolean isSaving = Audio337443_PlaylistManager.isSavingOrExpanding(this);
      if (!isSaving)
      {
        savePlaylist();
      }
    }

    // cancel(true) may interrupt the background thread; doInBackground also checks isCancelled on
    // each loop pass.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // audioCacheService is nulled with the unbind, so context actions fall back to sending
    // intents.
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling these makes setTrackTitle and updatePlaybackUi look the views up again next time.
    trackTitleView = null;
    seekBar = null;

    // Clears the spinner and startProgressWhenReady so it does not restart on its own.
    stopRefreshAnimation();
  }

  /**
   * Cancels a running track-info fetch and drops the pending item. The blinker is stopped
   * directly, because stopBlinking only stops it when currentTimeView exists.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  /**
   * Records that the activity is being kept for a configuration change; the base class still
   * supplies the returned object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Bundle keys for status and menu state. onCreate reads them back by the same literal strings.
   */
  protected static final String STATUS_TEXT = "StatusText";
  protected static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Saves the pending fetch item, track-info texts, menu flags and status text for onCreate to
   * restore.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Stored only when a fetch is running, so its absence on restore means no progress dialog
    // needs to resume.
    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is shown.
    // Otherwise the key is left out and onCreate falls back to 0.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the manager to rebuild the playlist from the track arrays and save it. The result comes
   * back as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_EXPAND,
      null,
      getApplicationContext(),
      Audio337443_PlaylistManager.class);

    // Builds a playlist with path, load policy, modes and id but no tracks. The arrays travel to
    // the manager as resource ids in the intent instead.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = AUDIO_FOLDER + "/" + PLAYLIST_ID;
    expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Playlist thePlaylist = expander.build();
    // The manager's current playlist is set before the service starts, so the expand works on this
    // new playlist.
    Audio337443_PlaylistManager.setCurrentPlaylist(thePlaylist);

    intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, R.array.Audio337443_track_files);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, R.array.Audio337443_track_titles);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID,
      R.array.Audio337443_track_descriptions);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, R.array.Audio337443_track_types);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
    // Makes the manager save after expanding, which is why the EXPANDED handler does not call
    // savePlaylist.
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an expand error stops it.
    startRefreshAnimation();
  }

  /**
   * Shows currentPlaylist in the list, restores the scroll position, and handles a pending
   * autoplay request if the service is connected. Returns at once when there is no recycler view.
   */
  private void updateTrackList()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The adapter is created once with this activity as its listener; later calls only swap its
    // playlist.
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
        this,
        this,
        currentPlaylist,
        R.layout.audio_list_row_audio337443);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // The saved position is scrolled to every time the list updates, starting at 0 when none was
    // stored.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt(PLAYER_LIST_POSITION_INT, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }

    // Without a connected service, autoplay waits for onServiceConnected, which checks the same
    // fields.
    if (currentPlaylist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameTracks = currentPlaylist.matches(audioService.getPlaylist());
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a paused session on this playlist is never restarted. The request is then cleared either
        // way.
        if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no autoplay requested, the method returns here and autoPlayFirst is left as is.
        if (!autoPlayFirst)
        {
          return;
        }
        boolean sameTracks = currentPlaylist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
        {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * On connect, the playback service receives this screen's playlist if it has none, or gives this
   * screen its own matching playlist so both share one object. A pending autoplay request then
   * runs.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service comes from a reference held by the binder and may be null, so every later use
      // checks it.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // A paused player of this playlist restarts the blinking time label, which stopped when the
      // screen went away.
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused)
        {
          startBlinking();
        }
      }
      if (currentPlaylist != null && audioService != null)
      {
        Playlist currentServicePlaylist = audioService.getPlaylist();
        // An empty service gets this playlist without autoplay, so binding alone never starts
        // sound.
        if (currentServicePlaylist == null || currentServicePlaylist.size() == 0)
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else
        {
          // The service's playlist already matches, so the screen adopts that object, and its
          // current index and state show in the list at once.
          if (currentPlaylist.matches(currentServicePlaylist))
          {
            currentPlaylist = currentServicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(currentServicePlaylist);
            }
          }
        }
        if (autoPlayTrack >= 0)
        {
          boolean sameTracks = currentPlaylist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          // Plays the first row unconditionally, unlike the AutoPlayTrack branch, which respects a
          // running session.
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Icons are refreshed from the stored modes now that the service can be consulted.
      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Selects trackIndex in currentPlaylist and, if the adapter has an item there and the service is
   * connected, hands the playlist to the service and sends its play action.
   */
  private void playTrack(int trackIndex)
  {
    if (currentPlaylist != null)
    {
      // The index is changed even when playback cannot start, so the list still moves its
      // selection.
      currentPlaylist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter; a null adapter or item, or a missing service, stops here
    // with nothing sent.
    AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());
      intent.putExtra(EXTRA_AUDIO_SERVICE_TRACK_INDEX, trackIndex);
      startService(intent);
      // Clearing the cached view makes updatePlaybackUi refresh the title from the service, since
      // it only does so when this field is null.
      trackTitleView = null;
      // If not yet bound, the same play intent is used to bind. onServiceConnected then updates
      // the UI; otherwise the UI is updated right away.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Holds the cache service while bound; disconnect clears the bound flag and the pending loader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheServiceBound = true;
      // The service is pointed at the shared cache file before this screen's file is merged in, so
      // the order of these two calls matters.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge(CACHE_FILENAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      pendingDataLoader = null;
    }
  };

  private PlayerType mPlayerType = PlayerType.STREAM;

  /**
   * A named file shared across instances, separate from getPreferences, which holds only this
   * activity's list position.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return this.getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
  }

  /**
   * Sets the shuffle mode on both the screen's and the service's playlists, updates the icon,
   * stores the mode and shows an optional message. SEQUENTIAL only changes the mode and does not
   * reorder the tracks.
   */
  private void applyPlaylistMode(Playlist.ShuffleMode newMode, String message)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = newMode;
      // Choosing SHUFFLE reorders currentPlaylist immediately.
      if (newMode == Playlist.ShuffleMode.SHUFFLE)
      {
        currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service playlist is shuffled only if it does not already have currentPlaylist's
        // order, so one that already matches it is not reordered a second time.
        if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(newMode);
    // commit writes synchronously, so getPlaylistMode sees the new value right away.
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE, newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Repeat mode goes to the service through setRepeatMode and to the screen's playlist field. It
   * is then stored and shown the same way as shuffle.
   */
  private void applyRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(newMode);
    }
    if (currentPlaylist != null)
    {
      currentPlaylist.repeatMode = newMode;
    }
    updateRepeatIcon(newMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE, newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Preferences decide and default to SEQUENTIAL. The playlist, the service or SEQUENTIAL are used
   * only if no preferences object is returned.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
      mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (currentPlaylist != null)
      {
        mode = currentPlaylist.shuffleMode;
      }
      else if (audioService != null)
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

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      // Same rule as the shuffle mode: the default is OFF and an unknown stored name throws.
      mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (currentPlaylist != null)
      {
        mode = currentPlaylist.repeatMode;
      }
      else if (audioService != null)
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
   * Stores the first fully visible row plus the playlist's player state and current index in this
   * activity's preferences.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      // RecyclerView reports -1 when no row is fully visible, as with an empty list, so 0 is
      // stored instead.
      int currentTop = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentTop == -1)
      {
        currentTop = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt(PLAYER_LIST_POSITION_INT, currentTop);
          if (currentPlaylist != null)
          {
            editor.putString(PLAYER_STATE_STRING, currentPlaylist.playerState.name());
            editor.putInt(PLAYER_CURRENT_TRACK_INT, currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the options menu, shows or removes the share and refresh items, and starts a spinner
   * that was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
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
    // The refresh item is kept in refreshItem so the spinner can be shown on it later. Without a
    // refresh action the item is removed and the field nulled.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }


  /**
   * Checks the radio entries in the shuffle and repeat submenus to match the stored modes each
   * time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem;
    SubMenu subMenu;

    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode plmode = getPlaylistMode();
        // Any mode other than SEQUENTIAL counts as shuffle on.
        int shuffleMode = (plmode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        menuItem = subMenu.findItem(shuffleMode);
        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        // OFF is the default, and any mode without its own case maps to it.
        int repeatMode = R.id.repeat_mode_off;
        Playlist.RepeatMode rptmode = getRepeatMode();
        switch (rptmode)
        {
        case ONE_TRACK:
          repeatMode = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          repeatMode = R.id.repeat_mode_all;
          break;

        default:
          break;
        }
        menuItem = subMenu.findItem(repeatMode);
        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles share, repeat, shuffle, refresh, go-to-current and stop. Anything not marked handled
   * also goes to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
    // Share text comes from the service when it has a track, otherwise from the playlist's current
    // item, and otherwise from the LabelFormatter label.
    case R.id.share:
    {
      String listeningTo = "";
      // The now-playing text is used only when it is real text, not the "no track" string; a
      // remote uri is appended.
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
          !title.equals(getString(R.string.no_track)))
        {
          listeningTo = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (currentItem.isRemote())
          {
            if (listeningTo.length() > 0)
            {
              listeningTo += " ";
            }
            listeningTo += currentItem.uri;
          }
        }
      }
      else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
      {
        // Used only when the service has no track and the playlist has a current index.
        listeningTo = getListeningToText(currentPlaylist.getCurrentItem());
      }
      if (listeningTo.length() == 0)
      {
        listeningTo = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
      }

      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
      startActivity(intent);

      return true;
    }

    // Repeat options only take effect when a playlist exists. Shuffle options below apply even
    // without one.
    case R.id.repeat_mode_all:
      if (currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_off:
      if (currentPlaylist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.shuffle_mode_on:
      applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    // The scroll position is saved before expanding so updateTrackList can scroll back when the
    // new playlist arrives.
    case R.id.refresh:
    {
      savePlaylistPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio337443_activity_title);
      Analytics.trackEvent("Audio", "Refresh", "Audio337443");
      Analytics.trackEvent("Audio", "Refresh", null);
      handled = true;
    }
    break;

    // This item only shows the "no current track" toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(),
          null,
          this,
          audioService.getClass()));
      }
      handled = true;
      break;

    default:
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is connected, a playlist exists, and the service's playlist matches
   * it. Most UI updates are gated on this.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null && currentPlaylist != null
      && currentPlaylist.matches(audioService.getPlaylist()));
  }

  /**
   * If the menu item does not exist yet, the spinner is deferred through startProgressWhenReady;
   * otherwise it shows now and the flag clears.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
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
   * Clearing the flag as well keeps a later onCreateOptionsMenu from restarting the spinner.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  // Player controls


  private AudioService audioService;
  /**
   * Set by cacheConnection and nulled in onStop. Code that needs the cache falls back to sending
   * intents when it is null.
   */
  private AudioCacheService audioCacheService;

  private SeekBar seekBar;

  /**
   * Each tick flips the current-time label between visible and invisible, so two ticks make one
   * blink. Ticks do nothing until currentTimeView has been looked up.
   */
  private BlinkTimer blinker = new BlinkTimer(
    new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (blinkVisible)
          {
            currentTimeView.setVisibility(View.VISIBLE);
          }
          else
          {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Empty or null messages are ignored; others reuse the single statusToast.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (statusToast == null)
      {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null)
      {
        statusToast.setText(message);
        statusToast.show();
      }
    }

  }


  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Updates the seek bar and time label from the service and reschedules itself every 1000 ms
   * while the player is playing. It stops once playing ends or the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 is still passed to the bar, which clamps progress to its minimum. The
          // label shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          boolean playing = audioService.isPlaying();
          if (playing)
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  // UI elements:
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The last text passed to setTrackTitle. It is kept even when the view is missing and saved
   * across recreation.
   */
  private String statusText;
  /**
   * Item waiting for its track info. It is set before showing the progress dialog and cleared when
   * the fetch ends or is cancelled.
   */
  AudioItem pendingTrackItem;

  /**
   * Brings the controls in line with the service. While it plays this playlist, the bar is enabled
   * and shows duration, position and title, and the seek listener is attached. Otherwise
   * everything resets to the idle "no track" state.
   */
  private void updatePlaybackUi()
  {
    // Looked up on every call, because onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // Seeking is possible only when the service is playing this screen's playlist.
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        boolean playing = true;
        seekBar.setEnabled(playing);
        if (audioService.hasTrack())
        {
          int maxTime = audioService.getDuration();
          seekBar.setMax(maxTime);
          // The title is taken from the service only when the view was never looked up, no status
          // is set, or the status is "no track". A status set by an error broadcast therefore
          // stays.
          if (trackTitleView == null
            || statusText == null
            || statusText.equals(getString(R.string.no_track)))
          {
            String newText = audioService.getNowPlayingText();
            setTrackTitle(newText);
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // The same variable now holds the duration; -1 displays as 0:00.
          position = audioService.getDuration();
          if (position != -1)
          {
            setTotalTime(TimeFormatter.format(position));
          }
          else
          {
            setTotalTime("0:00");
          }
          // Starts the once-a-second progress updater only while the player is actually playing.
          playing = audioService.isPlaying();
          if (playing)
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is attached on each call. It acts only on user drags, so setProgress from
        // the updater does not loop back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                // The label follows the drag in any case, but the seek goes to the service only if
                // it is still playing this playlist.
                if (isPlayingCurrentPlaylist())
                {
                  audioService.seekTo(value);
                }
                setCurrentTime(TimeFormatter.format(value));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      }
      else
      {
        // Idle state: disabled bar at 0, both times 0:00, "no track" title, no blinking, and all
        // rows redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file. A file older than maxAge makes the manager
   * reply PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD,
      null,
      this,
      Audio337443_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, maxAge);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_SAVE,
      null,
      this,
      Audio337443_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
    // The manager's current playlist is set before the service starts, so it saves this screen's
    // playlist.
    Audio337443_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * Shows exactly one of play and pause, and shows pause only if the caller reports playing and
   * the service is on this playlist.
   */
  private void updatePlayButtons(boolean playing)
  {
    playing = (playing && isPlayingCurrentPlaylist());
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Routes control clicks. Play, pause and stop go to the service as intents. Prev and next go to
   * the service when it plays this playlist, and otherwise only move the local selection. The
   * shuffle and repeat indicators cycle modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The service always receives currentPlaylist first, so pressing play after browsing
          // starts this screen's list at its current index, or at 0 with no playlist.
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
          intent.putExtra(EXTRA_AUDIO_SERVICE_TRACK_INDEX,
            (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
          intent.putExtra(EXTRA_AUDIO_SERVICE_PLAYER_TYPE, 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio337443_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio337443");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is on another playlist, the local cursor moves and the list is redrawn,
        // but no audio starts.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(),
            null,
            this,
            audioService.getClass()));
        }
        else
        {
          if (currentPlaylist != null)
          {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(),
            null,
            this,
            audioService.getClass()));
        }
        else
        {
          if (currentPlaylist != null)
          {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF:
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          applyRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Both setters look their view up once and then reuse the cached field, and do nothing if the
   * view is missing.
   */
  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * statusText is updated before the view lookup, so the text is kept for saving and later checks
   * even when no title view exists.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * The blinker is only stopped once the time view exists. The view is then forced visible so that
   * a pause ending on the hidden phase does not leave the time blank.
   */
  private void stopBlinking()
  {
    if (blinker != null)
    {
      if (currentTimeView != null)
      {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Starting while the time view is still unknown is harmless, because each tick checks for it.
   */
  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Zeroes the bar and time label when playback stops, looking the bar up again if onStop cleared
   * it.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * SHUFFLE only changes the tint to the accent colour and keeps the drawable. SEQUENTIAL and any
   * other mode reset the drawable and use the dimmer inactive colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
    {
      switch (shuffleMode)
      {
      case SHUFFLE:
        indicatorShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case SEQUENTIAL:
      default:
        indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicatorShuffle.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
   * and differ only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
    {
      switch (repeatMode)
      {
      case ALL_TRACKS:
        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        indicatorRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicatorRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case OFF:
      default:
        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicatorRepeat.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Texts shown in the track-info dialog. setTrackInfo fills them, onPrepareDialog displays them,
   * and they are saved and restored across recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  /**
   * Saved scroll offset of the dialog text. onTrackInfoLoaded resets it to 0 for a newly fetched
   * item.
   */
  int trackInfoScrollY;
  String trackDescription;

  /**
   * True while the info dialog is up; OK or cancel clears it. When restored true, onCreate loads
   * the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * A live-stream uri equal to this value skips the metadata fetch and is logged as invalid.
   */
  volatile String lastBadHtml;

  /**
   * The dialog's inflated content. onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;
  /**
   * The running fetch task, if any. It is cleared when results arrive, on cancel, and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Called with a fetch result. It clears the fetch state, then on the UI thread swaps the
   * progress dialog for the info dialog filled from item and metadata.
   */
  void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      // Posting through the main-thread handler moves dialog work onto the UI thread whatever
      // thread delivers the result.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog drops the progress dialog entirely, so its onPrepareDialog cannot start
          // another fetch on recreation.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label depends on whether the uri matches lastBadHtml; the dialog is
          // shown in both cases.
          if (isNotLastBadHtml(item.uri))
          {
            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * A null url returns false, so it is handled like a known bad url.
   */
  private boolean isNotLastBadHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Fills the dialog texts from the item and optional stream metadata. Artist, album and year are
   * always cleared, so their sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    // The second check compares references against the empty metadata instance, the value
    // onPrepareDialog passes for a skipped fetch.
    if (metadata != null && metadata != StreamMetadata.empty())
    {
      String property = System.getProperty("line.separator");
      // A song title from the stream goes under the item title after a blank line. For example
      // "Track 1" and "Live" give "Track 1", two line separators, then "Live".
      if (metadata.getSongTitle().length() > 0)
      {
        trackTitle = item.title + property + property + metadata.getSongTitle();
      }
      else
      {
        trackTitle = item.title;
      }
      // Five lines: online or offline (any nonzero status is online), current and unique
      // listeners, peak listeners, maximum listeners and bitrate.
      trackShoutcast = new StringBuilder()
        .append(getString(metadata.status != 0
          ? R.string.metadata_status_online
          : R.string.metadata_status_offline)).append(property)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.peakListeners))).append(property)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.maxListeners))).append(property)
        .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackTitle = item.title;
      trackShoutcast = "";
    }
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Builds the two managed dialogs. The info dialog keeps its view in trackInfoView and clears
   * showingTrackInfo when closed. The progress dialog cancels the fetch when dismissed.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // A null parent is passed because AlertDialog supplies the container.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        })
        .create();
      break;

    // An indeterminate spinner; the fetch itself starts in onPrepareDialog, not here.
    case DIALOG_GETTING_TRACK_INFO:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling while no task runs leaves the state as it is. With a task running, the
          // task, its item and the managed dialog are all dropped.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  // Shows or hides one heading/line/text group of the track info dialog
  private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value)
  {
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    // Heading, divider and text share one visibility: shown only for a non-empty value.
    boolean hasValue = value != null && value.length() > 0;
    int visibility = hasValue ? View.VISIBLE : View.GONE;
    if (heading != null)
    {
      heading.setVisibility(visibility);
    }
    if (line != null)
    {
      line.setVisibility(visibility);
    }
    if (text != null)
    {
      if (hasValue)
      {
        text.setText(value);
      }
      text.setVisibility(visibility);
      // Returns true only when the text view exists and the value is non-empty, so callers can
      // tell whether the section is visible.
      return hasValue;
    }
    return false;
  }

  /**
   * Fills the info dialog from the stored texts. For the progress dialog it starts the fetch that
   * suits the pending item: live-stream metadata, asset info or a remote fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      // Content is filled only while showingTrackInfo is set, so a dialog restored after being
      // closed keeps its old content.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (trackTitle != null && trackTitle.length() > 0)
          {
            titleText.setText(trackTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        // Scroll restore is tied to the description being shown. It is posted so it runs after
        // layout, when the scroll view knows its content height.
        if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
          trackDescription))
        {
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // The item set by the menu or restored in onCreate; its absence leads to the error runnable
      // below.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams are fetched with MetadataFetchTask, unless the uri matches lastBadHtml.
        // Then the empty metadata is reported at once.
        if (item.type.isLiveStream())
        {
          if (isNotLastBadHtml(item.uri))
          {
            this.pendingTrackItem = item;
            // The callback holds this activity and the item, and reports back through
            // onTrackInfoLoaded.
            MetadataFetchTask.Listener shoutcastListener = new Audio337443MetadataTaskCallback(this, item);
            MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          onTrackInfoLoaded(item, StreamMetadata.empty());
          return;
        }
        this.pendingTrackItem = item;
        MetadataListener listener = new Audio337443MetadataListener(this, item);
        // Assets are opened as file descriptors and read by AssetInfoTask; any other item is
        // fetched by its uri.
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(listener);
          trackInfoTask = task;
          try
          {
            String location = item.uri;
            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
            // The playlist folder is prefixed unless it is null or empty. For example folder
            // "music" and uri "t1.mp3" give "music/t1.mp3"; with no folder the path is "t1.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
            // openFd throws IOException when the asset cannot be opened as a descriptor, which
            // leads to the catch below.
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            // A missing asset drops the fetch and replaces the progress dialog with the item's own
            // track info.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Audio337443AssetErrorRunnable(this, item));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets are fetched remotely by uri.
        RemoteFetchTask task = new RemoteFetchTask(listener);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no pending item, the progress dialog is closed with a toast on the next loop pass
      // and the case is logged.
      if (handler != null)
      {
        handler.post(new Audio337443InfoErrorRunnable(this));
      }
      // The missing-item case is logged each time the progress dialog is prepared without an item.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise the file at
   * the path the service gives must exist.
   */
  private boolean isCachedFileAvailable(String filename)
  {
    return audioCacheService != null && filename != null && filename.length() > 0
      && new File(audioCacheService.getFilePath(filename)).exists();
  }

  /**
   * Runs in the background to bring the cache records of each playlist item in line with the files
   * on disk, the cache settings and the player's state. It returns whether anything changed so the
   * list can be redrawn. owner must be set before execute, since doInBackground uses it directly.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
  {
    Audio337443 owner;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] args)
    {
      // Becomes true whenever a flag or status is written, and is returned boxed as a Boolean.
      boolean needUpdate = false;
      if (owner.currentPlaylist != null && owner.audioCacheService != null)
      {
        // Cache settings are read once per run, so a change during the run applies on the next
        // run.
        boolean cacheTracks = CacheSettings.isCacheEnabled();
        boolean downloadWhenAdded = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          // When another playlist is playing, AudioItem.empty() is compared instead of the
          // service's item.
          boolean isPlayingThisPlaylist = owner.currentPlaylist.matches(owner.audioService.getPlaylist());
          AudioItem currentTrack = (isPlayingThisPlaylist ? owner.audioService.getCurrentItem()
            : AudioItem.empty());
          int count = owner.currentPlaylist.size();
          // isCancelled is checked on each item, so onStop's cancel ends the loop early.
          for (int index = 0; index < count && !isCancelled(); ++index)
          {
            AudioItem item = owner.currentPlaylist.getItem(index);
            if (item != null)
            {
              String itemUri = item.uri;
              boolean currentItem = item.isSameAs(currentTrack);
              // Items the cache service is not ready for are skipped for cache checks, but can
              // still receive a playback status below.
              if (owner.audioCacheService.isReady(itemUri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                // A cached flag is cleared when caching is off or the file is gone. For example,
                // deleting the file by hand resets the flag on the next run.
                if (cacheItem.cached)
                {
                  if (!(cacheTracks && owner.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    owner.audioCacheService.setFlag(itemUri, false);
                    needUpdate = true;
                  }
                }
                else
                {
                  // A downloaded but unflagged item is flagged if caching is on and the file
                  // exists; otherwise it is reset to NONE. Either way the list needs a redraw.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (cacheTracks && owner.isCachedFileAvailable(cacheItem.fileName))
                    {
                      owner.audioCacheService.setFlag(itemUri, true);
                    }
                    else
                    {
                      owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    needUpdate = true;
                  }
                }
                // Queued items start downloading when auto-download is on and the item is
                // downloadable and not a live stream.
                CacheItem.CacheState cacheState = cacheItem.state;
                if (downloadWhenAdded && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable())
                  {
                    if (!item.type.isLiveStream())
                    {
                      owner.audioCacheService.download(item.uri);
                    }
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING)
                {
                  // A row still marked playing or streaming is set to STOPPED unless it is the
                  // current track of this playlist, which clears stale indicators after a track
                  // change.
                  if (!isPlayingThisPlaylist || !currentItem)
                  {
                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                    needUpdate = true;
                  }
                }
              }
              // The current track's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused. A stopped player writes nothing here.
              if (isPlayingThisPlaylist && currentItem)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                  }
                  needUpdate = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }  // for eachItem
        } // if audioService
        else
        {
          // not using audioService
          int count = owner.currentPlaylist.size();
          // Without a playback service, only the flag and file checks run and no playback status
          // is written.
          for (int index = 0; index < count && !isCancelled(); ++index)
          {
            AudioItem item = owner.currentPlaylist.getItem(index);
            if (item != null)
            {
              String itemUri = item.uri;
              if (owner.audioCacheService.isReady(itemUri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                if (cacheItem.cached)
                {
                  if (!(cacheTracks && owner.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    owner.audioCacheService.setFlag(itemUri, false);
                    needUpdate = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (cacheTracks && owner.isCachedFileAvailable(cacheItem.fileName))
                    {
                      owner.audioCacheService.setFlag(itemUri, true);
                    }
                    else
                    {
                      owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    needUpdate = true;
                  }
                }
              }
            }
          }  // for loop
        }  // if else
      }  // if
      // Autoboxed to Boolean, which onPostExecute unboxes after the cast.
      return needUpdate;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean needUpdate = (Boolean) result;
      // The list is redrawn only if the run was not cancelled, something changed, and the owner
      // still has a recycler view.
      if (!isCancelled() && needUpdate && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}  // class Audio337443
