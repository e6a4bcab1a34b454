package com.telnero.ecard.view.exchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.telnero.ecard.R;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.exchange.activity.RadarExchangeCard;
import com.telnero.ecard.view.exchange.flow.RadarCardLauncher;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Radar exchange: Alice joins the radar at her place; Bob, a few metres away, sees one person and swipes up to
 * exchange, and each then holds the other's card; Carol, kilometres away, sees nobody.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadarExchangeTest {
    private static final String ALICE = "13800138201", BOB = "13800138202", CAROL = "13800138203";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Registers, stands at the place and opens the radar as the home card's share dialog does. */
    private static AppDriver radarAt(String mobile, String name, double lat, double lng) {
        AppDriver phone = Accounts.register(mobile, name);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationClient.setFix(lat, lng, 20);
        RadarCardLauncher.startRadarExchangeCard(phone.top(), 0, true);
        Accounts.until(phone, 20, () -> phone.top() instanceof RadarExchangeCard);
        return phone.waitSeconds(4); // the radar's first answer (none near: nothing to wait on)
    }

    private static int numfound(String mobile) {
        try {
            return Accounts.server(mobile, "/contact/vcard/sync", "cardtype=false").getInt("numfound");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String people(AppDriver phone) {
        return ((TextView) phone.top().findViewById(R.id.showPeopleCount)).getText().toString();
    }

    @Test
    public void a_aliceJoinsTheRadar() {
        AppDriver phone = radarAt(ALICE, "Alice", 31.2304, 121.4737);
        assertEquals(RadarExchangeCard.class, phone.top().getClass());
        assertEquals("", people(phone));
    }

    @Test
    public void b_bobSeesAliceAndSwipesToExchange() throws Exception {
        AppDriver phone = radarAt(BOB, "Bob", 31.2305, 121.4738);
        Activity radar = phone.top();
        Accounts.until(phone, 20, () -> radar.getString(R.string.person, 1).equals(people(phone)));
        assertEquals(radar.getString(R.string.person, 1), people(phone));
        radar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 800, 0));
        radar.onTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_MOVE, 100, 500, 0));
        Accounts.until(phone, 20, () -> numfound(BOB) == 1 && numfound(ALICE) == 1);
        assertEquals(1, Accounts.server(BOB, "/contact/vcard/sync", "cardtype=false").getInt("numfound"));
        assertEquals(1, Accounts.server(ALICE, "/contact/vcard/sync", "cardtype=false").getInt("numfound"));
    }

    @Test
    public void c_carolFarAwaySeesNobody() {
        assertEquals("", people(radarAt(CAROL, "Carol", 31.30, 121.60)));
    }
}
