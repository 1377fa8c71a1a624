/*
 * Fills AnnounceFragment's three view fields from the inflated layout after the parent binding
 * handles its own, and nulls them again on unbind.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class AnnounceFragment_ViewBinding<T extends AnnounceFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  @UiThread
  public AnnounceFragment_ViewBinding(T target, View source) {
    super(target, source);

    // findRequiredViewAsType throws when the id is missing from the layout or the view is not of
    // the given class; the quoted field name appears in that error.
    target.etAnnounce = Utils.findRequiredViewAsType(source, R.id.et_announce, "field 'etAnnounce'", EditText.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.author_avatar, "field 'ivAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.author_name, "field 'tvName'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local first, so the fields below can still be cleared even if the
    // parent's unbind resets this.target.
    T target = this.target;

    super.unbind();

    target.etAnnounce = null;
    target.ivAvatar = null;
    target.tvName = null;
  }
}
