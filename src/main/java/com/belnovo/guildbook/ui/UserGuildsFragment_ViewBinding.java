/*
 * Adds the guild list and its empty-state text to the parent fragment binding, looking both up by
 * id in the fragment's root view.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class UserGuildsFragment_ViewBinding<T extends UserGuildsFragment> extends BottomBarDetailsFragment_ViewBinding<T> {

  @UiThread
  public UserGuildsFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.guildsList = Utils.findRequiredViewAsType(source, R.id.user_guilds_list, "field 'guildsList'", RecyclerView.class);
    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.user_guilds_list_empty_view, "field 'tvEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before super.unbind(), so both fields can still be cleared
    // through that copy afterward.
    T target = this.target;
    super.unbind();

    target.guildsList = null;
    target.tvEmptyView = null;
  }
}
