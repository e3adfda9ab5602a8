/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. Every step writes its PlaylistStatus both to a field
 * and to SharedPreferences, so the static readStatus helpers can report progress to callers
 * without a service instance. A successful load or expand replaces the static current playlist,
 * which later expand and save requests work on. Cancel intents are caught in onStartCommand on the
 * main thread, where they set volatile flags that the worker checks after loading or expanding.
 */
package com.lormelin.badshahnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio353598_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives any single service instance and is shared with other classes through
	 * the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;

	public Audio353598_PlaylistManager()
	{
		super("Audio353598_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.LOAD", null, context, Audio353598_PlaylistManager.class);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
	 * Every case except a plain cancellation leaves a status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;
		PlaylistStatus playliststatus;

		loader = new Playlist.PlaylistLoader();

		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled open returns null without setting a status, as the caller reports it. A
			// file that is no playlist is a loading error.
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: a file 2 days old against the 1-day default is STALE. A timestamp in the
			// future gives a negative age, which also counts as stale.
			long fileAge = now - loader.timestamp;
			if (maxAgeMilliSeconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliSeconds))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// AudioService is told of the new playlist before onHandleIntent stores it as current
			// and broadcasts.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException filenotfoundexception)
		{
			playliststatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
			playliststatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(playliststatus);
		return playlist;
	}

	/**
	 * Reads the persisted status name and falls back to UNKNOWN when no status has been written
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus;
		SharedPreferences sharedpreferences;
		playliststatus = PlaylistStatus.UNKNOWN;
		sharedpreferences = contextwrapper.getSharedPreferences("com.example.badshahnewsongs.Audio353598.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
		} else
		{
			return playliststatus;
		}
	}

	public static String getActionPrefix()
	{
		return "com.example.badshahnewsongs.Audio353598.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to the ERROR_SAVING path below.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The PLAYLIST_SAVED broadcast carries the filename so receivers can tell which
				// file was written.
				Intent intent = new Intent();
				intent.setAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		// This is reached both from the guard failing and from an IOException during the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this call already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.example.badshahnewsongs.Audio353598.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast reports the status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, so they work from any component holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to run; only a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		Playlist playlist;
		String filename;
		long maxAgeMilliSeconds;
		if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.LOAD".equals(action))
		{
			// Written before validation so isLoadingOrExpanding reports true as soon as the
			// request starts.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME");
			maxAgeMilliSeconds = intent.getLongExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMilliSeconds);
			// A CANCEL handled on the main thread during the load is only noticed here, after
			// loadPlaylist returns.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null)
			{
				// status carries the reason set by loadPlaylist.
				intent = new Intent();
				intent.setAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			}

			intent = new Intent();
			intent.setAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory("android.intent.category.DEFAULT");
			// The current playlist changes only on a successful load.
			currentPlaylist = playlist;
			intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
		else if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist from an earlier load or expand; without one the request
			// fails with no id to report.
			playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding;
			// Needs both the flag and a filename that is not empty. A null filename still passes
			// this check, but savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra("com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
			{
				saveAfterExpanding = true;
			}
			else
			{
				saveAfterExpanding = false;
			}

			Playlist expandedPlaylist;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
			   Resources resources = getResources();
			   if (resources == null) {
				   expandedPlaylist = null;
			   } else {
				   // Creator, info, annotation and image are copied from the current playlist, so
				   // the rebuilt playlist keeps them alongside the arrays read from resources.
				   expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				   String files[] = resources.getStringArray(filesResId);
				   String titles[] = resources.getStringArray(titlesResId);
				   String descriptions[] = resources.getStringArray(descriptionsResId);
				   String types[] = resources.getStringArray(typesResId);
				   expander.creator = playlist.creator;
				   expander.info = playlist.info;
				   expander.annotation = playlist.annotation;
				   expander.image = playlist.image;

				   expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
			   }
			}

			// A cancel that arrived while expand ran is reported as CANCELLED_EXPANDING rather
			// than as an expanded playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			intent = new Intent();
			intent.setAction("com.example.badshahnewsongs.Audio353598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory("android.intent.category.DEFAULT");
			// The expanded playlist replaces the current one before the optional save, so that
			// save writes the expanded version.
			currentPlaylist = expandedPlaylist;
			intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(intent);

			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}

			return;
		}
		else
		{
			if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME"));
				return;
			}
			// Cancelling is handled in onStartCommand
			if ("com.example.badshahnewsongs.Audio353598.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents, so a CANCEL has to act here, on the main thread, to reach
		// a load or expand already running on the worker.
		if (intent != null && "com.example.badshahnewsongs.Audio353598.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
