/*
 * Shows the signed-in user's saved cards in a swipe-to-delete list and starts the import flow that
 * creates a new card. Cards are read from MyCardDataManager into the cards field, then refreshList
 * pushes them into the adapter. This happens on every onResume, after a delete, and when an
 * OperationEvent arrives. The add button opens the scan screen with request code 100. Its result,
 * or the launching intent when is_home_page is set, goes to handleImportResult, which builds a
 * CardBean and passes it to CardNameDetailActivity. loadCards must run before handleImportResult
 * or refreshList, because both read cards.
 */
package com.telnero.ecard.view.wallets.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.BaseActivity;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.slidelistview.OraSlideListView;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.card2.CardBean;
import com.telnero.ecard.model.dao2.MyCardDataManager;
import com.telnero.ecard.model.event.OperationEvent;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.scan.activity.CSMainActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.adapter.CardListAdapter;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.UUID;

public class MyWalletActivity extends BaseActivity {

    private SimpleTitleBar titleBar;

    private OraSlideListView listView;

    private CardListAdapter adapter;

    /**
     * First path taken from the most recent image import.
     */
    private String imageUrl;

    /**
     * Cards from the last loadCards call, handed to the adapter; list positions from removeCard
     * and openCard index into it.
     */
    private List<CardBean> cards;

    /**
     * Card being built by the latest import; it is passed whole to the detail screen rather than
     * saved here.
     */
    private CardBean newCard = null;

    /**
     * Size of cards at the last load; the add button refuses new cards once this reaches 50.
     */
    private int cardCount;

    /**
     * Set when the scan screen is launched, cleared when a result comes back that is not an
     * import.
     */
    private boolean isAddingCard = false;

    /**
     * Card store for one user, keyed by the account user name read in onCreate.
     */
    private MyCardDataManager walletCardManager;

    // dp 转 px
    private float dpToPx(float f) {
        // Scales by screen density with no rounding, e.g. 20dp at density 3.0 gives 60px; callers
        // cast to int, which truncates.
        final float scale = getResources().getDisplayMetrics().density;
        return (f * scale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves fullscreen mode so the status bar stays visible on this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.activity_wallet_main);
        ItemEntity userInfo = LoginModel.getAccountInfo(this);
        // Must exist before any loadCards call, including the ones below and in onResume.
        walletCardManager = new MyCardDataManager(this, userInfo.getMUserName());

        initViews();

        Intent intent = getIntent();
        // A home-page launch carries import extras in its own intent, so it is treated like a scan
        // result.
        if (intent.getBooleanExtra("is_home_page", false)) {
            // Cards are loaded first because handleImportResult uses cards.size() for the new
            // card's sort position.
            loadCards();
            refreshList();

            handleImportResult(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("MyWalletActivity", "onActivityResult, enter");
        // Only request 100 (the scan launch) with non-null data counts as an import; any other
        // result, such as a scan returning no data, just clears isAddingCard.
        if (requestCode == 100 && data != null) {
            handleImportResult(data);
        } else {
            isAddingCard = false;
        }
    }

    private void handleImportResult(Intent data) {
        findViewById(R.id.tv_no_wallets).setVisibility(View.GONE);

        boolean isImportImage = data.getBooleanExtra("import_image", false);

        // Used to size the decoded bitmap: screen width minus 20dp by 200dp, e.g. 1080px at
        // density 3.0 gives 1020 by 600.
        final int deviceWidth = getWindowManager().getDefaultDisplay().getWidth();

        // The "imageUrl" extra holds String paths for an image import and ScanResult2 objects
        // otherwise.
        if (isImportImage) {
            List<String> imgUrls = (List<String>) data.getSerializableExtra("imageUrl");
            // Expects a non-empty list; only the first path is used.
            imageUrl = imgUrls.get(0);
            Logger.debug("MyWalletActivity", "imgUrl+import image===" + imageUrl);
            newCard = new CardBean();
            // The random UUID is both the card id and the stored image's name.
            String imgName = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(imageUrl)) {
                newCard.setCardId(imgName);
                Bitmap frontBmp = BitmapUtil.decodeSampledFile(imageUrl, (int) (deviceWidth - dpToPx(20)), (int) dpToPx(200));
                // If decoding fails, nothing is stored and no detail screen opens, so the import
                // produces no card.
                if (frontBmp != null) {
                    MyCardDataManager.setCardImage(this, imgName, true, frontBmp);
                    // The stored file path, not the source path, becomes the front image, so the
                    // bitmap can be recycled right after writing.
                    frontBmp.recycle();
                    newCard.setFrontImgUri(MyCardDataManager.getCardImagePath(this, imgName, true));
                    // Places the card after the existing ones, e.g. 4 cards gives position 5.
                    newCard.setSortInAll(cards.size() + 1);

                    Intent intent = new Intent(MyWalletActivity.this, CardNameDetailActivity.class);
                    intent.putExtra("CREATE_CARD", true);
                    intent.putExtra("CARD_BEAN", newCard);
                    startActivity(intent);
                }
            }
        } else {
            // Scan results carry a front and a back path, either of which may be null.
            List<ScanResult2> urls = (List<ScanResult2>) data.getSerializableExtra("imageUrl");
            Logger.debug("MyWalletActivity", urls + "imgUrl");
            if (urls != null && urls.size() > 0) {
                ScanResult2 imgUrls = urls.get(0);
                newCard = new CardBean();
                newCard.setCardId(UUID.randomUUID().toString());
                if (imgUrls.getFrontPath() != null) {
                    newCard.setFrontImgUri(imgUrls.getFrontPath());
                    Logger.debug("MyWalletActivity", "imgUrl+import image===" + imgUrls.getFrontPath());
                }
                if (imgUrls.getBackPath() != null) {
                    newCard.setBackImgUri(imgUrls.getBackPath());
                    Logger.debug("MyWalletActivity", "imgUrl+import image===" + imgUrls.getBackPath());
                }
                newCard.setSortInAll(cards.size() + 1);
                // The detail screen opens only when there is a front image; a back-only scan
                // creates nothing.
                if (imgUrls.getFrontPath() != null) {
                    Intent intent = new Intent(MyWalletActivity.this, CardNameDetailActivity.class);
                    intent.putExtra("CREATE_CARD", true);
                    intent.putExtra("CARD_BEAN", newCard);
                    startActivity(intent);
                }
            }
        }

        // Logged for every import, including ones that open no detail screen.
        MobclickAgent.onEvent(MyWalletActivity.this, "W2307");
    }

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.mw_cardmain_titlebar);
        titleBar.setTitleText(getResources().getString(R.string.wallet_app_name));
        titleBar.showLeftLayout();
        titleBar.showRightLayout1();
        titleBar.setRightImage1(R.drawable.ic_control_add_selector);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 确定右上角按钮的点击事件
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("MyWalletActivity", "===" + cardCount);
                // The count comes from the last loadCards, so it reflects the list as shown.
                if (cardCount >= 50) {
                    ToastUtils.showToast(MyWalletActivity.this, getResources().getString(R.string.wallet_addcard_limit));
                } else {
                    isAddingCard = true;
                    Intent intent = new Intent();
                    intent.setClassName(MyWalletActivity.this, CSMainActivity.class.getName());
                    intent.putExtra("start_mode", 2);
                    intent.putExtra("is_wallet_page", true);
                    // The result returns to onActivityResult under request code 100.
                    startActivityForResult(intent, 100);
                }

                // Logged whether or not the limit blocked the add.
                MobclickAgent.onEvent(MyWalletActivity.this, "W1701");
            }
        });
        listView = (OraSlideListView) findViewById(R.id.wallet_card_list);

        // 滑动时暂停图片加载
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Fires after the list view removes a row, which onDeleteClick starts via deleteItem; the
        // actual delete happens here.
        listView.setRemoveListener(new OraSlideListView.OnRemoveListener() {

            @Override
            public void onRemove(int position) {
                removeCard(position);
            }
        });
    }

    /**
     * The position refers to the cards list as it stood when the row was removed; the card is
     * deleted by id from the store.
     */
    private void removeCard(int position) {
        final CardBean item = cards.get(position);
        walletCardManager.deleteMyCard(MyWalletActivity.this, item.getCardId());
        adapter.notifyDataSetChanged();
        // The reload is what drops the deleted card from cards and, through refreshList, from the
        // adapter.
        loadCards();
        // 更新UI界面
        refreshList();
    }

    private void loadCards() {
        cards = walletCardManager.getAllMyCards(MyWalletActivity.this);
        cardCount = cards.size();
    }

    /**
     * Opens an existing card by id only, unlike creation, which passes the whole bean.
     */
    private void openCard(int position) {
        final CardBean item = cards.get(position);
        Intent intent = new Intent(MyWalletActivity.this, CardNameDetailActivity.class);
        intent.putExtra("CARD_UUID", item.getCardId());
        startActivity(intent);
    }

    private void refreshList() {
        if (cards.size() > 0) {
            findViewById(R.id.tv_no_wallets).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_no_wallets).setVisibility(View.VISIBLE);
        }
        // The adapter is created once with the item callbacks; later calls swap in the freshly
        // loaded list.
        if (adapter == null) {
            adapter = new CardListAdapter(MyWalletActivity.this, cards, new CardListAdapter.CardActionListener() {

                @Override
                public void onDetailClick(int position) {
                    Logger.debug("AAA", "AAA1");
                    openCard(position);
                }

                @Override
                public void onDeleteClick(int position) {
                    Logger.debug("AAA", "AAA2");
                    // Does not delete directly; the list view animates the removal and then calls
                    // onRemove, which calls removeCard.
                    listView.deleteItem(position);
                }
            });
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(cards);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(final OperationEvent wcs) {
        Logger.debug("MyWalletActivity", "onEvent " + wcs.toString());
        loadCards();
        MyWalletActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("MyWalletActivity", "onResume, enter");
        // Reloading on every resume picks up cards created or edited while another screen was in
        // front.
        loadCards();
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
