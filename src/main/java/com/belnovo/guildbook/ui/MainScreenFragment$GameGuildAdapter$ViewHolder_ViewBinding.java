/*
 * Looks up the poster image and the two text views inside one grid item view and stores them on
 * the holder, then clears them again on unbind. The constructor fails if any id is missing from
 * source or has a different view type. unbind nulls the three fields and the target, so it can run
 * once only: a second call throws IllegalStateException.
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

public class MainScreenFragment$GameGuildAdapter$ViewHolder_ViewBinding<T extends MainScreenFragment.GameGuildAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public MainScreenFragment$GameGuildAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup uses the string only to name the field in the error raised when the view is
    // absent or of the wrong class.
    target.ivPoster = Utils.findRequiredViewAsType(source, R.id.item_main_gv_poster, "field 'ivPoster'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.item_main_gv_game_title, "field 'tvName'", TextView.class);
    target.tvGuilds = Utils.findRequiredViewAsType(source, R.id.item_main_gv_guilds_number, "field 'tvGuilds'", TextView.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivPoster = null;
    target.tvName = null;
    target.tvGuilds = null;

    this.target = null;
  }
}
