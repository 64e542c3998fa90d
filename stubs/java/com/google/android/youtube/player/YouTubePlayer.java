// Stand-in for the video SDK's YouTubePlayer: no video service exists here. The names are the
// ones the app's code calls: a(videoId) loads a video, a(listener) keeps the error callback,
// a() releases the player. The stand-in player (StandInPlayer) only shows the loaded video id.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** Error callback. */
    interface a {
        void a(ErrorReason reason);
    }

    /** Init callback: handed the player once it is ready. */
    interface b {
        void a(YouTubePlayer player, boolean wasRestored);
    }

    /** Why playback failed. The stand-in player never fails, so it names no reason. */
    enum ErrorReason {
    }

    /** Loads the video with this id. */
    void a(String videoId);

    /** Keeps the error callback. */
    void a(a listener);

    /** Releases the player; it may not be used afterwards. */
    void a();
}
