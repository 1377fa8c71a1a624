/*
 * Assigns TextInfoActivity's toolbar and text fields from the views with ids toolbar and text
 * under source, and unbind nulls both fields again. unbind may run only once after construction.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Binds the toolbar and the text view of TextInfoActivity.
 */
public class TextInfoActivity_ViewBinding<T extends TextInfoActivity> implements Unbinder {
  protected T target;

  @UiThread
  public TextInfoActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.text, "field 'tvText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call throws here instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.tvText = null;

    this.target = null;
  }
}
