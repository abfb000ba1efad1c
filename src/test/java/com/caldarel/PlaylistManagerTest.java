/*
 * Drives the playlist manager service through its intents under Robolectric and checks what it
 * leaves behind: the broadcasts it sends, the current playlist and the stored status. Each test
 * handles one intent at a time on the test thread, then idles the main looper so the local
 * broadcasts reach the Broadcasts receiver registered in setUp. The current playlist lives in
 * static state shared with AudioService, so setUp clears both before every test. Saving writes to
 * the app's private files, and later loads in the same test read them back by file name.
 */
package com.caldarel;

import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.BROADCAST_ERROR;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_FILENAME;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.caldarel.Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Action names are this prefix plus a verb such as SAVE or LOAD, and action builds them the same
   * way.
   */
  private static final String ACTION = Audioplayer_1603999042_1e69dcff38_PlaylistManager.getKeyPrefix() + "action.";

  private final Application app = RuntimeEnvironment.getApplication();
  private Broadcasts broadcasts;

  @Before
  public void setUp() {
    // Both the manager's current playlist and AudioService.playlist are static, so without this
    // reset the next test would see a playlist left by the previous one.
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(null);
    AudioService.playlist = null;
    // Registered before any intent is handled, so every broadcast of these five actions is
    // captured in arrival order.
    broadcasts = new Broadcasts(app, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
        BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
  }

  @After
  public void tearDown() {
    broadcasts.close();
  }

  private static Intent action(String name) {
    return new Intent(ACTION + name);
  }

  private IntentServiceController<Audioplayer_1603999042_1e69dcff38_PlaylistManager> service(Intent intent) {
    return Robolectric.buildIntentService(Audioplayer_1603999042_1e69dcff38_PlaylistManager.class, intent).create();
  }

  /** Handles the intent as the host does, then delivers the broadcasts. */
  private void handle(Intent intent) {
    // The controller creates the service, runs its work for this one intent synchronously and
    // destroys it. The broadcasts it sent wait on the main looper until the idle below delivers
    // them.
    service(intent).handleIntent().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastStatus(String action) {
    // Throws NullPointerException when no broadcast of that action arrived, which fails the test
    // right here.
    return broadcasts.last(action).getStringExtra(EXTRA_STATUS);
  }

  private static Intent expandIntent() {
    return action("EXPAND")
        .putExtra(Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
  }

  /** A playlist with metadata and the given track files. */
  private static Playlist roadTrip(String... files) {
    Playlist.Expander expander = new Playlist.Expander("road-trip", "Road trip");
    expander.baseDir = "/music";
    expander.author = "Ann";
    expander.description = "Songs for the road";
    expander.imageUri = "http://example.org/cover.png";
    // The file names also serve as titles, descriptions and track types, so each track's type
    // equals its file name, which is why the load test expects c.ogg as a type.
    String[] titles = files.clone();
    return expander.expand(files, titles, titles, titles).toPlaylist();
  }

  private static void assertSameMetadata(Playlist expected, Playlist actual) {
    assertEquals(Arrays.asList(expected.id, expected.name, expected.baseDir, expected.author, expected.description, expected.imageUri),
        Arrays.asList(actual.id, actual.name, actual.baseDir, actual.author, actual.description, actual.imageUri));
  }

  @Test
  public void savedPlaylistLoadsBack() {
    Playlist saved = roadTrip("a.mp3", "b.mp3", "c.ogg");
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(saved);
    handle(action("SAVE").putExtra(EXTRA_FILENAME, "trip.json"));
    assertEquals("trip.json", broadcasts.last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
    // Clearing the current playlist makes the load below come from the saved file rather than from
    // memory.
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(null);

    handle(Audioplayer_1603999042_1e69dcff38_PlaylistManager.createLoadIntent(app, "trip.json"));

    assertEquals("road-trip", broadcasts.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist loaded = Audioplayer_1603999042_1e69dcff38_PlaylistManager.getCurrentPlaylist();
    assertSameMetadata(saved, loaded);
    assertEquals(3, loaded.tracks.size());
    assertEquals("c.ogg", loaded.tracks.get(2).file);
    assertEquals("c.ogg", loaded.tracks.get(2).type);
    assertSame(loaded, AudioService.playlist);
    assertEquals(LoadStatus.FRESH, Audioplayer_1603999042_1e69dcff38_PlaylistManager.readStatus(app));
  }

  @Test
  public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(roadTrip());
    handle(action("SAVE").putExtra(EXTRA_FILENAME, "old.json"));
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(null);
    try (OutputStream out = app.openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    // After this pause the saved file is older than the one-millisecond maximum age given to the
    // next load, so that load must report STALE.
    Thread.sleep(10);

    handle(action("LOAD").putExtra(EXTRA_FILENAME, "old.json")
        .putExtra(Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
    assertEquals("STALE", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
    handle(action("LOAD").putExtra(EXTRA_FILENAME, "missing.json"));
    assertEquals("NOT_FOUND", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
    handle(action("LOAD").putExtra(EXTRA_FILENAME, "notes.txt"));
    assertEquals("ERROR_LOADING", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
    // An empty file name is expected to fail on BROADCAST_ERROR, unlike the three earlier
    // failures, which come on BROADCAST_PLAYLIST_NOT_LOADED.
    handle(action("LOAD").putExtra(EXTRA_FILENAME, ""));
    assertEquals("ERROR_LOADING", lastStatus(BROADCAST_ERROR));

    // None of the failed loads may replace the cleared playlist or announce a loaded one.
    assertNull(Audioplayer_1603999042_1e69dcff38_PlaylistManager.getCurrentPlaylist());
    assertNull(broadcasts.last(BROADCAST_PLAYLIST_LOADED));
  }

  @Test
  public void expandGivesTheCurrentPlaylistItsTracksAndSavesIt() {
    Playlist bare = roadTrip();
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(bare);

    handle(expandIntent().putExtra(EXTRA_FILENAME, "expanded.json")
        .putExtra(Audioplayer_1603999042_1e69dcff38_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

    // Exactly these two broadcasts arrive, in this order: the expansion comes before the save, and
    // no error is sent.
    assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), broadcasts.actions());
    Playlist expanded = Audioplayer_1603999042_1e69dcff38_PlaylistManager.getCurrentPlaylist();
    // Expansion keeps the playlist's metadata and only adds tracks to it.
    assertSameMetadata(bare, expanded);
    assertSame(expanded, AudioService.playlist);
    Resources res = app.getResources();
    String[] files = res.getStringArray(R.array.playlist_files);
    assertEquals(files.length, expanded.tracks.size());
    // Each track's four fields come from the same index of the four resource arrays, which is
    // checked here on the last track.
    Playlist.Track last = expanded.tracks.get(files.length - 1);
    assertArrayEquals(new String[] {files[files.length - 1],
            res.getStringArray(R.array.playlist_titles)[files.length - 1],
            res.getStringArray(R.array.playlist_descriptions)[files.length - 1],
            res.getStringArray(R.array.playlist_track_types)[files.length - 1]},
        new String[] {last.file, last.title, last.description, last.type});
    assertTrue(app.getFileStreamPath("expanded.json").exists());
  }

  @Test
  public void expandAndSaveWithoutPlaylistOrNameFail() {
    // setUp left no current playlist, so there is nothing to expand.
    handle(expandIntent());
    assertEquals("ERROR_EXPANDING", lastStatus(BROADCAST_ERROR));
    handle(action("SAVE").putExtra(EXTRA_FILENAME, "nothing.json"));
    assertEquals("ERROR_SAVING", lastStatus(BROADCAST_ERROR));

    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(roadTrip("a.mp3"));
    // With a playlist but no file name, saving still fails, and the earlier failed save must not
    // have written its file.
    handle(action("SAVE"));
    assertEquals("ERROR_SAVING", lastStatus(BROADCAST_ERROR));
    assertFalse(app.getFileStreamPath("nothing.json").exists());
  }

  @Test
  public void cancelStopsLoadingAndExpanding() throws Exception {
    Playlist current = roadTrip("a.mp3");
    Audioplayer_1603999042_1e69dcff38_PlaylistManager.setCurrentPlaylist(current);
    handle(action("SAVE").putExtra(EXTRA_FILENAME, "trip.json"));
    for (Intent work : Arrays.asList(action("LOAD").putExtra(EXTRA_FILENAME, "trip.json"), expandIntent())) {
      IntentServiceController<Audioplayer_1603999042_1e69dcff38_PlaylistManager> running = service(work);
      // The cancel reaches the service through onStartCommand before handleIntent runs the queued
      // work, so that work already sees the cancel when it starts.
      running.get().onStartCommand(action("CANCEL"), 0, 1);
      running.handleIntent();
    }
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("CANCELLED_EXPANDING", lastStatus(BROADCAST_ERROR));
    // There are three broadcasts: the save's, then the cancelled load's, then the cancelled
    // expansion's. The playlist set before them stays current.
    assertEquals(3, broadcasts.received.size());
    assertEquals("CANCELLED_LOADING", broadcasts.received.get(1).getStringExtra(EXTRA_STATUS));
    assertSame(current, Audioplayer_1603999042_1e69dcff38_PlaylistManager.getCurrentPlaylist());

    // A load or an expansion stops at the next track once it sees the cancel.
    Playlist.Loader loader = new Playlist.Loader();
    // Setting the state before load runs shows that load leaves a cancelled loader cancelled
    // instead of resetting it.
    loader.state = Playlist.Loader.LoaderState.CANCELLED;
    loader.load(app, "trip.json");
    assertTrue(loader.isCancelled());
    Playlist.Expander expander = new Playlist.Expander("road-trip", "Road trip");
    expander.cancel();
    // A cancelled expander yields a playlist with no tracks, even when it is given one file.
    assertTrue(expander.expand(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"a"})
        .toPlaylist().tracks.isEmpty());
  }

  @Test
  public void statusIsReadBackAsLastWritten() {
    // UNKNOWN is what readStatus gives before any status has been written.
    assertEquals(LoadStatus.UNKNOWN, Audioplayer_1603999042_1e69dcff38_PlaylistManager.readStatus(app));
    handle(expandIntent());
    assertEquals(LoadStatus.ERROR_EXPANDING, Audioplayer_1603999042_1e69dcff38_PlaylistManager.readStatus(app));
    // A failed expansion stores its error status, which counts as neither loading nor expanding.
    assertFalse(Audioplayer_1603999042_1e69dcff38_PlaylistManager.isLoadingOrExpanding(app));

    // An app closed while an expansion ran finds it still in progress.
    app.getSharedPreferences("com.caldarel.Audioplayer_1603999042_1e69dcff38.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", "EXPANDING").commit();
    assertTrue(Audioplayer_1603999042_1e69dcff38_PlaylistManager.isLoadingOrExpanding(app));
    assertTrue(Audioplayer_1603999042_1e69dcff38_PlaylistManager.isExpanding(app));
    assertTrue(Audioplayer_1603999042_1e69dcff38_PlaylistManager.isSavingOrExpanding(app));
  }
}
