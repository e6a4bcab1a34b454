/*
 * An Android screen for entering or editing a function card's name, number and validity date, with
 * a two-page pager that shows the card's front image and back view. onCreate reads the launch
 * intent in initData to choose one of four start modes, then builds the title bar and views, and
 * fillCardInfo and setupPages fill the form and pager from the shared functionCard bean. Camera
 * and QR scan results come back through onActivityResult, update functionCard and post messages to
 * a weakly held UiHandler, which refreshes buttons and pages on the main thread. Saving runs
 * checkAndSave, then saveCard, then FunctionCardsModel, whose CardSaveCallback routes the reply
 * back by requestMode. On close, scanned and template-picked cards are handed back as a
 * CardInfoEvent on the bus instead.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.framework.view.viewpager.OraViewPager;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.FunctionCardTemplateFactory;
import com.telnero.ecard.view.functioncards.TemplateSyncTask;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.functioncards.bus.event.CardInfoEvent;
import com.telnero.ecard.view.functioncards.widget.CardBackView;
import com.telnero.ecard.view.functioncards.widget.CardNumberEditText;
import com.telnero.ecard.view.functioncards.widget.ImageTransforms;
import com.telnero.ecard.view.programme.time.ProgrammeTimeFormatter;
import com.telnero.ecard.view.programme.widget.MonthYearCalendarView;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class HotelAndAirTravelEditActivity extends SwipeBackBaseActivity {
    private static final int CAMERA_REQUEST = 100; //跳转到拍照界面的请求码
    /**
     * Request code for QRScanActivity; onActivityResult reads the "scan_qr_result" extra only
     * under this code.
     */
    private static final int REQUEST_CODE_SCAN = 110;
    //ui
    private Context activityContext;
    /**
     * Default title, kept only when initData finds no template or card extra to take the card
     * type's name from.
     */
    private String title = "宇宙无敌会员卡";
    private SimpleTitleBar titleBar;
    private OraViewPager cardViewPager;
    private LinearLayout pageIndicatorLayout; //翻页指示器
    private ImageView rotateImageView;          //旋转按钮
    private ImageView takePhotoImageView;    //拍照按钮（摄像机图标）
    private CardNumberEditText cardNumberEditText; //卡号输入框
    private EditText cardNameEditText;             //卡名输入框
    /**
     * Only one of the two pickers is looked up in initViews, chosen by whether the card type is
     * FLIGHT_CARD; the other stays null, and the validity click handler and checkAndSave use that
     * null to pick the active one.
     */
    private MonthYearCalendarView monthYearCalendarView; //月年选择器（飞行卡）
    private MonthYearCalendarView yearMonthCalendarView; //年月选择器（其他卡）
    private TextView validityTextView; //显示有效期，点击弹出年月选择器
    /**
     * Last date chosen in a picker; in edit mode it is first seeded from the stored millisecond
     * validdate.
     */
    private Calendar validityCalendar;
    private RelativeLayout hintLayout;
    //data
    private FunctionCardBean functionCard;
    /**
     * Set only in start mode 3 when a card extra is present, and holds just the name, number and
     * validdate that onBackRequested compares.
     */
    private FunctionCardBean originalCard; //用于编辑模式下判断内容是否有变化
    private WalletTemplateBean walletTemplate; //标识是来自哪个模板卡片
    /**
     * Set by saveCard just before the request: 24 for an add, 25 for an edit. CardSaveCallback
     * switches on it to choose what to do after success.
     */
    private int requestMode;
    private Dialog savingDialog; //保存中对话框
    /**
     * True for start mode 1; hides the number and validity rows and makes closing the screen
     * submit the card through the bus.
     */
    private boolean isScannedCard;
    /**
     * True only when start mode 0 arrived with a wallet template extra.
     */
    private boolean fromWalletTemplate;
    /**
     * True for start mode 2.
     */
    private boolean fromTemplateSelect;
    /**
     * True for start mode 3; switches closing to a comparison against originalCard and sends saves
     * as edits.
     */
    private boolean isEditMode;
    /**
     * True for a start mode 1 card that has a server id and reports isScanningCard; such a card is
     * saved as an edit with a fresh local id.
     */
    private boolean isScanningCard;
    /**
     * Set whenever the camera returns a back image; passed to editFunctionCard as the back-changed
     * flag together with backRotated, shows the rotate button on the back page and counts as an
     * unsaved change in onBackRequested.
     */
    private boolean saving;
    /**
     * Guards checkAndSave against overlapping saves: saveCard sets it before sending and both
     * callback paths clear it.
     */
    private boolean saving2;
    /**
     * Set when the camera returns a new front image; sent as the front-changed flag and lets the
     * rotate button show on the front for created modes 1 and 2.
     */
    private boolean frontPhotoChanged;
    /**
     * Mirrors whether frontRotateCount is odd, that is, whether the front view currently shows 180
     * degrees.
     */
    private boolean frontRotated; //正面是否被旋转
    private boolean backRotated;
    /**
     * Rotate taps since the last new image; an odd count means the image must be written rotated
     * by 180 degrees. Reset when a new image arrives or after the rotated file is written.
     */
    private int frontRotateCount;
    private int backRotateCount;
    private Dialog exitDialog; //保存失败后的重试对话框
    /**
     * Set only when the camera is opened with start mode -1 (created modes 1 and 2), and consumed
     * by the first front result.
     */
    private boolean shouldClearBackPhoto; //拍照返回正面时是否清除背面的照片
    //ui
    private LinearLayout cardNumberLayout, validityLayout;
    /**
     * Rebuilt by setupPages with the front ImageView at index 0 and the CardBackView at index 1;
     * checkAndSave looks pages up by these indices.
     */
    private ArrayList<View> pageViews;
    /**
     * Kept so that setupPages can detach the previous indicator before adding a new one; otherwise
     * each rebuild would leave another listener on the pager.
     */
    private PageIndicator pageIndicator;
    /**
     * Updated by the page listener and restored by setupPages after each adapter swap;
     * updatePageButtons, rotatePage and the camera button read it to pick a side.
     */
    private int currentPageIndex;
    //handler
    private UiHandler uiHandler = new UiHandler(this);
    /**
     * One shared instance serves every save request and holds the activity only weakly.
     */
    private CardSaveCallback saveCallback = new CardSaveCallback(this);

    /**
     * Expects checkAndSave to have copied the form into functionCard and shown the saving dialog.
     * Without a network it closes the dialog and returns before setting saving2, so the user can
     * press finish again.
     */
    private void saveCard() {
        if(!NetworkUtils.isNetworkAvailable(activityContext)) {
            dismissSavingDialog();
            ToastUtils.showToast(activityContext, R.string.extend_personalpage_network_bad);
            return;
        }
        // Set before the request so that repeated finish taps are ignored by checkAndSave until a
        // callback clears it.
        saving2 = true;
        FunctionCardsModel model = new FunctionCardsModel(activityContext);
        // A card from a scanned server record gets a new local id and hasedit "2" but is sent as
        // an edit, so its success path is case 25.
        if (isScanningCard) {
            functionCard.setLocalcardid(UUID.randomUUID().toString());
            functionCard.setHasedit("2");
            requestMode = 25;
            // Front counts as changed after a new front photo or a rotation; back counts as
            // changed after a new back photo (saving) or a rotation.
            model.editFunctionCard(functionCard, frontPhotoChanged || frontRotated, saving || backRotated, saveCallback);
        } else if(!isEditMode) {
            functionCard.setLocalcardid(UUID.randomUUID().toString());
            requestMode = 24;
            model.addFunctionCard(functionCard, saveCallback);
        } else {
            requestMode = 25;
            model.editFunctionCard(functionCard, frontPhotoChanged || frontRotated, saving || backRotated, saveCallback);
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a closed screen alive; once the
     * activity is collected, replies are dropped.
     */
    private static class CardSaveCallback implements FuncCardResponseCallback {
        private final WeakReference<HotelAndAirTravelEditActivity> activityRef;
        CardSaveCallback(HotelAndAirTravelEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(int errorCode, JsonResponseUtil.ErrorInfo errorInfo, JSONObject data) {
            HotelAndAirTravelEditActivity activity = activityRef.get();
            if(activity != null) {
                activity.saving2 = false;
                activity.uiHandler.sendEmptyMessage(UiHandler.MSG_SAVE_FAIL);
            }
        }

        @Override
        public void onResponseWithTag(int errorCode, JSONObject data, Object tag) {
            HotelAndAirTravelEditActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            switch (activity.requestMode) {
                // After an edit, the saved bean is returned as the result with RESULT_OK and the
                // screen closes; a scanned server card also posts a CardCloseEvent on the bus
                // first.
                case 25:
                    activity.saving2 = false;
                    activity.uiHandler.sendEmptyMessage(UiHandler.MSG_SAVE_SUCCESS);
                    if (activity.isScanningCard) {
                        RxBus.getInstance().post(new CardCloseEvent(3000L, ""));
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("function_card_bean_forresult", (FunctionCardBean) tag);
                    activity.setResult(RESULT_OK, resultIntent);
                    activity.finish();
                    break;
                // After an add, a wallet template card (company id set, not edit mode) goes on to
                // FunctionAuthenticationActivity and any other card to MembershipCardShowActivity
                // with is_cardbag_edit; either way this screen closes.
                case 24:
                    activity.saving2 = false;
                    activity.uiHandler.sendEmptyMessage(UiHandler.MSG_SAVE_SUCCESS);
                    if (activity.isWalletTemplateCard()) {
                        Intent intent = new Intent(activity, FunctionAuthenticationActivity.class);
                        intent.putExtra("function_card_bean", (FunctionCardBean)tag);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        Intent intent = new Intent(activity, MembershipCardShowActivity.class);
                        intent.putExtra("function_card_bean", (FunctionCardBean)tag);
                        intent.putExtra("is_cardbag_edit", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    break;
            }
        }
    }

    /**
     * Returns at once when the template has no server id. Otherwise a locally stored template with
     * that id replaces the in-memory one; if none exists, a download starts and its result reaches
     * the UI through the handler.
     */
    private void loadWalletTemplate() {
        if(StringUtils2.isBlank(walletTemplate.getServerId())) {
            return;
        }
        WalletTemplateBean localWalletTemplate = FunctionCardsModel.getWalletTemplate(this, walletTemplate.getServerId());
        if(localWalletTemplate != null) {
            walletTemplate = localWalletTemplate;
        } else {
            downloadTemplate();
        }
    }

    /**
     * The result callback touches only fields and posts to uiHandler, so any view work happens in
     * handleMessage on the main thread.
     */
    private void downloadTemplate() {
        TemplateSyncTask syncTask = new TemplateSyncTask(walletTemplate.getServerId(), new TemplateSyncTask.ResultCallback() {
            @Override
            public void onResult(String serverId, boolean success) {
                Logger.debug("HotelAndAirTravelEditActivity", "download template finish " + serverId);
                if(success) {
                    // On success the stored template is reloaded by the same server id, and the
                    // card's front and back images are pointed at its local files before the
                    // handler is asked to redraw.
                    walletTemplate = FunctionCardsModel.getWalletTemplate(HotelAndAirTravelEditActivity.this, walletTemplate.getServerId());
                    functionCard.setPicpatha(walletTemplate.getLocalPatha());
                    functionCard.setPicpathb(walletTemplate.getLocalPathb());
                    uiHandler.sendEmptyMessage(UiHandler.MSG_DOWNLOAD_TEMPLATE_SUCCESS);
                } else {
                    uiHandler.sendEmptyMessage(UiHandler.MSG_DOWNLOAD_TEMPLATE_FAIL);
                }
            }
        });
        syncTask.start();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a closed activity alive;
     * onDestroy also clears the queue.
     */
    private static class UiHandler extends Handler {
        /**
         * Message codes; they only need to differ from each other.
         */
        public static final int MSG_DOWNLOAD_TEMPLATE_SUCCESS = 816;
        public static final int MSG_DOWNLOAD_TEMPLATE_FAIL = 817;

        public static final int MSG_SAVE_FAIL = 812;
        public static final int MSG_SAVE_SUCCESS = 811;

        public static final int MSG_CAMERA_FRONT_SUCCESS = 813; //拍摄正面返回
        public static final int MSG_CAMERA_BACK_SUCCESS = 814; //拍摄背面返回
        public static final int MSG_CAMERA_FRONT_AND_BACK_SUCCESS = 818;

        public static final int MSG_SCAN_QR_CODE_SUCCESS = 815;

        private final WeakReference<HotelAndAirTravelEditActivity> activityRef;

        public UiHandler(HotelAndAirTravelEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity may already be collected when a delayed message runs; the message is
            // then ignored.
            final HotelAndAirTravelEditActivity activity = activityRef.get();
            if(activity == null) {
                return;
            }
            switch (msg.what) {
                //拍摄后返回
                case MSG_CAMERA_FRONT_SUCCESS:
                    // Buttons are refreshed for the current page, the pager is rebuilt so the new
                    // image path is loaded, and the save button is re-evaluated.
                    activity.updatePageButtons(); //更新按钮状态
                    activity.setupPages();
                    activity.updateSaveButtonState(); //更新保存按钮状态
                    if (activity.fromTemplateSelect && activity.hintLayout != null) {
                        activity.hintLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_CAMERA_BACK_SUCCESS:
                    activity.updatePageButtons(); //更新按钮状态
                    // Makes sure the camera button is visible after a back photo, whatever state
                    // the back page had left it in.
                    if (activity.takePhotoImageView != null && activity.takePhotoImageView.getVisibility() != View.VISIBLE) {
                        activity.takePhotoImageView.setVisibility(View.VISIBLE);
                    }
                    activity.setupPages();
                    activity.updateSaveButtonState(); //更新保存按钮状态
                    if (activity.fromTemplateSelect && activity.hintLayout != null) {
                        activity.hintLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_CAMERA_FRONT_AND_BACK_SUCCESS:
                    activity.updatePageButtons();
                    if (activity.takePhotoImageView != null && activity.takePhotoImageView.getVisibility() != View.VISIBLE) {
                        activity.takePhotoImageView.setVisibility(View.VISIBLE);
                    }
                    activity.setupPages();
                    activity.updateSaveButtonState();
                    if (activity.fromTemplateSelect && activity.hintLayout != null) {
                        activity.hintLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_SCAN_QR_CODE_SUCCESS:
                    // onActivityResult already stored the scanned number in functionCard; this
                    // only copies it into the visible field.
                    activity.cardNumberEditText.setText(activity.functionCard.getCardno());
                    break;
                case MSG_SAVE_FAIL:
                    // The progress dialog is closed first so the retry dialog is not covered by
                    // it.
                    activity.dismissSavingDialog();
                    activity.showExitConfirmDialog();
                    break;
                case MSG_SAVE_SUCCESS:
                    // No further UI work is needed here, because the callback has already started
                    // the next screen and finished.
                    activity.dismissSavingDialog();
                    break;
                case MSG_DOWNLOAD_TEMPLATE_SUCCESS:
                    // Only a card opened from a wallet template redraws; in edit mode the new
                    // paths stay in the bean until the next setupPages.
                    if(activity.fromWalletTemplate) {
                        activity.setupPages();
                    }
                    break;
                case MSG_DOWNLOAD_TEMPLATE_FAIL:
                    // Tells the user the template could not be fetched; checkAndSave will refuse
                    // to save while the template image is missing.
                    com.telnero.ecard.view.settings.utils.ToastUtils.showToast(activity.activityContext, activity.getResources().getString(R.string.functioncard_template_download_fail));
                    break;
            }
        }
    }

    private void showSavingDialog() {
        // The dialog's click listener only dismisses it; saving2 stays set, so a new save still
        // waits for the pending reply.
        savingDialog = LoadingDialogs.showLoading(HotelAndAirTravelEditActivity.this,
                getResources().getString(R.string.function_card_saving), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSavingDialog();
                    }
                });
        savingDialog.show();
    }

    private void dismissSavingDialog() {
        // Tolerates being called before any dialog was created.
        if(savingDialog != null) {
            savingDialog.dismiss();
        }
    }

    /**
     * 保存失败后显示提示对话框
     */
    private void showExitConfirmDialog() {
        // Retry closes this dialog, shows progress again and calls saveCard directly, so the form
        // is not re-read and rotated files are not rewritten a second time; the other button only
        // closes the dialog.
        exitDialog = LoadingDialogs
                .showRepeatDialog(this, null, new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissExitConfirmDialog();
                        // 重新保存
                        showSavingDialog();
                        saveCard();
                    }
                }, new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissExitConfirmDialog();
                    }
                });
        exitDialog.show();
    }

    private void dismissExitConfirmDialog() {
        // Tolerates being called before the dialog was created.
        if(exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    /**
     * Returns how many leading characters of s fit in maxBytes, using byteLength's weights except
     * that spaces weigh nothing. Example with "ab中": maxBytes 3 stops at 中 (weight 4 > 3) and
     * returns 2; maxBytes 4 hits the limit exactly there and returns 3. If the limit is never
     * reached, the whole length is returned.
     */
    public static int indexForByteLimit(String s, int maxBytes) {
        char[] cArr = s.toCharArray();
        int cn = 0;
        int en = 0;
        for (int i = 0; i < cArr.length; i++) {
            char c = cArr[i];
            // Casting to byte keeps the low 8 bits and casting back sign-extends, so only chars 0
            // to 127 come back unchanged and weigh 1; every other char weighs 2.
            byte b = (byte) c;
            if ((char) b != c) {
                cn++;
            } else if (c != " ".charAt(0)) {
                en++;
            }
            if (maxBytes == cn * 2 + en) {
                return i + 1;
            } else if (maxBytes < cn * 2 + en) {
                return i;
            }

        }
        return s.length();
    }

    private void addFrontPage(ArrayList<View> views, String patha) {
        // The front page is a full-size image view stretched to the pager. Glide loads the path
        // with rounded corners, uses the front drawable as placeholder and on error, and has disk
        // caching turned off. Tapping it opens the full-screen viewer.
        ImageView frontPageImage = new ImageView(this);
        frontPageImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frontPageImage.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(activityContext.getApplicationContext()).load(patha)
                .placeholder(R.drawable.front)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false).error(R.drawable.front)
                .transform(new Transformation[]{new ImageTransforms.RoundedCornerTransformation(activityContext)})
                .into(frontPageImage);
        frontPageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreenCardBag();
            }
        });
        views.add(frontPageImage);
    }

    /**
     * Weighs 1 for chars 0 to 127 and 2 for all others; for example "ab中" gives 1 + 1 + 2 = 4, and
     * an empty string gives 0.
     */
    public static int byteLength(String str) {
        char cArr[] = str.toCharArray();
        int cn = 0, en = 0;
        for (char c : cArr) {
            byte b = (byte) c;
            if ((char) b != c) {
                cn++;
            } else {
                en++;
            }
        }
        return en + cn * 2;
    }

    private void addBackPage(ArrayList<View> views, String pathb) {
        // The back view is sized from the pager's layout params. Its add button 1 opens the camera
        // in start mode 3 for the card's type, and the result returns under CAMERA_REQUEST; a tap
        // on the image opens the full-screen viewer.
        ViewGroup.LayoutParams params = cardViewPager.getLayoutParams();
        CardBackView backView = new CardBackView(this, pathb, params.width, params.height, 1);
        backView.setOnAddClickListener(new CardBackView.AddClickListener() {
            @Override
            public void onAddClick(int whichBtn) {
                switch (whichBtn) {
                    case 1: { //拍照按钮
                        // Records an analytics event before opening the camera.
                        com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM03_403");
                        Intent intent = new Intent(HotelAndAirTravelEditActivity.this,
                                FunctionCardCameraActivity.class);
                        intent.putExtra("function_card_start_mode", 3);
                        intent.putExtra("function_card_type", functionCard.getCardType());
                        startActivityForResult(intent, CAMERA_REQUEST);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        backView.setOnBackClickListener(new CardBackView.BackClickListener() {
            @Override
            public void onImageLongClick(String imagePath) {
            }

            @Override
            public void onBackClick() {
                // 打开全屏展示功能卡大图
                openFullscreenCardBag();
            }
        });
        views.add(backView);
    }

    /**
     * Starts from an empty card and template, then the start-mode extra decides which flags are
     * set and where the data comes from. With no extra, or an unknown mode, the empty bean stays
     * and every source flag remains false.
     */
    private void initData() {
        Intent intent = getIntent();
        functionCard = new FunctionCardBean();
        walletTemplate = new WalletTemplateBean();
        if(intent.hasExtra("function_card_edit_start_mode")) {
            switch (intent.getIntExtra("function_card_edit_start_mode", -1)) {
                // Mode 0, new card from a wallet template: it copies the template's description,
                // company id, type and image paths. Certification is 2 when the template has a
                // company id, since edit mode is still false here. The created mode is 1 even
                // without a template extra.
                case 0:
                    if(intent.hasExtra("wallet_template_bean")) {
                        fromWalletTemplate = true;
                        walletTemplate = (WalletTemplateBean)intent.getSerializableExtra("wallet_template_bean");
                        // Runs before the fields are copied so that a locally stored template can
                        // replace the one passed in the intent.
                        loadWalletTemplate();
                        title = FunctionCardType.valueOf(walletTemplate.getCardType()).toChinese();
                        functionCard.setCardname(walletTemplate.getDescription());
                        functionCard.setCertification(isWalletTemplateCard() ? 2 : 0);
                        functionCard.setRuleId(walletTemplate.getCompanyId());
                        functionCard.setModule(walletTemplate.getCardType());
                        functionCard.setPicpatha(walletTemplate.getPicPatha());
                        functionCard.setPicpathb(walletTemplate.getPicPathb());
                    }
                    functionCard.setCardCreatedMode(1);
                    break;
                // Mode 1, scanned card: the name falls back to the type's title when empty, and
                // the created mode becomes 4. It counts as a scanning card only if it also has a
                // server id.
                case 1:
                    if(intent.hasExtra("function_card_bean")) {
                        functionCard = (FunctionCardBean)intent.getSerializableExtra("function_card_bean");
                        title = FunctionCardType.valueOf(functionCard.getCardType()).toChinese();
                        if(functionCard.getCardname() == null
                                || functionCard.getCardname().isEmpty()) {
                            functionCard.setCardname(title);
                        }
                    }
                    isScannedCard = true;
                    if (!TextUtils.isEmpty(functionCard.getServerId()) && functionCard.isScanningCard()) {
                        isScanningCard = true;
                    }

                    functionCard.setCardCreatedMode(4);
                    break;
                // Mode 2, picked from the template list: the template gets the card's type and the
                // factory fills in its paths. The card falls back to the template's local images
                // only when it has no front path. The created mode becomes 2 unless it is already
                // 6.
                case 2:
                    if(intent.hasExtra("function_card_bean")) {
                        functionCard = (FunctionCardBean) intent.getSerializableExtra("function_card_bean");
                        walletTemplate.setCardType(((FunctionCardBean) intent.getSerializableExtra("function_card_bean")).getCardType());
                        FunctionCardTemplateFactory.initTemplatePaths(walletTemplate);
                        functionCard.setModule(walletTemplate.getCardType());
                        if(TextUtils.isEmpty(functionCard.getPicpatha())) {
                            functionCard.setPicpatha(walletTemplate.getLocalPatha());
                            functionCard.setPicpathb(walletTemplate.getLocalPathb());
                        }
                        title = FunctionCardType.valueOf(functionCard.getCardType()).toChinese();
                        if(TextUtils.isEmpty(functionCard.getCardname())) {
                            functionCard.setCardname(title);
                        }
                    }
                    fromTemplateSelect = true;
                    if (functionCard.getCardCreatedMode() != 6) {
                        functionCard.setCardCreatedMode(2);
                    }
                    break;
                case 3:
                    // Mode 3, editing an existing card; a template is loaded only when the card's
                    // tempId is a positive number.
                    isEditMode = true;
                    if(intent.hasExtra("function_card_bean")) {
                        functionCard = (FunctionCardBean) intent.getSerializableExtra("function_card_bean");
                        originalCard = new FunctionCardBean();
                        // originalCard holds a copy of the fields that onBackRequested compares,
                        // so later writes to functionCard do not change it.
                        title = FunctionCardType.valueOf(functionCard.getCardType()).toChinese();
                        // An empty validdate becomes "-1" before the snapshot, so both
                        // originalCard and the display code see "-1" rather than an empty string.
                        if(TextUtils.isEmpty(functionCard.getValiddate())) {
                            functionCard.setValiddate("-1");
                        }
                        originalCard.setCardname(functionCard.getCardname());
                        originalCard.setCardno(functionCard.getCardno());
                        originalCard.setValiddate(functionCard.getValiddate());
                        if(!TextUtils.isEmpty(functionCard.getTempId()) && Long.valueOf(functionCard.getTempId()) > 0) {
                            walletTemplate.setServerId(functionCard.getTempId());
                            loadWalletTemplate();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private void initTitleBar() {
        // The close icon goes through onBackRequested, the same path as the back key. This must
        // run after initData, which decides the title and isWalletTemplateCard, and before
        // initViews, whose listeners call setSaveEnabled on titleBar.
        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackRequested();
            }
        });
        if(isWalletTemplateCard()) {
            // A wallet template card shows the start-link text on the right button; every other
            // card shows the finish text.
            titleBar.setRightText1(getResources().getString(R.string.my_orange_start_link));
        } else {
            titleBar.setRightText1(getResources().getString(R.string.finish));
        }
        titleBar.setTitleText(title);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计点击完成
                if(fromTemplateSelect) {
                    com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM04_107");
                } else if (isScannedCard) {
                    com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM03_405");
                }
                // The network is checked before any dialog is shown; saveCard checks it again
                // before sending.
                if(!NetworkUtils.isNetworkAvailable(activityContext)) {
                    ToastUtils.showToast(activityContext, R.string.extend_personalpage_network_bad);
                    return;
                }
                checkAndSave();
            }
        });
        // The finish button starts disabled until updateSaveButtonState finds the required fields
        // filled.
        setSaveEnabled(false);
    }

    private void initViews() {
        // 正反面 页面卡包
        cardViewPager = (OraViewPager)findViewById(R.id.view_pager);
        //页面变化监听
        cardViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
                updatePageButtons(); //页面改变时更新按钮状态
            }
        });
        //页面指示器
        pageIndicatorLayout = (LinearLayout)findViewById(R.id.linearlayout_viewpager_status);
        //卡号输入框
        cardNumberEditText = (CardNumberEditText) findViewById(R.id.et_card_number_for_hotel);
        // The save state is refreshed first, then the number is capped at 23 chars. The length is
        // checked after trimming but the cut is applied to the untrimmed text; for example, a
        // 25-char number keeps its first 23, the cursor moves to the end and a toast is shown.
        cardNumberEditText.setOnTextChangedListener(new CardNumberEditText.OnCardNumberChangedListener() {
            @Override
            public void onCardNumberChanged(String cardNumber) {
                updateSaveButtonState();
                String str = cardNumber.trim();
                if(str.length() > 23) {
                    cardNumberEditText.setText(cardNumber.substring(0, 23));
                    cardNumberEditText.setSelection(23);
                    ToastUtils.showToast(activityContext,R.string.max_text_length_tip);
                }
            }
        });
        //卡名输入框
        cardNameEditText = (EditText)findViewById(R.id.et_card_name_for_hotel);
        cardNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtonState();
                if (byteLength(s.toString().replace(" ","")) > 128) {
                    int pos = indexForByteLimit(s.toString(), 128);
                    cardNameEditText.setText(s.toString().substring(0, pos));
                    cardNameEditText.setSelection(pos);
                    ToastUtils.showToast(activityContext, R.string.max_text_length_tip);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //有效期文本框
        validityTextView = (TextView)findViewById(R.id.period_of_validity);
        validityCalendar = Calendar.getInstance();
        // Flight cards use the month-year picker and display a two-digit month and two-digit year;
        // all other cards use the year-month picker with the day column hidden. In edit mode the
        // stored validdate is read as milliseconds.
        if(FunctionCardType.valueOf(functionCard.getCardType()) == FunctionCardType.FLIGHT_CARD) {
            monthYearCalendarView = (MonthYearCalendarView) findViewById(R.id.programme_start_time_date_picker_my);
            if(isEditMode) {
                validityCalendar.setTime(new Date(Long.valueOf(functionCard.getValiddate())));
                monthYearCalendarView.setCalendar(validityCalendar);
            } else {
                monthYearCalendarView.resetToToday();
            }
            monthYearCalendarView.setHourMinuteVisibility(false);
            monthYearCalendarView.setOnDateChangedListener(new MonthYearCalendarView.OnDateChangedListener() {
                @Override
                public void onDateChanged(MonthYearCalendarView.CalendarData calendarData) {
                    Calendar calendar = calendarData.getCalendar();
                    // Cloning makes validityCalendar its own object, so later picker changes do
                    // not alter it.
                    validityCalendar = (Calendar) calendar.clone();
                    SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.CHINA);
                    String validity = ProgrammeTimeFormatter.formatWithPattern(validityCalendar.getTimeInMillis(), format);
                    validityTextView.setText(validity);
                    // The save button is re-evaluated only when the shown text differs from the
                    // stored date, or from the "none" text when the stored value is "-1".
                    if (functionCard != null && functionCard.getValiddate() != null && (functionCard.getValiddate().equals("-1") ? !getResources().getString(R.string.card_comment_none).equals(validity) : !formatValidity(functionCard.getValiddate()).equals(validity))) {
                        updateSaveButtonState();
                    }
                }
            });
        } else {
            yearMonthCalendarView = (MonthYearCalendarView) findViewById(R.id.programme_start_time_date_picker_ym);
            yearMonthCalendarView.setNumberPickerDayVisibility(View.GONE);
            if(isEditMode) {
                validityCalendar.setTime(new Date(Long.valueOf(functionCard.getValiddate())));
                yearMonthCalendarView.setCalendar(validityCalendar);
            } else {
                yearMonthCalendarView.resetToToday();
            }
            yearMonthCalendarView.setHourMinuteVisibility(false);
            yearMonthCalendarView.setOnDateChangedListener(new MonthYearCalendarView.OnDateChangedListener() {
                @Override
                public void onDateChanged(MonthYearCalendarView.CalendarData calendarData) {
                    Calendar calendar = calendarData.getCalendar();
                    validityCalendar = (Calendar) calendar.clone();
                    String date = ProgrammeTimeFormatter.formatDateOnly(validityCalendar.getTimeInMillis());
                    validityTextView.setText(date);
                    if (functionCard != null && functionCard.getValiddate() != null && (functionCard.getValiddate().equals("-1") ? !getResources().getString(R.string.card_comment_none).equals(date) : !formatValidity(functionCard.getValiddate()).equals(date))) {
                        updateSaveButtonState();
                    }
                }
            });
        }
        validityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏软键盘
                InputMethodManager inputManager;
                // The keyboard is hidden through the decor view's window token before a picker
                // opens, so the picker is not covered by it.
                View view = getWindow().peekDecorView();
                if (view != null) {
                    inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null)
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Toggles whichever picker initViews looked up; only one of the two is non-null.
                if(null != monthYearCalendarView) {
                    if(monthYearCalendarView.getVisibility() == View.VISIBLE) {
                        monthYearCalendarView.setVisibility(View.GONE);
                    } else {
                        monthYearCalendarView.setVisibility(View.VISIBLE);
                    }
                } else if(null != yearMonthCalendarView) {
                    if(yearMonthCalendarView.getVisibility() == View.VISIBLE) {
                        yearMonthCalendarView.setVisibility(View.GONE);
                    } else {
                        yearMonthCalendarView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        //旋转按钮
        rotateImageView = (ImageView)findViewById(R.id.imageview_take_rotate);
        rotateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //旋转并更新保存按钮状态
                com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM03_404");
                // The view is rotated first, then the save button state is recomputed.
                rotatePage();
                updateSaveButtonState();
            }
        });

        //拍摄按钮（摄像机图标）
        takePhotoImageView = (ImageView)findViewById(R.id.imageview_take_photo);
        takePhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromTemplateSelect) {
                    com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM04_108");
                } else if (isScannedCard) {
                    com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM03_402");
                }
                Intent intent = new Intent(HotelAndAirTravelEditActivity.this, FunctionCardCameraActivity.class);
                // Template-based cards (created mode 1 or 2) open the camera with start mode -1
                // and set shouldClearBackPhoto, so the first new front drops the template's back
                // image. Other cards open it in mode 2 on the front page or mode 3 on the back.
                if (functionCard.getCardCreatedMode() == 1
                        || functionCard.getCardCreatedMode() == 2) {
                    intent.putExtra("function_card_start_mode", -1);
                    shouldClearBackPhoto = true;
                } else if (currentPageIndex == 0) { //根据当前页面拍摄，0代表正面，1代表背面
                    intent.putExtra("function_card_start_mode", 2);
                } else if (currentPageIndex == 1) {
                    intent.putExtra("function_card_start_mode", 3);
                }
                intent.putExtra("function_card_type",
                        functionCard.getCardType());
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        });
        //scancard_icon
        ImageView scanCard = (ImageView) findViewById(R.id.icon_scancard);
        // Opens the QR scanner; its result returns under REQUEST_CODE_SCAN and fills the card
        // number.
        scanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(HotelAndAirTravelEditActivity.this, "MM04_105");
                Intent intent = new Intent(HotelAndAirTravelEditActivity.this, QRScanActivity.class);
                intent.putExtra("is_home_page", true);
                intent.putExtra("scan_function_card_qr", true);
                intent.putExtra("start_mode", 1);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });
        //卡号字段、有效期字段的布局，用于控制隐藏显示
        if (isScannedCard || isEditMode) {
            cardNumberLayout = (LinearLayout) findViewById(R.id.ll_for_functioncard_number);
            validityLayout = (LinearLayout) findViewById(R.id.ll_for_functioncard_validity);
        }
        fillCardInfo();
    }

    private void fillCardInfo() {
        // Scanned cards show only the name field and the rotate button. In edit mode all fields
        // are filled, with "-1" shown as the "none" text; rotate appears for created modes 4, 5
        // and 6, and mode 4 also hides number and validity. Other cards fill only what the bean
        // holds. Every branch ends in setupPages.
        if (isScannedCard) {
            cardNumberLayout.setVisibility(View.GONE);
            validityLayout.setVisibility(View.GONE);
            rotateImageView.setVisibility(View.VISIBLE);
            cardNameEditText.setText(functionCard.getCardname());
        } else if (isEditMode) {
            cardNameEditText.setText(functionCard.getCardname());
            cardNumberEditText.setText(functionCard.getCardno());
            // setText above fires the text listeners, which may enable saving, so the button is
            // disabled again afterwards: an unchanged edit starts with finish off.
            setSaveEnabled(false);
            validityTextView.setText((functionCard.getValiddate().equals("-1") ? this.getResources().getString(R.string.card_comment_none) : formatValidity(functionCard.getValiddate())));
            if (functionCard.getCardCreatedMode() == 6 || functionCard.getCardCreatedMode() == 4 || functionCard.getCardCreatedMode() == 5) {
                rotateImageView.setVisibility(View.VISIBLE);
            }
            if (functionCard.getCardCreatedMode() == 4) {
                cardNumberLayout.setVisibility(View.GONE);
                validityLayout.setVisibility(View.GONE);
            }
        } else {
            if (functionCard.getCardname() != null) {
                cardNameEditText.setText(functionCard.getCardname());
            }
            if ((fromTemplateSelect) && functionCard.getCardno() != null) {
                cardNumberEditText.setText(functionCard.getCardno());
            }
            if (functionCard.getValiddate() != null) {
                validityTextView.setText((functionCard.getValiddate().equals("-1") ? this.getResources().getString(R.string.card_comment_none) : formatValidity(functionCard.getValiddate())));
            }
            if (fromTemplateSelect && functionCard.getCardCreatedMode() == 6) {
                rotateImageView.setVisibility(View.VISIBLE);
            }
        }
        setupPages();
    }

    private void setupPages() {
        // Both pages are always rebuilt from the bean's current paths with a new adapter, which is
        // how new photos and downloaded templates become visible.
        pageViews = new ArrayList<View>();
        addFrontPage(pageViews, functionCard.getPicpatha());
        addBackPage(pageViews, functionCard.getPicpathb());
        // Clears the old indicator views so the new indicator starts from an empty layout.
        pageIndicatorLayout.removeAllViews();
        CardPagerAdapter adapter = new CardPagerAdapter(pageViews);
        cardViewPager.setAdapter(adapter);
        // The previous indicator is detached before a new one is added, so repeated rebuilds do
        // not stack listeners.
        if (pageIndicator != null) {
            cardViewPager.removeOnPageChangeListener(pageIndicator);
        }
        pageIndicator = new PageIndicator(this, cardViewPager, pageIndicatorLayout, pageViews.size());
        cardViewPager.addOnPageChangeListener(pageIndicator);
        // Restores the page the user was on, because a new adapter would otherwise start at page
        // 0.
        cardViewPager.setCurrentItem(currentPageIndex);

        if (pageViews.size() < 2) {
            pageIndicatorLayout.setVisibility(View.GONE);
        }
    }

    private void showDiscardDialog() {
        // Confirming closes the screen without saving; cancelling only dismisses the dialog.
        final OraDialog.Builder builder = new OraDialog.Builder(activityContext, R.style.OraDialogDefault);
        View root = View.inflate(activityContext, R.layout.card_delete_dialog, null);
        builder.setCustomView(root);
        TextView textView = (TextView) root.findViewById(R.id.dialog_message);
        textView.setText(getResources().getString(R.string.card_info_save_cancel_text));
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });
        builder.create(true).show();
    }

    private void rotatePage() {
        // Each tap flips the shown side between 0 and 180 degrees by the parity of its counter;
        // for example, three taps give count 3, which is odd, so the view shows 180. Only the view
        // turns here; the file is rewritten later in checkAndSave or submitCard. The view is the
        // pager child at the current item's index.
        if(currentPageIndex == 0) { //旋转正面
            ImageView imageView = (ImageView)cardViewPager.getChildAt(cardViewPager.getCurrentItem());
            frontRotateCount++;
            // A centre pivot makes the image turn in place instead of swinging around its corner.
            imageView.setPivotX(imageView.getWidth()/2);
            imageView.setPivotY(imageView.getHeight()/2);
            if(frontRotateCount % 2 == 1) { //旋转180度
                imageView.setRotation(180);
                frontRotated = true;
            } else {
                imageView.setRotation(0);
                frontRotated = false;
            }
        } else if(currentPageIndex == 1) { //旋转背面
            backRotateCount++;
            if(backRotateCount % 2 == 1) {
                CardBackView cardBackView = (CardBackView)cardViewPager.getChildAt(cardViewPager.getCurrentItem());
                cardBackView.rotateImage(180);
                backRotated = true;
            } else {
                CardBackView cardBackView = (CardBackView)cardViewPager.getChildAt(cardViewPager.getCurrentItem());
                cardBackView.rotateImage(0);
                backRotated = false;
            }
        }
    }

    /**
     * True only for a template with a non-empty company id outside edit mode. This chooses the
     * right button text, the certification value and the screen shown after an add.
     */
    private boolean isWalletTemplateCard() {
        return walletTemplate != null
                && walletTemplate.getCompanyId() != null
                && !walletTemplate.getCompanyId().isEmpty()
                && !isEditMode;
    }

    private void updatePageButtons() {
        // Returns early before initViews has created the buttons.
        if(functionCard == null || takePhotoImageView == null || rotateImageView == null) {
            return;
        }
        if (currentPageIndex == 0) { //如果当前是正面
            if(takePhotoImageView.getVisibility() != View.VISIBLE) {
                takePhotoImageView.setVisibility(View.VISIBLE);
            }
            // On the front page, rotate is shown for created modes other than 1 and 2, or once a
            // new front photo exists; otherwise it is hidden.
            if((functionCard.getCardCreatedMode() != 1
                    && functionCard.getCardCreatedMode() != 2) || frontPhotoChanged) {
                if(rotateImageView.getVisibility() != View.VISIBLE) {
                    rotateImageView.setVisibility(View.VISIBLE);
                }
            } else if(rotateImageView.getVisibility() == View.VISIBLE) {
                rotateImageView.setVisibility(View.INVISIBLE);
            }
        } else if(currentPageIndex == 1) { //当前是背面
            // A back page without an image hides both buttons. With an image, the camera button
            // shows, and rotate follows the same rule as the front, using the back-photo flag.
            if(TextUtils.isEmpty(functionCard.getPicpathb())) { //背面照片为空
                if(takePhotoImageView != null) { //背面时隐藏拍摄按钮
                    takePhotoImageView.setVisibility(View.INVISIBLE);
                }
                if(rotateImageView != null) { //隐藏旋转按钮
                    rotateImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                if(takePhotoImageView != null) { //显示拍摄按钮
                    takePhotoImageView.setVisibility(View.VISIBLE);
                }
                if((functionCard.getCardCreatedMode() != 1
                        && functionCard.getCardCreatedMode() != 2) || saving) {
                    if(rotateImageView.getVisibility() != View.VISIBLE) {
                        rotateImageView.setVisibility(View.VISIBLE);
                    }
                } else if(rotateImageView.getVisibility() == View.VISIBLE) {
                    rotateImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void updateSaveButtonState() {
        // When the number row is hidden, only a name is required; otherwise both name and number
        // must be non-empty. Validity is never required.
        if(cardNumberLayout != null && cardNumberLayout.getVisibility() == View.GONE) {
            if(cardNameEditText != null) {
                if (cardNameEditText.getText().toString().isEmpty()) {
                    setSaveEnabled(false);
                } else {
                    setSaveEnabled(true);
                }
            }
        } else {
            if (cardNameEditText == null || cardNumberEditText == null) {
                return;
            }
            if (!cardNameEditText.getText().toString().isEmpty() && !cardNumberEditText.getText().toString().isEmpty()) {
                setSaveEnabled(true);
            } else {
                setSaveEnabled(false);
            }
        }
    }

    private void setSaveEnabled(boolean enabled) {
        // Enabled means white text and a clickable button; disabled means grey text and clicks
        // ignored.
        if (enabled) {
            titleBar.setRightText1Color(ContextCompat.getColor(activityContext,R.color.white));
            titleBar.setRight1Clickable(true);
        } else {
            titleBar.setRightText1Color(ContextCompat.getColor(activityContext,R.color.myself_numberpicker_updown_textcolor));
            titleBar.setRight1Clickable(false);
        }
    }

    private void openFullscreenCardBag() {
        // Opens the full-screen viewer through an action string, passing the card and the current
        // page so it starts on the same side.
        Intent intent = new Intent("com.telnero.ecard.action.CARDBAG_FULLSCREEN");
        intent.putExtra("index", 0);
        intent.putExtra("cardbag_beans", functionCard);
        intent.putExtra("current_page", currentPageIndex);
        intent.putExtra("fromdetail", true);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case CAMERA_REQUEST:
                // A result with both images is checked first, so it is not handled as a single
                // front or back result.
                if (data.hasExtra("function_card_front") && data.hasExtra("function_card_back")) {
                    frontPhotoChanged = true;
                    saving = true;
                    frontRotateCount = 0;
                    backRotateCount = 0;
                    // Template-based created modes gain bit 4 once the user supplies a photo: 1
                    // becomes 5 and 2 becomes 6. Those values then show the rotate button and make
                    // checkAndSave skip template composition and clear tempId.
                    if (functionCard.getCardCreatedMode() == 1 | functionCard.getCardCreatedMode() == 2) {
                        functionCard.setCardCreatedMode(functionCard.getCardCreatedMode() | 4);
                    }
                    functionCard.setPicpatha(data.getStringExtra("function_card_front"));
                    functionCard.setPicpathb(data.getStringExtra("function_card_back"));
                    uiHandler.sendEmptyMessage(UiHandler.MSG_CAMERA_FRONT_AND_BACK_SUCCESS);
                } else if(data.hasExtra("function_card_back")) { //拍照或从相册返回背面
                    // A new back file is unrotated, so its rotation counter starts again at zero.
                    saving = true;
                    backRotateCount = 0;
                    functionCard.setPicpathb(data.getStringExtra("function_card_back"));
                    uiHandler.sendEmptyMessage(UiHandler.MSG_CAMERA_BACK_SUCCESS);
                } else if(data.hasExtra("function_card_front")) { //拍照或从相册返回正面
                    frontPhotoChanged = true;
                    frontRotateCount = 0;
                    frontRotated = false;
                    if (functionCard.getCardCreatedMode() == 1 | functionCard.getCardCreatedMode() == 2) {
                        functionCard.setCardCreatedMode(functionCard.getCardCreatedMode() | 4);
                    }
                    functionCard.setPicpatha(data.getStringExtra("function_card_front"));
                    // Drops the template's back image only once, after the camera was opened from
                    // a template-based card.
                    if(shouldClearBackPhoto) {
                        shouldClearBackPhoto = false;
                        functionCard.setPicpathb(null);
                    }
                    uiHandler.sendEmptyMessage(UiHandler.MSG_CAMERA_FRONT_SUCCESS);
                }
                break;
            case REQUEST_CODE_SCAN:
                if (data.hasExtra("scan_qr_result")) {
                    // The scanned text becomes the card number; the handler then copies it into
                    // the field.
                    String qrString = data.getStringExtra("scan_qr_result");
                    functionCard.setCardno(qrString);
                    uiHandler.sendEmptyMessage(UiHandler.MSG_SCAN_QR_CODE_SUCCESS);
                }
                break;
        }
    }

    private void submitCard() {
        // Called on close for scanned and template-picked cards. It reads the form, turns the
        // validity into a millisecond string ("-1" while the hint text shows), writes rotated
        // images for scanned cards, posts a CardInfoEvent and closes. A date that fails to parse
        // is sent as an empty string.
        String cardName = "", validityDateString = "", cardNumber = "";
        String pathaOrPathbAfterOverlay = "", pathbOrPathbAfterOverlay = "";
        if(cardNameEditText != null) {
            cardName = cardNameEditText.getText().toString();
        }
        if(cardNumberEditText != null) {
            cardNumber = cardNumberEditText.getText().toString();
        }
        if(validityTextView != null) {
            if (validityTextView.getText().toString().equals(getResources().getString(R.string.hint_expiration_date))) {
                validityDateString = "-1";
            } else {
                SimpleDateFormat format;
                if (FunctionCardType.valueOf(functionCard.getCardType()) == FunctionCardType.FLIGHT_CARD) {
                    format = new SimpleDateFormat("MM/yy", Locale.CHINA);
                } else {
                    format = new SimpleDateFormat("yy/MM/dd", Locale.CHINA);
                }
                try {
                    validityDateString = "" + format.parse(validityTextView.getText().toString()).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if(isScannedCard) {
            // Only an odd count needs the file rewritten; an even count has turned back to the
            // original.
            if (backRotateCount != 0 && backRotateCount % 2 == 1) {
                rotateImageFile(functionCard.getPicpathb());
            }
            if (frontRotateCount != 0 && frontRotateCount % 2 == 1) {
                rotateImageFile(functionCard.getPicpatha());
            }
        }
        // For created mode 2 the image paths are sent as empty strings.
        if (functionCard.getCardCreatedMode() != 2) {
            pathaOrPathbAfterOverlay = functionCard.getPicpatha();
            pathbOrPathbAfterOverlay = functionCard.getPicpathb();
        }
        RxBus.getInstance().post(new CardInfoEvent(8686L, cardName, cardNumber, validityDateString, pathaOrPathbAfterOverlay, pathbOrPathbAfterOverlay, functionCard.getCardCreatedMode()));
        finish();
    }

    private void checkAndSave() {
        // Ignored while a save is still waiting for its reply. Every early return below closes the
        // progress dialog it just opened.
        if (saving2) {
            return;
        }
        showSavingDialog();
        //首先确保模板已经下载完成
        if(fromWalletTemplate || isEditMode) {
            // When a template server id is known but its local front image is missing, saving
            // stops with a download-failure toast.
            if(walletTemplate.getServerId() != null && StringUtils2.isBlank(walletTemplate.getLocalPatha())) {
                dismissSavingDialog();
                ToastUtils.showToast(activityContext, getResources().getString(R.string.functioncard_template_download_fail));
                return;
            }
        }
        // Collapses an open picker before saving.
        if (monthYearCalendarView != null) {
            if (monthYearCalendarView.getVisibility() == View.VISIBLE) {
                monthYearCalendarView.setVisibility(View.GONE);
            }
        } else if (yearMonthCalendarView != null && yearMonthCalendarView.getVisibility() == View.VISIBLE) {
            yearMonthCalendarView.setVisibility(View.GONE);
        }
        if (functionCard == null) {
            dismissSavingDialog();
            return;
        }
        //设置卡名、卡号、有效期到functionCard变量
        if (cardNameEditText != null) {
            functionCard.setCardname(cardNameEditText.getText().toString());
        }
        if (cardNumberEditText != null) {
            functionCard.setCardno(cardNumberEditText.getText().toString());
        }
        if (validityTextView != null) {
            // The hint text means no date was chosen and is stored as "-1". Otherwise the text is
            // parsed with the same pattern used to show it, and on a parse failure the previous
            // validdate is kept.
            if (validityTextView.getText().toString().equals(getResources().getString(R.string.hint_expiration_date))) {
                functionCard.setValiddate("-1");
            } else {
                SimpleDateFormat format;
                if (FunctionCardType.valueOf(functionCard.getCardType()) == FunctionCardType.FLIGHT_CARD) {
                    format = new SimpleDateFormat("MM/yy", Locale.CHINA);
                } else {
                    format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
                }
                try {
                    long date = format.parse(validityTextView.getText().toString()).getTime();
                    functionCard.setValiddate("" + date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cards from a wallet template take the template's id. The card image is composed from the
        // template only while the card still uses template art (created modes other than 4, 5 and
        // 6); once the user supplied photos, tempId is cleared.
        if (fromWalletTemplate || isEditMode) {
            if (fromWalletTemplate) {
                functionCard.setTempId(walletTemplate.getServerId());
            }
            if (functionCard.getTempId() != null && functionCard.getCardCreatedMode() != 4
                    && functionCard.getCardCreatedMode() != 5
                    && functionCard.getCardCreatedMode() != 6) {
                FunctionCardTemplateFactory.makeFunctionCard(activityContext, functionCard, walletTemplate);
            }
            if (functionCard.getCardCreatedMode() == 4
                    || functionCard.getCardCreatedMode() == 5
                    || functionCard.getCardCreatedMode() == 6) {
                functionCard.setTempId(null);
            }
        } else if (!isScannedCard) {
            FunctionCardTemplateFactory.makeFunctionCard(activityContext, functionCard);
        }
        //背面旋转了180度时，保存旋转后的背面图片
        if (backRotateCount != 0 && backRotateCount % 2 == 1) {
            // Saving stops if the back page or its image view is missing.
            if(pageViews.get(1) == null || ((CardBackView)pageViews.get(1)).getImageView() == null) {
                dismissSavingDialog();
                return;
            }
            rotateImageFile(functionCard.getPicpathb());
            backRotateCount = 0;
        }
        //正面旋转了180度时，保存旋转后的正面图片
        if (frontRotateCount != 0 && frontRotateCount % 2 == 1) {
            // Saving stops if the front page is missing.
            if(pageViews.get(0) == null) {
                dismissSavingDialog();
                return;
            }
            rotateImageFile(functionCard.getPicpatha());
            frontRotateCount = 0;
        }
        saveCard();
    }

    private void rotateImageFile(final String patha) {
        // The file is decoded, rotated 180 degrees into a new bitmap of the same size, written
        // back under the same path after the old file is deleted, and both bitmaps are recycled. A
        // write failure is only logged.
        Bitmap origin = BitmapFactory.decodeFile(patha);
        Matrix matrix = new Matrix();
        matrix.setRotate(180);
        Bitmap rotateBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, false);
        if (FileUtils.fileExists(patha)) {
            FileUtils.deleteRecursively(patha);
        }
        try {
            FileUtils.saveBitmap(rotateBitmap, patha);
        } catch (IOException e) {
            e.printStackTrace();
        }

        origin.recycle();
        rotateBitmap.recycle();

    }

    public String formatValidity(String validity){
        // Takes a millisecond string and formats it as month/year for flight cards or
        // year/month/day for others; callers handle "-1" before calling.
        SimpleDateFormat format;
        if (FunctionCardType.valueOf(functionCard.getCardType()) == FunctionCardType.FLIGHT_CARD) {
            format = new SimpleDateFormat("MM/yy", Locale.CHINA);
        } else {
            format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        }
        long dateTime = Long.valueOf(validity).longValue();
        return format.format(new Date(dateTime));
    }

    @Override
    public void onBackPressed() {
        // The back key shares the close logic with the title bar's close icon.
        onBackRequested();
    }

    private void onBackRequested() {
        // In edit mode, any difference from the snapshot, a new photo or a rotation asks for
        // confirmation; otherwise the screen just closes.
        if(isEditMode) {
            if ((cardNameEditText != null && !cardNameEditText.getText().toString().equals(originalCard.getCardname()))
                    || (cardNumberEditText != null && !cardNumberEditText.getText().toString().equals(originalCard.getCardno()))
                    || (validityTextView != null && !validityTextView.getText().toString().equals((originalCard.getValiddate().equals("-1") ? getResources().getString(R.string.card_comment_none) : formatValidity(originalCard.getValiddate()))))
                    || frontPhotoChanged || saving || frontRotated || backRotated) {
                showDiscardDialog();
            } else {
                finish();
            }
        } else if(isScannedCard || fromTemplateSelect) {
            submitCard();
        } else {
            // A new card counts as dirty when its name differs from the template description (for
            // wallet template cards) or is non-empty (for others), a number was entered, a date
            // was picked, or an image changed or was rotated.
            if ((cardNameEditText != null && (fromWalletTemplate ? !cardNameEditText.getText().toString().equals(functionCard.getCardname()) : !cardNameEditText.getText().toString().isEmpty()))
                    || (cardNumberEditText != null && !cardNumberEditText.getText().toString().isEmpty())
                    || (validityTextView != null && !validityTextView.getText().toString().equals(getResources().getString(R.string.card_comment_none)))
                    || frontRotated || backRotated || frontPhotoChanged || saving) {
                showDiscardDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before the title bar and views because both read its flags, title and
        // card; activityContext is set before anything uses it.
        setContentView(R.layout.activity_hotel_and_air_travel);
        activityContext = this;
        initData();
        initTitleBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Drops pending handler messages so none of them touch the views after the screen is
        // destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
