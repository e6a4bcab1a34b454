package com.telnero.ecard.framework.f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.liulishuo.filedownloader.a_2;
import com.telnero.ecard.framework.util.Logger;

public class NetChangeReceiver extends BroadcastReceiver {

    a_2 downloader;
    public NetChangeReceiver(a_2 downloader){
        this.downloader = downloader;
    }

    public void reset(){
        if(downloader != null){
            if(downloader.c()){
                downloader.f();
            }
            downloader.b();
            downloader.e();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // 网络连接
            if (!downloader.c()){
                //开始下载
                Logger.error("NetChangeReceiver","网络重新连接");
                downloader.b();
                downloader.e();
            }
        } else {
            //  网络断开
            downloader.f();
            Logger.error("NetChangeReceiver", "网络断开");
        }
    }

}
