/*
 * Fills a like row's avatar, name and divider-line fields from the row view and clears them in
 * unbind. The target is kept in a field until unbind runs.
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

public class GuildMediaLikesFragment$MediaLikesAdapter$ViewHolder_ViewBinding<T extends GuildMediaLikesFragment.MediaLikesAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public GuildMediaLikesFragment$MediaLikesAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.item_member_avatar, "field 'avatar'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.item_member_name, "field 'name'", TextView.class);
    // The line is bound as a plain View, so no type cast is checked.
    target.line = Utils.findRequiredView(source, R.id.item_member_line, "field 'line'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.avatar = null;
    target.name = null;
    target.line = null;

    // Dropping the target reference lets the holder be collected and marks the bindings as
    // cleared.
    this.target = null;
  }
}
