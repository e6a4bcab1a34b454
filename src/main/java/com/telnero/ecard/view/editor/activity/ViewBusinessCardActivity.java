/*
 * Shows a card in a full-screen pager of sixteen views and reports the last viewed page back to
 * the caller. onCreate reads the card and a starting index from the intent, then starts a
 * background task that builds one view per id from "1.png" to "16.png". When the task finishes,
 * the pager gets an adapter and a page listener that keeps currentIndex and currentCardView in
 * step with the selected page, and the pager jumps to the starting index. The back key and the
 * cancel button both return currentIndex in the "index" extra with RESULT_CANCELED.
 */
package com.telnero.ecard.view.editor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.editor.adapter.ViewPagerAdapter;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.layout.CardViewPager;
import com.telnero.ecard.view.editor.view.CardItemView2;

import java.util.ArrayList;

public class ViewBusinessCardActivity extends EventBusActivity {
    private Context context;
    private ECardEntity card;
    private CardViewPager cardViewPager;
    /**
     * Filled in the same order as pageViews, so pager position i matches cardViews.get(i).
     */
    private ArrayList<CardItemView2> cardViews;
    private ArrayList<View> pageViews;
    /**
     * Starts as the "index" extra (default 0), then follows the selected page; this is the value
     * sent back to the caller.
     */
    private int currentIndex;
    public CardItemView2 currentCardView;
    private LoadCardTask loadCardTask;

    private void findViews() {
        cardViewPager = (CardViewPager) findViewById(R.id.card_view_paper);
    }

    public void buildCards(ECardEntity card) {
        cardViews = new ArrayList<>();
        pageViews = new ArrayList<>();

        // Builds exactly sixteen views, so page 0 shows "1.png" and page 15 shows "16.png"; both
        // lists are replaced on each call.
        for (int i = 1; i <= 16; i++) {
            CardItemView2 cardItemView = new CardItemView2((ViewBusinessCardActivity)context, card, true);
            cardItemView.setCardId(i + ".png");
            cardItemView.load();
            cardViews.add(cardItemView);
            pageViews.add(cardItemView.itemView);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("index", currentIndex);
        setResult(RESULT_CANCELED, intent);
        ViewBusinessCardActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.editor_fullscreen_mark_layout);
        Intent intent = getIntent();
        card = (ECardEntity)intent.getSerializableExtra("card");
        currentIndex = intent.getIntExtra("index", 0);
        findViews();
        loadCardTask = new LoadCardTask();
        loadCardTask.execute();
    }

    private class LoadCardTask extends AsyncTask<Void, Void, Void> {
        /**
         * Called from doInBackground, off the main thread.
         */
        protected Void loadCards(Void... params) {
            buildCards(card);
            return null;
        }

        /**
         * Called from onPostExecute on the main thread, after buildCards has filled both lists.
         */
        protected void showCards(Void result) {
            ViewPagerAdapter adapter = new ViewPagerAdapter(pageViews);
            cardViewPager.setAdapter(adapter);
            cardViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int i) {
                    currentCardView = cardViews.get(i);
                    Logger.error("ViewBusinessCardActivity", "onPageSelected" + i);
                    currentIndex = i;
                    MobclickAgent.onEvent(ViewBusinessCardActivity.this, "1HV0104");
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // currentIndex comes straight from the intent with no range check, so it must lie in
            // 0..15 or get throws.
            currentCardView = cardViews.get(currentIndex);
            cardViewPager.setCurrentItem(currentIndex);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadCards(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showCards(result);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not run onPostExecute, so showCards never touches views after
        // the activity is destroyed.
        if (loadCardTask != null) {
            loadCardTask.cancel(true);
        }
        // cardViews stays null if the activity is destroyed before buildCards starts.
        if (cardViews != null) {
            for (CardItemView2 cardView: cardViews) {
                cardView.refresh();
            }
        }
        Logger.error("ViewBusinessCardActivity","onDestroy");
    }

    /**
     * Only the cancel button is handled, with the same result as onBackPressed; any other id does
     * nothing.
     */
    public void onMenuSelect(View view) {
        Logger.error("ViewBusinessCardActivity","onMenuSelect");
        switch (view.getId()) {
            case R.id.port_btn_cancel:
                Intent intent = new Intent();
                intent.putExtra("index", currentIndex);
                setResult(RESULT_CANCELED, intent);
                ViewBusinessCardActivity.this.finish();
                break;
        }
    }
}
