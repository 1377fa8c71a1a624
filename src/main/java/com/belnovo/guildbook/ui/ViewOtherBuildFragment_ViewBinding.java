/*
 * Connects ViewOtherBuildFragment's annotated fields and click handlers to the views of an
 * inflated layout. The constructor looks up each id as required, which fails if a view is missing
 * or of the wrong type, then assigns the fields and wraps each handler in a debouncing listener.
 * The four button views are kept so that unbind can detach their listeners, after releasing the
 * parent binding and nulling every field set here.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Extends the parent binding so the bottom bar views bound there are set up first and released
 * within the same unbind.
 */
public class ViewOtherBuildFragment_ViewBinding<T extends ViewOtherBuildFragment> extends BottomBarDetailsFragmentNew_ViewBinding<T> {
  /**
   * Held only so unbind can clear the listener set on this button; the next three fields serve the
   * same purpose for their buttons.
   */
  private View btnFriendsView;

  private View guildsButtonView;

  private View buildsButtonView;

  private View messageButtonView;

  @UiThread
  public ViewOtherBuildFragment_ViewBinding(final T target, View source) {
    // The parent binding runs before any field here is assigned.
    super(target, source);

    View view;
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvFullName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.build_tv_name, "field 'tvName'", TextView.class);
    target.tvGameTitle = Utils.findRequiredViewAsType(source, R.id.build_tv_game_title, "field 'tvGameTitle'", TextView.class);
    // The friends button is both a field and a click target, so it is looked up once and then cast
    // to Button.
    view = Utils.findRequiredView(source, R.id.profile_btn_friends, "field 'btnFriends' and method 'onBtnFriendClick'");
    target.btnFriends = Utils.castView(view, R.id.profile_btn_friends, "field 'btnFriends'", Button.class);
    btnFriendsView = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a quick double tap starts one friend request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFriendClick();
      }
    });
    target.gearContainer = Utils.findRequiredViewAsType(source, R.id.build_gear_container, "field 'gearContainer'", LinearLayout.class);
    target.statsContainer = Utils.findRequiredViewAsType(source, R.id.build_stats_container, "field 'statsContainer'", LinearLayout.class);
    target.skillsContainer = Utils.findRequiredViewAsType(source, R.id.build_skills_container, "field 'skillsContainer'", LinearLayout.class);
    target.videoPanelGeneral = Utils.findRequiredViewAsType(source, R.id.general_video_panel, "field 'videoPanelGeneral'", LinearLayout.class);
    target.videoPanel = Utils.findRequiredViewAsType(source, R.id.video_panel, "field 'videoPanel'", LinearLayout.class);
    target.videoPanelLarge = Utils.findRequiredViewAsType(source, R.id.video_panel_large, "field 'videoPanelLarge'", LinearLayout.class);
    // The guilds, builds and message buttons have handlers but no field, so only their views are
    // kept.
    view = Utils.findRequiredView(source, R.id.profile_btn_guilds, "method 'onBtnGuildsClick'");
    guildsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnGuildsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_btn_builds, "method 'onBtnBuildsClick'");
    buildsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnBuildsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_btn_message, "method 'onSendMessage'");
    messageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read before super.unbind, which clears the shared reference to it.
    T target = this.target;

    super.unbind();
    target.ivAvatar = null;
    target.tvFullName = null;
    target.tvLocation = null;
    target.tvTimezone = null;
    target.tvName = null;
    target.tvGameTitle = null;
    target.btnFriends = null;
    target.gearContainer = null;
    target.statsContainer = null;
    target.skillsContainer = null;
    target.videoPanelGeneral = null;
    target.videoPanel = null;
    target.videoPanelLarge = null;

    // Removing the listeners stops these views from calling into the fragment. Because the views
    // are nulled afterwards, unbind can run only once.
    btnFriendsView.setOnClickListener(null);
    btnFriendsView = null;
    guildsButtonView.setOnClickListener(null);
    guildsButtonView = null;
    buildsButtonView.setOnClickListener(null);
    buildsButtonView = null;
    messageButtonView.setOnClickListener(null);
    messageButtonView = null;
  }
}
