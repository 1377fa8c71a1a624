/*
 * Wires a BaseCommentsAdapter.ViewHolder to the views of one comment row. The constructor looks up
 * each view by id under source and stores it in the holder's fields. The avatar and name views
 * also get click listeners that call showUserProfile on the holder. unbind undoes this: it nulls
 * the fields and removes the listeners. It may run only once, because a second call throws
 * IllegalStateException.
 */
package com.belnovo.guildbook.util;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class BaseCommentsAdapter$ViewHolder_ViewBinding<T extends BaseCommentsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  private View avatarView;

  private View nameView;

  @UiThread
  public BaseCommentsAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A required lookup fails when the id is absent, so the avatar and name views must exist in
    // the layout. The text, date, like and reply views below are optional.
    view = Utils.findRequiredView(source, R.id.item_comment_author_avatar, "method 'showUserProfile'");
    target.ivAvatarComment = Utils.castView(view, R.id.item_comment_author_avatar, "field 'ivAvatarComment'", ImageView.class);
    // Kept so that unbind can remove this view's click listener later.
    avatarView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap opens the profile only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showUserProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_comment_author_name, "method 'showUserProfile'");
    target.tvNameComment = Utils.castView(view, R.id.item_comment_author_name, "field 'tvNameComment'", TextView.class);
    nameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showUserProfile();
      }
    });
    // Optional lookups leave the field null when the id is absent instead of failing, which is why
    // the holder marks these fields @Nullable.
    target.tvTextComment = Utils.findOptionalViewAsType(source, R.id.item_comment_text, "field 'tvTextComment'", TextView.class);
    target.tvDateComment = Utils.findOptionalViewAsType(source, R.id.item_comment_date, "field 'tvDateComment'", TextView.class);
    target.btnLikeComment = Utils.findOptionalViewAsType(source, R.id.item_comment_btn_like, "field 'btnLikeComment'", TextView.class);
    target.tvLikesComment = Utils.findOptionalViewAsType(source, R.id.item_comment_likes_count, "field 'tvLikesComment'", TextView.class);
    target.btnReplyComment = Utils.findOptionalViewAsType(source, R.id.item_comment_btn_reply, "field 'btnReplyComment'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of the first unbind, so a second call ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivAvatarComment = null;
    target.tvNameComment = null;
    target.tvTextComment = null;
    target.tvDateComment = null;
    target.btnLikeComment = null;
    target.tvLikesComment = null;
    target.btnReplyComment = null;

    // Removing the listeners stops these views from holding references back to the unbound holder.
    avatarView.setOnClickListener(null);
    avatarView = null;
    nameView.setOnClickListener(null);
    nameView = null;

    this.target = null;
  }
}
