/*
 * Shows the waiting screen for an outgoing audio call to one or more users and drives it through
 * the main Otto bus. onCreate registers with the bus and reads the callees from the "extraUser"
 * argument. onCreateView posts AudioCallStart with their ids once and shows either a group label
 * or the single callee's photo and name. Bus events then settle the outcome. Acceptance
 * unregisters and swaps in the private or group call fragment. Rejection, hang-up, no answer and
 * no action each set a status text and go through onHangUp, which posts AudioCallEnd, unregisters
 * and goes back.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.ottoevents.AudioCallEnd;
import com.belnovo.guildbook.ottoevents.AudioCallStart;
import com.belnovo.guildbook.ottoevents.UserCallAcceptedEvent;
import com.belnovo.guildbook.ottoevents.UserCallRejectedEvent;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.UserNoActionsEvent;
import com.belnovo.guildbook.ottoevents.UserNotAnswerEvent;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class AudioCallAwaitFragment extends BaseFragment {
    private Bus mBus;
    private Parcelable[] mUsers;
    /**
     * Becomes true once AudioCallStart is posted. It is also true from the start when the fragment
     * is restored from saved state, so a recreated fragment does not start a second call.
     */
    private boolean mCallStarted;

    @BindView(R.id.image_opponent)
    ImageView ivOpponent;
    @BindView(R.id.name_opponent)
    TextView tvNameOpponent;

    @BindView(R.id.text_status)
    TextView tvStatus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBus = GBApplication.getMainBus();
        // Registered here; onHangUp, userAcceptedCall and onDestroy unregister it.
        mBus.register(this);
        // Example: on first creation savedInstanceState is null, so this is false and onCreateView
        // posts the start. After a restore it is non-null, so this is true and no second start is
        // posted.
        mCallStarted = savedInstanceState != null;

        // Get data from fragment arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("extraUser")) {
                // The elements must be DBUser instances, because onCreateView casts each one.
                mUsers = arguments.getParcelableArray("extraUser");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_audio_call_await, container, false);
        ButterKnife.bind(this, rootView);

        // With no "extraUser" argument, no call is started and the view keeps its layout defaults.
        if (mUsers != null) {
            int[] ids = new int[mUsers.length];
            int i = 0;
            for (Parcelable parcelable : mUsers) {
                DBUser user = (DBUser) parcelable;
                // Each callee's id is narrowed to int by the cast, in the same order as the
                // argument array.
                ids[i] = (int)user.getQbId();
                i++;
            }
            // Posted once per screen, not again when the view is recreated.
            if (!mCallStarted) {
                mCallStarted = true;
                mBus.post(new AudioCallStart(ids));
            }
            // More than one callee shows the group label and group icon. Exactly one shows that
            // user's circular photo and full name. For example, three users give the group call
            // title.
            if (mUsers.length > 1) {
                tvNameOpponent.setText(R.string.group_call);
                Picasso.with(getActivity())
                    .load(R.drawable.ic_call_group)
                    .transform(new CircleTransform())
                    .into(ivOpponent);
            } else {
                DBUser user = (DBUser) mUsers[0];
                // With no image URL, ivOpponent keeps the image from the layout.
                if (user.getImageUrl() != null) {
                    Picasso.with(getActivity())
                            .load(user.getImageUrl())
                            .resize(150, 150).centerCrop()
                            .transform(new CircleTransform())
                            .into(ivOpponent);
                }
                tvNameOpponent.setText(FormatUtils.getFullName(user));
            }
            // The status is set to calling, and the bus handlers below replace it.
            tvStatus.setText(R.string.calling);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Otto throws IllegalArgumentException when an object that is not registered is
            // unregistered.
            mBus.unregister(this);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered by onHangUp or userAcceptedCall.
        }
        super.onDestroy();
    }

    @OnClick(R.id.btn_cancel_call)
    public void onHangUp() {
        // Unregistering right after posting means no further call events reach this fragment, so a
        // later result event cannot run these steps again.
        mBus.post(new AudioCallEnd());
        mBus.unregister(this);
        Activity activity = getActivity();
        // When the fragment is detached there is no activity, so the back step is skipped.
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userAcceptedCall(UserCallAcceptedEvent event) {
        // Unregistering first stops the other handlers here from hanging up once the call screen
        // takes over.
        mBus.unregister(this);
        if (mUsers != null) {
            if (mUsers.length > 1) {
                // The same arguments, including "extraUser", are passed on, so the next call
                // fragment sees the same callees; the choice again depends on whether there is
                // more than one.
                mCallback.showFragment(AudioGroupCallFragment.class.getName(), getArguments(), false);
            } else {
                mCallback.showFragment(AudioPrivateCallFragment.class.getName(), getArguments(), false);
            }
        }
    }

    @Subscribe
    public void userRejectedCall(UserCallRejectedEvent event) {
        // The status is set before onHangUp posts AudioCallEnd and goes back.
        tvStatus.setText(R.string.user_rejected_call);
        onHangUp();
    }

    @Subscribe
    public void userHangedUp(UserHungUpEvent event) {
        tvStatus.setText(R.string.user_ended_call);
        onHangUp();
    }

    @Subscribe
    public void userNotAnswering(UserNotAnswerEvent event) {
        tvStatus.setText(R.string.user_not_answering);
        onHangUp();
    }

    @Subscribe
    public void userNoAction(UserNoActionsEvent event) {
        // No action is reported with the same not-answering text as a missed answer.
        tvStatus.setText(R.string.user_not_answering);
        onHangUp();
    }
}
