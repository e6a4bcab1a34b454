package com.telnero.ecard.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.iflytek.cloud.SpeechUnderstander;
import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Voice search in the main tabs' search panel: hold the microphone, speak, let go. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchJobTest {
    @BeforeClass
    public static void server() throws Exception {
        FrameworkJobsTest.server();
    }

    /** Holds the microphone while the user says the text. */
    static AppDriver speak(AppDriver phone, String words) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View mic = phone.top().findViewById(R.id.voice_search_image);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        phone.waitSeconds(1);
        SpeechUnderstander.setSpokenText(words);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        return phone.waitSeconds(2);
    }

    @Test
    public void spokenWordsBecomeTheSearch() {
        AppDriver phone = speak(FrameworkJobsTest.signIn(), "Tester");
        assertEquals("Tester", ((EditText) phone.top().findViewById(R.id.card_search_edit)).getText().toString());
    }
}
