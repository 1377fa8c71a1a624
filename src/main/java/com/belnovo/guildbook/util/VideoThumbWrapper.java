/*
 * Wraps an inflated list item that shows one YouTube video's thumbnail and whether it is selected.
 * The constructor inflates the layout, finds the overlay and thumbnail views, and starts the
 * thumbnail view's initialization. When that succeeds, thumbnailInitListener keeps the loader,
 * attaches thumbLoaderListener and asks for this video's thumbnail. A network load error retries,
 * either by initializing the view again or by asking the kept loader again. The caller places
 * getRootView() in its own layout, toggles setSelected, and release() frees the loader once one
 * has been obtained.
 */
package com.belnovo.guildbook.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnovo.guildbook.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class VideoThumbWrapper {

    private static final String TAG = VideoThumbWrapper.class.getSimpleName();

    /**
     * Used to resolve the two colors and, only when it is an Activity, to show a recovery dialog.
     */
    private Context mContext;
    /**
     * Stays null until initialization succeeds; the error listener reads it to choose how to
     * retry.
     */
    private YouTubeThumbnailLoader mLoader;

    private FrameLayout root;
    private FrameLayout overlay;
    private YouTubeThumbnailView thumbnailView;

    private String videoId;

    /**
     * Both colors are resolved once in the constructor, so setSelected only applies stored values.
     */
    private int mSelectedColor;
    private int mIdleColor;
    private boolean isSelected = false;

    public VideoThumbWrapper(Context context, LayoutInflater inflater,
                             ViewGroup parent, String videoId) {

        mContext = context;
        mSelectedColor = mContext.getResources().getColor(R.color.blue);
        mIdleColor = mContext.getResources().getColor(R.color.white);

        // attachToRoot is false, so the parent supplies layout params but the caller must add the
        // view itself.
        root = (FrameLayout) inflater.inflate(R.layout.item_video_thumb, parent, false);
        overlay = (FrameLayout) root.findViewById(R.id.transparent_overlay);
        thumbnailView = (YouTubeThumbnailView) root.findViewById(R.id.yt_thumbnail);

        this.videoId = videoId;

        thumbnailView.setVisibility(View.VISIBLE);
        // Field initializers run before this body, so thumbnailInitListener is already set here;
        // the result arrives later through its callbacks.
        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailInitListener);
    }

    public View getRootView() {
        return root;
    }

    public void setOnThumbnailClickListener(View.OnClickListener listener) {
        thumbnailView.setOnClickListener(listener);
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * An IllegalStateException from the loader is printed and swallowed, so calling this never
     * throws it.
     */
    public void release() {
        try {
            if (mLoader != null) mLoader.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selected gives the blue background with the overlay gone; unselected gives white with the
     * overlay shown over the thumbnail.
     */
    public void setSelected(boolean state) {
        isSelected = state;

        if (isSelected) {
            root.setBackgroundColor(mSelectedColor);
            overlay.setVisibility(View.GONE);
        } else {
            root.setBackgroundColor(mIdleColor);
            overlay.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Thumb loader
     * -----------------------------------------------------------------------------------
     */

    private YouTubeThumbnailLoader.OnThumbnailLoadedListener thumbLoaderListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView thumbView, String id) {
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView thumbView, YouTubeThumbnailLoader.ErrorReason reason) {
            Log.e(TAG, "Cannot load thumb: " + reason);
            // Only network errors are retried; any other reason is just logged. With no loader yet
            // the view is initialized again; otherwise the same loader is asked again, and if it
            // throws IllegalStateException the view is initialized afresh.
            if (reason.equals(YouTubeThumbnailLoader.ErrorReason.NETWORK_ERROR)) {
                if (mLoader == null) thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailInitListener);
                else {
                    try {
                        mLoader.setVideo(videoId);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailInitListener);
                    }
                }
            }
        }
    };

    private final YouTubeThumbnailView.OnInitializedListener thumbnailInitListener = new YouTubeThumbnailView.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubeThumbnailView thumbView,
                                            YouTubeThumbnailLoader loader) {
            // The loader is stored before setVideo so a later load error can reuse it.
            mLoader = loader;
            mLoader.setOnThumbnailLoadedListener(thumbLoaderListener);
            mLoader.setVideo(videoId);
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView thumbView,
                                            YouTubeInitializationResult errorReason) {
            Log.e(TAG, "Cannot init video thumb");
            // The dialog is shown only for a user-recoverable error and only when the context is
            // an Activity.
            if (errorReason.isUserRecoverableError() && (mContext != null) && (mContext instanceof Activity)) {
                errorReason.getErrorDialog((Activity) mContext, 0).show();
            }
        }
    };
}
