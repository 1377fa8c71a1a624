/*
 * Binds the fields of one ChatMessagesAdapter.ViewHolder to the views inside a chat row and
 * attaches click handlers to the image and video-button views when the inflated layout has them.
 * The constructor looks up each view by id: date, name and avatar are required, while message,
 * image and play button may be absent. The two click-target views are kept in fields so that
 * unbind can detach their listeners and drop every reference. unbind works once per instance, and
 * a second call throws.
 */
package com.belnovo.guildbook.util;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.belnovo.guildbook.R;

public class ChatMessagesAdapter$ViewHolder_ViewBinding<T extends ChatMessagesAdapter.ViewHolder> implements Unbinder {
  /**
   * The holder whose fields this binding fills. It is set to null at the end of unbind, and that
   * null is how a repeated unbind is detected.
   */
  protected T target;

  private View view2131689966;

  private View view2131689967;

  @UiThread
  public ChatMessagesAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    target.tvDate = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_item_date_time, "field 'tvDate'", TextView.class);
    target.tvName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_item_name, "field 'tvName'", TextView.class);
    target.tvMessage = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.chat_item_message, "field 'tvMessage'", TextView.class);
    target.ivAvatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_item_avatar, "field 'ivAvatar'", ImageView.class);
    View view;
    // The image view is looked up directly rather than as a required view, because layouts without
    // attachments do not contain it. A click listener is attached only when the view was found.
    view = source.findViewById(R.id.chat_item_image);
    target.ivImage = butterknife.internal.Utils.castView(view, R.id.chat_item_image, "field 'ivImage'", ImageView.class);
    if (view != null) {
      view2131689966 = view;
      // Forwards taps on the attachment image to the holder's showFileInViewer.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.showFileInViewer();
        }
      });
    }
    // The play button is looked up the same optional way. Taps go to showVideoInViewer, which
    // opens the same viewer as the image.
    view = source.findViewById(R.id.chat_item_video_button);
    target.ivPlayImage = butterknife.internal.Utils.castView(view, R.id.chat_item_video_button, "field 'ivPlayImage'", ImageView.class);
    if (view != null) {
      view2131689967 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.showVideoInViewer();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Fails fast if unbind is called again after the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvDate = null;
    target.tvName = null;
    target.tvMessage = null;
    target.ivAvatar = null;
    target.ivImage = null;
    target.ivPlayImage = null;

    // Removing the listeners stops the views from keeping the holder alive through the anonymous
    // click handlers.
    if (view2131689966 != null) {
      view2131689966.setOnClickListener(null);
      view2131689966 = null;
    }
    if (view2131689967 != null) {
      view2131689967.setOnClickListener(null);
      view2131689967 = null;
    }

    this.target = null;
  }
}
