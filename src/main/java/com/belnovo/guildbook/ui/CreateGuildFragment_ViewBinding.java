/*
 * Wires the views of a create-guild layout into a CreateGuildFragment. The constructor looks up
 * each required view by id in the inflated source view and casts it into the matching target
 * field. It also attaches debounced click listeners that forward taps on the profile image and the
 * edit button to the target's onImgClick and onFabEditClick. unbind reverses all of this by
 * nulling every field, removing both listeners and dropping the target, and it may run only once
 * per binding.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class CreateGuildFragment_ViewBinding<T extends CreateGuildFragment> implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already cleared.
   */
  protected T target;

  /**
   * Kept apart from the target field so unbind can still detach the click listener after the
   * target's fields have been nulled.
   */
  private View viewImgProfile;

  private View viewFabEdit;

  @UiThread
  public CreateGuildFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // Looked up as a plain View first because the same view serves both the field and the click
    // handler; the description string names both in the failure message if the id is missing.
    view = Utils.findRequiredView(source, R.id.create_guild_img_profile, "field 'ivProfile' and method 'onImgClick'");
    target.ivProfile = Utils.castView(view, R.id.create_guild_img_profile, "field 'ivProfile'", ImageView.class);
    viewImgProfile = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap
    // forwards only one call to the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onImgClick();
      }
    });
    target.ivNoImage = Utils.findRequiredViewAsType(source, R.id.create_guild_no_img, "field 'ivNoImage'", ImageView.class);
    target.wrapperName = Utils.findRequiredViewAsType(source, R.id.create_guild_wrapper_name, "field 'wrapperName'", TextInputLayout.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.create_guild_et_name, "field 'etName'", TextInputEditText.class);
    target.wrapperGameTitle = Utils.findRequiredViewAsType(source, R.id.create_guild_wrapper_game_title, "field 'wrapperGameTitle'", TextInputLayout.class);
    target.etGameTitle = Utils.findRequiredViewAsType(source, R.id.create_guild_et_game_title, "field 'etGameTitle'", AutoCompleteTextView.class);
    target.wrapperPlatform = Utils.findRequiredViewAsType(source, R.id.create_guild_wrapper_platform, "field 'wrapperPlatform'", TextInputLayout.class);
    target.etPlatform = Utils.findRequiredViewAsType(source, R.id.create_guild_et_platform, "field 'etPlatform'", AutoCompleteTextView.class);
    target.spinnerAccess = Utils.findRequiredViewAsType(source, R.id.create_guild_access, "field 'spinnerAccess'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.create_guild_fab_edit, "field 'fabEdit' and method 'onFabEditClick'");
    target.fabEdit = Utils.castView(view, R.id.create_guild_fab_edit, "field 'fabEdit'", FloatingActionButton.class);
    viewFabEdit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFabEditClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Calling unbind a second time fails here instead of reaching the null target below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.ivProfile = null;
    target.ivNoImage = null;
    target.wrapperName = null;
    target.etName = null;
    target.wrapperGameTitle = null;
    target.etGameTitle = null;
    target.wrapperPlatform = null;
    target.etPlatform = null;
    target.spinnerAccess = null;
    target.fabEdit = null;

    // Listeners are removed before the view references are dropped, so the views stop holding the
    // anonymous listeners that capture the target.
    viewImgProfile.setOnClickListener(null);
    viewImgProfile = null;
    viewFabEdit.setOnClickListener(null);
    viewFabEdit = null;

    this.target = null;
  }
}
