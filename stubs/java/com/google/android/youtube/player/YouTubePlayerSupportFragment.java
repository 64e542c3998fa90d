// Stand-in for the video SDK's player fragment: no video service exists here. initialize checks the
// developer key (kept, unused here) and hands the init callback a stand-in player. The fragment's
// view is a plain TextView that shows the id of the video loaded last, so a screen shows what plays.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment {
    public String developerKey;
    private String videoId;
    private TextView videoView;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.length() == 0) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        this.developerKey = developerKey;
        // Calls back at once on the calling thread, whereas the SDK connects to its service first
        // and answers later.
        listener.onInitializationSuccess(new StandInPlayer(this), false);
    }

    void showVideo(String id) {
        videoId = id;
        if (videoView != null) {
            videoView.setText(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setText(videoId);
        return videoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView = null;
    }
}
