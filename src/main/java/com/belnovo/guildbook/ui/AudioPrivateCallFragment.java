/*
 * Runs the screen of an ongoing one-to-one audio call: it shows the opponent, lets the user toggle
 * mic and speaker mode, and ends the call. None of these act on the call directly; each toggle and
 * the end button post an event on the application's Otto bus. The fragment listens on the bus only
 * between onResume and onPause. On resume it removes itself through the activity callback when no
 * call session is current, and any hang-up event closes the screen by a back press.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.ottoevents.AudioCallEnd;
import com.belnovo.guildbook.ottoevents.AudioChangeMicStatus;
import com.belnovo.guildbook.ottoevents.AudioChangeSpeakerModeStatus;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.util.CallsFragmentCallback;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.web.CallServiceNew;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class AudioPrivateCallFragment extends BaseFragment {

    @BindView(R.id.image_opponent)
    ImageView ivOpponent;

    @BindView(R.id.name_opponent)
    TextView tvNameOpponent;

    @BindView(R.id.text_status)
    TextView tvStatus;

    @BindView(R.id.btn_mic)
    ImageButton btnMic;

    @BindView(R.id.btn_speaker_mode)
    ImageButton btnSpeakerMode;

    private int mUserId = -1;
    private DBUser mUser;

    private boolean micEnabled = true;
    private boolean speakerModeEnabled = false;

    private Bus mBus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = GBApplication.getMainBus();

        Bundle args = getArguments();
        // The opponent comes from a single user in extraUser, and a qbId argument then overrides
        // the id if present; an array of two or more users leaves mUser null.
        if (args != null) {
            if (args.containsKey("extraUser")) {
                Parcelable[] users = args.getParcelableArray("extraUser");

                if (users != null) {
                    if (users.length == 1) {
                        mUser = (DBUser) users[0];
                        mUserId = (int) mUser.getQbId();
                    }
                }
            }

            if (args.containsKey("qbId")) {
                mUserId = args.getInt("qbId");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering in onResume and unregistering in onPause keep the bus calls paired, so a
        // hang-up is handled only while the screen is visible.
        mBus.register(this);

        QBRTCSession session = CallServiceNew.getCurrentSession();
        // A null session means no call is current, so the fragment asks to be removed; that
        // request is made only when the callback implements CallsFragmentCallback.
        if (session == null) {
            if (mCallback instanceof CallsFragmentCallback) {
                ((CallsFragmentCallback) mCallback).removeCurrentFragment(this);
            }
        }
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_private_call, container, false);
        ButterKnife.bind(this, v);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("fullName")) {
                tvNameOpponent.setText(args.getString("fullName"));
            }

            if (args.containsKey("imageUrl")) {
                Picasso.with(getActivity())
                        .load(args.getString("imageUrl"))
                        .resize(150, 150)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(ivOpponent);
            }
        }

        // Values from mUser are applied after the arguments, so they win when both give a name or
        // picture.
        if (mUser != null) {
            tvNameOpponent.setText(FormatUtils.getFullName(mUser));

            if (mUser.getImageUrl() != null) {
                Picasso.with(getActivity())
                        .load(mUser.getImageUrl())
                        .resize(150, 150)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(ivOpponent);
            }
        }

        tvStatus.setText(R.string.in_call);

        return v;
    }

    @OnClick(R.id.btn_speaker_mode)
    public void onChangeSpeakerModeStatus() {
        // Both toggles flip the flag, swap the icon and post the new state; mic starts on and
        // speaker off, so the first mic tap posts false and the first speaker tap posts true.
        speakerModeEnabled = !speakerModeEnabled;
        btnSpeakerMode.setImageResource(speakerModeEnabled ? R.drawable.ic_audio : R.drawable.ic_audio_mute);

        mBus.post(new AudioChangeSpeakerModeStatus(speakerModeEnabled));
    }

    @OnClick(R.id.btn_mic)
    public void onChangeMicStatus() {
        micEnabled = !micEnabled;
        btnMic.setImageResource(micEnabled ? R.drawable.ic_mic_on : R.drawable.ic_unmute);

        mBus.post(new AudioChangeMicStatus(micEnabled));
    }

    @OnClick(R.id.btn_end_call)
    public void onEndCall() {
        // The end event is posted before the back press closes the screen.
        mBus.post(new AudioCallEnd());

        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userHangedUp(UserHungUpEvent event) {
        // Unlike the incoming screen, this one closes on any hang-up without checking the caller
        // id.
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
