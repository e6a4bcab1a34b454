/*
 * Lists the user's function cards as a stack grouped by type, with a section bar that stays in
 * step with the top card. Each onResume may first launch a gesture-unlock screen. It then loads
 * all cards from the model, drops those with validswipecard 1, groups them with CardGroupBuilder
 * and hands the groups to the adapter 200 ms later. Tapping a section scrolls the stack to that
 * group, and a new top card selects its section. The add buttons open an add-card fragment only
 * when the network is available.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.event.CardUpdateEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.functioncards.Utils.CardGroupBuilder;
import com.telnero.ecard.view.functioncards.adapter.FunctionCardAdapter;
import com.telnero.ecard.view.functioncards.addcard.AddFunctionCardFragment;
import com.telnero.ecard.view.functioncards.widget.SectionBar;
import com.telnero.ecard.view.functioncards.widget.functioncardlist.CardStackView;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.unionpay.tsmservice.model.FunctionCardModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡包页面
 */
public class FunctionCardsActivity extends SwipeBackBaseActivity implements View.OnClickListener, SectionBar.OnItemCheckListener, CardStackView.OnTopChangedListener {

    private View listLayout;
    private SectionBar sectionBar;
    private CardStackView cardStack;
    /**
     * Section labels indexed by section bar position; onItemChecked looks the tapped label up
     * among the adapter's rows.
     */
    private String[] cardTypeNames;
    private List<CardGroupBuilder.CardGroupItem> sectionList;
    private FunctionCardAdapter cardAdapter;
    private FunctionCardModel tsmService;
    private ImageView addCardButton;
    private Disposable busSubscription;

    private void handleCardEvent(CardUpdateEvent event) {
        switch (event.getOper()) {
            case 0: {
                event.getCard();
                break;
            }
            case 1: {
                event.getCard();
                break;
            }
            case 2: {
                event.getNames();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Matching cards are collected first and removed with one removeAll call, since removing
     * inside the for-each loop would throw ConcurrentModificationException. removeAll compares by
     * equals, so any card equal to a matched one goes too.
     */
    private void removeValidSwipeCards(List<FunctionCardBean> cardsList) {
        List<FunctionCardBean> validCards = new ArrayList<>();
        for (FunctionCardBean card : cardsList) {
            if (card.getValidswipecard() == 1) {
                validCards.add(card);
            }
        }
        cardsList.removeAll(validCards);
    }
    private void loadCards() {
        Logger.error("FunctionCardsActivity","startTime:" + System.currentTimeMillis());
        // Runs on the main thread from onResume; the two log lines bracket the load to time it.
        List<FunctionCardBean> cardsList = tsmService.getAllFunctionCards();
        removeValidSwipeCards(cardsList);
        sectionList = CardGroupBuilder.buildGroupedList(cardsList);
        Logger.error("FunctionCardsActivity","endTime:" + System.currentTimeMillis() + " dataSize:" + cardsList.size());
    }

    private void bindViews() {
        addCardButton = (ImageView) findViewById(R.id.iv_add_card);
        ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        ImageView addButton = (ImageView) findViewById(R.id.iv_add);
        listLayout = findViewById(R.id.list_layout);
        sectionBar = (SectionBar) findViewById(R.id.section_bar);

        addCardButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        sectionBar.setOnItemCheckListener(this);
    }

    private void updateEmptyView() {
        // A null or empty group list hides the stack, shows the large add button instead and logs
        // the WL0102 event.
        if(sectionList == null || sectionList.size() == 0) {
            listLayout.setVisibility(View.GONE);
            addCardButton.setVisibility(View.VISIBLE);
            MobclickAgent.onEvent(this,"WL0102");
        } else {
            listLayout.setVisibility(View.VISIBLE);
            addCardButton.setVisibility(View.GONE);
        }
    }

    private void onAddCardClick() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showAddCardFragment();
        } else {
            ToastUtils.showToast(this, R.string.ora_on_network);
        }
    }

    private void showAddCardFragment() {
        AddFunctionCardFragment fragment = new AddFunctionCardFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing into fragment_add_card and adding to the back stack lets Back pop the fragment
        // rather than close the activity.
        transaction.replace(R.id.fragment_add_card, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onItemChecked(int position) {
        String cardType = cardTypeNames[position];
        // -1 means no adapter row carries this label, so the stack stays where it is.
        int linePosition = cardAdapter.findPositionOfItem(cardType);
        if (linePosition != -1) {
            cardStack.setTopPosition(linePosition);
        }
    }

    @Override
    public void onTopChanged(int topPosition) {
        // Maps card types 2 to 6 onto sections 0 to 4, so type 4 selects section 2. Type 0 only
        // logs, and any other type leaves the selection unchanged.
        int cardType = cardAdapter.getItem(topPosition).getType();
        if (cardType == 2) {
            sectionBar.setSelectedSection(0);
        } else if (cardType == 3) {
            sectionBar.setSelectedSection(1);
        } else if (cardType == 4) {
            sectionBar.setSelectedSection(2);
        } else if (cardType == 5) {
            sectionBar.setSelectedSection(3);
        } else if (cardType == 6) {
            sectionBar.setSelectedSection(4);
        } else if (cardType == 0) {
            Logger.error("FunctionCardsActivity","click no group card type, do nothing");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 is the unlock screen started in onResume; if the lock is still required when
        // it returns, this activity closes.
        if (requestCode == 3 && LockPatternUtils.getInstance(this).isTypeThreeNeedLock()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add:
                onAddCardClick();
                MobclickAgent.onEvent(this,"WL0101");
                break;
            case R.id.iv_add_card:
                onAddCardClick();
                MobclickAgent.onEvent(this,"WL0102");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_card);
        cardTypeNames = getResources().getStringArray(R.array.function_card_type_array);
        tsmService = new FunctionCardModel(this);
        bindViews();
        cardStack = (CardStackView) findViewById(R.id.stackview_main);
        cardAdapter = new FunctionCardAdapter(this);
        cardStack.setAdapter(cardAdapter);
        cardStack.setOnTopChangedListener(this);
        RxBus bus = RxBus.getInstance();
        // observeOn delivers events on the main thread with delayError false and a buffer of 128.
        // The try/catch stops an exception in handleCardEvent from reaching the error consumer,
        // which would end the subscription.
        busSubscription = bus.ofType(CardUpdateEvent.class)
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<CardUpdateEvent>() {
                    @Override
                    public void accept(CardUpdateEvent event) throws Exception {
                        try {
                            handleCardEvent(event);
                        }catch (Throwable e) {
                            e.printStackTrace();
                            Logger.error("FunctionCardsActivity", "process card update error");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable event) throws Exception {
                        event.printStackTrace();
                        Logger.error("FunctionCardsActivity","process rxbus error");
                    }
                });
        MobclickAgent.onEvent(this,"WL0101");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops event delivery once the activity is destroyed.
        if(!busSubscription.isDisposed()) {
            busSubscription.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LockPatternUtils lockPatternUtils = LockPatternUtils.getInstance(this);
        Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
        // Button status 3 together with a pending lock starts the unlock screen with request code
        // 3, which onActivityResult handles. The card loading below still runs meanwhile.
        if (lockPatternUtils.getButtonStatus() == 3 && lockPatternUtils.isTypeThreeNeedLock()) {
            intent.putExtra("is_door", false);
            intent.putExtra("is_setting_gesture", true);
            startActivityForResult(intent, 3);
        }
        loadCards();
        updateEmptyView();
        // The adapter gets the groups 200 ms after the empty-view check. sectionList is read when
        // the runnable runs, so a later loadCards would change what it sees.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardAdapter.setData(sectionList);
            }
        },200);
    }
}
