/*
 * Shows one text entry of a card in an editor that the card's owner can change, save or delete,
 * and that anyone else can only read. The launching intent supplies the entry, the card ids, a
 * screen rectangle to grow from, and a source value that picks a scale, fade or plain entry and
 * exit. A save either hands the edited entry straight back to the caller or sends it through
 * CardExtendModel, whose reply arrives through a weakly held SaveCallback; results are returned by
 * finishWithResult with a change type. A text watcher keeps the save button's color and
 * clickability in step with the text, and a layout listener collapses the delete menu while the
 * keyboard is up. onCreate reads the intent before building the title bar and views, since both
 * rely on the entry and the watcher touches the save button.
 */
package com.telnero.ecard.view.cards.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.cards.CardExtendModel;
import com.telnero.ecard.model.cards.callback.ResultCallback;
import com.telnero.ecard.model.cards.group.CardContact;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * readIntent fills the state once, and the listeners read it afterwards; saving and saveSucceeded
 * together decide whether a save click is refused, handled locally or sent to the server.
 */
public class CardDetailTextActivity extends EventBusActivity {

    private Context context;
    EditText textEditor;
    private boolean isSelf;
    /**
     * The entry being edited; both save paths write the new text and size values into this same
     * object before handing it back.
     */
    CardContact cardExtendBean;
    private CardContact originalCardExtendBean;

    private TextView deleteButton;


    private CardExtendModel cardManager;
    /**
     * Stays 0 unless the intent has "card_id"; it becomes the entry's local id and the key for
     * reading the local list after a server save.
     */
    private long cardId;
    private String cardServerId;

    private Dialog loadingDialog;
    /**
     * Starts true only for source 261; while it is true and the entry already has text, a save
     * returns the text to the caller with no server call. The save callback sets it again after
     * each server reply.
     */
    private boolean saveSucceeded;
    /**
     * Set on a save click and cleared only by the save callback, so further clicks during a
     * pending server save just show a toast.
     */
    private boolean saving;
    /**
     * Read from the intent with default 0 and stored as status hadSort + 1 on a server save.
     */
    private int hadSort;

    /**
     * Screen rectangle the screen grows out of, read from the keys "left", "top", "wight" and
     * "height"; each stays 0 if its key is absent.
     */
    int left;
    int top;
    int width;
    int height;

    LinearLayout rootLayout;
    /**
     * Offsets and scales that map rootLayout onto that rectangle, measured once before the first
     * draw and used by both the entry and the exit animation.
     */
    int startTranslationX, startTranslationY;
    float startScaleX, startScaleY;
    /**
     * 261 selects the scale-and-move animation, 262 the fade, and 0 a plain finish.
     */
    int fromSource;
    private int animDuration = 250;
    private RelativeLayout deleteMenu;
    private SaveCallback saveCallback = new SaveCallback(this);
    /**
     * Only the layout listener sets this, and only for source 261 with the owner, so in other
     * modes it stays false and onBackPressed does not hide the keyboard itself.
     */
    private boolean keyboardVisible;
    private int screenHeight;
    /**
     * Lets exitActivity run its exit animation and finish only once, even after repeated back
     * presses or dialog clicks.
     */
    private boolean canFinish = true;
    TextView saveButton;
    private LinearLayout titleBar;
    private ImageView backButton;
    /**
     * Only onTextChanged does real work; the other two callbacks fall through to the empty base
     * class.
     */
    private EmptyTextWatcher textWatcher = new EmptyTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            //文本改变时更新保存按钮的颜色和可点击状态
            if (!StringUtils2.isBlank(textEditor.getText().toString()) && !cardExtendBean.getSubtitle().equals(s.toString()))
                saveButton.setTextColor(Color.WHITE);
            else
                saveButton.setTextColor(Color.GRAY);

            // Clickability also needs the save button to be visible, which initTitleBar sets only
            // for the owner. Example: with entry "abc", typing "abc d" is non-blank and differs,
            // so the button turns white and clickable; deleting back to "abc" grays it and
            // disables it.
            if (saveButton.getVisibility() == View.VISIBLE && !StringUtils2.isBlank(textEditor.getText().toString()) && !cardExtendBean.getSubtitle().equals(s.toString())) {
                saveButton.setClickable(true);
            } else {
                saveButton.setClickable(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail_text);

        cardManager = new CardExtendModel(this);
        rootLayout = (LinearLayout) findViewById(R.id.extend_text_activity);
        context = this;
        screenHeight = ScreenUtils.getScreenHeight(context);
        // Must run first: initTitleBar, initViews and the watcher all read cardExtendBean,
        // fromSource or isSelf.
        readIntent();

        // Comes before initViews because setText there fires the watcher, which reads saveButton.
        initTitleBar();

        initViews();

        final ViewTreeObserver observer;
        // The entry animation and keyboard tracking are set up only on a fresh start, not when the
        // activity is recreated from saved state.
        if (savedInstanceState == null) {
            observer = rootLayout.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed on its first call, so the start values are measured once, after
                    // layout has given rootLayout its size and position.
                    rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] viewLocation = new int[2];
                    rootLayout.getLocationOnScreen(viewLocation);
                    // Example: a source rectangle at left 40, top 300, width 500, height 200 and a
                    // root at (0, 75) sized 1000 by 1600 give translation (40, 225) and scale
                    // (0.5, 0.125).
                    startTranslationX = left - viewLocation[0];
                    startTranslationY = top - viewLocation[1];
                    startScaleX = (float) width / rootLayout.getWidth();
                    startScaleY = (float) height / rootLayout.getHeight();
                    //动画入场
                    if (fromSource != 0) {
                        if (fromSource == 261)
                            animateIn();
                        else if (fromSource == 262)
                            fadeIn();
                    }
                    // Returning true lets this first frame draw.
                    return true;
                }
            });
            observer.addOnGlobalLayoutListener(layoutListener);
        }

    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(rect);
            //  计算出可见屏幕的高度
            int displayHeight = rect.bottom;
            //  获得屏幕高度
            int height = screenHeight;
            //   获得键盘高度
            int keyboardHeight = height - displayHeight;
            // Does nothing until both delete views exist, and acts only for source 261 with the
            // owner.
            if (deleteMenu == null || deleteButton == null)
                return;
            if (!(fromSource == 261 && isSelf))
                return;
            // The keyboard counts as up when it takes at least an eighth of the screen: with a
            // 1920 px screen the limit is 240, so a visible bottom of 1200 gives 720 and collapses
            // the menu.
            if (keyboardHeight < height / 8) {
                deleteMenu.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lbLayoutParams = deleteMenu.getLayoutParams();
                int eight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                lbLayoutParams.height = eight;
                deleteMenu.setLayoutParams(lbLayoutParams);
                keyboardVisible = false;
            } else {
                // INVISIBLE alone keeps the view's space, so the height is also set to 0 to free
                // that space above the keyboard.
                deleteMenu.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams lbLayoutParams = deleteMenu.getLayoutParams();
                int eight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
                lbLayoutParams.height = eight;
                deleteMenu.setLayoutParams(lbLayoutParams);
                keyboardVisible = true;
            }
        }
    };


    /**
     * Puts the entry under "mEditBean" and the change type under "changeType"; this class uses 200
     * after a server save, 201 after a local save and 202 for a delete. The result is set before
     * any exit animation starts, so it is in place when finish runs. It has no canFinish guard and
     * leaves the layout listener attached.
     */
    private void finishWithResult(CardContact data, int type) {

        Intent intent = new Intent();
        intent.putExtra("mEditBean", data);
        intent.putExtra("changeType", type);
        setResult(RESULT_OK, intent);

        if (fromSource != 0){
            if (fromSource == 261) {
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            } else if (fromSource == 262)
                fadeOutAndFinish();
        } else {
            finish();
        }
    }

    /**
     * A TextWatcher with empty bodies, so the field above overrides only the callback it needs.
     */
    class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Builds a two-button dialog on a custom view. Flag 2 confirms a delete through
     * sendDeleteResult, and any other flag confirms leaving without saving through exitActivity;
     * the other button only dismisses.
     */
    private void showConfirmDialog(String title, final int flag) {

        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);
        View contentView = View.inflate(context, R.layout.card_delete_dialog, null);
        builder.setCustomView(contentView);
        TextView titleView = (TextView) contentView.findViewById(R.id.dialog_message);
        titleView.setText(title);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        if (flag == 2) {
            builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendDeleteResult();
                }
            });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            builder.dismiss();
                        }
                    });
        } else {
            builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitActivity();
                }
            });
            builder.setNegativeButton(R.string.extend_personalpage_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            builder.dismiss();
                        }
                    });
        }

        builder.create(true).show();

    }

    /**
     * Maps the encoded byte count to size values: extra is always "1.0", and mobile is "0.5" for 1
     * to 18 bytes, "1.0" for 19 to 54, and "1.5" for everything else, 0 included. A count of
     * exactly 18 passes the first test, so the second range in effect starts at 19.
     */
    private void setTextLengthStats(int count) {

        if (count > 0 && count <= 18) {

            cardExtendBean.setExtra("1.0");
            cardExtendBean.setMobile("0.5");
        } else if (count >= 18 && count <= 54) {

            cardExtendBean.setExtra("1.0");
            cardExtendBean.setMobile("1.0");
        } else {

            cardExtendBean.setExtra("1.0");
            cardExtendBean.setMobile("1.5");
        }
    }

    private void readIntent() {

        // Defaults when the keys are absent: hadSort 0 and isSelf true.
        hadSort = getIntent().getIntExtra("hadSort", 0);
        isSelf = getIntent().getBooleanExtra("isSelf", true);

        Intent intent = getIntent();
        if (intent.hasExtra("left"))
            left = intent.getIntExtra("left", 0);
        if (intent.hasExtra("top"))
            top = intent.getIntExtra("top", 0);
        if (intent.hasExtra("wight"))
            width = intent.getIntExtra("wight", 0);
        if (intent.hasExtra("height"))
            height = intent.getIntExtra("height", 0);

        if (intent.hasExtra("card_id"))
            cardId = intent.getLongExtra("card_id", -1);

        if (intent.hasExtra("card_server_id")) {
            cardServerId = intent.getStringExtra("card_server_id");
        }

        if (intent.hasExtra("from"))
            fromSource = intent.getIntExtra("from", 0);
        // Source 261 starts with saveSucceeded true, so an entry that already has text is saved
        // locally on the first click.
        if (fromSource == 261) {
            saveSucceeded = true;
        }

        if (intent.hasExtra("card_extend_bean")) {
            cardExtendBean = (CardContact) intent.getSerializableExtra("card_extend_bean");
        } else {
            // With no entry given, an empty subtitle keeps the watcher's and onBackPressed's
            // subtitle calls working.
            cardExtendBean = new CardContact();
            cardExtendBean.setSubtitle("");
        }
        // The original keeps its own copy of the subtitle, so a setSubtitle made while saving
        // does not change what onBackPressed treats as the original text.
        originalCardExtendBean = new CardContact();
        originalCardExtendBean.setSubtitle(cardExtendBean.getSubtitle());
    }

    private void initViews() {

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.ps_text_rvall);

        // For the owner, tapping the background toggles the keyboard.
        if (isSelf)
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showKeyboard();
                }
            });

        deleteMenu = (RelativeLayout) findViewById(R.id.pp_text_dele_menu);
        // The delete menu is removed for readers and for the fade source.
        if (!isSelf || fromSource == 262)
            deleteMenu.setVisibility(View.GONE);
        textEditor = (EditText) findViewById(R.id.ps_text_etv);
        textEditor.addTextChangedListener(textWatcher);
        deleteButton = (TextView) findViewById(R.id.pp_text_delete);

        // The owner sees existing text with the cursor at its end and a delete button; an empty
        // entry instead gets a keyboard toggle scheduled 100 ms later on a Timer thread.
        if (isSelf) {
            if (!StringUtils2.isBlank(cardExtendBean.getSubtitle())) {
                textEditor.setText(cardExtendBean.getSubtitle());
                textEditor.setSelection(cardExtendBean.getSubtitle().length());
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(getString(R.string.card_extends_delete), 2);
                    }
                });
            } else {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 100);
            }
        } else {
            // Readers get the text with no cursor and no keyboard on focus.
            textEditor.setText(cardExtendBean.getSubtitle());
            textEditor.setCursorVisible(false);
            disableSoftInput(textEditor);
        }

    }

    /**
     * toggleSoftInput flips the keyboard's state, so calling it while the keyboard is up hides it.
     */
    private void showKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) BaseApplication
                .getAppContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void initTitleBar() {

        titleBar = (LinearLayout) findViewById(R.id.ps_text_detail_titlebar);
        saveButton = (TextView) findViewById(R.id.extends_card_text_detail_save);
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checks run in order: network first, then a pending save, then a new
                        // save.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                        } else if (saving) {
                            ToastUtils.showToast(context, getResources().getString(R.string.extend_personalpage_text_issaving));
                        } else {
                            saving = true;
                            // Records an analytics event for the save click.
                            MobclickAgent.onEvent(getApplicationContext(), "MP0603");

                            // One hard-coded device model triggers System.gc before saving.
                            if (isSpecialModel())
                                System.gc();

                            // A non-blank entry plus saveSucceeded means a local return; anything
                            // else goes to the server.
                            if (!StringUtils2.isBlank(cardExtendBean.getSubtitle()) && saveSucceeded) {
                                saveLocally();
                            } else {
                                saveToServer();
                            }
                        }
                    }
                });

        // Starts unclickable; only the text watcher turns it on.
        saveButton.setClickable(false);

        backButton = (ImageView) findViewById(R.id.extends_card_text_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // The save button is made visible only for the owner.
        if (isSelf)
            saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the activity through a WeakReference, so a reply that arrives after the activity is
     * gone is dropped. In the bodies below, onResult handles a failed save and onError a
     * successful one.
     */
    private static class SaveCallback implements ResultCallback {

        private final WeakReference<CardDetailTextActivity> activityRef;

        SaveCallback(CardDetailTextActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResult(int step, JsonResponseUtil.ErrorInfo stage, Object position) {

            // Treated as a failure: saveSucceeded goes false so the next click saves to the server
            // again, saving clears, the dialog closes and a failure toast appears.
            CardDetailTextActivity activity = activityRef.get();
            if (activity != null) {
                activity.saveSucceeded = false;
                activity.saving = false;
                activity.dismissSavingDialog();
                ToastUtils.showToast(activity.context, activity.getResources().getString(R.string.save_failure));
            }
        }

        @Override
        public void onError(int flag, Object position) {

            CardDetailTextActivity activity = activityRef.get();
            if (activity != null) {
                // Treated as success: saveSucceeded goes true, so a later click with non-blank
                // entry text is handled locally.
                activity.saveSucceeded = true;
                activity.saving = false;
                switch (flag) {
                    // Returns the last item of the card's local list with type 200; with a null or
                    // empty list the dialog closes but the screen stays open.
                    case 5:
                        activity.dismissSavingDialog();
                        List<CardContact> savedExtendsList;
                        if ((savedExtendsList = activity.cardManager.getLocalList(activity.cardId)) != null && savedExtendsList.size() > 0)
                            activity.finishWithResult(savedExtendsList.get(savedExtendsList.size() - 1), 200);
                        break;
                    // Sets RESULT_OK with no data and finishes without an exit animation. Any
                    // other flag only resets the two fields above.
                    case 6:
                        activity.dismissSavingDialog();
                        activity.setResult(RESULT_OK);
                        activity.finish();
                }
            }
        }
    }

    /**
     * Shows the loading dialog, then writes the text, size values, kind 0, level 2, status and
     * local id into the entry and passes it to cardManager; the reply comes through saveCallback.
     */
    private void saveToServer() {
        showSavingDialog();
        String subtitle = textEditor.getText().toString();
        try {
            // GB2312 takes 2 bytes for each Chinese character and 1 for ASCII, so 6 Chinese
            // characters give 12 bytes and mobile "0.5", while 30 give 60 and "1.5". If the
            // charset is missing, the size values keep their old values and the save still
            // proceeds.
            setTextLengthStats(subtitle.getBytes("GB2312").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cardExtendBean.setSubtitle(subtitle);
        cardExtendBean.setKind(0);
        cardExtendBean.setLevel(2);
        cardExtendBean.setStatus(hadSort + 1);
        cardExtendBean.setLocalId(cardId);
        cardManager.saveExtend(cardServerId, cardExtendBean, saveCallback);
    }

    /**
     * Updates the text and size values the same way, but returns the entry with type 201 and no
     * server call.
     */
    private void saveLocally() {
        String subtitle = textEditor.getText().toString();
        try {
            setTextLengthStats(subtitle.getBytes("GB2312").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cardExtendBean.setSubtitle(subtitle);
        finishWithResult(cardExtendBean, 201);
    }

    /**
     * Returns the entry unchanged with type 202, leaving the delete itself to the caller.
     */
    private void sendDeleteResult() {
        finishWithResult(cardExtendBean, 202);
    }

    /**
     * Tapping the dialog closes it but leaves saving set, so clicks keep getting the saving toast
     * until the callback answers.
     */
    private void showSavingDialog() {
        loadingDialog = LoadingDialogs.showLoading(this,
                getResources().getString(R.string.extend_personalpage_text_issaving),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSavingDialog();
                    }
                });
        loadingDialog.show();
    }

    private void dismissSavingDialog() {
        // loadingDialog is null until the first server save.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void exitActivity() {

        if (canFinish) {
            canFinish = false;
            if (rootLayout != null) {
                final ViewTreeObserver observer2 = rootLayout.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Stops the keyboard listener so it no longer resizes the delete menu during
                    // the exit; the removal call needs API 16, so older systems keep the listener.
                    observer2.removeOnGlobalLayoutListener(layoutListener);
                }
            }
            if (fromSource != 0) {
                if (fromSource == 261) {
                    animateOut(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
                } else if (fromSource == 262) {
                    fadeOutAndFinish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Logs the model and manufacturer, and returns true only for one exact model string.
     */
    private boolean isSpecialModel() {
        String model = android.os.Build.MODEL;
        String carrier = Build.MANUFACTURER;
        Logger.info("机型", "onActivityResult: " + model + "carrier" + carrier);

        return model.contentEquals("SM-G9350");
    }

    /**
     * Tries two method names through reflection to stop focus from opening the keyboard;
     * exceptions from either attempt are caught and printed, so a missing name does not stop the
     * other attempt.
     */
    public void disableSoftInput(EditText editText) {
        try {
            Class<EditText> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus",
                    boolean.class);
            setSoftInputShownOnFocus.setAccessible(true);
            setSoftInputShownOnFocus.invoke(editText, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<EditText> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus",
                    boolean.class);
            setSoftInputShownOnFocus.setAccessible(true);
            setSoftInputShownOnFocus.invoke(editText, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退场动画：缩放平移回起始位置，同时淡出标题栏、删除按钮和输入框
     ***/
    public void animateOut(Runnable r) {

        // Scale and translation return to the values measured before the first draw, and r, which
        // finishes the activity, runs when that animation ends; both are attached only on API 16
        // and later, where withEndAction exists.
        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            rootLayout.animate().setDuration(animDuration).
                    scaleX(startScaleX).scaleY(startScaleY).
                    translationX(startTranslationX).translationY(startTranslationY).
                    setInterpolator(interpolator).withEndAction(r);

        // The fade runs 50 ms shorter, so the title bar, delete button and editor are gone before
        // the scaling ends.
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1, 0);

        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                titleBar.setAlpha((Float) animation.getAnimatedValue());
                deleteButton.setAlpha((Float) animation.getAnimatedValue());
                textEditor.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        alphaAnimator.setDuration(animDuration - 50);
        alphaAnimator.start();

    }

    /**
     * 动画入场
     */
    public void animateIn() {
        //动画入场
        rootLayout.setPivotX(0);
        // With the pivot at the top-left corner, scaling keeps that corner in place, so the start
        // translation alone puts the view on the source rectangle.
        rootLayout.setPivotY(0);
        rootLayout.setScaleX(startScaleX);
        rootLayout.setScaleY(startScaleY);
        rootLayout.setTranslationX(startTranslationX);
        rootLayout.setTranslationY(startTranslationY);

        final DecelerateInterpolator interpolator = new DecelerateInterpolator();

        // Animates back to full size with no offset over animDuration.
        rootLayout.animate().setDuration(animDuration).
                scaleX(1).scaleY(1).
                translationX(0).translationY(0).
                setInterpolator(interpolator);
    }

    /**
     * Fades rootLayout in over 50 ms; used for source 262.
     */
    public void fadeIn() {
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rootLayout.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        alphaAnimator.setDuration(50);
        alphaAnimator.start();
    }


    /**
     * Fades rootLayout out over animDuration and finishes in onAnimationEnd;
     * overridePendingTransition(0, 0) turns off the window transition, since the fade has already
     * hidden the screen.
     */
    public void fadeOutAndFinish() {
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1, 0);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rootLayout.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimator.setDuration(animDuration);
        alphaAnimator.start();
    }


    @Override
    public void onBackPressed() {
        //返回的时候根据不用的情况进行相应的处理
        if (keyboardVisible) {
            // peekDecorView returns null if the window has no decor view yet; the null check
            // covers that case.
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) BaseApplication
                        .getAppContext().getSystemService(INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        if (isSelf && textEditor != null && originalCardExtendBean != null) {
            // Flag 3: the text is empty or only spaces while the original had text.
            if ((TextUtils.isEmpty(textEditor.getText()) || textEditor.getText()
                    .toString()
                    .trim()
                    .isEmpty())
                    && !originalCardExtendBean.getSubtitle().isEmpty()) {
                showConfirmDialog(getString(R.string.card_info_save_cancel_text),
                        3);
                return;
            }
            // Flag 1: text was added to an entry that was empty at the start.
            if (!textEditor.getText().toString().trim().isEmpty()
                    && originalCardExtendBean.getSubtitle().isEmpty()) {
                showConfirmDialog(getString(R.string.card_info_save_cancel_text),
                        1);
                return;
            }
            // Flag 1: both have text and they differ; this comparison is not trimmed, so adding
            // only a trailing space still asks.
            if (!textEditor.getText().toString().trim().isEmpty()
                    && !originalCardExtendBean.getSubtitle().isEmpty()
                    && !originalCardExtendBean.getSubtitle()
                    .equals(textEditor.getText().toString())) {
                showConfirmDialog(getString(R.string.card_info_save_cancel_text),
                        1);
                return;
            }
        }

        // Readers, and owners whose text matches the original, leave with no dialog.
        exitActivity();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the activity's reference to the keyboard listener when the activity is destroyed.
        layoutListener = null;
    }
}
