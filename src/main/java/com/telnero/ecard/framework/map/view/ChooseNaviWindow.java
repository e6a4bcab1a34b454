/*
 * Shows a full-screen popup that lists the navigation apps that are both named in a resource array
 * and installed on the device, then launches the one the user taps toward a destination given as
 * an address, a coordinate, or both. The constructor stores the destination in naviParams and
 * scans the installed packages. It then either shows a not-found dialog, or builds the list and
 * starts a location request. Amap, Google and Tencent taps launch their app at once, while a Baidu
 * tap is parked in pendingPackageName and updateStatus launches it once both the tap and a status
 * update have arrived. Dismissal sets a flag, empties the installed list and destroys the location
 * client, so late callbacks and taps do nothing.
 */
package com.telnero.ecard.framework.map.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.map.NaviEngine;
import com.telnero.ecard.framework.oramapservice.location.LocationInfo;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ChooseNaviWindow extends PopupWindow implements PopupWindow.OnDismissListener {
    private static final String LOG_TAG = "ChooseNaviWindow";

    private MapManager locationClient;
    private Activity activity = null;

    /**
     * Stays STATUS_NULL until the first updateStatus call; after that, any call that finds a
     * pending package launches it.
     */
    private int status = 0;
    private static final int STATUS_NULL = 0;
    private static final int STATUS_OK = 1;
    private static final int STATUS_TIMEOUT = 2;

    /**
     * Read from R.array.mapPaceNames; indices 0 to 3 are used below for the Baidu, Amap, Google
     * and Tencent rows, so the array needs at least four entries.
     */
    private String[] mapPackageNames;
    /**
     * The entries of mapPackageNames found on the device, in array order; onDismiss empties it so
     * the click handlers stop launching.
     */
    private ArrayList<String> installedMapPackages;
    /**
     * A package waiting for updateStatus before it launches; only the Baidu path sets it.
     */
    private String pendingPackageName = null;

    private boolean dismissed = false;

    /**
     * The destination goes into altitude (latitude), accuracy (longitude) and district (address
     * text); the location callback later fills latitude, longitude and address with the device
     * position, which the Baidu and Tencent launchers use as the route origin.
     */
    private LocationInfo naviParams;

    public ChooseNaviWindow(Activity aty, String address, LatLng position) {
        super();

        // With no activity or no destination at all, the window dismisses itself before any
        // listener or view is set up.
        if (aty == null) {
            Logger.warning(LOG_TAG, "ChooseNaviWindow - activity is null");
            dismiss();
            return;
        }

        if (TextUtils.isEmpty(address) && position == null) {
            Logger.warning(LOG_TAG, "ChooseNaviWindow - targetAddress and targetPosition is empty");
            dismiss();
            return;
        }

        naviParams = new LocationInfo();
        if (position != null) {
            // A zero here later counts as no coordinate, because each launcher tests both values
            // against 0.0.
            naviParams.setAltitude(position.latitude);
            naviParams.setAccuracy(position.longitude);
        }

        if (!TextUtils.isEmpty(address)) {
            naviParams.setDistrict(address);
        }

        this.activity = aty;

        Resources resources = activity.getResources();
        mapPackageNames = resources.getStringArray(R.array.mapPaceNames);
        installedMapPackages = new ArrayList<String>();

        // onDismiss checks locationClient for null, so dismissing the window after the not-found
        // path below is handled.
        setOnDismissListener(this);
        findInstalledMapApps();
        // No configured app is installed, so a warning dialog is shown and the constructor returns
        // with no content view and no location request.
        if (installedMapPackages.size() == 0) {
            OraDialog.Builder customerBuilder = new OraDialog.Builder(activity);
            View layout = View.inflate(activity, R.layout.message_del_dialog_default, null);
            ((ImageView) layout.findViewById(R.id.image_out)).setImageResource(R.drawable.ic_me_alert_warning);
            TextView content = (TextView) layout.findViewById(R.id.dialog_message);
            customerBuilder.setCustomView(layout);
            content.setText(activity.getString(R.string.navigation_software_not_found));
            customerBuilder.setPositiveButton(R.string.ok, null);
            customerBuilder.create(true).show();
            return;
        }

        // Each location result fills the origin fields of naviParams and calls
        // updateStatus(STATUS_OK), which may launch a pending Baidu tap.
        locationClient = new MapManager(aty);
        locationClient.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(com.telnero.ecard.framework.map.LocationInfo locationInfo) {
                double latitude = locationInfo.getLatitude();
                double longitude = locationInfo.getLongitude();
                Logger.debug(LOG_TAG, "onLocationChanged - latitude : " + latitude + ", longitude : " + longitude);
                naviParams.setLatitude(latitude);
                naviParams.setLongitude(longitude);
                naviParams.setAddress(locationInfo.getAddress());
                updateStatus(STATUS_OK);
            }
        }, true);

        setOutsideTouchable(true);
        View view = LayoutInflater.from(aty).inflate(R.layout.choose_navi_map, null);
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // An ARGB colour with alpha 0xB0 (176 of 255) over black, which gives a dimmed backdrop.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        setBackgroundDrawable(dw);

        view.findViewById(R.id.item_choose_navi_other_region).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RelativeLayout baiduMap = (RelativeLayout) view.findViewById(R.id.item_choose_bdmap);
        RelativeLayout amap = (RelativeLayout) view.findViewById(R.id.item_choose_amap);
        RelativeLayout googleMap = (RelativeLayout) view.findViewById(R.id.item_choose_gmap);
        LinearLayout qqMap = (LinearLayout) view.findViewById(R.id.task_goto_tencent_map);

        ImageView baiduMap_ic =(ImageView) view.findViewById(R.id.item_choose_bdmap_image);
        TextView baiduMap_tv = (TextView) view.findViewById(R.id.item_choose_bdmap_text);
        ImageView amap_ic =(ImageView) view.findViewById(R.id.item_choose_amap_image);
        TextView amap_tv = (TextView) view.findViewById(R.id.item_choose_amap_text);
        ImageView googleMap_ic =(ImageView) view.findViewById(R.id.item_choose_gmap_image);
        TextView googleMap_tv = (TextView) view.findViewById(R.id.item_choose_gmap_text);

        // A row gets a click handler only if its package was found; the handler checks again
        // because onDismiss empties the list. Rows whose app is missing are hidden, and their icon
        // and label are disabled.
        if(installedMapPackages.contains(mapPackageNames[0])){
            baiduMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (installedMapPackages.contains(mapPackageNames[0])) {
                        clickMap(mapPackageNames[0]);
                    }
                }
            });
        }else{
            baiduMap.setVisibility(View.GONE);
            baiduMap_ic.setEnabled(false);
            baiduMap_tv.setEnabled(false);
        }

        if(installedMapPackages.contains(mapPackageNames[1])){
            amap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = mapPackageNames[1];
                    if (installedMapPackages.contains(name)) {
                        clickMap(name);
                    }
                }
            });
        }else{
            amap.setVisibility(View.GONE);
            amap_ic.setEnabled(false);
            amap_tv.setEnabled(false);
        }

        if(installedMapPackages.contains(mapPackageNames[2])){
            googleMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = mapPackageNames[2];
                    if (installedMapPackages.contains(name)) {
                        clickMap(name);
                    }
                }
            });
        }else {
            googleMap.setVisibility(View.GONE);
            googleMap_ic.setEnabled(false);
            googleMap_tv.setEnabled(false);
        }

        // The Tencent row is only hidden, its child views are not disabled, and it does not count
        // in the visibility check below.
        if (installedMapPackages.contains(mapPackageNames[3])){
            qqMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = mapPackageNames[3];
                    if (installedMapPackages.contains(name)) {
                        clickMap(name);
                    }
                }
            });
        }else {
            qqMap.setVisibility(View.GONE);
        }


        // Only the Baidu, Amap and Google rows are tested, so this runs even when Tencent is
        // installed. On Android 6.0 (M) and later only a toast is shown; on earlier versions
        // NaviEngine starts navigation straight away with naviParams.
        if (baiduMap.getVisibility() != View.VISIBLE && amap.getVisibility() != View.VISIBLE && googleMap.getVisibility() != View.VISIBLE ) {
            view.findViewById(R.id.item_choose_navi_parent).setVisibility(View.GONE);
            //6.0及以上只弹出提示，否则直接启动导航
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ToastUtils.showToast(activity, R.string.programme_navi_error_msg, Toast.LENGTH_LONG);
            }else{
                NaviEngine.getInstance().startNavi(aty, naviParams);
            }
        }
    }

    // BD-09 坐标转换为 GCJ-02 坐标
    private LatLng convertCoordinate(double dlat, double dlng) {
        // For the first step, lat 40.006 and lng 116.4065 give y = 40.0 and x = 116.4; the radius
        // and angle of that point then get small sine and cosine corrections before they are
        // turned back into latitude and longitude.
        double x = dlng - 0.0065;
        double y = dlat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        double lng = z * Math.cos(theta);
        double lat = z * Math.sin(theta);
        return new LatLng(lat, lng);
    }

    /**
     * Matches each configured name against the full installed list and adds it at most once per
     * array entry, so the result keeps the array order; GET_UNINSTALLED_PACKAGES also lists
     * packages uninstalled with their data directory kept.
     */
    private void findInstalledMapApps() {
        PackageManager packageManager = activity.getPackageManager();
        List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (String names : mapPackageNames) {
            Logger.debug(LOG_TAG, "checkInstalledMapApp names : " + names);
            for (ApplicationInfo applicationInfo : applicationInfoList) {
                if (applicationInfo.packageName.equals(names)) {
                    installedMapPackages.add(names);
                    break;
                }
            }
        }
    }

    // 定位结果已返回且已选择地图时才启动导航
    private synchronized void updateStatus(int s) {
        // After dismissal, a late location result or tap launches nothing.
        if (dismissed) {
            return;
        }
        String packageName = pendingPackageName;
        // If no status has been recorded yet or nothing is pending, only the new status is stored.
        // For example, a Baidu tap before the location fix stores STATUS_TIMEOUT; the fix then
        // calls with STATUS_OK, finds a status set and the package pending, and launches it.
        if (status == STATUS_NULL || TextUtils.isEmpty(packageName)) {
            status = s;
            return;
        }

        status = s;
        Logger.debug(LOG_TAG, "updateStatus - start navi");
        // Cleared before launching so that a later call cannot start the same app again.
        pendingPackageName = null;
        startNavi(packageName);
        // Only this Baidu path dismisses the popup after launching; the direct launchers leave it
        // open.
        dismiss();
    }

    private void clickMap(String packageName) {
        Logger.debug(LOG_TAG, "clickMap - packageName : " + packageName);
        // Without a network, only a toast is shown and nothing is left pending.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.err_no_network);
        } else {
            // A newer tap replaces any earlier pending Baidu choice.
            pendingPackageName = null;
            // Amap, Google and Tencent launch without waiting for the location; only the remaining
            // package goes through updateStatus, with STATUS_TIMEOUT as the status it records.
            if (mapPackageNames[1].equals(packageName)) {
                startAmap();
            } else if (mapPackageNames[2].equals(packageName)) {
                startGMap();
            } else if (mapPackageNames[3].equals(packageName)) {
                startTMap();
            } else {
                pendingPackageName = packageName;
                updateStatus(STATUS_TIMEOUT);
            }
        }
    }

    private void startBDMap() {
        String uri;
        String destination = null;
        LocationInfo params = naviParams;
        if (params != null) {
            // Both coordinates must be non-zero; otherwise the address text is used, and with
            // neither the launch is refused with map_err.
            if (0.0 != params.getAltitude() && 0.0 != params.getAccuracy()) {
                destination = "latlng:" + params.getAltitude() + "," + params.getAccuracy() + "|name=" + params.getDistrict();
            } else if (!TextUtils.isEmpty(params.getDistrict())) {
                destination = "name:" + params.getDistrict();
            }

            if (destination == null) {
                Logger.warning(LOG_TAG, "startBDMap - destination is null");
                ToastUtils.showToast(activity, R.string.map_err);
                return;
            }

            double slon = params.getLatitude();
            double slat = params.getLongitude();
            String address = params.getAddress();
            uri = "intent://map/direction?origin=latlng:" + slon
                    + "," + slat + "|name:" + address
                    + "&destination="
                    + destination
                    + "&coord_type=bd09ll&mode=driving&src=CardApp#Intent;scheme=bdapp;package="
                    + "com.baidu.BaiduMap;end";
            try {
                // The analytics event is sent before parsing, so it is counted even when the
                // launch then fails.
                MobclickAgent.onEvent(activity, "RM0301");
                Intent intent = Intent.parseUri(uri, 0);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                Logger.error(LOG_TAG, "startBDMap - URISyntaxException");
                e.printStackTrace();
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, R.string.map_old_toast);
            }
        }
    }

    /**
     * Called only from updateStatus. Only the first package launches here; the Amap and Google
     * branches just log, because clickMap launches those apps itself.
     */
    private void startNavi(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            Logger.warning(LOG_TAG, "startNavi - packageName is empty");
            return;
        }

        if (mapPackageNames[0].equals(packageName)) {
            startBDMap();
        } else if (mapPackageNames[1].equals(packageName)) {
            Logger.debug(LOG_TAG, "startNavi - amap - packageName : " + packageName);
        } else if (mapPackageNames[2].equals(packageName)) {
            Logger.debug(LOG_TAG, "startNavi - Gmap - packageName : " + packageName);
        }
    }

    /**
     * Targets the Amap package explicitly. Coordinates are converted from BD-09 to GCJ-02 for the
     * navi action; without them the URL-encoded address text is used for keyword navigation; with
     * neither, map_err is shown. No origin is sent.
     */
    private void startAmap() {
        LocationInfo params = naviParams;
        if (params != null) {
            String data = null;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.autonavi.minimap");
            if (0.0 != params.getAltitude() && 0.0 != params.getAccuracy()) {
                LatLng amp = convertCoordinate(params.getAltitude(), params.getAccuracy());
                data = "androidamap://navi?sourceApplication=CardApp"
                        + "&lat=" + amp.latitude
                        + "&lon=" + amp.longitude
                        + "&dev=0"
                        + "&style=2";
            } else if (!TextUtils.isEmpty(params.getDistrict())) {
                data = "androidamap://keywordNavi?sourceApplication=u+" +
                        "&keyword=" + Uri.encode(params.getDistrict()) +
                        "&style=2";
            }

            if (data == null) {
                Logger.warning(LOG_TAG, "startAmap - data is null");
                ToastUtils.showToast(activity, R.string.map_err);
                return;
            }

            try {
                intent.setData(Uri.parse(data));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, R.string.map_old_toast);
            }
        }
    }

    /**
     * Unlike the other launchers, address text takes precedence over coordinates here; the
     * coordinates are converted from BD-09 to GCJ-02 only when no text is set. The query goes into
     * a google.navigation URI restricted to the Google Maps package.
     */
    private void startGMap() {
        LocationInfo params = naviParams;
        if (params != null) {
            String q = null;
            if (!TextUtils.isEmpty(params.getDistrict())) {
                q = Uri.encode(params.getDistrict());
            } else if (0.0 != params.getAltitude() && 0.0 != params.getAccuracy()) {
                LatLng latLngBD09 = convertCoordinate(params.getAltitude(), params.getAccuracy());
                q = latLngBD09.latitude+","+latLngBD09.longitude;
            }

            if (q == null) {
                Logger.warning(LOG_TAG, "startGMap - q is null");
                ToastUtils.showToast(activity, R.string.map_err);
                return;
            }

            Uri mUri = Uri.parse("google.navigation:q=" + q + "&mode=d");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                intent.setPackage("com.google.android.apps.maps");
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, R.string.map_old_toast);
            }
        }
    }

    /**
     * Requires both destination coordinates, which are passed unconverted. The address text goes
     * URL-encoded into the to parameter, while the origin address and coordinates from the
     * location callback are sent as they are, without waiting for a fix.
     */
    private void startTMap() {
        LocationInfo params = naviParams;
        if (params != null) {
            String destination = null;
            if (0.0 != params.getAltitude() && 0.0 != params.getAccuracy()) {
                destination = params.getAltitude() + "," + params.getAccuracy();
            }

            if (destination == null) {
                Logger.warning(LOG_TAG, "startTMap - destination is null");
                ToastUtils.showToast(activity, R.string.map_err);
                return;
            }

            double slon = params.getLatitude();
            double slat = params.getLongitude();
            String address = params.getAddress();
            String uri = "qqmap://map/routeplan?type=drive" + "&from=" + address + "&fromcoord=" + slon + "," + slat +"&to=" + Uri.encode(params.getDistrict()) +"&tocoord="+destination;
            Logger.debug(LOG_TAG, "startTMap  uri1 : " + uri);

            try {
                Intent intent = Intent.parseUri(uri, 0);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                Logger.error(LOG_TAG, "startBDMap - URISyntaxException");
                e.printStackTrace();
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(activity, R.string.map_old_toast);
            }
        }
    }

    @Override
    public void onDismiss() {
        // The dismissed flag blocks pending launches in updateStatus, the cleared list makes each
        // click handler's contains check fail, and the location client is destroyed if it was
        // created.
        dismissed = true;
        installedMapPackages.clear();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

}
