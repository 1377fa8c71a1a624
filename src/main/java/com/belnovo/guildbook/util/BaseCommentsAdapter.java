/*
 * A RecyclerView adapter that shows a list of Parse comments, inflating one item_comment row per
 * comment and indenting each row by its nesting level. onBindViewHolder passes each non-null
 * comment to fillCommentLayout. That method sets the text and date at once, then loads the author,
 * the like count and the current user's like state in background callbacks. Loaded values are
 * cached on the comment itself, with -1 meaning not yet loaded. Like, unlike and delete go through
 * ParseClient. Reply navigation needs a post from setPost and a context that implements
 * FragmentCallback.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.ParseComment;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.ui.FragmentCallback;
import com.belnovo.guildbook.ui.PostCommentsFragment;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BaseCommentsAdapter extends RecyclerView.Adapter<BaseCommentsAdapter
		.ViewHolder> {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<ParseComment> mData;
	protected ViewHolder.OnCommentClickListener mListener;
	protected ParseClient mClient;
	protected ParseUser mCurrentUser;
	protected ParsePost mPost;
	/**
	 * The base left indent in pixels: 16dp converted with the screen density in the constructor.
	 */
	protected float initialLeftPadding = 0f;

	/**
	 * Constructor
	 * @param context - Context
	 * @param data - List<ParseComment> - comments
	 * @param listener - OnCommentClickListener - listener from ViewHolder
	 */
	public BaseCommentsAdapter(Context context, List<ParseComment> data,
	                           ViewHolder.OnCommentClickListener listener) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mData = data;
		mClient = ParseClient.getInstance();
		mCurrentUser = ParseUser.getCurrentUser();
		mListener = listener;
		// calculate initial left padding
		float SCALE = mContext.getResources().getDisplayMetrics().density;
		// For example, a density of 2.0 gives a base indent of 32 px.
		initialLeftPadding = 16 * SCALE;
	}

	/**
	 * Get comment by position
	 * @param position - int - position of comment
	 * @return - ParseComment - comment
	 */
	public ParseComment getComment(int position) {
		// Returns null when no list is set or the position is at or past the end.
		if (mData != null && position < mData.size()) {
			return mData.get(position);
		}
		return null;
	}

	/**
	 * Set post
	 * @param post - ParsePost - post
	 */
	public void setPost(ParsePost post) {
		mPost = post;
	}

	/**
	 * Set list of comments
	 * @param data - List<ParseComment> - list of comments
	 */
	public void setData(List<ParseComment> data) {
		mData = data;
		// Rebinds every row, which starts the background queries again for any comment whose
		// cached values are still -1.
		notifyDataSetChanged();
	}

	/**
	 * Create ViewHolder
	 * @param parent - the view that inflates UI elements
	 * @param viewType - int - type of view (not used)
	 * @return - ViewHolder - initialized view holder
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = mInflater.inflate(R.layout.item_comment, parent, false);
		// Every row uses the same layout, since viewType is ignored.
		return new ViewHolder(v, mListener);
	}

	/**
	 * Bind ViewHolder
	 * @param holder - ViewHolder - view holder
	 * @param position - int - position in list
	 */
	@Override
	public void onBindViewHolder(final BaseCommentsAdapter.ViewHolder holder,
	                             int position) {
		ParseComment item =  mData.get(position);
		// For a null entry the row is not filled, so it keeps whatever its views held from an
		// earlier bind.
		if (item != null) {
			fillCommentLayout(holder, item);
		}
	}

	/**
	 * Get items count
	 * @return - int - number of items
	 */
	@Override
	public int getItemCount() {
		// With no list set, the adapter shows zero rows.
		return mData != null ? mData.size() : 0;
	}

	/**
	 * Fill views in comment layout
	 * @param holder - ViewHolder - view holder
	 * @param comment - ParseComment - parse comment
	 */
	private void fillCommentLayout(final ViewHolder holder,
	                               final ParseComment comment) {
		if (comment != null) {
			// Left padding is initialLeftPadding + level * 20 px, and the other three paddings are
			// kept. For example, a 32 px base at level 2 gives 72 px.
			holder.itemView.setPadding((int)(initialLeftPadding +
					comment.level * 20), holder.itemView.getPaddingTop(),
					holder.itemView.getPaddingRight(),
					holder.itemView.getPaddingBottom());

			final ParseUser author = comment.getAuthor();
			// Fetches the author only if the object is not yet loaded. The callback then writes
			// the name and avatar into this holder, and on error it only prints the trace.
			author.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
				@Override
				public void done(ParseUser parseUser, ParseException e) {
					if (e != null) {
						e.printStackTrace();
						return;
					}
					holder.tvNameComment.setText(FormatUtils.getFullName
							(parseUser));
					ParseFile avatar = author.getParseFile("avatar");
					if (avatar != null) {
						// The avatar is resized to 100x100 px and center-cropped to fill the image
						// view.
						Picasso.with(mContext).load(avatar.getUrl())
								.resize(100, 100)
								.centerCrop()
								.into(holder.ivAvatarComment);
					}
				}
			});

			holder.tvTextComment.setText(comment.getText());

			// date of comment
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yy " +
					"hh:mm a", Locale.US);
			// Locale.US keeps the month name and the AM/PM marker in English. The pattern gives
			// the day, the full month, a two-digit year and the 12-hour time.
			holder.tvDateComment.setText(sdf.format(comment.getCreatedAt()));

			// Reply button
			holder.btnReplyComment.setOnClickListener(new View
					.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Navigates only when the host context implements FragmentCallback and setPost
					// has supplied a post; otherwise the tap does nothing. The post id goes under
					// "objectId" and the comment id under "objectId2".
					if (mContext instanceof FragmentCallback
							&& mPost != null) {
						Bundle bundle = new Bundle();
						bundle.putString("objectId", mPost.getObjectId());
						bundle.putString("objectId2", comment.getObjectId());
						((FragmentCallback) mContext).showFragment
								(PostCommentsFragment.class.getName(),
										bundle, true);
					}
				}
			});

			// A value of -1 means the count has not been loaded. The first bind queries it and
			// caches it on the comment so later binds skip the query. After a failed query it
			// stays -1 and is fetched again on the next bind.
			if (comment.likes == -1) {
				mClient.getLikesCountForComment(comment, new CountCallback() {
					@Override
					public void done(int count, ParseException e) {
						if (e == null) {
							comment.likes = count;
							holder.tvLikesComment.setText("" + comment
									.likes);
						}
						else e.printStackTrace();
					}
				});
			}
			else {
				holder.tvLikesComment.setText("" + comment.likes);
			}

			if (comment.isCurrentUserLiked == -1) {
				// The button stays disabled until the like state is known. On success the state
				// becomes 1 or 0, and notifyItemChanged rebinds the row into the else branch,
				// which enables the button. On failure it stays disabled until a later bind
				// queries again.
				holder.btnLikeComment.setEnabled(false);
				mClient.getLikesForCommentFromUser(comment, ParseUser
								.getCurrentUser(),
						new CountCallback() {
							@Override
							public void done(int count, ParseException e) {
								if (e == null) {
									comment.isCurrentUserLiked = count > 0 ?
											1 : 0;
									notifyItemChanged(holder
											.getAdapterPosition());
								}
							}
						});
			}
			else {
				holder.btnLikeComment.setEnabled(true);
				// State 0 shows the dot_like label and state 1 shows dot_unlike.
				holder.btnLikeComment.setText(comment.isCurrentUserLiked == 0 ?
						R.string.dot_like : R.string.dot_unlike);
				holder.btnLikeComment.setOnClickListener(new View
						.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the like: state 0 saves a like, otherwise the like is deleted.
						// The local state and count change only after the server call succeeds,
						// and then the row is rebound.
						if (comment.isCurrentUserLiked == 0) {
							mClient.setLike(ParseUser.getCurrentUser(), comment,
									new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null) {
												comment.isCurrentUserLiked = 1;
												// Math.max keeps the count from going below zero. An
												// unloaded count of -1 plus 1 gives 0, and 0 minus 1
												// also gives 0.
												comment.likes = Math.max(0,
														comment.likes + 1);
												notifyItemChanged(holder
														.getAdapterPosition());
											}
											else e.printStackTrace();
										}
									});
						}
						else {
							mClient.unlike(ParseUser.getCurrentUser(), comment,
									new DeleteCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null) {
												comment.isCurrentUserLiked = 0;
												comment.likes = Math.max(0,
														comment.likes - 1);
												notifyItemChanged(holder
														.getAdapterPosition());
											}
											else e.printStackTrace();
										}
									});
						}
					}
				});
			}

			// delete own comment after long press on it
			if (author.getObjectId().equals(mCurrentUser.getObjectId())) {
				// Only comments written by the current user get the long-press delete dialog.
				holder.itemView.setOnLongClickListener(new View
						.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new AlertDialog.Builder(mContext)
								.setTitle(R.string.app_name)
								.setMessage(R.string.sure_delete_comment)
								.setPositiveButton(R.string.confirm, new
										DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												mClient.deleteComment(comment,
														new DeleteCallback() {
															@Override
															public void done
																	(
																			ParseException e) {
																if (e ==
																		null) {
																	// The position is looked up again when the delete
																	// finishes, because the list may have changed since
																	// binding. -1 means the comment is no longer in the
																	// list, so nothing is removed.
																	int position = mData.indexOf(comment);
																	if (position != -1) {
																		mData.remove(position);
																		notifyItemRemoved(position);
																	}
																}
																else {
																	e
																			.printStackTrace();
																}
															}
														}
												);
											}
										}).setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener
												() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}).show();
						// Returning true consumes the long press, so no regular click follows it.
						return true;
					}
				});
			}
			else {
				// Rows are recycled, so a listener left over from a row that showed one of the
				// user's own comments must be cleared.
				holder.itemView.setOnLongClickListener(null);
			}

		}
	}

	/**
	 * Helper class to bind views
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		// interface to communicate with views in UI
		interface OnCommentClickListener {
			/**
			 * Of these three callbacks, only onAvatarClick is called in this file, from
			 * showUserProfile.
			 */
			void onAvatarClick(int position);

			void onLike(int position);

			void onCommentReply(int position);
		}

		/**
		 * The binding is optional, but fillCommentLayout uses these fields without null checks, so
		 * item_comment must contain every one of these views.
		 */
		@Nullable
		@BindView(R.id.item_comment_date)
		TextView tvDateComment;

		@Nullable
		@BindView(R.id.item_comment_likes_count)
		TextView tvLikesComment;

		@Nullable
		@BindView(R.id.item_comment_btn_like)
		TextView btnLikeComment;

		@Nullable
		@BindView(R.id.item_comment_btn_reply)
		TextView btnReplyComment;

		@Nullable
		@BindView(R.id.item_comment_author_avatar)
		ImageView ivAvatarComment;

		@Nullable
		@BindView(R.id.item_comment_author_name)
		TextView tvNameComment;

		@Nullable
		@BindView(R.id.item_comment_text)
		TextView tvTextComment;

		private OnCommentClickListener mListener;

		/**
		 * Constructor
		 * @param itemView - View - root view of layout
		 * @param listener - OnCommentClickListener
		 */
		public ViewHolder(View itemView, OnCommentClickListener listener) {
			super(itemView);
			// Binding fills the annotated fields and routes clicks on the avatar and name to
			// showUserProfile.
			ButterKnife.bind(this, itemView);
			mListener = listener;
		}

		/**
		 * Show user's profile by click on his avatar or name
		 */
		@OnClick({R.id.item_comment_author_avatar, R.id.item_comment_author_name})
		public void showUserProfile() {
			if (mListener != null) {
				// The position passed on can be RecyclerView.NO_POSITION when the row is not
				// currently bound to the adapter.
				mListener.onAvatarClick(getAdapterPosition());
			}
		}
	}
}
