/*
 * Shows the outgoing-call screen while waiting for the other user to answer: the opponent's photo
 * and name, a status line and the local camera preview. When the view is created with a user, a
 * VideoCallStart event is posted; bus events then decide what follows. If the user accepts,
 * VideoCallFragment is shown. A rejection leaves the screen at once, and a hang-up or no-answer
 * shows a status and leaves after one second. The fragment receives bus events only between
 * onResume and onPause.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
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
import com.belnovo.guildbook.ottoevents.BackPressedEvent;
import com.belnovo.guildbook.ottoevents.LocalVideoTrackReceivedEvent;
import com.belnovo.guildbook.ottoevents.UserCallAcceptedEvent;
import com.belnovo.guildbook.ottoevents.UserCallRejectedEvent;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.UserNotAnswerEvent;
import com.belnovo.guildbook.ottoevents.VideoCallEnd;
import com.belnovo.guildbook.ottoevents.VideoCallStart;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class VideoCallAwaitsFragment extends BaseFragment {

    private Bus mBus;
    private DBUser mUser;

    @BindView(R.id.localView)
    QBRTCSurfaceView localView;

    @BindView(R.id.image_opponent)
    ImageView ivOpponent;

    @BindView(R.id.name_opponent)
    TextView tvNameOpponent;

    @BindView(R.id.text_status)
    TextView tvStatus;

    /**
     * Video tracks keyed by slot. Only slot 0, the local track, is written here, so that
     * clearVideoViews can detach its renderer later.
     */
    private HashMap<Integer, QBRTCVideoTrack> videoTracks = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = GBApplication.getMainBus();

        Bundle args = getArguments();
        if (args != null && args.containsKey("extraUser")) {
            mUser = args.getParcelable("extraUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_call_awaits, container, false);
        ButterKnife.bind(this, root);

        // The local preview is fitted, mirrored like a mirror image, and drawn as a media overlay
        // above other video surfaces.
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localView.setMirror(true);
        localView.setZOrderMediaOverlay(true);

        if (mUser != null) {

            // This is posted from onCreateView, so it fires each time the view is created with a
            // user, not once per fragment instance.
            mBus.post(new VideoCallStart((int) mUser.getQbId()));

            if (mUser.getImageUrl() != null) {
                Picasso
                        .with(getActivity())
                        .load(mUser.getImageUrl())
                        .resize(150, 150)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(ivOpponent);
            }

            tvNameOpponent.setText(FormatUtils.getFullName(mUser));

            tvStatus.setText(R.string.calling);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from here until onPause, so events posted while the fragment is
        // paused never reach it.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        // Unregistering first stops further bus events before the local surface is released.
        mBus.unregister(this);
        if (localView != null) {
            localView.release();
        }

        super.onPause();
    }

    @OnClick(R.id.btn_hang_up)
    public void onHangUp() {
        mBus.post(new VideoCallEnd());
        clearVideoViews();

        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userAcceptedCall(UserCallAcceptedEvent event) {
        // The same arguments are handed on, so the call screen receives the same "extraUser".
        mCallback.showFragment(VideoCallFragment.class.getName(), getArguments(), false);
    }

    @Subscribe
    public void userRejectedCall(UserCallRejectedEvent event) {
        tvStatus.setText(R.string.user_rejected_call);
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userHangedUp(UserHungUpEvent event) {
        tvStatus.setText(R.string.user_ended_call);
        // The delay keeps the status message visible for one second before leaving. The fragment
        // may be detached by then, so getActivity is checked again inside the Runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearVideoViews();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }, 1000L);

    }

    @Subscribe
    public void userNotAnswering(UserNotAnswerEvent event) {
        tvStatus.setText(R.string.user_not_answering);
        // Same one-second pause as after a hang-up, so the "not answering" status can be read
        // before the screen closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearVideoViews();
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        }, 1000L);
    }

    @Subscribe
    public void backPressed(BackPressedEvent event) {
        // Ends the call on the bus and detaches renderers. Unlike onHangUp, this path does not
        // trigger back navigation itself.
        mBus.post(new VideoCallEnd());
        clearVideoViews();
    }

    @Subscribe
    public void onLocalVideoTrackReceive(LocalVideoTrackReceivedEvent event) {
        fillVideoView(localView, event.track, false);
        // A later local track replaces the one in slot 0. fillVideoView has already moved the
        // renderer over to it.
        videoTracks.put(0, event.track);
    }


    /**
     * Helper management for view and video tracks
     */
    private void clearVideoViews() {
        // Detaches the current renderer of each stored track, then empties the map, so a second
        // call finds nothing left to do.
        for(QBRTCVideoTrack videoTrack : videoTracks.values()) {
            if(videoTrack.getRenderer() != null) {
                videoTrack.removeRenderer(videoTrack.getRenderer());
            }
        }
        videoTracks.clear();
    }

    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack, boolean remoteRenderer) {
        // The track's current renderer is removed before the new one is added, so the track draws
        // into this view only.
        videoTrack.removeRenderer(videoTrack.getRenderer());
        videoTrack.addRenderer(new VideoRenderer(videoView));
        videoView.requestLayout();
    }
}
