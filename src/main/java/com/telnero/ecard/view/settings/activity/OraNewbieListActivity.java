/*
 * Loads a list of FAQ questions from the server and shows them, and tapping one opens
 * OraSettingsH5Activity for that question. onCreate hides the list, starts the loading animation
 * and calls loadFaqList once, using a language id derived from the device locale.
 * FaqResponseHandler fills faqItems from the response body, builds a FaqListAdapter on that list
 * and swaps the loading view for the list. On failure it shows the list with a toast. Item clicks
 * check getNetworkType first, then pass the question's title, its id, its position and the list
 * size.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.config.FaqInfo;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OraNewbieListActivity extends SettingsBaseActivity {

    /**
     * Created once in onCreate and appended to by the response handler; the adapter and the click
     * listener read this same list, so list positions map directly to its entries.
     */
    private List<FaqInfo> faqItems;
    private FaqListAdapter faqAdapter;
    private ActivityStack activityHelper;
    private SimpleTitleBar titleBar = null;
    private ListView faqListView;
    /**
     * Only read for logging in the response handler.
     */
    private String lastText = "";

    private ImageView manualImage;
    private Animation tipAnimation;
    private LinearLayout manualLayout;
    private AnimationDrawable manualDrawable;

    /**
     * Set on each item click before the detail page starts; getView compares each row's question
     * id against it.
     */
    private String selectedQuestionId = "";

    /**
     * Success requires head.status to be non-empty and parse to 0, and a body to be present. In
     * every other case the loading view is replaced by the list and a failure toast is shown.
     */
    private class FaqResponseHandler extends JsonHttpResponseHandler {
        String status = "";
        int count = 0;

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable arg2, JSONObject errorResponse) {
            faqListView.setVisibility(View.VISIBLE);
            manualLayout.setVisibility(View.GONE);
            if (null != manualImage) {
                manualImage.clearAnimation();
            }
            ToastUtils.showToast(OraNewbieListActivity.this, getResources().getString(R.string.ora_not_network));
            super.onFailure(statusCode, headers, arg2, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable arg2) {
            // Delegates to the JSON overload with a null body, so both failure paths hide the
            // loading view and show the same no-network toast.
            onFailure(statusCode, headers, arg2, (JSONObject) null);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // 解析返回的FAQ数据
            Logger.debug("OraNewbieListActivity", "FaqGetHttpResponseHandler  response = " + response.toString());
            if (response.has("head")) {
                try {
                    status = response.getJSONObject("head").getString("status");
                    Logger.debug("OraNewbieListActivity", "FaqGetHttpResponseHandler  mStatus = " + status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Example: status "0" with body.numfound "3" reads the first three entries of
            // body.list. A missing head leaves status empty, and because isEmpty is tested first,
            // parseInt is never reached in that case.
            if (!status.isEmpty() && Integer.parseInt(status) == 0 && response.has("body")) {
                if (response.has("body")) {
                    try {
                        JSONObject body = response.getJSONObject("body");
                        // numfound, not the array length, bounds the loop; if the list holds fewer
                        // entries, getJSONObject throws a JSONException, which lands in the catch
                        // below and shows the failure toast.
                        count = Integer.parseInt(body.getString("numfound"));

                        Logger.debug("OraNewbieListActivity", "FaqGetHttpResponseHandler  mCount = " + count);

                        for (int i = 0; i < count; i++) {
                            JSONObject faq_item = body.getJSONArray("list").getJSONObject(i);
                            //获取question、answer和questionid
                            String question = faq_item.getString("question");
                            String answer = faq_item.getString("answer");
                            String questionid = faq_item.getString("questionid");
                            Logger.debug("OraNewbieListActivity", "FaqGetHttpResponseHandler  mQuestion = " + question);
                            Logger.debug("OraNewbieListActivity", "FaqGetHttpResponseHandler  mAnswer = " + answer);
                            Logger.debug("OraNewbieListActivity",
                                         "FaqGetHttpResponseHandler  mQuestionid = " + questionid);
                            FaqInfo info = new FaqInfo();
                            info.setTitle(question);
                            info.setInfo(answer);
                            info.setQuestionId(questionid);
                            faqItems.add(info);
                        }
                        faqListView.setVisibility(View.VISIBLE);
                        manualLayout.setVisibility(View.GONE);
                        // Success stops the frame animation started in onCreate, while the failure
                        // paths clear the view animation on manualImage instead.
                        if (manualDrawable.isRunning()) {
                            manualDrawable.stop();
                        }
                        // A new adapter is built on the same faqItems list each time a response
                        // succeeds.
                        faqAdapter = new FaqListAdapter(faqItems);
                        faqListView.setAdapter(faqAdapter);
                        Logger.debug("OraNewbieListActivity", "FaqGetHttpResponseHandler  mString = " + lastText);
                    } catch (JSONException e) {
                        faqListView.setVisibility(View.VISIBLE);
                        manualLayout.setVisibility(View.GONE);
                        if (null != manualImage) {
                            manualImage.clearAnimation();
                        }
                        ToastUtils.showToast(OraNewbieListActivity.this,
                                             getResources().getString(R.string.faq_fail_tips));
                        e.printStackTrace();
                    }
                }
            } else {
                faqListView.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                if (null != manualImage) {
                    manualImage.clearAnimation();
                }
                ToastUtils.showToast(OraNewbieListActivity.this, getResources().getString(R.string.faq_fail_tips));
            }
        }
    }

    /**
     * Wraps the given list without copying it, and uses each row's position as its item id.
     */
    public class FaqListAdapter extends BaseAdapter {
        private List<FaqInfo> items;

        public FaqListAdapter(List<FaqInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public final class ViewHolder {
            public TextView questionText;
            public ImageView checkImage;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Logger.verbose("MyListViewBase", "getView " + position + " " + convertView);
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(OraNewbieListActivity.this, R.layout.ora_faq_list_item, null);
                holder = new ViewHolder();
                holder.checkImage = (ImageView) convertView.findViewById(R.id.im_check);
                holder.questionText = (TextView) convertView.findViewById(R.id.faq_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (selectedQuestionId.equals(items.get(position).getQuestionId())) {
                holder.checkImage.setVisibility(View.INVISIBLE);
            } else {
                holder.checkImage.setVisibility(View.INVISIBLE);
            }
            holder.questionText.setText(items.get(position).getTitle());
            Logger.debug("OraNewbieListActivity", "FAQTitle = " + items.get(position).getTitle());
            return convertView;
        }
    }

    private void loadFaqList() {
        // Sends languageid from getLanguageId, rows 1000 and typeid 2 with the stored access
        // token; after that, only the handler updates the screen.
        RequestParams params = new RequestParams();
        FaqResponseHandler responseHandler = new FaqResponseHandler();
        params.put("languageid", getLanguageId() + "");
        params.put("rows", "1000");
        params.put("typeid", 2);
        Logger.debug("OraNewbieListActivity", "getFaqInfo languageid = " + getLanguageId());
        ApiClient.getFaqInfo(this, TokenServiceManager.getAccessToken(), null, params, responseHandler);
    }

    private int getLanguageId() {
        // Maps the locale's country code, ignoring case: CN gives 2, TW gives 30, HK gives 31, and
        // US or any other country keeps the default of 1. Example: a zh_TW locale has country TW
        // and returns 30.
        int id = 1;
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        Locale mLocale = configuration.locale;
        String country = mLocale.getCountry();
        Logger.debug("OraNewbieListActivity", "getLanguageId language = " + country);
        if (country.equalsIgnoreCase("CN")) {
            id = 2;
        } else if (country.equalsIgnoreCase("TW")) {
            id = 30;
        } else if (country.equalsIgnoreCase("HK")) {
            id = 31;
        } else if (country.equalsIgnoreCase("US")) {
            id = 1;
        }

        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newbie_start_list_activity);
        activityHelper = ActivityStack.getInstance(this);
        activityHelper.addActivity(this);

        faqListView = (ListView) findViewById(R.id.list_faqinfo);
        faqListView.setVisibility(View.GONE);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (null == faqItems) {
            faqItems = new ArrayList<>();
        }
        manualLayout = (LinearLayout) findViewById(R.id.manual_layout);
        manualImage = (ImageView) findViewById(R.id.image_manual);
        tipAnimation = AnimationUtils.loadAnimation(OraNewbieListActivity.this, R.anim.anim_settings_tip);
        LinearInterpolator lin = new LinearInterpolator();
        tipAnimation.setInterpolator(lin);
        manualDrawable = (AnimationDrawable) manualImage.getDrawable();
        if (!manualDrawable.isRunning()) {
            manualDrawable.start();
        }
        loadFaqList();
        faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Any active network type passes, and only -1 (no available network) shows the
                // toast. The item number sent is 1-based: tapping position 0 sends Newbie_In_Itme
                // 1 along with the total count.
                int type = getNetworkType();
                if (-1 != type) {
                    selectedQuestionId = faqItems.get(position).getQuestionId();
                    Intent intent = new Intent(OraNewbieListActivity.this, OraSettingsH5Activity.class);
                    intent.putExtra("AboutHtmlType", "Newbie_In");
                    intent.putExtra("faqinfor", faqItems.get(position).getTitle());
                    intent.putExtra("questionid", faqItems.get(position).getQuestionId());
                    intent.putExtra("Newbie_In_Count", faqItems.size());
                    intent.putExtra("Newbie_In_Itme", position + 1);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(OraNewbieListActivity.this,
                                         getResources().getString(R.string.ora_not_network));
                }
            }
        });
    }

    public int getNetworkType() {
        // Returns the active network's type only when one exists and reports itself available,
        // otherwise -1.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
        int type = -1;
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            type = mNetworkInfo.getType();
        }
        return type;
        //1:WIFI
        //0:移动网络
        //-1：没有网络
    }

    @Override
    public void onDestroy() {
        // Removes the registration made in onCreate.
        activityHelper.removeActivity(this);
        super.onDestroy();
    }

}
