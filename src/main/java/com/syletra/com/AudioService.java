/*
 * Holds the playlist that PlaylistManager most recently loaded or expanded, replacing it on each
 * call.
 */
package com.syletra.com;

/**
 * Stand-in for the app's audio player, which is not part of this code base: it only keeps the
 * playlist that the playlist manager hands it as the one the player is to use.
 */
public class AudioService {
    /**
     * Volatile, because PlaylistManager writes it on its worker thread and other threads read it.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
