package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.model.provider.DbProvider;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card bag through FunctionCardsModel as BankTemplateActivity (add) and BankDetailActivity (delete) call it. */
@RunWith(RobolectricTestRunner.class)
public class CardBagTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static JSONArray held() {
        try {
            return Accounts.serverGet("/cardpackage/funccard/get", null).getJSONObject("body").getJSONArray("lists");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static FuncCardResponseCallback into(final Object[] box) {
        return new FuncCardResponseCallback() {
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                box[0] = "error " + statusCode;
            }

            public void onResponseWithTag(int statusCode, JSONObject response, Object tag) {
                box[0] = tag;
            }
        };
    }

    @Test
    public void aCardIsAddedKeptAndDeletedWithTheServer() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        FunctionCardsModel model = new FunctionCardsModel(RuntimeEnvironment.getApplication());
        FunctionCardBean bean = new FunctionCardBean();
        bean.setModule(1);
        bean.setCardname("City Bank");
        bean.setCardno("6222000011112222");
        bean.setLocalcardid("local-1");
        Object[] box = new Object[1];
        model.addFunctionCard(bean, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals(bean, box[0]);
        assertNotNull(bean.getCardId());
        assertEquals("City Bank", model.getCardById(bean.getCardId()).getCardname());
        assertEquals(1, held().length());

        // an empty card id is refused before any request
        Object[] refused = new Object[1];
        model.deleteFunctionCard(new FunctionCardBean(), into(refused));
        assertEquals("error -2", refused[0]);

        box[0] = null;
        model.deleteFunctionCard(bean, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals(0, held().length());
        assertNull(model.getCardById(bean.getCardId()));
    }

    @Test
    public void aBankTemplateSavedAgainWithoutBinsKeepsItsBinRows() {
        WalletTemplateBean t = new WalletTemplateBean();
        t.setServerId("tpl-bins");
        t.setCardType(1);
        t.setBin(Arrays.asList("622588"));
        FunctionCardsModel.saveWalletTemplate(RuntimeEnvironment.getApplication(), t);
        t.setBin(null); // a later copy of the template without its BIN list
        FunctionCardsModel.saveWalletTemplate(RuntimeEnvironment.getApplication(), t);
        assertEquals(Arrays.asList("622588"), FunctionCardsModel.getWalletTemplate(RuntimeEnvironment.getApplication(), "tpl-bins").getBin());
        Cursor rows = DbProvider.getReadableDatabase(RuntimeEnvironment.getApplication()).rawQuery(
                "select binvalue from wallet_binvalue where tempId=?", new String[]{"tpl-bins"});
        try {
            assertEquals(1, rows.getCount());
        } finally {
            rows.close();
        }
    }
}
