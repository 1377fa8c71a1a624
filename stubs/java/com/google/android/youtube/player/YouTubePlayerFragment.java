// Stand-in for the YouTube Android Player API (not served by any registry): a player fragment that shows the cued video id as text instead of playing it.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private Player player;
    private String videoId;
    private TextView screen;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    /** Reports a new player to the listener on the main thread; any earlier player is released. */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and success is always reported with wasRestored false,
        // whereas the real fragment can report an initialization failure, for example when the
        // YouTube service is missing.
        if (player != null) player.released = true;
        player = new Player();
        final Player p = player;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, p, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getActivity());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        show();
        return screen;
    }

    @Override
    public void onDestroyView() {
        screen = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (player != null) player.released = true;
        player = null;
        super.onDestroy();
    }

    private void show() {
        if (screen != null) screen.setText(videoId == null ? "" : "YouTube video " + videoId);
    }

    private class Player implements YouTubePlayer {
        boolean released;
        private PlayerStateChangeListener listener;

        private void check() {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            // Only the release check is made: the flag is ignored because this stub draws no
            // player controls, unlike the real player, which shows or hides its fullscreen button.
            check();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            check();
            this.listener = listener;
        }

        @Override
        public void cueVideo(String id) {
            check();
            videoId = id;
            show();
            if (listener != null) {
                listener.onLoading();
                listener.onLoaded(id);
            }
        }
    }
}
