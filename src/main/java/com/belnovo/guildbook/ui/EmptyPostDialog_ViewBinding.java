/*
 * Wires the dialog's okay button to EmptyPostDialog.wellOkay through a debounced click listener,
 * and removes that listener again in unbind.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class EmptyPostDialog_ViewBinding<T extends EmptyPostDialog> implements Unbinder {
  protected T target;

  /**
   * Stored only so unbind can detach the listener from this view.
   */
  private View btnOkayView;

  @UiThread
  public EmptyPostDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view = Utils.findRequiredView(source, R.id.btn_okay, "method 'wellOkay'");
    btnOkayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.wellOkay();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and fails here instead of touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    btnOkayView.setOnClickListener(null);
    btnOkayView = null;

    // Clearing target is what marks the bindings as released for the check above.
    this.target = null;
  }
}
