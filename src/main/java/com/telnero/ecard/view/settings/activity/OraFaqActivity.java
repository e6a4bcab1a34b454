/*
 * Loads the FAQ list from the server and shows the questions in a ListView. onCreate hides the
 * list, starts the frame animation in the manual layout and calls requestFaqList, which sends a
 * locale-derived language id to ApiClient.getFaqInfo with a FaqResponseHandler. On success the
 * handler appends the parsed entries to faqList, swaps the loading layout for the list and
 * attaches a FaqListAdapter over that same list; each failure path shows the list and a toast
 * instead. Tapping a row while a network is available opens OraSettingsH5Activity with that
 * entry's title and question id.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.Context;
import android.content.Intent;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OraFaqActivity extends SettingsBaseActivity {
	
	/**
	 * Created once in onCreate and only appended to by the response handler. The adapter and the
	 * item click listener both read this same list, so row positions map directly to faqList
	 * indexes.
	 */
	private List<FaqInfo> faqList;
	private ListView faqListView;
	private FaqListAdapter  faqAdapter;
	private Animation loadingAnimation;
	private ImageView manualImage;
	private LinearLayout manualLayout;
	private ActivityStack activityMonitor;
	private AnimationDrawable manualAnimation;
	private SimpleTitleBar titleBar = null;
    private String faqText = "";
    
    /**
     * Turns a list of FaqInfo into rows that show only each entry's title. It keeps the given list
     * by reference rather than copying it.
     */
    public class FaqListAdapter extends BaseAdapter {

		private List<FaqInfo> items;

		public FaqListAdapter(List<FaqInfo> mitems){
			items = mitems;
		}

		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the positions themselves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Logger.verbose("MyListViewBase","getView "+ position + " "+ convertView);
			ViewHolder holder;
			// Inflates a row and caches its TextView in a ViewHolder tag only when no recycled
			// view is given. Recycled rows reuse the cached holder, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = View.inflate(OraFaqActivity.this, R.layout.ora_faq_list_item, null);
				holder = new ViewHolder();
				holder.questionView = (TextView) convertView.findViewById(R.id.faq_info);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.questionView.setText(items.get(position).getTitle());
			Logger.debug("OraFaqActivity","FAQTitle = " + items.get(position).getTitle());
			return convertView;
		}

        public final class ViewHolder{
			public TextView questionView;
		}
	}
	
	
	private class FaqResponseHandler extends JsonHttpResponseHandler {

		/**
		 * Starts empty, so a response without a readable head.status parses to -1 in parseStatus
		 * and takes the failure branch.
		 */
		String mStatus = "";
		int mCount = 0;

		/**
		 * Turns the status text into an int and maps anything unparsable to -1; for example, "0"
		 * gives 0, while "" or "ok" give -1.
		 */
		private int parseStatus(String status) {
			try {
				return Integer.parseInt(status);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
	       faqListView.setVisibility(View.VISIBLE);
		   manualLayout.setVisibility(View.GONE);
		   if (manualImage != null) {
			 manualImage.clearAnimation();
		   }
		   ToastUtils.showToast(OraFaqActivity.this, getResources().getString(R.string.ora_not_network));
	       super.onFailure(statusCode, headers, t, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
			// Routes a text-body failure to the JSON overload with a null body, so both failure
			// kinds restore the list and show the same no-network toast. The cast selects that
			// overload.
			onFailure(statusCode, headers, t, (JSONObject) null);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			
			Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  response = " + response.toString());

			if (true == response.has("head")) {
				try {
					JSONObject object = response.getJSONObject("head");

					mStatus = object.getString("status");

					Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  mStatus = "+ mStatus);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Only status 0 together with a body counts as success; any other status, a missing
			// head or a missing body falls to the else branch.
			if (parseStatus(mStatus) == 0 && response.has("body")) {
				if (true == response.has("body")) {
					try {
						JSONObject object = response.getJSONObject("body");
						// numfound sets how many list entries are read. If it exceeds the array
						// length, getJSONObject throws JSONException and the catch below shows the
						// failure toast; for example, numfound 3 with two entries fails at index
						// 2.
						mCount = Integer.parseInt(object.getString("numfound"));
						Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  mCount = "+ mCount);
						for (int i = 0; i < mCount; i++) {
							JSONObject object2 = object.getJSONArray("list").getJSONObject(i);
							String mQuestion, mAnswer, mQuestionid;
							mQuestion = object2.getString("question");
							mAnswer = object2.getString("answer");
							mQuestionid = object2.getString("questionid");

							Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  mQuestion = "+ mQuestion);
							Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  mAnswer = "+ mAnswer);
							Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  mQuestionid = "+ mQuestionid);

							FaqInfo temp = new FaqInfo();
							temp.setTitle(mQuestion);
							temp.setInfo(mAnswer);
							temp.setQuestionId(mQuestionid);
							faqList.add(temp);
						}
						
						faqListView.setVisibility(View.VISIBLE);
						manualLayout.setVisibility(View.GONE);
						// Stops the frame animation started in onCreate once the list is ready.
						if (manualAnimation.isRunning()) {
							manualAnimation.stop();
						}
						// The adapter is built only here, over the same faqList that the click
						// listener indexes.
						faqAdapter = new FaqListAdapter(faqList);
						faqListView.setAdapter(faqAdapter);
						Logger.debug("OraFaqActivity", "FaqGetHttpResponseHandler  mString = "+ faqText);
					} catch (JSONException e) {
						faqListView.setVisibility(View.VISIBLE);
						manualLayout.setVisibility(View.GONE);
						if (manualImage != null) {
						    manualImage.clearAnimation();
						}
						ToastUtils.showToast(OraFaqActivity.this, getResources().getString(R.string.faq_fail_tips));
						e.printStackTrace();
					}
				}
			} else	{
				faqListView.setVisibility(View.VISIBLE);
				manualLayout.setVisibility(View.GONE);
				if (manualImage != null) {
					manualImage.clearAnimation();
					}
				ToastUtils.showToast(OraFaqActivity.this, getResources().getString(R.string.faq_fail_tips));
				}
		}
	}
	
	/**
	 * Maps the locale's country code, compared without case, to the languageid request value: "CN"
	 * gives 2, "TW" 30, "HK" 31, and "US" or any other country, such as "GB", gives 1.
	 */
	private int getLanguageId() {
		String state = this.getResources().getConfiguration().locale.getCountry();
		Logger.debug("OraFaqActivity", "getLanguageId language = " + state);
		int languageID = 1;	
		if (state.equalsIgnoreCase("CN"))
			languageID = 2;
		 else if (state.equalsIgnoreCase("TW"))
			languageID = 30;
		 else if (state.equalsIgnoreCase("HK"))
			languageID = 31;
		 else if (state.equalsIgnoreCase("US"))
		    languageID = 1;
		 return languageID;
	}

	private void requestFaqList() {
		
		RequestParams params = new RequestParams();
		FaqResponseHandler handler = new FaqResponseHandler();

		// languageid and rows are put as strings, while typeid is put as an int.
		params.put("languageid", ""+ getLanguageId());
		params.put("rows", "1000");
		params.put("typeid", 1);
		
		Logger.debug("OraFaqActivity", "getFaqInfo languageid = " + getLanguageId());
		// Sends the current access token from TokenServiceManager; the result arrives later on the
		// handler rather than as a return value.
		ApiClient.getFaqInfo(this, TokenServiceManager.getAccessToken(), null, params, handler);
	}
	
	// Returns the active network type, or -1 when no network is available.
	public int getNetworkType() {
	    ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connManager.getActiveNetworkInfo();
	    // A network that is present but not available also counts as none.
	    if (netInfo != null && netInfo.isAvailable()) {
	        return netInfo.getType();
	    }
	    return -1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_show);
		activityMonitor = ActivityStack.getInstance(this);
		activityMonitor.addActivity(this);
		
		faqListView = (ListView) findViewById(R.id.list_faqinfo);
		// The list stays hidden until the handler either fills it or gives up.
		faqListView.setVisibility(View.GONE);
		
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// Creates the list only when absent; the handler appends to this instance.
		if (faqList == null) {
			faqList = new ArrayList<FaqInfo>();
		}
		manualLayout = (LinearLayout) findViewById(R.id.manual_layout);
		manualImage = (ImageView) findViewById(R.id.image_manual);
		loadingAnimation = AnimationUtils.loadAnimation(this,R.anim.anim_settings_tip);
		LinearInterpolator lin = new LinearInterpolator();
		loadingAnimation.setInterpolator(lin);

		// Requires the image's drawable to be an AnimationDrawable; any other drawable makes this
		// cast throw ClassCastException.
		manualAnimation = (AnimationDrawable) manualImage.getDrawable();

		if (!manualAnimation.isRunning()) {
			manualAnimation.start();
		}
        
        // Sent only after the list, the layouts and the animation are set up, because the handler
        // touches all of them.
        requestFaqList();
		
		
		faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Checked on each tap rather than once, so if the network is lost after loading, a
				// toast appears instead of the page opening.
				if (getNetworkType() != -1) {
					Intent intent = new Intent(OraFaqActivity.this,OraSettingsH5Activity.class);
					intent.putExtra("AboutHtmlType", "faqinfor");
					// position works as a faqList index because the adapter wraps the same list in
					// the same order.
					intent.putExtra("faqinfor", faqList.get(position).getTitle());
				    intent.putExtra("questionid", faqList.get(position).getQuestionId());
				    OraFaqActivity.this.startActivity(intent);
			    } else {
			    	ToastUtils.showToast(OraFaqActivity.this, getResources().getString(R.string.ora_not_network));
			    }
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Pairs with addActivity in onCreate.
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
