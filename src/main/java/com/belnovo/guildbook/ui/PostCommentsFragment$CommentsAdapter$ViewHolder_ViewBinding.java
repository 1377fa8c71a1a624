/*
 * Connects one comment-list row holder from PostCommentsFragment to the views of its inflated row.
 * The constructor looks up each view id in the row, stores the result in the matching holder
 * field, and attaches click listeners to the like, share and play/pause views when they exist.
 * Every lookup tolerates a missing id, because the same holder class is used for the post header
 * layout and the comment layout, and a layout need not contain every id. unbind undoes this once:
 * it nulls the holder's fields, detaches the three listeners and drops the target, and a second
 * call throws.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class PostCommentsFragment$CommentsAdapter$ViewHolder_ViewBinding<T extends PostCommentsFragment.CommentsAdapter.ViewHolder> implements Unbinder {
  /**
   * Holder being filled; unbind sets it to null, and unbind uses that null to detect a repeated
   * call.
   */
  protected T target;

  /**
   * The like, share and playback views are kept separately so unbind can still remove their click
   * listeners after the holder's own fields have been cleared.
   */
  private View viewBtnLikePost;

  private View viewBtnSharePost;

  private View viewBtnPlayback;

  @UiThread
  public PostCommentsFragment$CommentsAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findOptionalViewAsType returns null when the id is absent from this row and casts otherwise;
    // the quoted field description is only used in the error raised for a view of the wrong type.
    target.ivAvatarPost = Utils.findOptionalViewAsType(source, R.id.post_author_avatar, "field 'ivAvatarPost'", ImageView.class);
    target.tvNamePost = Utils.findOptionalViewAsType(source, R.id.post_author_name, "field 'tvNamePost'", TextView.class);
    target.btnOptionsPost = Utils.findOptionalViewAsType(source, R.id.post_btn_post_menu, "field 'btnOptionsPost'", ImageButton.class);
    target.tvDatePost = Utils.findOptionalViewAsType(source, R.id.post_date, "field 'tvDatePost'", TextView.class);
    target.tvGuildNamePost = Utils.findOptionalViewAsType(source, R.id.post_guild_name, "field 'tvGuildNamePost'", TextView.class);
    target.tvMessagePost = Utils.findOptionalViewAsType(source, R.id.post_message, "field 'tvMessagePost'", TextView.class);
    target.ivImagePost = Utils.findOptionalViewAsType(source, R.id.post_image, "field 'ivImagePost'", ImageView.class);
    target.tvLikesPost = Utils.findOptionalViewAsType(source, R.id.post_likes, "field 'tvLikesPost'", TextView.class);
    target.tvCommentsPost = Utils.findOptionalViewAsType(source, R.id.post_comment, "field 'tvCommentsPost'", TextView.class);
    target.tvSharesPost = Utils.findOptionalViewAsType(source, R.id.post_share, "field 'tvSharesPost'", TextView.class);
    // The like button is kept as a plain View, and its listener is attached only when the row
    // actually contains it.
    view = source.findViewById(R.id.post_btn_like);
    target.btnLikePost = view;
    if (view != null) {
      viewBtnLikePost = view;
      // DebouncingOnClickListener drops a second click that arrives before the previous one has
      // finished dispatching, so a double tap starts one like request rather than two.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onLike();
        }
      });
    }
    target.tvBtnLikePost = Utils.findOptionalViewAsType(source, R.id.post_btn_like_text, "field 'tvBtnLikePost'", TextView.class);
    target.btnCommentPost = source.findViewById(R.id.post_btn_comment);
    view = source.findViewById(R.id.post_btn_share);
    target.btnSharePost = view;
    if (view != null) {
      viewBtnSharePost = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onShare();
        }
      });
    }
    target.vvVideo = Utils.findOptionalViewAsType(source, R.id.video, "field 'vvVideo'", VideoView.class);
    view = source.findViewById(R.id.video_btn_play_pause);
    // castView passes a null view through unchanged, so the null check below still decides whether
    // the playback listener is installed.
    target.btnPlayback = Utils.castView(view, R.id.video_btn_play_pause, "field 'btnPlayback'", ImageButton.class);
    if (view != null) {
      viewBtnPlayback = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onPlayback();
        }
      });
    }
    target.pbLoadingVideo = Utils.findOptionalViewAsType(source, R.id.video_loading_pb, "field 'pbLoadingVideo'", ProgressBar.class);
    target.videoPanel = source.findViewById(R.id.video_panel);
    target.ivAvatarComment = Utils.findOptionalViewAsType(source, R.id.item_comment_author_avatar, "field 'ivAvatarComment'", ImageView.class);
    target.tvNameComment = Utils.findOptionalViewAsType(source, R.id.item_comment_author_name, "field 'tvNameComment'", TextView.class);
    target.tvTextComment = Utils.findOptionalViewAsType(source, R.id.item_comment_text, "field 'tvTextComment'", TextView.class);
    target.tvDateComment = Utils.findOptionalViewAsType(source, R.id.item_comment_date, "field 'tvDateComment'", TextView.class);
    target.btnLikeComment = Utils.findOptionalViewAsType(source, R.id.item_comment_btn_like, "field 'btnLikeComment'", TextView.class);
    target.tvLikesComment = Utils.findOptionalViewAsType(source, R.id.item_comment_likes_count, "field 'tvLikesComment'", TextView.class);
    target.btnReplyComment = Utils.findOptionalViewAsType(source, R.id.item_comment_btn_reply, "field 'btnReplyComment'", TextView.class);
  }

  /**
   * Clears every reference created by the constructor so the row's views are no longer held
   * through the holder.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivAvatarPost = null;
    target.tvNamePost = null;
    target.btnOptionsPost = null;
    target.tvDatePost = null;
    target.tvGuildNamePost = null;
    target.tvMessagePost = null;
    target.ivImagePost = null;
    target.tvLikesPost = null;
    target.tvCommentsPost = null;
    target.tvSharesPost = null;
    target.btnLikePost = null;
    target.tvBtnLikePost = null;
    target.btnCommentPost = null;
    target.btnSharePost = null;
    target.vvVideo = null;
    target.btnPlayback = null;
    target.pbLoadingVideo = null;
    target.videoPanel = null;
    target.ivAvatarComment = null;
    target.tvNameComment = null;
    target.tvTextComment = null;
    target.tvDateComment = null;
    target.btnLikeComment = null;
    target.tvLikesComment = null;
    target.btnReplyComment = null;

    // Removing the listeners also drops the anonymous classes that capture the target, so the
    // views no longer point back to the holder.
    if (viewBtnLikePost != null) {
      viewBtnLikePost.setOnClickListener(null);
      viewBtnLikePost = null;
    }
    if (viewBtnSharePost != null) {
      viewBtnSharePost.setOnClickListener(null);
      viewBtnSharePost = null;
    }
    if (viewBtnPlayback != null) {
      viewBtnPlayback.setOnClickListener(null);
      viewBtnPlayback = null;
    }

    this.target = null;
  }
}
