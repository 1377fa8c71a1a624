/*
 * Adds the optional guild-name label to the binding inherited for PostMAdapter holders. The target
 * is captured before super.unbind so the label can still be cleared afterwards.
 */
package com.belnovo.guildbook.util;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import com.belnovo.guildbook.R;

public class PostProfileAdapter$ViewHolder_ViewBinding<T extends PostProfileAdapter.ViewHolder> extends PostMAdapter$ViewHolder_ViewBinding<T> {
  @UiThread
  public PostProfileAdapter$ViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    target.tvGuildName = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.post_guild_name, "field 'tvGuildName'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.tvGuildName = null;
  }
}
