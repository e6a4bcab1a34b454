/*
 * Searches for places by the text typed into the search box and returns the place the user picks
 * to the calling screen. Each text change calls startSearchCard. An empty query hides and clears
 * the results, and any other query runs LocationHelper.searchPoi in the city passed in the intent.
 * The callbacks fill poiList, which the PoiAdapter reads directly, or show a no-result message.
 * Tapping a row sends that place and its coordinates back with RESULT_OK and closes the screen,
 * and onDestroy clears the search through LocationHelper.
 */
package com.telnero.ecard.view.message.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.poi.PoiResult;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.oramapservice.OraPoiInfo;
import com.telnero.ecard.framework.view.OraEditText;
import com.telnero.ecard.view.message.location.LocationHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationSearchActivity extends EventBusActivity implements View.OnClickListener {
    private static final String TAG = LocationSearchActivity.class.getSimpleName();
    private OraEditText searchEdit;
    private TextView noResultView;
    private View resultContainer;
    private ListView resultList = null;
    private View cancelButton;

    private Context context;

    /**
     * Set to false in onCreate and to true at the start of onDestroy.
     */
    private boolean destroyed;      // 本页面是否已经被销毁
    private boolean resumed = false;
    /**
     * Reset to 0 whenever new results arrive.
     */
    private int selectedIndex = 0;
    /**
     * Set by the adapter's getView to the row at its selectedPosition each time that row is drawn.
     */
    private OraPoiInfo selectedPoi = null;
    /**
     * Shared by the adapter, the search callbacks and the item click handler; a list position is
     * used directly as an index into it.
     */
    private ArrayList<OraPoiInfo> poiList = new ArrayList<>();

    private PoiAdapter resultAdapter = null;
    /**
     * Read from the intent; stays null when the caller sends no city extra.
     */
    private String city = null;
    /**
     * Holds the last raw query, which is shown in the no-result message.
     */
    private String keyword;

    /**
     * The empty check is done on the raw text, but searchPoi reads the trimmed text from the edit
     * box itself rather than this argument.
     */
    private void startSearchCard(String query) {
        Logger.debug(TAG,"startSearchCard -- content : " + query);
        keyword = query;
        if (TextUtils.isEmpty(query)) {
            resultContainer.setVisibility(View.GONE);

            // 清空上次的搜索结果，防止造成误操作
            poiList.clear();
            resultAdapter.notifyDataSetChanged();
        } else {
            Logger.debug(TAG,"startSearchCard -- content2 : " + query);
            resultContainer.setVisibility(View.VISIBLE);
            searchPoi();
        }
    }

    /**
     * 发现地址搜索
     */
    public void searchPoi() {
        // Each call starts a new search for the trimmed box text in the given city; results come
        // back through the callback below.
        LocationHelper.searchPoi(city, searchEdit.getText().toString().trim(), 0, new
                LocationHelper.PoiListCallback() {
                    @Override
                    public void onSuccess(List<OraPoiInfo> list, PoiResult result) {
                        // Results are dropped if the box was emptied before the callback arrived,
                        // so a cleared search does not fill the list again.
                        if (searchEdit.getText().toString().trim().length() > 0) {
                            if (poiList == null) {
                                poiList = new ArrayList<>();
                            }
                            poiList.clear();
                            poiList.addAll(list);
                            noResultView.setVisibility(View.GONE);
                            // Moves the selection back to the first result and scrolls the list to
                            // the top.
                            selectedIndex = 0;
                            resultAdapter.notifyDataSetChanged();
                            resultList.setSelection(0);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // The no-result text appears only when there are no earlier results;
                        // otherwise the previous results stay visible.
                        if (poiList.size() == 0) {
                            noResultView.setVisibility(View.VISIBLE);
                            String searchResult = getResources().getString(R.string
                                    .not_search_result, keyword);
                            noResultView.setText(searchResult);
                        } else {
                            noResultView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The cancel button is the only view with this listener, and it behaves like the back key.
        switch (v.getId()) {
            case R.id.card_search_cancel:
                onBackPressed();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);

        context = this;
        destroyed = false;
        city = getIntent().getStringExtra("search_key_data_selected");
        Logger.debug(TAG,"=====city="+city);

        searchEdit = (OraEditText) findViewById(R.id.card_search_edit);
        searchEdit.setHint(R.string._location);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                startSearchCard(s.toString());
            }
        });

        cancelButton = findViewById(R.id.card_search_cancel);
        cancelButton.setOnClickListener(this);

        resultContainer = findViewById(R.id.result_container);

        noResultView = (TextView) findViewById(R.id.no_result);
        resultList = (ListView) findViewById(R.id.result_list);
        // Returns the chosen place as a Serializable extra together with separate latitude and
        // longitude extras.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OraPoiInfo oraPoiInfo = poiList.get(position);
                Intent intent = new
                        Intent();
                intent.putExtra("search_key_data_location", (Serializable)
                        oraPoiInfo);
                intent.putExtra("search_key_data_lat", oraPoiInfo.getLatitude());
                intent.putExtra("search_key_data_lon", oraPoiInfo
                        .getLongitude());
                setResult(RESULT_OK, intent);
                finish();
            }

        });
        resultAdapter = new PoiAdapter(this);
        resultList.setAdapter(resultAdapter);

        // Touching the blank area hides the soft keyboard; returning false lets the touch carry on
        // to other handlers.
        findViewById(R.id.space).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtil.hideSoftKeyboard(context);
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Marks the page destroyed and clears the search before super tears down the activity.
        destroyed = true;
        LocationHelper.clearPoiSearch();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open after the page is covered.
        AppUtil.hideSoftKeyboard(context);
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }




    /**
     * Reads the activity's poiList directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    class PoiAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        /**
         * Stays 0 in this code, so the first row is the one drawn as checked.
         */
        int selectedPosition = 0;
        Context context;

        public PoiAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The null guard makes a missing list count as zero rows.
            return poiList != null ? poiList.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return poiList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // A row's id is simply its position.
            return arg0;
        }

        class PoiViewHolder {
            TextView nameView;
            TextView addressView;
            ImageView checkedView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            PoiViewHolder holder = null;
            // A new row builds its holder and stores it as a tag; a recycled row reuses that
            // holder so it avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new PoiViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.location_list_item,
                        null, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.location_name);
                holder.addressView = (TextView) convertView.findViewById(R.id.location_address);
                // checkbox
                holder.checkedView = (ImageView) convertView.findViewById(R.id.location_checked);
                convertView.setTag(holder);
            } else {
                holder = (PoiViewHolder) convertView.getTag();
            }

            OraPoiInfo poi = poiList.get(position);
            holder.nameView.setText(poi.getName());
            holder.addressView.setText(poi.getAddress());
            // The selected row shows the choice icon and also records its place in selectedPoi;
            // every other row hides its check view.
            if (position == selectedPosition) {
                holder.checkedView.setVisibility(View.VISIBLE);
                holder.checkedView.setImageResource(R.drawable.ic_news_chat_place_list_choice);
                selectedPoi = poiList.get(selectedPosition);
            } else {
                holder.checkedView.setVisibility(View.GONE);
                holder.checkedView.setImageResource(R.drawable.ic_control_noselected);
            }

            return convertView;
        }
    }
}
