package com.telnero.ecard.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.cards.activity.EditCardBasicInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The QR scanner: Cards > Add > scan a QR code, the camera (Robolectric's camera shadow) hands preview frames holding a
 * vCard QR code, the decode thread finds it and the scanner opens the card editor with the card read from it; Save
 * keeps the card and the sync adds it on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void vcardInPreviewFrameOpensCardEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        int before = new CardModel(phone.top()).listAllCards(false).size();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        ScanJobsTest.showQr(phone, "BEGIN:VCARD\nVERSION:3.0\nFN:Nadia Fenwick\nTEL;TYPE=CELL:13912345678\nTEL;TYPE=WORK:0571-88776655\n"
                + "EMAIL:sales@kilnworks.com\nORG:Kiln Works Ltd\nTITLE:Glaze Chemist\nROLE:Research Lab\nADR:;;Kiln Street 4;;;;\nURL:https://kilnworks.cn\nEND:VCARD");
        assertEquals(EditCardBasicInfoActivity.class, phone.top().getClass());
        assertTrue(phone.top().getIntent().getBooleanExtra("scan_vcard", false));
        // each value in the row of its kind
        int[] rows = {R.id.linearlayout_department, R.id.linearlayout_email, R.id.linearlayout_address, R.id.linearlayout_website};
        String[] values = {"Research Lab", "sales@kilnworks.com", "Kiln Street 4", "https://kilnworks.cn"};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(values[i], texts(phone.top().getWindow().getDecorView(), rows[i]).contains(values[i] + "|"));
        }
        phone.click("Save").waitSeconds(2);
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());
        // the sync adds the card (only an add sends its localuuid), its values under their kinds
        String uuid = new CardModel(phone.top()).listAllCards(false).get(before).getCardCode();
        Accounts.until(phone, 20, () -> onServer(uuid) != null);
        assertNotNull(onServer(uuid));
        JSONObject company = new JSONObject(onServer(uuid).getString("vcard")).getJSONObject("front").getJSONArray("company").getJSONObject(0);
        String[][] kinds = {{"department", "Research Lab"}, {"email", "sales@kilnworks.com"}, {"address", "Kiln Street 4"}, {"web", "https://kilnworks.cn"}};
        for (String[] kind : kinds) {
            assertEquals(kind[1], company.getJSONArray(kind[0]).getJSONObject(0).getString("value"));
        }
    }

    /** The texts of the views with this id. */
    static String texts(View v, int id) {
        String s = v.getId() == id ? AppDriver.texts(v) : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i), id);
        return s;
    }

    /** The card the server holds under this local uuid, or null. */
    static JSONObject onServer(String uuid) {
        try {
            JSONArray cards = Accounts.serverGet("/contact/vcard", "localuuid=" + uuid).getJSONObject("body").getJSONArray("vcards");
            return cards.length() == 0 ? null : cards.getJSONObject(0);
        } catch (Exception e) {
            return null;
        }
    }
}
