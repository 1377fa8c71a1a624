/*
 * Extends the base BottomBarDetailsFragment binding with this fragment's profile, list and loader
 * views, plus the create-new-build click. The constructor calls super first so the base views are
 * bound as well. unbind reads the target before calling super.unbind(), then clears this class's
 * fields and its listener.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class MyBuildsFragment_ViewBinding<T extends MyBuildsFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View btnCreateNewBuildView;

  @UiThread
  public MyBuildsFragment_ViewBinding(final T target, View source) {
    super(target, source);

    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvFullName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    target.buildsList = Utils.findRequiredViewAsType(source, R.id.my_builds_list, "field 'buildsList'", RecyclerView.class);
    // btnNewBuild is bound as a plain View with no cast, matching its View field type.
    target.btnNewBuild = Utils.findRequiredView(source, R.id.builds_new_build_panel, "field 'btnNewBuild'");
    target.pbLoader = Utils.findRequiredViewAsType(source, R.id.empty_view_loader, "field 'pbLoader'", ProgressBar.class);
    target.tvEmptyText = Utils.findRequiredViewAsType(source, R.id.empty_view_text, "field 'tvEmptyText'", TextView.class);
    View view;
    // This view is bound only for its click method; only btnCreateNewBuildView keeps it, for
    // unbind.
    view = Utils.findRequiredView(source, R.id.builds_create_new_build, "method 'onCreateNewBuild'");
    btnCreateNewBuildView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateNewBuild();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is held locally because the fields below are cleared through it after
    // super.unbind() runs.
    T target = this.target;

    super.unbind();

    target.ivAvatar = null;
    target.tvFullName = null;
    target.tvLocation = null;
    target.tvTimezone = null;
    target.buildsList = null;
    target.btnNewBuild = null;
    target.pbLoader = null;
    target.tvEmptyText = null;

    // Removing the listener drops the view's reference to the fragment through the anonymous
    // listener.
    btnCreateNewBuildView.setOnClickListener(null);
    btnCreateNewBuildView = null;
  }
}
