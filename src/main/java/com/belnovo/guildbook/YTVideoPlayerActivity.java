/*
 * Plays a single YouTube video by id in a YouTubePlayerFragment that fills the activity's content
 * view.
 */
package com.belnovo.guildbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * Full-screen player for the YouTube video whose id is the Intent.EXTRA_TEXT extra.
 */
public class YTVideoPlayerActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {

    private String mVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case the player starts without a video.
        mVideoId = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        YouTubePlayerFragment playerFragment;
        // The fragment is added only on first creation; after recreation the manager has restored
        // it and it is looked up instead.
        if (savedInstanceState == null) {
            playerFragment = YouTubePlayerFragment.newInstance();
            getFragmentManager().beginTransaction().replace(android.R.id.content, playerFragment).commit();
        } else {
            playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }
        // Initialization is requested on every create; the result comes back through the two
        // listener methods below.
        playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps the video it had.
        if (!wasRestored && mVideoId != null) {
            // cueVideo loads the video without starting playback.
            player.cueVideo(mVideoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Only recoverable errors get a dialog, shown with request code 0; any other failure
        // leaves the screen empty.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, 0).show();
        }
    }
}
