/*
 * Shows an incoming audio call and plays a ringtone until the user answers or rejects it, or the
 * caller hangs up, then hands off to the private or group call screen. onCreate reads the intent
 * action that decides private versus group, prepares the ringtone and joins the application's Otto
 * bus. onCreateView fills in the caller's name and picture from the fragment arguments and starts
 * playback. Accepting goes through BaseCallFragment's permission check, which calls onAllowCalls
 * once mic and camera are granted. The accept, reject and hang-up paths unregister from the bus
 * themselves, and onDestroy unregisters again and releases the player.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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
import com.belnovo.guildbook.ottoevents.AudioCallAccept;
import com.belnovo.guildbook.ottoevents.AudioCallReject;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.VideoCallUserHangedUp;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.web.CallServiceNew;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AudioNewCallFragment extends BaseCallFragment {

    @BindView(R.id.image_opponent)
    ImageView ivOpponent;

    @BindView(R.id.name_opponent)
    TextView tvNameOpponent;

    private int mIncomingUserId = -1;

    private Bus mBus;
    private String mAction;
    private ArrayList<Integer> mCallOpponents = new ArrayList<>();

    private MediaPlayer mp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The alarm tone is preferred; the notification tone is the fallback when there is no
        // default alarm URI.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (notification == null) {
            notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // MediaPlayer.create returns null when the player cannot be prepared, which is why each
        // later use checks mp first.
        mp = MediaPlayer.create(getActivity(), notification);
        mBus = GBApplication.getMainBus();
        // The fragment stays on the bus from here until an exit path or onDestroy, so hang-up
        // events are received even before the view exists.
        mBus.register(this);

        Activity activity = getActivity();

        if (activity != null) {
            Intent i = activity.getIntent();
            if (i != null) {
                mAction = i.getAction();
                // The extra holds user ids as an int array, copied one by one into mCallOpponents.
                if (i.hasExtra("extraUser")) {
                    int[] ids = i.getIntArrayExtra("extraUser");
                    for (int id : ids) {
                        mCallOpponents.add(id);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_new_call, container, false);
        ButterKnife.bind(this, v);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("fullName")) {
                tvNameOpponent.setText(args.getString("fullName"));
            }

            // For a group call the suffix goes after whatever name was set, for example "Ann"
            // becomes "Ann (Group call)".
            if (mAction != null && mAction.equals("audio_call_incoming_group")) {
                tvNameOpponent.append(" (Group call)");
            }

            if (args.containsKey("imageUrl")) {
                Picasso.with(getActivity())
                        .load(args.getString("imageUrl"))
                        .resize(150, 150)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(ivOpponent);
            }

            if (args.containsKey("qbId")) {
                mIncomingUserId = args.getInt("qbId");
            }
        }

        // Playback starts with the view and is stopped in onPause, so the ringtone sounds only
        // while the screen is in front.
        if (mp != null) {
            mp.start();
        }

        return v;
    }

    @Override
    public void onPause() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        // Otto throws IllegalArgumentException when unregistering an object that is not
        // registered, which happens here when accept, reject or a hang-up handler already left the
        // bus.
        try {
            mBus.unregister(this);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered by one of the handlers below.
        }

        super.onDestroy();
    }

    @OnClick(R.id.btn_accept_call)
    public void onAcceptCall() {
        // Nothing happens here directly; onAllowCalls runs either now, if both permissions are
        // already held, or later from the permission result.
        checkCallsAllowed();
    }

    @Override
    protected void onAllowCalls() {
        // Private: the accept event is posted and the fragment leaves the bus before switching
        // screens. Group: the fragment leaves the bus and the screen switches with no event
        // posted.
        if (mAction != null) {
            if (mAction.equals("audio_call_incoming_private")) {
                mBus.post(new AudioCallAccept());
                mBus.unregister(this);
                mCallback.showFragment(AudioPrivateCallFragment.class.getName(), getArguments(), false);
            } else if (mAction.equals("audio_call_incoming_group")) {
                mBus.unregister(this);
                mCallback.showFragment(AudioGroupCallFragment.class.getName(), getArguments(), false);
            }
        }
    }

    @OnClick(R.id.btn_cancel_call)
    public void onRejectCall() {
        // Both call kinds post a reject and leave the bus.
        if (mAction.equals("audio_call_incoming_private")) {
            mBus.post(new AudioCallReject());
            mBus.unregister(this);
        } else if (mAction.equals("audio_call_incoming_group")) {
            mBus.post(new AudioCallReject());
            mBus.unregister(this);
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userHangedUp(VideoCallUserHangedUp event) {
        mBus.unregister(this);

        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userHangedUp(UserHungUpEvent event) {
        // With no incoming session the event is ignored and the screen stays open.
        QBRTCSession session = CallServiceNew.getIncomingSession();
        if (session != null) {
            boolean isAudio = session.getConferenceType().equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
            boolean isGroupCall = mAction.equals("audio_call_incoming_group");
            // In a group call only the caller hanging up closes the screen: with a caller id of
            // 42, an event id of 42 closes it and an event id of 7 leaves it open. A private audio
            // call closes on any hang-up, and a session that is not audio is ignored.
            if (isAudio && isGroupCall && session.getCallerID().intValue() == event.id) {
                mBus.unregister(this);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            } else if (isAudio && !isGroupCall) {
                mBus.unregister(this);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }
    }
}
