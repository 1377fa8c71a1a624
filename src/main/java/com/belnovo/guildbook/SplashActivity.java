package com.belnovo.guildbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.belnovo.guildbook.ui.FragmentCallback;
import com.belnovo.guildbook.ui.LoginFragment;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.ui.SignUp1Fragment;
import com.belnovo.guildbook.ui.SignUp2Fragment;
import com.belnovo.guildbook.util.PrefUtils;
import com.parse.ParseUser;

/**
 * The launcher. A signed-in user goes straight to MainActivity; otherwise this hosts the log-in
 * and sign-up screens. The actions "action_show_signup1" and "action_show_signup2" open the
 * matching sign-up step directly, with the intent's extras as its arguments.
 */
public class SplashActivity extends AppCompatActivity implements FragmentCallback {

    public static final String ACTION_SHOW_SIGNUP1 = "action_show_signup1";
    public static final String ACTION_SHOW_SIGNUP2 = "action_show_signup2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // On recreation the fragment manager restores the shown screen and its back stack.
        if (savedInstanceState != null) {
            return;
        }
        String action = getIntent().getAction();
        Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (ACTION_SHOW_SIGNUP1.equals(action)) {
            showFragment(SignUp1Fragment.class.getName(), args, false);
        } else if (ACTION_SHOW_SIGNUP2.equals(action)) {
            // SignUp2Fragment adds to its arguments, so they must not be null.
            showFragment(SignUp2Fragment.class.getName(), args, false);
        } else if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Nobody is signed in, so a pending forced logout has nothing left to do.
            PrefUtils.setNeedsLogout(this, false);
            showFragment(LoginFragment.class.getName(), null, false);
        }
    }

    @Override
    public void showFragment(String fragmentClassName, Bundle args, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(fragmentClassName);
        }
        transaction.replace(R.id.fragment_container, Fragment.instantiate(this, fragmentClassName, args))
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests a fragment started (the upper 16 bits name it) reach that fragment
        // in the call above. Others, such as Facebook's 333 when started through this activity,
        // go to the screen shown.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
