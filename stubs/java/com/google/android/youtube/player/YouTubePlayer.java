// Stand-in for the video SDK's YouTubePlayer: no video service exists here. It holds the members
// the app calls, under the SDK's names (the init callback leaves out the SDK's provider argument).
// The stand-in player (StandInPlayer) only shows the loaded video id.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** Player callbacks; the app only listens for errors. */
    interface PlayerStateChangeListener {
        void onError(ErrorReason reason);
    }

    /** Init callback: handed the player once it is ready. */
    interface OnInitializedListener {
        /**
         * The SDK's listener also has onInitializationFailure; this one has none, as
         * initialization here cannot fail.
         */
        void onInitializationSuccess(YouTubePlayer player, boolean wasRestored);
    }

    /** Why playback failed. The stand-in player never fails, so it names no reason. */
    enum ErrorReason {
    }

    /** Loads the video with this id. */
    void loadVideo(String videoId);

    /** Keeps the player callbacks. */
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    /** Releases the player; it may not be used afterwards. */
    void release();
}
