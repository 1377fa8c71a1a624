/*
 * Attaches the media-details screen's image, video and two count text views to the fragment's
 * fields, and wires click handlers on the likes and comments counts and a long-click handler on
 * the media view. Both the lookups and the listener wiring happen in the constructor, after the
 * base binding has done its own part. unbind reverses the work: it clears the fields and detaches
 * every listener this class added.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildMediaDetailsFragment_ViewBinding<T extends GuildMediaDetailsFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  /**
   * These views are kept only so unbind can remove the listeners set on them.
   */
  private View viewLikes;
  private View viewComments;
  private View viewMedia;

  @UiThread
  public GuildMediaDetailsFragment_ViewBinding(final T target, View source) {
    super(target, source);

    target.ivImage = Utils.findRequiredViewAsType(source, R.id.media_image, "field 'ivImage'", ImageView.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.media_video, "field 'videoView'", VideoView.class);
    View view;
    // A single lookup serves both the field and the click handler, so the description names both.
    view = Utils.findRequiredView(source, R.id.num_likes, "field 'tvLikesText' and method 'onLikesClick'");
    target.tvLikesText = Utils.castView(view, R.id.num_likes, "field 'tvLikesText'", TextView.class);
    viewLikes = view;
    // ButterKnife's debouncing listener drops a repeat click that arrives before the previous one
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLikesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.num_comments, "field 'tvCommentsText' and method 'onCommentsClick'");
    target.tvCommentsText = Utils.castView(view, R.id.num_comments, "field 'tvCommentsText'", TextView.class);
    viewComments = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCommentsClick();
      }
    });
    // The media view gets no field, only a long-click listener, so the description names just the
    // method.
    view = Utils.findRequiredView(source, R.id.media, "method 'onMediaLongClick'");
    viewMedia = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // The fragment's return value decides whether the long press is consumed.
        return target.onMediaLongClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local first so its fields can still be cleared after super.unbind
    // runs.
    T target = this.target;

    super.unbind();

    target.ivImage = null;
    target.videoView = null;
    target.tvLikesText = null;
    target.tvCommentsText = null;

    // The anonymous listeners capture the target, so detaching them stops the views from holding a
    // reference to the fragment.
    viewLikes.setOnClickListener(null);
    viewLikes = null;
    viewComments.setOnClickListener(null);
    viewComments = null;
    viewMedia.setOnLongClickListener(null);
    viewMedia = null;
  }
}
