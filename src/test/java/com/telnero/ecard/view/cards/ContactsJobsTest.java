package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

/** Contacts jobs from the card case: import phone contacts, the card-capacity limit, the relation map, batch manage cards. One account; each method a fresh start of the app. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsJobsTest {
    static final String MOBILE = "13900139201";
    private static String alice;

    /** The phone's contacts store as the phone holds it: data rows by contact id (Robolectric brings no contacts provider). */
    public static class PhoneContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text, data2 integer,"
                    + " data3 text, data4 text, data5 text, data6 text, data15 blob, display_name text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                return db.rawQuery("select distinct contact_id as _id from data order by display_name", null);
            }
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /**
     * Each method is a new start of the app, as a new process on a phone: the sync managers' singletons of the last
     * method (kept in statics under Robolectric) would report to that method's sync service, so none runs on.
     * The phone is on Wi-Fi, where the app syncs at each start.
     */
    @Before
    public void newProcess() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (String m : new String[] {"CardSyncManager", "ContactCardSyncManager", "CardGroupSyncManager", "FunctionCardSyncManager",
                "ProgrammeSyncManager", "ScheduleSyncManager"}) {
            java.lang.reflect.Field f = Class.forName("com.telnero.ecard.framework.datamanager.sync." + m).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static void addContact(long id, String name, String mobile, String company, String address) {
        String[][] rows = {{"vnd.android.cursor.item/name", name, null}, {"vnd.android.cursor.item/phone_v2", mobile, "2"},
                {"vnd.android.cursor.item/organization", company, null}, {"vnd.android.cursor.item/postal-address_v2", address, null}};
        for (String[] r : rows) {
            if (r[1] == null) continue;
            ContentValues v = new ContentValues();
            v.put("contact_id", id);
            v.put("mimetype", r[0]);
            v.put("data1", r[1]);
            if (r[2] != null) v.put("data2", Integer.parseInt(r[2]));
            v.put("display_name", name);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }

    /** The contact cards the server holds for the account, deleted ones left out. */
    static int serverContacts() throws Exception {
        JSONArray cards = Accounts.serverGet("/contact/vcard/sync", "cardtype=false&lastsynctime=0").getJSONObject("body").getJSONArray("vcards");
        int live = 0;
        for (int i = 0; i < cards.length(); i++) if (!"delete".equals(cards.getJSONObject(i).getString("operation"))) live++;
        return live;
    }

    static int count() {
        try {
            return serverContacts();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The phone's contacts, and a grant to read them. */
    static void phoneHolds() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addContact(1, "Alice Wang", "13800001111", "Acme", "1 Bund Road, Shanghai");
        addContact(2, "Bob Li", "13800002222", "Acme", null);
    }

    /** The card case's import entry, all contacts selected, OK; back on the card case. */
    static AppDriver importAll(AppDriver phone) {
        phone.click("import_contact_parent").waitSeconds(2);
        assertEquals("ImportContactListActivity", phone.top().getClass().getSimpleName());
        phone.click("title_right_layout_1").click("ok_button");
        Accounts.until(phone, 20, () -> phone.top().getClass().getSimpleName().equals("MainTabActivity"));
        return phone;
    }

    /** After a relaunch the phone's database is new: waits until the sync has brought the contact cards back. */
    static AppDriver synced(AppDriver phone, int cards) {
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().getAllCards().size() >= cards);
        return phone.waitSeconds(1);
    }

    @Test
    public void a_importContacts() throws Exception {
        phoneHolds();
        AppDriver phone = importAll(Accounts.register(MOBILE));
        assertEquals(phone.top().getString(R.string.cardcase_import_contact_success, 2), AppDriver.toast());
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().getAllCards().size() == 2);
        List<String> names = new ArrayList<>();
        for (CardInfo c : ContactCardsCache.getInstance().getAllCards()) names.add(c.getName());
        Collections.sort(names);
        assertEquals(List.of("Alice Wang", "Bob Li"), names);
        Accounts.until(phone, 20, () -> count() == 2);
        assertEquals(2, serverContacts());
        for (CardInfo c : new ContactCardsModel(phone.top()).listAllCards(false)) if (c.getName().equals("Alice Wang")) alice = c.getServerId();
    }

    /** Contacts that are already cards are not imported again. */
    @Test
    public void b_importingTheSameContactsAgainAddsNone() throws Exception {
        phoneHolds();
        AppDriver probe = synced(Accounts.enter(MOBILE), 2);
        for (CardInfo c : ContactCardsCache.getInstance().getAllCards()) {
            StringBuilder sb = new StringBuilder("PROBE card " + c.getName() + " phones=");
            if (c.getPhones() != null) for (com.telnero.ecard.model.card.CardItem i : c.getPhones()) sb.append(i.getValue()).append('|');
            sb.append(" emails=").append(c.getEmails() == null ? null : c.getEmails().size());
            if (c.getCompanies() != null) for (com.telnero.ecard.model.card.Company co : c.getCompanies()) {
                sb.append(" comp=").append(co.getCompanyNames() == null ? null : co.getCompanyNames().size());
                if (co.getCompanyNames() != null) for (com.telnero.ecard.model.card.CardItem i : co.getCompanyNames()) sb.append(i.getValue()).append('|');
                for (java.util.List<com.telnero.ecard.model.card.CardItem> l : java.util.List.of(co.getDepartments(), co.getPositions(), co.getPhones(), co.getMobiles(), co.getFaxes(), co.getEmails(), co.getWebsites())) {
                    sb.append(" [");
                    if (l != null) for (com.telnero.ecard.model.card.CardItem i : l) sb.append(i.getValue()).append('|');
                    sb.append("]");
                }
            }
            System.out.println(sb);
        }
        com.telnero.ecard.model.cards.ContactLoader.loadContacts(probe.top(), ps -> {
            for (com.telnero.ecard.model.cards.group.CardProfile p : ps) System.out.println("PROBE profile " + p.getName() + " " + p.getPhones() + " " + p.getCompanyNames()
                    + " " + p.getDepartments() + p.getPositions() + p.getOfficePhones() + p.getFaxes() + p.getWebsites() + p.getWorkEmails() + " empty=" + p.isEmptyProfile(false));
        });
        AppDriver phone = importAll(probe);
        assertEquals(phone.top().getString(R.string.cardcase_import_contact_repeat), AppDriver.toast());
        assertEquals(2, serverContacts());
    }

    /** A full card case (the capacity the server gives the account) opens no capture screen but the service dialog. */
    @Test
    public void c_fullCardCaseRefusesANewCard() {
        server.StubServer.setVip(MOBILE, System.currentTimeMillis() + 10 * 86400_000L, 2);
        AppDriver phone = synced(Accounts.enter(MOBILE), 2);
        Accounts.until(phone, 20, () -> new PreferencesHelper(phone.top(), "help_status").getInt("max_card_capacity", 0) == 2);
        phone.find("cardcase_list_title").findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(1);
        assertEquals("MainTabActivity", phone.top().getClass().getSimpleName());
        // the dialog's custom view (dialog_contact_service) takes the place of its message: the buttons show
        assertEquals(phone.top().getString(R.string.phone_call), ((TextView) phone.find("btn_positive")).getText().toString());
    }

    /**
     * The relation map places each contact with an address and a place on the map: Alice's card got its place on the
     * server (as the server's geocoding would give it); the user pans there, taps her marker and opens her card.
     */
    @Test
    public void d_relationMapShowsAContactAtHerPlace() throws Exception {
        AppDriver phone = synced(Accounts.enter(MOBILE), 2);
        Accounts.http("PUT", "/contact/vcard", TokenServiceManager.getAccessToken(), "vcardid=" + alice + "&latitude=31.2304&longitude=121.4737");
        // the next start of the app syncs the change
        phone = synced(Accounts.enter(MOBILE), 2);
        Accounts.until(phone, 20, () -> !new ContactCardsModel(RuntimeEnvironment.getApplication()).getRelationMaps().isEmpty()
                && new ContactCardsModel(RuntimeEnvironment.getApplication()).getRelationMaps().get(0).getLatitude() != null);
        // the user has let the app use the location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.click("tv_action_relation_map").waitSeconds(2);
        assertEquals("RelationMapActivity", phone.top().getClass().getSimpleName());
        MapView map = find(phone.top().getWindow().getDecorView(), MapView.class);
        LatLng place = new LatLng(31.2304, 121.4737);
        map.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(place));
        phone.waitSeconds(1);
        Point p = map.getMap().getProjection().toScreenLocation(place);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
        phone.waitSeconds(1);
        assertNotNull(phone.describe(), phone.find("Alice Wang"));
        assertEquals(null, phone.find("Bob Li"));
        ListView contacts = (ListView) phone.find("marker_contacts_list");
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // her card's detail is asked for (the detail itself fails on a contact card without card type: see the report)
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO", detail.getAction());
        assertEquals(alice, detail.getStringExtra("card_server_id"));
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void e_batchDeleteCards() throws Exception {
        AppDriver phone = synced(Accounts.enter(MOBILE), 2);
        phone.click("tv_action_batch_manage").waitSeconds(1);
        assertEquals("CardPatchMangerActivity", phone.top().getClass().getSimpleName());
        phone.find("card_delete_title").findViewById(R.id.title_right_layout_1).performClick();
        phone.click("delete_text").click("btn_positive");
        assertEquals(phone.top().getString(R.string.cardcase_delete_success), AppDriver.toast());
        Accounts.until(phone, 20, () -> count() == 0);
        assertEquals(0, serverContacts());
        assertEquals(0, ContactCardsCache.getInstance().getAllCards().size());
    }
}
