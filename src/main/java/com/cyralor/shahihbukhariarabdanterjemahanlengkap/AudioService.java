/*
 * Holds the one playlist that playback uses. Both callbacks replace it whole, and the field is
 * volatile so a reader on another thread sees the latest one.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

/**
 * Playback's side of the playlist manager: it keeps the playlist handed to it as the one it plays.
 */
final class AudioService {
    // The playlist that playback plays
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
