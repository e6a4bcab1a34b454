package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.cards.activity.RemarkEditBigPicActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Remarks on a contact's card (Bob holds Alice's card, as CardDetailJobsTest sets it up): reminders and their repeat. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardRemarksTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    static AppDriver remarksOfAlice() {
        AppDriver phone = CardDetailJobsTest.searchAndOpen(CardDetailJobsTest.swipeToSearch(CardDetailJobsTest.bob()), "Alice");
        return phone.click("linearlayout_comment").waitSeconds(1);
    }

    /** The first remark the server holds for Bob whose text has this word. */
    static JSONObject held(AppDriver phone, String word) throws Exception {
        JSONObject[] found = new JSONObject[1];
        Accounts.until(phone, 20, () -> {
            try {
                org.json.JSONArray list = Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").getJSONArray("list");
                for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("remark").contains(word)) found[0] = list.getJSONObject(i);
            } catch (Exception e) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A text remark with its reminder on and "Every week" picked on the repeat screen: the server keeps the alarm and the week. */
    @Test
    public void a_weeklyReminder() throws Exception {
        AppDriver phone = remarksOfAlice().click("tv_comment").waitSeconds(1);
        phone.type("edittext", "Call about the offer");
        phone.click("slide_switch").click("remark_cycle").waitSeconds(1);
        assertEquals("AddTextRemarkRepeatActivity", phone.top().getClass().getSimpleName());
        ((android.view.View) phone.find("Every week").getParent()).performClick(); // the row takes the tap
        phone.waitSeconds(1);
        assertEquals("Every week", ((TextView) phone.find("remark_repeat")).getText().toString());
        long before = System.currentTimeMillis() / 1000 - 60;
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        JSONObject remark = held(phone, "Call about the offer");
        assertEquals(7L * 24 * 3600, remark.getLong("cycle"));
        assertEquals(0, remark.getInt("remindtime"));
        assertTrue(remark.getLong("starttime") > before);
    }

    /** More -> birthday: left untouched, Back closes it without asking; the reminder (a day before) and the repeat (every year) picked on their screens reach the server. */
    @Test
    public void b_birthdayRemark() throws Exception {
        AppDriver phone = remarksOfAlice().click("remark_input_add").click("bt_birthday").waitSeconds(1);
        assertEquals("AddCardCommentTextActivity", phone.top().getClass().getSimpleName());
        phone.back().waitSeconds(1);
        assertNotEquals("AddCardCommentTextActivity", phone.top().getClass().getSimpleName());
        phone.click("remark_input_add").click("bt_birthday").waitSeconds(1);
        phone.type("edittext", "Birthday party");
        phone.click("active_add_day_comment_text_remind_state").waitSeconds(1);
        assertEquals("CardCommentRemindChoose", phone.top().getClass().getSimpleName());
        phone.click("1 day before").waitSeconds(1);
        phone.click("active_add_day_comment_text_repeat_state").waitSeconds(1);
        assertEquals("CardCommentRepeatChoose", phone.top().getClass().getSimpleName());
        phone.click("Every year").waitSeconds(1);
        assertEquals("1 day before", ((TextView) phone.find("active_add_day_comment_text_remind_state")).getText().toString());
        assertEquals("Every year", ((TextView) phone.find("active_add_day_comment_text_repeat_state")).getText().toString());
        CardDetailJobsTest.secondTitleButton(phone).performClick(); // save
        JSONObject remark = held(phone, "Birthday party");
        assertEquals(1, remark.getInt("tag"));
        assertEquals(24 * 3600, remark.getInt("remindtime"));
        assertEquals(365L * 24 * 3600, remark.getLong("cycle"));
        android.view.View row = remarksOfAlice().find("Birthday party");
        while (row.findViewById(com.telnero.ecard.R.id.tv_comment_cycle) == null) row = (android.view.View) row.getParent();
        assertEquals("Every year", ((TextView) row.findViewById(com.telnero.ecard.R.id.tv_comment_cycle)).getText().toString()); // the list names the repeat as picked
    }

    /** A text remark with nothing typed: Save does nothing and the server gets no remark. */
    @Test
    public void c_blankRemarkIsNotSaved() throws Exception {
        AppDriver phone = remarksOfAlice().click("tv_comment").waitSeconds(1);
        int before = Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").getJSONArray("list").length();
        phone.type("edittext", "   ");
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        phone.waitSeconds(2);
        assertEquals("AddTextRemarkActivity", phone.top().getClass().getSimpleName());
        assertEquals(before, Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").getJSONArray("list").length());
    }

    /** A long press on a remark -> delete: the remark leaves the list and the server. */
    @Test
    public void d_remarkDeletedByLongPress() throws Exception {
        AppDriver phone = remarksOfAlice();
        assertEquals("Birthday party", ((TextView) phone.find("Birthday party")).getText().toString());
        ((android.view.View) phone.find("Birthday party").getParent()).performLongClick(); // the remark's content
        phone.waitSeconds(1);
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(com.telnero.ecard.R.id.tv_delete).performClick();
        Accounts.until(phone, 20, () -> {
            try {
                return !Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").toString().contains("Birthday party");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(null, phone.find("Birthday party"));
        assertTrue(!Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").toString().contains("Birthday party"));
        assertTrue(Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").toString().contains("Call about the offer"));
    }

    /** A text remark made on another phone of Bob's: this phone, which holds Alice's remarks already, shows it after its next start. */
    @Test
    public void e_remarkFromAnotherPhone() throws Exception {
        AppDriver phone = remarksOfAlice();
        Accounts.until(phone, 20, () -> phone.find("Call about the offer") != null); // now kept on this phone
        JSONObject made = held(phone, "Call about the offer");
        Accounts.http("POST", "/contact/remark", Accounts.otherPhone(CardDetailJobsTest.BOB), "vcardid=" + made.getString("vcardid") + "&remark="
                + java.net.URLEncoder.encode(made.getString("remark").replace("Call about the offer", "Sent from the tablet"), "UTF-8")
                + "&tag=0&cycle=0&remindtime=0&starttime=" + made.getString("starttime"));
        AppDriver again = remarksOfAlice(); // the app started again syncs
        Accounts.until(again, 20, () -> again.find("Sent from the tablet") != null);
        assertTrue(again.describe(), again.find("Sent from the tablet") != null);
    }

    /** The weekly remark opened again, its reminder turned off, a moment on another screen and back: Save sends it without a reminder. */
    @Test
    public void f_reminderTurnedOffStaysOff() throws Exception {
        AppDriver phone = remarksOfAlice();
        Accounts.until(phone, 20, () -> phone.find("Call about the offer") != null);
        phone.click("Call about the offer").waitSeconds(1);
        assertEquals("AddTextRemarkActivity", phone.top().getClass().getSimpleName());
        phone.click("slide_switch");
        // the user leaves the screen for a moment (another screen over it) and comes back
        phone.top().startActivity(new android.content.Intent(phone.top(), com.telnero.ecard.view.cards.activity.AddTextRemarkRepeatActivity.class).putExtra("repeat", ""));
        phone.waitSeconds(1).back();
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        Accounts.until(phone, 20, () -> {
            try {
                return held(phone, "Call about the offer").getLong("starttime") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(0L, held(phone, "Call about the offer").getLong("starttime"));
    }

    /** A remark's two pictures opened to delete (the big-picture screen), one deleted, then a tap on the one left: it closes and hands that one back. */
    @Test
    public void h_bigPictureClosedByATapHandsBackThePicturesLeft() {
        android.content.Intent open = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), RemarkEditBigPicActivity.class)
                .setAction("delete").putExtra("pictures", new java.util.ArrayList<>(java.util.List.of("/sdcard/a.jpg", "/sdcard/b.jpg")));
        android.app.Activity viewer = org.robolectric.Robolectric.buildActivity(RemarkEditBigPicActivity.class, open).setup().get();
        viewer.findViewById(com.telnero.ecard.R.id.title_right_layout_1).performClick(); // delete
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.view.ViewGroup) viewer.findViewById(com.telnero.ecard.R.id.viewPager)).getChildAt(0).performClick(); // the picture left
        assertTrue(viewer.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(viewer).getResultCode());
        assertEquals(java.util.List.of("/sdcard/b.jpg"), org.robolectric.Shadows.shadowOf(viewer).getResultIntent().getSerializableExtra("pictures"));
    }

    /** A new text remark and two quick taps on Save: the server gets the remark once, its text once. */
    @Test
    public void g_doubleTapSavesOnce() throws Exception {
        AppDriver phone = remarksOfAlice().click("tv_comment").waitSeconds(1);
        phone.type("edittext", "Bring samples");
        android.view.View save = phone.find("title_right_layout_1");
        for (int i = 0; i < 2; i++) { // the second tap comes right after the first has been handled
            AppDriver.touch(save, android.view.MotionEvent.ACTION_DOWN, save.getWidth() / 2f, save.getHeight() / 2f);
            AppDriver.touch(save, android.view.MotionEvent.ACTION_UP, save.getWidth() / 2f, save.getHeight() / 2f);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        held(phone, "Bring samples");
        phone.waitSeconds(3);
        assertEquals(1, Accounts.server(CardDetailJobsTest.BOB, "/contact/remark", "").toString().split("Bring samples", -1).length - 1);
    }
}
