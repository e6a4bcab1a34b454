package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Card groups through CardGroupModel and GroupApi as CardGroupAddGroupActivity and CardGroupDetailActivity call them. */
@RunWith(RobolectricTestRunner.class)
public class CardGroupsTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static CardGroup newGroup(String name) {
        CardGroup g = new CardGroup();
        g.setName(name);
        g.setType(3);
        return g;
    }

    private static CardGroupModel.GroupCallback into(final Object[] box) {
        return new CardGroupModel.GroupCallback() {
            public void onResult(Object result) {
                box[0] = result;
            }

            public void onComplete() {
                box[0] = "complete";
            }
        };
    }

    @Test
    public void createRenameDeleteReachTheServer() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        CardGroupModel model = new CardGroupModel(ctx);
        CardGroup g = newGroup("Clients");
        Object[] box = new Object[1];
        g.setId(model.addGroup(g, into(box)));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertNotNull(g.getServerId());
        assertEquals(0, model.getGroupById(g.getGroupId()).getState());
        JSONObject held = Accounts.serverGet("/contact/vcard/group", "groupid=" + g.getServerId());
        assertEquals("Clients", held.getJSONObject("body").getJSONArray("groups").getJSONObject(0).getString("group"));

        box[0] = null;
        g.setName("Partners");
        model.saveGroup(g, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        held = Accounts.serverGet("/contact/vcard/group", "groupid=" + g.getServerId());
        assertEquals("Partners", held.getJSONObject("body").getJSONArray("groups").getJSONObject(0).getString("group"));
        assertEquals("Partners", model.getGroupById(g.getGroupId()).getName());

        box[0] = null;
        model.deleteGroup(g, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        held = Accounts.serverGet("/contact/vcard/group", null);
        assertEquals(0, held.getJSONObject("body").getJSONArray("groups").length());
        for (CardGroup left : model.getAllGroups()) assertFalse(g.getServerId().equals(left.getServerId()));
    }
}
