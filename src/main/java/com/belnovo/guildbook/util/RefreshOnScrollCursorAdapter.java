/*
 * Backs a RecyclerView with a Cursor's rows plus one trailing footer slot whose visibility can be
 * toggled. getItemCount adds one to the cursor's row count, getItemViewType marks that last
 * position as the footer, and setFooterEnabled flips the flag and asks for that position to be
 * rebound so onBindViewHolder shows or hides it.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RefreshOnScrollCursorAdapter extends RecyclerView.Adapter<RefreshOnScrollCursorAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private Cursor mData;
    private boolean hasFooter = false;
    private static final int VT_ITEM = 0;
    private static final int VT_FOOTER = 1;
    private int footerLayoutId = -1;
    private int itemLayoutId = -1;

    public RefreshOnScrollCursorAdapter(Context context, Cursor data, int itemLayout, int footerLayout) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mData = data;
        footerLayoutId = footerLayout;
        itemLayoutId = itemLayout;
    }

    public void setData(Cursor data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setFooterEnabled(boolean enabled) {
        hasFooter = enabled;
        // The count is at least one because of the footer slot, so this always notifies the footer
        // position.
        if (getItemCount() > 0)
            notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = null;

        if (viewType == VT_ITEM)
            root = mInflater.inflate(itemLayoutId, parent, false);
        else if (viewType == VT_FOOTER)
            root = mInflater.inflate(footerLayoutId, parent, false);

        return new ViewHolder(root);
    }

    @Override
    public int getItemViewType(int position) {
        // With a null or empty cursor the count is 1, so position 0 is the footer.
        return position == getItemCount() - 1 ? VT_FOOTER : VT_ITEM;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == VT_FOOTER)
            holder.itemView.setVisibility(hasFooter ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Example: a cursor of 5 rows gives 6, with positions 0-4 as items and 5 as the footer.
        int size = mData != null ? mData.getCount() : 0;
        // one extra slot for the footer
        size++;
        return size;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
