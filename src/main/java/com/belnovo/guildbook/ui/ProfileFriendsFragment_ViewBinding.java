/*
 * Extends the base fragment binding to find the friends screen's search field, search button,
 * list, count label and empty view by id. Clicks on the search button go to searchFriends through
 * a debouncing click listener. The button view is kept so unbind can remove its listener. unbind
 * runs the parent unbind first, then nulls the five fields.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class ProfileFriendsFragment_ViewBinding<T extends ProfileFriendsFragment> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View friendsBtnSearchView;

  @UiThread
  public ProfileFriendsFragment_ViewBinding(T target, View source) {
    super(target, source);

    target.etSearch = Utils.findRequiredViewAsType(source, R.id.friends_et_search, "field 'etSearch'", EditText.class);
    // One lookup serves both the field and the click handler.
    View view = Utils.findRequiredView(source, R.id.friends_btn_search, "field 'btnSearch' and method 'searchFriends'");
    target.btnSearch = Utils.castView(view, R.id.friends_btn_search, "field 'btnSearch'", ImageButton.class);
    friendsBtnSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchFriends();
      }
    });
    target.listFriends = Utils.findRequiredViewAsType(source, R.id.friends_list, "field 'listFriends'", RecyclerView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.friends_count, "field 'tvCount'", TextView.class);
    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'tvEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is captured before super.unbind runs, so the fields below can still be reached.
    T target = this.target;
    super.unbind();

    target.etSearch = null;
    target.btnSearch = null;
    target.listFriends = null;
    target.tvCount = null;
    target.tvEmptyView = null;

    friendsBtnSearchView.setOnClickListener(null);
    friendsBtnSearchView = null;
  }
}
