/*
 * Shows a borderless spinner dialog and keeps the last one shown in a static field, so any caller
 * can dismiss it later. show must run before dismiss, because dismiss uses that field.
 */
package com.elvatec.android.functionality;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import elvatec.jsonparsing.R;

public class MyProgressDialog extends Dialog {

    /**
     * Holds only the most recent dialog, so a second show replaces the reference to the first.
     */
    static  MyProgressDialog dialog;

    public static MyProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dialog = new MyProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.addContentView(
                new ProgressBar(context),  new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }

    /**
     * The context argument is ignored, and whichever dialog show created last is the one
     * dismissed.
     */
    public static void dismiss(Context mycontext) {
        dialog.dismiss();
    }

    public MyProgressDialog(Context context) {
        super(context, R.style.NewDialog);
    }

}
