// Stand-in for setupdesign's GlifLoadingLayout: a GlifLayout for progress screens.
package com.google.android.setupdesign;

import android.content.Context;
import android.util.AttributeSet;

public class GlifLoadingLayout extends GlifLayout {
    public GlifLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
