/*
 * Binds a notification row's views onto its holder and connects the row's buttons to the holder's
 * accept, reject and invite handlers. unbind undoes this. The constructor fills the holder's
 * fields from the inflated row. The text and avatar views must be present, and the rest may be
 * absent depending on which row layout was inflated. Each button that is found gets a click
 * listener and is stored in a field so that unbind can detach it. unbind clears everything and
 * throws if it is called again.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class NotificationsFragment$NotificationsAdapter$ViewHolder_ViewBinding<T extends NotificationsFragment.NotificationsAdapter.ViewHolder> implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind uses it to detect a second call.
   */
  protected T target;

  private View view2131690017;

  private View view2131690018;

  private View view2131690015;

  @UiThread
  public NotificationsFragment$NotificationsAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    target.tvText = Utils.findRequiredViewAsType(source, R.id.notification_text, "field 'tvText'", TextView.class);
    target.tvFriendsHeader = Utils.findOptionalViewAsType(source, R.id.notif_header_fr, "field 'tvFriendsHeader'", TextView.class);
    // Looked up with plain findViewById, so this is simply null when the row layout has no
    // separator.
    target.topSeparator = source.findViewById(R.id.notif_top_separator);
    target.tvDate = Utils.findOptionalViewAsType(source, R.id.notification_time, "field 'tvDate'", TextView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.notification_avatar, "field 'ivAvatar'", ImageView.class);
    View view = source.findViewById(R.id.btnY);
    target.btnYes = Utils.castView(view, R.id.btnY, "field 'btnYes'", Button.class);
    // Only a button present in this layout gets a listener and is remembered. In rows without btnY
    // this field stays null, and unbind checks for that.
    if (view != null) {
      view2131690017 = view;
      // The debouncing listener drops a rapid repeat tap, so a double tap does not send two accept
      // calls.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAccept();
        }
      });
    }
    view = source.findViewById(R.id.btnN);
    target.btnNo = Utils.castView(view, R.id.btnN, "field 'btnNo'", Button.class);
    if (view != null) {
      view2131690018 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onReject();
        }
      });
    }
    view = source.findViewById(R.id.btnInvite);
    target.btnInvite = Utils.castView(view, R.id.btnInvite, "field 'btnInvite'", Button.class);
    if (view != null) {
      view2131690015 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onInvite();
        }
      });
    }
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvText = null;
    target.tvFriendsHeader = null;
    target.topSeparator = null;
    target.tvDate = null;
    target.ivAvatar = null;
    target.btnYes = null;
    target.btnNo = null;
    target.btnInvite = null;

    // These null checks match the constructor's: only buttons that were found had listeners
    // attached.
    if (view2131690017 != null) {
      view2131690017.setOnClickListener(null);
      view2131690017 = null;
    }
    if (view2131690018 != null) {
      view2131690018.setOnClickListener(null);
      view2131690018 = null;
    }
    if (view2131690015 != null) {
      view2131690015.setOnClickListener(null);
      view2131690015 = null;
    }

    this.target = null;
  }
}
