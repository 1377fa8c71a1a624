/*
 * Binds the private audio call layout onto an AudioPrivateCallFragment: the opponent picture, name
 * and status text, the mic and speaker-mode buttons as both fields and click targets, and the
 * end-call button as a click target only. The three button views are kept so unbind can clear
 * their listeners. unbind nulls every field it set and throws if the binding was already cleared.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class AudioPrivateCallFragment_ViewBinding<T extends AudioPrivateCallFragment> implements Unbinder {
  protected T target;

  private View micButtonView;

  private View speakerModeButtonView;

  private View endCallButtonView;

  @UiThread
  public AudioPrivateCallFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.ivOpponent = Utils.findRequiredViewAsType(source, R.id.image_opponent, "field 'ivOpponent'", ImageView.class);
    target.tvNameOpponent = Utils.findRequiredViewAsType(source, R.id.name_opponent, "field 'tvNameOpponent'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'tvStatus'", TextView.class);
    View view;
    // One lookup serves both the field and the listener; castView checks that the found view is an
    // ImageButton, and the description names both uses in any error.
    view = Utils.findRequiredView(source, R.id.btn_mic, "field 'btnMic' and method 'onChangeMicStatus'");
    target.btnMic = Utils.castView(view, R.id.btn_mic, "field 'btnMic'", ImageButton.class);
    micButtonView = view;
    // The debouncing listener filters rapid repeat taps, so a double tap does not flip the mic
    // state twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeMicStatus();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_speaker_mode, "field 'btnSpeakerMode' and method 'onChangeSpeakerModeStatus'");
    target.btnSpeakerMode = Utils.castView(view, R.id.btn_speaker_mode, "field 'btnSpeakerMode'", ImageButton.class);
    speakerModeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeSpeakerModeStatus();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_end_call, "method 'onEndCall'");
    endCallButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndCall();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws instead of clearing listeners again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivOpponent = null;
    target.tvNameOpponent = null;
    target.tvStatus = null;
    target.btnMic = null;
    target.btnSpeakerMode = null;

    micButtonView.setOnClickListener(null);
    micButtonView = null;
    speakerModeButtonView.setOnClickListener(null);
    speakerModeButtonView = null;
    endCallButtonView.setOnClickListener(null);
    endCallButtonView = null;

    this.target = null;
  }
}
