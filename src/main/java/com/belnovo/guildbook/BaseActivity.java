package com.belnovo.guildbook;

import android.support.v7.app.AppCompatActivity;

import com.belnovo.guildbook.util.PrefUtils;
import com.belnovo.guildbook.util.Utils;

/**
 * Base of the signed-in screens. A ban push that arrived while no screen listened on the bus is
 * kept as the needsLogout preference and honoured here.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (PrefUtils.needsLogout(this)) {
            PrefUtils.setNeedsLogout(this, false);
            Utils.logout(this);
        }
    }
}
