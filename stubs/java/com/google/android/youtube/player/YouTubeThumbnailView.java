// Stand-in for the YouTube Android Player API (not served by any registry): a thumbnail view that shows the video id as text.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String videoId;

    public YouTubeThumbnailView(Context context) {
        this(context, null);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xFF424242);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Hands a new loader to the listener on the main thread. */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        // The developer key is ignored and success is always reported, whereas the real view can
        // report an initialization failure.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new Loader());
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (videoId != null) canvas.drawText(videoId, getWidth() / 2f, getHeight() / 2f, paint);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    private class Loader implements YouTubeThumbnailLoader {
        private boolean released;
        private OnThumbnailLoadedListener listener;

        @Override
        public void setVideo(final String id) {
            if (released) throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            videoId = id;
            setContentDescription(id);
            invalidate();
            // No image is fetched, so onThumbnailError is never called, unlike the real loader,
            // which reports network and other failures there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !released) listener.onThumbnailLoaded(YouTubeThumbnailView.this, id);
                }
            });
        }

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
