/*
 * Shows a one-button alert dialog from any thread, through a shared singleton.
 */
package com.valvotix.basealert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class AlertLogToast {
    private static AlertLogToast instance;

    public static synchronized AlertLogToast getInstance() {
        if (instance == null) {
            instance = new AlertLogToast();
        }
        return instance;
    }

    /**
     * cancelable decides whether the back key or a touch outside can dismiss the dialog.
     */
    public void alertMessage(final Context context, final String title, final String message,
                             final boolean cancelable, final boolean finishOnOk) {
        // Posting to the main looper lets callers on background threads show the dialog; it is
        // built when the post runs, not during this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // OK closes the dialog and, when asked, finishes the activity; a
                                // context that is not an Activity is only dismissed.
                                if (finishOnOk && context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            }
                        }).show();
            }
        });
    }
}
