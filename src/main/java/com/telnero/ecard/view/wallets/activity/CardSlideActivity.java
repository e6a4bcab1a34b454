/*
 * Shows the user's wallet cards as full-screen landscape pages, starting at the index passed in
 * the intent, with a "current/total" counter. Each page's WalletCardView is filled on a background
 * executor and added to the pager container only after loading. The view's tag tells the loading
 * task whether the pager has already destroyed that page. Tapping a card closes the activity.
 */
package com.telnero.ecard.view.wallets.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.MonthViewExecutor;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.card2.CardBean;
import com.telnero.ecard.model.dao2.MyCardDataManager;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.wallets.view.ClickableImageView2;
import com.telnero.ecard.view.wallets.view.WalletCardView;

import java.util.List;

public class CardSlideActivity extends EventBusActivity {

	private static final String TAG = "CardSlidActivity";
	private ViewPager viewPager;
	private TextView countText;

	private CardPagerAdapter adapter;
	private List<CardBean> cards;

	private MyCardDataManager cardStore;
	private int currentIndex; // / the index of current card

	/**
	 * load card list and initialize view pager data
	 */
	private void loadCards() {
		Intent intent = getIntent();
		if (intent.hasExtra("index")) {
			currentIndex = intent.getIntExtra("index", 0);
			cards = cardStore.getAllMyCards(this);
		}
		if (cards == null || cards.isEmpty()) {
			finish();
		}else {
			setupAdapter();
			updateCountText();
		}
	}
	/**
	 * news up a adapter instance and set to the view pager
	 * */
	private void setupAdapter() {
		if (adapter == null) {
			adapter = new CardPagerAdapter();
			// / set the view adapter to the view pager
			viewPager.setAdapter(adapter);
			// / set the view pager current view
			viewPager.setCurrentItem(currentIndex);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateCountText() {
		// Example: currentIndex 0 with 5 cards shows "1/5".
		countText.setText((currentIndex+1) + "/"+cards.size());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_wallet_card_slide);
		ItemEntity loginModel = LoginModel.getAccountInfo(this);
		cardStore = new MyCardDataManager(this, loginModel.getMUserName());
		viewPager = (ViewPager) findViewById(R.id.walet_view_pager);
		// Set before loadCards so that page selection keeps the counter in sync.
		viewPager.setOnPageChangeListener(pageChangeListener);
		countText = (TextView) findViewById(R.id.wallet_count);
		loadCards();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		public void onPageScrollStateChanged(int state) {
			super.onPageScrollStateChanged(state);
		}

		// Re-selecting the current page does nothing; otherwise the new position is stored and the
		// counter refreshed.
		public void onPageSelected(int position) {
			Logger.debug(TAG, "onPageSelected position=" + position
					+ " mCurrentItem=" + currentIndex);

			if (position == currentIndex) {
				return;
			}

			currentIndex = position;
			WalletCardView view = (WalletCardView) viewPager
					.getChildAt(currentIndex);
			updateCountText();
		}
	};

	private class CardPagerAdapter extends PagerAdapter {
		/**
		 * getItemPosition returns POSITION_NONE while this is true, which makes the pager rebuild
		 * every page on notifyDataSetChanged.
		 */
		private boolean needsRefresh = false; // /need reload data

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final WalletCardView v = new WalletCardView(CardSlideActivity.this);
			final CardBean card = cards.get(position);

			// / fill data into card view
			v.setTag(null);
			v.setOnGestureListener(gestureListener);
			v.setOnClickListener(new WalletCardView.CardClickListener() {

				public void onCardClick() {
					finish();
				}
			});

			// setCardBean runs on the shared executor's thread, and the view is attached in
			// onPostExecute on the main thread.
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object[] arg0) {
					v.setCardBean(card);
					return null;
				}

				protected void onPostExecute(Object result) {
					// / if view is recycled, can not re-added into the
					// container
					if (v.getTag() == null) {
						container.addView(v);
					}
				}
			};
			task.executeOnExecutor(MonthViewExecutor.getExecutor());
			// Returned before it is attached, so the pager holds the key while loading continues.
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			WalletCardView v = ((WalletCardView) object);
			if (v != null) {
				// Marks the view as destroyed so that a load still pending does not attach it.
				v.setTag(true);
			}
			Logger.verbose(TAG, "destroyItem:" + position);
		}

		@Override
		public int getItemPosition(Object object) {
			return (needsRefresh) ? POSITION_NONE : POSITION_UNCHANGED;
		}
	}

	/**
	 * Shared by every page view; it overrides no methods.
	 */
	private ClickableImageView2.GestureListener gestureListener = new ClickableImageView2.GestureListener() {

	};

}
