/*
 * Binds a builds-row ViewHolder: the title view is required, but the edit and delete buttons are
 * optional. If the inflated row lacks a button, no listener is set, its field stays null, and
 * unbind skips it. Button clicks call the holder's onEdit and onDelete.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class MyBuildsFragment$BuildsAdapter$ViewHolder_ViewBinding<T extends MyBuildsFragment.BuildsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  private View btnEditView;

  private View btnDeleteView;

  @UiThread
  public MyBuildsFragment$BuildsAdapter$ViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.build_title, "field 'tvTitle'", TextView.class);
    View view;
    // A plain findViewById returns null instead of throwing, so a row layout without this button
    // is accepted.
    view = source.findViewById(R.id.build_btn_edit);
    if (view != null) {
      btnEditView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEdit();
        }
      });
    }
    view = source.findViewById(R.id.build_btn_delete);
    if (view != null) {
      btnDeleteView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDelete();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvTitle = null;

    // The null check matches the optional binding above, since rows without the button never
    // stored it.
    if (btnEditView != null) {
      btnEditView.setOnClickListener(null);
      btnEditView = null;
    }
    if (btnDeleteView != null) {
      btnDeleteView.setOnClickListener(null);
      btnDeleteView = null;
    }

    this.target = null;
  }
}
