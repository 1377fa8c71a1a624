/*
 * Gives the same bottom-bar behaviour as the support-library detail fragment, but for a platform
 * Fragment hosted by VideoActivity, and it also keeps the host as a FragmentCallback. A tab picked
 * in the bar is sent back as the activity result under extraTabId and the host is finished.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;

import butterknife.BindView;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.VideoActivity;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

public class BottomBarDetailsFragmentNew extends Fragment {

    @Nullable
    @BindView(R.id.bottomBar)
    BottomBar bottomBar;

    /**
     * Set in onAttach from the host activity; stays null if the host does not implement
     * FragmentCallback, since the failed cast is only printed.
     */
    protected FragmentCallback mCallback;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentCallback) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupBottomBar() {
        // The cast assumes the host is a VideoActivity; its getToolbar supplies the action bar
        // whose up indicator is replaced.
        VideoActivity activity = (VideoActivity) getActivity();
        if(activity != null) {
            ActionBar actionBar = activity.getToolbar();
            if(actionBar != null)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }
        final int currentTab = getCurrentTabId();
        if(bottomBar != null && currentTab > -1) {
            bottomBar.setDefaultTab(currentTab);
            bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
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
     * Returns the chosen tab id as an OK result and finishes the host, the same contract as the
     * other bottom-bar fragments.
     */
    private void selectTab(int tabId) {
        Intent intent = new Intent();
        intent.putExtra("extraTabId", tabId);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
