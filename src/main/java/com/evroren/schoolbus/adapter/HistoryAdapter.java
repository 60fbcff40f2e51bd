/*
 * Builds list rows from a supplied HistoryAdapter.Adapter and adds one extra row at the end that
 * triggers a clear action. Row count, binding and clicks are handed to that Adapter. Item rows are
 * inflated from one layout, tagged with their position and bound through updateView. The last row
 * comes from a second layout and calls onClear.
 */
package com.evroren.schoolbus.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class HistoryAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater = null;
    @LayoutRes private int mResource, mClear;
    private Adapter mAdapter;

    public HistoryAdapter(Context context, @LayoutRes int resource, @LayoutRes int clear, Adapter adapter) {
        mResource = resource;
        mClear = clear;
        mLayoutInflater = LayoutInflater.from(context);
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        // One more than the source count, because the extra final position is the clear row: with
        // 3 items, positions 0 to 2 are items and position 3 is the clear row.
        return mAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == mAdapter.getCount()) {
            convertView = mLayoutInflater.inflate(mClear, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.onClear();
                }
            });
        }
        else {
            // The clear row carries no tag, so only tagged views are reused as item rows
            if (convertView == null || convertView.getTag() == null) {
                convertView = mLayoutInflater.inflate(mResource, null);
            }
            // The tag holds the position that the click listener reads, and its presence marks the
            // view as reusable for item rows.
            convertView.setTag(position);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.onClick((Integer) v.getTag());
                }
            });

            mAdapter.updateView(position, convertView);
        }

        return convertView;
    }

    public interface Adapter {
        int getCount();
        void updateView(int position, View view);
        void onClick(int position);
        void onClear();
    }
}
