package com.telnero.ecard.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUnderstander;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.search.OraVoiceSearchView;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import server.StubServer;

/** Voice search in the main tabs' search panel: hold the microphone, speak, let go; a command the speech service understood becomes its card action. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchJobTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Holds the microphone while the user says the text. */
    static AppDriver speak(AppDriver phone, String words) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View mic = phone.top().findViewById(R.id.voice_search_image);
        if (!mic.isShown()) phone.click(phone.top().getString(R.string.cardcase_search_hint)); // the card case's search title opens the search panel
        if (mic.getWidth() == 0 || mic.getHeight() == 0) throw new AssertionError("the microphone can't be held: it measures " + mic.getWidth() + "x" + mic.getHeight());
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        phone.waitSeconds(1);
        SpeechUnderstander.setSpokenText(words);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        return phone.waitSeconds(2);
    }

    /** The search box's text, once the speech result has filled it. */
    static String searched(AppDriver phone, String words) {
        EditText search = phone.top().findViewById(R.id.card_search_edit);
        Accounts.until(phone, 10, () -> words.equals(search.getText().toString()));
        return search.getText().toString();
    }

    @Test
    public void spokenWordsBecomeTheSearch() {
        AppDriver phone = speak(Accounts.registerToMain(Accounts.newMobile()), "Tester");
        assertEquals("Tester", searched(phone, "Tester"));
        speak(phone, "Alice"); // the microphone has its size again after a search: it is held a second time
        assertEquals("Alice", searched(phone, "Alice"));
    }

    @Test
    public void aVoiceSearchViewIsMadeWithoutALayout() {
        Context ctx = RuntimeEnvironment.getApplication();
        // in code, and as an inflater makes it from XML
        assertNull(new OraVoiceSearchView(ctx).mVoiceSearchImage);
        assertNull(new OraVoiceSearchView(ctx, Robolectric.buildAttributeSet().build()).mVoiceSearchImage);
    }

    /** What the speech service understood: its JSON for a command of a service with its slots. */
    static String command(String service, String operation, String slots) {
        return "{\"rc\":0,\"text\":\"" + operation + "\",\"service\":\"" + service + "\",\"operation\":\"" + operation
                + "\",\"semantic\":{\"slots\":" + slots + "}}";
    }

    /** A contact card on this phone, as a card added by hand is kept, and known to the card case. */
    static void saveContact(AppDriver phone, String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        CardInfo card = new CardInfo();
        card.setName(name);
        card.setDepartment("custom"); // made by hand
        card.setUuid(UUID.randomUUID().toString());
        new CardModel(ctx).saveCard(card, true);
        ContactCardsCache.getInstance().init(ctx);
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().getCardsByName(name).size() > 0);
    }

    @Test
    public void aSpokenNameOpensThatContactsCard() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        saveContact(phone, "Carol Chen");
        speak(phone, command("contacts", "QUERY", "{\"name\":\"Carol Chen\"}"));
        if (phone.find("button") != null && phone.top().getClass().getSimpleName().startsWith("NewHandhelper")) phone.click("button");
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        assertEquals("Carol Chen", ((TextView) phone.find("textview_name")).getText().toString());
    }

    @Test
    public void aFullCardCaseRefusesASpokenNewCard() {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.registerToMain(mobile);
        saveContact(phone, "Dan Wu");
        StubServer.setVip(mobile, 0, 1); // room for one card, no VIP
        phone = Accounts.enter(mobile);  // the start reads the account (and its capacity) again
        SharedPreferences help = RuntimeEnvironment.getApplication().getSharedPreferences("help_status", 0);
        Accounts.until(phone, 20, () -> help.getInt("max_card_capacity", 0) == 1);
        speak(phone, command("contacts", "CREATE", "{}"));
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());
        // the capacity dialog without VIP: it offers to call the service line
        assertNotNull(phone.describe(), phone.find(phone.top().getString(R.string.phone_call)));
    }
}
