package com.lormelin.badshahnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. Its status is also kept in shared
 * prefs, so other components can query it through the static helpers without binding.
 */
public class Audio353606_PlaylistManager extends IntentService {

	// current playlist - accessible from the other app components
	private static Playlist currentPlaylist = null;
	// local broadcastmanager
	private LocalBroadcastManager broadcastManager;

	// loader and expander instances
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

    // cancelled flag
    private volatile boolean cancelled;

	// current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix()
	{
		return "com.example.badshahnewsongs.Audio353606.PlaylistManager.";
	}
	
	// actions received as input
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// actions sent as output
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// message extra fields
	public static final String EXTRA_FILENAME = "com.example.badshahnewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.example.badshahnewsongs.PlaylistManager.extra.STATUS";
	
	
	
    // intent used by the playlist manager to load a playlist file
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio353606_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a playlist loaded through this intent is
        // never reported as STALE. Without this extra the handler falls back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
	// static method: retrieves the playlist status last saved in the shared prefs file
	static PlaylistStatus readStatus(ContextWrapper caller) {
		// If the prefs are missing or have no STATUS key, the result is UNKNOWN. A stored value
		// that is not an enum constant name makes valueOf throw IllegalArgumentException.
		// setStatus only ever writes name(), so values round-trip.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = caller.getSharedPreferences("com.example.badshahnewsongs.Audio353606.PlaylistManager", android.content.Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS"))
	    {
	    	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return result;
	}
    
    // static flags depending from status
    static boolean isLoading(ContextWrapper caller) {
		// EXPANDING also counts as loading, so callers waiting for a usable playlist keep waiting
		// while it is being expanded.
		PlaylistStatus playlistStatus = readStatus(caller);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper caller) {
		return (readStatus(caller) == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus playlistStatus = readStatus(caller);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
	// static method to set the current playlist from outside the manager
    static void setCurrentPlaylist(Playlist playlist) {
    	// Replaces the playlist shared with the worker thread. The next EXPAND or SAVE intent
    	// works on whatever is set here.
    	currentPlaylist = playlist;
	}
	
	// static method to get the current playlist - null if not available
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}

    /**
     * creates the service with a name
     */
	public Audio353606_PlaylistManager() {
		super("Audio353606_PlaylistManager");
	}

    /**
     * lifecycle method - creates the local broadcastmanager
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * lifecycle method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	// check cancellation
        if (intent != null) {
			// Cancel is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives. onHandleIntent would only see it after the current load or expansion
			// had finished.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
	            cancelled = true;
	            if (fileLoader != null) {
	            	fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            // Stopping leads to onDestroy, which also cancels a loader or expander that is
	            // still running or pending.
	            stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
    
    /**
     * Lifecycle method.
     */
    @Override
    public void onDestroy(){
        // check if still loading/expanding the playlist
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
        	// Only reached when not saving, so a loader busy with a save is never marked cancelled
        	// here.
        	fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a 
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// intent not null
        if (intent != null) {
			String action = intent.getAction();
			// load action
			if (ACTION_LOAD.equals(action)) {
				
				// set status flag
				setStatus(PlaylistStatus.LOADING);
    			
    			// get params
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent: 1000*60*60*24 = 86,400,000
				// ms, one day. createLoadIntent always passes 0, which turns off the age check.
				long loadMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				// check on file
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The status is set before broadcastError because the error broadcast carries
					// the current status as EXTRA_STATUS.
					broadcastError(filename, null);
				}
				else
				{
					// load the file
					Playlist playlist = loadPlaylist(filename, loadMaxAge);
					
					// cancelled check
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Any cancel flag overrides a loaded result: the playlist is dropped and
						// currentPlaylist keeps its previous value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// loaded
						if (playlist == null){
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
						else {
							// broadcast playlist loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, so stale,
							// missing or failed loads leave the previous playlist in place.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					
				}
			}
			
			// expand action
			else if (ACTION_EXPAND.equals(action)) {
				
				// set status flag
				setStatus(PlaylistStatus.EXPANDING);
				
				// playlist to be expanded
				Playlist playlistToExpand = currentPlaylist;
				// Expansion needs a playlist that was already loaded or set through
				// setCurrentPlaylist. Otherwise it fails, and the error carries no id.
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// playlist id
					String playlistId = playlistToExpand.id;
	    			
	    			// get params
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A missing filename extra gives null, not "", so the save flag is still read.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					
					// cancelled check
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							// copy the playlist properties to the expander
							expander.creator = playlistToExpand.creator;
							expander.info = playlistToExpand.info;
							expander.annotation = playlistToExpand.annotation;
							expander.image = playlistToExpand.image;
							// All four ids must name string-array resources. A missing extra
							// defaults to 0, and getStringArray(0) throws
							// Resources.NotFoundException.
							expandedPlaylist = expander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descsResId), resources.getStringArray(typesResId)).build();	
						}
					}
					
					// cancelled check
					if (expander != null && expander.isCancelled()) {
						// This is checked after expand returns because cancel() can arrive from
						// the main thread while expansion runs. A cancelled result is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// broadcast playlist expanded
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before saving, so
							// a later SAVE intent writes the expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    broadcastManager.sendBroadcast(expandedIntent);
							
							// now check if saved
							if (saveAfterExpand) {
								// Saving happens after the EXPANDED broadcast, so receivers
								// see the expansion even if the save then fails and reports
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				
			}

			// save action
			else if (ACTION_SAVE.equals(action)) {
				
				// set status flag
				setStatus(PlaylistStatus.SAVING);
				
    			// get params
                String filename = intent.getStringExtra(EXTRA_FILENAME);

    			// saving
				savePlaylist(currentPlaylist, filename);

			}
			
			// cancel action
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancel set in onStartCommand()
			}
			
		}
        
    }

	/**
	 * Stores the status of the playlist manager, also in the shared prefs file
	 * @param status new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 
		// Uses the same prefs file and key as readStatus. commit writes synchronously, so a static
		// status query made right after this call sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.example.badshahnewsongs.Audio353606.PlaylistManager", android.content.Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("STATUS", status.name());
			    editor.commit();
		    }
	    }
	}

	/**
	 * Load and return a playlist from the filename specified in input 
	 * @param filename name of the file containing the playlist
	 * @param loadMaxAge default max age of the playlist; 0 if no max age
	 * @return newly loaded Playlist; null if anything went wrong
	 */
	private Playlist loadPlaylist(String filename, long loadMaxAge) {
		
		// declarations
		Playlist result = null;
		// Stays null unless an exception is caught or the file is no playlist, so the normal paths
		// keep the status they set themselves.
		PlaylistStatus errorStatus = null;

		// try & catch
		fileLoader = new Playlist.PlaylistLoader();
		try {
			
			// load the file, remembering when loading started
			long loadStart = System.currentTimeMillis();
			fileLoader.load(this, filename);

			// if playlist canceled (or not loaded) no need to act
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				// nothing to return; a file that is no playlist is a loading error
				if (fileLoader.hasFailed()) errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			else {
				// check age (can be exceeded also in case of wrong system clock)
				long millisecondsSinceLoading = loadStart - fileLoader.timestamp;
				// Age runs from the loader's timestamp to the moment this load began. With a
				// max age of 86,400,000 ms, a timestamp 90,000,000 ms old is STALE. A
				// timestamp later than loadStart gives a negative age and is also STALE. A
				// stale load returns null, so the caller broadcasts NOT_LOADED.
				if (loadMaxAge > 0 && (millisecondsSinceLoading < 0 || millisecondsSinceLoading > loadMaxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// use the loaded playlist
					result = fileLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
				
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, its superclass, so that
			// a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		
		return result;
	}

	/**
	 * Saves a playlist with a specified filename
	 * @param playlistToBeSaved playlist to be saved
	 * @param filename filename to be used
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String filename) {
		boolean saveCompleted = false;
		
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared fileLoader, so a CANCEL arriving during the save targets this
			// loader and not the earlier load's.
			fileLoader = new Playlist.PlaylistLoader(playlistToBeSaved);
			try {
				fileLoader.save(this, filename);
				saveCompleted = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (saveCompleted) {
			setStatus(PlaylistStatus.SAVED);
			// broadcast saved message
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(savedIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcasts an error message
	 * @param filename filename to be referenced in the message; if not null
	 * @param playlistId playlist id to be referenced in the message; if not null
	 */
	private void broadcastError(String filename, String playlistId) {
		// error message with the current status
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was set last, so callers must call setStatus before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
	}
	
}
