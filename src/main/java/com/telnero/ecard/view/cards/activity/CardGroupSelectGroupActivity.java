/*
 * Lets the user pick one or more destination groups for cards chosen on an earlier screen, and
 * returns those groups to the caller. The cards arrive through a static list on
 * CardGroupSelectCardActivity, which readIntent copies and then nulls. The source group comes from
 * the intent and is removed from the custom groups on offer. A header row offers the important
 * group, hidden when the source group has type 0, and list rows toggle custom groups in and out of
 * selectedGroups. readIntent must run before setupViews, which needs sourceGroup, groups and
 * cards.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.CardGroupBinding;
import com.telnero.ecard.R;
import com.telnero.ecard.databinding.CardsGroupItemBinding;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.TaskDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.group.CardGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardGroupSelectGroupActivity extends EventBusActivity {
    private CardGroupBinding binding;
    private CardGroupModel groupModel;
    private Context context;

    private List<CardInfo> cards = new ArrayList<CardInfo>();
    private List<CardGroup> groups = new ArrayList<CardGroup>();
    /**
     * Holds both the important group and custom groups picked so far; the list rows, the save
     * button and the result all read it, and toggling uses contains and remove, so it follows
     * CardGroup's equals.
     */
    private List<CardGroup> selectedGroups = new ArrayList<CardGroup>();

    private View headerView;
    private View importantParent;
    private View importantSelected;
    private TextView customTitle;
    private GroupSelectAdapter adapter;
    private CardGroup sourceGroup;
    /**
     * Built in readIntent with only a name and type 0 set, and added to selectedGroups as is when
     * the header row is chosen.
     */
    private CardGroup importantGroup;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.debug("zhangsan", "position=" + position);
            if (position > -1) {
                // The header added in setupViews takes list position 0, so position n maps to
                // groups[n - 1].
                CardGroup group = groups.get(position - 1);
                if (selectedGroups.contains(group)) {
                    selectedGroups.remove(group);
                } else {
                    selectedGroups.add(group);
                }
                adapter.notifyDataSetChanged();
            }
            // Refreshed after each tap so the save button's count and enabled state follow
            // selectedGroups.
            updateSaveButton();
        }
    };

    private void readIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("card_beans")) {
            cards = new ArrayList<CardInfo>();
            // The static list is copied, then set to null, so a second read finds nothing unless
            // onCreate has restored it from saved state.
            if (CardGroupSelectCardActivity.resultSelectedCards != null) {
                cards.addAll(CardGroupSelectCardActivity.resultSelectedCards);
                CardGroupSelectCardActivity.resultSelectedCards= null;
            }
        }

        if (intent.hasExtra("group_bean")) {
            // 当前选择的分组
            sourceGroup = (CardGroup) intent.getSerializableExtra("group_bean");
        }

        groups = groupModel.getCustomGroups();
        importantGroup = new CardGroup();
        importantGroup.setName(getResources().getString(R.string.cardcase_important_group_name));
        importantGroup.setType(0);
        // 移除源分组
        if (groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getGroupId() == sourceGroup.getGroupId()) {
                    groups.remove(i);
                    break;
                }
            }
        }

        if (cards == null || cards.size() <= 0) {
            // 不带名片的界面 目前不支持
            finish();
            return;
        }
    }

    private void setupViews() {
        binding.titleBar.setTitleText(R.string.cards_move_friend_moveto);
        binding.titleBar.setLeftImage(R.drawable.btn_cancel);
        binding.titleBar.setRightText1Size(16);

        binding.titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CardGroupSelectGroupActivity.this, "HM1201");
                handleBack();
            }
        });
        binding.divider.setVisibility(View.GONE);

        binding.titleBar.setRightText1(getResources().getString(R.string.contactlist_title_delete_save_0));
        binding.titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
        // Returns a result only when at least one group is selected; the cast to Serializable
        // holds because selectedGroups is always an ArrayList.
        binding.titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGroups.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("group_bean", (Serializable) selectedGroups);
                    setResult(RESULT_OK, intent);
                    finish();

                    MobclickAgent.onEvent(CardGroupSelectGroupActivity.this, "GP05-102");
                }
            }
        });

        headerView = LayoutInflater.from(this).inflate(R.layout.activity_card_group_select_header, null, true);
        importantParent = headerView.findViewById(R.id.cards_group_important_parent);
        if (sourceGroup.getType() == 0) {
            // 列表选择移动分组  源分组不为重要分组则显示
            importantParent.setVisibility(View.GONE);
        }
        importantSelected = headerView.findViewById(R.id.cards_group_important_selected);
        // Toggles the important group and mirrors the choice in the header's selected state, since
        // the adapter does not draw this row.
        importantParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGroups.contains(importantGroup)) {
                    selectedGroups.remove(importantGroup);
                    importantParent.setSelected(false);
                } else {
                    selectedGroups.add(importantGroup);
                    importantParent.setSelected(true);
                }
                updateSaveButton();
            }
        });
        customTitle = (TextView) headerView.findViewById(R.id.textview_custom_title);
        // Added with isSelectable false, so the header is not a clickable list item and its own
        // click listener handles taps.
        binding.groupList.addHeaderView(headerView, null, false);

        adapter = new GroupSelectAdapter(this, groups);
        binding.groupList.setAdapter(adapter);
        binding.groupList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Called after every toggle; the title text is formatted with the current count, so two
     * selected groups give the save string with 2.
     */
    private void updateSaveButton() {
        binding.titleBar.setRight1Enable(selectedGroups.size() > 0);
        if (selectedGroups.size() > 0) {
            binding.titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
        } else {
            binding.titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
        }
        binding.titleBar.setRightText1(getResources().getString(R.string.contactlist_title_delete_save, selectedGroups.size()));
    }

    /**
     * Asks for confirmation before discarding a non-empty selection, and otherwise closes at once;
     * confirming finishes without setting a result.
     */
    private void handleBack() {
        if (this.selectedGroups != null && this.selectedGroups.size() > 0) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void showSaveDialog() {
        TaskDialog.showTaskDialog(this, getString(R.string.myself_dialog_save_info),
                R.drawable.ic_reminder, new TaskDialog.DialogListener() {

                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void closeSelection() {
        finish();
        MobclickAgent.onEvent(CardGroupSelectGroupActivity.this, "HM1201");
    }

    /**
     * System back finishes through super without the confirmation dialog that the title bar cancel
     * button shows, then records the same analytics event as that button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_card_group);
        context = this;
        this.groupModel = new CardGroupModel(this);
        // Made again after a rotation, the picker hands readIntent the cards it saved, as the
        // shared list was cleared on the first read.
        if (savedInstanceState != null && savedInstanceState.containsKey("card_beans")) {
            CardGroupSelectCardActivity.resultSelectedCards = (List<CardInfo>) savedInstanceState.getSerializable("card_beans");
        }
        readIntent();
        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList, which is Serializable, so the bundle accepts it whatever List
        // type cards holds.
        outState.putSerializable("card_beans", new ArrayList<CardInfo>(cards));
    }

    /**
     * items is the same list object as the activity's groups, which getView reads directly.
     */
    class GroupSelectAdapter extends BaseAdapter {
        public List<CardGroup> items = null;
        private LayoutInflater inflater;
        /**
         * Holds the binding of the most recently bound row; each row's own binding lives in its
         * tag.
         */
        private CardsGroupItemBinding itemBinding;

        public GroupSelectAdapter(Context context, List<CardGroup> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                itemBinding = DataBindingUtil.inflate(inflater, R.layout.item_cards_group_select, parent, false);
                convertView = itemBinding.getRoot();
                convertView.setTag(itemBinding);
            } else {
                itemBinding = (CardsGroupItemBinding) convertView.getTag();
            }
            // Selection state is set on every bind, in both branches, because a recycled row may
            // still show another group's state.
            CardGroup group = groups.get(position);
            itemBinding.setText(group.getName());
            if (selectedGroups.contains(group)) {
                itemBinding.selectedIcon.setSelected(true);
            } else {
                itemBinding.selectedIcon.setSelected(false);
            }
            return convertView;
        }
    }
}
