/*
 * Wraps one progress-style OraDialog that the constructor builds; show and dismiss forward to that
 * dialog, which is also reachable through getDialog or the public field.
 */
package com.telnero.ecard.view.message.custom;

import android.content.Context;

import com.telnero.ecard.framework.view.dialog.OraDialog;

public class LoadingDialog {
    public OraDialog dialog;

    public LoadingDialog(Context context) {
        OraDialog.Builder builder = new OraDialog.Builder(context);
        builder.setProgress(true);
        dialog = builder.create(false);
    }

    public OraDialog getDialog(){
        return dialog;
    }

    public void show(){
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }
}
