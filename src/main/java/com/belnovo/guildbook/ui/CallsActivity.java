/*
 * Hosts call screens in one container. onCreate reads the launching intent's action and shows the
 * matching outgoing, incoming or group call fragment, passing the intent extras as its arguments.
 * Fragments then drive navigation through the CallsFragmentCallback methods: showFragment swaps
 * the screen and removeCurrentFragment closes it. Back presses are broadcast on the application's
 * Otto bus before normal back handling runs.
 */
package com.belnovo.guildbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.ottoevents.BackPressedEvent;
import com.belnovo.guildbook.util.CallsFragmentCallback;
import com.squareup.otto.Bus;

public class CallsActivity extends AppCompatActivity implements CallsFragmentCallback {

    /**
     * These are the intent actions this activity understands; any other action, or none, leaves
     * the container empty.
     */
    public static final String ACTION_CALL_VIDEO = "video_call";
    public static final String ACTION_INCOMING_CALL_VIDEO = "video_call_incoming";
    public static final String ACTION_CALL_AUDIO_PRIVATE = "audio_call_private";
    public static final String ACTION_INCOMING_CALL_AUDIO_PRIVATE = "audio_call_incoming_private";
    public static final String ACTION_CALL_AUDIO_GROUP = "audio_call_group";
    public static final String ACTION_INCOMING_CALL_AUDIO_GROUP = "audio_call_incoming_group";

    private static final String TAG = CallsActivity.class.getSimpleName();

    private static final int PERM_START_REQUEST = 101;
    private static final int PERM_START_CALL_REQUEST = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls);
        ButterKnife.bind(this);
        // Keeps the display on while this activity's window is visible, so the screen does not
        // time out during a call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null) {
                if(action.equals(ACTION_CALL_VIDEO))
                    showFragment(VideoCallAwaitsFragment.class.getName(), intent.getExtras(), false);
                else if(action.equals(ACTION_INCOMING_CALL_VIDEO))
                    showFragment(VideoNewCallFragment.class.getName(), intent.getExtras(), false);
                else if(action.equals(ACTION_CALL_AUDIO_PRIVATE))
                    showFragment(AudioCallAwaitFragment.class.getName(), intent.getExtras(), false);
                else if(action.equals(ACTION_INCOMING_CALL_AUDIO_PRIVATE))
                    showFragment(AudioNewCallFragment.class.getName(), intent.getExtras(), false);
                else if(action.equals(ACTION_CALL_AUDIO_GROUP))
                    showFragment(AudioGroupCallFragment.class.getName(), intent.getExtras(), false);
                else if(action.equals(ACTION_INCOMING_CALL_AUDIO_GROUP))
                    showFragment(AudioNewCallFragment.class.getName(), intent.getExtras(), false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Posting before super.onBackPressed lets subscribers react before the fragment is popped
        // or the activity finishes.
        final Bus bus = GBApplication.getMainBus();
        BackPressedEvent backPressedEvent = new BackPressedEvent();
        bus.post(backPressedEvent);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void showFragment(String fragmentName, Bundle bundle, boolean addToBackstack) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment's class name serves as both the back-stack entry name and the fragment tag,
        // so the fragment can be found by that name later.
        if(addToBackstack)
            transaction.addToBackStack(fragmentName);
        Fragment fragment = Fragment.instantiate(this, fragmentName, bundle);
        // replace removes whatever fragment was in the container. commitAllowingStateLoss lets
        // this run after the activity state is saved without throwing, at the risk of the change
        // being lost if the activity is restored.
        transaction.replace(R.id.fragment_container, fragment, fragmentName).commitAllowingStateLoss();
    }

    @Override
    public void removeCurrentFragment(Fragment fragment) {
        if(fragment != null) {
            // Only the private audio call fragment closes the activity; any other fragment, or
            // null, is ignored.
            if(fragment instanceof AudioPrivateCallFragment) {
                finish();
            }
        }
    }
}
