package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.model.cards.CardExtendModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.callback.ResultCallback;
import com.telnero.ecard.model.cards.group.CardContact;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Remarks as AddTextRemarkActivity and CardCommentActivity2 keep them through RemarkModel (the sync sends them), and
 * card extensions as CardDetailTextActivity and NewCardDetailActivity save and load them through CardExtendModel.
 */
@RunWith(RobolectricTestRunner.class)
public class RemarksTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static JSONArray held(String vcardId) {
        try {
            return Accounts.serverGet("/contact/remark", "vcardid=" + vcardId).getJSONObject("body").getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRemarkIsAddedChangedAndDeletedOnTheServer() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        RemarkModel model = new RemarkModel(RuntimeEnvironment.getApplication());
        CardRemark remark = new CardRemark();
        remark.setVcardId("v-77");
        remark.content = "Met at the fair";
        remark.setStartTime(0);
        model.addRemark(remark);
        Accounts.until(phone, 20, () -> held("v-77").length() > 0);
        assertEquals("Met at the fair", held("v-77").getJSONObject(0).getString("remark"));
        Accounts.until(phone, 20, () -> model.getRemarkById(remark.remarkId).serverId != null);
        CardRemark stored = model.getRemarkById(remark.remarkId);
        assertNotNull(stored.serverId);

        stored.content = "Met at the fair, wants a quote";
        model.updateRemark(stored);
        Accounts.until(phone, 20, () -> held("v-77").toString().contains("quote"));
        assertEquals("Met at the fair, wants a quote", held("v-77").getJSONObject(0).getString("remark"));

        model.markRemarkDeleted(stored);
        Accounts.until(phone, 20, () -> held("v-77").length() == 0);
        assertEquals(0, held("v-77").length());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anExtendedDetailIsSavedAndLoadedBackIntoTheCard() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        CardExtendModel model = new CardExtendModel(RuntimeEnvironment.getApplication());
        CardContact detail = new CardContact();
        detail.setTitle("Products");
        detail.setSubtitle("Business cards that keep themselves up to date");
        detail.setKind(1);
        Object[] box = new Object[1];
        model.saveExtend("v-88", detail, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("saved 5", box[0]); // the add's event, with the server's extenddetailid in the bean
        assertTrue(detail.getPriority() > 0);

        box[0] = null;
        model.loadList(42, "v-88", into(box), 0, 20, true);
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("saved 7", box[0]);
        List<CardContact> local = model.getLocalList(42);
        assertEquals(1, local.size());
        assertEquals("Products", local.get(0).getTitle());
    }

    /** A publish sends the page's items in one batch (NewCardDetailActivity, message 986); two new ones still unsorted both go up. */
    @Test
    public void twoNewDetailsPublishedTogetherBothReachTheServer() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        CardExtendModel model = new CardExtendModel(RuntimeEnvironment.getApplication());
        CardContact first = new CardContact(), second = new CardContact();
        first.setTitle("Products");
        first.setKind(1);
        second.setTitle("Services");
        second.setKind(1);
        Object[] box = new Object[1];
        model.syncExtends("v-89", null, java.util.Arrays.asList(first, second), into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("saved 23", box[0]);
        assertTrue(first.getPriority() > 0 && second.getPriority() > 0);
        assertTrue(first.getPriority() != second.getPriority()); // each has its own server id
    }

    /** CardExtendModel reports success through onError(event, data) and failure through onResult. */
    private static ResultCallback into(final Object[] box) {
        return new ResultCallback() {
            public void onResult(int direct, JsonResponseUtil.ErrorInfo errorInfo, Object result) {
                box[0] = "failed " + direct;
            }

            public void onError(int code, Object data) {
                box[0] = "saved " + code;
            }
        };
    }
}
