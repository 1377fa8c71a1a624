/*
 * Shows the users who liked one post as a list. The post is taken from the "objectId" fragment
 * argument and fetched in the background. loadLikes runs from onCreateView, and again once the
 * fetch succeeds. Each run requests the post's likes and, for a signed-in user, that user's
 * friends, and both results are pushed into LikesAdapter. The adapter groups rows under first-name
 * letter headers and shows an add-friend button only for authors who are not in the friend set.
 * Row clicks open either the viewer's own profile or a cached profile of the other user through
 * mCallback.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseLike;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;

public class PostLikesFragment extends BottomBarDetailsFragment {

    @BindView(R.id.likes_empty_view) TextView tvEmptyView;
    @BindView(R.id.likes_list) RecyclerView likesList;

    private LikesAdapter mAdapter;
    private ParsePost mSelectedPost;
    private DBManager mDBManager;
    private ParseUser mCurrentUser;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This may be null when nobody is signed in. The friend loading, the add-friend action and
        // the self-profile check all test it first.
        mCurrentUser = ParseUser.getCurrentUser();
        mDBManager = DBManager.getInstance(getActivity());

        Bundle args = getArguments();
        // Without an "objectId" argument mSelectedPost stays null, so loadLikes skips the likes
        // request and the list stays empty.
        if (args != null && args.containsKey("objectId")) {
            String objectId = args.getString("objectId");
            // This creates a pointer with only the id set. The fetch below fills in its fields,
            // and on failure the callback does nothing.
            mSelectedPost = ParsePost.createWithoutData(ParsePost.class, objectId);

            mSelectedPost.fetchIfNeededInBackground(new GetCallback<ParsePost>() {
                @Override
                public void done(ParsePost parsePost, ParseException e) {
                    if (e == null) {
                        mSelectedPost = parsePost;
                        loadLikes();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_post_likes, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        // The adapter starts with null data, so it reports zero rows until setData. The viewer's
        // id is passed in so that setFriends can treat the viewer as a friend and hide their
        // button.
        mAdapter = new LikesAdapter(getActivity(), null, new LikesAdapter.ViewHolder.OnLikeClickListener() {
            @Override
            public void onUserClick(int position) {
                if (mAdapter == null) {
                    return;
                }

                // This returns null for positions at or past the end of the data, for example
                // after the list was replaced.
                ParseLike like = mAdapter.getItemAtPosition(position);
                if (like == null) {
                    return;
                }

                final ParseUser puser = like.getAuthor();

                // The viewer's own row opens the self profile. Any other author is looked up in
                // the local DBManager, and nothing opens if that user is not stored there.
                if (mCurrentUser != null &&
                        mCurrentUser.getObjectId().equals(puser.getObjectId())) {

                    mCallback.showFragment(ProfileViewSelfFragment.class.getName(), null, true);
                } else {
                    DBUser user = mDBManager.getUser(puser);

                    if (user != null) {
                        Bundle args = new Bundle();
                        args.putParcelable("extraUser", user);
                        mCallback.showFragment(ProfileViewOtherFragment.class.getName(), args, true);
                    }
                }
            }

            @Override
            public void onAddFriendClick(final int position) {
                if (mAdapter == null) {
                    return;
                }

                if (mCurrentUser == null) {
                    return;
                }

                ParseLike like = mAdapter.getItemAtPosition(position);
                if (like == null) {
                    return;
                }

                final ParseUser puser = like.getAuthor();

                if (puser == null) {
                    return;
                }

                final ParseClient client = ParseClient.getInstance();
                // On success the author's id is added locally, and only this row is rebound so its
                // button hides. On failure nothing changes and the button stays visible.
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
        }, mCurrentUser != null ? mCurrentUser.getObjectId() : null);
        likesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        likesList.setAdapter(mAdapter);

        loadLikes();

        return root;
    }

    /**
     * The likes request and the friends request are independent and can finish in either order.
     * Each one updates the adapter on its own, so the rows are redrawn once per result.
     */
    private void loadLikes() {
        final ParseClient client = ParseClient.getInstance();

        if (mSelectedPost != null) {
            // The empty view shows the loading text until the likes callback replaces it or hides
            // it.
            tvEmptyView.setText(R.string.loading);
            tvEmptyView.setVisibility(View.VISIBLE);

            client.getLikesForPost(mSelectedPost, new FindCallback<ParseLike>() {
                @Override
                public void done(List<ParseLike> likes, ParseException e) {
                    if (e == null) {
                        if (mAdapter != null) {
                            mAdapter.setData(likes);
                        }

                        // With zero likes the empty view stays visible with "No likes". On error
                        // it shows the exception message instead.
                        if (likes.size() == 0) {
                            tvEmptyView.setText("No likes");
                        } else {
                            tvEmptyView.setVisibility(View.GONE);
                        }
                    } else {
                        tvEmptyView.setText("Cannot load likes: " + e.getLocalizedMessage());
                    }
                }
            });
        }

        if (mCurrentUser != null) {
            Log.d("friends_list", "load likes in PostLikesFragment");
            client.getFriendsForUser(mCurrentUser, new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null && objects != null && mAdapter != null) {
                        // Only object ids are kept. The adapter checks each author's id against
                        // this set.
                        HashSet<String> friends = new HashSet<String>();
                        for (ParseUser user : objects) {
                            friends.add(user.getObjectId());
                        }

                        if (mAdapter != null) {
                            mAdapter.setFriends(friends);
                        }
                    }
                }
            });
        }
    }

    /**
     * Rows are grouped by the first letter of the first name. prevLetter holds the letter of the
     * nearest earlier row with a first name, so headers follow the list order.
     */
    public static class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<ParseLike> mData;
        /**
         * This stays null until setFriends or addFriend runs. While it is null, every row hides
         * its add-friend button.
         */
        private HashSet<String> friendsIds;
        private ViewHolder.OnLikeClickListener listener;
        /**
         * This is reset on each data or friend change and rewritten during binding. Headers,
         * however, are decided from getFirstLetter, not from the value left here.
         */
        private String prevLetter = null;
        private String selfId = null;

        public LikesAdapter(Context context, List<ParseLike> data,
                            ViewHolder.OnLikeClickListener listener, String selfId) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            this.listener = listener;
            this.selfId = selfId;
        }

        public void setData(List<ParseLike> data) {
            mData = data;
            prevLetter = null;

            notifyDataSetChanged();
        }

        public void setFriends(HashSet<String> data) {
            friendsIds = data;
            // The viewer's id is added to the caller's set, so the viewer's own row never offers
            // an add-friend button.
            if (selfId != null) {
                friendsIds.add(selfId);
            }

            prevLetter = null;

            notifyDataSetChanged();
        }

        /**
         * This does not notify the adapter. The caller must rebind the affected row, as
         * onAddFriendClick does with notifyItemChanged.
         */
        public void addFriend(String id) {
            if (friendsIds == null) {
                friendsIds = new HashSet<String>();
            }

            friendsIds.add(id);
        }

        public ParseLike getItemAtPosition(int position) {
            if (mData != null && position < mData.size()) {
                return mData.get(position);
            } else {
                return null;
            }
        }

        /**
         * Walks backwards from position to 0 and returns the first character of the first
         * non-empty first name. For rows "Anna", "", "Boris", getFirstLetter(1) skips the empty
         * row 1 and returns "A". A position of -1 skips the loop and returns null.
         */
        private String getFirstLetter(int position) {
            for (int i = position; i >= 0; i--) {
                ParseLike like = getItemAtPosition(i);
                String firstName = like != null ? like.getAuthor().getString("firstName") : null;
                if (firstName != null && firstName.length() > 0) {
                    return firstName.substring(0, 1);
                }
            }
            return null;
        }

        /**
         * Holds one row's views. A click anywhere on the row reports onUserClick, and the
         * add-friend button reports onAddFriendClick through the generated binding. Both pass the
         * holder's current adapter position.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.item_member_avatar) ImageView avatar;
            @BindView(R.id.item_member_name) TextView name;
            @BindView(R.id.item_member_separator) TextView separator;
            @BindView(R.id.item_member_line) View line;
            @BindView(R.id.item_member_add_friend) ImageButton btnAddFriend;

            OnLikeClickListener listener;

            public ViewHolder(View itemView, OnLikeClickListener listener) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                this.listener = listener;

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewHolder.this.listener != null) {
                            ViewHolder.this.listener.onUserClick(getAdapterPosition());
                        }
                    }
                });
            }

            @OnClick(R.id.item_member_add_friend)
            public void onAddFriend() {
                if (listener != null) {
                    listener.onAddFriendClick(getAdapterPosition());
                }
            }

            private interface OnLikeClickListener {
                void onUserClick(int position);
                void onAddFriendClick(int position);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder gets the same listener that was passed to the adapter's constructor.
            View root = mInflater.inflate(R.layout.item_member, parent, false);

            return new ViewHolder(root, listener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Reads the row at the position argument.
            ParseLike like = getItemAtPosition(position);
            // The row at this position is used without a null check, so the position must be below
            // getItemCount.
            ParseUser user = like.getAuthor();

            String firstName = user.getString("firstName");
            holder.name.setText(FormatUtils.getFullName(user));

            // The button shows only when a friend set exists and does not contain this author's
            // id.
            if (friendsIds != null) {
                holder.btnAddFriend.setVisibility(friendsIds.contains(user.getObjectId()) ? View.GONE : View.VISIBLE);
            } else {
                holder.btnAddFriend.setVisibility(View.GONE);
            }

            // Rows without an avatar file cancel any pending load and clear the image view.
            ParseFile avatar = user.getParseFile("avatar");
            if (avatar != null) {
                // The avatar is cropped to 100 by 100 and made circular before it is shown.
                Picasso.with(mContext).load(avatar.getUrl()).resize(100, 100).centerCrop().transform(new CircleTransform()).into(holder.avatar);
            } else {
                Picasso.with(mContext).cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }

            // Show the first-letter header only when the letter changes from the previous item
            prevLetter = getFirstLetter(position - 1);
            if (prevLetter != null) {
                if (firstName != null && firstName.length() > 0) {
                    if (prevLetter.equals(firstName.substring(0, 1))) {
                        holder.separator.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        holder.separator.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);

                        holder.separator.setText(firstName.substring(0, 1));
                    }
                } else {
                    // A row without a first name never gets a header, only the divider line.
                    holder.separator.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                }
            } else {
                if (firstName != null && firstName.length() > 0) {
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);

                    holder.separator.setText(firstName.substring(0, 1));
                } else {
                    holder.separator.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                }
            }

            // This value is overwritten on the next bind by getFirstLetter, so it does not decide
            // any other row's header.
            if (firstName != null && firstName.length() > 0) {
                prevLetter = firstName.substring(0, 1);
            }
        }

        @Override
        public int getItemCount() {
            // While no data has been set the list is empty rather than failing.
            return mData != null ? mData.size() : 0;
        }
    }
}
