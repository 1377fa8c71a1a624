/*
 * Connects a CreateBuildFragment to its layout: it assigns the form's containers, text fields and
 * profile views to the fragment's fields, and makes six buttons call the fragment's upload,
 * cancel, add-more and save methods. Construction starts with the parent binding and then does its
 * own lookups; unbind clears the parent part first and then nulls every field it set and strips
 * every listener it attached. The clickable views are remembered in private fields here because
 * only the video button is also stored on the fragment. Unbind is meant to follow construction
 * once.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class CreateBuildFragment_ViewBinding<T extends CreateBuildFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  @UiThread
  public CreateBuildFragment_ViewBinding(final T target, View source) {
    // Calling super first binds the views the base fragment owns before this class adds its own.
    super(target, source);

    View view;
    // A missing id or a view of another class stops binding with an exception that quotes the
    // field name, so the fields below are never silently left unset.
    target.fieldsContainer = Utils.findRequiredViewAsType(source, R.id.fields_container, "field 'fieldsContainer'", NestedScrollView.class);
    target.videoPanel = Utils.findRequiredViewAsType(source, R.id.build_video_panel, "field 'videoPanel'", LinearLayout.class);
    target.wrapperName = Utils.findRequiredViewAsType(source, R.id.build_wrapper_name, "field 'wrapperName'", TextInputLayout.class);
    target.wrapperGameTitle = Utils.findRequiredViewAsType(source, R.id.build_wrapper_game_title, "field 'wrapperGameTitle'", TextInputLayout.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.build_et_name, "field 'etName'", TextInputEditText.class);
    target.etGameTitle = Utils.findRequiredViewAsType(source, R.id.build_et_game_title, "field 'etGameTitle'", AutoCompleteTextView.class);
    target.gearContainer = Utils.findRequiredViewAsType(source, R.id.build_gear_container, "field 'gearContainer'", LinearLayout.class);
    target.statsContainer = Utils.findRequiredViewAsType(source, R.id.build_stats_container, "field 'statsContainer'", LinearLayout.class);
    target.skillsContainer = Utils.findRequiredViewAsType(source, R.id.build_skills_container, "field 'skillsContainer'", LinearLayout.class);
    // Looked up once as a View and then cast, because the same view serves as the btnUploadVideo
    // field and as the click source; the View is kept for removing its listener later.
    view = Utils.findRequiredView(source, R.id.create_build_fab_video, "field 'btnUploadVideo' and method 'onUploadVideo'");
    target.btnUploadVideo = Utils.castView(view, R.id.create_build_fab_video, "field 'btnUploadVideo'", FloatingActionButton.class);
    btnUploadVideoView = view;
    // The debouncing listener ignores repeat taps that come in before the first one is handled, so
    // onUploadVideo does not run twice for one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onUploadVideo();
      }
    });
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvFullName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    // Cancel, the three add-more buttons and save exist only as click sources; the fragment has no
    // field for them, so the private fields here are the only handles unbind can use.
    view = Utils.findRequiredView(source, R.id.build_btn_cancel, "method 'onCancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.build_gear_add_more, "method 'onAddMoreGear'");
    gearAddMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onAddMoreGear();
      }
    });
    view = Utils.findRequiredView(source, R.id.build_skills_add_more, "method 'onAddMoreSkills'");
    skillsAddMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onAddMoreSkills();
      }
    });
    view = Utils.findRequiredView(source, R.id.build_stats_add_more, "method 'onAddMoreStats'");
    statsAddMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onAddMoreStats();
      }
    });
    view = Utils.findRequiredView(source, R.id.build_btn_save, "method 'onSaveBuild'");
    btnSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onSaveBuild();
      }
    });
  }

  @Override
  public void unbind() {
    // Keeps the target in a local taken before super.unbind, so the field nulling that follows
    // still has it whatever the parent clears.
    T target = this.target;

    super.unbind();

    target.fieldsContainer = null;
    target.videoPanel = null;
    target.wrapperName = null;
    target.wrapperGameTitle = null;
    target.etName = null;
    target.etGameTitle = null;
    target.gearContainer = null;
    target.statsContainer = null;
    target.skillsContainer = null;
    target.btnUploadVideo = null;
    target.ivAvatar = null;
    target.tvFullName = null;
    target.tvLocation = null;
    target.tvTimezone = null;

    // Detaching each listener breaks the link from the views back to the target; these fields are
    // nulled right after, so this block must not run a second time.
    btnUploadVideoView.setOnClickListener(null);
    btnUploadVideoView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    gearAddMoreView.setOnClickListener(null);
    gearAddMoreView = null;
    skillsAddMoreView.setOnClickListener(null);
    skillsAddMoreView = null;
    statsAddMoreView.setOnClickListener(null);
    statsAddMoreView = null;
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }

  /**
   * Set once in the constructor, used and cleared only in unbind.
   */
  private View btnUploadVideoView;
  private View btnCancelView;
  private View gearAddMoreView;
  private View skillsAddMoreView;
  private View statsAddMoreView;
  private View btnSaveView;
}
