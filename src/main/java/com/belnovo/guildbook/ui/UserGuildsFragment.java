/*
 * Shows a paged list of the guilds that belong to the user passed in the "extraUser" argument.
 * onCreateView binds the views, sets up a vertical list with an endless-scroll listener and
 * requests the first page. Each later page is requested through that listener, fetched from the
 * remote client ten guilds at a time, and appended to the adapter. Each row's member count is
 * fetched separately when the row is bound. Tapping a row saves that guild to the local database
 * and opens its wall.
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
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.DBUser;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.EndlessRecyclerViewScrollListener;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserGuildsFragment extends BottomBarDetailsFragment {

    @BindView(R.id.user_guilds_list)
    RecyclerView guildsList;
    @BindView(R.id.user_guilds_list_empty_view)
    TextView tvEmptyView;

    private ActionBar mBar;
    private LinearLayoutManager mManager;
    private DBUser mUser;
    private GuildsAdapter mAdapter;
    private EndlessRecyclerViewScrollListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without the "extraUser" key, mUser stays null and onCreateView skips all list setup, so
        // the screen stays empty.
        if (args != null && args.containsKey("extraUser")) {
            mUser = args.getParcelable("extraUser");
        }

    }

    @Override
    protected int getCurrentTabId() {
        return R.id.tab_profile;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_guilds, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            mBar = activity.getSupportActionBar();
        }

        // The view starts hidden. loadGuilds shows it while a page request is pending and hides it
        // again when the callback returns.
        tvEmptyView.setVisibility(View.GONE);

        if (mUser != null) {
            mBar.setTitle(getString(R.string.users_guilds, mUser.getFirstName()));

            mManager = new LinearLayoutManager(getActivity());
            guildsList.setLayoutManager(mManager);
            // The listener calls onLoadMore as the user scrolls toward the end of the list.
            // loadGuilds turns the page number it passes into an offset.
            mListener = new EndlessRecyclerViewScrollListener(mManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadGuilds(page, totalItemsCount);
                }
            };
            guildsList.addOnScrollListener(mListener);

            // The adapter starts with null data. Its first addData call adopts the fetched list as
            // the backing list.
            mAdapter = new GuildsAdapter(getActivity(), null, new GuildsAdapter.OnGuildClickListener() {
                @Override
                public void onGuildClick(int position) {
                    // getItem returns null for a position at or past the end. A DBGuild is passed
                    // on under "extraGuild" only if saveGuild returns one.
                    ParseGuild parseGuild = mAdapter.getItem(position);

                    DBManager dbManager = DBManager.getInstance(getActivity());
                    DBGuild dbGuild = dbManager.saveGuild(parseGuild);

                    if (dbGuild != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("extraGuild", dbGuild);
                        mCallback.showFragment(GuildWallFragment.class.getName(), bundle, true);
                    }
                }
            });
            guildsList.setAdapter(mAdapter);
            // Page 0 gives skip 0, so this call requests the first ten guilds.
            loadGuilds(0, 0);
        }

        return root;
    }

    /**
     * Fetches one page of ten guilds for mUser and appends it to the adapter. The offset is skip =
     * 10 * page, so page 2 skips 20 and asks for guilds 21 to 30. On error, nothing is appended
     * for that page.
     */
    private void loadGuilds(int page, int totalItemsCount) {
        if (mUser != null) {
            int skip = 10 * page;
            tvEmptyView.setVisibility(View.VISIBLE);
            ParseClient parseClient = ParseClient.getInstance();
            // Builds a user reference from the object id alone, so the user does not have to be
            // fetched before the query.
            ParseUser pUser = ParseUser.createWithoutData(ParseUser.class, mUser.getObjectId());

            parseClient.getGuildsForUser(skip, 10, pUser, new FindCallback<ParseGuild>() {
                @Override
                public void done(List<ParseGuild> objects, ParseException e) {
                    if (e == null) {
                        mAdapter.addData(objects);
                    } else {
                        e.printStackTrace();
                    }

                    tvEmptyView.setVisibility(View.GONE);
                }
            });

        }
    }


    /**
     * Adapter whose backing list mData may be null until the first page arrives. getItemCount and
     * getItem treat a null list as empty.
     */
    public static class GuildsAdapter extends RecyclerView.Adapter<GuildsAdapter.ViewHolder> {

        public interface OnGuildClickListener {
            void onGuildClick(int position);
        }

        private List<ParseGuild> mData;
        private Context mContext;
        private LayoutInflater mInflater;
        private ParseClient mClient;
        private OnGuildClickListener mListener;

        public GuildsAdapter(Context context, List<ParseGuild> data, OnGuildClickListener listener) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            mClient = ParseClient.getInstance();
            mListener = listener;
        }

        public void setData(List<ParseGuild> data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * If no list exists yet, the given list is stored by reference, not copied, and later
         * pages are added into it. Otherwise only the new range is announced: with 10 rows and 10
         * new ones, positions 10 to 19 are reported as inserted.
         */
        public void addData(List<ParseGuild> data) {
            if (mData == null) {
                setData(data);
            } else {
                // The size must be read before addAll, because it is the start index of the
                // inserted range.
                int prevSize = mData.size();
                int newSize = data.size();
                mData.addAll(data);
                notifyItemRangeInserted(prevSize, newSize);
            }

        }

        public ParseGuild getItem(int position) {
            return mData != null && position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = mInflater.inflate(R.layout.item_guild, parent, false);
            ViewHolder holder = new ViewHolder(root);
            // Every holder gets the fragment's click listener, so a tap reports the row position
            // back to the fragment.
            holder.mListener = mListener;
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Stores the row this holder now shows. Both the click handler and the asynchronous
            // count callback compare against this value.
            holder.position = position;

            ParseGuild guild = getItem(position);

            if (guild != null) {
                holder.tvDesc.setText(guild.getDescription());
                holder.tvTitle.setText(FormatUtils.capWords(guild.getName()));

                // The member count arrives asynchronously. By then the holder may have been
                // recycled and rebound to another row, so the position it was requested for is
                // captured here.
                final int boundPosition = position;
                mClient.getGuildMembersCount(guild, new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        // If the request fails, the row shows a count of 0.
                        int finalCount = 0;
                        if (e == null) {
                            finalCount = count;
                        } else {
                            e.printStackTrace();
                        }

                        // If the holder has been rebound since the request, the count belongs to
                        // an older row and is discarded.
                        if (holder.position != boundPosition) {
                            return;
                        }
                        holder.tvCount.setText(FormatUtils.getMembersCountLabel(finalCount, mContext));
                    }
                });

                // Without a profile image, ivLogo is cleared.
                if (guild.getProfileImage() != null) {
                    // The logo is resized to 150x150 and center-cropped so every row's image has
                    // the same size.
                    Picasso
                            .with(mContext)
                            .load(guild.getProfileImage().getUrl())
                            .resize(150, 150)
                            .centerCrop()
                            .into(holder.ivLogo);
                } else {
                    // Any pending load for this recycled holder is cancelled first, so an older
                    // image cannot arrive later and replace the cleared logo.
                    Picasso.with(mContext).cancelRequest(holder.ivLogo);
                    holder.ivLogo.setImageDrawable(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.user_guilds_guild_description)
            TextView tvDesc;

            @BindView(R.id.user_guilds_guild_title)
            TextView tvTitle;

            @BindView(R.id.user_guilds_members_count)
            TextView tvCount;

            @BindView(R.id.user_guilds_guild_logo)
            ImageView ivLogo;

            int position;

            OnGuildClickListener mListener;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);

                // mListener and position are read at click time, so a tap reports the most
                // recently bound position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onGuildClick(position);
                        }
                    }
                });
            }
        }


    }

}
