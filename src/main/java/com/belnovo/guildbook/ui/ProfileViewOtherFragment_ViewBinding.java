/*
 * Connects the profile fragment's fields and click handlers to its inflated layout and releases
 * them again. The constructor looks up each view by id as a required view, casts the ones held in
 * fields to their types, and attaches DebouncingOnClickListeners that call the fragment's handler
 * methods. The clickable views are also kept in this object's own fields so that unbind can detach
 * their listeners after the fragment's fields are nulled.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class ProfileViewOtherFragment_ViewBinding<T extends ProfileViewOtherFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View btnFriendsView;
  private View panelWriteSmthView;
  private View btnGuildsView;
  private View btnBuildsView;
  private View btnMessageView;

  @UiThread
  public ProfileViewOtherFragment_ViewBinding(final T target, View source) {
    super(target, source);

    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    // The friends button is both a field and a click target, so it is looked up once, cast for the
    // field and kept for listener removal.
    View view = Utils.findRequiredView(source, R.id.profile_btn_friends, "field 'btnFriends' and method 'onBtnFriendClick'");
    target.btnFriends = Utils.castView(view, R.id.profile_btn_friends, "field 'btnFriends'", Button.class);
    btnFriendsView = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier one is still being
    // handled, so a double tap does not send two friend requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFriendClick();
      }
    });
    target.listPosts = Utils.findRequiredViewAsType(source, R.id.profile_list_posts, "field 'listPosts'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.guild_wall_panel_write_smth, "field 'panelWriteSmth' and method 'onWriteSmth'");
    target.panelWriteSmth = Utils.castView(view, R.id.guild_wall_panel_write_smth, "field 'panelWriteSmth'", LinearLayout.class);
    panelWriteSmthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWriteSmth();
      }
    });
    // The guilds, builds and message buttons have no fields in the fragment; only their listeners
    // are bound.
    view = Utils.findRequiredView(source, R.id.profile_btn_guilds, "method 'onBtnGuildsClick'");
    btnGuildsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnGuildsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_btn_builds, "method 'onBtnBuildsClick'");
    btnBuildsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnBuildsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_btn_message, "method 'onSendMessage'");
    btnMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
  }

  @Override
  public void unbind() {
    // target is read before super.unbind() so the fragment's fields can still be cleared once the
    // superclass has run.
    T target = this.target;
    super.unbind();

    target.ivAvatar = null;
    target.tvName = null;
    target.tvLocation = null;
    target.tvTimezone = null;
    target.btnFriends = null;
    target.listPosts = null;
    target.panelWriteSmth = null;

    // The clickable views are detached from their listeners so that they no longer call into the
    // fragment.
    btnFriendsView.setOnClickListener(null);
    btnFriendsView = null;
    panelWriteSmthView.setOnClickListener(null);
    panelWriteSmthView = null;
    btnGuildsView.setOnClickListener(null);
    btnGuildsView = null;
    btnBuildsView.setOnClickListener(null);
    btnBuildsView = null;
    btnMessageView.setOnClickListener(null);
    btnMessageView = null;
  }
}
