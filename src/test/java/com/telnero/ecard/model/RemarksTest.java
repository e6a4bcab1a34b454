package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remarks as AddTextRemarkActivity and CardCommentActivity2 keep them through RemarkModel; the sync sends them. */
@RunWith(RobolectricTestRunner.class)
public class RemarksTest {
    @BeforeClass
    public static void server() throws Exception {
        ModelSession.startServer();
    }

    private static JSONArray held(String vcardId) {
        try {
            return ModelSession.serverGet("/contact/remark", "vcardid=" + vcardId).getJSONObject("body").getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRemarkIsAddedChangedAndDeletedOnTheServer() throws Exception {
        AppDriver phone = ModelSession.registerToMain(ModelSession.newMobile());
        RemarkModel model = new RemarkModel(RuntimeEnvironment.getApplication());
        CardRemark remark = new CardRemark();
        remark.setVcardId("v-77");
        remark.content = "Met at the fair";
        remark.setStartTime(0);
        model.addRemark(remark);
        ModelSession.until(phone, 10, () -> held("v-77").length() > 0);
        assertEquals("Met at the fair", held("v-77").getJSONObject(0).getString("remark"));
        ModelSession.until(phone, 5, () -> model.getRemarkById(remark.remarkId).serverId != null);
        CardRemark stored = model.getRemarkById(remark.remarkId);
        assertNotNull(stored.serverId);

        stored.content = "Met at the fair, wants a quote";
        model.updateRemark(stored);
        ModelSession.until(phone, 10, () -> held("v-77").toString().contains("quote"));
        assertEquals("Met at the fair, wants a quote", held("v-77").getJSONObject(0).getString("remark"));

        model.markRemarkDeleted(stored);
        ModelSession.until(phone, 10, () -> held("v-77").length() == 0);
        assertEquals(0, held("v-77").length());
    }
}
