/*
 * Shows a paged list of the user's orders, fetched from the server for the "createtime" value
 * passed in the starting intent. onCreate builds the views, reads that value, creates the adapter
 * and requests the first page. Each pull-up then asks for the next 10 rows, starting at the number
 * already shown, until the row count equals the server's "numfound". Each returned order is parsed
 * into a CardInfo and appended to the adapter. Tapping a row opens the refund page for that order.
 * The title bar's right icon opens a bottom menu that leads to the invoice page or to customer
 * chat.
 */
package com.telnero.ecard.view.wallets.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.pulltorefresh.PullToRefreshBase;
import com.telnero.ecard.framework.view.pulltorefresh.PullToRefreshListView;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.view.cardinfo.model.CardInfo;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.adapter.OrderRecordAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the pull-up callback does any work, because initViews sets the list to PULL_FROM_END.
 */
public class ConsumptionRecordActivity extends EventBusActivity implements PullToRefreshBase.OnRefreshListener2 {

    /**
     * Set to null in onDestroy, so network replies and delayed posts that arrive later leave the
     * list alone.
     */
    private PullToRefreshListView listView;
    /**
     * Its row count is the offset for the next page and is also compared with totalCount to stop
     * paging.
     */
    private OrderRecordAdapter adapter;
    /**
     * Holds "numfound" from the last successful page, and is -1 until one arrives.
     */
    private int totalCount = -1;
    /**
     * Made visible only when a successful reply has no "list" in its body.
     */
    private TextView emptyView;
    /**
     * Kept so the menu can be dismissed from its own items and from onDestroy.
     */
    private PopupWindow popupWindow;
    /**
     * Set in initViews, which must run before onCreate builds the adapter with it.
     */
    private Context context;
    /**
     * Read from the intent in onCreate and sent unchanged with every page request.
     */
    private String createTime;

    /**
     * 加载更多
     */
    private void loadRecords() {

        RequestParams requestParams = new RequestParams();

        // The offset is the number of rows already shown. For example, after two full pages the
        // adapter holds 20 rows, so the next request sends start 20.
        requestParams.put("start", adapter.getCount());

        // Page size. Together with "start", each request asks for rows start to start+9.
        requestParams.put("rows", 10);
        requestParams.put("createtime", createTime);
        ApiClient.getOrderRecords(this, TokenServiceManager.fetchAccessToken(false), null, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                // A failed request only ends the pull indicator. No message is shown and no rows
                // are added.
                super.onFailure(i, headers, throwable, jsonObject);
                completeRefresh();
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                try {
                    JSONObject head = jsonObject.getJSONObject("head");
                    // The status arrives as a string and is parsed to an int. Only 0 counts as
                    // success.
                    int status = Integer.parseInt(head.getString("status"));
                    if (status == 0) {
                        JSONObject body = (JSONObject) jsonObject.get("body");
                        if (body != null && body.has("list")) {
                            try {
                                // The total is stored before any rows are added, so the next
                                // pull-up compares the count with the latest total.
                                totalCount = body.getInt("numfound");
                                int length = body.getJSONArray("list").length();
                                // An empty "list" array adds nothing and only ends the refresh.
                                if (length == 0) {
                                    completeRefresh();
                                }
                                if (length > 0) {
                                    JSONArray jsonArray = body.getJSONArray("list");
                                    ArrayList<CardInfo> cardInfos = new ArrayList<CardInfo>();
                                    for (int index = 0; index < length; index++) {
                                        // The order's values are stored in CardInfo fields whose
                                        // names don't match the JSON keys. For example, the order
                                        // id goes into address, which the row click handler reads
                                        // back with getAddress.
                                        JSONObject temp = (JSONObject) jsonArray.get(index);
                                        CardInfo cardInfo = new CardInfo();
                                        cardInfo.setAddress(temp.getString("orderid"));
                                        cardInfo.setWebsite(temp.getString("price"));
                                        cardInfo.setEmail(temp.getString("createtime"));
                                        Logger.error("TAG", "createtime  is" + temp.getString("createtime"));
                                        cardInfo.setType(temp.getInt("paystatus"));
                                        cardInfo.setKind(temp.getInt("status"));
                                        cardInfo.setNote(temp.getString("goodsid"));
                                        cardInfo.setCount(temp.getInt("payment"));
                                        cardInfo.setTitle(temp.getString("name"));
                                        //商品信息
                                        String appcontent = temp.getString("appcontent");
                                        JSONObject jsonObject1 = new JSONObject(appcontent);
                                        //设置商品类型
                                        int type = temp.getInt("type");
                                        //名片
                                        if (type == 1) {
                                            // Both branches store the order type in level, so rows
                                            // can be told apart by type.
                                            cardInfo.setLevel(temp.getInt("type"));
                                            if (jsonObject1.has("name"))
                                                cardInfo.setMobile(jsonObject1.getString("name"));
                                            if (jsonObject1.has("job"))
                                                cardInfo.setCompany(jsonObject1.getString("job"));
                                            if (jsonObject1.has("pic"))
                                                cardInfo.setName(jsonObject1.getString("pic"));
                                            if (jsonObject1.has("company"))
                                                cardInfo.setDepartment(jsonObject1.getString("company"));
                                            if (jsonObject1.has("certifcation"))
                                                cardInfo.setPriority(jsonObject1.getInt("certifcation"));
                                        } else {
                                            cardInfo.setLevel(temp.getInt("type"));
                                            cardInfo.setFax(jsonObject1.getString("title"));
                                        }
                                        cardInfos.add(cardInfo);
                                    }
                                    // If the activity was destroyed before the reply arrived,
                                    // listView is null and the parsed rows are thrown away.
                                    if (adapter != null && listView != null) {
                                        adapter.addRecords(cardInfos);
                                        adapter.notifyDataSetChanged();
                                        // After the rows are appended and the list is notified,
                                        // the pull indicator is ended on a post 100 ms later
                                        // rather than at once.
                                        listView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                completeRefresh();
                                            }
                                        }, 100);
                                    }
                                }

                            } catch (JSONException e) {
                                // A parse error inside the list is only printed. totalCount may
                                // already be updated, and the refresh stays open.
                                e.printStackTrace();
                            }
                        } else {
                            // A successful reply with no "list" shows the empty-data view but does
                            // not end the refresh.
                            if (emptyView != null) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A non-zero status adds nothing and only ends the refresh.
                        completeRefresh();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 点击"More"弹出菜单
     */
    private void showPopupMenu() {

        // A new popup is built only when none exists or the previous one is hidden, so tapping
        // again while it is showing does nothing.
        if (popupWindow == null || !popupWindow.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_wallet, null);
            popupWindow = new PopupWindow(this);
            popupWindow.setContentView(view);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            View parentView = LayoutInflater.from(this).inflate(R.layout.activity_consumption_record, null);
            // The menu is shown full width and pinned to the bottom edge of the screen.
            popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            popupWindow.setOutsideTouchable(true);

            final TextView bills = (TextView) view.findViewById(R.id.tv_bills);
            final TextView custom = (TextView) view.findViewById(R.id.tv_custom);
            TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);

            bills.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each menu item closes the popup before it starts the next screen.
                    dismissPopupMenu();
                    //跳转发票页面
                    Intent intent;
                    intent = new Intent(ConsumptionRecordActivity.this, InVoiceActivity.class);
                    startActivity(intent);
                    // Logs an analytics event for opening the invoice page from this menu.
                    MobclickAgent.onEvent(ConsumptionRecordActivity.this, "MB0203");
                }
            });

            custom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopupMenu();
                    Intent intent = new Intent(ConsumptionRecordActivity.this,
                            ChatActivity.class);
                    intent.putExtra("PeerId", "");
                    startActivity(intent);
                    MobclickAgent.onEvent(ConsumptionRecordActivity.this, "MB0204");
                }
            });

            // Cancel only closes the menu.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopupMenu();
                }
            });

            // 设置popupWindow消失监听
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                }
            });
        }

    }

    /**
     * Safe to call before the menu was ever opened, because the null check skips the dismiss.
     */
    private void dismissPopupMenu() {
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
    }

    /**
     * The null check covers replies and delayed posts that arrive after onDestroy has cleared
     * listView.
     */
    private void completeRefresh() {
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    protected void initViews() {

        // Must come first: onCreate builds the adapter from this context right after initViews
        // returns.
        this.context = this;
        listView = (PullToRefreshListView) findViewById(R.id.Consumption);
        // Only pulling from the end triggers a refresh, so onPullDownToRefresh is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped record opens the refund request for its order.
                Intent intent = new Intent(ConsumptionRecordActivity.this, RefundActivity.class);
                // The clicked item is the CardInfo built in loadRecords, whose address field holds
                // the order id.
                intent.putExtra("orderid", ((CardInfo) parent.getItemAtPosition(position)).getAddress());
                startActivity(intent);
            }
        });
        emptyView = (TextView) findViewById(R.id.no_data);
        SimpleTitleBar simpleTitleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        simpleTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The right-hand icon opens the bottom menu with the invoice, chat and cancel items.
        simpleTitleBar.setRightImage1(R.drawable.icon_more_defaulf);
        simpleTitleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出菜单
                showPopupMenu();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumption_record);
        initViews();
        // Read after initViews but before the first request, which sends it as "createtime".
        createTime=getIntent().getStringExtra("createtime");
        // The adapter starts empty, so the first request's offset is 0.
        adapter = new OrderRecordAdapter(context);
        listView.setAdapter(adapter);

        // With no network, the first page is not requested here. A later pull-up then requests it,
        // since the total stays -1 until a page arrives.
        if (NetworkUtils.isNetworkAvailable(ConsumptionRecordActivity.this)) {
            loadRecords();
        } else {
            String networkError = getResources().getString(R.string.ora_on_network); //没有网络提示
            ToastUtils.showToast(ConsumptionRecordActivity.this, networkError);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the menu if it is open, then clears listView so later callbacks skip the UI.
        dismissPopupMenu();
        listView = null;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        // Paging stops only when the row count exactly equals the server total. For example, with
        // a total of 25, pages of 10, 10 and 5 bring the count to 25, which stops it. With no
        // response yet, the total is -1, so a pull-up requests the page again.
        if (adapter.getCount() == totalCount) {
            Logger.error("TAG", "num    " + totalCount);
            // Once every row is loaded, the pull label is switched to the loading-finished text.
            listView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.loading_over));
            // Waits 1 second, then runs CompleteRefreshTask, so the finished label stays visible
            // before the indicator closes.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CompleteRefreshTask().execute();
                }
            }, 1000);
        } else {
            loadRecords();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page and session when the activity pauses, pairing with onResume.
        MobclickAgent.onPageEnd("MB02");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the same analytics page that onPause ends.
        MobclickAgent.onPageStart("MB02");
        MobclickAgent.onResume(this);
    }

    /**
     * Does nothing in the background. It exists so that completeRefresh runs in onPostExecute on
     * the main thread.
     */
    private class CompleteRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            completeRefresh();
        }
    }
}
