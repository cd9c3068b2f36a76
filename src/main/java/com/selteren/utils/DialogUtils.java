package com.selteren.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.selteren.R;

/**
 * Static helpers for simple dialogs.
 */
public final class DialogUtils {
    private DialogUtils() {
        throw new AssertionError();
    }

    /**
     * Shows a message with an OK button only.
     */
    public static void showSimpleMessageDialog(Context context, int messageResId) {
        new AlertDialog.Builder(context).setMessage(messageResId).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Shows a titled message with an OK button only.
     */
    public static void showSimpleMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
