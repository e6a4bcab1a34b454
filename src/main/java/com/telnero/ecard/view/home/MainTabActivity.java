/*
 * Runs the home screen: a bottom bar switches between a card-case fragment and a "myself" fragment
 * held in two stacked containers, an add overlay fragment opens from the bar, and a SlidingMenu
 * carries a chat panel on the left and a card search panel on the right. onCreate must build the
 * menu before binding the views and showing the card case, because the show methods call both
 * unconditionally. onResume attaches the myself fragment, handles card-exchange extras from the
 * current intent, subscribes to RxBus events that drive the menu and the bar, and checks the
 * gesture lock. onPause disposes that subscription, so bus events act only between resume and
 * pause. The uri field and the fragment fields are shared across these callbacks and rebuilt after
 * recreation.
 */
package com.telnero.ecard.view.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.messaging.ListenerHandler;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.messaging.MessageListener;
import com.telnero.ecard.framework.messaging.fragment.Refreshable;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.event.BaseEvent;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.message.push.PushMessageHandler;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.view.cards.CardcaseFragment;
import com.telnero.ecard.view.cards.detail.CardSearchFragment;
import com.telnero.ecard.view.cards.detail.CardShareMenuFragment;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.home.add.HomeAddFragment;
import com.telnero.ecard.view.home.util.CardCacheManager;
import com.telnero.ecard.view.message.chat.ChatFragment;
import com.telnero.ecard.view.myself.MyselfHomePageFragment;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.scan.catchphoto.activity.ShearImageActivity;
import com.telnero.ecard.view.scan.utils.AppStateCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;

import slidingmenu.SlidingMenu;

/**
 * Handles clicks on the three bar views, receives dispatcher messages through the ListenerHandler
 * built in initMessageCenter, and overrides the fragment callbacks below.
 */
public class MainTabActivity extends HomeBaseActivity implements View.OnClickListener, MessageListener, MyselfHomePageFragment.HomeTabListener {
    /**
     * After either show method runs, exactly one of these two containers is VISIBLE and the other
     * GONE.
     */
    private FrameLayout mainFragmentContainer;
    private FrameLayout myselfFragmentContainer;
    private LinearLayout tabContainerLayout;
    private ImageView addButton;
    private TextView cardContactsTab;
    private TextView myselfTab;
    private CardcaseFragment cardcaseFragment;
    private HomeAddFragment homeAddFragment;
    private MyselfHomePageFragment myselfFragment;
    /**
     * Set only through setAddShown and read only by isLoggedIn, which gates the back-key refresh
     * in onKeyDown.
     */
    private boolean addShown = false;
    /**
     * Registered with messageCenter in initMessageCenter and removed, with its pending messages
     * cleared, in onDestroy.
     */
    protected ListenerHandler uiHandler;
    /**
     * The last listener passed to setBackPressListener; it gets refresh() on back only when
     * isLoggedIn() is true and nothing else took the key first.
     */
    private Refreshable backPressListener;
    private MessageDispatcher messageCenter;

    /**
     * Created in onHandlerTick; onHomeCardLoaded asks it whether a card exists before switching to
     * the card case.
     */
    private MyCardModel homeCardChecker;

    /**
     * Created in showSyncDialog; showCardcaseFragment and showMyselfFragment call it without a
     * null check, so it must exist first.
     */
    private SlidingMenu slidingMenu;

    /**
     * Set to this in onCreate and passed to every MobclickAgent.onEvent call.
     */
    private Context context;
    /**
     * Holds the RxBus subscription made in onResume; onPause disposes it, so each resume starts
     * one fresh subscription.
     */
    private Disposable subscription;

    /**
     * Disables each non-null enabled view and re-enables it after delay milliseconds through the
     * view's own message queue. Views already disabled are skipped, so no second re-enable is
     * queued for them. With onClick's 500, a second tap within half a second is ignored.
     */
    private void disableViewsBriefly(long delay, final View... views) {
        for (final View view : views) {
            if (view != null && view.isEnabled()) {
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, delay);
            }
        }
    }


    /**
     * Acts only on recreation. The framework restores the "homeAdd" fragment while the
     * homeAddFragment field is null, so the restored one is removed. If the saved flag says the
     * overlay was open, it is reopened after the tab container's first layout, because
     * showHomeAddFragment reads the container's top and height, which are still 0 before layout.
     */
    private void restoreAddFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Fragment addFragment = getSupportFragmentManager().findFragmentByTag("homeAdd");
            if (addFragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(addFragment)
                        .commit();

                boolean shouldShowAddFragment = savedInstanceState.getBoolean("shouldShowAddFragment");
                if (shouldShowAddFragment) {
                    final ViewTreeObserver observer = tabContainerLayout.getViewTreeObserver();
                    if (observer != null && observer.isAlive()) {
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            // Guards against repeated calls, because below JELLY_BEAN the listener
                            // is never removed and fires on every layout pass.
                            boolean firstLayout = true;
                            @Override
                            public void onGlobalLayout() {
                                // removeOnGlobalLayoutListener exists only from API 16, so older
                                // versions keep the listener registered.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (observer.isAlive()) {
                                        observer.removeOnGlobalLayoutListener(this);
                                    }
                                }

                                if (firstLayout) {
                                    showHomeAddFragment();
                                    firstLayout = false;
                                }
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Tab item bounce animation
     */
    private void animateScaleBounce(final View view) {
        // Both axes run from 0.9 to 1.08 together over 200 ms.
        PropertyValuesHolder scaleXValuesHolder = PropertyValuesHolder.ofFloat("scaleX", 0.9f, 1.08f);
        PropertyValuesHolder scaleYValuesHolder = PropertyValuesHolder.ofFloat("scaleY", 0.9f, 1.08f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, scaleXValuesHolder, scaleYValuesHolder);
        anim.setDuration(200);
        anim.start();
        // The listener is attached after start(), yet it still runs: the end arrives later on the
        // main thread. The tab switch happens only when the animation ends, about 200 ms after the
        // tap.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (view == myselfTab) {
                    // 100 matches neither the 0 nor the -1 branch in showMyselfFragment, so it
                    // only switches tabs.
                    showMyselfFragment(100);
                } else if (view == cardContactsTab) {
                    showCardcaseFragment(null);
                }
            }
        });
    }

    /**
     * Only clears selection on the tab that id does not name; it never sets selection, which the
     * show methods do after the bounce.
     */
    private void updateTabSelection(int id) {

        if (id != R.id.home_myself) {
            myselfTab.setSelected(false);
        }

        if (id != R.id.home_cardcontacts) {
            cardContactsTab.setSelected(false);
        }

    }

    /**
     * savedInstanceState is non-null only when onCreate runs after recreation. The card-case
     * fragment the framework restored under "Cardcase" is then removed, and a new one is added in
     * its place, since the field starts out null.
     */
    private void showCardcaseFragment(Bundle savedInstanceState) {
        mainFragmentContainer.setVisibility(View.VISIBLE);
        myselfFragmentContainer.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            Fragment tempCardcaseFragment = getSupportFragmentManager()
                    .findFragmentByTag("Cardcase");
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(tempCardcaseFragment)
                        .commit();
                Logger.error("MainTabActivity", "MainTabActivity remove CardcaseFragment");
        }

        // Created lazily and kept for the activity's life, so later taps reuse the same instance.
        if (cardcaseFragment == null) {
            cardcaseFragment = new CardcaseFragment();
            Logger.error("MainTabActivity", "MainTabActivity new CardcaseFragment");
        }

        // Tapping the tab while the card case is already shown only calls resetTopCard, with no
        // transaction.
        if (!cardcaseFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Outside recreation, adding is skipped when the fragment is already added or its tag
            // is registered, to avoid a duplicate. During recreation the add is forced, because
            // the removal committed just above is asynchronous and the tag lookup can still find
            // the old fragment.
            if ((cardcaseFragment.isAdded() || getSupportFragmentManager().findFragmentByTag("Cardcase") != null) && (savedInstanceState == null)) {
                Logger.error("MainTabActivity", "MainTabActivity ADD showCardcaseFragment not called");
            } else {
                transaction.add(R.id.main_layout_fragment, cardcaseFragment, "Cardcase");
                Logger.error("MainTabActivity", "MainTabActivity ADD CardcaseFragment called");
            }
            // The myself fragment is hidden rather than removed, so its state survives switching
            // tabs.
            if (myselfFragment != null) {
                transaction.hide(myselfFragment);
            }
            transaction.show(cardcaseFragment);
            transaction.commit();
        } else {
            cardcaseFragment.resetTopCard();
        }

        cardContactsTab.setSelected(true);
        myselfTab.setSelected(false);
        // Right-menu sliding is off on the card-case tab and turned on again in
        // showMyselfFragment.
        slidingMenu.setRightSlidingEnabled(false);
    }

    /**
     * type 0-刷新绑定状态 -1 点击了分组管理 100-点击了动画效果
     */
    private void showMyselfFragment(int type) {

        // Swaps the containers before the transaction so the fragment appears in the visible one.
        mainFragmentContainer.setVisibility(View.GONE);
        myselfFragmentContainer.setVisibility(View.VISIBLE);
        // Ensures myselfFragment is non-null, and possibly a new instance, before isVisible and
        // isAdded are read.
        ensureMyselfFragment();

        if (!myselfFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!myselfFragment.isAdded()) {
                transaction.add(R.id.main_layout_fragment_myself, myselfFragment, "Myself");
                Logger.error("MainTabActivity", "MainTabActivity add MyselfFragment called");
            } else {
                Logger.error("MainTabActivity", "MainTabActivity add MyselfFragment not called");
            }
            if (cardcaseFragment != null) {
                transaction.hide(cardcaseFragment);
            }
            transaction.show(myselfFragment);
            transaction.commit();
        }

        // 0 comes from onNewIntent with index "0", -1 from index "-1"; any other value only
        // switches tabs.
        if (type == 0) {
            myselfFragment.refreshBindStatus();
        } else if (type == -1) {
            myselfFragment.onGroupClick();
        }

        // Closes any open side menu so the myself content is seen at once.
        slidingMenu.showContent();

        myselfTab.setSelected(true);
        cardContactsTab.setSelected(false);
        slidingMenu.setRightSlidingEnabled(true);
    }


    /**
     * The last non-null intent data, taken in syncCustomService, onNewIntent and onResume. An
     * intent without data leaves the previous value, and launchFromH5 sets it back to null.
     */
    private Uri uri = null;

    /**
     * Reads the launch intent: keeps its data uri and opens the left menu when the extra
     * isShowMainbar is true. It runs after showSyncDialog, so slidingMenu is already set.
     */
    private void syncCustomService() {
        Intent intent = getIntent();
        Uri tempUri = intent.getData();
        if (tempUri != null) {
            uri = tempUri;
        }
        Logger.info("MainTabActivity","onCreate mUri : " + uri);

        if (intent.hasExtra("isShowMainbar") && intent.getBooleanExtra("isShowMainbar", false)) {
            if (slidingMenu != null) {
                slidingMenu.showMenu();
            }
        }
    }

    /**
     * Builds the SlidingMenu around this activity and fills its two side frames. Despite the name,
     * no dialog is shown. It must run first in onCreate, because later setup and both show methods
     * use slidingMenu.
     */
    private void showSyncDialog() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setBackgroundResource(R.color.public_backgroud);

        slidingMenu.setMode(2);
        slidingMenu.setTouchModeBehind(1);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setFadeEnabled(true);
        // Right sliding starts off to match the card-case tab that onCreate shows first.
        slidingMenu.setRightSlidingEnabled(false);
        slidingMenu.attachToActivity(this, 1);

        slidingMenu.setMenu(R.layout.sliding_left_frame);
        ChatFragment mIDContent = new ChatFragment();
        // replace rather than add, so a fragment restored into the frame after recreation is
        // dropped and only the new one remains.
        getSupportFragmentManager().beginTransaction().replace(R.id.id_left_frame, mIDContent).commit();

        slidingMenu.setSecondaryMenu(R.layout.sliding_right_frame);

        CardSearchFragment searchFragment = new CardSearchFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.id_right_frame, searchFragment).commit();


        // On opening the left menu, posts BusEvent 2200 "LeftMenu" to RxBus and logs an analytics
        // event chosen by whether the myself tab is visible.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                RxBus.getInstance().post(new BusEvent(2200L, "LeftMenu"));
                if(myselfFragment != null && myselfFragment.isVisible()){
                    MobclickAgent.onEvent(context,"ME0110");
                }else{
                    MobclickAgent.onEvent(context,"HP0204");
                }
            }
        });

        // On opening the right menu, posts BusEvent 3200 "RightMenu", logs the matching analytics
        // event, and hides the card case's prompt view.
        slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                RxBus.getInstance().post(new BusEvent(3200L, "RightMenu"));
                if(myselfFragment != null && myselfFragment.isVisible()){
                    MobclickAgent.onEvent(context,"ME0111");
                }else{
                    MobclickAgent.onEvent(context,"HP0205");
                }
                if (getSupportFragmentManager() != null) {
                    // main_layout_fragment holds the card-case fragment added in
                    // showCardcaseFragment, so this looks up its prompt view.
                    if (getSupportFragmentManager().findFragmentById(R.id.main_layout_fragment).getView() != null) {
                        View promptView = getSupportFragmentManager().findFragmentById(R.id.main_layout_fragment).getView().findViewById(R.id.cardcase_sidebar_prompt_show);
                        if (promptView != null) {
                            promptView.setVisibility(View.GONE);
                        }
                    }

                }
            }
        });

        // Closing a menu hides the same prompt, so it stays gone either way.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {

                if (getSupportFragmentManager() != null) {
                    if (getSupportFragmentManager().findFragmentById(R.id.main_layout_fragment).getView() != null) {
                        View promptView = getSupportFragmentManager().findFragmentById(R.id.main_layout_fragment).getView().findViewById(R.id.cardcase_sidebar_prompt_show);
                        if (promptView != null) {
                            promptView.setVisibility(View.GONE);
                        }
                    }

                }
            }
        });
    }

    /**
     * Binds the bar and the container views and routes clicks on the three bar views to onClick.
     * It must run before showCardcaseFragment and restoreAddFragment, which use these fields.
     */
    private void onHandlerTick() {
        Logger.debug("MainTabActivity", "initView");


        homeCardChecker = new MyCardModel(this);

        tabContainerLayout = (LinearLayout) this.findViewById(R.id.home_icon_linear);
        addButton = (ImageView) this.findViewById(R.id.home_add);
        cardContactsTab = (TextView) this.findViewById(R.id.home_cardcontacts);
        myselfTab = (TextView) this.findViewById(R.id.home_myself);
        mainFragmentContainer = (FrameLayout) this.findViewById(R.id.main_layout_fragment);
        myselfFragmentContainer = (FrameLayout) this.findViewById(R.id.main_layout_fragment_myself);
        addButton.setOnClickListener(this);
        cardContactsTab.setOnClickListener(this);
        myselfTab.setOnClickListener(this);
    }


    /**
     * Hides the add button and shows the overlay, adding the transaction to the back stack. The
     * first call builds the fragment with the bar's vertical center and bottom in its parent's
     * coordinates: top 1800 and height 120 give 1860 and 1920. Later calls only pass the current
     * home card.
     */
    private void showHomeAddFragment() {
        setAddButtonVisible(false);
        if (homeAddFragment == null) {
            homeAddFragment = new HomeAddFragment();

            Bundle bdl = new Bundle();

            Logger.error("MainTabActivity", "mTabContainerLayout:" + (tabContainerLayout == null));
            // A null container leaves out both positions and the open_though_click flag, so the
            // overlay gets only the card, if any.
            if (tabContainerLayout != null) {
                bdl.putInt("add_button_center_position", tabContainerLayout.getTop() +
                        tabContainerLayout.getHeight() / 2);
                bdl.putInt("add_button_bottom_position", tabContainerLayout.getTop() +
                        tabContainerLayout.getHeight());
                bdl.putBoolean("open_though_click", true);
            }
            if (cardcaseFragment != null) {
                // The card-case fragment's current home card goes in as a Serializable argument.
                bdl.putSerializable("card_bean", cardcaseFragment.getHomeCard());
            }
            homeAddFragment.setArguments(bdl);
        } else {
            if (cardcaseFragment != null) {
                homeAddFragment.setCardBean(cardcaseFragment.getHomeCard());
            }
        }


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adding only when not yet added lets repeat opens just show the hidden instance again.
        if (!homeAddFragment.isAdded()) {
            transaction.add(R.id.fragment_add, homeAddFragment, "homeAdd");
        }
        transaction.show(homeAddFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Wraps this activity in a ListenerHandler and registers it with the shared dispatcher, so
     * messages reach handleNetMessage and handleLocalMessage until onDestroy removes it.
     */
    private void initMessageCenter() {
        uiHandler = new ListenerHandler(this);
        messageCenter = MessageDispatcher.getInstance();
        messageCenter.addHandler(uiHandler);
    }

    /**
     * Acts only when getButtonStatus() is 2. It opens the unlock screen with request code 1 if the
     * type-two unlock is not set, or if it was set at least 5 whole minutes after getCardbagTime.
     * For example, 420000 ms / 60000 = 7 prompts; 299999 ms gives 4 after integer division and
     * does not.
     */
    private void checkCardBagLock() {
        LockPatternUtils mLockPatternUtils = LockPatternUtils.getInstance(MainTabActivity.this);
        Logger.debug("MainTabActivity", "checkCardBagClock:lock status: " + mLockPatternUtils.isTypeTwoUnlock());
        if (mLockPatternUtils.getButtonStatus() == 2) {
            Long time = System.currentTimeMillis() - mLockPatternUtils.getCardbagTime();
            Long min = time / 60000;
            Logger.debug("MainTabActivity", "checkCardBagClock:lock valid time： " + min);
            if (mLockPatternUtils.isTypeTwoUnlock() == false || (mLockPatternUtils.isTypeTwoUnlock() == true && min >= 5)) {
                Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
                intent.putExtra("from_home", true);
                // The result comes back to onActivityResult, which finishes this activity if the
                // unlock is still not set.
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Consumes the uri field by setting it to null, and the card data from getIntent() extras by
     * removing vcardid, so a later resume does not send it again. Both vcardid and action must be
     * non-empty; type may be empty.
     */
    private void launchFromH5() {
        Logger.info("MainTabActivity","launchFromH5");
        Intent intent = this.getIntent();
        Uri mUri = uri;
        Logger.info("MainTabActivity","launchFromH5 mUri = " + mUri);
        if (intent != null) {
            uri = null;
            Logger.info("MainTabActivity","launchFromH5 uri = " + mUri);
            String vcardId = intent.getStringExtra("vcardid");
            String vcardType = intent.getStringExtra("type");
            String vcardAction = intent.getStringExtra("action");
            Logger.info("MainTabActivity", "launchFromH5 action = " + vcardAction);
            Logger.info("MainTabActivity", "get vcard from h5 vcardid=" + vcardId);
            Logger.info("MainTabActivity", "get vcard from h5 type=" + vcardType);
            // Without both values the extras are left as they are and nothing is sent.
            if (!TextUtils.isEmpty(vcardId) && !TextUtils.isEmpty(vcardAction)) {
                intent.removeExtra("vcardid");
                // When adding is not allowed, only the service dialog shows. vcardid is already
                // gone, so the next resume does not show it again.
                if (!CardUtils.isAllowToAddCard(this)) {
                    CardUtils.showContactServiceDialog(this);
                } else {
                    ContactCardsModel contactCardsModel = new ContactCardsModel(this);

                    // Uses the latitude and longitude held statically in BaseApplication. Both
                    // callbacks only log, so the outcome is not shown on this screen.
                    contactCardsModel.exchangeCard(vcardAction, BaseApplication.latitude, BaseApplication.longitude, vcardType, vcardId, new ContactCardsModel.ContactCardAddCallback() {
                        @Override
                        public void onFailure(int status, CardInfo card) {
                            Logger.info("MainTabActivity", "onFailure exchange card status=" + status);
                        }

                        @Override
                        public void onSuccess(CardInfo card, int sendstatus) {
                            Logger.info("MainTabActivity", "onSuccess exchange card sendstatus=" + sendstatus);
                        }
                    }, true);
                }
            }
        }
    }

    /**
     * Makes a new fragment when the field is null. When initDispatcher() returns true, it removes
     * the current instance and replaces the field with a new one, which showMyselfFragment then
     * adds because it is not added.
     */
    private void ensureMyselfFragment() {
        if (myselfFragment == null) {
            Logger.error("MainTabActivity","mMyselfFragment is null");
            myselfFragment = new MyselfHomePageFragment();
        } else if (myselfFragment.initDispatcher()) {
            Logger.error("MainTabActivity","mMyselfFragment isRecycled");
            getSupportFragmentManager().beginTransaction().remove(myselfFragment).commit();
            Logger.error("MainTabActivity","mMyselfFragment removed");
            myselfFragment = new MyselfHomePageFragment();
        }
    }

    /**
     * Runs on every resume, but only acts while myselfFragment is null. It takes the fragment
     * restored under "Myself", or adds a new one, hidden, so the tab has an instance before it is
     * first shown.
     */
    private void attachMyselfFragment() {
        if (myselfFragment == null) {
            Fragment restoredMyselfFragment = getSupportFragmentManager().findFragmentByTag("Myself");
            myselfFragment = restoredMyselfFragment != null ? (MyselfHomePageFragment) restoredMyselfFragment : new MyselfHomePageFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A restored fragment is already attached, so it is only hidden; a new one is added
            // under "Myself" and hidden in the same transaction.
            if (getSupportFragmentManager().findFragmentByTag("Myself") == null) {
                transaction.add(R.id.main_layout_fragment_myself, myselfFragment, "Myself");
                Logger.error("MainTabActivity", "MainTabActivity add MyselfFragment called");
            } else {
                Logger.error("MainTabActivity", "MainTabActivity add MyselfFragment not called");
            }
            transaction.hide(myselfFragment);
            transaction.commit();
        }
    }

    public void setBackPressListener(Refreshable listener) {
        this.backPressListener = listener;
    }

    /**
     * "1" shows the bar and the add button; any other value, including null, makes both INVISIBLE,
     * which keeps their layout space. RxBus event 4000 reaches this with the event's name as flag.
     */
    public void setTabContainerFlag(String flag) {
        Logger.debug("MainTabActivity","flag  : " + flag);
        if (tabContainerLayout == null) {
            Logger.debug("MainTabActivity", "Please check why mTabContainerLayout is null???");
        }

        if ("1".equals(flag)) {
            tabContainerLayout.setVisibility(View.VISIBLE);
            setAddButtonVisible(true);
        } else {
            tabContainerLayout.setVisibility(View.INVISIBLE);
            setAddButtonVisible(false);
        }

    }

    /**
     * Returns false for every message, so none is marked as consumed here.
     */
    @Override
    public boolean handleNetMessage(Message msg) {
        Logger.error("MainTabActivity", "MainTabActivity handleUIMessage msg.what:" + msg.what);
        return false;
    }

    @Override
    public boolean handleLocalMessage(Message msg) {
        return false;
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout from shifting when the button hides.
     */
    public void setAddButtonVisible(boolean visible) {
        addButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    public void setAddShown(boolean added) {
        this.addShown = added;
    }

    @Override
    public void onHomeCardLoaded() {
        // Switches to the card case only when homeCardChecker reports a card; otherwise it only
        // logs.
        if (homeCardChecker.hasMyCard()) {
            showCardcaseFragment(null);
        } else {
            Logger.debug("MainTabActivity", "onAddHomeCard why does not have HomeECard??");
        }
    }

    /**
     * Returns the addShown flag, true only after setAddShown(true).
     */
    public boolean isLoggedIn() {
        return addShown;
    }

    @Override
    public void onFragmentCreated() {
        Logger.debug("MainTabActivity", "fragmentCreated");
        // Passes the ViewPager from the main container's fragment to slidingMenu.addIgnoredView(pager). A
        // missing view or pager is skipped.
        View contentView = getSupportFragmentManager().findFragmentById(R.id.main_layout_fragment).getView();
        if (contentView != null) {
            ViewPager pager = (ViewPager) contentView.findViewById(R.id.view_pager);
            if (slidingMenu != null && pager != null) {
                // addIgnoredView keeps swipes on the pager from dragging the side menu, so they
                // page the pager instead.
                slidingMenu.addIgnoredView(pager);
            }
        }
    }

    /**
     * With RESULT_OK, request 3 returns to the card case, and request 2 clears AppStateCache and
     * forwards the selectedBitmapPath list to ShearImageActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error("MainTabActivity", "onActivityResult  : " + (requestCode == 3));
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                showCardcaseFragment(null);
            } else if (requestCode == 2) {
                AppStateCache.getInstance(this).clear();
                ArrayList selectedPaths = (ArrayList) data.getExtras().get("selectedBitmapPath");
                Intent shearIntent = new Intent(this, ShearImageActivity.class);
                shearIntent.putExtra("selectedBitmapPath", (Serializable) selectedPaths);
                startActivity(shearIntent);
            }
        }
        // Checked for any result code, so backing out of the unlock screen without unlocking
        // closes the home screen.
        if (requestCode == 1 && !LockPatternUtils.getInstance(this).isTypeTwoUnlock()) {
            finish();
        }
    }

    /**
     * Tab taps lock the tapped view for 500 ms, clear the other tab's selection and start the
     * bounce; the tab actually switches when the bounce ends. The add tap locks all three bar
     * views while the overlay opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.home_cardcontacts:
                Logger.error("MainTabActivity","currentVersion:" + AppUtil.getAppVersion2());
                disableViewsBriefly(500, cardContactsTab);
                updateTabSelection(R.id.home_cardcontacts);
                animateScaleBounce(cardContactsTab);

                MobclickAgent.onEvent(context,"HP0107");
                break;

            case R.id.home_add:
                disableViewsBriefly(500, cardContactsTab, addButton, myselfTab);
                showHomeAddFragment();
                MobclickAgent.onEvent(context,"HP0108");
                break;

            case R.id.home_myself:
                disableViewsBriefly(500, myselfTab);
                updateTabSelection(R.id.home_myself);
                animateScaleBounce(myselfTab);

                MobclickAgent.onEvent(context,"HP0109");

                break;

            default:
                break;

        }
    }




    /**
     * The order matters: the menu first, then the views, the dispatcher and the intent data, then
     * the card case. Restoring the add overlay comes last, after the card-case fragment exists to
     * supply the home card.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        context = this;

        Logger.error("MainTabActivity", "MainTabActivity onCreate");

        showSyncDialog();
        onHandlerTick();

        initMessageCenter();
        syncCustomService();
        showCardcaseFragment(savedInstanceState);
        restoreAddFragment(savedInstanceState);
    }

    /**
     * Resets the lock flags so the next launch asks for the gesture again. It then unregisters the
     * handler and drops its queued messages before clearing the card cache.
     */
    @Override
    protected void onDestroy() {
        LockPatternUtils mLockPatternUtils = LockPatternUtils.getInstance(MainTabActivity.this);
        mLockPatternUtils.setTypeTwoUnlock(false);
        Logger.debug("MainTabActivity", "onDestroy: " + mLockPatternUtils.isTypeTwoUnlock());
        mLockPatternUtils.setTypeThreeNeedLock(true);

        if (messageCenter != null) {
            messageCenter.removeHandler(uiHandler);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        CardCacheManager.clearCache(getApplication());
        super.onDestroy();

        Logger.error("MainTabActivity", "MainTabActivity onDestroy");
    }

    /**
     * Back is handled in order: an open add overlay animates out; an open side menu closes; a
     * resumed share menu dismisses; then, when isLoggedIn() is true, the listener refreshes. The
     * false returns skip super.onKeyDown, so default back handling does not run there.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Looked up before any check, so it is null when no fragment is tagged "frag_content".
            CardShareMenuFragment fragment = startSyncService();
            if (homeAddFragment != null && homeAddFragment.isResumed() && !homeAddFragment.isHidden()) {
                homeAddFragment.animateOut();
                return true;
            }

            if (slidingMenu != null && (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())) {
                slidingMenu.showContent();
                return false;
            }

            if (fragment != null && fragment.isResumed()) {
                fragment.dismissMenu();
                return true;
            }

            if (isLoggedIn() && backPressListener != null) {
                backPressListener.refresh();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * setIntent makes onResume and launchFromH5 read this intent's extras. Without an access
     * token, login starts. Otherwise index "0" opens the myself tab with a bind-status refresh,
     * "-1" opens it with the group action, and anything else, or no index, opens the card case.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);
        Logger.debug("MainTabActivity","onNewIntent : " + intent.hasExtra("card_id"));
        Logger.debug("MainTabActivity","onNewIntent : " + intent.hasExtra("index"));


        Uri tempUri = intent.getData();
        if (tempUri != null){
            uri = tempUri;
        }

        Logger.info("MainTabActivity","onNewIntent mUri : " + uri);


        if (TextUtils.isEmpty(LoginDataReader.loadLoginData(this).getAccessToken())) {
            AppUtil.startLogin(this);
        } else {
            String indexType = intent.getStringExtra("index");
            if (indexType == null) {
                showCardcaseFragment(null);
            } else {
                if (indexType.equals("0")) {
                    showMyselfFragment(0);
                } else if (indexType.equals("-1")) {
                    showMyselfFragment(-1);
                } else {//首页
                    showCardcaseFragment(null);
                }
            }
        }

    }

    /**
     * Disposing here stops bus events from driving the menu while paused; onResume subscribes
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        MobclickAgent.onResume(this);
        attachMyselfFragment();

        // The data is read again here because onResume also runs after onNewIntent, which may
        // bring a new uri.
        Intent intent = getIntent();
        Uri tempUri = intent.getData();
        if (tempUri != null){
            uri = tempUri;
        }


        launchFromH5();

        Logger.debug("MainTabActivity", "onResume init slide menu event.");
        if (slidingMenu != null) {

            // Both subscribing and delivery are on the main thread; delayError is false and the
            // buffer holds 128 events.
            subscription = RxBus.getInstance().ofType(BaseEvent.class)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread(), false,
                            128).subscribe(new Consumer<BaseEvent>() {
                        @Override
                        public void accept(BaseEvent event) throws Exception {
                            if (event == null) {
                                Logger.debug("MainTabActivity", "Please check why RxBus call event is null?");
                                return;
                            }

                            if (event instanceof BusEvent) {

                                BusEvent busevent = (BusEvent) event;
                                // Ids 1000, 2000 and 3000 show the content, the left menu and the
                                // right menu; 4000 sets the bar from the event's name; 5000 and
                                // 5001 turn sliding off and on. Other ids and non-BusEvent events
                                // are ignored.
                                if (busevent.getId() == 1000L) {
                                    slidingMenu.showContent();
                                } else if (busevent.getId() == 2000L) {
                                    slidingMenu.showMenu();
                                } else if (busevent.getId() == 3000L) {
                                    slidingMenu.showSecondaryMenu();
                                } else if (busevent.getId() == 4000L) {
                                    setTabContainerFlag(busevent.getName());
                                } else if (busevent.getId() == 5000L) {
                                    slidingMenu.setSlidingEnabled(false);
                                } else if (busevent.getId() == 5001L) {
                                    slidingMenu.setSlidingEnabled(true);
                                }

                            }

                        }
                    });
        } else {
            Logger.error("MainTabActivity", "onResume why slide menu is null?");
        }

        // Runs on every resume, so unread messages and the edition status are fetched again and
        // the lock is checked after each return.
        new PushMessageHandler(this).fetchUnreadMessages();
        new MyselfModel(this).checkEditionStatus();
        checkCardBagLock();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.error("MainTabActivity", "MainTabActivity onSaveInstanceState");
        Log.e("MainTabActivity", "homeAddFragment:" + homeAddFragment + " hidden:"+(homeAddFragment == null ? "null" : homeAddFragment.isHidden()));
        // True only when the overlay exists and is not hidden; restoreAddFragment reads it after
        // recreation.
        outState.putBoolean("shouldShowAddFragment", (homeAddFragment != null && !homeAddFragment.isHidden()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only touches no view consumed reach this method; on the lift of such a touch, the
        // keyboard of the focused window is hidden.
        if (event.getAction() == MotionEvent.ACTION_UP && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                if (imm != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }

        return super.onTouchEvent(event);
    }

    /**
     * Only looks up the fragment tagged "frag_content" and returns it or null; no service is
     * started.
     */
    public CardShareMenuFragment startSyncService() {
        CardShareMenuFragment fragment = (CardShareMenuFragment) getSupportFragmentManager().findFragmentByTag("frag" +
                "_content");
        return fragment;
    }

}
