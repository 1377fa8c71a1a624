/*
 * Shows another user's profile: header details, a friend button, a panel for writing on their wall
 * and a list of their wall posts. The user comes either as a parcelable in the arguments or as an
 * object id that is fetched from Parse before the views are filled. Once the user is known, the
 * friendship with the current user is queried remotely, mapped to a status of 0, 1 or 2, saved to
 * the local database, and used to choose which of two post adapters is fed by a single cursor
 * loader. Bus events for uploaded posts, comment results and the friend, unfriend and mute actions
 * all read and update the same selected-user field and the same views.
 */
package com.belnovo.guildbook.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.model.ParseRelations;
import com.belnovo.guildbook.ottoevents.GuildPostUploadedEvent;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PostActionsHandler;
import com.belnovo.guildbook.util.PostProfileAdapter;
import com.belnovo.guildbook.util.PostProfileNFAdapter;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the loader callback for the wall-post cursor and as the callback target of the unfriend
 * dialog, which it passes itself to.
 */
public class ProfileViewOtherFragment extends BottomBarDetailsFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        UnfriendUserDialog.UnfriendUserCallback {

    private static final String TAG = ProfileViewOtherFragment.class.getSimpleName();

    @BindView(R.id.profile_list_posts)
    RecyclerView listPosts;

    @BindView(R.id.profile_avatar)
    ImageView ivAvatar;

    @BindView(R.id.profile_name)
    TextView tvName;

    @BindView(R.id.profile_location)
    TextView tvLocation;

    @BindView(R.id.profile_timezone)
    TextView tvTimezone;

    @BindView(R.id.profile_btn_friends)
    Button btnFriends;

    @BindView(R.id.guild_wall_panel_write_smth)
    LinearLayout panelWriteSmth;

    private DBManager mManager;
    private PostProfileAdapter mAdapter;
    private PostProfileNFAdapter mOtherAdapter;
    private PostActionsHandler mHandler;
    private ParseClient mClient;
    private Bus mBus;

    /**
     * The profile being shown. It stays null until the arguments or the background fetch supply
     * it, so most handlers check it first.
     */
    private DBUser mSelectedUser;
    /**
     * Only set when the arguments carry no "extraUser" parcelable.
     */
    private String objectId;
    private ActionBar mBar;

    /**
     * Key of the wall-post loader in this fragment's LoaderManager; loadPosts uses it to choose
     * between starting and restarting the loader.
     */
    private static final int LOADER_ID = 107;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the report-user item from onCreateOptionsMenu appears.
        setHasOptionsMenu(true);
        mManager = DBManager.getInstance(getActivity());
        mClient = ParseClient.getInstance();
        mBus = GBApplication.getMainBus();

        Bundle arguments = getArguments();
        // "extraUser" takes precedence over "objectId". With neither key both fields stay null,
        // and setupViews does nothing beyond setting the layout manager.
        if (arguments != null) {
            if (arguments.containsKey("extraUser")) {
                mSelectedUser = arguments.getParcelable("extraUser");
            } else if (arguments.containsKey("objectId")) {
                objectId = arguments.getString("objectId");
            }
        }
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_view_other, container, false);
        ButterKnife.bind(this, view);
        setupBottomBar();
        AppCompatActivity appActivity = (AppCompatActivity) getActivity();
        if (appActivity != null) {
            mBar = appActivity.getSupportActionBar();
        }
        // Stays disabled until the relation-status callback in setupViews enables it, so a click
        // cannot act on a friend status that has not yet been confirmed by the server.
        btnFriends.setEnabled(false);
        if (objectId == null) {
            setupViews();
        } else {
            // createWithoutData builds an unfetched reference from the id alone. The fetch fills
            // it in, and DBManager turns it into a DBUser. On failure only the stack trace is
            // printed, leaving the views empty and the friend button disabled.
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, objectId);
            user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null) {
                        DBManager mgr = DBManager.getInstance(getActivity());
                        mSelectedUser = mgr.getUser(object);
                        setupViews();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_other_profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the report item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_report_user) {
            openReportUserDialog();
            result = true;
        } else {
            result =  super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void openReportUserDialog() {
        if (mSelectedUser == null) {
            return;
        }
        // The report dialog gets a reference built from the object id rather than the local
        // DBUser.
        ParseUser user = ParseUser.createWithoutData(ParseUser.class, mSelectedUser.getObjectId());
        ReportUserDialog dialog = new ReportUserDialog();
        dialog.setUser(user);
        dialog.show(getFragmentManager(), ReportUserDialog.class.getSimpleName());
    }

    /**
     * Builds a fresh handler and a PostProfileAdapter with no cursor, wires them to each other,
     * attaches the adapter and then loads posts into it. It is used when the user is a friend or
     * has a public profile.
     */
    private void setupFAdapter() {
        FragmentActivity context = getActivity();
        if (context != null) {
            mHandler = new PostActionsHandler(context, this);
            mAdapter = new PostProfileAdapter(context, this, null, mHandler);
            mHandler.setAdapter(mAdapter);
            listPosts.setAdapter(mAdapter);
            loadPosts();
        }
    }

    /**
     * Counterpart used for users who are neither friends nor public. mAdapter from an earlier
     * friend setup is not cleared, so both adapter fields can be set afterwards, and both then
     * receive cursors.
     */
    private void setupNFAdapter() {
        FragmentActivity context = getActivity();
        if (context != null) {
            mHandler = new PostActionsHandler(context, this);
            mOtherAdapter = new PostProfileNFAdapter(context, this, null, mHandler);
            mHandler.setAdapter(mOtherAdapter);
            listPosts.setAdapter(mOtherAdapter);
            loadPosts();
        }
    }

    private void setupViews() {
        listPosts.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (mSelectedUser != null) {
            // The title is built from the users_profile string with the first name filled in.
            mBar.setTitle(getString(R.string.users_profile, mSelectedUser.getFirstName()));
            // This first pass uses the cached friend status; the relation query below replaces it
            // once the server answers.
            changeLayoutFNF(mSelectedUser.isFriend());
            // Only friends or public profiles can be written on
            if (!mSelectedUser.isPublic() && !mSelectedUser.isFriend()) {
                panelWriteSmth.setVisibility(View.GONE);
            } else {
                panelWriteSmth.setVisibility(View.VISIBLE);
            }

            tvName.setText(FormatUtils.getFullName(mSelectedUser));
            tvLocation.setText(mSelectedUser.getLocation());
            String tz = mSelectedUser.getTimezone();
            if (tz != null) {
                TimeZone timeZone = TimeZone.getTimeZone(tz);
                if (timeZone != null) {
                    // Shows the short standard-time name in US English, for example
                    // "America/New_York" gives "EST" even in summer because the daylight flag is
                    // false.
                    tvTimezone.setText(timeZone.getDisplayName(false, TimeZone.SHORT, Locale.US));
                }
            }
            if (mSelectedUser.getImageUrl() != null) {
                // The avatar is scaled and cropped to a 200 by 200 square.
                Picasso.with(getActivity()).load(mSelectedUser.getImageUrl()).resize(200, 200).centerCrop().into(ivAvatar);
            }
            ParseUser selectedParseUser = ParseUser.createWithoutData(ParseUser.class, mSelectedUser.getObjectId());
            // Asks the server for the relation between the current user and this one. The callback
            // recomputes the status and then rebuilds the button, the write panel and the post
            // list.
            mClient.getRelationStatus(ParseUser.getCurrentUser(), selectedParseUser, new FindCallback<ParseRelations>() {
                @Override
                public void done(List<ParseRelations> objects, ParseException e) {
                    if (e == null && objects != null) {
                        if (objects.size() > 0) {
                            ParseRelations item = objects.get(0);
                            String status = item.getStatus();
                            String type = item.getType();
                            // Mapping of the first relation found: type "friend" with status
                            // "approved" gives 1, "waiting" gives 2 and any other status gives 0.
                            // A null type or status, an empty result or an error all give 0.
                            if (type == null || status == null) {
                                mSelectedUser.setIsFriend(0);
                            } else {
                                // A non-null type other than "friend" leaves the stored status
                                // unchanged.
                                if (type.equals("friend")) {
                                    if (status.equals("approved")) {
                                        mSelectedUser.setIsFriend(1);
                                    } else if (status.equals("waiting")) {
                                        mSelectedUser.setIsFriend(2);
                                    } else {
                                        mSelectedUser.setIsFriend(0);
                                    }
                                }
                            }
                        } else {
                            mSelectedUser.setIsFriend(0);
                        }
                    } else {
                        mSelectedUser.setIsFriend(0);
                    }
                    changeLayoutFNF(mSelectedUser.isFriend());
                    // The write panel and the adapter choice follow the same rule: friends or
                    // public profiles get the panel and PostProfileAdapter.
                    panelWriteSmth.setVisibility(mSelectedUser.isFriend() || mSelectedUser.isPublic() ? View.VISIBLE : View.GONE);
                    setupAdapters(mSelectedUser.isFriend() || mSelectedUser.isPublic());
                    // The resolved status is persisted locally before the button becomes usable.
                    mManager.saveDBUser(mSelectedUser);
                    btnFriends.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Unregistering on pause and registering on resume means bus events arrive only while the
        // fragment is in the foreground.
        mBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(this);
    }

    @Subscribe
    public void onPostAdded(GuildPostUploadedEvent event) {
        // Reacts only when the event's guildId equals this user's object id. A null postId reloads
        // the whole wall; otherwise only that one post is fetched.
        if (mSelectedUser != null && event != null && mSelectedUser.getObjectId().equals(event.guildId)) {
            if (event.postId == null) {
                loadPosts();
            } else {
                loadPost(event.postId);
            }
        }
    }

    private void loadPost(String postId) {
        ParseQuery<ParsePost> q = ParseQuery.getQuery(ParsePost.class);
        // Includes the author so that getCVForPost has the author data in the same response.
        q.whereEqualTo("objectId", postId);
        q.include("author");
        q.findInBackground(new FindCallback<ParsePost>() {
            @Override
            public void done(List<ParsePost> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        final ParsePost post = objects.get(0);
                        // The database insert runs off the main thread. A missing post or a query
                        // error is only logged.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                DBManager mgr = DBManager.getInstance(getActivity());
                                ContentValues values = Utils.getCVForPost(post, mgr);
                                mgr.insertValue(GuildBook.Posts.CONTENT_URI, values);
                                return null;
                            }
                        }.execute();
                    } else {
                        Log.e(TAG, "Cannot fetch new post: not found");
                    }
                } else {
                    Log.e(TAG, "Cannot fetch new post: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.guild_wall_panel_write_smth)
    public void onWriteSmth() {
        if (mSelectedUser != null) {
            Intent newPost = new Intent(getActivity(), NewPostActivity.class);
            newPost.putExtra("extraUser", mSelectedUser);
            // Starts the new-post screen with request code 1010; onActivityResult reacts only to
            // the comments request code.
            startActivityForResult(newPost, 1010);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.profile_btn_guilds)
    public void onBtnGuildsClick() {
        if (mSelectedUser != null) {
            Bundle args = new Bundle();
            args.putParcelable("extraUser", mSelectedUser);
            mCallback.showFragment(UserGuildsFragment.class.getName(), args, true);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.profile_btn_builds)
    public void onBtnBuildsClick() {
        if (mSelectedUser != null) {
            Bundle args = new Bundle();
            args.putParcelable("extraUser", mSelectedUser);
            mCallback.showFragment(UserBuildsFragment.class.getName(), args, true);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.profile_btn_friends)
    public void onBtnFriendClick() {
        if (mSelectedUser != null) {
            // Status 1 asks whether to unfriend, 0 sends a friend request and 2 only tells the
            // user a request is pending. Any other value does nothing.
            if (mSelectedUser.getFriendStatus() == 1) {
                UnfriendUserDialog dialog = new UnfriendUserDialog();
                // The dialog reports back through onUnfriend or onMute on this fragment.
                dialog.setContext(this);
                dialog.show(getFragmentManager(), UnfriendUserDialog.class.getName());
            } else if (mSelectedUser.getFriendStatus() == 0) {
                ParseUser newFriend = ParseUser.createWithoutData(ParseUser.class, mSelectedUser.getObjectId());
                mClient.makeFriend(ParseUser.getCurrentUser(), newFriend, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // A sent request is pending, so the status becomes 2. The button label
                            // follows that stored status, and the post list switches to the friend
                            // adapter.
                            mSelectedUser.setIsFriend(2);
                            changeLayoutFNF(true);
                            setupAdapters(true);
                            mManager.saveDBUser(mSelectedUser);
                        } else {
                            e.printStackTrace();
                            Utils.showShortToast(getActivity(), "Cannot add friend: " + e.getLocalizedMessage());
                        }
                    }
                });
            } else if (mSelectedUser.getFriendStatus() == 2) {
                Utils.showShortToast(getActivity(), R.string.friend_request_was_sent);
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.profile_btn_message)
    public void onSendMessage() {
        // Chat needs a QbId greater than zero. A null user also falls through to the toast.
        if (mSelectedUser != null && mSelectedUser.getQbId() > 0) {
            Bundle args = new Bundle();
            args.putParcelable("extraUser", mSelectedUser);
            Intent i = new Intent(getActivity(), NewChatMessageActivity.class);
            i.putExtras(args);
            startActivity(i);
        } else {
            Utils.showShortToast(getActivity(), "This user has not registered a chat account");
        }
    }

    private void changeLayoutFNF(boolean isFriend) {
        int drawableId = R.drawable.ic_add_friend;
        // The label comes from getFriendStatus(): 0 shows add friend, 1 shows friends, 2 shows
        // request sent, and other values keep the current text.
        switch (mSelectedUser.getFriendStatus()) {
            case 0:
                btnFriends.setText(R.string.add_friend);
                break;
            case 1:
                btnFriends.setText(R.string.friends);
                break;
            case 2:
                btnFriends.setText(R.string.request_was_sent);
                break;
            default:
                break;
        }
        btnFriends.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }

    private void setupAdapters(boolean isFriend) {
        // true selects PostProfileAdapter; false selects PostProfileNFAdapter.
        if (isFriend) {
            setupFAdapter();
        } else {
            setupNFAdapter();
        }
    }

    private void loadPosts() {
        if (mSelectedUser != null) {
            // initLoader would reuse an existing loader and its last cursor, while restartLoader
            // discards it and runs a new query. This matters after the adapters are rebuilt or a
            // post is uploaded.
            Loader loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode);
        if (requestCode == PostActionsHandler.RESULT_CODE_COMMENTS) {
            if (data != null) {
                // Without a "position" extra this falls back to -1.
                int position = data.getIntExtra("position", -1);
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(position);
                }
                if (mOtherAdapter != null) {
                    mOtherAdapter.notifyItemChanged(position);
                }
            } else {
                // With no result data, both adapters are refreshed completely.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                if (mOtherAdapter != null) {
                    mOtherAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null user yields a null loader; loadPosts only starts the loader when a user is set.
        CursorLoader postsForUserWall = null;
        if (mSelectedUser != null) {
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, mSelectedUser.getObjectId());
            postsForUserWall = mManager.getPostsForUserWall(user);
        }
        return postsForUserWall;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Either adapter, or both, may exist, so the cursor goes to each one present.
        if (mAdapter != null) {
            mAdapter.setData(data);
        }
        if (mOtherAdapter != null) {
            mOtherAdapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapters' reference to the cursor when the loader resets it.
        if (mAdapter != null) {
            mAdapter.setData(null);
        }
        if (mOtherAdapter != null) {
            mOtherAdapter.setData(null);
        }
    }

    @Override
    public void onUnfriend() {
        if (mSelectedUser != null) {
            ParseUser oldFriend = ParseUser.createWithoutData(ParseUser.class, mSelectedUser.getObjectId());
            mClient.unfriend(ParseUser.getCurrentUser(), oldFriend, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The local status is cleared only after the server confirms the deletion.
                        // After that the write panel depends only on whether the profile is
                        // public.
                        mSelectedUser.setIsFriend(0);
                        mManager.saveDBUser(mSelectedUser);
                        changeLayoutFNF(mSelectedUser.isFriend());
                        panelWriteSmth.setVisibility(mSelectedUser.isPublic() ? View.VISIBLE : View.GONE);
                        setupAdapters(mSelectedUser.isFriend() || mSelectedUser.isPublic());
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onMute() {
        if (mSelectedUser != null) {
            // Asks for confirmation first. The positive button blocks the user on the server and
            // then marks them blocked locally; cancel does nothing.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.sure_mute_user)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ParseUser blockedUser = ParseUser.createWithoutData(ParseUser.class, mSelectedUser.getObjectId());
                            mClient.blockUser(ParseUser.getCurrentUser(), blockedUser, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        mManager.setUserBlocked(mSelectedUser);
                                        Utils.showShortToast(getActivity(), "User was muted");
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
        }
    }
}
