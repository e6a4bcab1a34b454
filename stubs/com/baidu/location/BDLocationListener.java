/* Stand-in for the Baidu location SDK's BDLocationListener: receives the stand-in LocationClient's fixes on the main Looper. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
