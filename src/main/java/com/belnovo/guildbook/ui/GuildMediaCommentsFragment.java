/*
 * Shows the comments of one post as an indented, threaded list. onCreate turns the "objectId"
 * argument into a post reference, and onCreateView installs an empty adapter and starts
 * loadComments, which asks the Parse client for the post's comments. orderComments then arranges
 * the result through a CommentTree on a background thread and hands the flattened list to the
 * adapter on the main thread. Each row loads its author, like count and the current user's like
 * state on demand and caches the two like values on the comment object itself. The like button
 * saves or deletes a like before updating that cache and redrawing the row.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseComment;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.util.CommentTree;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class GuildMediaCommentsFragment extends BottomBarDetailsFragment {

    @BindView(R.id.listComments) RecyclerView listComments;

    private ParseUser mCurrentUser;
    private ParseClient mClient;
    /**
     * Holds only the post id; it stays null when the arguments or the id are missing, and
     * loadComments then requests nothing.
     */
    private ParsePost mPost;
    /**
     * Created in onCreateView; orderComments drops its result while this is still null.
     */
    private MediaCommentsAdapter mAdapter;

    /**
     * Binds an already ordered comment list to rows; the list reference is kept as given and may
     * be null, which shows zero rows.
     */
    public static class MediaCommentsAdapter extends RecyclerView.Adapter<MediaCommentsAdapter.ViewHolder> {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<ParseComment> mData;
        private ParseUser mCurrentUser;
        private ParseClient mClient;

        /**
         * Left margin in pixels for a top-level comment's avatar; onBindViewHolder adds the
         * per-level indent on top of it.
         */
        private float initialLeftPadding = 0f;

        public MediaCommentsAdapter(Context context, List<ParseComment> data) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            mCurrentUser = ParseUser.getCurrentUser();
            mClient = ParseClient.getInstance();

            // On a screen with density 2.0 the base margin becomes 32 pixels.
            float density = context.getResources().getDisplayMetrics().density;
            // base padding: 16dp
            initialLeftPadding = 16 * density;
        }

        /**
         * Replaces the whole list and redraws every row; orderComments calls this once the tree is
         * ordered.
         */
        public void setData(List<ParseComment> data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * Returns null instead of throwing when there is no list or the position is at or past its
         * end.
         */
        public ParseComment getComment(int position) {
            ParseComment comment = null;

            if (mData != null && position < mData.size()) {
                comment = mData.get(position);
            }

            return comment;
        }

        /**
         * Guards asynchronous callbacks. A recycled holder may now show another row, so a result
         * is applied only while the holder's current adapter position still maps to the very same
         * comment object, compared by identity. NO_POSITION covers a holder that was removed or is
         * not laid out yet.
         */
        private boolean isBoundTo(ViewHolder holder, ParseComment comment) {
            int position = holder.getAdapterPosition();
            return position != RecyclerView.NO_POSITION && getComment(position) == comment;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = mInflater.inflate(R.layout.item_media_comment, parent, false);

            return new ViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Reads mData directly; this is reached only for positions below getItemCount, which
            // is zero while the list is null.
            final ParseComment comment = mData.get(position);
            RelativeLayout.LayoutParams params;

            // if no comment for this position - leave it
            if (comment == null) {
                return;
            }

            // set offset based on level
            params = (RelativeLayout.LayoutParams) holder.ivAvatarComment.getLayoutParams();
            // The per-level step of 20 is raw pixels and is not scaled by density: a level-2
            // comment on a density-2.0 screen gets 32 + 40 = 72 px.
            params.leftMargin = (int)(initialLeftPadding + comment.level * 20);
            holder.ivAvatarComment.setLayoutParams(params);

            final ParseUser author = comment.getAuthor();
            // The author's name and avatar arrive later. Because rows are reused, the callback
            // checks isBoundTo before it writes into the holder.
            author.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    if (!isBoundTo(holder, comment)) {
                        return;
                    }
                    holder.tvNameComment.setText(FormatUtils.getFullName(user));
                    ParseFile file = author.getParseFile("avatar");
                    // The avatar is loaded only when the author has an avatar file; Picasso
                    // resizes it to 100 by 100 pixels and crops it to the centre.
                    if (file != null) {
                        Picasso.with(mContext)
                                .load(file.getUrl())
                                .resize(100, 100)
                                .centerCrop()
                                .into(holder.ivAvatarComment);
                    }
                }
            });

            holder.tvTextComment.setText(comment.getText());

            // Uses US English month names, a two-digit year and a 12-hour clock with an AM/PM
            // marker.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yy hh:mm a", Locale.US);
            holder.tvDateComment.setText(sdf.format(comment.getCreatedAt()));

            // A count of -1 means it has not been loaded yet. The fetched count is cached on the
            // comment, so later binds of the same comment skip the query.
            if (comment.likes == -1) {
                mClient.getLikesCountForComment(comment, new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        if (e == null) {
                            comment.likes = count;
                            if (isBoundTo(holder, comment)) {
                                holder.tvLikesComment.setText(comment.likes + "");
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                holder.tvLikesComment.setText("" + comment.likes);
            }

            // isCurrentUserLiked holds three states: -1 unknown, 0 not liked, 1 liked. While the
            // state is unknown the button is disabled; the query result rebinds the row, which
            // then takes the else branch and gets its label and click listener.
            if (comment.isCurrentUserLiked == -1) {
                holder.btnLikeComment.setEnabled(false);
                mClient.getLikesForCommentFromUser(comment, ParseUser.getCurrentUser(), new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        if (e == null) {
                            comment.isCurrentUserLiked = (count > 0 ? 1 : 0);
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    }
                });
            } else {
                holder.btnLikeComment.setEnabled(true);
                holder.btnLikeComment.setText(comment.isCurrentUserLiked == 0 ? R.string.dot_like : R.string.dot_unlike);
                holder.btnLikeComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action is chosen from the cached state at click time. On success the
                        // state flips, the count moves by one and the row is rebound to show the
                        // new label and number.
                        if (comment.isCurrentUserLiked == 0) {
                            mClient.setLike(ParseUser.getCurrentUser(), comment, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        comment.isCurrentUserLiked = 1;
                                        // Math.max keeps the count from going negative: a count
                                        // still at -1 (not loaded) becomes 0 after a like, and an
                                        // unlike from 0 stays at 0.
                                        comment.likes = Math.max(0, comment.likes + 1);
                                        notifyItemChanged(holder.getAdapterPosition());
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            mClient.unlike(ParseUser.getCurrentUser(), comment, new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        comment.isCurrentUserLiked = 0;
                                        comment.likes = Math.max(0, comment.likes - 1);
                                        notifyItemChanged(holder.getAdapterPosition());
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until orderComments delivers a list.
            return mData != null ? mData.size() : 0;
        }

        /**
         * The fields are filled by ButterKnife.bind in the constructor, through the matching
         * view-binding class.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.item_comment_author_avatar) ImageView ivAvatarComment;
            @BindView(R.id.item_comment_author_name) TextView tvNameComment;
            @BindView(R.id.item_comment_text) TextView tvTextComment;
            @BindView(R.id.item_comment_date) TextView tvDateComment;
            @BindView(R.id.item_comment_btn_like) TextView btnLikeComment;
            @BindView(R.id.item_comment_likes_count) TextView tvLikesComment;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = ParseUser.getCurrentUser();
        // The client is taken once here; loadComments gives up if it is null.
        mClient = ParseClient.getInstance();

        Bundle args = getArguments();

        if (args != null) {
            String objectId = args.getString("objectId");
            if (objectId != null) {
                // The post object carries only its id, which is enough to query its comments
                // without fetching the post itself.
                mPost = ParsePost.createWithoutData(ParsePost.class, objectId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_guild_media_comments, container, false);
        ButterKnife.bind(this, view);

        // The cast assumes the host activity is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.comments_title);
        }

        // The adapter starts with a null list and is filled later by orderComments. It is created
        // before loadComments runs, so the result has a place to go.
        mAdapter = new MediaCommentsAdapter(getActivity(), null);
        listComments.setLayoutManager(new LinearLayoutManager(getActivity()));
        listComments.setAdapter(mAdapter);
        loadComments();

        return view;
    }

    private void loadComments() {
        // Without a network connection, a post or a client, nothing is requested and the list
        // stays empty with no message.
        if (!Utils.isInternetAvailable(getActivity()) || mPost == null ||
                mClient == null) {
            return;
        }

        mClient.getCommentsForPost(mPost, new FindCallback<ParseComment>() {
            @Override
            public void done(List<ParseComment> commentList, ParseException e) {
                if (e == null) {
                    // On success the unordered list goes to orderComments; on failure only the
                    // stack trace is printed.
                    orderComments(commentList);
                } else {
                    e.printStackTrace();
                }
            }
        }, 0, -1);
    }

    private void orderComments(final List<ParseComment> data) {
        // Building the tree runs off the main thread; onPostExecute runs on the main thread, where
        // the adapter may be changed.
        new AsyncTask<Void, Void, List<ParseComment>>() {
            @Override
            protected List<ParseComment> doInBackground(Void... params) {
                CommentTree tree = new CommentTree();
                if (data != null) {
                    tree.addNodes(data);
                }
                // The traversal's order becomes the row order; with a null input the tree stays
                // empty.
                return tree.traverseTree();
            }

            @Override
            protected void onPostExecute(List<ParseComment> parseComments) {
                if (mAdapter != null) {
                    mAdapter.setData(parseComments);
                }
            }
        }.execute();
    }

}
