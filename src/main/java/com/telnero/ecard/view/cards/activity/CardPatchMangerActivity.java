/*
 * Lets the user pick several contact cards from a sorted list and then delete them, save them to
 * the phone's contacts, or export them as an Excel or Outlook CSV file. onCreate wires the title
 * bar, side index and bottom buttons, then loadCards reads the cards from ContactCardsCache, sorts
 * them and hands them to CardPatchAdapter, whose selection callback enables the buttons and
 * rewrites the title. Save and export run as AsyncTasks on the thread pool. They read the
 * adapter's countItems() list in the background and report back through a shared loading dialog.
 * The context field doubles as a liveness flag: onDestroy cancels both tasks and clears it, and
 * the tasks check it before working or toasting.
 */
package com.telnero.ecard.view.cards.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.SideBar;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.view.cards.CardComparator;
import com.telnero.ecard.view.cards.SharePopupWindow;
import com.telnero.ecard.view.cards.adapter.CardPatchAdapter;
import com.telnero.ecard.view.cards.utils.ContactsExporter;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @Description: 名片批量管理界面
 */

public class CardPatchMangerActivity extends SwipeBackActivity implements View.OnClickListener {


    /**
     * Tag for every Logger.debug call here, including the per-row dump and the export timing.
     */
    private static final String LOG_TAG = "CardPatchMangerActivity";

    /** 上下文 */
    private Context context = null;

    /** 标题 */
    private SimpleTitleBar titleBar;

    /** 要展示的名片 */
    private List<CardInfo> cards;
    /**
     * Built in initViews; loadCards later attaches the adapter to it, so initViews must run first.
     */
    private RecyclerView cardRecyclerView;
    /**
     * Created on the first loadCards call and only refilled afterwards, so its selection listener
     * is registered once.
     */
    private CardPatchAdapter cardAdapter;
    /**
     * Kept so the side index can jump to a letter's first card with scrollToPositionWithOffset.
     */
    private LinearLayoutManager layoutManager;

    /** 排序关键字 */
    private SideBar sideBar;

    /**
     * Bottom actions; all three are enabled and disabled together by setActionsEnabled.
     */
    private View deleteView, saveToContactView, exportView;

    /** 导出名称 */
    private String outlookFileName = "Ora_contacts_Outlook.csv";
    /**
     * Both names serve two roles: the file name under the common directory, and the key
     * exportContacts compares against to choose the Excel or CSV writer.
     */
    private String excelFileName = "Ora_contacts_EXL.xls";

    /** 保存到本地 */
    private SaveContactsTask saveContactsTask;
    /** 导出文件 */
    private ExportTask exportTask;

    /** 加载对话框 */
    private Dialog loadingDialog;
    /** 导出文件对话框 */
    private Dialog exportDialog;

    /** 当前身份标识号  */
    private int currentIdentity = 0;
    /** 当前显示的名片 */
    private String cardServerId = null;

    /**
     * Reused while it is showing, so a second finished export does not stack another popup;
     * dismissed in onDestroy.
     */
    private SharePopupWindow sharePopup;

    /** 内部类（保存到通讯录） **/
    private class SaveContactsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 显示'保存中'提示
            showLoading(R.string.saving);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // context is cleared in onDestroy, so a null here means the screen is gone and nothing
            // is inserted.
            if (context == null) return null;

            // onPostExecute casts this result to int, so it is expected to be the count of
            // inserted contacts.
            return ContactsExporter.insertContacts(context, cardAdapter.countItems());
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The loading dialog is dropped before any toast, whatever the outcome.
            dismissLoading();
            if (o != null) {
                int contactsCount = (int) o;
                // A count of zero is reported as a failure just like a null result; for example, 5
                // inserted contacts yield the success toast carrying 5.
                if (contactsCount > 0) {
                    // 导出成功
                    ToastUtils.showToast(context, getString(R.string.cardcase_export_contact_success, contactsCount), Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showToast(context, R.string.save_failure, Toast.LENGTH_SHORT);
                }

                // Reloading clears the current selection, resetting the title and disabling the
                // bottom actions.
                loadCards();
            } else {
                ToastUtils.showToast(context, R.string.save_failure, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onCancelled() {
            // Reached after onDestroy calls cancel(false); context is cleared there, so the guard
            // below keeps it from toasting into a destroyed screen.
            super.onCancelled();
            dismissLoading();
            if (context != null) {
                ToastUtils.showToast(context, R.string.save_failure, Toast.LENGTH_SHORT);
            }
        }
    }

    /** 内部类（名片导出） **/
    private class ExportTask extends AsyncTask {
        /**
         * Holds the chosen file name, not a full path; it is only passed on to exportContacts as
         * the format key.
         */
        private String filePath;

        private ExportTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 显示'导出中'提示
            showLoading(R.string.cardcase_export_message);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same liveness check as the save task.
            if (context == null) return null;

            // The returned full path, or an empty string when the name matches neither format,
            // becomes the task result.
            return exportContacts(cardAdapter.countItems(), filePath);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            dismissLoading();
            // A null result means context was already gone, and no popup is shown.
            if (o != null) {
                // The exported path is handed to the share popup so the user can send the file on.
                showSharePopup((String) o);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissLoading();
            // Runs when onDestroy cancels an export still in flight; context is null by then, so
            // no toast appears.
            if (context != null) {
                ToastUtils.showToast(context, R.string.save_failure, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 用分号连接字符串
     */
    private String joinWithSemicolon(List<String> list) {
        // Null or empty input yields the empty string; otherwise values are joined with ';' and no
        // trailing separator, e.g. ["a","b","c"] gives "a;b;c".
        String tmp = "";
        if (list != null && list.size() != 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for(int i = 0; i < list.size(); i++) {
                stringBuffer.append(list.get(i));
                // Skips the separator after the last element.
                if (i != list.size() - 1) {
                    stringBuffer.append(";");
                }
            }

            tmp = stringBuffer.toString();
        }

        return tmp;
    }

    /**
     * 往Excel或CSV中写数据
     *
     * @return 返回文件存储路径
     */
    private String exportContacts(List<CardInfo> cards, String fileName) {

        // Start time for the duration logged after the file is written.
        long tick= System.currentTimeMillis();

        // The labels array fixes the column order; every row gets one cell per label, and each
        // field is placed by looking up its label's position here.
        List<String> fileTitles = Arrays.asList(getResources().getStringArray(R.array.card_labels));

        List<List<String>> contacts = new ArrayList<List<String>>();
        for (CardInfo card : cards) {

            List<String> contact = new ArrayList<String>();
            // Pre-filling with empty strings lets the code below set cells by index in any order;
            // a card with no data still produces a full row of blanks.
            for (int i = 0; i < fileTitles.size(); i++) {
                contact.add("");
            }
            // 姓名
            if(!TextUtils.isEmpty(card.getName())) {
                contact.set(fileTitles.indexOf(getResources().getString(R.string.card_label_name)), card.getName());
            }

            // 英文名
            if(!TextUtils.isEmpty(card.getEnglishName())) {
                contact.set(fileTitles.indexOf(getResources().getString(R.string.card_label_english_name)), card.getEnglishName());
            }

            // 手机
            List<String> list_phone = CardItem.toValues(card.getMobiles());
            if (list_phone != null && list_phone.size() > 0) {
                // fillFieldValues writes four adjacent cells starting at the mobile label's
                // column, so the labels array must leave three more columns after that label.
                fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_mobile)), contact, list_phone);
            }

            // 邮箱
            List<String> list_email = card.getAllWebsites(); // the e-mails (CardInfo keeps them in addresses and the companies' websites)
            if (list_email != null && list_email.size() > 0) {
                fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_email)), contact, list_email);
            }

            // 其他字段，按标签名填入空列
            List<CardItem> list_tag = card.getCustomItems();
            for (CardItem cardItem : list_tag) {
                // Custom items go into the column whose header equals their label; labels not
                // among the headers are dropped.
                int index = fileTitles.indexOf(cardItem.getLabel());
                // Only empty cells are filled, so a custom item never overrides the name, English
                // name, mobile or e-mail already written; the company fields written afterwards
                // can still overwrite it.
                if (index >= 0 && TextUtils.isEmpty(contact.get(index))) {
                    contact.set(index, cardItem.getValue());
                }
            }

            // 公司信息
            List<Company> list_company = card.getCompanies();
            // All company-related columns are written only when the card has at least one company
            // entry.
            if (list_company != null && list_company.size() > 0) {
                // 公司
                List<String> list_name = card.getCompanyNames();
                if (list_name != null && list_name.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_company)), contact, list_name);
                }

                // 部门
                List<String> list_department = card.getDepartments();
                if (list_department != null && list_department.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_department)), contact, list_department);
                }

                // 职位
                List<String> list_job = card.getJobs();
                if (list_job != null && list_job.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_job)), contact, list_job);
                }

                // 电话
                List<String> list_tel = card.getCompanyPhones();
                if (list_tel != null && list_tel.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_phone)), contact, list_tel);
                }

                // 办公地址
                List<String> list_addr = card.getAllNames(); // the addresses (kept in the companies' names)
                if (list_addr != null && list_addr.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_address)), contact, list_addr);
                }

                // 传真
                List<String> list_fax = card.getFaxes();
                if (list_fax != null && list_fax.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_fax)), contact, list_fax);
                }

                // 官网
                List<String> list_website = card.getWebsites();
                if (list_website != null && list_website.size() > 0) {
                    fillFieldValues(fileTitles.indexOf(getResources().getString(R.string.card_label_website)), contact, list_website);
                }
            }

            // One row per card, in the order of the list passed in.
            contacts.add(contact);

            // Dumps each row as "label : value" lines for debugging.
            Logger.debug(LOG_TAG, toDisplayString(fileTitles, contact));
        }

        // Stays empty if fileName matches neither known name, in which case nothing is written.
        String filePath = "";
        // 写入文件
        if (excelFileName.equals(fileName)) {
            filePath = getExcelPath();
            // The path is computed twice from the same fields, so the returned filePath and the
            // written file agree.
            ContactsExporter.writeExcel(fileTitles, contacts, getExcelPath());
        } else if (outlookFileName.equals(fileName)){
            filePath = getOutlookCsvPath();
            ContactsExporter.writeCsv(fileTitles, contacts, getOutlookCsvPath());
        }

        // Logs the total elapsed milliseconds, e.g. "850ms".
        Logger.debug(LOG_TAG, "" + (System.currentTimeMillis() - tick) + "ms");
        return filePath;
    }

    private String toDisplayString(List<String> fileTitles, List<String> contact) {
        StringBuffer stringBuffer = new StringBuffer();
        // Relies on contact having at least as many cells as fileTitles, which the pre-filled rows
        // provide.
        for (int i = 0; i < fileTitles.size(); i++) {
            stringBuffer.append(fileTitles.get(i)).append(" : ").append(contact.get(i)).append("\n");
        }
        return stringBuffer.toString();
    }

    /**
     * 填写字段值，前三个值各占一列，其余值用分号连接放入第四列
     */
    private void fillFieldValues(int index, List<String> contact, List<String> list) {
        // Null arguments leave the row untouched.
        if (contact == null || list == null) {
            return;
        }

        // Size is taken before padding, so the loop below adds 4 - size blanks, and none when size
        // is 4 or more.
        int size = list.size();

        // 不足部分添加空值
        int maxSize = 4;
        // Pads the caller's list in place; ["a","b"] becomes ["a","b","",""].
        for (int i = 0; i < maxSize - size; i++) {
            list.add("");
        }

        // The first three values fill cells index to index+2; for ["a","b","",""] those are "a",
        // "b" and "".
        List<String> fiList = list.subList(0, maxSize - 1);
        for (int i = 0; i < fiList.size(); i++) {
            contact.set(index + i, fiList.get(i));
        }

        // Everything from the fourth value on is joined into cell index+3; six values a to f give
        // "a","b","c","d;e;f", while two values leave the fourth cell "".
        contact.set(index + maxSize - 1, joinWithSemicolon(list.subList(maxSize - 1, list.size())));
    }

    /**
     * 开始导出
     */
    private void startExport(String fileName) {
        // A new task object is created for every export because an AsyncTask runs only once; the
        // field keeps the latest so onDestroy can cancel it.
        exportTask = new ExportTask(fileName);
        // The thread pool executor lets this run alongside the save task rather than queuing
        // behind it.
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 标题设置
     *
     * @param cardNum 已选名片数
     */
    private void updateTitle(int cardNum) {
        // Three states: none selected shows the plain title and "select all"; all selected shows
        // the count and "cancel all"; a partial selection shows the count with "select all". With
        // 10 cards and 3 selected, the title carries 3 and the button offers select all.
        if (cardNum == 0) {
            // 未选择时
            titleBar.setTitleText(R.string.cardcase_card_manger);
            //"全选"
            titleBar.setRightText1(R.string.contacts_operate_select_all);
        } else {
            //"出现取消全选按钮"
            if (cardNum == cards.size()){
                // 全部选择时
                titleBar.setTitleText(getResources().getString(R.string.cardcase_card_manger1, cardNum));
                //"取消全选"
                titleBar.setRightText1(R.string.contacts_operate_cancel_all);
            }else{
                // A partial selection keeps "select all" so one tap completes it.
                titleBar.setRightText1(R.string.contacts_operate_select_all);
                titleBar.setTitleText(getResources().getString(R.string.cardcase_card_manger1, cardNum));
            }
        }

    }

    private void showSharePopup(String exportPath) {
        // A new popup is built only when none exists or the previous one has closed.
        if (sharePopup == null || !sharePopup.isShowing()) {
            sharePopup = new SharePopupWindow(CardPatchMangerActivity.this, exportPath);
            // Color 0 gives the popup a transparent background.
            sharePopup.setBackgroundDrawable(new ColorDrawable(0));
            sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }


    /**
     * Outlook CSV文件路径
     */
    private String getOutlookCsvPath() {
        // Same fixed name under the common directory on every CSV export.
        return FileUtils2.getCommonDir() + File.separator + outlookFileName;
    }

    /**
     * Excel文件路径
     */
    private String getExcelPath() {
        return FileUtils2.getCommonDir() + File.separator + excelFileName;
    }

    /**
     * 设置底部操作按钮为可操作状态
     *
     * @param state 状态
     */
    private void setActionsEnabled(boolean state) {
        // Called with a non-zero selection count from the adapter listener, and with false after
        // each reload.
        deleteView.setEnabled(state);
        saveToContactView.setEnabled(state);
        exportView.setEnabled(state);
    }

    /**
     * 显示加载框
     *
     * @param ResId 加载文字
     */
    private void showLoading(int ResId) {
        // The message is applied only when the dialog is created; dismissLoading nulls the field,
        // so each show after a dismiss builds a fresh dialog with the new text.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(this, getString(ResId));
            // Not cancelable, so only dismissLoading closes it while a task runs.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }


    /**
     * 初始化视图
     */
    private void initViews() {
        // All three buttons route to this activity's onClick, which dispatches on the view id.
        deleteView = findViewById(R.id.delete_text);
        deleteView.setOnClickListener(this);
        saveToContactView = findViewById(R.id.save_to_contact);
        saveToContactView.setOnClickListener(this);
        exportView = findViewById(R.id.export);
        exportView.setOnClickListener(this);
        cardRecyclerView = (RecyclerView) findViewById(R.id.card_list);
        // context is already set in onCreate before this runs.
        layoutManager = new LinearLayoutManager(context);
        cardRecyclerView.setLayoutManager(layoutManager);
    }

    private void loadCards() {
        // 获取数据
        if (currentIdentity == 0) {
            // Identity 0, the default when the intent lacks "curentid", loads group 0 from the
            // cache.
            cards = ContactCardsCache.getInstance().restoreCardsByGroup(0L);
        } else {
            // Any other identity loads the cards tied to the server id passed in the intent.
            cards = ContactCardsCache.getInstance().restoreCardsByServerId(cardServerId);
        }
        // Sorting first makes the first card's sort key the earliest in order, which the side
        // index then highlights.
        Collections.sort(cards, new CardComparator());
        Logger.debug(LOG_TAG, "mOriginalData = " + cards.size());

        if ((cards != null) && (cards.size() > 0)){
            // Only the first character of the sort key is used; an empty key leaves the side index
            // unchanged.
            String firstName = cards.get(0).getSortKey();
            if (!TextUtils.isEmpty(firstName)){
                sideBar.setSelectChar(firstName.charAt(0));
            }
        }

        // The listener is attached only when the adapter is first created; later reloads reuse it
        // and just swap the card list.
        if (cardAdapter == null) {
            cardAdapter = new CardPatchAdapter(cards);
            cardAdapter.setSelectionListener(new CardPatchAdapter.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(int selectedNum, List<CardInfo> selectedCards) {
                    setActionsEnabled(selectedNum > 0);
                    updateTitle(selectedNum);
                }
            });
            cardRecyclerView.setAdapter(cardAdapter);
        } else {
            // notifyDataSetChanged redraws every row after the list swap.
            cardAdapter.setCards(cards);
            cardAdapter.notifyDataSetChanged();
        }

        // Each load ends with the buttons disabled and the title in its no-selection state.
        setActionsEnabled(false);
        updateTitle(0);
    }

    /**
     * 显示名片导出对话框
     */
    private void showExportDialog() {
        // A fresh dialog is built on every call and replaces the field, which onDestroy dismisses.
        exportDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        exportDialog.setCancelable(true);

        // Reuses a photo-picker layout: the choosePhoto button becomes the Excel export and
        // takePhoto becomes the Outlook CSV export.
        View view = LayoutInflater.from(this).inflate(R.layout.carddetail_add_pop, null);
        final Button excelButton = (Button) view.findViewById(R.id.choosePhoto);
        final Button outlookButton = (Button) view.findViewById(R.id.takePhoto);
        excelButton.setText(R.string.cardcase_card_import_excel);
        outlookButton.setText(R.string.cardcase_card_import_vcard);

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        excelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Analytics event for choosing the Excel export.
                MobclickAgent.onEvent(getApplicationContext(), "BM0105");
                // Excel格式
                startExport(excelFileName);
                // The export starts before the sheet is dismissed; the task's loading dialog then
                // covers the screen.
                exportDialog.dismiss();
            }
        });
        outlookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Outlook格式
                MobclickAgent.onEvent(getApplicationContext(), "BM0106");
                startExport(outlookFileName);
                exportDialog.dismiss();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportDialog.dismiss();
            }
        });
        // The cancel listener is empty; back or outside taps just close the sheet.
        exportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {

            }
        });
        exportDialog.setContentView(view);
        // The window can be null, hence the guard before positioning.
        final Window window = exportDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParams = window
                    .getAttributes();
            // Places the sheet at the bottom with a y offset of 20.
            layoutParams.y = 20;
            window.setAttributes(layoutParams);
        }
        exportDialog.show();
    }

    /**
     * 开始保存到本地通讯录
     */
    private void saveContactsToSystem() {
        // Like startExport, a new task per run, kept for cancellation in onDestroy.
        saveContactsTask = new SaveContactsTask();
        saveContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_patch_manager);

        // Set before initViews and loadCards, which use it; onDestroy clears it to signal running
        // tasks.
        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            // 界面入口身份及标识
            currentIdentity = intent.getIntExtra("curentid", 0);
            // Used only when the identity is non-zero; stays null if the extra is absent.
            cardServerId = intent.getStringExtra("serverid");
        }

        Logger.debug(LOG_TAG, "get mCurrentIdentity = " + currentIdentity);
        Logger.debug(LOG_TAG, "get mCardServerId = " + cardServerId);

        //标题栏设置
        titleBar = (SimpleTitleBar) findViewById(R.id.card_delete_title);
        titleBar.setOnClickListener(this);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回
                finish();
            }
        });
        //"全选"
        titleBar.setRightText1(R.string.contacts_operate_select_all);
        // The right-hand title button toggles: with fewer than all cards selected it selects all,
        // otherwise it clears the selection; the adapter's listener then updates the title and
        // buttons.
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that arrive before loadCards has built the adapter.
                if (cardAdapter != null && cards != null) {
                    // 全选事件统计
                    MobclickAgent.onEvent(getApplicationContext(), "BM0102");
                    int selectedNum = cardAdapter.getSelectedCount();
                    if (selectedNum < cards.size()) {
                        cardAdapter.selectAll(true);
                    } else {
                        cardAdapter.selectAll(false);
                    }
                }
            }
        });

        // Must be set up before loadCards, which highlights the first card's letter on it.
        sideBar = (SideBar)findViewById(R.id.card_list_axis);
        sideBar.setRank(ContactCardsModel.Rank.NAME);
        sideBar.setShowType(0);
        sideBar.setOnItemClickListener(new SideBar.OnItemClickListener() {
            @Override
            public void onItemSelected(ContactCardsModel.Rank rank, int id, String key) {
                if (cardAdapter == null || layoutManager == null) {
                    return;
                }
                // Looks up the first card starting with the tapped letter; -1 means no card does,
                // so the list stays put.
                int position = cardAdapter.getPositionForLetter(key.charAt(0));
                if (position != -1) {
                    // 滚动到指定位置
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }

            @Override
            public void onTouchReleased() {

            }
        });

        // 初始化
        initViews();
        // initViews must come first because loadCards attaches the adapter to the recycler view it
        // creates.
        loadCards();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (exportDialog != null) {
            exportDialog.dismiss();
            exportDialog = null;
        }

        if (saveContactsTask != null) {
            // cancel(false) lets a running background step finish; its onCancelled then runs
            // instead of onPostExecute.
            saveContactsTask.cancel(false);
        }
        if (exportTask != null) {
            exportTask.cancel(false);
        }
        // Closes the loading dialog now, since the tasks' own onCancelled may come later.
        dismissLoading();

        // Cleared after cancelling, so tasks still running see that the screen is gone.
        context = null;

        if (sharePopup != null) {
            if (sharePopup.isShowing()) {
                sharePopup.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume to time the page visit under the same "BM01" name.
        MobclickAgent.onPageEnd("BM01");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BM01");
    }

    @Override
    public void onClick(View v) {
        // Drops repeated taps that DimenUtil.isFastClick reports as too quick.
        if (DimenUtil.isFastClick(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.export:
                showExportDialog();
                break;
            case R.id.delete_text:
                showDeleteDialog();
                break;
            case R.id.save_to_contact:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // The first time the permission is missing, an explanation dialog is shown and
                    // the flag is stored; after that, taps go straight to the system permission
                    // request.
                    if (!SpUtils.getWriteContactPermissionHint(this)) {
                        showContactPermissionDialog();
                        SpUtils.setWriteContactPermissionHint(this);
                    } else {
                        // 申请权限
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_CONTACTS}, 1);
                    }
                } else {
                    saveContactsToSystem();
                }

                // Logged on every save tap, whether or not the permission was granted.
                MobclickAgent.onEvent(getApplicationContext(), "BM0104");
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the request code used in onClick for WRITE_CONTACTS.
        if (requestCode == 1) {
            // Only one permission was requested, so the first result decides; a denial does
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveContactsToSystem();
            }
        }
    }

    /**
     * 显示存取联系人权限设置
     */
    private void showContactPermissionDialog() {
        // Shown instead of the system request on the first attempt without the permission.
        OraDialog.Builder builder = new OraDialog.Builder(this, R.style.OraDialogAddFragmentPermission);

        View view = View.inflate(this, R.layout.fragment_add_address, null);

        ((ImageView) view.findViewById(R.id.add_permission_image)).setImageResource(R.drawable.ic_lock);
        TextView messageView = ((TextView) view .findViewById(R.id.add_permission_message));
        messageView.setTextColor(getResources().getColor(R.color.text_black));
        builder.setCustomView(view);
        messageView.setText(getResources().getString(R.string.no_contact_permission));
        builder.setPositiveButton(R.string.address_permission_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent localIntent = new Intent();
                // Opens the general system Settings screen, leaving the user to find the app's
                // permissions there.
                localIntent.setAction(Settings.ACTION_SETTINGS);
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(localIntent);
            }
        });
        builder.setNegativeButton(R.string.address_permission_wait, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create(true).show();
    }

    /**
     * 关闭加载框
     */
    private void dismissLoading() {
        // The null check makes repeated calls a no-op, and clearing the field makes the next
        // showLoading build a new dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 显示删除对话框
     */
    private void showDeleteDialog() {
        // Uses the context field, which is non-null while the activity is alive.
        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);

        View view = View.inflate(context, R.layout.card_delete_dialog, null);
        builder.setCustomView(view);

        ((TextView) view.findViewById(R.id.dialog_message)).setText(R.string.cardcase_delete_cards_commit);

        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 在本地库删除名片
                CardModel cardModel = new CardModel(context);
                // Deletes the cards from cardAdapter.countItems(), the same list the save and
                // export tasks use, on the server too (as the card list's delete does), then
                // reloads from the cache.
                for (CardInfo card : new ArrayList<>(cardAdapter.countItems())) {
                    // Iterates a copy of the list, so the loop does not depend on the adapter's
                    // list staying unchanged while cards are deleted.
                    cardModel.deleteCardRemote(card);
                }
                // The success toast follows the loop unconditionally.
                ToastUtils.showToast(context, R.string.cardcase_delete_success);

                // 重新加载名片
                loadCards();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.create(true).show();
        // Analytics event logged when the dialog opens, before the user confirms.
        MobclickAgent.onEvent(getApplicationContext(), "BM0103");
    }

}
