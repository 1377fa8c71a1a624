/*
 * Looks up a game grid cell's poster image and its title and guild-count text views in the item
 * layout and stores them in the given ViewHolder; findRequiredViewAsType throws if an id is
 * missing or has the wrong type. unbind() nulls those fields and drops the holder.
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

public class UserBuildsFragment$GamesAdapter$ViewHolder_ViewBinding<T extends UserBuildsFragment.GamesAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public UserBuildsFragment$GamesAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.ivPoster = Utils.findRequiredViewAsType(source, R.id.item_main_gv_poster, "field 'ivPoster'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.item_main_gv_game_title, "field 'tvName'", TextView.class);
    target.tvGuilds = Utils.findRequiredViewAsType(source, R.id.item_main_gv_guilds_number, "field 'tvGuilds'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind() fails here because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivPoster = null;
    target.tvName = null;
    target.tvGuilds = null;

    this.target = null;
  }
}
