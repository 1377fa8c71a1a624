/*
 * A started, sticky Android service that owns the app's QuickBlox WebRTC calling. On each start
 * command it logs the current Parse user into QuickBlox, first the auth session and then chat, and
 * readies the RTC client to receive calls. UI code drives calls by posting Otto events that the
 * @Subscribe handlers turn into session operations: start, accept, reject and end for audio and
 * video, plus mic, speaker and pause. The RTC client's session, signaling and video-track
 * callbacks are turned back into bus events, or into launching CallsActivity for incoming calls.
 * Call state lives in two static fields that the rest of the app reads through static getters: a
 * ringing incoming session and the active current session, and accepting moves the first into the
 * second. Audio routing goes through an AppRTCAudioManager made in onCreate, and system audio
 * focus is requested when a call starts or is accepted and released by the end-call handlers.
 */
package com.belnovo.guildbook.web;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.ottoevents.AudioCallAccept;
import com.belnovo.guildbook.ottoevents.AudioCallEnd;
import com.belnovo.guildbook.ottoevents.AudioCallReject;
import com.belnovo.guildbook.ottoevents.AudioCallStart;
import com.belnovo.guildbook.ottoevents.AudioChangeMicStatus;
import com.belnovo.guildbook.ottoevents.AudioChangeSpeakerModeStatus;
import com.belnovo.guildbook.ottoevents.CallPausedEvent;
import com.belnovo.guildbook.ottoevents.LocalVideoTrackReceivedEvent;
import com.belnovo.guildbook.ottoevents.RemoteVideoTrackReceivedEvent;
import com.belnovo.guildbook.ottoevents.UserCallAcceptedEvent;
import com.belnovo.guildbook.ottoevents.UserCallRejectedEvent;
import com.belnovo.guildbook.ottoevents.UserConnectedEvent;
import com.belnovo.guildbook.ottoevents.UserConnectionClosedEvent;
import com.belnovo.guildbook.ottoevents.UserDisconnectedEvent;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.UserLogoutEvent;
import com.belnovo.guildbook.ottoevents.UserNoActionsEvent;
import com.belnovo.guildbook.ottoevents.UserNotAnswerEvent;
import com.belnovo.guildbook.ottoevents.VideoCallAccept;
import com.belnovo.guildbook.ottoevents.VideoCallEnd;
import com.belnovo.guildbook.ottoevents.VideoCallReject;
import com.belnovo.guildbook.ottoevents.VideoCallStart;
import com.belnovo.guildbook.ui.CallsActivity;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBVideoChatWebRTCSignalingManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.AppRTCAudioManager;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.QBRTCCameraVideoCapturer;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.QBSignalingSpec;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.CameraVideoCapturer;

/**
 * Implements the camera events handler and four QuickBlox callback interfaces, so one service
 * instance can be registered as listener on the RTC client, on each session and on the camera
 * capturer.
 */
public class CallServiceNew extends Service implements CameraVideoCapturer.CameraEventsHandler, QBRTCClientSessionCallbacks,
        QBRTCSessionStateCallback, QBRTCSignalingCallback, QBRTCClientVideoTracksCallbacks {



    private static final String TAG = CallServiceNew.class.getSimpleName();

    /**
     * Passed to QBRTCConfig.setMaxOpponentsCount in prepareQBRTCClient before the client starts
     * processing calls.
     */
    private static final Integer MAX_OPPONENTS_COUNT = 6;

    /**
     * Static so other components can read it through getCurrentSession and isInCall without
     * binding. A non-null value blocks new outgoing calls and makes onReceiveNewSession hang up
     * any new incoming session.
     */
    private static QBRTCSession mCurrentSession = null;
    /**
     * Session that has been shown to the user but not yet accepted or rejected. The accept
     * handlers move it into mCurrentSession and null it, and the reject and end handlers hang it
     * up and null it.
     */
    private static QBRTCSession mIncomingSession = null;

    /**
     * Created in onCreate through initAudioManager and closed in onDestroy.
     */
    private AppRTCAudioManager mAudioManager;
    private Bus mBus;
    private QBChatService mChatService;
    private QBRTCClient mQBRTCClient;
    /**
     * Kept as one final instance because abandonAudioFocus identifies the focus request by the
     * same listener object that was passed to requestAudioFocus. Focus changes are only logged.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("AudioFocus", "onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * Use this method to start service
     *
     * @param context context in which to start this service
     */
    public static void start(Context context) {
        // Precondition: a null context fails at once instead of inside startService.
        if (context == null) throw new IllegalArgumentException("Context cannot be null!");

        // Calling this again while the service runs delivers another onStartCommand, which reruns
        // loginIfNeeded.
        context.startService(new Intent(context, CallServiceNew.class));
    }

    /**
     * May return null when no call is active, so callers must check.
     */
    public static QBRTCSession getCurrentSession() {
        return mCurrentSession;
    }

    public static QBRTCSession getIncomingSession() {
        return mIncomingSession;
    }

    /**
     * True from starting or accepting a call until an end handler, cleanUp or a remote hang-up or
     * close clears the field.
     */
    public static boolean isInCall() {
        return mCurrentSession != null;
    }

    /**
     * True while an incoming call is waiting for the user to accept or reject it.
     */
    public static boolean isIncomingInProgress() {
        return mIncomingSession != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service with start() and talk to it through
        // the bus and the static getters.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both QuickBlox objects are obtained through getInstance, and the service keeps them in
        // fields for all later calls.
        mChatService = QBChatService.getInstance();
        mQBRTCClient = QBRTCClient.getInstance(getApplicationContext());
        // Registers this service as camera error handler, so the camera callbacks at the end of
        // the class receive the camera events.
        mQBRTCClient.setCameraErrorHendler(this);

        // Done before bus registration, so no handler here can run before mAudioManager exists.
        // startVideoCall uses it without a null check.
        initAudioManager();

        // Register to events bus
        mBus = GBApplication.getMainBus();
        // From here the @Subscribe methods receive events. This must be undone in onDestroy or
        // onTaskRemoved, or the bus would keep calling a destroyed service.
        mBus.register(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed. It tears down the RTC client and chat and stops the
        // service, and onDestroy then runs and tries to unregister again.
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        // Unregister from events bus
        try {
            // Otto throws when the object is not registered; catching this lets the teardown go on
            // when the bus registration is already gone.
            mBus.unregister(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (mQBRTCClient != null) {
            // The RTC client is destroyed before the chat logout starts, so no call can arrive
            // over a chat connection that is going away.
            mQBRTCClient.destroy();
        }

        if (mChatService != null) {
            // Logout is asynchronous; the chat service is destroyed in both callbacks so it is
            // torn down even when logout fails.
            mChatService.logout(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    mChatService.destroy();
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.d(TAG, "logout onError " + e.getMessage());
                    mChatService.destroy();
                }
            });
        }

        // Stop service
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Hangs up any sessions and destroys the client before the audio manager is closed.
        cleanUp();
        if (mAudioManager != null) {
            mAudioManager.close();
        }
        // onTaskRemoved may already have unregistered this object, and Otto then throws, so the
        // exception is caught to let super.onDestroy still run.
        try {
            mBus.unregister(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Destroy the service normally
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including a sticky restart. Without a Parse user nothing
        // happens, and no calls can be received.
        loginIfNeeded();

        // START_STICKY makes the system recreate the service after killing it and call this again,
        // usually with a null intent; the intent is not read here.
        return START_STICKY;
    }

    /**
     * Hangs up both sessions with empty user info and nulls the static fields, so isInCall and
     * isIncomingInProgress report false afterwards, then destroys the RTC client.
     */
    private void cleanUp() {
        if(mCurrentSession != null) {
            // State is logged before and after hangUp to record the transition the hang-up causes.
            QBRTCSession.QBRTCSessionState currentState = mCurrentSession.getState();
            Log.d(TAG, "Current session state: " + FormatUtils.readState(currentState));
            mCurrentSession.hangUp(new HashMap<String, String>());
            currentState = mCurrentSession.getState();
            Log.d(TAG, "Current session state: " + FormatUtils.readState(currentState));
            mCurrentSession = null;
            Log.d(TAG, "Hanged up current session - clean up");
        }
        if(mIncomingSession != null) {
            mIncomingSession.hangUp(new HashMap<String, String>());
            mIncomingSession = null;
            Log.d(TAG, "Hanged up incoming session - clean up");
        }
        if(mQBRTCClient != null) {
            mQBRTCClient.destroy();
            Log.d(TAG, "QBRTCClient is destroyed");
        }
    }

    /**
     * Asynchronous chain: Parse user, then a QuickBlox auth session, then chat login, then
     * prepareQBRTCClient. The RTC client is prepared only after chat login succeeds, or when chat
     * is already logged in.
     */
    private void loginIfNeeded() {
        // Login as first step
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null) {
            final String login = currentUser.getUsername();
            final String password = currentUser.getUsername();
            final QBUser user = new QBUser(login, password);

            QBAuth.createSession(user).performAsync(new QBEntityCallback<QBSession>() {
                @Override
                public void onSuccess(final QBSession qbSession, Bundle bundle) {
                    Log.d(TAG, "Created call session successfully!");
                    // The chat login below is given this same user object, so it carries the user
                    // id that the new auth session returned.
                    user.setId(qbSession.getUserId());

                    // Login to Chat
                    if (mChatService.isLoggedIn()) {
                        Log.d(TAG, "Already logged in");
                        // If user has already logged in chat - just prepare the RTC client
                        prepareQBRTCClient();
                    } else {
                        // Login to Chat
                        Log.d(TAG, "Logging in...");
                        // Chat login runs only when the service is not already logged in, and
                        // success continues the chain into prepareQBRTCClient.
                        mChatService.login(user, new QBEntityCallback<QBUser>() {

                            @Override
                            public void onSuccess(QBUser qbUser, Bundle bundle) {
                                Log.d(TAG, "Logged into chat successfully!");
                                prepareQBRTCClient();
                            }

                            @Override
                            public void onError(QBResponseException e) {
                                Log.e(TAG, "Cannot login: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                // Scans the server's error strings and treats an already-logged-in
                                // error as success. For example, errors ["You have already logged
                                // in chat"] prepare the client once and stop the loop. Any other
                                // errors are only logged, and the client stays unprepared.
                                List<String> errors = e.getErrors();
                                for(String error : errors) {
                                    if(error.equals("You have already logged in chat")) {
                                        prepareQBRTCClient();
                                        break;
                                    } else {
                                        Log.e(TAG, "Error: " + error);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(QBResponseException e) {
                    // Nothing is retried here; the next onStartCommand starts the chain again.
                    Log.e(TAG, "Cannot create call session: " + e.getLocalizedMessage());
                    e.printStackTrace();

                }
            });
        }
    }

    /**
     * Wires incoming signaling into the RTC client, applies the opponent limit, registers this
     * service for session callbacks and only then starts call processing. That order lets the
     * first incoming session already reach onReceiveNewSession.
     */
    private void prepareQBRTCClient() {
        QBVideoChatWebRTCSignalingManager signalingManager = mChatService.getVideoChatWebRTCSignalingManager();
        if (signalingManager != null) {
            signalingManager.addSignalingManagerListener(new QBVideoChatSignalingManagerListener() {
                @Override
                public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                    // Only signaling created by the remote side is handed to the RTC client here.
                    if (!createdLocally) {
                        mQBRTCClient.addSignaling((QBWebRTCSignaling) qbSignaling);
                    }
                }
            });
        }

        // The opponent limit is applied before prepareToProcessCalls starts handling sessions.
        QBRTCConfig.setMaxOpponentsCount(MAX_OPPONENTS_COUNT);
        // Add service as callback to RTCClient
        mQBRTCClient.addSessionCallbacksListener(this);
        // Start mange QBRTCSessions according to VideoCall parser's callbacks
        mQBRTCClient.prepareToProcessCalls();
    }

    /**
     * Sets up the RTC audio manager with logging listeners and speaker phone as the default
     * device, then starts it.
     */
    private void initAudioManager() {
        mAudioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioManagerStateListener() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {
                String device = "Unknown";
                // Maps the selected device to a label for the log; any other device is logged as
                // "Unknown".
                if (mAudioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
                    device = "Earpiece";
                } else if (mAudioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                    device = "Speaker";
                } else if (mAudioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                    device = "Headset";
                }
                Log.d(TAG, "Audio state changed to: " + device);
            }
        });

        mAudioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {
                Log.d(TAG, "Wired headset state: " + (plugged ? "plugged" : "unplugged") +
                        ", " + (hasMicrophone ? "with mic" : "no mic"));
            }
        });

        // Use speaker phone by default
        mAudioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

        // Starts AppRTCAudioManager.
        mAudioManager.init();
    }

    // Activity interaction events
    @Subscribe
    public void onUserLogout(UserLogoutEvent event) {
        // A logout posted on the bus stops all calling work in this service.
        logout();
    }

    /**
     * Destroys the RTC client and logs out of chat, then stops the service. Any sessions still
     * held are hung up by cleanUp when onDestroy follows.
     */
    private void logout() {
        Log.d(TAG, "Logging out...");
        if (mQBRTCClient != null) {
            mQBRTCClient.destroy();
            Log.d(TAG, "QBRTCClient is destroyed");
        }

        if (mChatService != null) {
            mChatService.logout(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    Log.d(TAG, "Logged out from chat");
                    // Destroy Chat service
                    mChatService.destroy();
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.d(TAG, "logout onError " + e.getMessage());
                    mChatService.destroy();
                }
            });
        }

        stopSelf();
    }

    // Audio calls events

    @Subscribe
    public void onStartAudioCall(AudioCallStart event) {
        // Only one call at a time: a second start request is refused with a toast while a current
        // session exists.
        if(mCurrentSession != null) {
            Log.e(TAG, "Cannot start new call while there is a call in progress");
            Utils.showShortToast(CallServiceNew.this, "Cannot start new call while there is a call in progress");
        } else {
            // A null event or null opponent list is ignored without feedback.
            if(event != null && event.opponentsIds != null) {
                startAudioCall(event.opponentsIds);
                requestAudioFocus();
            }
        }
    }

    @Subscribe
    public void onEndAudioCall(AudioCallEnd event) {
        // Prefers the current session. With none, it hangs up a pending incoming session, which
        // lets the same event also cancel a ringing call.
        if(event != null) {
            if(mCurrentSession != null) {
                // Listeners are removed before hangUp, so callbacks for this session no longer
                // reach this service once it closes it itself.
                mCurrentSession.removeSessionCallbacksListener(CallServiceNew.this);
                mCurrentSession.removeSignalingCallback(CallServiceNew.this);
                mCurrentSession.hangUp(new HashMap<String, String>());
                // The session id is logged before the field is nulled, which the log line needs.
                Log.d(TAG, "Ended audio call for session: " + mCurrentSession.getSessionID());
                mCurrentSession = null;
                releaseAudioFocus();
            } else if(mIncomingSession != null) {
                mIncomingSession.hangUp(new HashMap<String, String>());
                Log.d(TAG, "Ended audio call for session: " + mIncomingSession.getSessionID());
                mIncomingSession = null;
                releaseAudioFocus();
            } else {
                Log.e(TAG, "Cannot end audio call - no call in progress");
            }
        }
    }

    @Subscribe
    public void onAcceptAudioCall(AudioCallAccept event) {
        if(event != null) {
            // Accepting needs a pending incoming session and no current call; otherwise the event
            // does nothing except the busy log.
            if(mIncomingSession != null) {
                if(mCurrentSession != null) {
                    Log.e(TAG, "Cannot accept incoming call - device is busy");
                } else {
                    mCurrentSession = mIncomingSession;
                    mIncomingSession = null;
                    // Listeners are attached before acceptCall, so callbacks caused by the accept
                    // already reach this service.
                    mCurrentSession.addSessionCallbacksListener(CallServiceNew.this);
                    mCurrentSession.addSignalingCallback(CallServiceNew.this);
                    mCurrentSession.acceptCall(new HashMap<String, String>());
                    requestAudioFocus();
                }
            }
        }
    }

    @Subscribe
    public void onRejectAudioCall(AudioCallReject event) {
        if(event != null) {
            if(mIncomingSession != null) {
                // Rejecting only applies to a pending incoming session; the field is cleared after
                // the reject is sent.
                mIncomingSession.rejectCall(new HashMap<String, String>());
                Log.d(TAG, "Audio call rejected, session: " + mIncomingSession.getSessionID());
                mIncomingSession = null;
            }
        }
    }

    // Video calls events

    @Subscribe
    public void onStartVideoCall(VideoCallStart event) {
        if(mCurrentSession != null) {
            Log.e(TAG, "Cannot start new call while there is a call in progress");
            Utils.showShortToast(CallServiceNew.this, "Cannot start new call while there is a call in progress");
        } else {
            if(event != null) {
                // A negative opponent id means no opponent and is ignored; 0 and above start a
                // call.
                if(event.opponentId > -1) {
                    startVideoCall(event.opponentId);
                    requestAudioFocus();
                }
            }
        }
    }

    @Subscribe
    public void onEndVideoCall(VideoCallEnd event) {
        // Hangs up and detaches the video track listener. The field is nulled even when no session
        // existed.
        if(mCurrentSession != null) {
            mCurrentSession.hangUp(new HashMap<String, String>());
            mCurrentSession.removeVideoTrackCallbacksListener(CallServiceNew.this);
            releaseAudioFocus();
        }
        mCurrentSession = null;
    }

    @Subscribe
    public void onAcceptVideoCall(VideoCallAccept event) {
        if(event != null) {
            if(mIncomingSession != null) {
                if(mCurrentSession != null) {
                    Log.e(TAG, "Cannot accept incoming call - device is busy");
                } else {
                    mCurrentSession = mIncomingSession;
                    mIncomingSession = null;
                    mCurrentSession.addSessionCallbacksListener(CallServiceNew.this);
                    mCurrentSession.addSignalingCallback(CallServiceNew.this);
                    // Unlike the audio path, the video track listener is attached too, so local
                    // and remote tracks are posted to the bus.
                    mCurrentSession.addVideoTrackCallbacksListener(CallServiceNew.this);

                    mCurrentSession.acceptCall(new HashMap<String, String>());
                    requestAudioFocus();
                }
            }
        }
    }

    @Subscribe
    public void onRejectVideoCall(VideoCallReject event) {
        if(event != null) {
            if(mIncomingSession != null) {
                mIncomingSession.rejectCall(new HashMap<String, String>());
                Log.d(TAG, "Audio call rejected, session: " + mIncomingSession.getSessionID());
                mIncomingSession = null;
            }
        }
    }

    @Subscribe
    public void onMicStatusChanged(AudioChangeMicStatus event) {
        // Toggles the local microphone track. Each step is null-checked, so the event does nothing
        // without a call or before the media stream exists.
        if(mCurrentSession != null) {
            QBMediaStreamManager mediaStreamManager = mCurrentSession.getMediaStreamManager();
            if(mediaStreamManager != null) {
                QBRTCAudioTrack localAudioTrack = mediaStreamManager.getLocalAudioTrack();
                if(localAudioTrack != null) {
                    localAudioTrack.setEnabled(event.isEnabled());
                }
            }
        }
    }

    @Subscribe
    public void onSpeakerModeStatusChanged(AudioChangeSpeakerModeStatus event) {
        if(mAudioManager != null) {
            // true routes audio to the speaker phone and false to the earpiece; no other device is
            // picked here.
            if(event.isEnabled()) {
                mAudioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                mAudioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }

    @Subscribe
    public void onCallPaused(CallPausedEvent event) {
        // One flag drives both the local audio and the local video track, so pausing mutes the mic
        // and stops the camera together.
        if(mCurrentSession != null) {
            QBMediaStreamManager mediaStreamManager = mCurrentSession.getMediaStreamManager();
            if(mediaStreamManager != null) {
                QBRTCAudioTrack localAudioTrack = mediaStreamManager.getLocalAudioTrack();
                if(localAudioTrack != null) {
                    localAudioTrack.setEnabled(event.enabledCameraMic);
                }
                QBRTCVideoTrack localVideoTrack = mediaStreamManager.getLocalVideoTrack();
                if(localVideoTrack != null) {
                    localVideoTrack.setEnabled(event.enabledCameraMic);
                }
            }
        }
    }

    // Private calls methods
    private void startAudioCall(int[] opponentsIds) {
        // The userInfo map is sent with startCall, and the receiving side's startSuitableActivity
        // reads "fullName" and "imageUrl" from it. Without a Parse user no session is created.
        Map<String, String> userInfo = new HashMap<>();
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null) {
            userInfo.put("fullName", FormatUtils.getFullName(currentUser));
            ParseFile avatar = currentUser.getParseFile("avatar");
            if(avatar != null) {
                userInfo.put("imageUrl", avatar.getUrl());
            }
            // Stored in the static field before startCall, so isInCall is already true while the
            // call rings.
            mCurrentSession = createAudioSessionWithOpponents(opponentsIds, CallServiceNew.this);
            if(mCurrentSession != null) {
                mCurrentSession.startCall(userInfo);
                Log.d(TAG, "Audio call started, session: " + mCurrentSession.getSessionID());

                QBMediaStreamManager mediaStreamManager = mCurrentSession.getMediaStreamManager();
                if(mediaStreamManager != null) {
                    // The media stream is set to audio only after the call has started.
                    mediaStreamManager.setVideoEnabled(false);
                    mediaStreamManager.setAudioEnabled(true);
                }
            }
        }
    }

    private void startVideoCall(int opponentId) {
        Map<String, String> userInfo = new HashMap<>();
        ParseUser currentUser = ParseUser.getCurrentUser();
        if(currentUser != null) {
            userInfo.put("fullName", FormatUtils.getFullName(currentUser));
            ParseFile avatar = currentUser.getParseFile("avatar");
            if(avatar != null) {
                userInfo.put("imageUrl", avatar.getUrl());
            }
            // Video calls always default to the speaker phone, whatever device was chosen before.
            mAudioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            mCurrentSession = createVideoSessionWithOpponent(opponentId, CallServiceNew.this);
            if(mCurrentSession != null) {
                mCurrentSession.startCall(userInfo);
                Log.d(TAG, "Video call started, session: " + mCurrentSession.getSessionID());

                try {
                    QBMediaStreamManager mediaStreamManager = mCurrentSession.getMediaStreamManager();
                    if(mediaStreamManager != null) {
                        mediaStreamManager.setVideoEnabled(true);
                        // The capturer gets this service as its events handler. If creating it
                        // throws, the error is printed and the call goes on without a capturer
                        // set.
                        mediaStreamManager.setVideoCapturer(new QBRTCCameraVideoCapturer(CallServiceNew.this, CallServiceNew.this));
                    }
                } catch (QBRTCCameraVideoCapturer.QBRTCCameraCapturerException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Copies the int array into a List<Integer>; for example {12, 34} becomes [12, 34]. It creates
     * an audio session and registers session and signaling callbacks, but not video track
     * callbacks.
     */
    private QBRTCSession createAudioSessionWithOpponents(int[] users, Context context) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        for(int id : users) {
            opponentsIds.add(id);
        }

        QBRTCClient rtcClient =  QBRTCClient.getInstance(context);
        //Init session
        QBRTCSession newSession = rtcClient.createNewSessionWithOpponents(opponentsIds, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
        // Add session callbacks listener
        newSession.addSessionCallbacksListener(CallServiceNew.this);
        // Add signalling callbacks listener
        newSession.addSignalingCallback(CallServiceNew.this);
        return newSession;
    }

    /**
     * Arrays.asList(user) autoboxes the single int into a one-element list; for example 42 gives
     * [42]. It creates a video session with session, signaling and video track callbacks.
     */
    private QBRTCSession createVideoSessionWithOpponent(int user, Context context) {
        QBRTCClient rtcClient =  QBRTCClient.getInstance(context);
        //Init session
        QBRTCSession newSession = rtcClient.createNewSessionWithOpponents(Arrays.asList(user), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
        // Add session callbacks listener
        newSession.addSessionCallbacksListener(CallServiceNew.this);
        // Add signalling callbacks listener
        newSession.addSignalingCallback(CallServiceNew.this);
        // Add video track callback listener
        newSession.addVideoTrackCallbacksListener(CallServiceNew.this);
        return newSession;
    }

    /**
     * Starts activity with suitable action depending on session type.
     *
     * @param session session object, can be a video or audio session.
     */
    private void startSuitableActivity(QBRTCSession session) {
        // Picks the intent action from the session: video gives "video_call_incoming". Audio with
        // more than one opponent gives "audio_call_incoming_group" with the ids in "extraUser",
        // and audio with one opponent gives "audio_call_incoming_private". For example, opponents
        // [5, 7] give the group action and extraUser {5, 7}.
        QBRTCTypes.QBConferenceType conferenceType = session.getConferenceType();
        Intent intent = new Intent(this, CallsActivity.class);
        Bundle args = new Bundle();
        if(conferenceType.equals(QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)) {
            intent.setAction("video_call_incoming");
        } else {
            List<Integer> opponentsIds = session.getOpponents();
            Log.d(TAG, "Opponents count: " + opponentsIds.size());
            if(opponentsIds.size() > 1) {
                intent.setAction("audio_call_incoming_group");

                int[] opponents = new int[opponentsIds.size()];
                for(int ind = 0; ind < opponentsIds.size(); ind++) {
                    opponents[ind] = opponentsIds.get(ind);
                }
                args.putIntArray("extraUser", opponents);
            } else {
                intent.setAction("audio_call_incoming_private");
            }

        }

        // Get user info and pass it to activity
        Map<String, String> userInfo = session.getUserInfo();
        // When the caller sent no user info, the extras carry no "fullName" or "imageUrl".
        if(userInfo != null) {
            String fullName = userInfo.get("fullName");
            String imageUrl = userInfo.get("imageUrl");

            args.putString("fullName", fullName);
            args.putString("imageUrl", imageUrl);
        }

        int callerId = session.getCallerID();
        // The caller's QuickBlox id is always passed as "qbId", whatever the call type.
        args.putInt("qbId", callerId);

        intent.putExtras(args);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        // REORDER_TO_FRONT brings an existing CallsActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
    }

    /**
     * Used by the remote hang-up and close callbacks. It neither removes listeners nor releases
     * audio focus.
     */
    private void hangUpCurrentSession() {
        if(mCurrentSession != null) {
            mCurrentSession.hangUp(new HashMap<String, String>());
            mCurrentSession = null;
        }
    }

    private void requestAudioFocus() {
        AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting focus on the music stream. The result is only logged, and the call goes
        // ahead either way.
        int result = am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioFocus", "Audio focus received");
        } else {
            Log.d("AudioFocus", "Audio focus NOT received");
        }
    }

    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Passes the same listener instance used in requestAudioFocus, so the matching focus
        // request is given up.
        int response = am.abandonAudioFocus(mAudioFocusListener);
        Log.d("AudioFocus", "Abandon audio focus result: " + response);
    }

    // Other utils
    private boolean checkIfUserBlockedSync(DBManager dbManager, int userId) {
        // A null manager or non-positive id counts as not blocked.
        if (dbManager == null || userId <= 0) return false;
        if (userId > 0) {
            // The local database is checked first, and a cached row's flag decides without any
            // network call.
            DBUser user = dbManager.findUserByQBId(userId);
            if(user != null) {
                return user.isBlocked();
            } else {
                ParseClient parseClient = ParseClient.getInstance();

                // Find user in Parse and get info about if it is blocked or not
                final ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
                query.whereEqualTo("qbid", userId);
                try {
                    // find() is a synchronous Parse query and blocks the calling thread, here the
                    // thread running onReceiveNewSession, until it returns.
                    List<ParseUser> result = query.find();
                    if(result != null && result.size() > 0) {
                        // If several Parse users share the qbid, only the first one is used.
                        ParseUser parseUser = result.get(0);

                        boolean isBlocked = parseClient.isBlockedSync(ParseUser.getCurrentUser(), parseUser);

                        // put user with block info to Database
                        ContentValues cv = Utils.getCVForUser(parseUser);
                        // Caches the result as 1 or 0. For example, caller 42 missing locally but
                        // found and blocked in Parse gets a row with isBlocked 1 and returns true,
                        // and the next call from 42 is answered from the database.
                        cv.put("isBlocked", isBlocked ? 1 : 0);
                        dbManager.insertValue(GuildBook.Users.CONTENT_URI, cv);
                        return isBlocked;
                    }
                    // A caller not found in Parse, or a failed query, is treated as not blocked
                    // and the call is let through.
                    return false;
                } catch (ParseException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    // Callbacks for camera
    @Override
    public void onCameraError(String s) {
        // Camera callbacks only log; they never change or end a call.
        Log.e(TAG, "Camera error while handling video chat: " + s);
    }

    @Override
    public void onCameraDisconnected() {
        Log.d(TAG, "Camera disconnected while handling video chat");
    }

    @Override
    public void onCameraFreezed(String s) {
        Log.e(TAG, "Camera freezed while handling video chat: " + s);
    }

    @Override
    public void onCameraOpening(String s) {
        Log.d(TAG, "Camera is opening for handling video chat: " + s);
    }

    @Override
    public void onFirstFrameAvailable() {
        Log.d(TAG, "Camera's 1st frame is available for handling video chat");
    }

    @Override
    public void onCameraClosed() {
        Log.d(TAG, "Camera closed after handling video chat");
    }

    // Callbacks for RTCClient
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        // While a call is active, a new session is hung up at once. Otherwise a caller with a
        // positive id passes the block check, and an allowed session becomes mIncomingSession and
        // opens the call screen. A caller id of 0 or below skips the check.
        Log.d(TAG, "Incoming session: " + session.getSessionID() + " [" + session.getConferenceType() + "]");

        if(mCurrentSession != null) {
            Log.d(TAG, "Cannot accept incoming call - device is busy");
            // Hanging up here also closes this session, which onSessionClosed then ignores because
            // a call is held.
            session.hangUp(new HashMap<String, String>());
        } else {
            // check if incoming user from blocked list
            int callerId = session.getCallerID();
            if(callerId > 0) {
                DBManager dbManager = DBManager.getInstance(this);

                // May block on a Parse network query when the caller is not cached locally.
                boolean isUserBlocked = checkIfUserBlockedSync(dbManager, callerId);

                if(!isUserBlocked) {
                    mIncomingSession = session;
                    // Start suitable activity
                    startSuitableActivity(mIncomingSession);
                } else {
                    Log.d(TAG, "Will not accept incoming call - caller is blocked");
                    // Hang up call
                    session.hangUp(new HashMap<String, String>());
                }
            } else {
                mIncomingSession = session;
                // Start suitable activity
                startSuitableActivity(mIncomingSession);
            }
        }
    }

    @Override
    public void onUserNoActions(QBRTCSession qbrtcSession, Integer userId) {
        // Only events for the current session are forwarded; events for a ringing incoming session
        // or an older session are dropped.
        if(mCurrentSession != null && qbrtcSession.equals(mCurrentSession)) {
            mBus.post(new UserNoActionsEvent(userId));
        }
    }

    @Override
    public void onSessionStartClose(QBRTCSession qbrtcSession) {
        Log.d(TAG, "onSessionStartClose");
    }

    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, Integer userId) {
        // Same filter as above: only a non-answer in the current session reaches the bus.
        if(mCurrentSession != null && qbrtcSession.equals(mCurrentSession)) {
            mBus.post(new UserNotAnswerEvent(userId));
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        // Same filter: a rejection is forwarded only for the current session.
        if(mCurrentSession != null && qbrtcSession.equals(mCurrentSession)) {
            mBus.post(new UserCallRejectedEvent(userId));
        }
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        // Same filter: an acceptance is forwarded only for the current session.
        if(mCurrentSession != null && qbrtcSession.equals(mCurrentSession)) {
            mBus.post(new UserCallAcceptedEvent(userId));
        }
    }

    /**
     * In a group call only the initiator's hang-up ends the call here. For example, with opponents
     * [5, 7] and caller 3, a hang-up from 5 is ignored and one from 3 ends it. In a one-to-one
     * call any hang-up ends it. Integer.equals compares with the caller id autoboxed, so values,
     * not references, are compared.
     */
    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        // Check if this is group call
        List<Integer> opponents = qbrtcSession.getOpponents();
        boolean isGroupCall = false;
        if(opponents != null && opponents.size() > 1) {
            isGroupCall = true;
        }

        // If this is group call and user who hanged up is not initiator - nothing to do
        if(!isGroupCall || userId.equals(qbrtcSession.getCallerID())) {
            // Posted for any session that passes the group check, before the local fields are
            // cleared.
            mBus.post(new UserHungUpEvent(userId));
            if(mCurrentSession != null && qbrtcSession.equals(mCurrentSession)) {
                hangUpCurrentSession();
                Log.d(TAG, "Initiator hung up the call");
            } else if(mIncomingSession != null && qbrtcSession.equals(mIncomingSession)) {
                mIncomingSession.hangUp(new HashMap<String, String>());
                Log.d(TAG, "Initiator hung up the call");
                mIncomingSession = null;
            }
            Log.d(TAG, "User " + userId + " hanged up the call");
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
        // After the guard, posts UserHungUpEvent with the first opponent, or the caller when there
        // are no opponents, then clears whichever field holds the session. For example, opponents
        // [8, 9] post an event for 8. When neither field is set, the guard lets the close through
        // and the event is still posted.
        Log.d(TAG, "onSessionClosed");
        // A session turned away in onReceiveNewSession (busy, or a blocked caller) closes too.
        // While another call is held, that close is no hang-up of the held call.
        if ((mCurrentSession != null || mIncomingSession != null)
                && !qbrtcSession.equals(mCurrentSession) && !qbrtcSession.equals(mIncomingSession)) {
            return;
        }

        // Get opponents ids
        List<Integer> opponentsIds = qbrtcSession.getOpponents();
        if(opponentsIds != null && opponentsIds.size() > 0) {
            mBus.post(new UserHungUpEvent(opponentsIds.get(0)));
        } else {
            // If session does not have opponents - post to bus caller id
            if(qbrtcSession.getCallerID() > 0) {
                mBus.post(new UserHungUpEvent(qbrtcSession.getCallerID()));
            }
        }

        if (mCurrentSession != null && mCurrentSession.equals(qbrtcSession)) {
            // The closed session is hung up through hangUpCurrentSession, which also nulls the
            // field.
            hangUpCurrentSession();
            Log.d(TAG, "Current session was closed");
        } else if(mIncomingSession != null && mIncomingSession.equals(qbrtcSession)) {
            mIncomingSession.hangUp(new HashMap<String, String>());
            Log.d(TAG, "Incoming session was closed");
            mIncomingSession = null;
        }
    }

    // Callbacks for Signaling
    @Override
    public void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, Integer userId) {

    }

    /**
     * Signaling send results are neither logged nor acted on, whether they succeed or fail.
     */
    @Override
    public void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD qbSignalCMD, Integer userId, QBRTCSignalException e) {
    }

    // Callbacks for connections status
    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, Integer integer) {
        // Connection status callbacks are forwarded for any session, without the current-session
        // filter the session callbacks use.
        mBus.post(new UserConnectedEvent(integer));
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession qbrtcSession, Integer integer) {
        mBus.post(new UserDisconnectedEvent(integer));

    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, Integer integer) {
        mBus.post(new UserConnectionClosedEvent(integer));
    }

    // handlers for video calls
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack qbrtcVideoTrack) {
        // Video tracks are handed to subscribers through the bus; this service keeps no reference
        // to them.
        mBus.post(new LocalVideoTrackReceivedEvent(qbrtcVideoTrack));
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack qbrtcVideoTrack, Integer userId) {
        // The remote track is posted with the opponent's user id, so subscribers can tell which
        // user the track belongs to.
        mBus.post(new RemoteVideoTrackReceivedEvent(qbrtcVideoTrack, userId));
    }
}
