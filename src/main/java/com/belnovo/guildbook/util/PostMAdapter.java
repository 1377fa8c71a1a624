/*
 * Shows member posts in a RecyclerView, adding counts, a like toggle, an options menu and a short
 * comment preview to the rows that PostNMAdapter builds. onCreateViewHolder inflates the post row
 * for view type 0 and a progress footer otherwise, and wraps both in the same ViewHolder.
 * onBindViewHolder lets the parent bind first. For post rows it then fires several independent
 * ParseClient requests, and each callback fills the holder only while the holder's bindToken still
 * matches. Row clicks reach the OnPostClickListener with the holder's position, while clicks
 * inside the comment preview open a profile fragment or the comments screen.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.belnovo.guildbook.PostDetailsActivity;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseComment;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ui.FragmentCallback;
import com.belnovo.guildbook.ui.PostCommentsFragment;
import com.belnovo.guildbook.ui.ProfileViewOtherFragment;
import com.belnovo.guildbook.ui.ProfileViewSelfFragment;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

public class PostMAdapter extends PostNMAdapter {

    private static final String TAG = PostMAdapter.class.getSimpleName();

    /**
     * This is how many comments the preview shows under a post. The more-comments link appears
     * only when the post has more comments than this.
     */
    private static final int MAX_FOOTER_COMMENTS_COUNT = 3;

    /**
     * Both fields are read once in each constructor. Every bind therefore uses the user who was
     * signed in when the adapter was built.
     */
    protected ParseClient mClient;
    protected ParseUser mCurrentUser;

    public PostMAdapter(Context context, Cursor cursor, ViewHolder.OnPostClickListener listener) {
        super(context, cursor, listener);

        mClient = ParseClient.getInstance();
        mCurrentUser = ParseUser.getCurrentUser();
    }

    public PostMAdapter(Context context, Fragment fragment, Cursor cursor, ViewHolder.OnPostClickListener listener) {
        super(context, fragment, cursor, listener);

        mClient = ParseClient.getInstance();
        mCurrentUser = ParseUser.getCurrentUser();
    }

    /**
     * Holds the member-only views and turns their clicks into listener calls keyed by position.
     * Every handler does nothing when no listener is set or the position is negative. On the
     * footer layout, all of the bound views are null.
     */
    public static class ViewHolder extends PostNMAdapter.ViewHolder {
        @Nullable @BindView(R.id.post_likes) TextView tvLikes;
        @Nullable @BindView(R.id.post_comment) TextView tvComments;
        @Nullable @BindView(R.id.post_share) TextView tvShares;
        @Nullable @BindView(R.id.post_btn_like) View btnLike;
        @Nullable @BindView(R.id.post_btn_like_text) TextView tvLike;
        @Nullable @BindView(R.id.post_btn_comment) View btnComment;
        @Nullable @BindView(R.id.post_btn_share) View btnShare;
        @Nullable @BindView(R.id.post_btn_post_menu) ImageButton btnOptions;
        @Nullable @BindView(R.id.post_comments_container) ViewGroup llComments;
        @Nullable @BindView(R.id.list_first_comments) RecyclerView listComments;
        @Nullable @BindView(R.id.post_more_comments) TextView btnMoreComments;
        BaseCommentsAdapter commentsAdapter;

        /**
         * Set by the like-state callback in onBindViewHolder and flipped on each click. It chooses
         * whether a click calls onUnlike or onLike.
         */
        boolean wasLiked = false;

        /** Incremented on each bind so answers for an earlier bind can be ignored. */
        int bindToken = 0;

        public ViewHolder(View itemView, OnPostClickListener listener) {
            super(itemView, listener);
        }

        /**
         * The label and wasLiked change before the listener call, so the row shows the new state
         * without waiting for a reply. The like-state callback from a later bind overwrites both.
         * Example: with wasLiked true, a click sets the label to like, sets wasLiked to false and
         * calls onUnlike(position).
         */
        @Optional @OnClick(R.id.post_btn_like)
        public void onLike() {
            if (mListener != null && position > -1) {
                if (wasLiked) {
                    tvLike.setText(R.string.like);
                    wasLiked = false;
                    mListener.onUnlike(position);
                }
                else {
                    tvLike.setText(R.string.unlike);
                    wasLiked = true;
                    mListener.onLike(position);
                }
            }
        }

        @Optional @OnClick(R.id.post_btn_comment)
        public void onComment() {
            if (mListener != null && position > -1)
                mListener.onComment(position);
        }

        @Optional @OnClick(R.id.post_btn_share)
        public void onShare() {
            if (mListener != null && position > -1)
                mListener.onShare(position);
        }

        @Optional @OnClick(R.id.post_btn_post_menu)
        public void onOptionClick() {
            if (mListener != null && position > -1)
                mListener.onOptionsClick(position);
        }

        /**
         * This makes the same listener call as the comment button, so both open the comment flow
         * for this post.
         */
        @Optional @OnClick(R.id.post_more_comments)
        public void onMoreComments() {
            if (mListener != null && position > -1)
                mListener.onComment(position);
        }

        @Optional @OnClick(R.id.post_likes)
        public void onLikesCount() {
            if (mListener != null && position > -1)
                mListener.onLikesClick(position);
        }

    }

    /**
     * Any viewType other than 0 gets the progress footer. Its holder's member views stay null, and
     * onBindViewHolder never touches them because it fills only type 0 rows.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = mInflater.inflate(R.layout.item_post_member, parent, false);
        }
        else {
            view = mInflater.inflate(R.layout.footer_progress, parent, false);
        }
        return new ViewHolder(view, mListener);
    }

    /**
     * The parent bind runs first. Only post rows then get the member views filled, since footer
     * rows lack them.
     */
    @Override
    public void onBindViewHolder(PostNMAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (getItemViewType(position) == 0) {
            DBPost item = getPostAt(position);
            // Builds a post reference that holds only the object id, which is enough to key each
            // request below.
            final ParsePost post = ParsePost.createWithoutData(ParsePost.class, item.getObjectId());
            String authorId = item.getAuthorObjectId();

            final ViewHolder mHolder = (ViewHolder) holder;
            // Every bind takes a new token. Example: the first bind gives token 1. If the holder
            // is rebound to another post, that bind gives token 2, and a late reply carrying token
            // 1 returns at the check without touching the row.
            final int token = ++mHolder.bindToken;
            // The like button stays disabled until the like-state reply arrives. With no signed-in
            // user, or on an error in that reply, it stays disabled for this bind.
            mHolder.btnLike.setEnabled(false);

            //allow options if it is not current user's post
            if (mCurrentUser != null && authorId != null && authorId.equals(mCurrentUser.getObjectId()))
                mHolder.btnOptions.setVisibility(View.GONE);
            else mHolder.btnOptions.setVisibility(View.VISIBLE);

            // The requests below run independently and may finish in any order, and each one
            // updates only its own views. Answers for an earlier bind of this holder are ignored.
            // On an error the trace is printed and the count view is cleared.
            mClient.getLikesCountForPost(post, new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    if (mHolder.bindToken != token) return;
                    if (e == null) {
                        mHolder.tvLikes.setText(FormatUtils.getLikesCountLabel(i, mContext));
                    }
                    else {
                        e.printStackTrace();
                        mHolder.tvLikes.setText(null);
                    }
                }
            });
            mClient.getSharesCountForPost(post, new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    if (mHolder.bindToken != token) return;
                    if (e == null) {
                        mHolder.tvShares.setText(FormatUtils.getSharesCountLabel(i, mContext));
                    }
                    else {
                        e.printStackTrace();
                        mHolder.tvShares.setText(null);
                    }
                }
            });
            mClient.getCommentsCountForPost(post, new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    if (mHolder.bindToken != token) return;
                    if (e == null) {
                        mHolder.tvComments.setText(FormatUtils.getCommentsCountLabel(i, mContext));
                        // The link shows only when there are more comments than the preview holds.
                        // Example: 5 comments shows it; 3 hides it.
                        mHolder.btnMoreComments.setVisibility(i > MAX_FOOTER_COMMENTS_COUNT ? View.VISIBLE : View.GONE);
                    }
                    else {
                        e.printStackTrace();
                        mHolder.tvComments.setText(null);
                        mHolder.btnMoreComments.setVisibility(View.GONE);
                    }
                }
            });
            // MAX_FOOTER_COMMENTS_COUNT is passed as the last argument. This ties the preview
            // request to the same bound that controls the more-comments link.
            mClient.getFirstCommentsForPost(post, new FindCallback<ParseComment>() {
                @Override
                public void done(List<ParseComment> list, ParseException e) {
                    if (mHolder.bindToken != token) return;
                    if (e == null) {
                        // A null list counts as empty, so the container is hidden rather than left
                        // with stale comments.
                        int count = list != null ? list.size() : 0;
                        if (list != null && count > 0) {
                            mHolder.llComments.setVisibility(View.VISIBLE);
                            // A new adapter is built for each successful reply. It replaces any
                            // adapter set by an earlier bind of this holder.
                            mHolder.commentsAdapter = new BaseCommentsAdapter(mContext, list,
                                    new BaseCommentsAdapter.ViewHolder.OnCommentClickListener() {
                                        @Override
                                        public void onLike(int commentPosition) {
                                        }

                                        @Override
                                        public void onAvatarClick(int commentPosition) {
                                            // mHolder.commentsAdapter is read when the click
                                            // happens, so the lookup uses whichever adapter the
                                            // holder shows at that moment.
                                            if (mHolder.commentsAdapter != null) {
                                                ParseComment comment = mHolder.commentsAdapter.getComment(commentPosition);
                                                if (comment != null) {
                                                    ParseUser author = comment.getAuthor();
                                                    showUserProfile(author);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCommentReply(int commentPosition) {
                                            if (mHolder.commentsAdapter != null) {
                                                ParseComment comment = mHolder.commentsAdapter.getComment(commentPosition);
                                                if (comment != null) {
                                                    //show comments screen by starting new activity where we will pass data
                                                    showCommentsScreen(holder.getAdapterPosition(), post, comment);
                                                }
                                            }
                                        }
                                    }
                            );
                            // The adapter gets the post reference before it is attached to the
                            // list.
                            mHolder.commentsAdapter.setPost(post);
                            mHolder.listComments.setAdapter(mHolder.commentsAdapter);
                            mHolder.listComments.setLayoutManager(new LinearLayoutManager(mContext));
                        }
                        else mHolder.llComments.setVisibility(View.GONE);
                    }
                    else {
                        e.printStackTrace();
                        mHolder.llComments.setVisibility(View.GONE);
                    }
                }
            }, MAX_FOOTER_COMMENTS_COUNT);
            // The like state is requested only for a signed-in user, because the query needs a
            // user to match likes against.
            if (mCurrentUser != null) {
                mClient.getLikesForPostFromUser(post, mCurrentUser, new CountCallback() {
                    @Override
                    public void done(int i, ParseException e) {
                        if (mHolder.bindToken != token) return;
                        if (e == null) {
                            mHolder.btnLike.setEnabled(true);
                            // Any positive count of this user's likes marks the post as liked and
                            // shows the unlike label.
                            if (i > 0) {
                                mHolder.tvLike.setText(R.string.unlike);
                                mHolder.wasLiked = true;
                            }
                            else {
                                mHolder.tvLike.setText(R.string.like);
                                mHolder.wasLiked = false;
                            }
                        }
                        else e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Shows a profile only when mContext implements FragmentCallback and DBManager finds the user
     * in the local database; otherwise nothing happens. The signed-in user, or any user when
     * nobody is signed in, gets ProfileViewSelfFragment with no arguments. Any other user gets
     * ProfileViewOtherFragment with the stored DBUser under "extraUser".
     */
    private void showUserProfile(ParseUser user) {
        if (mContext != null && mContext instanceof FragmentCallback && user != null) {
            DBManager mgr = DBManager.getInstance(mContext);
            DBUser author = mgr.getUserByObjectId(user.getObjectId());
            if (author != null) {
                if (mCurrentUser == null || author.getObjectId().equals(mCurrentUser.getObjectId())) {
                    ((FragmentCallback) mContext).showFragment(
                            ProfileViewSelfFragment.class.getName(), null, false);
                }
                else {
                    Bundle args = new Bundle();
                    args.putParcelable("extraUser", author);
                    ((FragmentCallback) mContext).showFragment(
                            ProfileViewOtherFragment.class.getName(), args, true);
                }
            }
        }
    }

    /**
     * Opens PostDetailsActivity with the post id, the comment id and the row position, and names
     * PostCommentsFragment as the fragment to show. The activity is started from mFragment with
     * request code RESULT_CODE_COMMENTS, so its result comes back to that fragment. The method
     * does nothing when mFragment, the post or the comment is null.
     */
    private void showCommentsScreen(int position, ParsePost post, ParseComment comment) {
        if (mContext != null && post != null && comment != null && mFragment != null) {
            Bundle args = new Bundle();
            args.putString("objectId", post.getObjectId());
            args.putString("objectId2", comment.getObjectId());
            args.putInt("position", position);
            args.putString("fragmentName", PostCommentsFragment.class.getName());

            Intent intent = new Intent(mContext, PostDetailsActivity.class);
            intent.putExtras(args);
            mFragment.startActivityForResult(intent, PostActionsHandler.RESULT_CODE_COMMENTS);
        }
    }

}
