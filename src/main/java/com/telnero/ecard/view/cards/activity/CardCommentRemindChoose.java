/*
 * Shows a radio list of reminder options, pre-checks the one named by the "va" extra and returns
 * the option the user taps. readExtras finds the buttons and checks the matching one before
 * initRadioListener attaches its listener, so the initial check does not fire it. The listener
 * moves the selected icon from the previously checked button to the new one. It then returns the
 * new button's text under "va" with result code 1 and finishes.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class CardCommentRemindChoose extends AppCompatActivity {

    private SimpleTitleBar titleBar;
    private Bundle extras; //接受穿越过来的额外参数
    private String selectedText;

    private RadioGroup radioGroup;
    private RadioButton firstRadio;
    private RadioButton secondRadio;
    private RadioButton thirdRadio;
    private RadioButton fourthRadio;

    /**
     * Id of the button currently carrying the selected icon; the change listener uses it to clear
     * that icon.
     */
    private int checkedId;


    private void readExtras(){
        extras = this.getIntent().getExtras();
        // A missing "va" extra, or one mapped to null, falls back to the fixed default label.
        selectedText = extras.getString("va", "正点提醒");
        radioGroup = (RadioGroup)this.findViewById(R.id.radio_group_1);
        firstRadio = (RadioButton) findViewById(R.id.btn_0);
        secondRadio = (RadioButton) findViewById(R.id.btn_1);
        thirdRadio = (RadioButton) findViewById(R.id.btn_2);
        fourthRadio = (RadioButton) findViewById(R.id.btn_3);
        // Buttons are tried in order and the first whose text equals the label wins. Appending ""
        // turns the CharSequence into a String, and compareTo returning 0 means equal strings. A
        // label that matches none falls to the last branch, which checks the first button, so a
        // button is always checked here.
        if (selectedText.compareTo(firstRadio.getText()+"") == 0) {
            firstRadio.setChecked(true);
            // setCompoundDrawables draws with the bounds already on the drawable, unlike the
            // WithIntrinsicBounds variant, so they are set here from its minimum size.
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            firstRadio.setCompoundDrawables(null, null, drawable, null);
        }else if (selectedText.compareTo(secondRadio.getText()+"") == 0) {
            secondRadio.setChecked(true);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            secondRadio.setCompoundDrawables(null, null, drawable, null);
        }  else if (selectedText.compareTo(thirdRadio.getText()+"") == 0) {
            thirdRadio.setChecked(true);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            thirdRadio.setCompoundDrawables(null, null, drawable, null);
        }else if (selectedText.compareTo(fourthRadio.getText()+"") == 0) {
            fourthRadio.setChecked(true);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            fourthRadio.setCompoundDrawables(null, null, drawable, null);
        }else {
            firstRadio.setChecked(true);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            firstRadio.setCompoundDrawables(null, null, drawable, null);
        }
    }

    private void initTitleBar(){
        titleBar = (SimpleTitleBar)this.findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_back_default);
        titleBar.setLeftClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving by back sets no result, so the caller receives RESULT_CANCELED.
                        onBackPressed();
                    }
                }
        );

        titleBar.setTitleText("提醒");
        // setPadding takes raw pixels, not dp.
        titleBar.setPadding(0, 14, 0, 14);
    }

    private void initRadioListener(){
        //为RadioGroup设置监听事件
        checkedId = radioGroup.getCheckedRadioButtonId();
        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkId) {
                        RadioButton radioButton = (RadioButton) findViewById(checkId);
                        // rem is the previously checked button, found through checkedId, so its
                        // icon can be cleared.
                        RadioButton rem = (RadioButton) findViewById(checkedId);
                        Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        radioButton.setCompoundDrawables(null, null, drawable, null);
                        rem.setCompoundDrawables(null, null, null, null);

                        checkedId = group.getCheckedRadioButtonId();
                        Intent data=new Intent();
                        data.putExtra("va",radioButton.getText());
                        // Result code 1 rather than RESULT_OK (-1); the repeat chooser in this
                        // document replies with 2.
                        setResult(1,data);
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_comment_remind_choose);

        // readExtras must run first: it finds radioGroup, which initRadioListener uses, and checks
        // the initial button before any listener is attached.
        readExtras();
        this.initTitleBar();
        this.initRadioListener();
    }
}
