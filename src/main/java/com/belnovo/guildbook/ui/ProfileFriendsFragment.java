/*
 * Shows the current user's friends in a searchable list, loading them as a cursor through the
 * loader framework. Each row shows an avatar, a full name and an alphabetical letter header.
 * onCreateView wires the search field, adapter and list, then starts the first load. Later loads
 * come from the search button, the keyboard search key or the field becoming blank, and each one
 * creates or restarts the same loader, whose onCreateLoader reads the current search text.
 * onLoadFinished hands the cursor to the adapter and updates the count label and empty-state text.
 * Tapping a row opens the other-profile screen with that row's user.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

public class ProfileFriendsFragment extends BottomBarDetailsFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * A fixed id lets loadFriends find and restart the same loader instead of creating a new one
     * per search.
     */
    private static final int LOADER_ID = 108;
    @BindView(R.id.friends_et_search)
    EditText etSearch;
    @BindView(R.id.friends_btn_search)
    ImageButton btnSearch;
    @BindView(R.id.friends_list)
    RecyclerView listFriends;
    @BindView(R.id.friends_count)
    TextView tvCount;
    @BindView(R.id.empty_view)
    TextView tvEmptyView;
    private ParseUser mCurrentUser;
    private ParseClient mClient;
    private FriendsAdapter mAdapter;
    private DBManager mManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onCreateView starts the first load, because onCreateLoader queries
        // through it.
        mManager = DBManager.getInstance(getActivity());
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_friends, container, false);
        ButterKnife.bind(this, root);
        setupBottomBar();

//        set custom title for actionbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.friends_list);
            }
        }
        mClient = ParseClient.getInstance();
        // onCreateLoader passes this user to the friends query.
        mCurrentUser = ParseUser.getCurrentUser();

        // The keyboard's search action runs the same search as the button; any other action
        // returns false and is left to default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFriends();
                    handled = true;
                }
                return handled;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field reloads the full list; typing non-blank text does not search
                // until the user asks. Because of trim, whitespace-only input counts as blank.
                String text = etSearch.getText().toString().trim();
                if (text.equals("")) {
                    loadFriends();
                }
            }
        });

        // The adapter starts with no cursor, so it shows no rows until the first load finishes.
        mAdapter = new FriendsAdapter(getActivity(), null, new FriendsAdapter.ViewHolder.OnUserClickListener() {
            @Override
            public void onUserClick(int position) {
                if (mAdapter != null) {
                    // The position is the one stored at the row's latest bind, and the user is
                    // read from the adapter's current cursor and sent under the "extraUser" key.
                    DBUser user = mAdapter.getUserAtPosition(position);
                    Bundle args = new Bundle();
                    args.putParcelable("extraUser", user);
                    mCallback.showFragment(ProfileViewOtherFragment.class.getName(), args, true);
                }
            }
        });
        listFriends.setLayoutManager(new LinearLayoutManager(getActivity()));
        listFriends.setAdapter(mAdapter);

        loadFriends();

        return root;
    }

    @Override
    public void onPause() {
        // Hides the keyboard before pausing so it is not left open when the fragment leaves the
        // foreground.
        Utils.hideSoftKeyboard(getActivity(), etSearch);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only hides the empty text; when the list is empty, the text set by the last loader
        // callback stays.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            tvEmptyView.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.friends_btn_search)
    public void searchFriends() {
        loadFriends();
        Utils.hideSoftKeyboard(getActivity(), etSearch);
    }

    private void loadFriends() {
        // initLoader is used on first use. After that, restartLoader builds a new loader through
        // onCreateLoader with the current search text, instead of handing back the old results.
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader == null) {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }

        // Shows a loading message at once; onLoadFinished replaces it or hides it.
        tvEmptyView.setText(R.string.loading);
        tvEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The text is read when the loader is created, so each restart uses whatever the field
        // holds then; a blank field gives an empty string.
        String searchText = etSearch.getText().toString().trim();
        Log.d("friends_list", "onCreateLoader in ProfileFriendsFragment");
        return mManager.getFriendsForUser(mCurrentUser, searchText);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter takes the cursor even when it is null, which empties the list.
        mAdapter.setData(data);
        if (data != null) {
            int count = data.getCount();
            tvCount.setText(FormatUtils.getMembersCountLabel(count, getActivity()));
            // Example: 0 rows shows the no-friends text, while 5 rows hides the empty view and the
            // label is built from the count 5.
            if (count == 0) {
                tvEmptyView.setText(R.string.no_friends);
                tvEmptyView.setVisibility(View.VISIBLE);
            } else {
                tvEmptyView.setVisibility(View.GONE);
            }
        } else {
            tvEmptyView.setText(R.string.no_friends);
            tvEmptyView.setVisibility(View.VISIBLE);
        }
        Log.d("floader", "load finished: " + (data != null ? data.getCount() : "NULL") + " items");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter and resets the count label to the template filled with
        // 0.
        mAdapter.setData(null);
        tvCount.setText(getString(R.string.members_template, 0));
        Log.d("floader", "reset loader");
        tvEmptyView.setText(R.string.no_friends);
        tvEmptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads rows straight from the cursor and shows a letter header above a row when its
     * first-name initial differs from that of the nearest row above it with a first name.
     */
    public static class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * The cursor comes from the loader; reads move its position but restore it afterwards.
         */
        private Cursor mData;
        /**
         * Initial of the nearest row above the one being bound that has a first name; null when
         * there is none, so that row gets a header.
         */
        private String prevLetter = null;
        private ViewHolder.OnUserClickListener listener;

        public FriendsAdapter(Context context, Cursor data, ViewHolder.OnUserClickListener listener) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            this.listener = listener;
        }

        public void setData(Cursor data) {
            mData = data;
            // Cleared so no initial from the old cursor carries over to the new rows.
            prevLetter = null;
            notifyDataSetChanged();
        }

        public DBUser getUserAtPosition(int position) {
            DBUser user = null;
            // Returns null when there is no cursor or the position is at or past the row count.
            if (mData != null && position < mData.getCount()) {
                // Saves and restores the cursor position so reading one row leaves the cursor
                // where it was.
                int prevPos = mData.getPosition();
                mData.moveToPosition(position);
                user = new DBUser(mData);
                mData.moveToPosition(prevPos);
            }
            return user;
        }

        private String getLetterBefore(int position) {
            // Walks upward from the row just above position, skipping rows whose first name is
            // null or empty, and returns the first initial found. Example: with Anna, a blank row,
            // then Alex, position 2 skips the blank row and returns "A".
            for (int i = position - 1; i >= 0; i--) {
                String name = getUserAtPosition(i).getFirstName();
                if (name != null && name.length() > 0) {
                    return name.substring(0, 1);
                }
            }
            return null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = mInflater.inflate(R.layout.item_friend, parent, false);
            return new ViewHolder(root, listener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The user is rebuilt from the cursor on every bind.
            DBUser user = getUserAtPosition(position);
            String firstName = user.getFirstName();
            holder.name.setText(FormatUtils.getFullName(user));
            // Stored so the row's click listener reports the position of its latest bind.
            holder.position = position;

            // With no image URL, any pending load for this recycled view is cancelled and the
            // image is cleared, so an earlier row's avatar cannot show here.
            if (user.getImageUrl() != null) {
                Picasso.with(mContext).load(user.getImageUrl()).resize(100, 100).centerCrop().transform(new CircleTransform()).into(holder.avatar);
            } else {
                Picasso.with(mContext).cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }
            // A header shows when this row's initial differs from that of the nearest named row
            // above, or when no named row exists above; otherwise the divider line shows. Example:
            // Anna, Alex, Ben gives A above Anna, nothing above Alex and B above Ben. The
            // comparison uses equals, so case matters.
            prevLetter = getLetterBefore(position);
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
                    // A row with no first name never gets a header, only the line.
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
            // The next bind recomputes prevLetter through getLetterBefore, so the order of binds
            // does not change the headers.
            if (firstName != null && firstName.length() > 0) {
                prevLetter = firstName.substring(0, 1);
            }
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.getCount() : 0;
        }

        /**
         * Holds the row's views and the position of its latest bind; the click listener reads that
         * position when the row is tapped, not when the holder is built.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.item_friend_avatar)
            ImageView avatar;
            @BindView(R.id.item_friend_name)
            TextView name;
            @BindView(R.id.item_friend_separator)
            TextView separator;
            @BindView(R.id.item_friend_line)
            View line;
            OnUserClickListener listener;
            int position;


            public ViewHolder(View itemView, OnUserClickListener listener) {
                super(itemView);
                // The views must be bound here, before onBindViewHolder writes to the fields.
                ButterKnife.bind(this, itemView);
                this.listener = listener;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewHolder.this.listener != null) {
                            ViewHolder.this.listener.onUserClick(position);
                        }
                    }
                });
            }

            private interface OnUserClickListener {
                void onUserClick(int position);
            }
        }
    }

}
