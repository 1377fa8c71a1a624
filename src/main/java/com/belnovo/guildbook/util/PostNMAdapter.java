/*
 * Feeds a RecyclerView with posts read from a Cursor, plus one trailing footer row that shows a
 * load-more spinner. Each constructor copies every cursor row into a DBPost list; setData replaces
 * that list, and appendData rebuilds it and announces only the new tail. onCreateViewHolder and
 * onBindViewHolder split on getItemViewType, which marks the last position as the footer. Binding
 * a post fills author, text, date and one media view: a GIF, a video thumbnail or a still image.
 * The nested ViewHolder keeps its bound position, reports avatar or name taps to the
 * OnPostClickListener, and plays or pauses video from its button.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.belnovo.guildbook.model.DBPost;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

/**
 * Provides functionality to simple set footer on bottom of the List(for Load More indicator)
 */
public class PostNMAdapter extends RecyclerView.Adapter<PostNMAdapter.ViewHolder> {

    private static final String TAG = PostNMAdapter.class.getSimpleName();
    /**
     * Read when the footer row is bound; setFooterVisible changes it and rebinds that row.
     */
    private boolean footerIsVisible = false;
    protected Context mContext;
    protected Fragment mFragment;
    protected LayoutInflater mInflater;
    protected ViewHolder.OnPostClickListener mListener;
    /**
     * fillPostsArray assigns a fresh list on every call, so index i here is adapter position i.
     */
    protected ArrayList<DBPost> mPosts;

    public PostNMAdapter(Context context, Cursor data, ViewHolder.OnPostClickListener listener){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
        fillPostsArray(data);
    }

    public PostNMAdapter(Context context, Fragment fragment, Cursor data,
                         ViewHolder.OnPostClickListener listener) {
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
        fillPostsArray(data);
    }

    /**
     * Builds a new list rather than adding to the old one, so the result holds exactly the
     * cursor's rows. A null or empty cursor leaves an empty list, and the adapter then shows only
     * the footer.
     */
    private void fillPostsArray(Cursor c) {
        mPosts = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    DBPost post = new DBPost(c);
                    mPosts.add(post);
                } while (c.moveToNext());
            }
        }
    }

    public void setData(Cursor data) {
        fillPostsArray(data);
        notifyDataSetChanged();
    }

    /**
     * The cursor must hold the old rows followed by the new ones, because the list is rebuilt from
     * it. For example, 10 posts and then a 15-row cursor gives notifyItemRangeInserted(10, 5). If
     * the count did not grow, the whole list is refreshed instead.
     */
    public void appendData(Cursor c) {
        int start = mPosts != null ? mPosts.size() : 0;
        fillPostsArray(c);
        if (mPosts != null && mPosts.size() > start)
            notifyItemRangeInserted(start, mPosts.size() - start);
        else
            notifyDataSetChanged();
    }

    /**
     * Returns null for the footer position, which equals the list size.
     */
    public DBPost getPostAt(int position) {
        return mPosts != null && position < mPosts.size()
                ? mPosts.get(position) : null;
    }

    public void setFooterVisible(boolean state) {
        footerIsVisible = state;
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The notify runs on a later pass of that loop rather than inside the
        // current call, and getItemCount() - 1 targets the footer row.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(getItemCount() - 1);
            }
        });
    }

    @Override
    public PostNMAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Type 0 is a post row and any other type is the footer. Both use the same holder class,
        // whose optional bindings leave absent views null.
        if (viewType == 0)
            v = mInflater.inflate(R.layout.item_post_nonmember, parent, false);
        else
            v = mInflater.inflate(R.layout.footer_progress, parent, false);
        PostNMAdapter.ViewHolder holder = new PostNMAdapter.ViewHolder(v, mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(PostNMAdapter.ViewHolder holder, int position) {
        final DBPost item = getPostAt(position);
        int type = getItemViewType(position);
        // For post rows item is non-null, because only the footer position lies past the end of
        // the list.
        if (type == 0) {
            holder.tvName.setText(item.getAuthorName());
            String avatarUrl = item.getAuthorImageUrl();
            // The avatar is loaded only when a URL exists, and it is cropped to 100x100.
            if (avatarUrl != null) {
                Picasso.with(mContext)
                        .load(avatarUrl)
                        .resize(100, 100)
                        .centerCrop()
                        .into(holder.ivAvatar);
            }
            // Recorded so click callbacks report this row, and so the async thumbnail can tell
            // whether the holder was rebound.
            holder.position = position;
            holder.tvMessage.setText(item.getText());
            holder.tvDate.setText(FormatUtils.formatPostDate(mContext, new Date(item.getCreatedAt())));
            final String fileUrl = item.getImageUrl();
            if (fileUrl != null) {
                // Exactly one of the image view and the video panel is shown, chosen from the file
                // URL. A GIF goes through Glide, a video gets a frame thumbnail, and anything else
                // goes through Picasso at 300x300.
                if (Utils.isGifImage(fileUrl)) {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    holder.videoPanel.setVisibility(View.GONE);
                    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(holder.ivImage);
                    Glide.with(mContext)
                            .load(fileUrl).into(imageViewTarget);
                } else if (Utils.isVideoFile(fileUrl)) {
                    holder.ivImage.setVisibility(View.GONE);
                    holder.videoPanel.setVisibility(View.VISIBLE);
                    holder.vvVideo.setVideoPath(fileUrl);
                    // The spinner is shown and the play button hidden until a thumbnail frame is
                    // ready, so playback cannot be started before then.
                    holder.pbLoadingVideo.setVisibility(View.VISIBLE);
                    holder.btnPlayback.setVisibility(View.GONE);
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap bitmap = null;
                            // Frame extraction runs off the main thread; any Throwable, errors
                            // included, leaves bitmap null instead of escaping.
                            try {
                                bitmap = Utils.retrieveVideoFrameFromVideo(fileUrl);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            // Drops the result if the holder has since been bound to another
                            // position, or if the list no longer holds this same post object
                            // (compared by identity). This keeps a late frame off a recycled row.
                            if (holder.position != position || getPostAt(position) != item) return;
                            holder.pbLoadingVideo.setVisibility(View.GONE);
                            if (bitmap != null) {
                                // The url, play button and thumbnail are applied only while the
                                // video is not already playing. A null frame just hides the
                                // spinner and leaves the button hidden.
                                if (!holder.vvVideo.isPlaying()) {
                                    holder.url = fileUrl;
                                    holder.btnPlayback.setVisibility(View.VISIBLE);
                                    holder.vvVideo.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                }
                            }
                        }
                    }.execute();
                } else {
                    holder.ivImage.setVisibility(View.VISIBLE);
                    holder.videoPanel.setVisibility(View.GONE);
                    Picasso.with(mContext)
                            .load(fileUrl)
                            .resize(300, 300)
                            .centerCrop()
                            .into(holder.ivImage);
                }
            } else {
                // With no media URL, both media views are hidden.
                holder.ivImage.setVisibility(View.GONE);
                holder.videoPanel.setVisibility(View.GONE);
            }
        } else {
            // On the footer row only the progress bar is touched.
            holder.progressBar.setVisibility(footerIsVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer (type 1). With 3 posts the count is 4 and position 3 is
        // the footer; with no posts, position 0 is.
        return position == getItemCount() - 1 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // One extra item for the footer, so the count is never below 1.
        return (mPosts != null ? mPosts.size() : 0) + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Stays -1 until bound; onAvatarClick ignores taps while it is -1.
         */
        int position = -1;
        int viewType = -1;
        OnPostClickListener mListener;
        @Nullable
        @BindView(R.id.post_author_avatar)
        ImageView ivAvatar;
        @Nullable
        @BindView(R.id.post_author_name)
        TextView tvName;
        @Nullable
        @BindView(R.id.post_date)
        TextView tvDate;
        @Nullable
        @BindView(R.id.post_message)
        TextView tvMessage;
        @Nullable
        @BindView(R.id.post_image)
        ImageView ivImage;
        @Nullable
        @BindView(R.id.progress_bar)
        ProgressBar progressBar;
        @Nullable
        @BindView(R.id.video_panel)
        View videoPanel;
        @Nullable
        @BindView(R.id.video)
        VideoView vvVideo;
        @Nullable
        @BindView(R.id.video_btn_play_pause)
        ImageButton btnPlayback;
        @Nullable
        @BindView(R.id.video_loading_pb)
        ProgressBar pbLoadingVideo;
        /**
         * Video source for onPlayback, set by the bind step only once a thumbnail frame has
         * loaded.
         */
        String url;

        public ViewHolder(View itemView, OnPostClickListener listener) {
            super(itemView);
            // Fills the @BindView fields, which stay null for views the inflated layout lacks.
            ButterKnife.bind(this, itemView);
            mListener = listener;
            // Replaces the click listener the binding put on the avatar, since a View holds only
            // one; taps still reach onAvatarClick.
            if (ivAvatar != null)
                ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAvatarClick();
                    }
                });
        }

        @Optional
        @OnClick(R.id.post_author_avatar)
        public void onAvatarClick() {
            // Needs both a listener and a bound position; the position passed is the adapter
            // position saved at bind time.
            if (mListener != null && position > -1) {
                mListener.onUserPicClick(position);
            }
        }

        @Optional
        @OnClick(R.id.post_author_name)
        public void onNameClick() {
            // Name taps are reported the same way as avatar taps, through onUserPicClick.
            onAvatarClick();
        }


        @Optional
        @OnClick(R.id.video_btn_play_pause)
        public void onPlayback() {
            // Does nothing until url is set. A tap while playing pauses and shows the play icon.
            // Otherwise the source is reopened, and once it is prepared the spinner and thumbnail
            // background are cleared, playback starts and the pause icon appears.
            if (url != null) {
                if (vvVideo.isPlaying()) {
                    vvVideo.pause();
                    btnPlayback.setImageResource(R.drawable.ic_play_video);
                } else {
                    vvVideo.setVideoPath(url);
                    pbLoadingVideo.setVisibility(View.VISIBLE);
                    vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            pbLoadingVideo.setVisibility(View.GONE);
                            vvVideo.setBackgroundDrawable(null);
                            mp.start();
                            btnPlayback.setImageResource(R.drawable.ic_pause);
                        }
                    });
                }
            }
        }


        /**
         * This holder invokes only onUserPicClick; each method takes the adapter position of the
         * post.
         */
        public interface OnPostClickListener {
            void onUserPicClick(int position);

            void onOptionsClick(int position);

            void onComment(int position);

            void onLike(int position);

            void onUnlike(int position);

            void onShare(int position);

            void onLikesClick(int position);
        }

    }
}
