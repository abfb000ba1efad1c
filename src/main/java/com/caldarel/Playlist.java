/*
 * Holds a playlist's metadata and tracks. Loader builds one by reading a saved file; Expander
 * builds one by turning parallel arrays into tracks. Both helpers fill a private Playlist made
 * through the private constructor. Each has a volatile state that another thread can set to cancel
 * it, after which the run returns early and leaves no finished result. Loader.save writes the same
 * JSON fields that load reads, plus the save time.
 */
package com.caldarel;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. It is stored as one JSON object in a private file,
 * together with the time it was saved.
 */
public class Playlist {

  public String id;
  public String name;
  public String baseDir;
  public String author;
  public String description;
  public String imageUri;
  /**
   * Filled in place by the helpers; the list itself is never replaced.
   */
  public final List<Track> tracks = new ArrayList<>();

  /**
   * Immutable once built. Any field may be null when the stored or supplied value was missing.
   */
  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  private Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Builds the playlist that the loader has read.
   */
  public Playlist(Loader loader, Context context) {
    // Requires a loader whose load finished or that was given a playlist, since loader.playlist is
    // read without a check. The new playlist gets its own list, but the Track objects are shared.
    this(loader.playlist.id, loader.playlist.name);
    Playlist read = loader.playlist;
    baseDir = read.baseDir;
    author = read.author;
    description = read.description;
    imageUri = read.imageUri;
    tracks.addAll(read.tracks);
  }

  /**
   * Reads a playlist from a private file, or writes one to it. The state can be set to CANCELLED
   * from another thread; a load checks it before each track.
   */
  public static class Loader {

    public enum LoaderState {
      PENDING, RUNNING, CANCELLED, FAILED, FINISHED
    }

    /**
     * Load and save both set it. A load that stops on cancellation leaves it CANCELLED.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /**
     * When the stored playlist was saved, in milliseconds since the epoch.
     */
    public long timestamp;
    /**
     * Set by a finished load or by the constructor, and read by save.
     */
    private Playlist playlist;

    public Loader() {
    }

    public Loader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when the file can't be read or holds no playlist
     */
    public void load(Context context, String filename) throws IOException {
      // A loader cancelled before it starts reads nothing and stays CANCELLED.
      if (isCancelled()) {
        return;
      }
      state = LoaderState.RUNNING;
      try {
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // id is required and the other metadata is optional; a missing optional key reads as null.
        Playlist p = new Playlist(json.getString("id"), json.optString("name", null));
        p.baseDir = json.optString("baseDir", null);
        p.author = json.optString("author", null);
        p.description = json.optString("description", null);
        p.imageUri = json.optString("imageUri", null);
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          // Cancelling midway returns with playlist and timestamp unchanged, and the partly built
          // playlist is dropped.
          if (isCancelled()) {
            return;
          }
          JSONObject t = tracks.getJSONObject(i);
          p.tracks.add(new Track(t.optString("file", null), t.optString("title", null),
              t.optString("description", null), t.optString("type", null)));
        }
        // The timestamp is also required; without it the load fails after all the tracks have been
        // read.
        timestamp = json.getLong("timestamp");
        // The playlist is published only after everything has parsed, so a failed load keeps any
        // earlier playlist.
        playlist = p;
        state = LoaderState.FINISHED;
      } catch (JSONException e) {
        // Only JSON errors are wrapped. Read errors, FileNotFoundException among them, propagate
        // unchanged.
        throw new IOException("Not a playlist: " + filename, e);
      } finally {
        // Only an exception leaves the state at RUNNING here, so any error becomes FAILED, while
        // FINISHED and CANCELLED pass through.
        if (state == LoaderState.RUNNING) {
          state = LoaderState.FAILED;
        }
      }
    }

    /**
     * Writes the playlist with the current time as its timestamp.
     */
    public void save(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      // The timestamp is taken before writing and kept even if the write fails.
      timestamp = System.currentTimeMillis();
      AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
      FileOutputStream out = file.startWrite();
      try {
        JSONArray tracks = new JSONArray();
        // Requires a playlist, from the constructor or a finished load.
        for (Track t : playlist.tracks) {
          tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
              .put("description", t.description).put("type", t.type));
        }
        // org.json drops a key whose value is null, so null fields are left out and load reads
        // them back as null. The id must be set for load to read the file back.
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
            .put("name", playlist.name).put("baseDir", playlist.baseDir)
            .put("author", playlist.author).put("description", playlist.description)
            .put("imageUri", playlist.imageUri).put("tracks", tracks);
        out.write(json.toString().getBytes("UTF-8"));
        // finishWrite replaces the old file only now. On failure, failWrite discards the partial
        // write and the previous contents stay.
        file.finishWrite(out);
        state = LoaderState.FINISHED;
      } catch (IOException | JSONException e) {
        file.failWrite(out);
        state = LoaderState.FAILED;
        throw new IOException("Unable to save " + filename, e);
      }
    }
  }

  /**
   * Builds a playlist from parallel arrays, one track per index. {@link #cancel()} may be called
   * from another thread; the expansion checks it before each track.
   */
  public static class Expander {

    public enum ExpanderState {
      PENDING, RUNNING, CANCELLED, FINISHED
    }

    public volatile ExpanderState state = ExpanderState.PENDING;
    public String baseDir;
    public String author;
    public String description;
    public String imageUri;
    private final Playlist playlist;

    public Expander(String id, String name) {
      playlist = new Playlist(id, name);
    }

    /**
     * titles, descriptions and trackTypes must each be at least as long as files; extra entries
     * are ignored. A second call appends to the same track list.
     */
    public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      if (isCancelled()) {
        return this;
      }
      state = ExpanderState.RUNNING;
      for (int i = 0; i < files.length; i++) {
        // Tracks added before a cancel stay in the playlist.
        if (isCancelled()) {
          return this;
        }
        playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      state = ExpanderState.FINISHED;
      return this;
    }

    /**
     * Copies the public metadata fields at the time of the call and returns the same instance
     * every time. A later call therefore overwrites the metadata of a playlist already handed out.
     */
    public Playlist toPlaylist() {
      playlist.baseDir = baseDir;
      playlist.author = author;
      playlist.description = description;
      playlist.imageUri = imageUri;
      return playlist;
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }
  }
}
