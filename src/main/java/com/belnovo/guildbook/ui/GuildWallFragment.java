/*
 * Displays one guild's wall: a header with logo, name, description and member count, plus a list
 * of posts, with the panels and post adapter switched according to whether the current user
 * belongs to the guild. The guild comes from the arguments, either as a parcel or as an objectId
 * that is looked up in the local database first and fetched from Parse otherwise. Posts reach the
 * list through a cursor loader, which hands each result to whichever adapter exists. Joining, join
 * requests, opening the guild chat and messaging the leader each run as asynchronous Parse or
 * QuickBlox calls. The join-result callback, the post-options callback and the bus subscription
 * are active only between onResume and onPause.
 */
package com.belnovo.guildbook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBDialog;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ottoevents.GuildPostUploadedEvent;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PostActionsHandler;
import com.belnovo.guildbook.util.PostMAdapter;
import com.belnovo.guildbook.util.PostNMAdapter;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.belnovo.guildbook.web.ParseService;
import com.belnovo.guildbook.web.QBClient;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quickblox.chat.model.QBChatDialog;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements three callbacks: join results coming back from ParseService, post-option events from
 * PostActionsHandler, and the loader that supplies the posts cursor.
 */
public class GuildWallFragment
        extends BottomBarDetailsFragment
        implements
        ParseService.JoinGuildCallback,
        PostActionsHandler.PostOptionsCallback,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies the posts loader; updatePosts checks whether a loader with this id already exists
     * to decide between init and restart.
     */
    private static final int LOADER_ID = 106;
    private static final String TAG = GuildWallFragment.class.getSimpleName();

    /**
     * Request code used by onWriteSmth; onActivityResult reloads the posts only when this request
     * ends with RESULT_OK.
     */
    public static final int REQUEST_NEW_POST = 1010;

    /**
     * Stays null when the arguments have neither key or when the remote fetch fails, so
     * updateGuildData, updatePosts and several click handlers test it before use.
     */
    private DBGuild mSelectedGuild;

    @BindView(R.id.guild_wall_guild_logo) ImageView ivLogo;
    @BindView(R.id.guild_wall_guild_title) TextView tvTitle;
    @BindView(R.id.guild_wall_guild_description) TextView tvDescription;
    @BindView(R.id.guild_wall_members_count) TextView tvMembersCount;

    @BindView(R.id.guild_wall_panel_nonmember) LinearLayout panelNonmember;
    @BindView(R.id.guild_wall_btn_join) Button btnJoin;

    @BindView(R.id.guild_wall_panel_member) LinearLayout panelMember;
    @BindView(R.id.btn_events)    LinearLayout btnEvents;
    @BindView(R.id.guild_wall_btn_announce) LinearLayout btnAnnounce;
    @BindView(R.id.guild_wall_btn_msg_leader) Button btnMessageLeader;

    @BindView(R.id.guild_wall_panel_write_smth) LinearLayout panelWriteSmth;
    @BindView(R.id.guild_wall_posts_list) RecyclerView listPosts;
    /**
     * Non-member adapter; it and mMemberAdapter can both be non-null after a join, so loader
     * results and activity results are forwarded to each one that exists.
     */
    private PostNMAdapter mAdapter;
    private PostMAdapter mMemberAdapter;
    /**
     * Created in onCreateView and given whichever adapter is attached to the list, so post actions
     * work on the rows currently shown.
     */
    private PostActionsHandler mHandler;

    private DBManager mManager;
    private Bus mBus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are fetched before the arguments are read, because the objectId branch needs
        // mManager right away.
        mManager = DBManager.getInstance(getActivity());
        mBus = GBApplication.getMainBus();

        Bundle args = getArguments();

        if (args != null) {
            // A parcelled guild takes priority; the objectId key is used only when "extraGuild" is
            // absent.
            if (args.containsKey("extraGuild")) {
                mSelectedGuild = args.getParcelable("extraGuild");
            }
            else if (args.containsKey("objectId")) {
                final String guildId = args.getString("objectId");

                // The local database is checked first, so the network fetch and its blocking
                // dialog happen only for guilds not stored on the device.
                DBGuild dbGuild = mManager.findGuildByObjectId(guildId);

                if (dbGuild != null) {
                    mSelectedGuild = dbGuild;
                }
                else {
                    //need to fetch guild data
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setMessage("Loading...");
                    pd.show();

                    // The object created here holds only the id; fetchIfNeededInBackground
                    // downloads the remaining fields before the callback builds a DBGuild from
                    // them.
                    ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, guildId);
                    guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                        @Override
                        public void done(ParseGuild g, ParseException e) {
                            pd.dismiss();

                            if (e == null) {
                                // onCreateView's updateGuildData ran while the guild was still
                                // null and returned early, so the header is filled here. On
                                // failure the error is shown, the guild stays null and the
                                // screen stays empty.
                                mSelectedGuild = new DBGuild(g);
                                updateGuildData();
                            }
                            else {
                                e.printStackTrace();
                                Utils.showShortToast(getActivity(), e.getLocalizedMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guild_wall, container, false);
        ButterKnife.bind(this, root);

        // Sets up the bottom bar from the base class; the highlighted tab comes from
        // getCurrentTabId.
        setupBottomBar();

        // Both buttons start hidden; changePanelsVisibility(true) shows Events, and Announce
        // appears only after the leader/co-leader check succeeds.
        btnAnnounce.setVisibility(View.GONE);
        btnEvents.setVisibility(View.GONE);

        // The handler must exist before updateGuildData, because the membership callback passes it
        // the new adapter, and onResume and onPause also use it.
        mHandler = new PostActionsHandler(getActivity(), this);

        // Returns at once while the guild is still being fetched; the fetch callback in onCreate
        // calls this again later.
        updateGuildData();

        return root;
    }

    /**
     * Fills the header from mSelectedGuild, then runs an asynchronous membership check whose
     * result chooses the panels and the adapter and starts the posts loader. Running it again
     * rebuilds the adapter.
     */
    private void updateGuildData() {
        if (mSelectedGuild != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (activity != null) {
                // The action bar shows the guild's game title, not its name; the name goes into
                // tvTitle.
                ActionBar bar = activity.getSupportActionBar();

                if (bar != null) {
                    if (mSelectedGuild != null) {
                        bar.setTitle(mSelectedGuild.getGameTitle());
                    }
                    else {
                        bar.setTitle("");
                    }
                }
            }

            final ParseClient client = ParseClient.getInstance();

            tvTitle.setText(FormatUtils.capWords(mSelectedGuild.getName()));
            // A count of -1 or less means the count is unknown. For example, with -1 the server
            // count is requested; a reply of 12 is stored in the guild and shown, so this request
            // is skipped the next time. If the request fails, the label keeps its layout text.
            if (mSelectedGuild.getMembersCount() > -1) {
                tvMembersCount.setText(FormatUtils.getMembersCountLabel(mSelectedGuild.getMembersCount(), getActivity()));
            }
            else {
                ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
                client.getGuildMembersCount(guild, new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        if (e == null) {
                            mSelectedGuild.setMembersCount(count);
                            tvMembersCount.setText(FormatUtils.getMembersCountLabel(mSelectedGuild.getMembersCount(), getActivity()));
                        }
                    }
                });
            }
            tvDescription.setText(mSelectedGuild.getDescription());

            // With no profile image, Picasso is not called and the logo view keeps the image set
            // by the layout.
            if (mSelectedGuild.getProfileImage() != null) {
                Picasso.with(getActivity())
                        .load(mSelectedGuild.getProfileImage())
                        .placeholder(R.drawable.shadow_bg)
                        .resize(200, 200)
                        .centerCrop()
                        .into(ivLogo);
            }

            // Access codes: 1 shows "exclusive" with the button disabled, 2 offers a direct join,
            // and 3 offers a join request. Any other value leaves the layout's button text.
            // onJoinClick reacts only to codes 2 and 3.
            switch (mSelectedGuild.getAccess()) {
                case 1:
                    btnJoin.setText(R.string.exclusive);
                    btnJoin.setEnabled(false);
                    break;
                case 2:
                    btnJoin.setText(R.string.join_guild2);
                    break;
                case 3:
                    btnJoin.setText(R.string.ask_to_join);
                    break;
            }

            final ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
            // The panels, adapter and loader are chosen only when this callback returns, so the
            // post list stays empty until membership is known.
            client.isMemberOfGuild(guild, new ParseClient.TrueFalseCallback() {
                @Override
                public void onResult(boolean isMember) {
                    if (isMember) {
                        changePanelsVisibility(true);
                        Context ctx = getActivity();
                        // The fragment may have been detached while the check ran; without an
                        // activity, no adapter is created.
                        if (ctx != null) {
                            // The adapter starts with no cursor; rows arrive when onLoadFinished
                            // passes the loader's result.
                            mMemberAdapter = new PostMAdapter(ctx, GuildWallFragment.this, null, mHandler);
                            mHandler.setAdapter(mMemberAdapter);
                            listPosts.setAdapter(mMemberAdapter);
                            updatePosts();
                        }
                    }
                    else {
                        //check if it's exclusive or public guild
                        if (mSelectedGuild.getAccess() == 1 || mSelectedGuild.getAccess() == 2) {
                            changePanelsVisibility(false);
                        }
                        else {
                            // For access 3, the button is disabled while the pending-request query
                            // runs. A positive answer keeps it disabled with "request was sent"; a
                            // negative answer re-enables "ask to join". If the query fails, the
                            // button stays disabled.
                            changePanelsVisibility(false);
                            btnJoin.setEnabled(false);
                            client.joinRequestWasSent(guild, new ParseClient.TrueFalseCallback() {
                                @Override
                                public void onResult(boolean wasSent) {
                                    if (wasSent) {
                                        btnJoin.setEnabled(false);
                                        btnJoin.setText(R.string.request_was_sent);
                                    }
                                    else {
                                        btnJoin.setEnabled(true);
                                        btnJoin.setText(R.string.ask_to_join);
                                    }
                                }

                                @Override
                                public void onFail(String errMsg) {

                                }
                            });
                        }



                        Context ctx = getActivity();
                        if (ctx != null) {
                            // Non-members get the read-only adapter, which is also handed to the
                            // post handler.
                            mAdapter = new PostNMAdapter(ctx, GuildWallFragment.this, null, mHandler);
                            mHandler.setAdapter(mAdapter);
                            listPosts.setAdapter(mAdapter);
                            updatePosts();
                        }
                    }
                    // The layout manager is set after the adapter in both branches, so it is
                    // present before the loader delivers rows.
                    listPosts.setLayoutManager(new LinearLayoutManager(getActivity()));
                    updatePosts();
                }

                @Override
                public void onFail(String errMsg) {
                    // A failure without a message is silent; the panels stay as the layout defines
                    // them.
                    if (errMsg != null) {
                        Utils.showShortToast(getActivity(), errMsg);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A static field on ParseService carries join results back to this fragment. It is cleared
        // in onPause, so a join finishing while the fragment is paused does not reach it here.
        ParseService.mJoinGuildCallback = this;
        mHandler.setPostOptionsCallback(this);

        // Registering with the bus lets onPostAdded receive GuildPostUploadedEvent; onPause
        // unregisters in the same order.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        ParseService.mJoinGuildCallback = null;
        mHandler.setPostOptionsCallback(null);
        mBus.unregister(this);
        super.onPause();
    }

    /**
     * Toggles the member and non-member panels. For members it also queries leadership so that
     * only leaders and co-leaders see the Announce button.
     */
    private void changePanelsVisibility(boolean isMember) {
        if (isMember) {
            panelNonmember.setVisibility(View.GONE);
            panelMember.setVisibility(View.VISIBLE);
            panelWriteSmth.setVisibility(View.VISIBLE);
            btnEvents.setVisibility(View.VISIBLE);

            ParseClient client = ParseClient.getInstance();
            ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
            // A successful result shows Announce; a failure of any kind, including "not a leader",
            // hides it.
            client.isUserLeaderColeaderOfGuild(ParseUser.getCurrentUser(), guild, new ParseClient.SuccessFailCallback() {
                @Override
                public void onSuccess() {
                    btnAnnounce.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFail(String text) {
                    btnAnnounce.setVisibility(View.GONE);
                }
            });
        }
        else {
            panelNonmember.setVisibility(View.VISIBLE);
            panelMember.setVisibility(View.GONE);
            panelWriteSmth.setVisibility(View.GONE);
            btnEvents.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onPostAdded(GuildPostUploadedEvent event) {
        //check if new post added to the displayed guild and refresh the list if it is

        if (mSelectedGuild != null && event != null) {
            // Events for other guilds are ignored. An event with a post id loads that single post;
            // an event without one re-queries the whole list.
            if (mSelectedGuild.getObjectId().equals(event.guildId)) {
                if (event.postId != null) {
                    loadPost(event.postId);
                }
                else {
                    updatePosts();
                }
            }
        }
    }

    /**
     * Fetches one post by objectId together with its author pointer, because Utils.getCVForPost
     * needs the author data to build the row. The row is then inserted into the local Posts table.
     * An empty result is only logged.
     */
    private void loadPost(String postId) {
        ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);
        q.whereEqualTo("objectId", postId);
        q.include("author");
        q.findInBackground(new FindCallback<ParsePost>() {
            @Override
            public void done(List<ParsePost> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        final ParsePost post = objects.get(0);

                        // The ContentValues are built and inserted on a background thread, so the
                        // database write stays off the main thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                DBManager mgr = DBManager.getInstance(getActivity());
                                ContentValues values = Utils.getCVForPost(post, mgr);
                                mgr.insertValue(GuildBook.Posts.CONTENT_URI, values);
                                return null;
                            }
                        }.execute();
                    }
                    else {
                        Log.e(TAG, "Cannot fetch new post: not found");
                    }
                }
                else {
                    Log.e(TAG, "Cannot fetch new post: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: " + requestCode);

        // Code 105 is handled here without being declared in this class. When data is present, its
        // "position" extra (default -1) names the row to refresh in each adapter. When data is
        // absent, both adapters redraw everything.
        switch (requestCode) {
            case 105: {
                if (data != null) {
                    int position = data.getIntExtra("position", -1);
                     if (mAdapter != null) {
                         mAdapter.notifyItemChanged(position);
                         Log.d(TAG, "onActivityResult: updated item #" + position);
                     } else {
                         Log.e(TAG, "onActivityResult: cannot update item #" + position + ", adapter is null");
                     }
                    if (mMemberAdapter != null) {
                        mMemberAdapter.notifyItemChanged(position);
                        Log.d(TAG, "onActivityResult: updated item #" + position);
                    } else {
                        Log.e(TAG, "onActivityResult: cannot update item #" + position + ", adapter is null");
                    }
                }
                else {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        Log.d(TAG, "onActivityResult: updated all data set");
                    } else {
                        Log.e(TAG, "onActivityResult: cannot update all dataset - adapter is null");
                    }
                    if (mMemberAdapter != null) {
                        mMemberAdapter.notifyDataSetChanged();
                        Log.d(TAG, "onActivityResult: updated all data set");
                    } else {
                        Log.e(TAG, "onActivityResult: cannot update all dataset - adapter is null");
                    }
                }
            }
            break;

            // A cancelled new post changes nothing, so the list is reloaded only when the result
            // is OK.
            case REQUEST_NEW_POST:
                if (resultCode == Activity.RESULT_OK) {
                    updatePosts();
                }
                break;
        }
    }

    @OnClick(R.id.guild_wall_members_count)
    public void onShowMembers() {
        // Passes the same guild parcel under "extraGuild", the key this fragment reads in
        // onCreate, to the members screen.
        if (mSelectedGuild != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("extraGuild", mSelectedGuild);
            mCallback.showFragment(GuildMembersFragment.class.getName(), bundle, true);
        }
    }

    @OnClick(R.id.guild_wall_panel_write_smth)
    public void onWriteSmth() {
        // The result returns through onActivityResult with REQUEST_NEW_POST, which triggers a
        // reload of the posts.
        Intent newPost = new Intent(getActivity(), NewPostActivity.class);
        newPost.putExtra("extraGuild", mSelectedGuild);
        startActivityForResult(newPost, REQUEST_NEW_POST);
    }

    @OnClick(R.id.btn_events)
    public void onShowEvents() {
        Bundle pass = new Bundle();
        pass.putParcelable("extraGuild", mSelectedGuild);
        mCallback.showFragment(EventsCalendarFragment.class.getName(), pass, true);
    }

    @OnClick(R.id.guild_wall_button_announce)
    public void onAnnounce() {
        Bundle pass = new Bundle();
        pass.putParcelable("extraGuild", mSelectedGuild);
        mCallback.showFragment(AnnounceFragment.class.getName(), pass, true);
    }

    @OnClick(R.id.guild_wall_btn_join)
    public void onJoinClick() {
        if (mSelectedGuild != null) {
            // Only access 2 (direct join) and 3 (ask to join) do anything; access 1 keeps the
            // disabled button and other codes are ignored.
            switch (mSelectedGuild.getAccess()) {
                case 2:
                    joinGuild();
                    break;
                case 3:
                    askToJoin();
                    break;
            }
        }
    }

    /**
     * Disables the button and asks ParseService to perform the join. The result arrives later
     * through onJoinGuild, which re-enables the button only if the join failed.
     */
    private void joinGuild() {
        if (mSelectedGuild != null) {
            btnJoin.setEnabled(false);

            Intent join = new Intent(getActivity(), ParseService.class);
            join.setAction("com.belnovo.guildbook.web.action.JOIN_GUILD");
            join.putExtra("com.belnovo.guildbook.web.extra.GUILD", mSelectedGuild);
            getActivity().startService(join);
        }
    }

    /**
     * Asks the user to confirm before sending a join request; only the positive button calls
     * sendJoinRequest.
     */
    private void askToJoin() {
        if (mSelectedGuild != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(FormatUtils.capWords(mSelectedGuild.getName()))
                    .setMessage(R.string.sure_want_to_ask_join_guild)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sendJoinRequest();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //do nothing
                        }
                    })
            .show();
        }
    }

    /**
     * Adds the current user to the guild's join_requests relation. If the save succeeds, the
     * button shows "request was sent" and a cloud function is asked to notify the leaders; a
     * failure there is only logged. If the save fails, the button is re-enabled. The dialog is
     * dismissed after either outcome.
     */
    private void sendJoinRequest() {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Sending request...");
        pd.show();

        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (mSelectedGuild != null && currentUser != null) {
            // The object created here has only the id, so the save sends the relation addition
            // without overwriting other guild fields.
            final ParseGuild g = ParseGuild.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
            ParseRelation<ParseUser> requests = g.getRelation("join_requests");
            requests.add(currentUser);
            g.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        onAskJoinGuild(true);

                        ParseUser currentUser = ParseUser.getCurrentUser();
                        // These keys are the parameters passed to the notifyLeaderJoinRequest
                        // cloud function; the guild's name and id come from the local guild, not
                        // from the server.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("userId", currentUser.getObjectId());
                        params.put("guildId", mSelectedGuild.getObjectId());
                        params.put("guildName", mSelectedGuild.getName());
                        params.put("status", "member");
                        params.put("userName", FormatUtils.getFullName(currentUser));

                        ParseCloud.callFunctionInBackground("notifyLeaderJoinRequest", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    Log.d(TAG, "Notification was sent to leaders/coleaders");
                                }
                                else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else {
                        Log.e(TAG, "Cannot ask to join the guild: " + e.getLocalizedMessage());
                        e.printStackTrace();

                        onAskJoinGuild(false);
                    }

                    pd.dismiss();
                }
            });
        }
    }

    /**
     * Opens the guild's chat dialog through QuickBlox, stores the dialog in the local Dialogs
     * table, and then shows GuildChatFragment. If the dialog is null or the insert fails, the
     * progress dialog is dismissed with no navigation.
     */
    @OnClick(R.id.guild_wall_btn_guild_chat)
    public void onGuildChatCLick() {
        if (mSelectedGuild != null) {
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            ParseGuild g = ParseGuild.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
            QBClient qbClient = QBClient.getInstance();

            final ContentResolver cr = getActivity().getContentResolver();

            qbClient.openGuildChat(g, new QBClient.JoinGuildChatCallback() {
                @Override
                public void onSuccess(QBChatDialog dialog) {
                    if (dialog != null && cr != null) {
                        DBDialog d = new DBDialog(dialog);

                        ContentValues values = d.getDBValues();
                        // Works as an upsert keyed on dialogId: update returns the number of rows
                        // changed, and only a result of 0 leads to the insert below.
                        int updated = cr.update(GuildBook.Dialogs.CONTENT_URI, values, "dialogId=?", new String[]{dialog.getDialogId()});

                        if (updated == 0) {
                            //nothing were updated -> this is new dialog
                            Uri uri = cr.insert(GuildBook.Dialogs.CONTENT_URI, values);

                            // A null Uri means the insert failed; the chat is not opened because
                            // no local row exists for it.
                            if (uri == null) {
                                pd.dismiss();
                                Log.e(TAG, "Cannot insert chat dialog for " + mSelectedGuild.getName());
                            }
                            else {
                                pd.dismiss();
                                Log.d(TAG, "Inserted local info for chat dialog of " + mSelectedGuild.getName());

                                Bundle args = new Bundle();
                                args.putParcelable("extraDialog", d);
                                mCallback.showFragment(GuildChatFragment.class.getName(), args, false);
                            }
                        }
                        else {
                            pd.dismiss();

                            Log.d(TAG, "Updated guild chat info for " + mSelectedGuild.getName());

                            Bundle args = new Bundle();
                            args.putParcelable("extraDialog", d);
                            mCallback.showFragment(GuildChatFragment.class.getName(), args, false);
                        }
                    }
                    else {
                        pd.dismiss();
                    }
                }

                @Override
                public void onFail(String errMsg) {
                    pd.dismiss();
                    if (errMsg != null) {
                        Utils.showShortToast(getActivity(), errMsg);
                    }
                }
            });
        }
    }

    /**
     * Runs a chain of Parse calls: fetch the guild, take the first user in its "leaders" relation,
     * fetch that user's fields, then open NewChatMessageActivity with the user as a DBUser. Each
     * failure step logs the error and dismisses the progress dialog.
     */
    @OnClick(R.id.guild_wall_btn_msg_leader)
    public void onMessageLeader() {
        if (mSelectedGuild != null) {
            final ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage("Loading...");
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.show();

            ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
            guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                @Override
                public void done(ParseGuild object, ParseException e) {
                    if (e == null) {
                        ParseRelation<ParseUser> leaders = object.getRelation("leaders");
                        if (leaders != null) {
                            // getFirstInBackground reports an empty relation as an
                            // OBJECT_NOT_FOUND error, which is the only case below that shows the
                            // "No leaders found" toast.
                            leaders.getQuery().getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser guildLeader, ParseException e) {
                                    if (e == null) {
                                        guildLeader.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                            @Override
                                            public void done(ParseUser user, ParseException e) {
                                                if (e == null) {
                                                    if (user != null) {
                                                        // The avatar URL stays null when the user has no
                                                        // "avatar" file.
                                                        String avatarUrl = null;
                                                        ParseFile avatar = user.getParseFile("avatar");
                                                        if (avatar != null) {
                                                            avatarUrl = avatar.getUrl();
                                                        }

                                                        // The DBUser is built from the fetched user's fields
                                                        // plus the current time, and carries the user into
                                                        // the chat activity as a parcel.
                                                        DBUser dbuser = new DBUser(
                                                                -1L,
                                                                new Date().getTime(),
                                                                user.getInt("age"),
                                                                user.getInt("gender"),
                                                                user.getObjectId(),
                                                                user.getString("firstName"),
                                                                user.getString("lastName"),
                                                                user.getEmail(),
                                                                avatarUrl,
                                                                user.getString("timezone"),
                                                                user.getString("location")
                                                        );

                                                        // The QuickBlox id comes from the user's "qbid"
                                                        // field and is set separately because the
                                                        // constructor does not take it.
                                                        dbuser.setQbId(user.getInt("qbid"));

                                                        pd.dismiss();

                                                        Bundle args = new Bundle();
                                                        args.putParcelable("extraUser", dbuser);

                                                        Intent i = new Intent(getActivity(), NewChatMessageActivity.class);
                                                        i.putExtras(args);
                                                        startActivity(i);

                                                        Log.d(TAG, "Leader of the guild '" + mSelectedGuild.getName() + "' is " + user.getUsername());
                                                    }
                                                    else {
                                                        Log.e(TAG, "Cannot fetch guild leader: no such user - " + mSelectedGuild.getLeaderObjectId());
                                                        pd.dismiss();
                                                    }
                                                }
                                                else {
                                                    Log.e(TAG, "Cannot fetch guild leader: " + e.getLocalizedMessage());
                                                    e.printStackTrace();
                                                    pd.dismiss();
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        Log.e(TAG, "Cannot fetch leaders to find leader: " + e.getLocalizedMessage() + " [" + e.getCode() + "]");
                                        e.printStackTrace();
                                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                            Utils.showShortToast(getActivity(), "No leaders found");
                                        }
                                        pd.dismiss();
                                    }
                                }
                            });
                        }
                    }
                    else {
                        Log.e(TAG, "Cannot fetch guild to find leader: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        pd.dismiss();
                    }
                }
            });
        }
    }

    @OnClick(R.id.guild_wall_btn_media)
    public void onShowMedia() {
        if (mSelectedGuild != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("extraGuild", mSelectedGuild);
            mCallback.showFragment(GuildMediaFragment.class.getName(), bundle, true);
        }
    }

    /**
     * Requires an attached fragment, because getLoaderManager needs a host. The first call creates
     * the loader; later calls restart it, so onCreateLoader re-queries with the current guild and
     * user.
     */
    private void updatePosts() {
        //load posts for the guild
        if (mSelectedGuild != null && isAdded()) {
            Loader loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID, null, this);
            }
            else {
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            }
        }
    }

    @Override
    public void onJoinGuild(boolean isMember) {
        if (isMember) {
            Utils.showShortToast(getActivity(), R.string.you_joined_guild);
            if (mSelectedGuild != null) {
                ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
                final ParseClient client = ParseClient.getInstance();
                client.getGuildMembersCount(guild, new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        // The count can arrive after the fragment has been detached; the early
                        // return stops getString and the view updates from running without a host.
                        if (!isAdded()) return;
                        if (e == null) {
                            // Uses the members_template string here, while updateGuildData formats
                            // the count with FormatUtils.getMembersCountLabel.
                            tvMembersCount.setText(getString(R.string.members_template, count));
                            mSelectedGuild.setMembersCount(count);
                        }
                        else {
                            e.printStackTrace();
                            Log.e(TAG, "Cannot update members count: " + e.getLocalizedMessage());
                        }
                    }
                });

                // The member adapter replaces the non-member one on the list; mAdapter is kept and
                // still receives cursors in onLoadFinished.
                mMemberAdapter = new PostMAdapter(getActivity(), this, null, mHandler);
                mHandler.setAdapter(mMemberAdapter);
                listPosts.setAdapter(mMemberAdapter);
                updatePosts();
            }
        }
        changePanelsVisibility(isMember);

        if (!isMember) {
            btnJoin.setEnabled(true);
        }
    }

    @Override
    public void onAskJoinGuild(boolean requestWasSent) {
        // A sent request leaves the button disabled with "request was sent"; a failed one
        // re-enables it and keeps the current text.
        if (requestWasSent) {
            btnJoin.setEnabled(false);
            btnJoin.setText(R.string.request_was_sent);
        }
        else {
            btnJoin.setEnabled(true);
        }
    }

    @Override
    public void onBlock(int position) {
        // The position is not used; the whole list is re-queried from the local database.
        updatePosts();
    }

    //POST ADAPTER LOADER
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader comes from DBManager, scoped to the current Parse user and the selected
        // guild; updatePosts starts it only when the guild is non-null.
        return mManager.getPostsForGuild(ParseUser.getCurrentUser(), mSelectedGuild);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is given to each adapter that exists, since both may have been created after
        // a join.
        if (mMemberAdapter != null) {
            mMemberAdapter.setData(data);
        }
        if (mAdapter != null) {
            mAdapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the old cursor is about to become invalid, so both adapters drop their
        // reference to it.
        if (mMemberAdapter != null) {
            mMemberAdapter.setData(null);
        }
        if (mAdapter != null) {
            mAdapter.setData(null);
        }
    }
}
