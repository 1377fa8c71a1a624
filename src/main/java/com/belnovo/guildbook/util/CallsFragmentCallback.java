/*
 * Extends FragmentCallback with a request to remove a given fragment.
 */
package com.belnovo.guildbook.util;

import android.support.v4.app.Fragment;

import com.belnovo.guildbook.ui.FragmentCallback;

public interface CallsFragmentCallback extends FragmentCallback {
	void removeCurrentFragment(Fragment fragment);
}
