/*
 * Connects VideoCallAwaitsFragment's four views and its hang-up button by looking up each id in
 * the fragment's root view and casting it to the expected type. Button clicks are routed to
 * onHangUp through a debouncing listener. unbind clears the fields and the button's listener, and
 * it can succeed only once.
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
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;

public class VideoCallAwaitsFragment_ViewBinding<T extends VideoCallAwaitsFragment> implements Unbinder {
  protected T target;

  /**
   * The button is kept so unbind can remove the click listener, which holds a reference to the
   * target fragment.
   */
  private View btnHangUp;

  @UiThread
  public VideoCallAwaitsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.localView = Utils.findRequiredViewAsType(source, R.id.localView, "field 'localView'", QBRTCSurfaceView.class);
    target.ivOpponent = Utils.findRequiredViewAsType(source, R.id.image_opponent, "field 'ivOpponent'", ImageView.class);
    target.tvNameOpponent = Utils.findRequiredViewAsType(source, R.id.name_opponent, "field 'tvNameOpponent'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'tvStatus'", TextView.class);
    View view;
    // The button is fetched as a plain View, since only its click is used. The description string
    // names onHangUp for the error message raised if the id is missing.
    view = Utils.findRequiredView(source, R.id.btn_hang_up, "method 'onHangUp'");
    btnHangUp = view;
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
    // A null target means unbind already ran, so a second call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.localView = null;
    target.ivOpponent = null;
    target.tvNameOpponent = null;
    target.tvStatus = null;

    // Removing the listener drops the button's reference to the fragment.
    btnHangUp.setOnClickListener(null);
    btnHangUp = null;
  }
}
