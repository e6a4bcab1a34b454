package com.telnero.ecard.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.view.AddressSearchActivity;
import com.telnero.ecard.framework.oramapservice.OraLocationSharedActivity;
import com.telnero.ecard.framework.oramapservice.OraMapNavActivity;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The map screens on the map stand-ins, opened from the main tabs as their callers would open them. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private static final String MOBILE = Accounts.newMobile();

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Before
    public void here() {
        // the phone stands beside Tiananmen; an office building is around the corner
        LocationClient.setFix(39.9150, 116.4040, 30);
        if (PlaceTable.find(null, "Telnero Tower", null, 0).isEmpty()) PlaceTable.add("Telnero Tower", "1 East Chang'an Avenue", "China", "Beijing", "北京市", "Dongcheng", "East Chang'an Avenue",
                "Building", 39.9160, 116.4050);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Opens a screen for a result from the top screen; returns it once it shows. */
    static Activity open(AppDriver phone, Intent intent) {
        phone.top().startActivityForResult(intent, 7);
        phone.waitSeconds(1);
        return phone.top();
    }

    @Test
    public void addressSearchListsNearbyPlacesAndReturnsThePickedOne() {
        AppDriver phone = Accounts.enter(MOBILE);
        Activity search = open(phone, new Intent(phone.top(), AddressSearchActivity.class));
        Accounts.until(phone, 10, () -> phone.find("Telnero Tower") != null);
        assertNotNull(phone.describe(), phone.find("Telnero Tower"));
        phone.type("address_search_btn_search", "北京南站");
        Accounts.until(phone, 10, () -> phone.find("北京市丰台区永外大街车站路12号") != null);
        pick(phone, R.id.address_search_list, "北京市丰台区永外大街车站路12号");
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        PoiInfo picked = (PoiInfo) shadowOf(search).getResultIntent().getSerializableExtra("poiInfo");
        assertEquals("北京南站", picked.name);
        assertEquals(39.865246, picked.location.latitude, 1e-6);
    }

    @Test
    public void addressSearchWithoutLocationPermissionClosesWithoutAResult() {
        AppDriver phone = Accounts.enter(MOBILE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity search = open(phone, new Intent(phone.top(), AddressSearchActivity.class));
        search.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        phone.waitSeconds(0.5);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void locationShareSendsThePickedPlaceWithASnapshot() {
        AppDriver phone = Accounts.enter(MOBILE);
        Activity share = open(phone, new Intent(phone.top(), OraLocationSharedActivity.class)
                .putExtra("currentPosiLat", 31.2400).putExtra("currentPosiLng", 121.4903));
        Accounts.until(phone, 10, () -> phone.find("外滩") != null);
        pick(phone, R.id.current_location_list, "外滩");
        phone.click("title_right_layout_1");
        Accounts.until(phone, 10, share::isFinishing);
        Intent result = shadowOf(share).getResultIntent();
        assertEquals(phone.describe(), Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals("外滩", result.getStringExtra("name"));
        assertEquals(31.240018, result.getDoubleExtra("lat", 0), 1e-6);
        Bundle bundle = result.getBundleExtra("bundle");
        assertTrue(new File(bundle.getString("shareBitmap")).length() > 0);
    }

    @Test
    public void mapNavMarkerOpensTheNavigationChoiceAndHandsTheRouteToTheMapApp() {
        AppDriver phone = Accounts.enter(MOBILE);
        Activity nav = open(phone, new Intent(phone.top(), OraMapNavActivity.class)
                .putExtra("targetPosiLat", 39.865246).putExtra("targetPosiLng", 116.378517).putExtra("targetAddress", "北京南站"));
        tapMarker(phone, nav);
        assertNotNull(phone.describe(), phone.find(nav.getString(R.string.navigation_software_not_found)));
        phone.click("btn_positive");
        // with Baidu Map installed the choice offers it, and it gets the route from here to the target
        android.content.pm.PackageInfo baidu = new android.content.pm.PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        baidu.applicationInfo = new android.content.pm.ApplicationInfo();
        baidu.applicationInfo.packageName = baidu.packageName;
        shadowOf(nav.getPackageManager()).installPackage(baidu);
        tapMarker(phone, nav);
        View choice = popup(nav);
        assertEquals(View.GONE, choice.findViewById(R.id.item_choose_amap).getVisibility());
        choice.findViewById(R.id.item_choose_bdmap).performClick();
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        assertTrue(route.getDataString(), route.getDataString().contains("origin=latlng:39.915,116.404|name:北京市"));
        assertTrue(route.getDataString(), route.getDataString().contains("destination=latlng:39.865246,116.378517|name=北京南站"));
    }

    /** The content of the popup window shown last over the screen. */
    static View popup(Activity screen) {
        java.util.List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(screen.getWindowManager())).getViews();
        View last = views.get(views.size() - 1);
        assertNotNull("no popup", last.findViewById(R.id.item_choose_navi_parent));
        return last;
    }

    @Test
    public void baiduNavigationPlansTheRouteAndOpensGuidanceUntilBack() {
        AppDriver phone = Accounts.enter(MOBILE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.telnero.ecard.framework.oramapservice.location.LocationInfo route = new com.telnero.ecard.framework.oramapservice.location.LocationInfo();
        route.setLatitude(39.915);
        route.setLongitude(116.404);
        route.setAddress("天安门");
        route.setAltitude(39.865246);
        route.setAccuracy(116.378517);
        route.setDistrict("北京南站");
        com.telnero.ecard.framework.map.NaviEngine.getInstance().startNavi(phone.top(), route);
        Accounts.until(phone, 10, () -> phone.top() instanceof com.telnero.ecard.framework.map.view.BNavigatorActivity);
        assertEquals(com.telnero.ecard.framework.map.view.BNavigatorActivity.class, phone.top().getClass());
        phone.back();
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());
    }

    @Test
    public void relationMapWithLocationGrantedAsksForNoPermission() {
        AppDriver phone = Accounts.enter(MOBILE);
        Activity map = open(phone, new Intent(phone.top(), com.telnero.ecard.view.cards.RelationMapActivity.class));
        assertEquals(com.telnero.ecard.view.cards.RelationMapActivity.class, map.getClass());
        assertNull(shadowOf(map).getLastRequestedPermission()); // storage and phone are granted too, as here()
    }

    @Test
    public void googleNavigationDrawsTheRouteOfTheDirectionsService() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpServer directions = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        directions.createContext("/directions/xml", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            byte[] body = ("<DirectionsResponse><status>OK</status><route><leg><step>"
                    + "<start_location><lat>39.915</lat><lng>116.404</lng></start_location>"
                    + "<end_location><lat>39.865</lat><lng>116.378</lng></end_location></step></leg>"
                    + "<bounds><southwest><lat>39.865</lat><lng>116.378</lng></southwest>"
                    + "<northeast><lat>39.915</lat><lng>116.404</lng></northeast></bounds></route></DirectionsResponse>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        directions.start();
        System.setProperty("ecard.directions.url", "http://127.0.0.1:" + directions.getAddress().getPort() + "/directions/xml");
        try {
            Activity nav = open(phone, new Intent(phone.top(), com.telnero.ecard.framework.map.view.GNavigatorActivity.class)
                    .putExtra("origin", "39.915,116.404").putExtra("destination", "39.865,116.378"));
            Accounts.until(phone, 10, () -> org.robolectric.util.ReflectionHelpers.getField(nav, "routePolyline") != null);
            com.google.android.gms.maps.model.Polyline line = org.robolectric.util.ReflectionHelpers.getField(nav, "routePolyline");
            assertEquals(2, line.getPoints().size());
            assertEquals(39.865, line.getPoints().get(1).latitude, 1e-9);
            assertTrue(asked.get(0), asked.get(0).startsWith("origin=39.915,116.404&destination=39.865,116.378&"));
        } finally {
            directions.stop(0);
        }
    }

    @Test
    public void picturePreviewSavesTheShownPicture() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shown.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        com.telnero.ecard.framework.selectPicture.ImageItem item = new com.telnero.ecard.framework.selectPicture.ImageItem();
        item.imagePath = picture.getAbsolutePath();
        java.util.ArrayList<com.telnero.ecard.framework.selectPicture.ImageItem> items = new java.util.ArrayList<>();
        items.add(item);
        open(phone, new Intent(phone.top(), com.telnero.ecard.framework.mediapreview.PicPreViewActivity.class).putExtra("selectedBitmapPath", items));
        phone.top().findViewById(R.id.picpreview_image).performLongClick(); // a long press on the picture brings up its save panel
        phone.waitSeconds(0.5).click("picpreview_save_layout");
        String saved = RuntimeEnvironment.getApplication().getString(R.string.saveto);
        assertEquals("Saved to ", saved);
        Accounts.until(phone, 10, () -> AppDriver.toast() != null && AppDriver.toast().startsWith(saved));
        assertTrue(AppDriver.toast(), AppDriver.toast().startsWith(saved));
        // the picture is in the folder that the toast names, and the gallery scan is given that file
        String dir = AppDriver.toast().substring(saved.length());
        java.util.List<String> scanned = new java.util.ArrayList<>(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(1, scanned.size());
        assertTrue(scanned.get(0), scanned.get(0).startsWith(dir) && new File(scanned.get(0)).length() > 0);
    }

    /** Taps the row of the list that shows the text, as a finger on the row does. */
    static void pick(AppDriver phone, int listId, String text) {
        android.widget.ListView list = phone.top().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
                phone.waitSeconds(0.5);
                return;
            }
        }
        throw new AssertionError("no row " + text + " on " + phone.describe());
    }

    private static boolean shows(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the middle of the map, where the screen centred its marker. */
    static void tapMarker(AppDriver phone, Activity screen) {
        View map = screen.findViewById(R.id.bmapView);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 2;
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        phone.waitSeconds(0.5);
    }
}
