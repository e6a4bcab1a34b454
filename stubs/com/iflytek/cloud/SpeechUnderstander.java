/* Stand-in for the iFlytek speech SDK's SpeechUnderstander (one instance, as in the SDK; no audio work). A test
 * hands in what the user says with setSpokenText before the session ends. startUnderstanding begins a session
 * (onBeginOfSpeech); stopUnderstanding ends it (onEndOfSpeech, then onResult with that text, taken once, or
 * onError 10118 when nothing was handed in); cancel drops it. The text reaches the app as the SDK's understanding
 * JSON: a text that is itself a JSON object is passed on as it is (a full understanding), any other text as
 * {"rc":4,"text":...}, the SDK's answer for words it found no command in. Callbacks are posted on the main Looper. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechUnderstander {
    private static SpeechUnderstander instance;
    private static volatile String spokenText;

    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechUnderstanderListener session;
    /** Sessions are numbered; callbacks of a session numbered up to cancelled are dropped. */
    private int started;
    private int cancelled;

    public static synchronized SpeechUnderstander createUnderstander(Context context, final InitListener listener) {
        if (instance == null) {
            instance = new SpeechUnderstander();
        }
        if (listener != null) {
            instance.main.post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return instance;
    }

    /** What the user says in the session running now or the next one; null for silence. */
    public static void setSpokenText(String text) {
        spokenText = text;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startUnderstanding(final SpeechUnderstanderListener listener) {
        final int id = ++started;
        session = listener;
        main.post(() -> {
            if (cancelled < id) {
                listener.onBeginOfSpeech();
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void stopUnderstanding() {
        final SpeechUnderstanderListener listener = session;
        final int id = started;
        session = null;
        if (listener == null) {
            return;
        }
        final String text = spokenText;
        spokenText = null;
        main.post(() -> {
            if (cancelled >= id) {
                return;
            }
            listener.onEndOfSpeech();
            if (text == null || text.isEmpty()) {
                listener.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "no speech was heard"));
            } else {
                listener.onResult(new UnderstanderResult(toResultJson(text)));
            }
        });
    }

    public void cancel() {
        session = null;
        cancelled = started;
    }

    private static String toResultJson(String text) {
        if (text.trim().startsWith("{")) {
            return text;
        }
        try {
            return new JSONObject().put("rc", 4).put("text", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
