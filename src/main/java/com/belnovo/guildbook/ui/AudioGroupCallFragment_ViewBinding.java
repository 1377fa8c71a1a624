/*
 * Binds the views and click handlers of the group audio call layout onto an
 * AudioGroupCallFragment, and later detaches them. The constructor looks up each required view in
 * the inflated source and stores it in the fragment's fields. It also wires the mic, speaker-mode
 * and end-call buttons to the fragment's handler methods. The three button views are kept here so
 * unbind can remove their listeners, and unbind works only once, since it clears target.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class AudioGroupCallFragment_ViewBinding<T extends AudioGroupCallFragment> implements Unbinder {
  protected T target;

  private View micButtonView;

  private View speakerModeButtonView;

  private View endCallButtonView;

  @UiThread
  public AudioGroupCallFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    target.panelOpponents = Utils.findRequiredViewAsType(source, R.id.panel_opponents, "field 'panelOpponents'", LinearLayout.class);
    target.tvOpponents = Utils.findRequiredViewAsType(source, R.id.tv_opponents, "field 'tvOpponents'", TextView.class);
    target.lvOpponents = Utils.findRequiredViewAsType(source, R.id.list_opponents, "field 'lvOpponents'", ListView.class);
    target.panelCallButtons = Utils.findRequiredViewAsType(source, R.id.panel_call_buttons, "field 'panelCallButtons'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_mic, "field 'btnMic' and method 'onChangeMicStatus'");
    target.btnMic = Utils.castView(view, R.id.btn_mic, "field 'btnMic'", ImageButton.class);
    micButtonView = view;
    // The debouncing listener filters rapid repeat taps, so one tap reaches onChangeMicStatus
    // once.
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
    // The end-call button has no field on the fragment; only its view is kept here so its listener
    // can be cleared.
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
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.tvStatus = null;
    target.panelOpponents = null;
    target.tvOpponents = null;
    target.lvOpponents = null;
    target.panelCallButtons = null;
    target.btnMic = null;
    target.btnSpeakerMode = null;

    // Listeners are removed before the references are dropped, so the anonymous listeners, which
    // hold the fragment, no longer keep it reachable from the views.
    micButtonView.setOnClickListener(null);
    micButtonView = null;
    speakerModeButtonView.setOnClickListener(null);
    speakerModeButtonView = null;
    endCallButtonView.setOnClickListener(null);
    endCallButtonView = null;

    // Clearing target last marks the binding as used up, so the check at the top rejects a second
    // call.
    this.target = null;
  }
}
