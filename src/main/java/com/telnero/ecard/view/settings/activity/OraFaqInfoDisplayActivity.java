/*
 * Shows one FAQ entry whose title, answer text and question id arrive as intent extras, and offers
 * two actions. The praise button posts a "zan" update for that question id through
 * ApiClient.updateFaqInfo and toasts the outcome, and the other button opens OraFeedbackActivity.
 * The screen registers itself with the shared ActivityStack in onCreate and removes itself in
 * onDestroy.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class OraFaqInfoDisplayActivity extends SettingsBaseActivity implements View.OnClickListener{
	private TextView titleView;
	private TextView infoView;
	private LinearLayout praiseButton;
	private LinearLayout treadButton;
	private ActivityStack activityMonitor;
	
	private SimpleTitleBar titleBar = null;
	private String questionId = "";
	private String title = "";
	private String info = "";
	
	/**
	 * Used by the praise handler to show the success or failure toast.
	 */
	private void showPraiseResult(boolean isSuccess) {
		if (isSuccess) {
			ToastUtils.showToast(OraFaqInfoDisplayActivity.this, getResources().getString(R.string.faq_praise_ok));
		} else {
			ToastUtils.showToast(OraFaqInfoDisplayActivity.this,  getResources().getString(R.string.faq_praise_failed));
		}
	}
	
	/**
	 * Sends type "zan" with the questionId read in onCreate, which is null if that extra was
	 * absent. The outcome arrives asynchronously on the handler.
	 */
	public void submitPraise() {
		Logger.debug("OraFaqDisplayActivity","updateFAQInfoZan()");
		
		RequestParams params = new RequestParams();
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable t, JSONObject errorResponse) {
				Logger.debug("OraFaqDisplayActivity","updateFAQInfoZan() onFailure");
				showPraiseResult(false);
				super.onFailure(statusCode, headers, t, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
				// Both failure overloads show the same failure toast.
				showPraiseResult(false);
				super.onFailure(statusCode, headers, responseString, t);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try {
					// Status "0" means success and any other number gives the failure toast. A
					// non-numeric status throws into the catch, and a response with no head shows
					// no toast at all.
					if (true == response.has("head")) {
						JSONObject object = response.getJSONObject("head");
						String mStatus = object.getString("status");
						Logger.debug("OraFaqDisplayActivity","updateFAQInfoZan() status = "+ mStatus);
						if(Integer.parseInt(mStatus)==0){
							showPraiseResult(true);
						}
						else
							showPraiseResult(false);
					}
				} catch (Exception e) {
					showPraiseResult(false);
				}
			}
		};

		 params.put("type","zan");
		 params.put("questionid", questionId);
		 ApiClient.updateFaqInfo(OraFaqInfoDisplayActivity.this, TokenServiceManager.getAccessToken(), null, params, handler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_praise:
			submitPraise();
			break;
		case R.id.bt_tread:
			 // Opens the feedback screen with no extras, so the question id is not passed on.
			 Intent intent = new Intent(this,OraFeedbackActivity.class);
			 startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_info_display);
		activityMonitor = ActivityStack.getInstance(this);
		activityMonitor.addActivity(this);
		
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleView = (TextView) findViewById(R.id.faq_title);
		infoView = (TextView) findViewById(R.id.faq_info);
		praiseButton = (LinearLayout) findViewById(R.id.bt_praise);
		praiseButton.setOnClickListener(this);
		
		treadButton = (LinearLayout) findViewById(R.id.bt_tread);
		treadButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		// The title is shown both in the body and in the title bar.
		title = intent.getStringExtra("ORAFAQTITLE");
		titleView.setText(title);
		titleBar.setTitleText(title);
		
		info = intent.getStringExtra("ORAFAQINFO");
		infoView.setText(info);
		
		// Kept for submitPraise, the only place it is read.
		questionId = intent.getStringExtra("ORAFAQQUESTIONID");
	}
	
	@Override
	public void onDestroy() {
		activityMonitor.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
