/*
 * Lays out a vertical card editor: child 0 is a BasicInfoEditView, the children between it and the
 * last are CardCompanyEditView editors, and the last child is the add-company row. It listens to
 * both editor kinds. A label tap or an add request opens an ActionPopup of preset labels or
 * company field kinds. The pick, or free text from CustomEditDialog, is written into the target
 * row's label and hint, or adds a row to a company editor. The popup's target and list size are
 * kept in fields that the selection callback and the custom-label dialog read later, so each popup
 * replaces the previous target. getCardBean and validateCard gather and check the edited data,
 * canAddField caps each company field kind at 20 rows overall, and ChangeListener hears about
 * edits.
 */
package com.telnero.ecard.view.cards.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.view.cards.widget.popup.ActionPopup;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements both editor listener interfaces, so basic-info rows and company editors report text
 * edits, label taps and add requests back to this view.
 */
public class CardEditView extends LinearLayout implements
        BasicInfoEditView.EditListener,
        CardCompanyEditView.EditListener
{
    private Context context;
    private CardInfo cardBean;

    /**
     * Added as child 0 by both setupViews and setCardData; popup code reaches straight into its
     * phone, email, IM and name containers to read and relabel rows.
     */
    public BasicInfoEditView basicInfoView;

    private ActionPopup popupList;
    private int selectedOption;
    /**
     * Size of the latest popup list: the preset array length, or one more when the row's current
     * custom label was put first; reset to the preset length after a preset is applied.
     */
    private int optionCount;
    /**
     * fieldType, itemIndex and valueIndex record the target of the latest showOptionPopup call;
     * the popup callback and the custom-label dialog both read them afterwards, so only one target
     * is tracked at a time.
     */
    private int fieldType;
    private int itemIndex;
    private int valueIndex;
    private CustomEditDialog.CustomEditDialogBuilder customDialog;
    private ChangeListener changeListener;

    /**
     * Label lists per field kind, loaded from string-array resources in the constructor and set to
     * null by releaseViews.
     */
    String[] companyOptions;
    String[] nameOptions;
    String[] phoneOptions;
    String[] telephoneOptions;
    String[] faxOptions;
    String[] emailOptions;
    String[] imOptions;


    /**
     * Per-kind row totals summed over all company editors; canAddField and recountFields zero and
     * rebuild them from the editors' child layouts, so they are current only right after one of
     * those calls.
     */
    int departmentCount = 0;
    int jobCount = 0;
    int companyCount = 0;
    int addressCount = 0;
    int telephoneCount = 0;
    int faxCount = 0;
    int websiteCount = 0;
    int emailCount = 0;


    /**
     * Called with true after edits, label changes and added editors; this class never passes
     * false.
     */
    public interface ChangeListener{
        void notifyChanged(boolean isChanged);
    }

    public CardEditView(Context context) {
        this(context, null);
    }

    /**
     * Runs before setCardData, so cardBean is still null here and the first layout is an empty
     * basic view, one blank company editor and the add row.
     */
    public CardEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadOptionArrays();
        setupViews();
    }

    /**
     * type picks the list (-1 company field kinds, 8 name, 0 phone, 11 email, 10 IM); companyItem
     * is a company editor's child index and valueItem a row index inside the basic view's
     * container for that type.
     */
    private void showOptionPopup(int type, int companyItem, int valueItem) {
        // Closes the keyboard first so it does not sit over the bottom popup.
        hideKeyboard();
        this.fieldType = type;
        this.itemIndex = companyItem;
        this.valueIndex = valueItem;

        List<String> contentList = new ArrayList<>();
        // Any type without a case below keeps the name list and preselects entry 0.
        String[] options = nameOptions;
        int defaultSelectedIndex = 0;

        switch (type) {
            case -1: // company fields
                options = companyOptions;
                // -1 means nothing is preselected in the company field list.
                defaultSelectedIndex = -1;
                break;
            case 8: // name
                options = nameOptions;
                defaultSelectedIndex = 0;
                break;
            case 0: // phone
                // Reads the label of row valueItem; the cast of the tag_custom tag requires every
                // label in this container to carry that Boolean tag.
                LinearLayout phoneRow = (LinearLayout) basicInfoView.phoneContainer
                        .getChildAt(valueItem);
                TextView label = (TextView) phoneRow.findViewById(R.id.textview_label);
                String labelText = label.getText().toString();
                boolean isCustom = (Boolean) label.getTag(R.id.tag_custom);
                // A custom label goes at index 0 ahead of all presets, so the list grows by one:
                // with 4 presets the list has 5 entries and preset i sits at position i+1.
                if (isCustom) {
                        String[] customOptions = new String[phoneOptions.length + 1];
                        customOptions[0] = labelText;
                        for (int i = 1; i < phoneOptions.length + 1; i++) {
                                customOptions[i] = phoneOptions[i - 1];
                        }
                        options = customOptions;
                        defaultSelectedIndex = 0;
                } else {
                        options = phoneOptions;
                        defaultSelectedIndex = 0;
                        // Otherwise the preset equal to the current label is preselected, or index
                        // 0 if none matches.
                        for (int i = 0; i < phoneOptions.length; i++) {
                                if (labelText.equals(phoneOptions[i])) {
                                        defaultSelectedIndex = i;
                                        break;
                                }
                        }
                }
                break;
            case 11: // email
                // Same steps as the phone case, against the email container and the email presets.
                LinearLayout emailRow = (LinearLayout) basicInfoView.emailContainer
                        .getChildAt(valueItem);
                TextView emailLabel = (TextView) emailRow.findViewById(R.id.textview_label);
                String emailLabelText = emailLabel.getText().toString();
                boolean isEmailCustom = (Boolean) emailLabel.getTag(R.id.tag_custom);
                if (isEmailCustom) {
                        String[] customOptions = new String[emailOptions.length + 1];
                        customOptions[0] = emailLabelText;
                        for (int i = 1; i < emailOptions.length + 1; i++) {
                                customOptions[i] = emailOptions[i - 1];
                        }
                        options = customOptions;
                        defaultSelectedIndex = 0;
                } else {
                        options = emailOptions;
                        defaultSelectedIndex = 0;
                        for (int i = 0; i < emailOptions.length; i++) {
                                if (emailLabelText.equals(emailOptions[i])) {
                                        defaultSelectedIndex = i;
                                        break;
                                }
                        }
                }
                break;
            case 10: // instant messaging
                // Same steps as the phone case, against the IM container and the IM presets.
                LinearLayout imRow = (LinearLayout) basicInfoView.imContainer
                        .getChildAt(valueItem);
                TextView imLabel = (TextView) imRow.findViewById(R.id.textview_label);
                String imLabelText = imLabel.getText().toString();
                boolean isImCustom = (Boolean) imLabel.getTag(R.id.tag_custom);
                if (isImCustom) {
                        String[] customOptions = new String[imOptions.length + 1];
                        customOptions[0] = imLabelText;
                        for (int i = 1; i < imOptions.length + 1; i++) {
                                customOptions[i] = imOptions[i - 1];
                        }
                        options = customOptions;
                        defaultSelectedIndex = 0;
                } else {
                        options = imOptions;
                        defaultSelectedIndex = 0;
                        for (int i = 0; i < imOptions.length; i++) {
                                if (imLabelText.equals(imOptions[i])) {
                                        defaultSelectedIndex = i;
                                        break;
                                }
                        }
                }
                break;
        }

        Collections.addAll(contentList, options);
        // hasCapacity compares this size with the preset array length to learn whether a custom
        // entry was prepended.
        optionCount = contentList.size();
        popupList = new ActionPopup(context, contentList);
        popupList.setSelectedIndex(defaultSelectedIndex);
        popupList.setItemSelectListener(new ActionPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                popupList.setSelectedIndex(position);
                popupList.dismiss();
                selectedOption = position;

                // For the handled types this is true only when the list carries the prepended
                // custom label; for company (-1) and name (8) lists the count equals the preset
                // length, so it is false.
                boolean canAddTag = hasCapacity(fieldType, optionCount, position);

                // Picking position 0 while the custom label is first re-selects the label already
                // shown, so nothing is applied; e.g. in a 5-entry custom list, 0 is ignored and 3
                // goes on to apply preset 2.
                if (!canAddTag || position != 0) {
                         handleOptionChosen(itemIndex, fieldType, valueIndex, position, canAddTag);
                }
            }
        });
        // Anchored at the bottom of this view's window.
        popupList.showAtLocation(CardEditView.this, Gravity.BOTTOM, 0, 0);
    }

    /**
     * For -1 every entry, the last one included, is applied at once; for label lists every entry
     * but the last goes to applyOptionValue with no custom label.
     */
    private void handleOptionChosen(int companyItem, int type, int valueItem, int position, boolean canAddTag) {
        // the last entry of a label list opens the custom label dialog
        if (position == optionCount - 1 && type != -1) {
                showCustomInputDialog();
        } else {
                applyOptionValue(companyItem, type, valueItem, position, canAddTag, null);
        }
    }

    /**
     * A non-null customLabel wins over position; otherwise canAddTag tells whether position is
     * shifted by one against the preset array. Types with no case here, such as 8, only notify the
     * listener.
     */
    private void applyOptionValue(
            int companyItem,
            int type,
            int valueItem,
            int position,
            boolean canAddTag,
            String customLabel
    ) {
        switch (type) {
            case 0: {
                // Label and input both come from row valueItem of the phone container, so that row
                // must exist.
                TextView labelView = (TextView) basicInfoView.phoneContainer
                        .getChildAt(valueItem)
                        .findViewById(R.id.textview_label);
                ClearEditText contentView = (ClearEditText) basicInfoView.phoneContainer
                        .getChildAt(valueItem)
                        .findViewById(R.id.edittext_name);
                // custom label
                if (customLabel != null) {
                    labelView.setTag(R.id.tag_custom, true);
                    labelView.setText(customLabel);
                    // The hint is formatted from card_info_hint_edit with the custom label and the
                    // phone field name.
                    contentView.setHint(getResources().getString(R.string.card_info_hint_edit,
                            customLabel, getResources().getString(R.string.mobile_phone_no)));
                } else {
                        // general label
                        if (canAddTag) {
                                // position - 1 undoes the shift from the prepended custom label:
                                // position 3 maps to phoneOptions[2].
                                labelView.setText(phoneOptions[position - 1]);
                                contentView.setHint(getResources().getString(R.string
                                        .card_info_hint_edit, phoneOptions[position - 1], getResources().getString(R.string.mobile_phone_no)));
                        } else {
                                // No custom entry in the list, so position indexes the presets
                                // directly and the hint's second argument is empty.
                                labelView.setText(phoneOptions[position]);
                                contentView.setHint(getResources().getString(R.string
                                        .card_info_hint_edit, phoneOptions[position], ""));
                        }
                        optionCount = phoneOptions.length;
                        // Clearing tag_custom makes the next popup for this row list only the
                        // presets.
                        labelView.setTag(R.id.tag_custom, false);
                }
            }
                break;
            case 11:
            {
                // Same steps as the phone case; the email field name goes into the hint for custom
                // and shifted picks.
                TextView labelView = (TextView) basicInfoView.emailContainer
                        .getChildAt(valueItem)
                        .findViewById(R.id.textview_label);
                ClearEditText contentView = (ClearEditText) basicInfoView.emailContainer
                        .getChildAt(valueItem)
                        .findViewById(R.id.edittext_name);
                // custom label
                if (customLabel != null) {
                    labelView.setTag(R.id.tag_custom, true);
                    labelView.setText(customLabel);
                    contentView.setHint(getResources().getString(R.string.card_info_hint_edit,
                            customLabel, getResources().getString(R.string.card_edit_bottom_menu_email)));
                } else {
                        // general label
                        if (canAddTag) {
                                labelView.setText(emailOptions[position - 1]);
                                contentView.setHint(getResources().getString(R.string
                                        .card_info_hint_edit, emailOptions[position - 1], getResources().getString(R.string.card_edit_bottom_menu_email)));
                        } else {
                                labelView.setText(emailOptions[position]);
                                contentView.setHint(getResources().getString(R.string
                                        .card_info_hint_edit, emailOptions[position], ""));
                        }
                        optionCount = emailOptions.length;
                        labelView.setTag(R.id.tag_custom, false);
                }
            }
                break;

            case 10:
                // IM hints never carry a field name; only the label text changes.
                TextView rmLabelView = (TextView) basicInfoView.imContainer
                        .getChildAt(valueItem)
                        .findViewById(R.id.textview_label);
                ClearEditText contentView = (ClearEditText) basicInfoView.imContainer
                        .getChildAt(valueItem)
                        .findViewById(R.id.edittext_name);
                // custom label
                if (customLabel != null) {
                    rmLabelView.setTag(R.id.tag_custom, true);
                    rmLabelView.setText(customLabel);
                    contentView.setHint(getResources().getString(R.string.card_info_hint_edit,
                            customLabel, ""));
                } else {
                        // general label
                        if (canAddTag) {
                                rmLabelView.setText(imOptions[position - 1]);
                                contentView.setHint(getResources().getString(R.string
                                        .card_info_hint_edit, imOptions[position - 1], ""));
                        } else {
                                rmLabelView.setText(imOptions[position]);
                                contentView.setHint(getResources().getString(R.string.card_info_hint_edit,
                                    imOptions[position], ""));
                        }
                        optionCount = imOptions.length;
                        rmLabelView.setTag(R.id.tag_custom, false);
                }
                break;
            case -1:

                // companyItem is the child index of the company editor that asked to add a field,
                // as handed in by onAddRequested.
                CardCompanyEditView companyEditLayout = (CardCompanyEditView) getChildAt(companyItem);

                // The pick is matched by its display text against string resources, so the company
                // option array has to use these same strings; an entry that matches none adds no
                // row but still notifies the listener.
                String companyValue = companyOptions[position];

                if(companyValue.equals(context.getString(R.string.card_info_company))) {
                    // Each kind maps to a numeric code shared by canAddField and addNewItem
                    // (company 9, department 2, job 3, telephone 1, fax 4, email 5, address 7,
                    // website 6); at the cap a toast names the kind and the limit of 20.
                    if (canAddField(9))
                        companyEditLayout.addNewItem(9);
                    else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_info_company)));
                }
                else if(companyValue.equals(context.getString(R.string.card_info_department))) {
                    if (canAddField(2))
                         companyEditLayout.addNewItem(2);
                    else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_info_department)));
                }
                else if(companyValue.equals(context.getString(R.string.card_info_job))) {
                    if (canAddField(3))
                        companyEditLayout.addNewItem(3);
                   else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_info_job)));
                }
                else if(companyValue.equals(context.getString(R.string.card_edit_bottom_menu_telephone))) {
                    if (canAddField(1))
                        companyEditLayout.addNewItem(1);
                   else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_edit_bottom_menu_telephone)));
                }
                else if(companyValue.equals(context.getString(R.string.card_edit_bottom_menu_fax))) {
                    if (canAddField(4))
                        companyEditLayout.addNewItem(4);
                   else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_edit_bottom_menu_fax)));
                }
                else if(companyValue.equals(context.getString(R.string.card_edit_bottom_menu_email))) {
                    if (canAddField(5))
                        companyEditLayout.addNewItem(5);
                    else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_edit_bottom_menu_email)));
                }
                else if(companyValue.equals(context.getString(R.string.card_info_address))) {
                    if (canAddField(7))
                        companyEditLayout.addNewItem(7);
                   else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_info_address)));
                }
                else if(companyValue.equals(context.getString(R.string.card_info_website))) {
                    if (canAddField(6))
                        companyEditLayout.addNewItem(6);
                   else
                        ToastUtils.showToast(context, context.getResources().getString(R.string.card_info_add_max, "20", context.getString(R.string.card_info_website)));
                }
                break;
        }

        // Reached for every applied choice, including labels typed into the custom dialog.
        if (changeListener != null) {
            changeListener.notifyChanged(true);
        }
    }

    /**
     * True when count exceeds the type's preset length, which for the label lists means the popup
     * held an extra custom entry; position is not read. E.g. 4 phone presets and count 5 give
     * true, count 4 gives false; unknown types give true for any positive count.
     */
    private boolean hasCapacity(int type, int count, int position){
        boolean isCapacity = false;
        switch (type) {
            case 8:
                isCapacity = nameOptions.length < count ? true : false;
                break;
            case 0:
                isCapacity = phoneOptions.length < count ? true : false;
                break;
            case 11:
                isCapacity = emailOptions.length < count ? true : false;
                break;
            case -1:
                isCapacity = companyOptions.length < count ? true : false;
                break;
            case 10:
                isCapacity = imOptions.length < count ? true : false;
                break;
            default:
                isCapacity = 0 < count ? true : false;
                break;
        }
        return isCapacity;
    }

    /**
     * Must run before any popup is built, since showOptionPopup and applyOptionValue index these
     * arrays.
     */
    private void loadOptionArrays() {
        companyOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_company_array);
        nameOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_name_array);
        phoneOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_phone_array);
        telephoneOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_telephone_array);
        faxOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_fax_array);
        emailOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_email_array);
        imOptions = context.getResources().getStringArray(R.array.card_edit_bottom_menu_im_array);
    }

    /**
     * Builds the child order basic view, company editors, add row, which every loop over children
     * 1 to count-2 depends on.
     */
    private void setupViews() {
        setOrientation(VERTICAL);
        invalidate();
        addBasicInfoView();
        addCompanyItems();
        addAddButton();
    }

    private void addAddButton(){
        // Inflated without attaching so that addView can append it as the last child.
        View addView = LayoutInflater.from(context).inflate(R.layout.layout_card_company_add, this, false);
        TextView tvAdd = (TextView) addView.findViewById(R.id.textview_add_company);
        tvAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 22 children means 1 basic view, 20 company editors and the add row, which caps
                // company editors at 20.
                if(getChildCount() == 22)
                    ToastUtils.showToast(context, context.getString(R.string.card_info_add_max, "20", context.getString(R.string.card_info_company)));
                else
                    addCompanyItem(getChildCount() - 2);
            }
        });
        addView(addView);
    }

    private void addBasicInfoView() {
        // An existing instance is kept, so after removeAllViews setCardData re-adds the same basic
        // view with the new data.
        if(basicInfoView == null) {
            basicInfoView = new BasicInfoEditView(context);
        }

        basicInfoView.setListener(this);
        basicInfoView.setBasicInfoBean(cardBean);
        addView(basicInfoView);
    }

    private void addCompanyItems(){
        // One editor per stored company; with a null card or no companies a single blank editor is
        // added, so at least one editor is always present.
        if(cardBean != null && cardBean.getCompanies() != null && cardBean.getCompanies().size() > 0) {
            for (int i = 0; i < cardBean.getCompanies().size(); i++) {
                // getChildCount() is the index this editor takes once added; the flag is whether
                // the card's department value equals "scan".
                CardCompanyEditView item = new CardCompanyEditView(context, getChildCount(), cardBean.getDepartment().equals("scan"), this);
                item.setCompanyInfoBean(cardBean.getCompanies().get(i));
                addView(item);
            }
        } else {
            CardCompanyEditView item = new CardCompanyEditView(context, getChildCount(), false, this);
            item.setCompanyInfoBean(null);
            addView(item);
        }
    }

    @Override
    public void onDataChanged() {
        // Any change reported by a company editor is forwarded as a change.
        if (changeListener != null) {
            changeListener.notifyChanged(true);
        }
    }

    /**
     * Only the confirm callback acts, applying the typed text to the row recorded by the most
     * recent showOptionPopup call; cancelling leaves the label as it was.
     */
    private void showCustomInputDialog() {
        customDialog = new CustomEditDialog.CustomEditDialogBuilder(context, 20);
        customDialog.setMessage(R.string.card_edit_bottom_menu_custom);
        customDialog.setHint(R.string.extend_personalpage_request_write);

        CustomEditDialog.InputCallback neg = new CustomEditDialog.InputCallback() {
            @Override
            public void onInputConfirm(String text) {
                // no-op
            }
        };
        CustomEditDialog.InputCallback pos = new CustomEditDialog.InputCallback() {
            @Override
            public void onInputConfirm(String text) {
                // position 0 and canAddTag true are not read on the custom path, because
                // customLabel is non-null.
                applyOptionValue(itemIndex, fieldType, valueIndex, 0, true, text);
            }
        };
        customDialog.setNegativeButton(null, neg);
        customDialog.setPositiveButton(null, pos);
        customDialog.create(true).show();

        // The keyboard is requested 600 ms after show, so the request comes once the dialog is on
        // screen.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                customDialog.showKeyboard();
            }
        }, 600);
    }

    /**
     * Uses the window token of the first name row's input, which requires the name container to
     * hold at least one row.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context
                .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View nameRow = basicInfoView.nameContainer.getChildAt(0);
        EditText etName = (EditText) nameRow.findViewById(R.id.edittext_name);
        imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
    }

    @Override
    public void onTextChanged(String text, int id) {
        // Every text edit in a child editor counts as a change.
        if (changeListener != null) {
            changeListener.notifyChanged(true);
        }
    }

    @Override
    public void onFieldChanged(String text, int id, int type) {
        // Starts true and turns false at the first company editor with no non-blank value.
        boolean isSpaceCard = true;
        // With no company editors the loop finds none empty, so the listener is notified.
        for (int i = 1; i < getChildCount() - 1; i++) {
            CardCompanyEditView item = (CardCompanyEditView) getChildAt(i);
            if(!item.hasAnyValue(item.getCompanyInfoBeans())) {
               isSpaceCard = false;
               break;
            }
        }

        if(isSpaceCard) {
            if (changeListener != null) {
                changeListener.notifyChanged(true);
            }
        } else if(cardBean.getLocalId() > 0) {
            if (changeListener != null) {
                changeListener.notifyChanged(true);
            }
        }
    }

    /**
     * Returns true at the first non-blank email, phone, fax, address, website, job or name entry;
     * departments are not examined, every list must be non-null, and only blank or empty lists
     * give false.
     */
    public boolean hasAnyValue(Company companyInfo){

        List<CardItem> emails = companyInfo.getEmails();
        List<CardItem> telephones = companyInfo.getPhones();
        List<CardItem> faxes = companyInfo.getFaxes();
        List<CardItem> addresses = companyInfo.getAddresses();
        List<CardItem> websites = companyInfo.getWebsites();
        List<CardItem> jobs = companyInfo.getJobs();
        List<CardItem> names = companyInfo.getNames();

        for(int i = 0; i < emails.size(); i++) {
            String value = emails.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }

        for(int i = 0; i < telephones.size(); i++) {
            String value = telephones.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }

        for(int i = 0; i < faxes.size(); i++) {
            String value = faxes.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }

        for(int i = 0; i < addresses.size(); i++) {
            String value = addresses.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }

        for(int i = 0; i < websites.size(); i++) {
            String value = websites.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }

        for(int i = 0; i < jobs.size(); i++) {
            String value = jobs.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }

        for(int i = 0; i < names.size(); i++) {
            String value = names.get(i).getValue();
            if(!StringUtils2.isBlank(value))
                return true;
        }
        return false;
    }

    /**
     * Builds the card through getCardBean, requires some content, then checks formats in a fixed
     * order and stops at the first failure with its own toast; returns true only when every check
     * passes.
     */
    public boolean validateCard() {
        boolean isValid = false;

        hideKeyboard();

        // The local variable shadows the cardBean field, so the checks see the editor's current
        // contents, not the card passed to setCardData.
        CardInfo cardBean = getCardBean();
        List<Company> companies = cardBean.getCompanies();

        if(companies != null)
        for(int i = 0; i < companies.size(); i++) {
            Company companyItem = companies.get(i);
            if(hasAnyValue(companyItem) && companyItem.getWebsites() != null && companyItem.getWebsites().size() > 0)
            {

            }
        }

        // A non-blank name or phone is enough content.
        if ((StringUtils2.isBlank(cardBean.getName()) && StringUtils2.isBlank(cardBean.getPhone()))) {

        } else {
            isValid = true;
        }

        // Any email, address or URL entry also counts, even a blank one, because only the list
        // size is tested.
        if (cardBean.getEmails() != null && cardBean.getEmails().size() > 0) {
            isValid = true;
        } else {
            if (cardBean.getAddresses() != null && cardBean.getAddresses().size() > 0) {
                isValid = true;
            } else {
                if (cardBean.getUrls() != null && cardBean.getUrls().size() > 0) {
                    isValid = true;
                }
            }
        }

        // valid company item
        if(companies != null)
            for(int i = 0; i < companies.size(); i++) {
                // A non-empty list of any kind in any company also counts; the loop stops at the
                // first such company.
                Company company = companies.get(i);

                if(company.getEmails() != null && company.getEmails().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getPhones() != null && company.getPhones().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getFaxes() != null && company.getFaxes().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getDepartments() != null && company.getDepartments().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getNames() != null && company.getNames().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getAddresses() != null && company.getAddresses().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getWebsites() != null && company.getWebsites().size() > 0) {
                    isValid = true;
                    break;
                }

                if(company.getJobs() != null && company.getJobs().size() > 0) {
                    isValid = true;
                    break;
                }
            }

        // No content at all: a toast is shown and control falls through to return false.
        if (!isValid) {
            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_null));
        }
        else {
            // check name
            if (StringUtils2.isEmoji(cardBean.getName())) {
                ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_name_error_toast));
                return false;
            }
            // check enname
            if (!StringUtils2.isBlank(cardBean.getPhone())) {
                if (StringUtils2.isEmoji(cardBean.getPhone())) {
                    ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_enname_error_toast));
                    return false;
                }
            }
            // check phone
            for (int i = 0; i < cardBean.getEmails().size(); i++) {
                    if (!StringUtils2.isPhoneChars(cardBean.getEmails().get(i).getValue())) {
                        ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_phone_error_toast));
                        return false;
                    }
            }

            // check email
            for (int i = 0; i < cardBean.getAddresses().size(); i++) {
                // Non-blank entries of getAddresses() must be emoji-free and pass isEmail.
                if (!StringUtils2.isBlank(cardBean.getAddresses().get(i).getValue()) && (StringUtils2.isEmoji(cardBean.getAddresses().get(i).getValue())
                        || !StringUtils2.isEmail(cardBean.getAddresses().get(i).getValue()))) {
                    ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_email_error_toast));
                    return false;
                }
            }

            // check company name
            if(companies != null)
                for(int i = 0; i < companies.size(); i++) {
                    // Per company, emails, phones, faxes and names must be emoji-free, departments
                    // and addresses must pass isPhoneChars, and websites must be emoji-free
                    // emails; blank values are skipped in each check.
                    Company company = companies.get(i);

                    for(int j = 0; j < company.getEmails().size(); j++) {
                        String value = company.getEmails().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && StringUtils2.isEmoji(value)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_company_error_toast));
                            return false;
                        }
                    }

                    // check department name
                    for (int j = 0; j < company.getPhones().size(); j++) {
                        String value = company.getPhones().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && StringUtils2.isEmoji(value)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_department_error_toast));
                            return false;
                        }
                    }

                    // check title name
                    for (int j = 0; j < company.getFaxes().size(); j++) {
                        String value = company.getFaxes().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && StringUtils2.isEmoji(value)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_title_error_toast));
                            return false;
                        }
                    }

                    for (int j = 0; j < company.getNames().size(); j++) {
                        String value = company.getNames().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && StringUtils2.isEmoji(value)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_address_error_toast));
                            return false;
                        }
                    }

                    for(int j = 0; j < company.getDepartments().size(); j++) {
                        String value = company.getDepartments().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && !StringUtils2.isPhoneChars(value)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_telephone_error_toast));
                            return false;
                        }
                    }

                    for(int j = 0; j < company.getAddresses().size(); j++) {
                        String value = company.getAddresses().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && !StringUtils2.isPhoneChars(value)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_fax_error_toast));
                            return false;
                        }
                    }

                    for(int j = 0; j < company.getWebsites().size(); j++) {
                        String value = company.getWebsites().get(j).getValue();
                        if(!StringUtils2.isBlank(value) && (StringUtils2.isEmoji(value)
                                || !StringUtils2.isEmail(value))) {
                            ToastUtils.showToast(context, getResources().getString(R.string.card_edit_save_email_error_toast));
                            return false;
                        }
                    }
                }

            // valid
            return true;
        }

        // Reached only when isValid stayed false.
        return false;
    }

    /**
     * Recounts rows of each kind over all company editors and refuses a kind once its total
     * reaches 20; e.g. editors holding 8, 7 and 5 department rows give 20, so code 2 returns
     * false. Codes with no case return true.
     */
    @Override
    public boolean canAddField(int type) {
        departmentCount = 0;
        jobCount = 0;
        companyCount = 0;
        addressCount = 0;
        telephoneCount = 0;
        faxCount = 0;
        websiteCount = 0;
        emailCount = 0;
        // children between the basic info view and the add button are company editors
        for (int i = 1; i < getChildCount() - 1; i++) {
            CardCompanyEditView item = (CardCompanyEditView) getChildAt(i);

            departmentCount += item.departmentLayout.getChildCount();
            jobCount += item.jobLayout.getChildCount();
            companyCount += item.companyLayout.getChildCount();
            addressCount += item.addressLayout.getChildCount();
            telephoneCount += item.telephoneLayout.getChildCount();
            faxCount += item.faxLayout.getChildCount();
            websiteCount += item.websiteLayout.getChildCount();
            emailCount += item.emailLayout.getChildCount();
        }

        boolean canAdd = true;
        switch(type){
            case 9:
                if(companyCount >= 20)
                    canAdd = false;
                break;
            case 2:
                if(departmentCount >= 20)
                    canAdd = false;
                break;
            case 3:
                if(jobCount >= 20)
                    canAdd = false;
                break;
            case 1:
                if(telephoneCount >= 20)
                    canAdd = false;
                break;
            case 4:
                if(faxCount >= 20)
                    canAdd = false;
                break;
            case 7:
                if(addressCount >= 20)
                    canAdd = false;
                break;
            case 5:
                if(emailCount >= 20)
                    canAdd = false;
                break;
            case 6:
                if(websiteCount >= 20)
                    canAdd = false;
                break;
        }
        return canAdd;
    }

    /**
     * Rebuilds every child from card; addCompanyItem and onFieldChanged read cardBean, so this has
     * to run before they are called.
     */
    public void setCardData(CardInfo card, ChangeListener listener) {
        this.cardBean = card;
        this.changeListener = listener;
        removeAllViews();

        addBasicInfoView();
        addCompanyItems();
        addAddButton();
    }

    /**
     * Removes watchers, children and references; after this, setCardData would create a new basic
     * view but the option arrays stay null, so no label popup can be built.
     */
    public void releaseViews() {
        basicInfoView.destroyDrawingCache();
        basicInfoView.release();

        // More than two children means at least one company editor sits between the basic view and
        // the add row.
        if(getChildCount() > 2)
            for(int i = 1; i < getChildCount() - 1; i++) {
                CardCompanyEditView companyItem = (CardCompanyEditView) getChildAt(i);
                companyItem.clearWatchers();
            }

        removeAllViews();

        basicInfoView = null;
        popupList = null;
        companyOptions = null;
        nameOptions = null;
        phoneOptions = null;
        telephoneOptions = null;
        faxOptions = null;
        emailOptions = null;
        imOptions = null;
    }

    /**
     * The editor's argument becomes itemIndex, which applyOptionValue passes to getChildAt, so it
     * must be that editor's child index; -1 selects the company field list.
     */
    @Override
    public void onAddRequested(int type) {
        showOptionPopup(-1, type, -1);
        invalidate();
    }

    public void addCompanyItem(int showType){
        // getChildCount() - 1 is the slot the new editor takes, just before the add row; the flag
        // follows the card's department value as in addCompanyItems.
        CardCompanyEditView view = new CardCompanyEditView(context, getChildCount() - 1, cardBean.getDepartment().equals("scan"), this);
        view.setCompanyInfoBean(null);
        view.setListener(this);
        // Inserting at the add row's index pushes that row down, so it stays the last child.
        addView(view, getChildCount() - 1);
        // Focus goes to the new editor's first field so typing can start at once.
        view.focusFirstField();

        if (changeListener != null) {
            changeListener.notifyChanged(true);
        }

        // Refreshes the per-kind totals now that a new editor's rows are part of the sums.
        recountFields();
    }

    @Override
    public void onItemClick(int type, int itemPosition) {
        showOptionPopup(type, -1, itemPosition);
    }

    /**
     * Same sums as canAddField without the limit check, logging the running department and job
     * totals after each editor.
     */
    private void recountFields(){
        departmentCount = 0;
        jobCount = 0;
        companyCount = 0;
        addressCount = 0;
        telephoneCount = 0;
        faxCount = 0;
        websiteCount = 0;
        emailCount = 0;
        for (int i = 1; i < getChildCount() - 1; i++) {
            CardCompanyEditView item = (CardCompanyEditView) getChildAt(i);
            departmentCount += item.departmentLayout.getChildCount();
            jobCount += item.jobLayout.getChildCount();
            companyCount += item.companyLayout.getChildCount();
            addressCount += item.addressLayout.getChildCount();
            telephoneCount += item.telephoneLayout.getChildCount();
            faxCount += item.faxLayout.getChildCount();
            websiteCount += item.websiteLayout.getChildCount();
            emailCount += item.emailLayout.getChildCount();
            Logger.debug("count", departmentCount + ";" + jobCount);
        }
    }

    public CardInfo getCardBean() {
        // basic info
        CardInfo basicInfo = basicInfoView.getCardBean();
        List<Company> companyList = new ArrayList<Company>();

        if(getChildCount() > 2)
            for(int i = 1; i < getChildCount() - 1; i++) {
                CardCompanyEditView item = (CardCompanyEditView) getChildAt(i);
                Company cardInfo = item.getCompanyInfoBeans();
                // Editors with only blank values are left out of the result.
                if(item.hasAnyValue(cardInfo))
                    companyList.add(cardInfo);
            }

        // When no editor holds a value, setCompanies is not called and the company list from the
        // basic view's card stays as returned.
        if(companyList.size() > 0)
            basicInfo.setCompanies(companyList);
        return basicInfo;
    }

    /**
     * When the activity has a focused view, a touch only hides the keyboard and returns whether it
     * was hidden as the consumed flag; otherwise the default handling runs. The casts require the
     * context to be an Activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (((Activity) context).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
}
