/*
 * Connects ChooseGuildFragment to its layout. The constructor looks up the toolbar, search field,
 * search button, list, empty-state text and create button by id and type. It also attaches
 * debounced click listeners that call onStartSearch and onCreateGuildClick. The two clickable
 * views are stored so unbind can detach their listeners after clearing the fragment's fields.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;

public class ChooseGuildFragment_ViewBinding<T extends ChooseGuildFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the search button's listener.
   */
  private View view2131689755;

  /**
   * Kept only so unbind can remove the create-guild button's listener.
   */
  private View view2131689758;

  @UiThread
  public ChooseGuildFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.choose_guild_et_search, "field 'etSearch'", EditText.class);
    View view = Utils.findRequiredView(source, R.id.choose_guild_btn_search, "field 'btnSearch' and method 'onStartSearch'");
    target.btnSearch = Utils.castView(view, R.id.choose_guild_btn_search, "field 'btnSearch'", ImageButton.class);
    view2131689755 = view;
    // The debouncing listener drops repeat clicks that arrive before it re-enables, so a quick
    // double tap starts one search.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartSearch();
      }
    });
    target.lvGuilds = Utils.findRequiredViewAsType(source, R.id.choose_guild_lv_guilds, "field 'lvGuilds'", ListView.class);
    target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.choose_guild_tv_empty_view, "field 'tvEmpty'", TextView.class);
    view = Utils.findRequiredView(source, R.id.choose_guild_btn_create_guild, "field 'btnNewGuild' and method 'onCreateGuildClick'");
    target.btnNewGuild = Utils.castView(view, R.id.choose_guild_btn_create_guild, "field 'btnNewGuild'", Button.class);
    view2131689758 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateGuildClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because target is null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.mToolbar = null;
    target.etSearch = null;
    target.btnSearch = null;
    target.lvGuilds = null;
    target.tvEmpty = null;
    target.btnNewGuild = null;

    view2131689755.setOnClickListener(null);
    view2131689755 = null;
    view2131689758.setOnClickListener(null);
    view2131689758 = null;

    this.target = null;
  }
}
