/*
 * Connects SignUp1Fragment to its layout. The constructor looks up each required view by id in the
 * given root, stores it in the matching fragment field, and makes the Next button call
 * onNextClick. unbind undoes this: it clears every field, removes the button's listener and drops
 * the fragment reference. It then refuses to run a second time.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Holds the fragment from construction until unbind; a null target means the bindings have already
 * been cleared.
 */
public class SignUp1Fragment_ViewBinding<T extends SignUp1Fragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener it attached.
   */
  private View viewNext;

  @UiThread
  public SignUp1Fragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.wrapperFirstName = Utils.findRequiredViewAsType(source, R.id.signup_wrapper_firstname, "field 'wrapperFirstName'", TextInputLayout.class);
    target.etFirstName = Utils.findRequiredViewAsType(source, R.id.signup_et_firstname, "field 'etFirstName'", TextInputEditText.class);
    target.wrapperLastName = Utils.findRequiredViewAsType(source, R.id.signup_wrapper_lastname, "field 'wrapperLastName'", TextInputLayout.class);
    target.etLastName = Utils.findRequiredViewAsType(source, R.id.signup_et_lastname, "field 'etLastName'", TextInputEditText.class);
    target.wrapperLocation = Utils.findRequiredViewAsType(source, R.id.signup_wrapper_location, "field 'wrapperLocation'", TextInputLayout.class);
    target.etLocation = Utils.findRequiredViewAsType(source, R.id.signup_et_location, "field 'etLocation'", TextInputEditText.class);
    target.wrapperEmail = Utils.findRequiredViewAsType(source, R.id.signup_wrapper_email, "field 'wrapperEmail'", TextInputLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.signup_et_email, "field 'etEmail'", TextInputEditText.class);
    target.spinnerAge = Utils.findRequiredViewAsType(source, R.id.signup_age, "field 'spinnerAge'", Spinner.class);
    target.spinnerGender = Utils.findRequiredViewAsType(source, R.id.signup_gender, "field 'spinnerGender'", Spinner.class);
    target.spinnerTimezone = Utils.findRequiredViewAsType(source, R.id.signup_timezone, "field 'spinnerTimezone'", Spinner.class);
    target.wrapperPassword = Utils.findRequiredViewAsType(source, R.id.signup_wrapper_pwd1, "field 'wrapperPassword'", TextInputLayout.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.signup_et_pwd1, "field 'etPassword'", TextInputEditText.class);
    target.wrapperConfirmPassword = Utils.findRequiredViewAsType(source, R.id.signup_wrapper_pwd2, "field 'wrapperConfirmPassword'", TextInputLayout.class);
    target.etConfirmPassword = Utils.findRequiredViewAsType(source, R.id.signup_et_pwd2, "field 'etConfirmPassword'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.signup_btn_next, "method 'onNextClick'");
    viewNext = view;
    // Butter Knife's DebouncingOnClickListener ignores rapid repeat clicks, so a double tap calls
    // onNextClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind sets target to null at the end, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After this the fragment's view fields are null. The Graph callback in SignUp1Fragment checks
    // them for null before writing, so a late response does not touch released views.
    target.mToolbar = null;
    target.wrapperFirstName = null;
    target.etFirstName = null;
    target.wrapperLastName = null;
    target.etLastName = null;
    target.wrapperLocation = null;
    target.etLocation = null;
    target.wrapperEmail = null;
    target.etEmail = null;
    target.spinnerAge = null;
    target.spinnerGender = null;
    target.spinnerTimezone = null;
    target.wrapperPassword = null;
    target.etPassword = null;
    target.wrapperConfirmPassword = null;
    target.etConfirmPassword = null;

    // Removing the listener stops the button from keeping a reference to the fragment.
    viewNext.setOnClickListener(null);
    viewNext = null;

    this.target = null;
  }
}
