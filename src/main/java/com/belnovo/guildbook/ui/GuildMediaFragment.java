/*
 * Loads one guild's media posts from the server and shows their images three to a row. onCreate
 * reads the guild from the arguments. onCreateView binds the views, sets up the bottom bar and
 * title, attaches an empty MediaAdapter and asks ParseClient for the posts. The callback then
 * either shows an error or empty message in the text view or hands the list to the adapter. A
 * tapped thumbnail calls back into the fragment's showMedia, which asks the host activity to open
 * the details fragment.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.model.ParsePost;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The images posted in one guild, given by its "extraGuild" argument, as a grid of thumbnails. A
 * thumbnail opens GuildMediaDetailsFragment.
 */
public class GuildMediaFragment extends BottomBarDetailsFragment {
    @BindView(R.id.media_list)
    RecyclerView listMedia;
    @BindView(R.id.media_list_empty_view)
    TextView tvEmptyView;

    private DBGuild mGuild;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments mGuild stays null, so onCreateView shows the empty view with the
        // layout's own text and loads nothing.
        if (args != null) {
            mGuild = args.getParcelable("extraGuild");
        }
    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_guild;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guild_media, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        // The cast requires the host to be an AppCompatActivity; the title is set only when that
        // activity has a support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.guild_media_title);

        final MediaAdapter adapter = new MediaAdapter(getActivity(), this);
        listMedia.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        listMedia.setAdapter(adapter);
        // The empty view starts visible and is hidden only once a non-empty list arrives.
        tvEmptyView.setVisibility(View.VISIBLE);
        if (mGuild != null) {
            tvEmptyView.setText(R.string.loading);
            // createWithoutData builds a reference that holds only the objectId, which is enough
            // for the query, without fetching the guild itself.
            ParseGuild guild = ParseObject.createWithoutData(ParseGuild.class, mGuild.getObjectId());
            ParseClient.getInstance().getMediaForGuild(guild, new FindCallback<ParsePost>() {
                @Override
                public void done(List<ParsePost> objects, ParseException e) {
                    if (e != null) {
                        tvEmptyView.setText("Cannot load media:\r\n" + Utils.getUserFriendlyMessage(e));
                    } else if (objects.isEmpty()) {
                        tvEmptyView.setText(R.string.guild_media_empty);
                    } else {
                        tvEmptyView.setVisibility(View.GONE);
                        adapter.setData(objects);
                    }
                }
            });
        }
        return root;
    }

    /**
     * Does nothing when the host activity is not a FragmentCallback. Otherwise it passes the
     * post's objectId and image URL as arguments and asks the host to show
     * GuildMediaDetailsFragment.
     */
    private void showMedia(ParsePost post) {
        if (mCallback != null) {
            Bundle args = new Bundle();
            args.putString("objectId", post.getObjectId());
            args.putString("extraUrl", post.getImage().getUrl());
            mCallback.showFragment(GuildMediaDetailsFragment.class.getName(), args, true);
        }
    }

    /**
     * Grid adapter with one thumbnail per post; it keeps a reference back to the fragment so that
     * a tap can reach showMedia.
     */
    static class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {
        private final Context mContext;
        private final GuildMediaFragment mFragment;
        private List<ParsePost> mData;

        MediaAdapter(Context context, GuildMediaFragment fragment) {
            mContext = context;
            mFragment = fragment;
        }

        void setData(List<ParsePost> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_media, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // getImage must be non-null for every post in the list; fit and centerCrop scale the
            // image to fill the cell and crop the overflow.
            final ParsePost post = mData.get(position);
            Picasso.with(mContext).load(post.getImage().getUrl()).fit().centerCrop().into(holder.image);
            // The listener is set on every bind, so a recycled holder opens the post it now shows,
            // not the one it was first bound to.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFragment.showMedia(post);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Until setData runs, the list is null and the grid has no items.
            return mData != null ? mData.size() : 0;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;

            ViewHolder(View itemView) {
                super(itemView);
                // The root view of item_media must itself be the ImageView, because the whole item
                // view is cast.
                image = (ImageView) itemView;
            }
        }
    }
}
