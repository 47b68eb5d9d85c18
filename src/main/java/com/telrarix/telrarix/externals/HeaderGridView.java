package com.telrarix.telrarix.externals;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header views above the adapter's items. These grids have one column (their
 * adapters lay out each row), so a header takes one position and a whole row, and an item's grid
 * position is its adapter position plus getHeaderViewCount().
 */
public class HeaderGridView extends GridView {

    private final List<View> headerViews = new ArrayList<View>();
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The header gets full-width, wrap-content layout params, which the caller may change.
     */
    public void addHeaderView(View v) {
        // Any earlier layout params are replaced, because GridView children take AbsListView
        // params.
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerViews.add(v);
        // Headers added before setAdapter need no notify, because the wrapper reads the live list.
        if (headerAdapter != null) headerAdapter.notifyDataSetChanged();
    }

    public void removeHeaderView(View v) {
        if (headerViews.remove(v) && headerAdapter != null) headerAdapter.notifyDataSetChanged();
    }

    public int getHeaderViewCount() {
        return headerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped, so getAdapter returns the wrapper and not the adapter passed
        // in. Null clears both.
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    /**
     * Puts the header views in front of the wrapped adapter's items. Header views are never
     * recycled, and changes of the wrapped adapter reach the grid directly.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return headerViews.size() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Header positions have no item and report id -1. Callers must compare the position
            // with getHeaderViewCount first.
            return position < headerViews.size() ? null : adapter.getItem(position - headerViews.size());
        }

        @Override
        public long getItemId(int position) {
            return position < headerViews.size() ? -1 : adapter.getItemId(position - headerViews.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header views are returned as they are, and convertView is ignored for them.
            if (position < headerViews.size()) return headerViews.get(position);
            return adapter.getView(position - headerViews.size(), convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            // Header positions report ITEM_VIEW_TYPE_IGNORE, so they need no view type of their
            // own and the count stays the wrapped adapter's.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // IGNORE keeps the grid from recycling a header and passing it to an item row as
            // convertView.
            if (position < headerViews.size()) return ITEM_VIEW_TYPE_IGNORE;
            return adapter.getItemViewType(position - headerViews.size());
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header positions are never enabled, so this stays false even when every wrapped item
            // is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerViews.size() && adapter.isEnabled(position - headerViews.size());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Unregistering must mirror registering on both adapters, or the wrapped adapter keeps
            // notifying a grid that has dropped it.
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
