/*
 * Shows another user's profile: a header built from the DBUser passed as the "extraUser" argument,
 * a button showing whether the current user has friended them, and a three-column grid of the
 * games that user has builds for. onCreate reads the argument and gets the DBManager and
 * ParseClient instances, onCreateView binds the views and fetches the action bar, and setupViews
 * fills the header, asks the server about the friendship, installs the adapter and starts
 * loadBuilds. loadBuilds fetches the user's builds and collapses repeated game names. loadGames
 * then resolves those names to Game rows off the main thread and hands them to the adapter.
 * Friend, unfriend and mute actions change the server first and update the local cache only on
 * success.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.Game;
import com.belnovo.guildbook.model.ParseBuild;
import com.belnovo.guildbook.model.ParseRelations;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.SpacesItemDecoration;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UserBuildsFragment extends BottomBarDetailsFragment implements UnfriendUserDialog.UnfriendUserCallback {

    // views
    @BindView(R.id.profile_avatar) ImageView ivAvatar;
    @BindView(R.id.profile_name) TextView tvName;
    @BindView(R.id.profile_location) TextView tvLocation;
    @BindView(R.id.profile_timezone) TextView tvTimezone;
    @BindView(R.id.profile_btn_friends) Button btnFriends;
    @BindView(R.id.profile_list_games) RecyclerView listGames;
    @BindView(R.id.empty_view_loader)
    ProgressBar pbLoader;
    @BindView(R.id.empty_view_text)
    TextView tvEmptyText;

    // vars
    private GamesAdapter mAdapter;
    private DBManager mManager;
    /**
     * Null when the argument is absent; setupViews, loadBuilds and every click handler then do
     * nothing.
     */
    private DBUser mUser;
    private ParseClient mClient;
    /**
     * Set in onCreateView only when the host activity is present; setupViews writes the screen
     * title into it.
     */
    private ActionBar mBar;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle p = getArguments();
        if (p != null && p.containsKey("extraUser")) {
            mUser = p.getParcelable("extraUser");
        }

        mManager = DBManager.getInstance(getActivity());
        mClient = ParseClient.getInstance();
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_builds, container, false);
        // Binding fills the @BindView fields and hooks up the button clicks. It must come before
        // setupViews, which writes to those views.
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            mBar = act.getSupportActionBar();
        }

        setupViews();
        return root;
    }

    private void setupViews() {
        if (mUser != null) {
            mBar.setTitle(getString(R.string.users_builds, mUser.getFirstName()));


            tvName.setText(FormatUtils.getFullName(mUser));
            tvLocation.setText(mUser.getLocation());
            // The label uses the short standard-time name in US English, so "America/New_York"
            // shows "EST" even in summer because daylight is passed as false. TimeZone.getTimeZone
            // returns GMT, not null, for an id it does not know, so an unknown id shows GMT.
            String timezoneId = mUser.getTimezone();
            if (timezoneId != null) {
                TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
                if (timeZone != null) {
                    tvTimezone.setText(getString(R.string.timezone_label, timeZone.getDisplayName(false, TimeZone.SHORT, Locale.US)));
                }
            }

            // Without an image URL the avatar keeps whatever the layout shows; otherwise the image
            // is scaled to 200x200 pixels and center-cropped.
            if (mUser.getImageUrl() != null) {
                Picasso.with(getActivity()).load(mUser.getImageUrl())
                        .resize(200, 200)
                        .centerCrop()
                        .into(ivAvatar);
            }

            // createWithoutData builds a pointer holding only the objectId, which is enough to
            // reference the user in the query without fetching the user.
            ParseUser u2 = ParseUser.createWithoutData(ParseUser.class, mUser.getObjectId());
            mClient.isFriend(ParseUser.getCurrentUser(), u2, new FindCallback<ParseRelations>() {
                @Override
                public void done(List<ParseRelations> objects, ParseException e) {
                    // An error keeps the stored state and caches nothing. An empty result counts
                    // as "not a friend". The answer is cached locally before the button is redrawn.
                    if (e != null) {
                        e.printStackTrace();
                        changeLayoutFNF(mUser.isFriend());
                        return;
                    }
                    if (objects != null && objects.size() > 0) {
                        mUser.setIsFriend(1);
                    } else {
                        mUser.setIsFriend(0);
                    }
                    mManager.saveDBUser(mUser);
                    changeLayoutFNF(mUser.isFriend());
                }
            });

            // Three games per row, separated by 4dp converted to whole pixels: density 2.0 gives
            // 8px, and density 2.625 gives 10.5, which the cast truncates to 10.
            GridLayoutManager glm = new GridLayoutManager(getActivity(), 3);
            listGames.setLayoutManager(glm);

            float density = getActivity().getResources().getDisplayMetrics().density;
            SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration((int) (4 * density));
            listGames.addItemDecoration(spacesItemDecoration);
            // The adapter starts with no data, so the grid stays empty until loadGames calls
            // setData.
            mAdapter = new GamesAdapter(getActivity(), null, new GamesAdapter.OnBuildClickListener() {
                @Override
                public void onBuildClick(int position) {
                    // A click can report position -1 while the list is changing; getItem returns
                    // null for it, so such a click opens nothing.
                    if (mAdapter != null && mUser != null) {
                        Game g = mAdapter.getItem(position);
                        if (g != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("extraGame", g);
                            bundle.putParcelable("extraUser", mUser);
                            mCallback.showFragment(MyBuildsFragment.class.getName(), bundle, true);
                        }
                    }
                }
            });
            listGames.setAdapter(mAdapter);

            loadBuilds();
        }
    }

    /**
     * Shows the loader and hides the empty text while the request runs; the callback or loadGames
     * later hides the loader and may show the "no builds" text.
     */
    private void loadBuilds() {
        if (mClient != null && mUser != null) {
            pbLoader.setVisibility(View.VISIBLE);
            tvEmptyText.setVisibility(View.GONE);
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, mUser.getObjectId());

            mClient.getBuildsGamesForUser(user, new FindCallback<ParseBuild>() {
                @Override
                public void done(List<ParseBuild> objects, ParseException e) {
                    // A failed request and an empty list both end in the same "no builds" state.
                    if (e == null) {
                        ArrayList<String> games = new ArrayList<>();
                        String prevName = null;
                        if (objects != null) {
                            if (objects.size() == 0) {
                                pbLoader.setVisibility(View.GONE);
                                tvEmptyText.setText(R.string.no_builds);
                                tvEmptyText.setVisibility(View.VISIBLE);
                            } else {
                                // A name is dropped only when it matches the previous build's
                                // name, ignoring case, and the first spelling in a run is kept.
                                // Builds for "Dota", "dota", "Halo", "Dota" give ["Dota", "Halo",
                                // "Dota"], so a repeat separated by another game stays in the
                                // list.
                                for (ParseBuild build : objects) {
                                    if (prevName != null) {
                                        if (!prevName.toLowerCase().equals(build.getGame().toLowerCase())) {
                                            games.add(build.getGame());
                                        }
                                    } else {
                                        games.add(build.getGame());
                                    }
                                    prevName = build.getGame();
                                }
                                loadGames(games);
                            }
                        }
                    } else {
                        e.printStackTrace();
                        pbLoader.setVisibility(View.GONE);
                        tvEmptyText.setText(R.string.no_builds);
                        tvEmptyText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * getGamesByNames runs in doInBackground, off the main thread, and onPostExecute updates the
     * views on the main thread. Its result parameter shadows the list of names. A null result or
     * an empty one shows the "no builds" text; a non-empty one fills the grid.
     */
    private void loadGames(final ArrayList<String> games) {
        new AsyncTask<Void, Void, ArrayList<Game>>() {
            @Override
            protected ArrayList<Game> doInBackground(Void... voids) {
                return (mManager != null && games != null) ? mManager.getGamesByNames(games) : null;
            }

            @Override
            protected void onPostExecute(ArrayList<Game> games) {
                pbLoader.setVisibility(View.GONE);
                if (games != null) {
                    mAdapter.setData(games);
                    if (games.size() == 0) {
                        tvEmptyText.setText(R.string.no_builds);
                        tvEmptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvEmptyText.setText(R.string.no_builds);
                    tvEmptyText.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Opens the user's guild list with the same user argument; nothing happens while the user is
     * unknown.
     */
    @OnClick(R.id.profile_btn_guilds)
    public void onBtnGuildsClick() {
        if (mUser != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("extraUser", mUser);
            mCallback.showFragment(UserGuildsFragment.class.getName(), bundle, true);
        }
    }

    /**
     * For a friend, the button asks for confirmation: the dialog is handed this fragment, which
     * implements the dialog's callback interface through onUnfriend and onMute. For anyone else it
     * adds the friendship at once. On success it sets the flag, saves the user locally and redraws
     * the button; on failure it only shows a toast with the server message.
     */
    @OnClick(R.id.profile_btn_friends)
    public void onBtnFriendClick() {
        if (mUser != null) {
            if (mUser.isFriend()) {
                UnfriendUserDialog dialog = new UnfriendUserDialog();
                dialog.setContext(this);
                dialog.show(getFragmentManager(), UnfriendUserDialog.class.getName());
            } else {
                ParseUser newFriend = ParseUser.createWithoutData(ParseUser.class, mUser.getObjectId());
                mClient.makeFriend(ParseUser.getCurrentUser(), newFriend, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            mUser.setIsFriend(1);
                            mManager.saveDBUser(mUser);
                            changeLayoutFNF(true);
                        } else {
                            e.printStackTrace();
                            Utils.showShortToast(getActivity(), "Cannot add friend: " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the friendship on the server, then clears the flag, saves the user and redraws the
     * button. On failure it only logs, so the button still shows the user as a friend.
     */
    @Override
    public void onUnfriend() {
        if (mUser != null) {
            ParseUser oldFriend = ParseUser.createWithoutData(ParseUser.class, mUser.getObjectId());
            mClient.unfriend(ParseUser.getCurrentUser(), oldFriend, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        mUser.setIsFriend(0);
                        mManager.saveDBUser(mUser);
                        changeLayoutFNF(false);
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Blocks the user on the server and, on success, marks them blocked in the local database. The
     * friend flag and the button are left unchanged.
     */
    @Override
    public void onMute() {
        if (mUser != null) {
            ParseUser blockedUser = ParseUser.createWithoutData(ParseUser.class, mUser.getObjectId());
            mClient.blockUser(ParseUser.getCurrentUser(), blockedUser, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        mManager.setUserBlocked(mUser);
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sets the friend button's text and its left icon together; the zeros mean no icon on the top,
     * right or bottom.
     */
    private void changeLayoutFNF(boolean friend) {
        btnFriends.setText(friend ? R.string.friends : R.string.add_friend);
        int resource = friend ? R.drawable.ic_friend : R.drawable.ic_add_friend;
        btnFriends.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
    }

    /**
     * Grid adapter over a list of Game rows; a null list counts as empty. setData stores the
     * caller's list as given, without copying, and refreshes every cell.
     */
    public static class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.ViewHolder> {

        Context mContext;
        LayoutInflater mInflater;
        ArrayList<Game> mData;
        OnBuildClickListener mListener;

        public GamesAdapter(Context context, ArrayList<Game> data, OnBuildClickListener listener) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mData = data;
            this.mListener = listener;
        }

        public void setData(ArrayList<Game> data) {
            this.mData = data;
            notifyDataSetChanged();
        }

        public Game getItem(int position) {
            // Returns null when there is no data or the position is outside the list.
            return (mData != null && position >= 0 && position < mData.size()) ? mData.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.item_main_gv_guilds, parent, false);
            return new ViewHolder(itemView, mListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // mData is read without a null check; this works because getItemCount reports zero
            // cells while mData is null.
            Game item = mData.get(position);
            if (item != null) {
                if (item.getBoxL() != null) {
                    Picasso.with(mContext).load(item.getBoxL())
                            .resize(150, 150)
                            .centerCrop()
                            .into(holder.ivPoster);
                } else {
                    // A recycled cell may still have a download pending for an earlier game's box
                    // art. Cancelling it before clearing the image keeps the old picture from
                    // landing on this cell later.
                    Picasso.with(mContext).cancelRequest(holder.ivPoster);
                    holder.ivPoster.setImageDrawable(null);
                }
                holder.tvName.setText(FormatUtils.capWords(item.getName()));
            }
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }

        /**
         * Holds one grid cell. The layout's guild-count view is hidden here because this grid
         * never fills it.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.item_main_gv_poster)
            ImageView ivPoster;
            @BindView(R.id.item_main_gv_game_title)
            TextView tvName;
            @BindView(R.id.item_main_gv_guilds_number)
            TextView tvGuilds;

            OnBuildClickListener listener;

            public ViewHolder(View itemView, OnBuildClickListener listener) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                tvGuilds.setVisibility(View.GONE);
                this.listener = listener;

                // The position is read at click time, not at bind time, so it follows later
                // inserts or moves. It is -1 when the cell is no longer in the adapter.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewHolder.this.listener != null) {
                            ViewHolder.this.listener.onBuildClick(getAdapterPosition());
                        }
                    }
                });
            }
        }

        /**
         * Receives the adapter position of a tapped cell; the fragment turns it into a Game
         * through getItem.
         */
        interface OnBuildClickListener {
            void onBuildClick(int position);
        }
    }
}
