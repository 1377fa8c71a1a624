/*
 * Binds the views of one row in the post-likes list to the fields of a LikesAdapter ViewHolder,
 * looking each up by resource id. It also sends clicks on the add-friend button to the holder's
 * onAddFriend through a debouncing listener. The constructor must run before unbind. Unbind clears
 * every field and detaches the listener, and a second call throws because the target reference is
 * gone by then.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class PostLikesFragment$LikesAdapter$ViewHolder_ViewBinding<T extends PostLikesFragment.LikesAdapter.ViewHolder> implements Unbinder {
  protected T target;

  /**
   * Keeps the add-friend button so unbind can remove its click listener after the holder's own
   * field is cleared.
   */
  private View view2131690008;

  @UiThread
  public PostLikesFragment$LikesAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.avatar = Utils.findRequiredViewAsType(source, R.id.item_member_avatar, "field 'avatar'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.item_member_name, "field 'name'", TextView.class);
    target.separator = Utils.findRequiredViewAsType(source, R.id.item_member_separator, "field 'separator'", TextView.class);
    target.line = Utils.findRequiredView(source, R.id.item_member_line, "field 'line'");
    // One lookup serves both the field and the click handler, so the error text names both.
    view = Utils.findRequiredView(source, R.id.item_member_add_friend, "field 'btnAddFriend' and method 'onAddFriend'");
    target.btnAddFriend = Utils.castView(view, R.id.item_member_add_friend, "field 'btnAddFriend'", ImageButton.class);
    view2131690008 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddFriend();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.avatar = null;
    target.name = null;
    target.separator = null;
    target.line = null;
    target.btnAddFriend = null;

    // The listener is detached before the reference is dropped, so the button no longer holds the
    // holder through the anonymous listener.
    view2131690008.setOnClickListener(null);
    view2131690008 = null;

    this.target = null;
  }
}
