/*
 * Static helpers that build and show dialogs at once on the given context. All the message boxes
 * go through one builder, and each button's listener goes through one adapter. The progress dialog
 * is shown and returned for the caller to dismiss.
 */
package com.dalrario.DalraRio.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message boxes shared by the screens: a message with OK (IF), OK and Cancel (CF), Yes and No
 * (CFYN), and a progress dialog. A button's listener runs when that button is pressed.
 */
public class Messages {

    /**
     * Callback with no arguments, so callers need not know which dialog or button fired it.
     */
    public interface Listener {
        void onClick();
    }

    public static void showMessagesIF(Context context, String text) {
        showMessagesIF(context, text, null);
    }

    public static void showMessagesIF(Context context, String text, Listener listener) {
        builder(context, text).setPositiveButton("OK", run(listener)).show();
    }

    public static void showMessagesCF(Context context, String text, Listener listener) {
        // Cancel gets no listener, so it only closes the box.
        builder(context, text).setPositiveButton("OK", run(listener)).setNegativeButton("Cancel", null).show();
    }

    public static void showMessagesCFYN(Context context, String text, Listener yes, Listener no) {
        builder(context, text).setPositiveButton("Yes", run(yes)).setNegativeButton("No", run(no)).show();
    }

    public static ProgressDialog showProgressDialog(Context context, String text) {
        // Shown with a null title; no button closes it, so the caller keeps the returned dialog
        // and dismisses it.
        return ProgressDialog.show(context, null, text);
    }

    private static AlertDialog.Builder builder(Context context, String text) {
        // Not cancelable: back and taps outside do nothing, so a box closes only through one of
        // its buttons.
        return new AlertDialog.Builder(context).setMessage(text).setCancelable(false);
    }

    private static DialogInterface.OnClickListener run(final Listener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener, as the two-argument showMessagesIF passes, leaves the button
                // closing the dialog and nothing else.
                if (listener != null) {
                    listener.onClick();
                }
            }
        };
    }
}
