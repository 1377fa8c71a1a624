// Stand-in for the BottomBar library (not served by any registry): callback for a newly selected tab.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
