/*
 * Builds an editable company business-card form out of eight vertical layers of inflated rows, one
 * layer per field type, and moves data between those rows and a Company. populate clears the
 * layers and adds one row per CardItem through addItems and addItemView, or a default empty row
 * for the company, department, job, telephone and address layers. getCompanyInfoBeans walks the
 * same layers through collectItems and keeps only the rows with non-blank content. Each row keeps
 * its position, type and flags as view tags, and its TextWatcher remembers a layer type and row
 * position so it can mark that row changed and report edits to the EditListener. Because those
 * positions are fixed inside the watchers, deleting a row renumbers the layer's tags and rebuilds
 * every watcher through rebindWatchers.
 */
package com.telnero.ecard.view.cards.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.view.myself.util.InputLengthFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 企业名片编辑自定义View
 * 编辑内容类型：1电话 2部门 3职位 4传真 5邮箱 6网址 7地址 9公司
 */
public class CardCompanyEditView extends LinearLayout {

    private final String tag = "CardCompanyEditView";
    //上下文
    private Context context;
    //企业信息bean
    private Company companyInfo;
    //卡片类型
    private int cardType;
    //是否是创建名片，非初始编辑
    private boolean isCreating;
    //改变监听
    private EditListener listener;

    //企业层
    public LinearLayout companyLayout;
    //部门层
    public LinearLayout departmentLayout;
    //职位层
    public LinearLayout jobLayout;
    //传真层
    public LinearLayout faxLayout;
    //邮箱层
    public LinearLayout emailLayout;
    //网址层
    public LinearLayout websiteLayout;
    //地址层
    public LinearLayout addressLayout;
    //电话层
    public LinearLayout telephoneLayout;
    //添加企业按钮
    public TextView addCompanyText;

    /**
     * Stores cardType, isCreating and listener before any rows exist, because the row-building
     * code reads them. listener must be non-null here, since addItemView calls canAddField on it.
     * companyInfo is still null at this point, so this first populate always builds the default
     * empty rows. Those rows get no text watchers until rebindWatchers, attachWatcher or
     * setCompanyInfoBean runs.
     */
    @SuppressWarnings("deprecation")
	public CardCompanyEditView(Context context, int cardType, boolean isCreating, EditListener listener) {
        super(context);
        this.context = context;
        this.cardType = cardType;
        this.isCreating = isCreating;
        this.listener = listener;
        // initViews must run first: it inflates the layout and assigns the eight layer fields that
        // populate clears and fills.
        initViews();
        populate();
    }

    /**
     * 输入框改变监听
     */
    private class ItemTextWatcher implements TextWatcher {
        /**
         * Watches one non-telephone row. type picks the layer and index gives the row's position
         * in it, and both are fixed when the watcher is built. The watcher therefore goes stale
         * when rows above it are removed and must then be replaced, as rebindWatchers does.
         */
        int type; //编辑框类型
        int index; //对应层上面的索引

        public ItemTextWatcher( int type, int index) {
            this.type = type;
            this.index = index;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // The listener hears every edit, with the full current text and this view's cardType,
            // before the row's flags are touched.
            if (listener != null) {
                listener.onFieldChanged(s.toString(), cardType, type);
            }
            //编辑框改变,设置标志位为true
            ClearEditText editText = null;
            // Finds the watched row again by its stored position instead of holding the EditText,
            // which is why index has to match the row's current place in its layer. A type not
            // listed below leaves editText null and skips the flag updates.
            switch (type) {
            case 1:
            	editText = (ClearEditText) telephoneLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 2:
            	editText = (ClearEditText) departmentLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 3:
            	editText = (ClearEditText) jobLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 4:
            	editText = (ClearEditText) faxLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 5:
            	editText = (ClearEditText) emailLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 6:
            	editText = (ClearEditText) websiteLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 7:
            	editText = (ClearEditText) addressLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            case 9:
            	editText = (ClearEditText) companyLayout.getChildAt(index).findViewById(R.id.edittext_name);
            	break;
            default: break;
            }
            if (editText != null) {
                // Marks the row as edited; collectItems turns this flag into changeState 1 when
                // the Company is read back.
                editText.setTag(R.id.tag_change, true);
                // addItemView always sets tag_input on a row before any watcher is attached to it,
                // so this unboxing finds a value.
                int mode = (Integer) editText.getTag(R.id.tag_input);
                //如果是初始编辑, 输入模式1修改后变成2
                if (isCreating && mode == 1) {
                	// Only while a card is being created does an edit move a row from input mode 1
                	// to 2. Other modes stay as they are, and when isCreating is false no mode
                	// changes at all.
                	editText.setTag(R.id.tag_input,  2);
                }
            }
        }
    }

    /**
     * 电话输入框改变监听
     *
     */
    private class TelephoneWatcher extends PhoneNumberFormatWatcher {
        /**
         * Telephone counterpart of ItemTextWatcher, built on PhoneNumberFormatWatcher. It keeps
         * its own copies of type and index because the row lookup below needs them.
         */
        int type; //编辑框类型
        int index; //对应层上面的索引

        public TelephoneWatcher(Context context, int type, int index) {
            super(context, type, index);
            this.type = type;
            this.index = index;
        }

        //编辑框改变,设置标志位为true
        @Override
        public synchronized void afterTextChanged(Editable s) {
            // The parent's handling runs before the listener is told, so the text passed on is
            // what s holds after that call.
            super.afterTextChanged(s);
            if (listener != null) {
                listener.onFieldChanged(s.toString(), cardType, type);
            }
            // The tag updates below run only when the watcher was built with type 1, the telephone type.
            if (type != 1) {
                return;
            }
            // Only telephone rows reach here, so the row is looked up in telephoneLayout at the
            // position captured when the watcher was built.
            ClearEditText editText = (ClearEditText) telephoneLayout.getChildAt(index).findViewById(R.id.edittext_name);
            if (editText != null) {
                editText.setTag(R.id.tag_change, true);
                int mode = (Integer) editText.getTag(R.id.tag_input);
                //如果是初始编辑, 输入模式1修改后变成2
                if (isCreating && mode == 1) {
                    editText.setTag(R.id.tag_input,  2);
                }
            }
        }
    }

    /**
     * 给每一层注册编辑框改变监听
     *
     * @param type 类型
     * @param count 层索引
     */
    private void attachWatcher(int type, int count) {
        // Attaches a fresh watcher to the row at position count in the layer chosen by type.
        // Telephone rows (type 1) get a TelephoneWatcher, the other listed types get an
        // ItemTextWatcher, and unknown types are ignored. A row must already exist at that
        // position.
        switch (type) {
            case 9:
            	EditText editText9 = (EditText) companyLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText9, new ItemTextWatcher(9, count));
            	break;
            case 2:
            	EditText editText2 = (EditText) departmentLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText2, new ItemTextWatcher(2, count));
            	break;
            case 3:
            	EditText editText3 = (EditText) jobLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText3, new ItemTextWatcher(3, count));
            	break;
            case 4:
            	EditText editText4 = (EditText) faxLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText4, new ItemTextWatcher(4, count));
            	break;
            case 5:
            	EditText editText5 = (EditText) emailLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText5, new ItemTextWatcher(5, count));
            	break;
            case 6:
            	EditText editText6 = (EditText) websiteLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText6, new ItemTextWatcher(6, count));
            	break;
            case 7:
            	EditText editText7 = (EditText) addressLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindItemWatcher(editText7, new ItemTextWatcher(7, count));
            	break;
            case 1:
            	EditText editText8 = (EditText) telephoneLayout.getChildAt(count).findViewById(R.id.edittext_name);
            	bindTelephoneWatcher(editText8, new TelephoneWatcher(context, 1, count));
            	break;
            default: break;
        }
    }

    /**
     * 绑定监听器，先解绑，再绑定，再打标记
     *
     * @param editText
     * @param watcher
     */
    private void bindTelephoneWatcher(EditText editText, TelephoneWatcher watcher) {
        // The previous watcher is found through the tag_watcher tag and removed first. Rebinding a
        // row therefore replaces its watcher instead of stacking a second one that would report
        // each edit twice. The new watcher is then stored in the same tag for the next rebind or
        // clearWatchers.
        TelephoneWatcher oldWatcher = (TelephoneWatcher) editText.getTag(R.id.tag_watcher);
        if(oldWatcher != null){
        	editText.removeTextChangedListener(oldWatcher);
        }
        editText.addTextChangedListener(watcher);
        editText.setTag(R.id.tag_watcher, watcher);
    }

    /**
     * 绑定监听器，先解绑，再绑定，再打标记
     *
     * @param editText
     * @param watcher
     */
    private void bindItemWatcher(EditText editText, ItemTextWatcher watcher) {
        // Same replace-then-remember steps as bindTelephoneWatcher, for rows that use
        // ItemTextWatcher; the tag cast expects the row's last bound watcher to be an
        // ItemTextWatcher.
        ItemTextWatcher oldWatcher = (ItemTextWatcher) editText.getTag(R.id.tag_watcher);
        if(oldWatcher != null){
        	editText.removeTextChangedListener(oldWatcher);
        }
        editText.addTextChangedListener(watcher);
        editText.setTag(R.id.tag_watcher, watcher);
    }

    /**
     * 添加一层编辑层
     *
     * @param layout 层
     * @param type 编辑内容类型
     * @param label 前面的label
     */
    private void addItem(LinearLayout layout, int type, String label) {
    	// Appends an empty, non-custom row with input mode 3 and no focus, indexed by the current
    	// child count. For example, a layer holding two rows gets a new row tagged 2.
    	addItemView(layout, label, "", layout.getChildCount(), type, false, 3, false);
    }

    /**
     * 创建并添加一层编辑层的View
     *
     * @param layout 层
     * @param label 显示label值
     * @param text 显示内容值
     * @param count 层索引
     * @param type 编辑内容类型
     * @param commonFlag 是否自定义
     * @param mode 输入模式
     * @param requestFocus 是否获取焦点
     */
    @SuppressLint("NewApi") 
	private void addItemView(LinearLayout layout, String label, String text, int count, int type, boolean commonFlag, int mode, boolean requestFocus) {
        //没达到最大值，可以增加
        if (listener.canAddField(type)) {
        	//创建view
        	View view = LayoutInflater.from(context).inflate(R.layout.item_card_info_edit_view, null, true);
            // Nothing is built when the listener's canAddField refuses the type. Otherwise one row
            // is inflated with no parent, to be attached later by layout.addView, and its root is
            // tagged with the position count. removeItem matches rows by this tag, not by their
            // actual place in the layer.
            view.setTag(R.id.tag_index, count);
            
            //进行左边文字区域
            TextView textView = (TextView) view.findViewById(R.id.textview_label);
            textView.setText(label);
            // The label keeps the row's type and custom flag as tags, and collectItems reads both
            // back into each CardItem. Its index tag is renumbered with the others after a
            // deletion.
            textView.setTag(R.id.tag_type, type);
            textView.setTag(R.id.tag_index, count);
            textView.setTag(R.id.tag_custom, commonFlag);
            
            //进行删除操作
            Button deleteButton = (Button) view.findViewById(R.id.button_delete);
            //公司、部门、职位、电话、地址，第一个不能删除
            if (count == 0 && (type == 9 || type == 2
					|| type == 3 || type == 1
					|| type == 7)) {
                // The first row of the company, department, job, telephone and address layers
                // can't be deleted. INVISIBLE hides the button but keeps its space, so that row
                // still lines up with the others. Fax, email and website rows, and later rows of
                // any layer, keep the button.
                deleteButton.setVisibility(View.INVISIBLE);
            }
            // The button carries its own type and position, so the click handler knows which layer
            // and row to remove.
            deleteButton.setTag(R.id.tag_index, count);
            deleteButton.setTag(R.id.tag_type, type);
            deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//移除指定布局
					int deleteType = (Integer) v.getTag(R.id.tag_type);
					// Read at click time, so after earlier deletions it holds the renumbered
					// position, not the one the row was created with.
					int childCount = (Integer) v.getTag(R.id.tag_index);
					// removeItem drops the row whose root index tag equals this value, and for
					// website or address rows it also refreshes the dividers.
					removeItem(deleteType, childCount);
					// The rows after the removed one move up, so their indexes and watchers take
					// their new positions.
					for (int i = 0; i < layout.getChildCount(); i++) {
						View row = layout.getChildAt(i);
						row.setTag(R.id.tag_index, i);
						row.findViewById(R.id.textview_label).setTag(R.id.tag_index, i);
						row.findViewById(R.id.button_delete).setTag(R.id.tag_index, i);
					}
					// Each surviving watcher still holds its old position. With rows 0, 1 and 2,
					// deleting row 1 moves the former row 2 to position 1, while its watcher would
					// still look up position 2, which no longer exists. So the watchers of every
					// layer are rebuilt from the current positions.
					rebindWatchers();
					//移除之后数据变化
					if (listener != null) {
						// Tells the owner that the data changed, once tags and watchers are
						// consistent again.
						listener.onDataChanged();
					}
				}
			});
            
            //进行输入框区域
            ClearEditText editText = (ClearEditText) view.findViewById(R.id.edittext_name);
            // The unkeyed tag slot holds the whole row view, alongside the keyed tags set next.
            editText.setTag(view);
            // The text is set while the new row has no watcher, so loading existing content is
            // neither reported to the listener nor marks the row changed.
            editText.setText(text);
            // Every row starts unchanged; only a watcher's afterTextChanged sets tag_change to
            // true.
            editText.setTag(R.id.tag_change, false);
            // The input mode comes from the caller: 3 for new or blank rows, or the stored
            // CardItem mode for loaded content.
            editText.setTag(R.id.tag_input,  mode);
            // The hint built from the label is only a fallback; each listed type below replaces it
            // with its own hint text.
            editText.setHint(getResources().getString(R.string.card_info_hint_edit, label, ""));
            // First pass of the filters and line settings, with the flag false. The call at the
            // end of this method runs again with true. setFilters replaces the whole filter array,
            // so the second length filter is the one that stays.
            configureEditText(editText, false, type);//配置编辑框
            //不同类型绑定不同的输入法键盘
            switch (type) {
            // Each listed type clears the label's compound drawables, sets its own hint and
            // chooses the keyboard. Fax and telephone get the phone keypad, email gets
            // email-address text, and the rest get plain text.
            case 9:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_info_company_hint), ""));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            	break;
            case 2:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_info_department_hint), ""));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            	break;
            case 3:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_info_job_hint), ""));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            	break;
            case 4:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_edit_bottom_menu_fax), ""));
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            	break;
            case 5:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_edit_bottom_menu_email), ""));
                editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            	break;
            case 6:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_info_website_hint), ""));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            	break;
            case 7:
            	textView.setCompoundDrawables(null, null, null, null);
            	editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.card_info_address_hint), ""));
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            	break;
            case 1:
            	textView.setCompoundDrawables(null, null, null, null);
                editText.setHint(getResources().getString(R.string.card_info_hint_edit, getResources().getString(R.string.myself_telephone_hint), ""));
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            	break;
            default: break;
            }
            //添加view到层上面
            layout.addView(view);
            
            if (requestFocus) {
            	//公司编辑框绑定监听
            	if (type == 9) {
            		// Only company rows get a watcher here, at their final position childCount
            		// minus one. addNewItem then calls attachWatcher for the same row, which
            		// replaces this watcher through bindItemWatcher.
            		bindItemWatcher(editText, new ItemTextWatcher(9, layout.getChildCount()-1));
				}
            	//让添加的层获取焦点
            	editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                // The row is made focusable, including in touch mode, before focus is requested;
                // the soft keyboard is then asked for after a delay.
                editText.requestFocus();
                //自动显示键盘
                showKeyboardDelayed(editText);
			}
            
            //进行分割线操作
            ImageView divider = (ImageView) view.findViewById(R.id.imageview_line);
            //最后一个网址没有分割线，网址是编辑名片对最底下的
            if (type == 6 && websiteLayout.getChildCount() == count+1) {
                // The newest website row hides its divider and the row above it gets its divider
                // back. Adding a third website gives count 2 and three children, so row 2 hides
                // its line and row 1 shows its line again. The count-1 lookup runs only when there
                // are at least two website rows.
                divider.setVisibility(View.GONE);
                //之前的网址分割线要显示
                if (websiteLayout.getChildCount() > 1) {
                	((LinearLayout)websiteLayout.getChildAt(count-1)).findViewById(R.id.imageview_line).setVisibility(View.VISIBLE);
                }
            } else {//显示所有segment
                // Every other row shows its divider here; updateDividers and updateLastDivider
                // hide the last one where needed.
                divider.setVisibility(View.VISIBLE);
            }

            listener.canAddField(type);
            //再次配置编辑框
            configureEditText(editText, true, type);
        }
    }

    /**
     * 添加多层编辑层
     *
     * @param layout 层
     * @param list list数据
     * @param androidViewTag 未使用
     */
    private void addItems(LinearLayout layout, List<CardItem> list, int androidViewTag) {
        // Adds one row per CardItem in list order, giving each row its list position as index.
        // That index matches the row's place in the layer only because populate empties the layer
        // first and canAddField refuses none of the rows.
        for (int i = 0; i < list.size(); i++) {
            CardItem informationBean = list.get(i);
            //content不为空
            if (!StringUtils2.isBlank(informationBean.getContent())) {
            	// Rows with content keep their stored input mode. Blank items still get a row,
            	// with empty text and mode 3, so their label and custom flag are shown, though
            	// collectItems later drops them.
            	addItemView(layout, informationBean.getLabel(), informationBean.getContent(), i, informationBean.getType(), informationBean.isCustom(), informationBean.getInputMode(), false);
			} else {//content为空
	            // 输入模式使用默认值3
				addItemView(layout, informationBean.getLabel(), "", i, informationBean.getType(), informationBean.isCustom(), 3, false);
			}
        }
    }


    /**
     * 配置编辑框的属性
     *
     * @param editText 编辑框
     * @param isCreate 传给长度过滤器的标志
     * @param type 数据类型
     */
    private void configureEditText(ClearEditText editText, boolean isCreate, int type) {
        // Sets a length filter per type: 32 for fax and telephone, 64 for job and department, 128
        // for company and address, 320 for email and 512 for website. All of these except fax and
        // telephone become multi-line, with up to 100 lines and no clear icon. Fax, telephone and
        // unlisted types keep their other settings. isCreate is only passed through to
        // InputLengthFilter.
        switch (type) {
        //最大长度：32
        case 4:
        case 1:
        	InputFilter[] inputFilter1 = {new InputLengthFilter(32, context, isCreate)};
        	editText.setFilters(inputFilter1);
        	break;
        //最大长度：64,多行,可换行
        case 3:
        case 2:
        	InputFilter[] inputFilter4 = {new InputLengthFilter(64, context, isCreate)};
        	editText.setFilters(inputFilter4);
        	editText.setSingleLine(false);
        	editText.setMaxLines(100);
        	editText.setEnableClearIcon(false);
        	break;
    	//最大长度：128, 多行,可换行
        case 9:
        case 7:
        	InputFilter[] inputFilter2 = {new InputLengthFilter(128, context, isCreate)};
        	editText.setFilters(inputFilter2);
        	editText.setSingleLine(false);
        	editText.setMaxLines(100);
        	editText.setEnableClearIcon(false);
        	break;
    	//最大长度：320,多行,可换行
        case 5:
        	InputFilter[] inputFilter5 = {new InputLengthFilter(320, context, isCreate)};
        	editText.setFilters(inputFilter5);
        	editText.setSingleLine(false);
        	editText.setMaxLines(100);
        	editText.setEnableClearIcon(false);
        	break;
        //最大长度：512， 多行, 可换行
        case 6:
        	InputFilter[] inputFilter3 = {new InputLengthFilter(512, context, isCreate)};
        	editText.setFilters(inputFilter3);
        	editText.setSingleLine(false);
        	editText.setMaxLines(100);
        	editText.setEnableClearIcon(false);
        	break;
        default: break;
		}
    }

    /**
     * 根据类型和索引进行删除操作
     *
     * @param type 类型
     * @param childCount 索引
     */
    private void removeItem(int type, int childCount) {
    	//找到对应布局
    	switch (type) {
        // Each case removes the row whose root index tag equals childCount from the layer for
        // type. Rows are matched by tag, so the tags must be current, and the delete handler keeps
        // them current by renumbering after each removal. An empty layer or no match removes
        // nothing.
        case 9:
            if (companyLayout.getChildCount() > 0) {
            	for (int i = 0; i < companyLayout.getChildCount(); i++) {
            		int index = (Integer) companyLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	// Removing at i shifts the next row into i, and the loop then moves past
                    	// it. Only one matching row is expected, because the match is on the
                    	// tag_index, which follows the row's position in the layer.
                    	companyLayout.removeViewAt(i);
                    }
				}
            }
        	break;
        case 2:
            if (departmentLayout.getChildCount() > 0) {
            	for (int i = 0; i < departmentLayout.getChildCount(); i++) {
            		int index = (Integer) departmentLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	departmentLayout.removeViewAt(i);
                    }
				}
            }
        	break;
        case 3:
            if (jobLayout.getChildCount() > 0) {
            	for (int i = 0; i < jobLayout.getChildCount(); i++) {
            		int index = (Integer) jobLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	jobLayout.removeViewAt(i);
                    }
				}
            }
        	break;
        case 4:
            if (faxLayout.getChildCount() > 0) {
            	for (int i = 0; i < faxLayout.getChildCount(); i++) {
            		int index = (Integer) faxLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	faxLayout.removeViewAt(i);
                    }
				}
            }
        	break;
        case 5:
            if (emailLayout.getChildCount() > 0) {
            	for (int i = 0; i < emailLayout.getChildCount(); i++) {
            		int index = (Integer) emailLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	emailLayout.removeViewAt(i);
                    }
				}
            }
        	break;
        case 6:
            // Website and address removals then call updateDividers, because removing the last row
            // of either layer changes which row is last.
            if (websiteLayout.getChildCount() > 0) {
            	for (int i = 0; i < websiteLayout.getChildCount(); i++) {
            		int index = (Integer) websiteLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	websiteLayout.removeViewAt(i);
                    }
				}
            }
            //更新网址和地址的分割线
            updateDividers();
        	break;
        case 7:
            if (addressLayout.getChildCount() > 0) {
            	for (int i = 0; i < addressLayout.getChildCount(); i++) {
            		int index = (Integer) addressLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	addressLayout.removeViewAt(i);
                    }
				}
            }
            //更新网址和地址的分割线
            updateDividers();
        	break;
        case 1:
            if (telephoneLayout.getChildCount() > 0) {
            	for (int i = 0; i < telephoneLayout.getChildCount(); i++) {
            		int index = (Integer) telephoneLayout.getChildAt(i).getTag(R.id.tag_index);
                    if (index == childCount) {
                    	telephoneLayout.removeViewAt(i);
                    }
				}
            }
        	break;
        default: break;
        }
    }

    private void initViews() {
        // Inflates the form into this view itself (attachToRoot true) before the layer lookups,
        // which search this view's children.
        LayoutInflater.from(context).inflate(R.layout.layout_card_company_edit, this, true);
        
        companyLayout = (LinearLayout) findViewById(R.id.linearlayout_company);
        departmentLayout = (LinearLayout) findViewById(R.id.linearlayout_department);
        jobLayout = (LinearLayout) findViewById(R.id.linearlayout_job);
        faxLayout = (LinearLayout) findViewById(R.id.linearlayout_fax);
        emailLayout = (LinearLayout) findViewById(R.id.linearlayout_email);
        websiteLayout = (LinearLayout) findViewById(R.id.linearlayout_website);
        addressLayout = (LinearLayout) findViewById(R.id.linearlayout_address);
        telephoneLayout = (LinearLayout) findViewById(R.id.linearlayout_telephone);
        
        addCompanyText = (TextView) findViewById(R.id.textview_add_company);
        //公司
        addCompanyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add-company text asks the owner for a new row, passing this view's cardType
				// rather than a field type.
				listener.onAddRequested(cardType);
			}
		});
    }

    /**
     * 新建watcher再绑定
     */
    private void rebindWatchers() {
    	//八个层的watcher重绑定
    	for (int i = 0; i < companyLayout.getChildCount(); i++) {
    		// Rebuilds the watcher of every row in all eight layers, using each row's current
    		// position as its index, and the bind helpers remove any old watcher. This runs after
    		// a deletion and from setCompanyInfoBean. For rows loaded by populate, this is what
    		// attaches their watchers, since populate adds none.
    		EditText editText9 = (EditText) companyLayout.getChildAt(i).findViewById(R.id.edittext_name);
    		bindItemWatcher(editText9, new ItemTextWatcher(9, i));
		}
        for (int i = 0; i < departmentLayout.getChildCount(); i++) {
        	EditText editText2 = (EditText) departmentLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	bindItemWatcher(editText2, new ItemTextWatcher(2, i));
		}
        for (int i = 0; i < jobLayout.getChildCount(); i++) {
        	EditText editText3 = (EditText) jobLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	bindItemWatcher(editText3, new ItemTextWatcher(3, i));
		}
        for (int i = 0; i < faxLayout.getChildCount(); i++) {
        	EditText editText4 = (EditText) faxLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	bindItemWatcher(editText4, new ItemTextWatcher(4, i));
		}
        for (int i = 0; i < emailLayout.getChildCount(); i++) {
        	EditText editText5 = (EditText) emailLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	bindItemWatcher(editText5, new ItemTextWatcher(5, i));
		}
        for (int i = 0; i < websiteLayout.getChildCount(); i++) {
        	EditText editText6 = (EditText) websiteLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	bindItemWatcher(editText6, new ItemTextWatcher(6, i));
		}
        for (int i = 0; i < addressLayout.getChildCount(); i++) {
        	EditText editText7 = (EditText) addressLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	bindItemWatcher(editText7, new ItemTextWatcher(7, i));
		}
        for (int i = 0; i < telephoneLayout.getChildCount(); i++) {
        	EditText editText8 = (EditText) telephoneLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	// Telephone rows get a TelephoneWatcher, as in attachWatcher.
        	bindTelephoneWatcher(editText8, new TelephoneWatcher(context, 1, i));
		}
    }

    // 1. 有数据显示数据
    // 2. 公司、部门、职位、电话、地址没数据时，显示一个空的编辑层
    private void populate() {
    	//清除所有
        companyLayout.removeAllViews();
        // All eight layers are emptied first, so a second populate rebuilds the rows instead of
        // adding to them. This also lets each loaded row's index equal its position in the layer.
        departmentLayout.removeAllViews();
        jobLayout.removeAllViews();
        telephoneLayout.removeAllViews();
        faxLayout.removeAllViews();
        emailLayout.removeAllViews();
        addressLayout.removeAllViews();
        websiteLayout.removeAllViews();
        
        // With no Company, only the company, department, job, telephone and address layers get one
        // empty row each. The fax, email and website layers stay empty until rows are added.
        if (companyInfo != null) {
            // Each Company list fills one fixed layer: emails to company, phones to department,
            // faxes to job, departments to telephone, addresses to fax, websites to email, names
            // to address and jobs to website. getCompanyInfoBeans writes each layer back to that
            // same list, so a load followed by a read keeps every list tied to the same rows.
            if (companyInfo.getEmails() != null && companyInfo.getEmails().size() > 0) {
                addItems(companyLayout, companyInfo.getEmails(), 20);
            } else {
                addItem(companyLayout, 9, context.getResources().getString(R.string.card_info_company));
            }

            if (companyInfo.getPhones() != null && companyInfo.getPhones().size() > 0) {
                addItems(departmentLayout, companyInfo.getPhones(), 20);
            } else {
                addItem(departmentLayout, 2, context.getResources().getString(R.string.card_info_department));
            }

            if (companyInfo.getFaxes() != null && companyInfo.getFaxes().size() > 0) {
                addItems(jobLayout, companyInfo.getFaxes(), 20);
            } else {
                addItem(jobLayout, 3, context.getResources().getString(R.string.card_info_job));
            }

            if (companyInfo.getDepartments()!= null && companyInfo.getDepartments().size() > 0) {
                addItems(telephoneLayout, companyInfo.getDepartments(), 20);
            } else {
                addItem(telephoneLayout, 1, context.getResources().getString(R.string.card_edit_bottom_menu_telephone));
            }

            // The layers filled from addresses, websites and jobs get no default row when their
            // list is empty. The other five layers end with at least one row whenever canAddField
            // allows it.
            if (companyInfo.getAddresses()!= null && companyInfo.getAddresses().size() > 0) {
                addItems(faxLayout, companyInfo.getAddresses(), 20);
            }
            if (companyInfo.getWebsites()!= null && companyInfo.getWebsites().size() > 0) {
                addItems(emailLayout, companyInfo.getWebsites(), 20);
            }

            if (companyInfo.getNames()!= null && companyInfo.getNames().size() > 0) {
                addItems(addressLayout, companyInfo.getNames(), 20);
            } else {
                addItem(addressLayout, 7, context.getResources().getString(R.string.card_info_address));
            }
            
            if (companyInfo.getJobs() != null && companyInfo.getJobs().size() > 0) {
            	addItems(websiteLayout, companyInfo.getJobs(), 20);
            }
        } else {
        	//公司
            addItem(companyLayout, 9, context.getResources().getString(R.string.card_info_company));
            //部门
            addItem(departmentLayout, 2, context.getResources().getString(R.string.card_info_department));
            //职位
            addItem(jobLayout, 3, context.getResources().getString(R.string.card_info_job));
            //电话
            addItem(telephoneLayout, 1, context.getResources().getString(R.string.card_edit_bottom_menu_telephone));
            //地址
            addItem(addressLayout, 7, context.getResources().getString(R.string.card_info_address));
        }
        //根据情况，控制最后一个分割线的显示与否
        updateLastDivider();
    }

    /**
     * 控制网址和地址segment的显示
     *
     */
    private void updateDividers() {
        // check addr
        if (websiteLayout.getChildCount() > 0 && addressLayout.getChildCount() > 0) {
            // When any website row exists, the address rows are not the last rows, so every
            // address divider is shown.
            for (int index = 0; index < addressLayout.getChildCount(); index++) {
            	((ImageView)addressLayout.getChildAt(index).findViewById(R.id.imageview_line)).setVisibility(View.VISIBLE);
            }
        } else if(websiteLayout.getChildCount() < 1 && addressLayout.getChildCount() > 1){
            // With no website rows and two or more address rows, only the last address row hides
            // its divider. With exactly one address row and no website, neither branch runs, and
            // that row's divider is left as it was.
            for (int index = 0; index < addressLayout.getChildCount(); index++) {
            	ImageView divider = (ImageView)addressLayout.getChildAt(index).findViewById(R.id.imageview_line);
            	//最后一个不显示
            	if (index  == addressLayout.getChildCount()-1) {
            		divider.setVisibility(View.GONE);
				} else {
                	divider.setVisibility(View.VISIBLE);
				}
            }
        }
    }

    /**
     * 控制最后一行分割线不显示(有网址时为网址，否则为地址)
     *
     */
    private void updateLastDivider() {
        // Applies the last-row rule after a full populate. If website rows exist, the last one
        // hides its divider. Otherwise the last address row hides its divider and the earlier
        // address rows show theirs. With neither layer holding rows, nothing changes.
        if (websiteLayout.getChildCount() > 0) {
        	((ImageView)websiteLayout.getChildAt(websiteLayout.getChildCount()-1).findViewById(R.id.imageview_line)).setVisibility(View.GONE);
        } else if (addressLayout.getChildCount() > 0) {
            for (int index = 0; index < addressLayout.getChildCount(); index++) {
            	ImageView divider = (ImageView)addressLayout.getChildAt(index).findViewById(R.id.imageview_line);
            	//最后一个不显示
            	if (index  == addressLayout.getChildCount()-1) {
            		divider.setVisibility(View.GONE);
				} else {
                	divider.setVisibility(View.VISIBLE);
				}
            }
        }
    }


    /**
     * 遍历层上层，去除所有编辑框上面的watcher
     */
    public void clearWatchers() {
    	// Detaches the watcher stored in each row's tag_watcher tag across all eight layers, so
    	// later edits reach neither the listener nor the row flags. The tags themselves stay, so a
    	// later bind only removes the already-detached watcher again before adding the new one.
    	for (int i = 0; i < companyLayout.getChildCount(); i++) {
    		EditText editText9 = (EditText) companyLayout.getChildAt(i).findViewById(R.id.edittext_name);
    		ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText9.getTag(R.id.tag_watcher)) != null) {
                editText9.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < departmentLayout.getChildCount(); i++) {
        	EditText editText2 = (EditText) departmentLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText2.getTag(R.id.tag_watcher)) != null) {
                editText2.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < jobLayout.getChildCount(); i++) {
        	EditText editText3 = (EditText) jobLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText3.getTag(R.id.tag_watcher)) != null) {
                editText3.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < faxLayout.getChildCount(); i++) {
        	EditText editText4 = (EditText) faxLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText4.getTag(R.id.tag_watcher)) != null) {
                editText4.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < emailLayout.getChildCount(); i++) {
        	EditText editText5 = (EditText) emailLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText5.getTag(R.id.tag_watcher)) != null) {
                editText5.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < websiteLayout.getChildCount(); i++) {
        	EditText editText6 = (EditText) websiteLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText6.getTag(R.id.tag_watcher)) != null) {
                editText6.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < addressLayout.getChildCount(); i++) {
        	EditText editText7 = (EditText) addressLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	ItemTextWatcher oldWatcher = null;
            if ((oldWatcher = (ItemTextWatcher) editText7.getTag(R.id.tag_watcher)) != null) {
                editText7.removeTextChangedListener(oldWatcher);
            }
		}
        for (int i = 0; i < telephoneLayout.getChildCount(); i++) {
        	EditText editText8 = (EditText) telephoneLayout.getChildAt(i).findViewById(R.id.edittext_name);
        	TelephoneWatcher oldWatcher = null;
            if ((oldWatcher = (TelephoneWatcher) editText8.getTag(R.id.tag_watcher)) != null) {
                editText8.removeTextChangedListener(oldWatcher);
            }
		}
    }

    /**
     * 加一条新的数据
     * @param type
     */
    public void addNewItem(int type) {
    	switch (type) {
        case 9:
            // Adds a focused empty row with input mode 3 to the layer for type, then binds a
            // watcher at the layer's last position. When canAddField refuses, no row is added, and
            // attachWatcher rebinds the existing last row at its same position. Website and
            // address additions also refresh the dividers.
            addItemView(companyLayout, context.getResources().getString(R.string.card_info_company), "", companyLayout.getChildCount(),
                            type, false, 3, true);
            if (listener != null) {
            	//新添加层的编辑框
            	listener.onFieldChanged("", cardType, type);
            }
            //公司
            attachWatcher(9, companyLayout.getChildCount()-1);
            break;
        case 2:
        	addItemView(departmentLayout, context.getResources().getString(R.string.card_info_department), "", departmentLayout.getChildCount(),
                            type, false, 3, true);
            //部门
            attachWatcher(2, departmentLayout.getChildCount()-1);
            break;
        case 3:
        	addItemView(jobLayout, context.getResources().getString(R.string.card_info_job), "", jobLayout.getChildCount(),
                            type, false, 3, true);
            //职位
            attachWatcher(3, jobLayout.getChildCount()-1);
            break;
        case 4:
        	addItemView(faxLayout, context.getResources().getString(R.string.card_edit_bottom_menu_fax), "", faxLayout.getChildCount(),
                            type, false, 3, true);
            //传真
            attachWatcher(4, faxLayout.getChildCount()-1);
            break;
        case 5:
        	addItemView(emailLayout, context.getResources().getString(R.string.card_edit_bottom_menu_email), "", emailLayout.getChildCount(),
                            type, false, 3, true);
            //电子邮件
            attachWatcher(5, emailLayout.getChildCount()-1);
            break;
        case 6:
        	addItemView(websiteLayout, context.getResources().getString(R.string.card_info_website), "", websiteLayout.getChildCount(),
                            type, false, 3, true);
            //网址
            attachWatcher(6, websiteLayout.getChildCount()-1);
            //更新网址和地址的分割线
            updateDividers();
            break;
        case 7:
        	addItemView(addressLayout, context.getResources().getString(R.string.card_info_address), "", addressLayout.getChildCount(),
                            type, false, 3, true);
            //地址
            attachWatcher(7, addressLayout.getChildCount()-1);
            // Adding an address row changes which address row is last, so the dividers are
            // refreshed.
            updateDividers();
            break;
        case 1:
        	addItemView(telephoneLayout, context.getResources().getString(R.string.card_edit_bottom_menu_telephone), "", telephoneLayout.getChildCount(),
                            type, false, 3, true);
            //电话
            attachWatcher(1, telephoneLayout.getChildCount()-1);
            break;
        default: break;
        }
    	// For any type, listed or not, the owner then hears an empty-text change for that field
    	// type.
    	if (listener != null) {
    		//新添加层的编辑框
    		listener.onFieldChanged("", cardType, type);
    	}
    }


    /**
     * 自动显示键盘
     *
     * @param editText 需要获取焦点的编辑框
     */
    public void showKeyboardDelayed(final EditText editText) {
        // Each call creates a Timer whose task runs once, 200 ms later, on the Timer's own
        // background thread rather than the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The InputMethodManager comes from the application context. SHOW_FORCED asks for
                // the keyboard even without an explicit user request.
                Context containerContext = context.getApplicationContext();
                InputMethodManager inputMethodManager = (InputMethodManager)containerContext.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }

        }, 200);
    }

    /**
     * 是否有一项可用值
     *
     * @param c 数据bean
     * @return  true or false
     */
    public boolean hasAnyValue(Company c) {
        // Returns true as soon as any item in any of the eight lists has non-blank content. It
        // returns false when every item is blank or every list is empty. c and each of its lists
        // must be non-null, because each list's size() is read. hasValue is never changed, so the
        // final return always gives false.
        boolean hasValue = false;
        List<CardItem> emails = c.getEmails();
        List<CardItem> phones = c.getPhones();
        List<CardItem> fax = c.getFaxes();
        List<CardItem> department = c.getDepartments();
        List<CardItem> addrs = c.getAddresses();
        List<CardItem> websites = c.getWebsites();
        List<CardItem> jobs = c.getJobs();
        List<CardItem> name = c.getNames();
        
        for (int i = 0; i < emails.size(); i++) {
            String addr = emails.get(i).getContent();
            if (!(StringUtils2.isBlank(addr))) {
                return true;
            }
        }
        
        for (int i = 0; i < department.size(); i++) {
            String phone = department.get(i).getContent();
            if (!(StringUtils2.isBlank(phone))) {
                return true;
            }
        }
        
        for (int i = 0; i < phones.size(); i++) {
        	String faxNum = phones.get(i).getContent();
            if (!(StringUtils2.isBlank(faxNum))) {
                return true;
            }
        }
        
        for (int i = 0; i < fax.size(); i++) {
        	String comp = fax.get(i).getContent();
            if (!(StringUtils2.isBlank(comp))) {
                return true;
            }
        }
        
        for (int i = 0; i < addrs.size(); i++) {
        	String workNum = addrs.get(i).getContent();
            if (!(StringUtils2.isBlank(workNum))) {
                return true;
            }
        }
        
        for (int i = 0; i < websites.size(); i++) {
        	String workEmail = websites.get(i).getContent();
            if (!(StringUtils2.isBlank(workEmail))) {
                return true;
            }
        }
        
        for (int i = 0; i < jobs.size(); i++) {
        	String workComp = jobs.get(i).getContent();
            if (!(StringUtils2.isBlank(workComp))) {
                return true;
            }
        }
        
        for (int i = 0; i < name.size(); i++) {
        	String workPosi = name.get(i).getContent();
            if (!(StringUtils2.isBlank(workPosi))) {
                return true;
            }
        }
        return hasValue;
    }

    /**
     * 第一个公司编辑框获取焦点，并显示键盘
     */
    public void focusFirstField() {
    	// Relies on the company layer having a row at position 0, which populate adds by default.
    	// Unlike addItemView, this requests the keyboard at once, without the Timer delay.
    	EditText editText = (EditText) companyLayout.getChildAt(0).findViewById(R.id.edittext_name);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        Context containerContext = context.getApplicationContext();
        InputMethodManager inputMethodManager = (InputMethodManager)
                containerContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 获取View中数据信息
     *
     * @return 数据bean
     */
    public Company getCompanyInfoBeans() {
        // 保存用户编辑或输入的名片信息到 companyinfo对象
    	if (companyInfo == null) {
			// Reading the form before any Company was set creates an empty one, so collectItems
			// can take its card and company ids.
			companyInfo = new Company();
		}
    	// Fresh lists on every call, so each read replaces the Company's lists instead of
    	// appending to the earlier ones.
    	ArrayList<CardItem> mCompanyInfo = new ArrayList<>();
    	ArrayList<CardItem> mDepartmentInfo = new ArrayList<>();
    	ArrayList<CardItem> mJobInfo = new ArrayList<>();
    	ArrayList<CardItem> mFaxInfo = new ArrayList<>();
    	ArrayList<CardItem> mEmailInfo = new ArrayList<>();
    	ArrayList<CardItem> mWebsiteInfo= new ArrayList<>();
    	ArrayList<CardItem> mAddressInfo = new ArrayList<>();
    	ArrayList<CardItem> mTelephoneInfo = new ArrayList<>();
    	
        // Each layer is collected into one list, which is stored below under the setter for the
        // same list that populate read that layer from. For example, companyLayout rows go to
        // setEmails, and populate loads getEmails back into companyLayout.
        List<CardItem> listCompany = collectItems(mCompanyInfo, companyLayout);
        List<CardItem> listDepartment = collectItems(mDepartmentInfo, departmentLayout);
        List<CardItem> listFax = collectItems(mJobInfo, jobLayout);
        List<CardItem> listEmail = collectItems(mFaxInfo, faxLayout);
        
        
        List<CardItem> listWebsite = collectItems(mEmailInfo, emailLayout);
        List<CardItem> listAddress = collectItems(mWebsiteInfo, websiteLayout);
        List<CardItem> listTelephone = collectItems(mAddressInfo, addressLayout);
        List<CardItem> listJob = collectItems(mTelephoneInfo, telephoneLayout);
        
        //公司
        companyInfo.setEmails(listCompany);
        //部门
        companyInfo.setPhones(listDepartment);
        //职位
        companyInfo.setFaxes(listFax);
        //传真
        companyInfo.setAddresses(listEmail);
        //邮箱
        companyInfo.setWebsites(listWebsite);
        //网址
        companyInfo.setJobs(listAddress);
        //地址
        companyInfo.setNames(listTelephone);
        //电话
        companyInfo.setDepartments(listJob);
        // The returned object is the view's own companyInfo, updated in place, so a later call to
        // this method changes the object already handed out.
        return companyInfo;
    }
    
    /**
     * collect
     * 
     * @param cardInfo
     * @param layout
     * @return
     */
	private List<CardItem> collectItems(List<CardItem> cardInfo, LinearLayout layout) {
		// Builds one CardItem per row of the layer, in row order, from the label's text and tags
		// and the edit text's content and flags. Each item is appended to cardInfo only when its
		// content is not blank, and cardInfo itself is returned.
		for (int i = 0; i < layout.getChildCount(); i++) {
			TextView textLabel = (TextView) layout.getChildAt(i).findViewById(R.id.textview_label);
			EditText editText = (EditText) layout.getChildAt(i).findViewById(R.id.edittext_name);
			
			CardItem informationBean = new CardItem();
			// The type comes from the label tag set in addItemView, not from which layer the row
			// sits in.
			int androidViewType = (Integer)textLabel.getTag(R.id.tag_type);
			informationBean.setType(androidViewType);
			informationBean.setLabel(textLabel.getText().toString());
			informationBean.setContent(editText.getText().toString());
			informationBean.setCustom((boolean)textLabel.getTag(R.id.tag_custom));
			// Every item carries the current Company's card and company ids; companyInfo must
			// already be non-null, which getCompanyInfoBeans ensures.
			informationBean.setCardId(companyInfo.getCardId());
			informationBean.setCompanyId(companyInfo.getCompanyId());
			//改变状态：1已改变，0未改变
			if ((Boolean)editText.getTag(R.id.tag_change)) {
				// changeState is 1 once a watcher has seen an edit on this row, and 0 otherwise,
				// including loaded rows that were never touched.
				informationBean.setChangeState(1);
			} else {
				informationBean.setChangeState(0);
			}
			
			//编辑类型
			int mode = (Integer)editText.getTag(R.id.tag_input);
			informationBean.setInputMode(mode);
			// Blank rows, such as the default empty rows and blank loaded items, are dropped here
			// and never reach the Company.
			if (!StringUtils2.isBlank(informationBean.getContent())) {
				cardInfo.add(informationBean);
			}
		}
		return cardInfo;
	}

    /**
     * 在外界或者其他类中设置公司名片信息
     *
     * @param company 内部数据结构bean
     */
    public void setCompanyInfoBean(Company company) {
        // Keeps the given Company as the view's data and rebuilds every row from it.
        this.companyInfo = company;
        populate();
        invalidate();
        // populate adds no watchers, so this step is what lets edits to the loaded rows reach the
        // listener and set the row flags.
        rebindWatchers();
    }

    //改变监听
    public void setListener(EditListener listener) {
        // Existing watchers also use the new listener, because they read this field each time they
        // fire.
        this.listener = listener;
    }
    /**
     * Callbacks the owner implements. canAddField gates each row added by addItemView, and
     * onAddRequested comes from the add-company text with this view's cardType. onFieldChanged
     * carries each edit's full text with cardType and the field type, and onDataChanged follows a
     * row deletion.
     */
    public interface EditListener {
        //是否可以增加该类型
        boolean canAddField(int type);
        //增加区域请求
        void onAddRequested(int type);
        //改变时候回调
        void onFieldChanged(String txt, int cardType, int fieldType);
        //数据改变时回调
        void onDataChanged();
    }
}
