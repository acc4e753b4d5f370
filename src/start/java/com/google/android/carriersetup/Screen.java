/*
 * Reads and drives the app's visible UI under Robolectric, for the start runner and the tests.
 * views flattens the visible view tree in depth-first order, and front picks the window of a
 * showing alert dialog over the activity's window. tap, flipSwitch, type and describe search or
 * act on those lists. describe turns fields, switches, buttons and non-empty text into indented
 * lines, then adds the dialog's title, message and buttons, so callers can check the screen by
 * searching a string. savePng draws the front window into a PNG file.
 */
package com.google.android.carriersetup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a person sees of the app and does to it: the screen or dialog, read and tapped. */
public final class Screen {
    private Screen() {
    }

    /** The dialog in front of the activity, if one shows. */
    public static android.app.AlertDialog dialog() {
        // Robolectric keeps the latest dialog even after it is dismissed, so the isShowing check
        // filters out stale ones; a dialog of any other type also yields null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing()
                ? (android.app.AlertDialog) dialog : null;
    }

    /**
     * Returns the view and all its descendants in depth-first pre-order and skips any subtree
     * whose root is not VISIBLE, so a gone parent hides children marked visible. Example: a
     * visible group holding a visible button and a gone text gives [group, button].
     */
    public static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.addAll(views(group.getChildAt(i)));
            }
        }
        return views;
    }

    /** The front window: the open dialog, else the activity. */
    public static View front(Activity activity) {
        android.app.AlertDialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** Taps the visible button with this label, on the dialog if one is open. */
    public static void tap(Activity activity, String label) {
        for (View view : views(front(activity))) {
            // CompoundButton extends Button, so switches are excluded to keep a label match from
            // toggling one. The match ignores case, so "verify" finds "Verify", and only the first
            // match in tree order is clicked.
            if (view instanceof Button && !(view instanceof CompoundButton)
                    && label.equalsIgnoreCase(((Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        // The message lists the whole screen, so a failed run shows which labels were actually
        // there.
        throw new AssertionError("No button \"" + label + "\" on: " + describe(activity));
    }

    /** Flips the visible switch of the screen, as a tap on it does. */
    public static void flipSwitch(Activity activity) {
        // Unlike tap, this searches only the activity window, never a dialog, and clicks every
        // visible Switch rather than the first; with none it does nothing.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Switch) {
                view.performClick();
            }
        }
    }

    /** Types into the field with this id name: the field takes the focus and the text. */
    public static void type(Activity activity, String idName, String text) {
        // getIdentifier returns 0 for an unknown name, findViewById then gives null, and the next
        // line throws.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        android.app.AlertDialog dialog = dialog();
        // The walk covers the activity window only; the dialog is printed separately below, from
        // its title, message view and two buttons.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                // A view without a positive id has no resource entry name to look up, so it prints
                // as "field".
                String name = view.getId() > 0
                        ? view.getResources().getResourceEntryName(view.getId()) : "field";
                out.append("  [").append(name).append(": ")
                        .append(((EditText) view).getText()).append("]\n");
            } else if (view instanceof CompoundButton) {
                out.append("  (switch ").append(((CompoundButton) view).isChecked() ? "on" : "off")
                        .append(")\n");
            } else if (view instanceof Button) {
                out.append("  <").append(((Button) view).getText()).append(">\n");
            } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                out.append("  ").append(((TextView) view).getText()).append('\n');
            }
        }
        if (dialog != null) {
            out.append("  Dialog: ").append(shadowTitle(dialog)).append('\n');
            out.append("    ").append(((TextView) dialog.findViewById(android.R.id.message))
                    .getText()).append('\n');
            // The negative button is printed before the positive one; a button that is absent or
            // not visible is left out.
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    out.append("    <").append(button.getText()).append(">\n");
                }
            }
        }
        return out.toString();
    }

    private static CharSequence shadowTitle(android.app.AlertDialog dialog) {
        CharSequence title = org.robolectric.Shadows.shadowOf(dialog).getTitle();
        return title == null || title.length() == 0 ? "(no title)" : title;
    }

    /** Saves what the front window shows as a PNG. */
    public static void savePng(Activity activity, String path) throws IOException {
        View view = front(activity);
        // A view that was never laid out reports a width or height of 0, which createBitmap
        // rejects, so each size is raised to at least 1 pixel.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
