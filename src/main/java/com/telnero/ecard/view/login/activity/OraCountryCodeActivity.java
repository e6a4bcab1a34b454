/*
 * Shows a list of countries with their dialling codes, grouped under pinyin initials, and returns
 * the chosen one to the caller. onCreate wires the title bar and then calls setupViews. setupViews
 * binds an empty adapter, the side letter bar and the list listeners, shows a loading dialog and
 * starts a background thread. That thread builds and sorts the list, stores it in countryList and
 * posts a message. CountryHandler then hands the list to the adapter on the main thread, scrolls
 * to selectCode and dismisses the dialog. A tap saves the code under "countrycode" in the
 * "language_code" preferences and finishes with result 20.
 */
package com.telnero.ecard.view.login.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.sidebar.SideBar;
import com.telnero.ecard.view.login.adapter.CountryCodeAdapter;
import com.telnero.ecard.view.login.country.CountryComparator;
import com.telnero.ecard.view.login.country.CountryModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OraCountryCodeActivity extends SwipeBackActivity {
    private ListView listView;
    private SideBar sideBar;
    private CountryCodeAdapter adapter;
    private CountryComparator comparator;
    private ImageView titleBar = null;
    private Dialog loadingDialog;
    /**
     * Written by the loader thread and read by CountryHandler once its message arrives; it stays
     * null until then.
     */
    private List<CountryModel> countryList;
    private String[] countryNames;
    /**
     * Read by index inside buildCountryList on the loader thread, so setupViews fills it before
     * starting that thread.
     */
    private String[] countryCodes;
    /**
     * Code to scroll to after loading; it stays null unless the passed code equals the saved one.
     */
    private String selectCode;

    private CountryHandler handler;

    /**
     * Replaces each character in U+4E00–U+9FA5 with the first entry returned by PinyinHelper.toHanyuPinyinStringArray and keeps
     * every other character unchanged. If the library throws, the text converted so far is
     * returned. A null input throws.
     */
    public static String toPinyin(String str) {
        String convert = "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            char[] arr = str.trim().toCharArray();
            for (char ch : arr) {
                String tempStr = Character.toString(ch);
                if (tempStr.matches("[\\u4E00-\\u9FA5]+")) {
                    String[] tempPinyinArr = PinyinHelper.toHanyuPinyinStringArray(ch, format);
                    if (tempPinyinArr != null) {
                        convert += tempPinyinArr[0];
                    } else {
                        convert += tempStr;
                    }
                } else {
                    convert += tempStr;
                }
            }
        } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return convert;
    }

    /**
     * Puts the common regions first, each tagged with sort letter "0". It then adds one entry per
     * name, paired with countryCodes at the same index, so each code array must be at least as
     * long as its name array. For names, the sort letter is the upper-cased first character of
     * toPinyin: "中国" gives "zhongguo" and then "Z", "Andorra" gives "A", and a name starting with
     * a digit or "Ö" falls to "#".
     */
    private List<CountryModel> buildCountryList(String[] countryNames){

        List<CountryModel> countryList = new ArrayList<CountryModel>();

        String[] credibleCountryNames = BaseApplication.getAppContext().getResources().getStringArray(R.array.login_constant_country);
        String[] credibleCountryCodes = BaseApplication.getAppContext().getResources().getStringArray(R.array.login_code_country);
        //将常用地区放在最前面
        if(credibleCountryNames != null && credibleCountryNames.length > 0){
            for(int i=0;i<credibleCountryNames.length;i++){
                CountryModel temp = new CountryModel();
                temp.setName(credibleCountryNames[i]);
                temp.setCountryCode(credibleCountryCodes[i]);
                temp.setSortLetters("0");//设置排序为0，表示将这些地区放在首位
                countryList.add(temp);
            }
        }

        //名称、区号分别获取后加入到列表中
        for (int i = 0; i < countryNames.length; i++) {
            CountryModel mContent = new CountryModel();
            mContent.setName(countryNames[i]);
            mContent.setCountryCode(countryCodes[i]);
            String pinyin = toPinyin(countryNames[i]);
            // A name that is empty after trimming yields empty pinyin, and substring then throws.
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                mContent.setSortLetters(sortString.toUpperCase());
            } else {
                mContent.setSortLetters("#");
            }
            countryList.add(mContent);
        }
        return countryList;
    }

    private void setupViews() {
        countryCodes = this.getResources().getStringArray(R.array.login_country_code);

        countryNames = this.getResources().getStringArray(R.array.login_country_name);
        SharedPreferences preferences = getSharedPreferences("language_code",
                Context.MODE_PRIVATE);
        // Falls back to "+86" when nothing has been saved; passedCode does the same when the extra
        // is missing or empty, and it is also the code the adapter highlights.
        String country = preferences.getString("countrycode", "+86");//获取最近选中的国家代码

        String passedCode = this.getIntent().getStringExtra("country_code");

        if (TextUtils.isEmpty(passedCode)) {
            passedCode = "+86";
        }

        comparator = new CountryComparator();
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        sideBar.setTextDefaultColor(this.getResources().getColor(R.color.login_sidebar_text_color));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onLetterReleased() {
            }

            @Override
            public void onLetterChanged(String s) {
                // Finds the first row whose sort letter matches the touched letter; -1 means no
                // country starts with it, so the list does not move.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = (ListView) findViewById(R.id.list);
        // The adapter starts with this empty list, so sorting it changes nothing and rows appear
        // only when CountryHandler calls setItems.
        List<CountryModel> SourceDateList = new ArrayList<CountryModel>();//初始为空，数据在后台线程加载

        Collections.sort(SourceDateList, comparator);
        adapter = new CountryCodeAdapter(this, SourceDateList, passedCode);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> view, View arg1, int position, long id) {
                // getItem returns null only while the adapter's list is empty.
                CountryModel model = (CountryModel) adapter.getItem(position);
                if (model != null) {

                    SharedPreferences preferences = getSharedPreferences("language_code",
                            Context.MODE_PRIVATE);
                    String countryCode = model.getCountryCode();
                    // Gives the code a leading "+", so "44" becomes "+44", and uses "+86" when the
                    // entry has no code.
                    if (countryCode == null) {
                        countryCode = "+86";
                    } else {
                        if (!countryCode.startsWith("+")) {
                            countryCode = "+" + countryCode;
                        }
                    }
                    // commit writes synchronously, so the next opening of this screen reads the
                    // new value as the saved code.
                    preferences.edit().putString("countrycode", countryCode).commit();//保存当前选中到preference

                    Intent mintent = new Intent();
                    mintent.putExtra("countryName",model.getName());
                    mintent.putExtra("countrycode", countryCode);
                    // Callers receive result code 20 with the name under "countryName" and the
                    // code under "countrycode".
                    OraCountryCodeActivity.this.setResult(20, mintent);
                    OraCountryCodeActivity.this.finish();
                }
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Highlights the sidebar letter of the top visible row. toPinyin leaves letters,
                // "0" and "#" unchanged because they lie outside the CJK range. While the list is
                // still empty, getItem returns null and "*" is shown.
                int visibleItem = listView.getFirstVisiblePosition();
                CountryModel model = (CountryModel) adapter.getItem(visibleItem);
                if (model != null) {
                    String first = model.getSortLetters();
                    first = toPinyin(first);
                    sideBar.setSideBar(first);
                } else {
                    sideBar.setSideBar("*");
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_FLING:

                        break;
                    case SCROLL_STATE_IDLE:

                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }
        });

        // Scrolls only when the passed code equals the saved one. The adapter is still empty
        // here, so the scroll happens in handleMessage once the sorted list is loaded.
        if (country.equals(passedCode)) {
            selectCode = passedCode;
        }

        //显示加载对话框
        showLoading();

        // Created on the main thread, so its messages are handled there, where the adapter and
        // ListView may be touched.
        handler = new CountryHandler(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] countryNames = BaseApplication.getAppContext().getResources().
                            getStringArray(R.array.login_country_name);
                // countryList is assigned and sorted before sendMessage, so the handler reads the
                // finished list.
                countryList = buildCountryList(countryNames);
                Collections.sort(countryList, comparator);
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Creates the dialog on the first call only and reuses it on later calls.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(this,"");
        }
        loadingDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ora_country_code_activity);
        // The title bar image acts as a back button: it finishes with RESULT_OK and no extras.
        titleBar = (ImageView) findViewById(R.id.title_bar);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        setupViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if the activity ends before loading completes; clearing the field
        // makes a later handler message skip its dismiss.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Applies the loader thread's result to the activity; when the weak reference returns null,
     * the message is ignored.
     */
    class CountryHandler extends Handler {
        WeakReference<OraCountryCodeActivity> activityRef;

        public CountryHandler(OraCountryCodeActivity activity) {
            activityRef = new WeakReference<OraCountryCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OraCountryCodeActivity activity = activityRef.get();
            if (activity != null) {
                activity.adapter.setItems(activity.countryList);
                if (activity.selectCode != null) {
                    // Scrolls to the first row whose code equals selectCode exactly, so the row
                    // must use the same "+" form as the saved code.
                    for (int i = 0; i < activity.countryList.size(); i++) {
                        if (activity.selectCode.equals(activity.countryList.get(i).getCountryCode())) {
                            activity.listView.setSelection(i);
                            break;
                        }
                    }
                }
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
            }
        }
    }
}
