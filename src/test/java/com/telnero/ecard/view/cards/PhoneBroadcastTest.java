package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The incoming-call card's entry point: the manifest's receiver hears the phone state and starts PhoneService. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The services started since the last call (the Application starts its own at boot). */
    private List<String> startedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getShortClassName());
        return names;
    }

    @Test
    public void aRingingPhoneStartsThePhoneService() {
        startedServices();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(List.of(".view.cards.core.PhoneService"), startedServices());
    }

    @Test
    public void anOutgoingCallStartsNothing() {
        startedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
        assertEquals(List.of(), startedServices());
    }
}
