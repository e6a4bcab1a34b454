/* Stand-in for the iFlytek speech SDK's SpeechUtility (the SDK's login with the app id). The stand-ins need no service, so it only keeps the one instance. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility instance;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (instance == null) {
            instance = new SpeechUtility();
        }
        return instance;
    }
}
