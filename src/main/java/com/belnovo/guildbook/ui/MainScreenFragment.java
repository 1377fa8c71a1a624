/*
 * Shows a searchable grid of games and guilds read from the local database, and opens the matching
 * screen when an item is tapped. onCreate obtains the DBManager and links the user to the
 * installation through ParseClient. onCreateView binds views, asks ParseClient to refresh guild
 * counts, attaches an adapter with no cursor and starts the loader with the current search text.
 * The loader callbacks build a cursor loader from DBManager for the trimmed text and swap its
 * result into GameGuildAdapter, which turns each row into a DBGameOrGuild. Searches rerun through
 * restartLoader, and the fragment listens on the Otto bus only between onResume and onPause.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBGameOrGuild;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.ottoevents.HideKeyboardEvent;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.belnovo.guildbook.web.ParseClient;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * Fragment which loads Games and Guilds to the user for selection
 */
public class MainScreenFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MainScreenFragment.class.getSimpleName();

    /**
     * One id is shared by initLoader and every restartLoader, so a restart replaces the running
     * query instead of adding a second loader.
     */
    private static final int LOADER_ID = 101;

    /**
     * Created in onCreateView and null before that, which onGameGuildClick checks.
     */
    private GameGuildAdapter mAdapter;
    private DBManager mManager;
    private Bus mBus;

    @BindView(R.id.main_screen_et_search)EditText etSearch;
    @BindView(R.id.main_screen_btn_search)ImageButton btnSearch;
    @BindView(R.id.main_screen_gv_games)GridView gvGuilds;


    public MainScreenFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onCreateView starts the loader, because onCreateLoader reads
        // mManager.
        mManager = DBManager.getInstance(getActivity());
        ParseClient pClient = ParseClient.getInstance();
        pClient.linkUserToCurrentInstallation();
        mBus = GBApplication.getMainBus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //save instance of the layout
        final View root = inflater.inflate(R.layout.fragment_main_screen, container, false);
        // Binding has to come first: the adapter and the listeners below use gvGuilds and
        // etSearch.
        ButterKnife.bind(this, root);

        //parse data from the server
        loadGuildsCount();

        //create adapter with null cursor
        mAdapter = new GameGuildAdapter(getActivity(), null, 0);
        // The adapter is attached before the loader starts, so onLoadFinished always has an
        // adapter to swap into, even when a cursor is delivered at once.
        gvGuilds.setAdapter(mAdapter);

        // init first loading with empty search field
        LoaderManager lm = getLoaderManager();
        // If no loader with this id exists yet, this starts a query for the field's current text.
        // If one exists, for example after the view is rebuilt, initLoader keeps it with its old
        // args and redelivers its last cursor.
        lm.initLoader(LOADER_ID, getSearchArgs(), this);


        // link change listener to the search field
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing alone never reruns the query. Only clearing the field, or leaving nothing
                // but whitespace, restores the full list: deleting "war" down to "" restarts the
                // loader with an empty search.
                if (etSearch.getText().toString().trim().equals("")) {
                    LoaderManager lm = getLoaderManager();
                    lm.restartLoader(LOADER_ID, getSearchArgs(), MainScreenFragment.this);
                }
            }
        });

        //search if SEARCH button pressed on keyboard
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClick();
                    handled = true;
                }
                return handled;
            }
        });


        return root;
    }

    /**
     * @return arguments for searching games and Guilds
     */
    private Bundle getSearchArgs() {
        Bundle args = new Bundle();
        // Trimmed so " elf " and "elf" run the same query. onCreateLoader reads the value back
        // under the same "search" key.
        args.putString("search", etSearch.getText().toString().trim());
        return args;
    }

    //----------------------------------------------
    // Otto Events
    //----------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a HideKeyboardEvent posted while the fragment is
        // paused does not reach this fragment.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        mBus.unregister(this);
        super.onPause();
    }

    /**
     * Hide soft keyboard if triggered
     * @param event - event to trigger hiding of the keyboard
     */
    @Subscribe
    public void onHideKeyboardEvent(HideKeyboardEvent event) {
        Utils.hideSoftKeyboard(getActivity(),etSearch);
    }


    @OnClick(R.id.main_screen_btn_search)
    public void onSearchClick(){
        // Hides the keyboard, then restarts the loader with the trimmed text, dropping the
        // previous query.
        Utils.hideSoftKeyboard(getActivity(),etSearch);
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(LOADER_ID, getSearchArgs(), MainScreenFragment.this);

    }

    /**
     * parse data from the server
     */
    private void loadGuildsCount() {
        ParseClient pClient = ParseClient.getInstance();
        pClient.updateGameGuildsCount(getActivity());
    }

    @OnItemClick(R.id.main_screen_gv_games)
    public void onGameGuildClick(int position) {
        if (mAdapter == null) return;
        // getItem moves the adapter's cursor to this position and builds a new DBGameOrGuild from
        // that row. It returns null if there is no cursor or the position is past the end.
        DBGameOrGuild gg = mAdapter.getItem(position);
        if (gg != null) {

            // Games open GameGuildsFragment2 with the row itself. Every other type is treated as a
            // guild: the full DBGuild is fetched by id, and nothing opens if that lookup returns
            // null.
            if (gg.getType().equals("game")) {
                Bundle args = new Bundle();
                args.putParcelable("extraGame", gg);
                mCallback.showFragment(GameGuildsFragment2.class.getName(), args, true);
            } else {
                DBGuild guild = mManager.getGuildById(gg.getId());
                if (guild != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("extraGuild", guild);
                    mCallback.showFragment(GuildWallFragment.class.getName(), args, true);

                }
            }
        }
    }

    //----------------------------------------------
    // Loaders
    //----------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args always holds "search", because every initLoader and restartLoader call passes
        // getSearchArgs().
        String search = args.getString("search");
        Loader<Cursor> ldr = mManager.getGamesAndGuildsWithNameLike(search,0,-1);
        return ldr;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader that produced it stays responsible
        // for closing it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the grid never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

    //----------------------------------------------
    // Adapters
    //----------------------------------------------
    public static class GameGuildAdapter extends CursorAdapter {

        static class ViewHolder {

            @BindView(R.id.item_main_gv_poster)ImageView ivPoster ;
            @BindView(R.id.item_main_gv_game_title)TextView tvName;
            @BindView(R.id.item_main_gv_guilds_number)TextView tvGuilds;

            public ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }

        private LayoutInflater mInflater;

        /**
         * Returns Game Guild or Guild object from the cursor for displaying in ListView or GridView
         * @param position - position in the cursor
         * @return game of guild object
         */
        @Override
        public DBGameOrGuild getItem(int position) {
            // With 5 rows, position 5 returns null and position 4 builds the last row.
            if (mCursor == null || position >= mCursor.getCount()) return null;
            mCursor.moveToPosition(position);
            return new DBGameOrGuild(mCursor);
        }

        public GameGuildAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_main_gv_guilds, parent, false);
            GameGuildAdapter.ViewHolder holder = new GameGuildAdapter.ViewHolder(view);
            // The holder is stored in the tag so that bindView, which also receives recycled
            // views, reuses these lookups instead of searching again.
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            DBGameOrGuild gg = new DBGameOrGuild(cursor);

            // Picasso loads only when the row has an image URL; otherwise the recycled poster is cleared.
            if (gg.getImageUrl() != null) {
                // The image is resized to 150x150 and center-cropped to fill the square poster.
                Picasso.with(mContext)
                        .load(gg.getImageUrl())
                        .resize(150, 150)
                        .centerCrop()
                        .into(holder.ivPoster);
            } else {
                // Cancelling stops a pending load for an earlier row from landing in this recycled
                // view after it has been cleared.
                Picasso.with(mContext).cancelRequest(holder.ivPoster);
                holder.ivPoster.setImageDrawable(null);
            }

            holder.tvName.setText(FormatUtils.capWords(gg.getName()));

            // Games always show a guild-count label. Guilds show a member-count label only when
            // the count is zero or more; a negative count such as -1 hides the label with
            // INVISIBLE, which keeps its space in the layout.
            if (gg.getType().equals("game")) {
                holder.tvGuilds.setVisibility(View.VISIBLE);
                holder.tvGuilds.setText(FormatUtils.getGuildsCountLabel(gg.getCount(), mContext));
            } else {
                if (gg.getCount()>-1) {
                    holder.tvGuilds.setVisibility(View.VISIBLE);
                    holder.tvGuilds.setText(FormatUtils.getMembersCountLabel(gg.getCount(), mContext));

                }else{
                    holder.tvGuilds.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
