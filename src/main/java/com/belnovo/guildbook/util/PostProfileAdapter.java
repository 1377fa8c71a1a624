/*
 * Shows profile posts with the item_post_profile_view row layout and, after the inherited binding,
 * fills a label on each post. The label is the capitalised guild name when the post has one.
 * Otherwise it is the wall owner's name, or a generic wall string, when the post has a wall user
 * ID. Failing both, posts shared with share type facebook get a Facebook label. Wall owners' names
 * are read through DBManager and cached in mUsernamesMap for the life of the adapter.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBPost;
import com.belnovo.guildbook.model.DBUser;

import java.util.HashMap;

public class PostProfileAdapter extends PostMAdapter {
    public static final String TAG = PostProfileAdapter.class.getSimpleName();
    private DBManager mManager;
    /**
     * Maps a wall user ID to a full name. Only users that were found are cached, so a missing user
     * is queried again on every bind.
     */
    private HashMap<String, String> mUsernamesMap = new HashMap<>();


    public PostProfileAdapter(Context context, Cursor data,
                         PostNMAdapter.ViewHolder.OnPostClickListener listener) {
        super(context, data, listener);
        mManager = DBManager.getInstance(mContext);
    }

    public PostProfileAdapter(Context context, Fragment fragment, Cursor data,
                         PostNMAdapter.ViewHolder.OnPostClickListener listener) {
        super(context, fragment, data, listener);
        mManager = DBManager.getInstance(mContext);
    }

    @Override
    public PostProfileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0)
            v = mInflater.inflate(R.layout.item_post_profile_view, parent, false);
        else
            v = mInflater.inflate(R.layout.footer_progress, parent, false);
        PostProfileAdapter.ViewHolder holder =
                new PostProfileAdapter.ViewHolder(v, mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(PostNMAdapter.ViewHolder holder, int position) {
        // Runs the inherited binding first, then adds the label.
        super.onBindViewHolder(holder, position);
        int type = getItemViewType(position);
        if (type == 0) {
            // The cast holds because onCreateViewHolder creates only this ViewHolder type, for
            // both post and footer rows.
            PostProfileAdapter.ViewHolder h =
                    (PostProfileAdapter.ViewHolder) holder;
            DBPost item = getPostAt(position);
            if (item != null) {
                // Cleared first so a recycled row keeps no old label when no branch below sets
                // one, for example a share type other than facebook.
                h.tvGuildName.setText("");
                if (item.getGuildName() != null)
                    h.tvGuildName.setText(FormatUtils.capWords(item.getGuildName()));
                else if (item.getUserWallId() != null) {
                    String userWallId = item.getUserWallId();
                    String val;
                    if (mUsernamesMap.containsKey(userWallId)) {
                        String name = mUsernamesMap.get(userWallId);
                        val = mContext.getString(R.string.wall_template, name);
                    } else {
                        // On a cache miss the name is read from the database and stored for next
                        // time; if no user is found, the plain wall string is used.
                        DBUser user = mManager.getUserByObjectId(userWallId);
                        if (user != null) {
                            String name = FormatUtils.getFullName(user);
                            val = mContext.getString(R.string.wall_template, name);
                            mUsernamesMap.put(userWallId, name);
                        } else {
                            val = mContext.getString(R.string.wall);
                        }
                    }
                    h.tvGuildName.setText(val);
                } else if (item.getShareType() != null) {
                    if (item.getShareType().equals("facebook"))
                        h.tvGuildName.setText(R.string.facebook);
                }
            }
        }
    }

    /**
     * Adds the label to the inherited holder; it is null when the layout lacks it.
     */
    public static class ViewHolder extends PostMAdapter.ViewHolder {
        @Nullable
        @BindView(R.id.post_guild_name)
        TextView tvGuildName;

        public ViewHolder(View itemView,
                          PostNMAdapter.ViewHolder.OnPostClickListener listener) {
            super(itemView, listener);

        }
    }
}
