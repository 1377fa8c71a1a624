package com.belnovo.guildbook.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the support fragments that show YouTube content.
 */
public class BaseYouTubeFragment extends Fragment {
}
