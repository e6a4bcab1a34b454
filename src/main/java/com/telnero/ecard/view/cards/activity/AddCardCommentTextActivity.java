/*
 * Edits or creates a single remark attached to a card, in one of two layouts chosen by the integer
 * type extra. Types 1 and 2 show a date with remind and repeat labels and a Gregorian/lunar
 * picker, while types 3 and 4 show free text with a suggestion list filtered from entries loaded
 * on a background looper. onCreate reads the extras, binds the layout for the type, fills it from
 * the stored remark when remarkId is positive, then wires the listeners and the title bar. Every
 * edit calls refreshSaveState, which compares the screen with the stored values, or with defaults
 * for a new entry, to decide whether save is enabled. Saving runs on a background looper and
 * reports back through SaveResultHandler, which sets the activity result and finishes; deletion is
 * passed to the caller only through the result.
 */
package com.telnero.ecard.view.cards.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.datamanager.sync.SearchDbHelper;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRecord;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.view.programme.time.ProgrammeTimeFormatter;
import com.telnero.ecard.view.programme.time.RepeatNotifyTimeOptions;
import com.telnero.ecard.view.programme.widget.GregorianLunarCalendarView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own TextWatcher for the main edit text and its own click listener for the
 * delete button, the time, remind and repeat rows and the calendar-mode buttons.
 */
public class AddCardCommentTextActivity extends EventBusActivity implements TextWatcher, View.OnClickListener {

    /**
     * Zero or less means a new remark is being created; a positive value switches most branches
     * below into edit mode.
     */
    private long remarkId;
    /**
     * Resolved in loadIntentExtras from either a server id or a local id; it stays 0 when neither
     * extra is present, and card then stays null.
     */
    private long cardId;

    /**
     * Holds the picked date. Only initCalendarPicker creates it, so for types 3 and 4 it stays
     * null and must not be read.
     */
    private Calendar calendar;
    /**
     * Despite its name, this handler runs on the application's background looper, so saves posted
     * to it run off the main thread.
     */
    private Handler uiHandler;

    private Button deleteButton;
    private EditText editText;
    private ListView searchList;
    private RemarkModel remarkManager;

    private FrameLayout deleteFrame;
    private SimpleTitleBar titleBar;

    /**
     * Selects the layout, title, save rules and analytics tags; 1 and 2 are the date types, 3 and
     * 4 the text types.
     */
    private int type;
    /**
     * The stored remark being edited; newRemark holds the one built by saveNewRemark so the result
     * handler can return it.
     */
    private CardRemark remark;
    private CardRemark newRemark;
    private CardInfo card;
    private List<CardRecord> cards = new ArrayList<>();
    /**
     * filteredItems is reused by every filterSchoolNames call, sourceItems is the full list loaded
     * in the background, and searchResults usually points at filteredItems.
     */
    ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> sourceItems = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> searchResults = new ArrayList<HashMap<String, String>>();

    /**
     * Text items parsed from the stored remark. originalTexts is the unmodified baseline that the
     * change checks compare against, and it stays null for new remarks.
     */
    private ArrayList<String> textContents = new ArrayList<String>();
    private ArrayList<String> originalTexts;
    private TextView timeView, remindView, repeatView;
    private GregorianLunarCalendarView calendarView;
    private Button gregorianButton;
    private Button lunarButton;
    private LinearLayout timePickerContainer;

    /**
     * Created while the activity is constructed, so it is bound to the constructing thread's
     * looper and receives the save result codes sent from the background.
     */
    private SaveResultHandler saveHandler = new SaveResultHandler(this);

    /**
     * The background handler must exist before any save click can post work to it.
     */
    public AddCardCommentTextActivity() {
        uiHandler = new Handler(BaseApplication.getBackgroundLooper());
    }

    /**
     * remarkManager must be set before this runs. For both the card and the remark, a server id
     * extra takes precedence over a local id. Example: with only comment_id 42, remarkId becomes
     * 42 and remark is loaded by that id. With comment_server_id, remarkId is taken from the
     * remark found, and stays 0 if none is found.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        if (intent.hasExtra("card_server_id")) {
            String cardServerId = intent.getStringExtra("card_server_id");
            cardId = new CardModel(this).getIdByServerId(cardServerId);
        } else if (intent.hasExtra("card_id")){
            cardId = intent.getLongExtra("card_id", 0L);
        }
        if(cardId != 0){
            card = new CardModel(this).getCard(cardId);
        }

        if (intent.hasExtra("comment_server_id")){
            String remarkServerId = intent.getStringExtra("comment_server_id");
            remark = remarkManager.getRemarkByServerId(remarkServerId);
            if(remark != null) {
                remarkId = remark.getRemarkId();
            }
        }else if(intent.hasExtra("comment_id")) {
            remarkId = intent.getLongExtra("comment_id", 0L);
            if(remarkId > 0L) {
                remark = remarkManager.getRemarkById(remarkId);
            }
        }
    }

    /**
     * Wraps the input as a one-element array; for example, input "hello" gives
     * [{"type":"text","content":"hello"}]. loadRemark reads this same shape back.
     */
    private String buildCommentJson() {

        JSONArray jA = new JSONArray();
        JSONObject jO = new JSONObject();
        try {
            jO.put("type",  "text");
            jO.put("content", getInputText());
            jA.put(jO);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jA.toString();
    }

    private String getInputText(){
        return editText.getText().toString();
    }

    /**
     * Sets the picker's date. An edited date remark starts at its stored start time in seconds
     * times 1000 (86400 becomes 86,400,000 ms); anything else starts at the current moment. This
     * must run before loadRemark, which also writes into calendar.
     */
    private void initCalendarPicker(){
    	calendar = Calendar.getInstance();
    	if (remarkId > 0) {
        	if ((type == 1 || type == 2) && remark != null) {
        		calendar.setTime(new Date(remark.getStartTime() * 1000L));
        		calendarView.setCalendar(calendar);
        	}
		} else {
			if (type == 1 || type == 2) {
				calendarView.setCalendar(calendar);
			}
		}
    	calendarView.setLunarEnabled(true);
    	calendarView.setMemory(true);
    	calendarView.setOnDateChangedListener(new GregorianLunarCalendarView.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(GregorianLunarCalendarView.DateChangeEvent e) {
				// The event's date is cloned so later changes inside the picker do not alter
				// calendar; each change refreshes the label and the save state.
				calendar = (Calendar) e.getDate().clone();
				updateTimeText();
				refreshSaveState();
			}
		});
    }
    
    /**
     * Shows only the date part of calendar, using the same formatter that labels new entries.
     */
    private void updateTimeText() {
        String timeText = ProgrammeTimeFormatter.formatRelativeDate(calendar.getTimeInMillis());
        timeView.setText(timeText);
	}

    /**
     * If no remark is in memory, it is reloaded by id; when it is still missing, a new remark is
     * created instead of updating one.
     */
    private void saveRemark() {
        if (remark == null) {
            if(remarkId > 0) {
                remark = remarkManager.getRemarkById(remarkId);
            }
            if(remark == null){
                Logger.verbose("AddCardCommentTextActivity","updateRemark, please check why null???");
                saveNewRemark();
                return;
            }
        }
        if(type == 1 || type == 2 ) {
            // The label on screen is looked up in the option map and its value parsed back as a
            // number. A label that is not a key yields the text "null", which parseInt rejects
            // with a NumberFormatException.
            remark.setEndTime((long) Integer.parseInt("" +
                    String.valueOf(RepeatNotifyTimeOptions.repeatTimeMap.get(repeatView.getText().toString()))));
            remark.setAlarmTime(Integer.parseInt("" +
                    String.valueOf(RepeatNotifyTimeOptions.notifyTimeMap.get(remindView.getText().toString()))));
            // A fixed placeholder label in the time row stores a start time of 0; otherwise
            // milliseconds are truncated to seconds, so 86,400,500 ms becomes 86,400.
            if(timeView.getText().toString().equals("无")){
                remark.setStartTime(0L);
            }else{
                long millis = calendar.getTimeInMillis();
                remark.setStartTime(millis / 1000L);
            }
        }else if(type == 4 || type == 3 ) {
            // Text types carry no reminder, which is marked by an alarm time of -1.
            remark.setAlarmTime(-1L);
        }

        remark.setContent(buildCommentJson());
        // Every update resets the status to 0 and sets the modify time in seconds.
        remark.setStatus(0);
        remark.setModifyTime(System.currentTimeMillis() / 1000L);

        remarkManager.updateRemark(remark);
    }


    /**
     * Reverses buildCommentJson: every item of type "text" goes into both text lists, other types
     * are skipped, and only the first text is put in the edit box. On malformed JSON, items parsed
     * before the failure are kept. For date types, the three labels come from the stored values
     * and calendar moves to the start time, which relies on initCalendarPicker having created
     * calendar first.
     */
    private void loadRemark(){
                if (remark != null) {
                    originalTexts = new ArrayList<String>();
                    String itemType = "";
                    try {
                        JSONArray jsonArray = new JSONArray(remark.getContent());
                        int len= jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            itemType = item.getString("type");
                            String itemContent = item.getString("content");
                            if(itemType.equals("text")){
                                originalTexts.add(itemContent);
                                textContents.add(itemContent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(!TextUtils.isEmpty(remark.getContent()) && textContents != null && textContents.size()>0){
                        editText.setText(textContents.get(0));
                    }
                    if (type == 1 || type == 2) {
                        timeView.setText(formatTime(remark.getStartTime() * 1000L));
                        remindView.setText(ProgrammeTimeFormatter.getNotifyTimeLabel(DeviceInfo.appContext, remark.getAlarmTime()));
                        repeatView.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext, remark.getEndTime()));
                        calendar.setTime(new Date(remark.getStartTime() * 1000L));
                    }
                    Logger.error("AddCardCommentTextActivity", originalTexts.toString());
                }
    }

    /**
     * Shrinks the button to 93% and back within 200 ms, and the activity finishes only when the
     * animation ends. With a null button nothing happens and the activity stays open.
     */
    private void animateButton(Button button) {
        if (button != null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1.0f, 0.93f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1.0f, 0.93f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY);
            animatorSet.setDuration(200L);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishWithDelete();
                }
            });
            animatorSet.start();
        }
    }

	/**
	 * The parameter type shadows the field; only the value 2, which onClick passes, adds the
	 * delete and cancel buttons.
	 */
	private void showDeleteDialog(String message, final int type){
		final OraDialog.Builder builder = new OraDialog.Builder(this,R.style.OraDialogDefault);
		final View layout = View.inflate(this, R.layout.card_delete_dialog, null);
		builder.setCustomView(layout);
		
		TextView tvName = (TextView) layout.findViewById(R.id.dialog_message);
		tvName.setText(message);
		
		builder.setPositiveTextColor(R.color.public_blue);
		builder.setNegativeTextColor(R.color.public_blue);
		if(type == 2){
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onDeleteConfirmed();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					builder.dismiss();
				}
			});
		}
		OraDialog dlg = builder.create(true);
		dlg.show();
	}
    /**
     * Confirming closes the activity without saving, using the slide-out exit animation; cancel
     * only dismisses the dialog.
     */
    private void showDiscardDialog(int msgID) {
        final OraDialog.Builder builder = new OraDialog.Builder(this,R.style.OraDialogDefault);
        final View layout = View.inflate(this, R.layout.card_delete_dialog, null);
		builder.setCustomView(layout);

		TextView tvMsg = (TextView) layout.findViewById(R.id.dialog_message);
		tvMsg.setMaxLines(2);
		tvMsg.setText(msgID);

		builder.setPositiveTextColor(R.color.public_blue);
		builder.setNegativeTextColor(R.color.public_blue);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				AddCardCommentTextActivity.this.finish();
				overridePendingTransition(0, R.anim.ora_activity_from_bottom_out);
            }
        });
		builder.setNegativeButton(R.string.cancel, null);

		OraDialog dlg = builder.create(true);
		dlg.show();
    }
	
	private void selectGregorian(){
		calendarView.selectGregorian();
		
	}
	
	private void selectLunar(){
		calendarView.selectLunar();
		
	}

    /**
     * Runs 50 ms later through the decor view's queue and uses the decor view's window token, so
     * it works even when no view has focus yet.
     */
    private void hideKeyboardDelayed() {
        final View v = getWindow().getDecorView();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }, 50);
    }

	
    /**
     * Sets the title, hint and save listener for the type. An edited remark starts with save
     * disabled and a new date remark with it enabled, while new text remarks stay disabled until
     * text is typed. Each type gets its own analytics tag for the save click. For new remarks, the
     * edit box gets focus with the cursor at its end. onResume later recomputes the save state
     * through refreshSaveState.
     */
    private void setupTitleBar() {
        if(type == 4) {
            titleBar.setTitleText("毕业院校");
            editText.setHint("请输入毕业院校");
            disableSave();
            titleBar.setRight2ClickListener(new StatClickListener("OP0401"));
        }else if(type == 3) {
            titleBar.setTitleText("家乡");
            editText.setHint("请输入家乡");
            disableSave();
            titleBar.setRight2ClickListener(new StatClickListener("OP0301"));
        }else if(type == 1) {
            editText.setHint("备注生日信息");
            titleBar.setTitleText("生日");
            if(remarkId > 0) {
                disableSave();
            }else {
                enableSave();
            }
            titleBar.setRight2ClickListener(new StatClickListener("OP0501"));
        }else if(type == 2) {
            editText.setHint("备注纪念日信息");
            titleBar.setTitleText("纪念日");
            if(remarkId > 0) {
                disableSave();
            }else {
                enableSave();
            }
            titleBar.setRight2ClickListener(new StatClickListener("OP0601"));
        }
        titleBar.setRightText2Color(Color.parseColor("#FFFFFF"));

        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setRightText2("保存");
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(remarkId <= 0) {
            editText.requestFocus();
            editText.setSelection(editText.getText().toString().length());
        }
        titleBar.setTitleTextSize(18);
        titleBar.setRightText2Size(16);
    }

    /**
     * Handles the save tap. The button is disabled first so repeated taps cannot queue a second
     * save while the background work runs; the default case of SaveResultHandler is the path that
     * re-enables it.
     */
    private class StatClickListener implements View.OnClickListener {

        private String tag;

        StatClickListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {

            disableSave();
            // Captured locally because onDestroy sets the saveHandler field to null while the
            // posted work may still be pending.
            final SaveResultHandler resultHandler = saveHandler;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    MobclickAgent.onEvent(AddCardCommentTextActivity.this,tag);
                    // Code 6 follows an update and code 4 a creation; SaveResultHandler uses the
                    // code to choose which remark and extra to return.
                    if(remarkId > 0) {
                        saveRemark();
                        resultHandler.sendEmptyMessage(6);
                    }else {
                        saveNewRemark();
                        resultHandler.sendEmptyMessage(4);
                    }
                }
            });
        }
    }



    /**
     * Greys out and disables the title bar's save text; enableSave reverses both.
     */
    private void disableSave() {
        titleBar.setRight2Enable(false);
        titleBar.setRightText2Color(getResources().getColor(R.color.text_gray));
    }

    private void enableSave() {
        titleBar.setRight2Enable(true);
        titleBar.setRightText2Color(getResources().getColor(R.color.text_white));
    }

    private void onDeleteConfirmed() {
        animateButton(deleteButton);
    }

    /**
     * No storage call is made here; the delete reaches the caller as the delete_item result extra,
     * after an analytics event.
     */
    private void finishWithDelete() {
        MobclickAgent.onEvent(this, "OP0701");
        Intent intent = new Intent();
        intent.putExtra("delete_item", true);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, R.anim.ora_activity_from_bottom_out);
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a remark for cardId with type field 2, the screen's type as its tag, no server id,
     * the current text as content, and create and modify times in seconds. Date types take the
     * start time from calendar and the remind and repeat values from the option maps, under the
     * same key rule as saveRemark; text types use -1 for the alarm. The card's server id is copied
     * only when the card was found.
     */
    private void saveNewRemark() {
        newRemark = new CardRemark();

        if(type == 1 || type == 2 ) {
            newRemark.setStartTime(calendar.getTimeInMillis() / 1000L);
            newRemark.setAlarmTime(Integer.parseInt("" +
                    String.valueOf(RepeatNotifyTimeOptions.notifyTimeMap.get(remindView.getText().toString()))));
            newRemark.setEndTime((long) Integer.parseInt("" +
                    String.valueOf(RepeatNotifyTimeOptions.repeatTimeMap.get(repeatView.getText().toString()))));

        }else if(type == 4 || type == 3 ) {
            newRemark.setAlarmTime(-1L);
        }
        newRemark.setCardId(cardId);

        if (card != null) {
            newRemark.setCardServerId(card.getServerId());
        }
        newRemark.setType(2);
        newRemark.setServerId(null);
        newRemark.setContent(buildCommentJson());
        newRemark.setTag(type);
        newRemark.setCreateTime(System.currentTimeMillis() / 1000L);
        newRemark.setModifyTime(System.currentTimeMillis() / 1000L);

        remarkManager.addRemark(newRemark);
    }

    /**
     * loadRemark, onBackPressed and refreshSaveState all compare timeView against this output, so
     * they must share this formatting.
     */
    public String formatTime(long date) {
        String timeText = ProgrammeTimeFormatter.formatRelativeTime(DeviceInfo.appContext, date);
        return timeText.equals("1970/01/01  08:00") ? ProgrammeTimeFormatter.formatRelativeDate(date) : ProgrammeTimeFormatter.formatRelativeDate(date);
    }

    /**
     * Returns the loaded entries whose name or pinyin contains the given text.
     */
    public ArrayList<HashMap<String, String>> filterSchoolNames(String schoolName) {

        // The shared list is cleared and refilled, so each call returns the same object and
        // replaces earlier results. Each source entry must have the searchName, searchPinyin and
        // searchPinyinFull keys, or indexOf is called on null. An entry matches when any of the
        // three contains the input; for example, input "bj" matches an entry whose searchPinyin
        // contains "bj". Only its searchName is copied into the result.
        filteredItems.clear();

        for (int i = 0; i < sourceItems.size(); i++) {
            int searchName = sourceItems.get(i).get("searchName").indexOf(schoolName);
            int searchPinyin = sourceItems.get(i).get("searchPinyin").indexOf(schoolName);
            int searchPinyinFull = sourceItems.get(i).get("searchPinyinFull").indexOf(schoolName);

            HashMap<String, String> hashResults = new HashMap<String, String>();

            if (searchName != -1 || searchPinyin != -1 || searchPinyinFull != -1) {
                hashResults.put("searchName",sourceItems.get(i).get("searchName"));
                hashResults.put("searchName",sourceItems.get(i).get("searchName"));
                filteredItems.add(hashResults);
            }
        }

        return filteredItems;
    }

    /**
     * Replaces the adapter on every call; each row binds the searchText and searchName keys to the
     * matching ids in the item layout.
     */
    public void showSearchResults(ArrayList<HashMap<String, String>> items) {
        SimpleAdapter adapter = new SimpleAdapter(this,
                items,
                R.layout.comment_home_school_item,
                new String[]{"searchText", "searchName",},
                new int[]{R.id.searchText, R.id.searchName,});
        searchList.setAdapter(adapter);

    }


    /**
     * Re-runs the save check and, for text types with non-empty input, the suggestion filter;
     * onTextChanged does the same work for the same edit.
     */
    @Override
    public void afterTextChanged(Editable text) {
                refreshSaveState();
        if(type == 3 || type == 4) {
            if (!TextUtils.isEmpty(getInputText())) {
                searchResults = filterSchoolNames(getInputText());
                showSearchResults(searchResults);

            }
        }
    }

    /**
     * Returns "" for a null or empty list, so a new remark, or one with no text items, compares
     * against the empty string.
     */
    public String firstItemOrEmpty(ArrayList<String> list) {
        return list == null || list.size() == 0 ? "" : list.get(0).toString();
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The load runs on the background looper and only while the list is null or empty, so repeated
     * resumes do not reload it. Until it finishes, filtering finds nothing.
     */
    public void loadSchoolList() {
        Handler handler = new Handler(BaseApplication.getBackgroundLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SearchDbHelper smartSearch = new SearchDbHelper();

                if (sourceItems == null || sourceItems.size() == 0) {
                    if(type == 3) {
                        sourceItems = smartSearch.loadAddressEntries();
                    }else if(type == 4) {
                        sourceItems = smartSearch.loadScrollEntries();
                    }
                }
            }
        });
    }

    /**
     * For an edit, date types set up the picker and show the delete button, text types show the
     * delete frame, and then the stored remark fills the screen. For a new remark, the picker and
     * time label start at the current time and the delete controls are hidden.
     */
    protected void initContentVisibility() {
        if(remarkId > 0) {
            if(type == 1 || type == 2 ) {
                initCalendarPicker();
            	deleteButton.setVisibility(View.VISIBLE);
            }else {
            	deleteFrame.setVisibility(View.VISIBLE);
            }
                loadRemark();
        }else{
            if(type == 1 || type == 2 ) {
                    initCalendarPicker();
                    timeView.setText(ProgrammeTimeFormatter.formatRelativeDate(System.currentTimeMillis()));
            		deleteButton.setVisibility(View.GONE);
            }else{
            	deleteFrame.setVisibility(View.GONE);
            }
        }

    }

    
    /**
     * Chooses the layout by type before any lookup, and both layouts must contain the delete
     * button, title bar and edit text ids found below. The picker container starts hidden, and
     * setYEAR_STOP receives the current year.
     */
    protected void bindViews() {
    	if(type == 1 || type == 2 ) {
    		setContentView(R.layout.activity_add_day_comment_text);
    		timePickerContainer = (LinearLayout) findViewById(R.id.programme_start_time_date_picker_container);
    		timePickerContainer.setVisibility(View.GONE);
    		calendarView = (GregorianLunarCalendarView) findViewById(R.id.programme_start_time_date_picker);
    		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    		calendarView.setYEAR_STOP(currentYear);
    	    timeView = (TextView) findViewById(R.id.active_add_day_comment_text_time_state);
    	    remindView = (TextView) findViewById(R.id.active_add_day_comment_text_remind_state);
    	    repeatView = (TextView) findViewById(R.id.active_add_day_comment_text_repeat_state);
    	    gregorianButton = (Button) findViewById(R.id.selected_gregorianbtn);
    	    lunarButton = (Button) findViewById(R.id.selected_lunarbtn);
		}else if(type == 4 || type == 3 ) {
			 setContentView(R.layout.activity_add_card_comment_text);
			 searchList = (ListView) findViewById(R.id.list);
			 deleteFrame = (FrameLayout) findViewById(R.id.delete_frame);
		}
    	deleteButton = (Button) findViewById(R.id.delete_comment_text);
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		editText = (EditText) findViewById(R.id.edittext);

    }

    protected void bindListeners() {
    	// The delete button responds only when an existing remark is being edited.
    	if (remarkId > 0)
    		deleteButton.setOnClickListener(this);
    	editText.addTextChangedListener(this);
        // Caps input at 500 characters: pasting 520 keeps the first 500, puts the cursor at 500
        // and shows a toast. The resulting setText re-enters the watchers with exactly 500
        // characters, so the cap does not fire again.
        editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int MAX_WORD = 500;
				if (s.length()> MAX_WORD) {
					editText.setText(s.toString().substring(0,MAX_WORD));
					editText.setSelection(MAX_WORD);
					Toast.makeText(AddCardCommentTextActivity.this, "输入字数已达上限", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

        if(type == 3 || type == 4) {
                // setText here re-triggers the watchers, which refill the suggestions, so the list
                // is cleared only afterwards to leave it empty once a name is chosen.
                searchList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,int position, long id) {

                        TextView searchName = (TextView) itemView.findViewById(R.id.searchName);
                        editText.setText(searchName.getText().toString());
                        editText.setSelection(editText.getText().toString().length());
                        hideKeyboard();
                        searchResults.clear();
                        showSearchResults(searchResults);
                    }
                });
            // Scrolling the suggestion list hides the keyboard.
            searchList.setOnScrollListener(new AbsListView.OnScrollListener(){

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                    hideKeyboard();
                }});
        }else if(type == 1 || type == 2 ) {
            timeView.setOnClickListener(this);
            remindView.setOnClickListener(this);
            repeatView.setOnClickListener(this);
            gregorianButton.setOnClickListener(this);
            lunarButton.setOnClickListener(this);
        }

    
    }
    
    

    /**
     * Both chooser activities use request code 1, and the result code tells them apart: 1 for the
     * remind label and 2 for the repeat label, each returned under "va".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1) {
                String items = data.getExtras().getString("va");
                remindView.setText(items);
                refreshSaveState();
            }else if (resultCode == 2) {
                String items = data.getExtras().getString("va");
                repeatView.setText(items);
                refreshSaveState();
            }
        }
    }
	/**
	 * Asks before discarding when anything differs from the stored remark, or, for a new remark,
	 * when text was typed or a non-default remind or repeat label is set; otherwise it finishes.
	 * The default back handling still runs afterwards unless the inherited paused flag is set.
	 */
	@Override
	public void onBackPressed() {
		if (remarkId > 0) {
			if(type == 4 || type == 3 ) {
				if(!getInputText().equals(firstItemOrEmpty(originalTexts))){
                    showDiscardDialog(R.string.programme_content_wont_save);
					return;
				}
                finish();
            }
			if(type == 1 || type == 2 ){
				if(remark != null) {

					if(!getInputText().equals(firstItemOrEmpty(originalTexts)) || !timeView.getText().toString().equals(formatTime(remark.getStartTime() * 1000L))
							|| !repeatView.getText().toString().equals(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext, remark.getEndTime()))
							|| !remindView.getText().toString().equals(ProgrammeTimeFormatter.getNotifyTimeLabel(DeviceInfo.appContext, remark.getAlarmTime())) ){
						showDiscardDialog(R.string.programme_content_wont_save);
						return;
					}
                    finish();
				}
			}

		}else {
			if(type == 4 || type == 3 ) {
                if(!TextUtils.isEmpty(getInputText())){
                    showDiscardDialog(R.string.programme_content_wont_save);
                    return;
                }
                finish();
            }
	        if(type == 1 || type == 2 ){
	        	Boolean repeatNone =  repeatView.getText().toString().equals(getString(R.string.programme_repeat_time_none));
	        	// The second entry of the notify option list is treated as the default remind
	        	// label, matching refreshSaveState.
	        	Boolean remindNone =  remindView.getText().toString().equals(getResources().getStringArray(R.array.programme_notify_time_list)[1]);
	        	
				if(!TextUtils.isEmpty(getInputText())
						|| !repeatNone
						|| !remindNone) {
                    showDiscardDialog(R.string.programme_content_wont_save);
                    return;
                }
                finish();
			}
		}
		if (!paused) {
			super.onBackPressed();
		}

	}

    /**
     * Opening the time picker sets calendar to now for a new remark, or to the stored start time
     * for an edit; closing it leaves calendar as it is. The remind and repeat rows open chooser
     * activities with the current label under "va". The calendar-mode buttons switch the picker
     * and move the highlight background to the chosen button.
     */
    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.delete_comment_text) {
    		showDeleteDialog(getString(R.string.extend_personalpage_text_delete), 2);
    	}else if (v.getId() == R.id.active_add_day_comment_text_time_state) {
    		if(timePickerContainer.getVisibility() == View.VISIBLE){
    			timePickerContainer.setVisibility(View.GONE);
    		}else{
    			timePickerContainer.setVisibility(View.VISIBLE);
				if(remarkId == 0){
					timeView.setText(ProgrammeTimeFormatter.formatRelativeDate(System.currentTimeMillis()));
					calendar.setTime(new Date(System.currentTimeMillis()));
				} else if(remark != null) {
					calendar.setTime(new Date(remark.getStartTime() * 1000L));
				}
    		}
    		refreshSaveState();
		} else if (v.getId() == R.id.active_add_day_comment_text_remind_state) {
			Intent dialogIntent = new Intent(this, CardCommentRemindChoose.class);
			Bundle bBundle = new Bundle();
			bBundle.putString("va", "" + remindView.getText());
			dialogIntent.putExtras(bBundle);
			startActivityForResult(dialogIntent, 1);
		} else if (v.getId() == R.id.active_add_day_comment_text_repeat_state) {
			Intent dialogIntent = new Intent(this, CardCommentRepeatChoose.class);
			Bundle bBundle = new Bundle();
			bBundle.putString("va", "" + repeatView.getText());
			dialogIntent.putExtras(bBundle);
			startActivityForResult(dialogIntent, 1);
		} else if (v.getId() == R.id.selected_gregorianbtn) {
			selectGregorian();
			gregorianButton.setBackgroundResource(R.drawable.card_comnent_text_shape_corner);
			lunarButton.setBackgroundResource(0);
		} else if (v.getId() == R.id.selected_lunarbtn) {
			selectLunar();
			lunarButton.setBackgroundResource(R.drawable.card_comnent_text_shape_corner);
			gregorianButton.setBackgroundResource(0);
		}
    }

    /**
     * Order matters: loadIntentExtras needs remarkManager, bindViews and initContentVisibility
     * need type and remarkId, and the views must exist before listeners and the title bar are set
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        remarkManager = new RemarkModel(this);
        // Seeds remark with the lookup for id 0; loadIntentExtras replaces it only when a comment
        // extra is present.
        remark = (remarkManager.getRemarkById(0L));
        loadIntentExtras();

        bindViews();
        initContentVisibility();
        bindListeners();
        setupTitleBar();
    }

    /**
     * Removes pending posts and messages from both handlers and drops the suggestion list; work
     * already running on the background looper is not interrupted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideKeyboard();

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (saveHandler != null) {
            saveHandler.removeCallbacksAndMessages(null);
            saveHandler = null;
        }
        if (sourceItems != null) {
            sourceItems.clear();
            sourceItems = null;
        }
    }

    /**
     * Ends the analytics page opened in onResume, choosing the tag the same way so that start and
     * end pair up.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (remarkId > 0) {
            MobclickAgent.onPageEnd("OP07");
        } else {
        	if(type == 1){
        		MobclickAgent.onPageEnd("OP05");
        	}else if (type == 2) {
        		MobclickAgent.onPageEnd("OP06");
        	}else if (type == 3) {
        		MobclickAgent.onPageEnd("OP03");
        	}else if (type == 4) {
        		MobclickAgent.onPageEnd("OP04");
        	}
        }
        MobclickAgent.onPause(this);
    }

    /**
     * On each resume, edits hide the keyboard, text types make sure the suggestion list is loaded,
     * and the save state is recomputed against the current screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (remarkId > 0) {
            hideKeyboardDelayed();
        }
        if (type == 3 || type == 4)
            loadSchoolList();

        refreshSaveState();

        if (remarkId > 0) {
            MobclickAgent.onPageStart("OP07");
        } else {
        	if(type == 1){
        		MobclickAgent.onPageStart("OP05");
        	}else if (type == 2) {
        		MobclickAgent.onPageStart("OP06");
        	}else if (type == 3) {
        		MobclickAgent.onPageStart("OP03");
        	}else if (type == 4) {
        		MobclickAgent.onPageStart("OP04");
        	}
        }
        MobclickAgent.onResume(this);
    }

    /**
     * Empty input clears the suggestions; otherwise they are refiltered on every change.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        refreshSaveState();
        if(type == 3 || type == 4) {
            if (TextUtils.isEmpty(getInputText())) {
                searchResults.clear();
                showSearchResults(searchResults);
            } else {
                searchResults = filterSchoolNames(getInputText());
                showSearchResults(searchResults);
            }
        }
    }
    
	/**
	 * Returns whether save ends up enabled. Edits enable it only when the text, and for date types
	 * also the time, repeat and remind labels, differ from those derived from the stored remark.
	 * New text remarks need non-empty input, and new date remarks are always savable. Any other
	 * case, such as an edited date remark whose remark is null, disables save.
	 */
	public boolean refreshSaveState() {
        boolean enable = false;
        if(remarkId > 0) {
            if(type == 4 || type == 3 ) {
                if(getInputText().equals(firstItemOrEmpty(originalTexts)))
                    disableSave();
                else{
                    enableSave();
                    enable = true;
                }
                return enable;
            }else if((type == 1 || type == 2) && remark != null){
                if(getInputText().equals(firstItemOrEmpty(originalTexts)) &&
                        timeView.getText().toString().equals(formatTime(remark.getStartTime() * 1000L))
                        && repeatView.getText().toString().equals(ProgrammeTimeFormatter.
                        getRepeatTimeLabel(DeviceInfo.appContext, remark.getEndTime()))
                        && remindView.getText().toString().equals(ProgrammeTimeFormatter.
                        getNotifyTimeLabel(DeviceInfo.appContext, remark.getAlarmTime())))
                    disableSave();
                else{
                    enableSave();
                    enable=true;

                }
                return enable;
            }
        }else{
            if(type == 4 || type == 3 ) {
                if(TextUtils.isEmpty(getInputText()))
                    disableSave();
                else{
                    enableSave();
                    enable=true;
                }
                return enable;
            }else if(type == 1 || type == 2 ){
            	Boolean repeatNone =  repeatView.getText().toString().equals(getString(R.string.programme_repeat_time_none));
	        	Boolean remindNone =  remindView.getText().toString().equals(getResources().getStringArray(R.array.programme_notify_time_list)[1]);

                // a new date entry can always be saved, even with default values
                if(TextUtils.isEmpty(getInputText()) && repeatNone && remindNone) {
                    enableSave();
                    enable=true;
                } else{
                    enableSave();
                    enable=true;
                }
                return enable;
            }
        }
        disableSave();
        return enable;
	}

    /**
     * Holds the activity weakly, so a late message does not keep a destroyed activity alive and is
     * ignored once the activity has been collected.
     */
    private static class SaveResultHandler extends Handler {

        private final WeakReference<AddCardCommentTextActivity> activityRef;

        SaveResultHandler(AddCardCommentTextActivity activity) {
            activityRef = new WeakReference<AddCardCommentTextActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddCardCommentTextActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Code 4 returns newRemark with save_item and code 6 returns remark with update_item,
            // both after a success toast and an analytics event. Code 3 is ignored, and any other
            // code re-enables save.
            switch (msg.what) {
                case 4:
                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.save_success));

                    Intent intent = new Intent();
                    intent.putExtra("save_item", true);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("remark", activity.newRemark);
                    intent.putExtras(bundle);
                    activity.setResult(RESULT_OK, intent);
                    MobclickAgent.onEvent(activity.getApplicationContext(), "OP0901");
                    activity.finish();
                    break;
                case 3:
                    break;
                case 6:
                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.save_success));

                    Intent intent1 = new Intent();
                    intent1.putExtra("update_item", true);
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("remark", activity.remark);
                    intent1.putExtras(bundle1);
                    activity.setResult(RESULT_OK, intent1);
                    MobclickAgent.onEvent(activity.getApplicationContext(), "OP0901");
                    activity.finish();
                    break;
                default:
                    activity.enableSave();
                    break;
            }
        }
    }
    
}
