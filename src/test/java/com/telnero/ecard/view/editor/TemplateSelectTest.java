package com.telnero.ecard.view.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.editor.activity.TemplateSelectActivity;
import com.telnero.ecard.view.editor.activity.ViewBusinessCardActivity;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.render.CardCodes;
import com.telnero.ecard.view.editor.view.TemplateView;
import com.telnero.ecard.start.Accounts;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        AppDriver.server();
    }

    /** The template of my card as the server holds it. */
    private static String tempid() {
        try {
            JSONObject mine = Accounts.server(MOBILE, "/contact/vcard/sync", "cardtype=true");
            String id = mine.getJSONArray("vcards").getJSONObject(0).getString("vcardid");
            return Accounts.server(MOBILE, "/contact/vcard", "vcardid=" + id).getJSONArray("vcards").getJSONObject(0).getString("tempid");
        } catch (Exception e) {
            return null;
        }
    }

    /** My card's template screen, as the card detail opens it, with the third template chosen. */
    private static TemplateSelectActivity chooseThird(AppDriver phone) {
        for (int i = 0; i < 30 && new MyCardModel(phone.top()).getMyCard() == null; i++) {
            phone.waitSeconds(1); // after a login my card arrives with the first sync
        }
        phone.top().startActivity(new Intent(phone.top(), TemplateSelectActivity.class)
                .putExtra("card", new MyCardModel(phone.top()).getMyCard()));
        Accounts.until(phone, 20, () -> phone.top() instanceof TemplateSelectActivity);
        phone.waitSeconds(1);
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
        phone.click("card_view");
        Accounts.until(phone, 20, () -> phone.top() instanceof ViewBusinessCardActivity);
        phone.waitSeconds(1);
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
        // the screen closes, and the sync service it asked for sends the card
        Accounts.until(phone, 20, () -> CardCodes.getBackCode(3).equals(tempid()) && phone.top() != null
                && CardCodes.getBackCode(3).equals(new MyCardModel(phone.top()).getMyCard().getWeibo()));
        JSONObject mine = Accounts.server(MOBILE, "/contact/vcard/sync", "cardtype=true");
        String id = mine.getJSONArray("vcards").getJSONObject(0).getString("vcardid");
        JSONObject card = Accounts.server(MOBILE, "/contact/vcard", "vcardid=" + id).getJSONArray("vcards").getJSONObject(0);
        assertEquals(CardCodes.getBackCode(3), card.getString("tempid"));
        // my card read back from the phone's database carries the chosen template too, and the template screen
        // opened again for it marks the third template
        assertEquals(CardCodes.getBackCode(3), new MyCardModel(phone.top()).getMyCard().getWeibo());
        phone.top().startActivity(new Intent(phone.top(), TemplateSelectActivity.class)
                .putExtra("card", new MyCardModel(phone.top()).getMyCard()));
        Accounts.until(phone, 20, () -> phone.top() instanceof TemplateSelectActivity);
        phone.waitSeconds(1);
        TemplateView templates = phone.top().findViewById(R.id.TemplateView);
        RecyclerView.Adapter adapter = templates.recyclerView.getAdapter();
        for (int i : new int[] {0, 2}) {
            RecyclerView.ViewHolder item = adapter.onCreateViewHolder(templates.recyclerView, adapter.getItemViewType(i));
            adapter.onBindViewHolder(item, i);
            assertEquals(i == 2, item.itemView.findViewById(R.id.select_img).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void c_leavingTheTemplatesOrThePreviewBeforeTheyLoadDoesNotCrash() {
        // a busy phone: each screen's loading runs only after the user has pressed back on it
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        CardInfo card = new CardInfo();
        card.setName("Tina");
        ActivityController<TemplateSelectActivity> templates = Robolectric.buildActivity(TemplateSelectActivity.class,
                new Intent().putExtra("card", card)).setup();
        templates.get().onBackPressed();
        templates.pause().stop().destroy();
        ActivityController<ViewBusinessCardActivity> preview = Robolectric.buildActivity(ViewBusinessCardActivity.class,
                new Intent().putExtra("card", new ECardEntity())).setup();
        preview.get().onBackPressed();
        preview.pause().stop().destroy();
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
