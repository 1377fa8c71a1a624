/*
 * Wires the views of a new-post screen into a NewPostActivity's fields and sends clicks on five
 * buttons to its handler methods. The constructor looks up each view by id under the given root
 * view, assigns it to the target's field and attaches a debouncing click listener to each button.
 * unbind reverses this: it nulls those fields, removes the listeners and drops the target. unbind
 * can succeed only once per binding, since a second call throws.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class NewPostActivity_ViewBinding<T extends NewPostActivity> implements Unbinder {
    protected T target;

    /**
     * Each button with a click handler is kept here so unbind can detach its listener. Only the
     * playback button also has a field on the target.
     */
    private View playbackButtonView;
    private View galleryButtonView;
    private View cameraButtonView;
    private View gifButtonView;
    private View deleteImageButtonView;

    @UiThread
    public NewPostActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.new_post_author_avatar, "field 'ivAvatar'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.new_post_author_name, "field 'tvName'", TextView.class);
        target.etText = Utils.findRequiredViewAsType(source, R.id.new_post_text, "field 'etText'", EditText.class);
        target.ivImage = Utils.findRequiredViewAsType(source, R.id.new_post_image, "field 'ivImage'", ImageView.class);
        target.vvVideo = Utils.findRequiredViewAsType(source, R.id.video, "field 'vvVideo'", VideoView.class);
        // The play/pause button is both a field and a click target. It is fetched once as a plain
        // View, then cast to ImageButton for the field, while that same view gets the listener.
        View view = Utils.findRequiredView(source, R.id.video_btn_play_pause, "field 'btnPlayback' and method 'onVideoPlayback'");
        target.btnPlayback = Utils.castView(view, R.id.video_btn_play_pause, "field 'btnPlayback'", ImageButton.class);
        playbackButtonView = view;
        // DebouncingOnClickListener ignores a tap that arrives in quick succession after another,
        // so one gesture does not run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onVideoPlayback();
            }
        });
        target.pbLoadingVideo = Utils.findRequiredViewAsType(source, R.id.video_loading_pb, "field 'pbLoadingVideo'", ProgressBar.class);
        // videoPanel is bound as a plain View, so no type check is made for it.
        target.videoPanel = Utils.findRequiredView(source, R.id.video_panel, "field 'videoPanel'");
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.new_post_progress, "field 'progressBar'", FrameLayout.class);
        target.imagePanel = Utils.findRequiredViewAsType(source, R.id.attachment_panel, "field 'imagePanel'", FrameLayout.class);
        // The local view variable is reused here. These four buttons have no field on the target
        // and are bound only for their click handlers.
        view = Utils.findRequiredView(source, R.id.new_post_gallery, "method 'onAddImageFromGallery'");
        galleryButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddImageFromGallery();
            }
        });
        view = Utils.findRequiredView(source, R.id.new_post_camera, "method 'onAddImageFromCamera'");
        cameraButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddImageFromCamera();
            }
        });
        view = Utils.findRequiredView(source, R.id.new_post_gif, "method 'onAddGIFImageFromGallery'");
        gifButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddGIFImageFromGallery();
            }
        });
        view = Utils.findRequiredView(source, R.id.new_post_btn_delete_image, "method 'onDeleteImage'");
        deleteImageButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDeleteImage();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // target is null only after an earlier unbind, so a second call fails here instead of
        // calling setOnClickListener on the already-nulled button views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mToolbar = null;
        target.ivAvatar = null;
        target.tvName = null;
        target.etText = null;
        target.ivImage = null;
        target.vvVideo = null;
        target.btnPlayback = null;
        target.pbLoadingVideo = null;
        target.videoPanel = null;
        target.progressBar = null;
        target.imagePanel = null;

        // Removing each listener frees the anonymous listener, which captures the activity, from
        // the view before the view reference is cleared.
        playbackButtonView.setOnClickListener(null);
        playbackButtonView = null;
        galleryButtonView.setOnClickListener(null);
        galleryButtonView = null;
        cameraButtonView.setOnClickListener(null);
        cameraButtonView = null;
        gifButtonView.setOnClickListener(null);
        gifButtonView = null;
        deleteImageButtonView.setOnClickListener(null);
        deleteImageButtonView = null;

        // Clearing target last is what makes the null check at the start of unbind reject any
        // later call.
        this.target = null;
    }
}
