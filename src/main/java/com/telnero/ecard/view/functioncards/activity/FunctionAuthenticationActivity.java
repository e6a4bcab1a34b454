/*
 * Lets the user authenticate a function card with an account name and password, answering an image
 * code, an SMS code or a security question when asked, and then saves the card. A confirm tap
 * collects the form into a fresh VerifyInfo and asks FunctionCardsModel which verification the
 * card needs. It then calls loginFunctionCard, repeating after each code or answer the user
 * enters, until a card comes back, and editFunctionCard saves that card. Network callbacks never
 * touch views themselves: they post numbered messages to AuthHandler, which dismisses the loading
 * dialog, shows toasts or opens the matching input dialog. The verifyInProgress flag blocks a
 * second start until a failure or a dialog cancel clears it. returnResultMode decides whether
 * success and exit hand the card back to the caller or open MembershipCardShowActivity.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.framework.view.viewpager.OraViewPager;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.VerifyInfo;
import com.telnero.ecard.model.functioncards.callback.FuncCardCallback;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.model.functioncards.callback.FunctionCardListCallback;
import com.telnero.ecard.model.functioncards.callback.VerifyCallback;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.widget.CardBackView;
import com.telnero.ecard.view.functioncards.widget.ImageTransforms;
import com.telnero.ecard.view.settings.activity.OraSettingsH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionAuthenticationActivity extends SwipeBackBaseActivity {
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there;
     * model callbacks only post messages to it, and every view change happens on that thread.
     */
    private AuthHandler handler = new AuthHandler(this);

    /**
     * Static, so queued messages reach the activity only through a weak reference; a message that
     * arrives after the activity is collected is dropped by the null check in handleMessage.
     */
    private static class AuthHandler extends Handler {
        private final WeakReference<FunctionAuthenticationActivity> activityRef;

        public AuthHandler(FunctionAuthenticationActivity activity) {
            this.activityRef = new WeakReference<>((activity));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FunctionAuthenticationActivity context = activityRef.get();
            if (context != null) {
                //进行UI操作
                switch (msg.what) {
                    case 904: // card authenticated and saved
                        context.hideLoading();
                        break;
                    case 905: // authentication failed
                        // Clearing the flag lets the next confirm tap start a whole new attempt
                        // with a fresh VerifyInfo and model.
                        context.verifyInProgress = false;
                        context.hideLoading();
                        // Messages sent with sendEmptyMessage carry an empty Bundle, whose getInt
                        // returns 0, so they fall to the default case and show the generic failure
                        // toast. Only an info of -1 suppresses the toast. Example: a body info of
                        // 100110 or 200110 both show the wrong account or password text.
                        if (msg.getData().getInt("info") != -1) {
                            switch (msg.getData().getInt("info")) {
                                case 100004: //校验码错误
                                    ToastUtils.showToast(context.context,
                                            context.getResources().getString(R.string.verification_code_error),
                                            Toast.LENGTH_SHORT);
                                    break;
                                case 100110:
                                    ToastUtils.showToast(context.context,
                                            context.getResources().getString(R.string.account_or_password_wrong),
                                            Toast.LENGTH_SHORT);
                                    break;
                                case 200110:
                                    ToastUtils.showToast(context.context,
                                            context.getResources().getString(R.string.account_or_password_wrong),
                                            Toast.LENGTH_SHORT);
                                    break;
                                default:  //其他错误类型
                                    ToastUtils.showToast(context.context,
                                            context.getResources().getString(R.string.authenticating_fail),
                                            Toast.LENGTH_SHORT);
                                    break;
                            }
                        }
                        break;
                    case 906: // SMS code was sent
                        context.hideLoading();
                        context.showSmsCodeDialog(context.getResources().getString(R.string.authenticating_verifycode_input));
                        break;
                    case 907: // image code received
                        // When present, the token replaces the one in verifyInfo so the next
                        // submitCard sends it with the typed code; a message without a URL is
                        // ignored.
                        if (msg.getData().getString("verifyCodeUrl") != null) {
                            if (msg.getData().getString("token") != null)
                                context.verifyInfo.token = msg.getData().getString("token");
                            context.hideLoading();
                            // While refreshingImageCode is set, the new image goes into the dialog
                            // already on screen instead of opening a second one.
                            if (context.refreshingImageCode)
                                context.refreshImageCode(msg.getData().getString("verifyCodeUrl"));
                            else
                                context.showImageCodeDialog(msg.getData().getString("verifyCodeUrl"));
                        }
                        break;
                    case 908: // security questions received
                        if (msg.getData().getSerializable("questions") != null) {
                            context.hideLoading();
                            context.showQuestionDialog((ArrayList<VerifyInfo.Question>) msg.getData().getSerializable("questions"));
                        }
                        break;
                    case 909: // SMS code has to be entered again
                        context.hideLoading();
                        context.showSmsCodeDialog(context.getResources().getString(R.string.authenticating_verifycode_tryagain));
                        break;
                    case 910: // image code has to be requested again
                        context.hideLoading();
                        // hideLoading followed by showLoading swaps in a new loading dialog before
                        // the verification type is asked for again through a whole
                        // requestVerifyCode round.
                        context.showLoading();
                        context.requestVerifyCode();
                        break;
                }
            }
        }
    }
    /**
     * The activity itself, used by the handler for toasts and for building views, dialogs and the
     * model.
     */
    private Context context;
    /**
     * Card being authenticated: taken from the "function_card_bean" extra, or an empty
     * FunctionCardBean when the extra is absent; its type, ids and picture paths feed the title,
     * form, pager and VerifyInfo.
     */
    private FunctionCardBean cardBean;
    /**
     * Replaced by a new model at each start, so every call within one attempt goes through the
     * same instance.
     */
    private FunctionCardsModel cardManager;
    /**
     * Per-attempt state shared by the network calls and the three dialogs: credentials, ids,
     * verifyType (1 for image code, 6 for SMS), token, typed code and answered questions.
     */
    private VerifyInfo verifyInfo;

    private OraViewPager viewPager;
    private LinearLayout pageIndicatorLayout;
    private EditText cardNameEdit;
    private EditText cardNumberEdit;

    private TextView firstTipView;

    private ImageView verifyImageView;

    private TextView laterButton;
    private TextView confirmButton;

    /**
     * Index of the pager page last selected, passed to the fullscreen viewer and restored by
     * initPager.
     */
    private int currentPage;
    /**
     * True from a tap on the verification image until the next answer, cancel, or submitCard
     * response, so that a new image URL refreshes the open dialog.
     */
    private boolean refreshingImageCode;
    private boolean returnResultMode;
    /**
     * Guard against two attempts at once; set in startAuthentication and cleared by message 905 or
     * when a verification dialog is cancelled.
     */
    private boolean verifyInProgress;
    /**
     * Starts true, so the form can be submitted until the agreement checkbox reports unchecked.
     */
    private boolean agreementChecked = true;

    private Dialog loadingDialog;

    private String cardTypeName = "宇宙无敌会员";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_authentication2);
        // Order matters: initIntentData must run before initTitleBar, which reads cardTypeName,
        // and before initViews, whose fillFormFromCard reads returnResultMode and cardBean;
        // context must be set before both.
        context = this;
        initIntentData();
        initTitleBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Remove all messages and callbacks from the message queue
        handler.removeCallbacksAndMessages(null);
        // The weak reference alone would not stop messages from reaching a destroyed activity that
        // has not yet been collected, so the queue is cleared before the superclass teardown.
        super.onDestroy();
    }

    private void initIntentData() {
        /** 默认构造 */
        cardBean = new FunctionCardBean();
        Intent intent = getIntent();
        if (intent.hasExtra("function_card_bean")) {
            cardBean = (FunctionCardBean) intent.getSerializableExtra("function_card_bean");
            // The title name comes from FunctionCardType only when a card is passed; otherwise the
            // default cardTypeName stays.
            cardTypeName = FunctionCardType.valueOf(cardBean.getCardType()).toChinese();
        }
        // Any other mode, or a missing extra read as 0, leaves returnResultMode false.
        if (intent.hasExtra("function_card_authentication_start_mode")
                && intent.getIntExtra("function_card_authentication_start_mode", 0) == 3) {
            // the caller expects the authenticated card back as a result
            returnResultMode = true;
        }
    }

    private void initTitleBar() {
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        // The close icon goes through exitPage, like the later button and the back key.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        // The card type name is cut by StringUtils2.truncate with a limit of 4 before the
        // authentication suffix is appended.
        titleBar.setTitleText(StringUtils2.truncate(cardTypeName, 4) + getResources().getString(R.string.title_authentication));
    }

    private void initViews() {
        viewPager = (OraViewPager) findViewById(R.id.view_pager);
        // Tracks the visible page so openFullscreen and initPager use the one the user is looking
        // at.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });
        pageIndicatorLayout = (LinearLayout) findViewById(R.id.linearlayout_viewpager_status);

        cardNameEdit = (EditText) findViewById(R.id.et_card_name_for_hotel);
        // Both fields re-evaluate the confirm button on every edit, including the setText calls
        // made by fillFormFromCard.
        cardNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cardNumberEdit = (EditText) findViewById(R.id.et_card_number_for_hotel);
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextView agreementView = (TextView) findViewById(R.id.tv_agreement);
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FunctionAuthenticationActivity.this, OraSettingsH5Activity.class);
                intent.putExtra("AboutHtmlType", "licensing_agreement");
                // A card type of 0 is sent as first-level type 4; any other type is passed through
                // unchanged.
                intent.putExtra("firstlevel_type", cardBean.getCardType() == 0 ? 4 : cardBean.getCardType());
                startActivity(intent);
            }
        });
        CheckBox agreementCheckBox = (CheckBox) findViewById(R.id.cb_agreement);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                agreementChecked = isChecked;
                updateSubmitState();
            }
        });
        CheckBox passwordCoverCheckBox = (CheckBox) findViewById(R.id.password_cover);
        passwordCoverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                // Checked shows the password as plain text and unchecked masks it; afterwards the
                // cursor is placed at the end of the text.
                if (isChecked) {
                    cardNumberEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    cardNumberEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                cardNumberEdit.setSelection(cardNumberEdit.length());
            }
        });
        laterButton = (TextView) findViewById(R.id.tv_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });
        confirmButton = (TextView) findViewById(R.id.tv_now);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three conditions from updateSubmitState are checked again because setting a
                // click listener makes the view clickable, and it stays so until a text or
                // checkbox event runs updateSubmitState. Without a network connection a toast is
                // shown and no attempt starts.
                if (agreementChecked
                        && !cardNameEdit.getText().toString().isEmpty()
                        && !cardNumberEdit.getText().toString().isEmpty()) {
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        ToastUtils.showToast(context, R.string.extend_personalpage_network_bad);
                        return;
                    }
                    startAuthentication();
                }
            }
        });
        firstTipView = (TextView) findViewById(R.id.tv_1);

        fillFormFromCard();
    }

    private void fillFormFromCard() {
        // In return mode the later button and first tip are hidden and the form is filled from the
        // card; a null username or password leaves that field empty.
        if (returnResultMode) {
            laterButton.setVisibility(View.INVISIBLE);
            firstTipView.setVisibility(View.INVISIBLE);
            if (cardBean.getUsername() != null) cardNameEdit.setText(cardBean.getUsername());
            if (cardBean.getPasswd() != null) cardNumberEdit.setText(cardBean.getPasswd());
        }
        // The password field always starts masked, whatever the mode.
        cardNumberEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        initPager();
    }

    private void initPager() {
        ArrayList<View> mList = new ArrayList<>();

        // The front picture page is always added and the back page only when a second picture path
        // exists, so the pager holds one or two pages.
        addImagePage(mList, cardBean.getPicpatha());

        if (cardBean.getPicpathb() != null) {
            addCardPage(mList, cardBean.getPicpathb());
        }

        // Old indicator dots are removed before PageIndicator builds dots for mList.size() pages.
        pageIndicatorLayout.removeAllViews();
        // 设置数据
        CardPagerAdapter mPagerAdapter = new CardPagerAdapter(mList);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new PageIndicator(context, viewPager, pageIndicatorLayout, mList.size()));
        viewPager.setCurrentItem(currentPage);
        // 如果只有一个视图，是不需要显示指示图标的。
        if (mList.size() < 2)
            pageIndicatorLayout.setVisibility(View.GONE);
    }

    private void addImagePage(ArrayList<View> list, String url) {
        // Each page is sized to the pager's own layout params; FIT_XY stretches the picture to
        // fill them, and passing true to loadImage gives it rounded corners.
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(params.width, params.height));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        loadImage(url, imageView, true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreen();
            }
        });
        list.add(imageView);
    }

    private void addCardPage(ArrayList<View> list, String url) {
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // The add callback is left empty, and long taps on the back do nothing; only a tap opens
        // the fullscreen view.
        CardBackView relativeLayout = new CardBackView(context, url, params.width, params.height, 1);
        relativeLayout.setOnAddClickListener(new CardBackView.AddClickListener() {
            @Override
            public void onAddClick(int position) {
            }
        });
        relativeLayout.setOnBackClickListener(new CardBackView.BackClickListener() {
            @Override
            public void onBackClick() {
                openFullscreen();
            }

            @Override
            public void onImageLongClick(String url) {
                //do nothing else
            }
        });
        list.add(relativeLayout);
    }

    private void openFullscreen() {
        // Opens the fullscreen viewer through an implicit action, passing the whole card and the
        // current page so it can open on the same side; the request code is 4.
        Intent intent = new Intent("com.telnero.ecard.action.CARDBAG_FULLSCREEN");
        intent.putExtra("index", 0);
        intent.putExtra("cardbag_beans", cardBean);
        intent.putExtra("current_page", currentPage);
        intent.putExtra("fromdetail", true);
        startActivityForResult(intent, 4);
    }

    private void loadImage(String imageUrl, ImageView imageView, boolean retry) {
        // the transformation is only applied when the flag is set
        if (retry) {
            Glide.with(context.getApplicationContext()).load(imageUrl).placeholder(R.color.gray).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).bitmapTransform(new ImageTransforms.RoundedCornerTransformation(context)).error(R.color.gray).into(imageView);
        } else {
            Glide.with(context.getApplicationContext()).load(imageUrl).placeholder(R.color.gray).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.color.gray).into(imageView);
        }
    }

    private void startAuthentication() {
        // The event is recorded on every call, including taps that are ignored while an attempt is
        // running.
        MobclickAgent.onEvent(this, "MM05_107");
        if (!verifyInProgress) {
            showLoading();
            // Each attempt starts with a fresh VerifyInfo and model, so codes, tokens and answers
            // from an earlier failed attempt are not reused.
            verifyInfo = new VerifyInfo();
            collectVerifyInfo();
            cardManager = new FunctionCardsModel(context);
            verifyInProgress = true;
            requestVerifyCode();
        }
    }

    /**
     * Starts every verification round; it is also rerun by an image refresh and by message 910.
     * onStart goes straight to submitCard with no code step. onCountResult(1) fetches an image
     * code and ends in 907, onCountResult(6) sends an SMS code and ends in 906, and any other code
     * sends no message. Each onResponse posts 905 without info, which gives the generic failure
     * toast.
     */
    private void requestVerifyCode() {
        cardManager.checkVerifyCodeType(verifyInfo, new FuncCardCallback() {
            @Override
            public void onStart() {
                submitCard();
            }

            @Override
            public void onCountResult(int code) {
                if (code == 1) {
                    // verifyType is stored before the request because submitCard's onStart reads
                    // it to choose between 910 and 909.
                    verifyInfo.verifyType = 1;
                    cardManager.getFunctionCardVerifyCode(verifyInfo, new VerifyCallback() {
                        @Override
                        public void onResponse(int statusCode, final JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                            handler.sendEmptyMessage(905);
                        }

                        @Override
                        public void onVerified(VerifyInfo userInput) {
                            submitCard();
                        }

                        @Override
                        public void onResult(String url, String token) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("verifyCodeUrl", url);
                            bundle.putString("token", token);
                            msg.setData(bundle);
                            msg.what = 907;
                            handler.sendMessage(msg);
                        }
                    });
                } else if (code == 6) {
                    verifyInfo.verifyType = 6;
                    cardManager.getFunctionCardMessageVerifyCode(verifyInfo, new FuncCardResponseCallback() {
                        @Override
                        public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                            handler.sendEmptyMessage(905);
                        }

                        @Override
                        public void onResponseWithTag(int code, JSONObject response, Object tag) {
                            handler.sendEmptyMessage(906);
                        }
                    });
                }
            }

            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                handler.sendEmptyMessage(905);
            }
        });
    }

    /**
     * 第四步，向服务器发起请求
     */
    private void submitCard() {
        // Sends the credentials plus any code, token or answers gathered so far. onStart asks for
        // another image round (910) or another SMS code (909) depending on verifyType, and posts
        // nothing when verifyType is neither. A loaded card goes to saveCard, and a question list
        // goes to the handler as 908.
        cardManager.loginFunctionCard(cardBean, verifyInfo, new FunctionCardListCallback() {
            @Override
            public void onStart() {
                if (verifyInfo.verifyType == 1) {
                    handler.sendEmptyMessage(910);
                } else if (verifyInfo.verifyType == 6) {
                    handler.sendEmptyMessage(909);
                }
            }

            @Override
            public void onResponse(int statusCode, final JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                // Any failure ends the image refresh mode for image verification.
                if (verifyInfo.verifyType == 1)
                    refreshingImageCode = false;
                Message msg = new Message();
                Bundle bundle = new Bundle();
                try {
                    // Example: a response of {"body":{"info":100004}} puts 100004 in the bundle,
                    // and the handler shows the verification code toast. A null response, or one
                    // without body, puts 3333333, which reaches the default toast. A JSONException
                    // leaves info unset; it reads as 0, which also gives the default toast.
                    if (response != null && response.has("body")) {
                        bundle.putInt("info", ((JSONObject) response.get("body")).getInt("info"));
                    } else {
                        bundle.putInt("info", 3333333); // no response body
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                msg.setData(bundle);
                msg.what = 905;
                handler.sendMessage(msg);
            }

            @Override
            public void onCardLoaded(FunctionCardBean card) {
                // The card returned by the login is given the password typed in the form before it
                // is saved.
                card.setPasswd(verifyInfo.password);
                saveCard(card);
            }

            @Override
            public void onQuestionLoaded(VerifyInfo.Question question) {
            }

            @Override
            public void onQuestionsLoaded(ArrayList<VerifyInfo.Question> questions) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putSerializable("questions", questions);
                msg.setData(bundle);
                msg.what = 908;
                handler.sendMessage(msg);
            }
        });
    }

    private void saveCard(FunctionCardBean card) {
        // On success the saved card comes back as the tag and is cast to FunctionCardBean for the
        // next step. A failure posts 905 without info, which gives the generic toast.
        cardManager.editFunctionCard(card, false, false, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                handler.sendEmptyMessage(905);
            }

            @Override
            public void onResponseWithTag(int code, JSONObject result, Object tag) {
                handler.sendEmptyMessage(904);
                // In return mode the caller gets RESULT_OK with the card; otherwise the card opens
                // in MembershipCardShowActivity flagged as coming from editing. Both paths finish
                // this activity.
                if (returnResultMode) {
                    Intent intent = new Intent();
                    intent.putExtra("function_card_bean", (FunctionCardBean) tag);
                    setResult(RESULT_OK, intent);
                    /** 关闭Activity*/
                    finish();

                } else {
                    Intent intent = new Intent(FunctionAuthenticationActivity.this, MembershipCardShowActivity.class);
                    intent.putExtra("function_card_bean", (FunctionCardBean) tag);
                    intent.putExtra("is_cardbag_edit", true); //从认证页成功跳转
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void collectVerifyInfo() {
        // The null checks leave VerifyInfo's own defaults in place when a field or card value is
        // missing.
        if (cardNameEdit.getText() != null)
            verifyInfo.username = cardNameEdit.getText().toString();
        if (cardNumberEdit.getText() != null)
            verifyInfo.password = cardNumberEdit.getText().toString();
        if (cardBean.getRuleId() != null)
            verifyInfo.companyId = cardBean.getRuleId();
        if (cardBean.getTempId() != null)
            verifyInfo.tempId = cardBean.getTempId();
        // Type 0, and any type other than flight or hotel, leaves type unchanged.
        if (cardBean.getCardType() == 0) {
            //nothing else do
        } else if (cardBean.getCardType() == FunctionCardType.FLIGHT_CARD.toInt()) {
            // Flight cards map to type 1 and hotel cards to type 2.
            verifyInfo.type = 1;
        } else if (cardBean.getCardType() == FunctionCardType.HOTEL_CARD.toInt()) {
            verifyInfo.type = 2;
        }
        // The user id is read from the logged-in account on each attempt.
        verifyInfo.userId = LoginModel.getAccountInfo(context).getAccountId();
    }

    private void exitPage() {
        MobclickAgent.onEvent(this, "MM05_108");
        // In return mode the activity finishes without setResult, so the caller receives
        // RESULT_CANCELED. Otherwise the original, unauthenticated card is shown in
        // MembershipCardShowActivity.
        if (returnResultMode) {
            /** 关闭Activity*/
            finish();
        } else {
            Intent intent = new Intent(FunctionAuthenticationActivity.this, MembershipCardShowActivity.class);
            intent.putExtra("is_cardbag_edit", true); //从认证页取消直接跳转
            intent.putExtra("function_card_bean", cardBean);
            startActivity(intent);
            finish();
        }
    }

    private void showLoading() {
        // Each call creates a new dialog and overwrites the reference, so hideLoading dismisses
        // only the latest one. The click listener only calls hideLoading; the running request
        // carries on and its message still arrives.
        loadingDialog = LoadingDialogs.showLoading(FunctionAuthenticationActivity.this,
                getResources().getString(R.string.function_card_authenticating), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideLoading();
                    }
                });
        loadingDialog.show();
    }

    private void hideLoading() {
        // The null check and reset make repeated calls harmless, for example a 905 arriving after
        // the user already closed the dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void updateSubmitState() {
        // Enabled only when the agreement is checked and both fields are non-empty. Example: a
        // filled name with an empty password gives the grey style and an unclickable button.
        if (agreementChecked
                && !cardNameEdit.getText().toString().isEmpty()
                && !cardNumberEdit.getText().toString().isEmpty()) {
            confirmButton.setClickable(true);
            confirmButton.setTextColor(getResources().getColor(R.color.text_white));
            confirmButton.setBackgroundResource(R.drawable.lr_btn_blue_default);
        } else {
            confirmButton.setClickable(false);
            confirmButton.setTextColor(getResources().getColor(R.color.indicatorview_colorgregorian));
            confirmButton.setBackgroundResource(R.drawable.sc_btn_blue_default_2);
        }
    }

    /**
     * The title argument becomes the input hint (first send or try again), while the dialog title
     * stays fixed. OK stores the code and resubmits with the same VerifyInfo, whose verifyType
     * stays 6, so a rejected code reaches 909 and reopens this dialog. Cancel, or dismissing the
     * dialog without OK, clears verifyInProgress so the next confirm starts fresh.
     */
    private void showSmsCodeDialog(final String title) {
        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);
        View view = View.inflate(context, R.layout.func_message_verifycode, null);
        final EditText input = (EditText) view.findViewById(R.id.et_dialog_message);
        input.setHint(title);
        builder.setCustomView(view);
        builder.setTitle(R.string.authenticating_verifycode_hadsend);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FunctionAuthenticationActivity.this, "MM05_1201");
                verifyInfo.verifyCode = input.getText().toString();
                showLoading();
                submitCard();
                builder.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FunctionAuthenticationActivity.this, "MM05_1202");
                builder.dismiss();
                verifyInProgress = false;
            }
        });
        OraDialog alertDialog = builder.create(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                verifyInProgress = false;
            }
        });
        alertDialog.show();
    }

    /**
     * Keeps the image view in verifyImageView so refreshImageCode can reload it. A tap on the
     * image sets refreshingImageCode and runs requestVerifyCode, whose 907 reloads the picture
     * here instead of opening another dialog. OK submits the typed code with the token saved from
     * 907, and cancel or dismiss clears both flags.
     */
    private void showImageCodeDialog(final String url) {
        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);
        View view = View.inflate(context, R.layout.func_image_verifycode, null);
        final EditText input = (EditText) view.findViewById(R.id.et_dialog_image);
        verifyImageView = (ImageView) view.findViewById(R.id.iv_dialog_image);
        loadImage(url, verifyImageView, false);
        verifyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshingImageCode = true;
                requestVerifyCode();
            }
        });
        builder.setCustomView(view);
        builder.setTitle(R.string.authenticating_verifycode_please_input);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FunctionAuthenticationActivity.this, "MM05_1101");
                verifyInfo.verifyCode = input.getText().toString();
                refreshingImageCode = false;
                showLoading();
                submitCard();
                builder.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FunctionAuthenticationActivity.this, "MM05_1102");
                builder.dismiss();
                refreshingImageCode = false;
                verifyInProgress = false;
            }
        });
        OraDialog alertDialog = builder.create(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                verifyInProgress = false;
                refreshingImageCode = false;
            }
        });
        alertDialog.show();
    }

    private void refreshImageCode(String url) {
        // The view is null when no image dialog has been opened yet, and then the new URL is
        // dropped.
        if (verifyImageView != null)
            loadImage(url, verifyImageView, false);
    }

    /**
     * Only the first question's text is shown and only its answer is set, though the whole list is
     * sent in verifyInfo.questions.
     */
    private void showQuestionDialog(final ArrayList<VerifyInfo.Question> questions) {
        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);
        View view = View.inflate(context, R.layout.function_question_dialog, null);
        final EditText input = (EditText) view.findViewById(R.id.et_dialog_question);
        builder.setTitle(questions.get(0).getQuestion());
        builder.setCustomView(view);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FunctionAuthenticationActivity.this, "MM05_1301");
                questions.get(0).setAnswer(input.getText().toString());
                verifyInfo.questions = questions;
                showLoading();
                submitCard();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(FunctionAuthenticationActivity.this, "MM05_1302");
                builder.dismiss();
                verifyInProgress = false;
            }
        });
        OraDialog alertDialog = builder.create(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                verifyInProgress = false;
            }
        });
        alertDialog.show();
    }


    //处理手机物理返回按键
    @Override
    public void onBackPressed() {
        // The back key goes through exitPage, so it acts like the close and later buttons rather
        // than only finishing.
        exitPage();
    }

}
