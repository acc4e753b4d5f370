// Stand-in for setupcompat's FooterButton: the text, listener and style of one footer button,
// shown by FooterBarMixin.
package com.google.android.setupcompat.template;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class FooterButton {
    public enum ButtonType { NEXT, SKIP }

    private CharSequence mText;
    private final View.OnClickListener mListener;
    private final int mTheme;
    private Button mButton;

    FooterButton(CharSequence text, View.OnClickListener listener, int theme) {
        mText = text;
        mListener = listener;
        mTheme = theme;
    }

    public void setText(CharSequence text) {
        mText = text;
        if (mButton != null) {
            mButton.setText(text);
        }
    }

    /** A new button view for a footer bar; the latest one follows setText. */
    Button createButton(Context context) {
        mButton = new Button(context, null, 0, mTheme);
        mButton.setText(mText);
        mButton.setOnClickListener(mListener);
        return mButton;
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mText;
        private View.OnClickListener mListener;
        private int mTheme;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setText(int textId) {
            mText = mContext.getText(textId);
            return this;
        }

        public Builder setListener(View.OnClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The button type is ignored in this stub, unlike setupcompat's Builder, which keeps it on
         * the FooterButton it builds.
         */
        public Builder setButtonType(ButtonType buttonType) {
            return this;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public FooterButton build() {
            return new FooterButton(mText, mListener, mTheme);
        }
    }
}
