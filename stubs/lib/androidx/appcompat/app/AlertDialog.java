// Stand-in for androidx.appcompat's AlertDialog, built by MaterialAlertDialogBuilder: a platform
// alert dialog in the Material light dialog theme.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
