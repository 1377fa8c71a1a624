/*
 * Wires ChatOptionsDialog to its layout: the constructor stores the chat name field in the dialog
 * and hooks the cancel and save buttons to onCancel and onSave. It keeps the button views so that
 * unbind can detach their listeners, clear the field and drop the dialog. Every view is required,
 * so a layout missing any of them throws while binding.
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
 * Binds the chat name field and the cancel and save buttons of ChatOptionsDialog.
 */
public class ChatOptionsDialog_ViewBinding<T extends ChatOptionsDialog> implements Unbinder {
  protected T target;

  private View btnCancelView;

  private View btnSaveView;

  @UiThread
  public ChatOptionsDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.etChatName = Utils.findRequiredViewAsType(source, R.id.et_chat_name, "field 'etChatName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancel'");
    btnCancelView = view;
    // The debouncing listener drops repeated taps that arrive before it re-enables itself, so a
    // double tap does not call onCancel twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save, "method 'onSave'");
    btnSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etChatName = null;

    // With their listeners removed, the buttons no longer reference the dialog after unbind.
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;

    this.target = null;
  }
}
