/*
 * Connects a GuildWallFragment to its inflated layout: the constructor finds each required view by
 * id, assigns it to the fragment's fields and attaches click listeners that forward taps to the
 * fragment's handler methods, and unbind() undoes all of it. Every view that has a click handler
 * is also kept in a private field here, because unbind() must detach its listener and three of
 * those views have no matching field on the fragment. The parent binding is built first in the
 * constructor and unbound first in unbind(). Construction must run on the UI thread, and it throws
 * if any listed id is missing from the layout.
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

/**
 * Generic in T so a binding for a GuildWallFragment subclass can reuse these bindings; the target
 * field is inherited from the parent binding.
 */
public class GuildWallFragment_ViewBinding<T extends GuildWallFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  /**
   * Held only so unbind() can remove click listeners; the announce, guild chat and media views are
   * reachable only through these references.
   */
  private View membersCountView;
  private View joinView;
  private View messageLeaderView;
  private View writeSmthView;
  private View eventsView;
  private View announceView;
  private View guildChatView;
  private View mediaView;

  @UiThread
  public GuildWallFragment_ViewBinding(final T target, View source) {
    super(target, source);

    // Each lookup throws if the id is absent or the view has another type; the quoted text names
    // the field in that error.
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.guild_wall_guild_logo, "field 'ivLogo'", ImageView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.guild_wall_guild_description, "field 'tvDescription'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.guild_wall_guild_title, "field 'tvTitle'", TextView.class);
    // Members count is both a field and a click target, so the view is found once, cast separately
    // for the field and stored for unbind().
    View view = Utils.findRequiredView(source, R.id.guild_wall_members_count, "field 'tvMembersCount' and method 'onShowMembers'");
    target.tvMembersCount = Utils.castView(view, R.id.guild_wall_members_count, "field 'tvMembersCount'", TextView.class);
    membersCountView = view;
    // DebouncingOnClickListener filters out rapid repeated taps before calling doClick, so a
    // double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowMembers();
      }
    });
    view = Utils.findRequiredView(source, R.id.guild_wall_btn_join, "field 'btnJoin' and method 'onJoinClick'");
    target.btnJoin = Utils.castView(view, R.id.guild_wall_btn_join, "field 'btnJoin'", Button.class);
    joinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onJoinClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.guild_wall_btn_msg_leader, "field 'btnMessageLeader' and method 'onMessageLeader'");
    target.btnMessageLeader = Utils.castView(view, R.id.guild_wall_btn_msg_leader, "field 'btnMessageLeader'", Button.class);
    messageLeaderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessageLeader();
      }
    });
    target.listPosts = Utils.findRequiredViewAsType(source, R.id.guild_wall_posts_list, "field 'listPosts'", RecyclerView.class);
    target.panelNonmember = Utils.findRequiredViewAsType(source, R.id.guild_wall_panel_nonmember, "field 'panelNonmember'", LinearLayout.class);
    target.panelMember = Utils.findRequiredViewAsType(source, R.id.guild_wall_panel_member, "field 'panelMember'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.guild_wall_panel_write_smth, "field 'panelWriteSmth' and method 'onWriteSmth'");
    target.panelWriteSmth = Utils.castView(view, R.id.guild_wall_panel_write_smth, "field 'panelWriteSmth'", LinearLayout.class);
    writeSmthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWriteSmth();
      }
    });
    // btnAnnounce is bound from guild_wall_btn_announce with no listener; the onAnnounce click is
    // attached below to the separate id guild_wall_button_announce.
    target.btnAnnounce = Utils.findRequiredViewAsType(source, R.id.guild_wall_btn_announce, "field 'btnAnnounce'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_events, "field 'btnEvents' and method 'onShowEvents'");
    target.btnEvents = Utils.castView(view, R.id.btn_events, "field 'btnEvents'", LinearLayout.class);
    eventsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowEvents();
      }
    });
    // A view bound only to a method gets no fragment field; the reference here exists solely so
    // unbind() can detach it.
    view = Utils.findRequiredView(source, R.id.guild_wall_button_announce, "method 'onAnnounce'");
    announceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAnnounce();
      }
    });
    view = Utils.findRequiredView(source, R.id.guild_wall_btn_guild_chat, "method 'onGuildChatCLick'");
    guildChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGuildChatCLick();
      }
    });
    view = Utils.findRequiredView(source, R.id.guild_wall_btn_media, "method 'onShowMedia'");
    mediaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowMedia();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local before super.unbind() so the fragment's fields below can still be cleared
    // whatever the parent does to its target field.
    T target = this.target;

    super.unbind();

    target.ivLogo = null;
    target.tvDescription = null;
    target.tvTitle = null;
    target.tvMembersCount = null;
    target.btnJoin = null;
    target.btnMessageLeader = null;
    target.listPosts = null;
    target.panelNonmember = null;
    target.panelMember = null;
    target.panelWriteSmth = null;
    target.btnAnnounce = null;
    target.btnEvents = null;

    // Each listener calls back into the fragment, so it is removed before the reference is
    // dropped; afterwards taps on these views no longer reach the fragment.
    membersCountView.setOnClickListener(null);
    membersCountView = null;
    joinView.setOnClickListener(null);
    joinView = null;
    messageLeaderView.setOnClickListener(null);
    messageLeaderView = null;
    writeSmthView.setOnClickListener(null);
    writeSmthView = null;
    eventsView.setOnClickListener(null);
    eventsView = null;
    announceView.setOnClickListener(null);
    announceView = null;
    guildChatView.setOnClickListener(null);
    guildChatView = null;
    mediaView.setOnClickListener(null);
    mediaView = null;
  }
}
