// Stand-in for setupdesign's GlifLayout: a column with a header, a description (id
// sud_layout_description), a progress bar, the layout's own content and a footer bar.
package com.google.android.setupdesign;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.setupcompat.template.FooterBarMixin;
import com.google.android.setupcompat.view.ButtonBarLayout;

public class GlifLayout extends LinearLayout {
    private final TextView mHeader;
    private final TextView mDescription;
    private final ProgressBar mProgressBar;
    private final ButtonBarLayout mFooterBar;
    private final FooterBarMixin mFooterBarMixin;

    public GlifLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mHeader = new TextView(context);
        mHeader.setTextAppearance(android.R.style.TextAppearance_Material_Headline);
        mDescription = new TextView(context);
        mDescription.setId(R.id.sud_layout_description);
        mDescription.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlifLayout);
        mHeader.setText(a.getText(R.styleable.GlifLayout_sudHeaderText));
        mDescription.setText(a.getText(R.styleable.GlifLayout_sudDescriptionText));
        a.recycle();
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(GONE);
        addView(mHeader);
        addView(mDescription);
        addView(mProgressBar);

        mFooterBar = new ButtonBarLayout(context);
        mFooterBarMixin = new FooterBarMixin(mFooterBar);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated content stands between the description and the footer bar.
        addView(mFooterBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only the footer-bar mixin is found in this stub; setupdesign's GlifLayout also registers
     * header, description, icon and progress-bar mixins.
     */
    public <T> T getMixin(Class<T> mixinClass) {
        return mixinClass.isInstance(mFooterBarMixin) ? mixinClass.cast(mFooterBarMixin) : null;
    }

    public void setHeaderText(int title) {
        mHeader.setText(title);
    }

    public void setHeaderColor(ColorStateList color) {
        mHeader.setTextColor(color);
    }

    public void setDescriptionText(int description) {
        mDescription.setText(description);
    }

    public void setProgressBarShown(boolean shown) {
        mProgressBar.setVisibility(shown ? VISIBLE : GONE);
    }
}
