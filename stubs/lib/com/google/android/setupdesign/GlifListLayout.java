// Stand-in for setupdesign's GlifListLayout: a GlifLayout whose item children are listed by its
// ItemAdapter.
package com.google.android.setupdesign;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.google.android.setupdesign.items.ItemAdapter;
import com.google.android.setupdesign.items.SwitchItem;

public class GlifListLayout extends GlifLayout {
    private final ItemAdapter mAdapter = new ItemAdapter();

    public GlifListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only SwitchItem children are listed here; setupdesign's GlifListLayout shows the adapter
        // set on it.
        if (child instanceof SwitchItem) {
            mAdapter.addItem(child);
        }
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }
}
