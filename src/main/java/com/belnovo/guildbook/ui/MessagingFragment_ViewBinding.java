/*
 * Binds MessagingFragment's view fields to the views in a layout and routes their clicks to the
 * fragment's handler methods; unbind undoes all of it. The constructor looks up each view by id,
 * casts it, stores it on the target, and keeps a private reference to every view that got a
 * listener. It must be constructed once and unbound at most once: a second unbind call throws
 * IllegalStateException because target is null by then.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class MessagingFragment_ViewBinding<T extends MessagingFragment> implements Unbinder {
  protected T target;

  private View btnCallsView;

  private View btnMessagesView;

  private View listMessagesView;

  private View fabNewMessageView;

  private View btnSearchView;

  @UiThread
  public MessagingFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // The findRequired* helpers throw when the id is missing or the view has the wrong type; the
    // quoted text names the field or method in that error.
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_calls, "field 'btnCalls' and method 'onShowCallsTab'");
    target.btnCalls = Utils.castView(view, R.id.btn_calls, "field 'btnCalls'", LinearLayout.class);
    // The private copy lets unbind remove this listener after target.btnCalls has been set to
    // null.
    btnCallsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowCallsTab();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_messages, "field 'btnMessages' and method 'onShowMessagesTab'");
    target.btnMessages = Utils.castView(view, R.id.btn_messages, "field 'btnMessages'", LinearLayout.class);
    btnMessagesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowMessagesTab();
      }
    });
    // The list gets an item click listener instead of a click listener. Only the row position (p2)
    // is passed on; the row view and id are dropped.
    view = Utils.findRequiredView(source, R.id.list_messages, "field 'listMessages' and method 'onListItemClick'");
    target.listMessages = Utils.castView(view, R.id.list_messages, "field 'listMessages'", ListView.class);
    listMessagesView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onListItemClick(p2);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_new_message, "field 'fabNewMessage' and method 'onNewMessage'");
    target.fabNewMessage = Utils.castView(view, R.id.fab_new_message, "field 'fabNewMessage'", FloatingActionButton.class);
    fabNewMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewMessage();
      }
    });
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", TextView.class);
    // btn_search has no field on the target, so btnSearchView is the only reference unbind can use
    // to detach its listener.
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onStartSearch'");
    btnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartSearch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The guard makes unbinding one-shot, because target is cleared at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etSearch = null;
    target.btnCalls = null;
    target.btnMessages = null;
    target.listMessages = null;
    target.fabNewMessage = null;
    target.emptyView = null;

    // Detaching each listener drops the view's reference to the anonymous listener, and through it
    // to the fragment.
    btnCallsView.setOnClickListener(null);
    btnCallsView = null;
    btnMessagesView.setOnClickListener(null);
    btnMessagesView = null;
    ((AdapterView<?>) listMessagesView).setOnItemClickListener(null);
    listMessagesView = null;
    fabNewMessageView.setOnClickListener(null);
    fabNewMessageView = null;
    btnSearchView.setOnClickListener(null);
    btnSearchView = null;

    this.target = null;
  }
}
