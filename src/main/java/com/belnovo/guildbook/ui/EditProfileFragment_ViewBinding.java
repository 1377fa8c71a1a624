/*
 * Binds the profile-editing views into EditProfileFragment and wires two buttons to its methods,
 * after the base binding has handled the bottom-bar views. The constructor looks up each view by
 * id and stores it in the matching fragment field. It also attaches debounced click listeners that
 * call onEditImage and saveChanges. unbind reverses this: it clears every field, detaches both
 * listeners and drops the two button views it kept for that purpose.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class EditProfileFragment_ViewBinding<T extends EditProfileFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  /**
   * Kept only so unbind can remove the click listener from the same view it was set on.
   */
  private View btnEditImageView;
  private View btnSaveChangesView;

  @UiThread
  public EditProfileFragment_ViewBinding(final T target, View source) {
    // The base class binds its own views first, so the fields set below are added on top of them.
    super(target, source);

    // The required-view helpers raise an error that uses the quoted description when the id is
    // missing from the layout or the view has another type.
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    // One lookup serves both the field and the click handler, so the same view is cast to Button
    // and also given the listener.
    View view = Utils.findRequiredView(source, R.id.profile_btn_edit_image, "field 'btnEditImage' and method 'onEditImage'");
    target.btnEditImage = Utils.castView(view, R.id.profile_btn_edit_image, "field 'btnEditImage'", Button.class);
    btnEditImageView = view;
    // A debouncing listener ignores rapid repeat taps, so a double tap does not call onEditImage
    // twice; the anonymous class captures the final target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditImage();
      }
    });
    target.wrapperFirstName = Utils.findRequiredViewAsType(source, R.id.profile_wrapper_firstname, "field 'wrapperFirstName'", TextInputLayout.class);
    target.wrapperLastName = Utils.findRequiredViewAsType(source, R.id.profile_wrapper_lastname, "field 'wrapperLastName'", TextInputLayout.class);
    target.wrapperCurrentPwd = Utils.findRequiredViewAsType(source, R.id.profile_wrapper_current_pwd, "field 'wrapperCurrentPwd'", TextInputLayout.class);
    target.wrapperNewPwd = Utils.findRequiredViewAsType(source, R.id.profile_wrapper_new_pwd, "field 'wrapperNewPwd'", TextInputLayout.class);
    target.wrapperConfirmPwd = Utils.findRequiredViewAsType(source, R.id.profile_wrapper_confirm_pwd, "field 'wrapperConfirmPwd'", TextInputLayout.class);
    target.etFirstName = Utils.findRequiredViewAsType(source, R.id.profile_et_firstname, "field 'etFirstName'", TextInputEditText.class);
    target.etLastName = Utils.findRequiredViewAsType(source, R.id.profile_et_lastname, "field 'etLastName'", TextInputEditText.class);
    target.etCurrentPwd = Utils.findRequiredViewAsType(source, R.id.profile_et_current_pwd, "field 'etCurrentPwd'", TextInputEditText.class);
    target.etNewPwd = Utils.findRequiredViewAsType(source, R.id.profile_et_new_pwd, "field 'etNewPwd'", TextInputEditText.class);
    target.etConfirmPwd = Utils.findRequiredViewAsType(source, R.id.profile_et_confirm_pwd, "field 'etConfirmPwd'", TextInputEditText.class);
    target.spinnerAge = Utils.findRequiredViewAsType(source, R.id.profile_age, "field 'spinnerAge'", Spinner.class);
    target.spinnerTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'spinnerTimezone'", Spinner.class);
    target.switchPublicProfile = Utils.findRequiredViewAsType(source, R.id.profile_switch_public_profile, "field 'switchPublicProfile'", Switch.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.profile_email, "field 'tvEmail'", TextView.class);
    target.tvEmailLabel = Utils.findRequiredViewAsType(source, R.id.email_label, "field 'tvEmailLabel'", TextView.class);
    target.tvPasswordLabel = Utils.findRequiredViewAsType(source, R.id.tvPasswordLabel, "field 'tvPasswordLabel'", TextView.class);
    // The local variable is reused for the second button, whose view is also kept for unbind.
    view = Utils.findRequiredView(source, R.id.profile_btn_save_changes, "field 'btnSaveChanges' and method 'saveChanges'");
    target.btnSaveChanges = Utils.castView(view, R.id.profile_btn_save_changes, "field 'btnSaveChanges'", Button.class);
    btnSaveChangesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveChanges();
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy keeps the fragment reference usable after super.unbind() runs.
    T target = this.target;

    super.unbind();

    // Nulling the fields drops the fragment's references to views of a layout that is being torn
    // down.
    target.ivAvatar = null;
    target.btnEditImage = null;
    target.wrapperFirstName = null;
    target.wrapperLastName = null;
    target.wrapperCurrentPwd = null;
    target.wrapperNewPwd = null;
    target.wrapperConfirmPwd = null;
    target.etFirstName = null;
    target.etLastName = null;
    target.etCurrentPwd = null;
    target.etNewPwd = null;
    target.etConfirmPwd = null;
    target.spinnerAge = null;
    target.spinnerTimezone = null;
    target.switchPublicProfile = null;
    target.tvEmail = null;
    target.tvEmailLabel = null;
    target.tvPasswordLabel = null;
    target.btnSaveChanges = null;

    // Removing the listeners matters because each anonymous listener holds the fragment, which
    // would otherwise stay reachable from the views.
    btnEditImageView.setOnClickListener(null);
    btnEditImageView = null;
    btnSaveChangesView.setOnClickListener(null);
    btnSaveChangesView = null;
  }
}
