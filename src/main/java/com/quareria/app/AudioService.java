package com.quareria.app;

/**
 * Keeps the playlists that the playlist manager hands to the player.
 */
public class AudioService {

    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist expandedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void setExpandedPlaylist(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
