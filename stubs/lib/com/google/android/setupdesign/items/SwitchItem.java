// Stand-in for setupdesign's SwitchItem: a title and a summary beside a switch that reports its
// changes to an OnCheckedChangeListener.
package com.google.android.setupdesign.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.setupdesign.R;

/**
 * This stub's item is itself a view, unlike setupdesign's SwitchItem, which is an Item that its
 * adapter binds to inflated views.
 */
public class SwitchItem extends LinearLayout {
    public interface OnCheckedChangeListener {
        void onCheckedChange(SwitchItem item, boolean isChecked);
    }

    final LinearLayout mTexts;
    private final TextView mTitle;
    private final TextView mSummary;
    private final Switch mSwitch;
    private OnCheckedChangeListener mListener;

    public SwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTexts = new LinearLayout(context);
        mTexts.setOrientation(VERTICAL);
        mTitle = new TextView(context);
        mTitle.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        mSummary = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchItem);
        setTitle(a.getText(R.styleable.SwitchItem_android_title));
        setSummary(a.getText(R.styleable.SwitchItem_android_summary));
        a.recycle();
        mTexts.addView(mTitle);
        mTexts.addView(mSummary);
        mSwitch = new Switch(context);
        mSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            if (mListener != null) {
                mListener.onCheckedChange(this, isChecked);
            }
        });
        addView(mTexts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setSummary(CharSequence summary) {
        mSummary.setText(summary);
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
