/*
 * Binds the views of one guild list row onto a MyGuildsAdapter ViewHolder and sends taps on the
 * main area, the admin options button and the leave button to the holder's matching handler
 * methods. The constructor looks up each view by id, stores it on the target and attaches a click
 * listener. It also keeps its own reference to each clickable view so that unbind can detach the
 * listeners. The constructor runs once per row, and unbind reverses it; a second unbind throws.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class MyGuildsFragment$MyGuildsAdapter$ViewHolder_ViewBinding<T extends MyGuildsFragment.MyGuildsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  /**
   * Kept apart from the target's field because unbind nulls that field before it removes this
   * view's listener.
   */
  private View adminOptionsView;

  private View leaveGuildView;

  private View mainAreaView;

  @UiThread
  public MyGuildsFragment$MyGuildsAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Fails if the row layout has no view with this id or the view is not an ImageView; the string
    // names the field in that error.
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.user_guilds_guild_logo, "field 'ivLogo'", ImageView.class);
    target.tvDesc = Utils.findRequiredViewAsType(source, R.id.user_guilds_guild_description, "field 'tvDesc'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.user_guilds_guild_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAdminOptions, "field 'btnAdminOptions' and method 'onAdminOptions'");
    target.btnAdminOptions = view;
    adminOptionsView = view;
    // Butter Knife's debouncing listener drops taps that arrive too soon after a previous one, so
    // a quick double tap triggers the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdminOptions();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLeaveGuild, "field 'btnLeaveGuild' and method 'onLeaveGuild'");
    target.btnLeaveGuild = view;
    leaveGuildView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeaveGuild();
      }
    });
    view = Utils.findRequiredView(source, R.id.item_guild_main_area, "field 'vMainArea' and method 'onMainAreaClick'");
    target.vMainArea = view;
    mainAreaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMainAreaClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of unbind, so a second call fails here instead of touching
    // views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivLogo = null;
    target.tvDesc = null;
    target.tvTitle = null;
    target.btnAdminOptions = null;
    target.btnLeaveGuild = null;
    target.vMainArea = null;

    // Listeners are removed through the binding's own references because the target's fields were
    // already nulled above.
    adminOptionsView.setOnClickListener(null);
    adminOptionsView = null;
    leaveGuildView.setOnClickListener(null);
    leaveGuildView = null;
    mainAreaView.setOnClickListener(null);
    mainAreaView = null;

    this.target = null;
  }
}
