/*
 * Collects free-text feedback and posts it to the feedback endpoint. Typing drives
 * onLengthChanged, which enables the title bar's right button and shows a character count only
 * while the text is non-empty. Pressing that button while the network is available shows a
 * progress dialog, disables the button and the input, and sends the text with type "android".
 * FeedbackResponseHandler turns each outcome into one showCommitResult call, which after a 500 ms
 * delay closes the dialog and either finishes with a result or re-enables the button with a toast.
 * Leaving with unsent text, by the back key or the left title button, asks for confirmation first.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.settings.utils.DotsTextView;
import com.telnero.ecard.view.settings.utils.TextLengthWatcher;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the shared ActivityStack in onCreate and removes itself in onDestroy, so
 * those two calls must stay paired.
 */
public class OraFeedbackActivity extends SettingsBaseActivity implements TextLengthWatcher.LengthListener {
    private static String TAG = "OraFeedbackActivity";
    private ActivityStack activityHelper;
    private SimpleTitleBar titleBar = null;
    private EditText feedbackInput;
    private Handler handler;

    private TextView sizeText;// 计算文字个数的text
    /**
     * Rebuilt on every showExitDialog call, so it only ever holds the most recent confirmation
     * builder.
     */
    private OraDialog.Builder exitDialog;

    /**
     * Holds the builder of the latest progress dialog, which showCommitResult dismisses through;
     * it stays null until the first submission.
     */
    private OraDialog.Builder progressDialog;
    private DotsTextView loadingDots;

    @Override
    public void onLengthChanged(final EditText edt, final int length) {
        if (feedbackInput == edt) {
            Logger.debug(TAG, "edt  size = " + length);
            final String sumStr = getResources().getString(R.string.feed_size, length);
            if (length > 0) {
                titleBar.setRight1Enable(true);
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(sumStr);
            } else {
                titleBar.setRight1Enable(false);
                sizeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each callback ends in exactly one showCommitResult call: both failure overloads report
     * failure, and a success callback counts only when the body carries head.status equal to 0.
     */
    private class FeedbackResponseHandler extends JsonHttpResponseHandler {
        /**
         * Keeps the last status string read from head, which is used only for logging.
         */
        String status = "";

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable arg2, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, arg2, errorResponse);
            showCommitResult(false);
            Logger.debug(TAG, " onFailure");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            showCommitResult(false);
            Logger.debug(TAG, " onFailure string");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // 解析返回的数据
            if (response.has("head")) {
                try {
                    // A missing head, a status such as "1", or a JSONException while reading
                    // head.status all end in showCommitResult(false); only a status that parses to
                    // 0 counts as success.
                    status = response.getJSONObject("head").getString("status");
                    if (Integer.parseInt(status) == 0) {
                        Logger.debug(TAG, " onSuccess ");
                        showCommitResult(true);
                    } else {
                        showCommitResult(false);
                        Logger.debug(TAG, " onSuccess mStatus != 0");
                        Logger.debug(TAG, " onSuccess mStatus = " + status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCommitResult(false);
                    Logger.debug(TAG, " onSuccess JSONException");
                }
            } else {
                showCommitResult(false);
            }
        }
    }

    /**
     * Runs the outcome 500 ms later on the handler created in onCreate, so onCreate must have run
     * first. The input is re-enabled in both cases; on success the activity also sets result code
     * 101100 with an empty intent and finishes.
     */
    private void showCommitResult(final boolean success) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Guards the case where no progress dialog has been built yet.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
                if (success) {
                    Intent intent = new Intent();
                    OraFeedbackActivity.this.setResult(101100, intent);
                    OraFeedbackActivity.this.finish();
                } else {
                    // On failure the submit button is re-enabled and the typed text is kept, so
                    // the same text can be sent again.
                    titleBar.setRight1Enable(true);
                    ToastUtils.showToast(OraFeedbackActivity.this, getResources().getString(R.string
                            .feedback_commit_fail));
                }
                feedbackInput.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Needs titleBar already assigned, because it disables the submit button here; the counter
     * starts as feed_size formatted with 0. The watcher is given 10000, the input and this
     * activity as its LengthListener.
     */
    private void initViews() {
        sizeText = (TextView) findViewById(R.id.feed_size);
        final String sizeString = getResources().getString(R.string.feed_size, 0);
        sizeText.setText(sizeString);
        titleBar.setRight1Enable(false);
        feedbackInput = (EditText) findViewById(R.id.feed_message);
        feedbackInput.addTextChangedListener(new TextLengthWatcher(10000, feedbackInput, OraFeedbackActivity.this));
    }

    /**
     * Builds a new confirmation dialog on each call; the cancel button's empty listener leaves the
     * screen open, while OK finishes the activity and the typed text is lost.
     */
    private void showExitDialog() {
        String tips = getResources().getString(R.string.feed_back_out_tips);
        exitDialog = new OraDialog.Builder(this, R.style.OraDialogDefault);

        View parent = View.inflate(this, R.layout.settings_dialog_default, null);
        TextView tipText = (TextView) parent.findViewById(R.id.dialog_message);

        exitDialog.setCustomView(parent);
        tipText.setText(tips);

        String cancelStr = getResources().getString(R.string.ora_cancel);
        String okStr = getResources().getString(R.string.ora_ok);
        exitDialog.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        exitDialog.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        OraDialog dialog = exitDialog.create(true);
        dialog.show();
    }

    /**
     * Shows a dialog using the cache-clean layout, with the upload tip text, a rotating image and
     * animated dots, created with false passed to create. The image animation is cleared and the
     * dots stopped before both are restarted.
     */
    private void showProgressDialog() {
        Animation tipAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_settings_tip);
        LinearInterpolator lin = new LinearInterpolator();
        tipAnimation.setInterpolator(lin);

        progressDialog = new OraDialog.Builder(this);

        View parent = View.inflate(this, R.layout.cache_clean_dialog, null);
        ImageView progressImage = (ImageView) parent.findViewById(R.id.progressBar);
        TextView tipText = (TextView) parent.findViewById(R.id.dialog_message);
        String cleannTips = getResources().getString(R.string.feed_back_up_tips);
        tipText.setText(cleannTips);
        loadingDots = (DotsTextView) parent.findViewById(R.id.dialog_dots);
        loadingDots.setVisibility(View.VISIBLE);
        if (null != tipAnimation) {
            progressImage.clearAnimation();
            loadingDots.stop();
        }
        if (null != tipAnimation) {
            progressImage.startAnimation(tipAnimation);
            loadingDots.start();
        }
        progressDialog.setCustomView(parent);
        OraDialog dialog = progressDialog.create(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate = ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        handler = new Handler();
        activityHelper = ActivityStack.getInstance(this);
        activityHelper.addActivity(this);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);

        titleBar.setRightImage1(R.drawable.setting_feed_done);
        titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first, then finishes at once when the input is empty or asks
                // through showExitDialog otherwise; onKeyDown applies the same rule to the back
                // key.
                InputMethodManager im = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
                if (feedbackInput.getText().length() > 0) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When online, the button and input stay locked until showCommitResult unlocks
                // them; the text is read before the input is disabled and sent as content. When
                // offline nothing is sent, and both are enabled again with a toast.
                if (NetworkUtils.isNetworkAvailable(OraFeedbackActivity.this)) {
                    showProgressDialog();
                    titleBar.setRight1Enable(false);

                    final String message = feedbackInput.getText().toString();
                    feedbackInput.setEnabled(false);

                    RequestParams params = new RequestParams();
                    FeedbackResponseHandler responseHandler = new FeedbackResponseHandler();
                    params.add("content", message);
                    params.add("type", "android");
                    ApiClient.sendPost(OraFeedbackActivity.this, ApiClient.feedbackUrl, params,
                            responseHandler);
                } else {
                    titleBar.setRight1Enable(true);
                    feedbackInput.setEnabled(true);
                    ToastUtils.showToast(OraFeedbackActivity.this, getResources().getString(R.string.ora_not_network));
                }
            }
        });
        initViews();
    }

    @Override
    public void onDestroy() {
        activityHelper.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (feedbackInput.getText().length() > 0) {
                showExitDialog();
            } else {
                finish();
            }
        } else {
            bReturn = super.onKeyDown(keyCode, event);
        }
        return bReturn;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
