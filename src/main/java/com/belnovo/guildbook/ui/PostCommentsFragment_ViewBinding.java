/*
 * Binds the comments fragment's list and text field and connects the post button to onPostComment,
 * then detaches them all on unbind. Every lookup is required, so a layout missing any of the three
 * views fails here, and unbind can detach the button's listener without a null check. A second
 * unbind throws.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class PostCommentsFragment_ViewBinding<T extends PostCommentsFragment> implements Unbinder {
  protected T target;

  private View view2131689904;

  @UiThread
  public PostCommentsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.listComments = Utils.findRequiredViewAsType(source, R.id.comments_list, "field 'listComments'", RecyclerView.class);
    target.etComment = Utils.findRequiredViewAsType(source, R.id.comments_et_text, "field 'etComment'", EditText.class);
    View view = Utils.findRequiredView(source, R.id.comments_btn_post, "method 'onPostComment'");
    view2131689904 = view;
    // The debouncing listener drops a rapid repeat tap, so one double tap does not post the same
    // comment twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPostComment();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listComments = null;
    target.etComment = null;

    // Detaching the listener releases the reference to the fragment held by the click handler.
    view2131689904.setOnClickListener(null);
    view2131689904 = null;

    this.target = null;
  }
}
