/*
 * Shows the signed-in user's profile header and a list of their posts. onCreate caches the current
 * ParseUser and the DBManager, and onCreateView wires the RecyclerView with a PostProfileAdapter,
 * a PostActionsHandler and an endless scroll listener whose page requests go to loadMore. Posts
 * arrive by two paths. loadMore starts ParseService to fetch a page for the Posts content URI,
 * while the cursor loader reads cached rows back from CONTENT_URI_UNBLOCKED and hands each cursor
 * to the adapter. onResume refreshes the header fields from the server and restarts the loader.
 */
package com.belnovo.guildbook.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.util.EndlessRecyclerViewScrollListener;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PostActionsHandler;
import com.belnovo.guildbook.util.PostProfileAdapter;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseService;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

public class ProfileViewSelfFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ProfileViewSelfFragment.class.getSimpleName();
    //--

    @BindView(R.id.profile_avatar)
    ImageView ivAvatar;
    @BindView(R.id.profile_name)
    TextView tvName;
    @BindView(R.id.profile_location)
    TextView tvLocation;
    @BindView(R.id.profile_timezone)
    TextView tvTimezone;
    @BindView(R.id.profile_list_posts)
    RecyclerView listPosts;

    /**
     * Created with each view in onCreateView; it calls loadMore with the page and item count it
     * reports.
     */
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Set in onCreate and replaced by the fetched copy in updateProfileInfo. When it is null,
     * nobody is signed in, so no posts are requested and the loader is never started.
     */
    private ParseUser mCurrentUser;
    private DBManager mManager;
    private PostProfileAdapter mAdapter;
    private PostActionsHandler mHandler;

    //-- Loader fields
    private static final int LOADER_ID = 107;

    //-- Content Observer
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    };

    //--
    // Overridden methods
    //--

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null when no one is signed in; onCreateView and onResume check this before
        // requesting data.
        mCurrentUser = ParseUser.getCurrentUser();
        mManager = DBManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_view_self, container, false);
        ButterKnife.bind(this, root);

        LinearLayoutManager mgr = new LinearLayoutManager(getActivity());

        // The listener reuses mgr, the same manager set on listPosts below, so its item counts
        // match what the list shows.
        scrollListener = new EndlessRecyclerViewScrollListener(mgr) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadMore(page, totalItemsCount);
            }
        };

        // The handler and the adapter refer to each other: the adapter is built with the handler
        // for post actions, then the handler gets the adapter back.
        mHandler = new PostActionsHandler(getActivity(), this);
        mAdapter = new PostProfileAdapter(getActivity(), this, null, mHandler);
        mHandler.setAdapter(mAdapter);

        listPosts.setLayoutManager(mgr);
        listPosts.setAdapter(mAdapter);
        listPosts.addOnScrollListener(scrollListener);

        // Both the loader and the first server page start here, so onResume, which runs
        // afterwards, finds the loader already present and restarts it.
        if (mCurrentUser != null) {
            loadPosts();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, even with no user; updateProfileInfo skips the fetch itself when
        // offline or signed out.
        updateProfileInfo();

        //-- Request data, as in onCreateView only with someone signed in
        if (mCurrentUser == null) return;
        // Restarting re-runs onCreateLoader, which moves the one-hour cache cutoff forward to the
        // current time.
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader == null) {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Refreshes the header from the server copy of the user. When offline or signed out nothing
     * happens, and the header keeps its current text.
     */
    private void updateProfileInfo() {

        if (Utils.isInternetAvailable(getActivity()) && mCurrentUser != null) {
            mCurrentUser.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser updatedCurrentUser, ParseException e) {
                    // On error the old mCurrentUser is kept, so the header is still filled from
                    // its cached fields.
                    if (e == null && updatedCurrentUser != null) {
                        mCurrentUser = updatedCurrentUser;
                    } else if (e != null) {
                        Log.e(TAG, e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    // The callback arrives later; if the fragment was detached meanwhile, the
                    // bound views and getActivity() may no longer be usable, so it stops here.
                    if (!isAdded()) return;

                    // Each field is set only when its key exists; a missing key leaves the view's
                    // earlier text in place.
                    if (mCurrentUser.has("firstName")
                            && mCurrentUser.has("lastName")) {
                        tvName.setText(FormatUtils.getFullName(mCurrentUser));
                    }

                    if (mCurrentUser.has("location")) {
                        tvLocation.setText(mCurrentUser.getString("location"));
                    }

                    if (mCurrentUser.has("timezone")) {
                        tvTimezone.setText(FormatUtils.getTimezoneLabel(mCurrentUser, getActivity()));
                    }

                    if (mCurrentUser.has("avatar")) {
                        ParseFile avatar = mCurrentUser.getParseFile("avatar");
                        if (avatar != null) {
                            // Picasso scales the image to 200 by 200 pixels and crops the centre,
                            // so it fills the square without distortion.
                            int size = 200;
                            Picasso.with(getActivity())
                                    .load(avatar.getUrl())
                                    .resize(size, size)
                                    .centerCrop()
                                    .into(ivAvatar);
                        }
                    }
                }
            });
        }
    }

    //--
    // Pagination
    //--

    private void loadMore(int page, int totalItemsCount) {
        // The footer is shown while the request runs and is hidden by onLoadFinished when rows
        // arrive, or by the timer below.
        mAdapter.setFooterVisible(true);

        // The skip count is one less than the item count the listener reports; for example, 11
        // items give a skip of 10, with a limit of 10 per request.
        int totalSkipItems = totalItemsCount - 1;
        // The request carries the Posts content URI, the skip, a page size of 10 and the user's
        // object id. Results reach the list only through the cursor loader, not through this
        // method.
        Intent update = new Intent(getActivity(), ParseService.class);
        update.setAction("com.belnovo.guildbook.web.action.UPDATE");
        update.putExtra("com.belnovo.guildbook.web.extra.UPDATE_URI", GuildBook.Posts.CONTENT_URI.toString());
        update.putExtra("com.belnovo.guildbook.web.extra.SKIP", totalSkipItems);
        update.putExtra("com.belnovo.guildbook.web.extra.LIMIT", 10);
        update.putExtra("extraUser", mCurrentUser.getObjectId());
        getActivity().startService(update);

        //-- Remove loading item after specified period of time
        final Handler handler = new Handler();
        // Hides the footer after 10,000 ms even when no rows arrive, so a failed or empty fetch
        // does not leave it showing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.setFooterVisible(false);
            }
        }, 10000L);

        Log.d(TAG, "Querying for more posts, total items = " + totalItemsCount + ", skipping " + totalSkipItems + "...");
    }

    //--
    // Click handlers
    //--
    @OnClick(R.id.profile_btn_friends)
    public void showFriends() {
        // Each button opens another screen through the host callback from BaseFragment, passing
        // the fragment class name and no arguments.
        mCallback.showFragment(ProfileFriendsFragment.class.getName(), null, true);
    }

    @OnClick(R.id.profile_btn_edit)
    public void editProfile() {
        mCallback.showFragment(EditProfileFragment.class.getName(), null, true);
    }

    @OnClick(R.id.profile_btn_builds)
    public void showBuilds() {
        mCallback.showFragment(MyBuildsFragment.class.getName(), null, true);
    }

    /**
     * Called only from onCreateView. It starts or restarts the cached-posts loader, then asks the
     * server for the first page with loadMore(0, 0).
     */
    private void loadPosts() {
        if (mCurrentUser != null) {
            //-- Request data
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            }

            loadMore(0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: " + requestCode);

        // A result with data updates only the row at its "position" extra, which defaults to -1
        // when absent; a result without data redraws every row.
        if (requestCode == PostActionsHandler.RESULT_CODE_COMMENTS) {
            if (data != null) {
                int position = data.getIntExtra("position", -1);
                if (mAdapter != null) {
                    mAdapter.notifyItemChanged(position);
                }
            } else {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //--
    // Cursor Loader
    //--

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cutoff for cached rows is 3,600,000 ms (one hour) before now; for example, at now =
        // 10,000,000 ms only rows with cacheUpdatedAt of at least 6,400,000 are read.
        long lastAcceptableCacheUpdate = System.currentTimeMillis() - 3600000L;
        // Selects posts the user wrote, posted on their wall or shared, that are not blocked
        // (isBlocked is 0 or NULL). The user's object id fills the first three placeholders and
        // the cutoff fills the fourth; rows come newest first by createdAt.
        return new CursorLoader(getActivity(),
                GuildBook.Posts.CONTENT_URI_UNBLOCKED,
                GuildBook.Posts.DEFAULT_PROJECTION,
                " ( posts.authorObjectId=? OR posts.userWall = ? OR posts.userShared = ? ) AND (posts.isBlocked = 0 OR posts.isBlocked IS NULL ) AND posts.cacheUpdatedAt >= ?",
                new String[]{
                        mCurrentUser.getObjectId(),
                        mCurrentUser.getObjectId(),
                        mCurrentUser.getObjectId(),
                        String.valueOf(lastAcceptableCacheUpdate)},
                "createdAt DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each cursor holds the whole list, so it replaces the rows; on reset the adapter is
        // cleared with null.
        mAdapter.setData(data);
        mAdapter.setFooterVisible(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loading footer is hidden as well, so it does not stay over the emptied list.
        mAdapter.setData(null);
        mAdapter.setFooterVisible(false);
    }
}
