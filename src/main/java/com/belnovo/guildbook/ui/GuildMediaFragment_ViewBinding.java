/*
 * Attaches the media list and its empty-state text view to the fragment's fields, on top of the
 * base binding, and clears both again in unbind.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildMediaFragment_ViewBinding<T extends GuildMediaFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  @UiThread
  public GuildMediaFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.listMedia = Utils.findRequiredViewAsType(source, R.id.media_list, "field 'listMedia'", RecyclerView.class);
    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.media_list_empty_view, "field 'tvEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    // The base binding is released before this class nulls its own two fields.
    super.unbind();

    target.listMedia = null;
    target.tvEmptyView = null;
  }
}
