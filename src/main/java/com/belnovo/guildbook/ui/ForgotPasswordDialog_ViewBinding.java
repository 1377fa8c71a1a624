/*
 * Connects ForgotPasswordDialog to its layout: the e-mail field is stored in the dialog, the
 * cancel button calls onCancel and the reset button calls onRestore. The two button views are kept
 * so unbind can remove their listeners before clearing the field and the target. Each view is
 * required, so a missing id throws while binding.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Binds the e-mail field and the cancel and reset buttons of ForgotPasswordDialog.
 */
public class ForgotPasswordDialog_ViewBinding<T extends ForgotPasswordDialog> implements Unbinder {
  protected T target;

  private View btnCancelView;

  private View btnResetView;

  @UiThread
  public ForgotPasswordDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    // The reset button, R.id.btn_reset, is wired to onRestore, not to a method with a matching
    // name.
    view = Utils.findRequiredView(source, R.id.btn_reset, "method 'onRestore'");
    btnResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestore();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // After the first unbind the target is null, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etEmail = null;

    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnResetView.setOnClickListener(null);
    btnResetView = null;

    this.target = null;
  }
}
