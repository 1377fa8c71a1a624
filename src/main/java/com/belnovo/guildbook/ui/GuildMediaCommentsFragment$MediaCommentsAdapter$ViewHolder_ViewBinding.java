/*
 * Looks up each of the six comment-row views in the given row view by resource id, casts it to its
 * widget type and stores it in the matching field of the holder. unbind later nulls those fields
 * and drops the holder reference, so the views can be released while the holder object lives on.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildMediaCommentsFragment$MediaCommentsAdapter$ViewHolder_ViewBinding<T extends GuildMediaCommentsFragment.MediaCommentsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public GuildMediaCommentsFragment$MediaCommentsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the row layout or the found view has
    // another type; the quoted field name only labels that error message.
    target.ivAvatarComment = Utils.findRequiredViewAsType(source, R.id.item_comment_author_avatar, "field 'ivAvatarComment'", ImageView.class);
    target.tvNameComment = Utils.findRequiredViewAsType(source, R.id.item_comment_author_name, "field 'tvNameComment'", TextView.class);
    target.tvTextComment = Utils.findRequiredViewAsType(source, R.id.item_comment_text, "field 'tvTextComment'", TextView.class);
    target.tvDateComment = Utils.findRequiredViewAsType(source, R.id.item_comment_date, "field 'tvDateComment'", TextView.class);
    target.btnLikeComment = Utils.findRequiredViewAsType(source, R.id.item_comment_btn_like, "field 'btnLikeComment'", TextView.class);
    target.tvLikesComment = Utils.findRequiredViewAsType(source, R.id.item_comment_likes_count, "field 'tvLikesComment'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A null target marks a binding that was already cleared, so a second unbind call fails loudly
    // instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivAvatarComment = null;
    target.tvNameComment = null;
    target.tvTextComment = null;
    target.tvDateComment = null;
    target.btnLikeComment = null;
    target.tvLikesComment = null;

    this.target = null;
  }
}
