/*
 * An Android activity that lists a playlist of tracks in a RecyclerView under a bar of player
 * controls, and drives two bound services: an audio playback service and an audio cache service.
 * onStart binds both services and registers four local broadcast receivers. From then on, the
 * ServiceConnection callbacks and the receivers keep the seek bar, play and pause buttons, title
 * line and list rows in step with playback, playlist loading and cache changes. onStop undoes all
 * of this. The playlist is either built in place from resource arrays or loaded and expanded by
 * Audio353598_PlaylistManager, which reports back with broadcasts. A row's context menu can set a
 * track as a system sound after permission steps, share it, download it, control it, or show its
 * metadata, which a background task fetches into a managed dialog.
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

/**
 * The activity is itself the click listener for the control buttons and is passed to
 * PlaylistAdapter for row clicks and row context menus. onCreateContextMenu and
 * onContextItemSelected share one encoding: the group id picks the action and the item id carries
 * the row position.
 */
public class Audio353598 extends AndromoActivity  implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Both colours are replaced in applyToolbarTheme. lightThemeColor tints the main controls and
     * the "on" state of the mode indicators. accentColor tints the shuffle and repeat indicators
     * in their "off" state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int lightThemeColor = 0xDFFFFFFF;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

    /**
     * These track-info fields are filled by setTrackInfoFields and read by onPrepareDialog. They
     * are written to the instance-state bundle so an open info dialog shows the same text after
     * the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Scroll offset of the info dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState, reset to 0 whenever fresh info is shown, and applied by a posted
     * runnable once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Holds the uri of the last live stream whose remote lookup came back null or empty. While a
     * row's uri equals it, isNewTrackInfoUrl returns false and the info dialog opens with empty
     * data instead of fetching again. It is kept across recreation through the bundle.
     */
    volatile String lastBad7Html;

    private View trackInfoView;
    /**
     * metadataTask is the lookup in flight. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed. trackInfoPendingItem is non-null while a lookup is wanted and
     * is saved, so onPrepareDialog restarts the lookup after recreation. showingTrackInfo is true
     * from the time info is shown until the dialog is dismissed.
     */
    MetadataTask metadataTask;
    AudioItem trackInfoPendingItem;
    boolean showingTrackInfo;

    /**
     * All four receivers are registered through this manager in onStart and unregistered in
     * onStop. A null receiver field means it is not registered, which keeps a second onStart from
     * registering a duplicate.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One static checker is shared by all instances of this activity and is used only in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view did not exist yet.
     * It is saved and restored with the instance state, and the service receiver compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private static boolean enabledByDefault = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * cacheService is set when cacheConnection connects. cacheServiceBound keeps onStart from
     * binding a second time and tells onStop whether to unbind.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheServiceApi cacheServiceConnectionRef;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by the blink runnable on each tick, so the label alternates between visible and
     * invisible.
     */
    private boolean timeLabelVisible = false;

    private TextView trackTitleView;

    /**
     * The playlist this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides between load and build in onCreate, saving in onStop and reloading in
     * onRestart, and is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistAdapter to find both a playlist
     * and a service starts track 0, then clears the flag.
     */
    private boolean autoPlayPending;

    private AudioService audioService;
    /**
     * The request code and row index are remembered across the chain of write-settings dialog,
     * settings screen, storage rationale and system permission prompt. The value -1 means nothing
     * is pending. Every path that finishes or abandons a request resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that rapid mode taps replace the shown message instead of
     * queuing several.
     */
    private Toast toast = null;

    // Blinks the current time label while playback is paused.
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView stays null until the first setCurrentTimeText, so blinking before
            // that does nothing.
            if(currentTimeView != null) {
                // The label is shown when the flag is true and the flag is then inverted, so ticks
                // alternate visible, invisible, visible.
                currentTimeView.setVisibility((timeLabelVisible ? View.VISIBLE : View.INVISIBLE));
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Set true when the instance is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * refreshMenuItem is non-null only while the options menu holds a refresh item.
     * refreshProgressRunning records a progress request made before the menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressRunning;
    private boolean needRefreshAction;

    /**
     * Intent extra holding a row index to start once the playlist and the audio service are both
     * available; -1 when absent.
     */
    private static final String INTENT_EXTRA_AUTOPLAY = "AutoPlayTrack";
    private static final String INTENT_EXTRA_NOTIFY = "fromNotification";
    private static final String BUNDLE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This key stores lastBad7Html in the bundle.
     */
    private static final String BUNDLE_EXTRA_LAST_EMPTY_INFO_URI = "LastBad7Html";

    /**
     * The pending item is stored as a Parcelable under this key only when a lookup was wanted at
     * save time.
     */
    private static final String BUNDLE_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_EXTRA_ACTION_RUNNING = "StartProgressWhenActionReady";
    private static final String BUNDLE_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_EXTRA_STATUS_TEXT= "StatusText";

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it to resume the
     * ringtone flow.
     */
    private static final int SAVE_REQUEST_CODE = 50;
    /**
     * Each code is used both as a runtime permission request code and as the selector that maps to
     * a RingtoneManager sound type in requestRingtonePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    /**
     * Each flag gates both adding an entry to a row's context menu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     * showTrackInfo relies on this when called from a lookup callback.
     */
    private final android.os.Handler uiHandler = new android.os.Handler();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAccentColor. It is then passed to
     * AppInfo.colorName for the fallback share text.
     */
    int defaultColorIndex = -1;

    /**
     * Gate for every piece of UI that mirrors playback. It is true only when the service is bound
     * and its playlist isSamePlaylist as this screen's, so a service playing another playlist
     * never moves this screen's seek bar or buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE gives false, which
     * hides the ringtone menu entry and makes setAsSound refuse ringtones.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 (M), changing system settings needs a grant the user gives on a settings screen.
     * On earlier versions the check is skipped and the answer is true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Null or empty messages are ignored. Text is set on the shared Toast before show(), so a
     * newer message replaces the one on screen.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means the colour comes from the theme named by the toolbar_theme
     * attribute; any other value is used as given. accentColor is then a contrast colour derived
     * from lightThemeColor. Each control is looked up by id and skipped when absent. SRC_IN
     * replaces the icon colour while keeping its shape.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                lightThemeColor = ThemeUtils.themeColor(ThemeUtils.themedContext(this, themeRes));
            }
        }
        else {
            lightThemeColor = swatchColor;
        }

        // accentColor starts equal to lightThemeColor so that, when the theme attribute resolves
        // to 0, the indicators simply match the main controls.
        accentColor = lightThemeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.contrastColor(ThemeUtils.themedContext(this, themeRes), lightThemeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(lightThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(lightThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(lightThemeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(lightThemeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(lightThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(lightThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImageView != null) {
            // Only the two mode indicators use accentColor. updateShuffleIndicator and
            // updateRepeatIndicator later switch them to lightThemeColor when a mode is on.
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(lightThemeColor);
        }
    }

    /**
     * Exactly one of play and pause is visible. A playing service counts as playing only for this
     * screen's playlist, so while the service plays another playlist this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is assigned before the view lookup so the text survives to onSaveInstanceState
     * even if the layout has no title view yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Visibility is forced back to VISIBLE because stopping can catch the blink on an invisible
     * tick. This needs currentTimeView, so nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Used on the Stopped state: progress goes to 0 and the label reads 0:00.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * The seek bar is looked up again on each call because onStop drops the cached reference. When
     * the service plays this playlist, the bar is enabled, max is set to the duration, progress
     * and both labels come from the service, and a one-second progress loop starts while playing.
     * Otherwise the bar is disabled.
     */
    private void bindPlayerControls() {
        // Bind to SeekBar for update progress.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Show progress bar corresponding to current playback position.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached.
                    // playTrackAt and onStop clear the cache so the service's now-playing text
                    // replaces the old title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    String totalTime = "0:00";
                    int playbackPosition = audioService.getCurrentPosition();
                    // The service reports -1 when there is no position yet, and the label then
                    // reads 0:00. For example, 65000 ms would be formatted through TimeFormat for
                    // the label.
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        currentTime = TimeFormat.format(playbackPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // The loop is started only while playing. Each progressUpdater run reposts
                        // itself, so pausing ends the loop on the next tick.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service. Programmatic setProgress calls from the
                // updater and receivers arrive with fromUser false and are ignored, so they cannot
                // feed back into seekTo. When another playlist is playing, the drag moves only the
                // label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // After the bar is set up, the buttons are refreshed from the same service state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs every 1000 ms on the seek bar's handler for as long as the service reports playing. The
     * run in which playback has stopped updates the bar once more and posts nothing further. An
     * unknown position of -1 shows 0:00 on the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormat.format(playbackPosition));
                    }
                    else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The first stage of setting a sound on API 23 and later. It remembers the request, then asks
     * the user. OK opens the system write-settings screen for this package with SAVE_REQUEST_CODE,
     * and onActivityResult continues from there. Cancel, any other button, or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int item)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI directs the settings screen to this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.lormelin.badshahnewsongs"));
                        startActivityForResult(intent, SAVE_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The second stage: storage permission. If it is not granted, the user sees a rationale dialog
     * first when the system asks for one, otherwise the system prompt directly, and
     * onRequestPermissionsResult finishes the job. If it is already granted, the request code is
     * mapped to a sound type and acted on immediately. Any other code only clears the pending
     * state.
     */
    private void requestRingtonePermission(final int requestCode, final int item)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = item;
        if(ContextCompat.checkSelfPermission(Audio353598.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the remembered request code, which equals requestCode set
                                // on entry, so the result arrives under the same code.
                                ActivityCompat.requestPermissions(Audio353598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio353598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a cellular radio when the type is ringtone. Each failed check shows a long toast
     * and returns. On success the item, the playlist folder and the type go to SetRingtoneService,
     * and its outcome comes back as a toast from SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The same listener serves both buttons; callers switch on the button argument to tell OK from
     * cancel.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Accepts only the three RingtoneManager types that this activity passes and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeLabel(int soundType) {
        String label = null;

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    /**
     * The playlist's current index moves first, even if nothing ends up playing. The item is read
     * from the adapter, so an index outside the adapter's range or an unbound service means
     * nothing starts. Otherwise the service gets this playlist with retries reset and auto play
     * off, and a play intent with the index is started.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio353598.this, audioService.getClass());
                intent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the cached title view makes the next bindPlayerControls take the
                // service's now-playing text.
                trackTitleView = null;

                // If the connection was lost, it is rebound and onServiceConnected will call
                // bindPlayerControls. If it is still bound, the controls are refreshed now so the
                // progress loop starts.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Rebind to start SeekBar updating.
                    bindPlayerControls();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. Title T, album A and year Y
     * give "T (A, Y)"; title T with only artist B gives "T (B)". Items with a stream URL get the
     * path appended after a space, and with no title the path alone is used. The result goes
     * through R.string.listening_to; it is empty when there is nothing to name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item has a shareable uri, the uri follows the title after one space, so
                // "T (A)" with uri U becomes "T (A) U".
                text = (item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title);
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * data equal to the TrackInfo2.empty() instance counts as no data. With data, the stream's song
     * title follows the item title after two line breaks: "Radio" and "Song" give "Radio", a blank
     * line, then "Song". The stream section lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 data) {
        String shoutcastText;
        if(data != null && data != TrackInfo2.empty()) {
            String delimiter = System.getProperty("line.separator");
            this.trackInfoTitle = (data.getDescription().length() > 0 ? item.title + delimiter + delimiter + data.getDescription() : item.title);

            shoutcastText = getString((data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + delimiter +
                    getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + delimiter +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + delimiter +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + delimiter +
                    getString(R.string.metadata_bitrate, data.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections. Only the title, the stream section and the description can appear.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched data.
        this.trackInfoDescription = item.description;
    }

    /**
     * May be called from a lookup callback, so the dialog work is posted to the main-thread
     * handler. The task and pending fields are cleared first, so a state save from here on no
     * longer asks for a new lookup. The posted code closes the progress dialog, fills the fields,
     * resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
        metadataTask = null;
        trackInfoPendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfoFields(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    // Reconciles the cache state of the playlist items with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the host's playlist and
         * services from the background thread through this reference.
         */
        Audio353598 host;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Boolean result = Boolean.FALSE;

            Playlist playlist = host.playlist;
            if(playlist != null && host.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(host.audioService != null) {
                    boolean currentTrack = false;
                    AudioItem currentItem = null;

                    currentTrack = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service is playing a different playlist, currentItem is
                    // AudioItem.empty(), so isSameAs is false for every row and no row is marked
                    // as playing.
                    currentItem = (currentTrack ? host.audioService.getCurrentItem() : AudioItem.empty());

                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;
                            boolean currentPath = item.isSameAs(currentItem);

                            // Only entries for which isDownloaded reports true are examined
                            // further.
                            if (host.cacheService.isDownloaded(audioPath)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(audioPath);
                                boolean exists = false;

                                // A set downloaded flag is cleared when the cached file is
                                // missing. With caching disabled, exists stays false, so every
                                // flagged entry is cleared in that case.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && host.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String localPath = host.cacheService.getCachedPath(cacheItem.path);
                                        File localFile = new File(localPath);
                                        if (localFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        host.cacheService.setItemFlag(audioPath, false);
                                        result = Boolean.TRUE;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && host.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String localPath = host.cacheService.getCachedPath(cacheItem.path);
                                        File localFile = new File(localPath);
                                        if (localFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        host.cacheService.setItemFlag(audioPath, true);
                                    } else {
                                        host.cacheService.setItemStatus(audioPath, CacheItem.Status.NONE);
                                    }
                                    result = Boolean.TRUE;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto download on, queued rows start downloading, but only
                                // cacheable items that are not live streams.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        host.cacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!currentTrack || !currentPath) {
                                        host.cacheService.setItemStatus(audioPath, CacheItem.Status.STOPPED);
                                        result = Boolean.TRUE;
                                    }
                                }
                            }

                            // The row for the service's current track takes STREAMING or PLAYING
                            // while playing and PAUSED while paused. Any other service state
                            // leaves the status as it is.
                            if (currentTrack && currentPath) {
                                if (host.audioService.isPlaying()) {
                                    host.cacheService.setItemStatus(audioPath, (host.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING));
                                    result = Boolean.TRUE;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(audioPath, CacheItem.Status.PAUSED);
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // This branch repeats the file checks above for when no audio service is
                    // bound; play states are not touched.
                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;

                            if (host.cacheService.isDownloaded(audioPath)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(audioPath);
                                boolean setResult = false;
                                boolean exists = false;

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && host.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String localPath = host.cacheService.getCachedPath(cacheItem.path);
                                        File localFile = new File(localPath);
                                        if (localFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        host.cacheService.setItemFlag(audioPath, false);
                                        setResult = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && host.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String localPath = host.cacheService.getCachedPath(cacheItem.path);
                                        File localFile = new File(localPath);
                                        if (localFile.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        host.cacheService.setItemFlag(audioPath, true);
                                    } else {
                                        host.cacheService.setItemStatus(audioPath, CacheItem.Status.NONE);
                                    }
                                    setResult = true;
                                }

                                if (setResult) {
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's status-change, downloaded, deleted and loaded
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any change in the cache may change a row's download state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service plays this playlist, so events for another
     * playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.example.badshahnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                // Unpack intent details.
                String stateName = intent.getStringExtra("com.example.badshahnewsongs.extra.STATE");
                intent.getIntExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);

                // Update screen according to state passed in intent.
                AudioService.State state = AudioService.State.valueOf(stateName);
                // valueOf above throws if the STATE extra is missing or isn't a State name.
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any blink, and resets progress to 0.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On Stopped the title is blanked unless it currently reads the no_track text.
                    // A null statusText also leaves the title unchanged.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reruns bindPlayerControls, which sets the new duration and restarts
                    // the progress loop.
                    case Playing:
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time label until another state stops the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update list adapter so playing icon updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.badshahnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int playbackPosition = intent.getIntExtra("com.example.badshahnewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);

                    setCurrentTimeText(formatTime(playbackPosition));
                }
            }
            else if ("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Unpack intent details.
                String nowPlayingText = intent.getStringExtra("com.example.badshahnewsongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, new text is replaced
                // by an empty title unless the title already reads no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if( statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.badshahnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.badshahnewsongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when one is attached.
                String message = intent.getStringExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns the outcome of SetRingtoneService into a short toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio353598.this, R.string.sound_set, Toast.LENGTH_SHORT).show();
            }
            else if ("com.example.badshahnewsongs.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio353598.this, R.string.sound_not_set, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the playlist manager's replies. restartPlaylist becomes false when there is no
     * service, or when the service holds a different non-null playlist, so a load never replaces a
     * playlist another screen is playing. LOADED and EXPANDED both adopt the manager's playlist
     * with the saved modes. NOT_LOADED falls back to expanding, and an expand error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restartPlaylist = true;
            String action = intent.getAction();
            if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this reads: no service, or the service has a
                // playlist and it differs. A service with a null playlist keeps restartPlaylist
                // true.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restartPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio353598_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager right away. The same
                    // step is not part of the EXPANDED case, which asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (restartPlaylist) {
                        // Safe because restartPlaylist is true only when audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls are rebuilt because the service may now hold the new playlist
                    // instance.
                    bindPlayerControls();

                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            }
            else if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restartPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio353598_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Callers assign the field playlist to the loaded list before calling, so the comparison
        // with the field below compares against the loaded list too.
        if(audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // prepareComparison runs before matches on each call.
                Playlist.prepareComparison();
                // If the service's playlist matches in content, nothing is re-indexed. If it
                // differs and is a different playlist, the method returns and the service keeps
                // its own.
                if(servicePlaylist.matches(playlist) == false) {
                    if(servicePlaylist.isSamePlaylist(loaded) == false) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's current index no longer points at its current item, that
                    // item is looked up in the loaded list, first as an item and then by uri. For
                    // example, a track at index 4 that moved to index 2 after expansion is
                    // selected at 2.
                    if (currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            currentIndex = loaded.indexOf(newItem);
                            if(currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(newItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the loaded list's current index
                    // unchanged.
                    if(loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state so the adapter shows the
                // right icon.
                loaded.state = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns false for a null uri and for the uri remembered in lastBad7Html. Any other uri
     * counts as new and is fetched.
     */
    private boolean isNewTrackInfoUrl(String uri) {
        return (uri != null && !uri.equals(this.lastBad7Html));
    }

    /**
     * serviceBinding is true from the bindService call until onStop; serviceBound is true while
     * connected. Together they stop onStart from binding twice, and onStop unbinds if either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the ServiceBinder's serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheServiceBound = true;

            // switchToFile is called before loadIfPresent, and the sync starts only after both, so
            // it checks against the cache state these calls leave.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadIfPresent("Audio353598_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheService itself is kept after a disconnect; only the bound flag and
            // cacheServiceConnectionRef are cleared.
            cacheServiceConnectionRef = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // bindPlayerControls is the first use of the new service reference, giving the seek
            // bar and buttons the current playback.
            bindPlayerControls();

            if(audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if(playlist != null) {
                if(audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this screen's playlist
                    // without playing it.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // If the service already plays this playlist, its own instance is adopted
                        // so indexes and state match what is playing. A different playlist on the
                        // service is left alone.
                        if(playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }

                    // An index from the launching intent wins over the pending flag. Both are
                    // consumed here so refreshPlaylistAdapter does not start playback a second
                    // time.
                    if(autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if(autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set from the launch intent in onCreate; -1 means no request. It is consumed by whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.example.badshahnewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences available, the stored name is used, or OFF when nothing is stored. valueOf
     * throws for a stored name that RepeatMode does not define. The playlist and service fallbacks
     * are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                return playlist.repeatMode;
            }
            if(audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works the same way as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The screen's playlist and the service's playlist both take the mode. SHUFFLE reorders them,
     * and the choice is stored, so onCreate, the manager broadcasts and the menus all read the
     * same value back. commit() writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's own copy is shuffled unless it is the playlist shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told directly, then the screen's playlist, the indicator and the stored
     * preference are updated. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor. ONE_TRACK shows the repeat-one icon in
     * lightThemeColor. ALL_TRACKS shows the repeat icon, and the lightThemeColor filter applied
     * after the switch is the one that stays. Any other value gets the repeat icon in accentColor
     * and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = lightThemeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = lightThemeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in accentColor. SHUFFLE only changes the tint to
     * lightThemeColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton =(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = lightThemeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis passed
     * as its maximum age. The answer comes back as a LOADED or NOT_LOADED broadcast, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.LOAD", null, this, Audio353598_PlaylistManager.class);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353598_playlist.json");
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.SAVE", null, Audio353598.this, Audio353598_PlaylistManager.class);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353598_playlist.json");
        // The playlist goes to the manager through a static slot, which is filled before the
        // service is started.
        Audio353598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows the progress state. Without a menu yet, the
     * request is stored and onCreateOptionsMenu replays it. The flag is false once progress is
     * actually shown, so it is not replayed twice.
     */
    private void startRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressRunning = false;
        }
        else {
            // Started once the refresh action exists.
            refreshProgressRunning = true;
        }
    }

    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRunning = false;
    }

    /**
     * Puts a builder playlist carrying the saved modes into the manager's static slot, then passes
     * the resource array ids for files, titles, descriptions and types. The manager saves after
     * expanding and answers with EXPANDED or an error, either of which stops the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353598_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio353598/playlist_824189_681005_353598";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Audio353598_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353598_track_files);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353598_track_titles);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353598_track_descriptions);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353598_track_types);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353598_playlist.json");
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Brings the rows' cache states in line with the files and the player, once both the cache
     * service and a playlist are there. A sync still running for an older playlist is cancelled.
     */
    private void startCacheSync() {
        if(cacheService != null && playlist != null) {
            if(cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The adapter is created once; after that only its playlist is swapped. A cache sync follows
     * the change. The list scrolls to the first row saved by savePlaybackState, then any pending
     * auto play runs.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            // The activity is passed three times alongside the playlist and the row layout.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio353598));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {
            boolean isSame = false;
            if (autoPlayTrack >= 0) {
                isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another
                // playlist. If it is playing anything, or paused on this playlist, it is left
                // undisturbed, and the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                if (autoPlayPending) {
                    isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title is set before the controls stub is inflated below.
        setToolbarTitle(R.string.Audio353598_activity_title);

        // Media controls bar.
        ViewStub box = (ViewStub)findViewById(R.id.music_controls);
        if(box != null) {
            box.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            box.setInflatedId(ViewStub.NO_ID);
            View v = box.inflate();
            if (v == null) {
                box.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here. Later visibility changes in updatePlayPauseButtons use
        // these references.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =(ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =(ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =(ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // setHasFixedSize lets the RecyclerView skip relayout of itself when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColorIndex == -1) {
            defaultColorIndex = AppInfo.getAccentColor(this);
        }

        boolean restoredTrackInfo;

        // Restore instance state.
        if(savedInstanceState != null)
        {
            // restoredTrackInfo is true when the info dialog was open or a lookup was pending at
            // save time. It selects a maximum age of 0 for the playlist load below instead of one
            // day.
            restoredTrackInfo = savedInstanceState.getBoolean(Audio353598.BUNDLE_EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredTrackInfo;
            lastBad7Html = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_LAST_EMPTY_INFO_URI);
            trackInfoPendingItem = (AudioItem)savedInstanceState.getParcelable(Audio353598.BUNDLE_EXTRA_GETTING_TRACK_INFO);
            if(trackInfoPendingItem != null) {
                restoredTrackInfo = true;
            }

            // The dialog text is restored as saved, so onPrepareDialog can refill an info dialog
            // the system re-shows.
            trackInfoTitle = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio353598.BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(Audio353598.BUNDLE_EXTRA_STATUS_TEXT);
            // The saved title is put back on screen before any service connects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressRunning = savedInstanceState.getBoolean(Audio353598.BUNDLE_EXTRA_ACTION_RUNNING);
            needRefreshAction = savedInstanceState.getBoolean(Audio353598.BUNDLE_EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio353598.BUNDLE_EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // An absent extra gives -1, meaning no auto play.
            autoPlayTrack = intent.getIntExtra(Audio353598.INTENT_EXTRA_AUTOPLAY, -1);
            intent.getBooleanExtra(Audio353598.INTENT_EXTRA_NOTIFY, false);
        }

        // Load or build the playlist.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it and the refresh
        // action is enabled. Otherwise the playlist is built synchronously from the resource
        // arrays and shown at once. When the manager is already busy, its broadcast will deliver
        // the playlist; the flags are recomputed only on a fresh start, and progress is shown if
        // it is expanding.
        if(!Audio353598_PlaylistManager.isLoadingOrExpanding(Audio353598.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio353598_track_types, R.array.Audio353598_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge((!showingTrackInfo && !restoredTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio353598/playlist_824189_681005_353598";
                builder = builder.fromResources(this, R.array.Audio353598_track_files, R.array.Audio353598_track_titles, R.array.Audio353598_track_descriptions, R.array.Audio353598_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio353598_track_types, R.array.Audio353598_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio353598_PlaylistManager.isExpanding(Audio353598.this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        Display d = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(d != null) {
            initialRotation = d.getRotation();
        }

        // The controls take theme colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int headerSwatchColor, int theme) {
        // -1 means no swatch, and the controls bar keeps its background.
        if (headerSwatchColor != -1) {
            toolbarColor = headerSwatchColor;

            LinearLayout toolbarCore = (LinearLayout)findViewById(R.id.music_controls);
            if(toolbarCore != null) {
                toolbarCore.setBackgroundColor(toolbarColor);
            }
        }

        // The theme argument goes to applyToolbarTheme, where -1 selects the theme-derived colour.
        applyToolbarTheme(theme);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is either pinned as an always-shown action or removed. Refresh stays only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are written each time the screen loses focus.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's state
     * name and current index. These go to the activity's private preferences;
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstItem = 0;
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Play and pause go to the service as intents. Previous and next are sent to the service only
     * while it plays this playlist; otherwise they move this screen's current index and redraw the
     * list. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // The service takes this activity's playlist, once there is one, and plays its current
            // index, or 0 when there is no playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    if(playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0.
                    intent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", playlist == null?0:playlist.getCurrentIndex());

                    intent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventName();
                    String context = getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The saved preference, not the playlist field, decides the current mode, so the
                // indicators and menus stay in agreement.
                Playlist.ShuffleMode oldMode = getSavedShuffleMode();

                if(oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode oldMode = getSavedRepeatMode();

                switch(oldMode) {
                    case OFF:
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            playTrackAt(position);
            String event = getEventName();
            String context = getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row, for example group 14 with
     * item 7 means play row 7. Info, the sound entries and share come first, each behind its flag.
     * Cacheable non-live rows also get playback entries fitting their state and download entries
     * fitting their cache status.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular radio, matching the check in setAsSound.
            if(ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Tracks that can be cached get the play and download entries that fit their state.
            if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // A row that is the service's current track of this playlist offers pause or
                // resume plus stop; any other row offers play.
                if(isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    if(audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    else {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    }
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                // Rows with no cache service, or no cache entry, count as NONE and get both
                // download entries.
                CacheItem.Status status = (cacheService != null && cacheService.isDownloaded(item.uri) ? cacheService.getCacheItem(item.uri).status : CacheItem.Status.NONE);
                if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if(cacheService != null && cacheService.isInCache(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * An item id of -1 is not one of these row entries and goes to super. Otherwise the group id
     * chosen in onCreateContextMenu selects the action for row itemId.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only sets the pending item and shows the progress dialog; onPrepareDialog
        // starts the actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoPendingItem = selected;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Sound types go through two stages: write-settings access first, then storage
            // permission in requestRingtonePermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_RINGTONE, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemId);
                    return true;
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_NOTIFICATION, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, itemId);
                    return true;
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_ALARM, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_WRITE_ALARM, itemId);
                    return true;
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // When the row yields no text, the share falls back to listening_to
                            // with the colour name from defaultColorIndex.
                            String shareText = (text.length() == 0 ? getString(R.string.listening_to, AppInfo.colorName(this, defaultColorIndex)) : text);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Download and play: a play intent for this row is wrapped in a PendingIntent that the
            // cache service fires once the download is ready. The intent carries the playlist id,
            // the manager's action prefix, an optional title, and a PendingIntent to reload the
            // saved playlist. Separate RequestCodes.next() values keep the two PendingIntents from
            // matching each other.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.example.badshahnewsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio353598_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.badshahnewsongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio353598_PlaylistManager.createLoadIntent(this, "Audio353598_playlist.json");
                        playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the request directly. Otherwise the same
                            // PendingIntent is delivered in a DOWNLOAD intent that starts the
                            // service. Both paths break out of the switch and return true at the
                            // end.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Plain download follows the same bound or intent choice, with auto play off.
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            // Play and resume both go through playTrackAt, which restarts the row through the
            // service.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // playlist; otherwise the selection is consumed and nothing happens.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Restart on the current track seeks to 0 and zeroes its cached progress. On any other
            // row only the cached progress is zeroed, which needs a cache service. The list is
            // redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.example.badshahnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        String event = getEventName();
        String context = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Options not handled here go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position and playlist state before asking the manager to
                // expand the playlist again.
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                String context = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String trackText = "";

                // A service holding a track supplies the share text: its now-playing text unless
                // that is the no_track string, followed by the shareable uri after one space.
                // Otherwise the text comes from the playlist's current item, and the colour-name
                // text is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0) {
                        if (titleText.equals(getString(R.string.no_track)) == false) {
                            trackText = getString(R.string.listening_to, titleText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppInfo.colorName(this, defaultColorIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                // The repeat options are handled only when a playlist exists.
                if(playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
        }

        if(handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Before the menu opens, the shuffle and repeat submenus check the entry matching the saved
     * modes. A repeat mode outside the three cases leaves the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if(sub != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem m = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem m = sub.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked. Pending fields are cleared for every request code,
     * including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the write-settings screen, a granted right continues to the storage stage
     * with the remembered request. A refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SAVE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * When an expandable playlist comes back into view, ads are reset and the manager's saved
     * status picks the action: EXPANDED expands again, SAVED reloads with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio353598_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before handing off to super and is cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when present. The dialog's scroll is read from the live view
     * only while the info dialog is showing; otherwise the last stored trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoPendingItem != null) {
            outState.putParcelable(Audio353598.BUNDLE_EXTRA_GETTING_TRACK_INFO, trackInfoPendingItem);
        }

        outState.putString(Audio353598.BUNDLE_EXTRA_LAST_EMPTY_INFO_URI, lastBad7Html);
        outState.putBoolean(Audio353598.BUNDLE_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Audio353598.BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Audio353598.BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(Audio353598.BUNDLE_EXTRA_ACTION_RUNNING, refreshProgressRunning);
        outState.putBoolean(Audio353598.BUNDLE_EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(Audio353598.BUNDLE_EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(Audio353598.BUNDLE_EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * The audio service is bound with its START action and the cache service with a plain intent,
     * each only when not already bound. Each receiver is registered once, since the fields are
     * null only after onStop. The controls are then refreshed from the service reference held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if(serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.example.badshahnewsongs.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.example.badshahnewsongs.broadcast.STATE_CHANGED");
            matcher.addAction("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            matcher.addAction("com.example.badshahnewsongs.broadcast.POSITION_CHANGED");
            matcher.addAction("com.example.badshahnewsongs.broadcast.TRACK_CHANGED");
            matcher.addAction("com.example.badshahnewsongs.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, matcher);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET");
            matcher.addAction("com.example.badshahnewsongs.SetRingtoneService.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, matcher);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            matcher.addAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            matcher.addAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            matcher.addAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            matcher.addAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, matcher);
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.example.badshahnewsongs.AudioCache.broadcast.STATUS_CHANGE");
            matcher.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DOWNLOADED");
            matcher.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DELETED");
            matcher.addAction("com.example.badshahnewsongs.AudioCache.broadcast.LOADED");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, matcher);
        }

        bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved only while the manager is not already saving or
        // expanding.
        if(playlistExpandable && !Audio353598_PlaylistManager.isSavingOrExpanding(Audio353598.this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked so that a bind still waiting for its connection is also undone.
        if(serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so bindPlayerControls and setTrackTitle look them up again on
        // the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353598_activity_title);
    }

    /**
     * The info dialog's view is inflated when the dialog is created and kept in trackInfoView for
     * onPrepareDialog and state saving. Both OK and cancel clear showingTrackInfo. Cancelling the
     * progress dialog cancels the lookup and removes the dialog, so the next showDialog builds a
     * new one and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio353598.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio353598.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            case DIALOG_GETTING_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoPendingItem = null;
                            Audio353598.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                dialog = progress;
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }


        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Any lookup still running is cancelled, and the service reference is dropped, before
        // super tears down the activity.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoPendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs on each showDialog, including the re-show after recreation. For the info dialog, each
     * section's heading, divider and text are shown only when that field is non-empty. For the
     * progress dialog, this is where the lookup starts, so a restored pending item fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        String title = null;
                        // An empty or null title shows the track_has_no_title string.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scroll to the saved position.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                // The scroll is posted because the ScrollView has no content
                                // height until it has been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case DIALOG_GETTING_INFO: {
                final AudioItem pendingItem = trackInfoPendingItem;
                if(pendingItem != null) {
                    // Live streams use a remote lookup unless the uri is the one remembered as
                    // giving no data; in that case the empty info is shown without waiting. A null
                    // or empty result is remembered under the uri before it is shown.
                    if(pendingItem.type.isLiveStream()) {
                        if(isNewTrackInfoUrl(pendingItem.uri)) {
                            this.trackInfoPendingItem = pendingItem;
                            MetadataTask.TaskListener listener = new MetadataTask.TaskListener() {
                                @Override
                                public void onUpdate(Object data) {
                                    if (data == null || data == TrackInfo2.empty()) {
                                        lastBad7Html = pendingItem.uri;
                                    }
                                    showTrackInfo(pendingItem, (TrackInfo2) data);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                        return;
                    }

                    this.trackInfoPendingItem = pendingItem;
                    MetadataTask.TaskListener listener = new MetadataTask.TaskListener() {
                        @Override
                        public void onUpdate(Object data) {
                            showTrackInfo(pendingItem, (TrackInfo2) data);
                        }
                    };

                    // Assets are opened from the APK under the playlist folder. Opening failures
                    // clear the lookup and show the info with no data, which setTrackInfoFields
                    // turns into the item's own title and description.
                    if(pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        try {
                            String url = pendingItem.uri;
                            String assetsFolder = playlist.folder;
                            // A null or empty folder leaves the uri as is. Folder "music" and uri
                            // "a.mp3" give "music/a.mp3".
                            String assetPath = (assetsFolder != null && "".equals(assetsFolder) == false ? assetsFolder + "/" + url : url);

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            trackInfoPendingItem = null;
                            if(uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Every other item is read by StreamInfoTask from its uri.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{pendingItem.uri});
                    return;
                }

                // With no pending item, the progress dialog is removed on the next main-loop turn,
                // after it has finished appearing.
                if(uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            } break;
        }
    }
}
