/*
 * Finds the five views MainActivity needs by id, stores each in its field, and nulls them all on
 * unbind. Unlike in the fragment bindings, the bottom bar here is required. Every one of these ids
 * must therefore be in the activity layout, or construction throws an exception naming the missing
 * field.
 */
package com.belnovo.guildbook.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnovo.guildbook.R;
import com.roughike.bottombar.BottomBar;

/**
 * Binds the drawer, navigation view, toolbar, bottom bar and tab pager of MainActivity.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup searches source and also checks the view's class, so an id bound to a different
    // widget type fails here.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.nvDrawer = Utils.findRequiredViewAsType(source, R.id.nvView, "field 'nvDrawer'", NavigationView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'bottomBar'", BottomBar.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDrawerLayout = null;
    target.nvDrawer = null;
    target.mToolbar = null;
    target.bottomBar = null;
    target.mPager = null;

    this.target = null;
  }
}
