/*
 * Settings screen activity. onCreate registers it with ActivityStack, wires the title bar and runs
 * initViews, which makes this activity the click listener for each row, binds two slide switches
 * to SettingsStore flags, starts a background cache-size scan and fetches privacy settings from
 * the server. onClick routes row taps to other screens, dialogs or an app market and ignores fast
 * repeat taps. The caller-display switch is kept in step with the READ_PHONE_STATE and overlay
 * permissions by its own handler, onRequestPermissionsResult and onResume. The notice switch
 * uploads a push-notice JSON built from privacyStatus, and handleMessage carries out the logout
 * path.
 */
package com.telnero.ecard.view.settings.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.magicwindow.Session;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.SlideButton;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.model.config.SettingsEvent;
import com.telnero.ecard.model.config.SettingsNetService;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.view.cards.utils.OverlayPermissionHelper;
import com.telnero.ecard.view.cards.utils.RomChecker;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.activity.PersonalInforActivity;
import com.telnero.ecard.view.settings.utils.CacheCleaner;
import com.telnero.ecard.view.settings.utils.MarketAppScanner;
import com.telnero.ecard.view.settings.utils.SettingUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OraSettingActivity extends SettingsBaseActivity implements
		Handler.Callback, View.OnClickListener {
	protected LinearLayout outFinishLayout; // 退出按钮

	/**
	 * Created in initViews with this activity as its callback, so messages sent to it reach
	 * handleMessage on the main thread.
	 */
	protected Handler handler;
	protected RelativeLayout containerLayout = null;

	private ActivityStack lifecycleManager;

	/**
	 * Assigned in onCreate before initViews, which with its callbacks uses it for every
	 * SettingsStore call and network request, so that order must hold.
	 */
	private Context context; // 上下文
	private Animation tipAnimation;
	private ImageView manualImage;


	protected RelativeLayout syncListLayout; // 同步列表
	protected RelativeLayout cleanLayout; // 清理缓存
	protected RelativeLayout aboutLayout; // 关于一般
	protected RelativeLayout accountSecurityLayout; // 账号与安全
	protected RelativeLayout onlineServiceLayout; // 在线客服
	protected RelativeLayout noviceHelpLayout; // 新手帮助
	protected RelativeLayout goScoreLayout; // 去评分
	protected SlideButton newNoticeSwitch; // 新消息通知
	protected SlideButton callerDisplaySwitch; // 来电显示
	private TextView memorySizeText;
	/**
	 * Read by CacheSizeTask on a background thread.
	 */
	private CacheCleaner cacheManager = new CacheCleaner();

	/**
	 * Holds "open" or "close". It mirrors the stored notice flag after initViews, is updated by
	 * the notice switch, and is written into every field of the JSON built by uploadPushNotice.
	 */
	private String privacyStatus;

	protected SimpleTitleBar titleBar = null;

	/*
	 * On click clean cache
	 */
	SettingUtils.CleanCallback cleanCallback = new SettingUtils.CleanCallback() {

		@Override
		public void onCleaned() {
			memorySizeText.setVisibility(View.GONE);
		}
	};

	private void handleOverlayResult(Boolean result){

		if(result){
		}else {
		}


	}

	/**
	 * Runs from onResume on API 23+. If READ_PHONE_STATE is not granted or drawing overlays is not
	 * allowed, the switch is forced off and 0 is stored, so the flag cannot say caller display is
	 * on without both. Otherwise the switch's current state is stored as 1 or 0. For example,
	 * returning from the overlay settings page after refusing turns the switch off and stores 0.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void checkRuntimePermission(){
		if (ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || !Settings.canDrawOverlays(getApplicationContext())) {
			// Logs true when overlays are not allowed.
			Logger.debug("OraSettingActivity", "checkRuntimePermission: " + (Settings.canDrawOverlays(getApplicationContext())?false:true));
			callerDisplaySwitch.setChecked(false);
			SettingsStore.setFullSearch(getApplicationContext(), 0);
		} else {
			SettingsStore.setFullSearch(getApplicationContext(), callerDisplaySwitch.isChecked() ? 1 : 0);
			Logger.debug("OraSettingActivity", "checkRuntimePermission: " + SettingsStore.getFullSearch(getApplicationContext()));
		}
	}

	/**
	 * 加载页面各个控件
	 * */
	private void initViews() {

		handler = new Handler(this);

		// 设置事件列表
		syncListLayout = (RelativeLayout) findViewById(R.id.sync_list);
		syncListLayout.setOnClickListener(this);

		// 清理缓存
		cleanLayout = (RelativeLayout) findViewById(R.id.relat_clean);
		cleanLayout.setOnClickListener(this);

		aboutLayout = (RelativeLayout) findViewById(R.id.about);
		aboutLayout.setOnClickListener(this);

		// 退出
		outFinishLayout = (LinearLayout) findViewById(R.id.out_finish);
		outFinishLayout.setOnClickListener(this);

		findViewById(R.id.call_help_tv).setOnClickListener(this);

		accountSecurityLayout = (RelativeLayout) findViewById(R.id.account_security);
		accountSecurityLayout.setOnClickListener(this);

		noviceHelpLayout = (RelativeLayout) findViewById(R.id.novice_help);
		noviceHelpLayout.setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);

		newNoticeSwitch = (SlideButton) findViewById(R.id.new_notice_switch);
		// A stored value of 1 means on; any other value starts the switch off.
		newNoticeSwitch.setCheckedWithAnimation(SettingsStore
				.getOrangeShowNotDisturb(context) == 1);
		newNoticeSwitch
				.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {

					@Override
					public void onSlideButtonClick(boolean status) {
						// privacyStatus is set before uploadPushNotice because that method reads
						// it to build the request. The local flag is saved whether or not the
						// upload succeeds.
						if (status) {
							privacyStatus = "open";
							SettingsStore.setOrangeShowNotDisturb(context, 1);
						} else {
							privacyStatus = "close";
							SettingsStore.setOrangeShowNotDisturb(context, 0);
						}
						uploadPushNotice();
						MobclickAgent.onEvent(OraSettingActivity.this, "ST0104");
					}
				});

		callerDisplaySwitch = (SlideButton) findViewById(R.id.caller_display_switch);
		Logger.debug("OraSettingActivity", "Setting.getGlobalSearchStatus: " + SettingsStore.getFullSearch(getApplicationContext()));
		callerDisplaySwitch.setCheckedWithAnimation(SettingsStore
				.getFullSearch(context) == 1);
		callerDisplaySwitch
				.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {

					@Override
					public void onSlideButtonClick(boolean status) {

						MobclickAgent.onEvent(OraSettingActivity.this, "ST01112");

						// On API 23+ enabling asks for permissions, but 1 is stored at once.
						// onRequestPermissionsResult and the check in onResume reset it to 0 if
						// permission is refused.
						if (status) {
							if (Build.VERSION.SDK_INT >= 23) {
								requestOverlayPermission();
							}

							SettingsStore.setFullSearch(context, 1);

						} else {
							SettingsStore.setFullSearch(context, 0);
						}
					}
				});

		// 在线客服
		onlineServiceLayout = (RelativeLayout) findViewById(R.id.online_service);
		onlineServiceLayout.setOnClickListener(this);

		// 去评分
		goScoreLayout = (RelativeLayout) findViewById(R.id.go_score);
		goScoreLayout.setOnClickListener(this);

		memorySizeText = (TextView) findViewById(R.id.memory_size);
		manualImage = (ImageView) findViewById(R.id.image_manual);

		// The spinning tip image stands in for the size text until CacheSizeTask finishes and
		// swaps them.
		tipAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_settings_tip);
		LinearInterpolator lin = new LinearInterpolator();
		tipAnimation.setInterpolator(lin);
		if (tipAnimation != null) {
			manualImage.startAnimation(tipAnimation);
		}
		manualImage.setVisibility(View.VISIBLE);
		memorySizeText.setVisibility(View.GONE);
		// Runs getCacheSize off the main thread; onPostExecute shows the result.
		new CacheSizeTask().execute();

		containerLayout = (RelativeLayout) findViewById(R.id.container);
		containerLayout.setOnClickListener(this);

		// Asynchronous; the server's values are written to local storage in the response callback.
		loadPrivacySettings();

		// Matches privacyStatus to the stored flag, using the same mapping as the switch handler.
		if (SettingsStore.getOrangeShowNotDisturb(context) == 1) {
			privacyStatus = "open";
		} else {
			privacyStatus = "close";
		}

	}

	/**
	 * Sends the current access token. On success, when head.status parses to 0, only the first
	 * element of body.list is read. Three of its entries are mapped into local storage: myhomepage
	 * goes to MyFriend_type, tellwho to the friend list, and mytrends to NoAnyoneExchangeCards.
	 * HTTP failures and JSON errors are only logged.
	 */
	private void loadPrivacySettings() {
		final RequestParams params;

		String accessToken = TokenServiceManager.getAccessToken();

		params = new RequestParams();

		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				Logger.debug("OraSettingActivity", "onFocusChange errorResponse"
						+ errorResponse);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {

				super.onSuccess(statusCode, headers, response);

				// A response without "head" is ignored.
				if (response.has("head")) {
					try {
						JSONObject head = response.getJSONObject("head");
						String status = head.getString("status");
						Logger.debug("OraSettingActivity", "onFocusChange  status"
								+ status);
						int item = Integer.parseInt(status);
						if (item == 0) {

							JSONObject body = (JSONObject) response.get("body");
							if (body != null && body.has("list")) {
								JSONObject list = (JSONObject) body
										.getJSONArray("list").get(0);

								if (list.has("myhomepage")) {
									// The entry's value is itself JSON text, so it is parsed again
									// to read "type".
									String myhomepageObj = list.getString("myhomepage");
									Logger.debug("OraSettingActivity",
											"getPrivacySettings  myhomepage"
													+ myhomepageObj);
									JSONObject θ = new JSONObject(myhomepageObj);
									String type = θ.getString("type");
									// Any non-empty type other than "open" stores false. For
									// example, "close" stores false, while "" or "open" stores
									// true.
									if(!TextUtils.isEmpty(type) && !type.equals("open")){
										SharedPreferences pre = context.getSharedPreferences(
												"MyFriendCheckType",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pre.edit();
										editor.putBoolean("MyFriend_type",false);
										// SharedPreferences applies clear() before puts when
										// committing, whatever the call order. This empties the
										// MyFriendCheckType file but keeps MyFriend_type.
										editor.clear();
										editor.apply();
										editor.commit();
									}else {
										SharedPreferences pre = context.getSharedPreferences(
												"MyFriendCheckType",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = pre.edit();
										editor.putBoolean("MyFriend_type",true);
										editor.clear();
										editor.apply();
										editor.commit();
									}
								}
								if (list.has("tellwho")) {
									String tellwhoObj = list.getString("tellwho");
									JSONObject θ = new JSONObject(tellwhoObj);
									Logger.debug("OraSettingActivity",
											"getPrivacySettings  tellwho"
													+ tellwhoObj);
									String type = θ.getString("type");
									// "friends" saves an empty list. Any other type saves the
									// numbers in its "who" array, e.g. who ["a","b"] saves
									// ["a","b"].
									if (type.equals("friends")) {
										List<String> phoneNumList = new ArrayList<String>();
										saveMyFriendList(phoneNumList);

									} else {
										List<String> phoneNumList = new ArrayList<String>();
										JSONArray jary =θ.getJSONArray("who");
										for (int i = 0; i < jary.length(); i++) {
											phoneNumList.add(jary.getString(i));
										}
										saveMyFriendList(phoneNumList);
									}
								}

								if (list.has("mytrends")) {
									String mytrendsObj = list.getString("mytrends");
									JSONObject θ = new JSONObject(mytrendsObj);
									Logger.debug("OraSettingActivity",
											"getPrivacySettings  mytrends"
													+ mytrendsObj);
									String type = θ.getString("type");
									// Stores 1 unless type is exactly "close"; an empty type also
									// gives 1.
									if (TextUtils.isEmpty(type) || !type.equals("close")) {
										SettingsStore.setNoAnyoneExchangeCards(context, 1);
									} else {
										SettingsStore.setNoAnyoneExchangeCards(context, 0);
									}


								}

							}
						} else {
							// A non-zero status logs the error code from head.error and changes
							// nothing locally.
							Logger.debug("OraSettingActivity",
									"isUserNameExist  errorcode = ("
											+
											head.getJSONObject("error")
													.getString("errorcode") + ")");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.debug("OraSettingActivity", "onFocusChange JSONException" + e);
					}
				}
			}
		};



		SettingsNetService.getPrivacySettings(context, accessToken, null,
				params, handler);
	}

	/**
	 * Called when the caller-display switch is turned on. READ_PHONE_STATE is requested with
	 * request code 1, whose answer arrives in onRequestPermissionsResult. Separately,
	 * OverlayPermissionHelper is asked for overlay permission when it is not granted, or on every
	 * ROM that RomChecker reports as custom.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
			if (ContextCompat.checkSelfPermission(OraSettingActivity.this,
					Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(OraSettingActivity.this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						1);
			}

			if(!Settings.canDrawOverlays(OraSettingActivity.this) || RomChecker.isCustomRom()){
				Logger.debug("OraSettingActivity", "!Settings.canDrawOverlays");
				OverlayPermissionHelper.requestPermission(context);
			}

	}



	/**
	 * Stores the numbers as one JSON array string under MyFriend_list in the MyFriendCheck file.
	 * Other keys in that file are cleared. For example, ["a","b"] is stored as ["a","b"], and an
	 * empty list as [].
	 */
	public void saveMyFriendList(List<String> phoneNumList) {

		SharedPreferences pre = context.getSharedPreferences(
				"MyFriendCheck",
				Context.MODE_PRIVATE);
		JSONArray mJsonArray = new JSONArray();
		for (String s : phoneNumList) {
			mJsonArray.put(s);
		}
		SharedPreferences.Editor editor = pre.edit();
		editor.clear();
		editor.putString("MyFriend_list", mJsonArray.toString());
		editor.apply();
		editor.commit();

	}

	/**
	 * 处理消息
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Only what 0 is handled. It opens the login screen, posts SettingsEvent(true), stores
		// position-location status 1 and then ends the process. Returning false lets the Handler's
		// own handleMessage run as well.
		Logger.debug("OraSettingActivity",
				"handleMessage message.what = " + msg.what);
		switch (msg.what) {
			case 0:// 退出
				Logger.debug("OraSettingActivity", "handleMessage = ");
				Intent intent = new Intent(this,OraRegLoginActivity.class);
				startActivity(intent);
				BusProvider.getBus().post(new SettingsEvent(true));
				SettingsStore.setPosLocationStatus(context, 1);


				// Everything meant to happen on logout must come before this point, because
				// killProcess ends this process.
				Session.onKillProcess();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * 跳转其他页面结束之后返回
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 1 comes from the feedback screen; the toast is shown only when that screen returned
		// data.
		if (requestCode == 1) {
			if (data != null) {
				ToastUtils.showToast(OraSettingActivity.this, getResources()
						.getString(R.string.feedback_push_ok));
			}
		}

		Logger.debug("OraSettingActivity", "resultCode = " + resultCode);
		// Code 2 on API 23+ re-reads the overlay permission and passes the result to
		// handleOverlayResult.
		if (requestCode == 2 && Build.VERSION.SDK_INT >= 23) {

			if (!Settings.canDrawOverlays(this)) {
				Logger.debug("OraSettingActivity", "不允许窗口" + " + status="
						+ callerDisplaySwitch.isChecked());
				handleOverlayResult(false);

			} else {
				Logger.debug("OraSettingActivity", "允许窗口" + " + status="
						+ callerDisplaySwitch.isChecked());
				handleOverlayResult(true);
			}
		}



	}

	/**
	 * Every notification field in the JSON gets privacyStatus. For example, "open" gives
	 * {"contact":{"friend_request":"open",...},...,"company":{"notice":"open"}}. The text is sent
	 * as the pushnotice parameter, and the reply is only logged.
	 */
	public void uploadPushNotice() {

		// privacyStatus is inserted without escaping. In this file it is only ever set to "open"
		// or "close".
		String temp = "{\"contact\":{\"friend_request\":" + "\"" + privacyStatus
				+ "\",\"friends_card_updates\":" + "\"" + privacyStatus
				+ "\",\"tell_me_join\":" + "\"" + privacyStatus
				+ "\"},\"chat\":{\"message\":" + "\"" + privacyStatus
				+ "\"},\"day\":{\"message\":" + "\"" + privacyStatus
				+ "\"},\"trends\":{\"snspush\":" + "\"" + privacyStatus
				+ "\"},\"company\":{\"notice\":" + "\"" + privacyStatus + "\"}}";
		Logger.debug("OraSettingActivity", "whoMyHomePage  strType = " + temp);
		RequestParams params = new RequestParams();
		params.put("pushnotice", temp);
		String accessToken = TokenServiceManager.getAccessToken();

		SettingsNetService.updatePrivacySettings(context, accessToken, null,
				params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {

						Logger.debug("OraSettingActivity",
								"onFocusChange errorResponse" + errorResponse);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {

						super.onSuccess(statusCode, headers, response);
						Logger.debug("OraSettingActivity",
								"whoMyHomePage  response" + response.toString());

						if (response.has("head")) {
							try {
								JSONObject head = response.getJSONObject("head");
								String status = head.getString("status");
								Logger.debug("OraSettingActivity", "onFocusChange  status"
										+ status);
								int item = Integer.parseInt(status);
								if (item == 0) {
									Logger.debug("OraSettingActivity", "privacySettings  OK");

								} else {
									Logger.debug("OraSettingActivity",
											"updateCardTellWho  errorcode = ("
													+ head.getJSONObject("error")
													.getString("errorcode") + ")");
								}

							} catch (JSONException e) {

								e.printStackTrace();
								Logger.debug("OraSettingActivity", "onFocusChange JSONException" + e);
							}
						}
					}
				});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before initViews, which reads it.
		context = this;
		setContentView(R.layout.ora_settings);

		lifecycleManager = ActivityStack.getInstance((Context) this);
		lifecycleManager.addActivity(this);

		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		// Taps on the title bar reach onClick, which has no case for its id, so only the left
		// button acts.
		titleBar.setOnClickListener(this);
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		initViews();

	}

	/**
	 * 其他单击事件
	 * */
	@Override
	public void onClick(View arg0) {

		// Taps on the same view in quick succession are dropped. Most cases build an intent that
		// is launched after the switch. Feedback, clean cache and logout start their own flows
		// instead.
		if (!DimenUtil.isFastClick(arg0)) {
			Intent intent = null;
			switch (arg0.getId()) {
				case R.id.online_service:// 在线客服跳转
					intent = new Intent(this, ChatActivity.class);
					intent.putExtra("PeerId", "");
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0106");
					break;
				case R.id.account_security:// 账号与安全
					intent = new Intent(this, PersonalInforActivity.class);
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0102");
					break;
				case R.id.sync_list:// 同步列表
					intent = new Intent(context,
							OraSyncItemActivity.class);
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0103");
					break;
				case R.id.call_help_tv://来电设置
					MobclickAgent.onEvent(OraSettingActivity.this, "ST01111");
					intent = new Intent(context,
							CallerSettingActivity.class);
					break;
				case R.id.novice_help:// 新手帮助
					intent = new Intent(this, OraNewbieHelpActivity.class);
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0105");
					break;
				case R.id.feedback:
					// Request code 1 is matched in onActivityResult to show the feedback toast.
					startActivityForResult(new Intent(this, OraFeedbackActivity.class), 1);
					break;
				case R.id.go_score:// 去评分
					try {
						// If any market app is found, its details page for this package opens.
						// Otherwise a web download page opens in a browser. A toast appears only
						// if the scan throws.
						List<ApplicationInfo> mApps = MarketAppScanner.getMarketApps(OraSettingActivity.this);
						List<String> mTypes = new ArrayList<String>();
						// 手机安装有应用市场
						if(mApps != null && mApps.size() > 0){
							Uri uri = Uri.parse("market://details?id="+getPackageName());
							intent = new Intent(Intent.ACTION_VIEW,uri);
							// Adds FLAG_ACTIVITY_NEW_TASK so the market page opens in a separate
							// task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}else {
							Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.telnero.ecard");
							intent = new Intent(Intent.ACTION_VIEW,uri);
						}

					} catch (Exception e) {
						Toast.makeText(OraSettingActivity.this, "您的手机没有安装Android应用市场",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0107");
					break;
				case R.id.about:// 关于一般
					intent = new Intent(context,
							OraAboutActivity.class);
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0108");
					break;
				case R.id.relat_clean:// 清理缓存
					SettingUtils.showCleanMemoryDialog(this, cleanCallback);
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0109");
					break;
				case R.id.out_finish:
					SettingUtils.showLogoutDialog(OraSettingActivity.this,
							lifecycleManager);
					MobclickAgent.onEvent(OraSettingActivity.this, "ST0110");
					break;
				default:
					break;
			}
			if (intent != null) {
				try {
					// A failed launch, such as no app handling the intent, is only logged.
					startActivity(intent);// 跳转
				} catch (Exception e) {
					Logger.debug("OraSettingActivity", "e = " + e);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ST01");
		MobclickAgent.onPause(OraSettingActivity.this);
	}

	@Override
	public void onDestroy() {
		lifecycleManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The title colour is reapplied on every resume.
		titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));
		super.onResume();
		// Checked again on each resume, so the switch and the flag reflect changes made in system
		// permission screens.
		if (Build.VERSION.SDK_INT >= 23){
			checkRuntimePermission();
		}
		MobclickAgent.onPageStart("ST01");
		MobclickAgent.onResume(OraSettingActivity.this);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callerDisplaySwitch.setChecked(true);
					SettingsStore.setFullSearch(context, 1);
					Logger.debug("OraSettingActivity", "onRequestPermissionsResult 1:"+SettingsStore.getFullSearch(getApplicationContext()));
				} else {
					callerDisplaySwitch.setChecked(false);
					SettingsStore.setFullSearch(context, 0);
					Logger.debug("OraSettingActivity", "onRequestPermissionsResult 0:]" + SettingsStore.getFullSearch(getApplicationContext()));
				}
				return;
		}
	}

	/**
	 * Computes the cache size off the main thread and then swaps the tip animation for the size
	 * text.
	 */
	private class CacheSizeTask extends
			AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {
			return computeCacheSize();
		}

		private String computeCacheSize() {
			// Stays empty if getCacheSize throws, so the size text is hidden.
			String cacheSize = "";
			try {
				cacheSize = cacheManager
						.getCacheSize(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cacheSize;
		}

		@Override
		protected void onPostExecute(String result) {
			showCacheSize(result);
		}

		private void showCacheSize(String result) {
			super.onPostExecute(result);
			if (tipAnimation != null) {
				manualImage.clearAnimation();
			}
			manualImage.setVisibility(View.GONE);
			// A non-empty size is shown through the ora_clean_size format string; an empty result
			// leaves the text hidden.
			if (!TextUtils.isEmpty(result)) {
				memorySizeText.setVisibility(View.VISIBLE);
				memorySizeText.setText(getResources().getString(
						R.string.ora_clean_size, result));
			} else {
				memorySizeText.setVisibility(View.GONE);
			}
		}

	}

}
