/*
 * Shows the members of one guild in a searchable list, marking leaders and co-leaders and offering
 * an add-friend button on rows that are not yet friends. onCreate reads the guild from the
 * arguments. onCreateView binds the views, builds an empty MembersAdapter and starts
 * loadMembersData, whose separate background requests each push their result into the adapter as
 * it arrives. The full list stays in mMembers while the adapter shows either that list or a
 * filtered copy from onSearch; emptying the search field restores the full list.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GuildMembersFragment extends BottomBarDetailsFragment {
    private static final String TAG = GuildMembersFragment.class.getSimpleName();

    @BindView(R.id.members_et_search) EditText etSearch;
    @BindView(R.id.members_count) TextView tvMembersCount;
    @BindView(R.id.members_list) RecyclerView membersList;
    @BindView(R.id.members_empty_view) TextView tvEmptyView;

    private LinearLayoutManager mManager;
    private MembersAdapter mAdapter;
    /**
     * Holds the unfiltered result of the last successful members load. Searches always filter from
     * it, and its size is shown again once the search field is emptied.
     */
    private List<ParseUser> mMembers;
    /**
     * Holds the guild passed under "extraGuild"; when it is absent, no members load starts.
     */
    private DBGuild mSelectedGuild;

    private DBManager mDBManager;
    private ParseUser mCurrentUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMembers = new ArrayList<>();
        // This is null when nobody is signed in. Add-friend clicks are then ignored, and friends
        // never load, so every add-friend button stays hidden.
        mCurrentUser = ParseUser.getCurrentUser();
        mDBManager = DBManager.getInstance(getActivity());

        Bundle args = getArguments();

        if (args != null && args.containsKey("extraGuild"))
            mSelectedGuild = (DBGuild) args.getParcelable("extraGuild");
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guild_members, container, false);

        ButterKnife.bind(this, view);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null)
                actionBar.setTitle(R.string.members);
        }

        mManager = new LinearLayoutManager(getActivity());

        // The adapter starts with no data, so the list stays empty until the members request
        // returns. The current user's id is passed so that, once friends load, the user's own row
        // offers no add-friend button.
        mAdapter = new MembersAdapter(getActivity(), null,
                                        new MembersAdapter.ViewHolder.OnMemberClickListener() {
            @Override
            public void onMemberClick(int position) {
                // getAdapterPosition() is negative while a row's position is pending, so those
                // taps are dropped.
                if (mAdapter != null && position >= 0) {
                    ParseUser puser = mAdapter.getUserAtPosition(position);

                    if (puser != null) {
                        // Tapping your own row opens the self-profile screen. Any other member
                        // opens the other-user profile, but only when mDBManager returns a DBUser
                        // for them; otherwise the tap does nothing.
                        if (mCurrentUser != null && mCurrentUser.getObjectId().equals(puser.getObjectId()))
                            mCallback.showFragment(ProfileViewSelfFragment.class.getName(), null, true);
                        else {
                            DBUser user = mDBManager.getUser(puser);

                            if (user != null) {
                                Bundle args = new Bundle();

                                args.putParcelable("extraUser", user);

                                mCallback.showFragment(ProfileViewOtherFragment.class.getName(), args, true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onAddFriendClick(final int position) {
                if (mAdapter != null && mCurrentUser != null) {
                    final ParseUser puser = mAdapter.getUserAtPosition(position);

                    if (puser != null) {
                        ParseClient client = ParseClient.getInstance();

                        // Once makeFriend succeeds, the member's id is added to the friend set and
                        // only that row is rebound, which hides its button. On failure the button
                        // stays visible.
                        client.makeFriend(mCurrentUser, puser, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null && mAdapter != null) {
                                    mAdapter.addFriend(puser.getObjectId());
                                    mAdapter.notifyItemChanged(position);
                                }
                            }
                        });
                    }
                }
            }
        }, mCurrentUser != null ? mCurrentUser.getObjectId() : null);

        membersList.setLayoutManager(mManager);
        membersList.setAdapter(mAdapter);

        tvMembersCount.setText(FormatUtils.getMembersCountLabel(0, getActivity()));

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied field, ignoring whitespace, is handled here; typed text filters
                // only on the search action or the search button.
                if (etSearch.getText().toString().trim().equals("")) { // reset search result
                    // With no stored list, a fresh load starts instead of a restore.
                    if (mMembers == null) {
                        if (mSelectedGuild != null)
                            loadMembersData();
                    } else {
                        if (mAdapter != null)
                            mAdapter.setData(mMembers);

                        tvMembersCount.setText(FormatUtils.getMembersCountLabel(mMembers.size(),
                                                                                    getActivity()));
                    }
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // Only the keyboard's search action is consumed; returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch();

                    result = true;
                }

                return result;
            }
        });

        if (mSelectedGuild != null)
            loadMembersData();

        return view;
    }

    /**
     * Starts three independent background requests for mSelectedGuild, which must be non-null: the
     * member list, the guild object (then its leaders and co-leaders relations), and the current
     * user's friends. They can finish in any order. Each callback hands its result straight to the
     * adapter, whose setters work whether the members arrived first or not, so labels and buttons
     * fill in as the results come.
     */
    private void loadMembersData() {
        tvEmptyView.setText(getString(R.string.loading));

        // Builds a guild reference from the object id alone. The fetchIfNeededInBackground call
        // below loads the fields needed to read its relations.
        ParseGuild guild = ParseGuild.createWithoutData(ParseGuild.class, mSelectedGuild.getObjectId());
        ParseClient client = ParseClient.getInstance();

        client.getMembersList(guild, null, new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // A result that arrives after the fragment is detached is ignored, because
                // getString needs an attached fragment.
                if (!isAdded()) return;
                if (e == null) {
                    // The result is stored even when it is empty, and it becomes the new base for
                    // searches.
                    mMembers = objects;

                    // setData and the count label are updated only for a non-empty list; otherwise
                    // the empty view reports that there are no members.
                    if (objects != null && objects.size() > 0) {
                        tvEmptyView.setText("");

                        mAdapter.setData(objects);

                        tvMembersCount.setText(FormatUtils.getMembersCountLabel(objects.size(), getActivity()));
                    } else
                        tvEmptyView.setText(getString(R.string.no_members));
                } else {
                    e.printStackTrace();
                    Log.e(TAG, "Cannot load members list: " + e.getLocalizedMessage());

                    tvEmptyView.setText(getString(R.string.err_cannot_load_members_list,
                            e.getLocalizedMessage()));
                }
            }
        });

        guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
            @Override
            public void done(ParseGuild object, ParseException e) {
                // Leaders and co-leaders come from two relations on the fetched guild, queried
                // separately. A failure in either leaves only that marking off.
                if (e == null && object != null) {
                    ParseRelation<ParseUser> leaders = object.getRelation("leaders");

                    leaders.getQuery().findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if (e == null && objects != null) {
                                // Only object ids are kept, so the adapter can test each row
                                // cheaply while binding.
                                HashSet<String> leaders = new HashSet<>();

                                for (ParseUser leader : objects)
                                    leaders.add(leader.getObjectId());

                                if (mAdapter != null)
                                    mAdapter.setLeaders(leaders);
                            }
                        }
                    });

                    ParseRelation<ParseUser> coleaders = object.getRelation("coleaders");

                    coleaders.getQuery().findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if (e == null && objects != null) {
                                HashSet<String> coleaders = new HashSet<>();

                                for (ParseUser leader : objects)
                                    coleaders.add(leader.getObjectId());

                                if (mAdapter != null)
                                    mAdapter.setColeaders(coleaders);
                            }
                        }
                    });
                }
            }
        });

        if (mCurrentUser != null) {
            Log.d("friends_list", "load members data in GuildMembersFragment");
            // Every user returned here goes into the adapter's friend set, which hides that user's
            // add-friend button.
            client.getFriendsOrFriendRequestsForUser(mCurrentUser, new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null && objects != null && mAdapter != null) {
                        HashSet<String> friends = new HashSet<>();

                        for (ParseUser friend : objects)
                            friends.add(friend.getObjectId());

                        mAdapter.setFriends(friends);
                    }
                }
            });
        }
    }

    /**
     * Filters the stored members by the search text and shows the matches with their count. An
     * empty query, or no stored list, leaves the list unchanged.
     */
    @OnClick(R.id.members_btn_search)
    public void onSearch() {
        Utils.hideSoftKeyboard(getActivity(), etSearch);

        String query = etSearch.getText().toString().trim();

        if (!query.equals("") && mMembers != null) {

            // The query is split on single spaces. A member matches if any word appears anywhere
            // in their full name, ignoring case. For example, "an lee" gives the words "an" and
            // "lee", so both "Leanne Park" and "Dan Moore" match.
            String[] words = Utils.removeMultipleSpaces(query).trim().split(" ");
            ArrayList<ParseUser> users = new ArrayList<>();

            for (ParseUser user : mMembers) {
                boolean match = false;
                boolean breakLoop = false;
                String fullName = FormatUtils.getFullName(user);

                for (String word : words) {
                    // One matching word is enough, so the inner loop stops at the first one.
                    if (fullName.toLowerCase().contains(word.toLowerCase())) {
                        match = true;
                        breakLoop = true;
                    }

                    if (breakLoop)
                        break;
                }

                if (match)
                    users.add(user);
            }

            // Only the adapter's data is replaced; mMembers is untouched, so later searches and
            // clearing the field still start from the full list.
            mAdapter.setData(users);
            tvMembersCount.setText(FormatUtils.getMembersCountLabel(users.size(), getActivity()));
        }
    }

    /**
     * Binds member rows, each with an avatar, a name decorated for leaders and co-leaders, an
     * add-friend button hidden for known friends, and a first-letter header. Every setter except
     * addFriend replaces its data and rebinds all rows.
     */
    public static class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private Context mContext;
        private List<ParseUser> mData;
        /**
         * Holds the first letter of the first name on the most recently bound row. Each row
         * compares its own letter with it to choose between a letter header and a plain line. The
         * setters reset it to null so the next bind starts a new header.
         */
        private String prevLetter = null;
        private HashSet<String> leadersIds;
        private HashSet<String> coLeadersIds;
        private HashSet<String> friendsIds;
        private String selfId = null;
        private ViewHolder.OnMemberClickListener listener;

        public MembersAdapter(Context context, List<ParseUser> data,
                              ViewHolder.OnMemberClickListener listener, String selfId) {
            super();

            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;

            this.listener = listener;
            this.selfId = selfId;
        }

        public void setData(List<ParseUser> data) {
            mData = data;
            prevLetter = null;
            notifyDataSetChanged();
        }

        public void setLeaders(HashSet<String> leaders) {
            leadersIds = leaders;
            prevLetter = null;
            notifyDataSetChanged();
        }

        public void setColeaders(HashSet<String> coleaders) {
            coLeadersIds = coleaders;
            prevLetter = null;
            notifyDataSetChanged();

        }

        /**
         * The set passed in is changed in place by adding selfId.
         */
        public void setFriends(HashSet<String> data) {
            friendsIds = data;
            if (selfId != null)
                friendsIds.add(selfId);
            prevLetter = null;
            notifyDataSetChanged();
        }

        /**
         * Only records the id; the caller must notify the adapter for the row to redraw, as
         * onAddFriendClick does with notifyItemChanged.
         */
        public void addFriend(String id) {
            if (friendsIds == null)
                friendsIds = new HashSet<>();

            friendsIds.add(id);
        }

        /**
         * Returns null for a null list or for any position outside 0..size-1 instead of throwing.
         */
        public ParseUser getUserAtPosition(int position) {
            return (mData != null && position < mData.size() && position >= 0) ?
                    mData.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = mInflater.inflate(R.layout.item_member, parent, false);

            return new ViewHolder(root, listener);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            ParseUser user = getUserAtPosition(position);

            String firstName = user.getString("firstName");

            holder.name.setText(FormatUtils.getFullName(user));

            // The templates stack: a member in both sets gets the co-leader template wrapped
            // around the already leader-formatted name.
            if (leadersIds != null && leadersIds.contains(user.getObjectId()))
                holder.name.setText(mContext.getString(R.string.leader_template, holder.name.getText()));

            if (coLeadersIds != null && coLeadersIds.contains(user.getObjectId()))
                holder.name.setText(mContext.getString(R.string.coleader_template, holder.name.getText()));

            // Until friends load, the button stays hidden on every row.
            if (friendsIds != null)
                holder.btnAddFriend.setVisibility(friendsIds.contains(user.getObjectId()) ? View.GONE : View.VISIBLE);
            else
                holder.btnAddFriend.setVisibility(View.GONE);

            ParseFile avatar = user.getParseFile("avatar");

            // An avatar is resized to 100×100, center-cropped and made circular. Without one, any
            // pending load into this recycled view is cancelled so that an earlier row's image
            // cannot land here later, and then the image is cleared.
            if (avatar != null)
                Picasso.with(mContext).load(avatar.getUrl()).resize(100, 100)
                        .centerCrop().transform(new CircleTransform()).into(holder.avatar);
            else {
                Picasso.with(mContext).cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

            // Binding Anna, Alex and Ben in turn shows header "A", then a line, then header "B".
            // Letters are compared exactly, so "alex" after "Anna" gets a new header.
            if (prevLetter != null) {
                if (firstName != null && firstName.length() > 0) {
                    if (prevLetter.equals(firstName.substring(0, 1))) { // hide index
                        holder.separator.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else { // set index
                        holder.separator.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);
                        holder.separator.setText(firstName.substring(0, 1));
                    }
                }
            } else {
                if (firstName != null && firstName.length() > 0) { // 1st index
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                    holder.separator.setText(firstName.substring(0, 1));
                } else { // hide index
                    holder.separator.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                }
            }

            // A row without a first name leaves prevLetter unchanged, so the next named row
            // compares against the last named one.
            if (firstName != null && firstName.length() > 0)
                prevLetter = firstName.substring(0, 1);
        }

        @Override
        public int getItemCount() {
            return (mData != null) ? mData.size() : 0;
        }

        /**
         * Holds one row's views. Row taps and add-friend taps both go to the listener with the
         * holder's current adapter position.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.item_member_avatar) ImageView avatar;
            @BindView(R.id.item_member_name) TextView name;
            @BindView(R.id.item_member_separator) TextView separator;
            @BindView(R.id.item_member_line) View line;
            @BindView(R.id.item_member_add_friend) ImageButton btnAddFriend;

            OnMemberClickListener listener;

            public ViewHolder(View itemView, OnMemberClickListener listener) {
                super(itemView);

                ButterKnife.bind(this, itemView);

                this.listener = listener;

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ViewHolder.this.listener != null)
                            ViewHolder.this.listener.onMemberClick(getAdapterPosition());
                    }
                });
            }

            @OnClick(R.id.item_member_add_friend)
            public void onAddFriend() {
                if (listener != null)
                    listener.onAddFriendClick(getAdapterPosition());
            }

            private interface OnMemberClickListener {
                void onMemberClick(final int position);
                void onAddFriendClick(final int position);
            }
        }
    }
}
