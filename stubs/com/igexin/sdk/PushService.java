/* Stand-in for the GeTui push SDK's PushService (the SDK's own long-running service). The stand-in PushManager keeps no connection, so this service does nothing. */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
