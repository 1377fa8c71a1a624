/*
 * Binds one guild row's image, name and member-count views into a ViewHolder, then releases them.
 * The constructor looks up each required view by id and type. unbind clears those fields and the
 * stored target.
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

public class ChooseGuildFragment$GuildsAdapter$ViewHolder_ViewBinding<T extends ChooseGuildFragment.GuildsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ChooseGuildFragment$GuildsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.ivGuildImage = Utils.findRequiredViewAsType(source, R.id.item_choose_guild_img, "field 'ivGuildImage'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.item_choose_guild_name, "field 'tvName'", TextView.class);
    target.tvMembers = Utils.findRequiredViewAsType(source, R.id.item_choose_guild_members, "field 'tvMembers'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.ivGuildImage = null;
    target.tvName = null;
    target.tvMembers = null;

    this.target = null;
  }
}
