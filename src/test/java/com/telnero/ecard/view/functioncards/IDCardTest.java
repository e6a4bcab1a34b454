package com.telnero.ecard.view.functioncards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.unionpay.tsmservice.model.FunctionCardModel;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.functioncards.activity.IDCardEditActivity;
import com.telnero.ecard.view.functioncards.activity.IDCardShowActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ID cards: the ID card camera hands its picture to the editor (as IDCardCameraActivity.finishWithCards does), which
 * names it by its kind; finish saves it to the server and shows it; a blank name can't be saved; a card without a front
 * picture (from another phone) opens in the editor from its show screen and is left.
 */
@RunWith(RobolectricTestRunner.class)
public class IDCardTest {
    private static final String MOBILE = Accounts.newMobile();

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static AppDriver editorFromCamera(AppDriver phone) throws Exception {
        File front = File.createTempFile("idcard", ".jpg");
        try (FileOutputStream out = new FileOutputStream(front)) {
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        phone.waitSeconds(2);
        phone.top().startActivity(new Intent(phone.top(), IDCardEditActivity.class)
                .putExtra("function_card_front", front.getPath()).putExtra("fun_id_card_type", 0));
        return phone.waitSeconds(2);
    }

    private static void finish(AppDriver phone) {
        ((View) phone.find(phone.top().getString(R.string.finish)).getParent()).performClick(); // the title bar's right slot
    }

    @Test
    public void aPhotographedIdCardIsNamedSavedAndShown() throws Exception {
        AppDriver phone = editorFromCamera(Accounts.enter(MOBILE));
        assertEquals(IDCardEditActivity.class, phone.top().getClass());
        String name = phone.top().getString(R.string.id_card_camera_id);
        assertEquals(name, ((TextView) phone.find("et_card_name_for_hotel")).getText().toString());
        finish(phone);
        Accounts.until(phone, 20, () -> phone.top() instanceof IDCardShowActivity);
        assertEquals(IDCardShowActivity.class, phone.top().getClass());
        phone.waitSeconds(1);
        assertEquals(name, ((TextView) phone.find("textview_name")).getText().toString());
        JSONObject card = Accounts.server(MOBILE, "/cardpackage/funccard/get", "").getJSONArray("lists").getJSONObject(0);
        assertEquals(name, card.getString("cardname"));
    }

    @Test
    public void aBlankNameCannotBeSaved() throws Exception {
        AppDriver phone = editorFromCamera(Accounts.enter(MOBILE));
        phone.type("et_card_name_for_hotel", "   ");
        assertFalse(((View) phone.find(phone.top().getString(R.string.finish)).getParent()).isClickable()); // finish is disabled
        phone.type("et_card_name_for_hotel", "Mine");
        assertTrue(((View) phone.find(phone.top().getString(R.string.finish)).getParent()).isClickable());
    }

    @Test
    public void anIdCardWithoutFrontOpensInTheEditorAndIsLeft() throws Exception {
        Accounts.enter(MOBILE);
        String id = Accounts.http("POST", "/cardpackage/funccard/add", Accounts.otherPhone(MOBILE),
                "module=8&cardname=Bare+ID&cardno=4455&localcardid=other-id&cardcreatedmode=2").getJSONObject("body").getString("cardid"); // no picture
        try {
            AppDriver phone = Accounts.login(MOBILE);
            Accounts.until(phone, 20, () -> new FunctionCardModel(phone.top()).getAllFunctionCards().stream().anyMatch(c -> "Bare ID".equals(c.getCardname())));
            phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
            phone.waitSeconds(2);
            phone.click("Bare ID\n4455");
            assertEquals(IDCardShowActivity.class, phone.top().getClass());
            phone.click("title_right_layout_1").click("card_list_menu_edit");
            assertEquals(IDCardEditActivity.class, phone.top().getClass());
            phone.click("title_left_layout").click(phone.top().getString(R.string.ora_ok)); // leaving it asks first
            assertEquals(IDCardShowActivity.class, phone.top().getClass());
        } finally {
            Accounts.http("POST", "/cardpackage/funccard/delete", Accounts.otherPhone(MOBILE), "cardid=" + id); // the other tests read this account's cards
        }
    }

    @Test
    public void theOnlyPageOfAnIdCardWithoutFrontCanBeTurned() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        phone.top().startActivity(new Intent(phone.top(), IDCardEditActivity.class).putExtra("fun_id_card_type", 0)); // no picture yet
        phone.waitSeconds(2).click("imageview_take_rotate");
        assertEquals(IDCardEditActivity.class, phone.top().getClass());
    }
}
