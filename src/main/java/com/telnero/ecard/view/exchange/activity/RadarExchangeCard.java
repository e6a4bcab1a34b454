/*
 * Runs a full-screen radar exchange screen: after confirming the user has a card, it gets a
 * location fix and registers the card on the server's map with that position. It then polls the
 * server for nearby cards and shows them in a horizontal list. MainHandler drives the poll:
 * startTimer sets timerRunning and posts the STOPTIMER tick, which fetches the list and reposts
 * itself every freshTime milliseconds until timerRunning is cleared or the messages are removed. A
 * separate countdown handler ticks once a second while no card has arrived and ends the screen
 * after 60 ticks. An upward swipe sends the listed client ids to the server as an exchange, and
 * each toast shown through showToast closes the activity five seconds later.
 */
package com.telnero.ecard.view.exchange.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.search.OraVoiceSearchView;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.exchange.adapter.CardListAdapter;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.view.exchange.flow.RadarCardLauncher;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarExchangeCard extends EventBusActivity implements CardListAdapter.Listener {
    private final static String TAG = RadarExchangeCard.class.getSimpleName();
    /**
     * Message codes for mainHandler and selectors for showToast; not every code has a case in both
     * places.
     */
    private static final int RADAR_EXCHANGE_JOINRADAR = 0;
    private static final int RADAR_EXCHANGE_NORMAL = 1;
    private static final int RADAR_EXCHANGE_STARTTIMER = 2;
    private static final int RADAR_EXCHANGE_STOPTIMER = 3;
    private static final int RADAR_EXCHANGE_EXCHANGECARD = 4;
    private static final int RADAR_EXCHANGE_SELECTED = 5;
    private static final int RADAR_EXCHANGE_NETWORKERROR = 6;
    private static final int RADAR_EXCHANGE_FINISH = 7;
    private static final int RADAR_EXCHANGE_ADDBLACK_FAIL = 8;
    private static final int RADAR_EXCHANGE_GPS_FAIL = 9;
    private static final int RADAR_EXCHANGE_GPS_START = 10;
    /**
     * Used both as the timeout message code and as its toast selector; at 60000 it cannot collide
     * with codes 0 to 10.
     */
    private static final int RADAR_EXCHANGE_TIMEOUT = 60000;
    private String cardServerId;
    private String serverUrl;
    /**
     * True while the card-list poll is active; the poll tick, startTimer's guard and the list
     * handler all read it, and every stop path clears it to end the loop.
     */
    private boolean timerRunning;
    protected String countdownText;
    private CircleWaveView circleWaveView;
    private HorizontalListView peopleListView;
    private RelativeLayout radarLayout;
    private AnimationDrawable bgAnimation;
    private ImageView scanImageView;
    private AnimationDrawable radarAnimation;
    private ImageView cardImageView;
    private LinearLayout countdownLayout;
    private TextView countdownView;
    private RadarView radarView;
    private TextView peopleCountView;
    /**
     * Poll interval in milliseconds; joinRadarScan replaces it with the server's freshtime seconds
     * times 1000.
     */
    private double freshTime = 1000;
    /**
     * Null until the first non-empty card list arrives; the countdown keeps running only while it
     * is null, and saveCards only replaces it once it exists.
     */
    private List<RadarCardLauncher> cardList;
    private CardListAdapter cardListAdapter;
    private boolean requestingCards;
    private boolean hasCard;
    private CardInfo vCard;
    private boolean fromHomeCard;
    /**
     * Set once a qualifying upward swipe is seen, and stays set across later move events until an
     * exchange begins.
     */
    private boolean gestureTriggered;
    private int touchPointerCount;
    /**
     * Once a swipe has sent an exchange, this blocks a second one for the rest of the screen's
     * life.
     */
    private boolean exchangeStarted;
    private String imagePath;
    private PowerManager.WakeLock wakeLock;
    private int radiusMedium;
    private int radiusSmall;
    private int radiusLarge;
    /**
     * Starting Y of the first and second pointers, compared with later positions to measure the
     * upward swipe.
     */
    private int touchDownY;
    private int touchSecondY;
    /**
     * Seconds left on the radar countdown; each tick decrements it before showing it, so the first
     * tick displays 59.
     */
    private int countdownSeconds = 60;
    private Bitmap cardBitmap = null;
    /**
     * Each MapManager created for a location request is kept here so onDestroy can shut every one
     * down.
     */
    List<MapManager> locationHelpers = new ArrayList<MapManager>();
    private Context context;
    /**
     * Both handlers run on the main thread, so the fields they share are read and written from one
     * thread.
     */
    private MainHandler mainHandler;
    /**
     * Last known position, sent with the join request and with every card-list request.
     */
    private double latitude;
    private double longitude;
    /**
     * Records that onPause stopped an active poll, so onResume restarts polling only in that case.
     */
    private boolean pollingPaused;

    /**
     * Loads the card state before inflating the layout, because hasCard decides between the radar
     * screen and the create-card dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PowerManager pManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The lock is not reference-counted, so a single release in onPause or onDestroy frees it
        // however often acquire ran. ON_AFTER_RELEASE keeps the screen on briefly after release.
        if (null == wakeLock) {
            wakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    TAG);
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        // context also serves as an alive flag: cleanData and onClickQuitRadar null it, and then
        // startTimer, the poll tick and the list handler refuse to act.
        this.context = this;
        // Must exist before any request or toast, because their callbacks and scheduleFinish post
        // to it.
        mainHandler = new MainHandler(this);
        Logger.info(TAG, AppUtil.getUmengChannel(this));
        loadVCardInfo();

        Logger.info(TAG, "onCreate start mImagePath is " + imagePath);
        Logger.debug(TAG, "landscape");
        setContentView(R.layout.activity_radar_exchange_card_portarit);
        if (hasCard) {
            // The token is kept as serverUrl and passed as the second argument of the card-list,
            // exchange, blacklist and quit requests; joinRadarScan fetches its own.
            serverUrl = TokenServiceManager.fetchAccessToken(false);
            initViews();
            // Without location permission nothing joins here; joinRadarScan then runs from
            // onRequestPermissionsResult when request 101 is granted.
            if (PermissionUtils.checkLocationPermissions(this)) {
                joinRadarScan();
            } else {
                Logger.debug(TAG, "PermissionUtil.checkLocationPermission is false");
            }

            // The card image is shown only when the path set by loadVCardInfo names an existing
            // file; a null path skips it.
            File file = imagePath != null ? new File(imagePath) : null;
            if (file != null && file.exists()) {
                showCardImage();
            }
            // The one-second countdown starts whether or not the join could start, so the screen
            // can still time out.
            Message msg = countdownHandler.obtainMessage(1);
            countdownHandler.sendMessageDelayed(msg, 1000);
        } else {
            // Without a card of the user's own, no views are initialised and no poll starts; the
            // dialog's buttons are the way out.
            showCreateCardDialog();
        }
        Logger.info(TAG, "onCreate end");
    }

    /**
     * This function will ask the user to create a card first
     */
    private void showCreateCardDialog() {
        // Both buttons end this activity; only the positive one opens the home screen first.
        final OraDialog.Builder builder = new OraDialog.Builder(this);
        View exchangeView = View.inflate(this, R.layout.exchange_dialog, null);
        builder.setCustomView(exchangeView);
        builder.setNegativeButton(R.string.dialog_info_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.qrcode_create_card, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.startHome(context);
                builder.dismiss();
                finish();

                Logger.info(TAG, "No Self Home Card, Start  .");
            }
        });
        boolean cancelable = false;
        OraDialog dialog = builder.create(cancelable);
        dialog.show();
    }

    /**
     * This function will play the exchange card flash
     */
    private void playExchangeFlash() {
        Logger.info(TAG, "startPlayExchangeFlash");
        // setFillAfter keeps the radar layout in the animation's end state instead of snapping
        // back when it ends.
        final Animation albumAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate_alpha_out);
        albumAnimation.setFillAfter(true);
        radarLayout.startAnimation(albumAnimation);
    }

    /**
     * This function will get gps info
     */
    private void requestGpsLocation() {
        // Each call adds another helper to locationHelpers. A fix is used only while polling is
        // active, and then it also posts an immediate poll tick so the new coordinates are sent
        // right away. A missing fix is only logged, with no toast and no finish.
        Logger.info(TAG, "getGpsInfor StopTimer " + timerRunning);
        MapManager locationHelper = new MapManager(this.getApplication());
        locationHelpers.add(locationHelper);
        locationHelper.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo location) {
                Logger.info(TAG, "getGpsInfor StopTimer " + timerRunning + " mContext " + context + " isFinishing " + RadarExchangeCard.this.isFinishing());
                if (location != null && timerRunning) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    if (context != null || !RadarExchangeCard.this.isFinishing()) {
                        Message msg = mainHandler.obtainMessage(RADAR_EXCHANGE_STOPTIMER);
                        mainHandler.sendMessage(msg);
                    }
                    Logger.info(TAG, "getGpsInfor Latitude " + latitude + " Longitude " + longitude);
                } else {
                    Logger.info(TAG, "getGpsInfor QRCODE_SERVER_GPS_FAIL");
                }
            }
        });
    }

    /**
     * This function will show toast and then schedule finish
     */
    private void showToast(final int resId) {
        // resId is one of this class's codes, not a string resource id. Every call that does not
        // throw ends with scheduleFinish, so even the success toasts close the screen five seconds
        // later.
        Logger.info(TAG, "showToast resId is " + resId);
        try {
            if (RADAR_EXCHANGE_JOINRADAR == resId) {
                ToastUtils.showToast(this, getResources().getString(R.string.radar_exchange_join_failed));
            } else if (RADAR_EXCHANGE_TIMEOUT == resId) {
                ToastUtils.showToast(this, getResources().getString(R.string.radar_exchange_timeout));
            } else if (RADAR_EXCHANGE_NORMAL == resId) {
                ToastUtils.showToast(this, getResources().getString(R.string.radar_exchange));
            } else if (RADAR_EXCHANGE_EXCHANGECARD == resId) {
                ToastUtils.showToast(this, context.getResources().getString(R.string.radar_exchange_success));
            } else if (RADAR_EXCHANGE_SELECTED == resId) {
                // The format argument is the number of cards being exchanged, read from cardList
                // at the time of the call.
                ToastUtils.showToast(this, context.getResources().getString(R.string.radar_exchange_start, cardList.size()));
            } else if (RADAR_EXCHANGE_NETWORKERROR == resId) {
                ToastUtils.showToast(this, getResources().getString(R.string.err_no_network_wait));
            } else if (RADAR_EXCHANGE_ADDBLACK_FAIL == resId) {
                ToastUtils.showToast(this, getResources().getString(R.string.radar_exchange_add_black_fail));
            } else if (RADAR_EXCHANGE_GPS_FAIL == resId) {
                ToastUtils.showToast(this, getResources().getString(R.string.radar_exchange_gps_fail));
            }
            scheduleFinish();
        } catch (Exception e) {
            Logger.info(TAG, "showToast e " + e);
        }
    }

    /**
     * This function will start exchange card.
     */
    private void startExchangeCard(String clientId) {
        // clientId is the comma-joined list built by onTouchEvent; a success is only logged
        // because the caller has already shown its toast and scheduled the finish.
        Logger.info(TAG, "startExchangeCard clientId is " + clientId);
        RequestParams param = new RequestParams();
        param.put("act", "mapfriend");
        param.put("clientid", clientId);
        ApiClient.postRadar(context, serverUrl,
                param,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.info(TAG, "startExchangeCard onSuccess response=" + response.toString() + "status" + statusCode);
                        try {
                            if (Integer.parseInt(response.getJSONObject("head").getString("status")) == 0) {
                                Logger.info(TAG, "startExchangeCard onSuccess ");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.info(TAG, "startExchangeCard onFailure statusCode " + statusCode);
                        // The network toast also schedules a finish, so the screen closes whether
                        // or not the exchange request got through.
                        showToast(RADAR_EXCHANGE_NETWORKERROR);
                    }
                }
        );
    }

    /**
     * This function will show how many person in the radar
     */
    private void showCountPeople(int countPeople) {
        // A non-zero count swaps the radar for the count text: the waves and background stop, and
        // the radar views and countdown hide. Zero clears the text with INVISIBLE, which keeps its
        // layout space, and leaves the radar views as they are.
        Logger.info(TAG, "showCountPeople countPeople " + countPeople);
        if (0 != countPeople) {
            peopleCountView.setVisibility(View.VISIBLE);
            stopAnimations();
            hideRadarViews();
            countdownLayout.setVisibility(View.GONE);
            String sCount = context.getResources().getString(R.string.person, countPeople);
            peopleCountView.setText("" + sCount);
        } else {
            peopleCountView.setVisibility(View.INVISIBLE);
            peopleCountView.setText("");
        }
    }

    /**
     *  This function will add a person into black list
     */
    private void addBlackContact(String clientId) {
        // Either outcome calls startTimer, which acts only if onRemoveClick or another stop path
        // has cleared timerRunning; a reply with a non-zero status leaves polling stopped.
        Logger.info(TAG, "addRadarExchangeBlack clientId is " + clientId + " stopTimer " + timerRunning);
        RequestParams param = new RequestParams();
        param.put("clientid", clientId);
        ApiClient.addRadarBlack(context, serverUrl,
                param,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.info(TAG, "addRadarExchangeBlack onSuccess response=" + response.toString() + "status" + statusCode);
                        try {
                            if (Integer.parseInt(response.getJSONObject("head").getString("status")) == 0) {
                                Logger.info(TAG, "addRadarExchangeBlack onSuccess");
                                startTimer();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.info(TAG, "addRadarExchangeBlack onFailure statusCode " + statusCode);
                        startTimer();
                    }
                }
        );
    }

    /**
     *This function will  initlize views
     */
    private void initViews() {
        // Must run before the first countdown tick, which uses countdownView, countdownLayout and
        // scanImageView without null checks.
        scanImageView = (ImageView) findViewById(R.id.image);
        scanImageView.setVisibility(View.GONE);
        // The casts assume the layout's drawables are AnimationDrawables; the scan animation runs
        // while its view stays hidden until a list arrives or the countdown ends.
        radarAnimation = (AnimationDrawable) scanImageView.getDrawable();
        radarAnimation.start();
        cardImageView = (ImageView) findViewById(R.id.vcard_imageview);
        peopleCountView = (TextView) findViewById(R.id.showPeopleCount);
        peopleListView = (HorizontalListView) findViewById(R.id.listPeople);
        radarLayout = (RelativeLayout) findViewById(R.id.radra_layout);
        ImageView bgImgView = (ImageView) findViewById(R.id.bg_imageview);
        bgAnimation = (AnimationDrawable) bgImgView.getDrawable();
        bgAnimation.start();

        circleWaveView = (CircleWaveView) findViewById(R.id.circleview);

        countdownLayout = (LinearLayout) findViewById(R.id.countdown_layout);
        countdownView = (TextView) findViewById(R.id.countdown);
        countdownView.setText("60s");

        radarView = (RadarView) findViewById(R.id.radarview);
        // Converts dp radii to pixels so the radar keeps the same physical size on screens of
        // different density.
        radiusMedium = (int) DimenUtil.dpToPx(context, 200);
        radiusSmall = (int) DimenUtil.dpToPx(context, 170);
        radiusLarge = (int) DimenUtil.dpToPx(context, 240);
        radarView.setCenterAndRadius(0, radiusSmall, radiusLarge);
    }

    /**
     * This function will stop animations
     */
    private void stopAnimations() {
        // The isRunning check skips stopping a background animation that has already stopped; the
        // null checks let the countdown call this at any time.
        if (bgAnimation != null) {
            if (bgAnimation.isRunning()) {
                bgAnimation.stop();
            }
        }
        if (circleWaveView != null) {
            circleWaveView.stopWave();
        }
    }

    /**
     * This function will hide radar views
     */
    private void hideRadarViews() {
        // Counterpart of showRadarViews; the countdown and showCountPeople switch between the two
        // states.
        if (circleWaveView != null) {
            circleWaveView.setVisibility(View.GONE);
        }

        if (radarView != null) {
            radarView.setVisibility(View.GONE);
        }

        if (circleWaveView != null) {
            circleWaveView.setVisibility(View.GONE);
        }
    }

    /**
     * This function will show radar views
     */
    private void showRadarViews() {
        if (circleWaveView != null) {
            circleWaveView.setVisibility(View.VISIBLE);
        }

        if (radarView != null) {
            radarView.setVisibility(View.VISIBLE);
        }

        if (circleWaveView != null) {
            circleWaveView.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  This function will get vcard inforamtion
     */
    private void loadVCardInfo() {
        // hasCard comes from the model whether or not an extra is present. Without a card_id
        // extra, vCard, cardServerId and imagePath stay null, so the join request carries no card
        // id and the card image is skipped. imagePath is taken from the card's getLastName value
        // and later decoded as a file path.
        Logger.info(TAG, "getVcardInfor");
        MyCardModel cardModel = new MyCardModel(this);
        hasCard = cardModel.hasMyCard();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("card_id")) {
            vCard = cardModel.getCard(intent.getLongExtra("card_id", -1));
            cardServerId = vCard.getServerId();
            imagePath = vCard.getLastName();
            fromHomeCard = intent.getBooleanExtra("fromHomeCardActivity", false);
        }
        Logger.info(TAG, "getCardId vCardId is " + cardServerId + " mImagePath " + imagePath + " isLand " + fromHomeCard);
    }

    /**
     * This function will schedule finish after time ellapse
     */
    private void scheduleFinish() {
        // The FINISH message runs cleanData before finishing; onDestroy removes it if the screen
        // closes first.
        Message msg = mainHandler.obtainMessage(RADAR_EXCHANGE_FINISH);
        mainHandler.sendMessageDelayed(msg, 5000);
    }

    /**
     * This function will start a timer
     */
    private void startTimer() {
        // Starts the poll at most once: the guard ignores calls while polling is active or after
        // context was nulled. The first tick is sent immediately rather than after freshTime.
        Logger.info(TAG, "startTimer mContext " + context);
        if (!timerRunning && context != null) {
            timerRunning = true;
            Message msg = mainHandler.obtainMessage(RADAR_EXCHANGE_STOPTIMER);
            mainHandler.sendMessage(msg);
        } else {
            Logger.info(TAG, "Timer is working.");
        }
    }

    /**
     * This function will join radar
     */
    private void joinRadarScan() {
        // One location fix, then a cardaddmap request with the card's server id and coordinates.
        // Status 0 sets the poll interval and starts polling; status 1 or a failed request shows
        // the join-failed toast, which closes the screen; any other status does nothing.
        Logger.info(TAG, "joinRadarScan mVCardId is " + cardServerId);
        MapManager locationHelper = new MapManager(this.getApplicationContext());
        locationHelpers.add(locationHelper);
        locationHelper.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo location) {
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    RequestParams param = new RequestParams();
                    param.put("act", "cardaddmap");
                    param.put("vcardid", cardServerId);
                    param.put("latitude", latitude);
                    param.put("longitude", longitude);
                    ApiClient.postRadar(context, TokenServiceManager.fetchAccessToken(false),
                            param,
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    Logger.info(TAG, "joinRadarScan onSuccess response=" + response.toString() + " status " + statusCode);
                                    try {
                                        JSONObject jHead = response.getJSONObject("head");
                                        if (Integer.parseInt(jHead.getString("status")) == 0) {
                                            JSONObject body = response.getJSONObject("body");
                                            if (body.has("freshtime")) {
                                                // freshtime is in seconds: a value of "2.5" gives
                                                // 2500 ms; without it the interval falls back to one
                                                // second.
                                                freshTime = Double.parseDouble(body.getString("freshtime")) * 1000;
                                            } else {
                                                freshTime = 1000;
                                            }
                                            // The list is fetched once here, and startTimer's
                                            // immediate tick fetches it again; after that, ticks
                                            // follow every freshTime.
                                            getRadarCardList();
                                            startTimer();
                                            Logger.info(TAG, "joinRadarScan onSuccess freshTime is " + freshTime);
                                        } else if (Integer.parseInt(jHead.getString("status")) == 1) {
                                            showToast(RADAR_EXCHANGE_JOINRADAR);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    Logger.info(TAG, "joinRadarScan onFailure statusCode " + statusCode + " errorResponse " + errorResponse);
                                    showToast(RADAR_EXCHANGE_JOINRADAR);
                                }
                            }

                    );
                } else {
                    // No location means the GPS-failed toast, which closes the screen after five
                    // seconds.
                    showToast(RADAR_EXCHANGE_GPS_FAIL);
                }
                if (location != null) {
                    Logger.info(TAG, "mLatitude " + location.getLatitude() + " mLongitude " + location.getLongitude());
                }
            }
        });
    }

    /**
     *  This function will quit radar
     */
    private void quitRadarScan() {
        // Asks the server to drop this user from the map; the result is only logged, since each
        // caller finishes the screen right after.
        Logger.info(TAG, "quitRadarScan");
        RequestParams param = new RequestParams();
        param.put("act", "quitmap");
        ApiClient.postRadar(context, serverUrl,
                param,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.info(TAG, "quitRadarScan onSuccess response=" + response.toString() + "status" + statusCode);
                        try {
                            if (Integer.parseInt(response.getJSONObject("head").getString("status")) == 0) {
                                Logger.info(TAG, "quitRadarScan onSuccess");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.info(TAG, "quitRadarScan onFailure statusCode " + statusCode);
                    }
                }
        );
    }

    /**
     * This function will show card image
     */
    private void showCardImage() {
        // Uses the first bitmap that decodes: imagePath, then the path in getDisplayNickname, then
        // the bundled default card background.
        Logger.info(TAG, "showCardImage");
        if (cardImageView != null) {
            RelativeLayout.LayoutParams vcardParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (!TextUtils.isEmpty(imagePath)) {
                cardBitmap = BitmapFactory.decodeFile(imagePath);
            }
            // vCard is set here, because onCreate calls this only when imagePath, which comes from
            // vCard, names an existing file.
            if (cardBitmap == null && !TextUtils.isEmpty(vCard.getDisplayNickname())) {
                cardBitmap = BitmapFactory.decodeFile(vCard.getDisplayNickname());
            }

            if (cardBitmap == null) {
                cardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_card_bg);
            }
            Logger.info(TAG, "bitmapWidth " + cardBitmap.getWidth() + " bitmapHeight " + cardBitmap.getHeight() + " cardBitmap " + cardBitmap);
            // Portrait bitmaps are turned -90 degrees so the wider side runs across the screen.
            if (cardBitmap.getHeight() > cardBitmap.getWidth()) {
                cardBitmap = rotateBitmap(-90, cardBitmap);
            }
            Logger.info(TAG, "oritation " + fromHomeCard);
            vcardParams.width = dm.widthPixels;
            // Keeps the aspect ratio at full screen width: a 1000x600 bitmap on a 1080 px wide
            // screen gets height 1080*600/1000 = 648. Multiplying first avoids integer truncation.
            vcardParams.height = vcardParams.width * cardBitmap.getHeight() / cardBitmap.getWidth();
            cardImageView.setLayoutParams(vcardParams);
            cardImageView.setImageBitmap(cardBitmap);
            Logger.info(TAG, "showCardImage != null");
        }
    }

    /**
     * This function will clear data
     */
    private void cleanData() {
        // Nulling context and peopleListView makes any list response still in flight return early,
        // and makes startTimer and the poll tick refuse to run.
        Logger.info(TAG, "cleanData");
        timerRunning = false;
        cardList = null;
        peopleListView = null;
        context = null;
    }

    /**
     * This function will get card list
     */
    private void getRadarCardList() {
        // Requests cards around the current coordinates with m set to 500; the handler ignores the
        // reply once the screen is closing or cleanData has run.
        Logger.info(TAG, "getRadarCardList is working " + requestingCards + " stopTimer " + timerRunning);
        requestingCards = true;
        RequestParams param = new RequestParams();
        param.put("act", "getmapcardlist");
        param.put("m", "500");
        param.put("latitude", latitude);
        param.put("longitude", longitude);
        ApiClient.postRadar(context, serverUrl,
                param,
                new JsonResponseHandler() {
                    @Override
                    public void handleSuccess(int statusCode, HashMap<String, Object> responseObjects) {
                        super.handleSuccess(statusCode, responseObjects);
                        Logger.info(TAG, "getRadarCardList onSuccess status" + statusCode + " stopTimer " + timerRunning + " responseObjects is " + responseObjects);
                        if (context == null || RadarExchangeCard.this.isFinishing() || peopleListView == null) {
                            Logger.info(TAG, "mContext " + context + " isFinishing " + RadarExchangeCard.this.isFinishing() + " hListView " + peopleListView);
                            return;
                        }
                        if (responseObjects.containsKey("body")) {
                            JSONObject body = (JSONObject) responseObjects.get("body");
                            if (body.has("numfound")) {
                                try {
                                    int numfound = body.getInt("numfound");
                                    Logger.info(TAG, "mCardList " + cardList);
                                    // Only a non-empty reply that carries a list and arrives while
                                    // polling updates the UI; a reply after polling stopped, for
                                    // example during an exchange, is ignored.
                                    if (numfound > 0 && body.has("list") && timerRunning) {
                                        JSONArray list = body.getJSONArray("list");
                                        // The first non-empty reply builds cardList, the adapter
                                        // and the list view; later replies go through the
                                        // adapter's updateData instead.
                                        if (cardList == null) {
                                            Logger.info(TAG, "mCardList == null");
                                            cardList = new ArrayList<RadarCardLauncher>();
                                            // At most 20 entries are taken: numfound 35 gives
                                            // indexes 0 to 19, and numfound 3 gives 0 to 2.
                                            for (int i = 0; i < numfound && i < 20; i++) {
                                                Logger.info(TAG, "i is " + i);
                                                JSONObject vcard = (JSONObject) list.get(i);
                                                RadarCardLauncher radarCardLauncher = new RadarCardLauncher();
                                                // hint holds the contact name, label the client id
                                                // and note the avatar value; label is what the
                                                // exchange and blacklist requests send.
                                                radarCardLauncher.setHint(vcard.getString("contact_name"));
                                                radarCardLauncher.setLabel(vcard.getString("clientid"));
                                                radarCardLauncher.setNote(vcard.getString("avatar"));

                                                Logger.info(TAG, "avatarUrl is " + vcard.getString("avatar"));
                                                cardList.add(radarCardLauncher);
                                            }
                                            Logger.info(TAG, "getRadarExchangeCardList size is " + cardList.size() + " StopTimer " + timerRunning);
                                            cardListAdapter = new CardListAdapter(context, peopleListView, RadarExchangeCard.this, cardList);
                                            // resizeListView reads cardListAdapter and
                                            // peopleListView, so it runs after the adapter is
                                            // created.
                                            resizeListView();
                                            peopleListView.setAdapter(cardListAdapter);
                                            showCountPeople(cardList.size());
                                            cardListAdapter.notifyDataSetChanged();
                                        } else {
                                            Logger.info(TAG, "mCardList != null mContext " + context);
                                            cardListAdapter.updateData(numfound, list);
                                            resizeListView();
                                            showCountPeople(cardList.size());
                                        }
                                    } else if (timerRunning) {
                                        Logger.info(TAG, "numfound is 0");
                                        if (cardListAdapter != null) {
                                            resizeListView();
                                            cardListAdapter.updateData(numfound, null);
                                            showCountPeople(cardList.size());
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Logger.debug(TAG, "JSON Exception found");
                                }
                            }
                        }
                        requestingCards = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.info(TAG, "getRadarExchangeCardList onFailure statusCode " + statusCode + " errorResponse " + errorResponse);
                    }

                }
        );
    }

    /**
     * This function will rotate bitmap
     */
    public Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        // filter=true smooths pixels during rotation; the bitmap passed in is not recycled here.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Logger.debug(TAG, "angle2=" + angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Besides the default back handling, it leaves the server map and stops the poll loop before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.info(TAG, "onBackPressed");
        quitRadarScan();
        timerRunning = false;
        mainHandler.removeMessages(RADAR_EXCHANGE_STOPTIMER);
        finish();
    }

    /**
     * One-second countdown on the main thread: message 1 reposts itself only while no card list
     * exists. Once cards arrive, it shows the scan image, hides the radar and resets to 60 without
     * reposting, so the countdown stops for good. At 0 it posts the timeout to mainHandler, which
     * toasts, quits the map and finishes.
     */
    final Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countdownSeconds--;
                    countdownText = getResources().getString(R.string.radar_cound_down, countdownSeconds);
                    countdownView.setText(countdownText);
                    Logger.info(TAG, "size is " + cardList + " mRecLen " + countdownSeconds);
                    if (countdownSeconds > 0) {
                        if (cardList == null) {
                            Message msg1 = countdownHandler.obtainMessage(1);
                            countdownHandler.sendMessageDelayed(msg1, 1000);
                            // Replaces the formatted text set above with the plain seconds, for
                            // example "42s".
                            countdownView.setText(countdownSeconds + "s");
                            countdownLayout.setVisibility(View.VISIBLE);
                            showRadarViews();
                            scanImageView.setVisibility(View.GONE);
                        } else {
                            countdownView.setText("");
                            countdownLayout.setVisibility(View.GONE);
                            stopAnimations();
                            hideRadarViews();
                            scanImageView.setVisibility(View.VISIBLE);
                            countdownSeconds = 60;
                        }
                    } else {
                        countdownHandler.removeMessages(1);
                        countdownView.setText("");
                        countdownLayout.setVisibility(View.GONE);
                        stopAnimations();
                        hideRadarViews();
                        scanImageView.setVisibility(View.VISIBLE);
                        Message timeoutMessage = mainHandler.obtainMessage(RADAR_EXCHANGE_TIMEOUT);
                        mainHandler.sendMessage(timeoutMessage);
                        Logger.info(TAG, "timeout");
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage also run, which does nothing on a plain
            // Handler.
            return false;
        }
    });

    /**
     *This function will destory data
     */
    @Override
    protected void onDestroy() {
        // Releases what the screen holds: animation frames, location helpers, the card bitmap and
        // the wake lock. Removing all messages from both handlers keeps a pending poll tick,
        // finish, timeout or countdown tick from running on a destroyed activity.
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        if (radarAnimation != null) {
            radarAnimation.stop();
            OraVoiceSearchView.recycleAnimationDrawable(radarAnimation);
        }
        if (bgAnimation != null) {
            OraVoiceSearchView.recycleAnimationDrawable(bgAnimation);
        }
        for (MapManager locationHelper : locationHelpers) {
            locationHelper.onDestroy();
        }
        if (null != cardBitmap) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
        if (radarLayout != null) {
            radarLayout.clearAnimation();
        }
        timerRunning = false;
        exchangeStarted = false;
        cardList = null;
        cardListAdapter = null;
        peopleListView = null;
        if (null != mainHandler) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (null != countdownHandler) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Adapter callback for a removed person: blacklists the client id and refreshes the count from
     * cardList, which exists because the adapter is created only together with it.
     */
    @Override
    public void onContactRemoved(String label) {
        Logger.info(TAG, "deleteContact clientId " + label);
        addBlackContact(label);
        showCountPeople(cardList.size());
    }

    /**
     * Replaces the list only when one already exists, so the first reply still takes the branch
     * that creates the adapter.
     */
    @Override
    public void saveCards(List<RadarCardLauncher> newCardList) {
        if (cardList != null) {
            Logger.info(TAG, "updateCardList");
            cardList = newCardList;
        }
    }

    /**
     * Holds the activity weakly so pending delayed messages, such as the five-second finish or the
     * next poll tick, do not keep a destroyed activity in memory; messages that arrive after it is
     * collected are dropped.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<RadarExchangeCard> cardRef;

        MainHandler(RadarExchangeCard service) {
            cardRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final RadarExchangeCard service = cardRef.get();
            if (service == null) {
                return;
            }
            Logger.debug(TAG, "mainHandler handleMessage msg=" + msg + " StopTimer " + service.timerRunning);
            // Prepared for the poll tick below; the STOPTIMER case is the only one that sends it.
            Message msgs = service.mainHandler.obtainMessage(RADAR_EXCHANGE_STOPTIMER);
            switch (msg.what) {
                // A location refresh is requested only while polling is active.
                case RADAR_EXCHANGE_GPS_START:
                    if (service.timerRunning) {
                        service.requestGpsLocation();
                    }
                    break;
                case RADAR_EXCHANGE_STARTTIMER:
                    Logger.info(TAG, "RADAR_EXCHANGE_STARTTIMER");
                    service.startTimer();
                    break;
                case RADAR_EXCHANGE_TIMEOUT:
                    service.showToast(RADAR_EXCHANGE_TIMEOUT);
                    service.quitRadarScan();
                    service.finish();
                    break;
                case RADAR_EXCHANGE_FINISH:
                    service.cleanData();
                    service.finish();
                    break;
                case RADAR_EXCHANGE_STOPTIMER:
                    // The poll loop: each tick fetches the list and schedules the next one
                    // freshTime ms later, with the fraction dropped by the int cast (1500.7
                    // becomes 1500). Clearing timerRunning, nulling context or finishing ends the
                    // loop at the next tick.
                    if (service.timerRunning && service.context != null && !service.isFinishing()) {
                        service.getRadarCardList();
                        service.mainHandler.sendMessageDelayed(msgs, (int) service.freshTime);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the horizontal list's width to the sum of its items' natural widths: measure(0, 0)
     * measures each item unconstrained, so three 80 px items give 240 px. getView is called with
     * no view to reuse.
     */
    public void resizeListView() {
        int totalHeight = 0;
        for (int i = 0; i < cardListAdapter.getCount(); i++) {
            View listItem = cardListAdapter.getView(i, null, peopleListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredWidth();
        }
        ViewGroup.LayoutParams params = peopleListView.getLayoutParams();
        Logger.debug(TAG, "onSuccess totalHeight : " + totalHeight);
        params.width = totalHeight;
        peopleListView.setLayoutParams(params);
    }

    /**
     * Pauses the poll loop when a person is removed; addBlackContact restarts it through
     * startTimer once the blacklist request returns.
     */
    @Override
    public void onRemoveClick() {
        timerRunning = false;
        mainHandler.removeMessages(RADAR_EXCHANGE_STOPTIMER);
    }

    /**
     * Nulling context first makes any list response still in flight, and any startTimer call, bail
     * out before the screen finishes.
     */
    public void onClickQuitRadar(View v) {
        Logger.info(TAG, "onClickQuitRadar");
        timerRunning = false;
        context = null;
        mainHandler.removeMessages(RADAR_EXCHANGE_STOPTIMER);
        mainHandler.removeCallbacks(null);
        quitRadarScan();
        finish();
    }

    /**
     * Recognises an upward swipe: one finger moving up at least 120 px from its down point, or two
     * fingers each moving up 120 px from their own down points. Screen Y grows downward, so down
     * minus current is positive when moving up: down at 900 and now at 760 gives 140.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.info(TAG, "onTouchEvent");
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = y;
                touchPointerCount = 1;
                Logger.info(TAG, "ACTION_DOWN  mOldOneY " + touchDownY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.info(TAG, "ACTION_POINTER_DOWN");
                touchSecondY = y;
                touchPointerCount++;
                Logger.info(TAG, "ACTION_DOWN  mOldOneY " + touchDownY);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Logger.info(TAG, "ACTION_POINTER_UP");
                touchPointerCount--;
                break;
            case MotionEvent.ACTION_UP:
                Logger.info(TAG, "ACTION_UP getEventTime is " + event.getEventTime() + " getDownTime is " + event.getDownTime());
                touchPointerCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchPointerCount == 1) {
                    if ((touchDownY - (int) event.getY()) >= 120) {
                        gestureTriggered = true;
                        Logger.info(TAG, "RADAR_EXCHANGE_ONEHAND ACTION_MOVE true y " + (int) event.getY() + " oldy " + touchDownY);
                    }
                } else if (touchPointerCount == 2) {
                    if ((touchDownY - (int) event.getY(0)) >= 120 && (touchSecondY - (int) event.getY(1)) >= 120) {
                        gestureTriggered = true;
                        Logger.info(TAG, "RADAR_EXCHANGE_TWOHAND ACTION_MOVE true y " + (int) event.getY() + " oldy " + touchDownY);
                    }
                }
                Logger.info(TAG, "ACTION_MOVE mCountMode " + touchPointerCount);
                // The swipe counts only when more than 120 ms have passed since the first finger
                // went down. With a non-empty list and no exchange yet, it stops polling, plays
                // the animation and sends every listed client id.
                if (gestureTriggered && (event.getEventTime() - event.getDownTime()) > 120) {
                    if (cardList != null) {
                        String clientId = null;
                        int cardListSize = cardList.size();
                        if (!exchangeStarted) {
                            if (cardListSize > 0) {
                                Logger.info(TAG, "Begin exchange card, please wait a woment " + cardListSize);
                                // Without a network, the toast is shown but the exchange still
                                // goes ahead, so two finishes end up scheduled.
                                if (!NetworkUtils.isNetworkConnected(context)) {
                                    showToast(RADAR_EXCHANGE_NETWORKERROR);
                                }
                                exchangeStarted = true;
                                gestureTriggered = false;
                                timerRunning = false;
                                playExchangeFlash();
                                mainHandler.removeMessages(RADAR_EXCHANGE_STOPTIMER);
                                if (cardListSize >= 1) {
                                    DeviceInfo.reportRecommendClick("" + cardListSize);
                                    StringBuffer sb = new StringBuffer();
                                    // Joins labels with commas and no trailing comma: labels a, b
                                    // and c build "a,", then "a,b,", then "a,b,c".
                                    for (int i = 0; i <= cardListSize - 1; i++) {
                                        Logger.info(TAG, ">1 clientId is " + cardList.get(i).getLabel());
                                        if (i == cardListSize - 1) {
                                            clientId = sb.append(cardList.get(i).getLabel()).toString();
                                        } else {
                                            clientId = sb.append(cardList.get(i).getLabel()).append(",").toString();
                                        }
                                    }

                                    startExchangeCard(clientId);
                                    // More than one card shows the count-based toast and a single
                                    // card shows the success toast; either one schedules the
                                    // finish.
                                    if (cardListSize > 1) {
                                        showToast(RADAR_EXCHANGE_SELECTED);
                                    } else {
                                        showToast(RADAR_EXCHANGE_EXCHANGECARD);
                                    }
                                }
                            }
                            // The analytics event is sent whenever a list exists and no exchange
                            // had started, even if the list is empty.
                            MobclickAgent.onEvent(context, "RA0102");
                        }
                    }
                }
                break;
            default:
                Logger.info(TAG, "default");
                break;
        }
        // Returning true consumes every event so the rest of the gesture keeps arriving here.
        return true;/* processed */
    }

    /**
     * Request code 101 is the location request: a grant joins the radar, and a denial calls
     * requestGpsLocation, which only acts while polling is active.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 101) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                //Permission has been granted
                joinRadarScan();
            } else {
                //Permission not granted
                requestGpsLocation();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("RA01");
        // Pausing stops the poll, remembers that it did, and releases the screen lock; the
        // countdown handler is not paused and keeps ticking.
        if (timerRunning) {
            pollingPaused = true;
            timerRunning = false;
            mainHandler.removeMessages(RADAR_EXCHANGE_STOPTIMER);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("RA01");
        // Reacquires the lock released in onPause; polling restarts only if onPause stopped it,
        // and startTimer then sends the first tick immediately.
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        if (pollingPaused) {
            pollingPaused = false;
            startTimer();
        }
    }
}
