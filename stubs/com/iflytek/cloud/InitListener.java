/* Stand-in for the iFlytek speech SDK's InitListener: told on the main Looper when a recognizer or understander is ready. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
