/*
 * Binds the fragment's comment list view by id after the parent class
 * BottomBarDetailsFragment_ViewBinding has made its own bindings, and nulls that field again on
 * unbind after the parent's unbind.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildMediaCommentsFragment_ViewBinding<T extends GuildMediaCommentsFragment> extends BottomBarDetailsFragment_ViewBinding<T> {

  @UiThread
  public GuildMediaCommentsFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.listComments = Utils.findRequiredViewAsType(source, R.id.listComments, "field 'listComments'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.listComments = null;
  }
}
