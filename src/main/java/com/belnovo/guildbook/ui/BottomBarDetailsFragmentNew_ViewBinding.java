/*
 * Ties the fragment's bottomBar field to its view for as long as the view exists: the constructor
 * fills it from the inflated source, and unbind clears it and drops the target.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;
import com.roughike.bottombar.BottomBar;

/**
 * Binds the optional bottom bar; the build screens' bindings extend this one.
 */
public class BottomBarDetailsFragmentNew_ViewBinding<T extends BottomBarDetailsFragmentNew> implements Unbinder {
  protected T target;

  @UiThread
  public BottomBarDetailsFragmentNew_ViewBinding(T target, View source) {
    this.target = target;

    // If the layout has no R.id.bottomBar, the field is left null instead of failing.
    target.bottomBar = Utils.findOptionalViewAsType(source, R.id.bottomBar, "field 'bottomBar'", BottomBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.bottomBar = null;

    this.target = null;
  }
}
