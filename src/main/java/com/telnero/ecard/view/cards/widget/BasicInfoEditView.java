/*
 * Builds an editor for a card's basic details as four stacks of inflated rows. The name stack
 * holds two fixed rows; the rows for the card's getEmails, getAddresses and getUrls lists go into
 * phoneContainer, emailContainer and imContainer. setBasicInfoBean rebuilds every row from a
 * CardInfo through refreshItems and addItemView, then binds one text watcher per row, and
 * getCardBean reads the rows back into that same CardInfo. Each row keeps its state in view tags:
 * type, index and custom flag on the label, and the edited flag, ocrType and watcher on the
 * EditText. Add buttons, delete buttons and watchers report to an EditListener, and deletions
 * renumber the remaining rows through updateItemTags.
 */
package com.telnero.ecard.view.cards.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.view.myself.util.InputLengthFilter;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.framework.view.OraEditText;
import com.telnero.ecard.framework.view.editext.ClearEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Row type codes used by addItemView, removeItem and the watchers are 8 for name rows, 0 for
 * phoneContainer, 11 for emailContainer and 10 for imContainer; setupEditFilters and setupWatchers
 * instead use 0, 1, 2 and 3 for the same four containers in that order.
 */
public class BasicInfoEditView extends LinearLayout implements View.OnClickListener {

    private Context context;
    /**
     * Shared by refreshItems, which may add entries to its primary items, and by getCardBean,
     * which overwrites its fields from the rows; the watchers also read its department.
     */
    private CardInfo cardBean;
    /**
     * Candidate labels from string arrays, read by getUnusedLabel when a new row is added; release
     * sets them to null.
     */
    String[] phoneTypes;
    String[] emailTypes;
    String[] imTypes;
    /**
     * Inflated children of this view; each holds rows from item_card_info_edit_view, and a row's
     * position in its container is the index stored in its tags.
     */
    public LinearLayout nameContainer;
    public LinearLayout phoneContainer;
    public LinearLayout emailContainer;
    public LinearLayout imContainer;
    public TextView addPhoneView;
    public TextView addEmailView;
    public TextView addImView;
    public View imDividerView; // IM区域的分隔线
    /**
     * Receives text changes, add and delete notices and label taps.
     */
    private EditListener listener;

    public BasicInfoEditView(Context context) {
        this(context, null);
    }

    /**
     * Loads the three label arrays before inflating so getUnusedLabel can use them, then runs
     * refreshItems while cardBean is still null, which only empties the containers.
     */
    public BasicInfoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        phoneTypes = this.context.getResources().getStringArray(R.array.card_edit_bottom_menu_phone_array);
        emailTypes = this.context.getResources().getStringArray(R.array.card_edit_bottom_menu_email_array);
        imTypes = this.context.getResources().getStringArray(R.array.card_edit_bottom_menu_im_array);
        initViews();
        refreshItems();
    }

    /**
     * Attaches the layout to this view and wires the three add buttons to onClick; every later
     * method assumes these lookups found their views.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_card_basicinfo_edit, this, true);
        nameContainer = (LinearLayout) findViewById(R.id.linearlayout_name);
        phoneContainer = (LinearLayout) findViewById(R.id.linearlayout_mobilephone);
        emailContainer = (LinearLayout) findViewById(R.id.linearlayout_email);
        imContainer = (LinearLayout) findViewById(R.id.linearlayout_im);
        addPhoneView = (TextView) findViewById(R.id.textview_add_mobilephone);
        addEmailView = (TextView) findViewById(R.id.textview_add_email);
        addImView = (TextView) findViewById(R.id.textview_add_im);
        imDividerView = findViewById(R.id.view_line_im);
        addPhoneView.setOnClickListener(this);
        addEmailView.setOnClickListener(this);
        addImView.setOnClickListener(this);

    }

    /**
     * Clears all four containers before rebuilding, so calling it again never duplicates rows;
     * with a null cardBean the editor is left empty.
     */
    private void refreshItems() {
        nameContainer.removeAllViews();
        phoneContainer.removeAllViews();
        emailContainer.removeAllViews();
        imContainer.removeAllViews();
        if (cardBean != null) {
            // 添加默认的姓名和英文名
            if (!StringUtils2.isBlank(cardBean.getName())) {
                // When the name is present but there are no primary items, a first item is created
                // from the name and getMobile so that primary item 0 exists for the ocrType lookup
                // below.
                if (cardBean.getPrimaryItems()==null || cardBean.getPrimaryItems().size()==0) {
                    List<CardItem>  list = new ArrayList<CardItem>();
                    CardItem item = new CardItem();
                    item.setOcrType(3);
                    item.setValue(cardBean.getName());
                    item.setLabel(cardBean.getMobile());
                    list.add(item);
                    cardBean.setPrimaryItems(list);
                }
                // Name row at index 0 carries getMobile as its hidden label and asks for focus and
                // the soft keyboard.
                addItemView(nameContainer, cardBean.getMobile(), cardBean.getName(), 0, 8, false, cardBean.getPrimaryItems().get(0).getOcrType(), true);
            } else {
                // A blank name still gets a row: addItem appends an empty type 8 row, so the name
                // stack always ends with two rows once both branches run.
                addItem(nameContainer, 8, context.getResources().getString(R.string.card_edit_bottom_menu_name));
            }
            if (!StringUtils2.isBlank(cardBean.getPhone())) {
                // The second primary item is appended only when exactly one exists; without a
                // second item the row takes ocrType 3.
                if (cardBean.getPrimaryItems() != null && cardBean.getPrimaryItems().size()==1) {
                    List<CardItem>  list = cardBean.getPrimaryItems();
                    CardItem item = new CardItem();
                    item.setOcrType(3);
                    item.setValue(cardBean.getPhone());
                    item.setLabel(cardBean.getEmail());
                    list.add(item);
                    cardBean.setPrimaryItems(list);
                }
                int phoneOcrType = (cardBean.getPrimaryItems() != null && cardBean.getPrimaryItems().size() > 1) ? cardBean.getPrimaryItems().get(1).getOcrType() : 3;
                // Second name row, at index 1, with getEmail as hidden label; it also requests
                // focus, so the keyboard goes to whichever of the two name rows was added last.
                addItemView(nameContainer, cardBean.getEmail(), cardBean.getPhone(), 1, 8, false, phoneOcrType, true);
            } else {
                addItem(nameContainer, 8, context.getResources().getString(R.string.card_edit_bottom_menu_enghlish));
            }

            // Rows are appended in list order and blank values are skipped, so a row's index is
            // its child position and can be lower than its position in the source list.
            if (!(cardBean.getEmails() == null || cardBean.getEmails().size() <= 0)) {
                for (int index = 0; index < cardBean.getEmails().size(); index++) {
                    CardItem item = cardBean.getEmails().get(index);
                    if (!StringUtils2.isBlank(item.getValue())) {
                        // The item's isPrimary flag is stored as the row's custom flag, which
                        // picks the hint wording and is written back by collectItems.
                        addItemView(phoneContainer, item.getLabel(), item.getValue(), phoneContainer.getChildCount(), 0, item.isPrimary(), item.getOcrType(), false);
                    }
                }
            }
            if (!(cardBean.getAddresses() == null || cardBean.getAddresses().size() <= 0)) {
                for (int index = 0; index < cardBean.getAddresses().size(); index++) {
                    CardItem item = cardBean.getAddresses().get(index);
                    if (!StringUtils2.isBlank(item.getValue())) {
                        // getAddresses entries become type 11 rows, which take email input and a
                        // 320 character limit.
                        addItemView(emailContainer, item.getLabel(), item.getValue(), emailContainer.getChildCount(), 11, item.isPrimary(), item.getOcrType(), false);
                    }
                }
            }
            if (!(cardBean.getUrls() == null || cardBean.getUrls().size() <= 0)) {
                for (int index = 0; index < cardBean.getUrls().size(); index++) {
                    CardItem item = cardBean.getUrls().get(index);
                    if (!StringUtils2.isBlank(item.getValue())) {
                        // getUrls entries become type 10 rows, which take plain text and a 512
                        // character limit.
                        addItemView(imContainer, item.getLabel(), item.getValue(), imContainer.getChildCount(), 10, item.isPrimary(), item.getOcrType(), false);
                    }
                }
            }
        }

    }

    /**
     * Appends an empty row whose label text also serves, for type 8, only to fill the slot;
     * ocrType starts at 3 and no keyboard is shown.
     */
    private void addItem(LinearLayout parentLayout, int type, String label) {
        addItemView(parentLayout, label, "", parentLayout.getChildCount(), type, false, 3, false);
    }

    /**
     * Inflates one row, stores type, index and custom flag on the label and delete button, fills
     * the EditText, picks hint and input type by row type, adds the row to parentLayout and then
     * adjusts its divider. The row must be added before the divider step because that step reads
     * the container's child count.
     */
    @SuppressLint("NewApi")
    private void addItemView(LinearLayout parentLayout, String label, String value, int index, int type, boolean isCustom, int ocrType, boolean showSoftInput) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root the attach flag has no effect; the row is attached explicitly by
        // addView further down.
        View fieldInfoViewItem = inflater.inflate(R.layout.item_card_info_edit_view, null, true);
        TextView labelTextView = (TextView) fieldInfoViewItem.findViewById(R.id.textview_label);
        labelTextView.setText(label);
        // The label and delete button keep their own index tags; updateItemTags rewrites both
        // after a deletion so clicks still reach the right row.
        labelTextView.setTag(R.id.tag_type, type);
        //保存在父布局的索引
        labelTextView.setTag(R.id.tag_index, index);
        //保存是否是自定义的类型
        labelTextView.setTag(R.id.tag_custom, isCustom);

        // Reads type and index from the tags at click time rather than from this call's arguments,
        // so renumbering by updateItemTags is picked up.
        labelTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int type = (Integer) v.getTag(R.id.tag_type);
                int index = (Integer) v.getTag(R.id.tag_index);
                listener.onItemClick(type, index);
            }
        });

        ImageView labelLinePoint = (ImageView) fieldInfoViewItem.findViewById(R.id.imageview_label_line);
        // Name rows hide their label and its marker, and their delete button below, so they can be
        // edited but never tapped for a label or removed.
        if (type == 8) {
            labelTextView.setVisibility(GONE);
            labelLinePoint.setVisibility(GONE);
        }

        Button deleteButton = (Button) fieldInfoViewItem.findViewById(R.id.button_delete);
        if (type == 8) {
            deleteButton.setVisibility(GONE);
        }
        deleteButton.setTag(R.id.tag_index, index);
        deleteButton.setTag(R.id.tag_type, type);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int type = (Integer) v.getTag(R.id.tag_type);
                int index = (Integer) v.getTag(R.id.tag_index);
                removeItem(type, index);
                if (listener != null) {
                    // After any deletion the listener gets a null text and -1 as its change
                    // notice.
                    listener.onTextChanged(null, -1);
                }
            }
        });
        ClearEditText infoEditText = (ClearEditText) fieldInfoViewItem.findViewById(R.id.edittext_name);
        // The untagged slot points back to the whole row, separate from the keyed tags set next.
        infoEditText.setTag(fieldInfoViewItem);
        infoEditText.setText(value);
        // Starts as not edited; the watchers set it to true and getCardBean turns it into a sort
        // order of 1 or 0.
        infoEditText.setTag(R.id.tag_change, false);
        // ocrType travels with the row in this tag and is read back by getCardBean and
        // collectItems; the watchers may change it from 1 to 2.
        infoEditText.setTag(R.id.tag_input, ocrType);
        setItemFilters(infoEditText, true, type);
        // For type 8 the hint depends on the index: index 0 gets the name hint, any other index
        // the English name hint.
        switch (type) {
            case 8:
                if (index == 0) {
                    infoEditText.setHint(R.string.card_info_hint_name);
                } else {
                    infoEditText.setHint(R.string.card_info_hint_englishname);
                }
                infoEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            // Custom rows pass a mobile phone string as the second format argument, others pass a
            // fixed character; both go through the card_info_hint_edit format with the label.
            case 0:
                if (isCustom) {
                    infoEditText.setHint(getResources().getString(R.string.card_info_hint_edit, label,getResources().getString(R.string.mobile_phone_no)));
                } else {
                    infoEditText.setHint(getResources().getString(R.string.card_info_hint_edit, label,"号"));
                }
                infoEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 11:
                if (isCustom) {
                    infoEditText.setHint(getResources().getString(R.string.card_info_hint_edit, label,getResources().getString(R.string.card_edit_bottom_menu_email)));
                } else {
                    infoEditText.setHint(getResources().getString(R.string.card_info_hint_edit, label,""));
                }
                infoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 10:
                infoEditText.setHint(getResources().getString(R.string.card_info_hint_edit, label, ""));
                infoEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Attached before the keyboard and divider steps, which need the row inside its container.
        parentLayout.addView(fieldInfoViewItem);

        // Focus is made possible and requested before the forced keyboard request, so the keyboard
        // opens for this row's field.
        if (showSoftInput) {
            infoEditText.setFocusable(true);
            infoEditText.setFocusableInTouchMode(true);
            infoEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //显示软键盘
            imm.showSoftInput(infoEditText, InputMethodManager.SHOW_FORCED);
        }

        ImageView lineView = (ImageView) fieldInfoViewItem.findViewById(R.id.imageview_line);
        if (type == 8) {
            // Name row dividers get a 1 dp height with a 10 dp left margin, converted to pixels by
            // DimenUtil.
            LayoutParams lineViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) DimenUtil.dpToPx(context, 1));
            lineViewLp.setMargins((int) DimenUtil.dpToPx(context, 10), 0, 0, 0);
            lineView.setLayoutParams(lineViewLp);

        }
        // With this row already added, a child count of 2 means it is the second name row, whose
        // divider is hidden; the first row, at count 1, keeps it.
        if (type == 8 && nameContainer.getChildCount()==2) {
            lineView.setVisibility(View.GONE);
        } else if (type == 10 && imContainer.getChildCount() == (index+1)) {
            // When an IM row lands last, its own divider is hidden and the previous row's is shown
            // again; for example adding index 2 to a stack of 3 hides row 2's line and shows row
            // 1's.
            lineView.setVisibility(View.GONE);
            if (imContainer.getChildCount()>1) {
                LinearLayout itemView = (LinearLayout)imContainer.getChildAt(index-1);
                ImageView imageView = (ImageView)itemView.findViewById(R.id.imageview_line);
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            lineView.setVisibility(View.VISIBLE);
        }

        // The IM section divider tracks whether imContainer has any rows; removeItem keeps the
        // same rule.
        if (type == 10) {
            if (imContainer.getChildCount()>0) {
                imDividerView.setVisibility(View.VISIBLE);
            } else {
                imDividerView.setVisibility(View.GONE);
            }
        }
        // Applies the same length filter as the earlier call for this row type.
        setItemFilters(infoEditText, true, type);
    }

    /**
     * Replaces the field's filters with one length limit per row type: 20 for type 0, 320 for 11,
     * 64 for 8 and 512 for 10; any other type leaves the filters unchanged.
     */
    private void setItemFilters(ClearEditText infoEditText, boolean enableToast, int type) {
        switch (type) {
            case 0:
                infoEditText.setFilters(new InputFilter[]{new InputLengthFilter(20, context, enableToast)});
                break;
            case 11:
                infoEditText.setFilters(new InputFilter[]{new InputLengthFilter(320, context, enableToast)});
                break;
            case 8:
                infoEditText.setFilters(new InputFilter[]{new InputLengthFilter(64, context, enableToast)});
                break;
            case 10:
                infoEditText.setFilters(new InputFilter[]{new InputLengthFilter(512, context, enableToast)});
                break;

        }
    }

    /**
     * Applied by onClick to a freshly added row, so the index must be a child that exists; email
     * and IM fields are switched to multi-line, up to 100 lines, without the clear icon, and the
     * phone field also gets phone input.
     */
    private void setupEditFilters(int type, int index) {
        switch (type) {
            case 1:
                // The field is cast to OraEditText here, while addItemView and the watchers treat
                // the same view as ClearEditText.
                OraEditText phone = (OraEditText) phoneContainer.getChildAt(index).findViewById(R.id.edittext_name);
                phone.setFilters(new InputFilter[]{new InputLengthFilter(20, context, true)});
                phone.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 2:
                OraEditText email = (OraEditText) emailContainer.getChildAt(index).findViewById(R.id.edittext_name);
                email.setFilters(new InputFilter[]{new InputLengthFilter(320, context, true)});
                email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                email.setSingleLine(false);
                email.setMaxLines(100);
                email.setEnableClearIcon(false);

                break;
            case 0:
                OraEditText name = (OraEditText) nameContainer.getChildAt(index).findViewById(R.id.edittext_name);
                name.setFilters(new InputFilter[]{new InputLengthFilter(64, context, true)});
                name.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 3:
                OraEditText im = (OraEditText) imContainer.getChildAt(index).findViewById(R.id.edittext_name);
                im.setFilters(new InputFilter[]{new InputLengthFilter(512, context, true)});
                im.setSingleLine(false);
                im.setMaxLines(100);
                im.setEnableClearIcon(false);
                break;

        }
    }

    /**
     * Maps the setup code to a watcher for the row at index: phone rows get an ItemWatcher with
     * type 0, and the others get an ItemTextWatcher carrying the row type used by addItemView.
     */
    private void setupWatchers(int type, int index) {
        switch (type) {
            case 1:
                EditText phone = (EditText) phoneContainer.getChildAt(index).findViewById(R.id.edittext_name);
                setWatcher(phone, new ItemWatcher(context, 0, index));
                break;
            case 2:
                EditText email = (EditText) emailContainer.getChildAt(index).findViewById(R.id.edittext_name);
                setWatcher(email, new ItemTextWatcher(11, index));
                break;
            case 0:
                EditText name = (EditText) nameContainer.getChildAt(index).findViewById(R.id.edittext_name);
                setWatcher(name, new ItemTextWatcher(8, index));
                break;
            case 3:
                EditText im = (EditText) imContainer.getChildAt(index).findViewById(R.id.edittext_name);
                setWatcher(im, new ItemTextWatcher(10, index));
                break;
        }
    }

    /**
     * Called after refreshItems has filled the rows, so populating the fields does not fire the
     * watchers or mark rows as edited; binding also resets every edited flag to false.
     */
    private void bindAllWatchers() {
        for (int index = 0; index < nameContainer.getChildCount(); index++) {
            final EditText name = (EditText) nameContainer.getChildAt(index).findViewById(R.id.edittext_name);
            setWatcher(name, new ItemTextWatcher(8, index));
            name.setTag(R.id.tag_change, false);
            // Each row's change flag is cleared, keeping the ocrType that addItemView stored from
            // the card item; the other three containers get the same reset.
        }
        for (int index = 0; index < phoneContainer.getChildCount(); index++) {
            final EditText phone = (EditText) phoneContainer.getChildAt(index).findViewById(R.id.edittext_name);
            setWatcher(phone,new ItemWatcher(context, 0, index));
            phone.setTag(R.id.tag_change, false);
        }
        for (int index = 0; index < emailContainer.getChildCount(); index++) {
            final EditText email = (EditText) emailContainer.getChildAt(index).findViewById(R.id.edittext_name);
            setWatcher(email, new ItemTextWatcher(11, index));
            email.setTag(R.id.tag_change, false);
        }
        for (int index = 0; index < imContainer.getChildCount(); index++) {
            final EditText im = (EditText) imContainer.getChildAt(index).findViewById(R.id.edittext_name);
            setWatcher(im, new ItemTextWatcher(10, index));
            im.setTag(R.id.tag_change, false);
        }
    }

    /**
     * Detaches the watchers stored in each row's watcher tag; the tag itself stays set.
     */
    private void unbindWatchers() {
        for (int index = 0; index < nameContainer.getChildCount(); index++) {
            final EditText name = (EditText) nameContainer.getChildAt(index).findViewById(R.id.edittext_name);
            ItemTextWatcher watcher = (ItemTextWatcher) name.getTag(R.id.tag_watcher);
            if (watcher != null) {
                name.removeTextChangedListener(watcher);
            }
        }
        for (int index = 0; index < phoneContainer.getChildCount(); index++) {
            final EditText phone = (EditText) phoneContainer.getChildAt(index).findViewById(R.id.edittext_name);
            ItemWatcher watcher = (ItemWatcher) phone.getTag(R.id.tag_watcher);
            if (watcher != null) {
                phone.removeTextChangedListener(watcher);
            }
        }
        for (int index = 0; index < emailContainer.getChildCount(); index++) {
            final EditText email = (EditText) emailContainer.getChildAt(index).findViewById(R.id.edittext_name);
            ItemTextWatcher watcher = (ItemTextWatcher) email.getTag(R.id.tag_watcher);
            if (watcher != null) {
                email.removeTextChangedListener(watcher);
            }
        }
        for (int index = 0; index < imContainer.getChildCount(); index++) {
            final EditText im = (EditText) imContainer.getChildAt(index).findViewById(R.id.edittext_name);
            ItemTextWatcher watcher = (ItemTextWatcher) im.getTag(R.id.tag_watcher);
            if (watcher != null) {
                im.removeTextChangedListener(watcher);
            }
        }
    }

    /**
     * Removes the watcher previously stored in the tag before adding the new one, so rebinding the
     * same row leaves one watcher of this kind, not two.
     */
    private void setWatcher(EditText editText, ItemTextWatcher watcher) {
        ItemTextWatcher preWatcher = (ItemTextWatcher) editText.getTag(R.id.tag_watcher);
        if (preWatcher != null) {
            editText.removeTextChangedListener(preWatcher);
        }
        editText.addTextChangedListener(watcher);
        editText.setTag(R.id.tag_watcher, watcher);
    }

    /**
     * Same replacement as the overload above, for phone rows that use ItemWatcher.
     */
    private void setWatcher(EditText editText, ItemWatcher watcher) {
        ItemWatcher preWatcher = (ItemWatcher) editText.getTag(R.id.tag_watcher);
        if (preWatcher != null) {
            editText.removeTextChangedListener(preWatcher);
        }
        editText.addTextChangedListener(watcher);
        editText.setTag(R.id.tag_watcher, watcher);
    }

    /**
     * Deletes only phone, email and IM rows; type 8 has no case because name rows hide their
     * delete button. Remaining rows are renumbered so later indexes stay valid.
     */
    private void removeItem(int type, int index) {
        switch (type) {
            case 0:
                if (phoneContainer.getChildCount() > 0) {
                    phoneContainer.removeViewAt(index);
                    updateItemTags(phoneContainer);
                }
                break;
            case 11:
                if (emailContainer.getChildCount() > 0) {
                    emailContainer.removeViewAt(index);
                    updateItemTags(emailContainer);
                }
                break;
            case 10:
                if (imContainer.getChildCount() > 0) {
                    imContainer.removeViewAt(index);
                    updateItemTags(imContainer);
                    // The section divider is hidden once the last IM row is removed.
                    imDividerView.setVisibility(imContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                } else {
                    imDividerView.setVisibility(View.GONE);
                }
                break;
        }

    }

    /**
     * Rewrites stored indexes to match child order after a removal; for rows 0, 1 and 2, deleting
     * row 1 turns the old row 2 into index 1 on its label, delete button and watcher.
     */
    private void updateItemTags(LinearLayout parentLayout) {
        if (parentLayout.getChildCount() > 0) {
            for (int index = 0; index < parentLayout.getChildCount(); index++) {
                View fieldInfoViewItem = parentLayout.getChildAt(index);
                TextView labelTextView = (TextView) fieldInfoViewItem.findViewById(R.id.textview_label);
                Button deleteButton = (Button) fieldInfoViewItem.findViewById(R.id.button_delete);
                labelTextView.setTag(R.id.tag_index, index);
                deleteButton.setTag(R.id.tag_index, index);
                // The watcher's position decides which row it marks as edited, so it must follow
                // the renumbering too.
                Object watcher = fieldInfoViewItem.findViewById(R.id.edittext_name).getTag(R.id.tag_watcher);
                if (watcher instanceof ItemWatcher) {
                    ((ItemWatcher) watcher).position = index;
                } else if (watcher instanceof ItemTextWatcher) {
                    ((ItemTextWatcher) watcher).position = index;
                }
            }
        }
    }

    /**
     * Creates an empty CardInfo if none was set, then rebuilds its primary items and three lists
     * from the current rows, so the returned object reflects what is on screen.
     */
    public CardInfo getCardBean() {
        if (cardBean == null) {
            cardBean = new CardInfo();
        }
        // Primary items are replaced only when name rows exist; with an empty name stack the
        // earlier primary items stay.
        if (nameContainer.getChildCount() > 0) {
            List<CardItem> items = new ArrayList<CardItem>();
            for (int index = 0; index < nameContainer.getChildCount(); index++) {
                TextView labelTextView = (TextView)nameContainer.getChildAt(index).findViewById(R.id.textview_label);
                EditText valueEditText = (EditText)nameContainer.getChildAt(index).findViewById(R.id.edittext_name);
                CardItem item = new CardItem();
                item.setPrimary(false);
                item.setParentId(cardBean.getLocalId());
                item.setInputType(8);
                // An edited row gets sort order 1 and an untouched row 0.
                boolean change = (Boolean) valueEditText.getTag(R.id.tag_change);
                if (change) {
                    item.setSortOrder(1);
                } else {
                    item.setSortOrder(0);
                }
                int ocrType = (Integer) valueEditText.getTag(R.id.tag_input);
                item.setOcrType(ocrType);
                // Row 0 writes its hidden label to setMobile and its value to setName; any later
                // row writes to setEmail and setPhone, so a later row replaces those values.
                if (index == 0) {
                    //第一行设置姓名
                    cardBean.setMobile(labelTextView.getText().toString());
                    cardBean.setName(valueEditText.getText().toString());
                    item.setValue(cardBean.getName());
                    item.setLabel(cardBean.getMobile());
                } else {
                    //其余行设置英文名
                    cardBean.setEmail(labelTextView.getText().toString());
                    cardBean.setPhone(valueEditText.getText().toString());
                    item.setValue(cardBean.getPhone());
                    item.setLabel(cardBean.getEmail());
                }
                items.add(item);
            }
            cardBean.setPrimaryItems(items);
        }

        // The lists are swapped between names on the way out: phoneContainer rows become the
        // emails list, emailContainer rows the addresses and imContainer rows the urls, matching
        // how refreshItems filled them.
        List<CardItem> emails = collectItems(new ArrayList<CardItem>(), phoneContainer);
        List<CardItem> addresses = collectItems(new ArrayList<CardItem>(), emailContainer);
        List<CardItem> ims = collectItems(new ArrayList<CardItem>(), imContainer);
        cardBean.setEmails(emails);
        cardBean.setAddresses(addresses);
        cardBean.setUrls(ims);
        return cardBean;
    }

    /**
     * Appends one item per row into items and returns the same list; an empty or null container
     * returns it unchanged.
     */
    private List<CardItem> collectItems(List<CardItem> items, LinearLayout parentLayout) {
        if (parentLayout == null || parentLayout.getChildCount() <= 0) {
            return items;
        }
        for (int index = 0; index < parentLayout.getChildCount(); index++) {
            TextView labelTextView = (TextView) parentLayout.getChildAt(index).findViewById(R.id.textview_label);
            EditText valueEditText = (EditText) parentLayout.getChildAt(index).findViewById(R.id.edittext_name);
            CardItem item = new CardItem();
            item.setInputType((Integer) labelTextView.getTag(R.id.tag_type));
            item.setLabel(labelTextView.getText().toString());
            // The typed value passes through StringUtils2.stripPlus86 before it is stored or
            // checked for blankness.
            item.setValue(StringUtils2.stripPlus86(valueEditText.getText().toString()));
            // The custom flag set from isPrimary in refreshItems goes back into the primary flag;
            // rows added by the add buttons start with false.
            item.setPrimary((Boolean) labelTextView.getTag(R.id.tag_custom));
            boolean change = (Boolean) valueEditText.getTag(R.id.tag_change);
            if (change) {
                item.setSortOrder(1);
            } else {
                item.setSortOrder(0);
            }
            int ocrType = (Integer) valueEditText.getTag(R.id.tag_input);
            item.setOcrType(ocrType);
            // Rows whose value is blank after stripping are left out, so empty rows added by the
            // add buttons are not saved.
            if (!StringUtils2.isBlank(item.getValue())) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Order matters: rows are rebuilt first and watchers bound last, so loading the card's values
     * does not count as user edits.
     */
    public void setBasicInfoBean(CardInfo cardBean) {
        this.cardBean = cardBean;
        refreshItems();
        invalidate();
        bindAllWatchers();
    }

    /**
     * Each add button appends one empty row, up to 20 per container; the new row is built by
     * addItemView and then given its filter and watcher by index childCount - 1, which is the row
     * just added. At exactly 20 rows a toast reports the limit.
     */
    @Override
    public void onClick(View v) {
        String message = "";
        switch(v.getId()) {
            case R.id.textview_add_mobilephone:
                if (phoneContainer.getChildCount() < 20) {
                    message = getUnusedLabel(0);
                    addItemView(phoneContainer,message,"",phoneContainer.getChildCount(),0,false,3,true);
                    setupEditFilters(1, phoneContainer.getChildCount() - 1);
                    // The watcher is attached after the row is filled with an empty value, so
                    // adding a row does not mark it edited.
                    setupWatchers(1, phoneContainer.getChildCount() - 1);
                    if (listener != null) {
                        // The listener gets an empty text with the section's row type as its add
                        // notice.
                        listener.onTextChanged("", 0);
                    }
                } else if (phoneContainer.getChildCount() == 20) {
                    ToastUtils.showToast(context, context.getString(
                            R.string.card_info_add_max,
                            "20",
                            context.getString(R.string.card_info_mobilephone_hint)));
                }
                break;
            case R.id.textview_add_email:
                // Here the label is chosen before the size check, unlike the phone case, which
                // chooses it only when a row will be added.
                message = getUnusedLabel(11);
                if (emailContainer.getChildCount() < 20) {
                    addItemView(emailContainer,message,"",emailContainer.getChildCount(),11,false,3,true);
                    setupEditFilters(2, emailContainer.getChildCount()-1);
                    setupWatchers(2,emailContainer.getChildCount()-1);
                    if (listener != null) {
                        listener.onTextChanged("", 11);
                    }
                } else if (emailContainer.getChildCount() == 20) {
                    ToastUtils.showToast(context, context.getString(
                            R.string.card_info_add_max,
                            "20",
                            context.getString(R.string.card_edit_bottom_menu_email)));
                }
                break;
            case R.id.textview_add_im:
                message = getUnusedLabel(10);
                if (imContainer.getChildCount() < 20) {
                    addItemView(imContainer,message,"",imContainer.getChildCount(),10,false,3,true);
                    setupEditFilters(3, imContainer.getChildCount() - 1);
                    setupWatchers(3, imContainer.getChildCount() - 1);
                    if (listener != null) {
                        listener.onTextChanged("", 10);
                    }
                } else if (imContainer.getChildCount() == 20) {
                    ToastUtils.showToast(context, context.getString(
                            R.string.card_info_add_max,
                            "20",
                            context.getString(R.string.card_edit_bottom_menu_im)));
                }
                break;
        }
    }

    /**
     * Joins the text of every non-custom label in the section into one string, then returns the
     * first entry of the type's array that does not appear in it as a substring; the last array
     * entry is never checked in that loop.
     */
    private String getUnusedLabel(int type) {
        String labelsUsed = "";
        switch(type) {
            case 0:
                for (int index=0; index < phoneContainer.getChildCount(); index++) {
                    TextView textView = (TextView) phoneContainer.getChildAt(index).findViewById(R.id.textview_label);
                    boolean custom = (Boolean) textView.getTag(R.id.tag_custom);
                    if (!custom) {
                        labelsUsed = labelsUsed + textView.getText().toString();
                    }
                }
                // For example with entries A, B and C and one row labelled A, the loop returns B;
                // with rows A and B it finds nothing and the fallback below is reached.
                for (int index = 0; index < phoneTypes.length-1; index++) {
                    if (!labelsUsed.contains(phoneTypes[index])) {
                        return phoneTypes[index];
                    }
                }
                break;
            case 11:
                for (int index=0; index < emailContainer.getChildCount(); index++) {
                    TextView textView = (TextView) emailContainer.getChildAt(index).findViewById(R.id.textview_label);
                    boolean custom = (Boolean) textView.getTag(R.id.tag_custom);
                    if (!custom) {
                        labelsUsed = labelsUsed + textView.getText().toString();
                    }
                }
                for (int index = 0; index < emailTypes.length-1; index++) {
                    if (!labelsUsed.contains(emailTypes[index])) {
                        return emailTypes[index];
                    }
                }
                break;
            case 10:
                for (int index=0; index < imContainer.getChildCount(); index++) {
                    TextView textView = (TextView) imContainer.getChildAt(index).findViewById(R.id.textview_label);
                    boolean custom = (Boolean) textView.getTag(R.id.tag_custom);
                    if (!custom) {
                        labelsUsed = labelsUsed + textView.getText().toString();
                    }
                }
                for (int index = 0; index < imTypes.length-1; index++) {
                    if (!labelsUsed.contains(imTypes[index])) {
                        return imTypes[index];
                    }
                }
                break;
        }
        // When the guard passes, the first array entry is returned for the three known types; any
        // other type returns null.
        if (StringUtils2.isBlank((String) null)) {
            switch(type) {
                case 0:
                    return phoneTypes[0];
                case 11:
                    return emailTypes[0];
                case 10:
                    return imTypes[0];
            }
        }
        return null;
    }

    /**
     * Detaches watchers, empties the containers and drops references; the watchers' null checks on
     * the containers cover any callback after this, but other methods still expect the containers.
     */
    public void release() {
        unbindWatchers();
        nameContainer.removeAllViews();
        phoneContainer.removeAllViews();
        emailContainer.removeAllViews();
        imContainer.removeAllViews();
        nameContainer = null;
        phoneContainer = null;
        emailContainer = null;
        imContainer = null;
        addEmailView = null;
        addImView = null;
        addPhoneView = null;
        imDividerView = null;
        phoneTypes = null;
        emailTypes = null;
        imTypes = null;
    }

    /**
     * Watcher for phone rows that first lets the PhoneNumberFormatWatcher superclass handle the
     * change, then reports the text and marks the row as edited.
     */
    private class ItemWatcher extends PhoneNumberFormatWatcher {
        int type;
        int position;
        public ItemWatcher(Context context, int type, int position) {
            super(context, type, position);
            this.type = type;
            this.position = position;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The superclass runs before the listener is told, so the listener receives the text
            // after the superclass has handled it.
            super.afterTextChanged(editable);
            if (listener != null) {
                listener.onTextChanged(editable.toString(), type);
            }
            if (type == 0) {
                if (phoneContainer != null && phoneContainer.getChildCount() > position) {
                    ClearEditText editText = (ClearEditText)phoneContainer.getChildAt(position).findViewById(R.id.edittext_name);
                    editText.setTag(R.id.tag_change, true);
                    int ocrType = (Integer) editText.getTag(R.id.tag_input);
                    // In the scan department an ocrType of 1 becomes 2 on the first edit; other
                    // ocrType values are kept.
                    if (cardBean.getDepartment().equals("scan") && ocrType == 1) {
                        editText.setTag(R.id.tag_input, 2);
                    }
                }
            }
        }
    }

    /**
     * Watcher for name, email and IM rows; position is updated by updateItemTags so it names the
     * current row.
     */
    private class ItemTextWatcher implements TextWatcher {
        int type;
        int position;

        public ItemTextWatcher(int type, int index) {
            this.type = type;
            this.position = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.debug("afterTextChanged", "s= " + s.toString());
            if (listener != null) {
                listener.onTextChanged(s.toString(), type);
            }
            if (type == 8) {
                // updateItemTags renumbers position after a deletion; the bounds check skips rows
                // that no longer exist.
                if (nameContainer != null && nameContainer.getChildCount() > position) {
                    ClearEditText editText = (ClearEditText) nameContainer.getChildAt(position).findViewById(R.id.edittext_name);
                    editText.setTag(R.id.tag_change, true);
                    // Name rows differ from email and IM rows here: in the scan department their
                    // ocrType becomes 2 whatever its current value.
                    if (cardBean.getDepartment().equals("scan")) {
                        editText.setTag(R.id.tag_input, 2);
                    }
                }
            } else if (type == 11) {
                if (emailContainer != null && emailContainer.getChildCount() > position) {
                    ClearEditText editText = (ClearEditText) emailContainer.getChildAt(position).findViewById(R.id.edittext_name);
                    editText.setTag(R.id.tag_change, true);
                    int ocrType = (Integer) editText.getTag(R.id.tag_input);
                    // Email rows switch ocrType from 1 to 2 only in the scan department, the same
                    // rule as phone and IM rows.
                    if (cardBean.getDepartment().equals("scan") && ocrType == 1) {
                        editText.setTag(R.id.tag_input, 2);
                    }
                }
            } else if (type == 10) {
                if (imContainer != null && imContainer.getChildCount() > position) {
                    ClearEditText editText = (ClearEditText) imContainer.getChildAt(position).findViewById(R.id.edittext_name);
                    editText.setTag(R.id.tag_change, true);
                    int ocrType = (Integer) editText.getTag(R.id.tag_input);
                    if (cardBean.getDepartment().equals("scan") && ocrType == 1) {
                        editText.setTag(R.id.tag_input, 2);
                    }
                }
            }
        }
    }

    /**
     * When the activity has a focused view, the touch only hides the soft keyboard and returns
     * that call's result; otherwise normal handling applies. The context must be an Activity for
     * the casts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        InputMethodManager imm = null;
        if (((Activity)context).getCurrentFocus() != null) {
            imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * onTextChanged gets the typed text with the row type, an empty text with the type when a row
     * is added, or null with -1 after a deletion; onItemClick gets the type and index stored on a
     * tapped label.
     */
    public interface EditListener {
        public void onTextChanged(String text, int typeIndex);
        void onItemClick(int type, int index);
    }

    /**
     * Needed before rows are tapped, since label clicks call the listener directly.
     */
    public void setListener(EditListener listener) {
        this.listener = listener;
    }
}
