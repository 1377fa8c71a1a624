/*
 * Binds AudioCallAwaitFragment's three views and wires the cancel button to onHangUp through a
 * debouncing click listener. unbind clears the fields, removes that listener and can run only
 * once.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class AudioCallAwaitFragment_ViewBinding<T extends AudioCallAwaitFragment> implements Unbinder {
  protected T target;

  /**
   * Holds the cancel button so unbind can remove its click listener.
   */
  private View view2131689744;

  @UiThread
  public AudioCallAwaitFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.ivOpponent = Utils.findRequiredViewAsType(source, R.id.image_opponent, "field 'ivOpponent'", ImageView.class);
    target.tvNameOpponent = Utils.findRequiredViewAsType(source, R.id.name_opponent, "field 'tvNameOpponent'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'tvStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel_call, "method 'onHangUp'");
    view2131689744 = view;
    // The debouncing listener drops extra clicks that arrive while an earlier click is still being
    // handled, so fast repeated taps trigger onHangUp once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangUp();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // this.target is nulled at the end, so a second unbind fails here instead of clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivOpponent = null;
    target.tvNameOpponent = null;
    target.tvStatus = null;

    // Removing the listener drops the anonymous class's reference to the fragment, which it
    // captured through target.
    view2131689744.setOnClickListener(null);
    view2131689744 = null;

    this.target = null;
  }
}
