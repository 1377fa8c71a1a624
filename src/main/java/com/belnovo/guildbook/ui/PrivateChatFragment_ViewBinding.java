/*
 * Wires PrivateChatFragment to its view tree. The constructor looks up the message list, text
 * field and send button by id, casting each to its expected type, and attaches click listeners
 * that call onSendMessage and sendAttachment. unbind reverses this after the superclass unbinds,
 * clearing the fragment's fields and detaching both listeners.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class PrivateChatFragment_ViewBinding<T extends PrivateChatFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  /**
   * The clicked views are kept so unbind can remove their listeners.
   */
  private View btnSendView;
  private View btnAttachmentView;

  @UiThread
  public PrivateChatFragment_ViewBinding(final T target, View source) {
    super(target, source);

    target.listMessages = Utils.findRequiredViewAsType(source, R.id.private_chat_list, "field 'listMessages'", RecyclerView.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_new_message, "field 'etMessage'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSend' and method 'onSendMessage'");
    target.btnSend = Utils.castView(view, R.id.btn_send, "field 'btnSend'", ImageButton.class);
    btnSendView = view;
    // DebouncingOnClickListener drops a repeated click that arrives before the previous one has
    // been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_attachment, "method 'sendAttachment'");
    btnAttachmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendAttachment();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read before super.unbind, which may clear the inherited reference.
    T target = (T) this.target;
    super.unbind();

    target.listMessages = null;
    target.etMessage = null;
    target.btnSend = null;

    btnSendView.setOnClickListener(null);
    btnSendView = null;
    btnAttachmentView.setOnClickListener(null);
    btnAttachmentView = null;
  }
}
