/*
 * Runs background work while a loading dialog with the given message is shown. The dialog appears
 * in onPreExecute and is dismissed in onPostExecute or onCancelled; subclasses that override these
 * hooks must call super to keep it in step. The dialog is created on the first show and reused
 * after that.
 */
package com.telnero.ecard.view.cards;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;

public abstract class LoadingTask extends AsyncTask {

    protected Context context;
    private Dialog loadingDialog;
    private String message = "";


    public LoadingTask(Context ctx, String msg) {
        this.context = ctx;
        this.message = msg;
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(context, message);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        // Dismisses only a dialog that exists and is showing, so a hide with nothing open does
        // nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        hideLoading();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        hideLoading();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showLoading();
    }
}
