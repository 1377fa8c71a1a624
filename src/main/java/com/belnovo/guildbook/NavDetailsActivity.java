package com.belnovo.guildbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.belnovo.guildbook.ui.CreateEventFragment;
import com.belnovo.guildbook.ui.FragmentCallback;

/**
 * Hosts one detail screen: the support fragment named by the "fragmentName" extra, with the other
 * extras as its arguments. Screens it opens replace it here.
 */
public class NavDetailsActivity extends AppCompatActivity implements FragmentCallback {
    private static final String TAG = NavDetailsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event form first asks whether to drop what was entered; its OK goes back.
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (shown instanceof CreateEventFragment) {
                    ((CreateEventFragment) shown).showConfirmationIfNeeded();
                } else {
                    onBackPressed();
                }
            }
        });

        // On recreation the fragment manager restores the shown screen and its back stack.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("fragmentName")) {
                String fragmentName = extras.getString("fragmentName");
                extras.remove("fragmentName");
                showFragment(fragmentName, extras, false);
            } else {
                Log.e(TAG, "No fragment was defined to show in activity");
            }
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
}
