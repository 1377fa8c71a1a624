/*
 * Binds the four child views of a friend row into a row holder's fields by resource id, failing at
 * once if a required view is missing or has the wrong type. The unbind method clears those fields
 * again. The constructor must run before unbind, and unbind works only once: a second call throws
 * because the target reference is already null.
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

public class ProfileFriendsFragment$FriendsAdapter$ViewHolder_ViewBinding<T extends ProfileFriendsFragment.FriendsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ProfileFriendsFragment$FriendsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.item_friend_avatar, "field 'avatar'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.item_friend_name, "field 'name'", TextView.class);
    target.separator = Utils.findRequiredViewAsType(source, R.id.item_friend_separator, "field 'separator'", TextView.class);
    // The divider line is looked up as a plain View, so any widget type under this id is accepted.
    target.line = Utils.findRequiredView(source, R.id.item_friend_line, "field 'line'");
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

    this.target = null;
  }
}
