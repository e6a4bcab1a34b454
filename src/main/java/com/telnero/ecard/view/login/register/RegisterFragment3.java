/*
 * Final registration step: takes the user's name, saves a first card built from it, the phone
 * passed in the arguments and whatever location has arrived so far, then starts a contacts sync
 * and moves on to RegisterFragment4 or the home screen. createView reads the phone and wires the
 * views; onActivityCreated creates the card model and a one-shot location listener that fills
 * latitude and longitude. A register click checks the name and the network, calls saveFirstCard,
 * then picks the next screen from a cached show-bind flag, or from checkEdition's server reply
 * when that flag isn't 1. Back (refresh) asks for confirmation before returning to LoginFragment.
 */
package com.telnero.ecard.view.login.register;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.editor.render.CardCodes;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment3 extends BaseFragment implements View.OnClickListener {

    private static String logTag = "RegisterFragment3";
    protected ImageView titleImageView;
    protected TextView nameTipView = null;
    protected ClearEditText nameEdit = null;
    private Button registerButton = null;

    private View rootView7;
    private MyCardModel cardManager;
    private CardInfo cardInfo = null;
    /**
     * Set from the first element of the "UserInfo" argument array; stays empty when that array is
     * absent.
     */
    private String phone = "";
    private String name = "";
    /**
     * Both stay 0.0 until the location callback delivers a non-null result, so saveFirstCard
     * writes whatever values they hold at click time.
     */
    private double latitude = 0.0d;
    private double longitude = 0.0d;
    private LinearLayout nameLayout;
    /**
     * Nulled after the first fix and in onDestroyView, and both places check for null, so
     * onDestroy is called at most once per helper.
     */
    private MapManager locationHelper;
    /**
     * Built by showExitDialog; onPause dismisses and clears it, and a successful register click
     * dismisses it before navigating.
     */
    private OraDialog.Builder exitDialog;

    /**
     * 检测版本
     */
    private void checkEdition() {
        RequestParams params = new RequestParams();
        params.put("devicetype", "android");
        params.put("version", AppUtil.getAppVersion2());
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("devicetype", "android");
        headerParam.put("version", AppUtil.getAppVersion2());
        // Device type and app version go in as headers. Only a reply whose head.status parses to 0
        // and whose body.isshow is 1 opens RegisterFragment4; either failure callback, a
        // JSONException, a missing head, body or isshow key, or any other isshow value ends in
        // startHomeAfterLogin.
        ApiEndpoints.requestCheckEdition(RegisterFragment3.this.activity, TokenServiceManager.fetchAccessToken(true), headerParam, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(logTag, "LoginCheckEdition() responseString = " + responseString);
                AppUtil.startHomeAfterLogin(RegisterFragment3.this.activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(logTag, "LoginCheckEdition() errorResponse = " + errorResponse);
                AppUtil.startHomeAfterLogin(RegisterFragment3.this.activity);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.debug(logTag, "LoginCheckEdition response= " + jsonObject.toString());
                try {
                    if (jsonObject.has("head")) {
                        String status = jsonObject.getJSONObject("head").getString("status");
                        Logger.debug(logTag, "LoginCheckEdition status= " + status);
                        if (Integer.parseInt(status) == 0) {
                            if (jsonObject.has("body")) {
                                JSONObject bodyObject = jsonObject.getJSONObject("body");
                                if (bodyObject.has("isshow")) {
                                    int show = bodyObject.getInt("isshow");
                                    Logger.debug(logTag, "LoginCheckEdition show= " + show);
                                    // The server's isshow value is cached so a later register
                                    // click can decide without this request; for example once 1 is
                                    // stored, onClick goes straight to RegisterFragment4.
                                    if (show != SpUtils.getShowBind(RegisterFragment3.this.activity)) {
                                        SpUtils.setShowBind(RegisterFragment3.this.activity, show);
                                    }
                                    if (show == 1) {
                                        RegisterFragment4 fragment = new RegisterFragment4();
                                        ((OraRegLoginActivity) RegisterFragment3.this.activity).showFragment(fragment, phone);
                                        // Returning here skips the startHomeAfterLogin call at the
                                        // end of onSuccess.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when status is not 0, a key is missing, isshow is not 1, or the JSON
                // could not be read.
                AppUtil.startHomeAfterLogin(RegisterFragment3.this.activity);
            }
        });
    }

    private void showExitDialog() {
        // Shown when back is pressed (refresh). Cancel only closes the dialog; OK replaces this
        // screen with LoginFragment and passes the phone along. The builder is kept in the field
        // so onPause and onClick can dismiss it.
        exitDialog = new OraDialog.Builder(activity, R.style.OraDialogDefault);
        exitDialog.setMessage(R.string.register_out);
        exitDialog.setNegativeButton(R.string.ora_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        exitDialog.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginFragment fragment = new LoginFragment();
                ((OraRegLoginActivity) activity).showFragment(fragment, phone);
            }
        });
        exitDialog.create(true).show();
    }

    private void initLocation() {
        // One-shot listener: the first non-null location fills latitude and longitude, then the
        // helper is destroyed and dropped. A null result is ignored and leaves the helper running.
        locationHelper = new MapManager(getActivity());
        locationHelper.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo info) {
                if (info != null) {
                    latitude = info.getLatitude();
                    longitude = info.getLongitude();
                    if (locationHelper != null) {
                        locationHelper.onDestroy();
                        locationHelper = null;
                    }
                }
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        // Only the first element of the array, the phone, is used here.
        String[] userInfo = getArguments().getStringArray("UserInfo");
        if (userInfo != null) {
            phone = userInfo[0];
        }
        Logger.info(logTag, "mPhone = " + phone);
        // Analytics event for entering this page; onResume and onPause mark the same page name.
        MobclickAgent.onEvent(activity, "LR09");
        rootView7 = inflater.inflate(R.layout.ora_register_fragment3, container, false);
        // Must run after inflating, since initDispatcher looks every view up in rootView7.
        initDispatcher();
        return rootView7;
    }

    @Override
    public void refresh() {
        // peekDecorView returns null when the window has no decor yet, so the keyboard is hidden
        // only when one exists, then the exit confirmation is shown.
        View view = activity.getWindow()
                .peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity
                    .getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        showExitDialog();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    public void saveFirstCard(String cardname, String phone) {
        /*
         * 把手机号码转成名片存入数据库
		 */
        if (cardInfo == null)
            cardInfo = new CardInfo();
        // The login record's user name becomes the card title and also names the preferences file
        // "UserInfo_" plus that id, where the is_register flag is written.
        ItemEntity itemEntity = LoginDataReader.loadLoginData(activity);
        String clientId = itemEntity.getMUserName();
        cardInfo.setTitle(clientId);
        cardInfo.setPrimary(true);
        cardInfo.setLevel(1);
        cardInfo.setName(cardname);
        cardInfo.setMobile(getResources().getString(R.string.card_edit_bottom_menu_name));
        cardInfo.setWeibo(CardCodes.getBackCode(1));

        // The entered name is stored as a single primary item under the name label, with input
        // type 8 and OCR type 3.
        CardItem primaryItem = new CardItem();
        primaryItem.setPrimary(false);
        primaryItem.setInputType(8);
        primaryItem.setOcrType(3);
        primaryItem.setLabel(getResources().getString(R.string.card_edit_bottom_menu_name));
        primaryItem.setValue(cardname);
        List<CardItem> list = new ArrayList<>();
        list.add(primaryItem);
        cardInfo.setPrimaryItems(list);
        // The phone, formatted for display, is stored as the only entry of the card's email item
        // list, under the mobile-phone label with input type 0.
        CardItem labelItem = new CardItem();
        labelItem.setInputType(0);
        String formatPhone = StringUtils2.formatPhoneNumber(getContext(), phone);
        labelItem.setValue(formatPhone);
        labelItem.setLabel(getResources().getString(R.string.card_edit_bottom_menu_mobilephone));
        List<CardItem> list2 = new ArrayList<>();
        list2.add(labelItem);
        cardInfo.setEmails(list2);
        // A random UUID gives each saved card its own card code.
        String cardcode = UUID.randomUUID().toString();
        cardInfo.setCardCode(cardcode);
        // Longitude is stored in the zip code field and latitude in the group name field as
        // strings, for example "0.0" and "0.0" when no fix came; the photo URL field then holds
        // both again as JSON string values.
        cardInfo.setZipCode(longitude + "");
        cardInfo.setGroupName(latitude + "");
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("latitude", cardInfo.getGroupName());
            jObject.put("longitude", cardInfo.getZipCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cardInfo.setPhotoUrl(jObject.toString());
        // cardManager is created in onActivityCreated, so this method must not run before that.
        long cardid = cardManager.insertCard(cardInfo);
        Logger.info(logTag, "saveFirstCard card id = " + cardid);
        PreferencesHelper prefs = new PreferencesHelper(activity, "UserInfo_"
                + clientId);
        //表示注册成功
        prefs.putBoolean("is_register", true);
        // Reads the flag back only to log it.
        Logger.info(
                logTag,
                "saveFirstCard and set flag = "
                        + prefs.getBoolean("is_register", false));
    }

    public void initDispatcher() {

        // The name layout is clickable only so a tap outside the field hides the keyboard (see
        // onClick).
        nameLayout = (LinearLayout) rootView7.findViewById(R.id.reg_name_layout);
        nameLayout.setOnClickListener(this);
        titleImageView = (ImageView) rootView7
                .findViewById(R.id.title_imageview);
        nameTipView = (TextView) rootView7.findViewById(R.id.register_name_tip);
        nameEdit = (ClearEditText) rootView7.findViewById(R.id.register_name);
        registerButton = (Button) rootView7.findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);
        // onClick makes the button unclickable once a save starts, so a second tap can't insert a
        // second card.
        registerButton.setClickable(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // saveFirstCard depends on this model, and the location listener started here supplies the
        // coordinates it stores.
        cardManager = new MyCardModel(activity);
        initLocation();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before anything else runs.
        if (DimenUtil.isFastClick(v))
            return;
        View view = activity.getWindow().peekDecorView();
        switch (v.getId()) {
            case R.id.register_button: {
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The name is trimmed first, so a blank or whitespace-only entry shows the input
                // prompt and nothing is saved.
                name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.reg_name_input));
                } else {
                    // Offline, only a toast is shown and the button stays clickable. Online, the
                    // card is saved locally before any server reply is awaited.
                    if (NetworkUtils.isNetworkConnected(activity)) {
                        registerButton.setClickable(false);
                        saveFirstCard(name, phone);
                        if (getActivity() != null) {
                            // The contacts sync is started only while the fragment is still
                            // attached to an activity.
                            SyncLauncher.startSyncType(getActivity(), "contacts");
                        }
                        if (exitDialog != null)
                            exitDialog.dismiss();
                        Logger.debug(logTag, "SPUtils.getLoginShowBind = " + SpUtils.getShowBind(activity));

                        // A cached value of 1 skips the server check; any other value, including
                        // one never set, goes through checkEdition.
                        if (SpUtils.getShowBind(activity) == 1) {
                            RegisterFragment4 fragment = new RegisterFragment4();
                            ((OraRegLoginActivity) activity).showFragment(fragment, phone);
                        } else {
                            checkEdition();
                        }
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                }
                // Logged on every register tap that passes the fast-click check, whatever its
                // outcome.
                MobclickAgent.onEvent(activity, "LR0902");
            }
            break;
            case R.id.reg_name_layout:
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LR09");
        // The dialog is dismissed and dropped so it does not stay up while the screen is paused;
        // the keyboard is hidden as well.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        View view = activity.getWindow()
                .peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity
                    .getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LR09");
    }

    @Override
    public void onDestroyView() {
        // Releases the location helper if the one-shot listener has not already done so.
        if (locationHelper != null) {
            locationHelper.onDestroy();
            locationHelper = null;
        }
        super.onDestroyView();
    }
}
