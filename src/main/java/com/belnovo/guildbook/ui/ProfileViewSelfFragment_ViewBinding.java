/*
 * Binds ProfileViewSelfFragment's annotated views and click handlers to a root view, and undoes
 * that binding. The constructor looks up each required view by id, stores it in the fragment's
 * fields, and attaches a DebouncingOnClickListener to the three buttons, each of which calls one
 * handler method on the fragment. The button views are kept in fields so that unbind can detach
 * their listeners. unbind then clears the fragment's view fields and the target, and a second call
 * throws.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class ProfileViewSelfFragment_ViewBinding<T extends ProfileViewSelfFragment> implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind is detected.
   */
  protected T target;

  private View view2131689717;

  private View view2131689719;

  private View view2131689718;

  @UiThread
  public ProfileViewSelfFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with the given description, such as "field 'ivAvatar'", if the
    // view is missing or is not of the given class.
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.profile_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'tvName'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.profile_location, "field 'tvLocation'", TextView.class);
    target.tvTimezone = Utils.findRequiredViewAsType(source, R.id.profile_timezone, "field 'tvTimezone'", TextView.class);
    target.listPosts = Utils.findRequiredViewAsType(source, R.id.profile_list_posts, "field 'listPosts'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.profile_btn_friends, "method 'showFriends'");
    view2131689717 = view;
    // The debouncing listener drops a repeat click that arrives before the previous one is
    // handled, so a fast double tap triggers the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFriends();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_btn_edit, "method 'editProfile'");
    view2131689719 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editProfile();
      }
    });
    view = Utils.findRequiredView(source, R.id.profile_btn_builds, "method 'showBuilds'");
    view2131689718 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBuilds();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Stops a second unbind before it reaches the view fields that the first call already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivAvatar = null;
    target.tvName = null;
    target.tvLocation = null;
    target.tvTimezone = null;
    target.listPosts = null;

    view2131689717.setOnClickListener(null);
    view2131689717 = null;
    view2131689719.setOnClickListener(null);
    view2131689719 = null;
    view2131689718.setOnClickListener(null);
    view2131689718 = null;

    this.target = null;
  }
}
