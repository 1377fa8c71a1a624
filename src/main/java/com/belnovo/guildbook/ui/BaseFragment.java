package com.belnovo.guildbook.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's support fragments. mCallback is the host activity when it implements
 * FragmentCallback, and null otherwise.
 */
public class BaseFragment extends Fragment {

    protected FragmentCallback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentCallback) {
            mCallback = (FragmentCallback) context;
        }
    }
}
