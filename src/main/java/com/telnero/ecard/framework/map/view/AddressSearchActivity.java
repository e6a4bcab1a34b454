/*
 * Lets the user pick a place from POI search results and returns it to the caller. On Android M
 * and later it first needs four permissions; setupViews then creates the search provider, location
 * helper, list and text watcher. A location fix starts a nearby search with the first default
 * keyword, and each text edit starts a city search, or a nearby search when the text is blank.
 * Every response arrives in onPoiResult, which rebuilds entries for the adapter. Tapping a
 * non-label row returns its PoiInfo as extra "poiInfo" with RESULT_OK; back returns
 * RESULT_CANCELED.
 */
package com.telnero.ecard.framework.map.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.map.CompatPoiResult;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.map.PoiCityOption;
import com.telnero.ecard.framework.map.PoiNearbyOption;
import com.telnero.ecard.framework.map.PoiResultListener;
import com.telnero.ecard.framework.map.PoiSearchProvider;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.util.ArrayList;

/**
 * 使用百度地图搜索地图
 */
public class AddressSearchActivity extends EventBusActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PoiResultListener {

    private static final String TAG = "AddressSearchActivity";

    /**
     * Set on destroy so that search responses arriving afterwards are dropped; setupViews resets
     * it.
     */
    private boolean destroyed = false;

    private PoiSearchProvider searchManager;  // 地图搜索
    private String query; // 搜索关键字
    /**
     * Filled only from the first search response and kept afterwards; later responses reuse its
     * first entry.
     */
    private ArrayList<ListEntry> results = new ArrayList<ListEntry>();      //Poi搜索结果
    /**
     * Exactly what the list shows; onPoiResult rebuilds it on each response that carries a POI
     * list.
     */
    private ArrayList<ListEntry> entries = new ArrayList<ListEntry>();   //地址列表

    private ResultAdapter adapter;

    private EditText searchInput;
    private String[] keywords;
    private String city;

    /**
     * Stays true until the first response with a POI list has been handled.
     */
    private boolean firstResult = true;
    private MapManager locationHelper;

    /**
     * Null until the first location fix, so until then blank-text searches do nothing and no
     * current-location or query row is added.
     */
    LocationInfo currentLocation;

    /**
     * type is 0 for a current-location or query row, 1 for the location label, and 2 for a POI
     * row; label rows carry a null poiInfo.
     */
    class ListEntry {
        int type;
        PoiInfo poiInfo;

        ListEntry(int type, PoiInfo poiInfo) {
            this.type = type;
            this.poiInfo = poiInfo;
        }
    }


    private class ResultAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ResultAdapter(Context context) {
            this.inflater =
                    (LayoutInflater) context.getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public int getViewTypeCount() {
            // The three view types match the three ListEntry types, and ListView needs each
            // getItemViewType result to be in 0 to 2.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = entries.get(position).type;
            return type;
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View item = view;
            int type = getItemViewType(position);
            ViewHolder holder;
            // ListView only hands back a recycled view of the same type, so its tag holder has the
            // fields this type needs.
            if (item == null) {
                holder = new ViewHolder();
                switch (type) {
                    case 0:
                        item = inflater.inflate(R.layout.list_item_address_search_current_location, parent, false);
                        item.setTag(holder);
                        holder.titleView = (TextView) item.findViewById(R.id.tv_address_item_current_location);
                        holder.indicatorView = (ImageView) item.findViewById(R.id.iv_current_location_indicator);
                        break;
                    case 1:
                        item = inflater.inflate(R.layout.list_item_address_search_label, parent, false);
                        item.setTag(holder);
                        holder.titleView = (TextView) item.findViewById(R.id.address_search_item_label);
                        break;
                    case 2:
                        item = inflater.inflate(R.layout.list_item_address_search, parent, false);
                        item.setTag(holder);
                        holder.titleView = (TextView) item.findViewById(R.id.address_search_item_title);
                        holder.addressView = (TextView) item.findViewById(R.id.address_search_item_address);
                        holder.separatorView = item.findViewById(R.id.list_item_address_separator);
                        break;
                    default:
                        break;
                }
            } else {
                holder = (ViewHolder) item.getTag();
            }



            PoiInfo poiInfo = entries.get(position).poiInfo;
            switch (entries.get(position).type) {
                //当前位置
                case 0:
                    // For a current-location row, address holds the fixed current-location text;
                    // for a query row, it holds the typed query.
                    holder.titleView.setText(poiInfo.address);
                    break;
                case 1:
                    holder.titleView.setText(getResources().getString(R.string._location));
                    break;
                case 2:
                    if (poiInfo != null) {
                        holder.titleView.setText(poiInfo.name);
                        holder.addressView.setText(poiInfo.address);
                    }
                    break;
                default:
                    break;
            }
            return item;
        }
    }

    private class ViewHolder {
        TextView titleView;
        TextView addressView;
        ImageView indicatorView;
        View separatorView;
    }

    /**
     * Blank or whitespace-only text falls back to the default nearby search, which is skipped when
     * there is no location yet. Otherwise the keyword is searched in city, which is the default
     * city until a location fix replaces it with the fix's address.
     */
    private void searchKeyword(String searchKey) {
        if (TextUtils.isEmpty(searchKey) || TextUtils.isEmpty(searchKey.trim())) {
            Logger.warning(TAG, "keyword is empty use default");
            if (currentLocation != null) {
                searchNearby(keywords, currentLocation);
            }
        } else {
            searchManager.searchInCity(new PoiCityOption()
                    .setCity(this.city)
                    .setKeyword(searchKey));
        }
    }

    /**
     * 根据位置查找周边的兴趣点
     *
     * @param locationInfo 位置信息
     */
    private void searchNearby(String[] nearbyKeyword, LocationInfo locationInfo) {
        // Only the first keyword is used, so the array must hold at least one entry.
        searchManager.searchNearby(new PoiNearbyOption()
                .setKeyword(nearbyKeyword[0])
                .setLocation(new LatLng(locationInfo.getLatitude(), locationInfo.getLongitude()))   // Set the center point
                .setRadius(5 * 1000)    // Set search radius
        );
    }

    /**
     * 验证权限 权限如果验证通过 执行 setupViews
     */
    private void checkPermissions() {
        Logger.info(TAG, "Checking permissions.");
        // All four permissions must already be granted; if any one is missing, all four are
        // requested again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "Permissions have already been granted. Displaying contact details.");
            setupViews();
        } else {
            Logger.info(TAG, "Permissions has NOT been granted. Requesting permissions.");
            requestPermissions();
        }
    }

    /**
     * 申请权限
     */
    private void requestPermissions() {
        // Request code 10 must match the case in onRequestPermissionsResult, which then continues
        // to setupViews or finishes.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                10);
    }

    /**
     * Set up the {@link android.view.View}s and other UI elements for this
     * Activity once the permissions have been confirmed in {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private void setupViews() {

        destroyed = false;

        // The activity is the listener, so every search response comes back to onPoiResult.
        searchManager = PoiSearchProvider.create(this);
        searchManager.setListener(this);


        // The defaults are read before the location helper exists, so searches typed before a fix
        // use the default city and keywords.
        this.city = getString(R.string.default_city);
        keywords = getResources().getStringArray(R.array.task_map_key_words);

        adapter = new ResultAdapter(this);
        // 顶部栏
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.address_search_title);
        titleBar.setLeftImage(R.drawable.task_title_cancel_icon);
        // The cancel button takes the same path as back, returning RESULT_CANCELED, and then
        // records an analytics event.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                MobclickAgent.onEvent(AddressSearchActivity.this, "CD1701");
            }
        });

        searchInput = (EditText) findViewById(R.id.address_search_btn_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // query is stored before searching so onPoiResult can tell whether text is typed.
                // Each change, including clearing the field, starts a new search.
                query = s.toString();
                searchKeyword(s.toString());
            }
        });

       searchInput.setVisibility(View.VISIBLE);

        ListView searchList = (ListView) findViewById(R.id.address_search_list);
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Label rows (type 1) hold no place and ignore taps. Other rows return their
                // PoiInfo, which for a query row is the typed text with position 0,0.
                if (entries.get(position).type != 1) {
                    Intent i = new Intent();
                    i.putExtra("poiInfo", entries.get(position).poiInfo);
                    setResult(RESULT_OK, i);
                    hideKeyboard();
                    finish();
                    MobclickAgent.onEvent(AddressSearchActivity.this, "CD1703");
                }
            }
        });


        locationHelper = new MapManager(this);
        locationHelper.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo locationInfo) {
                // The fix's address becomes the city for later keyword searches, and the fix is
                // kept for current-location rows and blank-text searches.
                city = locationInfo.getAddress();
                currentLocation = locationInfo;
                searchNearby(keywords, locationInfo);
                MobclickAgent.onEvent(AddressSearchActivity.this, "CD1702");
            }
        }, true);
    }


    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        View view = AddressSearchActivity.this.getCurrentFocus();

        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (null != view) {
            InputMethodManager inputMethodManager = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * 添加当前位置信息
     */
    private void addCurrentLocationEntry() {
        if (currentLocation != null) {
            PoiInfo poiInfo = new PoiInfo();
            poiInfo.location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            poiInfo.address = getResources().getString(R.string.programme_address_current_location);
            poiInfo.name = currentLocation.getDistrict();
            poiInfo.city = currentLocation.getAddress();
            // Inserted at index 0 so the current location heads the list; nothing is added before
            // a location fix.
            entries.add(0, new ListEntry(0, poiInfo));
        }
    }

    /**
     * 添加"位置"标签
     */
    private void addLocationLabel() {
        entries.add(new ListEntry(1, null));
    }

    /**
     * 添加查询关键字
     */
    private void addQueryEntry() {
        if (currentLocation != null) {
            PoiInfo poiInfo = new PoiInfo();
            // The query row gets latitude and longitude 0 and carries the typed text as both its
            // name and its address.
            poiInfo.location = new LatLng(0, 0);
            poiInfo.address = query;
            poiInfo.name = query;
            poiInfo.city = currentLocation.getAddress();
            entries.add(0, new ListEntry(0, poiInfo));
        }
    }


    /**
     * 地图搜索后回调函数
     *
     * @param poiResult 搜索结果
     */
    @Override
    public void onPoiResult(CompatPoiResult poiResult) {
        // A null response or a null POI list leaves the displayed list unchanged.
        if (poiResult == null) {
            Logger.warning(TAG, "onGetPoiResult - error, result is null");
        } else {
            if (poiResult.getAllPoi() != null) {
                if (destroyed) {
                    Logger.warning(TAG, "onGetPoiResult - activity have been destroyed.");
                    return;
                }
                // Example: a first response with POIs A, B, C and a known location shows current
                // location, A, B, C, and A, B, C are kept in results.
                if (firstResult) {
                    entries.clear();
                    // 添加当前位置
                    addCurrentLocationEntry();
                    for (PoiInfo poi : poiResult.getAllPoi()) {
                        results.add(new ListEntry(2, poi));
                    }

                    entries.addAll(results);
                    firstResult = false;
                } else {
                    entries.clear();
                    // With text typed, the list starts with the query row and the label. For
                    // example, typing cafe with first results A, B, C and new results X, Y shows
                    // cafe, label, A, X, Y. With blank text, the current-location row leads
                    // instead.
                    if (!TextUtils.isEmpty(query)) {
                        addQueryEntry();
                        addLocationLabel();
                    } else {
                        addCurrentLocationEntry();
                    }
                    // Later lists show the first entry of the first result before the new
                    // POIs, when that first result held at least one POI.
                    if (!results.isEmpty()) {
                        entries.add(results.get(0));
                    }
                    for (PoiInfo poi : poiResult.getAllPoi()) {
                        entries.add(new ListEntry(2, poi));
                    }
                }

                // The adapter reads entries directly, so it must be told after each rebuild.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the title button end here; the keyboard is closed before
        // finishing.
        setResult(RESULT_CANCELED);
        hideKeyboard();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);
        // Before Android M, permissions are granted at install, so the views are set up at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            setupViews();
        }
    }


    @Override
    protected void onDestroy() {
        // Both helpers are null if setupViews never ran, for example when permissions were denied.
        // destroyed is set last so any later search response is ignored.
        super.onDestroy();
        if (searchManager != null) {
            searchManager.close();
        }
        if (locationHelper != null) {
            locationHelper.onDestroy();
        }
        destroyed = true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // If verifyPermissions rejects the grant results, the activity closes without
                // setting up views.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // premission granted
                    setupViews();
                } else {
                    finish();
                }
                 break;
            }
            default:
                break;

        }
    }
}
