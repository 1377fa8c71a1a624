/*
 * Shows the users who liked one post in a list, with a text view that reports loading, errors or
 * "No likes". onCreate turns the "objectId" argument into an unfetched post reference.
 * onCreateView fetches that post if needed and, on success, calls loadLikes, which asks
 * ParseClient for the likes and passes the list to the adapter. Each adapter row shows the like
 * author's full name and a round 100 by 100 avatar, or a cleared image when the author has none.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseLike;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.util.CircleTransform;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GuildMediaLikesFragment extends BottomBarDetailsFragment {
    @BindView(R.id.likes_empty_view)
    TextView tvEmptyView;
    @BindView(R.id.likes_list)
    RecyclerView likesList;
    private MediaLikesAdapter mAdapter;
    /**
     * This starts as a reference that holds only the id, and the fetch callback later replaces it.
     */
    private ParsePost mSelectedPost;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without an "objectId" argument the post stays null, nothing is fetched, and the empty
        // view keeps whatever text the layout gives it.
        if (args != null && args.containsKey("objectId")) {
            mSelectedPost = ParsePost.createWithoutData(ParsePost.class, args.getString("objectId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guild_media_likes, container, false);
        ButterKnife.bind(this, root);
        // The cast fails with ClassCastException if the host activity is not an AppCompatActivity.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.likes);
        // The adapter starts with null data, so getItemCount returns 0 until loadLikes supplies a
        // list.
        mAdapter = new MediaLikesAdapter(getActivity(), null);
        likesList.setAdapter(mAdapter);
        likesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (mSelectedPost != null) {
            tvEmptyView.setText(R.string.loading);
        }
        // The empty view is shown in both cases and hidden only once a non-empty list of likes
        // arrives.
        tvEmptyView.setVisibility(View.VISIBLE);
        if (mSelectedPost != null) {
            mSelectedPost.fetchIfNeededInBackground(new GetCallback<ParsePost>() {
                @Override
                public void done(ParsePost object, ParseException e) {
                    // The post is reassigned before the error check, so a failed fetch also
                    // replaces the reference with whatever the callback receives.
                    mSelectedPost = object;
                    if (e == null) {
                        loadLikes();
                    } else {
                        // The CRLF puts the user-friendly error message on its own line under the
                        // heading.
                        tvEmptyView.setText("Cannot load likes:\r\n" + Utils.getUserFriendlyMessage(e));
                    }
                }
            });
        }
        return root;
    }

    /**
     * This runs only from a successful fetch; the null check guards against a fetch that returned
     * no post.
     */
    private void loadLikes() {
        ParseClient pc = ParseClient.getInstance();
        if (mSelectedPost != null) {
            pc.getLikesForPost(mSelectedPost, new FindCallback<ParseLike>() {
                @Override
                public void done(List<ParseLike> objects, ParseException e) {
                    if (e == null) {
                        if (mAdapter != null) mAdapter.setData(objects);
                        // With zero likes the empty view stays visible and shows "No likes"; with
                        // three likes it is hidden and the three rows show instead.
                        if (objects.size() == 0) {
                            tvEmptyView.setText("No likes");
                        } else {
                            tvEmptyView.setVisibility(View.GONE);
                        }
                    } else {
                        tvEmptyView.setText("Cannot load likes:\r\n" + Utils.getUserFriendlyMessage(e));
                    }
                }
            });
        }
    }

    /**
     * The adapter holds the likes list by reference, and setData replaces that list wholesale.
     */
    public static class MediaLikesAdapter extends RecyclerView.Adapter<MediaLikesAdapter.ViewHolder> {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<ParseLike> mData;
        private ParseUser mCurrentUser;

        public MediaLikesAdapter(Context context, List<ParseLike> data) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            mCurrentUser = ParseUser.getCurrentUser();
        }

        public ParseLike getItemAtPosition(int position) {
            // Returns null when no data is set or the position is at or past the end, for example
            // position 3 in a 3-item list.
            return mData != null && position < mData.size() ? mData.get(position) : null;
        }

        public void setData(List<ParseLike> data) {
            mData = data;
            // Every visible row is rebound, because the change is not narrowed to specific items.
            notifyDataSetChanged();
        }

        @Override
        public MediaLikesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = mInflater.inflate(R.layout.item_like, parent, false);
            MediaLikesAdapter.ViewHolder holder = new MediaLikesAdapter.ViewHolder(root);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MediaLikesAdapter.ViewHolder holder, int position) {
            // The position always comes from getItemCount, so the like is non-null here.
            ParseLike like = getItemAtPosition(position);
            ParseUser user = like.getAuthor();
            holder.name.setText(FormatUtils.getFullName(user));
            // With no avatar file, any pending Picasso load is cancelled and the image view is cleared.
            ParseFile avatarFile = user.getParseFile("avatar");
            if (avatarFile != null) {
                // The avatar is resized to 100 by 100 and center-cropped, so CircleTransform gets
                // a filled square.
                Picasso.with(mContext)
                        .load(avatarFile.getUrl())
                        .resize(100, 100)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(holder.avatar);
            } else {
                Picasso.with(mContext).cancelRequest(holder.avatar);
                holder.avatar.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }

        /**
         * ButterKnife fills these fields in the constructor, and the holder keeps them for the
         * row's whole life.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.item_member_avatar)
            ImageView avatar;
            @BindView(R.id.item_member_name)
            TextView name;
            @BindView(R.id.item_member_line)
            View line;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
