/*
 * Lets the user create or edit a bank card entry. A two-page pager shows the card's front and back
 * images, and form fields hold the bank name, card number, expiry month, security code and a
 * credit or debit choice. onCreate runs initData, which reads the start mode and the card or
 * template from the Intent into cardBean and templateBean; it then builds the title bar and views,
 * copies values into the fields and builds the pager. Every field change calls refreshSaveButton,
 * which enables the finish action and also decides whether closing needs a confirm dialog. Saving
 * writes any pending 180-degree turns into the image files, copies the fields into cardBean and
 * hands it to FunctionCardsModel, whose callback opens the detail screen or offers a retry. Camera
 * results and template downloads come back through ActivityHandler, which rebuilds the pager.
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
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;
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
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.FunctionCardTemplateFactory;
import com.telnero.ecard.view.functioncards.TemplateSyncTask;
import com.telnero.ecard.view.functioncards.Utils.CardNameUtils;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.functioncards.widget.CardBackView;
import com.telnero.ecard.view.functioncards.widget.CardNumberEditText;
import com.telnero.ecard.view.home.CardType;
import com.telnero.ecard.view.programme.time.ProgrammeTimeFormatter;
import com.telnero.ecard.view.programme.widget.MonthYearCalendarView;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.settings.activity.OraSettingsH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class BankTemplateActivity extends SwipeBackBaseActivity implements View.OnClickListener{

    private static final String TAG=BankTemplateActivity.class.getSimpleName();
    /**
     * Set in initData only when a card that came from the scan-result start mode has a server id
     * and reports isScanningCard(). It makes saveFunctionCard take the edit path with a fresh
     * local id, even though isEditMode is false.
     */
    private boolean isScanningCard;

    private SimpleTitleBar titleBar=null;
    private OraViewPager viewPager;
    private LinearLayout viewPagerStatus;
    private EditText bankNameEdit;
    private CardNumberEditText cardNoEdit;
    private TextView expiryView;
    private EditText bankCodeEdit;
    private CheckBox creditCheck;
    private CheckBox debitCheck;
    private LinearLayout protocolLayout;
    private TextView protocolNameView;
    private CheckBox protocolCheck;
    private MonthYearCalendarView calendarView;
    private LinearLayout rootView;
    private Button templateButton;
    private ImageView scanButton=null;
    private Dialog savingDialog;
    private Dialog failDialog;
    private ImageView takePhotoButton=null;
//    inner class
    private BankTemplateActivity.ActivityHandler handler;
    private Context context;

    /**
     * Read by initViews, so initData must run first; it decides whether the button with id
     * bank_start_scan starts out invisible.
     */
    private boolean hideScanButton= true;

    /**
     * Index of the selected pager page: 0 is the front image and 1 is the back view. It is kept
     * across updateViewPager rebuilds and passed to the camera and full-screen screens.
     */
    private int currentPage;

    protected CardPagerAdapter pagerAdapter;
    private ArrayList<View> pageViews;
    private PageIndicator pageIndicator;

    private FunctionCardBean cardBean;
    private WalletTemplateBean templateBean;

    /**
     * True once an image has been turned or replaced. refreshSaveButton treats it as a pending
     * change on its own, and it is passed to editFunctionCard for both of that call's flags.
     */
    private boolean hasChanges=false;
    /**
     * Count of turn taps on each face. Only the parity matters; startSave writes an odd count into
     * the image file once and then resets it to 0, and a new photo for that face also resets it.
     */
    private int frontRotateCount=0;
    private int backRotateCount=0;

    /**
     * True only for start mode 3. refreshSaveButton then compares the fields against the values
     * that fillData stored, and saveFunctionCard edits the card instead of adding it.
     */
    private boolean isEditMode=false;
    private boolean fromScanResult=false;

    /**
     * In edit mode these hold the card's values as loaded, and refreshSaveButton compares the live
     * fields against them. In other modes cardNo may come from the "cardno" extra or from the
     * card, and bankName from the template or from the card number.
     */
    private String cardNo="";
    private String bankName="";
    private String expiryText="";
    /**
     * Time in milliseconds of the month picked in the calendar, or the card's stored expiry in
     * edit mode. It is saved as text unless the expiry view still shows the hint string.
     */
    private long expiryMillis =0;
    private String safeCode="";

    private String cardTypeName;

    /**
     * The loading dialog is built once on first use and reused on later saves. dismissSavingDialog
     * is a no-op before the first save.
     */
    private void showSavingDialog() {
        if (savingDialog == null) {
            savingDialog = LoadingDialogs.showLoading(context, context.getApplicationContext().getString(R.string.function_card_saving));
        }
        savingDialog.show();
    }

    private void dismissSavingDialog() {
        if (savingDialog != null) {
            savingDialog.dismiss();
        }
    }

    /**
     * A new retry dialog is built for every failure. Its first listener closes it and runs
     * startSave again; the second only closes it.
     */
    private void showFailDialog() {
        failDialog = LoadingDialogs.showRepeatDialog(context, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFailDialog();
                startSave();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFailDialog();
            }
        });
        failDialog.show();
    }

    private void dismissFailDialog() {
        if (failDialog != null) {
            failDialog.dismiss();
        }
    }
    /**
     * Shows the current page turned by 180 degrees, or back upright, without touching the file;
     * startSave applies the turn to the file later. Inside the front branch the name currentPage
     * refers to the local image view, not to the page index field.
     */
    private void rotateCurrentPage(){
        if(currentPage==0){
            ImageView currentPage=(ImageView)viewPager.getChildAt(viewPager.getCurrentItem());
            frontRotateCount++;
            currentPage.setPivotX(currentPage.getWidth() / 2);
            currentPage.setPivotY(currentPage.getHeight() / 2);
            // An odd count means the front is shown turned 180 degrees and an even count means it
            // is back upright. A turn sets hasChanges, and turning back does not clear it, since
            // other edits may still be pending.
            if (frontRotateCount%2==1){
                currentPage.setRotation(180);
                hasChanges=true;
            } else{
                currentPage.setRotation(0);
            }
        }else if(currentPage==1){
            backRotateCount++;
            if (backRotateCount%2==1){
                ((CardBackView) viewPager.getChildAt(viewPager.getCurrentItem())).rotateImage(180);
                hasChanges=true;
            } else{
                ((CardBackView) viewPager.getChildAt(viewPager.getCurrentItem())).rotateImage(0);
            }

        }
    }

    /**
     * Decodes the image at path, builds a copy turned 180 degrees with a Matrix, deletes the old
     * file and writes the copy to the same path. Both bitmaps are recycled afterwards. A failed
     * write is only printed, so the save carries on with whatever is left at that path.
     */
    private void rotateImageFile(String path){
        Bitmap bitmap =BitmapFactory.decodeFile(path);

            Matrix m = new Matrix();
            m.setRotate(180);
            Bitmap newBm = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,false);
            if(FileUtils.fileExists(path)){
                FileUtils.deleteRecursively(path);
            }
            try {
                FileUtils.saveBitmap(newBm,path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap.recycle();
            newBm.recycle();
    }

    // add a front ImageView
    private void addFrontView(ArrayList<View> views, String picPath,int i) {
        // The new page takes the pager's own width and height so that it fills one page.
        ViewGroup.LayoutParams pl=viewPager.getLayoutParams();
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(pl.width, pl.height);
        imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            String imageUrl = picPath;
            Logger.debug(TAG, "addFrontView imageUrl = " + imageUrl);
            // Caching is turned off in memory and on disk because the same path can hold a new or
            // turned image after a retake or a save; a cached copy would show the old picture. The
            // front drawable stands in while loading and on error.
            Glide.with(context.getApplicationContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.front)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.front)
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFullscreenCardBag();
                }
            });
            views.add(imageView);
    }

    // add a back view
    private void addBackView(ArrayList<View> views, String picPath, int i) {
        // The back page is a CardBackView built with the image path, the pager size and i. Its add
        // callback with value 1 opens the camera in start mode 3, the same mode the take-photo
        // button uses for the back page, under request code 100.
        ViewGroup.LayoutParams pl=viewPager.getLayoutParams();
        CardBackView imageView=new CardBackView(this,picPath,pl.width,pl.height,i);
        imageView.setOnAddClickListener(new CardBackView.AddClickListener() {
            @Override
            public void onAddClick(int i) {
                switch (i){
                    case 1:
                        Intent intent = new Intent(context, FunctionCardCameraActivity.class);
                        intent.putExtra("function_card_start_mode", 3);
                        intent.putExtra("function_card_type", FunctionCardType.CREDIT_CARD.toInt());
                        startActivityForResult(intent, 100);
                        break;
                }
            }
        });
        imageView.setOnBackClickListener(new CardBackView.BackClickListener() {

            @Override
            public void onImageLongClick(String path) {
            }

            @Override
            public void onBackClick() {
                openFullscreenCardBag();
            }

        });
        views.add(imageView);
    }

    // init the title bar
    private void initTitleBar() {
        // The close action hides the keyboard, then finishes at once when refreshSaveButton
        // reports nothing to save, or asks for confirmation first.
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View peekDecorView = getWindow().peekDecorView();
                if (peekDecorView != null) {
                    InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
                }
                if (!refreshSaveButton()) {
                    finish();
                } else {
                    showExitConfirmDialog();
                }
            }
        });

        titleBar.setRightText1(R.string.finish);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An analytics event is chosen by the created mode: 1 and 3 send one event, and 5
                // and 6, which are 1 and 2 with the photo bit 4 added, send another.
                switch (cardBean.getCardCreatedMode()){
                    case 1:
                    case 3:
                        com.umeng.analytics.MobclickAgent.onEvent(context,"BK0303");
                        break;
                    case 5:
                    case 6:
                        com.umeng.analytics.MobclickAgent.onEvent(context,"BK03_203");

                        break;
                }
                View peekDecorView = getWindow().peekDecorView();
                if (peekDecorView != null) {
                    InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
                }
                // Checks run in order: repeat tap, network, then card number validity (on the text
                // including any spaces). The first one that fails stops the save, with a toast for
                // the last two.
                if (DimenUtil.isFastClick(v)) {
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtils.showToast(context, R.string.tip_no_network);
                    return;
                }
                if (!StringUtils2.isValidCardNumber(cardNoEdit.getText().toString())) {
                    ToastUtils.showToast(context, getResources().getString(R.string.bank_card_no_err));
                    return;
                }

                startSave();
            }
        });
    }
    /**
     * Works out whether there is anything to save, colours and enables the finish action to match,
     * and returns the answer. In edit mode any difference from the loaded values counts; spaces
     * are dropped from the card number, so "6222 0000" equals a stored "62220000". In create mode
     * the && terms bind tighter than ||, so hasChanges alone enables saving; otherwise the number,
     * name and expiry must be non-empty and either credit is ticked, or debit and the protocol box
     * are both ticked.
     */
    private boolean refreshSaveButton() {
        boolean save = false;
        if (isEditMode) {
            if (hasChanges == true || (!cardNo.equals((cardNoEdit.getText().toString().replace(" ", ""))))
                    || (!bankName.equals(bankNameEdit.getText().toString().trim()))
                    || (!safeCode.equals(bankCodeEdit.getText().toString().trim()))
                    || !(expiryText.equals(expiryView.getText().toString().trim()))) {
                titleBar.setRightText1Color(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
                titleBar.setRight1Clickable(true);
                save = true;
            } else {
                titleBar.setRightText1Color(android.support.v4.content.ContextCompat.getColor(context, R.color.myself_numberpicker_updown_textcolor));
                titleBar.setRight1Clickable(false);
            }
        } else {
            if (hasChanges || (!TextUtils.isEmpty(cardNoEdit.getText().toString().trim()))
                    && (!TextUtils.isEmpty(bankNameEdit.getText().toString().trim()))
                    && (!TextUtils.isEmpty(expiryView.getText().toString().trim()))
                    && ((creditCheck.isChecked()) || (!creditCheck.isChecked() && protocolCheck.isChecked() && debitCheck.isChecked()))) {
                titleBar.setRightText1Color(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
                titleBar.setRight1Clickable(true);
                save = true;
            } else {
                titleBar.setRightText1Color(android.support.v4.content.ContextCompat.getColor(context, R.color.myself_numberpicker_updown_textcolor));
                titleBar.setRight1Clickable(false);
            }
        }
        return save;
    }
    /**
     * Decides the screen's mode from the "function_card_edit_start_mode" extra and fills cardBean
     * and templateBean. cardBean starts as a new bean, so an unknown mode or a missing extra
     * leaves an empty card with default fields. ActivityHandler must exist before this runs,
     * because mode 0 can start a template download that reports through it.
     */
    private void initData(){
        Logger.debug(TAG,"initData");
        Intent intent=getIntent();
        if(intent == null){
            Logger.error(TAG, "getIntent is null!");
            return;
        }
         if (intent.hasExtra("cardno")){
             cardNo=intent.getStringExtra("cardno");
         }
        cardBean=new FunctionCardBean();
        if(intent.hasExtra("function_card_edit_start_mode")){
            int startMode= intent.getIntExtra("function_card_edit_start_mode", -1);
            switch (startMode){
                // Mode 0 starts from a template: the created mode becomes 1, the template is
                // refreshed from the local store or downloaded, and certification is 0 when the
                // template has a company id and 1 otherwise.
                case 0: {
                    cardBean.setCardCreatedMode(1);
                    if (intent.hasExtra("wallet_template_bean")){
                        templateBean =(WalletTemplateBean)intent.getSerializableExtra("wallet_template_bean");
                        loadTemplateFromDb();
                        cardTypeName = FunctionCardType.valueOf(templateBean.getCardType()).toChinese();
                        cardBean.setCertification(hasCompanyId() ? 0 : 1);
                        if (templateBean == null) {
                            templateBean = new WalletTemplateBean();
                            templateBean.setCardType(FunctionCardType.CREDIT_CARD.toInt());
                            FunctionCardTemplateFactory.initTemplatePaths(templateBean);
                            cardBean.setPicpatha(templateBean.getLocalPatha());
                            cardBean.setPicpathb(templateBean.getLocalPathb());
                        } else {
                            cardBean.setPicpatha(templateBean.getPicPatha());
                            cardBean.setPicpathb(templateBean.getPicPathb());
                        }
                    }
                    break;
                }
                // Mode 2 uses a template's local image paths and its bank name. When no template
                // was passed, a default credit-card template is built so that the image paths are
                // still set.
                case 2: {
                    hideScanButton= true;
                    cardBean.setCardCreatedMode(2);
                    templateBean = (WalletTemplateBean) intent.getSerializableExtra("wallet_template_bean");
                    if (templateBean == null) {
                        templateBean = new WalletTemplateBean();
                        templateBean.setCardType(FunctionCardType.CREDIT_CARD.toInt());
                        FunctionCardTemplateFactory.initTemplatePaths(templateBean);
                    }
                    cardBean.setModule(templateBean.getCardType());
                    cardBean.setPicpatha(templateBean.getLocalPatha());
                    cardBean.setPicpathb(templateBean.getLocalPathb());
                    bankName = templateBean.getBankName();
                    cardTypeName = FunctionCardType.valueOf(cardBean.getCardType()).toChinese();

                    break;
                }
                // Mode 3 edits a saved card and looks up its template by the card id. When none is
                // stored, a default one is built for the card's type.
                case 3:{
                    isEditMode = true;
                    if (intent.hasExtra("function_card_bean")) {
                        cardBean = (FunctionCardBean) intent.getSerializableExtra("function_card_bean");
                        templateBean = FunctionCardsModel.getWalletTemplate(context, cardBean.getCardId());
                        if (templateBean == null) {
                            templateBean = new WalletTemplateBean();
                            templateBean.setCardType(cardBean.getCardType());
                            FunctionCardTemplateFactory.initTemplatePaths(templateBean);
                        }
                    }
                    cardTypeName = FunctionCardType.valueOf(cardBean.getCardType()).toChinese();

                    break;
                }
                // Mode 1 comes from a scan result: the card from the Intent gets its type name as
                // its name when the name is empty, and its created mode is set to 4, the bit that
                // saveFunctionCard checks before building images from a template.
                case 1:{
                  if(intent.hasExtra("function_card_bean")){
                      cardBean=(FunctionCardBean)intent.getSerializableExtra("function_card_bean");
                      cardTypeName = FunctionCardType.valueOf(cardBean.getCardType()).toChinese();
                      if (cardBean.getCardname() == null||cardBean.getCardname().isEmpty()) {
                          cardBean.setCardname(cardTypeName);
                      }
                  }
                  fromScanResult=true;

                  if( !TextUtils.isEmpty(cardBean.getServerId())&& cardBean.isScanningCard()){
                      isScanningCard=true;
                  }
                    cardBean.setCardCreatedMode(4);
                    break;
                }
            }
        }
    }
    private void initViews(){
        rootView=(LinearLayout)findViewById(R.id.root_view);
        rootView.setOnClickListener(this);
        scanButton=(ImageView)findViewById(R.id.bank_start_scan);
        scanButton.setOnClickListener(this);
        takePhotoButton=(ImageView)findViewById(R.id.bank_take_photo);
        takePhotoButton.setOnClickListener(this);
        viewPagerStatus=(LinearLayout)findViewById(R.id.viewpager_status);
        viewPager=(OraViewPager)findViewById(R.id.view_pager);
        // Keeps currentPage in step with the pager. The take-photo button is hidden on the back
        // page only when the card has no back image path, and it is shown again on the front page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPage=i;
                if(currentPage==1&&cardBean!=null&&TextUtils.isEmpty(cardBean.getPicpathb())){

                    if (takePhotoButton!=null){
                        takePhotoButton.setVisibility(View.INVISIBLE);
                    }
                }else if(currentPage==0){
                    if(takePhotoButton!=null){
                        takePhotoButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        bankNameEdit=(EditText)findViewById(R.id.bank_name);
        // Every change re-checks the save state. When the text without spaces goes over 128 bytes,
        // the text is cut at the index that indexForByteLimit returns for 128 bytes and the cursor
        // is moved to the end of the cut text.
        bankNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                refreshSaveButton();
                if (HotelAndAirTravelEditActivity.byteLength(s.toString().replace(" ", "")) > 128) {
                    int cutIndex = HotelAndAirTravelEditActivity.indexForByteLimit(s.toString(), 128);
                    bankNameEdit.setText(s.toString().substring(0, cutIndex));
                    bankNameEdit.setSelection(cutIndex);
                    ToastUtils.showToast(context, R.string.max_text_length_tip);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cardNoEdit=(CardNumberEditText)findViewById(R.id.bank_no);
        // The cap is 19 + 3 = 22 characters of the field's raw text. This text can hold spaces,
        // since the other reads strip them with replace(" ", "").
        cardNoEdit.setOnTextChangedListener(new CardNumberEditText.OnCardNumberChangedListener() {
            @Override
            public void onCardNumberChanged(String str) {
                refreshSaveButton();
                if (str != null && str.length() > 19 + 3) {
                    cardNoEdit.setText(str.substring(0, 19 + 3));
                    cardNoEdit.setSelection(19 + 3);
                    ToastUtils.showToast(context, R.string.max_text_length_tip);
                }
            }
        });

        expiryView=(TextView)findViewById(R.id.bank_time);
        // Hides the keyboard, then toggles the month picker between shown and gone.
        expiryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View peekDecorView = getWindow().peekDecorView();
                if (peekDecorView != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
                }
                if (calendarView != null) {
                    if (calendarView.getVisibility() == View.VISIBLE) {
                        calendarView.setVisibility(View.GONE);
                    } else {
                        calendarView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        protocolNameView=(TextView)findViewById(R.id.check_protocol_name);
        protocolNameView.setOnClickListener(this);
        calendarView =(MonthYearCalendarView)findViewById(R.id.time_date_picker);
        calendarView.setNumberPickerDayVisibility(View.GONE);
        // Only month and year are picked, because the day column is hidden. Each pick updates
        // expiryMillis and the shown text and re-checks the save state, so a pick in edit mode
        // counts as a change once the shown text differs from expiryText.
        calendarView.setOnDateChangedListener(new MonthYearCalendarView.OnDateChangedListener() {
            @Override
            public void onDateChanged(MonthYearCalendarView.CalendarData data) {
                if (data == null) {
                    Logger.debug(TAG, "MonthYearCalendarView onDateChanged is null?");
                } else {
                    expiryMillis = data.getCalendar().getTimeInMillis();
                    String showTime = ProgrammeTimeFormatter.formatDefault(expiryMillis);
                    Logger.debug(TAG, "MonthYearCalendarView timeShow = " + showTime);
                    expiryView.setText(showTime);
                    refreshSaveButton();
                }
            }
        });
        bankCodeEdit=(EditText)findViewById(R.id.bank_code);
        bankCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSaveButton();
            }
        });
        protocolLayout=(LinearLayout)findViewById(R.id.bank_protocol);
        protocolCheck=(CheckBox)findViewById(R.id.check_protocol);
        // The credit and debit boxes are made mutually exclusive in code: ticking one unticks the
        // other. The protocol row is shown only while debit is ticked, matching refreshSaveButton,
        // which needs the protocol box only for debit.
        protocolCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshSaveButton();
            }
        });
        creditCheck=(CheckBox)findViewById(R.id.check_credit);
        creditCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    debitCheck.setChecked(false);
                    protocolLayout.setVisibility(View.GONE);
                }
                refreshSaveButton();
            }
        });
        debitCheck=(CheckBox)findViewById(R.id.check_debit);
        debitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    creditCheck.setChecked(false);
                    protocolLayout.setVisibility(View.VISIBLE);
                } else {
                    protocolLayout.setVisibility(View.GONE);
                }
                refreshSaveButton();
            }
        });
        templateButton=(Button)findViewById(R.id.bank_template);
        // Switches the card back to the template's front and back images and marks it as
        // template-made with created mode 2. hasChanges is cleared because the earlier photos are
        // dropped. The button then hides itself and the pager is rebuilt with the template images.
        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (templateBean == null) {
                    templateBean = new WalletTemplateBean();
                    templateBean.setCardType(FunctionCardType.CREDIT_CARD.toInt());
                    FunctionCardTemplateFactory.initTemplatePaths(templateBean);
                }
                cardBean.setPicpatha(templateBean.getLocalPatha());
                cardBean.setPicpathb(templateBean.getLocalPathb());
                if (scanButton!=null&&takePhotoButton!=null){
                    if (takePhotoButton.getVisibility()==View.VISIBLE) {
                        scanButton.setVisibility(View.INVISIBLE);
                    }
                }
                cardBean.setCardCreatedMode(2);
                hasChanges=false;
                templateButton.setVisibility(View.GONE);
               updateViewPager();
                refreshSaveButton();
            }
        });
        if(hideScanButton){
            scanButton.setVisibility(View.INVISIBLE);
        }else{
            scanButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Copies values into the fields. In edit mode it also stores the loaded values that
     * refreshSaveButton compares against; a stored expiry of "-1" shows the hint text in place of
     * a date. In create mode an empty bank name is built from the card number, and the text before
     * the first "·" is kept, or the text after it when the first part is empty.
     */
    private void fillData(){
        if(isEditMode){
            cardNo=cardBean.getCardno();
            bankName=cardBean.getCardname();
            if ("-1".equals(cardBean.getValiddate())) {
                expiryText = getResources().getString(R.string.hint_expiration_date);
            } else {
                expiryMillis = Long.valueOf(cardBean.getValiddate());
                expiryText = ProgrammeTimeFormatter.formatDefault(expiryMillis);
            }
            safeCode=cardBean.getSafecode();
            expiryView.setText(expiryText);
            bankCodeEdit.setText(safeCode);

            if(cardBean.getCardType()==FunctionCardType.CREDIT_CARD.toInt()){
                creditCheck.setChecked(true);
            }else if(cardBean.getCardType()==FunctionCardType.DEBIT_CARD.toInt()){
                debitCheck.setChecked(true);
            }
        }else{
            if (TextUtils.isEmpty(cardNo)&& cardBean !=null) {
                cardNo= cardBean.getCardno();
            }
            if(TextUtils.isEmpty(bankName)){
                bankName= CardNameUtils.buildCardName(cardNo, 0);
                if (!TextUtils.isEmpty(bankName) && bankName.contains("·")) {
                    String[] userNames = bankName.split("·");
                    if (userNames != null && !TextUtils.isEmpty(userNames[0])) {
                        bankName = userNames[0];
                    } else if (userNames != null && !TextUtils.isEmpty(userNames[1])) {
                        bankName = userNames[1];
                    }
                }
            }
            // The credit or debit box is preset only when both a name and a number exist. A number
            // of exactly 16 digits ticks credit; any other length, for example 19, ticks debit.
            if(!TextUtils.isEmpty(bankName)&&!TextUtils.isEmpty(cardNo)) {
                if(cardNo.length()==16){//是信用卡
                    creditCheck.setChecked(true);
                }else{
                    debitCheck.setChecked(true);
                }
            }
        }
        cardNoEdit.setText(cardNo);
        bankNameEdit.setText(bankName);
    }
    /**
     * Rebuilds both pages from cardBean's current image paths with a new adapter and page
     * indicator. The old indicator is removed from the pager first so that listeners do not pile
     * up over rebuilds, and the pager is returned to currentPage. The front page index works out
     * as 0, since the list has just been emptied.
     */
    private void updateViewPager(){
        Logger.debug(TAG,"updateViewPager");
        if (pageViews == null) {
            pageViews = new ArrayList<View>();
        } else {
            pageViews.clear();
        }
        addFrontView(pageViews, cardBean.getPicpatha(), pageViews.size() == 0 ? 0 : pageViews.size() - 1);
        addBackView(pageViews, cardBean.getPicpathb(), 1);

        viewPagerStatus.removeAllViews();
        pagerAdapter = new CardPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        if (pageIndicator != null) {
            viewPager.removeOnPageChangeListener(pageIndicator);
        }
        pageIndicator = new PageIndicator(context, viewPager, viewPagerStatus, pageViews.size());
        viewPager.addOnPageChangeListener(pageIndicator);
        viewPager.setCurrentItem(currentPage);

        if (pageViews.size() < 2) {
            viewPagerStatus.setVisibility(View.GONE);
        }
    }
    private boolean hasCompanyId() {
        return templateBean != null
                && templateBean.getCompanyId() != null
                && ! templateBean.getCompanyId().isEmpty();
    }
    /**
     * Runs only when the template has a non-blank server id. A copy in the local store replaces
     * the passed template; without one the template is downloaded and the pager is refreshed when
     * it arrives.
     */
    private void loadTemplateFromDb(){
        if (templateBean != null && !StringUtils2.isBlank(templateBean.getServerId())) {
            WalletTemplateBean bean = FunctionCardsModel.getWalletTemplate(context, templateBean.getServerId());
            if(bean!=null){
                templateBean = bean;
            }else{
                downloadTemplate();
            }
        }
    }

    private void downloadTemplate(){
        // On success the template is read again from the local store and its local paths are put
        // into cardBean. The view update is left to the handler, which runs on the thread that
        // created it in onCreate; a failure shows a toast from there.
        TemplateSyncTask global =new TemplateSyncTask(templateBean.getServerId(),new TemplateSyncTask.ResultCallback() {
            @Override
            public void onResult(String id,boolean successful) {
                Logger.debug(TAG,"download template finish "+id);
                if(successful){
                    templateBean=FunctionCardsModel.getWalletTemplate(context, templateBean.getServerId());
                    cardBean.setPicpatha(templateBean.getLocalPatha());
                    cardBean.setPicpathb(templateBean.getLocalPathb());
                    handler.sendEmptyMessage(BankTemplateActivity.ActivityHandler.TEMPLATE_DOWNLOAD_SUCCESS);
                }else{
                    handler.sendEmptyMessage(BankTemplateActivity.ActivityHandler.TEMPLATE_DOWNLOAD_FAIL);
                }

            }
        });
        global.start();
    }
    /**
     * Opens the full-screen viewer by action string, passing the card and the current page under
     * request code 4. onActivityResult acts only on request code 100.
     */
    private void openFullscreenCardBag() {
        Intent intent = new Intent("com.telnero.ecard.action.CARDBAG_FULLSCREEN");
        intent.putExtra("index", 0);
        intent.putExtra("cardbag_beans", cardBean);
        intent.putExtra("current_page", currentPage);
        intent.putExtra("fromdetail", true);
        startActivityForResult(intent, 4);
    }
    /**
     * Writes pending turns into the image files before the card is saved. A face turned three
     * times has a count of 3, which is odd, so its file is turned 180 degrees once and the count
     * goes back to 0; a count of 2 leaves the file alone. The reset means a retry from the fail
     * dialog does not turn the file a second time. The back is checked for its page and image view
     * first, and a missing one stops the save.
     */
    private void startSave(){
        showSavingDialog();
        if (backRotateCount!=0&&backRotateCount%2==1){
            if(pageViews.get(1)==null){
                dismissSavingDialog();
                return;
            }
            if(((CardBackView)pageViews.get(1)).getImageView()==null){
                dismissSavingDialog();
                return;
            }
            rotateImageFile(cardBean.getPicpathb());
            backRotateCount=0;
       }
        if (frontRotateCount!=0&&frontRotateCount%2==1){
            if(pageViews.get(0)==null){
                dismissSavingDialog();
                return;
            }
            rotateImageFile(cardBean.getPicpatha());
            frontRotateCount=0;
        }
        saveFunctionCard();
    }
    /**
     * Copies the fields into cardBean: the name trimmed, the number without spaces, and an expiry
     * of "-1" when the view still shows the hint. The type comes from whichever box is ticked.
     */
    private void saveFunctionCard() {
        if (cardBean == null) {
            cardBean = new FunctionCardBean();
        }
        if (templateBean == null) {
            templateBean = new WalletTemplateBean();
            templateBean.setCardType(FunctionCardType.CREDIT_CARD.toInt());
            FunctionCardTemplateFactory.initTemplatePaths(templateBean);
        }

        if(bankNameEdit!=null){
            cardBean.setCardname(bankNameEdit.getText().toString().trim());
        }
        if (cardNoEdit != null) {
            cardBean.setCardno(cardNoEdit.getText().toString().trim().replace(" ", ""));

        }

        cardBean.setSafecode(bankCodeEdit.getText().toString().trim());
        if (getResources().getString(R.string.hint_expiration_date)
                .equals(expiryView.getText().toString())) {
            cardBean.setValiddate("-1");
        } else {
            cardBean.setValiddate(expiryMillis + "");
        }

        if (creditCheck.isChecked()){
            cardBean.setModule(FunctionCardType.CREDIT_CARD.toInt());
        }else if(debitCheck.isChecked()){
            cardBean.setModule(FunctionCardType.DEBIT_CARD.toInt());
        }
        // When the created mode lacks bit 4, meaning no camera photo was used, the card images are
        // built from the template and hasChanges is set so that the edit call receives it. For
        // example, mode 2 (binary 010) has no bit 4, while mode 6 (110) does.
        if ((cardBean.getCardCreatedMode() &4)==0) {
            FunctionCardTemplateFactory.makeFunctionCard(context, cardBean, templateBean);
            hasChanges=true;
        }

        FunctionCardsModel model=new FunctionCardsModel(context);
        // There are three save paths. A scanned card is sent as an edit with a new local id and
        // hasedit "2". A new card is added with a new local id. An edited card is edited in place,
        // unless its number changed to one that getCardByServerId already finds, in which case a
        // duplicate toast is shown and nothing is saved. validswipecard is set to 0 on the last
        // two paths.
        if (isScanningCard) {
            cardBean.setLocalcardid(UUID.randomUUID().toString());
            cardBean.setHasedit("2");
            model.editFunctionCard(cardBean,hasChanges,hasChanges ,saveCallback);
        }else if (!isEditMode ) {
            cardBean.setLocalcardid(UUID.randomUUID().toString());
            cardBean.setValidswipecard(0);
            model.addFunctionCard(cardBean, saveCallback);
        } else {
            if (!cardNo.equals((cardNoEdit.getText().toString().replace(" ", "")))) {
                FunctionCardBean usedCard = model.getCardByServerId(cardNoEdit.getText().toString().trim().replace(" ", ""));
                Logger.info(TAG, "saveFunctionCard checkBankNoIsUsed = " + (usedCard != null));
                if (usedCard != null) {
                    dismissSavingDialog();
                    ToastUtils.showToast(context,getResources().getString(R.string.bank_card_no_dup));
                    return;
                }
            }

            cardBean.setValidswipecard(0);
            model.editFunctionCard(cardBean,hasChanges,hasChanges, saveCallback);
        }
    }

    /**
     * onResponse is handled as the failure path and offers a retry. onResponseWithTag is handled
     * as success: it opens the detail screen with the saved card, posts a CardCloseEvent on RxBus
     * and closes this screen.
     */
    private FuncCardResponseCallback saveCallback = new FuncCardResponseCallback() {
        @Override
        public void onResponse(int i, JsonResponseUtil.ErrorInfo error, JSONObject json) {
            dismissSavingDialog();
            Logger.debug(TAG, "functionCardCallBack onFailure = " + json);
            showFailDialog();
        }

        @Override
        public void onResponseWithTag(int i, JSONObject json, Object o) {
            Logger.debug(TAG, "functionCardCallBack onSuccess = " + json);
            dismissSavingDialog();
            ToastUtils.showToast(context,R.string.save_success);
            Intent intent=new Intent(context,BankDetailActivity.class) ;
            intent.putExtra("function_card_bean",cardBean);
            startActivity(intent);
            RxBus.getInstance().post(new CardCloseEvent(3000L,""));
            finish();
        }
    };

    private OraDialog.Builder exitDialog;
    /**
     * Asks before leaving with unsaved changes: OK finishes the screen, and Cancel only closes the
     * dialog.
     */
    private void showExitConfirmDialog() {
        exitDialog = new OraDialog.Builder(context, com.telnero.ecard.R.style.OraDialogDefault);
        exitDialog.setMessage(com.telnero.ecard.R.string.card_info_save_cancel_text);
        exitDialog.setPositiveButton(com.telnero.ecard.R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
          finish();
            }
        });
        exitDialog.setNegativeButton(com.telnero.ecard.R.string.cancel, null);
        OraDialog comfirm = exitDialog.create(true);
        comfirm.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult resultCode = " + resultCode + ", requestCode = " + requestCode);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 100) {
            if (data.hasExtra("function_card_back")) {
                hasChanges=true;
                cardBean.setPicpathb(data.getStringExtra("function_card_back"));
                backRotateCount=0;
                if (cardBean.getCardCreatedMode() !=4) {
                    cardBean.setCardCreatedMode(cardBean.getCardCreatedMode() | 4);
                }
                refreshSaveButton();
                handler.sendEmptyMessage(BankTemplateActivity.ActivityHandler.TAKEPHOTO_BACK);
            } else if (data.hasExtra("function_card_front")) {
                hasChanges=true;
                cardBean.setPicpatha(data.getStringExtra("function_card_front"));
                frontRotateCount=0;
                if (cardBean.getCardCreatedMode() !=4) {
                    cardBean.setCardCreatedMode(cardBean.getCardCreatedMode() | 4);
                }
                refreshSaveButton();
                handler.sendEmptyMessage(BankTemplateActivity.ActivityHandler.TAKEPHOTO_FRONT);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // A repeat tap that DimenUtil reports as too fast is ignored for every button handled
        // here.
        if (DimenUtil.isFastClick(v)) {
            return;
        }
        switch (v.getId()){
            // Tapping outside the fields hides the keyboard and closes the month picker.
            case R.id.root_view:
                View peekDecorView = getWindow().peekDecorView();
                if (peekDecorView != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
                }
                if (calendarView != null && calendarView.getVisibility() != View.GONE) {
                    calendarView.setVisibility(View.GONE);
                }
                break;
            case R.id.check_protocol_name:
                Intent webIntent = new Intent(context, OraSettingsH5Activity.class);
                webIntent.putExtra("AboutHtmlType", "licensing_agreement");
                webIntent.putExtra("firstlevel_type", CardType.DEBIT_CARD.getCode());
                startActivity(webIntent);
                break;
            case R.id.bank_start_scan:
                com.umeng.analytics.MobclickAgent.onEvent(this,"BK03_202");

                // The bank_start_scan button turns the current page; see rotateCurrentPage.
                rotateCurrentPage();
                break;
            case R.id.bank_take_photo:
                switch (cardBean.getCardCreatedMode()){
                    case 1:
                    case 3:
                        com.umeng.analytics.MobclickAgent.onEvent(context,"BK0302");
                        break;
                    case 5:
                    case 6:
                        com.umeng.analytics.MobclickAgent.onEvent(context,"BK03_201");

                        break;
                }
                Intent intent = new Intent(BankTemplateActivity.this, FunctionCardCameraActivity.class);
                // The camera is started in mode 2 for the front page and mode 3 for the back page,
                // always with the credit card type, and its result returns under request code 100.
                if (currentPage == 0) {
                    intent.putExtra("function_card_start_mode", 2);
                } else if (currentPage == 1) {
                    intent.putExtra("function_card_start_mode", 3);
                }
                intent.putExtra("function_card_type", FunctionCardType.CREDIT_CARD.toInt());
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_template_activity);

        this.context=this;
        this.handler=new ActivityHandler((this));
        initData();
        initTitleBar();
        initViews();
        fillData();
        updateViewPager();
       }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exitDialog!=null){
            exitDialog.dismiss();
        }
        dismissSavingDialog();
        dismissFailDialog();
        handler.removeCallbacksAndMessages(null);


    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }


//activity handler
private static class ActivityHandler extends Handler{
    private final WeakReference<BankTemplateActivity> activityRef;
    public static final int SAVE_ENCOUNTER_ERROR = 812;
    public static final int SAVE_PROGRESS_CLOSE = 811;
    public static final int TAKEPHOTO_BACK = 814;
    public static final int TAKEPHOTO_FRONT = 813;
    public static final int TEMPLATE_DOWNLOAD_SUCCESS=816;
    public static final int TEMPLATE_DOWNLOAD_FAIL=817;


    public ActivityHandler(BankTemplateActivity activity) {
        activityRef = new WeakReference<>(activity);

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        BankTemplateActivity activity = activityRef.get();
        if (activity != null) {
            switch (msg.what) {
                case SAVE_ENCOUNTER_ERROR:
                    activity.dismissSavingDialog();
                    ToastUtils.showToast(activity.context, activity.getResources().getString(R.string.save_failure));
                    break;
                case SAVE_PROGRESS_CLOSE:
                    activity.dismissSavingDialog();
                    break;
                case  TAKEPHOTO_BACK:
                    if (activity.scanButton!=null){
                        activity.scanButton.setVisibility(View.VISIBLE);
                    }
                    activity.updateViewPager();
                    break;
                case TAKEPHOTO_FRONT:
                   if (activity.scanButton!=null){
                        activity.scanButton.setVisibility(View.VISIBLE);
                    }
                    activity.updateViewPager();
                    break;
                case TEMPLATE_DOWNLOAD_SUCCESS:
                    activity.dismissSavingDialog();
                    activity.updateViewPager();
                    break;
                case TEMPLATE_DOWNLOAD_FAIL:
                    activity.dismissSavingDialog();
                    ToastUtils.showToast(activity.context,activity.getResources().getString(R.string.functioncard_template_download_fail));
                    break;
            }
        }
    }
}

}
