/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a status both in a volatile field
 * and in private SharedPreferences under "STATUS", so the static isLoading-style helpers can query
 * it from other components without a service instance. Results go out as local broadcasts for
 * loaded, not loaded, expanded or saved, or as an error broadcast carrying the status name. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so a successful LOAD or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand, flagging the running loader and expander.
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

public class Audio353603_PlaylistManager extends IntentService {
  /**
   * Static, so it survives this service being stopped and recreated between intents, letting a
   * later EXPAND or SAVE see what LOAD produced.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onHandleIntent writes them on the worker thread while
   * onStartCommand and onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by CANCEL and never cleared, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  public Audio353603_PlaylistManager() {
    super("Audio353603_PlaylistManager");
  }
  /**
   * A max age of 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
   * would default to one day.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent("com.example.badshahnewsongs.Audio353603.PlaylistManager.action.LOAD", null, context, Audio353603_PlaylistManager.class);
    intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  /**
   * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise it
   * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged on
   * cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
    loader = new Playlist.PlaylistLoader();
    try {
      // Age is measured from before the load, e.g. start 10,000 and timestamp 4,000 give age
      // 6,000; with maxAge 5,000 that is STALE.
      long startTime = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled loader gives null and leaves the status unchanged (onHandleIntent reports
      // it). A file that is no playlist is a loading error.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long playlistAge = startTime - loader.timestamp;
        // A negative age, meaning a timestamp later than the start, also counts as stale whenever
        // maxAge is positive.
        if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnfe) {
      // This catch must precede the IOException one, since FileNotFoundException is its subclass
      // and the reverse order would not compile.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  /**
   * Reads the persisted status, defaulting to UNKNOWN; Enum.valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.badshahnewsongs.Audio353603.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  public static String getActionPrefix() {
    return "com.example.badshahnewsongs.Audio353603.PlaylistManager.";
  }
  static void setCurrentPlaylist(Playlist playlist) {
    Audio353603_PlaylistManager.currentPlaylist = playlist;
  }
  /**
   * On success it ends with SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty
   * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, which is why onDestroy checks for SAVING before cancelling the
      // loader.
      loader = new Playlist.PlaylistLoader(playlistToSave);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Notify any listeners that the playlist has been saved
        Intent intent = new Intent();
        intent.setAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  /**
   * commit writes before returning, so the static status helpers see the new value as soon as this
   * call ends.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.example.badshahnewsongs.Audio353603.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }
  /**
   * Sends the status field's current name, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // Skipped while saving because the loader field then holds a save, which must not be cut
    // short.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      // Cancel any pending load operation, but don't cancel a save
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // Cancel any pending expanding operation
      expander.cancel();
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Load a playlist into the current context
      if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.action.LOAD".equals(action)) {
        // Set before validation so isLoading reports true while this intent is being handled.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.example.badshahnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // This check overrides whatever status loadPlaylist set; a cancelled expander left from an
        // earlier EXPAND in this instance also counts.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          // Cancelled while loading
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          Intent notify = new Intent();
          notify.setAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_LOADED");
          notify.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist changes only on a successful load, so failures keep the previous
          // playlist.
          currentPlaylist = playlist;
          notify.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
          notify.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(notify);
        } else {
          Intent notify = new Intent();
          notify.setAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notify.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
          notify.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.STATUS", status.name());
          notify.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(notify);
        }
      } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        String originalId = originalPlaylist.id;
        // Missing extras default to id 0, so the sender must supply valid string-array resource
        // ids for all four.
        int filesResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.badshahnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME");
        // A missing filename is null, which passes this empty-string test; savePlaylist then
        // rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.badshahnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // Expand the current playlist unless cancelled
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the original's id and title, and the lines below copy its
            // other metadata so the expanded playlist keeps its identity.
            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            String[] filenames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.creator = originalPlaylist.creator;
            expander.info = originalPlaylist.info;
            expander.annotation = originalPlaylist.annotation;
            expander.image = originalPlaylist.image;
            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
          }
        }
        // A cancel seen here wins even if expansion produced a playlist, which is then discarded.
        if (expander != null && expander.isCancelled()) {
          // Cancelled while expanding
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent notify = new Intent();
          notify.setAction("com.example.badshahnewsongs.Audio353603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          notify.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          notify.putExtra("com.example.badshahnewsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(notify);
          // If saving after expanding, do it now that we have notified listeners
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalId);
        }
      } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again itself, so the status is also right when it is reached
        // from EXPAND.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra("com.example.badshahnewsongs.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
      } else if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand
      }
    }
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel immediately instead of waiting for the queued intents to be handled
      if ("com.example.badshahnewsongs.Audio353603.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels any pending loader or expander again.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by super, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
