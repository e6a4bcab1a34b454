package com.telnero.ecard.view.exchange;

import android.content.Intent;

import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreTmp {
    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
    }

    private static void go(AppDriver phone, String cls, Intent i) throws Exception {
        i.setClassName(phone.top(), cls);
        phone.top().startActivity(i);
        phone.waitSeconds(3);
        System.out.println("=== " + cls + "\n" + phone.describe());
    }

    @Test
    public void explore() throws Exception {
        AppDriver phone = Accounts.register("13800138001", "Alice");
        System.out.println(phone.describe());
        CardInfo me = new MyCardModel(phone.top()).getMyCard();
        System.out.println("MYCARD " + (me == null ? null : me.getId() + " " + me.getServerId()));
        String[] names = {"com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity",
            "com.telnero.ecard.view.wallets.activity.WalletActivity",
            "com.telnero.ecard.view.wallets.activity.MyWalletActivity", "com.telnero.ecard.view.editor.activity.TemplateSelectActivity"};
        for (String n : names) {
            try { go(phone, n, new Intent()); } catch (Throwable t) { t.printStackTrace(System.out); }
            try { phone.back(); } catch (Throwable t) { t.printStackTrace(System.out); }
        }
        try { com.telnero.ecard.view.exchange.flow.RadarCardLauncher.startRadarExchangeCard(phone.top(), 0, true); phone.waitSeconds(4); System.out.println("=== radar\n" + phone.describe()); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
