// Stand-in for the player that the video SDK's fragment hands out: no video service exists here.
// Loading a video records its id and shows it in the fragment's view.
package com.google.android.youtube.player;

final class StandInPlayer implements YouTubePlayer {
    private YouTubePlayerSupportFragment fragment;
    private PlayerStateChangeListener stateChangeListener;

    StandInPlayer(YouTubePlayerSupportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadVideo(String videoId) {
        if (fragment == null) {
            throw new IllegalStateException("This player has been released");
        }
        fragment.showVideo(videoId);
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        // Kept but never called, so no onError ever arrives, unlike with the SDK player, which
        // reports playback errors to this listener.
        stateChangeListener = listener;
    }

    @Override
    public void release() {
        fragment = null;
        stateChangeListener = null;
    }
}
