/*
 * Lets the user edit a card's basic fields, with the card's images in a pager above an edit form,
 * and saves the result to the local card model. onCreate reads the intent into cardBean and the
 * mode flags, then posts message 3 so the views are built on a later main-thread pass. The form
 * reports edits through notifyChanged, which turns the save action on or off. Saving runs on the
 * application's background looper and reports back to the main thread through the weakly held
 * handler. A location lookup started at creation fills latitude and longitude, and only the first
 * insert of a card records them.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.widget.CardBackView;
import com.telnero.ecard.view.cards.widget.CardEditView;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.editor.activity.TemplateSelectActivity;
import com.telnero.ecard.view.editor.render.CardCodes;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.home.util.CardCacheManager;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCardBasicInfoActivity extends SwipeBackActivity implements View.OnClickListener, CardEditView.ChangeListener {

    /**
     * Holds the activity weakly so queued or delayed messages don't keep a destroyed screen alive.
     * Message 1 leaves the screen after a new card is created, 2 finishes a save, and 3 builds the
     * views.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<EditCardBasicInfoActivity> activityRef;

        public ActivityHandler(EditCardBasicInfoActivity activity) {
            this.activityRef = new WeakReference<EditCardBasicInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The activity may already have been collected; the message is dropped then.
            EditCardBasicInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Message 1 is sent one second after the success toast for a new card. A scanned vcard
            // returns to the main tab and clears the activities above it; otherwise the caller
            // gets create_new_card in the result.
            if (msg.what == 1) {
                if (activity.scanVcard) {
                    Intent intent = new Intent(activity, MainTabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("create_new_card", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                }
                activity.finish();
            } else if (msg.what == 2) {
                // Posted from saveCardInBackground so that dismissing the dialog, setting the
                // result and finishing run on the main thread.
                activity.onSaveSuccess();
            } else if (msg.what == 3) {
                // The order matters: initViews creates cardWidget, bodyLayout, the pager and
                // deleteButton, which the three calls after it use.
                activity.initViews();
                activity.refreshPager();
                activity.updateCardView();
                activity.updateDeleteButton();
            }
        }
    }

    private final String tag = "EditCardBasicInfo";
    private Context context;

    private SimpleTitleBar titleBar;
    private ViewPager viewPager;
    private LinearLayout statusLayout;
    private ImageView imageView;
    private ImageView takePhotoView;
    private LinearLayout bodyLayout;
    private CardEditView cardWidget;
    protected CardBackView actionView;
    protected int width;
    protected int height;
    private TextView deleteButton;
    private Dialog progressDialog;

    /**
     * The card icon stands in while loading and for failed or empty URIs, and onDestroy compares
     * against it. RGB_565 uses two bytes per pixel instead of four.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .showImageOnFail(R.drawable.ic_card_icon).showImageForEmptyUri(R.drawable.ic_card_icon).showImageOnLoading(R.drawable.ic_card_icon)
            .cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

    private CardPagerAdapter pagerAdapter;

    /**
     * The card being edited. It is loaded by id, taken whole from the intent, or created empty, in
     * that order of precedence.
     */
    private CardInfo cardBean;
    /**
     * True from the create_card extra or the CREATE_CARD action. It chooses the toast-and-delay
     * exit, the analytics events and the close-button rule.
     */
    private boolean newCard;

    private boolean scanVcard;
    /**
     * When true, the form binds to and saves into cardBean's linked card instead of cardBean
     * itself.
     */
    private boolean editBackInfo;
    /**
     * The companies as loaded before editing, for checkContactChanged to compare against. It is
     * set only when the card was loaded by card_id and stays null otherwise.
     */
    private List<Company> cardSections = null;

    /**
     * Set to true by notifyChanged(true) or a scanned vcard. notifyChanged(false) greys the button
     * but leaves this flag as it is.
     */
    private boolean saveEnabled;

    private MyCardModel cardRepository;

    private MapManager locationHelper;
    /**
     * Both stay 0 until a location result arrives, so a save before then records 0.0 for each.
     */
    private double latitude = 0;
    private double longitude = 0;

    private EditCardBasicInfoActivity.ActivityHandler handler = new EditCardBasicInfoActivity.ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_info_edit);
        context = this;
        cardRepository = new MyCardModel(this);
        loadIntentData();
        // Defers view setup to a later main-thread pass. The null check covers onDestroy having
        // cleared the handler before the runnable runs.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if(handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }
        });

        //定位
        if (PermissionUtils.checkLocationPermissions(this)) {
            startLocation();
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing the queue first stops a pending message 1 or 3 from reaching views that are
        // nulled below.
        handler.removeCallbacksAndMessages(null);
        // Replacing the layout detaches the edit views from the window before they are released.
        setContentView(R.layout.activity_null_view);
        CardCacheManager.clearCache(getApplication());

        if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
            imageView.setBackgroundResource(0);
            if (bd != null) {
                bd.setCallback(null);
                // A recycled bitmap must not be drawn again, so its drawable callback is cleared
                // first. The placeholder icon and a loaded image from the memory cache are shared
                // with other screens, so only a bitmap made for this view alone is recycled.
                Bitmap bitmap = bd.getBitmap();
                Object placeholder = imageOptions.getImageOnLoading(getApplicationContext().getResources());
                boolean shared = placeholder instanceof BitmapDrawable && ((BitmapDrawable) placeholder).getBitmap() == bitmap
                        || com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(String.valueOf(imageView.getTag(R.id.image_display_helper_for_image_loader)),
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache()).contains(bitmap);
                if (!shared) {
                    bitmap.recycle();
                }
            }
        }

        // Releases the placeholder back view, if the pager built one.
        if(actionView != null) {
            actionView.recycle2();
        }

        if(cardWidget != null) {
            cardWidget.releaseViews();
        }

        // Dropping these references lets the views and the pager adapter be collected after the
        // activity is gone.
        titleBar = null;
        viewPager = null;
        statusLayout = null;
        takePhotoView = null;
        bodyLayout = null;
        cardWidget = null;
        actionView = null;
        deleteButton = null;
        progressDialog = null;
        imageView = null;
        pagerAdapter = null;

        // Stops any location lookup still running so its callback no longer writes into this
        // activity.
        if(locationHelper != null) {
            locationHelper.onDestroy();
            locationHelper = null;
        }
        // The decor-view runnable checks this for null before sending message 3.
        handler = null;
        super.onDestroy();
    }

    /**
     * Reads the launch flags and picks the card: card_id (default -1) takes precedence over
     * card_bean, and with neither a new empty CardInfo is used.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        newCard = intent.getBooleanExtra("create_card", false);
        if ("com.telnero.ecard.action.CREATE_CARD".equals(intent.getAction())) {
            newCard = true;
        }
        scanVcard = intent.getBooleanExtra("scan_vcard", false);
        if (intent.hasExtra("card_id")) {
            long cardId = intent.getLongExtra("card_id", -1);
            cardBean = cardRepository.getCard(cardId);
            if(cardBean != null && cardBean.getCompanies() != null) {
                cardSections = cardBean.getCompanies();
            }
        } else if (intent.hasExtra("card_bean")) {
            cardBean = (CardInfo) intent.getSerializableExtra("card_bean");
        } else {
            cardBean = new CardInfo();
        }

        if(intent.hasExtra("isEditBackInfo")) {
            editBackInfo = intent.getBooleanExtra("isEditBackInfo", false);
        }
    }

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        bodyLayout = (LinearLayout) findViewById(R.id.myself_linearlayout_body);
        titleBar.setTitleText(getResources().getString(R.string.cards_title_card_info));
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A card that is not new and has no server id always asks before closing. Any
                // other card asks only when saveEnabled shows there are edits; otherwise it closes
                // at once.
                if (TextUtils.isEmpty(cardBean.getServerId()) && !newCard) {
                    showCancelDialog();
                } else {
                    if(saveEnabled) {
                        showCancelDialog();
                    } else {
                        finish();
                    }

                }
            }
        });
        titleBar.setRightText1(getResources().getString(R.string.save));

        // A scanned vcard arrives filled in, so saving is allowed before any edit.
        if(scanVcard) {
            saveEnabled = true;
            titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_normal));
            titleBar.setRight1Enable(true);
        } else {
            titleBar.setRight1Enable(false);
            titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_disable));
        }

        // A touch listener is used so the text shows a pressed colour on down. The card is
        // validated and saved on up, and every event is consumed by returning true.
        titleBar.setRight1TouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        titleBar.setRightText1Color(getResources().getColor(
                                R.color.myself_textview_title_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        titleBar.setRightText1Color(getResources().getColor(
                                R.color.myself_textview_title_normal));
                        if(cardWidget.validateCard()) {
                            saveCard();
                            // The analytics event fires only for a new primary card that passed
                            // validation.
                            if(newCard && cardBean.isPrimary()) {
                                com.umeng.analytics.MobclickAgent.onEvent(context, "AM0102");
                            }
                        }

                        break;
                }
                return true;
            }
        });

        deleteButton = (TextView) findViewById(R.id.delete);
        if (!newCard) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
        }
        deleteButton.setVisibility(View.GONE);

        cardWidget = new CardEditView(this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Asks the pager's parent not to intercept touches, so horizontal swipes reach the pager.
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
        statusLayout = (LinearLayout) findViewById(R.id.linearlayout_viewpager_status);
        takePhotoView = (ImageView) findViewById(R.id.imageview_take_photo);
        takePhotoView.setOnClickListener(this);

    }

    /**
     * Adds one full-width image page and resizes the pager to width by height, which refreshPager
     * computes before any page is added.
     */
    private void addImageView(ArrayList<View> pageViews, String imagePath) {
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        String url = imagePath;
        if (!url.startsWith("http")) {
            url = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(url);
        }
        ImageUtil.displayImage(imageView, url, imageOptions);
        // The tag is the page's index, which equals the number of pages added before it (0 for the
        // front, 1 for the back). The click handler sends it as current_page.
        imageView.setTag(pageViews.size());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) (v.getTag());
                List<Long> cardIds = new ArrayList<Long>();
                cardIds.add(cardBean.getLocalId());
                Intent cardFullScreenIntent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
                cardFullScreenIntent.putExtra("index", 0);
                // A card already stored locally (id above 0) is passed by id; an unsaved card is
                // passed whole, marked as coming from history.
                if (cardBean.getLocalId() > 0) {
                    cardFullScreenIntent.putExtra("card_beans", (Serializable) cardIds);
                } else {
                    cardFullScreenIntent.putExtra("card", cardBean);
                    cardFullScreenIntent.putExtra("cardFrom", "history");
                }
                cardFullScreenIntent.putExtra("current_page", index);
                cardFullScreenIntent.putExtra("fromdetail", cardBean.isPrimary());
                startActivityForResult(cardFullScreenIntent, 4);

                com.umeng.analytics.MobclickAgent.onEvent(EditCardBasicInfoActivity.this, "CD0103");

            }
        });
        pageViews.add(imageView);
    }

    /**
     * Builds a placeholder back page when the card has no back image. Its add action starts back
     * capture with request code 16, which onActivityResult handles.
     */
    private void addCardView(ArrayList<View> pageViews, String cardUrl, int cardColor) {
        actionView = new CardBackView(context, cardUrl, width, height, cardColor);
        actionView.setOnAddClickListener(new CardBackView.AddListener() {
            @Override
            public void onAddClick(int currentPage) {
                CardNavigator.startCaptureWithBack(EditCardBasicInfoActivity.this, cardBean, true, 16);
                if (cardBean != null && !cardBean.isPrimary() && !cardBean.isDeleted()) {

                }
            }
        });
        actionView.setOnBackClickListener(new CardBackView.BackListener() {
            @Override
            public void onBackClick() {
                // Full-screen view opens only when a back image URL exists for the linked card.
                if (!StringUtils2.isBlank(cardBean.getLinkedCardNickname())) {
                    List<Long> cardIds = new ArrayList<Long>();
                    cardIds.add(cardBean.getLocalId());
                    Intent cardFullScreenIntent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
                    cardFullScreenIntent.putExtra("index", 0);
                    cardFullScreenIntent.putExtra("card_beans", (Serializable) cardIds);
                    cardFullScreenIntent.putExtra("fromdetail", cardBean.isPrimary());
                    startActivityForResult(cardFullScreenIntent, 4);
                    if (cardBean != null && !cardBean.isPrimary() && cardBean.isDeleted()) {
                        //详情名片查看
                        com.umeng.analytics.MobclickAgent.onEvent(EditCardBasicInfoActivity.this, "OP0104");
                    }
                }
            }

            @Override
            public void onBackLongClick(String cardUrl) {

            }
        });
        pageViews.add(actionView);
    }

    private void updateCardView() {
        // Empties the body so the edit widget is its only child.
        bodyLayout.removeAllViews();

        // A new primary card gets one pre-filled entry in its email list, labelled as a mobile
        // phone and holding the login phone number. It is formatted with the device country on API
        // 21 and above, and with the older one-argument formatter below that.
        if(newCard && cardBean != null && cardBean.isPrimary()) {
            ItemEntity loginData = LoginDataReader.loadLoginData(EditCardBasicInfoActivity.this);
            Logger.info(tag, "updateCardView loginClientid: " + loginData.getMUserName());
            Logger.info(tag, "updateCardView phone: " + loginData.getPassWord());
            CardItem item = new CardItem();
            item.setInputType(0);
            if (Build.VERSION.SDK_INT >= 21) {
                item.setValue(PhoneNumberUtils.formatNumber(loginData.getPassWord(), Locale.getDefault().getCountry()));
            } else {
                item.setValue(PhoneNumberUtils.formatNumber(loginData.getPassWord()));
            }
            item.setLabel(getResources().getString(R.string.card_edit_bottom_menu_mobilephone));
            List<CardItem> emailsList = new ArrayList<CardItem>();
            emailsList.add(item);
            cardBean.setEmails(emailsList);
        }

        // Chooses which card the form edits; saveCardInBackground copies the form back into the
        // same one.
        if(editBackInfo) {
            cardWidget.setCardData(cardBean.getLinkedCard(), this);
        } else {
            cardWidget.setCardData(cardBean, this);
        }

        bodyLayout.addView(cardWidget);
        // The retake-photo button shows only for scanned cards that don't need handling.
        if ("scan".equals(cardBean.getDepartment())) {
            if(!cardBean.isNeedHandle()) {
                takePhotoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With no front image source (last name and display nickname both blank), the pager and its
     * indicator are hidden and no pages are built.
     */
    private void refreshPager() {
        if (cardBean == null || (StringUtils2.isBlank(cardBean.getLastName()) && StringUtils2.isBlank(cardBean.getDisplayNickname()))) {
            viewPager.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            return;
        }
        ArrayList<View> pageViews = new ArrayList<View>();
        context.getResources().getConfiguration();
        width = DeviceUtil.getScreenWidth(context);
        // Card pages use a 0.6 aspect ratio, e.g. a 1080 px screen gives 1080 × 648.
        height = (int) (width * 0.6f);

        // Custom cards get one page. Scanned cards get a front page plus a back page, which is an
        // image when a back URL exists and a CardBackView placeholder otherwise. Other departments
        // get no pages.
        if ("custom".equals(cardBean.getDepartment())) {
            if(!StringUtils2.isBlank(cardBean.getLastName())) {
                addImageView(pageViews, cardBean.getLastName());
            } else if(!StringUtils2.isBlank(cardBean.getDisplayNickname())) {
                addImageView(pageViews, cardBean.getDisplayNickname());
            } else {
                addImageView(pageViews, "http");
            }
        } else if ("scan".equals(cardBean.getDepartment())) {
            if(!StringUtils2.isBlank(cardBean.getLastName())) {
                addImageView(pageViews, cardBean.getLastName());
            } else if(!StringUtils2.isBlank(cardBean.getDisplayNickname())) {
                addImageView(pageViews, cardBean.getDisplayNickname());
            } else {
                addImageView(pageViews, "http");
            }

            String cardUrl = cardBean.getLinkedCardNickname();

            // Falls back to the linked card's own nickname when the card's linked-card nickname is
            // blank.
            if(cardBean.getLinkedCard() != null && StringUtils2.isBlank(cardUrl)) {
                cardUrl = cardBean.getLinkedCard().getNickname();
            }
            if(!StringUtils2.isBlank(cardUrl)) {
                addImageView(pageViews, cardUrl);
            } else {
                addCardView(pageViews, cardUrl, 4);
            }

        }
        // The page indicator shows only with two or more pages.
        if (pageViews.size() <= 1) {
            statusLayout.setVisibility(View.GONE);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
        }
        // Removes indicator children left from an earlier build, e.g. when request 16 rebuilds the
        // pager, before a new PageIndicator is attached for the new page count.
        statusLayout.removeAllViews();
        viewPager.setOnPageChangeListener(new PageIndicator(this, viewPager, statusLayout, pageViews.size()));
        pagerAdapter = new CardPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
        if (pageViews.size() < 2) {
            statusLayout.setVisibility(View.GONE);
        }
    }

    private void updateDeleteButton() {
        // A primary card that is hidden gets a disabled delete button; every other card gets an
        // enabled one.
        if (cardBean.isPrimary() && cardBean.isHidden()) {
            deleteButton.setTextColor(getResources().getColor(R.color.card_delete_button_text_disable));
            deleteButton.setBackgroundColor(getResources().getColor(R.color.card_delete_button_bg_disable));
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setTextColor(getResources().getColor(R.color.card_delete_button_text_nornal));
            deleteButton.setBackgroundColor(getResources().getColor(R.color.card_delete_button_bg_nornal));
            deleteButton.setEnabled(true);
        }
    }

    private void showProgress() {
        // The loading dialog is created once and reused on later saves.
        if (progressDialog == null) {
            progressDialog = LoadingDialogs.showLoading(this, "");
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 保存名片
     */
    private void saveCard() {

        // A card that needs handling or whose status is "fail" is reset to "neverhandle" before
        // saving.
        if(cardBean.isNeedHandle() || "fail".equals(cardBean.getStatus())) {
            cardBean.setStatus("neverhandle");
        }
        // An existing card with no edits skips the write and goes straight to the success path.
        if(!newCard && !saveEnabled) {

            onSaveSuccess();

        } else {
            showProgress();
            // The write runs on the application's background looper. A RuntimeException is
            // printed, and no message 2 follows in that case.
            new Handler(BaseApplication.getBackgroundLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveCardInBackground();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void onSaveSuccess() {
        hideProgress();
        // A new card shows a toast and leaves through message 1 after 1000 ms. An existing card
        // returns its local id to the caller at once.
        if (newCard) {
            ToastUtils.showToast(BaseApplication.getAppContext(), getResources().getString(R.string.cards_add_card_success));
            handler.sendEmptyMessageDelayed(1, 1000);
        } else {
            Intent intent = new Intent();
            intent.putExtra("card_id", cardBean.getLocalId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Runs on the background looper. It copies the form's values into cardBean, or into its linked
     * card when editing the back, then either inserts or updates the card and posts message 2.
     */
    private void saveCardInBackground() {
        CardInfo infoCard = cardWidget.getCardBean();

        List<Company> sections = infoCard.getCompanies();
        // The back-side path copies the mobile, name, email, phone and email list but not
        // addresses or URLs. In both paths companies are replaced only when the form returned a
        // non-null list.
        if(editBackInfo) {
            cardBean.getLinkedCard().setMobile(infoCard.getMobile());
            cardBean.getLinkedCard().setName(infoCard.getName());
            cardBean.getLinkedCard().setEmail(infoCard.getEmail());
            cardBean.getLinkedCard().setPhone(infoCard.getPhone());
            cardBean.getLinkedCard().setEmails(infoCard.getEmails());
            if(sections != null) {
                cardBean.getLinkedCard().setCompanies(sections);
            }

        } else {
            cardBean.setMobile(infoCard.getMobile());
            cardBean.setName(infoCard.getName());
            cardBean.setEmail(infoCard.getEmail());
            cardBean.setPhone(infoCard.getPhone());
            cardBean.setEmails(infoCard.getEmails());
            cardBean.setAddresses(infoCard.getAddresses());
            cardBean.setUrls(infoCard.getUrls());
            if(sections != null) {
                cardBean.setCompanies(sections);
            }
        }

        // A primary card with a blank note takes its note from the first fax value of its first
        // company, when both lists are non-empty.
        if(StringUtils2.isBlank(cardBean.getNote())
                && cardBean.isPrimary()
                && cardBean.getCompanies() != null
                && cardBean.getCompanies().size() > 0
                && cardBean.getCompanies().get(0).getFaxes() != null
                && cardBean.getCompanies().get(0).getFaxes().size() > 0){

            String key = cardBean.getCompanies().get(0).getFaxes().get(0).getValue();
            cardBean.setNote(key);
        }

        cardBean.addTag("vcard");
        // A local id of 0 or less means the card is not stored yet, so it gets a random UUID card
        // code and the current location. Longitude goes to the zip code and latitude to the group
        // name as strings, e.g. 0 becomes "0.0".
        if (cardBean.getLocalId() <= 0) {
            cardBean.setCardCode(UUID.randomUUID().toString());
            cardBean.setZipCode("" + longitude);
            cardBean.setGroupName("" + latitude);

            // Both coordinates are also kept together as JSON, e.g.
            // {"latitude":"0.0","longitude":"0.0"}, stored through setPhotoUrl.
            JSONObject resultJson = new JSONObject();
            try{
                resultJson.put("latitude", cardBean.getGroupName());
                resultJson.put("longitude", cardBean.getZipCode());
            }catch (JSONException e){
                e.printStackTrace();
            }

            cardBean.setPhotoUrl(resultJson.toString());
            cardBean.setHidden(false);
            // A new non-primary card records the server id of the user's own card, when that card
            // exists and has one.
            if(!cardBean.isPrimary() && cardRepository.getMyCard() != null && !StringUtils2.isBlank(cardRepository.getMyCard().getServerId())) {
                cardBean.setVideoUrl(cardRepository.getMyCard().getServerId());
            }
            cardBean.setGender(1);
            // A new primary custom card is not inserted here. The user picks a template first, and
            // request 10001 finishes the flow in onActivityResult.
            if (cardBean.isPrimary() && "custom".equals(cardBean.getDepartment())) {
                hideProgress();
                Intent intent = new Intent(this, TemplateSelectActivity.class);
                intent.putExtra("card", cardBean);
                startActivityForResult(intent, 10001);
            } else {
                // nextInt(6) picks a front template index from 0 to 5.
                Random random = new Random();
                int frontCardTemplateType = random.nextInt(6);
                cardBean.setWeibo(CardCodes.getFrontCode(frontCardTemplateType));
                // The inserted row id becomes the card's id before the main thread is told the
                // save succeeded.
                long id = cardRepository.insertCard(cardBean);
                cardBean.setId(id);
                handler.sendEmptyMessage(2);
            }
        } else {
            // For a scanned card, priority 1 is raised to 2 and tagged "showbtn" on its first
            // re-save.
            if("scan".equals(cardBean.getDepartment())) {
                if(cardBean.getPriority() == 1) {
                    cardBean.setPriority(2);
                    cardBean.addTag("showbtn");
                }
            }

            // Writes with sync first, then compares the contact names so a changed name can clear
            // the stored location.
            cardRepository.saveCardWithSync(cardBean);
            checkContactChanged(sections, cardSections);
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Takes the first name item of the first company that has any names, from the edited companies
     * and from those loaded at start. It counts as a change if only one side has a name or the two
     * values differ, e.g. "A" against "B". A change blanks the group name and zip code fields,
     * where the location was kept, and writes the card again.
     */
    private void checkContactChanged(List<Company> sections, List<Company> cardSections) {
        boolean contactChanged = false;
        CardItem oldInfo = null;
        labelA:if(sections != null) {
            for(int i = 0; i < sections.size(); i ++) {
                if(sections.get(i).getNames() != null
                        && sections.get(i).getNames().size() > 0) {
                    oldInfo = sections.get(i).getNames().get(0);
                    break labelA;
                }
            }
        }

        CardItem info = null;
        labelB:if(cardSections != null) {
            for(int i = 0; i < cardSections.size(); i ++) {
                if(cardSections.get(i).getNames() != null
                        && cardSections.get(i).getNames().size() > 0) {
                    info = cardSections.get(i).getNames().get(0);
                    break labelB;
                }
            }
        }


        // No name on either side counts as unchanged.
        if((oldInfo == null && info == null)) {
        } else {
            if((oldInfo == null && info != null)
                    || (oldInfo != null && info == null)) {
                contactChanged = true;
            } else {
                if(!oldInfo.getValue().equals(info.getValue())) {
                    contactChanged = true;
                }
            }
        }

        if(contactChanged) {
            cardBean.setGroupName("");
            cardBean.setZipCode("");
            cardRepository.writeCard(cardBean);
        }

    }

    private void showCancelDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View contentView = View.inflate(context, R.layout.ora_dialog_content_layout, null);
        builder.setCustomView(contentView);

        TextView tvMessage = (TextView) contentView.findViewById(R.id.dialog_message);
        tvMessage.setText(getString(R.string.card_info_save_cancel_text));
        // Confirming leaves without saving. The negative button has no listener, so it only closes
        // the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    /**
     * 隐藏输入法键盘
     */
    private void hideKeyboard() {
        // Needs the form's name field only for its window token. The guard skips this before the
        // form is built or after it is released.
        if(cardWidget != null && cardWidget.basicInfoView != null) {
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View child = cardWidget.basicInfoView.nameContainer.getChildAt(0);
            EditText et = (EditText) child.findViewById(com.telnero.ecard.R.id.edittext_name);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    private void startLocation() {
        // Any earlier helper is destroyed first so only one lookup runs at a time.
        if (locationHelper != null) {
            locationHelper.onDestroy();
            locationHelper = null;
        }
        locationHelper = new MapManager(this);
        locationHelper.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo result) {
                // The first non-null result is stored, and the lookup stops so later fixes don't
                // change the values.
                if (result != null) {
                    latitude = result.getLatitude();
                    longitude = result.getLongitude();
                    if (locationHelper != null) {
                        locationHelper.onDestroy();
                    }
                }
            }
        });
    }

    /**
     * Called by the edit form. Enabling also sets saveEnabled, which the close and back handlers
     * read.
     */
    @Override
    public void notifyChanged(boolean enabled) {
        if(enabled) {
            saveEnabled = true;
            titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_normal));
            titleBar.setRight1Enable(true);
        } else {
            titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_disable));
            titleBar.setRight1Enable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            // After template selection, a card still unsaved locally opens the detail screen for
            // the returned id (-1 if no data came back). This screen then closes with OK.
            if (requestCode == 10001) {
                long cardId = -1;
                if (data != null) {
                    cardId = data.getLongExtra("card_id", -1);
                }
                if(cardBean.getLocalId() < 1) {
                    CardNavigator.startCardDetailCreate(EditCardBasicInfoActivity.this, cardId, true, -1);
                }

                setResult(Activity.RESULT_OK);
                finish();
            } else if(requestCode == 1){
                setResult(Activity.RESULT_OK);
                finish();
            } else if (requestCode == 16) {

                // Back capture returns the updated card. It is saved with sync, the pager is
                // rebuilt, and page 1, the back side, is shown.
                if(data != null) {
                    cardBean = (CardInfo) data.getSerializableExtra("card_bean");
                    CardModel cardModel = new CardModel(EditCardBasicInfoActivity.this);
                    cardModel.saveCardWithSync(cardBean);
                    refreshPager();
                    viewPager.setCurrentItem(1);

                }

            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no child consumed hides the keyboard while a view has focus, and reports
        // whether it was hidden.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    BaseApplication.getAppContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    0);
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_take_photo:
                CardNavigator.startCaptureWithBack(EditCardBasicInfoActivity.this, cardBean, false, 1);
                if(cardBean.isPrimary()) {
                    com.umeng.analytics.MobclickAgent.onEvent(EditCardBasicInfoActivity.this, "MP01_102");
                }
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown = false;
        // Back follows the same confirm-or-finish rule as the close button; other keys get default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            if (TextUtils.isEmpty(cardBean.getServerId()) && !newCard) {
                showCancelDialog();
            } else {
                if(saveEnabled) {
                    showCancelDialog();
                } else {
                    finish();
                }
            }
        }else{
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the same condition as onPause so each page-start event is paired with its page-end.
        if(newCard) {
            com.umeng.analytics.MobclickAgent.onPageStart("MA01");
        } else {
            if(cardBean.isPrimary()) {
                com.umeng.analytics.MobclickAgent.onPageStart("AM01");
            }
        }

        com.umeng.analytics.MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard so it doesn't stay open over the next screen.
        hideKeyboard();
        if(newCard) {
            com.umeng.analytics.MobclickAgent.onPageEnd("MA01");
        } else {
            if(cardBean.isPrimary()) {
                com.umeng.analytics.MobclickAgent.onPageEnd("AM01");
            }
        }
        com.umeng.analytics.MobclickAgent.onPause(context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 101 is the location permission request; a grant starts the lookup that onCreate
        // skipped.
        if (requestCode == 101) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                startLocation();
            } else {
                Logger.info(tag, "No positioning permissions");
            }
        }
    }
}
