/*
 * Holds one static playlist reference, which both the load and the expand callbacks overwrite, so
 * the latest hand-over wins.
 */
package com.caldarel;

/**
 * The player's side of the playlist service: it keeps the playlist that the service hands over.
 * Playback itself is not part of this code.
 */
public final class AudioService {

  /** The playlist last handed over. */
  static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(Playlist p) {
    playlist = p;
  }

  static void onPlaylistExpanded(Playlist p) {
    playlist = p;
  }
}
