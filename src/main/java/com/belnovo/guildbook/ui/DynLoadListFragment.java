/*
 * Shows a scrolling list of posts whose rows come from the content provider through a
 * CursorLoader, while pages of posts are requested by starting ParseService. onCreateView asks for
 * page 0, and the endless scroll listener asks for each later page through loadMore. The service
 * is started with a skip and a limit and the provider URI. The loader queries the posts newest
 * first and passes each cursor to the adapter, and a reset hands it null. The post click callbacks
 * are empty, so taps on rows do nothing.
 */
package com.belnovo.guildbook.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.util.EndlessRecyclerViewScrollListener;
import com.belnovo.guildbook.util.PostNMAdapter;
import com.belnovo.guildbook.web.ParseService;

public class DynLoadListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {


    PostNMAdapter mAdapter;

    EndlessRecyclerViewScrollListener scrollListener;

    @BindView(R.id.list)
    RecyclerView list;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dyn_load_list, container, false);
        // Binding must run before list is used below, or the field is still null.
        ButterKnife.bind(this, view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        list.setLayoutManager(layoutManager);


        // The listener supplies page and item count; only page affects the request.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered when new data needs to be appended to the list
                loadMore(page, totalItemsCount, view);
            }
        };
        // Adds the scroll listener to RecyclerView
        list.addOnScrollListener(scrollListener);

        // The adapter starts with no cursor and shows rows only once onLoadFinished passes one in.
        mAdapter = new PostNMAdapter(getActivity(), null, new PostNMAdapter.ViewHolder.OnPostClickListener() {
            @Override
            public void onUserPicClick(int pos) {
            }

            @Override
            public void onOptionsClick(int pos) {
            }

            @Override
            public void onLikesClick(int pos) {
            }

            @Override
            public void onLike(int pos) {
            }

            @Override
            public void onUnlike(int pos) {
            }

            @Override
            public void onComment(int pos) {
            }

            @Override
            public void onShare(int pos) {
            }
        });

        list.setAdapter(mAdapter);

        // Loader id 100 lets the LoaderManager reuse the same loader when the fragment is
        // recreated rather than start a new query.
        getLoaderManager().initLoader(100, null, this);
        // No scroll has happened yet, so the first page (skip 0) is requested here directly.
        loadMore(0, 0, list);
        return view;
    }

    // Asks ParseService to fetch the given page of posts into the content provider
    private void loadMore(int page, int totalItemsCount, RecyclerView view)
    {
        // Page 2 gives skip 40; each request asks for up to 20 rows.
        int skip = page * 20;
        // The action string and the extra keys below must match what ParseService reads, or the
        // request is ignored.
        Intent updateIntent = new Intent(getActivity(), ParseService.class);
        updateIntent.setAction("com.belnovo.guildbook.web.action.UPDATE");
        // The URI goes as a string because intent extras carry it as plain text here.
        updateIntent.putExtra("com.belnovo.guildbook.web.extra.UPDATE_URI", GuildBook.Posts.CONTENT_URI.toString());
        updateIntent.putExtra("com.belnovo.guildbook.web.extra.SKIP", skip);
        updateIntent.putExtra("com.belnovo.guildbook.web.extra.LIMIT", 20);
        getActivity().startService(updateIntent);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is given, so every post row is queried, sorted by createdAt with the newest
        // first.
        return new CursorLoader(
                getActivity(),
                GuildBook.Posts.CONTENT_URI,
                GuildBook.Posts.DEFAULT_PROJECTION,
                null,
                null,
                "createdAt DESC"
        );
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // The loader delivers a fresh cursor whenever the provider's posts change, such as after
        // ParseService stores a new page.
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // The old cursor is about to be closed, so the adapter must stop reading from it.
        mAdapter.setData(null);
    }
}
