/*
 * Connects the fragment's three views to its fields and routes their clicks. The search button
 * calls onSearchClick, and a grid item click passes its position to onGameGuildClick. The button
 * and the grid are kept so unbind can remove their listeners before clearing the fields and the
 * target; a second unbind throws IllegalStateException.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class MainScreenFragment_ViewBinding<T extends MainScreenFragment> implements Unbinder {
  protected T target;

  private View searchButtonView;
  private View gamesGridView;

  @UiThread
  public MainScreenFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.main_screen_btn_search, "field 'btnSearch' and method 'onSearchClick'");
    target.btnSearch = Utils.castView(view, R.id.main_screen_btn_search, "field 'btnSearch'", ImageButton.class);
    searchButtonView = view;
    // A debouncing listener ignores repeat clicks until the current one has been handled, so a
    // double tap runs a single search.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchClick();
      }
    });
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.main_screen_et_search, "field 'etSearch'", EditText.class);
    view = Utils.findRequiredView(source, R.id.main_screen_gv_games, "field 'gvGuilds' and method 'onGameGuildClick'");
    target.gvGuilds = Utils.castView(view, R.id.main_screen_gv_games, "field 'gvGuilds'", GridView.class);
    gamesGridView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position is forwarded; the clicked view and the row id are ignored.
        target.onGameGuildClick(p2);
      }
    });
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnSearch = null;
    target.etSearch = null;
    target.gvGuilds = null;

    // Listeners are removed here because the fields alone being nulled would leave the views still
    // calling into the target.
    searchButtonView.setOnClickListener(null);
    searchButtonView = null;
    ((AdapterView<?>) gamesGridView).setOnItemClickListener(null);
    gamesGridView = null;

    this.target = null;
  }
}
