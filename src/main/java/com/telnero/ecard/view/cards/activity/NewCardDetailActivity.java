package com.telnero.ecard.view.cards.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.statistics.PageStatistics;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.SlideLayout.SlideLayout;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.CardExtendModel;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.group.CardContact;
import com.telnero.ecard.model.cards.callback.ResultCallback;
import com.telnero.ecard.model.cards.callback.ResultListener;
import com.telnero.ecard.model.event.BaseEvent;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.profile.NewHandHelperPrefs;
import com.telnero.ecard.view.cards.adapter.PersonalPageAdapter;
import com.telnero.ecard.view.cards.detail.CardDetailFragment;
import com.telnero.ecard.view.cards.detail.CardDetailFragment2;
import com.telnero.ecard.view.cards.detail.CardDetailMenuFragment;
import com.telnero.ecard.view.cards.detail.CardShareMenuFragment;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.cards.widget.CardDetailScrollView;
import com.telnero.ecard.view.cards.widget.MoveFriendDialog;
import com.telnero.ecard.view.editor.activity.TemplateSelectActivity;
import com.telnero.ecard.view.home.util.CardCacheManager;
import com.telnero.ecard.view.message.activities.NotCardDataActivity;
import com.telnero.ecard.view.scan.activity.CSMainActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

import slidingmenu.SlidingMenu;

/**
 * The detail screen; implementing MenuActionListener lets the CardDetailMenuFragment added in
 * initTitleBar call back into onMenuAction, and the handler field is created during construction,
 * so its messages run on the thread that built the activity.
 */
public class NewCardDetailActivity extends SwipeBackActivity implements CardDetailMenuFragment.MenuActionListener {
    /**
     * Value itemState takes once loadExtendsFromDb has found at least one item; while itemState is
     * still 0 the tip text uses the no-data wording and the menu may be shrunk.
     */
    private static final int ITEM_STATE_WITHDATA = 0X01;

    /**
     * Values of pendingType that tell the status-23 branch of CardDataCallback which queue a sync
     * result belongs to; PENDING_ADD and PENDING_SPLIT are matched there, and PENDING_NONE is
     * written back once a queue has been confirmed and cleared.
     */
    private static final int PENDING_NONE = 0;
    private static final int PENDING_ADD = 91;
    private static final int PENDING_DELETE = 92;
    private static final int PENDING_SPLIT = 93;

    /**
     * Cap on photos and on videos per card; a tap on the photo or video button at or above it
     * posts message 985 or 984 instead of opening a picker, and showAddPopup derives the picker
     * limit from the same 81.
     */
    private static final int MAX_COUNT_VALUE = 81;

    public LinearLayout bodyLayout;
    public CardDetailScrollView scrollView;
    List<CardInfo> cardList;
    private MyCardModel myCardModel;
    private ContactCardsModel contactCardsModel;
    /**
     * Card height once it is scaled to screen width in initAnim: cardHeight * screenWidth /
     * cardWidth, so a 540 px high, 900 px wide card on a 1080 px screen gives 648.
     */
    private int scaledHeight;
    private SimpleTitleBar titleBar;
    private SlideLayout slideLayout;
    private RecyclerView recyclerView;
    private Dialog loadingDialog;
    private PersonalPageAdapter adapter;
    private LinearLayout titleBarLayout;
    private CardExtendModel cardExtendModel;
    Context mContext;
    /**
     * Reused buffer for the last visible position of each column; it is sized once, on the first
     * scroll event, to the layout manager's span count (2 here).
     */
    private int[] lastPositions;
    /**
     * Largest last-visible adapter position across both columns, refreshed on every scroll and
     * compared with the item count to decide when to load the next page.
     */
    private int lastVisibleItem;
    private LinearLayout bottomMenu;
    private Dialog addPopDialog;
    private CardInfo targetFriendCard;
    android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    private FrameLayout backgroundLayout;
    /**
     * Which queued list the sync in flight is for; compared with the synced count in the status-23
     * result before that list is cleared.
     */
    private int pendingType;
    /**
     * True after any reorder, add, change or delete; while set, the save/back title bar replaces
     * the menu handle and load-more is suppressed.
     */
    private boolean editMode;
    /**
     * Set by message 2; the next loadExtendsFromDb then moves every item whose permission is not 1
     * into nonPublicExtends, syncs them, and clears this flag.
     */
    private boolean pendingSplit;
    private RelativeLayout firstCreateCue;
    private RelativeLayout secondCue;
    private RelativeLayout noviceGuide;
    /**
     * pendingDeleteSync and pendingOrderSync gate message 987: updateFriendsStatus is called only
     * when one of them is set, and both are cleared right after.
     */
    private boolean pendingDeleteSync;
    private boolean pendingOrderSync;
    private ImageView mExtendsMark;
    /**
     * Item count captured when a bottom-menu button is tapped; the save handler compares it with
     * currentCount to see whether the list crossed between empty and non-empty.
     */
    int previousCount;
    private int currentCount;
    /**
     * 0 while the panel uses its full menu offset, 1 after it was shrunk to 40/140 of the head
     * offset; each shrink or restore checks and flips it so the ratio is not applied twice.
     */
    private int menuOffsetState;
    /**
     * loadingMore blocks a second page request while one is in flight; noMoreData is set when a
     * page comes back empty and cleared when the list is reloaded from offset 0.
     */
    private boolean loadingMore;
    private boolean noMoreData;
    /**
     * Set when the local list was empty, so messages 105 and 106 know the menu offset may need to
     * grow or shrink once the server result is in.
     */
    private boolean needAdjustMenu;
    /**
     * forceReload and extendsUpdated each let loadExtends go to the network once even for another
     * person's card that already shows items; loadExtends clears both before requesting.
     */
    private boolean forceReload;
    private boolean extendsUpdated;
    /**
     * True between onPause and onResume; the global-layout listener in onActivityResult removes
     * itself once this or menuCollapsed is set.
     */
    private boolean paused;
    /**
     * True from publishChanges until a status-23 or status-26 result arrives; it blocks a second
     * save tap and decides whether the success or failure toast is shown.
     */
    private boolean publishing;
    /**
     * Whether cachedExtends already holds the discard snapshot; loadExtendsFromDb appends a
     * snapshot only while this is false and then sets it, and the save and discard handlers reset
     * it so a later load can snapshot again.
     */
    private boolean snapshotTaken;
    private SlidingMenu slidingMenu;
    private Disposable eventSubscription;
    private Disposable cardSubscription;
    private LinearLayout menuBackground;
    private ImageView menuBackgroundButton;
    private View topContent;
    private TextView tipText;
    private OraDialog.Builder discardDialogBuilder;
    private View tempScrollView;
    /**
     * Counts fetched by loadImageCount: the type-27 result fills imageCount and then message 28
     * asks for type 28, whose result fills videoCount.
     */
    private int imageCount;
    private int videoCount;
    /**
     * True after the panel's onClosed and false after onOpened; back press, the handle's drag-down
     * gesture and updateExtendsMark all read it.
     */
    private boolean menuCollapsed;
    private boolean showNoviceGuide;
    private boolean discardDialogShowing;
    /**
     * Set when the panel was hidden at start because the card was not ready; message 302 later
     * shows the panel and, for the user's own card, applies the shrunk menu offset once.
     */
    private boolean initialMenuPending;
    /**
     * Head offset for the screen width, cached in initAnimAfterView and reused by message 302 to
     * compute the shrunk menu offset.
     */
    private int cardHeadHeight;
    private boolean extendsSyncing;
    /**
     * Holds the PNG bytes of the avatar at index 0 for writeContacts; replaced with a fresh array
     * on each export.
     */
    private byte[][] photoBytes;
    /**
     * Optional intent extra; the value "call" makes onCreate open the call dialog for the card's
     * number.
     */
    private String operation;
    private int itemState;
    private Dialog progressDialog;
    private OraDialog mCallDialog;
    public CardInfo cardBean;
    public boolean createNewCard;
    public boolean fromServerId;
    /**
     * Geometry of the tapped card passed by the caller; readIntent adjusts cardY by the status bar
     * and derives cardHeight from cardWidth, and initAnim then recomputes cardX and cardWidth.
     */
    public int cardX;
    public int cardY;
    public int cardWidth;
    public int cardHeight;
    public ImageView backgroundImage;
    public ImageView animImage;
    public CardDetailFragment2 headFragment;
    public CardDetailFragment bodyFragment;
    public LinearLayout headLayout;
    private String tag = getClass().getSimpleName();
    /**
     * Server id taken from the intent when no local card id was given; a non-blank value with no
     * local match makes readIntent fetch the card from the server.
     */
    public String cardServerId = "";
    /**
     * Stays -1 unless the intent carries card_show_type; 2 changes the lookup in readIntent, and 3
     * hides the search button and skips the sliding menu.
     */
    public int cardShowType = -1;
    /**
     * Cleared by checkPrivateStatus when the server reports the card as hidden; every check that
     * decides whether to show the extension panel for another person's card reads it.
     */
    public boolean isPublic = true;
    /**
     * Whether the head content is in its normal place; the scroll listener slides it away on a
     * downward scroll and back on an upward one, flipping this each time so the animation is not
     * repeated.
     */
    private boolean menuAtTop = true;
    /**
     * Holds the activity weakly; messages arriving after the activity is gone, or after onDestroy
     * nulled slideLayout, are dropped.
     */
    private CardDetailHandler handler = new CardDetailHandler(this);
    private int scrollState = 0;
    /**
     * Items shown by the adapter and the list sent to the server on publish; drag moves, adds and
     * deletes all edit it in place.
     */
    List<CardContact> extendItems = new ArrayList<>();
    private List<CardContact> localExtends = new ArrayList<>();
    private List<CardContact> nonPublicExtends = new ArrayList<>();
    /**
     * Snapshot of the list as last loaded, copied back into extendItems when the user discards
     * edits.
     */
    private List<CardContact> cachedExtends = new ArrayList<>();
    /**
     * pendingAdds holds items added since the last publish so a discard can still send them;
     * pendingDeletes holds removed items, sent with the list by message 986.
     */
    private List<CardContact> pendingAdds = new ArrayList<>();
    private List<CardContact> pendingDeletes = new ArrayList<>();

    /**
     * Reacts to the panel settling or moving: open and closed states swap the handle's background
     * and click action, toggle swipe-back, and the drag and settle events end and restart page
     * statistics.
     */
    private SlideLayout.PanelListener slideListener = new SlideLayout.PanelListener() {
        @Override
        public void onOpened() {
            menuCollapsed = false;
            if (slidingMenu != null) {
                slidingMenu.setTouchModeAbove(2);
            }
            if (menuBackground != null) {
                menuBackground.setBackgroundResource(R.drawable.card_extend_menu_backgroud);
            }
            // Swipe-back to leave the screen is allowed only while the panel is in its opened
            // state; onClosed turns it off again.
            setSwipeBackEnable(true);
            if (menuBackgroundButton != null) {
                // The handle's click action is replaced on each state change, so a tap always
                // moves the panel to the other state.
                menuBackgroundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        slideLayout.close(true, slideListener);
                    }
                });
            }
        }

        @Override
        public void onClosed() {
            menuCollapsed = true;
            if (slidingMenu != null) {
                slidingMenu.setTouchModeAbove(2);
            }
            setSwipeBackEnable(false);
            // Closing the panel also hides the new-card cue and the extension mark through
            // onPanelStop.
            slidePanelListener.onPanelStop();
            if (menuBackgroundButton != null) {
                menuBackgroundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "MP02_406");
                        slideLayout.open(true, slideListener);
                    }
                });
            }
            // Undoes the 0.95 horizontal scale set in initAnimAfterView now that the panel content
            // is closed over the page.
            slideLayout.getContentView().setScaleX(1);
            if (menuBackground != null) {
                menuBackground.setBackgroundResource(R.color.card_text_background2);
            }
        }

        @Override
        public void onDragging() {
            // A drag ends the current page's statistics and onSettled starts them again; own cards
            // and others' cards are counted under different page names.
            com.umeng.analytics.MobclickAgent.onPageEnd("MP05");
            if (cardBean != null) {
                if (cardBean.isSelf()) {
                    PageStatistics.onPageEnd("MP07");
                } else {
                    PageStatistics.onPageEnd("OP01_2");
                }
            }
        }

        @Override
        public void onSettled() {
            com.umeng.analytics.MobclickAgent.onPageStart("MP05");
            if (cardBean != null && cardBean.isSelf()) {
                PageStatistics.onPageStart("MP07");
            } else {
                PageStatistics.onPageStart("OP01_2");
            }
            if (cardBean != null && cardBean.isOnline()) {
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0117");
            } else {
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "MP0704");
            }
            // The top menu size is screen height minus the head offset and the status bar, e.g.
            // 1920 - 700 - 60 = 1160 px.
            slideLayout.setmTopMenuSize(ScreenUtils.getScreenHeight(mContext) -
                    slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) - getStatusBarHeight());
        }
    };

    /**
     * Cue and guide handling shared by the panel's drag, close and scroll events; each event also
     * dismisses the novice guide if it is showing.
     */
    private SlidePanelListener slidePanelListener = new SlidePanelListener() {
        @Override
        public void onPanelOpen() {
            // Opening only fades the second cue away for a freshly created card; the cue and mark
            // views must already be found.
            if (secondCue != null && mExtendsMark != null && createNewCard) {
                showFirstCueFade(false);
            }
            if (showNoviceGuide) {
                dismissNoviceGuide();
            }
        }

        @Override
        public void onPanelClose() {
            if (secondCue != null && mExtendsMark != null) {
                // Clearing createNewCard means the cue is not shown again by the scroll listener,
                // and updateExtendsMark(0) hides the mark and resets the card's state if it was
                // visible.
                createNewCard = false;
                showFirstCueFade(createNewCard);
                updateExtendsMark(0);
            }
            if (showNoviceGuide) {
                dismissNoviceGuide();
            }
        }

        @Override
        public void onPanelStop() {
            if (secondCue != null && mExtendsMark != null) {
                createNewCard = false;
                showFirstCueFade(createNewCard);
                updateExtendsMark(0);
            }
            if (showNoviceGuide) {
                dismissNoviceGuide();
            }
        }
    };

    /**
     * Single receiver for every CardExtendModel result; it holds the activity weakly and turns
     * results into handler messages.
     */
    private CardDataCallback cardDataCallback = new CardDataCallback(this);

    /**
     * Result of setPrivatePermission; success posts message 102 so onPrivateUpdated flips the
     * local flag, failure shows the network toast and leaves the flag as is.
     */
    private ContactCardsModel.PrivatePermissionCallback privatePermissionCallback = new ContactCardsModel.PrivatePermissionCallback() {
        @Override
        public void onFailure(int statusCode) {
            Logger.debug(tag, "setPrivatePermission failure !");
            ToastUtils.showToast(mContext, getResources().getString(R.string.ora_on_network_fail));
            dismissLoadingDialog();
        }

        @Override
        public void onSuccess() {
            Logger.debug(tag, "setPrivatePermission success !");
            dismissLoadingDialog();
            handler.sendEmptyMessage(102);
        }
    };

    /**
     * Friend cards of the user's own card, read from ContactCardsCache in handleDeleteCard; their
     * count picks the delete path and they are re-pointed by recommendToFriend.
     */
    private List<CardInfo> friendCards = new ArrayList<>();

    /**
     * Drag-to-reorder for the user's own card; it is attached only in initRecyclerView when the
     * card is the user's.
     */
    android.support.v7.widget.helper.ItemTouchHelper.Callback dragCallback = new android.support.v7.widget.helper.ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // 15 is UP | DOWN | LEFT | RIGHT (1 + 2 + 4 + 8) in ItemTouchHelper, so items can be
            // dragged across both columns; swipe flags are 0.
            return makeMovementFlags(15, 0);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // actionState 2 is ItemTouchHelper.ACTION_STATE_DRAG, so only a dragged item fades;
            // idle and swipe drawing keep full alpha.
            if (actionState == 2) {
                // fade the dragged item in proportion to how far it moved
                float alpha = 1 - 0.1f * ((float) Math.sqrt(Math.pow(Math.abs(dX), 2) + Math.pow(Math.abs(dY), 2))
                        / (float) Math.sqrt(Math.pow(Math.abs(viewHolder.itemView.getWidth()), 2)
                        + Math.pow(Math.abs(viewHolder.itemView.getHeight()), 2)));
                // For a 300 x 400 px item (diagonal 500) moved 300 px across and 400 px down, the
                // distance is 500, so alpha becomes 1 - 0.1 = 0.9.
                viewHolder.itemView.setAlpha(alpha);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // Swiping is turned off by isItemViewSwipeEnabled and by zero swipe flags; if it is
            // reached the item is rebound in place rather than removed.
            int position = viewHolder.getAdapterPosition();
            adapter.notifyItemChanged(position);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // The callback gets a null holder when a drag or swipe ends, which is only logged
            // here.
            if (viewHolder == null) {
                Logger.info("拖拽", "onSelectedChanged: viewHolder == null.........." + actionState);
            } else if (actionState == 2) {
                // On API 21 and up the lifted item gets elevation 4 and an outline so it casts a
                // shadow while dragged, and on every level it plays the pick-up scale animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            int size = getResources().getDimensionPixelSize(R.dimen.dp_4);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                outline.setRect(0, 0, size, size);
                            }
                        }
                    };
                    viewHolder.itemView.setElevation(4);
                    viewHolder.itemView.setOutlineProvider(viewOutlineProvider);
                    Logger.info("阴影", "onSelectedChanged: viewOutlineProvider" + viewHolder.itemView.getElevation());
                }
                new AnimationUtils();
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.card_extend_item_scale);
                viewHolder.itemView.startAnimation(animation);
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
            // Positions come from the adapter at the time of the move, so they track earlier swaps
            // in the same drag.
            final int fromPos = srcViewHolder.getAdapterPosition();
            final int toPos = targetViewHolder.getAdapterPosition();
            boolean moved;
            // A target position equal to the item count lies past the last extension item, so the
            // move is refused and the list stays as it was.
            if (toPos == extendItems.size()) {
                moved = false;
            } else {
                // Adjacent swaps shift the item one slot at a time: moving from 1 to 4 swaps
                // (1,2), (2,3), (3,4), so the item lands at 4 and items 2 to 4 move up by one,
                // matching notifyItemMoved.
                if (fromPos < toPos) {
                    for (int i = fromPos; i < toPos; i++) {
                        Collections.swap(extendItems, i, i + 1);
                    }
                } else {
                    for (int i = fromPos; i > toPos; i--) {
                        Collections.swap(extendItems, i, i - 1);
                    }
                }
                adapter.notifyItemMoved(fromPos, toPos);
                // Any reorder switches to edit mode so the save and back buttons appear; the new
                // order reaches the server only on publish.
                enterEditMode();
                moved = true;
            }
            return moved;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }
    };

    /**
     * Result of moveCardFriends from moveFriend; success posts message 100, which re-points the
     * friends and deletes the card, and failure hides the loading dialog and posts 101.
     */
    ContactCardsModel.RecommendLetterCallback recommendLetterCallback = new ContactCardsModel.RecommendLetterCallback() {
        @Override
        public void onFailure(int statusCode, JSONObject response) {
            dismissLoadingDialog();
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onSuccess() {
            handler.sendEmptyMessage(100);
        }
    };

    /**
     * Whether the bottom menu is in view; each slide animation flips it at its start, so scroll
     * events during the 300 ms animation do not restart it.
     */
    private boolean bottomMenuVisible = true;
    private long lastClickTime = 0;

    /**
     * The dimmed guide is shown only for an online card and only until the "personal_pager" flag
     * is saved, which dismissNoviceGuide does on its first run.
     */
    private void showPersonalGuide() {
        if (cardBean != null && cardBean.isOnline() && !NewHandHelperPrefs.getFlag(mContext, "personal_pager")) {
            showNoviceGuide = true;
            slideLayout.setBackgroundColor(getResources().getColor(R.color.public_main_page_65_percent));
            noviceGuide = (RelativeLayout) findViewById(R.id.rl_novice_guide_for_personal_page);
            noviceGuide.setVisibility(View.VISIBLE);
            noviceGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissNoviceGuide();
                }
            });
            tipText = (TextView) findViewById(R.id.tv_novice_guide_for_personal_page);
            startBlinkAnimation(tipText);
        }
    }

    /**
     * Starts the chained count refresh: the type-27 result stores imageCount and posts message 28,
     * which asks for the type-28 count stored in videoCount.
     */
    private void loadImageCount() {
        cardExtendModel.queryCountByType(cardBean.getServerId(), 27, cardDataCallback);
    }

    /**
     * Wires the owner's add-text, add-photo and add-video buttons; the blinking cue is tied to a
     * flag keyed by user id plus local card id, set when the card was just created and cleared on
     * the first button tap with network.
     */
    private void initBottomMenu() {
        bottomMenu = (LinearLayout) findViewById(R.id.pp_buttom_menu);
        firstCreateCue = (RelativeLayout) findViewById(R.id.pp_content_fisrt_creat_cue);
        bottomMenu.setVisibility(View.VISIBLE);
        if (cardBean.isSelf()) {
            String userId = UserInfoHelper.getUserId(BaseApplication.getAppContext());
            if (createNewCard) {
                NewHandHelperPrefs.saveFlag(mContext, "personal_pager_menu" + userId + cardBean.getLocalId(), true);
                showCueLayout(true);
            } else if (NewHandHelperPrefs.getFlag(mContext, "personal_pager_menu" + userId + cardBean.getLocalId())) {
                showCueLayout(true);
            }
        }
        // Buttons are identified by their index among the menu's children: 0 opens the text
        // editor, 1 the photo popup, 2 the video picker; any other child does nothing.
        final int childCount = bottomMenu.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final int position = i;
            ((FrameLayout) bottomMenu.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no network every button only shows a toast, and the cue flag is left in
                    // place.
                    if (!NetworkUtils.isNetworkConnected(mContext)) {
                        ToastUtils.showToast(mContext, getResources().getString(R.string.extend_personalpage_network_bad), 1);
                    } else {
                        if (NewHandHelperPrefs.getFlag(mContext, "personal_pager_menu"
                                + UserInfoHelper.getUserId(BaseApplication.getAppContext()) + cardBean.getLocalId())) {
                            NewHandHelperPrefs.saveFlag(mContext, "personal_pager_menu"
                                    + UserInfoHelper.getUserId(BaseApplication.getAppContext()) + cardBean.getLocalId(), false);
                            showCueLayout(false);
                        }
                        // A card created offline may gain a server id later, so the card is
                        // re-read from the database; if it still has none the tap stops here,
                        // since each launch below passes the server id.
                        if (cardBean.getServerId() == null) {
                            cardBean = myCardModel.getCard(cardBean.getLocalId());
                            if (cardBean.getServerId() == null) {
                                ToastUtils.showToast(mContext, R.string.extend_personalpage_network_bad);
                                return;
                            }
                        }
                        // Remembered so the save handler can tell whether this round of edits
                        // emptied or refilled the list.
                        previousCount = extendItems.size();
                        switch (position) {
                            case 0: {
                                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "MP0501");
                                Intent intent = new Intent(mContext, CardDetailTextActivity.class);
                                intent.putExtra("isSelf", cardBean.isSelf());
                                // Every launch from this menu uses request code 90, so
                                // onActivityResult's 90 branch handles all returns; hadSort passes
                                // the current item count.
                                intent.putExtra("from", 262);
                                intent.putExtra("hadSort", extendItems.size());
                                intent.putExtra("card_server_id", cardBean.getServerId());
                                intent.putExtra("card_id", cardBean.getLocalId());
                                startActivityForResult(intent, 90);
                                overridePendingTransition(0, 0);
                                break;
                            }
                            case 1:
                                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "MP0502");
                                // At 81 or more photos the toast from message 985 replaces the
                                // popup.
                                if (imageCount >= MAX_COUNT_VALUE && handler != null) {
                                    handler.sendEmptyMessage(985);
                                    break;
                                }
                                showAddPopup();
                                // The bottom menu is hidden while the popup is up; each popup
                                // button, and cancelling the dialog, makes it visible again.
                                bottomMenu.setVisibility(View.INVISIBLE);
                                break;
                            case 2: {
                                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "MP0503");
                                if (videoCount >= MAX_COUNT_VALUE && handler != null) {
                                    handler.sendEmptyMessage(984);
                                    break;
                                }
                                Intent intent = new Intent(NewCardDetailActivity.this, AlbumActivity.class);
                                intent.putExtra("ShowVideo", true);
                                intent.putExtra("card_id", cardBean.getLocalId());
                                intent.putExtra("serverId", cardBean.getServerId());
                                intent.putExtra("hadSort", extendItems.size());
                                // The video picker is limited to one pick per launch.
                                ImageSelector.setMaxCount(1);
                                startActivityForResult(intent, 90);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the extension panel entirely: top content and panel content go away, drag is disabled,
     * and the content is pushed below the screen. The menu offset is the head offset divided by
     * 140 in integer arithmetic, so a 700 px head gives 5; the added 0.5 does not change the
     * truncated result.
     */
    private void hideMenuAndShrink() {
        if (topContent != null) {
            topContent.setVisibility(View.GONE);
            slideLayout.setDragEnable(false);
            slideLayout.getContentView().setVisibility(View.GONE);
            slideLayout.setMenuOffset((int) (0.5 + slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) / 140));
            slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext),
                    ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() + slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
        }
    }

    /**
     * Bottom sheet offering album or camera for photos; it is rebuilt on every tap and lifted 20
     * px from the bottom edge.
     */
    private void showAddPopup() {
        addPopDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        addPopDialog.setCancelable(true);
        View view = LayoutInflater.from(this).inflate(
                R.layout.carddetail_add_pop, null);
        Button choosePhoto = (Button) view.findViewById(R.id.choosePhoto);
        Button takePhoto = (Button) view.findViewById(R.id.takePhoto);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        choosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "MP0502_1");
                Intent intent = new Intent(mContext, AlbumActivity.class);
                intent.putExtra("serverId", cardBean.getServerId());
                intent.putExtra("hadSort", extendItems.size());
                intent.putExtra("card_id", cardBean.getLocalId());
                intent.putExtra("isShowUploadDialog", true);
                // Caps the album pick so the total stays at 81: at 76 photos only 5 more may be
                // picked, while at 72 or fewer the usual 9 apply, and 72 + 9 = 81.
                if (imageCount > 72) {
                    ImageSelector.setMaxCount(81 - imageCount);
                } else {
                    ImageSelector.setMaxCount(9);
                }
                startActivityForResult(intent, 90);
                addPopDialog.dismiss();
                bottomMenu.setVisibility(View.VISIBLE);
            }
        });

        // The camera screen is opened in a mode that returns a picture for this card, using the
        // same request code 90 as the album path.
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "MP0502_2");
                Intent intent = new Intent();
                intent.setClassName(mContext, CSMainActivity.class.getName());
                intent.putExtra("start_mode", 2);
                intent.putExtra("start_mode_back", true);
                intent.putExtra("is_wallet_page", true);
                intent.putExtra("set_rich_media_pic", true);
                intent.putExtra("hadSort", extendItems.size());
                intent.putExtra("card_id", cardBean.getLocalId());
                intent.putExtra("card_server_id", cardBean.getServerId());
                startActivityForResult(intent, 90);
                addPopDialog.dismiss();
                bottomMenu.setVisibility(View.VISIBLE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPopDialog.dismiss();
                bottomMenu.setVisibility(View.VISIBLE);
            }
        });
        addPopDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bottomMenu.setVisibility(View.VISIBLE);
            }
        });

        addPopDialog.setContentView(view);
        Window dialogWindow = addPopDialog.getWindow();
        if (null != dialogWindow) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.y = 20;
            dialogWindow.setAttributes(lp);
        }
        addPopDialog.show();
    }

    /**
     * Builds a new adapter around extendItems each time it runs, which several paths rely on to
     * redraw from scratch: initPersonalPage, discarding edits, message 105 when no adapter exists,
     * and initAnim's no-animation path.
     */
    private void initRecyclerView() {
        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.content_rv);
        }

        adapter = new PersonalPageAdapter(this);
        adapter.setItems(extendItems);
        // Two columns, orientation 1 being StaggeredGridLayoutManager.VERTICAL; the subclass
        // catches index errors raised during layout.
        recyclerView.setLayoutManager(new SafeStaggeredLayoutManager(2, 1));
        // Clearing first keeps repeated calls from stacking scroll listeners on the same view.
        recyclerView.clearOnScrollListeners();
        recyclerView.setAdapter(adapter);
        slideLayout.setRecyclerView(recyclerView);
        recyclerView.setFocusable(true);
        recyclerView.requestFocus();

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // New items slide in over 500 ms, which applies to each notifyItemInserted from
        // addItemToAdapter.
        animator.setAddDuration(500);
        recyclerView.setItemAnimator(animator);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                if (rv.getLayoutManager() != null && rv.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    // Passing null makes the manager return a new array; a first position of 0, or
                    // -1 for an empty list, tells slideLayout the list is at its top.
                    int[] positions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPositions((int[]) null);
                    slideLayout.setRvIsTopNow(positions[0] == 0 || positions[0] == -1);
                } else {
                    slideLayout.setRvIsTopNow(false);
                }
                scrollState = newState;
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();

                int maxItem = layoutManager.getChildCount();
                int lastItem = layoutManager.getItemCount();
                // The next page is requested only when scrolling has stopped (state 0 is
                // SCROLL_STATE_IDLE), the last item is visible, no edit or load is running, more
                // data may exist, at least 20 items were cached and there is network. With 21
                // adapter items, lastVisibleItem 20 satisfies 20 >= 21 - 1.
                if (maxItem > 0 && scrollState == 0 && lastVisibleItem >= lastItem - 1
                        && !editMode && !isLoadingMore() && !noMoreData
                        && cachedExtends.size() >= 20 && NetworkUtils.isNetworkConnected(mContext)) {
                    // Set before the request so further idle events do not ask for the same page
                    // again.
                    loadingMore = true;
                    showFooterLoading();
                    requestMoreData();
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (lastPositions == null) {
                    lastPositions = new int[layoutManager.getSpanCount()];
                }
                layoutManager.findLastVisibleItemPositions(lastPositions);
                // Columns in a staggered grid end at different positions, so the largest of them
                // is the true last visible item.
                lastVisibleItem = findMax(lastPositions);

                // Scrolling the content up (dy > 0) slides the bottom menu out, scrolling back
                // shows it; the visibility flag keeps each direction from animating twice.
                if (dy > 0 && bottomMenuVisible) {
                    if (bottomMenu != null) {
                        animateMenuOut(bottomMenu);
                    }
                } else if (dy < 0 && !bottomMenuVisible && bottomMenu != null) {
                    animateMenuIn(bottomMenu);
                }
            }
        });
        // Reordering is offered only on the user's own card; the tap listener below is added for
        // every card.
        if (cardBean != null && cardBean.isSelf()) {
            itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(dragCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        recyclerView.addOnItemTouchListener(new ExtendItemTouchListener(this, recyclerView));
    }

    /**
     * Shows the loading footer and scrolls to the adapter's item count so the footer comes into
     * view while the page loads.
     */
    private void showFooterLoading() {
        if (recyclerView != null && adapter != null) {
            adapter.updateFooter(true, 21);
            recyclerView.smoothScrollToPosition(adapter.getItemCount());
        }
    }

    private boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * forceReload makes loadExtends take the network path even for another person's card; the page
     * starts at the current size and asks for 20 items.
     */
    private void requestMoreData() {
        forceReload = true;
        loadExtends(extendItems.size(), 20, false);
    }

    /**
     * Tolerates a missing adapter, unlike addItemToAdapter, because it is called before the list
     * may have been built.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setItems(extendItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Announces only the last position, so callers must append one item and call this once per
     * item, as the multi-item add in onActivityResult does.
     */
    private void addItemToAdapter() {
        adapter.setItems(extendItems);
        adapter.notifyItemInserted(extendItems.size() - 1);
    }

    /**
     * Finds the panel handle and the edit title bar and wires them; the handle consumes a tap or,
     * while the panel is collapsed, a downward drag, and passes other gestures on by returning
     * false.
     */
    private void initMenuListeners() {
        menuBackground = (LinearLayout) findViewById(R.id.card_detail_menu_background);
        mExtendsMark = (ImageView) findViewById(R.id.iv_extends_mark);
        menuBackground.setOnTouchListener(new View.OnTouchListener() {
            private float startY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = true;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only an up event at exactly the down position counts as a tap; any
                        // vertical movement falls through and the event is not consumed.
                        if (startY == motionEvent.getY()) {
                            com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "MP02_406");
                            slideLayout.open(true, slideListener);
                            break;
                        }
                        result = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While collapsed, any downward movement from the down position opens the
                        // panel at once, before the finger is lifted.
                        if (menuCollapsed && motionEvent.getY() - startY > 0) {
                            com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "MP02_406");
                            slideLayout.open(true, slideListener);
                            break;
                        }
                        result = false;
                        break;
                    default:
                        result = false;
                        break;
                }

                return result;
            }
        });

        menuBackgroundButton = (ImageView) findViewById(R.id.card_detail_menu_background_button);
        titleBarLayout = (LinearLayout) findViewById(R.id.personalpage_titlebar);
        TextView titleBarBack = (TextView) findViewById(R.id.personalpage_titlebar_back);
        TextView titleBarSave = (TextView) findViewById(R.id.personalpage_titlebar_save);
        slideLayout.setView(menuBackgroundButton);
        titleBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit title bar's back button asks before throwing away the edits.
                showDiscardDialog();
            }
        });

        // Save publishes the edited list; without network it only shows a toast, and while a
        // publish is running further taps do nothing.
        titleBarSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageStatistics.onEvent("MP07", "MP07_502");
                if (!NetworkUtils.isNetworkConnected(mContext)) {
                    ToastUtils.showToast(mContext, R.string.extend_personalpage_network_bad);
                } else if (!publishing) {
                    // currentCount is compared with the count taken when editing began to see
                    // whether the list crossed between empty and non-empty.
                    currentCount = extendItems.size();
                    publishChanges();

                    // Flipping the flag from true to false lets the next database load take a
                    // fresh discard snapshot of the published list.
                    snapshotTaken = !snapshotTaken;
                    // When the list became empty the menu offset shrinks to 40/140 of the head
                    // offset (560 px gives 160); when it became non-empty again the offset is
                    // multiplied by 140/40, and menuOffsetState keeps each change from running
                    // twice.
                    if (currentCount != previousCount && currentCount == 0 && menuOffsetState == 0) {
                        slideLayout.setMenuOffset((slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) * 40) / 140);
                        slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext), ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight());
                        menuOffsetState = 1;
                    } else if (currentCount != previousCount && currentCount > 0 && menuOffsetState == 1) {
                        slideLayout.setMenuOffset((slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) * 140) / 40);
                        slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext), ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight());
                        menuOffsetState = 0;
                    }
                }
            }
        });
    }

    /**
     * Leaves edit mode: the save/back bar goes away and the panel handle returns; slideLayout is
     * told so it can change its drag handling.
     */
    private void exitEditMode() {
        slideLayout.setEdit(false);
        editMode = false;
        titleBarLayout.setVisibility(LinearLayout.INVISIBLE);
        menuBackground.setVisibility(LinearLayout.VISIBLE);
    }

    private void enterEditMode() {
        slideLayout.setEdit(true);
        editMode = true;
        titleBarLayout.setVisibility(LinearLayout.VISIBLE);
        menuBackground.setVisibility(LinearLayout.INVISIBLE);
    }

    /**
     * Starts the publish chain: queryCount's status-26 result renumbers every item and posts 986,
     * which sends deletes and the list together; the status-23 result then posts 479 and leaves
     * edit mode when the counts match, and 987 notifies friends. A status-23 or status-26 failure
     * posts 478 instead, and message 403 hides the progress dialog after any onResult.
     */
    private void publishChanges() {
        showLoadingWithMessage(getResources().getString(R.string.extend_personalpage_publish_loading_text));
        publishing = true;

        // A non-empty delete queue marks this publish as carrying deletes, so message 987 will
        // call updateFriendsStatus afterwards.
        if (pendingDeletes != null && pendingDeletes.size() > 0) {
            pendingType = PENDING_DELETE;
            pendingDeleteSync = true;
        }

        cardExtendModel.queryCount(cardBean.getServerId(), cardDataCallback);
    }

    /**
     * Sends only the queued additions; the status-23 result clears pendingAdds and posts 105 when
     * the synced count equals the queue size.
     */
    private void syncAdds() {
        pendingType = PENDING_ADD;
        cardExtendModel.syncExtends(cardBean.getServerId(), pendingAdds, null, cardDataCallback);
    }

    /**
     * pendingType is set even when there is nothing to send, but the request goes out only when
     * nonPublicExtends has items.
     */
    private void syncSplitExtends() {
        pendingType = PENDING_SPLIT;
        if (nonPublicExtends != null && nonPublicExtends.size() > 0) {
            cardExtendModel.syncExtends(cardBean.getServerId(), nonPublicExtends, null, cardDataCallback);
        }
    }

    /**
     * Asks whether to drop unsaved edits. Confirming restores extendItems from the snapshot and
     * empties the delete queue; queued additions are still sent through syncAdds, whose result
     * redraws the list via message 105, and with none the list is rebuilt at once. The builder is
     * reused across calls, but its content view is inflated fresh each time.
     */
    private void showDiscardDialog() {
        discardDialogShowing = true;
        if (discardDialogBuilder == null) {
            discardDialogBuilder = new OraDialog.Builder(mContext, R.style.OraDialogDefault);
        }
        View contentView = View.inflate(mContext, R.layout.card_delete_dialog, null);
        discardDialogBuilder.setCustomView(contentView);
        ((TextView) contentView.findViewById(R.id.dialog_message)).setText(getResources().getString(R.string.card_info_save_cancel_text));
        discardDialogBuilder.setPositiveTextColor(R.color.public_blue);
        discardDialogBuilder.setNegativeTextColor(R.color.public_blue);
        discardDialogBuilder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discardDialogShowing = false;
                // Clearing the flag lets the next loadExtendsFromDb append a new snapshot.
                if (snapshotTaken) {
                    snapshotTaken = false;
                }

                if (extendItems != null) {
                    extendItems.clear();
                    extendItems.addAll(cachedExtends);
                }
                pendingDeletes.clear();
                if (pendingAdds != null && pendingAdds.size() > 0) {
                    syncAdds();
                } else {
                    initRecyclerView();
                }
                exitEditMode();
                animateMenuIn(bottomMenu);
            }
        });

        discardDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDiscardDialog();
            }
        });
        discardDialogBuilder.create(true).show();
    }

    /**
     * Also clears the showing flag so the back key opens the dialog again on its next press.
     */
    private void dismissDiscardDialog() {
        discardDialogShowing = false;
        if (discardDialogBuilder != null) {
            discardDialogBuilder.dismiss();
        }
    }

    /**
     * The left icon leaves the screen; the right icon adds the card menu fragment above the page
     * with a back-stack entry, except for the user's own card while it is still being recognized.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_back_default_1);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        updateTitleBarButtons();
        titleBar.setRightImage1(R.drawable.icon_more_default_1);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardBean.isSelf() && cardBean.isRecognizing()) {
                    ToastUtils.showToast(mContext, "当前名片正在识别，请您稍后重试");
                } else {
                    CardDetailMenuFragment fragment = CardDetailMenuFragment.newInstance(cardBean, false);
                    fragment.setListener(NewCardDetailActivity.this);
                    getSupportFragmentManager().beginTransaction().add(R.id.linearlayout_menu, fragment).addToBackStack("Menu").commit();
                    if (cardBean != null && !cardBean.isSelf() && cardBean.isOnline()) {
                        com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "OP0103");
                    }
                }
            }
        });
    }

    /**
     * The search button is offered only for another person's card; it is hidden again when the
     * show type is 3, and cards loaded by server id lose both right buttons.
     */
    private void updateTitleBarButtons() {
        if (cardBean != null && !cardBean.isSelf()) {
            titleBar.setRightImage2(R.drawable.icon_search_default_1);
            titleBar.setRight2ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(NewCardDetailActivity.this, CardSearchActivity.class);
                    startActivity(intent);
                }
            });
        }
        if (cardBean != null && !cardBean.isSelf() && cardShowType == 3) {
            titleBar.hideRightLayout2();
        }
        if (fromServerId) {
            titleBar.hideRightLayout2();
            titleBar.hideRightLayout1();
        }
    }

    /**
     * Replaces the head and body fragments with fresh ones for the current cardBean; callers
     * re-read the card first so the fragments show the edited data.
     */
    private void loadFragments() {
        headFragment = CardDetailFragment2.newInstance(cardBean, fromServerId);
        headFragment.setSlidingMenu(slidingMenu);
        FragmentTransaction headTransaction = getSupportFragmentManager().beginTransaction();
        headTransaction.replace(R.id.linearlayout_head, headFragment);
        headTransaction.commit();
        bodyFragment = CardDetailFragment.newInstance(cardBean, fromServerId);
        FragmentTransaction bodyTransaction = getSupportFragmentManager().beginTransaction();
        bodyTransaction.replace(R.id.linearlayout_body, bodyFragment);
        bodyTransaction.commit();
    }

    /**
     * Picks a delete path; the user's default card is left alone. For the user's own card, a
     * precisely recognized card asks for confirmation (then friend selection if friends exist,
     * otherwise a soft remove), a card with friends goes to friend selection, and any other goes
     * to the delete dialog. For someone else's card, an offline precisely recognized card gets the
     * scan confirmation and every other card the delete dialog.
     */
    public void handleDeleteCard() {
        if (cardBean != null) {
            Logger.debug("deletecard", "cardid = " + cardBean.getLocalId());
            if (!cardBean.isSelf() || !cardBean.isDefault()) {
                if (cardBean.isSelf()) {
                    // When the server id is blank friendCards keeps whatever list it held before,
                    // so the size below reflects that earlier value.
                    if (!StringUtils2.isBlank(cardBean.getServerId())) {
                        friendCards = ContactCardsCache.getInstance().getContactCards(cardBean.getServerId());
                    }
                    int size;
                    if (friendCards != null) {
                        size = friendCards.size();
                    } else {
                        size = 0;
                    }
                    if (cardBean.isPreciseRecognize() && size > 0) {
                        if (checkNetwork()) {
                            confirmScanDelete(true);
                            com.umeng.analytics.MobclickAgent.onEvent(this, "MP01_103");
                        }
                    } else if (cardBean.isPreciseRecognize() && size <= 0) {
                        if (checkNetwork()) {
                            confirmScanDelete(false);
                            com.umeng.analytics.MobclickAgent.onEvent(this, "MP01_103");
                        }
                    } else if (size > 0) {
                        showFriendSelect();
                    } else {
                        showDeleteDialog();
                        com.umeng.analytics.MobclickAgent.onEvent(this, "MP01_103");
                    }
                } else {
                    com.umeng.analytics.MobclickAgent.onEvent(this, "OP01_104");
                    if (cardBean.isOnline()) {
                        showDeleteDialog();
                    } else if (cardBean.isPreciseRecognize()) {
                        confirmScanDelete(false);
                    } else {
                        showDeleteDialog();
                    }
                }
            }
        }
    }

    /**
     * Deletes through CardUtils; the onResult path only hides the loading dialog, while the
     * onError path hides it and sends the card-change message, whose every outcome posts 303 to
     * finish with the deleted card.
     */
    private void deleteMyCard() {
        CardUtils.deleteCard(this, cardBean, new ResultListener() {
            @Override
            public void onResult(int statusCode, JsonResponseUtil.ErrorInfo error, Object data) {
                dismissLoadingDialog();
            }

            @Override
            public void onError(int responseCode, Object response) {
                Logger.debug(tag, "deleteMyCard SUCCESS !");
                dismissLoadingDialog();
                sendCardChangeMessage();
            }
        });
    }

    /**
     * Removes the card locally and returns it to the caller under "deletedCard" so the previous
     * screen can drop it.
     */
    private void finishWithDeletedCard() {
        contactCardsModel.deleteCard(cardBean.getLocalId());
        Intent intent = new Intent();
        intent.putExtra("deletedCard", cardBean);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * photoBytes is filled when the avatar bitmap arrives, then writeContacts runs on the UI
     * looper; when the load fails (a blank avatar always does), writeContacts runs at once.
     * Without WRITE_CONTACTS, the settings prompt is shown instead.
     */
    private void exportToContacts() {
        if (hasPermission("android.permission.WRITE_CONTACTS")) {
            photoBytes = new byte[1][1];
            Glide.with(mContext).load(cardBean.getAvatar()).asBitmap().placeholder(R.drawable.ic_card_icon).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    photoBytes[0] = stream.toByteArray();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            writeContacts();
                        }
                    });
                }

                @Override
                public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
                    writeContacts();
                }
            });
        } else {
            showPermissionDialog();
        }
    }

    // largest of the last visible positions across all spans
    private int findMax(int[] positions) {
        // positions needs at least one element; the two-column layout always passes an array of
        // two.
        int max = positions[0];
        for (int value : positions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Goes to the network when connected and the card is the user's, the list is empty, a reload
     * was forced, an update arrived, or the card reports at least one extension; otherwise the
     * list is rebuilt from the database at once. Own cards fetch up to 1000 items in one request
     * regardless of count, others page by count.
     */
    private void loadExtends(int offset, int count, boolean refresh) {
        if (NetworkUtils.isNetworkConnected(mContext) && (cardBean.isSelf() || extendItems.size() == 0 || forceReload
                || extendsUpdated || cardBean.getExtendCount() >= 1)) {
            // Both flags are one-shot: clearing them before the request means another person's
            // card needs a new reason to reach the network again.
            forceReload = false;
            extendsUpdated = false;
            int limit = cardBean.isSelf() ? 1000 : count;
            cardExtendModel.loadList(cardBean.getLocalId(), cardBean.getServerId(), cardDataCallback, offset, limit, refresh);
        } else {
            loadExtendsFromDb();
            refreshAdapter();
        }
    }

    private void startAlphaAnim(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_titlebar_alpha));
    }

    /**
     * Shows the share menu for the current card; commitAllowingStateLoss lets the fragment be
     * added even after the activity state was saved.
     */
    private void showShareMenu(CardInfo card) {
        CardShareMenuFragment fragment = CardShareMenuFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("card_bean", cardBean);
        bundle.putInt("card_bean_source", 1);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.linearlayout_share, fragment).addToBackStack("ShareMenu").commitAllowingStateLoss();
    }

    /**
     * Closes out a load-more request; data must be the loaded List, and an empty page marks the
     * end of the data and shows the all-loaded toast, while the footer is hidden either way.
     */
    private void handleLoadResult(Object data) {
        loadingMore = false;
        if (((List) data).size() > 0) {
            adapter.updateFooter(false, 0);
        } else {
            noMoreData = true;
            adapter.updateFooter(false, 0);
            ToastUtils.showToast(mContext, R.string.extend_personalpage_pp_foot_loading_all);
        }
    }

    /**
     * Only one call dialog exists at a time: an open one is dismissed before the new one is built;
     * a blank number shows nothing.
     */
    private void showCallDialog(final String phone) {
        if (!StringUtils2.isBlank(phone)) {
            if (mCallDialog != null) {
                mCallDialog.dismiss();
                mCallDialog = null;
            }
            OraDialog.Builder builder = new OraDialog.Builder(mContext);
            builder.setTitle(phone);
            builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CardUtils.callContact(mContext, cardBean.getLocalId(), phone);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            mCallDialog = builder.create(true);
            mCallDialog.show();
        }
    }

    /**
     * Moves the friends of this card to the chosen card; the result goes to
     * recommendLetterCallback, whose success posts message 100.
     */
    private void moveFriend(String fromuuid, CardInfo card) {
        if (checkNetwork()) {
            showLoadingDialog();
            Logger.debug(tag, "moveFriend() fromuuid = " + fromuuid
                    + "; touuid = " + card.getServerId());
            contactCardsModel.moveCardFriends(fromuuid, card.getServerId(), recommendLetterCallback, true);
        }
    }

    /**
     * Matches the field name wrapped in single quotes inside the update-fields text, so "url" does
     * not match "'front_image_url'"; a null card or an empty field or text returns false.
     */
    private boolean containsField(CardInfo card, String field) {
        boolean contained = false;
        if (card != null) {
            String json = card.getUpdateFields();
            Logger.debug(tag, "checkUpdateField " + json);
            if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(field) && json.contains("'" + field + "'")) {
                contained = true;
            }
        }
        return contained;
    }

    /**
     * Shown when WRITE_CONTACTS is missing; the open button sends the user to the system settings
     * screen in a new task, and the wait button only closes the dialog.
     */
    private void showPermissionDialog() {
        OraDialog.Builder addressDialog = new OraDialog.Builder(this, R.style.OraDialogAddFragmentPermission);
        View customView = View.inflate(this, R.layout.fragment_add_address, null);
        ((ImageView) customView.findViewById(R.id.add_permission_image)).setImageResource(R.drawable.ic_lock);
        TextView tv = (TextView) customView.findViewById(R.id.add_permission_message);
        tv.setTextColor(getResources().getColor(R.color.text_black));
        addressDialog.setCustomView(customView);
        tv.setText(getResources().getString(R.string.card_detail_menu_export_contact));
        addressDialog.setPositiveButton(R.string.address_permission_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        addressDialog.setNegativeButton(R.string.address_permission_wait, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        addressDialog.create(true).show();
    }

    /**
     * Adds one raw contact and one data row per field. Type codes follow ContactsContract: for
     * phones 2 is mobile, 17 work mobile and 4 work fax; for emails 1 is home and 2 work. Any
     * exception shows the failure toast through message 4, and rows already inserted stay.
     * Each kind is read from the list that holds it by input type (see CardDao.attachFields).
     */
    private void writeContacts() {
        try {
            ContentValues values = new ContentValues();
            // Inserting an empty row creates the raw contact; parseId pulls its id from the
            // returned Uri, and a null Uri throws, which lands in the catch and posts message 4.
            long rawContactId = ContentUris.parseId(getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
            if (!StringUtils2.isBlank(cardBean.getName())) {
                values.clear();
                values.put("raw_contact_id", rawContactId);
                values.put("mimetype", "vnd.android.cursor.item/name");
                // In the structured-name row data2 is the given-name column, so the whole card
                // name is stored as the given name.
                values.put("data2", cardBean.getName());
                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }

            if (!StringUtils2.isBlank(cardBean.getAvatar())) {
                values.clear();
                values.put("raw_contact_id", rawContactId);
                values.put("mimetype", "vnd.android.cursor.item/photo");
                // data15 is the photo blob column; photoBytes[0] holds the PNG bytes when the
                // avatar load succeeded.
                values.put("data15", photoBytes[0]);
                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }

            if (cardBean.getMobiles() != null) {
                for (CardItem item : cardBean.getMobiles()) {
                    values.clear();
                    values.put("raw_contact_id", rawContactId);
                    values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                    values.put("data1", item.getValue());
                    values.put("data2", 2);
                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            if (cardBean.getAddresses() != null) {
                for (CardItem item : cardBean.getAddresses()) {
                    values.clear();
                    values.put("raw_contact_id", rawContactId);
                    values.put("mimetype", "vnd.android.cursor.item/email_v2");
                    values.put("data1", item.getValue());
                    values.put("data2", 1);
                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            if (cardBean.getIms() != null) {
                for (int i = 0; i < cardBean.getIms().size(); i++) {
                    values.clear();
                    values.put("raw_contact_id", rawContactId);
                    values.put("mimetype", "vnd.android.cursor.item/im");
                    values.put("data1", cardBean.getIms().get(i).getValue());
                    // data5 is the IM protocol, where -1 means a custom protocol, and data6 names
                    // that protocol from the item's label.
                    values.put("data5", -1);
                    values.put("data6", cardBean.getIms().get(i).getLabel());
                    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            if (cardBean.getCompanies() != null) {
                for (Company company : cardBean.getCompanies()) {
                    if (company.getTelephones() != null) {
                        for (CardItem item : company.getTelephones()) {
                            values.clear();
                            values.put("raw_contact_id", rawContactId);
                            values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                            values.put("data1", item.getValue());
                            values.put("data2", 17);
                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                        }
                    }

                    if (company.getWebsites() != null) {
                        for (CardItem item : company.getWebsites()) {
                            values.clear();
                            values.put("raw_contact_id", rawContactId);
                            values.put("mimetype", "vnd.android.cursor.item/email_v2");
                            values.put("data1", item.getValue());
                            values.put("data2", 2);
                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                        }
                    }

                    if (company.getAddresses() != null) {
                        for (CardItem item : company.getAddresses()) {
                            values.clear();
                            values.put("raw_contact_id", rawContactId);
                            values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                            values.put("data1", item.getValue());
                            values.put("data2", 4);
                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                        }
                    }

                    if (company.getCompanyNames() != null) {
                        for (CardItem item : company.getCompanyNames()) {
                            values.clear();
                            values.put("raw_contact_id", rawContactId);
                            values.put("mimetype", "vnd.android.cursor.item/organization");
                            values.put("data1", item.getValue());
                            values.put("data2", "data1");

                            if (company.getTitles() != null) {
                                for (CardItem job : company.getTitles()) {
                                    values.put("data4", job.getValue());
                                    values.put("data2", "data4");
                                }
                            }

                            if (company.getPhones() != null) {
                                for (CardItem department : company.getPhones()) {
                                    values.put("data9", department.getValue());
                                    values.put("data2", "data9");
                                }
                            }
                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                        }
                    }

                    if (company.getJobs() != null) {
                        for (CardItem item : company.getJobs()) {
                            values.clear();
                            values.put("raw_contact_id", rawContactId);
                            values.put("mimetype", "vnd.android.cursor.item/website");
                            values.put("data1", item.getValue());
                            values.put("data2", 2);
                            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                        }
                    }
                }
            }

            // Fields of a linked card are added to the same raw contact, so the export yields one
            // contact holding both cards' numbers and companies.
            if (cardBean.getLinkedCard() != null) {
                CardInfo linkCard = cardBean.getLinkedCard();
                if (linkCard.getMobiles() != null && linkCard.getMobiles().size() > 0) {
                    for (CardItem item : linkCard.getMobiles()) {
                        values.clear();
                        values.put("raw_contact_id", rawContactId);
                        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                        values.put("data1", item.getValue());
                        values.put("data2", 2);
                        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }

                if (linkCard.getCompanies() != null && linkCard.getCompanies().size() > 0) {
                    for (Company company : linkCard.getCompanies()) {
                        if (company.getTelephones() != null) {
                            for (CardItem item : company.getTelephones()) {
                                values.clear();
                                values.put("raw_contact_id", rawContactId);
                                values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                values.put("data1", item.getValue());
                                values.put("data2", 2);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                            }
                        }

                        if (company.getWebsites() != null) {
                            for (CardItem item : company.getWebsites()) {
                                values.clear();
                                values.put("raw_contact_id", rawContactId);
                                values.put("mimetype", "vnd.android.cursor.item/email_v2");
                                values.put("data1", item.getValue());
                                values.put("data2", 2);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                            }
                        }

                        if (company.getAddresses() != null) {
                            for (CardItem item : company.getAddresses()) {
                                values.clear();
                                values.put("raw_contact_id", rawContactId);
                                values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                values.put("data1", item.getValue());
                                values.put("data2", 4);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                            }
                        }

                        if (company.getCompanyNames() != null) {
                            for (CardItem item : company.getCompanyNames()) {
                                values.clear();
                                values.put("raw_contact_id", rawContactId);
                                values.put("mimetype", "vnd.android.cursor.item/organization");
                                values.put("data1", item.getValue());
                                values.put("data2", "vnd.android.cursor.item/organization");
                                if (company.getTitles() != null) {
                                    for (CardItem job : company.getTitles()) {
                                        values.put("data4", job.getValue());
                                        values.put("data2", "data4");
                                    }
                                }
                                if (company.getPhones() != null) {
                                    for (CardItem department : company.getPhones()) {
                                        values.put("data9", department.getValue());
                                        values.put("data2", "data9");
                                    }
                                }
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                            }
                        }

                        if (company.getJobs() != null) {
                            for (CardItem item : company.getJobs()) {
                                values.clear();
                                values.put("raw_contact_id", rawContactId);
                                values.put("mimetype", "vnd.android.cursor.item/website");
                                values.put("data1", item.getValue());
                                values.put("data2", 2);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                            }
                        }
                    }
                }
            }
            // Reached only when every insert returned; message 3 shows the saved toast.
            handler.sendEmptyMessage(3);
        } catch (Exception ex) {
            handler.sendEmptyMessage(4);
            ex.printStackTrace();
        }
    }

    /**
     * Lists the user's other cards as move targets by removing the current card, matched by local
     * id, from the sorted list; the index chosen in the dialog refers to that shortened list.
     */
    private void showFriendSelect() {
        cardList = myCardModel.listSortedCards();
        for (int i = 0; i < cardList.size(); i++) {
            if (cardList.get(i).getLocalId() == cardBean.getLocalId()) {
                cardList.remove(i);
                break;
            }
        }
        MoveFriendDialog.Builder builder = new MoveFriendDialog.Builder(this);
        builder.setFriends(cardList);
        builder.setListener(new MoveFriendDialog.SelectionListener() {
            @Override
            public void onConfirmed() {
                // Nothing happens on confirm unless a target was picked and the card still has
                // friends to move.
                if (targetFriendCard != null && friendCards != null && friendCards.size() > 0) {
                    moveFriend(cardBean.getServerId(), targetFriendCard);
                    com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "MP01_1_n01");
                }
            }

            @Override
            public void onItemSelected(int selectedIndex) {
                if (-1 != selectedIndex) {
                    targetFriendCard = cardList.get(selectedIndex);
                } else {
                    targetFriendCard = null;
                }
            }
        });
        builder.create(true).show();
    }

    /**
     * Deletes the card after its friends were moved; each path sets "MoveFriendAndDelteCard" in
     * the result and finishes. The onResult path and the offline path also soft-remove the card
     * locally, and the onError path first opens the home card flow when the card was the user's
     * default one.
     */
    private void moveFriendAndDelete() {
        if (checkNetwork()) {
            CardUtils.deleteCard(this, cardBean, new ResultListener() {
                @Override
                public void onResult(int statusCode, JsonResponseUtil.ErrorInfo error, Object data) {
                    dismissLoadingDialog();
                    contactCardsModel.removeCardSoft(cardBean);
                    Intent intent = new Intent();
                    intent.putExtra("MoveFriendAndDelteCard", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(int responseCode, Object response) {
                    dismissLoadingDialog();
                    if (cardBean.isSelf() && cardBean.isDefault()) {
                        CardUtils.openHomeCardOrAdd(NewCardDetailActivity.this);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("MoveFriendAndDelteCard", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            dismissLoadingDialog();
            contactCardsModel.removeCardSoft(cardBean);
            Intent intent = new Intent();
            intent.putExtra("MoveFriendAndDelteCard", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Shows the no-network toast as a side effect, so callers need not show their own.
     */
    private boolean checkNetwork() {
        boolean result;
        if (NetworkUtils.isNetworkConnected(mContext)) {
            result = true;
        } else {
            ToastUtils.showToast(mContext, getResources().getString(R.string.ora_on_network));
            result = false;
        }
        return result;
    }

    private void recommendToFriend() {
        // Re-points the friend cards to the chosen target; reached only from message 100, which
        // follows moveFriend, itself called only with a chosen target.
        new CardModel(this).setCardsValue(friendCards, targetFriendCard.getServerId());
    }

    /**
     * The dialog is created once and reused; later calls only show it again.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(this, "");
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A precisely recognized card asks for confirmation first; both paths hand the card to
     * editCard.
     */
    private void rescanCard() {
        if (cardBean.isPreciseRecognize()) {
            String message = getString(R.string.cards_scan_precise_recognize_rescan_message);
            OraDialog.Builder builder = new OraDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editCard(cardBean);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create(true).show();
        } else {
            editCard(cardBean);
        }
    }

    /**
     * The wording depends on the current setting, where "0" picks the make-private message and any
     * other value the allow message; getPrivateSet must not return null.
     */
    private void confirmPrivate() {
        if (checkNetwork()) {
            String allowMessage = getString(R.string.cards_detail_dialog_private_allow);
            String message = cardBean.getPrivateSet().equals("0") ? getString(R.string.cards_detail_dialog_private) : allowMessage;
            OraDialog.Builder builder = new OraDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updatePrivate();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create(true).show();
        }
    }

    /**
     * Only a "0" setting calls the server; any other value goes straight to message 102, which
     * flips the flag locally.
     */
    private void updatePrivate() {
        showLoadingDialog();
        Logger.debug(tag, "showLoadingDialog mCardBean.getPrivateset() = "
                + cardBean.getPrivateSet());
        if (cardBean.getPrivateSet().equals("0")) {
            contactCardsModel.setPrivatePermission(cardBean.getOwnerId(),
                    cardBean.getPrivateTarget(), privatePermissionCallback);
        } else {
            dismissLoadingDialog();
            handler.sendEmptyMessage(102);
        }
    }

    /**
     * Flips "0" to "1" and any other value to "0", saves with sync, then shows the extension page
     * if the card is public and online or the user's own, and hides it otherwise.
     */
    private void onPrivateUpdated() {
        Logger.debug(tag, "updatePrivateStatusSuccess()");
        cardBean.setPrivateSet(cardBean.getPrivateSet().equals("0") ? "1" : "0");
        myCardModel.saveCardWithSync(cardBean);
        if ((isPublic && cardBean != null && cardBean.isOnline()) || (cardBean != null && cardBean.isSelf())) {
            initPersonalPage();
        } else {
            hideMenuAndShrink();
        }
    }

    /**
     * Only online cards with a server id are checked; a status of 1 on the onError path marks the
     * card as not public and posts 201 to hide the panel, and onResult only logs.
     */
    private void checkPrivateStatus() {
        if (!StringUtils2.isBlank(cardBean.getServerId()) && cardBean.isOnline()) {
            cardExtendModel.fetchShowStatus(cardBean.getServerId(), new ResultCallback() {
                @Override
                public void onResult(int statusCode, JsonResponseUtil.ErrorInfo error, Object data) {
                    Logger.debug(tag, "getPrivateStatus onFailure !");
                }

                @Override
                public void onError(int statusCode, Object data) {
                    if (statusCode == 1) {
                        isPublic = false;
                        handler.sendEmptyMessage(201);
                    }
                    Logger.debug(tag, "getPrivateStatus onSuccess !");
                }
            });
        }
    }

    /**
     * Opens the editor with request code 5, whose result re-reads the card and rebuilds the
     * fragments; precisely recognized cards ask first.
     */
    private void editCardInfo() {
        if (cardBean.isPreciseRecognize()) {
            OraDialog.Builder builder = new OraDialog.Builder(this);
            View contentView = View.inflate(mContext, R.layout.ora_dialog_content_layout, null);
            builder.setCustomView(contentView);
            ((TextView) contentView.findViewById(R.id.dialog_message)).setText(getString(R.string.cards_scan_precise_recognize_cancel_message));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CardNavigator.startEditCard(NewCardDetailActivity.this, cardBean, 5);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create(true).show();
        } else {
            CardNavigator.startEditCard(this, cardBean, 5);
        }
    }

    /**
     * Whatever the server answers, including failures, message 303 follows and finishes the screen
     * with the deleted card.
     */
    private void sendCardChangeMessage() {
        ApiClient.sendCardChangeMessage(mContext, TokenServiceManager.fetchAccessToken(false), null, null, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handler.sendEmptyMessage(303);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                handler.sendEmptyMessage(303);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "sendCardChangeMessage SUCCESS : " + response.toString());
                handler.sendEmptyMessage(303);
            }
        });
    }

    /**
     * Bobs the view up by 10% of its own height and back every 500 ms without end; repeat mode 2
     * is Animation.REVERSE.
     */
    private void startBlinkAnimation(View view) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.1f);
        animation.setDuration(500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(2);
        animation.setInterpolator(new LinearInterpolator());
        view.setAnimation(animation);
        animation.start();
    }

    /**
     * Cards created by scanning reopen the capture screen with request code 1, others with request
     * code 17; both results re-read the card and rebuild the fragments.
     */
    private void editCard(CardInfo card) {
        if ("scan".equals(card.getCreateType())) {
            CardNavigator.startCaptureWithBack(this, card, false, 1);
        } else {
            CardNavigator.startCaptureForCard(this, card, 0, 17);
        }
    }

    /**
     * Fetches a card missing from the local database; a failure opens the no-card screen and
     * finishes, a null result just finishes, and success marks the card as from the server,
     * records the visit when all ids are present, and posts message 2.
     */
    private void loadCardByServerId(String serverid) {
        showLoadingDialog();
        myCardModel.getCardByServerId(serverid, new CardModel.CardCallback() {
            @Override
            public void onFailure3(int statusCode, JsonResponseUtil.ErrorInfo error, Object data) {
                dismissLoadingDialog();
                Intent intent = new Intent(NewCardDetailActivity.this, NotCardDataActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSuccess3(int statusCode, Object data) {
                dismissLoadingDialog();
                if (data != null) {
                    cardBean = (CardInfo) data;
                    cardBean.setFromServer(true);
                    if (cardBean != null
                            && !StringUtils2.isBlank(cardBean.getOwnerId())
                            && !StringUtils2.isBlank(cardBean.getVcardId())
                            && myCardModel.getMyCard() != null
                            && !StringUtils2.isBlank(myCardModel.getMyCard().getServerId())) {
                        PageStatistics.recordCardVisit(myCardModel.getMyCard().getServerId(), cardBean.getOwnerId(),
                                cardBean.getVcardId());
                    }
                    handler.sendEmptyMessage(2);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * The cue appears only while the bottom menu itself is visible; any other call stops its
     * animation and hides it.
     */
    private void showCueLayout(boolean state) {
        if (state && bottomMenu != null && bottomMenu.getVisibility() == View.VISIBLE) {
            firstCreateCue.setVisibility(View.VISIBLE);
            startBlinkAnimation(firstCreateCue);
        } else {
            firstCreateCue.clearAnimation();
            firstCreateCue.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new list of items whose type equals the argument, in list order; extendItems is
     * not changed.
     */
    List<CardContact> getExtendsByKind(int type) {
        List<CardContact> subList = new ArrayList<>();
        for (int i = 0; i < extendItems.size(); i++) {
            if (extendItems.get(i).getType() == type) {
                subList.add(extendItems.get(i));
            }
        }
        return subList;
    }

    /**
     * Slides the view from its own height back to 0 translation over 300 ms; the flag is set at
     * the start so scroll events during the slide do not start it again.
     */
    private void animateMenuIn(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(view.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                bottomMenuVisible = true;
                Logger.info("menu滑动", "personalMenuAnimaIn: onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.info("menu滑动", "personalMenuAnimaIn: onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Looks the card up by uuid to learn whether it reached the server; if it has a server id it
     * is deleted remotely, otherwise, or when the lookup fails or returns nothing, it is removed
     * locally and the screen finishes.
     */
    private void deleteCardByUuid(String uuid) {
        showLoadingDialog();
        myCardModel.getCardByUuid(uuid, new CardModel.CardCallback() {
            @Override
            public void onFailure3(int statusCode, JsonResponseUtil.ErrorInfo error, Object data) {
                dismissLoadingDialog();
                finishWithDeletedCard();
            }

            @Override
            public void onSuccess3(int statusCode, Object data) {
                if (data != null) {
                    cardBean = (CardInfo) data;
                    if (!StringUtils2.isBlank(cardBean.getServerId())) {
                        deleteMyCard();
                    } else {
                        dismissLoadingDialog();
                        finishWithDeletedCard();
                    }
                } else {
                    dismissLoadingDialog();
                    finishWithDeletedCard();
                }
            }
        });
    }

    /**
     * The item must already be removed from extendItems; with 5 items and position 2 removed, the
     * list holds 4 and positions 2 and 3 are rebound so their positions stay correct.
     */
    private void removeItemAt(int position) {
        adapter.notifyItemRemoved(position);

        if (position != extendItems.size()) {
            adapter.notifyItemRangeChanged(position, extendItems.size() - position);
        }
    }

    /**
     * Mirror of animateMenuIn: slides the view down by its height over 300 ms and marks the menu
     * hidden at the start.
     */
    private void animateMenuOut(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, view.getHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                bottomMenuVisible = false;
                Logger.info("menu滑动", "personalMenuAnimaOut: onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.info("menu滑动", "personalMenuAnimaOut: onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Showing fades the second cue in and then starts the bob; hiding clears its animation and
     * removes it from layout.
     */
    private void showFirstCueFade(boolean show) {
        if (show) {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            secondCue.setAnimation(animation);
            secondCue.setVisibility(View.VISIBLE);
            startBlinkAnimation(secondCue);
        } else {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            secondCue.setAnimation(animation);
            animation.setDuration(300);
            secondCue.clearAnimation();
            secondCue.setVisibility(View.GONE);
        }
    }

    private boolean hasPermission(String perm) {
        // checkCallingOrSelfPermission also counts this app's own grants, so it answers whether
        // the export may write contacts.
        return checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only for online cards: the mark shows when the count is at least 1, the card is someone
     * else's and the panel is not collapsed; otherwise a visible mark is hidden and the card's
     * state, keyed by vcard id, is reset to 0.
     */
    private void updateExtendsMark(int count) {
        if (mExtendsMark != null && cardBean != null && cardBean.isOnline()) {
            if (count >= 1 && !cardBean.isSelf() && !menuCollapsed) {
                mExtendsMark.setVisibility(View.VISIBLE);
            } else if (mExtendsMark.getVisibility() == View.VISIBLE) {
                mExtendsMark.setVisibility(View.GONE);
                myCardModel.setCardStateByServerId(cardBean.getVcardId(), 0);
            }
        }
    }

    /**
     * Like showLoadingDialog, the message is applied only when the dialog is first created.
     */
    private void showLoadingWithMessage(String message) {
        if (progressDialog == null) {
            progressDialog = LoadingDialogs.showLoading(this, message);
        }
        progressDialog.show();
    }

    /**
     * Confirms deleting a scanned card; hasFriends sends the user on to friend selection,
     * otherwise the card is soft-removed and the screen finishes.
     */
    private void confirmScanDelete(final boolean hasFriends) {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View contentView = View.inflate(mContext, R.layout.ora_dialog_content_layout, null);
        builder.setCustomView(contentView);
        ((TextView) contentView.findViewById(R.id.dialog_message)).setText(getString(R.string.cardcase_delete_scan_card_commit));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasFriends) {
                    showFriendSelect();
                } else {
                    contactCardsModel.removeCardSoft(cardBean);
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    private void showInfoDialog(String message) {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        builder.setTitle(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create(true).show();
    }

    private void callCardPhone() {
        // Posting with a 100 ms delay runs the dialog after onCreate has returned and the views
        // are attached.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String phone = cardBean.getCallNumber();
                showCallDialog(phone);
            }
        }, 100);
    }

    /**
     * The side menu exists only for another person's card opened from the local list and not with
     * show type 3; onResume subscribes to bus events that open or close it only when it exists.
     */
    private void initSlidingMenu() {
        if (!fromServerId && cardBean != null && !cardBean.isSelf() && cardShowType != 3) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(1);
            slidingMenu.setTouchModeAbove(2);
            slidingMenu.setFadeDegree(0.35f);
            slidingMenu.setFadeEnabled(true);
            slidingMenu.attachToActivity(this, 1);
            slidingMenu.setMenu(R.layout.sliding_right_frame);
        }
    }

    /**
     * Finds the card by local id first, then by server id, where show type 2 maps the server id to
     * a local id before falling back to a server-id search. A card found locally posts message 2
     * at once, a server id without a local card is fetched remotely, and neither shows the no-card
     * screen and finishes.
     */
    private void readIntent() {
        Intent intent = getIntent();
        long cardId = intent.getLongExtra("card_id", -1);
        if (intent.hasExtra("card_show_type")) {
            cardShowType = intent.getIntExtra("card_show_type", -1);
        }
        if (cardId != -1) {
            cardBean = myCardModel.getCard(cardId);
            // The local list is loaded before message 2 sets pendingSplit, so this first load
            // never splits off non-public items.
            loadExtendsFromDb();
            Logger.debug(tag, "initDate() card id = " + cardId);
        } else {
            cardServerId = intent.getStringExtra("card_server_id");
            if (!TextUtils.isEmpty(cardServerId)) {
                if (cardShowType == 2) {
                    long localId = myCardModel.getIdByServerId(cardServerId);
                    cardBean = myCardModel.getCard(localId);
                    if (cardBean == null) {
                        cardBean = myCardModel.findCardByServerId(cardServerId);
                    }
                } else {
                    cardBean = myCardModel.findCardByServerId(cardServerId);
                }
            }
        }

        if (cardBean == null && !StringUtils2.isBlank(cardServerId)) {
            Logger.debug(tag, "initDate() getCardByServerId");
            fromServerId = true;
            loadCardByServerId(cardServerId);
        } else if (cardBean == null && StringUtils2.isBlank(cardServerId)) {
            Logger.debug(tag, "initDate() null data");
            startActivity(new Intent(this, NotCardDataActivity.class));
            finish();
        } else {
            Logger.debug(tag, "initDate() card vcardid = " + cardBean.getServerId());
            handler.sendEmptyMessage(2);
            if (cardBean != null
                    && !StringUtils2.isBlank(cardBean.getOwnerId())
                    && !StringUtils2.isBlank(cardBean.getVcardId())
                    && myCardModel.getMyCard() != null
                    && !StringUtils2.isBlank(myCardModel.getMyCard().getServerId())) {
                PageStatistics.recordCardVisit(myCardModel.getMyCard().getServerId(), cardBean.getOwnerId(), cardBean.getVcardId());
            }
        }

        if (intent.hasExtra("create_new_card")) {
            createNewCard = intent.getBooleanExtra("create_new_card", false);
        }

        if (intent.hasExtra("card_w")) {
            // Despite its key, card_w sets the card's x position; initAnim later recenters cardX
            // from the screen width anyway.
            cardX = intent.getIntExtra("card_w", 1);
        }

        if (intent.hasExtra("card_y")) {
            // The caller's y is measured from the screen top, so the status bar is subtracted to
            // get a position inside this window.
            cardY = intent.getIntExtra("card_y", 1);
            cardY -= ScreenUtils.getStatusBarHeight(mContext);
        }

        if (intent.hasExtra("card_width")) {
            cardWidth = intent.getIntExtra("card_width", 1);
        }

        if (intent.hasExtra("card_height")) {
            cardHeight = intent.getIntExtra("card_height", 1);
            // The passed height is replaced by a 5:3 ratio from the width minus 12 dp: width 1000
            // px at density 3 gives 600 - 36 = 564 px, and initAnim then sets cardWidth back to
            // 564 * 5 / 3 = 940.
            cardHeight = (int) (cardWidth * 3 / 5.f) - DensityUtil.dpToPx(12);
        }

        if (intent.hasExtra("operation")) {
            operation = intent.getStringExtra("operation");
        }

        // Offline, with a server id and a pending front-image change, the user is told the image
        // may not be up to date.
        if (cardBean != null && !NetworkUtils.isNetworkConnected(mContext) && containsField(cardBean, "front_image_url")
                && !StringUtils2.isBlank(cardBean.getServerId())) {
            ToastUtils.showToast(mContext, getResources().getString(R.string.ora_on_network));
        }
    }

    /**
     * Rebuilds extendItems from the database, ordered by status, and records whether any data
     * exists; when pendingSplit is set it also moves non-public items out and syncs them, and it
     * takes the discard snapshot if none is held.
     */
    private void loadExtendsFromDb() {
        extendItems.clear();
        if (cardBean != null) {
            // With no card, localExtends keeps its previous contents and those are reloaded.
            localExtends = cardExtendModel.getLocalList(cardBean.getLocalId());
        }
        if (localExtends != null) {
            sortByStatus(localExtends);
            extendItems.addAll(localExtends);
        }

        if (extendItems.size() > 0) {
            itemState = ITEM_STATE_WITHDATA;
        } else if (extendItems.size() == 0) {
            needAdjustMenu = true;
        }

        if (pendingSplit) {
            // Walking from the end keeps removals from shifting items not yet checked; with items
            // at 0..3 where 1 and 3 are non-public, 3 is removed first, then 1, leaving 0 and 2.
            for (int i = extendItems.size() - 1; i >= 0; i--) {
                if (extendItems.get(i).getPermission() != 1) {
                    nonPublicExtends.add(extendItems.get(i));
                    extendItems.remove(i);
                }
            }

            syncSplitExtends();
            pendingSplit = false;
        }

        // cachedExtends is appended to, not replaced, so callers that want a clean snapshot clear
        // it first, as the status-7 handlers do.
        if (!snapshotTaken && cachedExtends != null) {
            cachedExtends.addAll(extendItems);
            snapshotTaken = !snapshotTaken;
        }
    }

    private void findViews() {
        backgroundLayout = (FrameLayout) findViewById(R.id.framelayout_bg);
        headLayout = (LinearLayout) findViewById(R.id.linearlayout_head);
        bodyLayout = (LinearLayout) findViewById(R.id.linearlayout_body);
        scrollView = (CardDetailScrollView) findViewById(R.id.scrollview);
        tempScrollView = findViewById(R.id.temp_view_for_scrollview);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        slideLayout = (SlideLayout) findViewById(R.id.main_sl_top);
        topContent = findViewById(R.id.top_content);
    }

    private void initAnimAfterView() {
        // Panel content scales from its top centre to 95% so it starts slightly inset; onClosed
        // sets the horizontal scale back to 1.
        slideLayout.getContentView().setPivotY(0);
        slideLayout.getContentView().setPivotX(ScreenUtils.getScreenWidth(mContext) / 2);
        slideLayout.getContentView().setScaleY(0.95f);
        slideLayout.getContentView().setScaleX(0.95f);
        // Dragging the panel runs the same cue and mark cleanup as closing it.
        slideLayout.setOnDragLitener(new SlideLayout.DragListener() {
            @Override
            public void onDragged() {
                slidePanelListener.onPanelClose();
            }
        });
        secondCue = (RelativeLayout) findViewById(R.id.pp_content_fisrt_creat_cue2);
        Logger.info("滑动", "mMainSlideLayout:ScreenHeight" + ScreenUtils.getScreenHeight(mContext));
        // Cached because message 302 needs the head offset later to compute the shrunk menu
        // offset.
        cardHeadHeight = slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext));

        // && binds tighter than ||. createNewCard alone is enough; otherwise the list must be
        // empty and the card must be either online with the guide flag saved, or the user's own.
        // The slideLayout check applies to the whole condition. For a 700 px head, the menu offset
        // becomes 200 px. The panel's place below the body is the same for every card.
        slideLayout.setmOffsetY(ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() - slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
        if ((createNewCard || itemState != ITEM_STATE_WITHDATA
                && (cardBean != null && NewHandHelperPrefs.getFlag(mContext, "personal_pager") && cardBean.isOnline()
                || cardBean != null && cardBean.isSelf())) && slideLayout != null) {
            slideLayout.setMenuOffset((slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) * 40) / 140);
            menuOffsetState = 1;
        }
        // initAnim runs before the guide and panel opening so the card animation starts while the
        // panel is still hidden.
        initAnim();

        showPersonalGuide();

        // The panel is opened on start so onOpened wires the handle and enables swipe-back.
        slideLayout.open(true, slideListener);
        // The extension page is built now only when the card is either public, online and not
        // loaded by server id, or the user's own and not auth-failed, and also is not
        // mid-recognition unless it already has a local id and is not pending; otherwise the panel
        // is hidden and initialMenuPending lets message 302 show it later.
        if ((!fromServerId && isPublic && cardBean != null && cardBean.isOnline()
                || cardBean != null && cardBean.isSelf() && !"fail".equals(cardBean.getAuthStatus()))
                && (!cardBean.isRecognizing() || cardBean.isRecognizing() && cardBean.getLocalId() > 0 && !cardBean.isRecognizePending())) {
            initPersonalPage();
            if (cardBean.isSelf()) {
                showFirstCueFade(createNewCard);
            }
        } else {
            initialMenuPending = true;
            hideMenuAndShrink();
        }

        // Scrolls over the body make the head and panel react; a move of more than 10 px in either
        // direction counts, and only once the content is tall enough to scroll.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        scrollView.setScrollViewListener(new CardDetailScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(CardDetailScrollView view, int x, int y, int oldx, int oldy) {
                // adjustBlankArea runs on every scroll so the spacer keeps the content tall enough
                // for the panel to slide.
                if (!"fail".equals(cardBean.getAuthStatus())) {
                    adjustBlankArea();

                    Logger.debug(tag, "onScrollChanged y=" + y + "; oldY=" + oldy +
                            "; offset=" + Math.abs(oldy - y));
                    if ((!fromServerId && isPublic && cardBean != null && cardBean.isOnline())
                            || (!fromServerId && cardBean != null && cardBean.isSelf())) {
                        // Scrolling down by more than 10 px (oldy 100 to y 115) pushes the panel
                        // content below the screen and slides the head content down by its own
                        // height, once per direction thanks to menuAtTop.
                        if (oldy < y && y - oldy > 10 && isContentFilled()) {
                            if (menuAtTop) {
                                slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext),
                                        ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() +
                                                slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
                                slidePanelListener.onPanelOpen();

                                TranslateAnimation headAnim = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 1f);
                                headAnim.setDuration(300);
                                headAnim.setFillAfter(true);
                                topContent.setAnimation(headAnim);
                                menuAtTop = false;
                            }
                        } else if (oldy > y && oldy - y > 10 && isContentFilled() && !menuAtTop) {
                            slideLayout.setmTopMenuSize(ScreenUtils.getScreenHeight(mContext)
                                    - slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) - getStatusBarHeight());
                            slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext),
                                    ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() + slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
                            TranslateAnimation headAnim = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 1f,
                                    Animation.RELATIVE_TO_SELF, 0f);
                            headAnim.setDuration(300);
                            headAnim.setFillAfter(true);
                            headAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext),
                                            ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight());
                                    if (createNewCard) {
                                        showFirstCueFade(true);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            topContent.setAnimation(headAnim);
                            menuAtTop = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when the window is fullscreen, the system status-bar dimension otherwise, and -1
     * if that resource is missing, which then adds 1 px wherever it is subtracted.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = -1;

        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            Logger.debug(tag, "状态栏不存在！！");
            statusBarHeight = 0;
        } else {
            Logger.debug(tag, "状态栏存在！！");
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Adds up child heights and returns true as soon as they reach screen height minus the status
     * bar (1920 - 60 = 1860 px), or that plus the head offset while the card is new.
     */
    private boolean isContentFilled() {
        boolean result = false;
        int contentHeight = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            contentHeight += scrollView.getChildAt(i).getHeight();
            if (createNewCard) {
                if (contentHeight >= ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() +
                        slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext))) {
                    return true;
                }
            } else if (contentHeight >= ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight()) {
                return true;
            }
        }
        return result;
    }

    /**
     * Keeps the scroll content at least screen height minus status bar plus head offset by
     * resizing a spacer: with a 1920 px screen, 60 px bar and 700 px head the target is 2560, so
     * 2000 px of content gives a 560 px spacer. The spacer's own height is subtracted first so it
     * is not counted as content; content that is tall enough leaves the spacer as it is.
     */
    private void adjustBlankArea() {
        if (scrollView == null || tempScrollView == null) {
            return;
        }
        int contentHeight = scrollView.getChildAt(0).getHeight();
        if (tempScrollView.getVisibility() == View.VISIBLE) {
            contentHeight -= tempScrollView.getHeight();
        }

        if (contentHeight < ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() +
                slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext))) {
            tempScrollView.getLayoutParams().height = ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight()
                    - contentHeight + slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext));
            tempScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the enlarge-the-card entrance when a card and a positive width exist: the card image
     * starts at the tapped card's place and scales to screen width while moving to the top; with
     * no card or width, everything is shown at once and the list is built.
     */
    private void initAnim() {
        slideLayout = (SlideLayout) findViewById(R.id.main_sl_top);
        backgroundImage = (ImageView) findViewById(R.id.imageview_bg);
        animImage = (ImageView) findViewById(R.id.imageview_anim);

        Logger.debug(tag, "initAnim() imageviewW = " + cardWidth);

        // Restores a 5:3 width from the height set in readIntent, so the animation image keeps the
        // card's ratio.
        cardWidth = (int) (cardHeight * 5 / 3.f);
        if (cardBean != null && cardWidth > 0) {
            slideLayout.getContentView().setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
            startAlphaAnim(backgroundImage);

            int screenWidth = ScreenUtils.getScreenWidth(this);
            // For a 900 x 540 card on a 1080 px screen, scaledHeight is 648 and cardX becomes
            // (1080 - 900) / 2 = 90, centring the card.
            scaledHeight = (cardHeight * screenWidth) / cardWidth;
            cardX = (screenWidth - cardWidth) / 2;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cardWidth, cardHeight);
            layoutParams.setMargins(cardX, cardY, 0, 0);
            animImage.setLayoutParams(layoutParams);

            // A custom card shows its front image; other cards prefer the template image, then the
            // front image; a missing file falls back to the default card icon.
            if (cardBean.getCreateType().equals("custom")) {
                if (!StringUtils2.isBlank(cardBean.getFrontImagePath()) && FileUtils.fileExists(cardBean.getFrontImagePath())) {
                    ImageUtil.displayImage(animImage, com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(cardBean.getFrontImagePath()), null);
                } else {
                    animImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_icon));
                }
                animImage.setPadding(0, 0, 0, 0);
            } else {
                if (!StringUtils2.isBlank(cardBean.getTemplateImagePath()) && FileUtils.fileExists(cardBean.getTemplateImagePath())) {
                    ImageUtil.displayImage(animImage, com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(cardBean.getTemplateImagePath()), null);
                } else if (!StringUtils2.isBlank(cardBean.getFrontImagePath()) && FileUtils.fileExists(cardBean.getFrontImagePath())) {
                    ImageUtil.displayImage(animImage, com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(cardBean.getFrontImagePath()), null);
                } else {
                    animImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_icon));
                }
                animImage.setPadding(-2, -2, -2, -2);
            }

            // Both axes use the width ratio, 1080 / 900 = 1.2 in the example, so the card keeps
            // its shape.
            float scaleX = screenWidth / ((float) cardWidth);
            float scaleY = scaleX;

            ScaleAnimation animation1 = new ScaleAnimation(1.f,
                    scaleX, 1f, scaleY,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation1.setDuration(600);

            // Scaling about the centre grows the card by (648 - 540) / 2 = 54 px above, so moving
            // it up by cardY - 54 puts its enlarged top at the window's top.
            TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, -(cardY - (scaledHeight - cardHeight) / 2));
            animation2.setDuration(600);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animation1);
            animationSet.addAnimation(animation2);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // When the card has filled the width it is swapped for the real head and body, the
                // title bar fades in, and the body's own entrance animation follows.
                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.debug(tag, "initAnim() onAnimationEnd");
                    animImage.setVisibility(View.GONE);
                    headLayout.setVisibility(View.VISIBLE);
                    bodyLayout.setVisibility(View.VISIBLE);
                    startAlphaAnim(titleBar);
                    titleBar.setVisibility(View.VISIBLE);
                    startBodyAnim();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animImage.startAnimation(animationSet);

        } else {
            animImage.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.VISIBLE);
            if ((isPublic && cardBean != null && cardBean.isOnline()) ||
                    (cardBean != null && cardBean.isSelf())) {
                slideLayout.getContentView().setVisibility(View.VISIBLE);
            }
            initRecyclerView();
        }
    }

    /**
     * After the body's entrance, the extension panel slides in for public online cards and the
     * user's own cards and is hidden otherwise; without a body fragment the same choice is made at
     * once.
     */
    private void startBodyAnim() {
        if (bodyFragment != null) {
            bodyFragment.playEntranceAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.debug(tag, "initAnim() startBodyViewAnim()");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if ((isPublic && cardBean != null && cardBean.isOnline()) ||
                            (cardBean != null && cardBean.isSelf())) {
                        Logger.debug(tag, "initAnim() startBodyViewAnim() onAnimationEnd MainSlidelayout anim");
                        Animation addAnimation = AnimationUtils.loadAnimation(NewCardDetailActivity.this, R.anim.anim_bottom_in);
                        slideLayout.getContentView().startAnimation(addAnimation);
                        slideLayout.getContentView().setVisibility(View.VISIBLE);
                    } else {
                        Logger.debug(tag, "initAnim() startBodyViewAnim() onAnimationEnd MainSlidelayout gone");
                        hideMenuAndShrink();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            Logger.debug(tag, "initAnim() startBodyViewAnim() mBodyFragment is null !");
            if ((isPublic && cardBean != null && cardBean.isOnline()) ||
                    (cardBean != null && cardBean.isSelf())) {
                Logger.debug(tag, "initAnim() startBodyViewAnim() mBodyFragment is null; MainSlidelayout visible");
                slideLayout.getContentView().setVisibility(View.VISIBLE);
            } else {
                Logger.debug(tag, "initAnim() startBodyViewAnim() mBodyFragment is null; MainSlidelayout gone");
                hideMenuAndShrink();
            }
        }
    }

    /**
     * Builds the extension page: handle and edit bar first, then the list; for the user's own card
     * it also refreshes the photo and video counts and wires the add buttons. Several paths call
     * it, and each call builds a new adapter.
     */
    private void initPersonalPage() {
        initMenuListeners();
        initRecyclerView();

        if (cardBean != null && cardBean.isSelf()) {
            loadImageCount();
            initBottomMenu();
        }
    }

    /**
     * Removes the guide and its dim background; the first time, before the flag is saved and with
     * no items, the menu is shrunk to 40/140 of the head offset, and saving the flag keeps that
     * from happening again.
     */
    private void dismissNoviceGuide() {
        if (noviceGuide != null) {
            noviceGuide.setVisibility(View.GONE);
        }
        if (slideLayout != null) {
            slideLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        if (itemState != ITEM_STATE_WITHDATA && !NewHandHelperPrefs.getFlag(mContext, "personal_pager") && slideLayout != null) {
            slideLayout.setMenuOffset((slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)) * 40) / 140);
            slideLayout.setmOffsetY(ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight() - slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
            menuOffsetState = 1;
        }
        showNoviceGuide = false;
        NewHandHelperPrefs.saveFlag(mContext, "personal_pager", true);
    }

    /**
     * Only a visible tip is changed; its wording and bubble depend on whether any items were
     * loaded.
     */
    private void updateTipText() {
        if (tipText != null && tipText.getVisibility() == View.VISIBLE) {
            if (itemState != ITEM_STATE_WITHDATA) {
                tipText.setText(R.string.extend_personalpage_click_swipe_for_others_withnodatas);
                tipText.setBackgroundResource(R.drawable.gu_04_dialogue_0);
            } else {
                tipText.setText(R.string.extend_personalpage_click_swipe_for_others);
                tipText.setBackgroundResource(R.drawable.gu_04_dialogue_2);
            }
        }
    }

    /**
     * Orders the given list in place by status, lowest first, using swaps: [3, 1, 2] becomes [1,
     * 3, 2] when i is 1 and [1, 2, 3] when i is 2. Publishing sets each status to the item's
     * 1-based position, so this restores the published order.
     */
    public void sortByStatus(List<CardContact> itemBeans) {
        for (int i = 0; i < itemBeans.size(); i++) {
            for (int j = 0; j < itemBeans.size() - 1; j++) {
                if (itemBeans.get(i).getStatus() < itemBeans.get(j).getStatus()) {
                    Collections.swap(itemBeans, i, j);
                }
            }
        }
    }

    /**
     * Handles the choice made in the card menu fragment by action id; ids without a case are
     * ignored.
     */
    @Override
    public void onMenuAction(int actionId) {
        switch (actionId) {
            case 0:
                // Toggles the favorite flag and saves the card at once.
                cardBean.setFavorite(!cardBean.isFavorite());
                contactCardsModel.saveCard(cardBean, true);
                break;

            case 1:
                if (cardBean.isSelf()) {
                    com.umeng.analytics.MobclickAgent.onEvent(this, "MP01_104");
                } else {
                    com.umeng.analytics.MobclickAgent.onEvent(this, "OP01_101");
                }
                showShareMenu(cardBean);
                break;

            case 2:
                com.umeng.analytics.MobclickAgent.onEvent(this, "OP01-102");
                exportToContacts();
                break;

            case 4:
                if (cardBean.isSelf()) {
                    if (cardBean.getCreateType().equals("custom")) {
                        com.umeng.analytics.MobclickAgent.onEvent(this, "MP02_401");
                    } else {
                        com.umeng.analytics.MobclickAgent.onEvent(this, "MP01_101");
                    }
                } else {
                    com.umeng.analytics.MobclickAgent.onEvent(this, "OP1102");
                }
                editCardInfo();
                break;

            case 5:
                // Rescanning a precisely recognized card needs the network; without it an info
                // dialog replaces the rescan.
                if (cardBean.isPreciseRecognize() && !NetworkUtils.isNetworkConnected(mContext)) {
                    showInfoDialog(getResources().getString(R.string.ora_on_network));
                    break;
                }
                if (cardBean.isSelf()) {
                    com.umeng.analytics.MobclickAgent.onEvent(this, "MP01_102");
                }
                rescanCard();
                break;

            case 6:
                // Deleting the user's own card needs the network; others' cards can be deleted
                // offline.
                if (!NetworkUtils.isNetworkConnected(mContext) && cardBean.isSelf()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.ora_on_network));
                    break;
                }
                handleDeleteCard();
                break;

            case 8: {
                // The move screen opens only if the cache holds friends for this card's server id;
                // otherwise a toast says there are none.
                List<CardInfo> friends = ContactCardsCache.getInstance().getContactCards(cardBean.getServerId());
                if (friends != null && friends.size() > 0) {
                    CardNavigator.moveFriendCards(this, cardBean.getServerId());
                    break;
                }
                ToastUtils.showToast(this, getResources().getString(R.string.cardcase_delete_card_no_friend));
                break;
            }

            case 9:
                com.umeng.analytics.MobclickAgent.onEvent(this, "OP01-103");
                confirmPrivate();
                break;

            case 10: {
                com.umeng.analytics.MobclickAgent.onEvent(this, "MP02_402");
                Intent intent = new Intent(this, TemplateSelectActivity.class);
                intent.putExtra("card", cardBean);
                // Request code 2 re-reads the card and forwards the result to the head fragment in
                // onActivityResult.
                startActivityForResult(intent, 2);
                break;
            }

            case 11: {
                // A custom card changes its look by reopening capture with request code 17; other
                // cards go to template selection with request code 2.
                if (cardBean.getCreateType().equals("custom")) {
                    com.umeng.analytics.MobclickAgent.onEvent(this, "MP02_403");
                    CardNavigator.startCaptureForCard(this, cardBean, -2, 17);
                    break;
                }
                Intent intent = new Intent(mContext, TemplateSelectActivity.class);
                intent.putExtra("card", cardBean);
                startActivityForResult(intent, 2);
                break;
            }

            case 12: {
                Intent intent = new Intent(this, CardReportActivity.class);
                intent.putExtra("card_bean", cardBean);
                // Request code 2017 has no branch of its own, so a positive result falls to the
                // last branch of onActivityResult.
                startActivityForResult(intent, 2017);
                break;
            }

            default:
                break;
        }
    }

    /**
     * On confirm, the user's own card with a server id is deleted remotely, one without is looked
     * up by uuid first, and another person's card is removed locally and returned to the caller.
     */
    public void showDeleteDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View contentView = View.inflate(mContext, R.layout.ora_dialog_content_layout, null);
        builder.setCustomView(contentView);
        ((TextView) contentView.findViewById(R.id.dialog_message)).setText(getString(R.string.cardcase_delete_card_commit));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cardBean.isSelf()) {
                    com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "MP02_404");
                }
                if (cardBean.isSelf() && !StringUtils2.isBlank(cardBean.getServerId())) {
                    deleteMyCard();
                } else if (cardBean.isSelf() && StringUtils2.isBlank(cardBean.getServerId())) {
                    deleteCardByUuid(cardBean.getUuid());
                } else {
                    finishWithDeletedCard();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                com.umeng.analytics.MobclickAgent.onEvent(NewCardDetailActivity.this, "MP02_405");
            }
        });
        builder.create(true).show();
    }

    /**
     * Only RESULT_OK results are handled; each request code either reloads the card and rebuilds
     * the fragments, forwards the result to a fragment, or, for 90, applies the item change the
     * editor reported.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                if (cardBean != null) {
                    cardBean = myCardModel.getCard(cardBean.getLocalId());
                    loadFragments();
                }
            } else if (requestCode == 90) {
                // changeType says what the editor did: 200 adds one or more items, 201 replaces an
                // item with the same id, 202 removes items by id; every case enters edit mode and
                // shows the bottom menu.
                if (data != null && data.getIntExtra("changeType", 0) != 0) {
                    int changeType = data.getIntExtra("changeType", 0);
                    if (changeType == 200) {
                        if (data.getSerializableExtra("mEditBean") != null) {
                            CardContact editBean = (CardContact) data.getSerializableExtra("mEditBean");
                            // New items are shown at once and queued in pendingAdds so a discard
                            // can still send them through syncAdds.
                            extendItems.add(editBean);
                            pendingAdds.add(editBean);
                            addItemToAdapter();
                        } else if (data.getSerializableExtra("mEditBeans") != null) {
                            List editBeans = (List) data.getSerializableExtra("mEditBeans");
                            for (int i = 0; i < editBeans.size(); i++) {
                                ((List) pendingAdds).add(editBeans.get(i));
                                ((List) extendItems).add(editBeans.get(i));
                                addItemToAdapter();
                            }
                        }
                        // Counts are refreshed so the 81-item caps apply to the next add.
                        loadImageCount();
                        // Scrolls to the new last item, or to 0 when at most one item exists.
                        if (extendItems.size() - 1 > 0) {
                            recyclerView.smoothScrollToPosition(extendItems.size() - 1);
                        } else {
                            recyclerView.smoothScrollToPosition(0);
                        }
                        enterEditMode();
                        animateMenuIn(bottomMenu);
                    } else if (changeType == 201) {
                        if (data.getSerializableExtra("mEditBean") != null) {
                            for (int i = 0; i < extendItems.size(); i++) {
                                if (((CardContact) data.getSerializableExtra("mEditBean")).getId()
                                        == extendItems.get(i).getId()) {
                                    extendItems.remove(i);
                                    extendItems.add(i, (CardContact) data.getSerializableExtra("mEditBean"));
                                    break;
                                }
                            }
                        }
                        enterEditMode();
                        refreshAdapter();
                        animateMenuIn(bottomMenu);
                    } else if (changeType == 202) {
                        if (data.getSerializableExtra("mEditBean") != null) {
                            // Deleted items are queued before removal; they reach the server with
                            // the next publish through message 986.
                            pendingDeletes.add((CardContact) data.getSerializableExtra("mEditBean"));
                            for (int i = 0; i < extendItems.size(); i++) {
                                if (((CardContact) data.getSerializableExtra("mEditBean")).getId()
                                        == extendItems.get(i).getId()) {
                                    extendItems.remove(i);
                                    removeItemAt(i);
                                    break;
                                }
                            }
                        } else if (data.getSerializableExtra("mEditBeans") != null) {
                            List editBeans = (List) data.getSerializableExtra("mEditBeans");
                            for (int i = 0; i < editBeans.size(); i++) {
                                ((List) pendingDeletes).add(editBeans.get(i));
                                for (int j = 0; j < extendItems.size(); j++) {
                                    if (((CardContact) editBeans.get(i)).getId() == extendItems.get(j).getId()) {
                                        extendItems.remove(j);
                                        removeItemAt(j);
                                        break;
                                    }
                                }
                            }
                        }
                        enterEditMode();
                        animateMenuIn(bottomMenu);
                    }
                } else {
                    // A removed video comes back as its id under delvideoid; the item with that id
                    // is queued for deletion and removed, and the method returns so no reload
                    // runs.
                    if (data != null && data.getSerializableExtra("delvideoid") != null) {
                        for (int i = 0; i < extendItems.size(); i++) {
                            if (extendItems.get(i).getId() == data.getIntExtra("delvideoid", 0)) {
                                pendingDeletes.add(extendItems.get(i));
                                extendItems.remove(i);
                                removeItemAt(i);
                                break;
                            }
                        }
                        enterEditMode();
                        animateMenuIn(bottomMenu);
                        return;
                    }
                    // Any other positive result reloads the list from offset 0 and allows
                    // load-more again.
                    loadExtends(0, 20, true);
                    noMoreData = false;
                }
            } else if (requestCode == 1) {
                cardBean = myCardModel.getCard(cardBean.getLocalId());
                if (cardBean != null && !NetworkUtils.isNetworkConnected(mContext) && containsField(cardBean, "front_image_url")
                        && !StringUtils2.isBlank(cardBean.getServerId())) {
                    ToastUtils.showToast(mContext, getResources().getString(R.string.ora_on_network));
                }
                loadFragments();
            } else if (requestCode == 17) {
                if (cardBean != null) {
                    cardBean = myCardModel.getCard(cardBean.getLocalId());
                    loadFragments();
                }
            } else if (requestCode == 18) {
                headFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 19) {
                headFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 16) {
                headFragment.onActivityResult(requestCode, resultCode, data);
                bodyFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 20) {
                bodyFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 14) {
                bodyFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 4) {
                headFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 2) {
                if (cardBean != null) {
                    cardBean = myCardModel.getCard(cardBean.getLocalId());
                }
                headFragment.onActivityResult(requestCode, resultCode, data);
            } else {
                // Other request codes, including 2017, watch the top menu's layout: below 1440 px
                // the menu and content offsets are reset to their full values, and the listener
                // removes itself only once the screen is paused or the panel collapsed, on API 16
                // and up.
                slideLayout.getTopMenuView().getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Logger.info("切换", "onGlobalLayout: " + slideLayout.getTopMenuView().getHeight());
                                if (slideLayout.getTopMenuView().getHeight() < 1440) {
                                    slideLayout.setMenuOffset(slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
                                    slideLayout.setContentOffset(ScreenUtils.getScreenWidth(mContext),
                                            ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight());
                                    slideLayout.setmOffsetY(ScreenUtils.getScreenHeight(mContext) - getStatusBarHeight()
                                            - slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(mContext)));
                                }
                                if (Build.VERSION.SDK_INT >= 16 && (paused || menuCollapsed)) {
                                    slideLayout.getTopMenuView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    Logger.info("切换", "removeOnGlobalLayoutListener: " + slideLayout.getTopMenuView().getHeight());
                                }
                            }
                        });
                // The head fragment gets the result only when the camera screen marked it with
                // start_mode_back; the body fragment always gets it.
                if (data != null && data.hasExtra("start_mode_back")) {
                    headFragment.onActivityResult(requestCode, resultCode, data);
                }
                bodyFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Back closes the side menu first, then reopens a collapsed panel outside edit mode, then in
     * edit mode with the panel collapsed opens or closes the discard dialog; otherwise it returns
     * the card's local id as updatedCardId and leaves.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu != null && (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())) {
            slidingMenu.showContent();
        } else if (!editMode && menuCollapsed) {
            slideLayout.open(true, slideListener);
        } else if (pendingAdds != null && editMode && menuCollapsed) {
            if (discardDialogShowing) {
                dismissDiscardDialog();
            } else {
                showDiscardDialog();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("updatedCardId", cardBean.getLocalId());
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.error("XXX", "onConfigurationChanged");
    }

    /**
     * Setup runs in a fixed order: the models must exist before readIntent looks up the card, and
     * the views before initSlidingMenu and initAnimAfterView use them. Message 2, posted by
     * readIntent, runs after onCreate returns, so the fragments are built once all views are set
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_card_detail);
        mContext = this;
        myCardModel = new MyCardModel(this);
        contactCardsModel = new ContactCardsModel(this);
        cardExtendModel = new CardExtendModel(this);
        findViews();
        readIntent();
        initSlidingMenu();
        initAnimAfterView();
        initTitleBar();
        if ("call".equals(operation)) {
            callCardPhone();
        }
    }

    /**
     * Detaches the panel, swaps in an empty layout and drops queued handler messages; nulling
     * slideLayout makes the handler ignore any message posted later, and the views are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CardCacheManager.clearCache(getApplication());
        Logger.info("问题a", "ondes: ");
        if (backgroundLayout != null && slideLayout != null) {
            backgroundLayout.removeView(slideLayout);
        }
        dismissProgressDialog();
        setContentView(R.layout.activity_null_view);
        handler.removeCallbacksAndMessages(null);
        titleBar = null;
        backgroundImage = null;
        animImage = null;
        headLayout = null;
        bodyLayout = null;
        scrollView = null;
        backgroundLayout = null;
        firstCreateCue = null;
        secondCue = null;
        mExtendsMark = null;
        slidingMenu = null;
        menuBackground = null;
        menuBackgroundButton = null;
        topContent = null;
        titleBarLayout = null;
        recyclerView = null;
        slideLayout = null;
        cardDataCallback = null;
        slideListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both bus subscriptions are dropped here and made again in onResume, so events only reach
        // a visible screen.
        if (eventSubscription != null && !eventSubscription.isDisposed()) {
            eventSubscription.dispose();
        }
        if (cardSubscription != null && !cardSubscription.isDisposed()) {
            cardSubscription.dispose();
        }
        // Page statistics are kept per kind of card: own, shared, online or other; onResume starts
        // the same page names.
        if (cardBean != null) {
            if (cardBean.isSelf()) {
                com.umeng.analytics.MobclickAgent.onPageEnd("MP01");
            } else if (!cardBean.isSelf() && cardBean.isShared()) {
                com.umeng.analytics.MobclickAgent.onPageEnd("CS01");
            } else if (!cardBean.isSelf() && cardBean.isOnline()) {
                com.umeng.analytics.MobclickAgent.onPageEnd("OP01");
            } else {
                com.umeng.analytics.MobclickAgent.onPageEnd("OP11");
            }
        } else {
            com.umeng.analytics.MobclickAgent.onPageEnd("OP11");
        }
        com.umeng.analytics.MobclickAgent.onPause(mContext);
        paused = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back offline with a pending front-image change repeats the out-of-date warning
        // from readIntent.
        if (cardBean != null && !NetworkUtils.isNetworkConnected(mContext) && containsField(cardBean, "front_image_url")
                && !StringUtils2.isBlank(cardBean.getServerId())) {
            ToastUtils.showToast(mContext, getResources().getString(R.string.ora_on_network));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus events with id 1000 close the side menu and 3000 open it, through messages 401 and
        // 402; they are listened for only when the side menu exists.
        if (slidingMenu != null) {
            eventSubscription = RxBus.getInstance().ofType(BaseEvent.class)
                    .subscribe(new Consumer<BaseEvent>() {
                        @Override
                        public void accept(BaseEvent baseEvent) throws Exception {
                            if (baseEvent != null && baseEvent instanceof BusEvent) {
                                BusEvent busEvent = (BusEvent) baseEvent;
                                if (busEvent.getId() == 1000L) {
                                    handler.sendEmptyMessage(401);
                                } else if (busEvent.getId() == 3000L) {
                                    handler.sendEmptyMessage(402);
                                }
                            }
                        }
                    });
        }

        cardSubscription = RxBus.getInstance().ofType(CardEvent.class)
                .subscribe(new Consumer<CardEvent>() {
                    @Override
                    public void accept(CardEvent cardEvent) throws Exception {
                        // Only update events for this card's local id are handled, and only
                        // operation 1 does anything.
                        if (cardEvent != null && cardBean != null && cardBean.getLocalId() > 0
                                && cardEvent.getCardId() == cardBean.getLocalId()) {
                            try {
                                switch (cardEvent.getOper()) {
                                    case 1: {
                                        CardInfo updated = myCardModel.getCard(cardBean.getLocalId());
                                        // The update-fields check reads the card before it is
                                        // replaced, so a pending front-image change makes message
                                        // 301 reload the images in both fragments.
                                        if (containsField(cardBean, "front_image_url")) {
                                            handler.sendEmptyMessage(301);
                                        }
                                        cardBean = updated;
                                        handler.sendEmptyMessage(302);
                                        // An extension count of exactly 1 shows the mark and
                                        // forces a reload of the first page of extensions.
                                        if (cardBean.getExtendCount() == 1) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateExtendsMark(cardBean.getExtendCount());
                                                    extendsUpdated = true;
                                                    loadExtends(0, 20, true);
                                                }
                                            });
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Logger.error(tag, "process card update error");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Logger.error(tag, "process rxbus error");
                    }
                });

        if (cardBean != null) {
            if (cardBean.isSelf()) {
                com.umeng.analytics.MobclickAgent.onPageStart("MP01");
            } else if (!cardBean.isSelf() && cardBean.isShared()) {
                com.umeng.analytics.MobclickAgent.onPageStart("CS01");
            } else if (!cardBean.isSelf() && cardBean.isOnline()) {
                com.umeng.analytics.MobclickAgent.onPageStart("OP01");
            } else {
                com.umeng.analytics.MobclickAgent.onPageStart("OP11");
            }
        } else {
            com.umeng.analytics.MobclickAgent.onPageStart("OP11");
        }
        com.umeng.analytics.MobclickAgent.onResume(mContext);
        paused = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting a finger on an area no child consumed hides the soft keyboard when some view has
        // focus.
        InputMethodManager im = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (event.getAction() == MotionEvent.ACTION_UP && getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null && im != null) {
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Layout manager that logs and swallows IndexOutOfBoundsException from layout, so a layout
     * pass over an item count that no longer matches the adapter does not crash the screen.
     */
    private class SafeStaggeredLayoutManager extends StaggeredGridLayoutManager {
        SafeStaggeredLayoutManager(int spanCount, int orientation) {
            super(spanCount, orientation);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Logger.info("problem", "meet a IOOBE in RecyclerView");
            }
        }
    }

    /**
     * Tap and long-press detector for list items; it never consumes events, and the hooks for tap
     * and long press do nothing here.
     */
    class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
        private RecyclerView recyclerView;
        private android.support.v4.view.GestureDetectorCompat gestureDetector;

        RecyclerItemTouchListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            gestureDetector = new android.support.v4.view.GestureDetectorCompat(recyclerView.getContext(), new ItemGestureListener());
        }

        public void onItemLongPress(RecyclerView.ViewHolder viewHolder) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            gestureDetector.onTouchEvent(e);
            return false;
        }

        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            gestureDetector.onTouchEvent(e);
        }

        private class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                    onItemLongPress(viewHolder);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
                    long currentClickTime = Calendar.getInstance().getTimeInMillis();
                    // ignore taps that arrive within a second of the previous one
                    if (currentClickTime - lastClickTime > 1000) {
                        lastClickTime = currentClickTime;
                        onItemClick(viewHolder);
                    }
                }
                return true;
            }
        }
    }

    /**
     * Cue and guide reactions to the panel being opened, closed or stopped, implemented by
     * slidePanelListener.
     */
    private interface SlidePanelListener {
        void onPanelOpen();

        void onPanelClose();

        void onPanelStop();
    }

    /**
     * Runs each numbered message on the activity; every case assumes a live activity with its
     * panel, and the check below drops messages once either is gone.
     */
    private static class CardDetailHandler extends Handler {
        private final WeakReference<NewCardDetailActivity> activityRef;

        public CardDetailHandler(NewCardDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewCardDetailActivity activity = activityRef.get();
            if (activity != null && activity.slideLayout != null) {
                switch (msg.what) {
                    // Message 2 builds the fragments for the card found or fetched, then either
                    // hides the panel for an auth-failed card or checks privacy, updates the mark
                    // and loads the first page.
                    case 2: {
                        activity.headFragment = CardDetailFragment2.newInstance(activity.cardBean, activity.fromServerId);
                        activity.headFragment.setSlidingMenu(activity.slidingMenu);
                        FragmentTransaction headTransaction = activity.getSupportFragmentManager().beginTransaction();
                        headTransaction.replace(R.id.linearlayout_head, activity.headFragment);
                        headTransaction.commit();
                        activity.bodyFragment = CardDetailFragment.newInstance(activity.cardBean, activity.fromServerId);
                        FragmentTransaction bodyTransaction = activity.getSupportFragmentManager().beginTransaction();
                        bodyTransaction.replace(R.id.linearlayout_body, activity.bodyFragment);
                        bodyTransaction.commit();
                        if ("fail".equals(activity.cardBean.getAuthStatus())) {
                            activity.hideMenuAndShrink();
                        } else {
                            activity.checkPrivateStatus();
                            activity.updateExtendsMark(activity.cardBean.getExtendCount());
                            activity.loadExtends(0, 20, true);
                        }
                        activity.updateTitleBarButtons();
                        // pendingSplit is set after loadExtends, so the split happens on a later
                        // database load, such as the one after the first list result.
                        activity.pendingSplit = true;
                        break;
                    }
                    case 3:
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.card_detail_more_save_contact_success));
                        break;
                    case 4:
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.save_failure));
                        break;
                    // Second step of the count refresh: asks for the type-28 count once the photo
                    // count is stored.
                    case 28:
                        activity.cardExtendModel.queryCountByType(activity.cardBean.getServerId(), 28, activity.cardDataCallback);
                        break;
                    case 100:
                        // After the friends were moved, they are re-pointed to the chosen card and
                        // the current card is deleted.
                        activity.recommendToFriend();
                        activity.moveFriendAndDelete();
                        break;
                    case 101:
                        ToastUtils.showToast(activity, R.string.send_fail);
                        break;
                    case 102:
                        activity.onPrivateUpdated();
                        break;
                    // Message 105 follows a server list load or a confirmed add sync: it hides the
                    // progress dialog, restores the full menu offset the first time data appears
                    // after a shrink, then builds or refreshes the list and updates the tip.
                    case 105:
                        activity.dismissProgressDialog();
                        if (activity.needAdjustMenu && activity.extendItems.size() > 0 && activity.menuOffsetState == 1) {
                            activity.slideLayout.setMenuOffset((activity.slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(activity.mContext)) * 140) / 40);
                            activity.slideLayout.setContentOffset(ScreenUtils.getScreenWidth(activity.mContext), ScreenUtils.getScreenHeight(activity.mContext) - activity.getStatusBarHeight());
                            activity.slideLayout.setmOffsetY(ScreenUtils.getScreenHeight(activity.mContext) - activity.getStatusBarHeight()
                                    - activity.slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(activity.mContext)));
                            activity.menuOffsetState = 0;
                            activity.needAdjustMenu = false;
                        }
                        // With no adapter yet the list is built only when online; otherwise
                        // nothing is drawn until a later message.
                        if (activity.adapter == null) {
                            if (NetworkUtils.isNetworkConnected(activity.mContext)) {
                                activity.initRecyclerView();
                            }
                        } else {
                            activity.refreshAdapter();
                        }
                        activity.updateTipText();
                        break;
                    // Message 106 follows an empty server result: the list is reloaded from the
                    // database and, once the guide has been seen, an empty list shrinks the menu
                    // to 40/140 of the head offset.
                    case 106:
                        activity.dismissProgressDialog();
                        activity.loadExtendsFromDb();
                        activity.refreshAdapter();
                        if (activity.needAdjustMenu && activity.extendItems.size() == 0 && activity.menuOffsetState == 0
                                && NewHandHelperPrefs.getFlag(activity, "personal_pager")) {
                            activity.slideLayout.setMenuOffset((activity.slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(activity.mContext)) * 40) / 140);
                            activity.slideLayout.setContentOffset(ScreenUtils.getScreenWidth(activity.mContext), ScreenUtils.getScreenHeight(activity.mContext) - activity.getStatusBarHeight());
                            activity.slideLayout.setmOffsetY(ScreenUtils.getScreenHeight(activity.mContext) - activity.getStatusBarHeight()
                                    - activity.slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(activity.mContext)));
                            activity.menuOffsetState = 1;
                            activity.needAdjustMenu = true;
                        }
                        activity.updateTipText();
                        break;
                    case 201:
                        if (!activity.isPublic) {
                            activity.hideMenuAndShrink();
                        }
                        break;
                    case 301:
                        // -1 is Activity.RESULT_OK, so both fragments handle this as a successful
                        // request-code-4 result and reload the card image.
                        activity.headFragment.onActivityResult(4, -1, null);
                        activity.bodyFragment.onActivityResult(4, -1, null);
                        break;
                    // Message 302 pushes the updated card into both fragments; an auth-failed card
                    // loses the panel, while a card not being recognized that is the user's own,
                    // or online with a non-zero private setting, gets the panel back and a rebuilt
                    // extension page.
                    case 302:
                        if (activity.cardBean != null) {
                            activity.headFragment.setCard(activity.cardBean);
                            activity.bodyFragment.setCardBeanAndPersonView(activity.cardBean, activity.isPublic);
                            if ("fail".equals(activity.cardBean.getAuthStatus())) {
                                activity.slideLayout.setDragEnable(false);
                                activity.slideLayout.getContentView().setVisibility(View.GONE);
                                break;
                            }
                            if (!activity.cardBean.isRecognizing() && (activity.cardBean.isSelf()
                                    || activity.cardBean.isOnline() && Long.valueOf(activity.cardBean.getPrivateSet()) != 0L)
                                    && activity.slideLayout.getContentView() != null) {
                                activity.slideLayout.setDragEnable(true);
                                activity.slideLayout.getContentView().setVisibility(View.VISIBLE);
                                // The shrunk offset is applied only once, for a panel that was
                                // hidden at start; for a 700 px head it is 700 * 40 / 140 = 200
                                // px.
                                if (activity.initialMenuPending) {
                                    activity.initialMenuPending = false;
                                    if (activity.cardBean.isSelf()) {
                                        activity.slideLayout.setMenuOffset(activity.cardHeadHeight * 40 / 140);
                                        activity.slideLayout.setContentOffset(ScreenUtils.getScreenWidth(activity.mContext),
                                                ScreenUtils.getScreenHeight(activity.mContext) - activity.getStatusBarHeight());
                                        activity.slideLayout.setmOffsetY(ScreenUtils.getScreenHeight(activity.mContext)
                                                - activity.getStatusBarHeight() - activity.slideLayout.getOffsetFor(ScreenUtils.getScreenWidth(activity.mContext)));
                                        activity.menuOffsetState = 1;
                                        activity.needAdjustMenu = true;
                                    }
                                }
                                if (activity.cardBean.isSelf()) {
                                    activity.showFirstCueFade(activity.createNewCard);
                                }
                                activity.initPersonalPage();
                            }
                        }
                        break;
                    // Final step of a remote delete: returns the card under deletedCard and
                    // finishes.
                    case 303: {
                        activity.dismissLoadingDialog();
                        Intent intent = new Intent();
                        intent.putExtra("deletedCard", activity.cardBean);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                        break;
                    }
                    case 401:
                        activity.slidingMenu.showContent();
                        break;
                    case 402:
                        activity.slidingMenu.showMenu();
                        break;
                    case 403:
                        activity.dismissProgressDialog();
                        break;
                    case 478:
                        ToastUtils.showToast(activity, R.string.extend_personalpage_publish_fail);
                        break;
                    case 479:
                        ToastUtils.showToast(activity, R.string.extend_personalpage_publish_success);
                        break;
                    case 983:
                        ToastUtils.showToast(activity, R.string.extend_personalpage_loading_fail_text);
                        break;
                    // Both count limits share one toast; message 984 is for videos and 985 for
                    // photos.
                    case 984:
                        ToastUtils.showToast(activity, R.string.extend_personalpage_countover);
                        break;
                    case 985:
                        ToastUtils.showToast(activity, R.string.extend_personalpage_countover);
                        break;
                    case 986:
                        // Sends the queued deletes and the whole reordered list in one call. It
                        // also sets extendsSyncing, which makes the next sync result clear
                        // pendingAdds.
                        activity.extendsSyncing = true;
                        activity.cardExtendModel.syncExtends(activity.cardBean.getServerId(), activity.pendingDeletes,
                                activity.extendItems, activity.cardDataCallback);
                        break;
                    case 987:
                        // Friends are notified once per publish that carried deletes or a reorder;
                        // clearing both flags keeps later sync results from notifying again.
                        if (!activity.pendingDeleteSync && !activity.pendingOrderSync) {
                            break;
                        }
                        activity.cardExtendModel.updateFriendsStatus(activity.cardBean.getServerId(), activity.cardDataCallback);
                        activity.pendingDeleteSync = false;
                        activity.pendingOrderSync = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns CardExtendModel results into activity changes. onResult handles the request failures
     * for the list (7) and publish steps (23, 26) and then hides the progress dialog via 403;
     * onError carries the data results.
     */
    private static class CardDataCallback implements ResultCallback {
        private final WeakReference<NewCardDetailActivity> activityRef;

        public CardDataCallback(NewCardDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResult(int statusCode, JsonResponseUtil.ErrorInfo error, Object data) {
            NewCardDetailActivity activity = activityRef.get();
            if (activity != null) {
                switch (statusCode) {
                    case 7:
                        // An empty list result drops the snapshot and reloads from the database,
                        // and message 106 then adjusts the menu for an empty list.
                        if (data != null && ((List) data).size() == 0) {
                            activity.cachedExtends.clear();
                            activity.loadExtendsFromDb();
                            activity.handler.sendEmptyMessage(106);
                        }
                        break;
                    case 23:
                        // A failed count or sync during a publish shows the publish-failed toast;
                        // publishing is cleared in both cases so save can be tapped again.
                        if (activity.publishing) {
                            activity.handler.sendEmptyMessage(478);
                        }
                        activity.publishing = false;
                        break;
                    case 26:
                        if (activity.publishing) {
                            activity.handler.sendEmptyMessage(478);
                        }
                        activity.publishing = false;
                        break;
                    default:
                        break;
                }
                activity.handler.sendEmptyMessage(403);
            }
        }

        @Override
        public void onError(int statusCode, Object data) {
            NewCardDetailActivity activity = activityRef.get();
            if (activity != null) {
                switch (statusCode) {
                    case 7:
                        // The snapshot is cleared and rebuilt by the database load; if the load
                        // did not append one because the flag was already set, the current items
                        // are copied in so a discard still has something to restore.
                        activity.cachedExtends.clear();
                        activity.loadExtendsFromDb();
                        if (activity.cachedExtends.size() == 0 && activity.extendItems.size() > 0) {
                            activity.cachedExtends.addAll(activity.extendItems);
                        }
                        // A load-more request is closed out here; the footer is hidden and the end
                        // of data is detected.
                        if (activity.isLoadingMore()) {
                            activity.handleLoadResult(data);
                        }
                        activity.handler.sendEmptyMessage(105);
                        break;
                    case 22:
                        Logger.info("通知好友", "success ");
                        break;
                    case 23: {
                        // [0]: items now on the server, [1]: items synced in this request
                        int[] counts = (int[]) data;
                        // Only a sync of the add queue whose synced count equals the queue size
                        // clears it; a partial sync leaves the queue for the next attempt.
                        if (activity.pendingType == PENDING_ADD && activity.pendingAdds.size() != 0
                                && counts[1] == activity.pendingAdds.size()) {
                            activity.pendingAdds.clear();
                            activity.pendingType = PENDING_NONE;
                            activity.handler.sendEmptyMessage(105);
                        }
                        // The split queue is cleared the same way, by matching the synced count.
                        if (activity.pendingType == PENDING_SPLIT && activity.nonPublicExtends.size() != 0
                                && counts[1] == activity.nonPublicExtends.size()) {
                            activity.nonPublicExtends.clear();
                            activity.pendingType = PENDING_NONE;
                        }
                        // A publish is confirmed when the server holds exactly the local list and
                        // synced as many deletes as were queued: 12 items with 3 deletes means
                        // counts of 12 and 3. Fewer than 20 items then tops the list up from
                        // offset 12 with 8 more; otherwise the snapshot is rebuilt from the
                        // database.
                        if (counts[0] == activity.extendItems.size() && counts[1] == activity.pendingDeletes.size()) {
                            if (activity.publishing) {
                                activity.handler.sendEmptyMessage(479);
                                activity.publishing = false;
                                activity.exitEditMode();
                            }
                            activity.pendingDeletes.clear();
                            activity.pendingType = PENDING_NONE;
                            if (activity.extendItems.size() < 20) {
                                activity.loadExtends(activity.extendItems.size(), 20 - activity.extendItems.size(), false);
                            } else {
                                activity.cachedExtends.clear();
                                activity.loadExtendsFromDb();
                                activity.handler.sendEmptyMessage(105);
                            }
                        }
                        // Posted after every sync result; message 987 decides whether friends need
                        // to be told.
                        if (activity.handler != null) {
                            activity.handler.sendEmptyMessage(987);
                        }
                        // extendsSyncing is set by message 986 and cleared here, so only the
                        // result that follows a publish also empties pendingAdds.
                        if (activity.extendsSyncing && activity.pendingAdds != null) {
                            activity.pendingAdds.clear();
                            activity.extendsSyncing = false;
                        }
                        break;
                    }
                    // Result of the queryCount call made by publishChanges. Every item gets status
                    // 1 (public: the bean's level, which getPermission reads; items are saved with
                    // 2) and a 1-based order equal to its list position (the bean's status, sent as
                    // sort), so the third item gets order 3. Message 986 then sends the deletes and
                    // this renumbered list in one request.
                    case 26:
                        if (((Integer) data).intValue() == 0) {
                            activity.extendItems.size();
                        }
                        if (activity.extendItems != null && activity.extendItems.size() > 0) {
                            activity.pendingOrderSync = true;
                            for (int i = 0; i < activity.extendItems.size(); i++) {
                                activity.extendItems.get(i).setLevel(1);
                                activity.extendItems.get(i).setStatus(i + 1);
                            }
                        }
                        if (activity.handler != null) {
                            activity.handler.sendEmptyMessage(986);
                        }
                        break;
                    case 27:
                        // Stores the photo count and posts message 28, which asks for the video
                        // count.
                        activity.imageCount = (Integer) data;
                        activity.handler.sendEmptyMessage(28);
                        break;
                    case 28:
                        activity.videoCount = (Integer) data;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
