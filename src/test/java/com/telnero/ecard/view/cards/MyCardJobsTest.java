package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

/** My card's signature and identity, edited from its detail (EditIdentityAndSignatureActivity), saved and synced. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyCardJobsTest {
    static final String MOBILE = "13900139401";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    static String serverCard(AppDriver phone) throws Exception {
        String id = new MyCardModel(phone.top()).getMyCard().getServerId();
        return Accounts.serverGet("/contact/vcard", "vcardid=" + id).toString();
    }

    @Test
    public void a_signatureIsSavedAndSynced() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(Accounts.register(MOBILE));
        CardDetailJobsTest.bodyAbovePanel(phone);
        phone.click("textview_signature").waitSeconds(1);
        assertEquals("EditIdentityAndSignatureActivity", phone.top().getClass().getSimpleName());
        phone.type("edittext", "Always on time").click("title_right_layout_1").waitSeconds(1);
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        assertEquals("Always on time", ((TextView) phone.find("textview_signature")).getText().toString());
        Accounts.until(phone, 20, () -> {
            try {
                return serverCard(phone).contains("Always on time");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(serverCard(phone).contains("Always on time"));
    }

    /** The identity can't be saved blank (the signature can): Save does nothing until it holds text. */
    @Test
    public void b_blankIdentityIsNotSaved() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(Accounts.enter(MOBILE));
        phone.click("linearlayout_identity").waitSeconds(1);
        phone.type("edittext", "Sales").type("edittext", " ");
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        assertEquals("EditIdentityAndSignatureActivity", phone.top().getClass().getSimpleName());
        phone.type("edittext", "Sales");
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        assertEquals("Sales", new MyCardModel(phone.top()).getMyCard().getNote());
    }

    /** A picture from the album, cropped, becomes my card's avatar and is saved with a sync. */
    @Test
    public void c_avatarFromTheAlbum() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(Accounts.enter(MOBILE));
        phone.click("imageview_avatar").waitSeconds(1);
        assertEquals("EditAvatarActivity", phone.top().getClass().getSimpleName());
        phone.click("textview_album").waitSeconds(1);
        // the album (another part's picker) hands back the picture the user picked
        AppDriver.albumHandsBack(phone, "portrait.png", 200, 200);
        assertEquals("CropHeadActivity", phone.top().getClass().getSimpleName());
        phone.click("title_right_layout_1").waitSeconds(2);
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        // the sync uploads the picture: the card then points at the server's copy
        String served = System.getProperty("ecard.server") + "/files/";
        Accounts.until(phone, 20, () -> new MyCardModel(phone.top()).getMyCard().getAvatar().startsWith(served));
        String avatar = new MyCardModel(phone.top()).getMyCard().getAvatar();
        assertTrue(avatar, avatar.startsWith(served) && avatar.endsWith("avatar.jpg"));
        String held = serverCard(phone).replace("\\/", "/");
        assertTrue(held, held.contains(avatar.substring(served.length())));
    }

    /** Card case -> a finger on my card's share button, 48dp in its bottom-right corner: the share panel opens. */
    @Test
    public void d_shareButtonOfMyCard() {
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.until(phone, 20, () -> phone.find("cardcase_image") != null);
        View card = phone.find("cardcase_image"), window = phone.top().getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888))); // the screen shows it
        int[] at = new int[2];
        card.getLocationInWindow(at);
        float inset = 40 * card.getResources().getDisplayMetrics().density; // 16dp in from the corner, half of 48dp
        float x = at[0] + card.getWidth() - card.getPaddingRight() - inset, y = at[1] + card.getHeight() - card.getPaddingBottom() - inset;
        AppDriver.touch(window, MotionEvent.ACTION_DOWN, x, y);
        AppDriver.touch(window, MotionEvent.ACTION_UP, x, y);
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(share != null && share.isShowing());
    }

    /**
     * A card typed in has no avatar: the detail menu's save to contacts writes its name and number all the same, and
     * each of its other fields once under its own kind (the address has no row).
     */
    @Test
    public void e_typedCardWithoutAvatarSavedToContacts() throws Exception {
        Robolectric.setupContentProvider(ContactsJobsTest.PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        AppDriver phone = Accounts.enter(MOBILE).click("home_add").click("tv_manual_input");
        phone.type("edittext_name", "Nora Blank").click("textview_add_mobilephone");
        ((android.widget.EditText) phone.find("linearlayout_mobilephone").findViewById(R.id.edittext_name)).setText("13700137001");
        phone.click("textview_add_email");
        ((android.widget.EditText) phone.find("linearlayout_email").findViewById(R.id.edittext_name)).setText("nora@home.test");
        View company = (View) phone.find("linearlayout_company").getParent();
        for (String field : new String[] {"Fax", "Email", "Website"}) { // Add a field, then a kind from its list
            phone.click("Add a field");
            android.view.ViewGroup kinds = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < kinds.getChildCount(); i++) if (field.equals(((TextView) kinds.getChildAt(i)).getText().toString())) kinds.getChildAt(i).performClick();
        }
        int[] rows = {R.id.linearlayout_company, R.id.linearlayout_department, R.id.linearlayout_job, R.id.linearlayout_telephone,
                R.id.linearlayout_fax, R.id.linearlayout_email, R.id.linearlayout_website, R.id.linearlayout_address};
        String[] values = {"Acme Ltd", "Sales", "Lead", "02155501234", "02155505678", "nora@acme.test", "www.acme.test", "1 Main St"};
        for (int i = 0; i < rows.length; i++) {
            ((android.widget.EditText) company.findViewById(rows[i]).findViewById(R.id.edittext_name)).setText(values[i]);
        }
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        Accounts.until(phone, 20, () -> "MainTabActivity".equals(phone.top().getClass().getSimpleName())
                && ContactCardsCache.getInstance().searchCards("Nora Blank").stream().anyMatch(c -> c.getServerId() != null && !c.getServerId().isEmpty()));
        CardDetailJobsTest.searchAndOpen(CardDetailJobsTest.swipeToSearch(phone), "Nora Blank");
        phone.click("title_right_layout_1").click("card_list_menu_save_contacts").waitSeconds(1);
        assertEquals(phone.describe(), phone.top().getString(R.string.card_detail_more_save_contact_success), AppDriver.toast());
        String number = ContactCardsCache.getInstance().searchCards("Nora Blank").get(0).getCallNumber(); // as the card holds it
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                new String[] {"data2"}, "mimetype=? and raw_contact_id in (select raw_contact_id from data where mimetype=? and data1=?)",
                new String[] {"vnd.android.cursor.item/name", "vnd.android.cursor.item/phone_v2", number}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Nora Blank", c.getString(0));
        }
        StringBuilder saved = new StringBuilder();
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                new String[] {"mimetype", "data1", "data2", "data4", "data9"}, "raw_contact_id in (select raw_contact_id from data where data1=?)",
                new String[] {number}, "_id")) {
            while (c.moveToNext()) saved.append(c.getString(0).substring(24)).append(' ').append(c.getString(1)).append(' ')
                    .append(c.getString(0).endsWith("organization") ? c.getString(3) + " " + c.getString(4) : c.getString(2)).append('\n');
        }
        assertEquals("name null Nora Blank\nphone_v2 " + number + " 2\nemail_v2 nora@home.test 1\nphone_v2 02155501234 17\n"
                + "email_v2 nora@acme.test 2\nphone_v2 02155505678 4\norganization Acme Ltd Lead Sales\nwebsite www.acme.test 2\n", saved.toString());
    }

    /** A card typed in gets two fax rows; the first is deleted, and the one left takes a number as typed. */
    @Test
    public void f_faxRowDeletedThenTheNextTyped() {
        AppDriver phone = Accounts.enter(MOBILE).click("home_add").click("tv_manual_input");
        for (int n = 0; n < 2; n++) {
            phone.click("Add a field");
            android.view.ViewGroup kinds = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < kinds.getChildCount(); i++) if ("Fax".equals(((TextView) kinds.getChildAt(i)).getText().toString())) kinds.getChildAt(i).performClick();
        }
        android.view.ViewGroup faxes = (android.view.ViewGroup) phone.find("linearlayout_fax");
        faxes.getChildAt(0).findViewById(R.id.button_delete).performClick();
        android.widget.EditText fax = faxes.getChildAt(0).findViewById(R.id.edittext_name);
        fax.setText("02155505678");
        assertEquals(1, faxes.getChildCount());
        assertEquals(Boolean.TRUE, fax.getTag(R.id.tag_change));
    }

    /** A card typed in: a number typed in the company's telephone row marks that row as edited. */
    @Test
    public void g_companyTelephoneTypedIsMarkedEdited() {
        AppDriver phone = Accounts.enter(MOBILE).click("home_add").click("tv_manual_input");
        android.widget.EditText telephone = ((android.view.ViewGroup) phone.find("linearlayout_telephone")).getChildAt(0).findViewById(R.id.edittext_name);
        telephone.setText("02155501234");
        assertEquals(Boolean.TRUE, telephone.getTag(R.id.tag_change));
    }
}
