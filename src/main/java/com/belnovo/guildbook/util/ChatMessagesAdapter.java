/*
 * Feeds a RecyclerView of chat messages and picks one of four row layouts by whether the sender
 * equals the recipientId passed in (right side) and whether the message has an attachment. Each
 * bind compares the message with its previous and next neighbours, so a date, name or avatar
 * repeated within the same wall-clock minute is hidden. Sender names and avatar URLs come from a
 * Parse user query keyed by COL_QBID and are cached in maps. While a query runs, the user id sits
 * in a loading set so duplicate queries are skipped. When it completes, every position recorded
 * for that sender is re-notified so those rows rebind with the cached data. Image attachments are
 * drawn with Picasso and video attachments with Glide, and tapping one opens an ACTION_VIEW
 * intent.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBMessage;
import com.bumptech.glide.Glide;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {
    private static final String TAG = ChatMessagesAdapter.class.getSimpleName();

    /**
     * View types. Right-hand rows are messages whose sender equals mRecipientId, and the two
     * attachment types inflate layouts that contain the image and play-button views.
     */
    private static final int TYPE_LEFT = 0;
    private static final int TYPE_RIGHT = 1;
    private static final int TYPE_LEFT_ATTACHMENT =  2;
    private static final int TYPE_RIGHT_ATTACHMENT =  3;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The list handed to the constructor is kept as given and is appended to by addItem.
     */
    private ArrayList<DBMessage> mData;

    /**
     * Compared against each message's sender id to choose right or left layouts.
     */
    private int mRecipientId = -1;
    /**
     * These act as scratch values. They are recomputed at the start of every bind from the row at
     * position-1, and -1 means there is no previous row.
     */
    private long prevMinute = -1;
    private int prevSenderId = -1;

    /**
     * Cached display names and avatar URLs keyed by sender id. An avatar entry may hold null when
     * the user has no avatar file, and the entry still counts as loaded.
     */
    private HashMap<Integer, String> mNamesMap = new HashMap<>();
    private HashMap<Integer, String> mAvatarsMap = new HashMap<>();
    /**
     * Each sender id maps to every position bound for it, so the rows can be re-notified once that
     * sender's data arrives.
     */
    private HashMap<Integer, ArrayList<Integer>> mUserIdsMap = new HashMap<>();
    /**
     * Sender ids with a Parse query in flight. An id is added before a query starts and removed
     * when its callback finishes.
     */
    private HashSet<Integer> mLoadingUsers = new HashSet<>();


    public ChatMessagesAdapter(Context context, int recipientId, ArrayList<DBMessage> data) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mRecipientId = recipientId;
        mData = data;
    }

    /**
     * Creates the list if needed, appends, and notifies an insert at the new last index. For
     * example, with 5 items the new message is inserted at position 5.
     */
    public void addItem(DBMessage msg) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.add(msg);

        int pos = mData.size() - 1;
        notifyItemInserted(pos);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a message from mRecipientId with an attachment returns TYPE_RIGHT_ATTACHMENT
        // (3), and one from anyone else without an attachment returns TYPE_LEFT (0).
        DBMessage msg = mData.get(position);

        if (msg.getSenderId() == mRecipientId) {
            if (msg.hasAttachment()) {
                return TYPE_RIGHT_ATTACHMENT;
            }
            return TYPE_RIGHT;
        } else {
            if (msg.hasAttachment()) {
                return TYPE_LEFT_ATTACHMENT;
            }
            return TYPE_LEFT;
        }

    }

    @Override
    public ChatMessagesAdapter.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View root;

        if (viewType == TYPE_LEFT) {
            root = mInflater.inflate(R.layout.item_chat_left, parent, false);
        } else if (viewType == TYPE_RIGHT) {
            root = mInflater.inflate(R.layout.item_chat_right, parent, false);
        } else if (viewType == TYPE_LEFT_ATTACHMENT) {
            root = mInflater.inflate(R.layout.item_chat_left_attach, parent, false);
        } else if (viewType == TYPE_RIGHT_ATTACHMENT) {
            root = mInflater.inflate(R.layout.item_chat_right_attach, parent, false);
        } else {
            // getItemViewType only produces the four handled values, so this branch is reached
            // only for other types.
            return null;
        }

        return new ChatMessagesAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ChatMessagesAdapter.ViewHolder holder, int position) {
        DBMessage msg = mData.get(position);
        int senderId = msg.getSenderId();

        // Appends on every bind, so a position that is bound several times is listed several
        // times.
        addUserPositionMap(msg.getSenderId(), position);

        int prevPosition = position - 1;
        if (prevPosition >= 0) {
            DBMessage prevMsg = mData.get(prevPosition);
            prevMinute = getTimeToSeconds(new Date(prevMsg.getDateTime()));
            prevSenderId = prevMsg.getSenderId();
        } else {
            prevMinute = -1;
            prevSenderId = -1;
        }

        Date date = new Date(msg.getDateTime());
        // Truncated to the start of the minute, so 10:15:05 and 10:15:42 compare equal.
        long currentMinute = getTimeToSeconds(date);

        boolean needDate;
        // The first row always shows its date. Later rows show it only when their minute differs
        // from the previous row's minute, whatever the sender.
        if (prevMinute > -1) {
            if (currentMinute != prevMinute) {
                needDate = true;
            } else {
                needDate = false; //should not display date
            }
        } else {
            needDate = true;
        }

        long nextMinute = -1;
        int nextSenderId = -1;
        int nextPosition = position + 1;
        // For the last row, nextMinute and nextSenderId stay -1, which matches no real message, so
        // that row shows its avatar.
        if (nextPosition < getItemCount()) {
            DBMessage nextMsg = mData.get(nextPosition);
            nextMinute = getTimeToSeconds(new Date(nextMsg.getDateTime()));
            nextSenderId = nextMsg.getSenderId();
        }

        boolean needName;
        // The name is hidden only when the previous row has the same sender and the same minute. A
        // new sender, or the same sender a minute later, shows the name again.
        if (senderId == prevSenderId && currentMinute == prevMinute) {
            needName = false;
        } else {
            needName = true;
        }

        boolean needAvatar;
        // The avatar appears only on the last message of a same-sender, same-minute run. Earlier
        // rows in the run use INVISIBLE so their bubbles keep the avatar's space and stay aligned.
        if (senderId == nextSenderId && currentMinute == nextMinute) {
            needAvatar = false;
        } else {
            needAvatar = true;
        }

        if (needAvatar) {
            holder.ivAvatar.setVisibility(View.VISIBLE);
            // A cached entry is used directly. Otherwise a lookup starts, and this row is rebound
            // when notifyItemsWithUserId fires for the sender.
            if (mAvatarsMap.containsKey(msg.getSenderId())) {
                Picasso.with(mContext)
                        .load(mAvatarsMap.get(msg.getSenderId()))
                        .resize(100, 100)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(holder.ivAvatar);
            } else {
                // Load name and avatar
                loadNameAvatar(position, msg.getSenderId());
            }
        } else {
            holder.ivAvatar.setVisibility(View.INVISIBLE);
        }

        if (needDate) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(FormatUtils.formatChatMessageTime(date));
        } else {
            // GONE collapses the date line entirely, unlike the avatar, which keeps its space.
            holder.tvDate.setVisibility(View.GONE);
        }

        if (needName) {
            holder.tvName.setVisibility(View.VISIBLE);

            // If the avatar branch already started a query for this sender, this second call
            // returns early because of mLoadingUsers.
            if (mNamesMap.containsKey(msg.getSenderId())) {
                holder.tvName.setText(mNamesMap.get(msg.getSenderId()));
            } else {
                // Load name and avatar
                loadNameAvatar(position, msg.getSenderId());
            }
        } else {
            holder.tvName.setVisibility(View.GONE);
        }

        // tvMessage exists only in some layouts, and a null body leaves the view untouched.
        if (holder.tvMessage != null && msg.getBody() != null) {
            holder.tvMessage.setText(msg.getBody());
        }

        // The attachment is treated as a local file path, and its MIME type decides how it is
        // drawn.
        if (holder.ivImage != null && msg.hasAttachment()) {
            File file = new File(msg.getAttachment());

            String mimeType = Utils.getMimeType(file, mContext);
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    // The play overlay is shown only for video, so it is hidden here for images.
                    if (holder.ivPlayImage != null) {
                        holder.ivPlayImage.setVisibility(View.GONE);
                    }

                    Picasso.with(mContext)
                            .load(file)
                            .resize(250, 250)
                            .centerCrop()
                            .into(holder.ivImage);
                } else if (mimeType.startsWith("video/")) {
                    if (holder.ivPlayImage != null) {
                        holder.ivPlayImage.setVisibility(View.VISIBLE);
                    }

                    // Video goes through a URI from Utils.getUriFromFile, and Glide draws it into
                    // the same image view.
                    Uri videoUri = Utils.getUriFromFile(file, mContext);
                    Glide.with(mContext)
                            .load(videoUri)
                            .into(holder.ivImage);
                } else {
                    // An unrecognised MIME type falls back to loading the file as an image, with
                    // the play overlay hidden.
                    Log.e(TAG, "Unknown MIME type");
                    try {

                        if (holder.ivPlayImage != null) {
                            holder.ivPlayImage.setVisibility(View.GONE);
                        }
                        Picasso.with(mContext)
                                .load(file)
                                .resize(250, 250)
                                .centerCrop()
                                .into(holder.ivImage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // A null MIME type gets the same image fallback as an unrecognised one.
                Log.e(TAG, "Unknown MIME type");
                try {

                    if (holder.ivPlayImage != null) {
                        holder.ivPlayImage.setVisibility(View.GONE);
                    }
                    Picasso.with(mContext)
                            .load(file)
                            .resize(250, 250)
                            .centerCrop()
                            .into(holder.ivImage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Removing and re-putting the same list amounts to an append. For example, user 7 bound at
     * positions 0 and then 3 ends up with [0, 3].
     */
    private void addUserPositionMap(int userId, int position) {
        ArrayList<Integer> positions;

        if (mUserIdsMap.containsKey(userId)) {
            positions = mUserIdsMap.get(userId);
            mUserIdsMap.remove(userId);
        } else {
            positions = new ArrayList<>();
        }

        positions.add(position);

        mUserIdsMap.put(userId, positions);
        Log.d(TAG, "Added user-position (" + userId + " -> " + position +") " +
                "to array of size " + positions.size());
    }

    private void loadNameAvatar(int position, final int userId) {
        // Guarantees at most one query in flight per user.
        if (mLoadingUsers.contains(userId)){
            return; // data for that user is already being loaded
        }

        mLoadingUsers.add(userId);

        ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
        // Matches the user whose COL_QBID equals the message sender id. Only the first result is
        // used.
        query.whereEqualTo(Dict.COL_QBID, userId);

        Log.d(TAG, "Loading data for user " + userId);

        // Runs when the background query finishes. Name and avatar are updated only on success
        // with at least one result.
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                Log.d(TAG, "Loaded data for user " + userId);

                if (e == null) {

                    if (objects != null && objects.size() > 0) {
                        ParseUser user = objects.get(0);


                        // Remove previous user name if exists and add the new one
                        if (mNamesMap.containsKey(userId)) {
                            mNamesMap.remove(userId);
                        }
                        // put overwrites any earlier name, so repeated lookups refresh the cache.
                        mNamesMap.put(userId, FormatUtils.getFullName(user));

                        ParseFile file = user.getParseFile(Dict.COL_AVATAR);
                        // With no avatar file, a null entry is still stored so that containsKey is
                        // true and the avatar branch stops querying this user.
                        if (file != null) {
                            // Remove previous avatar URL if exists and add the new one
                            if (mAvatarsMap.containsKey(userId)) {
                                mAvatarsMap.remove(userId);
                            }
                            mAvatarsMap.put(userId, file.getUrl());
                        } else {
                            // No avatar file: keep an empty entry so the row is not reloaded
                            mAvatarsMap.put(userId, null);
                        }

                        // Rebinds every row recorded for this sender so they pick up the cached
                        // name and avatar.
                        notifyItemsWithUserId(userId);
                    }

                } else {
                    // Something goes wrong
                    e.printStackTrace();
                }

                // Cleared on every outcome, so a failed or empty lookup is retried the next time a
                // row for this user binds.
                mLoadingUsers.remove(userId);
            }
        });
    }


    private void notifyItemsWithUserId(int userId) {

        // Scans the whole map but acts only on the matching key. Each recorded position is
        // notified, once per time it was recorded.
        for (Map.Entry<Integer, ArrayList<Integer>> pair : mUserIdsMap.entrySet()) {
            int id = pair.getKey();

            if (id == userId) {
                ArrayList<Integer> pos = pair.getValue();

                if (pos != null) {
                    for (int position : pos) {
                        notifyItemChanged(position);
                        Log.d(TAG, "Notified item #" + position + " for user " + userId);
                    }
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return (mData != null) ? mData.size() : 0;
    }

    /**
     * Declared as an inner class so the click handlers can read the adapter's mData and mContext.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.chat_item_date_time)
        TextView tvDate;

        @BindView(R.id.chat_item_name)
        TextView tvName;

        /**
         * The fields marked Nullable exist only in some of the four layouts.
         */
        @Nullable
        @BindView(R.id.chat_item_message)
        TextView tvMessage;

        @BindView(R.id.chat_item_avatar)
        ImageView ivAvatar;

        @Nullable
        @BindView(R.id.chat_item_image)
        ImageView ivImage;

        @Nullable
        @BindView(R.id.chat_item_video_button)
        ImageView ivPlayImage;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Optional
        @OnClick(R.id.chat_item_image)
        public void showFileInViewer() {
            // Looks up the message at the holder's current adapter position, not the position it
            // was first bound at.
            int pos = getAdapterPosition();
            DBMessage msg = mData.get(pos);

            if (msg != null && msg.hasAttachment()) {
                File file =  new File(msg.getAttachment());
                Uri uri = Utils.getUriFromFile(file, mContext);
                String mimeType = Utils.getMimeType(file, mContext);

                Log.d(TAG, "attach type: " + mimeType + "; path: " + file.getPath() + "; uri: " + uri);

                if (mimeType != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    if (mimeType.startsWith("image/")) {
                        intent.setDataAndType(uri, "image/*");
                    } else {
                        intent.setDataAndType(uri, "video/*");
                    }

                    // Lets the receiving viewer read the URI produced by Utils.getUriFromFile.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(intent);
                }
            }
        }

        @Optional
        @OnClick(R.id.chat_item_video_button)
        public void showVideoInViewer() {
            // The play button opens the same viewer as tapping the image.
            showFileInViewer();
        }
    }

    /**
     * Returns epoch milliseconds for the start of the date's minute in the default time zone. For
     * example, 10:15:42.300 becomes 10:15:00.000.
     */
    private long getTimeToSeconds(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND,0);
        cal.set(Calendar.SECOND,0);
        return cal.getTimeInMillis();
    }
}
