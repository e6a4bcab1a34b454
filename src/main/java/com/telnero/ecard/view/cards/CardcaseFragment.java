package com.telnero.ecard.view.cards;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.SideBar;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.ContactCardsModel.Rank;
import com.telnero.ecard.model.config.LogoutService;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.CardChangeEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.model.wallet.WalletModel;
import com.telnero.ecard.model.card2.CardExtras;
import com.telnero.ecard.view.cards.activity.CardGroupActivity;
import com.telnero.ecard.view.cards.activity.CardPatchMangerActivity;
import com.telnero.ecard.view.cards.utils.CardDetail.CardField;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.cards.widget.CardListView;
import com.telnero.ecard.view.cards.widget.ChooseItemWindow;
import com.telnero.ecard.view.exchange.flow.GpsAlertHelper;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.home.view.ShareDialog;
import com.telnero.ecard.view.myself.util.DateUtils;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.scan.catchphoto.activity.AutomaticCaptureActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.activity.WalletActivity;
import com.telnero.ecard.view.wallets.cache.WalletManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *  CardcaseFragment - 名片盒页面
 *  <p>
 *  包括(当前)身份，联系人，待交换
 *  </p>
 *  mCurrentIdentityPosition 0 多身份模式下为全部，单身份模式下为当前身份(唯一身份)
 *  mCurrentIdentityPosition > 0 多身份模式下为当前身份
 */
public class CardcaseFragment extends BaseFragment implements View.OnClickListener, SideBar.OnItemClickListener,
                                    CardListAdapter.CardActionListener, CardListView.OnListStatusListener {
    private static final String TAG = "CardcaseFragment";

    // view 相关
    private View rootView; // 主界面
    private View listContainer;
    private CardListView cardListView;  // 名片列表
    private SideBar sideBar;    // 侧边栏
    private SimpleTitleBar titleBar;    // 标题栏
    private TextView sidebarPromptView; // 侧边栏提示字母
    private View noCardTip;    // 空页面提示
    private LinearLayout onlyServiceCardTip;    // 只有服务卡时的提示
    private TextView importContactParent;   // 导入通讯录按钮
    private TextView timeLabel; // 日期标签
    private OraDialog vipDialog;
    private TextView importContactTip;  //导入通讯录提示

    // view pager 相关
    private ViewPager dynamicArea;
    private DynamicAreaPagerAdapter dynamicAreaAdapter;
    private View dynamicAreaView = null;  // 动态区域固定位
    private List<View> dynamicAreaViews = new ArrayList<>();    // 有效动态区域

    private CardcaseHandler handler;
    private ContactCardsModel contactCardsModel;
    private PreferencesHelper cardcasePrefs;
    private WalletManager walletPrefs;

    // 列表数据
    private List<CardInfo> regularCards;  // 普通名片
    private List<CardInfo> pinnedCards; // 收藏的卡
    private List<CardInfo> localCards; // 待交换的卡
    private CardInfo homeCard;  // 当前用户身份(也称之为首张卡)
    private int localCount; // 待交换数目
    private ArrayList<CardInfo> cardList;   // 包括首张卡
    private List<CardInfo> identities;   // 身份列表

    // 首张卡弹窗
    private ShareDialog homeCardPopup;

    // 动态栏用卡
    private List<CardInfo> newCards;  // 新卡列表
    private int newCount;   // 新卡张数
    private List<CardInfo> updatedCards;    // 更新列表
    private int updateCount;    // 更新数目
    private List<CardInfo> personCards; // 人脉卡列表
    private int personCount;    // 人脉数目
    private CardInfo updatedCard;   // 动态栏选中并已滚动到的卡

    // 其它属性
    private int remainingCapacity;  // 还可添加卡(数)
    private CardcaseAdapter cardAdapter;
    private ChooseItemWindow cardMenuPopup;
    /**
     * Holds a syncTime value, not a localId; 1 means no card is on top.
     */
    private long topCardId = 1; // 当前置顶的卡片ID
    private Rank rank = null;
    private boolean scrolling = false;  // 是否正在滚动
    private boolean refreshing = false; // 是否正在刷新
    private int currentIdentityPosition = 0;    // 身份位置，0 为全部
    private CardInfo setVipCard = null;    // 刷新后需要滚动到的卡
    private int setVipPosition = 0;    // 该卡的位置
    private Disposable cardLoadedSubscription; // 名片变化事件订阅

    /**
     * Static, so every instance shares the same token.
     */
    private static String token;
    private String overDaysState = "initial";

    private boolean skipNextScroll = false; // 关闭动态区域后，下次刷新不滚动

    /**
     * Set to 1 on a CONTACTS event; nothing in this class resets it to 0.
     */
    public static int contactsSynced = 0; // 通讯录同步标记

    private static class CardcaseHandler extends Handler {
        private WeakReference<CardcaseFragment> activityRef;

        public CardcaseHandler(CardcaseFragment activity) {
            this.activityRef = new WeakReference<CardcaseFragment>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            CardcaseFragment activity = activityRef.get();
            // Once the fragment is gone or detached, every queued message is dropped, so
            // handleMessage can use the fragment without checking it.
            if (activity == null || !activity.isAdded()) {
                removeCallbacksAndMessages(null);
            } else {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            CardcaseFragment activity = activityRef.get();
            switch (msg.what) {
                case 6:
                    if (activity.titleBar != null) {
                        int msgCount = msg.arg1;
                        // Counts above 99 show the capped text from message_max_num; 0 or less
                        // clears the badge text.
                        if (msgCount > 0 && msgCount <= 99) {
                            activity.titleBar.showLeftMessage(msgCount + "", R.drawable.hp_icon_ring_default);
                        } else if (msgCount > 99){
                            String str = activity.getString(R.string.message_max_num);
                            activity.titleBar.showLeftMessage(str, R.drawable.hp_icon_ring_default);
                        } else {
                            activity.titleBar.showLeftMessage("", R.drawable.hp_icon_ring_default);
                        }
                    } else {
                        // With no title bar the message ends here and super.handleMessage is not
                        // called.
                        return;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "initView");
        rootView = inflater.inflate(R.layout.fragment_cardcase, container, false);
        cardListView = (CardListView) rootView.findViewById(R.id.cardcase_list);
        cardListView.setAdapter(cardAdapter);
        cardListView.setOnListStatusListener(this);

        listContainer = rootView.findViewById(R.id.list_container);
        sideBar = (SideBar) rootView.findViewById(R.id.cardcase_list_axis);
        sideBar.setOnItemClickListener(this);
        sidebarPromptView = (TextView) rootView.findViewById(R.id.cardcase_sidebar_prompt_show);

        onlyServiceCardTip = (LinearLayout) rootView.findViewById(R.id.only_service_card_tip_parent);

        importContactParent = (TextView) rootView.findViewById(R.id.import_contact_parent);
        importContactParent.setOnClickListener(this);
        importContactTip = (TextView) rootView.findViewById(R.id.import_contact_tip);

        titleBar = (SimpleTitleBar) rootView.findViewById(R.id.cardcase_list_title);
        titleBar.setOnClickListener(this);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.getInstance().post(new BusEvent(2000L, "LeftMenu"));
                com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0101");
            }
        });
        titleBar.showLeftMessage("", R.drawable.hp_icon_ring_default);
        titleBar.setRightImage1(R.drawable.ic_control_photo_selector);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canAddCard()) {
                    Intent intent = new Intent(activity, AutomaticCaptureActivity.class);
                    intent.putExtra("is_home_page", true);
                    intent.putExtra("max", remainingCapacity);
                    // The request is started from the host activity, so code 3 is delivered to the
                    // activity's onActivityResult.
                    activity.startActivityForResult(intent, 3);
                } else {
                    CardUtils.showContactServiceDialog(activity);
                }
            }
        });
        titleBar.applySearchStyle();
        titleBar.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxBus.getInstance().post(new BusEvent(3000L, "RightMenu"));
                com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0104");
            }
        });

        // 动态区域
        dynamicArea = (ViewPager) rootView.findViewById(R.id.dynamic_area);
        dynamicArea.setAdapter(dynamicAreaAdapter);

        // 空白页tip
        noCardTip = rootView.findViewById(R.id.cardcase_no_card_tip);
        // 侧边栏气泡
        timeLabel = (TextView) rootView.findViewById(R.id.cardcase_card_item_time);

        // The events are delivered on the main thread, since every branch touches views; up to 128
        // events are buffered.
        cardLoadedSubscription = RxBus.getInstance().ofType(CardChangeEvent.class).observeOn(AndroidSchedulers.mainThread(),false,128)
                .subscribe(new Consumer<CardChangeEvent>() {
                               @Override
                               public void accept(CardChangeEvent cardLoadedEvent) throws Exception {
                                   // Any exception is caught here because an exception thrown from
                                   // an RxJava onNext consumer disposes the subscription, and
                                   // later card events would then be lost.
                                   try {
                                       if (cardLoadedEvent == null) {
                                           Logger.error(TAG, "why cardLoadedEvent is null?");
                                       } else if ("initData".equalsIgnoreCase(cardLoadedEvent.getName())) {
                                           initData(rank, true);
                                       } else if ("CONTACTS".equalsIgnoreCase(cardLoadedEvent.getName())){
                                           Logger.debug(TAG, "CONTACTS synced event = " + cardLoadedEvent.toString());
                                           contactsSynced = 1;
                                       } else if ("self".equalsIgnoreCase(cardLoadedEvent.getName())) {
                                           Logger.debug(TAG, "self card updated.");
                                           initLists();
                                           // The labelled break leaves the if block as soon as the
                                           // matching identity is found. homeCard is replaced by
                                           // the fresh instance from identities only when the
                                           // event is for the current home card.
                                           outerLoop:
                                           if (identities.size() > 1) {
                                               for (CardInfo card : identities) {
                                                   if (cardLoadedEvent.getId() == homeCard.getId() && cardLoadedEvent.getId() == card.getId()) {
                                                       homeCard = card;
                                                       // Sort time is kept in seconds and multiplied back
                                                       // by 1000 when formatted; for example, 5432 ms
                                                       // becomes 5.
                                                       homeCard.setSortTime(homeCard.getModifyTime()/1000);
                                                       break outerLoop;
                                                   }
                                               }
                                           }
                                           initData(rank, true);
                                       } else if ("manual".equalsIgnoreCase(cardLoadedEvent.getName())) {
                                           Logger.debug(TAG, "manual sync card in setting.");
                                           // A manual sync goes back to the all-identities view
                                           // before reloading.
                                           currentIdentityPosition = 0;
                                           initData(rank, true);
                                       } else {
                                           refreshData(cardLoadedEvent);
                                       }
                                   } catch (Throwable e) {
                                       e.printStackTrace();
                                       Logger.error(TAG, "initData error");
                                   }
                               }
                           }
                        ,
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.error(TAG, "rxbus error");
                                throwable.printStackTrace();
                            }
                        });

        dynamicAreaView = inflater.inflate(R.layout.view_cardcase_dyncmic_area, null);
        // The count TextView is kept as the tag; showDynamicArea reads it back with getTag.
        dynamicAreaView.setTag(dynamicAreaView.findViewById(R.id.card_count));
        ImageView cancel = (ImageView) dynamicAreaView.findViewById(R.id.card_tip_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newCount = newCards.size();
                updateCount = updatedCards.size();
                personCount = personCards.size();
                Logger.debug(TAG, "onClick to remove dynamic area, mNewCount= " + newCount);
                Logger.debug(TAG, "onClick to remove dynamic area, mUpdateCount= " + updateCount);
                Logger.debug(TAG, "onClick to remove dynamic area, mPersonCount= " + personCount);
                // Dismissal writes value 2 into slot 0 for new cards, slot 1 for updated cards and
                // slot 2 for person cards. The flag set first stops the next refreshData from
                // scrolling the list.
                if (newCount+updateCount+personCount > 0) {  // 可删除
                    skipNextScroll =true;
                    for (CardInfo card : newCards) {
                        ContactCardsCache.getInstance().setCardStateWithValue(card, 0, 2);
                    }

                    for (CardInfo card : updatedCards) {
                        ContactCardsCache.getInstance().setCardStateWithValue(card, 1, 2);
                    }

                    for (CardInfo card : personCards) {
                        ContactCardsCache.getInstance().setCardStateWithValue(card, 2, 2);
                    }

                    newCards.clear();
                    updatedCards.clear();
                    personCards.clear();

                    newCount = 0;
                    updateCount = 0;
                    personCount = 0;
                    dynamicAreaViews.remove(dynamicAreaView);
                    dynamicAreaAdapter.setViews(dynamicAreaViews);
                    dynamicArea.setVisibility(View.GONE);
                }
                com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0302");
            }
        });
        return rootView;
    }

    @Override
    public void refresh() {
        // Refreshing closes the host activity.
        activity.finish();
    }

    /**
     * 点击名片，进入详情页
     *
     * @param position 点击名片的位置
     */
    @Override
    public void onCardTap(int position, int cardWidth, int cardHeight, int cardX, int cardY) {
        // 优先检查名片是不是置顶
        if (cardAdapter != null && cardAdapter.getItemId(position) == topCardId) {
            if (position >= 0 && position < cardAdapter.getCount()) {
                CardInfo eCardBean = cardAdapter.getCardAt(position);
                if (eCardBean == null) {
                    Logger.warning(TAG, "onCardClick - error, eCardBean is null");
                    // A null card at a valid position is treated as a deletion, so the list is
                    // rebuilt from the cache.
                    refreshData(new CardChangeEvent(0L, 2, "DELETE"));
                } else {
                    if (DimenUtil.isFastClick(noCardTip)) {
                        return;
                    }
                    // Only the first matching flag among version, sortOrder and gender is cleared.
                    // The slots 0, 1 and 2 match the new, updated and person lists built in
                    // updateCardListData.
                    if (eCardBean.getVersion() > 0) {
                        ContactCardsCache.getInstance().setCardState(eCardBean, 0);
                    }else if(eCardBean.getSortOrder() > 0) {
                        ContactCardsCache.getInstance().setCardState(eCardBean, 1);
                    }else if(eCardBean.getGender() == 1) {
                        ContactCardsCache.getInstance().setCardState(eCardBean, 2);
                    }

                    if (eCardBean.getRank() > 0 && eCardBean.getRank() < 3) {
                        ContactCardsCache.getInstance().setCardStateWithValue(eCardBean, 2, 3);
                    }
                    Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
                    intent.putExtra("card_id", eCardBean.getLocalId());
                    intent.putExtra("card_w", cardX);
                    intent.putExtra("card_y", cardY);
                    intent.putExtra("card_width", cardWidth);
                    intent.putExtra("card_height", cardHeight);
                    startActivityForResult(intent, 4);
                }
            } else {
                Logger.warning(TAG, "onCardClick - error, illegal position : " + position);
            }
        } else {
            if(cardAdapter != null && cardAdapter.getCardAt(position) != null)
                topCardId = cardAdapter.getCardAt(position).getSyncTime();
            scrollToOldTop();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                long newTopId = getArguments().getLong("card_id", -1);
                setTopCardId(newTopId);
            }
        } else {
            // Restores the top card saved in onSaveInstanceState; 1 means none.
            topCardId = savedInstanceState.getLong("topId", 1);
        }
    }

    /**
     * 首张卡弹出分享窗口，其它卡弹出联系方式选择
     *
     * @param card 点击的名片
     */
    @Override
    public void onStarToggled(CardInfo card) {
        if (card.isPrimary()) {
            // A new share dialog is created only if none is showing.
            if (homeCardPopup == null || !homeCardPopup.isShowing()) {
                homeCardPopup = new ShareDialog(getActivity(), card);
                homeCardPopup.setBackgroundDrawable(new ColorDrawable(0x0000000));
                homeCardPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
            com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0408");
        } else {
            // Failed cards and cards with an empty placeholder open no menu.
            if (card.isFailed() || TextUtils.isEmpty(card.getPlaceholder())) {
                return;
            }
            List<Company> companies = card.getCompanies();
            List<CardItem> data = new ArrayList<>();
            for (Company c : companies) {
                data.addAll(c.getDepartments());
                data.addAll(c.getAddresses());
            }
            data.addAll(card.getEmails());
            // A single contact item is handled directly, several items open a menu, and none does
            // nothing.
            if (data.size() == 1) {
                CardUtils.callContact(activity, card.getLocalId(), data.get(0).getValue());
            } else if (data.size() > 1) {
                showCardMenu(CardField.CardFieldType.CELL, data, card.getLocalId());
            }
            com.umeng.analytics.MobclickAgent.onEvent(activity, "HP0411");
        }
    }

    /**
     * 右侧栏点击事件，用户即选择hover之后跳转到名片列表
     */
    @Override
    public void onItemSelected(Rank rank, int percent, String item) {
        Logger.debug(TAG, "onAxisItemClick - rank : " + rank + ", percent : " + percent + ", content : " + item);
        if (item.equals("switch_button")) {
            toggleRank();
            com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0202");
        } else {
            if (Rank.TIME == this.rank) {
                timeLabel.setVisibility(View.VISIBLE);
            }
            item = item.toLowerCase();
            // For NAME, "0" stands for the pinned block and "1" for the local block. For TIME, a
            // negative percent and 0 play the same roles. Position 1 is the first card after the
            // home card.
            if ((item.equals("0") && rank == Rank.NAME) || (percent < 0 && rank == Rank.TIME)) {
                cardListView.jumpToPosition(1);
            } else if ((item.equals("1") && rank == Rank.NAME) || (percent == 0 && rank == Rank.TIME)) {
                cardListView.jumpToPosition(pinnedCards.size() + 1);
            } else if (Rank.TIME == this.rank) {
                // The percent maps linearly onto the regular range. For example, with showType 3,
                // 2 pinned, 3 local and 11 regular cards, 50 gives 3 + 1 + 2 + (10 * 50 / 100) =
                // 11.
                int position = pinnedCards.size() + 1 +
                        (int) ((regularCards.size() - 1) * percent / 100.0f);
                // Show type 3 means pinned and local cards, 2 means local only, 1 means pinned
                // only and 0 means neither, as set in updateSideBarType. Each type shifts the
                // start of the regular range.
                if (sideBar.getShowType() == 3) {
                    position = localCount + 1 + pinnedCards.size() + (int) ((regularCards.size() - 1) * percent / 100.0f);
                } else if (sideBar.getShowType() == 2) {
                    position = localCount + 1 + (int) ((regularCards.size() - 1) * percent / 100.0f);
                }
                cardListView.jumpToPosition(position);
            } else if (Rank.NAME == this.rank) {
                int position = 0;
                // The scan stops at the first regular card whose initial from getWebsite() is not
                // before the tapped letter. If none qualifies, position is left at the last
                // regular card; with no regular cards it stays 0, the home card.
                for (int index = 0; index < regularCards.size(); ++index) {
                    // 特殊处理首位的收藏和待交换
                    position = index + 1 + pinnedCards.size();
                    if (sideBar.getShowType() == 3) {
                        position = index + 1 + localCount + pinnedCards.size();
                    } else if (sideBar.getShowType() == 2) {
                        position = index + 1 + localCount;
                    }
                    CardInfo card = cardAdapter.getCardAt(position);
                    if (card == null) {
                        continue;
                    }
                    String initials = card.getWebsite();
                    if (TextUtils.isEmpty(initials)) {
                        continue;
                    }
                    if (compareInitials(initials, item) >= 0) {
                        break;
                    }
                }
                cardListView.jumpToPosition(position);
                showSidebarPrompt(item);
            }
        }
    }

    @Override
    public boolean handleNetMessage(Message msg) {

        switch (msg.what) {
            case 268451874:
            case 268451875:
                fetchMessageCount();
                break;
            default:
                break;
        }

        return false;
    }

    private Runnable hideTimeRunnable = new Runnable() {
        @Override
        public void run() {
            timeLabel.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onScrollStart() {
        handler.removeCallbacks(hideTimeRunnable);
        if (Rank.TIME == rank) {
            for (int index = 0; index < cardAdapter.getCount(); ++index) {
                CardInfo card = cardAdapter.getCardAt(index);
                if (card != null && topCardId == card.getSyncTime()) {
                    if (card.getSortTime() != 0 && !card.isPrimary()) {
                        timeLabel.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        timeLabel.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        }
        scrolling = true;
    }

    @Override
    public boolean onCardTouch(MotionEvent event) {
        return true;
    }

    @Override
    public void onScrollEnd() {
        if (Rank.TIME == rank) {
            for (int index = 0; index < cardAdapter.getCount(); ++index) {
                CardInfo card = cardAdapter.getCardAt(index);
                if (card != null && topCardId == card.getSyncTime()) {
                    if (card.getSortTime() == 0 || card.isPrimary()) {
                        timeLabel.setVisibility(View.INVISIBLE);
                    }

                    break;
                }
            }
        }
        if (Rank.TIME == rank) {
            handler.postDelayed(hideTimeRunnable, 1000);
        }
        scrolling = false;
    }

    /**
     * 切换到新的排序方式，新的侧边栏显示，滑动到相应的位置
     *
     * @param resetSort 是否手动触发，如后台同步数据结束
     */
    private void initData(Rank rank, boolean resetSort) {
        Logger.debug(TAG, "initData:" + rank + "," + resetSort);
        // With resetSort false, asking for the current rank again does nothing.
        if (!resetSort && this.rank == rank) {
            return;
        }
        // On first use the cache is only started: the lists are emptied and cardList holds just
        // the home card, while regularCards keeps its previous contents.
        if (!ContactCardsCache.getInstance().isLoaded()) {
            Logger.debug(TAG, "initData: cache need initialize.");
            ContactCardsCache.getInstance().init(activity);

            pinnedCards = new ArrayList<>();
            localCards = new ArrayList<>();
            localCount = 0;

            cardList = new ArrayList<CardInfo>();
            cardList.add(homeCard);
        } else {
            if (identities != null && identities.size() > 1) {
                // Position 0 in multi-identity mode shows all groups; any other position shows
                // only the cards of homeCard's serverId.
                if (currentIdentityPosition == 0) {
                    regularCards = ContactCardsCache.getInstance().restoreCardsByGroup(0);
                    pinnedCards = ContactCardsCache.getInstance().getFavoriteCards();
                    for (CardInfo info: pinnedCards) {
                        info.setSyncTime(-info.getLocalId());
                    }
                    localCards = ContactCardsCache.getInstance().suspendCardsByGroup(0);
                    localCount = localCards.size();
                } else {
                    regularCards = ContactCardsCache.getInstance().restoreCardsByServerId(homeCard.getServerId());
                    pinnedCards.clear();
                    // Here pinned means shared. Shared regular cards get a negative syncTime, but
                    // shared local cards keep theirs.
                    for (CardInfo c : regularCards) {
                        if (c.isShared()) {
                            c.setSyncTime(-c.getLocalId());
                            pinnedCards.add(c);
                        }
                    }
                    localCards = ContactCardsCache.getInstance().restoreFailedCards(homeCard.getServerId());
                    for (CardInfo c : localCards) {
                        if (c.isShared()) {
                            pinnedCards.add(c);
                        }
                    }
                    localCount = localCards.size();
                }
            } else {
                // Single-identity mode shows failed cards in the local block, not the suspended
                // cards of group 0.
                regularCards = ContactCardsCache.getInstance().restoreCardsByGroup(0);
                pinnedCards = ContactCardsCache.getInstance().getFavoriteCards();
                for (CardInfo info: pinnedCards) {
                    info.setSyncTime(-info.getLocalId());
                }
                localCards = ContactCardsCache.getInstance().getFailedCards();
                for (CardInfo c : localCards) {
                    c.setSyncTime(-c.getLocalId());
                }
                localCount = localCards.size();
            }
        }
        this.rank = rank;
        // 根据待交换条数决定侧边栏显示类型
        updateSideBarType();
        sideBar.setRank(this.rank);
        updateCardListData();
        showDynamicArea();
        // The list starts at position 0, the home card; onResume then calls scrollToOldTop to
        // restore the previous top card.
        cardListView.jumpToPosition(0); // 初始定位到收藏第一位

    }

    private void toggleRank() {
        if (this.rank == Rank.TIME) {
            this.rank = Rank.NAME;
        } else {
            this.rank = Rank.TIME;
        }
        // The rank is saved by its enum name, because onCreate reads it back with Rank.valueOf.
        cardcasePrefs.putString("rank", this.rank.toString());
        sideBar.setRank(this.rank);
        updateCardListData();

        int position = 0;
        cardListView.jumpToPosition(position);
        if (this.rank == Rank.TIME) {
            ToastUtils.showToast(activity, R.string.home_change_rank_time);
        } else {
            ToastUtils.showToast(activity, R.string.home_change_rank_name);
        }
    }

    /**
    *  滚动到置顶卡的位置
    *  1. 在列表范围内，直接滚动到相应位置
    *  2. 未找到且ID为负数时，按取反后的ID再查找
     */
    private void scrollToOldTop() {
        // A topCardId of 1 means no card is pinned to the top, so nothing is scrolled.
        // resetTopCard and the defaults in initViews use the same value.
        if (1 != topCardId) {
            int position = -1;
            for (int i = cardAdapter.getCount() - 1; i >= 0; --i) {
                CardInfo card = cardAdapter.getCardAt(i);
                if (card != null && topCardId == card.getSyncTime()) {
                    position = i;
                    break;
                }
            }
            // Pinned and failed cards carry the negated localId as syncTime, while identities
            // carry the plain localId. If a pinned card is no longer pinned, its negative id is
            // flipped and searched again, so the list still finds the same card in its regular
            // place.
            if (-1 == position && topCardId < 0) {
                topCardId = -topCardId;
                for (int i = cardAdapter.getCount() - 1; i >= 0; --i) {
                    CardInfo card = cardAdapter.getCardAt(i);
                    if (card != null && topCardId == card.getSyncTime()) {
                        position = i;
                        break;
                    }
                }
            }
            Logger.debug(TAG, "scrollToOldTop position = " + position);
            if (-1 != position) {
                cardListView.jumpToPosition(position);
            }
        }
    }

    @Override
    public void onTouchReleased() {
        if (Rank.TIME == this.rank) {
            sidebarPromptView.setVisibility(View.GONE);
            timeLabel.setVisibility(View.INVISIBLE);
            com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0203");
        } else {
            sidebarPromptView.setVisibility(View.GONE);
            com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0201");
        }
    }

    @Override
    public void onSwipeUpStart() {

    }

    @Override
    public void onSwipeDownStart() {

    }

    @Override
    public void onPositionChanged(int position) {
        if (position < 0 || position > cardAdapter.getCount() - 1) {
            Logger.warning(TAG, "onTopCardChange - error, position : " + position);
        } else {
            CardInfo card = cardAdapter.getCardAt(position);
            if (card == null) {
                Logger.error(TAG, "onTopCardChange - error, get item card is null??");
            } else {
                // topCardId follows the list only while scrolling is true, that is between
                // onScrollStart and onScrollEnd.
                if (scrolling) {
                    topCardId = card.getSyncTime();
                }

                if (Rank.TIME == this.rank) {
                    if (card.isPrimary()) {
                        sideBar.setSelectItemByPercent(-2);
                    } else if (sideBar.getShowType() == 3) {
                        if (position < pinnedCards.size() + 1) {
                            sideBar.setSelectItemByPercent(-1);
                        } else if (position < localCount + pinnedCards.size() + 1) {
                            sideBar.setSelectItemByPercent(0);
                        } else {
                            // This is the inverse of the percent-to-position mapping in
                            // onItemSelected. With exactly one regular card the divisor is 0; 0 /
                            // 0.0f is NaN and the int cast turns it into 0.
                            sideBar.setSelectItemByPercent((int) ((position - localCount - pinnedCards.size() - 1) * 100.0f / (regularCards.size() - 1)));
                        }
                    } else if (sideBar.getShowType() == 2) {
                        if (position < localCount + 1) {
                            sideBar.setSelectItemByPercent(-1);
                        } else {
                            sideBar.setSelectItemByPercent((int) ((position - localCount - 1) * 100.0f / (regularCards.size() - 1)));
                        }
                    } else if (sideBar.getShowType() == 1) {
                        if (position < pinnedCards.size() + 1) {
                            sideBar.setSelectItemByPercent(-1);
                        } else {
                            sideBar.setSelectItemByPercent((int) ((position - pinnedCards.size() - 1) * 100.0f / (regularCards.size() - 1)));
                        }
                    } else {
                        if (position < 1) {
                            sideBar.setSelectItemByPercent(0);
                        } else {
                            sideBar.setSelectItemByPercent((int) ((position - 1) * 100.0f / (regularCards.size() - 1)));
                        }
                    }

                    String timeText = DateUtils.formatDate(card.getSortTime() * 1000L, "yyyy/MM/dd\nHH:mm");
                    SpannableString span = new SpannableString(timeText);
                    // The label text is "yyyy/MM/dd\nHH:mm", 16 characters long; index 10 is the
                    // line break, so the span 11 to 16 enlarges only the HH:mm part by 1.2x.
                    span.setSpan(new RelativeSizeSpan(1.2f), 11, 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    timeLabel.setText(span);
                } else if (Rank.NAME == this.rank) {
                    if (card.isPrimary()) {
                        sideBar.setSelectChar('-');
                    } else if (sideBar.getShowType() == 3) {
                        if (position < pinnedCards.size() + 1) {
                            sideBar.setSelectChar('0');
                        } else if (position < localCount + pinnedCards.size() + 1) {
                            sideBar.setSelectChar('1');
                        } else if (!TextUtils.isEmpty(card.getWebsite())) {
                            sideBar.setSelectChar(card.getWebsite().charAt(0));
                        }
                    } else if (sideBar.getShowType() == 2) {
                        if (position < localCount + 1) {
                            sideBar.setSelectChar('0');
                        } else if (!TextUtils.isEmpty(card.getWebsite())) {
                            sideBar.setSelectChar(card.getWebsite().charAt(0));
                        }
                    } else if (sideBar.getShowType() == 1) {
                        if (position < pinnedCards.size() + 1) {
                            sideBar.setSelectChar('0');
                        } else if (!TextUtils.isEmpty(card.getWebsite())) {
                            sideBar.setSelectChar(card.getWebsite().charAt(0));
                        }
                    } else {
                        if (!TextUtils.isEmpty(card.getWebsite())) {
                            sideBar.setSelectChar(card.getWebsite().charAt(0));
                        }
                    }
                }
            }
        }
    }

    private void showSidebarPrompt(String content) {
        if (sidebarPromptView != null && content != null) {
            sidebarPromptView.setVisibility(View.VISIBLE);
            sidebarPromptView.setText(content.toUpperCase());
        }
    }

    @Override
    public void onGroupClick() {
        Intent intent = new Intent(activity, CardGroupActivity.class);
        startActivity(intent);
        com.umeng.analytics.MobclickAgent.onEvent(activity, "HP0406");
    }

    @Override
    public void onRelationClick() {
        // The relation map opens only when GPS is enabled; otherwise the GPS alert is shown.
        if (!GpsAlertHelper.isGpsEnabled(activity)) {
            GpsAlertHelper.showGpsAlert(activity);
        } else {
            Intent intent = new Intent(activity, RelationMapActivity.class);
            startActivity(intent);
        }
        com.umeng.analytics.MobclickAgent.onEvent(activity, "HP0402");
    }

    @Override
    public void onBatchClick() {
        Intent intent = new Intent(activity, CardPatchMangerActivity.class);
        intent.putExtra("curentid", currentIdentityPosition);
        intent.putExtra("serverid", homeCard.getServerId());
        startActivity(intent);
        com.umeng.analytics.MobclickAgent.onEvent(activity, "HP0407");
    }

    /**
     * 根据收藏和待交换数量更新侧边栏显示类型
     */
    private void updateSideBarType() {
        // Show type 3 means pinned and local cards, 1 means pinned only, 2 means local only and 0
        // means neither.
        if (pinnedCards != null && pinnedCards.size() > 0) {
            if (localCards != null && localCards.size() > 0) {
                sideBar.setShowType(3);
            } else {
                sideBar.setShowType(1);
            }
        } else {
            if (localCards != null && localCards.size() > 0) {
                sideBar.setShowType(2);
            } else {
                sideBar.setShowType(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                setTopCardId(data.getLongExtra("card_id", -1));
            } else if (data != null && requestCode == 4) {
                if (data.getBooleanExtra("MoveFriendAndDelteCard", false)) {
                    CardInfo card = (CardInfo) data.getSerializableExtra("deletedCard");
                    cardAdapter.removeCard(card);
                }
            } else if (5 == requestCode || 3 == requestCode) {
                if (data != null) {
                    // 0 means no card was returned, and then the scroll position is kept.
                    long cardId = data.getLongExtra("card_id", 0);
                    Logger.debug(TAG, "onActivityResult getLongExtra id=" + cardId);
                    if (0 != cardId) {
                        topCardId = cardId;
                        scrollToOldTop();
                    }
                }
            } else if (requestCode == 7) {
                Logger.debug(TAG, "onActivityResult import card from contacts.");
                initData(rank, true);
            } else if (requestCode == 6) {
                ToastUtils.showToast(activity, getResources().getString(R.string.send_success));
            }
        }
    }

    private void showDynamicArea() {

        Logger.debug(TAG, "showDynamicArea= ");
        dynamicAreaViews.clear();

        // 开启动态栏
        newCount = newCards.size();
        updateCount = updatedCards.size();
        personCount = personCards.size();
        if (newCount+updateCount+personCount > 0) {
            dynamicArea.setVisibility(View.VISIBLE);

            TextView countLabel = (TextView) dynamicAreaView.getTag();

            if (newCount > 0) {
                if (personCount > 0) {
                    if (updateCount > 0) {
                        countLabel.setText(getResources().getString(R.string.card_dync_area_all,newCount,updateCount,personCount));
                    } else {
                        countLabel.setText(getResources().getString(R.string.card_dync_area_new_mes,newCount,personCount));
                    }
                } else if (updateCount > 0) {
                    countLabel.setText(getResources().getString(R.string.card_dync_area_new_update,newCount,updateCount));
                } else {
                    countLabel.setText(getResources().getString(R.string.card_dync_area_new,newCount));
                }
            } else if (personCount > 1) {
                if (updateCount > 0) {
                    countLabel.setText(getResources().getString(R.string.card_dync_area_update_mes,updateCount,personCount));
                } else {
                    countLabel.setText(getResources().getString(R.string.card_dync_area_mes,personCount));
                }
            } else if (personCount == 1) {
                if (updateCount > 0) {
                    countLabel.setText(getResources().getString(R.string.card_dync_area_update_mes,updateCount,personCount));
                } else {
                    countLabel.setText(getResources().getString(R.string.card_dync_area_mes1,personCards.get(0).getName()));
                }
            } else if (updateCount > 0) {
                countLabel.setText(getResources().getString(R.string.card_dync_area_update,updateCount));
            }

            dynamicAreaViews.add(dynamicAreaView);
            dynamicAreaAdapter.setViews(dynamicAreaViews);
        } else {
            // With nothing to show, the list offset is reset, since the area is no longer above
            // it.
            newCount = 0;
            updateCount = 0;
            personCount = 0;
            dynamicArea.setVisibility(View.GONE);
            listContainer.setTranslationY(0);
        }

        Logger.debug(TAG, "mNewCount= " + newCount);
        Logger.debug(TAG, "mUpdateCount= " + updateCount);
        Logger.debug(TAG, "mPersonCount= " + personCount);
    }

    private class DynamicAreaPagerAdapter extends PagerAdapter {

        private List<View> views = new ArrayList<>();

        DynamicAreaPagerAdapter(List<View> views) {
            this.views = views;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            views.get(position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newCount = newCards.size();
                    updateCount = updatedCards.size();
                    personCount = personCards.size();
                    Logger.debug(TAG, "onClick to select new card, mNewCount= " + newCount);
                    Logger.debug(TAG, "onClick to select new card, mUpdateCount= " + updateCount);
                    Logger.debug(TAG, "onClick to select new card, mPersonCount= " + personCount);
                    if (newCount+updateCount+personCount > 0) {
                        // New cards are taken first, then updated cards, then person cards, one
                        // per tap. A card taken from a list is not put back, even if it is not in
                        // the adapter.
                        if (newCount > 0) {
                            updatedCard = newCards.remove(0);
                        } else if (updateCount > 0) {
                            updatedCard = updatedCards.remove(0);
                        } else {
                            updatedCard = personCards.remove(0);
                        }

                        int position = -1;
                        for (int i = cardAdapter.getCount() - 1; i >= 0; --i) {
                            CardInfo card = cardAdapter.getCardAt(i);
                            if (card != null && card.getLocalId() == updatedCard.getLocalId()) {
                                position = i;
                                break;
                            }
                        }
                        if (-1 != position) {
                            Logger.debug(TAG, "scroll the Card to top at position = " + position);
                            cardListView.jumpToPosition(position);
                            // Remembers the card that was just scrolled to; refreshData compares
                            // it with the event id and skips its own scroll.
                            topCardId = cardAdapter.getItemId(position);

                            if (updatedCard.getVersion() > 0) {
                                ContactCardsCache.getInstance().setCardStateWithValue(updatedCard, 0, 2);
                            }
                            if (updatedCard.getSortOrder() > 0) {
                                ContactCardsCache.getInstance().setCardStateWithValue(updatedCard, 1, 2);
                            }
                            if (updatedCard.getRank() > 0 && updatedCard.getRank() < 3) {
                                ContactCardsCache.getInstance().setCardStateWithValue(updatedCard, 2, 2);
                            }
                        }

                        newCount = newCards.size();
                        updateCount = updatedCards.size();
                        personCount = personCards.size();
                        // The area hides once all three lists are empty.
                        if (newCount+updateCount+personCount == 0) {
                            dynamicAreaViews.remove(dynamicAreaView);
                            DynamicAreaPagerAdapter.this.setViews(dynamicAreaViews);
                            dynamicArea.setVisibility(View.GONE);
                        }
                    }
                    com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0301");
                }
            });
            views.get(position).getTag();
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            notifyDataSetChanged();
        }

        public void setViews(List<View> views) {
            this.views = views;

            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("HP01");
        initData(rank, true);
        // Must follow initData, which jumps to position 0, so the saved top card is restored
        // afterwards.
        scrollToOldTop();
        loadOverDays();
        fetchMessageCount();
    }

    public void fetchMessageCount() {
        if (handler != null) {
            // The unread count is read on a new background thread, and the result goes through the
            // handler so that the title bar is updated on the thread that created the handler.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = new MessageManager(BaseApplication.getAppContext()).getUnreadMessageCount();
                    Message msg = new Message();
                    msg.what = 6;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            });
            thread.start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            List<CardInfo> tmp = prepareIdentities(contactCardsModel.listSortedCards());
            // The list is reloaded only when the number of identities changes; an empty result is
            // ignored.
            if (tmp.size() == 0 || tmp.size() == identities.size()) {
                return;
            }
            identities = tmp;
            if (currentIdentityPosition != 0) {
                boolean deleted = true;
                for (int i = 0; i < identities.size(); ++i) {
                    if (identities.get(i).getLocalId() == homeCard.getLocalId()) {
                        deleted = false;
                        // Identity positions start at 1 because 0 means all identities.
                        currentIdentityPosition = i + 1;
                        break;
                    }
                }
                // If the selected identity is gone, the view returns to all identities and the
                // first identity becomes the home card.
                if (deleted) {
                    currentIdentityPosition = 0;
                    homeCard = identities.get(0);
                    homeCard.setSortTime(homeCard.getModifyTime()/1000);
                }
            }
            initData(rank, true);
            Logger.debug(TAG, "onHiddenChanged, mCurrentIdentityPosition = " + currentIdentityPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("HP01");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        super.onDestroyView();
        // The subscription is created in createView, so it is disposed together with the view;
        // pending handler messages are dropped as well.
        if (!cardLoadedSubscription.isDisposed())
            cardLoadedSubscription.dispose();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        if (DimenUtil.isFastClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.import_contact_parent: {
                if (importContactTip.getVisibility() == View.VISIBLE) { // 进入通讯录
                    importContacts();
                    com.umeng.analytics.MobclickAgent.onEvent(activity,"HP0106");
                } else {
                    // Cloud sync needs a network; importing from contacts does not.
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                        return;
                    }

                    if (SyncUtils.isSyncAllowed(activity)) {
                        SyncLauncher.startSync(activity.getApplicationContext());
                        com.umeng.analytics.MobclickAgent.onEvent(activity,"HP01_101");
                    } else {
                        ((MainTabActivity) activity).fetchResMeter(false);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public CardInfo getHomeCard() {
        return homeCard;
    }

    public void importContacts() {
        startActivityForResult(new Intent("com.telnero.ecard.action.IMPORT_CONTACT"), 7);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactCardsModel = new ContactCardsModel(activity);
        walletPrefs = WalletManager.getInstance(activity);

        handler = new CardcaseHandler(this);

        // Must run before the adapter is built, because the adapter is created with cardList.
        initLists();

        cardAdapter = new CardcaseAdapter(activity, cardList);
        cardAdapter.enableBatchMode();
        cardAdapter.setActionListener(this);
        cardAdapter.setItemListener(new CardListAdapter.ItemListener() {

            @Override
            public void onItemDeleted(int position, View tag, CardInfo card) {
                cardListView.removeView(tag);
                if (cardAdapter.getCardAt(position) != null) {
                    // After a row is removed, the card that moves into that position becomes the
                    // top card.
                    topCardId = cardAdapter.getCardAt(position).getSyncTime();
                }
                scrollToOldTop();
            }

            @Override
            public void onItemUpdated(int position, View tag, CardInfo card) {
                // The card and its position are kept until refreshData sees an event with this
                // card's id.
                setVipCard = card; // 刷新后滑动到该卡位置
                Logger.debug(TAG, "onItemUpdated position= " + position);
                setVipPosition = position;
            }
        });

        // Created here so createView can attach it to the pager; it shares the dynamicAreaViews
        // list.
        dynamicAreaAdapter = new DynamicAreaPagerAdapter(dynamicAreaViews);

        // 初始模式：配置
        cardcasePrefs = new PreferencesHelper(activity, "cardcase_list");
        // Defaults to NAME. A stored value that is not a Rank constant name makes valueOf throw.
        String knownRank = cardcasePrefs.getString("rank", String.valueOf(Rank.NAME));
        rank = Rank.valueOf(knownRank);

        checkNewVersion();
    }

    /**
     * 所有卡列表等初始化
      */
    private void initLists() {

        cardList = new ArrayList<>(); // 包括所有卡
        regularCards = new ArrayList<>();
        pinnedCards = new ArrayList<>();
        localCards = new ArrayList<>();

        newCards = new ArrayList<>();
        updatedCards = new ArrayList<>();
        personCards = new ArrayList<>();

        identities = prepareIdentities(contactCardsModel.listSortedCards());
        if (homeCard != null) {
            Logger.debug(TAG, "mHomeCard name = " + getRealName());
        } else {
            Logger.error(TAG, "Please check why identity is null??");
        }
    }

    private String getRealName() {
        if (homeCard != null && !TextUtils.isEmpty(homeCard.getName())) {
            return homeCard.getName();
        }
        return "";
    }

    private void checkNewVersion () {
        Intent intent = new Intent(activity, CoreService.class);
        intent.putExtra("key_event", "ora_new_version");
        intent.putExtra("union_pay",false);
        activity.startService(intent);
    }

    private int compareInitials(String initials, String target) {
        // Both strings must be non-empty, or substring(0, 1) throws; the caller skips cards with
        // an empty initial.
        String firstLetter = initials.toLowerCase().substring(0, 1);
        String secondLetter = target.toLowerCase().substring(0, 1);
        // '#' sorts after every other initial. For example, "#k" against "a" gives 1 and "a"
        // against "#" gives -1; otherwise the first lower-cased characters are compared, so "b"
        // against "a" gives 1.
        if (firstLetter.equals("#") && (!secondLetter.equals("#"))) {
            return 1;
        }
        if ((!firstLetter.equals("#")) && secondLetter.equals("#")) {
            return -1;
        }
        return firstLetter.compareTo(secondLetter);
    }

    /**
     * 处理身份列表，并确定首张卡
     */
    private List<CardInfo> prepareIdentities(List<CardInfo> originalIdentities) {
        List<CardInfo> identities = new ArrayList<>();
        if (originalIdentities != null && originalIdentities.size() > 0) {
            Logger.debug(TAG, "identities size= " + originalIdentities.size());
            if (originalIdentities.size() == 1) {
                CardInfo item = originalIdentities.get(0);
                // Identities use their plain localId as syncTime, which keeps them apart from the
                // negated ids of pinned and failed cards.
                item.setSyncTime(item.getLocalId());
                identities.add(item);
                homeCard = item;
                homeCard.setSortTime(homeCard.getModifyTime()/1000);
            } else {
                // With several identities, the last hidden identity becomes the home card, but
                // only in the all-identities view. If none is hidden, homeCard keeps its previous
                // value, which may be null.
                for (CardInfo item : originalIdentities) {
                    item.setSyncTime(item.getLocalId());
                    identities.add(item);
                    if (item.isHidden() && currentIdentityPosition == 0) {     // 首张显示身份卡
                        homeCard = item;
                        homeCard.setSortTime(homeCard.getModifyTime()/1000);
                    }
                }
            }
        }
        return identities;
    }

    private void setTopCardId(final long newTopId) {
        // Zero and negative ids, including the -1 defaults, leave the current top card unchanged.
        if (newTopId > 0) {
            topCardId = newTopId;
        }
    }

    /**
     * 根据缓存刷新列表数据
     */
    private void refreshData(final CardChangeEvent cardLoadedEvent) {
        if (ContactCardsCache.getInstance().isLoaded() == false) {
            Logger.error(TAG, "refreshData: why cache does not initialized??");
            return;
        }
        if (cardLoadedEvent == null) {
            Logger.debug(TAG, "refreshData does not work for null event.");
            return;
        }
        // Blocks a nested refresh that arrives while this one is rebuilding the lists; the flag is
        // cleared at the end of the same call.
        if (refreshing) {
            Logger.debug(TAG, "refreshing data now, please refresh later.");
            return;
        }
        refreshing = true;
        Logger.debug(TAG, "refreshData by cache, event=" + cardLoadedEvent.toString());

        // This always loads the cards of group 0, whatever identity is selected.
        regularCards = ContactCardsCache.getInstance().restoreCardsByGroup(0);
        pinnedCards = ContactCardsCache.getInstance().getFavoriteCards();
        for (CardInfo info: pinnedCards) {
            info.setSyncTime(-info.getLocalId());
        }

        localCards = ContactCardsCache.getInstance().suspendCardsByGroup(0);
        localCount = localCards.size();

        updateCardListData();
        updateSideBarType();
        showDynamicArea();

        // The scroll choices run in a fixed priority order. Until contacts have synced, the top
        // card is restored. After that come, in turn: the card the dynamic area just scrolled to
        // (no scroll), a card updated through the adapter (jump to its saved position), a
        // dismissed dynamic area (no scroll once), and a deletion (jump to the next row).
        if(contactsSynced == 0) {
            scrollToOldTop();
        } else if (updatedCard != null && updatedCard.getLocalId() == cardLoadedEvent.getId()) {
            Logger.debug(TAG, "refreshData need not scroll as already scrolled. mUpdateCard id =" + updatedCard.getLocalId());
            updatedCard = null;
        } else if (setVipCard != null && setVipCard.getLocalId() == cardLoadedEvent.getId()) {
            Logger.debug(TAG, "refreshData need scroll to the set card. mSetVipCard id =" + setVipCard.getLocalId());
            setVipCard = null;
            cardListView.jumpToPosition(setVipPosition);
        } else if (skipNextScroll) {
            Logger.debug(TAG, "refreshData need not scroll for deleting dynamic area.");
            skipNextScroll = false;
        } else if("DeleteCard".equalsIgnoreCase(cardLoadedEvent.getName())){
            int deletePosition = 0;
            if (cardAdapter != null && cardAdapter.getCount() > 1) {
                for (int i = 0; i < cardAdapter.getCount(); ++i) {
                    CardInfo info = cardAdapter.getCardAt(i);
                    if (info != null && info.getLocalId() == cardLoadedEvent.getId()) {
                        // Jumps to the row after the deleted card; past the end it falls back to
                        // 0, the home card.
                        deletePosition = i + 1;
                        break;
                    }
                }

                if (deletePosition >= cardAdapter.getCount())
                    deletePosition = 0;
            }
            Logger.debug(TAG, "refreshData need scroll to position = " + deletePosition);
            cardListView.jumpToPosition(deletePosition);
        } else {
            Logger.debug(TAG, "refreshData need not scroll as already scrolled.");
            cardListView.invalidate();
        }
        refreshing = false;
    }

    private void sortCards(List<CardInfo> source, Rank rank) {
        if (Rank.NAME == rank) {
            Collections.sort(source, new CardComparator());
        } else {
            Collections.sort(source, new CardComparator2());
        }
    }

    /**
     * 更新名片列表数据
     */
    private void updateCardListData() {
        Logger.debug(TAG, "updateCardListData");
        if (identities == null || identities.size() < 1) {
            identities = prepareIdentities(contactCardsModel.listSortedCards());
        }

        sortCards(pinnedCards, rank);
        sortCards(localCards, rank);
        sortCards(regularCards, rank);

        // The list order is fixed: position 0 is the home card, then pinned, then local, then
        // regular cards. The sidebar maths in onItemSelected and onPositionChanged relies on these
        // ranges, e.g. 2 pinned and 3 local cards put the first regular card at position 6.
        cardList.clear();
        cardList.add(homeCard);
        cardList.addAll(pinnedCards);
        cardList.addAll(localCards);
        cardList.addAll(regularCards);

        // updateCards filters this same list in place, dropping nulls and state 3 cards, so the
        // size read below already excludes them.
        cardAdapter.updateCards(cardList);

        // 超过10张名片显示统计
        if (cardList.size() - 1 > 10) {
            cardListView.showTotal(cardList.size() - 1);
        } else {
            cardListView.hideTotal();
        }

        newCards.clear();
        updatedCards.clear();
        personCards.clear();
        // A card with sortOrder 1 counts as updated even if its version is also 1. Rank 1 is
        // checked on its own, so one card can be in personCards and in one of the other two lists.
        // Failed cards are never listed.
        for (CardInfo c : regularCards) {
            if (c.getSortOrder() == 1 && !c.isFailed()) {
                updatedCards.add(c);
            } else if (c.getVersion() == 1 && !c.isFailed()) {
                newCards.add(c);
            }

           if (c.getRank() == 1 && !c.isFailed()) {
                personCards.add(c);
            }
        }

        // This local rank hides the field, so the three dynamic lists are always in name order,
        // whatever order the main list uses.
        Rank rank = Rank.NAME;
        sortCards(newCards, rank);
        sortCards(updatedCards, rank);
        sortCards(personCards, rank);
    }

    private class CardcaseAdapter extends CardListAdapter {

        CardcaseAdapter(Context context, List<CardInfo> cards) {
            super(context, cards);
        }

        void updateCards(List<CardInfo> cards) {
            this.cards = cards;
            // The list is filtered in place; state 3 cards and nulls never reach the view.
            synchronized (this) {
                Iterator<CardInfo> it = this.cards.iterator();
                while (it.hasNext()) {
                    CardInfo c = it.next();
                    if (c == null || c.getState() == 3) {
                        it.remove();
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return getCardAt(position);
        }

        @Override
        public long getItemId(int position) {
            CardInfo card = getCardAt(position);
            // Item ids are syncTime values, so they compare directly with topCardId.
            return (card != null) ? card.getSyncTime() : 0;
        }

        @Override
        public CardInfo getCardAt(int position) {
            return super.getCardAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        /**
         * True when every card is favourite or primary; with at most two cards this shows the
         * only-service-cards tip.
         */
        private boolean allCardsReady() {
            for (CardInfo info : cards) {
                if (info != null && !info.isFavorite() && !info.isPrimary()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (cards != null && cards.size() > 0) {
                noCardTip.setVisibility(View.GONE);
                if (cards.size() <= 2 && allCardsReady()) {
                    onlyServiceCardTip.setVisibility(View.VISIBLE);

                    // To check whether synced contacts before, and decide which prompt display.
                    int isSync = SpUtils.getMobileSync(activity);
                    Logger.debug(TAG, "isSync = " + isSync);
                    // The cloud-sync prompt is used only before contacts have synced, with cloud
                    // sync enabled, and when the SpUtils value is greater than the identities plus
                    // cached cards.
                    if (contactsSynced == 0 && SyncUtils.isSyncAllowed(activity) && isSync > identities.size() + ContactCardsCache.getInstance().getCount()) {
                        importContactParent.setText(R.string.sync_cards_from_cloud);
                        importContactTip.setVisibility(View.INVISIBLE);
                    } else {
                        importContactParent.setText(R.string.import_cards_from_contacts);
                        importContactTip.setVisibility(View.VISIBLE);
                    }

                } else {
                    onlyServiceCardTip.setVisibility(View.GONE);
                }
            } else {
                noCardTip.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState");
        outState.putLong("topId", topCardId);
    }

    private void showCardMenu(CardField.CardFieldType type, List<CardItem> items, long id) {
        // Any open menu is closed first, so only one menu is shown at a time.
        if (cardMenuPopup != null) {
            if (cardMenuPopup.isShowing()) {
                cardMenuPopup.dismiss();
            }
            cardMenuPopup = null;
        }
        cardMenuPopup = new ChooseItemWindow(getContext(), items,
                type, id);
        cardMenuPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void resetTopCard() {
        topCardId = 1;
        cardListView.invalidate();
        cardListView.jumpToPosition(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (homeCardPopup != null && homeCardPopup.isShowing()) {
            homeCardPopup.dismiss();
        }
    }

    //判断能否在加一张名片
    private boolean canAddCard() {
        // With no stored cap the limit is Integer.MAX_VALUE. A cap of 500 with 498 cards leaves
        // remainingCapacity 2, which the capture screen gets as "max".
        int max_card_capacity = new PreferencesHelper(activity, "help_status").
                getInt("max_card_capacity", Integer.MAX_VALUE);
        int cardListSize = ContactCardsCache.getInstance().getCount();
        Logger.error(TAG, "cardListSize:" + cardListSize);
        remainingCapacity = max_card_capacity - cardListSize;
        return remainingCapacity > 0;
    }

    public void loadOverDays() {
        // The first call asks the server with the access token and stores the token. Later calls
        // read the token and day count back from walletPrefs.
        if ("initial".equals(overDaysState)) {
            token = TokenServiceManager.getAccessToken();
            if (!TextUtils.isEmpty(token)) {
                walletPrefs.put("token", token);
                WalletModel walletModel = new WalletModel(activity);
                walletModel.loadAccountInfo("", "", token, new WalletModel.DataCallback() {
                    @Override
                    public void onDataFailed() {

                    }

                    @Override
                    public void onDataLoaded(Object data) {
                        if (data != null) {
                            CardExtras cardExtras = (CardExtras) data;
                            overDaysState = cardExtras.getTitle();
                            Logger.error(TAG, "first overDays  is " + overDaysState);
                            checkOverDays(token, overDaysState, cardExtras.getCompany());
                        }
                    }
                });
            }
        } else {
            token = walletPrefs.getString("token");
            Logger.error(TAG, "token  is  " + (TextUtils.isEmpty(token) ? "empty" : "present"));
            overDaysState = walletPrefs.getString("overdays");
            Logger.error(TAG, "second overDays  is  " + overDaysState);
            checkOverDays(token, overDaysState, null);
        }
    }

    private void checkOverDays(final String accessToken, String overDaysStr, String company) {
        Logger.error(TAG,"showRechargeDialogIfNeed overDaysStr："+overDaysStr);
        // Only a numeric string is acted on. A positive day count is cached with an expiry of days
        // * 86400 seconds, for example 3 days gives 259200; the product fits in an int only up to
        // 24855 days.
        if (!TextUtils.isEmpty(overDaysStr)&&StringUtils2.isDigits(overDaysStr)) {
            if (Integer.parseInt(overDaysStr)>0){
                // company is null when the value came from the cache, so a cached value is never
                // written back.
                if(company!=null){
                    walletPrefs.putWithExpiry("overdays", String.valueOf(overDaysStr), Integer.parseInt(overDaysStr)*24*60*60);
                }
            }else {
                // Zero or fewer days shows the dialog on every check, and the value is cached
                // without expiry.
                showVipExpiredDialog(accessToken);
                if (company!=null){
                    walletPrefs.put("overdays", String.valueOf(overDaysStr));
                }
            }
        }
    }

    private void showVipExpiredDialog(final String accessToken) {
        // The dialog is built once and reused. It cannot be cancelled, so the user has to renew or
        // log out.
        if (vipDialog == null) {
            OraDialog.Builder builder = new OraDialog.Builder(activity, R.style.ora_dialog);
            Logger.error(TAG,"realname is "+getRealName());
            builder.setMessage(getString(R.string.wallet_vip_is_expried_remind, getRealName()));
            builder.setMessageLines(3);
            builder.setPositiveButton(R.string.wallet_vip_renewal_fees, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    vipDialog.dismiss();
                    Intent intent = new Intent(activity, WalletActivity.class);
                    intent.putExtra("token", accessToken);
                    intent.putExtra("value", 1);
                    startActivity(intent);
                }
            });
            builder.setPositiveTextColor(R.color.ora_dialog_text_color);
            builder.setNegativeButton(R.string.out_login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    vipDialog.dismiss();
                    logOut();
                }
            });

            builder.setNegativeTextColor(R.color.ora_dialog_text_color);

            vipDialog = builder.create(true);
            vipDialog.setCancelable(false);
            vipDialog.setCanceledOnTouchOutside(false);
        }
        if (!vipDialog.isShowing()) {
            vipDialog.show();
        }
    }

    private void logOut() {
        String mClientID = LoginDataReader.loadLoginData(activity).getClientId();
        Logger.debug("OraSettingActivity", "logOutUpdata  clientID = " + mClientID);

        if (!TextUtils.isEmpty(mClientID)) {
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = LoginDataReader.LOGIN_URI;
            String where = "ClientID=?";
            String[] selectionArgs = {mClientID};
            ContentValues values = new ContentValues();
            // Marks this client's login row with status 1 before the server logout is called.
            values.put("Login_status", 1);
            //退出登录后，修改数据库状态
            resolver.update(uri, values, where, selectionArgs);
            Intent intent = new Intent(activity, CoreService.class);
            intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_OUT_SUCCESS");
            intent.putExtra("clientID_event", mClientID);
            activity.startService(intent);
        }

        LogoutService logoutService = new LogoutService();
        logoutService.logOut(activity, TokenServiceManager.getAccessToken(), new LogoutService.LogoutListener() {
            @Override
            public void onLogOutResult(boolean isLogOut) {
                // The token is cleared and the login screen opened whatever isLogOut says.
                Logger.debug(TAG, "isLogOut =" + isLogOut);
                TokenServiceManager.clearToken();
                AppUtil.startLogin(activity);
                SettingsStore.setPosLocationStatus(activity, 1);
                ContactCardsCache.getInstance().reset();
            }
        });
    }
}
