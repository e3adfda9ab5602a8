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
 * Lists one playlist, binds AudioService for playback and AudioCacheService for downloads, and
 * follows both through local broadcasts.
 */
public class Audio353609 extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.OnItemClickListener,
				PlaylistAdapter.OnItemContextMenuListener {
	// Checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Replaced by applyToolbarColors in onCreate and whenever the toolbar swatch is ready.
	 */
	private int normalIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	private int toolbarColor;
	private String statusText;

	/**
	 * The audio service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private Audio353609.SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Local broadcast receiver - preferred over passing pending intents to service
	private LocalBroadcastManager broadcastManager;

	// Task to check cache files and update status
	private CacheSyncTask cacheSyncTask;

	// Playback mode preference
	private PlayerType playbackMode = PlayerType.STREAM;

	// Handler for posting to the UI thread
	private final Handler handler = new Handler();

	// UI items
	// Recycler view and layout manager
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	// Track info
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is saved and restored with instance state.
	 */
	AudioItem pendingItem;
	MetadataTask infoTask;
	/**
	 * The last stream URL whose remote info came back empty. Compared by hasNewSource. A stream
	 * URL equal to it skips the remote fetch.
	 */
	volatile String lastLoadedUrl;
	boolean showingTrackInfo;
	// Toolbar menu items
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;


	/**
	 * Receive service when bound
	 *
	 * @return No return value
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			// Mark as bound
			serviceBound = true;

			// Update the seek bar
			updateSeekBar();

			// If paused, change the elapsed time display
			if (audioService.getState() == AudioService.State.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// See if we need to load an updated playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If no playlist in service, copy to it
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// See if this service playlist is a duplicate of this one;
					// if so, we should update the playlist to use the service one
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// See if we were started with a particular playlist index
				if (autoPlayTrack >= 0) {
					// Play the track and reset the playlist start index
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Auto-playing, make sure first track selected
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Update the indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();

			// Mark as bound
			cacheServiceBound = true;

			// Select the cache files
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadIfPresent("Audio353609_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Clears the cache service reference along with the bound flag.
			cacheApi = null;
		}
	};

	// Elapsed time display handling
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips visibility, so repeated runs make the elapsed time blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			// Get the time
			if (audioService != null && seekBar != null) {
				// -1 means no position. The seek bar clamps it to its minimum and the label shows
				// 0:00.
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// If still playing, redo this later
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000L);
				}
			}
		}
	};


	/**
	 * Build now playing text for audio track
	 *
	 * @param audioItem The audio item
	 * @return Now playing text
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", artist "A", album "B" gives "Song (A, B)". If the item shows its
		// URL, the URL follows after a space. With no title only the URL is used, and with neither
		// the text is empty.
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			if (title != null && title.length() > 0) {
				// See whether we have info
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// See if we need to qualify the song title
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				nowPlaying = title;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// Wrapped in the listening_to text; empty when there is nothing to name, so callers fall back.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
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
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Contains load call to library to display ads delayed to allow first screen layout to load
	 *
	 * @return No return value
	 */
	@Override
	public void onDelayedAdLoad() {
		// Let base class perform tasks
		super.onDelayedAdLoad();

		// Load ads
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio353609_activity_title);
	}


	/**
	 * Set shuffle mode with optional message
	 *
	 * @param shuffleMode The shuffle mode
	 * @param message Message to display as toast before updating
	 *
	 * @return No return value
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update playlist(s)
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
				// See if service playlist is a copy of ours; only shuffle if different
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIndicator(shuffleMode);

		// Save preference to preserve across activity restarts
		SharedPreferences prefs = getPrefs();
		// Stored under PLAYLIST_MODE, which getShuffleMode reads back, so the two keys must match.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show overlay to notify user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Update shuffle indicator state
	 *
	 * @param shuffleMode The shufflemode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Update state of shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int resultColor;
			// SEQUENTIAL uses the active colour and resets the drawable. SHUFFLE keeps the current
			// drawable in the normal colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					resultColor = activeIconColor;
					break;

				case SHUFFLE:
					resultColor = normalIconColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(resultColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Set repeat mode with optional message
	 *
	 * @param repeatMode The repeat mode
	 * @param message Message to show in a toast notice
	 *
	 * @return No return value
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// Update started service if present
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update playlists
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the UI
		updateRepeatIndicator(repeatMode);

		// Save preference to make this setting permanent (persist across activity starts)
		SharedPreferences prefs = getPrefs();
		// Stored under REPEAT_MODE, the key getRepeatMode reads.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Update repeat indicator
	 *
	 * @param repeatMode The repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Update indicator to show current repeat mode
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int resultColor;
			// OFF uses the active colour, ONE_TRACK switches to the repeat-one drawable, and other
			// modes use the plain repeat drawable.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					resultColor = activeIconColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					resultColor = normalIconColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					resultColor = normalIconColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(resultColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Show a confirmation dialog before performing an action
	 *
	 * @param message Message to display
	 * @param dialogListener Event handler for button click
	 * @param cancelListener Event handler for cancel action such as cancel button
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener dialogListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Build the dialog
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, dialogListener)
		.setNegativeButton(android.R.string.cancel, dialogListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}


	/**
	 * Request permission to write setting for handling ringtones
	 *
	 * @param what What to request permission of
	 * @param index Index of item to set
	 * @return No return value
	 */
	private void requestWriteSettingsPermission(int what, int index) {
		// Save what to set and where from
		pendingPermissionType = what;
		pendingPermissionTrack = index;

		// Ask user to give us permission to write settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Negative, cancel and any other button clear the pending sound. Only
						// positive keeps it for onActivityResult.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Launch manage write settings activity
								Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeIntent.setData(Uri.parse("package:" + getPackageName()));
								// Request code 50 is matched in onActivityResult, which continues
								// with the pending sound.
								startActivityForResult(writeIntent, 50);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}


	/**
	 * Whether we can write settings to set ringtones
	 *
	 * @return true if possible
	 */
	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}


	/**
	 * Save instance state
	 *
	 * @param outState Bundle for state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A saved pendingItem makes onCreate treat track info as opening and reload the playlist
		// without waiting.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastLoadedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved so a spinner requested before the menu existed still starts after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio353609_activity_title);

		// Inflate the music controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// Keep the inflated layout's own id
			controlStub.setInflatedId(View.NO_ID);

			View inflated = controlStub.inflate();
			if (inflated == null) {
				// Nothing inflated, hide the stub
				controlStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Handle shuffle and repeat indicator clicks
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Wire up the track list
		trackList = (RecyclerView) findViewById(R.id.recycler);

		// Set common properties
		trackList.setHasFixedSize(true);

		// Get a layout manager
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getAccentColor(this);
		}

		boolean openingTrackInfo = false;
		if (savedInstanceState != null) {
			// A restored pendingItem also counts as opening track info.
			openingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = openingTrackInfo;
			lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				openingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we were launched with extra auto-play
		Intent intent = getIntent();
		if (intent != null) {
			// Get the audio track index to auto-play, if given
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Load the playlist
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent. Expandability
		// is read only on first creation and comes from saved state otherwise.
		if (Audio353609_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Read the playlist first
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio353609_track_types,
						R.array.Audio353609_track_files);
				// The refresh action appears only for playlists that can be expanded.
				needRefreshAction = playlistExpandable;
			}

			// Already expanding or loading, so update progress
			if (Audio353609_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			// See if simple playlist or one that needs to load asynchronously
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio353609_track_types,
					R.array.Audio353609_track_files);

			// A plain playlist is built at once from the resource arrays. Its key and owner class
			// must match those used in expandPlaylist.
			if (!playlistExpandable)
			{
				// Load playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio353609/playlist_824189_681005_353609";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio353609_track_files,
						R.array.Audio353609_track_titles,
						R.array.Audio353609_track_descriptions,
						R.array.Audio353609_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				this.playlist = expander.build();

				// Refresh UI
				refreshAdapter();
			}
			else
			{
				needRefreshAction = true;
				if (!showingTrackInfo && !openingTrackInfo) {
					// Reload when older than one day
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
				else {
					// When opening track info, don't wait to reload playlist
					loadPlaylist(0L);
				}
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Build the ads
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize colors
		applyToolbarColors(-1);
	}


	/**
	 * Apply toolbar colors to UI elements
	 *
	 * @param swatchColor Default normal icon color; will be overridden if a valid value is present in theme
	 *
	 * @return no return value
	 */
	private void applyToolbarColors(int swatchColor) {
		int themeColor = swatchColor;
		// -1 marks no swatch colour, so an explicit colour equal to -1 is also treated as absent.
		// With no toolbar theme the previous normal colour is kept.
		if (themeColor == -1) {
			// See if the toolbar theme specifies a color
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themedContext = ThemeUtils.themedContext(this, theme);
				themeColor = ThemeUtils.themeColor(themedContext);
				normalIconColor = themeColor;
			}
		}
		else {
			// Use color from swatch
			normalIconColor = themeColor;
		}

		// Configure active color based on toolbar background
		activeIconColor = normalIconColor;
		// Without a toolbar theme the active colour equals the normal one, so indicators look the
		// same in both states.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themedContext = ThemeUtils.themedContext(this, theme);
			activeIconColor = ThemeUtils.contrastColor(themedContext, normalIconColor);
		}

		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}

		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Update shuffle and repeat indicators
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalIconColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// A background of -1 leaves the controls' background as it is. Icon colours are always
		// reapplied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(iconColor);
	}


	/**
	 * Refresh playlist
	 *
	 * @return No return value
	 */
	private void refreshAdapter() {
		// Do nothing if list is not present
		if (trackList == null) {
			return;
		}

		// Create the adapter, or hand the new playlist to the existing one
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353609);
			trackList.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		// Restore position from prefs
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(listIndex);
			}
		}

		// See if we were started with a particular playlist index
		if (playlist != null && audioService != null) {
			// && binds tighter than ||, so this plays when the service is active, or when it is
			// paused on a different playlist. A service paused on this same playlist is left
			// alone, so its paused track is not restarted. autoPlayTrack is reset in every case,
			// so the request is tried only once.
			if (autoPlayTrack >= 0) {
				boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameService) {
					// Play the track
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Returning here leaves autoPlayPending set for a later call.
				if (!autoPlayPending) {
					return;
				}
				boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameService) {
					// Auto-playing, make sure first track selected
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}


	@Override
	protected Dialog onCreateDialog(final int id) {
		// Create the desired dialog based on the specified id
		switch (id)
		{
			// Dialog 2 shows track info and dialog 3 is the progress shown while fetching it.
			// showDialog and removeDialog use these ids.
			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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

			case 3:
				// Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the task and remove the dialog
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;

			default:
				return super.onCreateDialog(id);
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh the playlist
		if (playlistExpandable) {
			AdHelper.resetAds();

			// Attempt to reload the song list if needed
			PlaylistStatus status = Audio353609_PlaylistManager.readStatus(this);
			// EXPANDED expands again and SAVED loads with a one-day age limit. Other statuses do
			// nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Track info
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Move scrollview later when the contents are ready
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Scrolling happens only when a description is shown, restoring the
							// offset saved in onSaveInstanceState.
							if (scrollView != null) {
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
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Getting track info
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						// A stream's remote info is fetched only when its URL is non-null and
						// differs from lastLoadedUrl. Otherwise the dialog opens at once with
						// empty info.
						if (hasNewSource(item.uri)) {
							MetadataTask.TaskListener taskListener = new MetadataTask.TaskListener() {
								@Override
								public final void onPreUpdate() {
								}

								@Override
								public final void onUpdate(final Object result) {
									// A stream that gave no info is not asked again
									if (!(result instanceof TrackInfo2) || result == TrackInfo2.empty()) {
										lastLoadedUrl = item.uri;
									}
									// Show the dialog for the current item
									showTrackInfo(item, (result instanceof TrackInfo2 ? (TrackInfo2) result : TrackInfo2.empty()));
								}
							};

							// For streams, use a remote info task
							RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
							infoTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
						else {
							// Show the dialog for the current item
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						MetadataTask.TaskListener taskListener = new MetadataTask.TaskListener() {
							@Override
							public final void onPreUpdate() {
							}

							@Override
							public final void onUpdate(final Object result) {
								// Show the dialog for the current item
								showTrackInfo(item, (result instanceof TrackInfo2 ? (TrackInfo2) result : TrackInfo2.empty()));
							}
						};

						// Localized asset, use the local info task
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(taskListener);
							infoTask = assetTask;
							try {
								// Split up based on directory
								String url = item.uri;
								// Asset paths get the playlist folder as a prefix. Folder "music"
								// and url "a.mp3" give "music/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}

								// openFd throws IOException when the asset is missing or stored
								// compressed.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Show what is known without the tags
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(taskListener);
							infoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								// Nothing to show
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}


	/**
	 * Whether the source differs from the last one loaded
	 *
	 * @param url Source URL
	 * @return <code>true</code> if the URL is new
	 */
	private boolean hasNewSource(String url) {
		// A null URL counts as not new. Equality is exact string comparison.
		return url != null && !url.equals(lastLoadedUrl);
	}


	/**
	 * Whether the device has a phone, so a ringtone can be used
	 *
	 * @return <code>true</code> if ringtones can be set
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		// Valid if not present or if there is a phone type
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Set sound, asking for external storage permission if needed.
	 *
	 * @param what What to set as; 1 ringtone, 2 notification, 3 alarm
	 * @param index Index of item to set
	 */
	private void setSoundWithPermission(int what, int index) {
		// This holds the external storage permission. Write-settings access is checked separately
		// by canWriteSettings.
		final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// Save what to set and where from
		pendingPermissionType = what;
		pendingPermissionTrack = index;

		// Ensure we have access to write external storage to save mp3 file
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				storagePermission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					storagePermission)) {
				// Explain why the permission is needed first
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Request the storage permission
										ActivityCompat.requestPermissions(Audio353609.this,
												new String[]{
														storagePermission
												},
												pendingPermissionType);
										break;

									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
			else {
				// Request the storage permission
				ActivityCompat.requestPermissions(this,
						new String[] {
								storagePermission
						},
						what);
			}
		}
		else {
			// Already have the permission, set type
			switch (what) {
				// Only 1, 2 and 3 map to a sound type. Any other value does nothing, and the
				// pending values are still reset.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Reset after setting
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}


	/**
	 * Ask the ringtone service to set a track as a sound
	 *
	 * @param index Index of item to set
	 * @param type Ringtone manager sound type
	 */
	private void setRingtone(int index, int type) {
		// The checks run in order: storage mounted, playlist present, valid index, not a stream,
		// and for ringtones a phone. Each failure shows its own toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony. Notification and alarm sounds may be
					// set on devices without a phone.
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}


	/**
	 * Get the display name of a sound type
	 *
	 * @param type Ringtone manager sound type
	 * @return Name of the sound type
	 */
	private String getSoundTypeName(int type) {
		int nameResId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;

			default:
				// setRingtone passes only the three RingtoneManager types. Any other value throws
				// here.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}


	/**
	 * Prepare context menu
	 *
	 * @param menu Menu
	 * @param position Position of selected item
	 *
	 * @return No return value
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Do nothing if no playlist or no such item
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			// Set context menu title based on selected item
			menu.setHeaderTitle(audioItem.title);

			// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
			// share) and the item id carries the track position. onContextItemSelected reads both
			// back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is also hidden on devices without a phone. The handler does not
		// recheck this, but setRingtone does.
		if (ringtoneAllowed && isPhoneDevice()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// Play and download actions that fit the state of a track that can be cached (groups 11-19)
		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
				if (audioService.isPlaying()) {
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
			CacheItem.Status status = (cacheService != null && cacheService.isDownloaded(audioItem.uri) ? cacheService.getCacheItem(audioItem.uri).status : CacheItem.Status.NONE);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheService != null && cacheService.isInCache(audioItem.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	// Pending sound setting while asking for permission
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Context menu item selection
	 *
	 * @param item Selected item
	 *
	 * @return true if consumed
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position. An id of -1 is passed to the superclass.
		int track = item.getItemId();
		if (track != -1) {
			// Handle item selection
			int actionId = item.getGroupId();
			switch (actionId) {
				case 1:
					// Ringtone
					if (ringtoneAllowed) {
						// Write-settings access is asked for first. Its result path calls
						// setSoundWithPermission, which then checks storage permission.
						if (canWriteSettings()) {
							setSoundWithPermission(1, track);
						}
						else {
							requestWriteSettingsPermission(1, track);
						}
					}
					break;

				case 2:
					// Notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, track);
						}
						else {
							requestWriteSettingsPermission(2, track);
						}
					}
					break;

				case 3:
					// Alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, track);
						}
						else {
							requestWriteSettingsPermission(3, track);
						}
					}
					break;

				case 4:
					// Share
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(track);
							if (audioItem != null) {
								// Build now playing text
								String nowPlaying = buildNowPlayingText(audioItem);

								// Fall back to a default text
								if (nowPlaying.length() == 0) {
									String colorName = AppInfo.colorName(this, defaultColor);
									nowPlaying = getString(R.string.listening_to, colorName);
								}

								// Create the message
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
						}
					}
					break;

				case 6:
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Separate request codes keep the play PendingIntent and the
							// playlist-load PendingIntent distinct.
							int selectIntentRequestCode = RequestCodes.next();

							Playlist pendingServicePlaylist = playlist;
							String trackTitle = audioItem.title;

							// Play action is used since this may need to also create
							// the playlist when not available
							Intent selectIntent = new Intent("com.example.badshahnewsongs.audio.action.PLAY", null,
									this, AudioService.class);
							selectIntent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", track);
							selectIntent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);

							// Set pending service playlist
							if (pendingServicePlaylist != null) {
								selectIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_ID",
										pendingServicePlaylist.id);
							}

							// Add local playlist manager prefix
							selectIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
									Audio353609_PlaylistManager.getActionPrefix());

							// Set title for updating cache item entry when autoplay is requested
							if (trackTitle != null && !trackTitle.isEmpty()) {
								selectIntent.putExtra("com.example.badshahnewsongs.extra.TITLE", trackTitle);
							}

							// Set intent for loading playlist on download completion
							Intent loadIntent = Audio353609_PlaylistManager.createLoadIntent(this,
									"Audio353609_playlist.json");
							selectIntent.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this,
									selectIntentRequestCode, selectIntent, 0);
							if (autoPlayIntent != null) {
								// Issue download through the cache service if available
								if (cacheService != null) {
									// With a bound cache service the download starts directly.
									// Otherwise the cache service is started with the same URL,
									// autoplay flag and play intent as extras.
									cacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else {
									final boolean autoPlay = true;
									Intent launchIntent = new Intent("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									launchIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", audioItem.uri);
									launchIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", autoPlay);
									launchIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(launchIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri);
							}
							else {
								// Plain download, no autoplay
								final boolean autoPlay = false;
								Intent launchIntent = new Intent("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								launchIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", audioItem.uri);
								launchIntent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", autoPlay);
								startService(launchIntent);
							}
						}
					}
					break;

				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					// Play
					playTrackAt(track);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						// Clear any start index
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						// Clear any start index
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case 18:
					// Restart from the beginning
					if (audioService != null && playlist != null) {
						boolean resumeHandled = false;
						// The cached progress is reset even when the service plays another list.
						// The list is redrawn only if something was reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							// Clear any start index
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							// Seek to beginning
							audioService.seekTo(0);

							// Update cached progress
							if (cacheService != null) {
								String url = playlist.getUri(track);
								cacheService.setItemProgress(url, 0);
							}
							resumeHandled = true;
						}
						else {
							// Update cached progress now
							if (cacheService != null) {
								String url = playlist.getUri(track);
								cacheService.setItemProgress(url, 0);
								resumeHandled = true;
							}
						}

						// Refresh UI
						if (resumeHandled) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(audioItem.uri);
							}
							else {
								Intent launchIntent = new Intent("com.example.badshahnewsongs.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								launchIntent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", audioItem.uri);
								startService(launchIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * Play track at index
	 *
	 * @param index Index of track to play
	 */
	private void playTrackAt(int index) {
		// Set the current track
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Determine which track to play
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// Nothing is sent when there is no adapter or no bound service, though the playlist's
		// current index has already moved.
		AudioItem trackItem = (adapter != null ? adapter.getItem(index) : null);
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", index);

			startService(playIntent);

			// Clear title to reset player row
			trackTitleView = null;

			// When not bound, binding with the play intent lets onServiceConnected refresh the
			// seek bar. When bound, it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Save the list position when leaving
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		// Set to true again in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}


	@Override
	protected void onDestroy() {
		// Cancel any running track info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Handle click
	 *
	 * @param view The view that was clicked
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Hand our playlist, once there is one, to the service
						if (playlist != null) {
							audioService.setPlaylist(playlist);
						}
						audioService.retryCount = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays the playlist's current index, or 0 without a playlist.
						playIntent.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						playIntent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case R.id.prev:
					// See if current track is part of playlist
					if (isPlayingThisPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else {
						// Move playlist back and make sure the view is refreshed
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else {
						// Advance playlist forward and make sure the view is refreshed
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
					switch (shuffleMode) {
						case SEQUENTIAL:
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							break;

						default:
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							break;
					}
					break;

				case R.id.indicator_repeat:
					// Toggle repeat mode
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
					switch (repeatMode) {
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
					break;

				default:
					break;
			}
		}
	}


	/**
	 * Whether we are playing this playlist or not
	 *
	 * @return <code>true</code> if service and playlist are running and same
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The track comes from pendingPermissionTrack, so it must still hold the index saved
			// before the request. A denied request sets nothing.
			case 1:
				// Storage permission for the ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// Storage permission for the notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Storage permission for the alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, including denials and codes handled by
		// the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}


	/**
	 * Handle result from the write settings screen
	 *
	 * @param requestCode The request code sent
	 * @param resultCode The result code result
	 * @param data Intent data containing any result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The pending sound goes ahead only if write-settings access is now granted and both
		// pending values are still set. Otherwise they are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Settings may be written now; continue with the pending sound
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Set the current time text
	 *
	 * @return No return value
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Set the total time text
	 *
	 * @return No return value
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * Get the event name for this class
	 *
	 * @return Event name
	 */
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Handle selection of a track in the list
	 *
	 * @param position Playlist item position
	 */
	@Override
	public final void onItemClick(int position) {
		// Do nothing if selection is not valid
		if (position < 0) {
			return;
		}

		// Play the newly-selected track
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Save current playback state to preferences
	 *
	 * @return No return value
	 */
	private void savePlaybackState() {
		// NO_POSITION is saved as 0. refreshAdapter reads listIndex back.
		if (trackLayoutManager != null) {
			int currentPosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == RecyclerView.NO_POSITION) {
				currentPosition = 0;
			}

			// Save the shown track
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate activity options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is removed when hidden. The refresh item is kept only when needed, and
		// its reference is nulled when removed so the spinner waits.
		if (shareMenuVisible) {
			// Always show the share item in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Save the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start rotating the sync item if running
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Option item selection handler
	 *
	 * @param item Menu item selected
	 *
	 * @return true if consumed
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Set playlist repeat mode to none
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// Set playlist repeat mode to all
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				// Set playlist repeat mode to single track
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				// Set playlist shuffle mode to shuffle
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				// Set playlist shuffle mode to sequential
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.refresh:
				savePlaybackState();

				// Re-show spinner, expand playlist, and reload
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
				String nowPlaying = "";
				// The service's title is used unless it is the no-track text. The item's URL is
				// appended after a space when it shows one.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Fall back to a default text
				if (nowPlaying.length() == 0) {
					String colorName = AppInfo.colorName(this, defaultColor);
					nowPlaying = getString(R.string.listening_to, colorName);
				}

				// Create the message
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;

			case R.id.stop:
				// Stop the service
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		// Send to super handler if not
		return handled ? true : super.onOptionsItemSelected(item);
	}


	/**
	 * Get the preferences instance for player
	 *
	 * @return Shared preferences instance for player
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.badshahnewsongs.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * Get the repeat mode from preferences
	 *
	 * @return Repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Read repeat mode preference
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		// The default is OFF's name, so the key is null only if getPrefs returns null. Only then
		// are the playlist, service or OFF used.
		String repeatModeKey = (prefs != null ? prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) : null);
		if (repeatModeKey != null) {
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeKey);
		}
		if (repeatMode == null) {
			// Use from playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}


	/**
	 * Get the shuffle mode from preferences
	 *
	 * @return Shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Read shuffle mode preference
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		// Defaults to SEQUENTIAL's name, so the fallbacks below run only when getPrefs returns
		// null.
		String shuffleModeKey = (prefs != null ? prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) : null);
		if (shuffleModeKey != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeKey);
		}
		if (shuffleMode == null) {
			// Use from playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	/**
	 *=========================================================================
	 * UI CONTROL
	 *=========================================================================
	 */

	/**
	 * Start play position refresh runner
	 *
	 * @return No return value
	 */
	private void updateSeekBar() {
		// Get the seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is enabled only while the service plays this playlist. Its maximum is the
		// track duration, and the listener is replaced on each call.
		if (seekBar != null) {
			// See if the service is playing this playlist
			if (audioService != null && isPlayingThisPlaylist()) {
				// Enable the seek bar
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set the seek bar range and position
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Refresh totals
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// If still playing, redo this later
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If user initiated, set player and time indicator
						if (fromUser && audioService != null) {
							// Only seek a service playing this playlist
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Show play or pause button
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Display a toast
	 *
	 * @param message The message
	 *
	 * @return No return value
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so a new message replaces the shown one instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only when asked for and the service plays this playlist. Exactly one of
		// the two buttons is visible.
		boolean playing = showPause && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 *=========================================================================
	 * PLAYLIST HANDLING
	 *=========================================================================
	 */

	/**
	 * Show track details
	 *
	 * @param item Track to show details for
	 * @param trackInfo TrackInfo entity with details
	 *
	 * @return No return value
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Clear the running task
		infoTask = null;
		// These are cleared before the post. A later cancel of the progress dialog then finds no
		// task and no pending item.
		pendingItem = null;

		// Display the track info in a dialog box
		if (handler != null) {
			// The dialog work is posted to the UI-thread handler because this method is reached
			// from task callbacks and from the IOException path.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog
					removeDialog(3);

					final String lineSeparator = System.getProperty("line.separator");

					// Update properties
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						// With a description, the title gets it after a blank line. For example,
						// title "Song" and description "Live" give "Song", two line separators,
						// then "Live".
						trackInfoTitle = trackInfo.getDescription().length() > 0
								? item.title + lineSeparator + lineSeparator + trackInfo.getDescription()
								: item.title;

						// Build the metadata string
						trackInfoShoutcast = (trackInfo.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared, so onPrepareDialog hides their
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewSource(item.uri);
				}
			});
		}
	}


	/**
	 * Ask the playlist manager to load the saved playlist
	 *
	 * @param maxAgeMilliseconds Max age in milliseconds before the playlist is expanded again
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent i = new Intent("com.example.badshahnewsongs.Audio353609.PlaylistManager.action.LOAD", null, this,
				Audio353609_PlaylistManager.class);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353609_playlist.json");
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}


	/**
	 * Ask the playlist manager to expand the playlist from resources
	 */
	private void expandPlaylist() {
		// The expander is handed to the manager as the current playlist before the service starts.
		// The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent intent = new Intent("com.example.badshahnewsongs.Audio353609.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio353609_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio353609/playlist_824189_681005_353609";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio353609_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio353609_track_files);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio353609_track_titles);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio353609_track_descriptions);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio353609_track_types);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353609_playlist.json");
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}


	/**
	 * Ask the playlist manager to save the current playlist
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.badshahnewsongs.Audio353609.PlaylistManager.action.SAVE", null, this,
				Audio353609_PlaylistManager.class);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353609_playlist.json");
		// The manager must hold our playlist before the save request reaches the service.
		Audio353609_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Bring the service up to date with a newly loaded playlist
	 *
	 * @param loadList The loaded playlist
	 */
	private void syncServicePlaylist(Playlist loadList) {
		if (audioService != null && loadList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();

				// The position is carried over only when the service's list differs from ours but
				// is the same playlist as the loaded one. If the service plays some other
				// playlist, this returns early and the service keeps its own list. setPlaylist
				// below is then never reached.
				if (!servicePlaylist.matches(playlist)) {
					// Only carry over the position when the service has the same list
					if (!servicePlaylist.isSamePlaylist(loadList)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if its item at that index is the
					// service's current item. Otherwise the current item is looked up in the
					// loaded list, first by item and then by URL. A result of -1 fails
					// isValidIndex below, and the loaded list's current index stays as it was.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the track on the new playlist by item or URL
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = loadList.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = loadList.indexOfUri(serviceItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (loadList.isValidIndex(trackIndex)) {
						loadList.setCurrentIndex(trackIndex);
					}
				}

				// Copy the service player state
				loadList.state = audioService.getState();
			}

			// Set the service to the loaded playlist
			audioService.setPlaylist(loadList);
			audioService.retryCount = 0;
		}
	}


	/**
	 * Bring the cache state of the list up to date once the cache service and a playlist are there
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}


	/**
	 * Whether the cached file exists
	 *
	 * @param path Cache file name
	 * @return <code>true</code> if the file is present
	 */
	private boolean isCachedFilePresent(String path) {
		// False without a cache service or with a null or empty path.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}


	/**
	 *=========================================================================
	 * BROADCAST RECEIVER
	 *=========================================================================
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// See if we are currently playing
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.example.badshahnewsongs.broadcast.STATE_CHANGED".equals(action)) {
				// Read passed player status
				String stateName = intent.getStringExtra("com.example.badshahnewsongs.extra.STATE");

				// Update status based on state
				AudioService.State playerState = AudioService.State.valueOf(stateName);
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// Reset timer
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							if (currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Clear the title unless it shows no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkRunner != null) {
							if (currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;

					default:
						break;
				}

				// Notify adapter
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.badshahnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.example.badshahnewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.example.badshahnewsongs.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// Clear if needed
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				else {
					// No text, show that there is no track
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.example.badshahnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.example.badshahnewsongs.broadcast.ERROR".equals(action)) {
				// Show the error message
				String message = intent.getStringExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraw the list with the new cache state
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * True when a spin was requested before the refresh menu item existed.
	 */
	private boolean refreshSpinning;
	private Playlist playlist;
	private CacheServiceApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * -1 means not yet resolved from AppDefaults.
	 */
	int defaultColor = -1;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(context, R.string.sound_set, Toast.LENGTH_SHORT).show();
			}
			else if ("com.example.badshahnewsongs.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, R.string.sound_not_set, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See whether the service has no playlist or the same one
				boolean sameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Get the currently-stored repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Load the playlist
				Playlist loadList = Audio353609_PlaylistManager.getCurrentPlaylist();
				if (loadList != null) {
					playlist = loadList;

					// Update the playlist with the stored repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service
					syncServicePlaylist(playlist);

					// Refresh UI
					refreshAdapter();

					// Update shuffle indicator
					updateShuffleIndicator(getShuffleMode());

					// Update repeat indicator
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist now, since this might have
					// changed shuffle or repeat mode
					savePlaylist();

					// If the service is the same playlist, make sure it gets the playlist again
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update the seek bar
					updateSeekBar();

					// Update the elapsed time display if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}
			else if ("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See whether the service has no playlist or the same one
				boolean sameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Get the currently-stored repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Load the playlist
				Playlist loadList = Audio353609_PlaylistManager.getCurrentPlaylist();
				if (loadList != null) {
					playlist = loadList;

					// Update the playlist with the stored repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service
					syncServicePlaylist(playlist);

					// Refresh UI
					refreshAdapter();

					// Update shuffle indicator
					updateShuffleIndicator(getShuffleMode());

					// Update repeat indicator
					updateRepeatIndicator(getRepeatMode());

					// If the service is the same playlist, make sure it gets the playlist again
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when no playlist was available.
				stopRefreshSpinner();
			}
			else if ("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist was saved
			}
			else if ("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Show error state
				String status = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Start refresh icon rotating
	 *
	 * @return No return value
	 */
	private void startRefreshSpinner() {
		// Without the menu item the flag defers the start to onCreateOptionsMenu. It is false once
		// the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			// Start once the menu item is available
			refreshSpinning = true;
		}
	}


	// UI items
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stop refresh icon spinning
	 *
	 * @return No return value
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops any deferred start.
		refreshSpinning = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind the playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.example.badshahnewsongs.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind the cache service
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Listen for cache changes
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.example.badshahnewsongs.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.example.badshahnewsongs.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Listen for service messages
		if (audioServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.example.badshahnewsongs.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.example.badshahnewsongs.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.example.badshahnewsongs.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.example.badshahnewsongs.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
		}

		// Listen for ringtone result
		if (ringtoneReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET");
			playerFilter.addAction("com.example.badshahnewsongs.SetRingtoneService.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, playerFilter);
		}

		// Load updated playlist
		if (playlistReceiver == null) {
			IntentFilter remoteFilter = new IntentFilter("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_LOADED");
			remoteFilter.addAction("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			remoteFilter.addAction("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_SAVED");
			remoteFilter.addAction("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			remoteFilter.addAction("com.example.badshahnewsongs.Audio353609.PlaylistManager.broadcast.ERROR");
			remoteFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, remoteFilter);
		}

		// Refresh the seek bar and timer if playing this item
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No save is requested while the manager is already saving or expanding.
		if (playlistExpandable && !Audio353609_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any inflight task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Stop listening for service messages
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Stop listening for playlist update messages
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Set the track title text
	 *
	 * @return No return value
	 */
	private void setTrackTitle(String title) {
		// statusText is kept for instance state and for the no-track comparisons.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Media pane
	private static boolean BLINK_MEDIA_INFO = true;

	// Title blink items
	private boolean titleBlinkVisible = false;

	// Device rotation
	private int displayRotation = -1;

	// Initial track to play
	private int autoPlayTrack = -1;
	// Whether playlist is expandable or not
	private boolean playlistExpandable;
	// Whether auto-play is pending or not
	private boolean autoPlayPending;

	// Service status
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Whether we are retaining instance or not
	private boolean retainingInstance;

	// Menu allow preferences
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private Toast toast = null;
	private boolean shareMenuVisible = true;

	/**
	 * Brings the cache state of the playlist items up to date
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio353609 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on every item, so cancelling the task in onStop
					// ends it between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Keeps the downloaded flag in line with the file on disk. A
								// flagged entry whose file is missing, or whose storage is
								// unavailable, loses the flag.
								if (cacheItem.downloaded) {
									// Downloaded file gone
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads are restarted only when downloading is allowed
								// and the item is a downloadable, non-streamed file.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									// Restart queued downloads
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// isCurrent only counts together with playingThis. The empty item used
							// for another playlist never marks a row current.
							if (playingThis && isCurrent) {
								// Mirror the player state on the current item
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									}
									else {
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else {
									// Neither playing nor paused, such as stopped or preparing,
									// leaves the current row's status untouched and moves on.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the downloaded flag and DOWNLOADED status
					// are reconciled. Play states are not changed.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any cache entry changed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and at least one cache entry
			// changed.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
