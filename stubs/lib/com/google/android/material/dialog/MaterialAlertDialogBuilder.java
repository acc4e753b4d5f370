// Stand-in for the Material components' MaterialAlertDialogBuilder, with the setX_2 calls as the
// app writes them: each fills the dialog that create() or show() hands back.
package com.google.android.material.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class MaterialAlertDialogBuilder {
    private final Context mContext;
    private final AlertDialog mDialog;

    public MaterialAlertDialogBuilder(Context context) {
        mContext = context;
        mDialog = new AlertDialog(context);
    }

    public MaterialAlertDialogBuilder setTitle_2(int titleId) {
        mDialog.setTitle(titleId);
        return this;
    }

    public MaterialAlertDialogBuilder setMessage_2(CharSequence message) {
        mDialog.setMessage(message);
        return this;
    }

    public MaterialAlertDialogBuilder setCancelable_2(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton_2(int textId,
            DialogInterface.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(textId), listener);
        return this;
    }

    public MaterialAlertDialogBuilder setNegativeButton_2(int textId,
            DialogInterface.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(textId), listener);
        return this;
    }

    public AlertDialog create() {
        return mDialog;
    }

    public AlertDialog show() {
        mDialog.show();
        return mDialog;
    }
}
