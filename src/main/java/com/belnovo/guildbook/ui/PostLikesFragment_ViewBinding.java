/*
 * Extends the base bottom-bar binding to fill the likes fragment's empty-view text and list fields
 * from the inflated layout. On unbind it clears those two fields after the base class has released
 * its own bindings.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class PostLikesFragment_ViewBinding<T extends PostLikesFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  @UiThread
  public PostLikesFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.likes_empty_view, "field 'tvEmptyView'", TextView.class);
    target.likesList = Utils.findRequiredViewAsType(source, R.id.likes_list, "field 'likesList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    // A local copy is taken before super.unbind() and used afterwards to clear this class's
    // fields.
    T target = this.target;

    super.unbind();

    target.tvEmptyView = null;
    target.likesList = null;
  }
}
