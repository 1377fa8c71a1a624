/*
 * Binds the fragment's count label, search field, member list and empty-state text after the
 * superclass binds its own views, and sends search button clicks to onSearch. unbind runs the
 * superclass unbinding first, then nulls these four fields and removes the button's listener.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GuildMembersFragment_ViewBinding<T extends GuildMembersFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View view2131689863;

  @UiThread
  public GuildMembersFragment_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    target.tvMembersCount = Utils.findRequiredViewAsType(source, R.id.members_count, "field 'tvMembersCount'", TextView.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.members_et_search, "field 'etSearch'", EditText.class);
    target.membersList = Utils.findRequiredViewAsType(source, R.id.members_list, "field 'membersList'", RecyclerView.class);
    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.members_empty_view, "field 'tvEmptyView'", TextView.class);
    // The search button has no field of its own; its view is kept only so that unbind can clear
    // its listener.
    view = Utils.findRequiredView(source, R.id.members_btn_search, "method 'onSearch'");
    view2131689863 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearch();
      }
    });
  }

  @Override
  public void unbind() {
    // target is copied into a local before super.unbind() runs, and that copy is used to clear the
    // fields below.
    T target = this.target;
    super.unbind();

    target.tvMembersCount = null;
    target.etSearch = null;
    target.membersList = null;
    target.tvEmptyView = null;

    view2131689863.setOnClickListener(null);
    view2131689863 = null;
  }
}
