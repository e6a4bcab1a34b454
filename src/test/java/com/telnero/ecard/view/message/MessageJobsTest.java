package com.telnero.ecard.view.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnero.ecard.R;

import com.igexin.sdk.PushManager;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.framework.oramapservice.OraPoiInfo;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;
import com.telnero.ecard.view.message.activities.LocationSearchActivity;
import com.telnero.ecard.view.message.activities.OrangePulsesmallsecretaryActivity;
import com.telnero.ecard.view.message.adapter.ConversationAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Messages: with new-message notices on (Settings) and the app in the background, a friend request pushed through the
 * GeTui stand-in shows as a notification and as a conversation in the chat list; secretary news opens from its
 * conversation in the secretary screen. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageJobsTest {
    private static final String MOBILE = "13800138031";
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void a_friendRequestPushShowsNotificationAndConversation() {
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_settings").click("new_notice_switch");
        String id = StubServer.pushMessage(MOBILE, 201, "{\"realname\":\"Alice Lee\",\"clientid\":\"777\",\"imid\":\"5\","
                + "\"fromuuid\":\"u-1\",\"fromvcardid\":\"v-1\",\"messageid\":\"1\"}");
        Context app = RuntimeEnvironment.getApplication();
        // the user has gone to the home screen: another app's task is on top (Robolectric keeps none by itself)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        assertTrue(PushManager.deliver(app, ("{\"messagetype\":201,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Accounts.until(phone, 20, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Friend requests : Alice Lee wants to be your friend", String.valueOf(shown.get(0).extras.get(Notification.EXTRA_TEXT)));
        phone.back();
        ListView chats = phone.top().findViewById(R.id.chat_list);
        Accounts.until(phone, 10, () -> chats.getCount() == 1);
        assertEquals(1, chats.getCount());
        String row = AppDriver.texts(chats.getAdapter().getView(0, null, chats));
        assertTrue(row, row.contains("Alice Lee wants to be your friend") && row.contains("Friend requests"));
    }

    @Test
    public void b_secretaryNewsOpensFromItsConversation() {
        AppDriver phone = Accounts.enter(MOBILE);
        String id = StubServer.pushMessage(MOBILE, 231, "{\"id\":\"n-7\",\"title\":\"Trade fair opens Monday\","
                + "\"content\":\"Secretary\",\"createtime\":1,\"type\":\"user\",\"url\":\"http://127.0.0.1/n7\",\"isnotify\":\"0\"}");
        assertTrue(PushManager.deliver(RuntimeEnvironment.getApplication(), ("{\"messagetype\":231,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8)));
        ListView chats = phone.top().findViewById(R.id.chat_list);
        Accounts.until(phone, 20, () -> AppDriver.rowWith(chats, "Trade fair opens Monday") != null);
        View row = AppDriver.rowWith(chats, "Trade fair opens Monday");
        assertTrue(row != null);
        row.findViewById(R.id.list_conversation_other).performClick();
        phone.waitSeconds(1);
        assertEquals(OrangePulsesmallsecretaryActivity.class, phone.top().getClass());
        ListView news = phone.top().findViewById(R.id.orange_listview);
        assertEquals(1, news.getCount());
        assertTrue(AppDriver.texts(news.getAdapter().getView(0, null, news)).contains("Trade fair opens Monday"));
    }

    /** The place search of the location sharing screen, for its city: a place of another city is not found; one in the city is handed back. */
    @Test
    public void c_placeSearchFindsOnlyPlacesOfTheCity() {
        AppDriver phone = Accounts.enter(MOBILE);
        phone.top().startActivity(new Intent(phone.top(), LocationSearchActivity.class).putExtra("search_key_data_selected", "上海市"));
        phone.waitSeconds(1);
        Activity search = phone.top();
        phone.type("card_search_edit", "北京南站");
        Accounts.until(phone, 10, () -> phone.find("no_result") != null);
        assertEquals("No results for \"北京南站\"", ((TextView) phone.find("no_result")).getText().toString());
        phone.type("card_search_edit", "外滩");
        ListView list = search.findViewById(R.id.result_list);
        Accounts.until(phone, 10, () -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        assertEquals(null, phone.find("no_result")); // the last search's "No results" line is gone
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppDriver.texts(row), AppDriver.texts(row).contains("上海市黄浦区中山东一路"));
        list.performItemClick(row, 0, 0);
        phone.waitSeconds(0.5);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        OraPoiInfo place = (OraPoiInfo) shadowOf(search).getResultIntent().getSerializableExtra("search_key_data_location");
        assertEquals("外滩", place.getName());
        assertEquals(31.240018, shadowOf(search).getResultIntent().getDoubleExtra("search_key_data_lat", 0), 1e-6);
    }

    /** Bob, a new user on another phone, scans a new user's card QR (as the scanner opens the result screen): her messages name him. */
    @Test
    public void d_aFriendRequestNamesItsSender() {
        String alice = Accounts.newMobile();
        String aliceCard = new MyCardModel(Accounts.register(alice).top()).getMyCard().getServerId();
        AppDriver bob = Accounts.register(Accounts.newMobile(), "Bob Chen");
        CardInfo bobs = new MyCardModel(bob.top()).getMyCard();
        bob.top().startActivity(new Intent(bob.top(), QrCodeExchangeResultActivity.class).putExtra("q", aliceCard).putExtra("qmodule", "card")
                .putExtra("selfvcardid", bobs.getServerId()).putExtra("card_bean", bobs).putExtra("fromMoule", "CSMainActivity"));
        String sent = bob.top().getString(R.string.qrcode_cardsave_requestsend);
        Accounts.until(bob, 20, () -> sent.equals(AppDriver.toast()));
        AppDriver phone = Accounts.login(alice).click("title_left_layout");
        ListView chats = phone.top().findViewById(R.id.chat_list);
        Accounts.until(phone, 20, () -> AppDriver.rowWith(chats, "Bob Chen wants to be your friend") != null);
        assertTrue(phone.describe(), AppDriver.rowWith(chats, "Bob Chen wants to be your friend") != null);
    }

    /** Two system messages with icons in one recycled row: the first one's icon, landing after the row moved on, stays off the second. */
    @Test
    public void e_aLateIconDoesNotLandOnAReusedRow() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon-first.png");
        try (FileOutputStream out = new FileOutputStream(first)) {
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<ConversationBean> beans = new ArrayList<ConversationBean>();
        for (String icon : new String[]{first.getPath(), new File(first.getParent(), "icon-second.png").getPath()}) {
            ConversationBean bean = new ConversationBean();
            bean.setType(201);
            bean.setContentType(21);
            bean.setIcon(icon);
            bean.setContent("News");
            bean.setDate("1");
            beans.add(bean);
        }
        ListView list = new ListView(phone.top());
        ConversationAdapter adapter = new ConversationAdapter(phone.top(), beans);
        View row = adapter.getView(1, adapter.getView(0, null, list), list); // scrolled on before the first icon landed
        phone.waitSeconds(3);
        Drawable shown = ((ImageView) row.findViewById(R.id.tv_message_img)).getDrawable();
        assertTrue("the second message shows the first one's icon",
                !(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap().getWidth() != 60);
    }
}
