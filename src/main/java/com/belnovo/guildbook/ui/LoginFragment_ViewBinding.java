/*
 * Connects a LoginFragment to its inflated layout: the constructor finds every required view,
 * assigns the fragment's fields and routes clicks on the four buttons to the fragment's handlers,
 * and unbind() reverses this. It is the Unbinder that ButterKnife.bind creates for LoginFragment,
 * and unbind() may run only once. A subclass binding that overrides unbind() must call this one,
 * as @CallSuper marks.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class LoginFragment_ViewBinding<T extends LoginFragment> implements Unbinder {
  /**
   * Set in the constructor and cleared last in unbind(); null means the bindings are already gone.
   */
  protected T target;

  /**
   * Kept so unbind() can remove the click listeners; the sign-up and forgot buttons have no
   * fragment field, so these are their only references.
   */
  private View facebookButtonView;
  private View loginButtonView;
  private View signUpView;
  private View forgotView;

  @UiThread
  public LoginFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.etEmail = Utils.findRequiredViewAsType(source, R.id.login_et_email, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.login_et_password, "field 'etPassword'", EditText.class);
    target.viewEmail = Utils.findRequiredViewAsType(source, R.id.login_email_view, "field 'viewEmail'", LinearLayout.class);
    target.viewPassword = Utils.findRequiredViewAsType(source, R.id.login_password_view, "field 'viewPassword'", LinearLayout.class);
    // The Facebook and login buttons are both fields and click targets, so one lookup serves the
    // cast, the stored reference and the listener.
    View view = Utils.findRequiredView(source, R.id.login_btn_facebook, "field 'btnFBLogin' and method 'onLoginViaFBClick'");
    target.btnFBLogin = Utils.castView(view, R.id.login_btn_facebook, "field 'btnFBLogin'", Button.class);
    facebookButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginViaFBClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn_login, "field 'btnLogin' and method 'onLoginClick'");
    target.btnLogin = Utils.castView(view, R.id.login_btn_login, "field 'btnLogin'", Button.class);
    loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn_signup, "method 'onSignUpClick'");
    signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn_forgot, "method 'onForgotPwd'");
    forgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPwd();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind() call fails here because the first one nulls the target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etEmail = null;
    target.etPassword = null;
    target.viewEmail = null;
    target.viewPassword = null;
    target.btnFBLogin = null;
    target.btnLogin = null;

    // Removing the listeners stops further clicks from reaching the fragment after unbinding.
    facebookButtonView.setOnClickListener(null);
    facebookButtonView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    signUpView.setOnClickListener(null);
    signUpView = null;
    forgotView.setOnClickListener(null);
    forgotView = null;

    this.target = null;
  }
}
