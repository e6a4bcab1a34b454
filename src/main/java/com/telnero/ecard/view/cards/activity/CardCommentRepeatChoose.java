/*
 * Offers two repeat options as radio buttons, pre-checks the one named by the "va" extra, and
 * returns the tapped option. initSelection checks the starting button before initRadioListener
 * attaches its listener, so that check does not end the screen. On a change, the listener moves
 * the selected icon to the new button, returns its text under "va" with result code 2 and
 * finishes.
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

public class CardCommentRepeatChoose extends AppCompatActivity {
    private SimpleTitleBar titleBar;
    private Bundle extras; //接受穿越过来的额外参数
    private String selectedText; //选中的repeat

    private RadioGroup radioGroup;
    private RadioButton firstRadio;
    private RadioButton secondRadio;

    /**
     * Id of the button currently showing the selected icon; the change listener reads it to clear
     * that icon, then updates it.
     */
    private int checkedId;

    private void initTitleBar(){
        titleBar = (SimpleTitleBar)this.findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_back_default);
        titleBar.setLeftClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );

        titleBar.setTitleText("重复");
        titleBar.setPadding(0, 14, 0, 14);
    }

    private void initSelection(){
        extras = this.getIntent().getExtras();
        // A missing "va" extra falls back to the fixed default label. A label matching neither
        // button's text ends in the else branch, which checks the first button.
        selectedText = extras.getString("va", "不重复");
        radioGroup = (RadioGroup)this.findViewById(R.id.radio_repeat_choose_group_1);
        firstRadio = (RadioButton) findViewById(R.id.btn_0);
        secondRadio = (RadioButton) findViewById(R.id.btn_4);
        if (selectedText.compareTo(firstRadio.getText()+"") == 0) {
            firstRadio.setChecked(true);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            firstRadio.setCompoundDrawables(null, null, drawable, null);
        }else if (selectedText.compareTo(secondRadio.getText()+"") == 0) {
            secondRadio.setChecked(true);
            // Bounds come from the drawable's minimum size, because setCompoundDrawables uses the
            // bounds already set on it.
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            secondRadio.setCompoundDrawables(null, null, drawable, null);
        }else{
            firstRadio.setChecked(true);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            firstRadio.setCompoundDrawables(null, null, drawable, null);
        }
    }

    private void initRadioListener(){
        //为RadioGroup设置监听事件
        checkedId = radioGroup.getCheckedRadioButtonId();
        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkId) {
                        RadioButton radioButton = (RadioButton) findViewById(checkId);
                        RadioButton rep = (RadioButton) findViewById(checkedId);
                        Drawable drawable = getResources().getDrawable(R.drawable.icon_select_reveal_selected);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        radioButton.setCompoundDrawables(null, null, drawable, null);
                        // Clears the icon on the previously checked button before checkedId moves
                        // to the new one.
                        rep.setCompoundDrawables(null, null, null, null);
                        checkedId = group.getCheckedRadioButtonId();
                        Intent data=new Intent();
                        data.putExtra("va",radioButton.getText());
                        // Result code 2, where the remind chooser uses 1. Leaving by back sets no
                        // result, which gives the caller RESULT_CANCELED.
                        setResult(2,data);
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_comment_repeat_choose);

        // initSelection must come first: it finds radioGroup for initRadioListener and checks the
        // starting button while no listener exists, so that check returns no result.
        this.initSelection();
        this.initTitleBar();
        this.initRadioListener();
    }
}
