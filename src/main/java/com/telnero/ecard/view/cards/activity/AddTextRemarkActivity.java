/*
 * Edits or creates a text remark attached to a card, with an optional alarm time and repeat rule.
 * onCreate resolves the card and, when editing, the stored remark, then builds the views and fills
 * them from that remark. Two text watchers cap input at 500 characters and keep the title-bar save
 * button enabled only when there is a change worth saving. Saving runs on a background looper: it
 * writes a new or updated CardRemark through RemarkModel, then posts a message to RemarkHandler,
 * which sets the activity result and finishes. Delete and cancel paths only set a result or
 * confirm discarding, then finish.
 */
package com.telnero.ecard.view.cards.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.SlideButton;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.view.programme.time.ProgrammeTimeFormatter;
import com.telnero.ecard.view.programme.time.RepeatNotifyTimeOptions;
import com.telnero.ecard.view.programme.widget.GregorianLunarCalendarView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTextRemarkActivity extends EventBusActivity implements TextWatcher, View.OnClickListener{
    private LinearLayout alarmPickerContainer;
    private GregorianLunarCalendarView datePicker;
    private RemarkModel remarkModel;
    private CardRemark remark;
    private CardRemark newRemark;
    /**
     * Greater than zero means an existing remark is being edited; zero selects the create path in
     * save, cancel and save-button checks.
     */
    private long commentId;
    private long cardId;
    /**
     * Set in initRemarkState and used as the default alarm time the first time the alarm switch is
     * turned on while no alarm calendar exists.
     */
    private long currentTime;
    private Context context;
    private SimpleTitleBar titleBar;
    private TextView alarmTimeText;
    private RelativeLayout alarmLayout;
    private RelativeLayout cycleLayout;
    private LinearLayout repeatList;
    private TextView repeatText;
    private EditText contentEditText;
    /**
     * Bound to the application's background looper so database writes on save run off the UI
     * thread.
     */
    private Handler handler = new Handler(BaseApplication.getBackgroundLooper());
    /**
     * Created during activity construction, so it is bound to the main thread's looper and
     * receives the save-finished messages there.
     */
    private RemarkHandler messageHandler = new RemarkHandler(this);
    private Button deleteButton;
    /**
     * Stays null for new remarks; handleCancel uses that null to tell the create and edit cases
     * apart.
     */
    private List<String> originalTexts;
    /**
     * Each buildContentJson call clears and refills this list. The JSON written on save holds
     * the current entries.
     */
    private List<CardRemark.Comment > contentItems = new ArrayList<CardRemark.Comment>();
    /**
     * Always non-null, unlike originalTexts; updateSaveButtonState compares the input against its
     * first entry.
     */
    private ArrayList<String> originalTextList = new ArrayList<String>();
    private Calendar alarmCalendar;
    private ViewGroup selectedRepeatItem;
    private SlideButton alarmSwitch;
    private CardInfo card;
    /**
     * Ensures onResume turns the alarm switch on only once, not on every resume.
     */
    private boolean alarmSwitchApplied;
    Intent resultIntent;
    Bundle resultBundle;

    /**
     * Each date change copies the picker's calendar into alarmCalendar, so later picker changes
     * cannot alter the stored value, then refreshes the label and enables save.
     */
    private void initDatePicker() {
        datePicker.reset();
        datePicker.setSelectable(true);
        datePicker.setOnDateChangedListener(new GregorianLunarCalendarView.OnDateChangedListener() {
            @Override
            public void onDateChanged(GregorianLunarCalendarView.DateChangeEvent event) {
                Calendar currentDate = event.getCalendar();
                alarmCalendar = (Calendar) currentDate.clone();
                updateAlarmTimeText();
                enableSaveButton();
            }
        });
    }

    /**
     * Shows alarmCalendar, which must already be set, in the full date format used elsewhere on
     * this screen.
     */
    private void updateAlarmTimeText() {
        String timeText = ProgrammeTimeFormatter.formatFullDate(alarmCalendar
                .getTimeInMillis());
        alarmTimeText.setText(timeText);
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) BaseApplication
                .getAppContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                contentEditText.getWindowToken(), 0);
    }

    /**
     * Does nothing until initTitleBar has assigned the title bar; the same guard applies in
     * enableSaveButton.
     */
    private void disableSaveButton() {
        if (titleBar != null) {
            titleBar.setRight1Enable(false);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
        }
    }

    private void enableSaveButton() {
        if (titleBar != null) {
            titleBar.setRight1Enable(true);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
        }
    }

    /**
     * Plays a 200 ms shrink-and-restore scale on the button and finishes the activity only when
     * the animation ends. With a null button no animation starts, so the activity does not finish.
     */
    private void animateButtonPress(Button button) {
        if (button != null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.93f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.93f, 1f);

            AnimatorSet pressAnim = new AnimatorSet();
            pressAnim.playTogether(scaleX, scaleY);
            pressAnim.setDuration(200);
            pressAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishWithDelete();
                }
            });
            pressAnim.start();
        }
    }

    /**
     * Only style 2 adds Delete and Cancel buttons; any other value shows the message alone. Delete
     * leads to onDeleteConfirmed, and Cancel only dismisses.
     */
    private void showDeleteDialog(
            String text, int buttonStyle) {
        final OraDialog.Builder builder = new OraDialog.Builder(context,
                R.style.OraDialogDefault);
        final View layout = View.inflate(context, R.layout.card_delete_dialog,
                null);
        builder.setCustomView(layout);
        TextView msg = ((TextView) layout.findViewById(R.id.dialog_message));
        msg.setText(text);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);

        if (buttonStyle == 2) {

            builder.setPositiveButton(R.string.delete,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDeleteConfirmed();
                }
            });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            builder.dismiss();
                        }
                    });
        }
        builder.create(true).show();
    }

    /**
     * Confirms leaving with unsaved text: OK finishes with the slide-down exit animation, while
     * Cancel has no listener and just closes the dialog.
     */
    private void showExitConfirmDialog(int tipsId) {
        OraDialog.Builder builder = new OraDialog.Builder(this,
                R.style.OraDialogDefault);
        final View layout = View.inflate(this, R.layout.card_delete_dialog,
                null);
        builder.setCustomView(layout);
        TextView msg = ((TextView) layout.findViewById(R.id.dialog_message));
        msg.setMaxLines(2);
        msg.setText(tipsId);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        finish();
                        overridePendingTransition(0,R.anim.ora_activity_from_bottom_out);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }
    /**
     * Posted 50 ms after the call so that the decor view has a window token when the soft keyboard
     * is dismissed.
     */
    private void hideKeyboardDelayed() {
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) BaseApplication
                        .getAppContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }, 50);
    }
    /**
     * Derives the repeat label from the stored remark's end time, then marks the one row whose
     * label text matches it. Each child of repeatList is expected to be a RelativeLayout with a
     * TextView at index 0 and an ImageView at index 1. The matching row is remembered in
     * selectedRepeatItem.
     */
    private void updateRepeatSelection() {
        if (null!=remark){
            repeatText.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(context,remark.getEndTime()));
            int itemsCount = repeatList.getChildCount();
            for (int index = 0; index < itemsCount; index++) {
                RelativeLayout itemView = (RelativeLayout) repeatList.getChildAt(index);
                TextView textView = (TextView) itemView.getChildAt(0);
                ImageView iconView = (ImageView) itemView.getChildAt(1);
                if (textView.getText().toString()
                        .equals(repeatText.getText().toString())) {
                    iconView.setVisibility(View.VISIBLE);
                    selectedRepeatItem = itemView;
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }
    }
    private void initViews() {
        alarmPickerContainer = (LinearLayout) findViewById(R.id.programme_start_time_date_picker_container);
        datePicker = (GregorianLunarCalendarView) findViewById(R.id.programme_start_time_date_picker);
        alarmTimeText= (TextView) findViewById(R.id.remark_alarm_time);
        alarmLayout= (RelativeLayout) findViewById(R.id.fl_aram_layout);
        alarmLayout.setOnClickListener(this);
        repeatList = (LinearLayout) findViewById(R.id.remark_repeat_list);
        repeatList.setOnClickListener(this);
        repeatText= (TextView) findViewById(R.id.remark_repeat);
        cycleLayout= (RelativeLayout) findViewById(R.id.remark_cycle);
        cycleLayout.setOnClickListener(this);
        alarmSwitch= (SlideButton) findViewById(R.id.slide_switch);
        // The alarm and repeat rows start hidden but still take up space; the alarm switch
        // listener reveals them.
        cycleLayout.setVisibility(View.INVISIBLE);
        alarmLayout.setVisibility(View.INVISIBLE);
        alarmPickerContainer.setVisibility(View.GONE);

        deleteButton = (Button) findViewById(R.id.delete_comment_text);
        // Only existing remarks can be deleted, so the button is shown only in edit mode.
        if (commentId > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(
                        getString(R.string.extend_personalpage_text_delete),
                        2);
            }
        });
        alarmSwitch.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {
            @Override
            public void onSlideButtonClick(boolean isOpen) {
                // When the alarm opens with no calendar yet, it defaults to currentTime. A
                // calendar loaded from the stored remark or chosen earlier in the picker is kept.
                if (isOpen){
                    cycleLayout.setVisibility(View.VISIBLE);
                    alarmLayout.setVisibility(View.VISIBLE);
                    if (alarmCalendar==null){
                        alarmCalendar = Calendar.getInstance();
                        alarmCalendar.setTime(new Date(currentTime));
                        alarmTimeText.setText(ProgrammeTimeFormatter.formatFullDate(currentTime));
                    }
                }else {
                    cycleLayout.setVisibility(View.INVISIBLE);
                    alarmLayout.setVisibility(View.INVISIBLE);
                    alarmPickerContainer.setVisibility(View.GONE);
                }
                // Turning the alarm on or off counts as an edit when there is text to save.
                if (!TextUtils.isEmpty(getInputText())) {
                    enableSaveButton();
                }
            }
        });
        contentEditText= (EditText) findViewById(R.id.edittext);
        // The activity itself watches the text to recompute the save button state; the second
        // watcher below enforces the length cap.
        contentEditText.addTextChangedListener(this);
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus();
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Truncating with setText fires the watchers again, but the new length is 500,
                // which does not exceed the limit, so the truncation does not repeat. The cursor
                // then goes to the end of the cut text.
                if (s.length() > 500){
                    contentEditText.setText(s.toString().substring(0,500));
                    contentEditText.setSelection(500);
                    Toast.makeText(AddTextRemarkActivity.this,"输入字数已达上限",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * No model call is made here; the delete request reaches the caller only as the delete_item
     * result extra set in finishWithDelete.
     */
    private void onDeleteConfirmed() {
        animateButtonPress(deleteButton);
    }

    private void finishWithDelete() {
        MobclickAgent.onEvent(context, "OP0701");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("delete_item", true);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(0, R.anim.ora_activity_from_bottom_out);
    }
    /**
     * Fills the views from the stored remark only in edit mode, after initViews and initTitleBar,
     * so the fields and title bar it touches already exist.
     */
    private void initRemarkState() {
        if (commentId > 0) {
            loadTextContent();
            updateRepeatSelection();
            applyAlarmTime();
        }
        currentTime = System.currentTimeMillis();
    }
    /**
     * Stored times are in seconds and are multiplied by 1000 for Calendar and the formatter; for
     * example, 1700000000 s becomes 1700000000000 ms. A start time of 0 means no alarm and shows
     * the placeholder label that the save methods check for.
     */
    private void applyAlarmTime() {
        if (remark!=null){
            if (remark.getStartTime() == 0) {
                alarmTimeText.setText("无");
            } else {
                alarmCalendar=Calendar.getInstance();
                alarmTimeText.setText(ProgrammeTimeFormatter.formatFullDate(remark.getStartTime()*1000));
                alarmCalendar.setTime(new Date(remark.getStartTime()*1000));
                datePicker.setDate(alarmCalendar);
            }
        }
    }

    /**
     * Parses the remark content as a JSON array of objects with type and content keys and keeps
     * the content of each text entry. Only the first text entry goes into the editor. If parsing
     * fails partway, entries read before the failure are kept.
     */
    private void loadTextContent() {
        if (remark != null) {
            originalTexts = new ArrayList<String>();
            try {
                JSONArray items = new JSONArray(remark.getContent());
                int itemsCount = items.length();
                for (int index = 0; index < itemsCount; index++) {
                    JSONObject entry = items.getJSONObject(index);
                    String entryType = entry.getString("type");
                    String entryContent = entry.getString("content");
                    if (entryType.equals("text")) {
                        originalTexts.add(entryContent);
                        originalTextList.add(entryContent);
                    }
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            if (contentEditText != null && originalTexts.size() > 0) {
                // Setting the text passes through the length watcher, which cuts anything over 500
                // characters. The selection is clamped to 500 for the same reason.
                contentEditText.setText(originalTexts.get(0));
               if (originalTexts.get(0).length() > 500){
                   contentEditText.setSelection(500);
               }else {
                   contentEditText.setSelection(originalTexts.get(0).length());
               }

            }
        }
    }

    private void initTitleBar() {
        titleBar = ((SimpleTitleBar) findViewById(R.id.title_bar));
        titleBar.setLeftImage(R.drawable.ic_remarke_cancel);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleCancel();
            }
        });

        titleBar.setTitleText(R.string.text_remark_title);
        titleBar.setRightText1(getResources().getString(R.string.save));
        titleBar.setRightText2Size(16);
        // Disables save at once so a second tap cannot queue another write while the background
        // work is pending. Message 6 reports an update and message 4 a newly created remark to
        // RemarkHandler.
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disableSaveButton();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commentId > 0) {
                            updateExistingRemark();
                            messageHandler.sendEmptyMessage(6);
                        }else {
                            buildNewRemark();
                            messageHandler.sendEmptyMessage(4);
                        }
                    }
                });

            }

        });

    }

    /**
     * Leaves without asking when nothing would be lost. In edit mode that means the trimmed input
     * equals the first original text. In create mode it means the trimmed input is empty. In every
     * other case a discard confirmation is shown instead.
     */
    private void handleCancel() {
        if (originalTexts != null && originalTexts.size() > 0) {
            if (getInputText().equals(originalTexts.get(0))) {
                InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                finish();
                return;
            } else {
                showExitConfirmDialog(R.string.programme_content_wont_save);
                return;
            }

        } else {
            if (TextUtils.isEmpty(getInputText())) {
                InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                finish();
                return;

            } else {
                showExitConfirmDialog(R.string.programme_content_wont_save);
                return;
            }

        }
    }
    /**
     * Runs on the background handler. The alarm fields depend on the alarm label and the switch.
     * When the label is the placeholder, there is no alarm. When the switch is on, the start time
     * is alarmCalendar in seconds, and the end time comes from looking up the repeat label in
     * repeatTimeMap. The label must be a key of that map. Its value is turned into a long through
     * its string form.
     */
    private void buildNewRemark() {
        newRemark=new CardRemark();
        if (alarmTimeText.getText().toString().equals("无")){
            newRemark.setAlarmTime(-1);
            newRemark.setStartTime(0);
        }else {
            if (alarmSwitch.isChecked()){
                long time=alarmCalendar.getTimeInMillis();
                newRemark.setAlarmTime(0);
                newRemark.setStartTime(time/1000);
                newRemark.setEndTime((long) Integer.parseInt(""+String.valueOf(RepeatNotifyTimeOptions.repeatTimeMap.get(repeatText.getText().toString()))));
            }else {
                newRemark.setAlarmTime(-1);
                newRemark.setStartTime(0);
                newRemark.setEndTime(-1);
            }
        }
        newRemark.setCardId(cardId);
        newRemark.setVcardId(card.getServerId());
        newRemark.setType(2);
        // The server id is left null and the record is inserted locally through addRemark;
        // newRemark is later put into the result by RemarkHandler.
        newRemark.setServerId(null);
        newRemark.setContent(buildContentJson());
        newRemark.setTag(0);
        newRemark.setRemarkTime(System.currentTimeMillis()/1000);
        newRemark.setModifyTime(System.currentTimeMillis()/1000);
        remarkModel.addRemark(newRemark);
    }
    /**
     * Updates the loaded remark in place, using the same alarm rules as buildNewRemark, and also
     * requires a non-null alarmCalendar before it stores an alarm. If no remark was loaded, it
     * re-reads the remark by id and then inserts a new remark through buildNewRemark.
     */
    private void updateExistingRemark() {
        if (remark == null) {
            if (commentId > 0) {
                remark = remarkModel.getRemarkById(commentId);
            }
            Logger.verbose("AddTextRemarkActivity", "updateRemark, please check why null???");
            buildNewRemark();
        } else {
            remark.setStatus(0);
        if (alarmTimeText.getText().toString().equals("无")){
            remark.setAlarmTime(-1);
            remark.setStartTime(0);
        }else {
            if (alarmSwitch.isChecked()&& alarmCalendar!= null){
                long time=alarmCalendar.getTimeInMillis();
                remark.setStartTime(time/1000);
                remark.setAlarmTime(0);
                remark.setEndTime((long) Integer.parseInt(""+String.valueOf(RepeatNotifyTimeOptions.repeatTimeMap.get(repeatText.getText().toString()))));
            }else {
                remark.setAlarmTime(-1);
                remark.setStartTime(0);
                remark.setEndTime(-1);
            }
        }
            remark.setContent(buildContentJson());
            remark.setModifyTime(System.currentTimeMillis()/1000);
            remarkModel.updateRemark(remark);
        }
    }

    /**
     * Returns the trimmed editor text, or null before the editor exists. TextUtils.isEmpty treats
     * that null as empty.
     */
    private String getInputText() {
        return contentEditText != null ? contentEditText.getText().toString()
                .trim() : null;
    }
    /**
     * Builds the stored content as a JSON array. It holds one text entry for non-empty input, or
     * is an empty array when the trimmed input is blank. For example, the input "  hi " becomes
     * [{"type":"text","content":"hi"}].
     */
    private String buildContentJson() {
        contentItems.clear();
        if (!TextUtils.isEmpty(getInputText())) {
            CardRemark.Comment textEntry = new CardRemark.Comment("text",getInputText());
            contentItems.add(textEntry);
        }
        JSONArray items = new JSONArray();
        for (int index = 0; index < contentItems.size(); index++) {
            JSONObject jsonObject = new JSONObject();
            CardRemark.Comment it= contentItems.get(index);
            try {
                jsonObject.put("type",it.getAuthor());
                jsonObject.put("content",it.getBody());
                items.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateSaveButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * In edit mode, save is enabled only for non-empty input that differs from the first original
     * text, or whenever no original text was found. In create mode, any non-empty input enables
     * it. Runs from both onTextChanged and afterTextChanged, so each edit evaluates it twice. The
     * return value reports whether save ended up enabled.
     */
    public boolean updateSaveButtonState() {
        boolean valid = false;
                if (commentId > 0) {
                    if (originalTextList == null || originalTextList.size() <= 0) {
                        enableSaveButton();
                        valid = true;
                    } else {
                        if (!TextUtils.isEmpty(getInputText())) {
                            if (getInputText().equals(originalTextList.get(0))) {
                                disableSaveButton();
                            } else {
                                enableSaveButton();
                                valid = true;
                            }
                        } else {
                            disableSaveButton();
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(getInputText())) {
                        disableSaveButton();
                    } else {
                        enableSaveButton();
                        valid = true;
                    }
                }
        return valid;
    }


    /**
     * Request code 5 matches the repeat picker launched from onClick. Its repeat extra replaces
     * the label that the save methods look up in repeatTimeMap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                String p = data.getStringExtra("repeat");
                repeatText.setText(p);
                if (!TextUtils.isEmpty(getInputText())) {
                    enableSaveButton();
                }

            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_aram_layout:
                // The keyboard is hidden first so the date picker is not covered when it is shown.
                hideKeyboard();
                if (alarmPickerContainer.getVisibility() == View.VISIBLE) {
                    alarmPickerContainer.setVisibility(View.GONE);
                } else {
                    alarmPickerContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.remark_cycle:
                Intent it = new Intent(AddTextRemarkActivity.this, AddTextRemarkRepeatActivity.class);
                Bundle bundle = new Bundle();
                // Passes the current label so the repeat screen can start from the existing
                // choice.
                bundle.putString("repeat", "" + repeatText.getText());
                it.putExtras(bundle);
                startActivityForResult(it,5);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_add_text_remark);
        remarkModel = new RemarkModel(this);
        // Serves as the starting value; the extras below replace it when a comment server id or a
        // positive comment id is given.
        remark = remarkModel.getRemarkById(0);
        Intent intent = getIntent();
        // A card server id takes priority over a local card id; with neither extra, cardId stays
        // 0.
        if (intent.hasExtra("card_server_id")) {
            String serverId = intent.getStringExtra("card_server_id");
            cardId = new CardModel(this).getIdByServerId(serverId);
        } else if (intent.hasExtra("card_id")) {
            cardId = intent.getLongExtra("card_id", 0);
        }
        card = new CardModel(this).getCard(cardId);
        // Without a card the screen cannot attach a remark, so it closes before inflating any
        // further state.
        if (card == null) {
            finish();
            return;
        }
        if (intent.hasExtra("comment_server_id")) {
            String commentServerId = intent.getStringExtra("comment_server_id");
            remark = remarkModel
                    .getRemarkByServerId(commentServerId);
            // Assumes the lookup by server id found a remark, since its id is read at once.
            commentId = remark.getRemarkId();
        } else if (intent.hasExtra("comment_id")) {
            commentId = intent.getLongExtra("comment_id", 0);
            if (commentId > 0) {
                remark = remarkModel.getRemarkById(commentId);
            }
        }
        // The order matters: views must exist before the title bar and picker are set up, and
        // those before initRemarkState fills them and the save state is computed.
        initViews();
        initTitleBar();
        initDatePicker();
        initRemarkState();
        updateSaveButtonState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event goes to handleCancel and is consumed; repeated key
        // events pass to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && 0 == event.getRepeatCount()) {
            handleCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (commentId > 0) {
            MobclickAgent.onPageEnd("OP07");
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics paging and the delayed keyboard dismissal apply only in edit mode.
        if (commentId > 0) {
            MobclickAgent.onPageStart("OP07");
            hideKeyboardDelayed();
        }
        try {
            if (commentId > 0) {
               // On the first resume, turns the alarm switch on for remarks stored with an alarm.
               // Exceptions here are logged so resume still reaches pageStart.
               if (!alarmSwitchApplied && remark!=null&& remark.getStartTime() !=0){
               alarmSwitchApplied = true;
               alarmSwitch.setCheckedWithAnimation(true);
               datePicker.setSelectable(true);


               datePicker.setMemory(true);
               }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        MobclickAgent.onResume(this);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        updateSaveButtonState();
    }




    /**
     * Holds the activity weakly so that a pending message does not keep a finished activity
     * reachable. If the activity is gone, the message is only logged.
     */
    private static class RemarkHandler extends Handler {
        private final WeakReference<AddTextRemarkActivity> activityRef;
        public RemarkHandler(AddTextRemarkActivity activity) {
            activityRef = new WeakReference<AddTextRemarkActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddTextRemarkActivity activity = activityRef.get();
            if (activity==null){
                Logger.error("AddTextRemarkActivity","please check why activity is null???");
            }else {
                 switch (msg.what) {
                    // Reply to the create path: the result carries save_item and the new remark as
                    // a serializable extra.
                    case 4:
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.save_success));
                        activity.resultIntent = new Intent();
                        activity.resultIntent.putExtra("save_item", true);
                        activity.resultBundle = new Bundle();
                        activity.resultBundle.putSerializable("remark", activity.newRemark);
                        activity.resultIntent.putExtras(activity.resultBundle);
                        activity.setResult(RESULT_OK, activity.resultIntent);
                        MobclickAgent.onEvent(activity, "OP0901");
                        activity.finish();
                        break;
                    // Reply to the update path: the result carries update_item and the edited
                    // remark.
                    case 6:
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.save_success));
                        activity.resultIntent = new Intent();
                        activity.resultIntent.putExtra("update_item", true);
                        activity.resultBundle = new Bundle();
                        activity.resultBundle.putSerializable("remark", activity.remark);
                        activity.resultIntent.putExtras(activity.resultBundle);
                        activity.setResult(RESULT_OK, activity.resultIntent);
                        MobclickAgent.onEvent(activity, "OP0901");
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
