/*
 * Looks up the profile views, game grid, loader and empty-state text and stores them in the
 * fragment after the base class binding has run. It also routes clicks on the friends and guilds
 * buttons to onBtnFriendClick and onBtnGuildsClick. unbind() lets the base class release its
 * bindings first, then nulls these fields and removes both click listeners.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class UserBuildsFragment_ViewBinding<T extends UserBuildsFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View btnFriendsView;
  private View btnGuildsView;

  @UiThread
  public UserBuildsFragment_ViewBinding(final T target, View source) {
    super(target, source);

    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    View view;
    // The friends button is both a field and a click target, so one lookup serves both, and the
    // view is kept for unbind.
    view = Utils.findRequiredView(source, R.id.profile_btn_friends, "field 'btnFriends' and method 'onBtnFriendClick'");
    target.btnFriends = Utils.castView(view, R.id.profile_btn_friends, "field 'btnFriends'", Button.class);
    btnFriendsView = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that arrive before the previous
    // click's posted reset runs, so a rapid double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFriendClick();
      }
    });
    target.listGames = Utils.findRequiredViewAsType(source, R.id.profile_list_games, "field 'listGames'", RecyclerView.class);
    target.pbLoader = Utils.findRequiredViewAsType(source, R.id.empty_view_loader, "field 'pbLoader'", ProgressBar.class);
    target.tvEmptyText = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'tvEmptyText'", TextView.class);
    // The guilds button has only a click binding, so only the view is kept, to detach its listener
    // in unbind.
    view = Utils.findRequiredView(source, R.id.profile_btn_guilds, "method 'onBtnGuildsClick'");
    btnGuildsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnGuildsClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copied into a local before super.unbind() so the field resets below do not depend on what
    // the base class leaves in target.
    T target = this.target;

    super.unbind();

    target.ivAvatar = null;
    target.tvName = null;
    target.tvLocation = null;
    target.tvTimezone = null;
    target.btnFriends = null;
    target.listGames = null;
    target.pbLoader = null;
    target.tvEmptyText = null;

    btnFriendsView.setOnClickListener(null);
    btnFriendsView = null;
    btnGuildsView.setOnClickListener(null);
    btnGuildsView = null;
  }
}
