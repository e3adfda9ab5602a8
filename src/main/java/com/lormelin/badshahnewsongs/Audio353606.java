/*
 * Shows an audio playlist with transport, shuffle and repeat controls, driving a bound
 * AudioService for playback, a bound AudioCacheService for downloads and
 * Audio353606_PlaylistManager for loading, expanding and saving the playlist. The playlist is
 * built from resource arrays in onCreate or arrives later through the manager's broadcasts;
 * refreshPlaylistView then shows it and syncServicePlaylist reconciles it with the service's copy.
 * onStart binds both services and registers four local receivers, and onStop undoes both. Modes
 * persist in shared preferences, and a per-track context menu sets sounds, shares, shows metadata
 * and manages downloads.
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
 * The activity is its own button click listener, item click listener and context menu listener, so
 * refreshPlaylistView passes this for all three when it creates the PlaylistAdapter.
 */
public class Audio353606 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStart
	 * and playTrack read it, together with serviceBinding, to decide whether another bindService
	 * call is needed.
	 */
	private boolean serviceBound;

	/**
	 * Set when the cache service connects. startCacheSync runs only while it is true, and onStop
	 * unbinds the cache connection only when it is set.
	 */
	private boolean cacheBound;

	/**
	 * Created and registered in onStart only when null, then unregistered and set back to null in
	 * onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The CacheSyncTask in flight, if any. startCacheSync cancels it before starting a new one and
	 * onStop cancels it, so at most one sync runs for this activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Completes the binds made in onStart and playTrack. In order, it stores the service,
	 * refreshes the seek bar, reconciles the displayed playlist with the service's one, runs any
	 * pending autoplay, and finally redraws the shuffle and repeat icons from the persisted modes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service; the object read here stays in
			// audioService until onDestroy clears it, and most methods only test that field for
			// null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			bindSeekBar();

			// When the service is already paused as the activity attaches, the blinking time
			// display is started here, because the paused case in AudioServiceReceiver only runs
			// when a state change is broadcast.
			if (audioService.getState() == AudioService.State.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}

			// See if we can update the playlist with a newer persisted one
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// When the service holds the same playlist, its copy replaces the activity's,
					// so the list shows the service's current index and state. Autoplay is
					// switched off and the retry count reset so adopting the playlist does not
					// start playback.
					if (playlist.isSamePlaylist(p))
					{
						// Same playlist as persisted
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false); // Don't start playing

						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null)
							a.setPlaylist(p);
					}
				}
				else
				{
					// Service has no playlist, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// An autoplay index from the launching intent wins over pendingRefresh, which
				// plays track 0. Both flags are reset after use, so each request plays once. If
				// the playlist was still null at this point, refreshPlaylistView handles
				// autoPlayTrack when the playlist arrives.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Ensure that shuffle icon is properly set
			updateShuffleIcon(getShuffleMode());
			// Ensure that repeat icon is properly set
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is switched to its shared data file, this activity's own cache
	 * file is loaded if present, and only then does startCacheSync read cache items, so the sync
	 * sees the loaded entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadIfPresent("Audio353606_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			boundService = null;
		}
	};

	// Stores current time and total time components
	private TextView currentTimeView, totalTimeView, titleView;
	// Pause and play icons
	private ImageButton playButton, pauseButton;
	// Seek bar for track progress
	private SeekBar seekBar;

	/**
	 * Created in onCreate. Its adapter is only set by refreshPlaylistView once a playlist exists,
	 * so getAdapter() can return null and every caller here checks for that.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each of the four receivers is created and registered in onStart only while null and
	 * unregistered and nulled in onStop, so a start and stop pair leaves no registration behind.
	 */
	private AudioServiceReceiver serviceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	private static boolean featureEnabled = true;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo. It only feeds the fallback share text
	 * built from the colour's name.
	 */
	int accentColor = -1;

	/**
	 * A sound request waiting on a permission: pendingRequestCode is the type (1 ringtone, 2
	 * notification, 3 alarm) and pendingTrackIndex the playlist position. Both -1 means none. They
	 * carry the request across the settings screen and the runtime permission dialog and are reset
	 * when the request ends either way.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True while the track info dialog should be visible. It is saved across recreation, and when
	 * restored it makes onCreate ask the manager to load with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * These fields hold the text for dialog 2. showTrackInfo fills them, onPrepareDialog reads
	 * them and hides each row whose value is null or empty, and all of them are saved and restored
	 * with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Parcelled in onSaveInstanceState; a non-null value after recreation marks a fetch that was
	 * in progress, which onCreate treats like a visible dialog when choosing the load age.
	 */
	AudioItem pendingTrackItem; // Item whose info we're fetching
	/**
	 * Cancelled from onDestroy and from the progress dialog's cancel listener; showTrackInfo sets
	 * it back to null when a result arrives.
	 */
	MetadataTask pendingTask; // What we are doing on behalf of the dialog

	/**
	 * Holds the uri of the last live stream whose remote info came back null or empty; isNewHtml
	 * returns false for that uri, so dialog 3 shows empty info instead of querying again. It is
	 * written from a listener that may run on a background thread and read on the UI thread, hence
	 * volatile.
	 */
	volatile String lastHtml;

	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist; // Can be null
	private CacheServiceApi boundService;
	private Toast toast = null;
	/**
	 * applyThemeColors replaces this with the toolbar title colour or the theme's override colour.
	 * inactiveColor starts equal to it and becomes a contrast colour only when the theme defines a
	 * toolbar_theme override.
	 */
	private int activeColor = 0xdfffffff; // White with slightly less alpha
	private int inactiveColor = activeColor;
	private boolean serviceBinding = false; // True if we're in the process of binding to the service
	/**
	 * Decided in onCreate from the track types and files arrays. When true the playlist comes from
	 * the manager service, onStop saves it, onRestart reloads or re-expands it, and the refresh
	 * menu item is offered.
	 */
	private boolean playlistExpandable; // True if a playlist can be expanded from another source
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinking = false;
	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready. The service
	 * connection and refreshPlaylistView clear it after acting on it.
	 */
	private boolean pendingRefresh;

	private int autoPlayTrack = -1; // Track to play once the service and playlist are ready, or -1 if unspecified.

	// Refresh UI
	private MenuItem refreshMenuItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts the spinner then. It is saved across recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * The last text passed to setTrackTitle, saved and restored so the toolbar status survives
	 * recreation, and compared against no_track when playback stops.
	 */
	private String statusText;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Yields the string audio_event.
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Play, pause and stop always go to the service as start intents. Previous and next go to the
	 * service only while it plays the displayed playlist; otherwise they move the displayed
	 * playlist's cursor and redraw, so the next play starts from the chosen track.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
			case R.id.play:
			{
				// Start playback
				if (audioService != null)
				{
					// The service is given the displayed playlist, once there is one, before the play
					// request, so play applies to what is on screen.
					if (playlist != null)
						audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					// The track index sent is the displayed playlist's cursor, or 0 without a
					// playlist, so a selection made with previous and next while stopped is what
					// starts playing.
					Intent i = new Intent(audioService.getPlayAction(), null, Audio353606.this, audioService.getClass());
					i.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);

					startService(i);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}

				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, Audio353606.this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, Audio353606.this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case R.id.prev:
			{
				// Previous track
				if (isPlaybackActive())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, Audio353606.this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			}

			case R.id.next:
			{
				// Next track
				if (isPlaybackActive())
				{
					Intent i = new Intent(audioService.getNextAction(), null, Audio353606.this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			}

			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step persists the
				// mode, redraws the icon and shows a toast naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						// Repeat current song
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Repeat all songs
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Don't repeat
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/******Itemclick listener******/
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 of a removed row, are ignored; any other position
		// starts playback through playTrack.
		if (position < 0)
			return;
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses when opening the system write settings
		// page. Only canWriteSettings decides the outcome, not resultCode: with the permission the
		// pending sound request resumes through setRingtoneWithPermission, otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			// Returning from settings intent for WRITE_SETTINGS perm
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the controls and list, restores saved state, reads an autoplay index from the intent,
	 * and then either builds the playlist directly or asks the manager for it. The receivers and
	 * service bindings are not set up here but in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean refreshingTrackInfo = false;

		// Must be set before onStart registers receivers and before onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// For toolbar and tab layout options
		setToolbarTitle(R.string.Audio353606_activity_title);

		// Set up player buttons
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. setInflatedId(View.NO_ID) leaves the
		// inflated root with the id its own layout gives it, so later lookups such as
		// onToolbarSwatchReady's find it by that id.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play control button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility on every state change; the other buttons only need this activity as click
		// listener.
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause control button
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Previous control button
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		// Next control button
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// Shuffle control button
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		// Repeat control button
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up playlist recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// Restores what onSaveInstanceState wrote, under the same keys. refreshingTrackInfo
		// becomes true when the info dialog was showing or a metadata fetch was pending, which
		// makes the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			// Dialog states
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			refreshingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				refreshingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Toolbar status text
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back into the title view right away, before any service
			// connects.
			if (statusText != null)
				setTrackTitle(statusText);

			// Playlist manager state
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack defaults to -1, meaning no track was requested; a non-negative value is
		// played once the service and playlist are both ready.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		/**
		 * Retrieve the playlist from PlaylistManager, otherwise create one.
		 */
		pendingRefresh = false;

		// Get the latest updated playlist info
		if (!Audio353606_PlaylistManager.isLoading(this))
		{
			// Reached when the manager is not loading. An expandable playlist is requested from
			// the manager and arrives later as a broadcast; otherwise the playlist is built here
			// synchronously from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio353606_track_types, R.array.Audio353606_track_files);

			// If a playlist is ready to expand, load it now.
			if (playlistExpandable)
			{
				// Start loading the playlist
				needRefreshAction = true;
				// The max age is 0 while the info dialog is being restored, otherwise 24 * 60 * 60
				// * 1000 = 86,400,000 milliseconds, one day, sent as MAX_AGE_MILLISECS.
				loadPlaylist((showingTrackInfo || refreshingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// Otherwise, build the playlist from resources now
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);

				// Uses the same name, expand mode, persisted shuffle and repeat modes and id (the
				// class name) as startPlaylistExpand, so a playlist built here and one built there
				// carry the same id.
				expander.name = "Audio353606/playlist_824189_681005_353606";
				expander = expander.fromResources(this, R.array.Audio353606_track_files, R.array.Audio353606_track_titles, R.array.Audio353606_track_descriptions, R.array.Audio353606_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is already loading, expandability is recomputed only on a fresh
			// start; after recreation the flags restored from the bundle are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio353606_track_types, R.array.Audio353606_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If playlist is still in the process of expanding, start the refresh spinner
			if (Audio353606_PlaylistManager.isExpanding(this))
			{
				// startRefreshSpinner shows the refresh progress. If the menu does not exist yet,
				// it sets progressWhenReady so that onCreateOptionsMenu shows it then.
				startRefreshSpinner();
			}
		}

		// Lets the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// Determine which way we're rotated
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case rotation stays -1.
		if (display != null)
			rotation = display.getRotation();

		// Apply theme colors initially
		applyThemeColors(-1);
	}

	/**
	 * Cancels a running metadata fetch and clears the service reference; the service binding
	 * itself is released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Applies the mode to the displayed playlist and to the service's playlist, which may be the
	 * same object or a different one, redraws the icon, persists the mode under PLAYLIST_MODE and
	 * shows the message when it is non-empty. Menu callers pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Persist shuffle mode in service, and shuffle/reset current playlist's track order
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service playlist whose order already matches the freshly shuffled displayed
				// one is left alone; one in a different order, or any service playlist when
				// nothing is displayed, is shuffled itself.
				if (playlist == null || !p.hasSameOrder(playlist))
					p.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getShuffleMode, which reads the preference right
				// after in onPrepareOptionsMenu and the service connection, sees the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable and dim it with inactiveColor;
	 * SHUFFLE only recolours with activeColor and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton i = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (i != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					i.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Unknown option.
					i.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, while the displayed playlist's field is
	 * set directly; the mode is then persisted under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Persist repeat mode in service
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and differ only in colour, inactive for OFF and active for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView i = (ImageView)findViewById(R.id.indicator_repeat);
		if (i != null)
		{
			switch (mode)
			{
				case OFF:
					i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					i.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

					// setColorFilter replaces any filter set before, so this SRC_IN filter with
					// activeColor is the one that stays.
					i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Unknown option.
					i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Saves the list position and playlist state each time the activity leaves the foreground, and
	 * resets the retain flag until the next configuration change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save current list position and playlist state.
		savePlaylistState();

		// Reset retaining until we see a new instance coming in.
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that the activity is being recreated for a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		// Coming back from the background with an expandable playlist, ads are reset and the
		// manager's status decides: EXPANDED starts a fresh expansion, SAVED reloads the saved
		// file with a one-day max age, and any other status does nothing.
		super.onRestart();

		// If playlist is expandable, try start expanding now
		if (playlistExpandable)
		{
			AdHelper.resetAds();
			PlaylistStatus status = Audio353606_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// We need to load the expanded playlist and reconcile uris with previous playlist
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// Keys must match those read in onCreate. The scroll offset is taken from the live dialog
		// only while it shows; otherwise TrackInfoScrollY is not written and restores as 0.
		super.onSaveInstanceState(bundle);

		// Save dialog states
		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// Save playlist manger states
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save toolbar status text
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Called when the activity is no longer visible
	@Override
	protected void onStop()
	{
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding it, cancels the cache sync, unbinds the audio service, unregisters the four
		// receivers and unbinds the cache service.
		super.onStop();

		// Persist the playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && !Audio353606_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService also runs while a bind is still pending (serviceBinding), so a connection
		// requested in onStart but not yet made is released as well.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Dropping these forces bindSeekBar and setTrackTitle to look the views up again after the
		// next start.
		titleView = null;
		seekBar = null;

		// Don't leave the spinner running while we're in the background
		stopRefreshSpinner();
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service, registers receivers for service, ringtone, playlist manager and
		// cache broadcasts, binds the cache service and refreshes the seek bar. The results arrive
		// asynchronously through the connections and receivers.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start the AudioService and get its state
		if (!serviceBound && !serviceBinding)
		{
			// The bind intent carries the START action and a player type of 0. BIND_AUTO_CREATE
			// creates the service if needed, and serviceBinding stays true until onStop clears it,
			// which stops a second bind.
			serviceBinding = true;
			Intent i = new Intent("com.example.badshahnewsongs.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from the AudioService
		if (serviceReceiver == null)
		{
			// Each filter lists its actions plus CATEGORY_DEFAULT, and registration goes through
			// LocalBroadcastManager, so only broadcasts sent inside this app's process reach these
			// receivers.
			IntentFilter f = new IntentFilter("com.example.badshahnewsongs.broadcast.STATE_CHANGED");
			f.addAction("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.example.badshahnewsongs.broadcast.POSITION_CHANGED");
			f.addAction("com.example.badshahnewsongs.broadcast.TRACK_CHANGED");
			f.addAction("com.example.badshahnewsongs.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(serviceReceiver, f);
		}

		// Register to receive messages from the SetRingtoneService
		if (ringtoneReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.example.badshahnewsongs.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, f);
		}

		// Register to receive messages from PlaylistManager (expander service)
		if (playlistReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, f);
		}

		// Bind the cache service, and redraw the list when its items change
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The cache receiver only redraws the list; any of its four actions makes the adapter
		// rebind its rows.
		if (cacheReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.example.badshahnewsongs.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.example.badshahnewsongs.AudioCache.broadcast.DELETED");
			f.addAction("com.example.badshahnewsongs.AudioCache.broadcast.LOADED");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, f);
		}

		// The audio service is usually not connected yet here, in which case the seek bar is
		// disabled until onServiceConnected calls bindSeekBar again.
		bindSeekBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced into the action bar with its own icon when sharing is enabled,
		// and removed otherwise. The refresh item is kept only when needRefreshAction is set, and
		// a spinner requested before the menu existed is started now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null)
			{
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Handles auto-refresh logic
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeitem, subitem;

		// Shuffle is on or off
		modeitem = menu.findItem(R.id.shuffle_mode);
		// Each time the menu opens, the radio items are checked from the persisted modes:
		// SEQUENTIAL checks shuffle_mode_off and any other shuffle mode checks shuffle_mode_on.
		if (modeitem != null)
		{
			SubMenu submenu = modeitem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				subitem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		// Repeat all, one, or off
		modeitem = menu.findItem(R.id.repeat_mode);
		if (modeitem != null)
		{
			SubMenu submenu = modeitem.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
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
				subitem = submenu.findItem(id);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled ends false for the shuffle items, for repeat items chosen without a playlist and
		// for unknown items, which passes them on to the superclass; the shuffle items still apply
		// their mode first.
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The text prefers the service's now-playing text plus the current item's
				// shareable uri, then the displayed playlist's current item through
				// buildNowPlayingText, and finally a listening_to text naming the accent colour.
				// For example, now-playing text "Intro" with a shareable uri gives the
				// listening_to text for "Intro", a space, then the uri.
				String txt = "";

				// First check if AudioService is playing something
				if (audioService != null && audioService.hasTrack())
				{
					// Get current track info
					String title = audioService.getNowPlayingText();
					// The no_track string is what the title shows when nothing is loaded, so it is
					// not shared as a track name.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						txt = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						// Get url
						if (txt.length() > 0)
							txt += " ";
						txt += currentItem.uri;
					}
				}
				// Next, check if playlist is set and index is indicating currently playing track
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					txt = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (txt.length() == 0)
				{
					txt = getString(R.string.listening_to, AppInfo.colorName(this, accentColor));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, txt);
				startActivity(i);

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, Audio353606.this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// An offset of 0 puts the current track at the top of the list.
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
					break;
				}
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expansion starts, so refreshPlaylistView can
				// scroll back to it when the expanded playlist arrives.
				savePlaylistState();
				startPlaylistExpand();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			default:
				handled = false;
				break;
		}

		if (handled)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position)
	{
		// Group ids name the action and item ids carry the playlist position, which
		// onContextItemSelected uses as the track index: 1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info, and 11 to 19 play and download actions.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);

				// Add track info item
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices that report a phone type.
			if (ringtoneEnabled)
			{
				if (hasPhoneService())
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);

			// A cacheable track offers play and download actions by its download state and by
			// whether it is the current track of the playlist the service plays.
			if (item != null && item.isCacheable() && !item.type.isLiveStream())
			{
				// Pause or resume and stop are offered only for the track that is current in the
				// playlist the service plays; any other cacheable track gets play. Restart is
				// always added for cacheable tracks.
				if (isPlaybackActive() && playlist.isCurrentIndex(position))
				{
					if (audioService.isPlaying())
						contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					else
						contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
					contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				else
					contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
				contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
				// getCacheItem is consulted only when isDownloaded reports an entry; otherwise
				// CacheItem.empty() supplies the status and flag.
				CacheItem cacheItem = audioCacheService != null && audioCacheService.isDownloaded(item.uri) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				// Queued or downloading offers cancel, a downloaded file offers delete, and
				// anything else offers download-and-play plus download.
				if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING)
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				else if (cacheItem.downloaded)
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				else
				{
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track position, so such items go to the superclass.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		switch (group)
		{
			// Writing system sounds needs WRITE_SETTINGS on API 23 and later. Without it
			// requestWriteSettings asks the user, and the request resumes from onActivityResult
			// with code 50.
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, id);
					else
						requestWriteSettings(1, id);
					return true;
				}
				break;

			case 2: // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, id);
					else
						requestWriteSettings(2, id);
					return true;
				}
				break;

			case 3: // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, id);
					else
						requestWriteSettings(3, id);
					return true;
				}
				break;

			// A share needs a playlist and an item at the position; either failure shows a toast.
			// The text comes from buildNowPlayingText, with the accent colour text when it is
			// empty.
			case 4: // Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							String txt = buildNowPlayingText(trackItem);
							if (txt.length() == 0)
								txt = getString(R.string.listening_to, AppInfo.colorName(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// The chosen item is stored and progress dialog 3 opened; onPrepareDialog for 3 starts
			// the matching metadata task, and showTrackInfo later replaces dialog 3 with dialog 2.
			case 6: // Show track info
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null)
					{
						// If the item is a Shoutcast stream, get remote stream information
						if (trackItem.type.isLiveStream())
						{
							pendingTrackItem = trackItem;
							showDialog(3);
						}
						else
						{
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
				}
				return true;

			// Only cacheable, non-live tracks are downloaded. The service PLAY intent carries the
			// track index, playlist id, manager prefix and title, and is wrapped in a
			// PendingIntent handed to the cache service with the download, so playback can start
			// without this activity.
			case 11: // Download and autoplay

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isCacheable())
					{
						if (!trackItem.type.isLiveStream())
						{
							// Get pending intent for starting playback
							int pendingIntentId = RequestCodes.next();
							// p is the playlist at the moment of the menu choice; its id goes into
							// the intent so the service can tell which playlist the index belongs
							// to.
							Playlist p = playlist;
							String title = trackItem.title;
							Intent i = new Intent("com.example.badshahnewsongs.audio.action.PLAY", null, Audio353606.this, AudioService.class);
							i.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", id);
							i.putExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
							if (p != null)
								i.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_ID", p.id);
							i.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio353606_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								i.putExtra("com.example.badshahnewsongs.extra.TITLE", title);
							Intent intent = Audio353606_PlaylistManager.createLoadIntent(this, "Audio353606_playlist.json");
							// Each PendingIntent gets its own code from RequestCodes.next();
							// request codes are part of a PendingIntent's identity, so the load
							// intent and the play intent are not merged with each other or with
							// earlier ones.
							PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
							i.putExtra("com.example.badshahnewsongs.extra.PLAYLIST_LOAD_INTENT", loadIntent);
							PendingIntent pending = PendingIntent.getService(this, pendingIntentId, i, 0);
							if (pending != null)
							{
								// Start the download; playback starts when the track is downloaded.
								if (audioCacheService != null)
									audioCacheService.download(trackItem.uri, false, true, pending);
								else
								{
									// Without a bound cache service the same request is sent as a
									// DOWNLOAD start intent carrying the uri, the autoplay flag
									// and the PendingIntent.
									Intent svc = new Intent("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									svc.putExtra("com.example.badshahnewsongs.extra.FROM_URI", trackItem.uri);
									svc.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", true);
									svc.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT", pending);
									startService(svc);
								}
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
								return true;
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				}
				break;
			// A plain download; when the cache service is not bound the start intent carries
			// AUTOPLAY false.
			case 12: // Download
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isCacheable())
					{
						if (!trackItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(trackItem.uri);
							else
							{
								final Intent i = new Intent("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.example.badshahnewsongs.extra.FROM_URI", trackItem.uri);
								i.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", false);
								startService(i);
							}

							return true;
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the case breaks and still
			// reaches the final return true.
			case 13: // Cancel download

				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);

						return true;
					}
				}
				break;
			// Group 14 falls through to 15, so play, start and resume all call playTrack with the
			// position.
			case 14: // Play/Start/Resume data

			case 15: // Play/Start/Resume track
				playTrack(id);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service plays this playlist and the position is its
			// current track; otherwise the break leads to the final return true without action.
			case 16: // Pause track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent iPause = new Intent(audioService.getPauseAction(), null, Audio353606.this, audioService.getClass());
					startService(iPause);
					return true;
				}
				break;
			case 17: // Stop track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent iStop = new Intent(audioService.getStopAction(), null, Audio353606.this, audioService.getClass());
					startService(iStop);
					return true;
				}
				break;
			// Restart rewinds the service with seekTo(0) when the track is the current one of the
			// playing playlist, and in either case resets the progress stored in the cache
			// database; the list is redrawn only if something changed.
			case 18: // Unqueue track

				if (audioService != null && playlist != null)
				{
					// If this is currently playing, rewind playback too.
					boolean dirty = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						dirty = true;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0); // Reset state persisted in cache database.
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(id), 0); // Reset state persisted in cache database.
						dirty = true;
					}

					if (dirty)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					return true;
				}
				break;
			// Deletes the cached file directly through the bound service, or with a DELETE start
			// intent when the service is not bound.
			case 19: // Delete cache

				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCacheFile(trackItem.uri);

							return true;
						}
						else
						{
							final Intent i = new Intent("com.example.badshahnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.example.badshahnewsongs.extra.FROM_URI", trackItem.uri);
							startService(i);
							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group that breaks out of the switch ends here, so it is reported as
		// handled even when nothing could be done.
		return true;
	}

	/**
	 * For example, title "Intro", artist "A" and year "1999" with no album give "Intro (A, 1999)",
	 * and an album "Live" alone gives "Intro (Live)". A link uri follows after a space. Without a
	 * title the uri alone is used. The result goes through the listening_to format; it is empty
	 * when there is nothing to name.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		// Stays empty when the item is null, which makes callers fall back to their own text.
		String txt = "";
		if (trackItem != null)
		{
			String title = trackItem.title;
			String artist = trackItem.artist;
			String album = trackItem.album;
			String year = trackItem.year;
			boolean hasTitle = title != null && title.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The parenthesised part lists artist, album and year in that order, joined by ", "
			// and skipping empty ones; it is left out when all three are empty.
			if (hasTitle)
			{
				txt = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					txt += " (";
					if (hasArtist)
					{
						txt += artist;
						if (hasAlbum)
							txt += ", " + album;
						if (hasYear)
							txt += ", " + year;
					}
					else if (hasAlbum)
					{
						txt += album;
						if (hasYear)
							txt += ", " + year;
					}
					else if (hasYear)
					{
						txt += year;
					}
					txt += ")";
				}

				// Add URL if present
				if (trackItem.hasShareableUri())
				{
					// Get url
					if (txt.length() > 0)
						txt += " ";
					// A uri is appended after a title only when hasShareableUri allows it; without
					// a title, the uri is used whatever hasShareableUri says.
					txt += trackItem.uri;
				}
			}
			else if (trackItem.uri != null && trackItem.uri.length() > 0)
			{
				// No title, so share the uri
				txt = trackItem.uri;
			}
		}
		// Only a non-empty text goes through the listening_to format, so an empty result tells
		// callers there was nothing to name.
		if (txt.length() > 0)
			txt = getString(R.string.listening_to, txt);
		return txt;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio353606_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int titleTextColor)
	{
		// -1 means the swatch gave no bar colour, in which case the controls keep their
		// background.
		if (barColor != -1)
		{
			// Match the music controls background to the toolbar
			toolbarColor = barColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(titleTextColor);
	}

	private void applyThemeColors(int titleTextColor)
	{
		// With no title colour, activeColor comes from the theme's toolbar_theme override when
		// there is one, and otherwise keeps its last value; a given title colour is used as it is.
		if (titleTextColor == -1)
		{
			// No specific toolbar title color, but check if this theme defines an override color.
			final int overrideId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (overrideId != 0)
			{
				activeColor = ThemeUtils.themeColor(ThemeUtils.themedContext(this, overrideId));
			}
		}
		else
			activeColor = titleTextColor;

		// Compute inactive color
		inactiveColor = activeColor;
		// inactiveColor is a contrast of activeColor under the override theme, or equal to
		// activeColor without one.
		final int overrideId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (overrideId != 0)
		{
			inactiveColor = ThemeUtils.contrastColor(ThemeUtils.themedContext(this, overrideId), activeColor);
		}

		// Play, pause, previous, next and the time labels get activeColor. Shuffle and repeat
		// start with inactiveColor until updateShuffleIcon and updateRepeatIcon recolour them by
		// mode.
		ImageView i = (ImageView)findViewById(R.id.play);
		if (i != null)
			i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		i = (ImageView)findViewById(R.id.pause);
		if (i != null)
			i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		i = (ImageView)findViewById(R.id.prev);
		if (i != null)
			i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		i = (ImageView)findViewById(R.id.next);
		if (i != null)
			i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		i = (ImageView)findViewById(R.id.indicator_shuffle);
		if (i != null)
			i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		i = (ImageView)findViewById(R.id.indicator_repeat);
		if (i != null)
			i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	@Override
	protected Dialog onCreateDialog(int dlgId)
	{
		Dialog dialog = null;

		// Dialogs are managed: each id is created once and reused until removeDialog, while
		// onPrepareDialog runs on every show, so contents are filled there. Dialog 2 shows track
		// info and dialog 3 the fetch progress.
		switch (dlgId)
		{
			case 2: // Show track info
			{
				// Set up dialog view
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read the scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create builder to show popup with custom view
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// Both the OK button and cancelling clear showingTrackInfo, so a closed dialog
					// is not saved as showing and does not come back after recreation.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			case 3: // Getting metadata

				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next request builds it again; without a pending task it just closes.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(dlgId);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dlgId, Dialog dialog)
	{
		super.onPrepareDialog(dlgId, dialog);

		// Populate custom dialog box
		switch (dlgId)
		{
			case 2: // Show track info
			{
				// Handle track info dialog
				if (showingTrackInfo && trackInfoView != null)
				{
					// Each optional row, artist, album, year, stream info and description, shows
					// its heading, divider line and text only when its value is non-empty. The
					// title row always shows, falling back to track_has_no_title.
					TextView text;
					View hdr, line;

					// Title
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						String s = trackInfoTitle;
						if (s == null || s.length() <= 0)
							s = this.getString(R.string.track_has_no_title);
						text.setText(s);
					}

					// Artist
					hdr = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (hdr != null)
							hdr.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hdr != null)
							hdr.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					// Album
					hdr = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (hdr != null)
							hdr.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hdr != null)
							hdr.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					// Year
					hdr = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (hdr != null)
							hdr.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hdr != null)
							hdr.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					// Shoutcast metadata
					hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (hdr != null)
							hdr.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (hdr != null)
							hdr.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					// Description
					hdr = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (hdr != null)
							hdr.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height and can reach the restored offset.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (hdr != null)
							hdr.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3: // Getting metadata

				// Starts the fetch for pendingTrackItem. Live streams use RemoteInfoTask unless
				// their uri equals lastHtml, assets use AssetInfoTask on a file descriptor from
				// the app's assets, and other tracks use StreamInfoTask; the listeners and the
				// error path hand results to showTrackInfo on the UI thread.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					if (trackItem.type.isLiveStream())
					{
						// A stream that came back without info last time is not queried again; it
						// goes straight to showTrackInfo with empty info.
						if (isNewHtml(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							MetadataTask.TaskListener onReady = new MetadataTask.TaskListener()
							{
								/** onReady may be called on a background thread */
								public void onUpdate(final Object trackInfo2)
								{
									// A stream that gave no info is not asked again
									if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())
										lastHtml = trackItem.uri;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												showTrackInfo(trackItem, (TrackInfo2) trackInfo2);
											}
										});
									}
								}
							};
							// pendingTask is set before execute, so a cancel from the progress
							// dialog or onDestroy can reach the running task.
							RemoteInfoTask task = new RemoteInfoTask(onReady);
							pendingTask = task;
							task.execute(new String[] { trackItem.uri });
						}
						else
						{
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrackItem = trackItem;
						MetadataTask.TaskListener onReady = new MetadataTask.TaskListener()
						{
							/** onReady may be called on a background thread */
							public void onUpdate(final Object trackInfo2)
							{
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(trackItem, (TrackInfo2) trackInfo2);
										}
									});
								}
							}
						};

						if (trackItem.isAsset())
						{
							// Retrieve metadata asynchronously.
							AssetInfoTask task = new AssetInfoTask(onReady);
							pendingTask = task;
							try
							{
								AssetFileDescriptor fd;
								String path = trackItem.uri;
								String folder = playlist.folder;
								// A playlist folder is prefixed to the asset path; for example
								// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								fd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException ex)
							{
								// When the asset cannot be opened, the dialog still opens, showing
								// the item's title and description with empty stream info.
								ex.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(onReady);
							pendingTask = task;
							task.execute(new String[] { trackItem.uri });
						}
					}
				}
				else
				{
					// Without a pending item, only a toast reports that no track info could be
					// fetched.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								Toast toast = Toast.makeText(Audio353606.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}

				break;
		}
	}

	private boolean isNewHtml(String url)
	{
		// True for a non-null uri that differs from lastHtml; a null uri gives false. For example,
		// with lastHtml null any stream uri counts as new.
		if (url != null && !url.equals(lastHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * Clears the pending task and item at once, then on the UI thread removes the progress dialog,
	 * fills the info fields and opens dialog 2.
	 */
	private void showTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo2)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			final TrackInfo2 info = trackInfo2;
			final AudioItem item = trackItem;
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					String format;
					// With real stream info, the title gets the stream description two line
					// separators below it, and the stream text lists online or offline status,
					// current and unique listeners, peak, maximum and bitrate, one per line. With
					// no info the stream text is empty.
					if (info != null && info != TrackInfo2.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (info.getDescription().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
						else
							trackInfoTitle = item.title;

						format = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						format += lineSeparator;
						format += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						format += lineSeparator;
						format += getString(R.string.metadata_peak_listeners, info.peakListeners);
						format += lineSeparator;
						format += getString(R.string.metadata_max_listeners, info.maxListeners);
						format += lineSeparator;
						format += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						// No stream metadata available
						format = "";
						trackInfoTitle = item.title;
					}
					// Artist, album and year are always cleared here, so their rows stay hidden in
					// dialog 2; the description comes from the playlist item, not from the fetched
					// info.
					trackInfoShoutcast = format;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// True if the cache service has a local copy of the given cached file
	private boolean isCachedFilePresent(String localFile)
	{
		// Resolves the cache entry's file name through the service and checks that the file
		// exists; false when the service is not bound or the name is null or empty.
		return audioCacheService != null && localFile != null && localFile.length() > 0 && new File(audioCacheService.getCachedPath(localFile)).exists();
	}

	// Reconcile a newly loaded playlist with the service's playlist, then give it to the service.
	private void syncServicePlaylist(Playlist loaded)
	{
		// If the service has no playlist, loaded is handed over as it is. If the service holds
		// a playlist other than the one shown and it is not the same playlist as loaded, the
		// method returns without handing anything over, so an unrelated playlist keeps playing.
		if (audioService != null && loaded != null)
		{
			// If the service has no playlist, loaded is handed over as it is. If the service holds
			// a playlist that matches neither the one shown nor loaded, nothing is handed over, so
			// an unrelated playlist keeps playing.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loaded))
						return;

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only while the item at that index is still
					// the track it is playing. Otherwise the playing item is looked up in
					// loaded, first as an item and then by uri, and setCurrentIndex is called
					// only with a valid index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							// For example, with the service index -1 and its playing item found at
							// position 5 of loaded, loaded's cursor is set to 5; when neither
							// lookup finds it, index stays -1 and the cursor is left unchanged.
							index = loaded.indexOf(current);
							if (index == -1)
								index = loaded.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				// loaded copies the service's playback state whenever the service had a playlist,
				// so the adapter can show play and pause indicators for it.
				loaded.state = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Runs in the background over the displayed playlist and brings cache entries in line with
	 * files on disk and with the service: flags of missing files are cleared, DOWNLOADED entries
	 * are flagged or reset, queued items start if auto download is on, stale PLAYING or STREAMING
	 * entries become STOPPED, and the current track gets its live status.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read; startCacheSync sets it before
		 * execute.
		 */
		Audio353606 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean invalidate = false;

			// Without both a playlist and the cache service nothing is checked and false is
			// returned, so the list is not redrawn.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Ensure all downloaded files are still present
				boolean keepCached = CacheSettings.isEnabled();

				// If true, downloads queued items. If false, leaves them alone.
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// Get item being played currently
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For a playlist other than the service's, AudioItem.empty() is compared
					// against each track.
					AudioItem currentlyPlaying = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int total = owner.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop or
					// startCacheSync ends the loop between items.
					for (int i = 0; i < total && !isCancelled(); i++)
					{
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentlyPlaying);
							if (owner.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// Clear the downloaded flag if the cached file is gone
									if (!(keepCached && owner.isCachedFilePresent(cacheItem.path)))
									{
										// With caching turned off, every downloaded flag is
										// cleared, even for files that still exist, since
										// keepCached false makes the test fail.
										owner.audioCacheService.setItemFlag(uri, false);
										invalidate = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A DOWNLOADED entry without the flag is flagged when its file
									// is present and caching is on, otherwise set to NONE so the
									// track streams.
									if (keepCached && owner.isCachedFilePresent(cacheItem.path))
										owner.audioCacheService.setItemFlag(uri, true); // Mark as downloaded
									else
										owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE); // Stream only

									invalidate = true;
								}

								// Check for queued items
								CacheItem.Status state = cacheItem.status;
								// The status checked here is the one read before any update in
								// this iteration.
								if (queueDownloads && state == CacheItem.Status.QUEUED)
								{
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
										owner.audioCacheService.startDownload(trackItem.uri);
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
								{
									// Not playing any more, so reset state.
									owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									// A PLAYING or STREAMING status on any track other than the
									// service's current track of this playlist is reset to
									// STOPPED.
									invalidate = true;
								}
							}

							// Update the currently playing item with its current state
							if (isCurrentPlaylist && isCurrentTrack)
							{
								// This runs even when the track has no cache entry, so a streamed
								// current track also gets a status; an idle service skips only
								// this write.
								CacheItem.Status state;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										state = CacheItem.Status.STREAMING;
									else
										state = CacheItem.Status.PLAYING;
								}
								else if (owner.audioService.isPaused())
									state = CacheItem.Status.PAUSED;
								else
									continue; // not playing or paused, so leave untouched

								owner.audioCacheService.setItemStatus(uri, state);
								invalidate = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run, and no playback status
					// is touched.
					int total = owner.playlist.size();
					for (int i = 0; i < total && !isCancelled(); i++)
					{
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (owner.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (keepCached && owner.isCachedFilePresent(cacheItem.path))
										continue;
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;
									if (keepCached && owner.isCachedFilePresent(cacheItem.path))
										owner.audioCacheService.setItemFlag(uri, true); // Mark as downloaded
									else
										owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE); // Stream only
								}
								invalidate = true;
							}
						}
					}
				}
			}
			// Boxed as a Boolean because the task's result type is Object.
			return Boolean.valueOf(invalidate);
		}

		@Override
		protected void onPostExecute(Object retval)
		{
			Boolean invalidate = (Boolean)retval;

			// Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
			// is.
			if (!isCancelled() && invalidate && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			// The stored name is read with OFF as default, so without a saved value the result is
			// OFF; the fallbacks below apply only when getPrefs returns null.
			mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			// If not found, get it from playlist or from audio service instead
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			// With no saved value the default SEQUENTIAL is used, so the playlist and service
			// fallbacks apply only when getPrefs returns null.
			String s = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		if (mode == null)
		{
			// If not found, get it from playlist or from audio service instead
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private SharedPreferences getPrefs()
	{
		// A private preferences file shared by the modes; list position and player state go to the
		// activity's own getPreferences file instead.
		SharedPreferences pref = getSharedPreferences("com.example.badshahnewsongs.AudioActivity", MODE_PRIVATE);
		return pref;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service plays and it plays the displayed playlist; in every
		// other case play shows. For example, while the service plays another playlist, this
		// screen shows play.
		boolean show = isPlaying && isPlaybackActive();

		// Handle play button visibility
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Handle pause button visibility
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlaybackActive()
	{
		// See if the playlist being displayed is the playlist that the service is playing.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void bindSeekBar()
	{
		// Bind to seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up on each call because onStop drops it. It is enabled only while
		// the service plays the displayed playlist; otherwise it is disabled and left as it is.
		if (seekBar != null)
		{
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Duration and position come from the service in the units TimeFormat.format
					// takes; -1 means unknown and shows 0:00.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int n = audioService.getCurrentPosition();
					if (n != -1)
					{
						seekBar.setProgress(n);
						setCurrentTime(TimeFormat.format(n));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					n = audioService.getDuration();
					setTotalTime(n != -1 ? TimeFormat.format(n) : "0:00");

					// Only a playing service schedules progressUpdater; from then on it
					// reschedules itself each second.
					if (audioService.isPlaying())
					{
						// Get new timing info at one-second intervals
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// Handle seek bar change
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean user)
					{
						// Only changes made by the user seek the service, and only when it plays
						// this playlist; programmatic setProgress calls arrive with user false and
						// are ignored.
						if (user && audioService != null)
						{
							// If the sound is playing or paused, seek to position.
							if (isPlaybackActive())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	// Updates progress and time indicators
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms on the seek bar while the service plays; it stops
			// once playback stops or the seek bar was dropped in onStop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int n = audioService.getCurrentPosition();
					if (n != -1)
					{
						seekBar.setProgress(n);
						setCurrentTime(TimeFormat.format(n));
					}
					else
					{
						seekBar.setProgress(n);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Get new timing info at one-second intervals
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the text of one still on screen
			// instead of queuing behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by the which argument;
		// BUTTON_POSITIVE means OK.
		new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).create().show();
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
		// shows the former and starts an expansion for the latter.
		Intent i = new Intent("com.example.badshahnewsongs.Audio353606.PlaylistManager.action.LOAD", null, this, Audio353606_PlaylistManager.class);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353606_playlist.json");
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	// type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setRingtoneWithPermission(int type, int id)
	{
		// WRITE_EXTERNAL_STORAGE is checked at run time. The runtime request uses the type (1 to
		// 3) as its request code, so onRequestPermissionsResult knows which sound to set, while
		// the track index waits in pendingTrackIndex.
		pendingRequestCode = type;
		pendingTrackIndex = id;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user, then request the permission if they agree.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Only OK requests the permission; Cancel or dismissing the dialog
							// drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio353606.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default:
								// Do not proceed.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Do not proceed.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
				case 1:
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The pending pair is cleared after every result, including a denial, an empty result
		// array from a cancelled request, and codes handled by the superclass.
		switch (requestCode)
		{
			case 1: // Ringtone
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // Notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // Alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings()
	{
		// Below API 23 no run-time check exists, so settings are always writable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private void requestWriteSettings(int type, int id)
	{
		pendingRequestCode = type;
		pendingTrackIndex = id;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system settings page for this app
						Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens this app's page in the write settings screen; the
						// return arrives in onActivityResult with request code 50.
						myIntent.setData(Uri.parse("package:com.lormelin.badshahnewsongs"));
						startActivityForResult(myIntent, 50);
						break;
					default:
						// Do not proceed.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Do not proceed.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean hasPhoneService()
	{
		// A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, means no phone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Phone is available on devices that return something other than PHONE_TYPE_NONE
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			// Phone is available
			return true;
		}
		else
		{
			// Phone is not available
			return false;
		}
	}

	// Saves the selected playlist track as a sound
	private void setAsSound(int trackIndex, int type)
	{
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and for ringtones a phone. The first failure shows a toast and stops.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// Get playlist item at specified index (or null)
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex))
					trackItem = playlist.getItem(trackIndex);

				if (trackItem != null)
				{
					// Live streams can't be used as sounds
					if (trackItem.type.isLiveStream())
					{
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					// Download and install the sound
					Intent intent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type; its RINGTONE_SET or ERROR broadcast is shown by
					// SetRingtoneReceiver.
					intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are valid; setAsSound's callers pass only
				// those.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void startPlaylistExpand()
	{
		// Start expanding the playlist
		Intent i = new Intent("com.example.badshahnewsongs.Audio353606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353606_PlaylistManager.class);

		// The manager gets a playlist built with the same name, modes and id as in onCreate but
		// without fromResources; the resource array ids go in the intent instead.
		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio353606/playlist_824189_681005_353606";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio353606_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353606_track_files);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353606_track_titles);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353606_track_descriptions);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353606_track_types);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353606_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the result to the same json file that
		// loadPlaylist reads. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast.
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshSpinner();
	}

	/**
	 Persist the list position and playlist state.
	 */
	private void savePlaylistState()
	{
		// The first completely visible row is stored under listIndex; NO_POSITION, for example
		// with an empty list, is stored as 0. refreshPlaylistView scrolls back to it.
		if (layoutManager != null)
		{
			// Try to always restore to first completely visible item.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					// playerState and currentTrack are written only when a playlist exists;
					// without one the old values stay.
					edit.putInt("listIndex", pos);
					if (playlist != null)
					{
						// Remember state, so we can delay attempting to play when resuming
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// Reconciles the cache entries once both the cache service and a playlist are there.
	private void startCacheSync()
	{
		// Called from both the cache connection and refreshPlaylistView, so the sync runs
		// whichever of cache service and playlist arrives last; a run already in flight is
		// cancelled first.
		if (cacheBound && playlist != null)
		{
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	private void refreshPlaylistView()
	{
		// Creates the adapter on the first call and otherwise swaps the playlist into it, then
		// syncs the cache, restores the scroll position and handles a pending autoplay.
		if (recyclerView == null)
			return;

		// Update view
		if (recyclerView.getAdapter() == null)
		{
			// Set up playlist adapter
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353606);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		startCacheSync();

		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start playing a requested track once the playlist is ready.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist p = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(p);
				// The requested track plays only when the service is stopped, or paused on another
				// playlist, so a paused session of this playlist is not restarted; autoPlayTrack
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without an autoplay index, track 0 plays only when pendingRefresh is set, under
				// the same stopped or paused-elsewhere rule.
				if (!pendingRefresh)
					return;

				Playlist p = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
			}

			pendingRefresh = false;
		}
	}

	// Shows the refresh progress, or remembers to show it once the menu item exists.
	private void startRefreshSpinner()
	{
		// The refresh item's action view shows the progress; without the menu yet,
		// progressWhenReady makes onCreateOptionsMenu start it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	// Hides the refresh progress.
	private void stopRefreshSpinner()
	{
		// Also clears progressWhenReady, so a spinner requested before the menu existed is not
		// started afterwards.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/*********Play Track in Playlist******************/
	private void playTrack(int index)
	{
		// The cursor is set even when nothing is sent, so the list can mark the selected row.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Get track item from adapter (on UI thread)
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no item at the index, nothing is
		// sent to the service.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// The service gets the displayed playlist with autoplay off before the play intent, so
			// the index refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.example.badshahnewsongs.extra.TRACK_INDEX", index);
			startService(i);

			// Force service connection and seekbar bind
			titleView = null;
			// The play intent also serves as the bind intent when not bound; otherwise the seek
			// bar is refreshed now, and because titleView was nulled, bindSeekBar sets the title
			// from the service.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				bindSeekBar();
		}
	}

	// Set the toolbar status text
	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so it is still saved across
		// recreation.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	// Update current time indicator
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	// Update total time indicator
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Created on the UI thread with the activity, so runnables posted from metadata listeners run
	 * there.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time while paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// blinking flips on each run, so successive runs alternate between visible and
			// invisible.
			if (currentTimeView != null)
			{
				if (blinking)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				// Toggle
				blinking = !blinking;
			}
		}
	});

	// Handles broadcasts from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service plays the displayed playlist, so another
		 * playlist's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaybackActive())
			{
				// Handle state change
				if ("com.example.badshahnewsongs.broadcast.STATE_CHANGED".equals(action))
				{
					// Get new playback state
					String state = intent.getStringExtra("com.example.badshahnewsongs.extra.STATE");
					intent.getIntExtra("com.example.badshahnewsongs.extra.PLAYER_TYPE", 0);
					// The state extra is the name of an AudioService.State constant, turned back
					// into the enum here.
					AudioService.State playbackState = AudioService.State.valueOf(state);
					switch (playbackState)
					{
						case Preparing:

								// Preparing resets the title, seek bar and time, shows pause, and
								// stops any blinking with the time made visible.
								if (audioService != null)
									setTrackTitle(audioService.getNowPlayingText());

								// Update pause/resume button
								updatePlayPauseButtons(true);

								if (blinkController != null && currentTimeView != null)
								{
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}

								// Reset seek bar
								if (seekBar != null)
									seekBar.setProgress(0);
								setCurrentTime("0:00");

							break;
						case Playing:

								// Update player
								bindSeekBar();

								// Update pause/resume button
								updatePlayPauseButtons(true);

								if (blinkController != null && currentTimeView != null)
								{
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}

							break;

						case Paused:

								// Update pause/resume button
								updatePlayPauseButtons(false);

								if (blinkController != null)
									blinkController.start();

							break;
						case Stopped:

								// The seek bar is looked up again because onStop may have cleared
								// it.
								if (seekBar == null)
									seekBar = (SeekBar)findViewById(R.id.seekbar);
								if (seekBar != null)
									seekBar.setProgress(0);
								setCurrentTime("0:00");

								// Update pause/resume button
								updatePlayPauseButtons(false);

								if (blinkController != null && currentTimeView != null)
								{
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}

								// Clear the title bar when it shows something other than the default status
								if (statusText != null && !statusText.equals(Audio353606.this.getString(R.string.no_track)))
									setTrackTitle("");

							break;
					}

					// Notify adapter so it shows proper play and pause indicators
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change redraws the rows so the adapter can show the play and
					// pause indicators.
					if (adapter != null)
						adapter.notifyDataSetChanged();

					return;
				}

				// Handle position changed
				if ("com.example.badshahnewsongs.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0, the start of the track.
						int position = intent.getIntExtra("com.example.badshahnewsongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					return;
				}

				// Update toolbar track display
				if ("com.example.badshahnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String txt = intent.getStringExtra("com.example.badshahnewsongs.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. While stopped, a title that is not the default is
					// cleared instead of being replaced.
					if (txt == null || txt.length() == 0)
					{
						txt = getString(R.string.no_track);
					}
					else if (
							audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(Audio353606.this.getString(R.string.no_track))
							)
					{
						txt = "";
					}
					setTrackTitle(txt);

					return;
				}

				// Update track
				if ("com.example.badshahnewsongs.broadcast.TRACK_CHANGED".equals(action))
				{
					return;
				}

				// Handle error
				if ("com.example.badshahnewsongs.broadcast.ERROR".equals(action))
				{
					// A message shows in the title area only when the broadcast carries one.
					String errorMessage = intent.getStringExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache broadcast redraws all rows, since each row reflects its download status.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Reports the outcome of a setAsSound request as a short toast.
			if ("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				Toast.makeText(Audio353606.this, R.string.sound_set, Toast.LENGTH_SHORT).show();
			}
			else if ("com.example.badshahnewsongs.SetRingtoneService.ERROR".equals(action))
			{
				Toast.makeText(Audio353606.this, R.string.sound_not_set, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handles broadcasts from the PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with the persisted modes,
		 * reconcile it with the service and show it; LOADED also saves it back, EXPANDED stops the
		 * spinner. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Executes on UI thread
			if ("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// See if the current playlist is playing
				boolean same = true;
				// same is computed against the old displayed playlist before it is replaced; a
				// service without a playlist counts as same.
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					same = p == null ? true : p.isSamePlaylist(playlist);
				}

				// Get playlist and set global.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio353606_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist, now carrying the persisted modes, is written back to
					// the json file.
					savePlaylist();

					// Give service most recent copy of playlist
					if (same && audioService != null)
					{
						// Only a service that had no playlist, or the same one, gets the new copy;
						// a service playing something else is left alone.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					bindSeekBar();

					// Start the time blinking if the player is paused
					if (audioService != null && isPlaybackActive())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
			}
			else if ("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
			}
			else if ("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// See if current playlist is playing
				boolean same = true;
				// Computed before the replacement for the same reason as in the loaded case.
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					same = p == null ? true : p.isSamePlaylist(playlist);
				}

				// Replace playlist with expanded playlist, reconciling track position and displaying list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio353606_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Give service most recent copy of playlist
					if (same && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stopped even when the manager had no playlist, so the spinner never outlives the
				// expansion.
				stopRefreshSpinner();
			}
			else if ("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.badshahnewsongs.Audio353606.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static current playlist rather than the intent,
	 * and it is set before the service is started.
	 */
	private void savePlaylist()
	{
		// Save the playlist
		Intent i = new Intent("com.example.badshahnewsongs.Audio353606.PlaylistManager.action.SAVE", null, this, Audio353606_PlaylistManager.class);
		i.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", "Audio353606_playlist.json");
		Audio353606_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Reloads the banner into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Ads
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Reference to the audio service that does playback
	private AudioService audioService;

	// Manages communication between audio service, playlist manager (expander and loader), and display
	private LocalBroadcastManager broadcastManager;

	// Reference to the cache service that downloads audio
	private AudioCacheService audioCacheService;

	// View inflated for the track info dialog
	private View trackInfoView;
}
