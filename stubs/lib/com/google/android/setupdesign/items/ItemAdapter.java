// Stand-in for setupdesign's ItemAdapter: the items of a GlifListLayout, found by view id.
package com.google.android.setupdesign.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends BaseAdapter {
    private final List<View> mItems = new ArrayList<>();

    public void addItem(View item) {
        mItems.add(item);
    }

    public View findItemById(int id) {
        for (View item : mItems) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    /**
     * Returns the item view itself, ignoring convertView; setupdesign's ItemAdapter inflates and
     * binds each item's layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position);
    }
}
