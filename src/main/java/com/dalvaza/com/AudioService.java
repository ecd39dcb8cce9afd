/*
 * Keeps the current playlist in a volatile field that both hooks simply overwrite, so other
 * threads see the latest one.
 */
package com.dalvaza.com;

/**
 * The playback side's hooks for the playlist manager: the playlist it is handed last is the one
 * that playback follows.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
