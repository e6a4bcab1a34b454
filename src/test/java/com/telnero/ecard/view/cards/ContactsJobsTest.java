package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.widget.ImageView;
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
import org.json.JSONObject;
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
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

/** Contacts jobs from the card case: import phone contacts, the card-capacity limit, the relation map, batch manage cards. One account; each method a fresh start of the app. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsJobsTest {
    static final String MOBILE = "13900139201";
    private static String alice, mine, shop;

    /** The phone's contacts store as the phone holds it: raw contacts, data rows by contact id (Robolectric brings no contacts provider). */
    public static class PhoneContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text, data2 integer,"
                    + " data3 text, data4 text, data5 text, data6 text, data9 text, data15 blob, display_name text, raw_contact_id integer)");
            db.execSQL("create table raw_contacts (_id integer primary key)");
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
            String table = uri.equals(ContactsContract.RawContacts.CONTENT_URI) ? "raw_contacts" : "data";
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table, "_id", values)));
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
        java.lang.reflect.Field cache = ContactCardsCache.class.getDeclaredField("instance"); // and its card cache, loaded at its start
        cache.setAccessible(true);
        cache.set(null, null);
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
        ContentValues mail = new ContentValues();
        mail.put("contact_id", 1);
        mail.put("mimetype", "vnd.android.cursor.item/email_v2");
        mail.put("data1", "alice@acme.example");
        mail.put("display_name", "Alice Wang");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mail);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("contact_id", 2);
        photo.put("mimetype", "vnd.android.cursor.item/photo");
        photo.put("data15", png.toByteArray());
        photo.put("display_name", "Bob Li");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
    }

    /** The card case's import entry (the add menu's once the case holds more than own cards), all contacts selected, OK; back on the card case. */
    static AppDriver importAll(AppDriver phone) {
        if (phone.find("import_contact_parent") != null) phone.click("import_contact_parent").waitSeconds(2);
        else phone.click("home_add").waitSeconds(1).click("tv_import_contact").waitSeconds(2);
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
        // each card's face is drawn from its fields, as a typed card's, and the card case shows it
        for (CardInfo c : ContactCardsCache.getInstance().getAllCards()) assertTrue(c.getName(), c.getLastName() != null && new java.io.File(c.getLastName()).length() > 0);
        Accounts.until(phone, 10, () -> faces(phone.find("cardcase_list")).equals("face|face|face|"));
        assertEquals("face|face|face|", faces(phone.find("cardcase_list"))); // my card and the two contacts'
        Accounts.until(phone, 20, () -> count() == 2);
        assertEquals(2, serverContacts());
        // Bob's photo is his card's avatar, uploaded with it
        String bob = ContactCardsCache.getInstance().searchCards("Bob").get(0).getServerId();
        JSONObject held = Accounts.serverGet("/contact/vcard", "vcardid=" + bob).getJSONObject("body").getJSONArray("vcards").getJSONObject(0);
        assertTrue(held.toString(), held.optString("avatar").endsWith("/avatar.jpg"));
        for (CardInfo c : new ContactCardsModel(phone.top()).listAllCards(false)) if (c.getName().equals("Alice Wang")) alice = c.getServerId();
    }

    /** For each card picture of the card case: "face|" once a picture has loaded into it, else what it shows. */
    static String faces(View v) {
        if (v instanceof ImageView && v.getId() == R.id.cardcase_image) {
            android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
            return (d instanceof android.graphics.drawable.TransitionDrawable || d instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable ? "face" : d) + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(faces(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Contacts that are already cards are not imported again. */
    @Test
    public void b_importingTheSameContactsAgainAddsNone() throws Exception {
        phoneHolds();
        AppDriver phone = importAll(synced(Accounts.enter(MOBILE), 2));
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
        // her card's detail opens
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO", detail.getAction());
        assertEquals(alice, detail.getStringExtra("card_server_id"));
        phone.waitSeconds(2);
        if (phone.find("button") != null) phone.click("button");
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        assertEquals("Alice Wang", ((TextView) phone.find("textview_name")).getText().toString());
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

    /** Batch manager: all cards selected, exported in both formats, saved to the phone's contacts, then deleted. */
    @Test
    public void e_batchDeleteCards() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY); // the phone's contacts, empty
        AppDriver phone = synced(Accounts.enter(MOBILE), 2);
        phone.click("tv_action_batch_manage").waitSeconds(1);
        assertEquals("CardPatchMangerActivity", phone.top().getClass().getSimpleName());
        phone.find("card_delete_title").findViewById(R.id.title_right_layout_1).performClick();
        // both export formats (Excel, Outlook) write a file of the selected cards, in the format their button names
        for (String[] format : new String[][] {{"choosePhoto", "Excel", "Ora_contacts_EXL.xls"}, {"takePhoto", "CSV", "Ora_contacts_Outlook.csv"}}) {
            java.io.File file = new java.io.File(FileUtils2.getCommonDir(), format[2]);
            phone.click("export");
            assertTrue(AppDriver.texts(phone.find(format[0])), AppDriver.texts(phone.find(format[0])).contains(format[1]));
            phone.click(format[0]);
            Accounts.until(phone, 20, () -> file.length() > 0);
            assertTrue(format[2], file.length() > 0);
            phone.waitSeconds(2); // export takes a tap two seconds after the last
        }
        String csv = new String(java.nio.file.Files.readAllBytes(new java.io.File(FileUtils2.getCommonDir(), "Ora_contacts_Outlook.csv").toPath()), "UTF-8");
        assertTrue(csv, csv.contains("Alice Wang") && csv.contains("Bob Li"));
        // Alice's mobile, mail and address each in its own column
        List<String> titles = List.of(phone.top().getResources().getStringArray(R.array.card_labels));
        String[] alice = null;
        for (String line : csv.split("\r\n")) if (line.startsWith("Alice Wang,")) alice = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        assertEquals(csv, "alice@acme.example", alice[titles.indexOf(phone.top().getString(R.string.card_label_email))]);
        assertTrue(csv, alice[titles.indexOf(phone.top().getString(R.string.card_label_mobile))].replaceAll("\\D", "").endsWith("13800001111"));
        assertEquals(csv, "\"1 Bund Road, Shanghai\"", alice[titles.indexOf(phone.top().getString(R.string.card_label_address))]);
        // saved to the phone's contacts (the user allows it): the same fields in the contact's rows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        phone.click("save_to_contact");
        Accounts.until(phone, 20, () -> phone.top().getString(R.string.cardcase_export_contact_success, 2).equals(AppDriver.toast()));
        assertEquals(List.of("alice@acme.example"), savedRows("vnd.android.cursor.item/email_v2"));
        assertEquals(List.of("1 Bund Road, Shanghai"), savedRows("vnd.android.cursor.item/postal-address_v2"));
        assertEquals(2, savedRows("vnd.android.cursor.item/phone_v2").size());
        phone.find("card_delete_title").findViewById(R.id.title_right_layout_1).performClick();
        phone.click("delete_text").click("btn_positive");
        assertEquals(phone.top().getString(R.string.cardcase_delete_success), AppDriver.toast());
        Accounts.until(phone, 20, () -> count() == 0);
        assertEquals(0, serverContacts());
        assertEquals(0, ContactCardsCache.getInstance().getAllCards().size());
    }

    /** The values of the phone's contacts rows of a kind that the app saved. */
    static List<String> savedRows(String mimetype) {
        List<String> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data1"},
                "mimetype = ? and raw_contact_id is not null", new String[] {mimetype}, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** My second identity, made on another phone: my card's fields under another identity name, not the default. */
    static String secondIdentity(String mine) throws Exception {
        JSONObject card = Accounts.serverGet("/contact/vcard", "vcardid=" + mine).getJSONObject("body").getJSONArray("vcards").getJSONObject(0);
        StringBuilder form = new StringBuilder("identityname=Shop&nindex=0&localuuid=" + java.util.UUID.randomUUID());
        for (java.util.Iterator<String> k = card.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!List.of("vcardid", "localuuid", "identityname", "nindex").contains(key)) {
                form.append('&').append(key).append('=').append(java.net.URLEncoder.encode(card.get(key).toString(), "UTF-8"));
            }
        }
        return Accounts.http("POST", "/contact/vcard", TokenServiceManager.getAccessToken(), form.toString()).getJSONObject("body").getString("vcardid");
    }

    /**
     * Contacts imported under my card are moved to my other identity. My card's detail menu -> move friends opens the
     * friends list (MoveFriendsCardsListActivity); the user picks Alice, saves,
     * picks the other identity and confirms; the server and the card case file her under it.
     */
    @Test
    public void f_moveFriendsToMyOtherIdentity() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        mine = new MyCardModel(phone.top()).getMyCard().getServerId();
        shop = secondIdentity(mine);
        phoneHolds();
        phone = Accounts.enter(MOBILE);
        AppDriver p = phone;
        Accounts.until(p, 20, () -> new MyCardModel(p.top()).listSortedCards().size() == 2);
        importAll(phone);
        Accounts.until(p, 20, () -> ContactCardsCache.getInstance().getContactCards(mine).size() == 2 && count() == 2
                && ContactCardsCache.getInstance().searchCards("Alice").get(0).getServerId() != null);
        CardInfo alice = ContactCardsCache.getInstance().searchCards("Alice").get(0);
        CardsJobsTest.openMyCard(phone);
        // my card's detail menu -> move friends: the user picks Alice and saves
        phone.click("title_right_layout_1").click("card_list_menu_move_friends").waitSeconds(1);
        assertEquals("MoveFriendsCardsListActivity", phone.top().getClass().getSimpleName());
        ListView friends = (ListView) phone.find("listview");
        for (int i = 0; i < friends.getChildCount(); i++) {
            if (AppDriver.texts(friends.getChildAt(i)).contains("Alice Wang")) friends.performItemClick(friends.getChildAt(i), i, 0);
        }
        phone.find("title_bar").findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(1);
        assertEquals("MoveFriendsIdentityListActivity", phone.top().getClass().getSimpleName());
        // the other identity is the one listed, checked
        assertEquals(true, ((android.widget.CheckBox) ((ListView) phone.find("listview")).getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        phone.find("title_bar").findViewById(R.id.title_right_layout_1).performClick();
        Accounts.until(p, 20, () -> p.top().getClass().getSimpleName().equals("NewCardDetailActivity"));
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        JSONObject held = Accounts.serverGet("/contact/vcard", "vcardid=" + alice.getServerId()).getJSONObject("body").getJSONArray("vcards").getJSONObject(0);
        assertEquals(shop, held.getString("sourceuuid"));
        Accounts.until(p, 20, () -> ContactCardsCache.getInstance().getContactCards(shop).size() == 1);
        assertEquals("Alice Wang", ContactCardsCache.getInstance().getContactCards(shop).get(0).getName());
        assertEquals("Bob Li", ContactCardsCache.getInstance().getContactCards(mine).get(0).getName());
    }

    /** Deleting my other identity, which has a friend (Alice, moved there above): the user picks my card for her, confirms, and she moves. */
    @Test
    public void g_deletingAnIdentityMovesItsFriends() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().getContactCards(shop).size() == 1);
        phone.top().startActivity(new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO").putExtra("card_server_id", shop));
        phone.waitSeconds(2);
        if (phone.find("button") != null) phone.click("button");
        phone.click("title_right_layout_1").click("card_list_menu_delete_card");
        ListView identities = (ListView) phone.find("listview");
        identities.performItemClick(identities.getChildAt(0), 0, 0); // my card, the only other identity
        phone.click("button_positive");
        Accounts.until(phone, 20, () -> "MainTabActivity".equals(phone.top().getClass().getSimpleName()));
        JSONObject held = Accounts.serverGet("/contact/vcard", "vcardid=" + ContactCardsCache.getInstance().searchCards("Alice").get(0).getServerId())
                .getJSONObject("body").getJSONArray("vcards").getJSONObject(0);
        assertEquals(mine, held.getString("sourceuuid"));
        assertEquals(0, Accounts.serverGet("/contact/vcard", "vcardid=" + shop).getJSONObject("body").getInt("numfound"));
        assertEquals(1, new MyCardModel(phone.top()).listSortedCards().size());
    }

    /** Batch manager: the user deletes Bob's card, then selects all; the selection is the one card left. */
    @Test
    public void h_selectAllAfterADeleteSelectsTheCardsLeft() throws Exception {
        AppDriver phone = synced(Accounts.enter(MOBILE), 2);
        phone.click("tv_action_batch_manage").waitSeconds(1);
        phone.click("Bob Li").click("delete_text").click("btn_positive");
        Accounts.until(phone, 20, () -> count() == 1);
        phone.find("card_delete_title").findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(0.5);
        assertTrue(phone.describe(), AppDriver.texts(phone.find("card_delete_title")).contains(phone.top().getString(R.string.cardcase_card_manger1, 1)));
    }
}
