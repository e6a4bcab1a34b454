/*
 * Shows a full-screen grid of banks, filled from a list shared through the UnionSession singleton.
 * onCreate builds the views, then loadBankList either returns at once when the session already
 * holds entries, or requests the list from the server. In that case it appends the parsed entries
 * to mAppList, stores the list in the session and posts message 4. All redraws and error dialogs
 * go through the Handler or onResume: message 4 and onResume adopt the session list and redraw,
 * and message 2 shows the error dialog.
 */
package com.unionpay.tsmservice.union;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.unionpay.dialog.CommonDialog;
import com.unionpay.imageview.PayTypeAdapter;
import com.unionpay.imageview.UnionGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BankGridViewActivity extends Activity {

    private PayTypeAdapter mAdapter;
    private UnionGridView mGridView;
    private Context mContext;
    private ImageView mBack;
    /**
     * Backs the adapter. It starts as an empty list in onCreate and is replaced by whatever list
     * the session returns once that list is non-empty.
     */
    private List<AppInfo> mAppList;
    private CommonDialog messageDialog;
    private UnionSession bankDataManager;
    /**
     * Message 1 redraws from the current mAppList, 2 shows the system-error dialog unless the
     * activity is finishing, and 4 adopts a non-empty session list and redraws. Other codes are
     * ignored, and an empty session list leaves the grid as it is.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshBankGrid();
                    break;
                case 2:
                    if (!isFinishing()) {
                        showMessageDialog(getString(R.string.union_pay_sys_err));
                    }
                    break;
                case 4:
                    if (bankDataManager.getAppInfoList() != null && !bankDataManager.getAppInfoList().isEmpty()) {
                        mAppList = bankDataManager.getAppInfoList();
                        refreshBankGrid();
                    }

                    break;
            }

        }
    };

    /**
     * messageDialog is kept so onDestroy can dismiss it. Only a true result closes the dialog; a
     * false result leaves it open.
     */
    private void showMessageDialog(String message) {
        messageDialog = new CommonDialog(this, R.style.unionpaydialog, message, new CommonDialog.DialogResultListener() {
                    @Override
                    public void onResult(Dialog dialog, boolean result) {
                        if (result) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        messageDialog.setTitleText("提示").show();
    }

    private void initViews() {
        mBack = (ImageView) findViewById(R.id.imageview_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mGridView = (UnionGridView) findViewById(R.id.gridview);
        // The adapter gets the still-empty list here; the data arrives later through
        // refreshBankGrid.
        mAdapter = new PayTypeAdapter(this, mAppList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Gives the current mAppList to the adapter, then notifyDataSetInvalidated makes the grid
     * rebuild from it. As a view update, it runs on the main thread, from the Handler or onResume.
     */
    private void refreshBankGrid() {
        mAdapter.setItems(mAppList);
        mAdapter.notifyDataSetInvalidated();
    }

    public void loadBankList() {
        List<AppInfo> appInfolist = bankDataManager.getAppInfoList();
        // The server is asked again only when the session list is null or empty; otherwise the
        // grid is filled by onResume.
        if (appInfolist != null && appInfolist.size() > 0) {
            return;
        }
        String accessToken = TokenServiceManager.fetchAccessToken(false);
            RequestParams requestParams = new RequestParams();
            // Asks for up to Integer.MAX_VALUE rows, so no paging is done here.
            requestParams.put("rows", Integer.MAX_VALUE);
            requestParams.put("isdelete", 0);
            ApiClient.requestBankList(mContext, accessToken, null, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Without a body object nothing is stored or posted. A body without a list
                        // still stores and posts the current mAppList.
                        if (response.has("body")) {
                            JSONObject resultJsonObj = response.getJSONObject("body");
                            if (resultJsonObj.has("list")) {
                                JSONArray banklist = resultJsonObj.getJSONArray("list");
                                // A missing key or non-object entry throws, which ends the loop
                                // and posts message 2, keeping the entries already added. The
                                // fields are mapped as name to appId, customer to providerName,
                                // logo to appDesc, debitcard to appName and creditcard to appIcon.
                                for (int i = 0; i < banklist.length(); i++) {
                                    AppInfo appInfo = new AppInfo();
                                    String city = banklist.getJSONObject(i).getString("name");
                                    String customer = banklist.getJSONObject(i).getString("customer");
                                    String logo = banklist.getJSONObject(i).getString("logo");
                                    String debitcard = banklist.getJSONObject(i).getString("debitcard");
                                    String creditcard = banklist.getJSONObject(i).getString("creditcard");
                                    appInfo.setAppId(city);
                                    appInfo.setProviderName(customer);
                                    appInfo.setAppDesc(logo);
                                    appInfo.setAppName(debitcard);
                                    appInfo.setAppIcon(creditcard);

                                    mAppList.add(appInfo);

                                }
                            }
                            // The session list is stored before message 4 is posted, so the
                            // Handler finds it filled. With zero parsed entries, message 4 changes
                            // nothing.
                            bankDataManager.setAppInfoList(mAppList);
                            Message msg = handler.obtainMessage();
                            msg.what = 4;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(2);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("getCustomerNumber", "---getBankCustomerPhone-->fail");
                    // Transport and HTTP failures end in the same error dialog as a parse error.
                    handler.sendEmptyMessage(2);
                }
            });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bank_grid_view);
        mContext = BankGridViewActivity.this;
        // The list must exist before initViews hands it to the adapter and before loadBankList
        // appends to it.
        mAppList = new ArrayList<>();
        bankDataManager=UnionSession.getInstance();
        initViews();
        loadBankList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this runs right after onCreate, usually before the request has answered,
        // so it redraws only when the session already holds entries.
        if (bankDataManager.getAppInfoList() != null &&!bankDataManager.getAppInfoList().isEmpty()){
            mAppList = bankDataManager.getAppInfoList();
            refreshBankGrid();
        }
    }
}
