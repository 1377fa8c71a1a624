/*
 * Binds the five views of one member row to the view holder's fields and sends clicks on the
 * add-friend button to the holder's onAddFriend. The constructor must run before those fields are
 * used. unbind reverses it once: it nulls every field and removes the button's click listener.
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

public class GuildMembersFragment$MembersAdapter$ViewHolder_ViewBinding<T extends GuildMembersFragment.MembersAdapter.ViewHolder> implements Unbinder {
  protected T target;

  private View view2131690008;

  @UiThread
  public GuildMembersFragment$MembersAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field if the layout lacks that id, so a
    // broken layout fails when the row is created.
    target.avatar = Utils.findRequiredViewAsType(source, R.id.item_member_avatar, "field 'avatar'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.item_member_name, "field 'name'", TextView.class);
    target.separator = Utils.findRequiredViewAsType(source, R.id.item_member_separator, "field 'separator'", TextView.class);
    target.line = Utils.findRequiredView(source, R.id.item_member_line, "field 'line'");
    view = Utils.findRequiredView(source, R.id.item_member_add_friend, "field 'btnAddFriend' and method 'onAddFriend'");
    target.btnAddFriend = Utils.castView(view, R.id.item_member_add_friend, "field 'btnAddFriend'", ImageButton.class);
    // The button view is kept so that unbind can remove the click listener it gets here.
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
    // The first unbind sets target to null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.avatar = null;
    target.name = null;
    target.separator = null;
    target.line = null;
    target.btnAddFriend = null;

    view2131690008.setOnClickListener(null);
    view2131690008 = null;

    this.target = null;
  }
}
