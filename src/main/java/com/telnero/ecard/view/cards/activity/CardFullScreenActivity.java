/*
 * Shows one card's images full screen as up to three swipeable pages, and lets the user delete a
 * page's image or save it to the photo album. onCreate binds the views, then loadCardFromIntent
 * resolves the card from the launching intent, turns it into the cardItems list of ShareItem pages
 * and attaches CardPagerAdapter. currentPage is kept in step by the page listener and drives the
 * indicator dots, the delete button, album saving and the returned viewpager_index. Edits made
 * here, or returned by other screens, rebuild cardItems and force every page to be recreated.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.view.cards.ShareItem;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.cards.widget.ClickableImageView;
import com.telnero.ecard.view.cards.widget.CardView2;
import com.telnero.ecard.view.cards.widget.popup.ActionPopup;
import com.telnero.ecard.view.editor.render.DateFormatter;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardFullScreenActivity extends EventBusActivity implements
		View.OnClickListener {

	/**
	 * Tells each CardView2 whether the pager has another page beyond the edge being scrolled.
	 * onLeftEdge is true unless the last page is showing, and onRightEdge is true unless the first
	 * page is showing. With two pages, page 0 gives true and false, and page 1 gives false and
	 * true.
	 */
	private ClickableImageView.ScrollEdgeListener gestureListener = new ClickableImageView.ScrollEdgeListener() {
		@Override
		public boolean onLeftEdge() {
			if (viewPager.getCurrentItem() != cardItems.size() - 1) {
				return true;
			}
			return false;
		}

		@Override
		public boolean onRightEdge() {
			if (viewPager.getCurrentItem() != 0) {
				return true;
			}
			return false;
		}

		@Override
		public void onScaleSmallest() {
			Logger.debug("CardFullScreenActivity", "onScaleToSmallest");
		}
	};

	private Context context;
	private ViewPager viewPager;
	private TextView changeInfoView;
	private CardPagerAdapter pagerAdapter;
	private ImageView indicatorOne;
	private ImageView indicatorTwo;
	private ImageView indicatorThree;
	private View maskView;
	private ImageView deleteButton;
	private CardModel cardManager;
	private Handler handler;
	/**
	 * Index into cardItems of the visible page. It is also the Integer tag used to find that
	 * page's CardView2.
	 */
	private int currentPage;
	private CardInfo card;
	private ActionPopup shareMenu;
	/**
	 * Set once the user switches pages or deletes an image. It decides whether back navigation
	 * reports viewpager_index.
	 */
	private boolean pageChanged;
	private List<ShareItem> cardItems; // 显示的cardview列表
	/**
	 * Launch source, read from the cardFrom extra. The value "history" selects the OCR-based page
	 * list and hides changeInfoView.
	 */
	private String cardFrom;

	/**
	 * The card comes from the first extra present: card_beans (a list of Long ids, picked by the
	 * index extra, default 0), then card_id, then a serialized card. When none yields a card, the
	 * method returns before reading current_page, so no pages or adapter are set up.
	 */
	private void loadCardFromIntent() {
		cardManager = new CardModel(this);
		Intent intent = getIntent();
		cardItems = new ArrayList<>();
		if (intent.hasExtra("card_beans")) {
			List<Long> cardIds = (List<Long>) intent
					.getSerializableExtra("card_beans");
			int index = intent.getIntExtra("index", 0);
			card = cardManager.getCard(cardIds.get(index));
		} else if (intent.hasExtra("card_id")) {
			long localId = intent.getLongExtra("card_id", -1);
			card = cardManager.getCard(localId);

		} else if (intent.hasExtra("card")) {
			card = (CardInfo) intent.getSerializableExtra("card");
		}
		if (card == null) {
			return;
		}
		currentPage = intent.getIntExtra("current_page", 0);
		cardFrom = intent.getStringExtra("cardFrom");

		// The history branch yields at most three pages. picture uses the OCR text, picturea uses
		// the OCR name only when the OCR text is empty, and pictureb uses the OCR company. A page
		// with an empty title is dropped.
		if ("history".equals(cardFrom)) {
			ShareItem frontShareItem = new ShareItem();
			frontShareItem.title = card.getOcrText();
			frontShareItem.content = card.getOcrWebsite();
			frontShareItem.favorite = card.isPrimary();
			frontShareItem.path = card.getDepartment();
			frontShareItem.name = "picture";
			if (!TextUtils.isEmpty(frontShareItem.title)) {
				cardItems.add(frontShareItem);
			}
			ShareItem ocr_name = new ShareItem();
			ocr_name.title = card.getOcrName();
			ocr_name.content = card.getOcrWebsite();
			ocr_name.favorite = card.isPrimary();
			ocr_name.path = card.getDepartment();
			ocr_name.name = "picturea";
			if (!TextUtils.isEmpty(ocr_name.title)
					&& TextUtils.isEmpty(frontShareItem.title)) {
				cardItems.add(ocr_name);
			}
			ShareItem ocr_company = new ShareItem();
			ocr_company.title = card.getOcrCompany();
			if (card.getLinkedCard() != null) {
				ocr_company.content = card.getLinkedCard().getOcrWebsite();
			}
			if (!TextUtils.isEmpty(card.getOcrWebsite())
					&& TextUtils.isEmpty(ocr_company.content)) {

				// Without a linked card's website, the back-side data is cut out of the card's own
				// website string from the "back" key onward and rewrapped as an object. For
				// example, {"front":1,"back":2} gives {"back":2}.
				int keyPos = card.getOcrWebsite().indexOf("\"back\"");
				if (keyPos >= 0) {
					String backMarkString = card.getOcrWebsite().substring(
							keyPos);
					ocr_company.content = "{" + backMarkString;
					Logger.error("BackMarkInfo", "backMark1111:"
							+ backMarkString);
				}
			}
			ocr_company.favorite = card.isPrimary();
			ocr_company.path = card.getDepartment();
			ocr_company.name = "pictureb";
			if (!TextUtils.isEmpty(ocr_company.title)) {
				cardItems.add(ocr_company);
			}
		} else {

			buildCardItems();
		}
		// An empty list closes the screen before an adapter exists, so setUpPager(),
		// updateIndicators() and updateDeleteButton() never see zero pages.
		if (cardItems == null || cardItems.isEmpty()) {
			finish();
			return;
		}
		setUpPager();
	}

	/**
	 * Creates the adapter and selects the requested page on the first call; later calls only
	 * notify the existing adapter.
	 */
	private void setUpPager() {
		if (pagerAdapter == null) {
			pagerAdapter = new CardPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			// updateIndicators() and updateDeleteButton() read currentPage. The current_page extra
			// must index cardItems, or updateDeleteButton() throws.
			viewPager.setCurrentItem(currentPage);
			updateIndicators();
			updateDeleteButton();
		} else {
			pagerAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Picks the first time value of at least 1, checking download, then modify, then upload time.
	 * A value below 1 counts as unset, so a download time of 0 and a modify time of 5 formats 5.
	 */
	private String formatChangeTime() {
		long times = card.getDownloadTime();
		if (times < 1) {
			times = card.getModifyTime();
		}
		if (times < 1) {
			times = card.getUploadTime();
		}
		return DateFormatter.formatTime(times);
	}

	/**
	 * Opens the contact card, then asks CardModel to resolve an address. On success the text
	 * becomes the formatted time plus the address, or the time alone when the address is null or
	 * empty. A failure leaves changeInfoView unchanged. Text updates are posted through handler
	 * rather than set inside the callback.
	 */
	private void showChangeInfo() {
		CardUtils.openContactCard(context, card.getLocalId());
		cardManager.resolveAddress(card, false, new CardModel.CardCallback() {

			@Override
			public void onFailure3(int code,
					JsonResponseUtil.ErrorInfo errorInfo, Object result) {
			}

			@Override
			public void onSuccess3(int code, final Object result) {
				if (result != null) {
					final String address = (String) result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(address)) {
								changeInfoView.setText(formatChangeTime() + " " + address);
							} else {
								changeInfoView.setText(formatChangeTime());
							}
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							changeInfoView.setText(formatChangeTime());
						}
					});
				}
			}
		});
	}

	/**
	 * Reports RESULT_OK with an intent that carries no viewpager_index.
	 */
	private void setEmptyResult() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Rebuilds cardItems for non-history launches. A front page (nickname for scan cards, last
	 * name otherwise) is always added. Scan cards also get a back page, unless the card is deleted
	 * and has no linked-card nickname. Unlike the history branch, this back page is kept even when
	 * its title is empty.
	 */
	private void buildCardItems() {
		cardItems.clear();
		ShareItem frontShareItem = new ShareItem();
		if ("scan".equals(card.getDepartment())) {
			frontShareItem.title = card.getNickname();
		} else {
			frontShareItem.title = card.getLastName();
		}
		frontShareItem.content = card.getOcrWebsite();
		String frontMarkString = card.getOcrWebsite();
		Logger.error("BackMarkInfo", "frontMarkString:" + frontMarkString);
		frontShareItem.favorite = card.isPrimary();
		frontShareItem.path = card.getDepartment();
		frontShareItem.name = "thumbnailUrl";
		cardItems.add(frontShareItem);

		if ("scan".equals(card.getDepartment())) {

			ShareItem backShareItem = new ShareItem();
			backShareItem.title = card.getLinkedCardNickname();
			if (card.isDeleted() && TextUtils.isEmpty(backShareItem.title)) {
			} else {
				if (card.getLinkedCard() != null) {
					backShareItem.content = card.getLinkedCard()
							.getOcrWebsite();
				}
				if (!TextUtils.isEmpty(card.getOcrWebsite())
						&& TextUtils.isEmpty(backShareItem.content)) {

					// Same derivation as in the history branch: the back data runs from the "back"
					// key onward when no linked card supplies a website.
					int keyPos = card.getOcrWebsite().indexOf("\"back\"");
					if (keyPos >= 0) {
						String backMarkString = card.getOcrWebsite()
								.substring(keyPos);
						backShareItem.content = "{" + backMarkString;
						Logger.error("BackMarkInfo", "backMark2222:"
								+ backMarkString);
					}

				}
				String backMarkString = backShareItem.content;
				Logger.error("BackMarkInfo", "backMarkString:" + backMarkString);
				backShareItem.favorite = card.isPrimary();
				backShareItem.path = card.getDepartment();
				backShareItem.count = 4;
				if (!TextUtils.isEmpty(backShareItem.title)) {
				}
				backShareItem.name = "b_imageUrl";
				cardItems.add(backShareItem);

			}
		}
	}

	/**
	 * Sizes 1 to 3 set which dots are visible; any other size leaves the dots as they were. The
	 * dot at currentPage turns blue and the rest gray, so page 1 of 2 shows gray, then blue.
	 */
	private void updateIndicators() {
		int size = cardItems.size();
		if (1 == size) {
			indicatorOne.setVisibility(View.GONE);
			indicatorTwo.setVisibility(View.GONE);
			indicatorThree.setVisibility(View.GONE);
		} else if (2 == size) {
			indicatorOne.setVisibility(View.VISIBLE);
			indicatorTwo.setVisibility(View.VISIBLE);
			indicatorThree.setVisibility(View.GONE);
		} else if (3 == size) {
			indicatorOne.setVisibility(View.VISIBLE);
			indicatorTwo.setVisibility(View.VISIBLE);
			indicatorThree.setVisibility(View.VISIBLE);
		}

		if (this.currentPage == 0) {
			indicatorOne.setBackgroundResource(R.drawable.blue_point);
			indicatorTwo.setBackgroundResource(R.drawable.gray_point);
			indicatorThree.setBackgroundResource(R.drawable.gray_point);
		} else if (this.currentPage == 1) {
			indicatorOne.setBackgroundResource(R.drawable.gray_point);
			indicatorTwo.setBackgroundResource(R.drawable.blue_point);
			indicatorThree.setBackgroundResource(R.drawable.gray_point);
		} else if (this.currentPage == 2) {
			indicatorOne.setBackgroundResource(R.drawable.gray_point);
			indicatorTwo.setBackgroundResource(R.drawable.gray_point);
			indicatorThree.setBackgroundResource(R.drawable.blue_point);
		}
	}

	/**
	 * Deleted cards never show the delete button. Otherwise the button follows the selected flag
	 * of the visible page's item.
	 */
	private void updateDeleteButton() {
		if (card.isDeleted()) {
			deleteButton.setVisibility(View.GONE);
		} else {
			if (cardItems.get(this.currentPage).selected) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * currentPage is reset to 0 before buildCardItems(), updateIndicators() and
	 * updateDeleteButton() because the rebuilt list may have fewer pages. markDataChanged(true)
	 * must come before notify so every page is recreated with the new data.
	 */
	private void deleteCurrentPicture() {
		ShareItem item = cardItems.get(currentPage);
		// The back page clears the linked-card nickname, and imageUrl clears the display name. Any
		// other page name changes nothing before the save.
		if ("b_imageUrl".equals(item.name)) {
			card.setLinkedCardNickname("");
		} else if ("imageUrl".equals(item.name)) {
			card.setDisplayName("");
		}
		cardManager.saveCardWithSync(card);
		this.currentPage = 0;
		buildCardItems();
		updateIndicators();
		updateDeleteButton();
		pagerAdapter.markDataChanged(true);
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(this.currentPage);
		pageChanged = true;
	}

	/**
	 * The cancel label goes on the negative button, which does nothing. The delete label goes on
	 * the positive button, which runs deleteCurrentPicture().
	 */
	private void showDeleteDialog() {
		OraDialog.Builder dialog = new OraDialog.Builder(this,
				R.style.OraDialogDefault);
		dialog.setMessage(getResources().getString(
				R.string.fullscreen_card_delete_tip));
		String positiveText = getResources().getString(R.string.ora_cancel);
		String negativeText = getResources().getString(R.string.delete);
		dialog.setNegativeButton(positiveText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		dialog.setPositiveButton(negativeText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						deleteCurrentPicture();
					}
				});

		OraDialog myDialog = dialog.create(true);
		myDialog.show();
	}

	/**
	 * Offers a single save-to-album entry at the bottom of the pager. The popup is kept in
	 * shareMenu so dismissSaveMenu can close it after saving or on destroy.
	 */
	private void showSaveMenu() {
		List<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.save_card_to_album));

		shareMenu = new ActionPopup(context, items);
		shareMenu.setSelectedIndex(-1);
		shareMenu.setItemSelectListener(new ActionPopup.ItemSelectListener() {

			@Override
			public void onItemSelected(int position) {
				// Request code 111 must match the one handled in onActivityResult, which also
				// calls saveCurrentPageToAlbum().
				if (PermissionUtils.requestWriteStoragePermission(
						CardFullScreenActivity.this, 111)) {
					saveCurrentPageToAlbum();
				}
			}
		});
		shareMenu.showAtLocation(viewPager, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Copies the file whose path is the visible page's data title into the SD card save directory,
	 * named by the current time in milliseconds plus .jpg. A null result means the copy failed. On
	 * success, a media scanner broadcast makes the copy visible to gallery apps.
	 */
	private void saveCurrentPageToAlbum() {
		String imagePath = FileUtils2.getSdCardSaveDir() + System.currentTimeMillis()
				+ ".jpg";
		Logger.error("XXX", imagePath + "     " + currentPage + "    "
				+ viewPager.getChildCount());
		// findViewWithTag(currentPage) matches the Integer tag set in instantiateItem. Pages
		// already destroyed carry the tag true, so they are not found.
		File file = FileUtils.copySingleFile(
				((CardView2) viewPager.findViewWithTag(currentPage)).getData().title,
				imagePath);
		dismissSaveMenu();
		if (file == null) {
			ToastUtils.showToast(this, R.string.save_failure);
		} else {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			context.sendBroadcast(intent);
			ToastUtils.showToast(this, R.string.save_success);
		}
	}

	private void dismissSaveMenu() {
		if (shareMenu != null) {
			shareMenu.dismiss();
			shareMenu = null;
		}
	}

	public void setMaskVisible(boolean visible) {
		maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reselecting the current page does nothing. Otherwise it calls resetImage on the page being
	 * left and shows the mask on the new page. It then updates currentPage before refreshing the
	 * indicators and delete button, because both read it.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int itemIndex) {

			Logger.debug("CardFullScreenActivity",
					"onPageSelected position=" + itemIndex
							+ " mCurrentItem=" + currentPage);

			if (itemIndex != currentPage) {
				CardView2 cardView = (CardView2) viewPager
						.findViewWithTag(currentPage);
				if (cardView != null) {
					cardView.resetImage();
				}

				cardView = (CardView2) viewPager
						.findViewWithTag(itemIndex);
				if (cardView != null) {
					cardView.showMask();
					cardView.resetImage();
				}

				currentPage = itemIndex;
				showChangeInfo();
				updateIndicators();
				updateDeleteButton();
				pageChanged = true;
			}

		}

	};

	/**
	 * Sliding a page down leaves the screen the same way as the back key.
	 */
	private ClickableImageView.SlideDownListener slideDownListener = new ClickableImageView.SlideDownListener() {
		@Override
		public void onSlideDown() {
			onBackPressed();
		}
	};

	/**
	 * Only RESULT_OK is handled. Code 17 reloads the card from CardModel. Codes 16, 18 and 19 take
	 * the edited card from the card_bean extra and save it. Code 111 repeats the album save after
	 * the permission request and returns without rebuilding. Every other path rebuilds the pages.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 17) {
				card = cardManager.getCard(card.getLocalId());
			} else if (requestCode == 18) {
				card = (CardInfo) data.getSerializableExtra("card_bean");
				cardManager.saveCardWithSync(card);
			} else if (requestCode == 19) {
				card = (CardInfo) data.getSerializableExtra("card_bean");
				cardManager.saveCardWithSync(card);
			} else if (requestCode == 16) {
				card = (CardInfo) data.getSerializableExtra("card_bean");
				cardManager.saveCardWithSync(card);
			} else if (requestCode == 111) {
				saveCurrentPageToAlbum();
				return;
			}
			buildCardItems();
			// Clamps the page to the rebuilt list: if page 1 was showing and the rebuild leaves
			// one page, currentPage becomes 0.
			if (currentPage >= cardItems.size()) {
				currentPage = cardItems.size() - 1;
			}
			updateIndicators();
			updateDeleteButton();
			pagerAdapter.markDataChanged(true);
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}

	/**
	 * Sets a result only after a page change; otherwise any result set earlier, or the activity's
	 * default, stands.
	 */
	public void onBackClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("viewpager_index", currentPage);
		if (pageChanged) {
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Always reports RESULT_OK. The intent carries viewpager_index when pageChanged is set;
	 * otherwise setEmptyResult replaces it with an intent that has no extras.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("viewpager_index", currentPage);
		setResult(Activity.RESULT_OK, intent);
		if (pageChanged) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			setEmptyResult();
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("CardFullScreenActivity", "onDestroy");
		// Closes the save popup so it does not outlive the activity.
		dismissSaveMenu();
	}

	/**
	 * Pages map one-to-one to cardItems. While dataChanged is true, getItemPosition returns
	 * POSITION_NONE, so notifyDataSetChanged makes ViewPager destroy and re-create every page
	 * instead of keeping stale views.
	 */
	private class CardPagerAdapter extends PagerAdapter {

		private boolean dataChanged = false;

		@Override
		public int getCount() {
			return cardItems.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return dataChanged ? POSITION_NONE : POSITION_UNCHANGED;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			CardView2 cardView = new CardView2(context);
			cardView.setmCardFrom(cardFrom);
			// The Integer position is the lookup key used by saveCurrentPageToAlbum().
			cardView.setTag(position);
			cardView.setActivity(CardFullScreenActivity.this);
			cardView.setOnGestureListener(gestureListener);
			cardView.setSlideDownFinishListener(slideDownListener);
			cardView.setOnClickListener(new CardView2.CardClickListener() {
			});

			// A long press opens the save menu. Returning false leaves the event unconsumed.
			cardView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					showSaveMenu();
					return false;
				}
			});

			// Each page created for a non-primary card shows changeInfoView and starts another
			// address lookup. History launches hide the view again.
			if (!card.isPrimary()) {
				changeInfoView.setVisibility(View.VISIBLE);
				showChangeInfo();
			}

			if ("history".equals(cardFrom)) {
				changeInfoView.setVisibility(View.GONE);
			}
			cardView.setEcardData(cardItems.get(position), card);
			cardView.showMask();

			container.addView(cardView);
			return cardView;
		}

		@Override
		public void destroyItem(ViewGroup container, int tag, Object object) {
			container.removeView((View) object);

			CardView2 cardView = (CardView2) object;
			if (cardView != null) {
				// Replacing the Integer tag keeps findViewWithTag(position) from returning a
				// released view.
				cardView.setTag(true);
				cardView.release();
			}
			Logger.verbose("CardFullScreenActivity", "destroyItem:" + tag);
		}

		public void markDataChanged(boolean dataChanged) {
			this.dataChanged = dataChanged;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Views must be bound before loadCardFromIntent, which attaches the adapter and refreshes the
	 * indicators and delete button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(0x80000000, 0);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		active = false;
		setContentView(R.layout.cards_activity_card_fullscreen);
		context = this;
		handler = new SafeHandler<>(this);
		viewPager = (ViewPager)findViewById(R.id.card_view_pager);
		viewPager.setOnPageChangeListener(pageChangeListener);
		changeInfoView = (TextView) findViewById(R.id.change_info);
		indicatorOne = (ImageView) findViewById(R.id.indicator_one);
		indicatorTwo = (ImageView) findViewById(R.id.indicator_two);
		indicatorThree = (ImageView) findViewById(R.id.indicator_three);
		maskView = findViewById(R.id.mask_view);
		deleteButton = (ImageView) findViewById(R.id.delete_card_picture);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteDialog();
			}
		});
		loadCardFromIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("CardFullScreenActivity", "onPause");
		// Page tracking under EN01 ends here and is paired with onPageStart in onResume.
		MobclickAgent.onPageEnd("EN01");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		Logger.debug("CardFullScreenActivity", "onResume");
		super.onResume();
		MobclickAgent.onPageStart("EN01");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		Logger.debug("CardFullScreenActivity", "onStop");
		super.onStop();
	}

}
