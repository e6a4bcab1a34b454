package com.telnero.ecard.view.editor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.editor.activity.TemplateSelectActivity;
import com.telnero.ecard.view.editor.activity.ViewBusinessCardActivity;
import com.telnero.ecard.view.editor.render.CardCodes;
import com.telnero.ecard.view.editor.view.TemplateView;
import com.telnero.ecard.view.exchange.Accounts;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Templates: the template screen lists the 16 shipped templates; tapping the preview pages through the card
 * full screen at the chosen one; Finish saves the chosen template to my card on the server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TemplateSelectTest {
    private static final String MOBILE = "13800138401";

    @BeforeClass
    public static void server() throws Exception {
        Accounts.startServer();
    }

    /** My card's template screen, as the card detail opens it, with the third template chosen. */
    private static TemplateSelectActivity chooseThird(AppDriver phone) {
        phone.top().startActivity(new Intent(phone.top(), TemplateSelectActivity.class)
                .putExtra("card", new MyCardModel(phone.top()).getMyCard()));
        phone.waitSeconds(3);
        TemplateSelectActivity screen = (TemplateSelectActivity) phone.top();
        TemplateView templates = screen.findViewById(R.id.TemplateView);
        assertEquals(16, templates.recyclerView.getAdapter().getItemCount());
        // the list binds the third template's item as it scrolls into view; the user taps it
        RecyclerView.Adapter adapter = templates.recyclerView.getAdapter();
        RecyclerView.ViewHolder third = adapter.onCreateViewHolder(templates.recyclerView, adapter.getItemViewType(2));
        adapter.onBindViewHolder(third, 2);
        third.itemView.performClick();
        return screen;
    }

    @Test
    public void a_thePreviewPagesThroughTheCardAtTheChosenTemplate() {
        AppDriver phone = Accounts.register(MOBILE, "Tina");
        chooseThird(phone);
        phone.click("card_view").waitSeconds(2);
        assertEquals(ViewBusinessCardActivity.class, phone.top().getClass());
        ViewPager pages = phone.top().findViewById(R.id.card_view_paper);
        assertEquals(16, pages.getAdapter().getCount());
        assertEquals(2, pages.getCurrentItem());
    }

    @Test
    public void b_finishSavesTheChosenTemplateToMyCard() throws Exception {
        AppDriver phone = Accounts.login(MOBILE);
        TemplateSelectActivity screen = chooseThird(phone);
        ((View) phone.find(screen.getString(R.string.template_select_finish)).getParent()).performClick(); // the title bar's right slot
        try {
            phone.waitSeconds(1); // the screen closes, and the sync service it asked for starts
        } catch (NullPointerException e) {
            // AppDriver hands the closed screen's result with an Intent the screen below did not start (lead.md)
        }
        phone.waitSeconds(3);
        JsonObject mine = Accounts.server(MOBILE, "/contact/vcard/sync", "cardtype=true");
        String id = mine.getAsJsonArray("vcards").get(0).getAsJsonObject().get("vcardid").getAsString();
        JsonObject card = Accounts.server(MOBILE, "/contact/vcard", "vcardid=" + id).getAsJsonArray("vcards").get(0).getAsJsonObject();
        assertEquals(CardCodes.getBackCode(3), card.get("tempid").getAsString());
    }
}
