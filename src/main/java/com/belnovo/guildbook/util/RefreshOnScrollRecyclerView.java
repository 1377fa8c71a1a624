/*
 * Extends RecyclerView to request more data when the user scrolls to the last position, which is
 * the footer slot of a RefreshOnScrollCursorAdapter. The scroll listener sets loadingMore, shows
 * the footer and calls the OnLoadDataListener. No further request is made until the caller clears
 * loadingMore through setLoadingMore(false), and none is made once setNoMoreData(true) has been
 * called, which also hides the footer on the next scroll. A first request is made when the window
 * first becomes visible, and currentPage and itemsPerPage are only stored for the caller's paging.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RefreshOnScrollRecyclerView extends RecyclerView {
    private boolean loadingMore = false;
    private boolean noMoreData = false;
    private OnLoadDataListener mListener;
    private int currentPage = 0;
    private int itemsPerPage = 20;
    private boolean visibleForFirstTime = true;

    public RefreshOnScrollRecyclerView(Context context) {
        super(context);
        // mScrollListener is already set here because field initializers run after the super
        // constructor and before this body.
        addOnScrollListener(mScrollListener);
    }

    public RefreshOnScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(mScrollListener);
    }

    public RefreshOnScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(mScrollListener);
    }

    private OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The layout manager must be a LinearLayoutManager, or this cast throws.
            LinearLayoutManager manager = (LinearLayoutManager) RefreshOnScrollRecyclerView.this.getLayoutManager();
            if (manager != null) {
                int lastVisibleItem = manager.findLastVisibleItemPosition();
                // Index of the last adapter position: 20 rows plus the footer give 21 items, so
                // seeing position 20 triggers a load.
                int totalItemCount = manager.getItemCount() - 1;
                if (lastVisibleItem == totalItemCount && !loadingMore && !noMoreData) {
                    loadingMore = true;
                    setFooterState(true);
                    if (mListener != null)
                        mListener.onLoadData();
                } else if (noMoreData) {
                    setFooterState(false);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void incrementCurrentPage() {
        currentPage++;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public boolean isNoMoreData() {
        return noMoreData;
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    public void setLoadDataCallback(OnLoadDataListener callback) {
        mListener = callback;
    }

    public void setFooterState(final boolean state) {
        // Posting defers the adapter notification until after the current scroll or layout pass,
        // because RecyclerView rejects notifications made while it computes these; the Handler
        // uses the calling thread's looper.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                Adapter adapter = getAdapter();
                if (adapter instanceof RefreshOnScrollCursorAdapter) {
                    RefreshOnScrollCursorAdapter dynAdapter = (RefreshOnScrollCursorAdapter) adapter;
                    dynAdapter.setFooterEnabled(state);
                }
            }
        });
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only the first visibility change can trigger the initial load, and only if it is
        // VISIBLE; the flag is cleared either way, so the listener must be set before the view is
        // first shown.
        if (visibility == VISIBLE && visibleForFirstTime) {
            if (mListener != null)
                mListener.onLoadData();
        }
        visibleForFirstTime = false;
    }

    public interface OnLoadDataListener {
        void onLoadData();
    }
}
