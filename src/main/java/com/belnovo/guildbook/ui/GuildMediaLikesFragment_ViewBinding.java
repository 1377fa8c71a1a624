/*
 * Attaches the likes list and its empty-state text view to the likes fragment's fields, extending
 * the base binding, and sets both fields back to null in unbind.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildMediaLikesFragment_ViewBinding<T extends GuildMediaLikesFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  @UiThread
  public GuildMediaLikesFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.likes_empty_view, "field 'tvEmptyView'", TextView.class);
    target.likesList = Utils.findRequiredViewAsType(source, R.id.likes_list, "field 'likesList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    // Keeping the target in a local lets both fields be cleared after super.unbind has run.
    T target = this.target;

    super.unbind();

    target.tvEmptyView = null;
    target.likesList = null;
  }
}
