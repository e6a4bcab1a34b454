/*
 * Creates a new custom card group from a name the user types and an optional set of member cards
 * picked in CardGroupSelectCardActivity. The save button stores the group through CardGroupModel,
 * pushes it remotely in the add callback, records the members and returns RESULT_OK. Selected
 * cards go to the picker both as an intent extra and as a static field of the picker class, and
 * come back through its static resultSelectedCards. Back and the cancel icon go through
 * handleBack, which asks before leaving once a name or members were entered.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.util.TaskDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.myself.util.InputLengthFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardGroupAddGroupActivity extends EventBusActivity{

    private SimpleTitleBar titleBar;
    private EditText nameEdit;
    private LinearLayout addPeopleLayout;
    private TextView groupNumText;
    private CardGroup groupBean;
    /**
     * Read from the "count" extra in onCreate and used as the new group's position on save; it
     * defaults to 0.
     */
    private int selectedCount;
    private List<CardInfo> selectedCards = new ArrayList<CardInfo>();
    private CardGroupModel cardGroupModel;
    private ContactCardsModel contactModel;
    private CardModel groupHelper;

    /**
     * Runs before onCreate creates the models and groupBean; this works because the listeners set
     * here use them only later, on user action.
     */
    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.edittext);
        nameEdit.setFilters(new InputFilter[]{new InputLengthFilter(128, this, true)});
        addPeopleLayout = (LinearLayout) findViewById(R.id.cards_group_add_people);
        groupNumText = (TextView) findViewById(R.id.cards_group_item_group_num);

        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.simple_title_bar_cancle_select);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardGroupAddGroupActivity.this.handleBack();
                MobclickAgent.onEvent(CardGroupAddGroupActivity.this, "HM0301");
            }
        });
        titleBar.setTitleText(getResources().getString(R.string.card_group));
        titleBar.setRightText1(getResources().getString(R.string.save));
        titleBar.setTitleTextColor(getResources().getColor(R.color.white));
        titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_disable));
        // Saving stays disabled until the text watcher below sees a non-blank name.
        titleBar.setRight1Enable(false);
        titleBar.setRight1TouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch listener swaps the text color on press and release and does the save
                // itself on ACTION_UP.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_normal));
                        // A blank name saves nothing and leaves the screen open, though the click
                        // event is still logged.
                        if (!StringUtils2.isBlank(nameEdit.getText().toString())) {
                            groupBean.setPosition(selectedCount);
                            groupBean.setName(nameEdit.getText().toString());
                            groupBean.setType(3);
                            groupBean.setNote(SnsUtils.getIndexLetter((nameEdit
                                    .getText().toString())));
                            // addGroup returns the new local id directly; the callback's onResult
                            // then sends the created group to updateRemoteGroup, and onComplete
                            // does nothing.
                            long groupId = cardGroupModel.addGroup(groupBean, new CardGroupModel.GroupCallback() {
                                @Override
                                public void onComplete() {

                                }
                                @Override
                                public void onResult(Object object) {
                                    cardGroupModel.updateRemoteGroup((CardGroup) object, null, true);
                                }
                            });
                            // The id must be set before updateGroupMembers so the members attach
                            // to the newly stored group.
                            groupBean.setId(groupId);
                            // Members are written only when at least one card was chosen.
                            if (selectedCards.size() > 0) {
                                cardGroupModel.updateGroupMembers(groupBean, selectedCards, null);
                            }
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        MobclickAgent.onEvent(CardGroupAddGroupActivity.this, "HM0302");
                        break;
                }
                // Returns true for every action, so this listener consumes all touches on the save
                // text.
                return true;
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only names count as blank and keep saving disabled.
                if (!StringUtils2.isBlank(s.toString())) {
                    titleBar.setRight1Enable(true);
                    titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_normal));
                } else {
                    titleBar.setRight1Enable(false);
                    titleBar.setRightText1Color(getResources().getColor(R.color.myself_textview_title_disable));
                }
            }
        });
        addPeopleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardGroupAddGroupActivity.this, CardGroupSelectCardActivity.class);
                intent.putExtra("type", 1);
                // 将已经选中的联系人传递给选择界面
                if (selectedCards != null && selectedCards.size() > 0){
                    intent.putExtra("card_beans_selected", (Serializable) selectedCards);
                    CardGroupSelectCardActivity.previousSelectedCards = selectedCards;
                }
                // 将当前分组传递给选择界面
                intent.putExtra("group_bean", groupBean);
                // Request code 0 is the only one onActivityResult acts on.
                startActivityForResult(intent, 0);
                MobclickAgent.onEvent(CardGroupAddGroupActivity.this, "HM0303");
            }
        });
    }

    private void handleBack() {
        // Leaves at once only when the name is blank and no cards are selected; any entry leads to
        // the confirmation dialog.
        if (StringUtils2.isBlank(nameEdit.getText().toString()) && selectedCards.size() <= 0) {
            finish();
        } else {
            showSaveDialog();
        }
    }

    private void showSaveDialog(){
        TaskDialog.showTaskDialog(this,getString(R.string.myself_dialog_save_info)
                ,R.drawable.ic_reminder, new TaskDialog.DialogListener(){

                    @Override
                    public void onConfirm() {
                        // Confirming closes the screen without saving; cancel leaves it open.
                        CardGroupAddGroupActivity.this.finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // The picker's result comes from its static field rather than the returned intent;
                // a null result becomes an empty list so the size checks elsewhere hold.
                selectedCards = CardGroupSelectCardActivity.resultSelectedCards;
                if (selectedCards == null) {
                    selectedCards = new ArrayList<CardInfo>();
                }
                groupNumText.setText(selectedCards.size() + "");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the same path as the cancel icon, so unsaved input is never
        // dropped without asking.
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_group_add_group);
        initViews();
        cardGroupModel = new CardGroupModel(this);
        contactModel = new ContactCardsModel(this);
        groupHelper = new CardModel(this);
        groupBean = new CardGroup();
        // Type 3 is set again in the save handler together with the name, note and position.
        groupBean.setType(3);
        selectedCount = getIntent().getIntExtra("count", 0);
    }

}
