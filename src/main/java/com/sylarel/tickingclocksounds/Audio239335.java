package com.sylarel.tickingclocksounds;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the track list adapter's selection
 * and context-menu listener, so every user action on the list and buttons lands in methods of this
 * class.
 */
public class Audio239335 extends AndromoActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackSelectionListener,
        TrackListAdapter.TrackMenuListener {

    private static boolean enabled = true;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches, and it picks the screen title used as fallback share text.
     */
    int activityIndex = -1;

    /// Pending permission request, resumed once the user has answered
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * The list shown in the recycler view. It may be swapped for the service's own instance when
     * both describe the same playlist, and it stays null until it is built from resources or
     * loaded by the manager.
     */
    private Playlist playlist;
    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Starting color until applyThemeColors replaces it; it colors the active shuffle and repeat
     * indicators and the main controls.
     */
    private int accentColor = -536870913;
    /**
     * Color for inactive indicators. applyThemeColors derives it from the accent color and the
     * toolbar theme.
     */
    private int tintColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports so. It decides whether the list goes through the
     * playlist manager, whether onRestart reloads it and whether onStop saves it, and it is kept
     * in the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean              retaining;
    /**
     * Records a request to show refresh progress that arrived before the options menu created
     * refreshItem; onCreateOptionsMenu replays it once the item exists.
     */
    private boolean              startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is set only for expandable playlists
     * and survives recreation through the saved state.
     */
    private boolean              needRefreshAction;
    /**
     * Refresh menu entry. It is null before the menu is created or when the entry was removed, and
     * showRefreshAction and hideRefreshAction then only adjust startProgressWhenReady.
     */
    private MenuItem             refreshItem;
    /**
     * When true, the next service connection or track list refresh starts track 0 and clears the
     * flag. Every path through onCreate sets it false.
     */
    private boolean refreshPending;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only between onServiceConnected and the unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService, so it turns true as soon as binding is accepted, before
     * cacheService is set in the connection callback.
     */
    private boolean cacheBound;
    /**
     * Blocks a second bindService call while the first bind is still waiting for its connection.
     */
    private boolean bindRequested = false;
    private CacheBinding cacheLoader;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each of these switches gates one entry in the track context menu and its handler in
     * onContextItemSelected; showShareOption keeps or removes the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * True while the track info dialog (id 2) is showing. The dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information the progress dialog (id 3) is fetching. It is parcelled into the
     * saved state and cleared when results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Texts that onPrepareDialog shows in the info dialog. showTrackInfo and the helper classes
     * below fill them, and they are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the view on save
     * and reapplied when the dialog is prepared, so a rotation keeps the reading position.
     */
    int scrollY;
    /**
     * Last value reported by StatusPageListener on errors -1 and -3; isNewBadHtml compares against
     * it. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation. It is compared with the no_track string to decide
     * whether to clear the title.
     */
    private String statusText;
    /**
     * Flipped on each blink run, so successive runs alternate the current-time label between
     * visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Blink task for the current-time label, started while the player is paused. It does nothing
     * until the label has been looked up.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        public void run() {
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
    private View trackInfoView;

    /**
     * Cancels any queued blink and forces the label back to visible so it cannot stay hidden.
     * While currentTimeView is still null it changes nothing, not even the running flag.
     */
    private void titleBlinkerStop() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.task);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first blink after the helper's delay, but only when not already running, so
     * repeated pause broadcasts do not queue duplicate tasks.
     */
    private void titleBlinkerResume() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.delay);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service is playing
     * the same playlist. Most UI updates and the prev and next buttons use it so that player
     * events for a different playlist leave this screen alone.
     */
    private boolean                isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and the player's state. It returns a Boolean saying whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads and writes the activity's fields directly.
         */
        Audio239335 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean stateChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Storage counts as available when mounted read-write or read-only, since only
                // file existence is checked here.
                String      externalStorageState = Environment.getExternalStorageState();
                final  boolean externalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(externalStorageState)
                         ||
                         Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                // Queued downloads are resumed below only while this is true.
                final boolean connectedToNetwork = NetworkUtils.isConnected();

                // With a bound player the pass also resets stale PLAYING and STREAMING marks and
                // records the live status of the current item; without one it only checks files.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the item used here does not matter,
                    // because every check that uses isCurrentItem also requires isCurrentPlaylist.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int totalItems = activity.playlist.getCount();
                    for (int i = 0; i < totalItems; i++) {

                        // Checked on each item so the cancel issued in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            //noinspection UnnecessaryContinue
                            continue;
                        } else {
                            // The item's URI is the key for all cache service calls.
                            String itemId = item.uri;
                            boolean isCurrentItem = false;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Both URIs are normalized and compared without case, so trivially
                                // different spellings of one address still match.
                                isCurrentItem = (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
                            }
                            if (activity.cacheService.hasItem(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                // A record marked completed is kept only if its file still exists.
                                // If storage is unavailable or the file is gone, it is marked not
                                // completed, so an unmounted card marks every completed item this
                                // way.
                                if (cacheItem.completed) {
                                    boolean cacheExists = (externalStorageAvailable &&
                                                           activity.cacheService != null &&
                                                           itemId != null &&
                                                           itemId.length() > 0 &&
                                                           (new File(activity.cacheService.getItemPath(itemId))).exists());
                                    if (!cacheExists) {
                                        activity.cacheService.setItemCompleted(itemId, false);
                                        stateChanged  = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items resume downloading only while online, and only when
                                // downloadable and not a live stream.
                                if (connectedToNetwork && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (
                                    cacheStatus == CacheItem.CacheState.PLAYING
                                        ||
                                    cacheStatus == CacheItem.CacheState.STREAMING
                                ) {

                                    // A PLAYING or STREAMING mark on anything other than the item
                                    // now playing from this list is stale and becomes STOPPED.
                                    if ( ! isCurrentPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // The current item takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the mark as is. This runs even when the cache holds no record for
                            // the item.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                        stateChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                        stateChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is bound, so only the missing-file check runs.
                    int totalItems = activity.playlist.getCount();
                    for (int i = 0; i < totalItems; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            //noinspection UnnecessaryContinue
                            continue;
                        } else {
                            String itemId = item.uri;
                            if (activity.cacheService.hasItem(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                if (cacheItem.completed) {
                                    boolean cacheExists = (externalStorageAvailable &&
                                                           activity.cacheService != null &&
                                                           itemId != null &&
                                                           itemId.length() > 0 &&
                                                           (new File(activity.cacheService.getItemPath(itemId))).exists());
                                    if ( ! cacheExists) {
                                        activity.cacheService.setItemCompleted(itemId, false);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // Boxed flag for onPostExecute.
            return (new Boolean(stateChanged));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean produced by doInBackground.
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, a record changed, and the
            // recycler view exists.
            if (
                ! isCancelled()
                    &&
                changed
                    &&
                activity.recyclerView != null
            ) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track list adapter; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int i) {

        // Plays the tapped row.
        if (i >= 0) {
            playTrack(i);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Builds the context menu for the track at {@code index}.
     *
     * @param menu The context menu that is being built
     * @param index The track index of the item for which the menu is being built
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Context-menu group ids name the action (1 ringtone, 2 notification sound, 3 alarm, 4
        // share, 6 track info) and the item id carries the track index, which
        // onContextItemSelected decodes. An invalid index produces an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isPhoneIdle is false on devices reporting no phone radio, so the ringtone entry is
            // hidden there.
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Called when an item in the context menu is selected.
     * The item selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index put there by onCreateTrackContextMenu, and the group id
        // picks the action.
        int index = item.getItemId();

        // An id of -1 carries no track, so the event goes to the base class.
        if (index != -1) {
            switch(item.getGroupId()) {
            // Groups 1 to 3 share one chain. When system settings cannot be written, the user is
            // first sent to grant that, and onActivityResult then continues to the storage step.
            // Otherwise the storage step runs at once and calls setRingtone once permission is
            // held.
            case 1:
                if(ringtoneEnabled ) {
                    // Ringtone permission:
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        requestStoragePermission(1, index);
                    }
                }
                break;
            case 2:
                if(notificationEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        requestStoragePermission(2, index);
                    }
                }
                break;
            case 3:
                if(alarmEnabled) {
                    if ( ! canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        requestStoragePermission(3, index);
                    }
                }
                break;
            // Builds a plain-text share from the item's description, using the screen title when
            // that comes out empty; a missing playlist or item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = trackDescription(audioItem);
                            if (shareText.length() == 0) {
                                shareText = (getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            // Deletes the cached copy, calling the bound cache service directly or, when it is not
            // bound, starting it with a DELETE intent that carries the URI.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent sndIntent = new Intent("com.sylarel.tickingclocksounds.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", audioItem.uri);
                            startService(sndIntent);
                        }
                    }
                }
                break;
            // Downloads and then plays the item, through the bound service with its third argument
            // true, or through a DOWNLOAD intent with AUTOPLAY true. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent sndIntent = new Intent("com.sylarel.tickingclocksounds.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", audioItem.uri);
                            sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", true);
                            startService(sndIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Cancels a download only when the cache service is bound and reports the item as
            // DOWNLOADING, by sending a cancel intent to FileDownloader through the cache
            // service's context.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = cacheService.cache.getItemStatus(uri);
                            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.sylarel.tickingclocksounds.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", uri);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Same as the download-and-play case, but with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            Intent sndIntent = new Intent("com.sylarel.tickingclocksounds.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", audioItem.uri);
                            sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", false);
                            startService(sndIntent);
                        }
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing. The start position is zeroed and auto-resume is turned off before the pause
            // intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Stops under the same rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Records the track and opens the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Rewinding the track now playing seeks the player to 0 and clears the saved progress.
            // For any other track only the cache service's saved progress is cleared, which needs
            // the cache service bound. The list is redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Unknown groups go to the base class, which decides the return value.
            default:
                return(super.onContextItemSelected(item));
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener);
        builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
        AlertDialog dialog = builder
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * The pending code and index are stored first because the rationale dialog and the system
     * permission prompt answer later. When permission is already granted, the sound is set at once
     * and the pending values cleared. Otherwise the answer arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void requestStoragePermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code because this listener runs after the
                                    // method has returned.
                                    ActivityCompat.requestPermissions(Audio239335.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending values so a later result cannot
                                    // act on a stale track index.
                                    pendingRequestCode = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Maps request codes to sound types: 1 ringtone, 2 notification, 3 alarm; any other
            // code only clears the pending values.
            switch(requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * After the user agrees, opens the system screen for changing system settings on this app's
     * own entry, with request code 50. onActivityResult checks again on return because the user
     * may come back without granting.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sylarel.tickingclocksounds"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Returns true when no telephony manager is available or the phone type is anything but NONE,
     * so it is false only on devices that report no phone radio.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M the check is skipped and true is returned; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Hands the chosen track to SetRingtoneService together with the playlist folder and the sound
     * type. Each failed precondition shows a toast and returns. Storage must be mounted read-write
     * (read-only is rejected), the index valid, the item not a live stream, and for ringtones the
     * device must have a phone.
     */
    private void setRingtone(int index, int type) {

        String state = Environment.getExternalStorageState();
        if ( ! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type) ), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index, including a pending index of -1, yields null and falls
            // through to the error toast.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if ( ! isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.sylarel.tickingclocksounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.sylarel.tickingclocksounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.sylarel.tickingclocksounds.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. The stored request goes on to the
     * storage step only when permission was granted and both pending values are still set;
     * otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Connection for the playback service. On connect it takes the service instance, refreshes the
     * progress UI, resumes blinking when paused, and reconciles playlists. A non-empty service
     * playlist that matches ours replaces our instance, so both sides share one object with the
     * service's current index; an empty or missing one receives ours.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar and buttons reflect the service before the playlists are
            // reconciled.
            updateProgress();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                titleBlinkerResume();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and state the
                        // service has been advancing.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A refresh queued before the service connected starts track 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators follow the saved preferences, not the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it starts a CacheSyncTask and makes sure the
     * service works with this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio239335.this;
            cacheSyncTask.execute();
            String cacheFileName = "Audio239335_cache.dat";
            // With no file loaded yet, this screen's file is loaded at once. With another file
            // loaded, this screen's name is queued and the current file saved first. With the same
            // file already loaded, the queue is cleared.
            if (cacheFileName.length() > 0) {
                if (cacheService.currentFileName == null || cacheService.currentFileName.length() == 0) {
                    cacheService.loadCache(cacheFileName);
                } else if ( ! cacheFileName.equals(cacheService.currentFileName)) {
                    cacheService.queuedFileName = cacheFileName;
                    cacheService.saveCache(cacheService.currentFileName);
                } else {
                    cacheService.queuedFileName = "";
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Connection lost: the cache service counts as unbound again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its
     * maximum-age extra (0 when a track-info dialog is being restored, one day otherwise). The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent sndIntent = new Intent("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.LOAD",
                null, this, Audio239335_PlaylistManager.class);
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", "Audio239335_playlist.json");
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(sndIntent);
    }

    /**
     * Rebuilds the playlist in the manager from the track resource arrays. A playlist shell with
     * name, source, modes and owner is set as the manager's current playlist, and the array
     * resource ids go in the intent. The manager saves after expanding and broadcasts
     * PLAYLIST_EXPANDED, which ends the refresh progress shown here.
     */
    private void expandPlaylist() {

        Intent sndIntent = new Intent(
            "com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio239335_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio239335/playlist_721464_667721_239335";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell is stored before the service is started so the manager finds it when it
        // handles the intent.
        Audio239335_PlaylistManager.setCurrentPlaylist(builder.build());
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239335_track_files);
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239335_track_titles);
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239335_track_descriptions);
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239335_track_types);
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", "Audio239335_playlist.json");
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(sndIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, and later only swaps its playlist, so scroll state and
     * view holders survive reloads. It then scrolls to the row saved by savePlaybackPosition and,
     * when a refresh is pending, starts track 0. That happens if the player is stopped, or paused
     * on a different playlist.
     */
    private void refreshTrackList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter;
                adapter = new TrackListAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Receives the playback service's broadcasts. Every action is ignored unless isPlaybackActive,
     * so events about another playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( ! isPlaybackActive()) {
                return;
            }

            if ("com.sylarel.tickingclocksounds.broadcast.STATE_CHANGED".equals(action)) {
                String extra;
                AudioService.PlayerState state;

                extra = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.STATE");
                intent.getIntExtra("com.sylarel.tickingclocksounds.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is missing or names no PlayerState.
                state = AudioService.PlayerState.valueOf(extra);
                switch (state) {
                // Preparing: shows the now-playing text and the pause button, stops blinking and
                // resets the progress to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    titleBlinkerStop();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // onStop clears progressBar, so it is looked up again here.
                    if (progressBar == null) {
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    titleBlinkerStop();
                    // The title is cleared unless it already shows the no_track text.
                    if (statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing: updateProgress resizes the seek bar and restarts the one-second
                    // updater.
                    updateProgress();
                    updatePlayPauseButtons(true);
                    titleBlinkerStop();
                    break;

                case Paused:
                    // Paused: shows the play button and starts the blinking time label.
                    updatePlayPauseButtons(false);
                    titleBlinkerResume();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sylarel.tickingclocksounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped after onStop has dropped the seek bar.
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.sylarel.tickingclocksounds.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.sylarel.tickingclocksounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the player is stopped, a
                // non-empty text is blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.sylarel.tickingclocksounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sylarel.tickingclocksounds.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it as is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    } // AudioServiceReceiver

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylarel.tickingclocksounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sylarel.tickingclocksounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. It installs loaded or expanded playlists, starts an
     * expansion when nothing could be loaded, and ends the refresh progress on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service with the old
                // list. It is true when the service has no playlist or the same one.
                boolean samePlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null
                                            ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio239335_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved user modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist aligns the service's current track with the new list before
                    // the adapter sees it.
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgress();
                    if (audioService != null &&
                            isPlaybackActive()) {
                        AudioService.PlayerState status = audioService.getState();
                        if (status == AudioService.PlayerState.Paused) {
                            titleBlinkerResume();
                        }
                    }
                }
            } else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, but without saving, since the manager already saves
                // after expanding.
                boolean samePlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null
                                            ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                loadedPlaylist = Audio239335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends whether or not an expanded list came back.
                hideRefreshAction();
            } else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; the title is not changed.
                String statusText = intent.getStringExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch(playlistStatus) {
                    // Only expansion errors end the refresh progress; other errors leave it as it
                    // is.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    } // PlaylistReceiver

    /**
     * Applies the mode to our list and to the service's list, persists it as PLAYLIST_MODE, and
     * toasts a non-empty message. When turning shuffle on, the service's list reuses our order if
     * the sizes fit so both lists play in the same order. For example, a local order of 5 entries
     * is copied to a 5-item service list, but a 6-item list shuffles itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // Reuse the local shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null &&
                    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                     playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    needShuffle = false;
                    // A copy, so later reshuffles of one list do not change the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.sylarel.tickingclocksounds.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so loadShuffleMode called right after already sees
                // the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
            // SHUFFLE keeps the current drawable and only applies the accent color; other modes
            // restore the icon with the inactive tint.
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and to our list, redraws the indicator, persists it as
     * REPEAT_MODE and toasts any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.sylarel.tickingclocksounds.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon,
            // told apart by inactive versus accent tint.
            switch(repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws if the stored name
     * matches no mode. The playlist and service fallbacks are reached only when no preferences
     * object was returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.sylarel.tickingclocksounds.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = (playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return (shuffleMode);
    }

    /**
     * Same pattern for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.sylarel.tickingclocksounds.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null ? playlist.repeatMode :
                (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return (repeatMode);
    }

    /**
     * Reuses one Toast, changing its text, instead of making a new one for each toggle; empty or
     * null text shows nothing.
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

    private Toast toast = null;

    /**
     * Builds the share line: the title, any of artist, album and year in parentheses with commas,
     * then the URL when the item has one, all wrapped in the listening_to string. For example,
     * title "Tick", artist "A", year "1999" and no URL gives "Tick (A, 1999)". Without a title
     * only the URI is used, or "" when that is empty too.
     */
    private String trackDescription(AudioItem audioItem) {

        final String description;
        String itemDesc = "";

        if (audioItem != null) {

            itemDesc = audioItem.title;
            // No title: falls back to the URI alone, with no tags and no URL suffix.
            if (itemDesc == null || itemDesc.length() == 0) {
                itemDesc = (audioItem.uri != null && audioItem.uri.length() > 0) ? audioItem.uri : "";
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemDesc += " (";
                    if (hasArtist) {
                        itemDesc += artist;
                        if (hasAlbum) {
                            itemDesc += ", " + album;
                        }
                        if (hasYear) {
                            itemDesc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDesc += album;
                        if (hasYear) {
                            itemDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDesc += year;
                    }
                    itemDesc += ")";
                }
                if (audioItem.hasUrl()) {
                    // A space separates the URL only when text already precedes it.
                    itemDesc += (itemDesc.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, itemDesc);
        return description;
    }

    /**
     * With -1 the accent is the foreground color of the toolbar theme, or stays unchanged when no
     * such theme is set; any other value is taken as the accent. The tint is the theme's inactive
     * variant of the accent, or the accent itself without a toolbar theme. Controls get the
     * accent, and the shuffle and repeat indicators the tint.
     */
    private void applyThemeColors(int pendingThemeColor) {
        if (pendingThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = pendingThemeColor;
        }

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView previousImage = (ImageView)findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {

        // Dispatches on the view id; a null view is ignored.
        if (v != null) {

            int id = v.getId();

            // Play hands our playlist to the service and plays its current index, or 0 without a
            // playlist; with no bound service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent sndIntent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.PLAYER_TYPE", 0);
                    startService(sndIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With playback active the service moves to the previous track. Otherwise only our
                // list's current index moves and the list redraws, and with no list an error toast
                // shows.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                // Mirrors previous: the service advances when active, otherwise our list steps
                // forward with reason MANUAL.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getActionNext(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggles from the persisted mode rather than the playlist field, so it works
                // before a playlist exists.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch(repeatMode) {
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

    /** Inflates the options menu and sets up the share and refresh actions.
     *
     * @param menu The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share is always shown as an action with text, or removed when showShareOption is off.
        // Refresh is kept only for expandable playlists, and a progress request made before the
        // menu existed is replayed once refreshItem is found.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text, unless it is the no_track string, plus
                // the current item's URL. Without a prepared service it describes our list's
                // current item, and when the text is still empty it uses the screen title.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        shareText = (getString(R.string.listening_to,
                            trackTitle));
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        shareText += (shareText.length() > 0 ? " " : "") + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = trackDescription(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = (getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The visible row is saved before the list is rebuilt, so refreshTrackList can
                // scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat modes are set only when a playlist exists; otherwise the item goes to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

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

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu item matching each persisted mode is checked, so the menu always agrees with
        // the indicators.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // Unknown modes fall back to the off entry.
                int modeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch(repeatMode) {
                case OFF: modeItemId = R.id.repeat_mode_off; break;
                case ONE_TRACK: modeItemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: modeItemId = R.id.repeat_mode_all; break;
                default: modeItemId = R.id.repeat_mode_off; break;
                }
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // Codes 1 to 3 come from requestStoragePermission. A granted first result sets the sound
        // for the stored index. The pending values are cleared afterwards for every code, granted
        // or not.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex, plus the playlist's
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is carried across a configuration change; onPause clears it.
        retaining = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the info-dialog texts, the pending track and the menu flags so onCreate can
        // rebuild them.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key must match the one onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    scrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        savedInstanceState.putString(     "TrackInfoTitle", trackTitle);
        savedInstanceState.putString(     "TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString(    "TrackInfoArtist", trackArtist);
        savedInstanceState.putString(      "TrackInfoYear", trackYear);
        savedInstanceState.putString( "TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the seek bar and time label once, then reposts itself after 1000 ms while the
     * service is playing. The loop ends as soon as playback stops or the service or bar is gone. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position each time the screen loses focus.
        savePlaybackPosition();
        retaining = false;
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in every case so a later menu creation does not show stale progress.
        startProgressWhenReady = false;
    }

    /** Called when Activity is being restarted from stopped state */
    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the next step follows the manager's status: after an expansion
        // the list is expanded again, after a save it is loaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio239335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /** Called when Activity is being restored */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. bindRequested covers the gap before onServiceConnected sets
        // serviceBound.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.sylarel.tickingclocksounds.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.sylarel.tickingclocksounds.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection, BIND_AUTO_CREATE);
        }

        // The bind result is stored straight away so a second start does not bind again.
        if (! cacheBound) {
            cacheBound = bindService(new Intent("com.sylarel.tickingclocksounds.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null; onStop unregisters them and nulls the fields,
        // so each start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.tickingclocksounds.broadcast.STATE_CHANGED");
            filter.addAction("com.sylarel.tickingclocksounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylarel.tickingclocksounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylarel.tickingclocksounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylarel.tickingclocksounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.tickingclocksounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylarel.tickingclocksounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the service state immediately when the service was already bound.
        updateProgress();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saves the playlist only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            if ( ! Audio239335_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the sync task before unbinding, since it reads the services' fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // bindRequested is reset too, so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next use looks the views up again from the current layout.
        trackTitleView = null;
        progressBar = null;

        // Leaves no refresh progress pending across the stop.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {

        // A toolbar color of -1 leaves the controls background unchanged; the accent is applied in
        // either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playControlsLayout;
            playControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playControlsLayout != null) {
                playControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return(parentChecker.isReachable(this, "material"));
    }
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio239335_activity_title);
        // Inflates the music controls into the stub. NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as its click listener; buttons missing from the
        // layout are skipped.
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
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Assumed present in the layout; the method fails if it is missing.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = this.getClass().getName();
            String thisPackage = getPackageName() + ".";
            activityIndex = -1;
            // Matches package name plus each entry against this class's full name; without a match
            // the index stays -1.
            for (int i = 0, cnt = activityClassNames.length; i < cnt; i++) {
                if (thisClass.equals(thisPackage + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean trackInfoPending = false;

        // Restores the info-dialog state and menu flags written by onSaveInstanceState;
        // trackInfoPending notes that the dialog or its fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (showingTrackInfo || pendingTrack != null);
            trackTitle = savedInstanceState.getString(     "TrackInfoTitle");
            trackAlbum = savedInstanceState.getString(     "TrackInfoAlbum");
            trackArtist = savedInstanceState.getString(    "TrackInfoArtist");
            trackYear = savedInstanceState.getString(      "TrackInfoYear");
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The manager is already loading or expanding, so no new request is sent and its broadcast
        // delivers the list.
        if (Audio239335_PlaylistManager.isLoadingOrExpanding(this)) {

            refreshPending = false;
            // On a fresh start the flags are computed; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.isExpandable(this));
                needRefreshAction = playlistExpandable;
            }

            if (Audio239335_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {

            refreshPending = false;
            playlistExpandable = (Playlist.isExpandable(this));
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending info dialog asks for a maximum age of 0.
                long maxAge = (trackInfoPending ?
                    0L : DateUtils.DAY_IN_MILLIS);
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable lists are built at once from the four parallel resource arrays,
                // so the track list appears without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio239335/playlist_721464_667721_239335";
                builder.itemSource = Playlist.PlaylistBuilder.ItemSource.RESOURCES;
                Resources res = getResources();
                String[] fileNames = res.getStringArray(R.array.Audio239335_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio239335_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio239335_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio239335_track_types);
                builder.setTracks(fileNames, trackTitles, trackDescriptions, trackTypes);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the accent to come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Audio239335_activity_title));
    }

    /** Returns the short type of this activity for use in analytics */
    @Override protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the manager's current playlist before starting it with a SAVE request for the JSON
     * file, so the service finds the list when it handles the intent.
     */
    private void savePlaylist() {
        Intent sndIntent = new Intent(
            "com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.action.SAVE",
            null, this, Audio239335_PlaylistManager.class);
        sndIntent.putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", "Audio239335_playlist.json");
        Audio239335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(sndIntent);
    }

    /**
     * Records the text even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily, and again after onStop has cleared the cached fields.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return(("Audio").toLowerCase() + "_event");
    }

    /**
     * Names the sound type for toasts; any type other than the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final String name;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(name);
    }

    /**
     * Re-finds the seek bar, then enables it only while this screen's playlist is playing. In that
     * case it sets the maximum and current position from the service, fills in the time labels
     * and, while playing, schedules the one-second updater. It also installs a listener that seeks
     * the service when the user drags. The title is set only when no title view is cached, which
     * playTrack arranges by clearing it.
     */
    private void updateProgress() {

        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlaybackActive()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 shows 0 and 0:00.
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar,
                            int progress, boolean fromuser) {
                        // Only user drags act. Seeking also requires active playback, but the time
                        // label follows the thumb either way.
                        if (fromuser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play and pause buttons follow the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the given state is playing and this screen's playlist is the
        // active one; exactly one of the two buttons is visible.
        boolean showPauseButton = (isPlaying && isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

// Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is a progress dialog shown while track info loads; cancelling it stops the task. Id
        // 2 is the info dialog built around trackInfoView, which onPrepareDialog fills and
        // onSaveInstanceState reads.
        Dialog dialog;
        switch(id) {
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling acts only when a task exists; it also drops the pending track and
                    // removes the dialog so it is rebuilt fresh next time.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            };
            pd.setOnCancelListener(cancelListener);
            break;
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closing the dialog either way clears the flag, so a recreation does
                            // not show it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return(dialog);
    }

    /**
     * True when html is non-null and differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null) {
            if ( ! html.equals(lastBadHtml)) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Finishes a fetch. The task and pending track are cleared at once, and the rest is posted to
     * the main handler. There the progress dialog is removed, the dialog fields are filled and the
     * info dialog shown. With no info, title only. With info, the song title goes two line breaks
     * below the track title, and listener statistics fill the trackShoutcast field.
     */
    private void showTrackInfo(AudioItem pendingTrack, TrackInfo trackInfo) {
        trackInfoTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            final AudioItem finalTrack = pendingTrack;
            final TrackInfo finalInfo = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with the shared empty instance.
                    if (finalInfo == null || finalInfo == TrackInfo.empty()) {
                        trackTitle = finalTrack.title;
                        trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (finalInfo.getSongTitle().length() > 0) {
                            // For example, track "Radio" and song "Tick" give "Radio", a blank
                            // line, then "Tick".
                            trackTitle = finalTrack.title + newline + newline + finalInfo.getSongTitle();
                        } else {
                            trackTitle = finalTrack.title;
                        }
                        // A non-zero stream status selects the online string, and the listener
                        // counts and bitrate follow on separate lines.
                        trackShoutcast = (finalInfo.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newline + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, finalInfo.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = finalTrack.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(finalTrack.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For id 2 each section is filled. Artist, album, year, trackShoutcast and description
        // each hide their heading, divider and text when empty. For id 3 the fetch for
        // pendingTrack starts.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams are fetched with TrackInfoLoader unless the URI equals lastBadHtml, in
            // which case empty info is shown directly. Asset tracks are read by AssetTrackInfoTask
            // and any other URI by RemoteTrackInfoTask. Each task keeps a reference so it can be
            // cancelled.
            AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                String url = pendingTrack.uri;
                if (pendingTrack.type.isLiveStream()) {
                    if (isNewBadHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        final AudioItem finalTrack = pendingTrack;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void finished(TrackInfo trackInfo) {
                                showTrackInfo(finalTrack, trackInfo);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{url});
                    } else {
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(pendingTrack, trackInfo);
                    }
                } else {
                    this.pendingTrack = pendingTrack;
                    final AudioItem finalTrack = pendingTrack;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void finished(TrackInfo trackInfo) {
                            showTrackInfo(finalTrack, trackInfo);
                        }
                    };
                    if (pendingTrack.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String filePath = pendingTrack.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "sounds" and URI "tick.mp3" open "sounds/tick.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalTrack, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingTrack.uri});
                    }
                }
            } else {
                // No pending track, for example after the fetch was cancelled: a message dialog
                // with no-op handlers is posted instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConfirmDialog(
                                    getString(R.string.unable_to_get_track_information),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                        }
                                    }
                                    );
                        }
                    });
                }
            }
        }
    }

    /**
     * Gives the service a new playlist while keeping its current track. If the service's playlist
     * differs from the playlist field, which callers have already set to newPlaylist, and is not
     * the same list, the method returns and the service keeps it. Otherwise the current index is
     * carried over. The service's own index is kept when its item is the one playing; otherwise
     * the playing track is searched in the new list by equality, then by case-insensitive URI.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkInitialized();
                if ( ! currentPlaylist.equals(playlist)) {
                    if ( ! currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentItem = currentPlaylist.getCurrentIndex();
                    // For example, service at index 3 with that item playing: index 3 is applied
                    // to the new list.
                    boolean currentTrackMatches = (
                        currentItem != -1 &&
                        AudioItem.isSame(
                            currentPlaylist.getItem(currentItem),
                            audioService.getCurrentItem()));
                    if ( ! currentTrackMatches) {
                        currentItem = -1;
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Find the playing track in the new list, first by value, then by its URI
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentTrack.equals(newPlaylist.items.get(i))) {
                                        currentItem = i;
                                        break;
                                    }
                                }
                            }
                            if (currentItem == -1) {
                                String trackUri = currentTrack.uri;
                                if (newPlaylist.items != null && trackUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (trackUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentItem = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // No match leaves the new list's index unchanged, because -1 is not a valid
                    // index.
                    if (newPlaylist.isValidIndex(currentItem)) {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // The new list takes over the service's player state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets our current index, then takes the item from the adapter's playlist, so nothing plays
     * without an adapter or item. The play intent carries the index. If the service is not bound
     * yet, the same intent is used to bind. Otherwise progress is refreshed at once.
     */
    private void      playTrack(int i) {

        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(i) : null) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent sndIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            sndIntent.putExtra("com.sylarel.tickingclocksounds.extra.TRACK_INDEX", i);
            startService(sndIntent);

            // Cleared so updateProgress writes the new track's now-playing text.
            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(sndIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Cancels and drops any running track-info task; nothing happens when none exists.
     */
    void killTrackInfoLoadTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * Replaces null dialog texts with empty strings so onPrepareDialog and the saved state never
     * see null.
     */
    void checkTrackInfo() {
        trackTitle = (trackTitle != null ? trackTitle : "");
        trackArtist = (trackArtist != null ? trackArtist : "");
        trackAlbum = (trackAlbum != null ? trackAlbum : "");
        trackYear = (trackYear != null ? trackYear : "");
        trackShoutcast = (trackShoutcast != null ? trackShoutcast : "");
        trackDescription = (trackDescription != null ? trackDescription : "");
    }

    /**
     * Loads track info from a status page with TrackInfoLoader. The task is kept so it can be
     * cancelled, and its result goes through showTrackInfo.
     */
    void loadTrackInfoByUrl(final AudioItem item, TrackInfoPage page) {
        TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoTask.Callback() {
            @Override
            public void finished(TrackInfo trackInfo) {
                showTrackInfo(item, trackInfo);
            }
        });
        trackInfoTask = loader;
        loader.execute(page.url);
    }

    void killHideVolumeControlTask() {
        // This screen has no volume control to hide, so there is no task to cancel.
    }

    /** Waits for a live stream's status page. */
    static final class StatusPageListener implements TrackInfoLoader.PlaylistListener {
        /**
         * Listener for a live stream's status page lookup. Errors -1 and -3 store the returned
         * HTML in lastBadHtml and other codes are ignored, while a ready page starts loading its
         * track info.
         */
        final AudioItem item;
        final Audio239335 activity;

        StatusPageListener(final Audio239335 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onPlaylistError(final String html, final int code) {
            switch (code) {
                case -3:
                case -1: {
                    this.activity.lastBadHtml = html;
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public final void onPlaylistReady(final TrackInfoPage page) {
        	activity.loadTrackInfoByUrl(this.item, page);
        }
    }

    /** Shows the tags read for a track. */
    static final class TrackInfoDisplay implements TrackInfoListener {
        /**
         * Fills the info dialog from a track's tags. A null result gives empty artist, album and
         * year, while the title and description come from the item itself.
         */
        final AudioItem item;
        final Audio239335 activity;

        TrackInfoDisplay(final Audio239335 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            this.activity.killTrackInfoLoadTask();
            this.activity.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackYear = trackInfo.year;
            }
            else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackYear = "";
            }
            this.activity.trackShoutcast = "";
            this.activity.trackDescription = this.item.description;
            // Nulls in the tag fields become empty strings before the dialog reads them.
            this.activity.checkTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.killHideVolumeControlTask();
            this.activity.showDialog(2);
        }
    }

    /** Shows a track's title and description alone. */
    static final class PlainTrackInfo implements Runnable {
        /**
         * Fills the info dialog with just the item's title and description, first closing the
         * progress dialog and stopping any fetch.
         */
        final AudioItem item;
        final Audio239335 activity;

        PlainTrackInfo(final Audio239335 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.killTrackInfoLoadTask();
            this.activity.killHideVolumeControlTask();
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
            this.activity.trackShoutcast = "";
            this.activity.trackDescription = this.item.description;
            this.activity.checkTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /** Tells that the track info could not be had. */
    static final class TrackInfoFailure implements Runnable {
        /**
         * Closes the progress dialog and shows the unable_to_get_track_info toast.
         */
        final Audio239335 activity;

        TrackInfoFailure(final Audio239335 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
}
