/*
 * Lets the user pick a place on a Baidu map and returns it to the calling activity. It starts at
 * the coordinates given in the intent, reverse-geocodes a point through LocationHelper, and fills
 * a list of nearby places. Dragging the map, tapping a list row, the search screen and the
 * back-to-start button all feed new positions into that cycle. The chosen place lives in
 * selectedPoi, which both the activity and its list adapter write. Sending takes a map snapshot,
 * and onSnapshotReady saves it and finishes with the place details as result extras.
 */
package com.telnero.ecard.framework.oramapservice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.map.view.CompatMapView;
import com.telnero.ecard.framework.map.view.MapOverlayItem;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.message.activities.LocationSearchActivity;
import com.telnero.ecard.view.message.location.LocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements SnapshotReadyCallback so that takeSnapshot in the send handler reports back to
 * onSnapshotReady on this same instance.
 */
public class OraLocationSharedActivity extends EventBusActivity implements BaiduMap.SnapshotReadyCallback {
    private CompatMapView mapView;
    public SimpleTitleBar titleBar;
    private LinearLayout searchLayout;
    private ProgressBar searchProgress;
    private TextView searchTitle;
    /**
     * Start coordinates from the intent. They are never changed afterwards, so the back-to-start
     * button always returns here, while currentLat/currentLng follow list taps and search results.
     */
    private double savedLng;
    private double savedLat;
    /**
     * The point showLocation centers on. Callers write these two fields before calling it.
     */
    private double currentLat;
    private double currentLng;
    private String[] keyWords;
    private ListView poiListView = null;
    private int selectedIndex = 0;    //标志位，标志已选的项
    private OraPoiInfo selectedPoi = null;//当前选择的地理位置信息
    private OraPoiInfo pendingPoi = null;//搜索列表返回的选定点信息，在周边搜索回调中使用
    private String currentCity;
    /**
     * PoiListAdapter reads this list directly, so every change must be followed by
     * notifyDataSetChanged. Row 0 is the default selection after each search.
     */
    private ArrayList<OraPoiInfo> poiList = new ArrayList<OraPoiInfo>();
    private ProgressDialog progressDialog;
    private PoiListAdapter poiAdapter = null;
    /**
     * While true, each finished map move starts a nearby search. A list tap sets it false so the
     * move caused by its own recenter is ignored once, and the listener then sets it back to true.
     */
    private boolean skipMapChange = true;//用于是否过滤地图改变的操作,点击列表时不进行地图改变操作

    //center the map on the current position and mark it
    private void showLocation(LatLng location) {
        // The argument is not read. The center comes from currentLat/currentLng at zoom 18, so
        // those fields must be set before this call.
        LatLng myLocation = new LatLng(currentLat, currentLng);
        mapView.setCenterWithZoom(myLocation, 18);
        // set the map position icon
        MapOverlayItem myOverlay = new MapOverlayItem().setPosition(myLocation).setIcon2(BitmapFactory.decodeResource(getResources(), R.drawable.bg_news_map_my_position));

        mapView.setMyLocationEnabled(false);
        mapView.onStop();
        // Marks the centered point with the my-position drawable as a map overlay.
        mapView.addOverlay(myOverlay);

    }

    /**
     * Must run after currentLat/currentLng are read from the intent, because it centers the map on
     * them straight away.
     */
    private void initMap() {
        mapView = (CompatMapView) findViewById(R.id.bmapView);

        showLocation(new LatLng(currentLat, currentLng));

        mapView.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // Example: a list tap sets the flag false, and its recenter ends here. The else
                // branch restores true without searching, and the next drag searches around the
                // new map center.
                if (skipMapChange) {  //navigate map only when it's draging
                    LatLng ll = mapStatus.target;
                    Logger.debug("map change", "sts ch fs:" + ll.latitude + "," + ll.longitude);
                    searchNearbyPoi(ll); //对当前地理位置进行周边扫描
                } else {
                    skipMapChange = true;
                }
                // Logged for every finished map move, whether or not a search ran.
                com.umeng.analytics.MobclickAgent.onEvent(OraLocationSharedActivity.this, "CT2104");
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }
        });
    }

    /**
     * Sets up the title bar, the search progress views, the list and the back-to-start button. The
     * click handlers read mapView, currentCity and selectedPoi only when clicked, so initMap may
     * run after this.
     */
    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setRightText1(R.string.send_locition);
        titleBar.setRightImage2(R.drawable.ic_search_normal);
        initTitleBar();
        titleBar.setRight2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug("LocationSharedActivity", "=====mCurrentCity=" + currentCity);
                //启动新地理位置页面
                Intent intentSearch = new Intent(OraLocationSharedActivity.this, LocationSearchActivity.class);
                intentSearch.putExtra("search_key_data_selected", currentCity);
                // Request code 102 is the one onActivityResult handles. The search screen receives
                // the current city to scope its search.
                OraLocationSharedActivity.this.startActivityForResult(intentSearch, 102);
                com.umeng.analytics.MobclickAgent.onEvent(OraLocationSharedActivity.this, "CT2108");
            }
        });
        //将地理位置截图发送至聊天列表
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent until a place is selected. The dialog cannot be cancelled, and
                // onSnapshotReady dismisses it once the snapshot arrives.
                if (selectedPoi != null) {
                    progressDialog = ProgressDialog.show(OraLocationSharedActivity.this, null, getResources().getString(R.string.wait), true, false);
                    mapView.takeSnapshot(OraLocationSharedActivity.this);
                }
            }
        });
        searchLayout = (LinearLayout) findViewById(R.id.poi_search_layout);
        searchProgress = (ProgressBar) findViewById(R.id.poi_search_bar);
        searchTitle = (TextView) findViewById(R.id.poi_search_title);
        poiListView = (ListView) findViewById(R.id.current_location_list);
        findViewById(R.id.conn_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters on the start point from the intent and searches around it, discarding
                // whatever the user had moved to.
                mapView.setCenter(new LatLng(savedLat, savedLng));
                searchNearbyPoi(new LatLng(savedLat, savedLng));
                com.umeng.analytics.MobclickAgent.onEvent(OraLocationSharedActivity.this, "CT2105");

            }
        });
    }

    //compresses the map snapshot and saves it 压缩地图截图并保存，返回保存路径
    //@param bitmap 源图片

    public String saveSnapshot(Bitmap bitmap, int width, int height) {
        // Shrinks the bitmap with BitmapUtil.compressToSize, then saves it under a random UUID
        // name so that each snapshot gets its own file. The returned path comes straight from
        // SnsUtils.saveBitmap.
        Bitmap bitmap1 = BitmapUtil.compressToSize(bitmap, 100);
        String picName = UUID.randomUUID().toString();
        Logger.verbose("LocationSharedActivity", "onActivityResult    picName:" + picName);
        String imgPath = SnsUtils.saveBitmap(bitmap1, picName, 100);
        return imgPath;
    }

    //根据地理位置进行周边搜索服务
    //@param ptCenter 当前地理位置点

    public void searchNearbyPoi(LatLng ptCenter) {
        // The result arrives later in this callback, which rewrites selectedPoi, currentCity and
        // poiList. poiAdapter and poiListView must exist by the time it runs.
        LocationHelper.reverseGeocode(ptCenter.latitude, ptCenter.longitude, new LocationHelper.ReverseGeoCallback() {
            @Override
            public void onFailure() {
                // Only the progress layout is hidden here. poiList and the current selection keep
                // their previous values.
                Toast.makeText(OraLocationSharedActivity.this, "抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
                //ProgressBar隐藏
                searchLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(OraPoiInfo moraPoiInfo, List<PoiInfo> list) {
                // The list is rebuilt from scratch on each successful result.
                poiList.clear();
                if (pendingPoi != null) {//判断是否由搜索列表点击刷新的地图
                    selectedPoi = pendingPoi;
                    currentCity = selectedPoi.getCity();
                    poiList.add(pendingPoi);
                    // Cleared so that the place from the search screen is used by one result only.
                    // Later searches fall back to the geocoded point.
                    pendingPoi = null;
                } else {//地图拖动时
                    // In this branch the geocoded point is not added to poiList. selectedIndex is
                    // reset to 0 below, so when the adapter draws row 0 its getView replaces
                    // selectedPoi with the first nearby place.
                    selectedPoi = (OraPoiInfo) moraPoiInfo.clone();
                    Logger.debug("LocationSharedActivity", "=====mOraPoiInfo=" + selectedPoi.toString());
                    currentCity = selectedPoi.getCity();
                }
                if (list != null && list.size() > 0) {
                    for (PoiInfo item : list) {
                        // Copies the Baidu fields into the app's own OraPoiInfo type, which both
                        // the adapter and the result intent use.
                        OraPoiInfo oraPoi = new OraPoiInfo();
                        oraPoi.setAddress(item.address);
                        oraPoi.setName(item.name);
                        oraPoi.setLatitude(item.location.latitude);
                        oraPoi.setLongitude(item.location.longitude);
                        oraPoi.setCity(item.city);
                        oraPoi.setPostCode(item.postCode);
                        oraPoi.setPhoneNum(item.phoneNum);
                        poiList.add(oraPoi);
                    }
                    Logger.debug("LocationSharedActivity", "=====mPoiSearchList=" + poiList.toString());
                } else {
                    // With no nearby places, the list holds only the search-screen place, or
                    // nothing at all after a drag.
                    Toast.makeText(OraLocationSharedActivity.this, "該周邊沒有熱點", Toast.LENGTH_SHORT).show();
                }
                //ProgressBar隐藏
                selectedIndex = 0;
                poiAdapter.notifyDataSetChanged();
                poiAdapter.setSelectedIndex(selectedIndex);
                poiListView.setSelection(0);
                searchLayout.setVisibility(View.GONE);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ora_location_shared);
        Intent it = getIntent();

        keyWords = it.getStringArrayExtra("keyWordPoi");

        // Missing extras read as 0.
        currentLng = it.getDoubleExtra("currentPosiLng", 0);
        currentLat = it.getDoubleExtra("currentPosiLat", 0);
        // Copied once so the back-to-start button keeps the original start point.
        savedLng = currentLng;
        savedLat = currentLat;

        // initViews runs first so that searchLayout and poiListView exist before the first search
        // is started.
        initViews();
        initMap();

        // The first search runs around the start point. The progress layout stays visible until
        // one of the callbacks hides it.
        searchNearbyPoi(new LatLng(currentLat, currentLng));
        searchLayout.setVisibility(View.VISIBLE);

        poiAdapter = new PoiListAdapter(this);
        poiListView.setAdapter(poiAdapter);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                skipMapChange = false; //跳过maoChangeFinish

                // Example: tapping row 2 marks it in the adapter, copies its coordinates into
                // currentLat/currentLng and recenters. The map change this causes is skipped, so
                // poiList stays as it is.
                selectedIndex = i;
                selectedPoi = poiList.get(i);
                poiAdapter.setSelectedIndex(selectedIndex);

                currentLat = poiList.get(i).getLatitude();
                currentLng = poiList.get(i).getLongitude();
                showLocation(new LatLng(currentLat, currentLng));
                poiAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Handles only request 102, and only when a result intent came back.
        if (requestCode == 102 && result != null) {
            // pendingPoi is consumed by the next successful searchNearbyPoi, such as one the
            // map-change listener starts after the recenter below.
            pendingPoi = (OraPoiInfo) result.getSerializableExtra("search_key_data_location");
            double lat = result.getDoubleExtra("search_key_data_lat", 0);
            double lon = result.getDoubleExtra("search_key_data_lon", 0);
            // Coordinates are applied only when both are above 0. A missing extra reads as 0 and
            // leaves the map and the current position unchanged.
            if (lon > 0 && lat > 0) {
                pendingPoi.setLatitude(lat);
                pendingPoi.setLongitude(lon);
                currentLat = lat;
                currentLng = lon;
                showLocation(new LatLng(currentLat, currentLng));
            }

        }


    }

    /**
     * Hides the platform action bar in favor of the layout's title bar. Its back button finishes
     * without setting a result.
     */
    public void initTitleBar() {
        if (titleBar != null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();

            }
            titleBar.setLeftImage(R.drawable.simple_title_bar_back_select);
            titleBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passes the activity's pause and resume on to the map view.
        mapView.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases LocationHelper's geocoder before the map view is destroyed.
        LocationHelper.clearGeoCoder();
        mapView.onDestroy();
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // Reached only through the send handler, which requires selectedPoi, so the progress
        // dialog that handler created exists here.
        if (selectedPoi != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // A null snapshot still returns the place, just without the shareBitmap path.
            if (bitmap != null) {
                bundle.putString("shareBitmap", saveSnapshot(bitmap, 380, 190));
            }
            progressDialog.dismiss();
            // The place goes back twice: as a whole parcelable inside the bundle, and as separate
            // lat, lng, name and address extras.
            bundle.putParcelable("oraSharePoiInfo", selectedPoi);
            intent.putExtra("bundle", bundle);
            intent.putExtra("lat", selectedPoi.getLatitude());
            intent.putExtra("lng", selectedPoi.getLongitude());
            intent.putExtra("name", selectedPoi.getName());
            intent.putExtra("address", selectedPoi.getAddress());
            // RESULT_OK plus finish hands the choice back to the activity that started this one.
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Renders the enclosing activity's poiList with a check mark on one row. It keeps its own
     * selectedIndex, which the activity updates through setSelectedIndex next to its own field.
     */
    class PoiListAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        Context context;
        int selectedIndex = 0;

        public PoiListAdapter(Context context) {
            this.context = context;
        }

        public void setSelectedIndex(int ind) {
            selectedIndex = ind;
        }


        @Override
        public int getCount() {
            // Returns 0 when poiList is null.
            return poiList != null ? poiList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return poiList.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A new row view is inflated only when no recycled one is passed in. Its child views
            // are looked up once and cached in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.location_list_item, null, false);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.location_name);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.location_address);
                holder.checkedView = (ImageView) convertView
                        .findViewById(R.id.location_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            OraPoiInfo info = poiList.get(position);
            holder.nameView.setText(info.getName());
            holder.addressView.setText(info.getAddress());
            if (position == selectedIndex) {
                holder.checkedView.setVisibility(View.VISIBLE); //选中状态
                holder.checkedView.setImageResource(R.drawable.ic_news_chat_place_list_choice);
                // Drawing the checked row also writes the enclosing selectedPoi, so after each
                // redraw the place that gets sent follows the visible check mark.
                selectedPoi = poiList.get(selectedIndex);
            } else {
                holder.checkedView.setVisibility(View.GONE); //不选中
                holder.checkedView.setImageResource(R.drawable.ic_control_noselected);
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView addressView;
            ImageView checkedView;
        }
    }
}
