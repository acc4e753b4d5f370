// Stand-in for setupdesign's ExpandableSwitchItem: a SwitchItem with a longer, expanded summary
// under its summary.
package com.google.android.setupdesign.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandableSwitchItem extends SwitchItem {
    private final TextView mExpandedSummary;

    public ExpandableSwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mExpandedSummary = new TextView(context);
        mTexts.addView(mExpandedSummary);
    }

    public void setExpandedSummary(CharSequence expandedSummary) {
        mExpandedSummary.setText(expandedSummary);
    }
}
