/*
 * Connects GameGuildsFragment2's annotated fields to views in the inflated layout and sends clicks
 * on the search button to onSearchClick. The constructor requires every view and fails if one is
 * missing or of the wrong type. unbind first calls the superclass, then clears the fields and the
 * button listener so the fragment no longer holds the views.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class GameGuildsFragment2_ViewBinding<T extends GameGuildsFragment2> extends BottomBarDetailsFragment_ViewBinding<T> {
  private View btnSearch;

  @UiThread
  public GameGuildsFragment2_ViewBinding(final T target, View source) {
    super(target, source);

    target.ivPoster = Utils.findRequiredViewAsType(source, R.id.gameguilds_poster, "field 'ivPoster'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.gameguilds_game_title, "field 'tvTitle'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.gameguilds_guilds_count, "field 'tvCount'", TextView.class);
    target.tvEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'tvEmptyView'", TextView.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.gameguilds_et_search, "field 'etSearch'", EditText.class);
    target.lvGuilds = Utils.findRequiredViewAsType(source, R.id.gameguilds_list, "field 'lvGuilds'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.gameguilds_btn_search, "method 'onSearchClick'");
    btnSearch = view;
    // The debouncing listener filters out rapid repeat clicks, so a quick double tap starts one
    // search rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = (T) this.target;
    super.unbind();

    target.ivPoster = null;
    target.tvTitle = null;
    target.tvCount = null;
    target.tvEmptyView = null;
    target.etSearch = null;
    target.lvGuilds = null;

    // btnSearch is kept as a field only so that its listener can be removed here.
    btnSearch.setOnClickListener(null);
    btnSearch = null;
  }
}
