/*
 * Adds the same tab-selection-as-result bottom bar to a YouTube-based detail fragment. An override
 * of getCurrentTabId turns the wiring on, and choosing another tab, or tapping the current one
 * again, ends the host activity with the tab id in its result.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import butterknife.BindView;

import com.belnovo.guildbook.R;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

public class BottomBarDetailsYouTubeFragment extends BaseYouTubeFragment {

    @Nullable
    @BindView(R.id.bottomBar)
    BottomBar bottomBar;

    protected void setupBottomBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }
        // A value of -1 from the default getCurrentTabId leaves the bar without a default tab or
        // listeners.
        final int currentTab = getCurrentTabId();
        if(bottomBar != null && currentTab > -1) {
            bottomBar.setDefaultTab(currentTab);
            bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
                    // Selecting the already-current tab is ignored so the screen stays open;
                    // reselection still finishes through the listener below.
                    if(tabId != currentTab) {
                        selectTab(tabId);
                    }
                }
            });
            bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
                @Override
                public void onTabReSelected(@IdRes int tabId) {
                    selectTab(tabId);
                }
            });
        }
    }

    protected int getCurrentTabId() {
        return -1;
    }

    /**
     * The key extraTabId is shared with the other bottom-bar fragments, so callers read the result
     * the same way.
     */
    private void selectTab(int tabId) {
        Intent intent = new Intent();
        intent.putExtra("extraTabId", tabId);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
