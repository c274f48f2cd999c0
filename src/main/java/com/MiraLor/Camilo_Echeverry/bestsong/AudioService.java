package com.MiraLor.Camilo_Echeverry.bestsong;

/**
 * The audio side's view of the playlists: it records the playlist it serves. Nothing here plays
 * audio.
 */
public final class AudioService {

    /**
     * The playlist last handed over by a playlist manager. Written on the managers' worker threads.
     */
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
