/*
 * Wires one guild row's four views into its holder by looking up each id in the row's root view
 * and casting it to the expected widget type, and clears them again on unbind. The holder's view
 * fields are filled only after this constructor runs. unbind can succeed only once, because it
 * nulls the stored target.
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

public class UserGuildsFragment$GuildsAdapter$ViewHolder_ViewBinding<T extends UserGuildsFragment.GuildsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public UserGuildsFragment$GuildsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.user_guilds_guild_logo, "field 'ivLogo'", ImageView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.user_guilds_guild_description, "field 'tvDesc'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_guilds_guild_title, "field 'tvTitle'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.user_guilds_members_count, "field 'tvCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call fails loudly here instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivLogo = null;
    target.tvDesc = null;
    target.tvTitle = null;
    target.tvCount = null;
  }
}
