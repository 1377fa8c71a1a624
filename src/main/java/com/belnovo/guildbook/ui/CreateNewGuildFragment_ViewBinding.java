/*
 * Binds the views of an inflated layout to the fields of a CreateNewGuildFragment and routes
 * clicks on the profile image and the edit button to the fragment's handlers. The constructor
 * looks up each view by id through Butter Knife's Utils, which throws if a view is absent or of
 * the wrong type. Only the two clickable views are also held here, so that unbind can detach their
 * listeners. unbind clears every field and listener and may run only once per binding.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class CreateNewGuildFragment_ViewBinding<T extends CreateNewGuildFragment> implements Unbinder {
  protected T target;

  private View imgProfileView;

  private View fabEditView;

  @UiThread
  public CreateNewGuildFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, so the view is found once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.create_guild_img_profile, "field 'ivProfile' and method 'onImgClick'");
    target.ivProfile = Utils.castView(view, R.id.create_guild_img_profile, "field 'ivProfile'", ImageView.class);
    // Kept so unbind can remove the listener even after the fragment's field is nulled.
    imgProfileView = view;
    // The debouncing listener drops repeated clicks in quick succession, so onImgClick is not run
    // twice for one tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImgClick();
      }
    });
    // These views get no listener, so only the fragment field refers to them and nothing extra is
    // stored here.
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
    fabEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabEditClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target marks a binding that was already cleared, so a second unbind throws instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields lets the fragment drop its references to views that belong to a destroyed
    // layout.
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

    // The anonymous listeners capture target, so removing them breaks the link from the views back
    // to the fragment.
    imgProfileView.setOnClickListener(null);
    imgProfileView = null;
    fabEditView.setOnClickListener(null);
    fabEditView = null;

    this.target = null;
  }
}
