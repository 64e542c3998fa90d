// Stand-in for the video SDK's player fragment: no video service exists here. a_4 is the developer
// key (unused here), b_3 the init callback; a() hands b_3 a stand-in player. The fragment's view is
// a plain TextView that shows the id of the video loaded last, so a screen shows what plays.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment {
    public String a_4;
    public YouTubePlayer.b b_3;
    private String videoId;
    private TextView videoView;

    public void a() {
        b_3.a(new StandInPlayer(this), false);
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
