/*
 * Looks up the required RecyclerView by R.id.list and stores it in the fragment's list field, then
 * clears that field and the target on unbind. A layout without that view makes construction throw.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

/**
 * Binds the list of DynLoadListFragment.
 */
public class DynLoadListFragment_ViewBinding<T extends DynLoadListFragment> implements Unbinder {
  protected T target;

  @UiThread
  public DynLoadListFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call to unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.list = null;

    this.target = null;
  }
}
