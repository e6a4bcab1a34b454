/*
 * Links a mailbox to a bank card so the card's bill can be fetched, then saves the mailbox details
 * on the card and sets a boolean "result" extra for the caller. A tap on the enabled submit button
 * starts a chain of asynchronous requests: the bank list is checked for the card's name, the
 * mailbox is added, the bill is requested, and the card is saved, each step starting the next only
 * on success. If adding the mailbox needs an image code, a dialog collects it, and a card login
 * through the model resends the mailbox with the session and code. One loading dialog, held in a
 * field, covers the chain and is closed on failures and on the final save.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.VerifyInfo;
import com.telnero.ecard.model.functioncards.callback.FunctionCardApi;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.model.functioncards.callback.FunctionCardListCallback;
import com.telnero.ecard.model.functioncards.callback.VerifyCallback;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.widget.AutoCompleteEmail;
import com.telnero.ecard.view.settings.activity.OraSettingsH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so the root view, title bar, protocol box, protocol name
 * and submit button all go through one onClick that switches on the view id.
 */
public class BankBillActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private static final String TAG = BankBillActivity.class.getSimpleName();

    private View rootView = null;

    private ImageView titleBar = null;
    private AutoCompleteEmail emailView;
    private EditText passwordView;
    private CheckBox showPasswordCheck;
    private CheckBox protocolCheck;
    private TextView protocolNameView;

    private Button bankBillButton;

    /**
     * Card model used for login, verify codes and card edits; created in initData once the card
     * bean is present, and created again in requestVerifyCode if still null.
     */
    private FunctionCardsModel functionCardService;
    private Context context;
    /**
     * Held so showLoading reuses one dialog and dismissLoading can close it; null means no dialog
     * is held.
     */
    private Dialog loadingDialog ;
    private String[] emailSuggestions;
    /**
     * Login request state shared by authenticate, the verify dialogs and fillVerifyInfo;
     * requestVerifyCode replaces it with a fresh instance each time.
     */
    private VerifyInfo verifyInfo;
    /**
     * Card passed in through the "function_card_bean" extra; its name must match a bank list
     * entry, and after the bill request succeeds it gets the mailbox address and password before
     * being saved.
     */
    private FunctionCardBean cardBean;

    private boolean imageVerifyPending;
    /**
     * Image URL from an add-mail response or from a new verify code request.
     */
    private String verifyImageUrl;
    /**
     * Code typed into the image dialog, sent as "vcode" when addBankMail runs with verify true.
     */
    private String verifyCode;
    /**
     * Current user id, sent as "username" and copied to verifyInfo.userId.
     */
    private String clientId;
    /**
     * Set from "vsession" in an add-mail response that asks for an image code, and sent back as
     * "session" together with the code.
     */
    private String sessionId;
    /**
     * Image view of the most recently shown image dialog; refreshVerifyImage loads new codes into
     * it.
     */
    private ImageView verifyImageView;
    private boolean authenticating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_bill_activity);
        context = this;
        // initData must run before initViews, which reads cardBean to prefill the email.
        initData();
        initViews();
    }

    @Override
    public void onDestroy() {
        // Closes any loading dialog so it is not left attached to a destroyed window.
        dismissLoading();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the user id and the card from the intent; with no intent or no card it finishes the
     * activity and leaves the model unset.
     */
    private void initData() {
        Intent intent = getIntent();
        Logger.debug(TAG, "initData");
        if (intent == null) {
            Logger.error(TAG, "initData is null!");
            finish();
        } else {
            clientId = UserInfoHelper.getUserId(BankBillActivity.this);
            cardBean = (FunctionCardBean)intent.getSerializableExtra("function_card_bean");
            if (cardBean == null) {
                Logger.error(TAG, "FunctionCardBean is null!");
                finish();
            } else {
                functionCardService = new FunctionCardsModel(BankBillActivity.this);
            }
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.root_bill);
        rootView.setOnClickListener(this);

        titleBar = (ImageView) findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);

        bankBillButton = (Button)findViewById(R.id.bank_bill);
        bankBillButton.setOnClickListener(this);

        protocolCheck = (CheckBox) findViewById(R.id.check_protocol);
        protocolCheck.setOnClickListener(this);

        protocolNameView = (TextView) findViewById(R.id.check_protocol_name);
        protocolNameView.setOnClickListener(this);

        emailView = (AutoCompleteEmail)findViewById(R.id.bank_name);
        passwordView = (EditText)findViewById(R.id.bank_word);

        // Prefills the address only when the card already has one saved.
        if (!TextUtils.isEmpty(cardBean.getEmail())) {
            emailView.setText(cardBean.getEmail());
        }
        // Suggested mail domains for the auto-complete field, passed on only when the array is
        // returned.
        emailSuggestions = getResources().getStringArray(R.array.bank_card_email);
        if (emailSuggestions != null) {
            emailView.setAdapterString(emailSuggestions);
        }

        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the button on every edit, so it turns off as soon as a field is
                // cleared.
                updateSubmitState();
            }
        });

        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        showPasswordCheck = (CheckBox)findViewById(R.id.show_password_bt);
        showPasswordCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked) {
                    passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation resets the cursor, so it is put back at the end of
                // the text.
                passwordView.setSelection(passwordView.length());
            }
        });

        // Sets the initial state, so a prefilled email alone still leaves the button disabled.
        updateSubmitState();
    }

    private void updateSubmitState() {
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();
        boolean logged = !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && protocolCheck.isChecked();

        bankBillButton.setEnabled(logged);
    }

    private void getBankList() {
        RequestParams params = new RequestParams();
        // First step of the chain: the bank list decides whether the card's bank supports bills by
        // mail. On a match the loading dialog from the button click stays open to cover the next
        // request.
        FunctionCardApi.fetchBankList(context, TokenServiceManager.getAccessToken(), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                // Both failure overloads end the same way: close the loading dialog and show the
                // network error toast.
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
                Logger.error(TAG, " getBankList : status = " + i + ", responseString = " + s);
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(i, headers, throwable, errorResponse);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
                Logger.error(TAG, " getBankList : status = " + i + ", errorResponse = " + errorResponse);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                try {
                    Logger.debug(TAG, " getBankList response = " + response);
                    if (response.has("body")) {
                        JSONObject body = response.getJSONObject("body");
                        if (body.has("list")) {
                            JSONArray banks = body.getJSONArray("list");
                            // A missing body, a missing list or an empty list skips this block and
                            // ends at the auth error toast below, not the not-supported toast.
                            if ((banks != null) && (banks.length() > 0)) {
                                for (int index = 0; index < banks.length(); index++) {
                                    JSONObject mailBox = banks.getJSONObject(index);
                                    if (mailBox.has("name")) {
                                        String name = cardBean.getCardname();
                                        // Exact, case-sensitive comparison with the card name; for
                                        // a list [{"name":"X"},{"name":"Y"}] and card name "Y",
                                        // index 1 matches and addBankMail(false) runs. Entries
                                        // without "name" are skipped.
                                        if (name.equals(mailBox.getString("name"))) {
                                            Logger.debug(TAG, "getBankBill name = " + mailBox.getString("name"));
                                            addBankMail(false);
                                            return;
                                        }
                                    }
                                }
                                // Reached only when the list is non-empty but no entry matches the
                                // card name.
                                dismissLoading();
                                ToastUtils.showToast(context, getResources().getString(R.string.bank_card_bank_not_support));
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any JSON error falls through to the generic auth error below.
                    e.printStackTrace();
                }
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.bank_card_auth_error));
            }
        });
    }

    /**
     * Requests the bill once the mailbox is added, sending the user id, bank name, last four
     * characters of the card number and the typed email.
     */
    private void getBankBill() {
        Logger.debug(TAG, " getBankBill mClientId = " + clientId);

        String bank = cardBean.getCardname();
        String cardno = cardBean.getCardno();
        // Needs a card number of at least four characters; for "6222001234" the card value is
        // "1234". A shorter number makes substring throw before any request is sent.
        String card = cardno.substring(cardno.length() - 4);
        Logger.debug(TAG, " getBankBill bank = " + bank);
        Logger.debug(TAG, " getBankBill mEmailView = " + emailView.getText().toString());
        Logger.debug(TAG, " getBankBill card = " + card);

        RequestParams params = new RequestParams();
        params.put("username", clientId);
        params.put("bank", bank);
        params.put("card", card);
        params.put("email", emailView.getText().toString());
        FunctionCardApi.fetchBill(context, TokenServiceManager.getAccessToken(), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
                Logger.error(TAG, " getBankBill : status = " + i + ", responseString = " + s);
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(i, headers, throwable, errorResponse);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
                Logger.error(TAG, " getBankBill : status = " + i + ", errorResponse = " + errorResponse);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                try {
                    Logger.debug(TAG, " getBankBill response = " + response);
                    if (response.has("head")) {
                        JSONObject header = response.getJSONObject("head");
                        // Status is read as a string and parsed; "0" means success, and a
                        // non-numeric value throws and lands in the failure path below.
                        if (Integer.parseInt(header.getString("status")) == 0) {
                            // The typed mailbox address and password are stored on the card only
                            // after the bill request succeeds, and the card is then saved through
                            // submitCardBean.
                            cardBean.setEmail(emailView.getText().toString());
                            cardBean.setEmailpwd(passwordView.getText().toString());
                            submitCardBean(cardBean);
                            return;
                        } else {
                            // For a non-zero status only the error code is logged; every such code
                            // ends in the failure path below.
                            JSONObject error = header.getJSONObject("error");
                            String errcode = error.getString("errorcode");
                            Logger.debug(TAG, "getBankBill errorcode = " + errcode);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed bill request closes the activity, returning RESULT_OK with "result"
                // false, so the caller must check the extra rather than the result code.
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.bank_card_auth_error));
                Intent intent = new Intent();
                intent.putExtra("result", false);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Adds the typed mailbox to the user's account; verify false is the first try, verify true
     * resends with the session and image code gathered after an error code "19".
     */
    private void addBankMail(boolean verify) {
        Logger.debug(TAG, " addBankMail mClientId = " + clientId);
        Logger.debug(TAG, " addBankMail host = " + getHost(emailView.getText().toString()));
        Logger.debug(TAG, " addBankMail email = " + emailView.getText().toString());

        RequestParams params = new RequestParams();
        params.put("username", clientId);
        // Host is the text between the last "@" and the next dot, or null when the address lacks
        // either.
        params.put("host", getHost(emailView.getText().toString()));
        params.put("email", emailView.getText().toString());
        params.put("passwd", passwordView.getText().toString());
        if (verify) {
            // Both values come from fields: sessionId from the earlier "19" response and
            // verifyCode from the image dialog.
            params.put("session", sessionId);
            params.put("vcode", verifyCode);
        }
        FunctionCardApi.addMail(context, TokenServiceManager.getAccessToken(), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
                Logger.error(TAG, " addBankMail : status = " + i + ", responseString = " + s);
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(i, headers, throwable, errorResponse);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
                Logger.error(TAG, " addBankMail : status = " + i + ", errorResponse = " + errorResponse);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                try {
                    Logger.debug(TAG, " addBankMail response = " + response);
                    if (response.has("head")) {
                        JSONObject header = response.getJSONObject("head");
                        if (Integer.parseInt(header.getString("status")) == 0) {
                            // Success moves on to the bill request, keeping the loading dialog
                            // open.
                            getBankBill();
                            return;
                        } else {
                            JSONObject error = header.getJSONObject("error");
                            String errcode = error.getString("errorcode");
                            Logger.debug(TAG, "addBankMail errorcode = " + errcode);
                            // "19": the mail server asks for an image verify code
                            if ("19".equals(errcode)) {
                                // Uses getJSONObject, so a "19" response without a body throws and
                                // ends at the auth error toast instead of showing the dialog.
                                JSONObject body = response.getJSONObject("body");
                                if (body.has("vsession")) {
                                    sessionId = body.getString("vsession");
                                    Logger.debug(TAG, "addBankMail SessionId = " + sessionId);
                                }
                                if (body.has("img_url")) {
                                    verifyImageUrl = body.getString("img_url");
                                    Logger.debug(TAG, "addBankMail img_url = " + verifyImageUrl);
                                }
                                // The loading dialog is closed before the image dialog appears;
                                // its OK button opens a new one.
                                dismissLoading();

                                // If "img_url" is absent, the URL from an earlier response or
                                // verify request is shown again.
                                showImageVerifyDialog(verifyImageUrl);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.bank_card_auth_error));
            }
        });
    }

    /**
     * Creates a dialog only when none is held, so repeated calls reuse and reshow the same one;
     * while one is held, the text passed on a later call is not applied to it.
     */
    private void showLoading(String string) {
        if (loadingDialog == null) {
            // The listener passed here closes the dialog through dismissLoading, so the field is
            // cleared as well.
            loadingDialog = LoadingDialogs.showLoading(context, string, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLoading();
                }
            });
        }
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field makes the next showLoading build a new dialog instead of
            // reshowing a dismissed one.
            loadingDialog = null;
        }
    }

    /**
     * Logs in to the card with verifyInfo through the model; the callback picks the next step from
     * verifyInfo.status and from what the login returns.
     */
    private void authenticate() {
        FunctionCardListCallback listCallback = new FunctionCardListCallback() {
            @Override
            public void onStart() {
                // Status 1 fetches a fresh verify code when the login starts; status 6 only shows
                // the try-again loading text.
                if (verifyInfo.status == 1) {
                    requestVerifyCode();
                } else if (verifyInfo.status == 6) {
                    showLoading(getResources().getString(R.string.authenticating_verifycode_tryagain));
                }
            }

            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                // Every error response closes the dialog and shows the auth error; with status 1
                // the pending image flag is also cleared.
                if (verifyInfo.status == 1) {
                    imageVerifyPending = false;
                }
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.bank_card_auth_error));
            }

            @Override
            public void onCardLoaded(FunctionCardBean cardBean) {

                // This cardBean is the callback's argument, which hides the field of the same
                // name; it gets the card password from verifyInfo and is saved, and then the
                // mailbox is added again with the session and code.
                cardBean.setPasswd(verifyInfo.password);
                submitCardBean(cardBean);
                addBankMail(true);
            }

            @Override
            public void onQuestionLoaded(VerifyInfo.Question question) {
            }

            @Override
            public void onQuestionsLoaded(ArrayList<VerifyInfo.Question> questions) {
                // Security questions open a dialog whose OK runs authenticate again with the
                // answer.
                showQuestionDialog(questions);
            }
        };
        functionCardService.loginFunctionCard(cardBean, verifyInfo, listCallback);
    }

    /**
     * Saves the card through the model; its success callback is the only place that returns
     * "result" true and closes the activity. Both boolean flags are passed as false.
     */
    private void submitCardBean(FunctionCardBean cardBean) {
        functionCardService.editFunctionCard(cardBean, false, false, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                // This callback closes the loading dialog and shows the network error while
                // leaving the activity open.
                Logger.debug(TAG, "updataBean onFailure response = " + response);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network_fail));
            }

            @Override
            public void onResponseWithTag(int statusCode, JSONObject response, Object tag) {
                Logger.debug(TAG, "updataBean onSuccess response = " + response);
                dismissLoading();
                ToastUtils.showToast(context, getResources().getString(R.string.bank_card_get_bill_ok));
                Intent intent = new Intent();
                // RESULT_OK with "result" true tells the caller the bill link worked.
                intent.putExtra("result", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The rule id (as companyId) and tempId are copied only when non-null, and cardType only for credit cards;
     * otherwise the values already in verifyInfo stay. The password is the card's own, not the
     * mailbox password typed here.
     */
    private VerifyInfo fillVerifyInfo() {
        verifyInfo.email = cardBean.getEmail();
        verifyInfo.password = cardBean.getPasswd();
        if (cardBean.getRuleId() != null) {
            verifyInfo.companyId = cardBean.getRuleId();
        }
        if (cardBean.getTempId() != null) {
            verifyInfo.tempId = cardBean.getTempId();
        }
        if (cardBean.getCardType() == FunctionCardType.CREDIT_CARD.toInt()) {
            verifyInfo.cardType = cardBean.getCardType();
        }
        // Mutates and returns the same verifyInfo, so callers must have assigned it first; both
        // callers do so right before the call.
        verifyInfo.userId = clientId;
        return verifyInfo;
    }

    /**
     * Requests a new image code for the card login and shows it in the latest image dialog.
     */
    private void requestVerifyCode() {
        if (functionCardService == null) {
            functionCardService = new FunctionCardsModel(BankBillActivity.this);
        }
        // Replacing verifyInfo drops any code or answers set on the earlier instance.
        verifyInfo = new VerifyInfo();
        fillVerifyInfo();

        VerifyCallback errorHandler = new VerifyCallback() {
            @Override
            public void onVerified(VerifyInfo verifyInfo) {
                Logger.debug(TAG, "getVerifyCode onLogin VerifyInfo = " + verifyInfo);
            }

            @Override
            public void onResult(String verifyCodeUrl, String token) {
                // The new URL is kept so a later dialog without "img_url" still has an image to
                // load.
                verifyImageUrl = verifyCodeUrl;
                Logger.debug(TAG, "getVerifyCode onSuccess verifyCodeUrl = " + verifyCodeUrl);
                Logger.debug(TAG, "getVerifyCode onSuccess token = " + token);
                refreshVerifyImage(verifyCodeUrl);
            }

            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                Logger.debug(TAG, "getVerifyCode onFailure response = " + response);
            }
        };
        functionCardService.getFunctionCardVerifyCode(verifyInfo, errorHandler);
    }

    /**
     * Shows the image code dialog. The entered code goes into both verifyInfo and the verifyCode
     * field, and OK starts authenticate.
     */
    private void showImageVerifyDialog(final String imageUrl) {
        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);
        View messageView = View.inflate(context, R.layout.func_image_verifycode, null);
        final EditText editText = (EditText) messageView.findViewById(R.id.et_dialog_image);
        verifyImageView = (ImageView) messageView.findViewById(R.id.iv_dialog_image);
        Logger.debug(TAG, "showImageDialog imageUrl = " + imageUrl);
        // No disk or memory cache, so each load fetches a fresh image even when the URL is
        // unchanged; a failed load shows the orange color instead.
        Glide.with(context.getApplicationContext()).load(imageUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true)
                .error(R.color.public_orange).into(verifyImageView);
        verifyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image asks for a new code, which refreshVerifyImage loads into this
                // view.
                imageVerifyPending = true;
                requestVerifyCode();
            }
        });

        builder.setCustomView(messageView);
        builder.setMessage(R.string.authenticating_verifycode_please_input);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // verifyInfo is still null when no verify request has run yet, as on the first
                // dialog after an add-mail "19" response.
                if (verifyInfo == null) {
                    verifyInfo = new VerifyInfo();
                    fillVerifyInfo();
                }
                verifyInfo.verifyCode = editText.getText().toString();
                showLoading(getResources().getString(R.string.function_card_authenticating));
                // The same text is kept in the field because addBankMail(true) reads verifyCode,
                // not verifyInfo.
                verifyCode = editText.getText().toString();
                Logger.debug(TAG, "showImageDialog onClick mVeriCode = " + verifyCode);
                authenticate();
                builder.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The negative button and cancelling the dialog reset the same two flags.
                imageVerifyPending = false;
                authenticating = false;

                builder.dismiss();
            }
        });
        OraDialog oraDialog = builder.create(true);
        oraDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                authenticating = false;
                imageVerifyPending = false;
            }
        });
        oraDialog.show();
    }

    /**
     * Shows only the first question and stores the answer in it; the list must hold at least one
     * entry, or get(0) throws.
     */
    private void showQuestionDialog(final ArrayList<VerifyInfo.Question> questions) {
        final OraDialog.Builder builder = new OraDialog.Builder(context,R.style.OraDialogDefault);
        View messageView = View.inflate(context, R.layout.function_question_dialog, null);
        final EditText editText = (EditText) messageView.findViewById(R.id.et_dialog_question);

        builder.setTitle(questions.get(0).getQuestion());
        builder.setCustomView(messageView);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                questions.get(0).setAnswer(editText.getText().toString());
                // The whole list, with only the first question answered, is set on verifyInfo
                // before authenticate sends it again.
                verifyInfo.questions = questions;
                 showLoading(getResources().getString(R.string.function_card_authenticating));
                authenticate();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                builder.dismiss();
                authenticating = false;
            }
        });
        OraDialog oraDialog = builder.create(true);
        oraDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                authenticating = false;
            }
        });
        oraDialog.show();
    }

    /**
     * Does nothing until an image dialog has been shown, since verifyImageView is set only there.
     */
    private void refreshVerifyImage(String url) {
        if (verifyImageView != null) {
            Glide.with(context.getApplicationContext()).load(url).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.color.public_orange)
                    .into(verifyImageView);
            // postInvalidate asks for a redraw and can be called from any thread.
            verifyImageView.postInvalidate();
        }
    }

    public String getHost(String emailAddress) {
        if (!TextUtils.isEmpty(emailAddress)&&emailAddress.lastIndexOf("@")!=-1) {
            String verifyemail = emailAddress.substring(emailAddress.lastIndexOf("@")+1);
            int pointPos = verifyemail.indexOf(".");
            if (pointPos == -1) {
                Logger.error(TAG, "getHost error no .");
            } else {
                return verifyemail.substring(0, pointPos);
            }
        } else {
            Logger.error(TAG, "getHost error no @");
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller gets no "result" extra.
        finish();
    }

    @Override
    public void onClick(View v) {
        // peekDecorView returns null when the window has no decor yet; it is used only for the
        // token that hides the keyboard.
        View curFocus = getWindow().peekDecorView();
        switch (v.getId()) {
            case R.id.title_bar:
                finish();
                    break;
            case R.id.check_protocol:
                // The checkbox toggles itself before this click runs, so the button state uses the
                // new value.
                updateSubmitState();
                break;
            case R.id.check_protocol_name:
                // Hides the keyboard before opening the agreement page.
                if (curFocus != null) {
                    InputMethodManager imm = (InputMethodManager) context.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
                    }
                }
                if (NetworkUtils.isAvailable(context)) {
                    Intent intentProtocol = new Intent(context, OraSettingsH5Activity.class);
                    intentProtocol.putExtra("AboutHtmlType", "licensing_agreement");
                    // Card type 0 is replaced by 2 for the agreement page.
                    intentProtocol.putExtra("firstlevel_type", cardBean.getCardType()!=0 ? cardBean.getCardType() : 2);
                    startActivity(intentProtocol);
                } else {
                    ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                }
                break;
            // Tapping the empty background only hides the keyboard.
            case R.id.root_bill:
                    if (curFocus != null) {
                        InputMethodManager imm = (InputMethodManager) context.getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
                        }
                    }
                break;
            case R.id.bank_bill:
                // The analytics event is logged on every tap, before the checks below.
                MobclickAgent.onEvent(this, "BK0502");
                // These checks repeat the rules behind the enabled state and add a network check,
                // each returning early with a toast.
                if (TextUtils.isEmpty(emailView.getText().toString())) {
                    ToastUtils.showToast(context, R.string.bank_card_name_tip);
                    return;
                }

                if (TextUtils.isEmpty(passwordView.getText().toString())) {
                    ToastUtils.showToast(context, R.string.bank_card_name_word);
                    return;
                }

                if (!NetworkUtils.isAvailable(this)) {
                    ToastUtils.showToast(context, R.string.tip_no_network);
                    return;
                }
                // The dialog opened here stays up across the chained requests until a failure or
                // the final save closes it.
                showLoading(context.getString(R.string.bank_card_bill_getting));
                getBankList();

                break;
            default:
                break;
        }
    }
}
