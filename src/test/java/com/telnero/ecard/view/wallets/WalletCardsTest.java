package com.telnero.ecard.view.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.scan.ScanJobsTest;
import com.telnero.ecard.view.scan.activity.CSMainActivity;
import com.telnero.ecard.view.scan.activity.PreviewActivity;
import com.telnero.ecard.view.wallets.activity.CardNameDetailActivity;
import com.telnero.ecard.view.wallets.activity.CardSlideActivity;
import com.telnero.ecard.view.wallets.activity.MyWalletActivity;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * My wallet of card pictures: add opens the card camera, whose picture (taken, then done on its preview) is named on
 * the detail screen and listed; a tap shows the cards one by one; a blank name can't be saved; a swipe and delete take
 * the card out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanJobsTest.PictureCamera.class)
public class WalletCardsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void aPhotographedCardIsNamedListedShownAndDeleted() throws Exception {
        AppDriver phone = Accounts.register(Accounts.newMobile(), "Wallet");
        phone.top().startActivity(new Intent(phone.top(), MyWalletActivity.class));
        phone.waitSeconds(1);
        assertTrue(phone.find("tv_no_wallets") != null);

        // add: the card camera takes the picture, its preview's done hands it back
        phone.find("mw_cardmain_titlebar").findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(2);
        assertEquals(CSMainActivity.class, phone.top().getClass());
        ScanJobsTest.surfacesReady(phone.top().getWindow().getDecorView());
        ScanJobsTest.PictureCamera.picture = ScanJobsTest.cardPhoto();
        phone.click("iv_cs_shutter").waitSeconds(3);
        assertEquals(PreviewActivity.class, phone.top().getClass());
        phone.click("iv_cs_preview_take_pic_front_done_layout").waitSeconds(2);
        assertEquals(CardNameDetailActivity.class, phone.top().getClass());

        View save = phone.find("wallet_carddetail_titlebar").findViewById(R.id.title_right_layout_1);
        phone.type("et_wallet_detail_card_name", "  ");
        assertFalse(save.isClickable()); // a blank name disables save
        phone.type("et_wallet_detail_card_name", "Library card");
        save.performClick();
        phone.waitSeconds(1);
        assertEquals(MyWalletActivity.class, phone.top().getClass());
        ListView list = phone.top().findViewById(R.id.wallet_card_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Library card", ((TextView) row.findViewById(R.id.iv_wallet_card_list_item_name)).getText().toString());

        View item = list.getChildAt(0); // a tap on the row
        AppDriver.touch(item, MotionEvent.ACTION_DOWN, item.getWidth() / 2, item.getHeight() / 2);
        AppDriver.touch(item, MotionEvent.ACTION_UP, item.getWidth() / 2, item.getHeight() / 2);
        phone.waitSeconds(1);
        assertEquals(CardSlideActivity.class, phone.top().getClass());
        assertEquals("1/1", ((TextView) phone.find("wallet_count")).getText().toString());
        phone.back();

        // a swipe to the left opens the row's delete button
        list = phone.top().findViewById(R.id.wallet_card_list);
        item = list.getChildAt(0);
        int x = item.getWidth() - 10, y = item.getHeight() / 2;
        AppDriver.touch(item, MotionEvent.ACTION_DOWN, x, y);
        AppDriver.touch(item, MotionEvent.ACTION_MOVE, x - item.getWidth() / 2, y);
        AppDriver.touch(item, MotionEvent.ACTION_MOVE, 5, y);
        AppDriver.touch(item, MotionEvent.ACTION_UP, 5, y);
        item.findViewById(R.id.delete_holder).performClick();
        phone.waitSeconds(2);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(phone.find("tv_no_wallets") != null);
    }
}
