/*
 * Shows a post, or one comment of a post, as a header row followed by its threaded comments, and
 * lets the user comment, reply, like, share and delete their own comments. The fragment arguments
 * decide the mode: "objectId" selects the post, and an optional "objectId2" selects a comment.
 * With a comment present, the header shows that comment and the list shows only its subtree.
 * Comments are fetched through ParseClient, arranged by CommentTree on a background AsyncTask, and
 * handed to CommentsAdapter. The adapter fills each row lazily by fetching the Parse objects it
 * needs and caching counts on the comment objects. Tapping reply in any row opens another instance
 * of this fragment in comment mode.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseComment;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.util.CommentTree;
import com.belnovo.guildbook.util.EndlessRecyclerViewScrollListener;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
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

/**
 * Also acts as the SharePostDialog callback, turning the chosen share target into a share entry
 * for the shown post.
 */
public class PostCommentsFragment extends BaseFragment implements SharePostDialog.SharePostCallback {

    /**
     * Filled by ButterKnife.bind in onCreateView, so it is unusable before the view exists.
     */
    @BindView(R.id.comments_list)
    RecyclerView listComments;

    @BindView(R.id.comments_et_text)
    EditText etComment;

    /**
     * Read once in onCreate; posting comments requires it to be non-null, while the like and
     * unlike calls pass it along as it is.
     */
    private ParseUser mCurrentUser;
    private ParseClient mClient;
    /**
     * Unfetched pointer objects built from the argument ids; the adapter fetches their fields when
     * it binds the header.
     */
    private ParsePost mPost;
    /**
     * When non-null, the fragment is in reply mode: the header shows this comment, the list is its
     * subtree, and new text is saved as a reply to it.
     */
    private ParseComment mComment;

    private LinearLayoutManager mLinearMgr;
    /**
     * Its state is reset after a successful post so paging starts again from the first page.
     */
    private EndlessRecyclerViewScrollListener mScrollListener;
    private CommentsAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = ParseUser.getCurrentUser();
        mClient = ParseClient.getInstance();

        Bundle args = getArguments();
        if (args != null) {
            String postId = args.getString("objectId");
            if (postId != null) {
                // createWithoutData only sets the object id; the other fields stay empty until a
                // fetch.
                mPost = ParsePost.createWithoutData(ParsePost.class, postId);
            }
            String commentId = args.getString("objectId2");
            if (commentId != null) {
                mComment = ParseComment.createWithoutData(ParseComment.class, commentId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_post_comments, container, false);
        ButterKnife.bind(this, root);

        mLinearMgr = new LinearLayoutManager(getActivity());
        // Each time the scroll listener asks for more, it forwards its page number and item count
        // to loadComments.
        mScrollListener = new EndlessRecyclerViewScrollListener(mLinearMgr) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadComments(page, totalItemsCount);
            }
        };

        // The adapter starts with null data, so its count is 1 and only the header row exists
        // until the first load finishes.
        mAdapter = new CommentsAdapter(getActivity(), null, new CommentsAdapter.ViewHolder.OnPostClickListener() {
            @Override
            public void onLikePost() {
                // On a successful save, row 0 is refreshed, and rebinding the header queries the
                // like count and the user's like state again.
                if (mClient != null && mPost != null) {
                    mClient.setLike(mCurrentUser, mPost, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null && mAdapter != null) {
                                mAdapter.notifyItemChanged(0);
                            }
                        }
                    });
                }
            }

            @Override
            public void onUnlikePost() {
                if (mClient != null && mPost != null) {
                    mClient.unlike(mCurrentUser, mPost, new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null && mAdapter != null) {
                                mAdapter.notifyItemChanged(0);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSharePost() {
                // Share only opens when the network is available; position 0 is passed so the
                // dialog callback later refreshes the header row through createShareEntry.
                if (mClient != null && mPost != null && Utils.isInternetAvailable(getActivity())) {
                    SharePostDialog dialog = new SharePostDialog();
                    dialog.setCallback(PostCommentsFragment.this);
                    dialog.setPosition(0);
                    dialog.show(getFragmentManager(), SharePostDialog.class.getName());
                }
            }
        });
        // In post mode row 0 is refreshed here; in reply mode the comment branch below does it
        // instead, since the adapter then treats row 0 as the comment header.
        if (mPost != null) {
            mAdapter.setPost(mPost);
            if (mComment == null) {
                mAdapter.notifyItemChanged(0);
            }
        }
        if (mComment != null) {
            mAdapter.setComment(mComment);
            mAdapter.notifyItemChanged(0);
        }

        // The adapter is attached before the first load, so the header can appear before any
        // comments arrive.
        listComments.setAdapter(mAdapter);
        listComments.setLayoutManager(mLinearMgr);

        // Loads the first page immediately; the result replaces the adapter's data when it
        // arrives.
        loadComments(0, 0);

        return root;
    }

    /**
     * Does nothing without network, a post or a client. A successful result replaces the whole
     * adapter list rather than appending to it.
     */
    private void loadComments(final int page, int total) {
        if (Utils.isInternetAvailable(getActivity()) && mPost != null && mClient != null) {
            int limit = -1;
            // The request is built with offset 0 and the limit value above, regardless of the page
            // argument.
            mClient.getCommentsForPost(
                    mPost, new FindCallback<ParseComment>() {
                        @Override
                        public void done(List<ParseComment> objects, ParseException e) {
                            // The mode chooses the arrangement: with no comment the whole thread
                            // is ordered, otherwise only the subtree under mComment is kept.
                            if (e == null) {
                                if (mAdapter != null) {
                                    if (mComment == null) {
                                        orderComments(objects);
                                    } else {
                                        getSubTree(objects, mComment);
                                    }
                                }
                            } else {
                                // A failed load is only logged, and the adapter keeps whatever it
                                // was showing.
                                e.printStackTrace();
                            }
                        }
                    },
                    0, limit
            );
        }
    }

    /**
     * Builds a CommentTree from every comment of the post in the background, because the subtree
     * of the chosen comment can only be found once all nodes are present. A null list yields an
     * empty tree. onPostExecute runs on the main thread and replaces the adapter data with the
     * result.
     */
    private void getSubTree(final List<ParseComment> data, final ParseComment comment) {
        new AsyncTask<Void, Void, List<ParseComment>>() {
            @Override
            protected List<ParseComment> doInBackground(Void... voids) {
                CommentTree tree = new CommentTree();
                if (data != null) {
                    tree.addNodes(data);
                }
                return tree.getSubTree(comment);
            }

            @Override
            protected void onPostExecute(List<ParseComment> comments) {
                if (mAdapter != null) {
                    mAdapter.setData(comments);
                }
            }
        }.execute();
    }

    /**
     * Same background pattern as getSubTree, but keeps the full thread in the order that
     * traverseTree returns. The adapter shows rows in exactly that order and indents each one by
     * its comment's level.
     */
    private void orderComments(final List<ParseComment> data) {
        new AsyncTask<Void, Void, List<ParseComment>>() {
            @Override
            protected List<ParseComment> doInBackground(Void... voids) {
                CommentTree tree = new CommentTree();
                if (data != null) {
                    tree.addNodes(data);
                }
                return tree.traverseTree();
            }

            @Override
            protected void onPostExecute(List<ParseComment> comments) {
                if (mAdapter != null) {
                    mAdapter.setData(comments);
                }
            }
        }.execute();
    }

    /**
     * Trimmed text is required, so whitespace-only input such as "   " becomes "" and sends
     * nothing.
     */
    @OnClick(R.id.comments_btn_post)
    public void onPostComment() {
        Utils.hideSoftKeyboard(getActivity(), etComment);
        String text = etComment.getText().toString().trim();

        // The keyboard is hidden even when a guard fails and nothing is sent.
        if (Utils.isInternetAvailable(getActivity()) && mPost != null && mClient != null && mCurrentUser != null && !text.equals("")) {
            // Without a selected comment the text becomes a top-level comment on the post;
            // otherwise it becomes a reply to mComment.
            if (mComment == null) {
                mClient.leaveComment(text, mPost, mCurrentUser, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // After a successful save the scroll listener's paging state is reset
                            // and comments are reloaded from the start, so the new comment appears
                            // in its place in the tree.
                            mScrollListener.resetState();
                            loadComments(0, 0);
                        } else {
                            e.printStackTrace();
                        }
                        // The input is cleared whether or not the save succeeded.
                        etComment.setText("");
                    }
                });
            } else {
                mClient.leaveReplyForComment(text, mPost, mComment, mCurrentUser, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            mScrollListener.resetState();
                            loadComments(0, 0);
                        } else {
                            e.printStackTrace();
                        }
                        etComment.setText("");
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment leaves the screen, so it does not stay open over
        // the next screen.
        Utils.hideSoftKeyboard(getActivity(), etComment);
        super.onPause();
    }

    /**
     * Each SharePostDialog callback maps to one provider string for createShareEntry; only the
     * wall share passes the current user.
     */
    @Override
    public void onShareWall(int position) {
        createShareEntry(position, "wall", null, mCurrentUser);
    }

    @Override
    public void onShareGuild(int position, ParseGuild guild) {
        createShareEntry(position, "guild", guild, null);
    }

    @Override
    public void onShareFB(int position) {
        createShareEntry(position, "facebook", null, null);
    }

    /**
     * Requires a user, client, adapter, post and a position of at least 0, so a position of -1
     * records nothing. On success only that row is refreshed, which for the header means the share
     * count is queried again.
     */
    private void createShareEntry(final int position, String providerType, ParseGuild guild, ParseUser userWall) {
        if (mCurrentUser != null && mClient != null && mAdapter != null && position > -1 && mPost != null) {
            mClient.createShareEntry(mCurrentUser, mPost, providerType, guild, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (mAdapter != null) {
                            mAdapter.notifyItemChanged(position);
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Row 0 is always a header, either the post or the selected comment, and rows 1 to n show
     * mData entries 0 to n-1.
     */
    public static class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
        /**
         * The comment header uses the comment layout like TYPE_ITEM, but it is bound from mComment
         * instead of from mData.
         */
        static final int TYPE_ITEM = 0;
        static final int TYPE_HEADER_POST = 1;
        static final int TYPE_HEADER_COMMENT = 2;

        private LayoutInflater mInflater;
        private Context mContext;
        private List<ParseComment> mData;
        private ParseUser mCurrentUser;
        private ViewHolder.OnPostClickListener mListener;
        private ParseClient mClient;
        private ParsePost mPost;
        private ParseComment mComment;

        /**
         * A 16 dp base indent converted to pixels; for example, a density of 2.0 gives 32 px.
         */
        private float initialLeftPadding = 0;

        public CommentsAdapter(Context context, List<ParseComment> data, ViewHolder.OnPostClickListener listener) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;

            mClient = ParseClient.getInstance();
            mCurrentUser = ParseUser.getCurrentUser();

            mListener = listener;

            float density = context.getResources().getDisplayMetrics().density;
            // Converts with the display density so the base indent looks the same on every screen.
            initialLeftPadding = 16 * density;
        }

        /**
         * Clears the data without notifying the view; getItemCount reports 1 once it is next
         * asked.
         */
        public void resetData() {
            mData = null;
        }

        public void setPost(ParsePost post) {
            this.mPost = post;
        }

        public void setComment(ParseComment comment) {
            this.mComment = comment;
        }

        /**
         * Replaces the list and redraws every row, header included.
         */
        public void setData(List<ParseComment> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be a header. A selected comment takes precedence over the post,
            // and with neither set row 0 is treated as TYPE_ITEM.
            if (position == 0) {
                if (mPost != null && mComment == null) {
                    return TYPE_HEADER_POST;
                } else if (mComment != null) {
                    return TYPE_HEADER_COMMENT;
                }
            }

            return TYPE_ITEM;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // All three types share ViewHolder; fields whose ids are not in the inflated layout
            // stay null.
            View root = null;
            switch (viewType) {
                case TYPE_ITEM:
                    root = mInflater.inflate(R.layout.item_comment, parent, false);
                    break;
                case TYPE_HEADER_POST:
                    root = mInflater.inflate(R.layout.item_post_header, parent, false);
                    break;
                case TYPE_HEADER_COMMENT:
                    root = mInflater.inflate(R.layout.item_comment, parent, false);
                    break;
            }

            return new ViewHolder(root, mListener);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Example: adapter position 3 reads mData index 2.
            if (holder.getItemViewType() == TYPE_ITEM) {
                // the first row is the header, so data indices are shifted by one
                position --;
                final ParseComment item = mData.get(position);
                if (item != null) {
                    fillCommentLayout(holder, item);
                }
            } else if (holder.getItemViewType() == TYPE_HEADER_POST) {
                // Both media views start hidden, and fillPostLayout shows the right one once the
                // post has been fetched.
                holder.ivImagePost.setVisibility(View.GONE);
                holder.videoPanel.setVisibility(View.GONE);
                if (mPost != null) {
                    // fetchIfNeededInBackground contacts the server only when the post has not
                    // been fetched yet; the layout is filled in the callback.
                    mPost.fetchIfNeededInBackground(new GetCallback<ParsePost>() {
                        @Override
                        public void done(ParsePost post, ParseException e) {
                            if (e == null) {
                                fillPostLayout(holder, post);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (holder.getItemViewType() == TYPE_HEADER_COMMENT) {
                // The comment header is filled by the same routine as ordinary comment rows once
                // mComment has been fetched.
                if (mComment != null) {
                    mComment.fetchIfNeededInBackground(new GetCallback<ParseComment>() {
                        @Override
                        public void done(ParseComment comment, ParseException e) {
                            if (e == null) {
                                fillCommentLayout(holder, comment);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Fills one comment row. Some fields are set immediately, while the author, the like count
         * and the user's like state arrive through callbacks. Example of the indent: at density
         * 2.0 a level-3 comment gets 32 + 3 * 20 = 92 px of left padding.
         */
        private void fillCommentLayout(final ViewHolder holder, final ParseComment comment) {
            if (comment != null) {
                holder.itemView.setPadding(
                        (int) (initialLeftPadding + (comment.level * 20)), holder.itemView.getPaddingTop(),
                        holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom()
                );
                final ParseUser author = comment.getAuthor();
                // The author name and avatar are written only after the author has been fetched; a
                // failure leaves the row's previous name and avatar in place.
                author.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        holder.tvNameComment.setText(FormatUtils.getFullName(object));

                        ParseFile avatar = author.getParseFile("avatar");
                        if (avatar != null) {
                            String avatarUrl = avatar.getUrl();
                            Picasso.with(mContext)
                                    .load(avatarUrl)
                                    .resize(100, 100)
                                    .centerCrop()
                                    .into(holder.ivAvatarComment);
                        }
                    }
                });

                holder.tvTextComment.setText(comment.getText());
                // Formats as day of month, full month name, two-digit year and 12-hour time with
                // AM/PM, in US English.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yy hh:mm a", Locale.US);
                holder.tvDateComment.setText(sdf.format(comment.getCreatedAt()));

                // Opens this fragment again in reply mode for this comment, and only when the
                // hosting context implements FragmentCallback.
                holder.btnReplyComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext instanceof FragmentCallback && mPost != null) {
                            Bundle args = new Bundle();
                            args.putString("objectId", mPost.getObjectId());
                            args.putString("objectId2", comment.getObjectId());
                            ((FragmentCallback) mContext).showFragment(PostCommentsFragment.class.getName(), args, true);
                        }
                    }
                });

                // A likes value of -1 means not counted yet. The count is stored on the comment
                // object, so later binds of the same comment reuse it instead of querying again.
                if (comment.likes == -1) {
                    mClient.getLikesCountForComment(
                            comment, new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    if (e == null) {
                                        comment.likes = count;
                                        holder.tvLikesComment.setText("" + comment.likes);
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );
                } else {
                    holder.tvLikesComment.setText("" + comment.likes);
                }

                // isCurrentUserLiked has three states: -1 unknown, 0 not liked, 1 liked. While it
                // is unknown the button stays disabled; a successful query stores the answer and
                // rebinds the row, which then takes the branch below. A failed query leaves -1, so
                // the next bind asks again.
                if (comment.isCurrentUserLiked == -1) {
                    holder.btnLikeComment.setEnabled(false);
                    mClient.getLikesForCommentFromUser(
                            comment, ParseUser.getCurrentUser(), new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    if (e == null) {
                                        comment.isCurrentUserLiked = (count > 0)? 1 : 0;
                                        notifyItemChanged(holder.getAdapterPosition());
                                    }
                                }
                            }
                    );
                } else {
                    holder.btnLikeComment.setEnabled(true);
                    // 0 shows the like label; 1 shows the unlike label.
                    holder.btnLikeComment.setText(comment.isCurrentUserLiked == 0 ?  R.string.dot_like : R.string.dot_unlike);
                    holder.btnLikeComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stored state decides the action, so the label and the request
                            // always match.
                            if (comment.isCurrentUserLiked == 0) {
                                mClient.setLike(ParseUser.getCurrentUser(), comment, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            comment.isCurrentUserLiked = 1;
                                            // The clamp keeps the count from going negative. For
                                            // example, if the count is still -1 when the like
                                            // succeeds, -1 + 1 gives 0.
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
                                            // Same clamp for unliking: a count of 0 stays 0
                                            // instead of becoming -1.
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

                // Only the comment's author gets the long-press delete dialog, decided by
                // comparing object ids.
                if (author.getObjectId().equals(mCurrentUser.getObjectId())) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.sure_delete_comment)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The comment is removed from the list only after the
                                            // server delete succeeds; cancel does nothing.
                                            mClient.deleteComment(comment, new DeleteCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        int pos = holder.getAdapterPosition();
                                                        // Converts the adapter position to a data index
                                                        // because of the header row; for example, row 2 maps
                                                        // to mData index 1. The bounds check skips removal
                                                        // when the row is gone or is the header.
                                                        pos -= 1;
                                                        if (mData.size() > pos && pos >= 0) {
                                                            mData.remove(pos);
                                                            notifyItemRemoved(holder.getAdapterPosition());
                                                        }
                                                    } else {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                                    .show();
                            return true;
                        }
                    });
                } else {
                    // A recycled row may still hold the listener of one of my comments.
                    holder.itemView.setOnLongClickListener(null);
                }
            }
        }

        /**
         * Fills the post header from several independent requests: author, guild, like count,
         * share count, comment count and the user's like state. Each request writes only its own
         * views when it returns, so they may finish in any order. Message, date and media are set
         * immediately.
         */
        private void fillPostLayout(final ViewHolder holder, final ParsePost post) {
            if (post != null) {
                final ParseUser author = post.getAuthor();
                author.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e == null) {
                            holder.tvNamePost.setText(FormatUtils.getFullName(user));

                            ParseFile avatar = user.getParseFile("avatar");
                            if (avatar != null) {
                                String avatarUrl = avatar.getUrl();
                                Picasso.with(mContext)
                                        .load(avatarUrl)
                                        .resize(100, 100)
                                        .centerCrop()
                                        .into(holder.ivAvatarPost);
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });

                String authorId = author.getObjectId();
                // The options button is hidden when the current user wrote the post and shown
                // otherwise, including when either id is missing.
                if (mCurrentUser != null && authorId != null && authorId.equals(mCurrentUser.getObjectId())) {
                    holder.btnOptionsPost.setVisibility(View.GONE);
                } else {
                    holder.btnOptionsPost.setVisibility(View.VISIBLE);
                }

                ParseGuild guild = post.getGuild();
                if (guild != null) {
                    guild.fetchIfNeededInBackground(new GetCallback<ParseGuild>() {
                        @Override
                        public void done(ParseGuild object, ParseException e) {
                            if (e == null) {
                                holder.tvGuildNamePost.setText(object.getName());
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // A failed like-count query still writes a label, using 0, while failed share and
                // comment counts leave their text unchanged.
                mClient.getLikesCountForPost(
                        post,
                        new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                int finalCount = 0;
                                if (e == null) {
                                    finalCount = count;
                                } else {
                                    e.printStackTrace();
                                }
                                holder.tvLikesPost.setText(FormatUtils.getLikesCountLabel(finalCount, mContext));
                            }
                        }
                );

                mClient.getSharesCountForPost(
                        post,
                        new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                if (e == null) {
                                    holder.tvSharesPost.setText(FormatUtils.getSharesCountLabel(count, mContext));
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                );

                mClient.getCommentsCountForPost(
                        post,
                        new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                if (e == null) {
                                    holder.tvCommentsPost.setText(FormatUtils.getCommentsCountLabel(count, mContext));
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                );

                if (mCurrentUser != null) {
                    // Enables the like button and records wasLiked, which ViewHolder.onLike reads
                    // to choose between like and unlike; on failure both keep their previous
                    // values.
                    mClient.getLikesForPostFromUser(post, mCurrentUser, new CountCallback() {
                        @Override
                        public void done(int count, ParseException e) {
                            if (e == null) {
                                holder.btnLikePost.setEnabled(true);
                                if (count > 0) {
                                    holder.tvBtnLikePost.setText(R.string.unlike);
                                    holder.wasLiked = true;
                                } else {
                                    holder.tvBtnLikePost.setText(R.string.like);
                                    holder.wasLiked = false;
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                holder.tvMessagePost.setText(post.getMsgText());

                holder.tvDatePost.setText(FormatUtils.formatPostDate(mContext, post.getCreatedAt()));

                ParseFile file = post.getImage();
                if (file != null) {
                    String fileUrl = file.getUrl();
                    // The file URL chooses the viewer: GIFs go through Glide, videos go into the
                    // VideoView panel, and anything else is loaded by Picasso as a still image
                    // cropped to 300 by 300.
                    if (Utils.isGifImage(fileUrl)) {
                        holder.ivImagePost.setVisibility(View.VISIBLE);
                        holder.videoPanel.setVisibility(View.GONE);

                        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(holder.ivImagePost);
                        Glide.with(mContext).load(fileUrl).into(imageViewTarget);
                    } else if (Utils.isVideoFile(fileUrl)) {
                        holder.ivImagePost.setVisibility(View.GONE);
                        holder.videoPanel.setVisibility(View.VISIBLE);
                        holder.vvVideo.setVideoPath(fileUrl);
                        // The spinner shows while the video prepares, and the playback button
                        // stays hidden so it cannot be pressed before the player is ready.
                        holder.pbLoadingVideo.setVisibility(View.VISIBLE);
                        holder.btnPlayback.setVisibility(View.GONE);
                        holder.vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // Once prepared, the spinner is hidden, and the button shows the
                                // pause icon because playback starts right away.
                                holder.pbLoadingVideo.setVisibility(View.GONE);
                                holder.btnPlayback.setImageResource(R.drawable.ic_pause);
                                holder.btnPlayback.setVisibility(View.VISIBLE);
                                mediaPlayer.start();
                            }
                        });
                    } else {
                        holder.ivImagePost.setVisibility(View.VISIBLE);
                        holder.videoPanel.setVisibility(View.GONE);
                        Picasso.with(mContext)
                                .load(fileUrl)
                                .resize(300, 300)
                                .centerCrop()
                                .into(holder.ivImagePost);
                    }
                } else {
                    // Without an attachment both media areas stay hidden.
                    holder.ivImagePost.setVisibility(View.GONE);
                    holder.videoPanel.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the header, so with null or empty data the count is 1.
            int size = 0;
            if (mData != null) {
                size = mData.size();
            }
            return size + 1;
        }

        /**
         * One holder for all three row types. Every binding is optional because each layout
         * supplies only some of the ids, so code must only use fields that belong to the row's
         * type.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.post_author_avatar)
            @Nullable ImageView ivAvatarPost;

            @BindView(R.id.post_author_name)
            @Nullable TextView tvNamePost;

            @BindView(R.id.post_btn_post_menu)
            @Nullable
            ImageButton btnOptionsPost;

            @BindView(R.id.post_date)
            @Nullable TextView tvDatePost;

            @BindView(R.id.post_guild_name)
            @Nullable TextView tvGuildNamePost;

            @BindView(R.id.post_message)
            @Nullable TextView tvMessagePost;

            @BindView(R.id.post_image)
            @Nullable ImageView ivImagePost;

            @BindView(R.id.post_likes)
            @Nullable TextView tvLikesPost;

            @BindView(R.id.post_comment)
            @Nullable TextView tvCommentsPost;

            @BindView(R.id.post_share)
            @Nullable TextView tvSharesPost;

            @BindView(R.id.post_btn_like)
            @Nullable View btnLikePost;

            @BindView(R.id.post_btn_like_text)
            @Nullable TextView tvBtnLikePost;

            @BindView(R.id.post_btn_comment)
            @Nullable View btnCommentPost;

            @BindView(R.id.post_btn_share)
            @Nullable View btnSharePost;

            @BindView(R.id.video)
            @Nullable VideoView vvVideo;

            @BindView(R.id.video_btn_play_pause)
            @Nullable ImageButton btnPlayback;

            @BindView(R.id.video_loading_pb)
            @Nullable ProgressBar pbLoadingVideo;

            @BindView(R.id.video_panel)
            @Nullable View videoPanel;

            @BindView(R.id.item_comment_author_avatar)
            @Nullable ImageView ivAvatarComment;

            @BindView(R.id.item_comment_author_name)
            @Nullable TextView tvNameComment;

            @BindView(R.id.item_comment_text)
            @Nullable TextView tvTextComment;

            @BindView(R.id.item_comment_date)
            @Nullable TextView tvDateComment;

            @BindView(R.id.item_comment_btn_like)
            @Nullable TextView btnLikeComment;

            @BindView(R.id.item_comment_likes_count)
            @Nullable TextView tvLikesComment;

            @BindView(R.id.item_comment_btn_reply)
            @Nullable TextView btnReplyComment;

            /**
             * Every holder gets the fragment's listener, but only views bound to onLike and
             * onShare ever call it.
             */
            OnPostClickListener mListener;

            /**
             * Set by the like-state query in fillPostLayout; it stays false until that query
             * succeeds.
             */
            boolean wasLiked = false;

            interface OnPostClickListener {
                void onLikePost();
                void onUnlikePost();
                void onSharePost();
            }

            public ViewHolder(View itemView, OnPostClickListener listener) {
                super(itemView);

                // Binds the fields and the optional click handlers, so a missing button simply
                // gets no handler.
                ButterKnife.bind(this, itemView);
                mListener = listener;
            }

            @OnClick(R.id.post_btn_like)
            @Optional
            public void onLike() {
                if (mListener != null) {
                    // The label flips before the server answers. After a successful request the
                    // fragment refreshes row 0, which reloads the real like state and resets both
                    // wasLiked and the label.
                    if (wasLiked) {
                        tvBtnLikePost.setText(R.string.like);
                        mListener.onUnlikePost();
                    } else {
                        tvBtnLikePost.setText(R.string.unlike);
                        mListener.onLikePost();
                    }
                }
            }

            @OnClick(R.id.post_btn_share)
            @Optional
            public void onShare() {
                if (mListener != null) {
                    mListener.onSharePost();
                }
            }

            /**
             * Toggles on the player's current state and swaps the icon to show the next action:
             * paused shows play, playing shows pause.
             */
            @OnClick(R.id.video_btn_play_pause)
            @Optional
            public void onPlayback() {
                if (vvVideo.isPlaying()) {
                    vvVideo.pause();
                    btnPlayback.setImageResource(R.drawable.ic_play_video);
                } else {
                    vvVideo.start();
                    btnPlayback.setImageResource(R.drawable.ic_pause);
                }
            }
        }
    }
}
