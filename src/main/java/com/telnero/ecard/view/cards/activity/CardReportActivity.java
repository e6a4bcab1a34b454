/*
 * Lets the user report the card passed in the "card_bean" extra. Six reason buttons are split
 * across two RadioGroups, and onCheckedChanged makes the two groups act as one choice and enables
 * the submit button. The description field is cut back to a weighted length of 500 as the user
 * types. Submit passes the reason code, card title, server id and description to
 * CardModel.reportCard. The outcome comes back through ReportListener, which shows a toast. The
 * "OP15" page timing runs from onResume to onPause.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class CardReportActivity extends SwipeBackActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private CardModel reportService;
    private CardInfo cardBean;
    /**
     * Built with this activity at field initialisation; it keeps only a weak reference, so a
     * report still in flight does not keep a finished activity reachable.
     */
    private ReportListener reportListener = new ReportListener(this);
    private Button submitButton;
    private EditText describeEdit;
    private RadioGroup reasonGroupFirst;
    private RadioGroup reasonGroupSecond;
    private RadioButton tortButton;
    private RadioButton rubbishButton;
    private RadioButton obsceneButton;
    private RadioButton assaultButton;
    private RadioButton breakLawButton;
    private RadioButton otherButton;
    /**
     * Id of the last reason button checked in either group; stays 0 until one is checked, which
     * getReportType maps to 0.
     */
    private int checkedId;
    /**
     * Set in onCreate; the description watcher uses it for its toast.
     */
    private Context context;

    // Characters that do not fit in a single byte count twice
    private int weightedLength(String text) {
        // Each char weighs 1 or 2 and the sum is returned, so "ab中" gives 1 + 1 + 2 = 4.
        int length = 0;
        int chineseSize = 0;
        int englishSize = 0;
        char[] tempChar = text.toCharArray();
        for (char aTempChar : tempChar) {
            // The byte cast keeps the low 8 bits sign-extended, so the round trip returns the same
            // char for U+0000–U+007F and also for U+FF80–U+FFFF; every other char weighs 2.
            if ((char) (byte) aTempChar != aTempChar) {
                chineseSize++;
            } else {
                englishSize++;
            }
        }
        length = englishSize + chineseSize * 2;
        return length;
    }

    // Returns the char index at which the weighted length reaches the limit
    private int truncateIndex(String text, int weightedLength) {
        // Walks the text adding the same weights as weightedLength; if the text never reaches the
        // limit, its full length is returned.
        int index = 0;
        int length = 0;
        int chineseSize = 0;
        int englishSize = 0;
        char[] tempChar = text.toCharArray();
        for (char aTempChar : tempChar) {
            if ((char) (byte) aTempChar != aTempChar) {
                chineseSize++;
            } else {
                englishSize++;
            }
            index++;
            length = englishSize + chineseSize * 2;
            // Exact hit: the chars up to index fill the limit exactly.
            if (weightedLength == length) {
                break;
            } else if (weightedLength < length) {
                // A weight-2 char pushed the total one past the limit, so it is dropped. With
                // limit 3 and "ab中": a→1, b→2, 中→4 > 3, so index goes 3→2 and "ab" is kept.
                index--;
                break;
            }
        }
        return index;
    }

    private void loadCardFromIntent() {
        Intent intent = getIntent();
        // Defaults to an empty CardInfo so the title and server id calls in onClick have an object
        // when the extra is absent.
        cardBean = new CardInfo();
        if (intent.hasExtra("card_bean")) {
            cardBean = (CardInfo) intent.getSerializableExtra("card_bean");
        }
    }

    private void initViews() {
        reasonGroupFirst = (RadioGroup) findViewById(R.id.recharge_select_layout1);
        reasonGroupSecond = (RadioGroup) findViewById(R.id.recharge_select_layout2);
        // Both groups report to the same listener, which clears whichever group was not just used.
        reasonGroupFirst.setOnCheckedChangeListener(this);
        reasonGroupSecond.setOnCheckedChangeListener(this);

        tortButton = (RadioButton) findViewById(R.id.recharge_content_tort);
        rubbishButton = (RadioButton) findViewById(R.id.recharge_rubbish_marketing);
        obsceneButton = (RadioButton) findViewById(R.id.recharge_obsce_sexy);
        assaultButton = (RadioButton) findViewById(R.id.recharge_assault_battery);
        breakLawButton = (RadioButton) findViewById(R.id.recharge_break_law);
        otherButton = (RadioButton) findViewById(R.id.recharge_other);

        submitButton = (Button) findViewById(R.id.bt_report_comment);
        submitButton.setOnClickListener(this);
        describeEdit = (EditText) findViewById(R.id.et_report_discribe);
        describeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText fires this watcher again, but the cut text weighs at most 500, so the
                // second pass changes nothing; the cursor is then put at the end of the kept text.
                if (weightedLength(s.toString()) > 500) {
                    int index = truncateIndex(s.toString(), 500);
                    describeEdit.setText(s.toString().substring(0, index));
                    describeEdit.setSelection(index);
                    ToastUtils.showToast(context, R.string.max_text_length_tip);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initTitleBar() {
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_back_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.setTitleText(getString(R.string.card_detail_more_report));
    }

    /**
     * Maps the checked button id to a reason code 1–6 in button order; an unmatched id, including
     * 0 before any choice, gives 0.
     */
    private int getReportType() {
        if (checkedId == tortButton.getId()) {
            return 1;
        } else if (checkedId == rubbishButton.getId()) {
            return 2;
        } else if (checkedId == obsceneButton.getId()) {
            return 3;
        } else if (checkedId == assaultButton.getId()) {
            return 4;
        } else if (checkedId == breakLawButton.getId()) {
            return 5;
        } else if (checkedId == otherButton.getId()) {
            return 6;
        }
        return 0;
    }

    private void enableSubmit(){
        submitButton.setEnabled(true);
        submitButton.setBackgroundResource(R.drawable.card_comnent_text_shape_corner);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // clearCheck on the other group calls back here with -1; this guard drops that call so
        // checkedId keeps the new choice.
        if (group == null || checkedId <= 0)
            return;

        this.checkedId = checkedId;
        if (group == reasonGroupFirst) {
            reasonGroupSecond.clearCheck();
        } else if (group == reasonGroupSecond) {
            reasonGroupFirst.clearCheck();
        }
        group.check(checkedId);
        // Submit becomes enabled with a new background the first time any reason is checked.
        enableSubmit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_report_comment:
                // Arguments go in the order reason code, card title, card server id, description
                // text; the result arrives on reportListener.
                reportService.reportCard(getReportType(), cardBean.getTitle(), cardBean.getServerId(), getDescribeText(), reportListener);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_report);
        context = this;
        // Created before initViews so it already exists by the time the submit button can be
        // clicked.
        reportService = new CardModel(this);

        loadCardFromIntent();
        initTitleBar();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the "OP15" page started in onResume before the session pause is reported.
        MobclickAgent.onPageEnd("OP15");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("OP15");
        MobclickAgent.onResume(this);
    }

    public String getDescribeText() {
        return describeEdit.getText().toString();
    }

    /**
     * Static so it holds no implicit reference to the activity; each callback returns or skips its
     * toast once the activity has been collected.
     */
    private static class ReportListener implements CardModel.CardCallback {
        private final WeakReference<CardReportActivity> activityRef;

        ReportListener(CardReportActivity activity) {
            activityRef = new WeakReference<CardReportActivity>(activity);
        }

        @Override
        public void onFailure3(int requestCode, JsonResponseUtil.ErrorInfo resultAbstractInfo, Object object) {
            CardReportActivity activity = activityRef.get();
            if (activity != null)
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.report_fail));
        }

        @Override
        public void onSuccess3(int callbackCode, Object object) {
            CardReportActivity activity = activityRef.get();
            if (activity == null)
                return;

            // Code 0 means the report was accepted and 1 means the card was already reported; any
            // other code shows nothing.
            if (callbackCode == 0) {
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.report_succeed));
            } else if (callbackCode == 1) {
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.report_fail_for_exist));
            }
        }
    }
}
