/*
 * Shows an active video call: the local camera in a mirrored overlay and the other user's video in
 * a second view. On resume, tracks already present in the current session are attached to their
 * views. Tracks that arrive later as bus events are attached the same way. videoTracks keeps the
 * local track under 0 and the remote one under 1, so that pausing or ending the call can detach
 * their renderers. Hanging up, the other side hanging up, or a back press detaches the renderers
 * and releases both surfaces. CallPausedEvent(true) is posted on resume and CallPausedEvent(false)
 * on pause.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.ottoevents.BackPressedEvent;
import com.belnovo.guildbook.ottoevents.CallPausedEvent;
import com.belnovo.guildbook.ottoevents.LocalVideoTrackReceivedEvent;
import com.belnovo.guildbook.ottoevents.RemoteVideoTrackReceivedEvent;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.VideoCallEnd;
import com.belnovo.guildbook.web.CallServiceNew;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class VideoCallFragment extends BaseFragment {

    private Bus mBus;
    private DBUser mUser;
    /**
     * -1 until an argument sets it.
     */
    private int mQbId = -1;

    @BindView(R.id.localView)
    QBRTCSurfaceView localView;

    @BindView(R.id.opponentView)
    QBRTCSurfaceView opponentView;

    private HashMap<Integer, QBRTCVideoTrack> videoTracks = new HashMap<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = GBApplication.getMainBus();

        Bundle args = getArguments();
        if (args != null) {
            if(args.containsKey("extraUser")) {
                mUser = args.getParcelable("extraUser");
                mQbId = (int)mUser.getQbId();
            }

            // This is read after "extraUser", so a "qbId" argument overrides the id taken from the
            // user.
            if(args.containsKey("qbId")) {
                mQbId = args.getInt("qbId");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_call, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    /**
     * Called from every onResume, so the scaling and overlay settings are applied again each time
     * the fragment returns.
     */
    private void initViews() {
        opponentView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localView.setMirror(true);
        localView.setZOrderMediaOverlay(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        mBus.post(new CallPausedEvent(true));

        initViews();

        // Tracks that already exist in the session are attached directly, so video created before
        // this fragment registered on the bus still shows.
        QBRTCSession session = CallServiceNew.getCurrentSession();
        if (session != null) {
            QBMediaStreamManager mediaStreamManager = session.getMediaStreamManager();
            if (mediaStreamManager != null) {
                QBRTCVideoTrack localVideoTrack = mediaStreamManager.getLocalVideoTrack();
                // The remote track is looked up by the opponent's id, mQbId.
                QBRTCVideoTrack remoteVideoTrack = mediaStreamManager.getVideoTrack(mQbId);

                if (localVideoTrack != null) {
                    onLocalVideoTrackReceive(new LocalVideoTrackReceivedEvent(localVideoTrack));
                }

                if (remoteVideoTrack != null) {
                    onRemoteVideoTrackReceive(new RemoteVideoTrackReceivedEvent(remoteVideoTrack, mQbId));
                }
            }
        }


        // Registration comes after the existing tracks are attached. A track event that arrives
        // later swaps the renderer through fillVideoView.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        // Renderers are detached and the map is emptied on every pause, and onResume attaches them
        // again from the session. The surfaces themselves are released only when the call ends.
        clearVideoViews();
        mBus.post(new CallPausedEvent(false));
        mBus.unregister(this);
        super.onPause();
    }

    @OnClick(R.id.btn_hang_up)
    public void onHangUp() {
        mBus.post(new VideoCallEnd());
        clearVideoViews();
        // The surfaces are released only after every renderer has been detached from them.
        releaseViews();
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void userHangedUp(UserHungUpEvent event) {
        // Unlike onHangUp, no VideoCallEnd is posted on this path.
        clearVideoViews();
        releaseViews();
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Subscribe
    public void backPressed(BackPressedEvent event) {
        // Unlike onHangUp, this does not call onBackPressed.
        mBus.post(new VideoCallEnd());
        clearVideoViews();
        releaseViews();
    }

    @Subscribe
    public void onLocalVideoTrackReceive(LocalVideoTrackReceivedEvent event) {
        fillVideoView(localView, event.track, false);
        videoTracks.put(0, event.track);
    }

    @Subscribe
    public void onRemoteVideoTrackReceive(RemoteVideoTrackReceivedEvent event) {
        fillVideoView(opponentView, event.track, false);
        // A newer remote track replaces the one in slot 1.
        videoTracks.put(1, event.track);
    }


    /**
     * Helper management for view and video tracks
     */
    private void clearVideoViews() {
        for(QBRTCVideoTrack videoTrack : videoTracks.values()) {
            if(videoTrack.getRenderer() != null) {
                videoTrack.removeRenderer(videoTrack.getRenderer());
            }
        }
        videoTracks.clear();
    }

    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack, boolean remoteRenderer) {
        // Removing the old renderer first keeps each track drawing into a single view.
        videoTrack.removeRenderer(videoTrack.getRenderer());
        videoTrack.addRenderer(new VideoRenderer(videoView));
        videoView.requestLayout();
    }


    private void releaseViews() {
        // Each view is null-checked before it is released.
        if (localView != null) {
            localView.release();
        }

        if (opponentView != null) {
            opponentView.release();
        }
    }
}
