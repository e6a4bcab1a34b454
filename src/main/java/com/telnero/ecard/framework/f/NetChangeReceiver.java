/*
 * Pauses or restarts one FileDownloader task as connectivity broadcasts arrive, and offers reset
 * for a forced restart. Both restart paths call reuse before start so the same task object can run
 * again.
 */
package com.telnero.ecard.framework.f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.telnero.ecard.framework.util.Logger;

public class NetChangeReceiver extends BroadcastReceiver {

    BaseDownloadTask downloader;
    public NetChangeReceiver(BaseDownloadTask downloader){
        this.downloader = downloader;
    }

    /**
     * A running task is paused before being reused and started; with no task it does nothing.
     */
    public void reset(){
        if(downloader != null){
            if(downloader.isRunning()){
                downloader.pause();
            }
            downloader.reuse();
            downloader.start();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // 网络连接
            if (!downloader.isRunning()){
                //开始下载
                Logger.error("NetChangeReceiver","网络重新连接");
                downloader.reuse();
                downloader.start();
            }
        } else {
            //  网络断开
            downloader.pause();
            Logger.error("NetChangeReceiver", "网络断开");
        }
    }

}
