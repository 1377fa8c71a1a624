/*
 * Shows one game's header (name, guild count and poster) above a searchable list of that game's
 * guilds. The list is loaded from the database on a background task and shown through a
 * cursor-backed RecyclerView adapter. onCreate resolves the game from the "extraGame" argument,
 * and onCreateView binds the views, fills the header and wires up the search field.
 * updateGuildsList runs again on each onResume, search-button press or IME search action, and when
 * the field is cleared. Its result becomes both mData and the adapter's cursor, so the fragment
 * and adapter share one cursor, and tapping a row asks the hosting activity to open that guild's
 * wall.
 */
package com.belnovo.guildbook.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.DBManager;
import com.belnovo.guildbook.model.DBGameOrGuild;
import com.belnovo.guildbook.model.DBGuild;
import com.belnovo.guildbook.model.Game;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.Utils;
import com.squareup.picasso.Picasso;

public class GameGuildsFragment2 extends BottomBarDetailsFragment {

     private static final String TAG = GameGuildsFragment2.class.getSimpleName();

    private static final int LOADER_ID = 101 ;
    private DBManager mManager;
    private Game mSelectedGame;

    @BindView(R.id.gameguilds_poster) ImageView ivPoster;
    @BindView(R.id.gameguilds_game_title) TextView tvTitle;
    @BindView(R.id.gameguilds_guilds_count) TextView tvCount;
    @BindView(R.id.empty_view) TextView tvEmptyView;

    @BindView(R.id.gameguilds_et_search) EditText etSearch;
    @BindView(R.id.gameguilds_list) RecyclerView lvGuilds;

    private ActionBar mBar;



    private GGAdapter mAdapter;
    /**
     * Most recent query result, or null before the first load finishes or when the query returned
     * null.
     */
    private Cursor mData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mManager  = DBManager.getInstance(getActivity());

        Bundle args = getArguments();
        // Only the id is taken from the parcelled item and the full Game is fetched from
        // DBManager; if the argument is absent mSelectedGame stays null, the header stays empty
        // and the guild query receives null.
        if(args != null && args.containsKey("extraGame")){
            DBGameOrGuild gg = args.getParcelable("extraGame");
            if(gg != null){
                mSelectedGame = mManager.getGameById(gg.getId());
            }
        }

    }



    @Override
    protected int getCurrentTabId() {
        return R.id.tab_main;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game_guilds2, container, false);
        ButterKnife.bind(this, root);

        setupBottomBar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            mBar = activity.getSupportActionBar();
        }

        RecyclerView.LayoutManager lmgr = new LinearLayoutManager(getActivity());
        // The adapter starts with no cursor, so getItemCount is 0 until the first load started in
        // onResume delivers rows.
        mAdapter = new GGAdapter(getActivity(), null);
        lvGuilds.setAdapter(mAdapter);
        lvGuilds.setLayoutManager(lmgr);

        if(mSelectedGame != null) {
            mBar.setTitle(mSelectedGame.getName());
            tvTitle.setText(mSelectedGame.getName());
            tvCount.setText(FormatUtils.getGuildsCountLabel(mSelectedGame.getGuildsCount(), getActivity()));
            // The poster is requested only when a large box image is set, resized to 250 by 250
            // and center-cropped, with the shadow drawable shown while it loads.
            if(mSelectedGame.getBoxL() != null) {
                Picasso.with(getActivity())
                        .load(mSelectedGame.getBoxL())
                        .placeholder(R.drawable.shadow_bg)
                        .resize(250, 250)
                        .centerCrop()
                        .into(ivPoster);
            }
        }


        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only an emptied field triggers a reload here, which restores the unfiltered
                // list; a non-empty query waits for the search button or the keyboard's search
                // action.
                String q = etSearch.getText().toString().trim();
                if(q.equals("")){
                    updateGuildsList();
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {

                // Only the search action is consumed by returning true; any other action is left
                // to the default editor handling.
                boolean res = false;
                if(actionID == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClick();
                    res = true;
                }
                return res;
            }
        });

        return  root;

    }




    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current when the user comes back from a guild
        // wall.
        updateGuildsList();
    }


    @Override
    public void onDestroyView() {
        // mData and the adapter's cursor are the same object, so this closes the adapter's data
        // too. Until then the rows keep their cursor, and each reload closes the one it replaces.
        if(mData != null && !mData.isClosed()) mData.close();
        super.onDestroyView();
    }

    @OnClick(R.id.gameguilds_btn_search)
    public void onSearchClick() {
        Utils.hideSoftKeyboard(getActivity(), etSearch);
        updateGuildsList();
    }


    /**
     * The trimmed query is read on the UI thread before the task starts, so the background thread
     * never touches the EditText; the loading label shows until onPostExecute replaces it.
     */
    private void updateGuildsList() {
        final String query = etSearch.getText().toString().trim();
        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                tvEmptyView.setVisibility(View.VISIBLE);
                tvEmptyView.setText(R.string.loading);
            }

            @Override
            protected Cursor doInBackground(Void... voids) {
                return mManager.getDataGuildsForGameWithTitle(mSelectedGame, query);
            }

            @Override
            protected void onPostExecute(Cursor data) {
                // An empty cursor shows the no-guilds label, for example a search that matches 0
                // rows, while a null result hides the label and leaves the list empty; in both
                // cases the adapter gets the result and closes its previous cursor.
                mData = data;
                if(mData != null) {
                    if(mData.getCount() > 0) {
                        tvEmptyView.setVisibility(View.GONE);
                    }else {
                        tvEmptyView.setVisibility(View.VISIBLE);
                        tvEmptyView.setText(R.string.no_guilds);
                    }
                }else {
                    tvEmptyView.setVisibility(View.GONE);
                }
                if(mAdapter != null) {
                    mAdapter.setNewData(mData);
                }


            }
        };
        task.execute();


    }



    /**
     * Turns cursor rows into list items; a cursor handed to setNewData is closed by the adapter
     * when the next one replaces it.
     */
    public static class GGAdapter extends  RecyclerView.Adapter<GGAdapter.ViewHolder>{


        Context mContext;
        LayoutInflater mInflater;
        Cursor mCursor;


        public GGAdapter(Context context, Cursor cursor) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mCursor = cursor;
        }

        /**
         * This moves the shared cursor to the row and builds a DBGuild from it. It returns null
         * when there is no cursor or the position is past the end, so a click on a row that no
         * longer exists does nothing.
         */
        public DBGuild getGuild(int position) {
            DBGuild gg = null;
            if(mCursor != null && position < mCursor.getCount()) {
                mCursor.moveToPosition(position);
                gg = new DBGuild(mCursor);
            }
            return gg;
        }

        public void setNewData(Cursor cursor) {
            // The isClosed check matters because onDestroyView may already have closed this same
            // cursor through mData. The old cursor is closed only after it stops being read, and it
            // is swapped before notifyDataSetChanged so the rebind uses the new data.
            if(mCursor != null && !mCursor.isClosed()) mCursor.close();
            mCursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = mInflater.inflate(R.layout.item_gameguild, parent, false);
            // The position is resolved when the click happens, so it reads whatever cursor the
            // adapter holds at that moment.
            ViewHolder holder = new ViewHolder(root, new ViewHolder.OnGuildClickListener() {
                @Override
                public void onGuildClick(int position) {
                    DBGuild gg = getGuild(position);
                    // Navigation happens only when the context implements FragmentCallback; the
                    // guild goes to GuildWallFragment under "extraGuild", and the final true is
                    // passed to showFragment as given.
                    if(gg != null && mContext instanceof FragmentCallback) {
                        Bundle args = new Bundle();
                        args.putParcelable("extraGuild", gg);
                        ((FragmentCallback) mContext).showFragment(GuildWallFragment.class.getName(), args, true);
                    }

                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {

            // The bounds check keeps a bind against a shrunken or missing cursor from moving past
            // the last row; such a holder keeps its old texts.
            if(mCursor != null && i < mCursor.getCount()) {
                mCursor.moveToPosition(i);
                DBGuild gg = new DBGuild(mCursor);
                // The title gets a 1-based rank and the name in capitalised words, so row i = 0
                // passes 1 to the format string.
                holder.tvTitle.setText(mContext.getString(R.string.item_gameguild_title, i + 1, FormatUtils.capWords(gg.getName())));
                holder.tvCount.setText(FormatUtils.getMembersCountLabel(gg.getMembersCount(), mContext));
                // The bound row is stored so a click reports the row this holder last showed
                // rather than where it was created.
                holder.position = i;
            }

        }

        @Override
        public int getItemCount() {
            // A null cursor, before the first load or after a null result, gives an empty list.
            return mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Holds the two row texts and forwards item clicks, with the last bound position, to the
         * listener supplied by the adapter.
         */
        static class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {

            int position;

            TextView tvTitle;
            TextView tvCount;

            OnGuildClickListener mListener;

            public ViewHolder(View itemView, OnGuildClickListener listener) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.item_gameguild_title);
                tvCount = (TextView) itemView.findViewById(R.id.item_gameguild_count);

                mListener = listener;
                itemView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onGuildClick(position);
                }
            }


            interface  OnGuildClickListener {
                void onGuildClick(int position);
            }

        }

    }

}
