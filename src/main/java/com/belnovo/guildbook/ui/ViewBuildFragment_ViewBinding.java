/*
 * Finds each view field of ViewBuildFragment in the inflated layout by its id and stores it on the
 * fragment, after the parent binding has set the parent's fields. The edit and delete buttons call
 * showEditScreen and deleteBuild through DebouncingOnClickListener, which ignores rapid repeated
 * clicks. unbind undoes all of this: it calls the parent's unbind, sets every field it assigned
 * back to null and removes both click listeners.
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
 * The type parameter lets a subclass of ViewBuildFragment use this binding.
 */
public class ViewBuildFragment_ViewBinding<T extends ViewBuildFragment> extends BottomBarDetailsFragmentNew_ViewBinding<T> {
  /**
   * The button views are kept only so that unbind can remove their click listeners.
   */
  private View view2131689944;

  private View view2131689945;

  @UiThread
  public ViewBuildFragment_ViewBinding(final T target, View source) {
    super(target, source);

    // findRequiredViewAsType throws when the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvFullName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.build_tv_name, "field 'tvName'", TextView.class);
    target.tvGameTitle = Utils.findRequiredViewAsType(source, R.id.build_tv_game_title, "field 'tvGameTitle'", TextView.class);
    target.gearContainer = Utils.findRequiredViewAsType(source, R.id.build_gear_container, "field 'gearContainer'", LinearLayout.class);
    target.statsContainer = Utils.findRequiredViewAsType(source, R.id.build_stats_container, "field 'statsContainer'", LinearLayout.class);
    target.skillsContainer = Utils.findRequiredViewAsType(source, R.id.build_skills_container, "field 'skillsContainer'", LinearLayout.class);
    target.editButtonsPanel = Utils.findRequiredView(source, R.id.edit_buttons_panel, "field 'editButtonsPanel'");
    target.videoPanelGeneral = Utils.findRequiredViewAsType(source, R.id.general_video_panel, "field 'videoPanelGeneral'", LinearLayout.class);
    target.videoPanel = Utils.findRequiredViewAsType(source, R.id.video_panel, "field 'videoPanel'", LinearLayout.class);
    target.videoPanelLarge = Utils.findRequiredViewAsType(source, R.id.video_panel_large, "field 'videoPanelLarge'", LinearLayout.class);
    // One lookup serves both the field and the click method; castView then checks that the view is
    // a Button.
    View view = Utils.findRequiredView(source, R.id.build_btn_edit, "field 'btnEdit' and method 'showEditScreen'");
    target.btnEdit = Utils.castView(view, R.id.build_btn_edit, "field 'btnEdit'", Button.class);
    view2131689944 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showEditScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.build_btn_delete, "field 'btnDelete' and method 'deleteBuild'");
    target.btnDelete = Utils.castView(view, R.id.build_btn_delete, "field 'btnDelete'", Button.class);
    view2131689945 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteBuild();
      }
    });
  }

  @Override
  public void unbind() {
    // Held in a local before super.unbind, so the fields can still be cleared after the parent's
    // unbind has run.
    T target = this.target;

    super.unbind();

    target.ivAvatar = null;
    target.tvFullName = null;
    target.tvLocation = null;
    target.tvTimezone = null;
    target.tvName = null;
    target.tvGameTitle = null;
    target.gearContainer = null;
    target.statsContainer = null;
    target.skillsContainer = null;
    target.editButtonsPanel = null;
    target.videoPanelGeneral = null;
    target.videoPanel = null;
    target.videoPanelLarge = null;
    target.btnEdit = null;
    target.btnDelete = null;

    // Removing the listeners drops the views' references to the fragment.
    view2131689944.setOnClickListener(null);
    view2131689944 = null;
    view2131689945.setOnClickListener(null);
    view2131689945 = null;
  }
}
