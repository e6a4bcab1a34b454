/*
 * Shows the user's related contact cards as clustered markers on a map, with a list of contacts
 * that slides up from the bottom. onCreate creates the card model and location holder and
 * registers on the event bus. onCreateView wires the cluster manager and renderer to the map,
 * reads the arguments, starts location updates and runs a LoadTask. LoadTask turns beans with
 * usable coordinates into clusterItems and replaces the manager's items. Cluster and marker taps
 * fill selectedBeans for the list, card-deletion events mark list entries deleted, and the
 * destroyed flag stops late callbacks once onDestroy has run.
 */
package com.telnero.ecard.view.cards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.CompatGeoCodeResult;
import com.telnero.ecard.framework.map.CompatReverseGeoCodeResult;
import com.telnero.ecard.framework.map.GeoCodeResultListener;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.map.clusterutil.clustering.Cluster;
import com.telnero.ecard.framework.map.clusterutil.clustering.ClusterManager;
import com.telnero.ecard.framework.map.GeoCoderProvider;
import com.telnero.ecard.framework.map.view.CompatMapView;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.map.ClusterRenderer;
import com.telnero.ecard.model.map.RelationMapItem;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean.RelationMapBean;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.cards.adapter.MapContactAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationMapFragment extends Fragment implements View.OnClickListener, ClusterManager
                                                                                               .OnClusterClickListener<RelationMapItem>, ClusterManager.OnClusterItemClickListener<RelationMapItem>, GeoCodeResultListener {
	private static final String TAG = "RelationMapFragment";

	/**
	 * Gets map status changes and marker clicks from mapView, and calls this fragment back for
	 * cluster and item clicks.
	 */
	private ClusterManager<RelationMapItem> clusterManager; // 聚合器
	private ClusterRenderer clusterRenderer; // 聚合渲染器

	private CompatMapView mapView = null;

	private MapManager locationManager;
	/**
	 * Last fix written by MyLocationListener; a latitude and longitude of 0 both mean no fix has
	 * arrived yet.
	 */
	private com.telnero.ecard.framework.oramapservice.location.LocationInfo locationData;

	private GeoCoderProvider locationService = null;
	/**
	 * Set by initLocation; the first location result uses it once to set the my-location data and
	 * possibly center the map, then clears it.
	 */
	private boolean needLocate = false;

	private ListView contactsList;
	private MapContactAdapter cardListAdapter;
	/**
	 * Backs the contact list, and the list's item click indexes it by position, so it must always
	 * be the same list handed to cardListAdapter.
	 */
	private ArrayList<RelationMapBean> selectedBeans = new ArrayList<RelationMapBean>();

	/**
	 * A positive value makes LoadTask keep only beans whose ecard id equals it.
	 */
	private long cardId = 0; // 来自卡片详情打开地图时，将会给此赋值
	private ContactCardsModel contactCardsModel;
	private List<RelationMapItem> clusterItems;
	private RelationMapBean relationMapBean;
	private RelativeLayout contactsLayout;

	/**
	 * Set in onDestroy so that geocode and location callbacks arriving later return without
	 * touching views.
	 */
	private boolean destroyed = false;

	/**
	 * 0 centers the map on the first location fix; 3 means the map was opened for one card and
	 * card_id is read from the arguments.
	 */
	private int mapType = 0;

	/**
	 * An AsyncTask can execute only once, so a recreated view loads relation data with a new task.
	 */
	private AsyncTask<Object, Object, List<RelationMapBean>> loadTask = new LoadTask();

	/**
	 * doInBackground queries the model off the main thread; onPostExecute runs updateMap on the
	 * main thread, where the cluster manager and map can be changed.
	 */
	private class LoadTask extends AsyncTask<Object, Object, List<RelationMapBean>> {

		@Override
		protected List<RelationMapBean> doInBackground(Object... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(List<RelationMapBean> results) {
			updateMap(results);
		}

		protected List<RelationMapBean> loadInBackground(Object... params) {
			return contactCardsModel.getRelationMaps();
		}

		protected void updateMap(List<RelationMapBean> result) {
			// A cancelled task or a null result leaves the current markers unchanged.
			if (isCancelled() || result == null) {
				return;
			}
			boolean needSelectCard = (cardId > 0);
			RelationMapItem selectedItem = null;

			clusterItems = new ArrayList<RelationMapItem>();

			for (RelationMapBean bean : result) {
				// Both coordinate strings must be non-empty after trimming; for example a latitude
				// of " " skips the bean.
				if (!TextUtils.isEmpty(bean.getLatitude()) && !TextUtils.isEmpty(bean.getLongitude())
						&& !TextUtils.isEmpty(bean.getLatitude().trim()) && !TextUtils.isEmpty(bean
						.getLongitude().trim())) {


					try {
						double lat = Double.parseDouble(bean.getLatitude());
						double lon = Double.parseDouble(bean.getLongitude());

						Logger.debug(TAG, "onPostExecute bean :" + bean.getContactname() + " , " +
								"address : " + bean.getAddress() + " ,lat : " + lat + " , lng : " +
								"" + lon);

						// A zero on either axis is treated as no position; for example lat 31.2
						// with lon 0 is dropped.
						if (lat != 0 && lon != 0) {
							Logger.warning(TAG, "onPostExecute bean - else : " + bean.getContactname()
									+ " , address : " + bean.getAddress() + " ,lat : " + lat + " , lng" +
									" : " + lon);

							// In select mode, every bean with the matching ecard id is added, and
							// selectedItem keeps the first one. For example, with cardId 7 and
							// beans with ids 3, 7, 7, two items are added and the first 7 is
							// selected.
							if (needSelectCard) {
								if (bean.getEcardId() == cardId) {
									if (selectedItem == null) {
										selectedItem = new RelationMapItem(bean);
										clusterItems.add(selectedItem);
									} else {
										clusterItems.add(new RelationMapItem(bean));
									}
								}
							} else {
								clusterItems.add(new RelationMapItem(bean));
							}
						}

						// Runs for every bean after the first match, always centering on the same
						// first matching position.
						if(needSelectCard && selectedItem != null){
							mapView.setCenter(selectedItem.getPosition());
						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			}
			Logger.debug(TAG, "onPostExecute clusterItems : " + String.valueOf(clusterItems));

			// Clearing before adding replaces the earlier set instead of adding to it; cluster()
			// then regroups the markers for the map.
			clusterManager.clearItems();
			clusterManager.addItems(clusterItems);
			clusterManager.cluster();
		}
	}

	public RelationMapFragment() {
		// Required empty public constructor
	}

	/**
	 * The old manager is destroyed first so that a recreated view does not leave two managers
	 * sending fixes; needLocate makes the next fix act on the map.
	 */
	private void initLocation() {
		if (locationManager != null) {
			locationManager.onDestroy();
		}
		locationManager = new MapManager(getActivity());
		MyLocationListener listener = new MyLocationListener();

		locationManager.setLocationListener(listener, true);
		needLocate = true;

	}

	private void initViews(View v) {
		mapView = (CompatMapView) v.findViewById(R.id.connection_map_bd_mapView);
		((Button) v.findViewById(R.id.conn_location_button)).setOnClickListener(this);
		contactsList = (ListView) v.findViewById(R.id.marker_contacts_list);
		contactsLayout = (RelativeLayout) v.findViewById(R.id.layout_contacts_list);
	}

	/**
	 * An id of -1 with text means the text is a JSON array of objects with a string "cardid", such
	 * as [{"cardid":"12"},{"cardid":"40"}], which marks 12 and 40 deleted. Otherwise the event's
	 * own id is marked. The adapter is changed on the UI thread, and the event is dropped if there
	 * is no activity. A parse error stops at that element, and earlier ids stay marked.
	 */
	private void handleCardEvent(final CardEvent ce) {

		final long cardId = ce.getId();
		if (ce.getId() == -1 && !TextUtils.isEmpty(ce.getText())) {
			final String cardIdList = ce.getText();
			Activity act = getActivity();
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONArray array = new JSONArray(cardIdList);
							for (int i = 0; i < array.length(); i++) {
								Long id = Long.parseLong((((JSONObject) array.get(i)).getString
										("cardid")));
								cardListAdapter.markDeleted(id);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} else {
			Activity act = getActivity();
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cardListAdapter.markDeleted(cardId);
					}
				});
			}
		}
	}

	/**
	 * The Y offset runs from 1 (the view's own height) down to 0, so the list slides up from below
	 * its final position.
	 */
	private void showContactsList() {
		//从下向上显示联系人列表
		TranslateAnimation listAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation
				.RELATIVE_TO_SELF, 0f);
		listAni.setDuration(600);
		listAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				contactsLayout.setAnimation(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		contactsLayout.setAnimation(listAni);

		//设置列表高度,如果联系人1~4个，则设置为 联系人实际数 * 高度 ; 多于4个联系人，设置为4个；
		float dispalyNumContacts = cardListAdapter.getCount() < 4 ? cardListAdapter.getCount() : 4;
		//每个 Item 高度
		int listItemHeight = getResources().getDimensionPixelSize(R.dimen.contacts_edit_tag_btn_width)
				+ contactsList.getDividerHeight();
		//重置高度，另加 dp_10 及上下 padding
		contactsLayout.getLayoutParams().height = (int) (dispalyNumContacts * listItemHeight + getResources().getDimensionPixelSize(R.dimen.dp_10)) + (contactsLayout.getPaddingTop() + contactsLayout.getPaddingBottom());

		contactsLayout.setBackgroundColor(getResources().getColor(R.color.background));
		contactsLayout.setVisibility(View.VISIBLE);
		if (View.GONE == contactsLayout.getVisibility()) {
			listAni.startNow();
		}
	}

	/**
	 * Writes the geocoded position into relationMapBean as strings, appends it to clusterItems,
	 * centers on it and rebuilds the clusters. clusterItems must already have been built by
	 * LoadTask.
	 */
	@Override
	public void onGeoCodeResult(CompatGeoCodeResult result) {
		if (destroyed) {
			return;
		}
		if (result == null) {
			Logger.warning(TAG, "onGetGeoCodeResult - result is null");
			return;
		}
		if (result.getLocation() == null) {
			Logger.warning(TAG, "onGetGeoCodeResult - result.getLocation is null");
			return;
		}
		double lat = result.getLocation().latitude;
		double lon = result.getLocation().longitude;

		relationMapBean.setLatitude(lat + "");
		relationMapBean.setLongitude(lon + "");
		clusterItems.add(new RelationMapItem(relationMapBean));

		mapView.setCenter(new LatLng(lat, lon));

		Logger.warning(TAG, "onGetGeoCodeResult - clusterItems : " + clusterItems.toString());

		clusterManager.clearItems();
		clusterManager.addItems(clusterItems);
		clusterManager.cluster();

	}

	@Override
	public void onReverseGeoCodeResult(CompatReverseGeoCodeResult result) {
		Logger.debug(TAG, "onGetReverseGeoCodeResult: 1");
	}

	/**
	 * 点击聚合区域
	 * cluster : 即将聚合的 item 点(名片):即一组 item
	 */
	@Override
	public boolean onClusterClick(Cluster<RelationMapItem> cluster) {

		// 处理点击聚合事件
		clusterRenderer.updateCluster(cluster, true);

		// Deleted cards are left out here, as the renderer leaves them out, so the list shows the
		// same cards as the highlighted cluster.
		selectedBeans.clear();
		// 区域内 名片展示  也进行删除 处理，与渲染保存一致
		RelationMapBean bean = null;
		for (RelationMapItem item : cluster.getItems()) {
			if(item.getBean().isDeleted()){
				continue;
			}
			bean = item.getBean();
			selectedBeans.add(bean);
		}

		//聚合的 item > 1 或者 等于1 都显示列表
		cardListAdapter.setContacts(selectedBeans);
		showContactsList();

		Logger.debug(TAG, "onClusterClick RM0103 : ");
		MobclickAgent.onEvent(getActivity(), "RM0103");

		return true;
	}

	/**
	 * 点击 item 区域/点
	 */
	@Override
	public boolean onClusterItemClick(RelationMapItem item) {
		// Unlike a cluster click, the bean is listed even if deleted; tapping it then shows the
		// deleted-card dialog.
		clusterRenderer.updateMarker(item, true);

		selectedBeans.clear();
		selectedBeans.add(item.getBean());
		cardListAdapter.setContacts(selectedBeans);
		// 处理点击 item事件

		Logger.debug(TAG, "onClusterItemClick RM0103 : ");
		showContactsList();
		MobclickAgent.onEvent(getActivity(), "RM0103");
		return true;
	}

	@Override
	public void onClick(View v) {
		if (R.id.conn_location_button == v.getId()) {
			// Centers on the last fix stored by the location callback, once one has arrived.
			if (locationData.getLatitude() != 0 || locationData.getLongitude() != 0) {
				mapView.setCenter(new LatLng(locationData.getLatitude(), locationData
						.getLongitude()));
			}
		}
		// Logged for every view routed here, not only for the location button.
		MobclickAgent.onEvent(getActivity(), "RM0104");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationData = new com.telnero.ecard.framework.oramapservice.location.LocationInfo();
		contactCardsModel = new ContactCardsModel(getActivity());
		// Paired with the unregister call in onDestroy; onEvent gets CardEvents in between.
		BusProvider.getBus().register(this);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.frament_releation_map, container, false);
		initViews(v);

		// Needs mapView, so it is built after initViews; the renderer draws the markers and
		// selection for this manager.
		clusterManager = new ClusterManager<RelationMapItem>(getActivity(), mapView);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterRenderer = new ClusterRenderer(getActivity(), mapView, clusterManager);
		clusterManager.setRenderer(clusterRenderer);
		mapView.setOnMapStatusChangeListener(clusterManager);
		// Any pan or zoom clears the highlighted selection and hides the contact list.
		clusterManager.setOnMapStatusChangeListener(new ClusterManager.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChange() {
				Log.d(TAG, "onMapStatusChange: ");
				clusterRenderer.resetSelection();
				contactsLayout.setVisibility(View.GONE);
			}
		});
		mapView.setOnMarkerClickListener(clusterManager);


		mapView.onCreate( savedInstanceState);
		mapView.setMyLocationEnabled( true);
		mapView.setZoomLevel( 14.5f);

		// A recreated view replaces the earlier geocoder, and this fragment receives its results.
		if (locationService != null) {
			locationService.destroy();
		}
		locationService = GeoCoderProvider.create(getActivity());
		locationService.setListener( this);

		mapView.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				clusterRenderer.resetSelection();
				contactsLayout.setVisibility(View.GONE);
			}

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return  false;
			}
		});


		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes selectedBeans; a deleted card shows a dialog instead of
				// opening the card details.
				if(selectedBeans.get(position).isDeleted()){
					SnsUtils.showMessageDialog(getActivity(), 
							getActivity().getResources().getString(R.string.relation_map_card_delete), null, true);
				}else{
				Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
				intent.putExtra("card_server_id",
						selectedBeans.get(position).getVcardid());
				intent.putExtra("card_show_type", 3);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out);
				MobclickAgent.onEvent(getActivity(), "RM0203");
				}

			}
		});
		contactsList.setSelector(new ColorDrawable(0));

		contactsList.setVerticalScrollBarEnabled(false);
		cardListAdapter = new MapContactAdapter(getActivity());
		contactsList.setAdapter(cardListAdapter);

		//从地图详情或者其他界面打开，接收type，如果type = 3，是名片详情；需要获取 cardid

		Bundle mdata = getArguments();
		// A type of 3 means the map was opened from card details, so card_id selects the one card
		// to show.
		if(mdata != null) {
			needLocate = false;
			//接收type
			mapType = mdata.getInt("type", 0);
			//接收cardid
			if(3 == mapType) {
				cardId = mdata.getLong("card_id");
			}
		}

		// Runs after the arguments are read, and sets needLocate back to true.
		initLocation();

		// An AsyncTask can run only once; a task that has started or finished is cancelled and
		// replaced, and the first view creation uses the field's initial task.
		if (loadTask.getStatus() != AsyncTask.Status.PENDING) {
			loadTask.cancel(true);
			loadTask = new LoadTask();
		}
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queuing behind them.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling first makes a pending onPostExecute return early through isCancelled, before
		// the map is destroyed below.
		loadTask.cancel(true);
		Logger.error("RelationMapFragment", "load data task cancelled2");
		destroyed = true;
		locationService.destroy();

		// 清除所有名片点
		clusterManager.clearItems();

		locationManager.onDestroy();
		mapView.onDestroy();
		mapView = null;

		if(clusterRenderer != null) {
			clusterRenderer.clearSelection();
		}
		BusProvider.getBus().unregister(this);
	}

	/**
	 * Only events with isEnabled false and an oper of 2 are handled; a null event or a detached
	 * fragment is ignored.
	 */
	@Subscribe
	public void onEvent(CardEvent ce){
		if(ce == null || isDetached()){
			return;
		}
		if(!ce.isEnabled()){
			if(2 == ce.getOper()){
				handleCardEvent(ce);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();

		// Location updates stop while paused and restart in onResume, following the map view's
		// lifecycle.
		locationManager.stopLocationUpdates();

		MobclickAgent.onPause(getActivity());
		MobclickAgent.onPageEnd("RM01");

	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		locationManager.startLocationUpdates();
		MobclickAgent.onResume(getActivity());
		MobclickAgent.onPageStart("RM01");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState( outState);
	}

	/**
	 * Receives fixes from MapManager. A country name that is not the China string resource turns
	 * off location in the list adapter. Each fix is stored in locationData, and the first fix
	 * after initLocation sets the my-location marker with a fixed direction of 100 and centers the
	 * map when mapType is 0.
	 */
	private class MyLocationListener implements MapManager.LocationCallback{
		@Override
		public void onLocationResult(LocationInfo location) {

			if(location == null) {
				Logger.warning(TAG, "onReceiveLocation - location is null");
				return;
			}
			if(destroyed){
				return;
			}

			if(!getResources().getString(R.string.baidu_map_country_name_china).equals(location.getName())
					&& cardListAdapter != null){
				cardListAdapter.setLocationEnabled(false);
				cardListAdapter.notifyDataSetChanged();
			}
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			Logger.debug(TAG,"latitude : " + lat + ", longitude : " + lon + ", addr : "
					+ location.getDistrict() + ", city : " + location.getAddress());
			locationData.setLatitude(lat);
			locationData.setLongitude(lon);
			locationData.setAddress(location.getDistrict());
			locationData.setCity(location.getAddress());
			if(needLocate) {
				MyLocationData locData = new MyLocationData.Builder().direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude())
						.build();
				mapView.setMyLocationData( locData);
				needLocate = false;

				Logger.debug(TAG, "onReceiveLocation - getMapDataByPosition mType : " + mapType);

				if(mapType == 0){
					mapView.setCenter(new LatLng(locationData.getLatitude(), locationData
							.getLongitude()));
				} else if(3 == mapType){
				}

			}
		}
	}
}
