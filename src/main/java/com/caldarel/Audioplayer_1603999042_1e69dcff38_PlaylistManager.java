/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. The intent action picks the branch in
 * onHandleIntent. Loading reads a file through Playlist.Loader, expanding builds a new playlist
 * from four string-array resources through Playlist.Expander, and saving writes a playlist back
 * through a Loader. The result lives in the static currentPlaylist, which is shared with
 * getCurrentPlaylist, setCurrentPlaylist and the AudioService callbacks. Each stage goes through
 * setStatus, which also persists it so the static readStatus helpers can report progress without a
 * service instance.
 */
package com.caldarel;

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
 * A service that loads, expands and saves playlists. The current playlist is stored in a static
 * field from where it can be retrieved.
 * <p>
 * The work runs on a background thread and the result is reported to the rest of the application
 * with local broadcasts. If the playlist is loaded or saved, then an Intent with the action constant
 * {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_SAVED}, respectively, is fired.
 * If a task fails or is cancelled, then an Intent with the action constant {@link #BROADCAST_ERROR}
 * (or {@link #BROADCAST_PLAYLIST_NOT_LOADED}) is fired. The extra fields of these intents contain
 * additional information.
 * <p>
 * The application can be closed before a task has finished, so it has to know when it is restored
 * whether a task is still in progress. For that, the status is written to private preferences,
 * from where it can be read again.
 */
public class Audioplayer_1603999042_1e69dcff38_PlaylistManager extends IntentService {

  /**
   * Written by the worker thread through setStatus and read by onDestroy on the main thread, hence
   * volatile.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;

  /**
   * readStatus and writeStatus must use the same file name and key, or the persisted status is
   * never found.
   */
  private static final String PREF_KEY_STATUS = "STATUS";
  private static final String PREFS_NAME = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager";

  /**
   * 86400000 ms is 24 hours; it applies only when a load intent has no max-age extra, because
   * createLoadIntent always supplies 0.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  private static final String ACTION_LOAD = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.action.CANCEL";

  static final String BROADCAST_PLAYLIST_LOADED = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_PLAYLIST_ID = "com.caldarel.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.caldarel.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILENAME = "com.caldarel.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = "com.caldarel.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.caldarel.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldarel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldarel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldarel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Carries LoadStatus.name(), so a receiver can turn it back into the enum with valueOf.
   */
  static final String EXTRA_STATUS = "com.caldarel.PlaylistManager.extra.STATUS";

  private LocalBroadcastManager broadcastManager;

  public static String getKeyPrefix() {
    return "com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager.";
  }

  /**
   * Holds the load loader during loading but is replaced by the save loader in savePlaylist;
   * volatile because onStartCommand and onDestroy set its state from the main thread.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  /**
   * Static, so it outlives each service instance and is what the expand and save branches operate
   * on.
   */
  private static Playlist currentPlaylist;

  /**
   * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not a
   * LoadStatus constant name.
   */
  static LoadStatus readStatus(ContextWrapper context) {
    LoadStatus resultStatus = LoadStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREF_KEY_STATUS)) {
      String readVal = settings.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name());
      resultStatus = LoadStatus.valueOf(readVal);
    }
    return resultStatus;
  }

  public Audioplayer_1603999042_1e69dcff38_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1603999042_1e69dcff38_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper depends on this being set before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop running work "nicely" - both loader and expander
    if (status != LoadStatus.SAVING && loader != null &&
        (loader.state == Playlist.Loader.LoaderState.PENDING || loader.state == Playlist.Loader.LoaderState.RUNNING)) {
      // Skipped while SAVING, since loader then holds the save loader and the write is left to
      // finish.
      loader.state = Playlist.Loader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.state == Playlist.Expander.ExpanderState.PENDING ||
          expander.state == Playlist.Expander.ExpanderState.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Creates an intent that makes this service load the playlist from the given file.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent to this class; IntentService queues it behind any request already running.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603999042_1e69dcff38_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age check
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService can hand over a null intent, for example when the service is restarted, so
    // nothing is done then.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Persisted first so isLoadingOrExpanding returns true from any component while the file
        // is read.
        setStatus(LoadStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeInMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // A null or empty name never reaches the loader and yields ERROR_LOADING through the
        // generic error broadcast.
        if (filename != null && !"".equals(filename)) {
          final Playlist p = loadPlaylist(filename, maxAgeInMillisec);
          boolean success;
          // Any of the three cancel signals discards the loaded result and reports
          // CANCELLED_LOADING.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            // A null result leaves the status that loadPlaylist set (NOT_FOUND, STALE or
            // ERROR_LOADING), which is then sent in EXTRA_STATUS.
            success = (p != null);
          } else {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          Intent broadcastIntent = null;
          if (success) {
            if (p != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = p;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // error message
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(LoadStatus.EXPANDING);
        // Expansion works on whatever playlist is current, so a load or setCurrentPlaylist must
        // come first; otherwise ERROR_EXPANDING is broadcast with no extras.
        Playlist p = Audioplayer_1603999042_1e69dcff38_PlaylistManager.currentPlaylist;
        if (p == null) {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so error broadcasts name the playlist that was being expanded.
        String origPlaylistId = p.id;
        // Each id must name a string-array resource; the arrays go to the expander as files,
        // titles, descriptions, track types.
        final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test (it is not equal to ""), and savePlaylist then reports
        // ERROR_SAVING for it.
        boolean expandAndSave = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedP = null;
        if (cancelled) {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          return;
        } else {
          if (p != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field so a cancel arriving in onStartCommand can reach it while
              // expand runs.
              expander = new Playlist.Expander(p.id, p.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);

                // Playlist metadata not passed to the constructor is copied over so the expanded
                // playlist keeps it.
                expander.baseDir = p.baseDir;
                expander.author = p.author;
                expander.description = p.description;
                expander.imageUri = p.imageUri;
                expandedP = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }
        }
        // A cancel during expand is noticed only after expand returns; the result is then dropped.
        if (expander != null && expander.isCancelled()) {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, origPlaylistId);
          return;
        }
        boolean success = expandedP != null;
        if (success) {
          setStatus(LoadStatus.EXPANDED);
          // Let the audio service know about the expanded playlist.
          AudioService.onPlaylistExpanded(expandedP);
          if (expandedP != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedP;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedP.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (expandAndSave) {
            // Runs on the same worker call, so SAVED or ERROR_SAVING replaces EXPANDED right
            // after.
            savePlaylist(expandedP, filename);
            // status update and error handling is taken care of in savePlaylist method
          }
        } else {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, origPlaylistId);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(LoadStatus.SAVING);
        // Saves the playlist that is current when this intent runs, not when it was queued.
        Playlist p = Audioplayer_1603999042_1e69dcff38_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, filename);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Set on the main thread and seen by the worker through volatile; it stays set for the rest
      // of this instance.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Loader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued, but onHandleIntent has no branch for its action, so it
    // does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  private volatile boolean cancelled;

  /**
   * Returns a playlist only on the FRESH path; every other outcome returns null with the status
   * already set.
   */
  private Playlist loadPlaylist(final String filename, final long playlistMaxAge) {
    loader = new Playlist.Loader();
    Playlist p = null;
    if (loader != null) {
      try {
        long loadingStartTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.state == Playlist.Loader.LoaderState.FAILED) {
          if (loader.state == Playlist.Loader.LoaderState.FAILED) {
            setStatus(LoadStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: start 1,000,000 and timestamp 900,000 give 100,000 ms, well under the default
        // 86,400,000, so the playlist counts as fresh; a negative value counts as stale.
        final long loadingDuration = loadingStartTime - loader.timestamp;
        // A max age of 0 or less turns the age check off.
        if (playlistMaxAge > 0 && (loadingDuration < 0 || loadingDuration > playlistMaxAge)) {
          // The stored playlist is older than allowed.
          setStatus(LoadStatus.STALE);
        } else {
          p = new Playlist(loader, this);
          setStatus(LoadStatus.FRESH);
          // Let the audio service know about the new playlist.
          AudioService.onPlaylistLoaded(p);
        }
      } catch (FileNotFoundException e) {
        // Missing file is reported as NOT_FOUND, separate from other read errors.
        setStatus(LoadStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  private void savePlaylist(Playlist p, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
    // IOException; only success returns early.
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(LoadStatus.SAVING);
      // Built from the playlist and stored in the field, replacing any load loader.
      loader = new Playlist.Loader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(LoadStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  private void broadcastSaved(String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends the status from the latest setStatus, so callers set the status first; filename and id
   * extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void setStatus(final LoadStatus s) {
    // The field is updated before the preference write, so broadcasts built afterwards carry the
    // new value.
    status = s;
    writeStatus(PREF_KEY_STATUS, s);
  }

  /**
   * The function that actually stores the status in a private preferences file. This method is called every time when a new status enum value is written.
   *
   * @param key The key to use.
   * @param value The status enum value.
   */
  private void writeStatus(String key, LoadStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus right after this call sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any context
   * without a running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final LoadStatus s = readStatus(context);
    return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    final LoadStatus s = readStatus(context);
    return s == LoadStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final LoadStatus s = readStatus(context);
    return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
  }

}
