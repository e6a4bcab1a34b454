/*
 * Shows a function card's front and back images full screen in a swipeable pager, and lets the
 * user delete the back image, save the shown image to storage, or swipe down to leave. initData
 * reads the card bean, start page and source tag from the launching intent. buildCardItems turns
 * the bean's two picture paths into a two-item list, and the inner adapter builds one card view
 * per item. Page changes, the delete dialog and activity results all update currentPosition and
 * the shared bean, then rebuild the list and make the pager redraw. On leaving, the page index
 * and, when modified is set, the back picture path go back to the caller.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.cards.ShareItem;
import com.telnero.ecard.view.cards.widget.CardView2;
import com.telnero.ecard.view.cards.widget.ClickableImageView;
import com.telnero.ecard.view.cards.widget.popup.ActionPopup;
import com.unionpay.tsmservice.model.FunctionCardModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardBagFullScreenActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private static final String TAG = "CardFullScreenActivity";
    private ViewPager viewPager;
    private TextView infoText;
    private List<ShareItem> cardItems;
    private ImageView indicatorOne;
    private ImageView indicatorTwo;
    private ImageView indicatorThree;
    private CardPagerAdapter pagerAdapter;
    /**
     * Index of the shown page: onPageSelected keeps it in step, and a delete resets it to 0. It
     * picks the blue indicator dot and finds the card view to save.
     */
    private int currentPosition;
    private String cardFrom;
    /**
     * Card bean from the intent; buildCardItems reads its picture paths on every rebuild, a delete
     * may clear its back path, and an activity result may replace it.
     */
    private FunctionCardBean mCardBagDataBeanChange;
    private FunctionCardModel tsmService;
    /**
     * Set by any page change or delete; when true, leaving the screen also returns the back
     * picture path.
     */
    private boolean modified;

    private class CardPagerAdapter extends PagerAdapter {
        /**
         * Nothing here sets this back to false, so once a delete or result sets it, every later
         * notifyDataSetChanged rebuilds all pages.
         */
        private boolean dataChanged = false;

        // Forces all pages to be recreated after the card data changed
        @Override
        public int getItemPosition(Object object) {
            return dataChanged ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return cardItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final CardView2 card = new CardView2(context);
            card.setmCardFrom(cardFrom);
            // The position tag lets onPageSelected and the save popup find this page with
            // findViewWithTag(position).
            card.setTag(position);
            card.setActivity(CardBagFullScreenActivity.this);
            card.setOnGestureListener(gestureListener);
            card.setSlideDownFinishListener(slideDownListener);
            card.setOnClickListener(new CardView2.CardClickListener() {
            });
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSavePopup();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            card.setFunctionCardData(cardItems.get(position), mCardBagDataBeanChange);
            card.showMask();
            container.addView(card);
            return card;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            CardView2 v = (CardView2) object;
            if (null != v) {
                // Replacing the Integer position tag with a Boolean means findViewWithTag no
                // longer matches this view for its old position.
                v.setTag(true);
                v.release();
            }
            Log.v(TAG, "destroyItem:" + position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void setDataChanged(boolean dataChanged) {
            this.dataChanged = dataChanged;
        }
    }

    private ClickableImageView.ScrollEdgeListener gestureListener = new ClickableImageView.ScrollEdgeListener() {

        @Override
        public boolean onLeftEdge() {
            // Returns false only on the last page (index 1 with the two items built here) and true
            // on every other page.
            return (viewPager.getCurrentItem() != cardItems.size() - 1);
        }

        @Override
        public boolean onRightEdge() {
            // Returns false only on the first page, index 0.
            return (viewPager.getCurrentItem() != 0);
        }

        @Override
        public void onScaleSmallest() {
            Log.d(TAG, "onScaleToSmallest");
        }
    };
    private Context context;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected position=" + position + " mCurrentItem=" + currentPosition);
            // Re-selecting the page already recorded does nothing, so the mask and image are not
            // reset again.
            if (position == currentPosition)
                return;

            // The old view is looked up by child index, while the new one is found by its position
            // tag.
            final CardView2 oldItem = (CardView2) viewPager.getChildAt(currentPosition);
            if (oldItem != null) {
                oldItem.resetImage();
            }

            final CardView2 newItem = (CardView2) viewPager.findViewWithTag(position);
            if (newItem != null) {
                newItem.showMask();
                newItem.resetImage();
            }
            currentPosition = position;
            updateIndicators();
            // Any page change counts as a modification, so leaving afterwards returns the back
            // path with RESULT_OK.
            modified = true;
        }
    };

    private ClickableImageView.SlideDownListener slideDownListener = new ClickableImageView.SlideDownListener() {
        @Override
        public void onSlideDown() {
            onBackPressed();
        }
    };
    private ActionPopup popupMenu;
    private ImageView deleteButton;

    private void initData() {
        tsmService = new FunctionCardModel(this);

        Intent intent = getIntent();
        cardItems = new ArrayList<>();
        if (intent.hasExtra("cardbag_beans")) {
            // buildCardItems reads this bean directly, so the launching intent is expected to
            // carry it.
            mCardBagDataBeanChange = (FunctionCardBean) intent.getSerializableExtra("cardbag_beans");
        }
        // With no page extra the pager opens on the front page, index 0.
        int position = intent.getIntExtra("current_page", 0);
        cardFrom = intent.getStringExtra("cardbagFrom");

        currentPosition = position;
        buildCardItems();
        // With no items there is nothing to show, so the activity closes instead of installing the
        // adapter.
        if (null == cardItems || cardItems.isEmpty()) {
            finish();
        } else {
            refreshPager();
        }
    }

    private void refreshPager() {
        // The first call installs the adapter, jumps to the start page and draws the dots. Later
        // calls only ask the existing adapter to refresh.
        if (null == pagerAdapter) {
            pagerAdapter = new CardPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPosition);
            updateIndicators();
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void buildCardItems() {
        // The rebuild always starts from an empty list and yields exactly two items: index 0 holds
        // the front path (picpatha) and index 1 the back.
        cardItems.clear();

        ShareItem cardFront = new ShareItem();
        cardFront.title = mCardBagDataBeanChange.getPicpatha();
        cardItems.add(cardFront);

        ShareItem cardBack = new ShareItem();

        // A null or empty back path gives a back item with no title and count 5 in place of a
        // path.
        if (mCardBagDataBeanChange.getPicpathb() == null || "".equals(mCardBagDataBeanChange.getPicpathb())) {
            // 需要一张空的卡片
            cardBack.count = 5;
        } else {
            cardBack.title = mCardBagDataBeanChange.getPicpathb();
        }


        cardItems.add(cardBack);
    }

    private void updateIndicators() {
        // Shows one dot per item for one to three items; any other count leaves visibility as it
        // was. The dot at currentPosition turns blue and the rest gray. With the two items built
        // here, the third dot stays hidden.
        int totalCount = cardItems.size();
        if (1 == totalCount) {
            indicatorOne.setVisibility(View.GONE);
            indicatorTwo.setVisibility(View.GONE);
            indicatorThree.setVisibility(View.GONE);
        } else if (2 == totalCount) {
            indicatorOne.setVisibility(View.VISIBLE);
            indicatorTwo.setVisibility(View.VISIBLE);
            indicatorThree.setVisibility(View.GONE);
        } else if (3 == totalCount) {
            indicatorOne.setVisibility(View.VISIBLE);
            indicatorTwo.setVisibility(View.VISIBLE);
            indicatorThree.setVisibility(View.VISIBLE);
        }
        if (currentPosition == 0) {
            indicatorOne.setBackgroundResource(R.drawable.blue_point);
            indicatorTwo.setBackgroundResource(R.drawable.gray_point);
            indicatorThree.setBackgroundResource(R.drawable.gray_point);
        } else if (currentPosition == 1) {
            indicatorOne.setBackgroundResource(R.drawable.gray_point);
            indicatorTwo.setBackgroundResource(R.drawable.blue_point);
            indicatorThree.setBackgroundResource(R.drawable.gray_point);
        } else if (currentPosition == 2) {
            indicatorOne.setBackgroundResource(R.drawable.gray_point);
            indicatorTwo.setBackgroundResource(R.drawable.gray_point);
            indicatorThree.setBackgroundResource(R.drawable.blue_point);
        }
    }

    private void deleteCurrentCard() {
        ShareItem item = cardItems.get(currentPosition);
        // Only a back image can be cleared: the bean's back path becomes empty when the shown
        // title equals it. Deleting while the front is shown leaves the bean as it was but still
        // returns to page 0.
        if (item.title != null && item.title.equals(mCardBagDataBeanChange.getPicpathb())) {
            mCardBagDataBeanChange.setPicpathb("");
        }
        // After the rebuild the back item has count 5 and no title, and the view returns to the
        // front page.
        currentPosition = 0;
        buildCardItems();
        updateIndicators();
        // dataChanged makes getItemPosition return POSITION_NONE, so notifyDataSetChanged drops
        // the old card views instead of reusing them with stale data.
        pagerAdapter.setDataChanged(true);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        modified = true;
    }

    private void showDeleteDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this,R.style.OraDialogDefault);
        String tip = getResources().getString(R.string.fullscreen_card_delete_tip);
        builder.setMessage(tip);

        String negButton = getResources().getString(R.string.ora_cancel);
        String posButton = getResources().getString(R.string.delete);
        builder.setNegativeButton(negButton,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentCard();
            }
        });
        builder.create(true).show();
    }

    private void showSavePopup() {
        List<String> popupItems = new ArrayList<>();
        popupItems.add(getResources().getString(R.string.save_card_to_album));
        popupMenu = new ActionPopup(context, popupItems);
        popupMenu.setSelectedIndex(-1);
        popupMenu.setItemSelectListener(new ActionPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                // The shown page's image is copied to the SD-card save directory under a
                // millisecond-timestamp name, then a media-scanner broadcast lets gallery apps
                // index the new file.
                String mDir = FileUtils2.getSdCardSaveDir();
                String fileName = System.currentTimeMillis() + ".jpg";
                String path = mDir + fileName;
                Log.e("XXX", path + "     " + currentPosition + "    " + viewPager.getChildCount());

                // Finds the shown page by its position tag; the copy source is the file path held
                // in that card's data title.
                CardView2 curCard = (CardView2) viewPager.findViewWithTag(currentPosition);
                String cardPic = curCard.getData().title;
                FileUtils.copySingleFile(cardPic, path);
                dismissPopup();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(path));
                intent.setData(uri);
                context.sendBroadcast(intent);

            }
        });
        popupMenu.showAtLocation(viewPager, Gravity.BOTTOM, 0, 0);
    }

    private void dismissPopup() {
        // Clearing the field makes later calls, such as the one from onDestroy after a selection,
        // do nothing.
        if (null != popupMenu) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, takes a new back path from the result when given, then rebuilds the items
        // and forces every page to be recreated.
        if (resultCode == RESULT_OK) {
            if (data.hasExtra("function_card_back")) {
                mCardBagDataBeanChange.setPicpathb(data.getStringExtra("function_card_back"));
            }
            // Any mode other than 4 is masked with 0x04, keeping only that bit: 6 becomes 4, and 3
            // becomes 0.
            if (mCardBagDataBeanChange.getCardCreatedMode() != 4) {
                mCardBagDataBeanChange.setCardCreatedMode(mCardBagDataBeanChange.getCardCreatedMode() & 0x04);
            }
            buildCardItems();
            updateIndicators();
            pagerAdapter.setDataChanged(true);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void onBackClick(View view) {
        Intent intent = new Intent();
        // The caller always gets the page index in the intent, but RESULT_OK and the back path are
        // set only when modified is true.
        intent.putExtra("viewpager_index", currentPosition);
        if (modified) {
            intent.putExtra("function_card_back", mCardBagDataBeanChange.getPicpathb());
            setResult(RESULT_OK,intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("viewpager_index", currentPosition);
        // Unlike onBackClick, RESULT_OK is set in both branches; the back path is added only when
        // modified is true.
        if (modified) {
            intent.putExtra("function_card_back", mCardBagDataBeanChange.getPicpathb());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(0x80000000, 0);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.cards_activity_card_fullscreen);
        // Kept because the adapter and the save popup build their views with this context.
        context = this;

        viewPager = (ViewPager) findViewById(R.id.card_view_pager);

        viewPager.setOnPageChangeListener(pageChangeListener);
        infoText = (TextView) findViewById(R.id.change_info);
        indicatorOne = (ImageView) findViewById(R.id.indicator_one);
        indicatorTwo = (ImageView) findViewById(R.id.indicator_two);
        indicatorThree = (ImageView) findViewById(R.id.indicator_three);
        deleteButton = (ImageView) findViewById(R.id.delete_card_picture);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        // initData runs last because refreshPager and updateIndicators use the pager and indicator
        // views found above.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        dismissPopup();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
        // Analytics page tracking for "EN01" starts in onResume and ends here.
        MobclickAgent.onPageEnd("EN01");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        MobclickAgent.onPageStart("EN01");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"onStop");
        super.onStop();
    }
}
