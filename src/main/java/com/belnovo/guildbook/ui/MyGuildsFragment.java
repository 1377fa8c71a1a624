/*
 * Shows the signed-in user's guilds in a paged list and lets the user open a guild's wall, open
 * its admin screen, or leave it. onCreate captures the current Parse user and client. onCreateView
 * wires the RecyclerView, an endless-scroll listener that calls loadGuilds, and the adapter's
 * click callbacks, and fetches which guilds the user administers so rows can show the admin
 * button. onResume loads the first page. Later pages are appended as the user scrolls. Leaving
 * runs a leader-count check, then a confirmation, then the server call, and finally removes the
 * row and the guild's local chat data. When no user is signed in, list setup and loading are
 * skipped entirely.
 */
package com.belnovo.guildbook.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.ParseGuild;
import com.belnovo.guildbook.util.EndlessRecyclerViewScrollListener;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.web.ParseClient;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;

public class MyGuildsFragment extends BaseFragment {

    private static final String TAG = MyGuildsFragment.class.getSimpleName();

    @BindView(R.id.user_guilds_list)
    RecyclerView guildsList;
    @BindView(R.id.user_guilds_list_empty_view)
    TextView tvEmptyView;

    /**
     * Created only when a user is signed in; stays null otherwise, which is why the click
     * callbacks check it.
     */
    private MyGuildsAdapter mAdapter;
    private LinearLayoutManager mManager;
    private EndlessRecyclerViewScrollListener mListener;
    private ParseUser mUser;
    private ParseClient mClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null when nobody is signed in; every list setup and load below is gated on it.
        mUser = ParseUser.getCurrentUser();
        mClient = ParseClient.getInstance();
        // Without this the fragment's onCreateOptionsMenu is never called and the new-guild action
        // does not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_guilds, container, false);
        ButterKnife.bind(this, root);

        // set empty view
        tvEmptyView.setVisibility(View.GONE);

        // init recycler
        if(mUser != null) {
            mManager= new LinearLayoutManager(getActivity());
            guildsList.setLayoutManager(mManager);
            // The scroll listener reports a page number as the user nears the end of the list;
            // loadGuilds turns it into an offset of ten rows per page.
            mListener = new EndlessRecyclerViewScrollListener(mManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadGuilds(page, totalItemsCount);
                }
            };
            guildsList.addOnScrollListener(mListener);
            // Starts with no data, so getItemCount is 0 until the first load in onResume arrives.
            mAdapter = new MyGuildsAdapter(getActivity(), null,
                    new MyGuildsAdapter.OnGuildClickListener() {
                        @Override
                        public void onGuildClick(int position) {
                            ParseGuild guild = mAdapter.getItem(position);
                            DBManager mgr = DBManager.getInstance(getActivity());
                            // The tapped guild is saved to the local database, and the stored copy
                            // is what is passed to the wall screen; nothing opens if saveGuild
                            // returns null.
                            DBGuild dbGuild = mgr.saveGuild(guild);
                            if(dbGuild != null){
                                Bundle args = new Bundle();
                                args.putParcelable("extraGuild", dbGuild);
                                mCallback.showFragment(GuildWallFragment.class.getName(), args, false);
                            }
                        }

                        @Override
                        public void onLeaveGuild(int position) {
                            if(mAdapter != null){
                                ParseGuild guild = mAdapter.getItem(position);
                                leaveGuild(guild, position);
                            }
                        }

                        @Override
                        public void onShowAdminOptions(int position) {
                            if(mAdapter != null){
                                ParseGuild guild = mAdapter.getItem(position);
                                Bundle args = new Bundle();
                                // The admin screen receives only the guild's objectId, not the
                                // guild object.
                                args.putString("objectId", guild.getObjectId());
                                mCallback.showFragment(GuildAdminFragment.class.getName(), args, false);
                            }
                        }
                    });
            guildsList.setAdapter(mAdapter);

            // find all admin guilds for current user
            // then use them to display correct options to the user
            mClient.findAllAdminGuilds(mUser, new FindCallback<ParseGuild>() {
                @Override
                public void done(List<ParseGuild> objects, ParseException e) {
                    if(e == null){
                        mAdapter.setAdminGuilds(objects);
                        Log.d(TAG, "Found "+ (objects != null ? objects.size() : 0) + " admin guilds");
                    }else{
                        e.printStackTrace();
                    }
                }
            });
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the first load as well as the refresh after returning from another screen. Page
        // 0 gives skip 0, so the adapter's data is replaced rather than appended to.
        if(mUser != null) loadGuilds(0, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_guilds, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the new-guild item is handled here; any other item falls through to the superclass,
        // which decides the result.
        boolean handled = true;

        int menuId = item.getItemId();
        if(menuId == R.id.action_new_guild){
            mCallback.showFragment(CreateNewGuildFragment.class.getName(), null, true);
        }else{
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void leaveGuild(final ParseGuild guild, final int position){
        // A null guild can come from getItem for a position that is no longer in the list; the
        // leave flow silently does nothing then.
        if(guild == null || mClient == null) return;

        final ProgressDialog pd = new ProgressDialog(getActivity());
        // The check dialog cannot be dismissed by the user; it is closed in the callback before
        // any branch runs, including the error branch.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.checking));
        pd.show();
        mClient.isUserOnlyLeaderForGuild(mUser, guild, new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                pd.dismiss();
                if(e == null){
                    // Blocks leaving when the count is 0 or 1. A count of 2 or more, or the value
                    // -1, goes to the confirmation. For example, count 1 shows the
                    // assign-another-leader message, while count 3 asks for confirmation.
                    if(count <= 1 && count != -1){
                        // this is the only leader, so cannot leave
                        // must first choose another one (or assign admin role to someone else)
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.assign_other_leader)
                                .setNegativeButton(R.string.okay, new DialogInterface.OnClickListener() {
                                    // No action; the button only closes the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                })
                                .show();

                    }else{
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.sure_leave_guild)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The leave request runs asynchronously with no progress
                                        // dialog; the list changes only in its callback.
                                        mClient.leaveGuild(guild, mUser, new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                // The row is removed and local chat data is
                                                // cleared only when the save succeeded.
                                                if(e == null){
                                                    // Uses the position captured when the leave button
                                                    // was tapped; the adapter removes the guild by
                                                    // object and animates that position.
                                                    if(mAdapter != null) mAdapter.removeGuild(guild, position);
                                                    clearGuildDialogAndMessages(guild);
                                                }else{
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                })
                                .show();
                    }
                }else{
                    e.printStackTrace();
                }
            }
        });
    }

    private void clearGuildDialogAndMessages(ParseGuild guild){
        DBManager mgr = DBManager.getInstance(getActivity());
        // Local chat data is keyed by the guild's qbId, so nothing is deleted for a guild that has
        // none.
        if(mgr != null && guild != null && guild.getQbId() != null) {
            mgr.deleteGuildChatData(guild.getQbId());
        }
    }

    private void loadGuilds(int page, int totalItemsCount){
        if(mUser != null) {
            // Ten rows per page. For example, page 0 asks for rows 0 to 9, and page 2 skips 20 and
            // asks for rows 20 to 29.
            final int skip = page * 10;
            final int limit = 10;
            // The empty view stays visible while a request is in flight. It is hidden as soon as
            // any response arrives, and shown again when a successful response leaves the list
            // empty.
            tvEmptyView.setVisibility(View.VISIBLE);
            ParseClient client = ParseClient.getInstance();
            client.getGuildsForUser(skip, limit, mUser, new FindCallback<ParseGuild>() {
                @Override
                public void done(List<ParseGuild> objects, ParseException e) {
                    // Hidden on every response, failed ones included, so after an error the empty
                    // view stays hidden.
                    tvEmptyView.setVisibility(View.GONE);
                    if(e == null){
                        // A first-page response replaces the list so that reloading in onResume
                        // does not duplicate rows; later pages are appended.
                        if(skip == 0) {
                            mAdapter.setData(objects);
                        }else{
                            mAdapter.addData(objects);
                        }
                        tvEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }else{
                        // On failure the list keeps its previous rows.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //region Inner Classes
    public static class MyGuildsAdapter extends RecyclerView.Adapter<MyGuildsAdapter.ViewHolder>{

        /**
         * Positions come from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) when the
         * row is not bound; getItem returns null for it.
         */
        public interface OnGuildClickListener{
            void onGuildClick(int position);
            void onShowAdminOptions(int position);
            void onLeaveGuild(int position);
        }

        static class ViewHolder extends RecyclerView.ViewHolder{

            @BindView(R.id.item_guild_main_area)
            View vMainArea;
            @BindView(R.id.user_guilds_guild_logo)
            ImageView ivLogo;
            @BindView(R.id.user_guilds_guild_description)
            TextView tvDesc;
            @BindView(R.id.user_guilds_guild_title)
            TextView tvTitle;
            @BindView(R.id.btnAdminOptions)
            View btnAdminOptions;
            @BindView(R.id.btnLeaveGuild)
            View btnLeaveGuild;

            /**
             * Set by onCreateViewHolder after construction; the click handlers check it for null.
             */
            OnGuildClickListener mListener;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            @OnClick(R.id.item_guild_main_area)
            public void onMainAreaClick(){
                if(mListener != null) mListener.onGuildClick(getAdapterPosition());
            }

            @OnClick(R.id.btnAdminOptions)
            public void onAdminOptions(){
                if(mListener != null) mListener.onShowAdminOptions(getAdapterPosition());
            }

            @OnClick(R.id.btnLeaveGuild)
            public void onLeaveGuild(){
                if(mListener != null) mListener.onLeaveGuild(getAdapterPosition());
            }
        }

        private List<ParseGuild> mData;
        /**
         * objectIds of the guilds the user administers; null until setAdminGuilds receives a
         * non-null list.
         */
        private HashSet<String> mAdminGuilds;
        private Context mContext;
        private LayoutInflater mInflater;
        private ParseClient mClient;
        private OnGuildClickListener mListener;

        public MyGuildsAdapter(Context context, List<ParseGuild> data, OnGuildClickListener listener){
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mData = data;
            mClient = ParseClient.getInstance();
            mListener = listener;
        }

        public void removeGuild(ParseGuild guild, int position){
            // The guild is removed by equality (the first equal element), and the caller's
            // position is what gets animated; a position at or past the end does nothing.
            if(mData != null && position < mData.size()){
                mData.remove(guild);
                notifyItemRemoved(position);
            }
        }

        public void setData(List<ParseGuild> data){
            mData = data;
            notifyDataSetChanged();
        }

        public void setAdminGuilds(List<ParseGuild> data){
            if(data != null) {
                // Each call replaces the whole set; a null list is ignored and the previous set is
                // kept.
                mAdminGuilds = new HashSet<>();
                for(ParseGuild g : data) {
                    mAdminGuilds.add(g.getObjectId());
                }
                // Every row is rebound so that admin button visibility reflects the new set.
                notifyDataSetChanged();
            }
        }

        public void addData(List<ParseGuild> data){
            // The first page appended to an empty adapter behaves exactly like setData.
            if(mData == null){
                setData(data);
            }else{
                int prevSize = mData.size();
                // data must be non-null here. For example, with 10 rows present and 10 new ones,
                // rows 10 to 19 are reported as inserted.
                int newSize = data.size();
                // The adapter keeps the list it was given in setData, so appends and removals
                // change that same list.
                mData.addAll(data);
                notifyItemRangeInserted(prevSize, newSize);
            }
        }

        public ParseGuild getItem(int position){
            // Returns null before any data is set or for a position that is negative or at or
            // past the end.
            return mData != null && position >= 0 && position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout; viewType is ignored.
            View root = mInflater.inflate(R.layout.item_guild_admin, parent, false);
            ViewHolder holder = new ViewHolder(root);
            holder.mListener = mListener;
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ParseGuild guild = getItem(position);
            // A null guild leaves the recycled row showing whatever it displayed before.
            if(guild != null){
                holder.tvDesc.setText(guild.getDescription());
                holder.tvTitle.setText(FormatUtils.capWords(guild.getName()));
                // Rows are recycled, so when a guild has no image the pending load is cancelled
                // and the logo cleared; otherwise another guild's logo could appear.
                if(guild.getProfileImage() != null){
                    Picasso.with(mContext).load(guild.getProfileImage().getUrl())
                            .resize(150, 150).centerCrop()
                            .into(holder.ivLogo);
                }else{
                    Picasso.with(mContext).cancelRequest(holder.ivLogo);
                    holder.ivLogo.setImageDrawable(null);
                }
                // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or
                // not the user is an admin.
                if(mAdminGuilds != null && mAdminGuilds.contains(guild.getObjectId())){
                    holder.btnAdminOptions.setVisibility(View.VISIBLE);
                }else{
                    holder.btnAdminOptions.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mData != null ? mData.size() : 0;
        }
    }
    //endregion
}
