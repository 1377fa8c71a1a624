/*
 * Shows an incoming video call: it rings while its view is up, shows the caller's name and round
 * photo from the fragment arguments, and answers through the app's event bus. Accepting posts
 * VideoCallAccept and swaps to VideoCallFragment with the same arguments. Rejecting, a back-press
 * event and the caller hanging up each end the bus subscription, and only rejection and back-press
 * post VideoCallReject. The media player and the bus registration belong to the fragment from
 * onCreate to onDestroy.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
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
import com.belnovo.guildbook.ottoevents.BackPressedEvent;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.VideoCallAccept;
import com.belnovo.guildbook.ottoevents.VideoCallReject;
import com.belnovo.guildbook.util.CircleTransform;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class VideoNewCallFragment extends BaseCallFragment {
    /**
     * Stays -1 unless the arguments carry a qbId.
     */
    private int mIncomingUserId = -1;
    private MediaPlayer mp;
    @BindView(R.id.image_opponent)
    ImageView ivOpponent;
    @BindView(R.id.name_opponent)
    TextView tvNameOpponent;
    private Bus mBus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Uses the first default sound that exists: ringtone, then alarm, then notification.
        // create can still return null, which the later null checks cover.
        mp = MediaPlayer.create(getActivity(),
                ringUri != null ? ringUri :
                        alarmUri != null ? alarmUri : notificationUri);

        mBus = GBApplication.getMainBus();
        // Registered in onCreate so hang-up and back-press events reach this screen for as long as
        // it exists, until one of the handlers below or onDestroy unregisters.
        mBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_new_call, container, false);
        ButterKnife.bind(this, root);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("fullName")) {
                tvNameOpponent.setText(args.getString("fullName"));
            }

            if (args.containsKey("imageUrl")) {
                // Loads the caller photo asynchronously, cropped to a 150 by 150 square and then
                // made circular.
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

        if (mp != null) {
            mp.start();
        }
        return root;
    }

    @Override
    public void onPause() {
        // Silences the ring whenever the fragment leaves the foreground, including when accepting
        // replaces it or rejecting closes it.
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        try {
            mBus.unregister(this);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered by one of the handlers below.
        }
        super.onDestroy();
    }

    @OnClick(R.id.btn_accept_call)
    public void onAcceptCall() {
        checkCallsAllowed();
    }

    @Override
    protected void onAllowCalls() {
        mBus.post(new VideoCallAccept());
        // Unregistering before the switch keeps hang-up and back-press events from reaching this
        // screen once the call view has taken over. The same arguments give the call view the
        // caller's name, image and id, and false is passed for the back-stack flag.
        mBus.unregister(this);
        mCallback.showFragment(VideoCallFragment.class.getName(), getArguments(), false);
    }

    @OnClick(R.id.btn_cancel_call)
    public void onRejectCall() {
        // The reject is posted before unregistering and before the activity's back handling closes
        // the screen. With no activity attached, only the event and the unregistration happen.
        mBus.post(new VideoCallReject());
        mBus.unregister(this);

        Activity act = getActivity();
        if (act != null) {
            act.onBackPressed();
        }
    }

    @Subscribe
    public void userHangedUp(UserHungUpEvent event) {
        // The other side hung up, so nothing is posted; the screen only stops listening and backs
        // out.
        mBus.unregister(this);

        Activity act = getActivity();
        if (act != null) {
            act.onBackPressed();
        }
    }

    @Subscribe
    public void backPressed(BackPressedEvent event) {
        // A back press counts as a rejection, but navigation is left to the activity, so this
        // handler does not call onBackPressed.
        mBus.post(new VideoCallReject());
        mBus.unregister(this);
    }
}
