/*
 * Shows profile posts with the non-friend row layout. It inherits the whole PostNMAdapter list,
 * footer and media binding, and swaps in its own post row layout. After the inherited bind, it
 * writes the capitalised guild name into an extra label.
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
import com.belnovo.guildbook.model.DBPost;

public class PostProfileNFAdapter extends PostNMAdapter {
    public static final String TAG = PostProfileNFAdapter.class.getSimpleName();

    public PostProfileNFAdapter(Context context, Cursor data,
                                ViewHolder.OnPostClickListener listener) {
        super(context, data, listener);
    }

    public PostProfileNFAdapter(Context context, Fragment fragment, Cursor data,
                                ViewHolder.OnPostClickListener listener) {
        super(context, fragment, data, listener);
    }

    /**
     * ViewHolder here names the nested subclass below, which shadows the inherited one, so post
     * and footer rows both get the guild label field.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0)
            v = mInflater.inflate(R.layout.item_post_profile_view_nonfriend, parent, false);
        else
            v = mInflater.inflate(R.layout.footer_progress, parent, false);
        ViewHolder holder =
                new ViewHolder(v, mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(PostNMAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int type = getItemViewType(position);
        if (type == 0) {
            // The cast holds because onCreateViewHolder creates only the nested type.
            ViewHolder h =
                    (ViewHolder) holder;
            DBPost item = getPostAt(position);
            if (item != null) {
                // Set to null when there is no guild, so a recycled row shows nothing instead of
                // an earlier guild.
                if (item.getGuildName() != null)
                    h.tvGuildName.setText(FormatUtils.capWords(item.getGuildName()));
                else
                    h.tvGuildName.setText(null);
            }
        }
    }

    /**
     * Adds the label field; ButterKnife.bind in the parent constructor binds by the runtime class,
     * so this field is filled along with the others.
     */
    public static class ViewHolder extends PostNMAdapter.ViewHolder {
        @Nullable
        @BindView(R.id.post_guild_name)
        TextView tvGuildName;

        public ViewHolder(View itemView,
                          PostNMAdapter.ViewHolder.OnPostClickListener listener) {
            super(itemView, listener);
        }
    }
}
