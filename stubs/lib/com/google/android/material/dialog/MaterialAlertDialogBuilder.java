// Stand-in for the Material components' MaterialAlertDialogBuilder, with the setters the app calls:
// each fills the dialog that create() or show() hands back.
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

    public MaterialAlertDialogBuilder setTitle(int titleId) {
        mDialog.setTitle(titleId);
        return this;
    }

    public MaterialAlertDialogBuilder setMessage(CharSequence message) {
        mDialog.setMessage(message);
        return this;
    }

    public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton(int textId,
            DialogInterface.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(textId), listener);
        return this;
    }

    public MaterialAlertDialogBuilder setNegativeButton(int textId,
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
