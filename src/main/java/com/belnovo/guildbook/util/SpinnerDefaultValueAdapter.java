/*
 * Adapts an array for a Spinner, with a fixed default text at position 0 and the array's elements,
 * as strings, shifted one position down.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnovo.guildbook.R;

public class SpinnerDefaultValueAdapter extends BaseAdapter {
    Object[] mData;
    LayoutInflater mInflater;
    String mDefaultValue;
    int itemLayout;
    int itemDropdownLayout;

    public SpinnerDefaultValueAdapter(Context ctx, Object[] data, String defaultValue) {
        mData = data;
        mDefaultValue = defaultValue;
        mInflater = LayoutInflater.from(ctx);
        itemLayout = R.layout.item_spinner;
        itemDropdownLayout = R.layout.item_spinner;
    }

    public void setItemLayout(int id) {
        itemLayout = id;
    }

    @Override
    public int getCount() {
        // One extra slot for the default entry; a null array still shows the default alone.
        return mData != null ? mData.length + 1 : 1;
    }

    @Override
    public Object getItem(int i) {
        // Example: data {A, B} gives a count of 3, and position 2 maps to data[1], which is B.
        return i == 0 ? mDefaultValue : mData != null ? mData[i - 1].toString() : "";
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new view is inflated on each call instead of reusing the recycled one, and the layout
        // must contain a TextView with id text.
        View root = mInflater.inflate(itemLayout, viewGroup, false);
        TextView text = (TextView) root.findViewById(R.id.text);
        String item = (String) getItem(i);
        text.setText(item);
        return root;
    }
}
