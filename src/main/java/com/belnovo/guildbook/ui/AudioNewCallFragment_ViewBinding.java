/*
 * Binds the incoming call layout's opponent picture and name onto an AudioNewCallFragment, and
 * routes the accept and cancel buttons to onAcceptCall and onRejectCall. Both button views are
 * held only so unbind can clear their listeners. unbind nulls every reference and throws if it is
 * called a second time.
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

public class AudioNewCallFragment_ViewBinding<T extends AudioNewCallFragment> implements Unbinder {
  protected T target;

  private View acceptCallButtonView;

  private View rejectCallButtonView;

  @UiThread
  public AudioNewCallFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.ivOpponent = Utils.findRequiredViewAsType(source, R.id.image_opponent, "field 'ivOpponent'", ImageView.class);
    target.tvNameOpponent = Utils.findRequiredViewAsType(source, R.id.name_opponent, "field 'tvNameOpponent'", TextView.class);
    View view;
    // The accept and cancel buttons have no fields on the fragment, so only a click handler is
    // bound for each.
    view = Utils.findRequiredView(source, R.id.btn_accept_call, "method 'onAcceptCall'");
    acceptCallButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel_call, "method 'onRejectCall'");
    rejectCallButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRejectCall();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivOpponent = null;
    target.tvNameOpponent = null;

    // Listeners go first because the kept view fields are nulled right after.
    acceptCallButtonView.setOnClickListener(null);
    acceptCallButtonView = null;
    rejectCallButtonView.setOnClickListener(null);
    rejectCallButtonView = null;

    this.target = null;
  }
}
