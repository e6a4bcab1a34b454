/*
 * Sender variant that sends over any network: sendBatch passes straight to doBatchSend, and
 * sendOne passes to doSend after returning null for a null row. It adds no state or conditions of
 * its own.
 */
package com.telnero.ecard.framework.dataacquisition.c;

import android.content.Context;

import com.telnero.ecard.framework.dataacquisition.database.UserAction;

public class WifiAndCellSender extends Sender {

    private static String tag = "WifiAndCellSender";

    public WifiAndCellSender(String sendType, String host, String port, String path) {
        super(sendType, host, port, path);
    }

    /**
     * 批量发送
     * @param context 
     * @return int 0
     */
    @Override
    public int sendBatch(Context context) {
            return super.doBatchSend(context);
    }

    /**
     * 发送一条记录
     * @param context
     * @param data
     * @return
     */
    @Override
    public String sendOne(Context context, UserAction  data) {
        UserAction logData = data;
        if (logData == null) {
            return null;
        }

        return super.doSend(context, logData);
    }
}
