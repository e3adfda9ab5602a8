package com.lormelin.badshahnewsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screens bind it to follow its state and
 * start it with the play, pause, stop, previous and next actions; it reports back with local
 * broadcasts. While it has a track it runs in the foreground with a notification that shows the
 * now-playing text and reopens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Sent by name() in STATE_CHANGED, so the constants keep their mixed case. */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.example.badshahnewsongs.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /** Times a track that fails is prepared again before ERROR is sent. */
    private static final int MAX_RETRIES = 1;

    /** The running service, which the playlist managers hand their new playlists to. */
    private static AudioService instance;

    /** Retries used on the current track; the screens set it to 0 before they ask for a play. */
    public int retryCount;

    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcaster;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    private int playerType;
    /** Class name of the screen whose playlist holds the current track; the notification opens it. */
    private String ownerScreen;
    /** A PLAY that waits for its playlist to be loaded; autoPlay says whether it still plays then. */
    private Intent pendingPlay;
    private boolean autoPlay;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /** Called by the managers' worker threads with a freshly loaded playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.takePlaylist(loaded);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The cache service tells which tracks have been downloaded and where their files are.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        instance = null;
        unbindService(cacheConnection);
        mediaPlayer.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                mediaPlayer.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (-1: the playlist's current track, or the first), resuming it when it is the
     * paused track. A PLAY for a playlist the service does not hold sends PLAYLIST_LOAD_INTENT and
     * waits for the manager's playlist.
     */
    private void onPlay(Intent intent) {
        final String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (loadIntent != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
            pendingPlay = intent;
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        if (index < 0 && playlist != null) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == State.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            play(index);
        }
    }

    /** Runs on the main thread with a playlist a manager loaded or expanded. */
    private void takePlaylist(Playlist loaded) {
        if (pendingPlay != null && autoPlay) {
            final String id = pendingPlay.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (id == null || id.equals(loaded.id)) {
                final Intent play = pendingPlay;
                pendingPlay = null;
                playlist = loaded;
                onPlay(play);
                return;
            }
        }
        // A new copy of the playlist being played replaces it, its current index on the playing track.
        if (loaded.isSamePlaylist(playlist)) {
            if (currentItem != null && loaded.isValidIndex(loaded.indexOfUri(currentItem.uri))) {
                loaded.setCurrentIndex(loaded.indexOfUri(currentItem.uri));
            }
            loaded.state = state;
            playlist = loaded;
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        ownerScreen = playlist.id;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        prepare();
    }

    /** Sets the current track as data source: a bundled asset, a file the cache has downloaded, else the uri streamed. */
    private void prepare() {
        mediaPlayer.reset();
        final String uri = currentItem.uri;
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (audioCacheService != null && audioCacheService.isInCache(uri)) {
                mediaPlayer.setDataSource(audioCacheService.getCachedPath(uri));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(uri);
            }
            setState(State.Preparing);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        mediaPlayer.reset();
        pendingPlay = null;
        setState(State.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes; stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepare();
            return true;
        }
        mp.reset();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, getNowPlayingText()));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    /** Keeps the playlist's state, the foreground notification and the screens in step with the player. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            final Intent open = new Intent().setClassName(this, ownerScreen).putExtra("fromNotification", true);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the track plays from its uri, not from an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the current track is prepared, so its position and duration can be read. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (hasTrack()) {
            mediaPlayer.seekTo(msec);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
