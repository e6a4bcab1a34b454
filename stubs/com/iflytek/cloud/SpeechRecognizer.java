/* Stand-in for the iFlytek speech SDK's SpeechRecognizer (one instance, as in the SDK). The app uses it only to
 * upload its contact names as a word list, which the stand-in accepts; there is no audio work. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
    private static SpeechRecognizer instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (instance == null) {
            instance = new SpeechRecognizer();
        }
        if (listener != null) {
            instance.main.post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return instance;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int updateLexicon(final String lexiconId, String lexiconContents, final LexiconListener listener) {
        if (listener != null) {
            main.post(() -> listener.onLexiconUpdated(lexiconId, null));
        }
        return ErrorCode.SUCCESS;
    }

    public boolean destroy() {
        synchronized (SpeechRecognizer.class) {
            instance = null;
        }
        return true;
    }
}
