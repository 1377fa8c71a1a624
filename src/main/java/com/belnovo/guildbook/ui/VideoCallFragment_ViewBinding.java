/*
 * Connects a VideoCallFragment to its layout: the constructor fills the local and opponent
 * QBRTCSurfaceView fields by id and routes taps on the hang-up button to onHangUp, and unbind
 * undoes all of it. The constructor runs on the UI thread before the fragment uses those fields.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;

public class VideoCallFragment_ViewBinding<T extends VideoCallFragment> implements Unbinder {
  protected T target;

  private View view2131689935;

  @UiThread
  public VideoCallFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.localView = Utils.findRequiredViewAsType(source, R.id.localView, "field 'localView'", QBRTCSurfaceView.class);
    target.opponentView = Utils.findRequiredViewAsType(source, R.id.opponentView, "field 'opponentView'", QBRTCSurfaceView.class);
    view = Utils.findRequiredView(source, R.id.btn_hang_up, "method 'onHangUp'");
    view2131689935 = view;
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
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.localView = null;
    target.opponentView = null;

    // Detaching the listener stops the button from calling onHangUp on a fragment whose views are
    // gone.
    view2131689935.setOnClickListener(null);
    view2131689935 = null;

    this.target = null;
  }
}
