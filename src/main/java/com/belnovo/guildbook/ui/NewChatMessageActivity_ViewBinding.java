/*
 * Binds NewChatMessageActivity to its layout: five required views are stored in the activity's
 * fields, and the send button calls onSendMessage. The send button is kept in btnSendView so that
 * unbind can detach its listener before nulling the fields and the target.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Binds the recipient, message and avatar views of NewChatMessageActivity and its send button.
 */
public class NewChatMessageActivity_ViewBinding<T extends NewChatMessageActivity> implements Unbinder {
  protected T target;

  private View btnSendView;

  @UiThread
  public NewChatMessageActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.autoUser = Utils.findRequiredViewAsType(source, R.id.auto_username, "field 'autoUser'", AutoCompleteTextView.class);
    // etUsername is looked up as a plain TextView, so the binding accepts any TextView subclass at
    // R.id.et_user_name.
    target.etUsername = Utils.findRequiredViewAsType(source, R.id.et_user_name, "field 'etUsername'", TextView.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'etMessage'", EditText.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.user_avatar, "field 'ivAvatar'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_send, "method 'onSendMessage'");
    btnSendView = view;
    // Taps repeated before the debouncing listener re-enables itself are dropped, so a burst of
    // taps calls onSendMessage only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // If unbind runs a second time, it throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.autoUser = null;
    target.etUsername = null;
    target.etMessage = null;
    target.ivAvatar = null;

    btnSendView.setOnClickListener(null);
    btnSendView = null;

    this.target = null;
  }
}
