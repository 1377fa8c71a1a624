/*
 * Lets a fragment ask its host to show another fragment by class name, with arguments and an
 * optional back-stack entry.
 */
package com.belnovo.guildbook.ui;

import android.os.Bundle;

public interface FragmentCallback {
    void showFragment(String fragmentClassName, Bundle args, boolean addToBackStack);
}
