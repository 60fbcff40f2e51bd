/*
 * Adapts a callback interface to a ListView: the row count comes from the wrapped Adapter, each
 * row is inflated once from the layout resource and then reused, and the wrapped Adapter fills
 * each row and receives row clicks by position.
 */
package com.evroren.schoolbus.view.other;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Wraps an item adapter: one row per item, each inflated from the given layout and filled by the
 * wrapped adapter, which also gets the clicks.
 */
public class ListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater = null;
    @LayoutRes private int mResource;
    private Adapter mAdapter;

    public ListAdapter(Context context, @LayoutRes int resource, Adapter adapter) {
        mResource = resource;
        mLayoutInflater = LayoutInflater.from(context);
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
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
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResource, null);
        }
        // The tag is rewritten on every bind so that a recycled row reports its current position
        // rather than the one it was inflated for; the click listener reads it only at click time.
        convertView.setTag(position);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.onClick((Integer) v.getTag());
            }
        });

        mAdapter.updateView(position, convertView);

        return convertView;
    }

    public interface Adapter {
        int getCount();
        void updateView(int position, View view);
        void onClick(int position);
    }
}
