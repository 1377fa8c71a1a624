/*
 * Binds the guild list and its empty-state text onto MyGuildsFragment by view id and clears both
 * references on unbind. Each lookup fails if the layout lacks the id or the view has the wrong
 * type. A second unbind throws because the target is nulled on the first.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class MyGuildsFragment_ViewBinding<T extends MyGuildsFragment> implements Unbinder {
  protected T target;

  @UiThread
  public MyGuildsFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.guildsList = Utils.findRequiredViewAsType(source, R.id.user_guilds_list, "field 'guildsList'", RecyclerView.class);
    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.user_guilds_list_empty_view, "field 'tvEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.guildsList = null;
    target.tvEmptyView = null;

    this.target = null;
  }
}
