/*
 * Wires GuildChatFragment to its layout. The constructor looks up the message list, input field
 * and send button by id and stores them in the fragment's fields, then sets debounced click
 * listeners on the send and attachment buttons that call onSendMessage and sendAttachment. unbind
 * reverses this, clearing the fields and listeners.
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

public class GuildChatFragment_ViewBinding<T extends GuildChatFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  /**
   * Views that hold the click listeners, kept so unbind can remove them.
   */
  private View view2131689669;

  private View view2131689850;

  @UiThread
  public GuildChatFragment_ViewBinding(final T target, View source) {
    super(target, source);

    target.listMessages = Utils.findRequiredViewAsType(source, R.id.guild_chat_list, "field 'listMessages'", RecyclerView.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_new_message, "field 'etMessage'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSend' and method 'onSendMessage'");
    target.btnSend = Utils.castView(view, R.id.btn_send, "field 'btnSend'", ImageButton.class);
    view2131689669 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_attachment, "method 'sendAttachment'");
    view2131689850 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendAttachment();
      }
    });
  }

  @Override
  public void unbind() {
    // The fragment is captured first, then the base binding is released before this class clears
    // its fields and listeners.
    T target = this.target;
    super.unbind();

    target.listMessages = null;
    target.etMessage = null;
    target.btnSend = null;

    view2131689669.setOnClickListener(null);
    view2131689669 = null;
    view2131689850.setOnClickListener(null);
    view2131689850 = null;
  }
}
