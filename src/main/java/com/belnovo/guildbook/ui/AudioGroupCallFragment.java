/*
 * Runs a group audio call screen in one of two modes: picking friends to call, or showing the
 * members of an ongoing call. Fragment arguments choose the mode and give the initial member ids,
 * and an incoming-group intent action joins the call at once. Call controls go out as bus events,
 * while peer-leaving events come in and remove ids from mCallOpponents until an empty list ends
 * the call. A background thread polls the current session each second while shouldCheckStates is
 * set and passes readable connection states to the adapter on the UI thread.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.ottoevents.AudioCallAccept;
import com.belnovo.guildbook.ottoevents.AudioCallEnd;
import com.belnovo.guildbook.ottoevents.AudioCallStart;
import com.belnovo.guildbook.ottoevents.AudioChangeMicStatus;
import com.belnovo.guildbook.ottoevents.AudioChangeSpeakerModeStatus;
import com.belnovo.guildbook.ottoevents.BackPressedEvent;
import com.belnovo.guildbook.ottoevents.UserCallAcceptedEvent;
import com.belnovo.guildbook.ottoevents.UserCallRejectedEvent;
import com.belnovo.guildbook.ottoevents.UserConnectedEvent;
import com.belnovo.guildbook.ottoevents.UserConnectionClosedEvent;
import com.belnovo.guildbook.ottoevents.UserDisconnectedEvent;
import com.belnovo.guildbook.ottoevents.UserHungUpEvent;
import com.belnovo.guildbook.ottoevents.UserNoActionsEvent;
import com.belnovo.guildbook.ottoevents.UserNotAnswerEvent;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.CallServiceNew;
import com.belnovo.guildbook.web.QBClient;
import com.quickblox.videochat.webrtc.QBPeerChannel;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AudioGroupCallFragment extends BaseCallFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private CallFriendsAdapter mAdapter;
    private Bus mBus;
    /**
     * True while the user is picking opponents; it decides the panel visibility, toolbar title,
     * action mode and loader query, and startCall clears it.
     */
    private boolean mChooseOpponents = false;
    private static final String TAG = AudioGroupCallFragment.class.getSimpleName();
    private static final int LOADER_ID = 102;

    @BindView(R.id.list_opponents)
    ListView lvOpponents;
    @BindView(R.id.panel_opponents)
    LinearLayout panelOpponents;
    @BindView(R.id.panel_call_buttons)
    LinearLayout panelCallButtons;
    @BindView(R.id.tv_opponents) TextView tvOpponents;
    @BindView(R.id.tv_status) TextView tvStatus;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.btn_mic) ImageButton btnMic;
    @BindView(R.id.btn_speaker_mode) ImageButton btnSpeakerMode;

    /**
     * qbId values of the call members, taken from the "extraUser" argument or from the selection;
     * when not choosing, the loader query is built from them.
     */
    private int[] mIds;
    /**
     * Ids still counted as present in the call; endCallIfNoMoreOpponents removes one entry per
     * leaving event and ends the call once the list is empty.
     */
    private ArrayList<Integer> mCallOpponents = new ArrayList<>();
    /**
     * Several leaving events can arrive after the list empties, so this flag lets onEndCall run
     * only once.
     */
    private boolean mCallEnded = false;

    private ActionMode mActionMode;
    /**
     * Both toggles are only flipped locally and posted on the bus; the fragment never reads the
     * real audio state back.
     */
    private boolean micEnabled = true;
    private boolean speakerModeEnabled = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("chooseOpponents")) {
                mChooseOpponents = args.getBoolean("chooseOpponents");
            }
            if (args.containsKey("extraUser")) {
                mIds = args.getIntArray("extraUser");
            }
        }
        // Registered for the fragment's whole life, not just while its view exists, so the
        // subscribers null-check mAdapter before touching it.
        mBus = GBApplication.getMainBus();
        mBus.register(this);
    }

    @Override
    public void onDestroy() {
        // The polling loop leaves through InterruptedException, at the latest at its next
        // Thread.sleep.
        mThread.interrupt();
        mBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_group_call, container, false);
        ButterKnife.bind(this, root);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        // The adapter starts without a cursor; onLoadFinished supplies rows once the loader has
        // run.
        mAdapter = new CallFriendsAdapter(getActivity(), null, 0);
        lvOpponents.setAdapter(mAdapter);

        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String callAction = intent.getAction();
                // An incoming group call is accepted right away, and the caller is marked
                // connected before any connection event arrives.
                if (callAction != null && callAction.equals("audio_call_incoming_group")) {
                    mBus.post(new AudioCallAccept());
                    QBRTCSession session = CallServiceNew.getCurrentSession();
                    if (session != null) {
                        int callerId = session.getCallerID();
                        mAdapter.addConnectedUser(callerId);

                        // If this user's own id is in mIds, the first match is replaced in place
                        // by the caller's id, so the list names the other participants. For
                        // example, {5, 7, 9} with own id 7 and caller 3 becomes {5, 3, 9}.
                        if (mIds != null) {
                            int myId = QBClient.getInstance().getCurrentUserId();
                            int i = 0;
                            for (int id : mIds) {
                                if (id == myId) {
                                    mIds[i] = callerId;
                                    break;
                                }
                                i++;
                            }
                        }
                    }

                    //Start periodical connection states updating
                    if (mIds != null) {
                        for (int id : mIds) {
                            mCallOpponents.add(id);
                        }
                    }
                    Log.d(TAG, "Callers in total: " + mCallOpponents.size());

                    // mThread exists unstarted from construction; the loop does work only after
                    // shouldCheckStates becomes true.
                    mThread.start();
                    shouldCheckStates = true;
                }

            }
        }

        // The query depends on mChooseOpponents and mIds, so both must be settled before the
        // loader is created.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        setupMode();

        return root;
    }

    /**
     * Returning true tells the action mode the click was handled; the call itself is started from
     * onAllowCalls.
     */
    private boolean startGroupCall() {
        checkCallsAllowed();
        return true;
    }

    @Subscribe
    public void onBackPressedEvent(BackPressedEvent event) {
        if (event != null) {
            // A Java Thread cannot be started twice, so after the interrupt a fresh unstarted
            // thread wraps the same runnable, ready for a later startCall.
            if (mThread != null && !mThread.isInterrupted()) {
                mThread.interrupt();
                mThread = null;
                mThread = new Thread(mRunnable);
                shouldCheckStates = false;
            }

            mBus.post(new AudioCallEnd());
        }
    }


    @Override
    protected void onAllowCalls() {
        super.onAllowCalls();
        if (mAdapter != null) {
            HashSet<Integer> ids = mAdapter.getSelectedIds();
            // At least two opponents are required; with zero or one selected, only a toast is
            // shown and the action mode stays open.
            if (ids != null && ids.size() > 1) {
                // The copy is taken before finishing the action mode, because onDestroyActionMode
                // clears the adapter's live selection set. startCall has already cleared
                // mChooseOpponents by then, so onDestroyActionMode does not navigate back.
                HashSet<Integer> idsCopy = (HashSet<Integer>) ids.clone();
                startCall(idsCopy);
                mActionMode.finish();
            } else {
                Utils.showShortToast(getActivity(), R.string.select_min_2_opponents);
            }
        }
    }

    @OnClick(R.id.btn_end_call)
    public void onEndCall() {
        // The polling thread is stopped and replaced exactly as in onBackPressedEvent;
        // AudioCallEnd is posted even if no thread was running.
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
            mThread = null;
            mThread = new Thread(mRunnable);
            shouldCheckStates = false;
        }

        mBus.post(new AudioCallEnd());
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @OnClick(R.id.btn_mic)
    public void onChangeMicStatus() {
        // The icon and the posted event both carry the new value, so the first tap mutes the
        // microphone.
        micEnabled = !micEnabled;
        btnMic.setImageResource(micEnabled ? R.drawable.ic_mic_on : R.drawable.ic_unmute);
        mBus.post(new AudioChangeMicStatus(micEnabled));
    }

    @OnClick(R.id.btn_speaker_mode)
    public void onChangeSpeakerModeStatus() {
        speakerModeEnabled = !speakerModeEnabled;
        btnSpeakerMode.setImageResource(speakerModeEnabled ? R.drawable.ic_audio : R.drawable.ic_audio_mute);
        mBus.post(new AudioChangeSpeakerModeStatus(speakerModeEnabled));
    }

    /**
     * Joins the names with ", ", for example {"A", "B"} gives "A, B". The order follows HashSet
     * iteration, not the order of selection, and an empty set clears the text.
     */
    private void updateTextOpponents(HashSet<String> names) {
        String result = "";
        int i = 0;
        for (String name : names) {
            if (i == 0) {
                result += name;
            } else {
                result += ", " + name;
            }
            i++;
        }
        tvOpponents.setText(result);
    }

    /**
     * Choosing mode hides the status line and call buttons, shows the opponents panel, and opens
     * an action mode whose menu holds the call action.
     */
    private void setupMode() {
        tvStatus.setVisibility(mChooseOpponents ? View.GONE : View.VISIBLE);
        panelOpponents.setVisibility(mChooseOpponents ? View.VISIBLE : View.GONE);
        mToolbar.setTitle(mChooseOpponents ? R.string.start_group_call : R.string.group_call);
        if (mChooseOpponents && mToolbar != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            mActionMode = activity.startSupportActionMode(mActionModeCallback);
        }
        panelCallButtons.setVisibility(mChooseOpponents ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the set into an int array in iteration order; startCall(int[]) then assigns that
     * array to mIds.
     */
    private void startCall(HashSet<Integer> ids) {
        if (ids != null) {
            mIds = new int[ids.size()];
            int[] idsArray = new int[ids.size()];
            int i = 0;
            for (int id : ids) {
                idsArray[i] = id;
                mIds[i] = id;
                i++;
            }
            startCall(idsArray);
        }
    }

    private void startCall(int[] ids) {
        // Steps run in order: post the start, leave choosing mode, reconfigure the views, record
        // the ids, count them as opponents, switch the query, and start polling.
        mBus.post(new AudioCallStart(ids));
        mChooseOpponents = false;

        setupMode();

        mIds = ids;

        //Start periodical connection states updating
        for (int id : mIds) {
            // Ids are appended without clearing the list first.
            mCallOpponents.add(id);
        }
        Log.d(TAG, "Callers in total: " + mCallOpponents.size());

        // Restarting rebuilds the loader, so the list changes from all friends to a "qbId IN"
        // query over the called ids.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

        mThread.start();
        shouldCheckStates = true;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Creating the action mode switches the adapter to its checkbox layout with an empty
            // selection.
            mode.getMenuInflater().inflate(R.menu.group_audio_call, menu);
            if (mAdapter != null) {
                mAdapter.setSelectionMode(true);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false signals that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_call) {
                return startGroupCall();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            if (mAdapter != null) {
                mAdapter.setSelectionMode(false);
            }

            // Still choosing here means the action mode was dismissed without starting a call, so
            // the screen is left.
            if (mChooseOpponents) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // When not choosing and mIds is null, no loader is built and null is returned.
        CursorLoader cursorLoader = null;

        if (mChooseOpponents) {
            // Lists friends that have a nonzero qbId, so every row can be called.
            cursorLoader = new CursorLoader(getActivity(), GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION,
                    "isFriend=1 AND qbId != 0", null, null);
        } else if (mIds != null) {
            // Builds one placeholder per id. For example, ids {4, 8, 15} give "qbId IN (?, ?, ?)"
            // with arguments {"4", "8", "15"}.
            String condition = "";
            String[] conArgs = new String[mIds.length];
            for (int i = 0; i < mIds.length; i++) {
                if (i == 0) {
                    condition += "?";
                } else {
                    condition += ", ?";
                }
                conArgs[i] = "" + mIds[i];
            }
            cursorLoader = new CursorLoader(getActivity(), GuildBook.Users.CONTENT_URI, GuildBook.Users.DEFAULT_PROJECTION, "qbId IN " +
                    "(" + condition + ")", conArgs, null);
        }

        return cursorLoader;
    }

    private void endCallIfNoMoreOpponents(int user_id) {
        // Removes only the first matching entry, by index; breaking right after the removal stops
        // the for-each before its iterator could see the change. For example, {5, 3, 9} with 3
        // leaving becomes {5, 9} and the call continues.
        int i = 0;
        for (int id : mCallOpponents) {
            if (id == user_id) {
                mCallOpponents.remove(i);
                Log.d(TAG, "Removed caller #" + (i + 1));
                break;
            }
            i++;
        }

        // An id that is not in the list removes nothing, but if the list is already empty the end
        // branch is still reached.
        if (mCallOpponents.size() > 0) {
            Log.d(TAG, "There are still " + mCallOpponents.size() + " callers, leave the session");
        } else if (!mCallEnded) {
            mCallEnded = true;
            Log.d(TAG, "There are only " + mCallOpponents.size() + " callers, end the session");
            onEndCall();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the loader manages closing its
        // own cursors.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Keeps the checkbox selection, the set of users marked connected, and the latest
     * connection-state labels for the rows.
     */
    public class CallFriendsAdapter extends CursorAdapter {
        LayoutInflater mInflater;
        /**
         * mSelectedItems and mSelectedNames are updated together; names are keyed by full name, so
         * two friends with the same name show once in the summary.
         */
        HashSet<Integer> mSelectedItems;
        HashSet<String> mSelectedNames;
        HashSet<Integer> mConnectedUsers;
        boolean inSelectionMode = false;
        HashMap<Integer, String> mConnectionStates;

        public CallFriendsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
            mSelectedItems = new HashSet<>();
            mConnectedUsers = new HashSet<>();
            mSelectedNames = new HashSet<>();
            mConnectionStates = new HashMap<>();
        }

        /**
         * The old map is cleared and then replaced by the reference passed in; the poller builds a
         * new map each pass.
         */
        public void updateConnectionStates(HashMap<Integer, String> connectionStates) {
            mConnectionStates.clear();
            mConnectionStates = connectionStates;
            notifyDataSetChanged();
        }

        /**
         * Any mode change empties the selection, so entering or leaving selection mode starts with
         * nothing checked.
         */
        public void setSelectionMode(boolean state) {
            inSelectionMode = state;
            mSelectedItems.clear();
            mSelectedNames.clear();
            notifyDataSetChanged();
        }

        /**
         * The live set is returned, not a copy, so callers see later changes and must copy it
         * themselves.
         */
        public HashSet<Integer> getSelectedIds() {
            return mSelectedItems;
        }

        public void addConnectedUser(int qbId) {
            mConnectedUsers.add(qbId);
            notifyDataSetChanged();
        }

        public void removeConnectedUser(int qbId) {
            mConnectedUsers.remove(qbId);
            notifyDataSetChanged();
        }

        /**
         * The view type follows the mode, not the position, so all rows share one layout at a time
         * and recycled rows of the other layout are not reused.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return inSelectionMode ? 1 : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return getItemViewType(cursor.getPosition()) == 1 ? mInflater.inflate(R.layout.item_group_call_selection, viewGroup, false) :
                    mInflater.inflate(R.layout.item_group_call, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The label gets the polled state as a suffix, for example "name (Connected)"; ids
            // without an entry show the bare name.
            final DBUser user = new DBUser(cursor);

            final TextView tvName = (TextView) view.findViewById(R.id.tv_user_name);
            String state = null;
            // qbId is cast to int to match the Integer keys of the state map and id sets.
            if (mConnectionStates.containsKey((int) user.getQbId())) {
                state = mConnectionStates.get((int) user.getQbId());
            }
            tvName.setText(FormatUtils.getFullName(user) + (state != null ? " (" + state + ")" : ""));

            String imageLink = user.getImageUrl();
            ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
            if (imageLink != null) {
                // The remote image is resized to 100x100, center-cropped and made round, with the
                // gallery placeholder shown while it loads.
                Picasso
                        .with(mContext)
                        .load(imageLink)
                        .placeholder(R.drawable.img_gallery)
                        .resize(100, 100)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(ivImage);
            } else {
                ivImage.setImageResource(R.drawable.img_gallery);
            }

            // Only the selection layout has this checkbox; in the call layout it is null and rows
            // cannot be selected.
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_call);
            if (checkBox != null) {
                checkBox.setChecked(mSelectedItems.contains((int) user.getQbId()));
                // The checkbox has already toggled itself when this runs, so isChecked gives the
                // new state.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox != null) {
                            if (checkBox.isChecked()) {
                                mSelectedItems.add((int) user.getQbId());
                                mSelectedNames.add(FormatUtils.getFullName(user));
                            } else {
                                mSelectedItems.remove((int) user.getQbId());
                                mSelectedNames.remove(FormatUtils.getFullName(user));
                            }
                            updateTextOpponents(mSelectedNames);
                        }
                    }
                });
            }

            // A row tap flips the checkbox by hand: it updates the sets from the inverted state
            // first, then sets the box.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox != null) {
                        boolean check = checkBox.isChecked() ? false : true;
                        if (check) {
                            mSelectedItems.add((int) user.getQbId());
                            mSelectedNames.add(FormatUtils.getFullName(user));
                        } else {
                            mSelectedItems.remove((int) user.getQbId());
                            mSelectedNames.remove(FormatUtils.getFullName(user));
                        }

                        checkBox.setChecked(check);
                        updateTextOpponents(mSelectedNames);
                    }
                }
            });

            // Outside selection mode, black marks users in mConnectedUsers and grey marks everyone
            // else; in selection mode all names are black.
            if (!inSelectionMode) {
                if (mConnectedUsers.contains((int) user.getQbId())) {
                    tvName.setTextColor(getResources().getColor(R.color.black));
                } else {
                    tvName.setTextColor(getResources().getColor(R.color.grey));
                }
            } else {
                tvName.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    @Subscribe
    public void onConnectedToUser(UserConnectedEvent event) {
        Log.d(TAG, "User " + event.id + " is connected to audio call");
        if (mAdapter != null) {
            // Connecting only changes the row color and does not add the user back to
            // mCallOpponents.
            mAdapter.addConnectedUser(event.id);
        }
    }

    @Subscribe
    public void onDisconnectedFromUser(UserDisconnectedEvent event) {
        Log.d(TAG, "User " + event.id + " is disconnected from audio call");
        if (mAdapter != null) {
            mAdapter.removeConnectedUser(event.id);
        }

        // A disconnect changes the row color and also counts as the user leaving the call.
        endCallIfNoMoreOpponents(event.id);
    }

    @Subscribe
    public void onConnectionClosedForUser(UserConnectionClosedEvent event) {
        Log.d(TAG, "User " + event.id + " has 'Connection closed' for audio call");
        endCallIfNoMoreOpponents(event.id);
    }

    @Subscribe
    public void onUserNoActions(UserNoActionsEvent event) {
        Log.d(TAG, "User " + event.id + " didn't do anything for audio call");
        endCallIfNoMoreOpponents(event.id);
    }

    @Subscribe
    public void onUserNotAnswered(UserNotAnswerEvent event) {
        Log.d(TAG, "User " + event.id + " didn't answer to audio call");
        endCallIfNoMoreOpponents(event.id);
    }

    @Subscribe
    public void onCallAccepted(UserCallAcceptedEvent event) {
        // Acceptance is only logged and does not touch mCallOpponents.
        Log.d(TAG, "User " + event.id + " accepted audio call");
    }

    @Subscribe
    public void onCallRejected(UserCallRejectedEvent event) {
        Log.d(TAG, "User " + event.id + " rejected audio call");
        endCallIfNoMoreOpponents(event.id);
    }

    @Subscribe
    public void onUserHungUp(UserHungUpEvent event) {
        Log.d(TAG, "User " + event.id + " hung up the audio call");
        endCallIfNoMoreOpponents(event.id);
    }

    //Whether the polling thread should check the connection states
    volatile boolean shouldCheckStates = false;

    //Runnable periodically checking the connection states
    //and updating UI
    Runnable mRunnable = new Runnable() {
        // The caller is always labelled "Connected", an opponent without a peer channel gets
        // "Unknown", and a channel with a null state is left out, so its row has no suffix. A new
        // map is built each pass and handed to the UI thread, so the adapter never sees a map
        // being filled.
        @Override
        public void run() {
            try {
                while (true) {
                    if (shouldCheckStates) {
                        QBRTCSession session = CallServiceNew.getCurrentSession();
                        if (session != null && mAdapter != null) {
                            List<Integer> opponents = session.getOpponents();
                            if (opponents != null) {
                                final HashMap<Integer, String> states = new HashMap<>();
                                states.put(session.getCallerID(), "Connected");
                                for (int opponentId : opponents) {
                                    QBPeerChannel channel = session.getPeerChannel(opponentId);
                                    if (channel == null) {
                                        states.put(opponentId, "Unknown");
                                    } else {
                                        QBRTCTypes.QBRTCConnectionState state = channel.getState();
                                        if (state != null) {
                                            String stateString = FormatUtils.getUserReadableConnectionState(state);
                                            states.put(opponentId, stateString);
                                        }
                                    }
                                }

                                // A detached fragment has no activity, and that pass's update is
                                // skipped.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.updateConnectionStates(states);
                                        }
                                    });
                                }
                            }
                        }

                    }

                    // The sleep sits outside the flag check, so the loop idles at about one pass
                    // per second even when checking is off; an interrupt during the sleep ends the
                    // thread.
                    Thread.sleep(1000);
                }
            } catch (java.lang.InterruptedException e) {
                Log.d(TAG, "Stopped the thread updating opponents statuses");
            }
        }
    };

    //Actual thread checking the state
    Thread mThread = new Thread(mRunnable);

}
