/*
 * Shows the user's custom card groups in a list under a header with two fixed entries, favorite
 * cards and same-company cards, each with a count. refreshData reloads the groups from
 * CardGroupModel and recounts both header numbers; it runs on every resume and after any RESULT_OK
 * from a launched screen. While resumed, an RxBus subscription opens, closes or locks a right-side
 * SlidingMenu that hosts CardSearchFragment; onPause disposes of it and, when dataChanged is set,
 * writes the list order back. Clicks on the header, the list and the add button start other
 * screens through intents.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.CardGroupBinding;
import com.telnero.ecard.R;
import com.telnero.ecard.databinding.CardGroupItemBinding;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.event.BaseEvent;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.cards.detail.CardSearchFragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import slidingmenu.SlidingMenu;

public class CardGroupActivity extends SwipeBackActivity {

    private static final String TAG = CardGroupActivity.class.getSimpleName();

    private SlidingMenu slidingMenu;
    private CardSearchFragment rightFragment;
    private Disposable busSubscription;
    private CardGroupBinding binding;
    private View headerView;
    private LinearLayout importantParent, companyParent;
    private TextView importantNumText, companyNumText, emptyView;
    private int importantCount, companyCount;
    private ContactCardsModel contactModel;
    private CardGroupModel cardGroupModel;
    /**
     * Custom groups shown in the list; the adapter, itemClickListener and getView all read this
     * list, so refreshData replaces it and the adapter's list together.
     */
    private List<CardGroup> cardBeans2;
    private CardGroupAdapter adapter;
    private LayoutInflater inflater;
    //标志下拉列表的排序是否有变化
    private boolean dataChanged = false;

    /**
     * Replaces the group list with a fresh one from CardGroupModel, tells the adapter, shows or
     * hides the header's title view, then recomputes both header counts.
     */
    private void refreshData() {
        // The list being cleared is the one the adapter held until the setItems call below.
        cardBeans2.clear();
        cardBeans2 = cardGroupModel.getCustomGroups();
        adapter.setItems(cardBeans2);
        adapter.notifyDataSetChanged();
        // The header title view is shown only when at least one custom group exists; a null or
        // empty result hides it.
        if (cardBeans2 != null && cardBeans2.size() > 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        List<CardInfo> favoriteList = ContactCardsCache.getInstance().getFavoriteCards();
        // When the cache returns null, importantCount keeps its previous value, which is 0 on
        // first use.
        if(favoriteList != null){
            importantCount = favoriteList.size();
        }
        // Walks every cached card on each refresh; the elapsed time is logged inside.
        companyCount = countCompanyGroups();

        importantNumText.setText(importantCount + "");
        companyNumText.setText(companyCount + "");
    }

    private void initClickListeners() {
        // 重要分组
        importantParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the important group as a synthetic CardGroup of type 0 under request code
                // 102; a RESULT_OK reply triggers refreshData in onActivityResult.
                Intent intent = new Intent("com.telnero.ecard.action.GROUP_DETAIL");
                CardGroup bean = new CardGroup();
                bean.setName(getResources().getString(R.string.cardcase_important_group_name));
                bean.setType(0);
                bean.setCardCount(importantCount);
                intent.putExtra("group_bean", bean);
                startActivityForResult(intent, 102);
                MobclickAgent.onEvent(CardGroupActivity.this, "GP0102");
            }
        });
        // 同公司分组
        companyParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CardGroupActivity.this, CardGroupDetailCompanyActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initSlidingMenu(){
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setBackgroundResource(R.color.public_backgroud);
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeBehind(1);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setMenu(R.layout.sliding_right_frame);
        rightFragment = new CardSearchFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.id_right_frame, rightFragment)
                .commit();
        // 监听右侧菜单滑出事件
        slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                // Posts event 3200 on every opening of the secondary menu; this activity's own
                // subscriber does not handle 3200.
                RxBus.getInstance().post(new BusEvent(3200L, "RightMenu"));
            }
        });

    }

    /**
     * Counts shared values found in the email items of the cards' companies, grouping cards by
     * each non-blank value and counting only values held by more than one distinct serverId.
     * Example: cards A and B both list value X, and card C lists Y alone, so X has two cards, Y
     * has one, and the result is 1.
     */
    private int countCompanyGroups() {
        long start = System.currentTimeMillis();
        int count = 0;
        List<CardInfo> cardBeans = ContactCardsCache.getInstance().getAllCards();
        // 用来存放所有不重复的公司名称
        List<String> companyNames = new ArrayList<String>();
        // Map中的键按照从companyNames中获取到的名称，值存放所有同属于某个公司的联系人
        Map<String, List<CardInfo>> companyCards = new HashMap<String, List<CardInfo>>();
        // Map中的键按照从companyNames中获取到的名称，值存放所有同属于某个公司的联系人ID
        Map<String, List<String>> companyServerIds = new HashMap<String, List<String>>();

        // Step 1：遍历所有联系人：联系人（x）
        for (CardInfo card : cardBeans) {
            if (card.getCompanies() != null && card.getCompanies().size() > 0) {
                // Step 2：遍历每个联系人下面所有的公司：联系人（x）下面的公司（y）
                for (Company company : card.getCompanies()) {
                    if (company != null && company.getEmails() != null && company.getEmails().size() > 0) {
                        // Step 3：遍历每个公司下面的所有条目：联系人（x）下面公司（y）里面的条目（z）
                        for (CardItem email : company.getEmails()) {
                            // Step 4：如果当前的companyNames包含当前条目的值，则进行判断
                            if (companyNames.contains(email.getValue()) && !companyServerIds.get(email.getValue()).contains(card.getServerId())) {
                                // Step 5：
                                // (1)如果当前联系人ID不存在于该公司的联系人组内：把当前联系人（x）加入到此公司所对应的联系人组内
                                // (2)如果当前联系人已在该公司所对应的联系人组内，则不处理，过滤掉
                                companyCards.get(email.getValue()).add(card);
                                // The serverId check above means a card listing the same value
                                // twice, or under two companies, is counted once for that value.
                                companyServerIds.get(email.getValue()).add(card.getServerId());
                            } else if (!companyNames.contains(email.getValue()) && !StringUtils2.isBlank(email.getValue())) {
                                // 如果当前条目的值为null或者空字符串，则不处理即过滤掉此记录
                                // 若不存在此公司，则新建一个并将其加入到Map中
                                companyNames.add(email.getValue());
                                List<CardInfo> cards = new ArrayList<CardInfo>();
                                cards.add(card);
                                companyCards.put(email.getValue(), cards);

                                List<String> serverIds = new ArrayList<String>();
                                serverIds.add(card.getServerId());
                                companyServerIds.put(email.getValue(), serverIds);
                            }
                        }
                    }
                }
            }
        }

        // A value with a single card is not a shared company; only lists of size two or more add
        // to the count.
        for (int i = 0; i < companyNames.size(); i++) {
            if (companyCards.get(companyNames.get(i)).size() > 1) {
                count++;
            }
        }
        long end = System.currentTimeMillis();
        Logger.verbose(TAG, "initCompanyCount time:" + (end - start) + "ms");
        return count;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            Logger.debug("tester", "position="+position);
            // The header is added as a non-selectable row at position 0, so group i in cardBeans2
            // sits at list position i + 1.
            if (position > -1){
                Intent intent = new Intent("com.telnero.ecard.action.GROUP_DETAIL");
                // Type 3 is the same type the add-group screen sets on groups it creates.
                intent.putExtra("type", 3);
                // Subtracts 1 to skip the header row; a click on position 2 opens
                // cardBeans2.get(1).
                intent.putExtra("group_bean", (Serializable) cardBeans2.get(position - 1));
                startActivity(intent);
                MobclickAgent.onEvent(CardGroupActivity.this, "GP0103");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted, so returns from both the important-group screen (102) and
        // the select-card screen (100) reload the data.
        if (resultCode == RESULT_OK) {
            refreshData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_card_group);
        contactModel = new ContactCardsModel(this);
        cardGroupModel = new CardGroupModel(this);
        cardBeans2 = new ArrayList<>();
        inflater = LayoutInflater.from(this);
        binding.titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.titleBar.setRightImage1(R.drawable.icon_search_default);
        binding.titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Event 3000 is handled in onResume's subscription, which calls slidingMenu.showMenu().
                RxBus.getInstance().post(new BusEvent(3000L, "RightMenu"));
            }
        });
        // The adapter starts with the same list instance as cardBeans2, which is still empty until
        // onResume runs refreshData.
        adapter = new CardGroupAdapter(this, cardBeans2);
        binding.groupList.setOnItemClickListener(itemClickListener);
        binding.addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardGroupActivity.this, CardGroupSelectCardActivity.class);
                // Request code 100; on RESULT_OK the list reloads through onActivityResult.
                intent.putExtra("type", 1);
                startActivityForResult(intent, 100);
                MobclickAgent.onEvent(CardGroupActivity.this, "GP0105");
            }
        });
        // Header views are looked up and wired before the header is attached, and addHeaderView
        // runs before setAdapter, an order older ListView versions require.
        headerView = LayoutInflater.from(this).inflate(R.layout.activity_card_group_header, null, true);
        importantParent = (LinearLayout) headerView.findViewById(R.id.cards_group_important_parent);
        companyParent = (LinearLayout) headerView.findViewById(R.id.cards_group_company_parent);
        importantNumText = (TextView) headerView.findViewById(R.id.cards_group_item_group_num);
        companyNumText = (TextView) headerView.findViewById(R.id.cards_group_item_company_num);
        emptyView = (TextView) headerView.findViewById(R.id.textview_custom_title);
        initClickListeners();
        binding.groupList.addHeaderView(headerView, null, false);
        binding.groupList.setAdapter(adapter);

        // The sliding menu is attached last, after the content view and list are fully set up;
        // onResume's subscriber and onKeyDown both use it.
        initSlidingMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While isMenuShowing() or isSecondaryMenuShowing() is true, the back key stops here. Not
        // calling super keeps it from reaching onBackPressed and finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu != null &&
                (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())) {
            slidingMenu.showContent();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GP01");
        // 保存调整后的分组顺序
        if(dataChanged){
            // Stores positions in reverse list order, so for three groups the top item gets 2, the
            // next 1 and the last 0.
            List<CardGroup> list = adapter.getItems();
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setPosition(list.size() - 1 - i);
            }
            cardGroupModel.updateCustomGroupSort(list);
            // Reset so the same order is not written again on the next pause unless it changes.
            dataChanged = false;
        }

        // Disposed on every pause so bus events stop driving slidingMenu while the activity is in
        // the background; onResume subscribes again.
        if(null != busSubscription &&!busSubscription.isDisposed()){
            busSubscription.dispose();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart("GP01");
        refreshData();
        // A new subscription is created on each resume, matching the disposal in onPause.
        busSubscription = RxBus.getInstance().ofType(BaseEvent.class).subscribe(new Consumer<BaseEvent>() {
            @Override
            public void accept(BaseEvent event) throws Exception {
                if(null != event && event instanceof BusEvent){
                    BusEvent busEvent = (BusEvent)event;
                    // 1000 closes the menu, 3000 opens it (posted by the search icon), 5000 and
                    // 5001 turn swiping off and on; other ids, such as 3200, are ignored.
                    if(busEvent.getId() == 1000L){
                        slidingMenu.showContent();
                    }else if(busEvent.getId() == 3000L){
                        slidingMenu.showMenu();
                    }else if(busEvent.getId() == 5000L){
                        slidingMenu.setSlidingEnabled(false);
                    }else if(busEvent.getId() == 5001L){
                        slidingMenu.setSlidingEnabled(true);
                    }

                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) BaseApplication
                .getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Touch-ups that reach the activity itself hide the soft keyboard of whichever view holds
        // focus; the event still goes on to the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP
                && getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return super.onTouchEvent(event);
    }

    class CardGroupAdapter extends BaseAdapter {
        public List<CardGroup> items = null;
        private LayoutInflater inflater;
        private CardGroupItemBinding itemBinding;

        /**
         * Keeps the caller's list instance rather than copying it, so changes made through
         * cardBeans2 show up after notifyDataSetChanged.
         */
        public CardGroupAdapter(Context context, List<CardGroup> items){
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public List<CardGroup> getItems() {
            return items;
        }

        public void setItems(List<CardGroup> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list makes the adapter report zero rows instead of throwing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; it is not a database id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows by storing the item binding in the view tag, so each row layout
            // is inflated only once.
            if (convertView == null) {
                itemBinding = DataBindingUtil.inflate(inflater, R.layout.item_cards_group, parent, false);
                convertView = itemBinding.getRoot();
                convertView.setTag(itemBinding);
            } else {
                itemBinding = (CardGroupItemBinding)convertView.getTag();
            }
            // Reads from cardBeans2 rather than items; the two hold the same list once refreshData
            // has run.
            CardGroup group = cardBeans2.get(position);
            itemBinding.setName(group.getName());
            itemBinding.setCount(group.getCardCount()+"");
            return convertView;
        }
    }

}
