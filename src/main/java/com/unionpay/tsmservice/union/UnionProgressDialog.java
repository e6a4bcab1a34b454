package com.unionpay.tsmservice.union;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a card is downloaded to or deleted from the device.
 */
public class UnionProgressDialog extends ProgressDialog {

    public UnionProgressDialog(Context context) {
        super(context);
    }
}
