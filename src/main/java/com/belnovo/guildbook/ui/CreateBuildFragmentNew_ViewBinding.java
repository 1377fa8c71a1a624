/*
 * Binds the views of a CreateBuildFragmentNew to its fields and routes taps on six buttons to its
 * handler methods, and unbind undoes both. The constructor lets the parent binding run first, then
 * looks up each required view and, for clickable ones, attaches a debouncing listener that calls
 * the matching method on the target. Every view that gets a listener is also kept in a private
 * field here, because some of them (cancel, save, the three add-more buttons) are not stored on
 * the target at all and unbind needs them to remove the listeners. One binding instance expects
 * exactly one unbind call after construction.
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

public class CreateBuildFragmentNew_ViewBinding<T extends CreateBuildFragmentNew> extends BottomBarDetailsFragmentNew_ViewBinding<T> {
  @UiThread
  public CreateBuildFragmentNew_ViewBinding(final T target, View source) {
    // The parent binding runs first, so the parent's views are bound before any of this class's
    // lookups.
    super(target, source);

    View view;
    // Each required lookup fails with an exception naming the quoted field if the id is absent
    // from the layout or the view is not of the given class, so a layout change that drops or
    // retypes one of these ids breaks binding at once rather than leaving a null field.
    target.fieldsContainer = Utils.findRequiredViewAsType(source, R.id.fields_container, "field 'fieldsContainer'", NestedScrollView.class);
    target.videoPanel = Utils.findRequiredViewAsType(source, R.id.build_video_panel, "field 'videoPanel'", LinearLayout.class);
    target.wrapperName = Utils.findRequiredViewAsType(source, R.id.build_wrapper_name, "field 'wrapperName'", TextInputLayout.class);
    target.wrapperGameTitle = Utils.findRequiredViewAsType(source, R.id.build_wrapper_game_title, "field 'wrapperGameTitle'", TextInputLayout.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.build_et_name, "field 'etName'", TextInputEditText.class);
    target.etGameTitle = Utils.findRequiredViewAsType(source, R.id.build_et_game_title, "field 'etGameTitle'", AutoCompleteTextView.class);
    target.gearContainer = Utils.findRequiredViewAsType(source, R.id.build_gear_container, "field 'gearContainer'", LinearLayout.class);
    target.statsContainer = Utils.findRequiredViewAsType(source, R.id.build_stats_container, "field 'statsContainer'", LinearLayout.class);
    target.skillsContainer = Utils.findRequiredViewAsType(source, R.id.build_skills_container, "field 'skillsContainer'", LinearLayout.class);
    // This view is both a field and a click target, so it is found once as a plain View, cast
    // separately for the field, and the uncast reference is kept for unbind; the description
    // string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.create_build_fab_video, "field 'btnUploadVideo' and method 'onUploadVideo'");
    target.btnUploadVideo = Utils.castView(view, R.id.create_build_fab_video, "field 'btnUploadVideo'", FloatingActionButton.class);
    btnUploadVideoView = view;
    // DebouncingOnClickListener drops further clicks that arrive before the current one has
    // settled, so a quick double tap reaches onUploadVideo only once.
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
    // The cancel button is not a field on the target; this binding holds the only reference, which
    // unbind needs to detach the listener.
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
    // The target is read into a local before the parent's unbind runs, so the nulling below keeps
    // a reference whatever the parent does to its own state.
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

    // Listeners are removed so the views stop holding the target through the anonymous listeners;
    // a second unbind would reach these fields after they were nulled.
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
   * Raw references to the six clickable views, set only in the constructor and cleared in unbind.
   */
  private View btnUploadVideoView;
  private View btnCancelView;
  private View gearAddMoreView;
  private View skillsAddMoreView;
  private View statsAddMoreView;
  private View btnSaveView;
}
