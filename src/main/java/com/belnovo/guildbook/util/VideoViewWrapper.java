/*
 * Wraps an inflated list item that shows one YouTube video's thumbnail with a progress bar and a
 * delete button. init() shows the progress bar and starts initializing the thumbnail view; on
 * success thumbnailInitListener keeps the loader, attaches thumbLoaderListener and requests this
 * video. The progress bar stays up while initialization or loading is pending and is hidden on a
 * loaded thumbnail, a non-network load error or an initialization failure. Network errors retry as
 * the thumbnail wrapper does, and a new loader from a repeated init() replaces and releases the
 * old one.
 */
package com.belnovo.guildbook.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belnovo.guildbook.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class VideoViewWrapper {

    private static final String TAG = VideoViewWrapper.class.getSimpleName();

    /**
     * Read only when initialization fails, to show a recovery dialog if it is an Activity.
     */
    private Context mContext;
    /**
     * Null until the first successful initialization; replaced on each later success.
     */
    private YouTubeThumbnailLoader mLoader;

    private RelativeLayout root;
    private YouTubeThumbnailView thumbnailView;
    private ProgressBar progressBar;
    private ImageButton btnDelete;

    private String videoId;

    public VideoViewWrapper(Context context, LayoutInflater inflater,
                            ViewGroup parent, String videoId) {

        mContext = context;
        root = (RelativeLayout) inflater.inflate(R.layout.item_video, parent, false);
        thumbnailView = (YouTubeThumbnailView) root.findViewById(R.id.yt_thumbnail);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        btnDelete = (ImageButton) root.findViewById(R.id.build_btn_delete_video);

        this.videoId = videoId;

        thumbnailView.setVisibility(View.VISIBLE);
        init();

        // Setting a listener makes the view clickable; setOnThumbnailClickListener replaces this
        // one.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Public so a caller can restart loading; each call shows the progress bar again and
     * re-initializes the view.
     */
    public void init() {
        progressBar.setVisibility(View.VISIBLE);
        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailInitListener);
    }

    public View getRootView() {
        return root;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        btnDelete.setOnClickListener(listener);
    }

    public void setOnThumbnailClickListener(View.OnClickListener listener) {
        thumbnailView.setOnClickListener(listener);
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Any IllegalStateException from the loader is printed and swallowed instead of propagated.
     */
    public void release() {
        try {
            if (mLoader != null) mLoader.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Thumb loader
     * -----------------------------------------------------------------------------------
     */

    private YouTubeThumbnailLoader.OnThumbnailLoadedListener thumbLoaderListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView thumbView, String id) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView thumbView, YouTubeThumbnailLoader.ErrorReason reason) {
            Log.e(TAG, "Cannot load thumb: " + reason);
            if (reason.equals(YouTubeThumbnailLoader.ErrorReason.NETWORK_ERROR)) {
                // The spinner is shown again because a retry follows on both paths below.
                progressBar.setVisibility(View.VISIBLE);
                if (mLoader == null) thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailInitListener);
                else {
                    try {
                        mLoader.setVideo(videoId);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailInitListener);
                    }
                }
            } else {
                // No retry follows for other reasons, so the spinner is hidden and the thumbnail
                // is left unloaded.
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    private final YouTubeThumbnailView.OnInitializedListener thumbnailInitListener = new YouTubeThumbnailView.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubeThumbnailView thumbView,
                                            YouTubeThumbnailLoader loader) {
            // When a repeated init() delivers a different loader, the old one is released first;
            // on the first success mLoader is null and release() does nothing.
            if (mLoader != loader) release();
            mLoader = loader;
            mLoader.setOnThumbnailLoadedListener(thumbLoaderListener);
            mLoader.setVideo(videoId);
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView thumbView,
                                            YouTubeInitializationResult errorReason) {
            Log.e(TAG, "Cannot init video thumb");
            progressBar.setVisibility(View.GONE);
            // The dialog is shown only for a user-recoverable error with an Activity context.
            if (errorReason.isUserRecoverableError() && (mContext != null) && (mContext instanceof Activity)) {
                errorReason.getErrorDialog((Activity) mContext, 0).show();
            }
        }
    };
}
