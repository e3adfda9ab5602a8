/*
 * Shows one section's audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so the receivers only listen between those two callbacks. The
 * playlist is either built at once from resource arrays in onCreate, or loaded or expanded by
 * Audio353603_PlaylistManager, whose broadcasts replace the playlist field, reconcile it with the
 * service's playlist and redraw the list. Buttons, list taps and menus become intents or direct
 * calls to the services, and service broadcasts flow back into the seek bar, title and play/pause
 * buttons. Shuffle and repeat modes are kept in a private preferences file and copied onto both
 * the activity's and the service's playlist.
 */
package com.lormelin.badshahnewsongs;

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
import android.text.format.DateUtils;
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
 * Shows the track list of this audio section and controls playback through
 * the AudioService. The activity binds to AudioService to keep the UI in sync;
 * after it unbinds, AudioService keeps running in the background.
 */
public class Audio353603 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sharedFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Default accent color that's used when sharing. */
    int accentColor = -1;

    /** Background color of the music controls, taken from the toolbar swatch. */
    private int toolbarColor;

    /**
     * Used to jump to the current track from the options menu, to restore the saved "listIndex"
     * position in refreshPlaylistView and to read the first fully visible row in
     * savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Its adapter is a PlaylistAdapter; the broadcast receivers, the cache sync task and several
     * menu actions call notifyDataSetChanged on it so the rows redraw their playback and download
     * states.
     */
    protected RecyclerView trackList;

    /**
     * Request code of a ringtone action waiting for a permission: 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound, matching the context menu groups; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; the permission callbacks only carry the
     * request code, so the track index must be kept here until the ringtone is set or the request
     * is dropped, after which both reset to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * This is the audio playlist that we show to the user.
     */
    private Playlist playlist;

    /**
     * Receives notifications from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Shows a short toast for the success or error broadcast that SetRingtoneService sends after
     * setRingtoneOfType starts it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Redraws every row on any of the four cache broadcasts it listens for, without checking which
     * item changed.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Obtained in onCreate; all four receivers register through it, so they only get broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Toast that we re-use to show status messages to the user.
     */
    private Toast toast = null;

    /**
     * Color of the active player controls.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Color of inactive controls such as the shuffle and repeat indicators.
     */
    private int inactiveTintColor = 0xDFFFFFFF;

    /**
     * Top-level menu item to refresh the playlist.
     */
    private MenuItem refreshMenuItem;

    /**
     * If true, then the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * True if the refresh action is shown.
     */
    private boolean needRefreshAction;

    /**
     * If true, the refresh action is animated as soon as the menu item exists.
     */
    private boolean progressWhenReady;

    /**
     * The ringtone item in the context menu is only shown if this field is true.
     */
    private boolean ringtoneEnabled = true;

    /**
     * The notification sound item in the context menu is only shown if this field is true.
     */
    private boolean notificationSoundEnabled = true;

    /**
     * The alarm sound item in the context menu is only shown if this field is true.
     */
    private boolean alarmSoundEnabled = true;

    /**
     * The share item in the context menu is only shown if this field is true.
     */
    private boolean shareEnabled = true;

    /**
     * The share item in the top-level menu is only shown if this field is true.
     */
    private boolean shareMenuEnabled = true;

    /** Toggles the visibility of the current time while playback is paused. */
    private boolean blinkOn = false;

    /**
     * The status text that's shown as the track title.
     */
    private String statusText;

    /**
     * This is true if the activity is retained across a configuration change.
     */
    private boolean configurationChanging;

    /**
     * The content view of the track info dialog box.
     */
    private View trackInfoView;

    /**
     * The title of the track that's being shown in the info dialog box.
     */
    String trackInfoTitle;

    /**
     * The album of the track that's being shown in the info dialog box.
     */
    String trackInfoAlbum;

    /**
     * The artist of the track that's being shown in the info dialog box.
     */
    String trackInfoArtist;

    /**
     * The year of the track that's being shown in the info dialog box.
     */
    String trackInfoYear;

    /**
     * The stream status of the track that's being shown in the info dialog box.
     */
    String trackInfoShoutcast;

    /**
     * The description of the track that's being shown in the info dialog box.
     */
    String trackInfoDescription;

    /**
     * The scroll-y state of the dialog box is saved in this field.
     */
    int trackInfoScrollY;

    /**
     * True if we're showing the track info dialog box.
     */
    boolean showingTrackInfo;

    /**
     * The item that we are currently getting track info on.
     */
    AudioItem pendingItem;

    /**
     * The task that is retrieving the track info.
     */
    MetadataTask pendingTask;

    /**
     * Holds the uri of the last live stream whose info lookup returned nothing; isNewHtml compares
     * against it so a repeated request for that stream shows empty info without starting a new
     * task. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * True if the first track should be played once the playlist and the service are ready.
     */
    private boolean pendingAutoPlay;

    /**
     * The AudioService that's running in the background and providing playback.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrack and onStart check it to
     * avoid binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection has not arrived yet; together with
     * serviceBound it stops onStart from binding again while a bind is pending, and onStop clears
     * both.
     */
    private boolean serviceBinding = false;

    /**
     * Looked up again by setupSeekBar on each call and by resetSeekBar when null; onStop clears it
     * so the view is found afresh after the next start.
     */
    private SeekBar seekBar;

    /**
     * This is the TextView that shows the current playback position.
     */
    private TextView timeCurrentView;

    /** This is the TextView that shows the duration of the current track. */
    private TextView timeTotalView;

    /** This is the TextView that shows the title of the current track. */
    private TextView trackTitleView;

    /** This is the Play button in the controls area. */
    private ImageButton playButton;

    /** This is the Pause button in the controls area. */
    private ImageButton pauseButton;

    /**
     * If a particular track was requested for playback, it is set in this field.
     */
    private int autoPlayTrack = -1;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted by the
     * metadata task listeners run where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at the time of {@link #onCreate(Bundle)}
     */
    private int displayRotation = -1;

    /**
     * The most recent sync task started by startCacheSync; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheServiceApi cacheApi;

    /**
     * True once the cache service is connected; startCacheSync needs it together with a playlist
     * before it runs a sync.
     */
    private boolean cacheBound;
    /**
     * Set on connection; when null, the download, delete and download-and-play actions fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service instance from the local binder; the cast only works because the
            // service runs in this process and returns a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then loads this section's own cache file if
            // it exists, so the sync below sees this section's cache entries.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfPresent("Audio353603_cache.dat");
            // A sync needs both the cache service and a playlist; if the playlist is not there
            // yet, refreshPlaylistView starts the sync once it is.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, startCacheSync starts no new sync task until the service
            // connects again.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time if it was hidden and hides it if it was shown, flipping
            // blinkOn, so the current time flashes while paused; stopBlinking forces it visible so
            // it is never left hidden.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar once a second while the track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service nothing is updated and nothing is rescheduled, which ends the
            // update loop.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when the service has no position; then the
                    // text shows 0:00 instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }

                    // Keep updating.
                    if (audioService.isPlaying()) {
                        // Reschedules itself every 1000 ms only while the service is playing;
                        // after a pause or stop the loop ends and the next Playing broadcast
                        // restarts it through setupSeekBar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that a service exists, this enables and fills the seek bar, total time and title
            // for the current track.
            setupSeekBar();
            // A Paused broadcast sent before this activity was bound is never seen, so the
            // blinking state is derived from the service state on connection.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: if the service already holds a non-empty playlist that
            // isSamePlaylist reports as this one, the activity adopts the service's instance so
            // both share the current index and state; if the service holds another non-empty
            // playlist it is left alone; if it holds none or an empty one, it gets this one.
            if (playlist != null && audioService != null) {
                final Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must be pointed at the adopted instance too, or the rows
                        // would show the old object's current index.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the starting intent's AutoPlayTrack extra takes precedence
                // over pendingAutoPlay; both are consumed here so the request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow the stored preferences rather than the service's modes, so they
            // match what the menus show.
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user act; the setProgress calls from progressUpdater and
                    // the broadcasts arrive with fromUser false and so never feed back into a
                    // seek.
                    if (fromUser && audioService != null) {
                        // When another section's playlist is playing, dragging only moves the
                        // shown time and does not seek the service.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onStopTrackingTouch(SeekBar bar) { }
            };

    /**
     * Reads the "REPEAT_MODE" string and converts it with valueOf, defaulting to OFF; the stored
     * value must be an exact constant name such as "ONE_TRACK", since valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode retVal = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retVal = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        // The fallback chain of playlist, then service, then OFF is only reached when getPrefs
        // returns null.
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }

    /**
     * Reads the "PLAYLIST_MODE" string, defaulting to SEQUENTIAL; as with repeat mode, valueOf
     * needs an exact constant name.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retVal = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Playlist first, then service, then SEQUENTIAL, and only when getPrefs returns null.
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    private SharedPreferences getPrefs() {
        // A named private file, separate from the activity's own getPreferences file that holds
        // the list position; any code opening this same name reads and writes the same modes.
        return getSharedPreferences("com.example.badshahnewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // False for a missing cache service or a null or empty name; otherwise the name is
        // resolved through getCachedPath and the file on disk is checked. Called from the
        // background thread of CacheSyncTask.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Brings the cache states of the playlist items in line with the files
     * on disk and with the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reads the playlist and both services
         * through it from its background thread.
         */
        Audio353603 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean retVal = false;

            // Without a playlist or a bound cache service the task returns false and onPostExecute
            // redraws nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled every cached file counts as missing, so any item flagged
                // as downloaded gets its flag cleared below.
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another section's playlist, AudioItem.empty() is used
                    // as the current item, and the playing, streaming and paused marks below are
                    // not set for this list.
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each item so that onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem a = activity.playlist.getItem(i);
                        if (a != null) {
                            final String uri = a.uri;
                            final boolean isCurrentAudioItem = a.isSameAs(currentAudioItem);
                            // Only items the cache service reports through isDownloaded are
                            // reconciled; others keep their cache state apart from the playback
                            // marks further down.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Flag set but the file is gone or caching is off: the flag is
                                // cleared so the row no longer shows a download.
                                if (cacheItem.downloaded) {
                                    boolean isFilePresent = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                    if (!isFilePresent) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isFilePresent = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                    if (isFilePresent) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    retVal = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // With auto-download on, a queued item starts downloading, but
                                // only if it is cacheable and not a live stream; starting a
                                // download does not mark the list as changed.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (a.isCacheable() && !a.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(a.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentAudioItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED on
                            // every pass, which marks the list as changed whenever this playlist
                            // is playing or paused.
                            if (isCurrentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        retVal = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        retVal = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled;
                    // playback marks are left as they are.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isFilePresent = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                    if (!isFilePresent) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isFilePresent = cacheEnabled && activity.isCachedFilePresent(cacheItem.path);
                                    if (isFilePresent) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(retVal);
        }

        @Override
        protected final void onPostExecute(Boolean wasUpdated) {
            // Runs on the main thread; the whole list is redrawn only if the pass changed
            // something and was not cancelled.
            if (!isCancelled() && wasUpdated) {
                if (activity.trackList != null) {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource serves as toolbar title and analytics title.
        return getString(R.string.Audio353603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to the names used in the error toasts of
     * setRingtoneOfType; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String retVal = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retVal;
    }

    /**
     * Hand the playlist to the {@link AudioService} and start playback.
     *
     * @param index the position in the playlist that contains
     *              the track that the user selected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the activity's playlist first, so the instance handed to the
            // service below already carries it.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is taken from the adapter; with no adapter or no item at that index, or with no
        // service yet, nothing is sent, although the playlist's current index has already moved.
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Handing over this playlist switches the service away from any other section that was
            // playing.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // A started Play command, not just the binding, keeps the service running after onStop
            // unbinds; the extra tells it which index to play.
            Intent i = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing the reference makes setupSeekBar fetch the now-playing text from the
            // service again, since it only sets the title when trackTitleView is null.
            trackTitleView = null;
            // Without a bound connection the intent is used to bind, and setupSeekBar runs later
            // in onServiceConnected instead of here.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean retVal = false;
        if (audioService != null && playlist != null) {
            // True only when the service's playlist is, by isSamePlaylist, the one this activity
            // shows; it gates seeking, the play/pause buttons and the service broadcasts.
            retVal = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return retVal;
    }

    /** Stops blinking the current time and shows it. */
    private void stopBlinking() {
        // Does nothing until timeCurrentView has been looked up, so an early call can't hide or
        // show a missing view.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts blinking the current time. */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up lazily because it can be called from a broadcast before
        // setupSeekBar has run.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Receives the state, position and now-playing broadcasts of the
     * AudioService to update the seek bar and the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another section's playback are ignored entirely, including its
            // errors and now-playing texts.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.badshahnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String value = intent.getStringExtra("com.example.badshahnewsongs.extra.STATE");
                // The STATE extra must hold an exact State constant name for valueOf to succeed.
                final AudioService.State state = AudioService.State.valueOf(value);
                switch (state) {
                    case Preparing:
                        // Preparing shows the pause button and 0:00 before audio starts, so the
                        // controls react at once to a new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        // Stopped resets the bar and time and shows the play button.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the status text, since the next one may belong to another track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing calls setupSeekBar, which sets the maximum to the new track's
                        // duration and restarts the once-a-second updater.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback marks, so every state change redraws the list.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.example.badshahnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move both the bar and the time text; the default of 0
                    // applies when the extra is missing.
                    final int position = intent.getIntExtra("com.example.badshahnewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String value = intent.getStringExtra("com.example.badshahnewsongs.extra.NOW_PLAYING_TEXT");
                String title = "";
                // An empty or missing text shows the no_track string.
                if (value == null || value.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = value;
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        // While stopped, keep an existing status text empty.
                        final String noTrack = getString(R.string.no_track);
                        // Example: after a Stopped broadcast statusText is "", so a new text
                        // arriving while stopped still yields ""; if statusText holds the no_track
                        // string, the new text replaces it.
                        if (statusText != null && !statusText.equals(noTrack)) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.example.badshahnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are handled through the state changes.
            } else if ("com.example.badshahnewsongs.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves the title as it was.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the cache actions registered in onStart redraws every row, whichever item
            // changed.
            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service is bound and a playlist is there.
     */
    private void startCacheSync() {
        // Needs both a bound cache service and a playlist; it is called from both paths, so
        // whichever of them arrives last starts the sync.
        if (cacheBound && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Setting a ringtone needs the permission to write to external storage.
     * This asks for it, or sets the ringtone if it is already granted.
     *
     * @param requestCode the request code of the menu option that the user selected.
     */
    private void requestStorageForRingtone(int requestCode, int playlistIndex) {
        // Stored first because the permission callbacks only carry the request code, and the track
        // index would otherwise be lost.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirm dialog comes first: OK
            // requests the permission with the stored code, while Cancel, back or touching outside
            // clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio353603.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The ringtone request code 1, 2 or 3 doubles as the permission request code, and
                // onRequestPermissionsResult switches on it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the ringtone is set at once and the pending values are
            // cleared, as no callback will follow.
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returns true if the app may modify system settings, which is needed
     * to set a ringtone.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        // Before API 23 writing system settings needs no runtime grant, so this stays true; from
        // 23 on it asks Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * @return true if the device has a phone, false otherwise.
     */
    private boolean hasPhoneService() {
        boolean retVal = true;
        // Returns true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
        // makes it false.
        final TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Handles the buttons of the controls area.
     *
     * @param view the button that the user clicked on.
     */
    @Override
    public void onClick(View view) {
        // All six control buttons share this listener, and the view id picks the action.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The Play button does nothing until the service is connected.
            if (audioService != null) {
                // The service is given this playlist, once there is one, before the play request, so
                // Play switches the service over from any other section. The index is the
                // playlist's current one, or 0 without a playlist.
                if (playlist != null) {
                    audioService.setPlaylist(playlist);
                }
                // Resetting retryCount gives the new play request a fresh set of retries in the
                // service.
                audioService.retryCount = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is sent with every Play from this button.
                intent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and Stop go to whatever the service is playing, even if it is another
            // section's playlist.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only this playlist's current index moves and the rows redraw, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as Previous: the service advances while it plays this playlist, otherwise
            // only the playlist's cursor moves, with MANUAL as the reason.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, based on the stored preference rather than
            // the playlist field.
            final Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatModePref();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param isPlaying true if we should show the "playing" state, false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only when playing and the
        // service's playlist is this one. Example: another section playing with isPlaying true
        // still shows Play here.
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering already happened in onStop; this cancels a running track
        // info task and drops the references.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from requestStorageForRingtone; only a grant of the first
        // permission sets the sound, for the track stored in pendingTrackIndex.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the result, including for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission; the outcome is taken from
        // canWriteSettings rather than from resultCode.
        if (requestCode == 50) {
            // Result of the request to modify system settings.
            if (canWriteSettings()) {
                // Granted: continue with the storage permission step for the stored request and
                // track.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so callers switch on which; the cancel
        // listener covers back and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns the "listening to" text for the given item: its title, followed
     * by the subtitle, artist and album in parentheses where present, and the
     * uri if the item allows sharing it.
     */
    private String describeItem(AudioItem ai) {
        // Builds the share text from the title and the year, artist and album. Example: title
        // "Song", year empty, artist "A", album "B" gives "Song (A, B)"; with year "1999" it gives
        // "Song (1999, A, B)". Without a title only the uri is used, and with neither the result
        // stays empty.
        String retVal = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String subtitle = ai.year;
                String artist = ai.artist;
                String album = ai.album;
                boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasSubtitle || hasArtist || hasAlbum) {
                    String details = title + " (";
                    if (hasSubtitle) {
                        details += subtitle;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasAlbum) {
                                details += ", " + album;
                            }
                        } else {
                            if (hasAlbum) {
                                details += album;
                            }
                        }
                    }
                    title = details + ")";
                }
                if (ai.hasShareableUri()) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // appended uri.
                    retVal = (title.length() > 0 ? title + " " : title) + ai.uri;
                } else {
                    retVal = title;
                }
            } else {
                // Without a title, only the uri is used.
                final String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    retVal = ai.uri;
                }
            }
        }
        // The result passes through the listening_to format; it is empty when neither title nor
        // uri exists.
        return retVal.length() > 0 ? getString(R.string.listening_to, retVal) : retVal;
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int accent) {
        // -1 means no toolbar color was found, and the controls keep their background.
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
            LinearLayout controlsAreaView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsAreaView != null) {
                controlsAreaView.setBackgroundColor(this.toolbarColor);
            }
        }

        // The accent becomes the active tint; an accent of -1 makes applyColorTheme take the color
        // from the toolbar theme.
        applyColorTheme(accent);
    }

    /**
     * Applies the tint colors to the player controls.
     *
     * @param tintColor the color of the active controls, or -1 to take it
     *                  from the toolbar theme.
     */
    private void applyColorTheme(int tintColor) {
        // With -1 the color comes from the toolbar_theme attribute; if that attribute does not
        // resolve, the previous tint, 0xDFFFFFFF by default, is kept.
        if (tintColor == -1) {
            int tid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tid != 0) {
                this.tintColor = ThemeUtils.themeColor(ThemeUtils.themedContext(this, tid));
            }
        } else {
            this.tintColor = tintColor;
        }

        // The inactive tint starts equal to the active one and becomes a contrast color only when
        // the toolbar theme resolves.
        this.inactiveTintColor = this.tintColor;
        int tid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tid != 0) {
            this.inactiveTintColor = ThemeUtils.contrastColor(ThemeUtils.themedContext(this, tid), this.tintColor);
        }

        // Play, pause, previous, next and the time and title texts get the active tint, while
        // shuffle and repeat get the inactive one; updateShuffleIcon and updateRepeatIcon later
        // recolor those two from these fields, so they must run after this.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView sv = (TextView) findViewById(R.id.track_title);
        if (sv != null) {
            sv.setTextColor(this.tintColor);
        }
        sv = (TextView) findViewById(R.id.time_current);
        if (sv != null) {
            sv.setTextColor(this.tintColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        sv = (TextView) findViewById(R.id.time_total);
        if (sv != null) {
            sv.setTextColor(this.tintColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers all receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio353603_activity_title);

        // Inflate the music controls layout, if there is one.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a stub with id music_controls; NO_ID lets the inflated view keep
        // the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button, when present in the inflated layout, routes to onClick.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

        // Only fetched when unset; the share actions use this color's name as the fallback text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore the saved state.
        boolean restoringTrackInfo;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info lookup that was still running also counts as restoring, which changes the
            // maximum age used for the playlist load below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle sets statusText again and shows it, so the title survives a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Get the track we need to autoplay.
        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means the starting intent did not ask for a particular track.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, the section is checked for an expandable
        // playlist from its track type and file arrays.
        if (! Audio353603_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio353603_track_types,
                            R.array.Audio353603_track_files
                    );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the saved JSON, accepting one day of age on
                // a fresh start and 0 when track info is being restored; the result comes back
                // through PlaylistManagerReceiver.
                this.loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes; expandPlaylist uses the same name and id, so both ways build
                // matching playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio353603/playlist_824189_681005_353603";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio353603_track_files,
                        R.array.Audio353603_track_titles,
                        R.array.Audio353603_track_descriptions,
                        R.array.Audio353603_track_types
                );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleModePref();
                tracks.repeatMode = getRepeatModePref();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading; on a fresh start the flags are recomputed, otherwise
            // they were restored from the bundle above.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio353603_track_types,
                                R.array.Audio353603_track_files
                        );
            }

            // While the playlist is being expanded, animate the refresh action.
            if (Audio353603_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets progressWhenReady and
                // onCreateOptionsMenu starts the animation.
                updateRefreshMenu();
            }
        }

        // The volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // The rotation is read once, at creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies a theme-derived tint now; onToolbarSwatchReady may apply the accent color later.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same banner into the same layout once the delayed ad load arrives.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise it is not written
        // and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 is shown while the track info is retrieved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the activity's managed dialog API: showDialog creates a dialog once through here
        // and calls onPrepareDialog on each show, while removeDialog discards it so the next show
        // creates it again.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface di, final int which) {
                                // OK and cancel both clear the flag so the dialog is not shown
                                // again after the state is restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the waiting dialog cancels the lookup and removes the dialog,
                        // so the next info request creates a new dialog and starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts retrieving the track info
     * while the waiting dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional field hides its heading, divider and text with GONE when empty and
            // shows all three when it has text.
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView dv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (dv != null) {
                            // An empty or missing title shows the track_has_no_title string.
                            dv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                                    ? this.trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        // Render the artist.
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        dv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dv != null) {
                                dv.setText(trackInfoArtist);
                                dv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dv != null) {
                                dv.setVisibility(View.GONE);
                            }
                        }

                        // Render the album.
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        dv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dv != null) {
                                dv.setText(trackInfoAlbum);
                                dv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dv != null) {
                                dv.setVisibility(View.GONE);
                            }
                        }

                        // Render the year.
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        dv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dv != null) {
                                dv.setText(trackInfoYear);
                                dv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dv != null) {
                                dv.setVisibility(View.GONE);
                            }
                        }

                        // Render the Shoutcast info.
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        dv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        // This section shows the online status, listener counts and bitrate that
                        // fillTrackInfo assembles for live streams.
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dv != null) {
                                dv.setText(trackInfoShoutcast);
                                dv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dv != null) {
                                dv.setVisibility(View.GONE);
                            }
                        }

                        // Render the description.
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        dv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (dv != null) {
                                dv.setText(trackInfoDescription);
                                dv.setVisibility(View.VISIBLE);

                                // The saved scroll offset is restored only when a description is
                                // shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll position can only be set after layout.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (dv != null) {
                                dv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

            case 3: {
                // Preparing the waiting dialog is what starts the lookup for pendingItem, so
                // callers set pendingItem before showDialog(3).
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried with RemoteInfoTask; a stream equal to lastHtml
                        // shows empty info at once instead.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataTask.TaskListener listener = new MetadataTask.TaskListener() {
                                @Override
                                public void onUpdate(Object info) {
                                    // A stream that gave no info is not asked again
                                    if (info == null || info == TrackInfo2.empty()) {
                                        lastHtml = item.uri;
                                    }
                                    // showTrackInfo clears the pending task and posts the dialog
                                    // change to the main-thread handler.
                                    showTrackInfo(item, (TrackInfo2) info);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        // Live streams are fully handled above, so the file-based lookups below
                        // are skipped.
                        return;
                    }

                    this.pendingItem = item;
                    final MetadataTask.TaskListener listener = new MetadataTask.TaskListener() {
                        @Override
                        public void onUpdate(final Object result) {
                            final TrackInfo2 info = (TrackInfo2) result;
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The metadata description wins over the item title.
                                        // Example: description "Live take" shows "Live take",
                                        // while an empty description shows item.title; the stream
                                        // status row is blanked and the description comes from the
                                        // item.
                                        trackInfoTitle = info.getDescription() != null && info.getDescription().length() > 0 ? info.getDescription() : item.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read through a file descriptor under the playlist folder.
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                    // folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show what is known about the item without its metadata.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // All other items are read from their uri by StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // Without a pending item there is nothing to look up, so the waiting dialog is
                    // just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fills the track info fields from the item and the stream info.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // Stream info, when present and not the TrackInfo2.empty() instance, adds its description
        // under the title, separated by two line breaks, and builds a multi-line status block of
        // online state, current and unique listeners, peak and maximum listeners and bitrate.
        if (info != null && info != TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = (info.getDescription().length() > 0 ? item.title + crlf + crlf + info.getDescription() : item.title);
            String status = getString(
                    info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
            );
            trackInfoShoutcast =
                status + crlf +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, so those dialog rows are hidden for items shown this
        // way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the item.
     *
     * @param item the item that we got the info for.
     * @param info the stream info, or null if there is none.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending task and item are cleared at once; the dialog work is posted to the handler
        // because the listener's calling thread is not known here.
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retval = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, sharing is always shown as an action with its own icon; otherwise the item
        // is removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item only exists for expandable playlists; its reference lets
        // updateRefreshMenu animate it, and an animation requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload adds its own items; both results must be true.
        boolean retVal2 = super.onCreateOptionsMenu(inflater, menu,
                false);
        return retval && retVal2;
    }

    /**
     * Checks the current shuffle and repeat modes in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu item that matches the stored
        // shuffle preference.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleModePref();
                MenuItem modeItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // Maps the stored repeat mode to its submenu item, with off as the default.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        boolean retVal = super.onPrepareOptionsMenu(menu);
        return retVal;
    }

    /**
     * @param item the menu item that the user selected.
     *
     * @return true if we processed this item selection here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                    // The share text prefers the service's now-playing text, skipping the no_track
                    // string, plus the current item's uri when it may be shared; without a service
                    // track it describes this playlist's current item, and with nothing at all it
                    // falls back to the accent color's name.
                    String s = "";
                    if (audioService != null && audioService.hasTrack()) {
                        final String track = audioService.getNowPlayingText();
                        if (track != null && track.length() > 0
                                && ! track.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, track);
                        }
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null && currentTrack.hasShareableUri()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += currentTrack.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = describeItem(playlist.getCurrentItem());
                    }
                    if (s.length() == 0) {
                        s = getString(R.string.listening_to, AppInfo.colorName(this, accentColor));
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, s);
                    startActivity(i);
                    handled = true;
                    break;

            case R.id.goto_current_track:
                // Scrolls to the current track, or says there is none when the index is -1.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved first, because the expanded playlist's
                // refreshPlaylistView scrolls back to the saved "listIndex".
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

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

            // Stop from the menu goes to the service even when it plays another section's
            // playlist.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (! handled) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Refreshes the seek bar, time position, status text,
     * and sets the play/pause buttons to the correct state.
     */
    private void setupSeekBar() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The slider is only enabled while the service plays this playlist; otherwise it stays
            // visible but cannot be dragged.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // When this playlist isn't playing, the slider is disabled.
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration in the same units as the positions fed to
                    // setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only refreshed when the view reference was cleared, by
                    // playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getCurrentPosition();
                    String timeCurrent = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeCurrent = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(timeCurrent);

                    int duration = audioService.getDuration();
                    String t = "0:00";
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        t = TimeFormat.format(duration);
                    }
                    setTimeTotal(t);

                    // Keep it updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The seek listener is attached only on the enabled path.
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Show a toast with the specified message.
     *
     * @param msg the message to be shown. Nothing happens if it is null or empty.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is created and reused, so a new message replaces the text on screen
            // instead of queueing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved in the
        // bundle.
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Set the shuffle mode of the playlist.
     *
     * @param mode the new mode.
     * @param msg if not empty, this message is shown to the user as a Toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            // The activity's playlist is shuffled when shuffle turns on; turning it off only
            // changes the mode.
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (this.audioService != null) {
            pl = this.audioService.getPlaylist();
        }
        // The service's playlist is shuffled too, unless hasSameOrder reports it already matches
        // the activity's playlist, for instance when both fields hold the instance adopted in
        // onServiceConnected, which was just shuffled above.
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = true;
                if (playlist != null) {
                    if (pl.hasSameOrder(playlist)) {
                        needToShuffle = false;
                    }
                }
                if (needToShuffle) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the next getShuffleModePref already reads the new mode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the repeat mode of the playlist.
     *
     * @param mode the new mode.
     * @param msg if not empty, this message is shown to the user as a Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter and the activity's playlist through its
        // field, so both agree.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current
            // drawable and uses the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTintColor;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            // OFF and ALL_TRACKS share the plain repeat icon and differ by tint, while ONE_TRACK
            // has its own icon.
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveTintColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the context menu of a playlist item.
     *
     * @param menu the ContextMenu to get new options.
     * @param position the position of the item that was long-clicked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the playlist position, and
        // onContextItemSelected decodes both: groups 1 to 3 set sounds with matching request
        // codes, 4 shares, 6 shows info, 11 to 19 act on downloads and playback.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone action is offered only on devices with a phone, while notification and
            // alarm sounds are offered regardless.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 act on the offline copy of a track that can be downloaded.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() decides which download actions
                // appear.
                final CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // isCurrent means the service plays this playlist and this row is its current
                // index.
                final boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Example: the current row while playing gets Pause (16); the current row while
                // paused gets Play as 15; any other row gets Play as 14. Both play groups end in
                // playTrack.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(isCurrent ? 15 : 14, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for every cacheable row, current or not.
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Handle the context menu response from the user.
     *
     * @param item the menu item that the user selected.
     *
     * @return true if we processed this item selection here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;

        // The item id carries the playlist position set in onCreateContextMenu; -1 is handed to
        // the superclass.
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            retVal = super.onContextItemSelected(item);
            return retVal;
        }

        switch (item.getGroupId()) {

            case 1:
                // Set ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;

            case 2:
                // Set notification sound.
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;

            case 3:
                // Set alarm sound.
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;

            // Share item.
            case 4: {
                Intent intent = null;
                if (shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(playlistIndex);
                        if (ai != null) {
                            // Shares the same text describeItem builds for the options menu, with
                            // the accent color's name when it comes out empty.
                            String s = describeItem(ai);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                        AppInfo.colorName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(playlistIndex);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because preparing that
                        // dialog starts the lookup.
                        pendingItem = ai;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(playlistIndex);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {

                        // Builds the Play intent that the cache service fires after the download,
                        // carrying the track index, player type 0, the playlist id, the manager's
                        // action prefix, the title and a PendingIntent to load this section's
                        // saved playlist JSON.
                        final int requestCode = RequestCodes.next();
                        final Playlist pl = this.playlist;
                        final String title = ai.title;
                        Intent playIntent = new Intent("com.example.badshahnewsongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio353603_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.badshahnewsongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio353603_PlaylistManager.createLoadIntent(this,
                                "Audio353603_playlist.json");
                        playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound service is called directly; otherwise AudioCacheService is
                            // started with a DOWNLOAD intent carrying the uri, the autoplay flag
                            // and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.example.badshahnewsongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI",
                                        ai.uri);
                                downloadIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download for later.
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(playlistIndex);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // Same as above without autoplay: a bound service starts the download
                        // directly, otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ai.uri);
                        } else {
                            final Intent i = new Intent(
                                    "com.example.badshahnewsongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            i.putExtra("com.example.badshahnewsongs.extra.FROM_URI",
                                    ai.uri);
                            i.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY",
                                    false);
                            startService(i);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling only works while the cache service is bound; otherwise nothing
                // happens.
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem ai = this.playlist.getItem(playlistIndex);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Play item.
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                boolean pauseThis = false;
                // Pauses only when the chosen row is the service's current track of this playlist;
                // otherwise the selection does nothing.
                if (audioService != null && this.playlist != null) {
                    final Playlist pl = audioService.getPlaylist();
                    final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(pl);
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(playlistIndex)) {
                        pauseThis = true;
                    }
                }
                if (pauseThis) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                // Stop item.
                boolean stopThis = false;
                if (audioService != null && this.playlist != null) {
                    final Playlist pl = audioService.getPlaylist();
                    final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(pl);
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(playlistIndex)) {
                        stopThis = true;
                    }
                }
                if (stopThis) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // Restart item from the beginning.
                boolean changed = false;
                // Restarting the current track seeks to 0 and clears its stored progress; for
                // another row only the stored progress is cleared, which needs the bound cache
                // service.
                if (audioService != null && this.playlist != null) {
                    final Playlist pl = audioService.getPlaylist();
                    final boolean isCurrentPlaylist = this.playlist.isSamePlaylist(pl);
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(playlistIndex)) {
                        changed = true;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(playlistIndex), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(playlistIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete the download.
                if (this.playlist != null) {
                    final AudioItem ai = this.playlist.getItem(playlistIndex);
                    if (ai != null) {
                        // A bound service deletes the file directly; otherwise a DELETE intent
                        // with the uri is sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(ai.uri);
                        } else {
                            final Intent i = new Intent(
                                    "com.example.badshahnewsongs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            i.putExtra("com.example.badshahnewsongs.extra.FROM_URI",
                                    ai.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }

            default:
                retVal = super.onContextItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Asks the user to allow modifying system settings. The result arrives
     * in {@link #onActivityResult(int, int, Intent)}.
     *
     * @param pendingRequestCode the request code to continue with once the
     *                           permission is granted.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int playlistIndex) {
        // The values are kept so onActivityResult can continue with the same sound type and track
        // after the settings screen.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = playlistIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this package's write-settings permission
                            // with request code 50, which onActivityResult checks.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lormelin.badshahnewsongs"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio353603.this.pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio353603.this.pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Starts the SetRingtoneService to set the track as ringtone,
     * notification sound or alarm sound.
     */
    private void setRingtoneOfType(int playlistPos, int ringtoneType) {

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing else happens.
        if (! "mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist pl = this.playlist;
        if (pl != null) {
            AudioItem ai = null;
            // An invalid position leaves ai null and shows the could-not-get-item error.
            if (pl.isValidIndex(playlistPos)) {
                ai = pl.getItem(playlistPos);
            }
            if (ai != null) {
                // Live streams can't be used as sounds and get a toast instead.
                if (ai.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                    ).show();
                } else {
                    final boolean canSetRingtone = hasPhoneService();
                    // Only the ringtone requires a phone;
                    // notification and alarm sounds are set without one.
                    if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Launch a service to set the ringtone.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; it reports back through SetRingtoneReceiver.
                        ringtoneIntent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM", ai);
                        ringtoneIntent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Shows the outcome with the receiving context; other actions are ignored.
            if ("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_SHORT).show();
            } else if ("com.example.badshahnewsongs.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, R.string.sound_not_set, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and to save it afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.example.badshahnewsongs.Audio353603.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio353603_PlaylistManager.class
        );

        // Registers a playlist with this section's name, stored modes and class-name id as the
        // manager's current one before the service starts, so the expanded result keeps that
        // identity.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio353603/playlist_824189_681005_353603";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.id = getClass().getName();
        Audio353603_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays are the same ones onCreate uses for a non-expandable playlist.
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio353603_track_files);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio353603_track_titles);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio353603_track_descriptions);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio353603_track_types);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME",
                "Audio353603_playlist.json");
        // Saving after expanding writes the JSON that later loadPlaylist calls read.
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Animate the refresh action while the playlist is being expanded.
        updateRefreshMenu();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge the maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.example.badshahnewsongs.Audio353603.PlaylistManager.action.LOAD",
                null,
                this,
                Audio353603_PlaylistManager.class
        );
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME",
                "Audio353603_playlist.json");
        // Example: DateUtils.DAY_IN_MILLIS passes 86,400,000 ms, so the load accepts a playlist
        // saved up to one day earlier.
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.example.badshahnewsongs.Audio353603.PlaylistManager.action.SAVE",
                null,
                this,
                Audio353603_PlaylistManager.class
        );
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME",
                "Audio353603_playlist.json");
        // The manager saves its static current playlist, so it must be set before the service
        // starts.
        Audio353603_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Called when the user selects an item of the list.
     *
     * @param position the position of the item in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * @return true if the given value differs from the last retrieved HTML.
     */
    private boolean isNewHtml(String html) {
        // Example: with lastHtml "u1", isNewHtml("u1") is false, isNewHtml("u2") is true and
        // isNewHtml(null) is false.
        boolean retVal = (html != null && !html.equals(lastHtml));
        return retVal;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists.
     */
    private void updateRefreshMenu() {
        // When the menu item does not exist yet, progressWhenReady records the request;
        // onCreateOptionsMenu then starts the animation, and the flag is saved in the bundle.
        boolean needToRetry = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            needToRetry = true;
        }

        progressWhenReady = needToRetry;
    }

    /**
     * Show the refresh action as a static graphic.
     */
    private void stopRefreshAnimation() {
        // Also clears progressWhenReady so a later menu rebuild does not restart the animation.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the playlist in the list, restores the list position and
     * plays the requested track if there is one.
     */
    private void refreshPlaylistView() {
        if (this.trackList == null) {
            return;
        }
        // The first call creates the adapter; later calls only point it at the new playlist.
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio353603
                    ));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new playlist brings new items, so their cache states are reconciled.
        startCacheSync();

        // Restore the position of the list.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Possibly auto-start the playing of the track.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another section's
                // playlist. Example: paused on this playlist keeps the pause instead of jumping to
                // the requested track.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so pendingAutoPlay stays as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track
     * selected if the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field before calling, so the
        // matches check compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                // prepareComparison runs before matches; what it sets up lives in Playlist.
                Playlist.prepareComparison();
                if (!pl.matches(playlist)) {
                    // A service playing a different section keeps its own playlist, and the method
                    // returns without handing over the new one.
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by uri. Example: index -1 with the current item at position
                    // 3 of the new playlist gives 3.
                    int currentIndex = pl.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(pl.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist, so its rows show
                // the right marks.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the broadcasts of the {@link Audio353603_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is updated if it has
                // no playlist or is playing the one shown so far.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio353603_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist takes the stored modes, which override whatever it was
                    // saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // The loaded playlist, with the stored modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The seek bar is set up again for the new playlist, and blinking restarts if
                    // the service is paused on it.
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays,
                // which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio353603_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The playlist is done expanding. Show the static icon
                // in the action bar.
                stopRefreshAnimation();
            } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nop
            } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String value = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must hold an exact PlaylistStatus name; only an expanding
                    // error changes the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Show a static icon in the action bar.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves the list position, the playback state and the current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused.
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position for the next refreshPlaylistView.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio353603_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the existing audio service or start a new one.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.badshahnewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback reloads the cache
        // files and syncs the list.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so a start always registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.badshahnewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.badshahnewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.badshahnewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.badshahnewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.badshahnewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.example.badshahnewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (this.setRingtoneReceiver == null) {
            // The SetRingtoneService reports whether the ringtone was set.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.badshahnewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Until the service connects this finds no service and disables the slider.
        setupSeekBar();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters
     * the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is neither saving nor
        // expanding.
        if (this.playlistExpandable) {
            if (! Audio353603_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The running sync is cancelled so it stops touching the services after they are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds both a live and a pending connection; after this onServiceConnected no longer
        // fires until the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service unconditionally, so it is unbound unconditionally here.
        unbindService(audioCacheConnection);
        cacheBound = false;
        if (this.audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the views makes setupSeekBar fetch the title again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
