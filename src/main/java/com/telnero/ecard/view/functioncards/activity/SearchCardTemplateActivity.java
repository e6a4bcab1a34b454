/*
 * Runs a search screen for card templates of the card type passed in the intent, taking typed or
 * spoken queries and showing the matching templates as a vertical stack of cards. Typed text first
 * drives a suggestion request whose results fill the hot-word list; pressing Enter, picking a
 * suggestion or finishing a voice query starts queryTemplateCount, which asks the server for a
 * match count and then chains into requestTemplatesAndShow or, with flag true, into
 * requestRelatedTemplates, all appending to the shared mTemplateLists before refreshTemplateList
 * picks the status text and list. A weakly referenced Handler cycles the bottom tip list and ends
 * voice input. Flags such as tipShown, resultShown, isVoice and isHotItemClicked are shared by the
 * text watcher, keyboard listener and voice callbacks and decide which views each shows.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.iflytek.cloud.SpeechError;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.ifly.voice.VoicePermissionDialog;
import com.telnero.ecard.framework.util.AnimationUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.OraEditText;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.search.OraVoiceSearchView;
import com.telnero.ecard.framework.view.stackcardlist.StackCardList;
import com.telnero.ecard.framework.view.stackcardlist.StackCardListLayoutManager;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.functioncards.AssociativeWordInfo;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.view.functioncards.StackCardAnimator;
import com.telnero.ecard.view.functioncards.Utils.EditTextUtils;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.adapter.HotWordListAdapter;
import com.telnero.ecard.view.functioncards.adapter.SearchTipListAdapter;
import com.telnero.ecard.view.functioncards.adapter.TemCardListAdapter;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.home.CardType;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音搜索卡片模板详情
 */
public class SearchCardTemplateActivity extends SwipeBackBaseActivity implements View.OnClickListener, TemCardListAdapter.OnItemClickListener {

    private static final String TAG = "SearchCardTemplate";

    /**
     * Holds the activity only through a WeakReference so queued or delayed messages do not keep a
     * finished activity reachable; once the reference is cleared every message is ignored.
     */
    private static class SearchHandler extends Handler {
        WeakReference<SearchCardTemplateActivity> activityRef;

        public SearchHandler(SearchCardTemplateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SearchCardTemplateActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Sent by onEndOfSpeech and onPause; stops recording and then restores either
                    // the tip views or the result list. onVolumeChanged removes a copy that is
                    // still queued whenever sound is heard.
                    case MSG_VOICE_TIMEOUT:
                        activity.mVoiceSearchView.stopVoice();
                        activity.restoreTip();
                        break;
                    // Lazily creates the tip adapter over searchTips and refreshes it without any
                    // animation.
                    case 2:
                        if (activity.mTipAdapter == null) {
                            activity.mTipAdapter = new SearchTipListAdapter(activity.mContext, activity.searchTips);
                            activity.mTipListView.setAdapter(activity.mTipAdapter);
                        }
                        activity.mTipAdapter.notifyDataSetChanged();
                        break;
                    // 刷新底部tip并播放移出动画
                    case REFRESH_TIP:
                        // While results are shown the loop ends here: no SHOW_TIP is queued, so
                        // the tips stay still until showTip or loadSearchTips posts REFRESH_TIP
                        // again.
                        if (!activity.resultShown) {
                            // pickRandomTips clears and refills the same searchTips list object
                            // rather than replacing it, and does nothing when the pool is empty.
                            activity.pickRandomTips();
                            // The out and in layout animations are built once and reused; a delay
                            // of 0.2f starts each row a fifth of the animation duration after the
                            // previous one, giving a staggered slide.
                            if (activity.outAnimation == null) {
                                activity.outAnimation = new LayoutAnimationController(AnimationUtils.loadAnimation(activity.mContext, R.anim.activity_search_from_left_out));
                                activity.outAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
                                activity.outAnimation.setDelay(0.2f);
                            }
                            if (activity.mTipAdapter == null) {
                                activity.mTipAdapter = new SearchTipListAdapter(activity.mContext, activity.searchTips);
                                activity.mTipListView.setAdapter(activity.mTipAdapter);
                            }
                            activity.mTipAdapter.notifyDataSetChanged();
                            activity.mTipListView.setLayoutAnimation(activity.outAnimation);
                            activity.mTipListView.startLayoutAnimation();
                            // One loop lasts 9000 ms: 8000 ms from here to SHOW_TIP, then 1000 ms
                            // from SHOW_TIP back to REFRESH_TIP, which picks a new set and slides
                            // it out again.
                            this.sendEmptyMessageDelayed(SHOW_TIP, 8000);
                        }
                        break;
                    // 播放底部tip移入动画
                    case SHOW_TIP:
                        // Unlike REFRESH_TIP this case does not check resultShown, but it always
                        // hands control back to REFRESH_TIP, which does, so the loop stops within
                        // one more step.
                        if (activity.inAnimation == null) {
                            activity.inAnimation = new LayoutAnimationController(AnimationUtils.loadAnimation(activity.mContext, R.anim.activity_search_from_right_in));
                            activity.inAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
                            activity.inAnimation.setDelay(0.2f);
                        }
                        if (activity.mTipAdapter == null) {
                            activity.mTipAdapter = new SearchTipListAdapter(activity.mContext, activity.searchTips);
                            activity.mTipListView.setAdapter(activity.mTipAdapter);
                        }
                        activity.mTipListView.setLayoutAnimation(activity.inAnimation);
                        activity.mTipListView.startLayoutAnimation();
                        this.sendEmptyMessageDelayed(REFRESH_TIP, 1000);
                        break;
                }
            }

        }
    }

    /**
     * Assigned to this activity in onCreate; used as the Context for adapters, intents, resources
     * and toasts.
     */
    private Context mContext;
    private FunctionCardsModel mFunctionCardsModel;
    /**
     * Replaced by each showLoading call, so dismissLoading only dismisses the most recently shown
     * dialog.
     */
    private Dialog mLoadingDialog;
    /**
     * Created in onCreate; the tip loop and the voice timeout both run through this one handler,
     * and onDestroy removes all its messages.
     */
    private SearchHandler mHandler;

    /**
     * Message codes for SearchHandler. REFRESH_TIP and SHOW_TIP alternate to form the tip loop,
     * and code that restarts or stops the loop removes both together.
     */
    private static final int MSG_VOICE_TIMEOUT = 1;
    private static final int REFRESH_TIP = 1006;
    private static final int SHOW_TIP = 1007;

    /**
     * Mode value for setLayoutMode; any other value selects the horizontal configuration.
     */
    private static final int VERTICAL = 1;

    /**
     * Values for the type argument of loadHotWords: HOT asks with isre=1 and stores the result as
     * mDefaultHotWords, CUSTOM sends the typed text as description and shows the matches at once.
     */
    private static final String HOTWORD_TYPE_HOT = "1001";
    private static final String HOTWORD_TYPE_CUSTOM = "1002";

    /**
     * 当前卡片类型
     */
    private int mCardType;
    /**
     * Refreshed from the layout manager whenever the scroll state changes; a current position of 0
     * brings the voice button and status text back.
     */
    private int mCurrentPosition;
    private int mFirstVisiblePosition;
    private int mLastVisiblePosition;

    /**
     * mSourceView is animated between the expanded bounds in mSourceRect and the collapsed bounds
     * of the search frame in mSearchFrameRect.
     */
    private View mSourceView;
    private View mSearchFrame;
    private View mVoiceLayout;
    // 底部tipView
    private View mTipLayout;
    private TextView mNoResult1;
    private TextView mNoResult2;
    private TextView mNoResult3;
    private OraEditText mSearchEdit;
    private OraVoiceSearchView mVoiceSearchView;
    private View mCancelButton;
    private View mTakePotoTip;
    private View mVoiceTip;
    private View mVoiceSearch;
    // 底部tipListView
    private ListView mTipListView;
    // 热词listView
    private ListView mHotwordListView;

    private View mResultLayout;

    /**
     * Stacked card list showing the templates; its layout manager and adapter are set up by
     * setLayoutMode and rebuilt for each result set.
     */
    private StackCardList mTemCardListVw;
    private TemCardListAdapter mTemAdapter;
    private StackCardListLayoutManager mLayoutManager;
    private SearchTipListAdapter mTipAdapter;
    private HotWordListAdapter mHotWordAdapter;

    private LayoutAnimationController outAnimation;
    private LayoutAnimationController inAnimation;

    // 是否已保存坐标
    private boolean coordsSaved = false;
    // 是否显示底部tipView
    private boolean tipShown = true;
    // 是否展示数据
    private boolean resultShown = false;
    // 当前类型是否无结果
    private boolean mOneResult = false;
    // 是否点击热词
    private boolean isHotItemClicked = false;
    // 是否语音输入
    private boolean isVoice = false;
    /**
     * Highest volume seen since onStartSpeech reset it to 0; for error code 10118 a value above 5
     * swaps the generic toast for R.string.no_sound.
     */
    private int maxVolume = 0;
    /**
     * Both rectangles are filled once by saveCoordinates and then serve as the start and end
     * bounds of the 500 ms animations in showTip and hideTip.
     */
    private Rect mSearchFrameRect = new Rect();
    private Rect mSourceRect = new Rect();

    /**
     * expandedParams pins the view at its measured left and top with the source's right margin;
     * collapsedParams copies the search frame's margins. Both stay null until saveCoordinates
     * first runs, which is why showTip and hideTip call it before using them.
     */
    private RelativeLayout.LayoutParams expandedParams;
    private RelativeLayout.LayoutParams collapsedParams;

    /**
     * Bus subscription for CardCloseEvent; replaced on every onResume and disposed in onDestroy.
     */
    private Disposable mSubscription;

    /**
     * showTip treats a null or empty list as having no results and then brings back the tip and
     * voice views even when the text is not blank.
     */
    private ArrayList<WalletTemplateBean> mCachedTemplateLists = new ArrayList<>();
    /**
     * Shared result buffer: cleared at the start of a primary search and by text edits, then
     * appended to by parseTemplates across the primary and related requests, so after one search
     * chain it can hold templates of both. onItemClick indexes into it.
     */
    private List<WalletTemplateBean> mTemplateLists = new ArrayList<>();

    // 热词列表
    private List<AssociativeWordInfo> mHotWords = new ArrayList<>();

    // 默认热词列表
    private List<AssociativeWordInfo> mDefaultHotWords = new ArrayList<>();
    // 底部tip列表
    private List<String> searchTips;
    /**
     * Every tip phrase from the server, split on '/'; pickRandomTips may append repeated entries
     * to reach five, and that padding stays for later calls.
     */
    private List<String> tipPool;
    /**
     * Last keyboard state reported by the keyboard listener.
     */
    private boolean keyboardShown = false;

    /**
     * Falls back to -1 when the extra is missing; queryTemplateCount then sends -1 as the cardtype
     * and getRelatedCardTypes takes its default branch of all seven codes.
     */
    private void readIntentCardType() {
        mCardType = getIntent().getIntExtra("function_card_bean_type", -1);
    }

    /**
     * Looks up the views and wires their listeners; it must run after setContentView, since every
     * findViewById here depends on the inflated layout.
     */
    private void initViews() {
        View layout = findViewById(R.id.space);
        // Touches on the empty space hide the keyboard but return false, so the event still
        // continues through the normal touch handling.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "layout onTouch: ");
                hideKeyboard();
                return false;
            }
        });
        mSourceView = findViewById(R.id.source);
        mSearchFrame = findViewById(R.id.search_frame);
        mVoiceSearchView = new OraVoiceSearchView(this, layout, false);
        mSearchEdit = (OraEditText) findViewById(R.id.card_search_edit);
        mHotwordListView = (ListView) findViewById(R.id.hotword_listview);
        mHotwordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before setText so afterTextChanged skips its own handling once; this
                // listener runs the search itself and does not want a suggestion request as well.
                isHotItemClicked = true;
                String keyword = mHotWords.get(position).getDescription();
                mHotWords.get(position).getCardType();
                mSearchEdit.setText(keyword);
                mSearchEdit.setSelection(keyword.length());
                mHotwordListView.setVisibility(View.GONE);
                // Runs the primary search (flag false) for the chosen suggestion's text.
                queryTemplateCount(keyword,false);

            }
        });
        mTipLayout = findViewById(R.id.tip_layout);
        mTipListView = (ListView) findViewById(R.id.search_tip_listView);

        mTakePotoTip = findViewById(R.id.search_prompt_information_txt);
        mVoiceTip = findViewById(R.id.voice_tip);
        mVoiceLayout = findViewById(R.id.voice_layout);
        mVoiceSearch = findViewById(R.id.voice_search_image);
        mSearchEdit.addTextChangedListener(searchTextWatcher);
        EditTextUtils.setup(mSearchEdit);
        mSearchEdit.setOnKeyListener(keyListener);
        mSearchEdit.setOnKeyboardChangedListener(keyboardListener);
        mCancelButton = findViewById(R.id.card_search_cancel);
        mCancelButton.setOnClickListener(this);
        // Registers this activity with the voice view; onDestroy calls initDate(null) before
        // stopping voice input.
        mVoiceSearchView.initDate(this);
        mVoiceSearchView.setVoiceSearchActionListener(voiceListener);

        mResultLayout = findViewById(R.id.result_container);
        mNoResult1 = (TextView) findViewById(R.id.iv_no_result_text1);
        mNoResult2 = (TextView) findViewById(R.id.iv_no_result_text2);
        mNoResult3 = (TextView) findViewById(R.id.iv_no_result_text3);
        mTemCardListVw = (StackCardList) findViewById(R.id.stackcardlist);
        mTemCardListVw.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mTemCardListVw.setHasFixedSize(true);
        mTemCardListVw.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // scrollThreshold keeps its default 0, so any non-zero vertical delta counts as
            // significant.
            int scrollThreshold;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mFirstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                mLastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                mCurrentPosition = mLayoutManager.getCurrentPosition();
                // Back at the top card, the voice button and status text come back after the
                // scroll settles.
                if(mCurrentPosition == 0){
                    mVoiceLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isSignificantDelta = Math.abs(dy) > scrollThreshold;
                if (isSignificantDelta) {
                    // Only downward scrolls (dy > 0) hide them; scrolling back up leaves them
                    // hidden until the scroll state changes while at position 0.
                    if (dy > 0) {
                        // 向下滚动时隐藏语音和结果提示
                        mVoiceLayout.setVisibility(View.GONE);
                        mResultLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        mLayoutManager = new StackCardListLayoutManager(mContext);
        // Runs on every global layout pass of the space view, so the record image is shown again
        // after any relayout while the tip view is up.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //显示语音按钮
                        if (tipShown) {
                            mVoiceSearchView.showRecordImage();
                        }

                    }
                });

    }

    /**
     * Fills searchTips with five entries at distinct pool indices chosen at random. With fewer
     * than five phrases the pool is first padded with random copies of its own entries; e.g. a
     * pool of 2 grows to 5 entries, three of them repeats, and all five indices 0..4 are then
     * taken in random order. With more than five, a clashing index is simply drawn again.
     */
    private void pickRandomTips() {
        // With no phrases yet, searchTips is left unchanged.
        if (tipPool == null || tipPool.isEmpty()) {
            return;
        }
        if (searchTips == null) {
            searchTips = new ArrayList<>();
        } else {
            searchTips.clear();
        }
        // Indices chosen so far in this call; only the first i slots are compared against a new
        // draw.
        int[] random = new int[5];
        if (5 > tipPool.size()) {
            int old_count = tipPool.size();
            for (int i = 0; i < 5 - old_count; ++i) {
                tipPool.add(tipPool.get((int) (Math.random() * tipPool.size())));
            }
        }
        for (int i = 0; i < 5; i++) {
            boolean repectNum = true;
            // Draws again until the index differs from all earlier picks; this ends because the
            // pool now has at least five entries.
            while (repectNum) {
                int temp = (int) (Math.random() * tipPool.size());
                repectNum = false;
                for (int j = 0; j < i; j++) {
                    if (random[j] == temp) {
                        repectNum = true;
                        break;
                    }
                }
                if (!repectNum) {
                    random[i] = temp;
                    searchTips.add(tipPool.get(temp));
                    Logger.debug(TAG, "random: " + temp + "--search_tips[random]:  " + searchTips);
                }
            }
        }
    }

    //显示热词
    private void showHotWords() {
        // Shows the default suggestions with an empty highlight string; mDefaultHotWords is filled
        // by the HOT request from onResume, so it can still be empty on an early call.
        mHotwordListView.setVisibility(View.VISIBLE);
        if (mHotWordAdapter == null) {
            mHotWordAdapter = new HotWordListAdapter(mContext, mDefaultHotWords, "");
            mHotwordListView.setAdapter(mHotWordAdapter);
        } else {
            mHotWordAdapter.setData(mDefaultHotWords, "");
            mHotWordAdapter.notifyDataSetChanged();
        }
    }

    //显示语音搜索
    private void showVoiceTip() {
        // Brings back the animated record button together with the voice hint text.
        mVoiceSearchView.showRecordImageAni();
        mVoiceTip.setVisibility(View.VISIBLE);
    }

    /**
     * Passes start mode 0 and the current card type to the camera screen, started through
     * mContext.
     */
    private void openCamera() {
        Intent intent = new Intent(mContext, FunctionCardCameraActivity.class);
        intent.putExtra("function_card_start_mode", 0);
        intent.putExtra("function_card_type", mCardType);
        mContext.startActivity(intent);
    }

    /**
     * Called once voice recording is allowed to start. The search frame is hidden only when there
     * is non-blank text; the tip view is hidden if it is up, otherwise the result list is.
     */
    private void hideSearchViews() {
        mCancelButton.setVisibility(View.GONE);
        mSourceView.setVisibility(View.GONE);
        mVoiceTip.setVisibility(View.GONE);
        if (mSearchEdit.getText().toString().trim().length() > 0) {
            mSearchFrame.setVisibility(View.GONE);

        }
        if (tipShown) {
            mTipLayout.setVisibility(View.GONE);
        } else {
            mTemCardListVw.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses the cancel, source and frame part of hideSearchViews; the frame returns only with
     * non-blank text, the same condition under which it was hidden.
     */
    private void restoreBack() {
        Logger.info(TAG, "restoreBack");
        mCancelButton.setVisibility(View.VISIBLE);
        mSourceView.setVisibility(View.VISIBLE);
        if (mSearchEdit.getText().toString().trim().length() > 0) {
            mSearchFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Captures the current on-screen bounds of the source view and the search frame, so it only
     * gives useful values after layout; the first call wins because coordsSaved blocks every later
     * one.
     */
    private void saveCoordinates() {
        Logger.info(TAG, "saveCoord");
        if (!coordsSaved) {
            coordsSaved = true;
            mSourceRect.left = mSourceView.getLeft();
            mSourceRect.top = mSourceView.getTop();
            mSourceRect.right = mSourceView.getRight();
            mSourceRect.bottom = mSourceView.getBottom();
            mSearchFrameRect.left = mSearchFrame.getLeft();
            mSearchFrameRect.right = mSearchFrame.getRight();
            mSearchFrameRect.top = mSearchFrame.getTop();
            mSearchFrameRect.bottom = mSearchFrame.getBottom();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The expanded params reproduce the source view's current position as margins, so
            // applying them after a bounds change keeps it at that spot on the next layout pass.
            layoutParams.leftMargin = mSourceView.getLeft();
            layoutParams.topMargin = mSourceView.getTop();
            layoutParams.rightMargin = ((RelativeLayout.LayoutParams) mSourceView
                    .getLayoutParams()).rightMargin;
            expandedParams = layoutParams;
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams1.leftMargin = ((RelativeLayout.LayoutParams) mSearchFrame
                    .getLayoutParams()).leftMargin;
            layoutParams1.topMargin = ((RelativeLayout.LayoutParams) mSearchFrame
                    .getLayoutParams()).topMargin;
            layoutParams1.rightMargin = ((RelativeLayout.LayoutParams) mSearchFrame
                    .getLayoutParams()).rightMargin;
            collapsedParams = layoutParams1;
        }
    }

    /**
     * Restarts the tip loop and restores the cancel and source views. With blank text it switches
     * to the expanded, centred state: with show true the source view animates over 500 ms from the
     * collapsed to the expanded rectangle, otherwise it jumps there only when its bounds differ.
     * With non-blank text the tip views return only when the cached list is empty.
     */
    private void showTip(boolean show) {
        Logger.error(TAG, "showTip text : " + mSearchEdit.getText().toString().trim() + " ,showAnimation : " + show);
        // Removing both codes before posting keeps a single loop running; without this each call
        // would start another parallel REFRESH/SHOW chain.
        mHandler.removeMessages(REFRESH_TIP);
        mHandler.removeMessages(SHOW_TIP);
        mHandler.sendEmptyMessage(REFRESH_TIP);
        restoreBack();
        if (mSearchEdit.getText().toString().trim().length() == 0) {
            // Bounds and expandedParams must exist before they are used below, and this fills them
            // on the first call.
            saveCoordinates();
            mTipLayout.setVisibility(View.VISIBLE);
            mVoiceTip.setVisibility(View.VISIBLE);
            mSourceView.setVisibility(View.VISIBLE);
            mSearchFrame.setVisibility(View.GONE);
            mSearchEdit.setGravity(Gravity.CENTER);
            mSourceView.setLayoutParams(expandedParams);
            tipShown = true;
            if (show) {
                ValueAnimator localValueAnimator = AnimationUtil.createBoundsAnimator(mSourceView,
                        mSearchFrameRect,
                        mSourceRect, 500, expandedParams);
                localValueAnimator.start();
            } else {
                if (mSourceView.getLeft() != mSourceRect.left ||
                        mSourceView.getTop() != mSourceRect.top ||
                        mSourceView.getRight() != mSourceRect.right ||
                        mSourceView.getBottom() != mSourceRect.bottom) {
                    // Setting the bounds moves the view at once; setLayoutParams then makes the
                    // next layout pass keep that position.
                    mSourceView.setLeft(mSourceRect.left);
                    mSourceView.setRight(mSourceRect.right);
                    mSourceView.setTop(mSourceRect.top);
                    mSourceView.setBottom(mSourceRect.bottom);
                    mSourceView.setLayoutParams(expandedParams);
                }
            }
        } else {
            if (mCachedTemplateLists == null || mCachedTemplateLists.size() == 0) {
                tipShown = true;
                mTipLayout.setVisibility(View.VISIBLE);
                mVoiceTip.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showNoResultState(int what) {
        mResultLayout.setVisibility(View.VISIBLE);
        Logger.info(TAG, "setTextError what : " + what);
        mNoResult1.setText("");
        mNoResult1.setVisibility(View.VISIBLE);
        mNoResult3.setVisibility(View.GONE);
        switch (what) {
            case NET_NO_FILE_MSG: {
                // The string resource is a format pattern; its placeholder gets the raw, untrimmed
                // edit text.
                String notFound = String.format(getResources().getString(R.string.search_template_tip2), mSearchEdit.getText().toString());
                mNoResult1.setVisibility(View.GONE);
                mNoResult3.setVisibility(View.VISIBLE);
                mNoResult3.setText(notFound);
                showTakePhotoPrompt(
                        getResources().getString(R.string.search_result_prompt_info1), "");
                break;
            }
            case NET_GET_MSG_SUCC:
                mNoResult1.setText(getResources().getString(R.string.search_template_tip1));
                showTakePhotoPrompt(
                        getResources().getString(R.string.search_result_prompt_info2), "");
                break;
            case CARD_NUM_LIMITED: {
                String tip = null;
                String mCardTypeStr = null;
                // Any type other than flight or hotel, including -1, is labelled as a membership
                // card.
                if (mCardType == FunctionCardType.FLIGHT_CARD.toInt()) {
                    mCardTypeStr = "航旅卡";
                } else if (mCardType == FunctionCardType.HOTEL_CARD.toInt()) {
                    mCardTypeStr = "酒店卡";
                } else {
                    mCardTypeStr = "会员卡";
                }
                // The argument is the type label, a quote and the query; the closing quote is
                // appended after String.format. E.g. for a hotel card and the query spa the
                // argument is the hotel label followed by "spa, and the final quote lands at the
                // very end of the formatted text.
                tip = String.format(getResources().getString(R.string.search_template_tip3), mCardTypeStr + "\"" + mSearchEdit.getText().toString()) + "\"";
                mNoResult1.setText(tip);
                showTakePhotoPrompt(
                        getResources().getString(R.string.search_result_prompt_info3), "");
                break;
            }
            case NET_GET_MSG_SUCC_NO_FAVORITE:
                mNoResult1.setVisibility(View.GONE);
                showTakePhotoPrompt(
                        mContext.getResources().getString(R.string.search_result_prompt_info7), "");
                break;
            default:
                break;
        }
    }

    /**
     * Builds a comma-separated cardtype filter of other card families: flight or hotel get the
     * other six codes, membership gets only the flight and hotel codes, and any other value, such
     * as the 0 passed by loadHotWords, gets all seven.
     */
    private String getRelatedCardTypes(int cardType) {
        Logger.info(TAG, "getCardType cardType : " + mCardType);
        String cardTypeStr = null;

        if (cardType == CardType.FLIGHT_CARD.getCode()) {
            cardTypeStr = CardType.HOTEL_CARD.getCode() + "," + CardType.CATE_CARD.getCode()
                    + "," + CardType.GYM_CARD.getCode() + "," + CardType.SHOPPING_CARD.getCode()
                    + "," + CardType.HEALTH_CARD.getCode() + "," + CardType.MEMBERSHIP_CARD.getCode();

        }
        else if (cardType == CardType.HOTEL_CARD.getCode()) {
            cardTypeStr = CardType.FLIGHT_CARD.getCode() + "," + CardType.CATE_CARD.getCode()
                    + "," + CardType.GYM_CARD.getCode() + "," + CardType.SHOPPING_CARD.getCode()
                    + "," + CardType.HEALTH_CARD.getCode() + "," + CardType.MEMBERSHIP_CARD.getCode();
        }
        else if (cardType == CardType.MEMBERSHIP_CARD.getCode()) {
            cardTypeStr = CardType.FLIGHT_CARD.getCode() + "," + CardType.HOTEL_CARD.getCode();
        }
        else {
            cardTypeStr = CardType.FLIGHT_CARD.getCode() + "," + CardType.HOTEL_CARD.getCode() + "," + CardType.CATE_CARD.getCode()
                    + "," + CardType.GYM_CARD.getCode() + "," + CardType.SHOPPING_CARD.getCode() + "," + CardType.HEALTH_CARD.getCode()
                    + "," + CardType.MEMBERSHIP_CARD.getCode();
        }
        Logger.info(TAG, "getCardType cardTypeStr : " + cardTypeStr);
        return cardTypeStr;
    }

    /**
     * 显示拍照提示
     *
     * @param promptInforInfo
     */
    private void showTakePhotoPrompt(final String promptInforInfo, String tag) {
        // Cleared first because everything below only appends; the callers here all pass an empty
        // tag.
        mNoResult2.setText("");
        // The span covers the whole link string, is drawn in the orange colour without underline,
        // and records event MM0103 before opening the camera.
        ClickableSpan takePhotoSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Logger.info(TAG, "onClick");
                MobclickAgent.onEvent(SearchCardTemplateActivity.this, "MM0103");
                openCamera();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.public_orange));
                ds.setUnderlineText(false);
            }
        };
        String CAMERA_ON = getResources().getString(R.string.search_result_take_pic_content);
        SpannableString takePhotoSpanString = new SpannableString(CAMERA_ON);

        takePhotoSpanString.setSpan(takePhotoSpan, 0, takePhotoSpanString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNoResult2.append(new SpannableString(promptInforInfo));
        mNoResult2.append(takePhotoSpanString);
        mNoResult2.append(new SpannableString(tag));
        // Without LinkMovementMethod taps on the text would not reach the span's onClick.
        mNoResult2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Null beans do nothing; debit and credit templates are passed over, unknown types only log,
     * and every other listed type opens the same editor.
     */
    private void switchToFunctionCard(WalletTemplateBean bean) {
        if (bean != null) {
            int cardType = bean.getCardType();
            if (cardType == CardType.DEBIT_CARD.getCode() || cardType == CardType.CREDIT_CARD.getCode()) {
                // 银行卡不在此处理
            }
            else if (cardType == CardType.FLIGHT_CARD.getCode()) {
                // 航旅卡
                openEditor(bean);
            }
            else if (cardType == CardType.HOTEL_CARD.getCode()) {
                // 酒店卡
                openEditor(bean);
            }
            else if (cardType == CardType.MEMBERSHIP_CARD.getCode()
                    || cardType == CardType.HEALTH_CARD.getCode()
                    || cardType == CardType.SHOPPING_CARD.getCode()
                    || cardType == CardType.GYM_CARD.getCode()
                    || cardType == CardType.CATE_CARD.getCode()) {
                // 会员卡
                openEditor(bean);
            }else{
                Log.d(TAG, "switchToFunctioncard else ...");
            }
        }
    }

    /**
     * Chooses the status text and the list from mTemplateLists: more than 20 entries gives the
     * NET_GET_MSG_SUCC header, 1 to 20 gives NET_GET_MSG_SUCC_NO_FAVORITE, and none gives the
     * no-match state with the voice tip. mOneResult, set when the primary search counted 0
     * matches, replaces either header with CARD_NUM_LIMITED.
     */
    private void refreshTemplateList() {
        Logger.debug(TAG, "setTemAdapter\u3000templateLists : " + mTemplateLists.size() + " ,isOneResult : " + mOneResult);

        // Above 20 templates, only the first 20 go to the adapter as a copy of subList, so later
        // changes to mTemplateLists do not affect the adapter's data.
        if (mTemplateLists != null && mTemplateLists.size() > 20) {
            if (mOneResult){
                showNoResultState(CARD_NUM_LIMITED);
            }
            else{
                showNoResultState(NET_GET_MSG_SUCC);
            }
            hideTip(true);
            mResultLayout.setVisibility(View.VISIBLE);
            mTemAdapter = new TemCardListAdapter(mContext, new ArrayList<>(mTemplateLists.subList(0, 20)));

            setLayoutMode(VERTICAL);
            mVoiceSearchView.showRecordImageAni();
        } else if (mTemplateLists != null && mTemplateLists.size() > 0) {
            if (mOneResult){
                showNoResultState(CARD_NUM_LIMITED);
            }
            else{
                showNoResultState(NET_GET_MSG_SUCC_NO_FAVORITE);
            }
            hideTip(true);
            mResultLayout.setVisibility(View.VISIBLE);
            mVoiceSearchView.showRecordImageAni();
            mTemAdapter = new TemCardListAdapter(mContext, mTemplateLists);
            setLayoutMode(VERTICAL);
        } else {
            // With no templates the list is not rebuilt; the status text and voice tip take its
            // place and suggestions are hidden.
            Logger.info(TAG, "search card tem null");
            showNoResultState(NET_NO_FILE_MSG);
            mResultLayout.setVisibility(View.VISIBLE);
            mVoiceLayout.setVisibility(View.VISIBLE);
            mHotwordListView.setVisibility(View.GONE);
            showVoiceTip();
        }
    }

    /**
     * Appends up to length templates from the array to mTemplateLists. The server id fills both
     * the numeric id and the string server id, and description fills both description and card
     * type name. A missing field, or an index past the array's end, throws JSONException, which
     * stops the loop and keeps what was added so far.
     */
    private void parseTemplates(JSONArray array, int length) {
        for (int i = 0; i < length; ++i) {
            try {
                JSONObject jsonObject = (JSONObject) array.get(i);
                WalletTemplateBean wallet = new WalletTemplateBean();
                wallet.setId(jsonObject.getLong("id"));
                wallet.setServerId(jsonObject.getLong("id") + "");
                wallet.setDescription(jsonObject.getString("description"));
                wallet.setCardType(jsonObject.getInt("cardtype"));
                wallet.setCardTypeName(jsonObject.getString("description"));
                wallet.setThumbnail(jsonObject.getString("picture"));
                wallet.setPicPatha(jsonObject.getString("picpatha"));
                wallet.setPicPathb(jsonObject.getString("picpathb"));
                wallet.setRule(jsonObject.getString("rule"));
                mTemplateLists.add(wallet);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Configures the stack layout manager and attaches the list. VERTICAL shows two cards with
     * rotation and 50 dp spacing; any other mode shows one card with fixed pixel offsets and
     * spacing. Setting resultShown here stops the tip loop at its next REFRESH_TIP.
     */
    private void setLayoutMode(int mMode) {
        if (mMode == VERTICAL) {
            Logger.info(TAG, "setLayoutManager VERTICAL");
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL); // 单页模式
            mLayoutManager.setReverseLayout(false);
            mLayoutManager.getStackConfig().setRotationEnabled(true).setVisibleCount(2).setOffsetX(0).setSpacing((int) DimenUtil.dpToPx(this, 50.0f)).setOffsetY(0);
        } else {
            Logger.info(TAG, "setLayoutManager HORIZONTAL");
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);// 多页模式
            mLayoutManager.setReverseLayout(false);
            mLayoutManager.getStackConfig().setRotationEnabled(false).setVisibleCount(1).setOffsetX(-45).setSpacing(260).setOffsetY(1);
        }
        mTemCardListVw.setVisibility(View.VISIBLE);
        mResultLayout.setVisibility(View.VISIBLE);
        mTemCardListVw.setLayoutManager(mLayoutManager);
        mVoiceLayout.setVisibility(View.VISIBLE);
        Logger.info(TAG, "setLayoutManager mTemAdapter : " + mTemAdapter + " data  : " + mTemplateLists);
        // The adapter is attached only if one has been built, and this activity registers for item
        // clicks on every call.
        if (mTemAdapter != null) {
            mTemAdapter.setListener(this);
            mTemCardListVw.setAdapter(mTemAdapter);
            mTemAdapter.notifyDataSetChanged();
        }
        resultShown = true;
        if(mMode == VERTICAL){
            // The stack card animator is only installed in vertical mode.
            mTemCardListVw.setItemAnimator(new StackCardAnimator());
        }
    }

    /**
     * Every supported template type reaches the same editor screen with the bean and edit start
     * mode 0.
     */
    private void openEditor(WalletTemplateBean bean) {
        Intent intent = new Intent(mContext, HotelAndAirTravelEditActivity.class);
        intent.putExtra("wallet_template_bean", bean);
        intent.putExtra("function_card_edit_start_mode", 0);
        mContext.startActivity(intent);
    }

    /**
     * A position equal to the list size is the slot after the last template and opens the camera;
     * any other position selects that template from mTemplateLists rather than from the adapter's
     * own data.
     */
    @Override
    public void onItemClick(View view, int position) {
        if(position == mTemplateLists.size()) {
            openCamera();
        }
        else{
            switchToFunctionCard(mTemplateLists.get(position));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Stops the tip loop, hides the tip views and collapses the source view onto the search frame
     * bounds with left-aligned text. With show true and the view not already at the frame's left
     * edge it animates over 500 ms; otherwise it jumps there directly.
     */
    private void hideTip(boolean show) {
        Logger.error(TAG, "hideTip");
        if(mHandler != null){
            mHandler.removeMessages(REFRESH_TIP);
            mHandler.removeMessages(SHOW_TIP);
        }
        // Must come before the rectangles and collapsedParams are read below, since this fills
        // them on first use.
        saveCoordinates();
        mTipLayout.setVisibility(View.GONE);
        mVoiceTip.setVisibility(View.GONE);
        ValueAnimator.ofInt(1, 100).setDuration(500);
        tipShown = false;
        mSearchEdit.setVisibility(View.VISIBLE);
        mSearchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (show && mSourceView.getLeft() != mSearchFrameRect.left) {
            ValueAnimator localValueAnimator = AnimationUtil.createBoundsAnimator(mSourceView,
                    mSourceRect,
                    mSearchFrameRect, 500, collapsedParams);
            localValueAnimator.start();
        } else {
            mSourceView.setLeft(mSearchFrameRect.left);
            mSourceView.setRight(mSearchFrameRect.right);
            mSourceView.setTop(mSearchFrameRect.top);
            mSourceView.setBottom(mSearchFrameRect.bottom);
            mSourceView.setLayoutParams(collapsedParams);
        }
    }

    /**
     * 无数据
     */
    private static final int NET_NO_FILE_MSG = 0;

    /**
     * 有数据
     */
    private static final int NET_GET_MSG_SUCC = 1;

    /**
     * Status used when the primary search found no templates of the current type and results come
     * from related types.
     */
    private static final int CARD_NUM_LIMITED = 2;

    private static final int NET_GET_MSG_SUCC_NO_FAVORITE = 3;

    /**
     * Runs after every edit, including setText from code. A hot-word pick consumes one call
     * through isHotItemClicked. Otherwise results are cleared and hidden; then blank text shows
     * default suggestions and resets resultShown, voice text runs the search at once, and typed
     * text requests matching suggestions.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Logger.info(TAG, "afterTextChanged s : " + s + " ,isVoice : " + isVoice + " ,isHotItem : " + isHotItemClicked);
            // One setText triggers one afterTextChanged, so resetting here limits the skip to the
            // hot-word text only.
            if (isHotItemClicked) {
                isHotItemClicked = false;
            } else {
                if (mTemplateLists != null){
                    mTemplateLists.clear();
                }
                mTemCardListVw.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.GONE);
                if (TextUtils.isEmpty(mSearchEdit.getText().toString().trim())) {
                    showHotWords();
                    resultShown = false;
                    //热词数据
                    if (mHotWords != null){
                        mHotWords.clear();
                        mHotWords.addAll(mDefaultHotWords);
                    }
                } else if (isVoice) {
                    mHotwordListView.setVisibility(View.GONE);
                    queryTemplateCount(mSearchEdit.getText().toString().trim(),false);
                } else {
                    loadHotWords(HOTWORD_TYPE_CUSTOM, mSearchEdit.getText().toString().trim());
                }
            }
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Logger.info(TAG, "onKey keyCode : " + keyCode + " ,event : " + event.getAction() + " v : " + 1 + " length : " + mSearchEdit.getText().length());
            // With empty text, every key event except Back is consumed (returns true). With text, keys pass
            // through to the field (returns false).
            if (mSearchEdit.getText().toString().isEmpty()) {
                mHotwordListView.setVisibility(View.GONE);
            } else {
                mTemCardListVw.setVisibility(View.GONE);
                // Any key hides the card list, and Delete also hides the status text, so edits do
                // not leave stale results on screen.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    mResultLayout.setVisibility(View.GONE);
                } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!TextUtils.isEmpty(mSearchEdit.getText().toString().trim())) {
                        queryTemplateCount(mSearchEdit.getText().toString().trim(),false);
                        mSearchEdit.setSelection(mSearchEdit.getText().toString().length());
                        //统计埋点
                        MobclickAgent.onEvent(SearchCardTemplateActivity.this, "MM0101");
                    }

                }
                return false;
            }
            return keyCode != KeyEvent.KEYCODE_BACK;
        }
    };

    /**
     * Every change clears isVoice so later typed edits go through suggestions. On show, blank text
     * brings default suggestions after 500 ms, other text reloads matching suggestions unless
     * results are shown, then the tip collapses and the record button hides. On hide, with results
     * it stays collapsed and shows the record button, or the voice tip for an empty list; without
     * results it re-expands through showTip.
     */
    private final OraEditText.KeyboardChangedListener keyboardListener = new OraEditText.KeyboardChangedListener() {
        @Override
        public void onKeyboardChanged(boolean shown) {
            Logger.info(TAG, "onKeyboardChanged shown : " + shown + " , isResult : " + resultShown);
            keyboardShown = shown;
            isVoice = false;
            if (shown) {
                if (TextUtils.isEmpty(mSearchEdit.getText().toString().trim())) {
                    // The 500 ms delay matches the 500 ms collapse animation started by hideTip
                    // just below.
                    mHotwordListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showHotWords();
                        }
                    }, 500);
                } else {
                    if (!resultShown) {
                        loadHotWords(HOTWORD_TYPE_CUSTOM, mSearchEdit.getText().toString().trim());
                    }
                }
                hideTip(true);
                mVoiceSearchView.hideRecordImage();
            } else {
                if (resultShown) {
                    hideTip(true);
                    if (mTemplateLists != null && mTemplateLists.size() > 0) {
                        mVoiceSearchView.showRecordImageAni();
                    } else {
                        showVoiceTip();
                    }
                } else {
                    showTip(true);
                    if (mSearchEdit.getText().toString().trim().isEmpty()) {
                        mSearchEdit.clearFocus();
                    } else {
                        mSearchEdit.setSelection(mSearchEdit.getText().toString().length());
                    }
                    mHotwordListView.setVisibility(View.GONE);
                    mVoiceLayout.setVisibility(View.VISIBLE);
                    mVoiceSearchView.showRecordImageAni();
                }
                // Text made only of spaces is cleared with a toast when the keyboard closes; that
                // setText goes through afterTextChanged and shows the default suggestions.
                if (mSearchEdit.getText().length() > 0 && mSearchEdit.getText().toString().trim().length() == 0) {
                    mSearchEdit.setText(""); // 是不是无效输入
                    ToastUtils.showToast(mContext, R.string.search_content_empty);
                }
            }
        }
    };

    private final OraVoiceSearchView.OnVoiceSearchActionListener voiceListener = new OraVoiceSearchView.OnVoiceSearchActionListener() {
        @Override
        public void onVoiceSearchResult(String searchText, int errorCode) {
            Logger.debug(TAG, "onVoiceSearchResult");
            // Error code 0 is success: the view collapses without animation and isVoice is set
            // before setText, so afterTextChanged searches the spoken text directly.
            if (errorCode == 0) {
                restoreBack();
                hideTip(false);
                isVoice = true;
                mSearchEdit.setText(searchText);
                mSearchEdit.setSelection(searchText.length());
            } else {
                restoreTip();
            }
        }

        // errorInfo starts true, so unlisted codes and 20007 end with the generic
        // R.string.no_voice toast. Code 10118 gets it only when maxVolume is at most 5: e.g.
        // maxVolume 3 gives the generic toast, 8 gives R.string.no_sound. Codes 20002 and 10114
        // show their own toasts, and 20006 opens the permission dialog instead.
        @Override
        public void onVoiceErrorStatus(SpeechError error) {
            Logger.error(TAG, "SpeechError code:" + error.getErrorCode() + " description:" + error.getErrorDescription());
            restoreTip();
            boolean errorInfo = true;
            if (10118 == error.getErrorCode()) {
                if (maxVolume > 5) {
                    errorInfo = false;
                    ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.no_sound));
                }
                Logger.error(TAG, "max vol:" + maxVolume);
            } else if (20007 == error.getErrorCode()) {
                errorInfo = true;
            } else if (20002 == error.getErrorCode()) {
                errorInfo = false;
                ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.network_no_to_force));
            } else if (10114 == error.getErrorCode()) {
                errorInfo = false;
                ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.overtime_please_reenter));
            } else if (20006 == error.getErrorCode()) {
                errorInfo = false;
                new VoicePermissionDialog(mContext, 1, mVoiceSearchView).show();
            }
            // The record animation and voice tip come back for every error code.
            showVoiceTip();
            if (errorInfo) {
                ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.no_voice));
            }
        }

        // Returns whether recording may begin: false without a network or when
        // requestRecordAudioPermission returns false. Before those checks it always clears results
        // and text and re-expands the tip, so even a refused start resets the screen; it also
        // records event MM0102.
        @Override
        public boolean onStartSpeech() {
            Log.d(TAG, "onStartSpeech: ");
            mTemCardListVw.setVisibility(View.GONE);
            mResultLayout.setVisibility(View.GONE);
            // Clearing the text triggers afterTextChanged with blank text, which shows the default
            // suggestions; the list is hidden again just below.
            mSearchEdit.setText("");
            showTip(true);
            boolean isStart = false;
            mHotwordListView.setVisibility(View.GONE);
            MobclickAgent.onEvent(SearchCardTemplateActivity.this, "MM0102");
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                if (PermissionUtils.requestRecordAudioPermission(SearchCardTemplateActivity.this)) {
                    hideSearchViews();
                    // Reset for each recording so the volume check in onVoiceErrorStatus reflects
                    // only this attempt.
                    maxVolume = 0;
                    isStart = true;
                }
            } else {
                //网络检测
                ToastUtils.showToast(mContext, R.string.ora_network_fail);
            }
            return isStart;
        }

        // Stops through the handler, taking the same MSG_VOICE_TIMEOUT path as onPause.
        @Override
        public void onEndOfSpeech() {
            Logger.debug(TAG, "onEndOfSpeech");
            //关闭语音搜索
            mHandler.sendEmptyMessage(MSG_VOICE_TIMEOUT);
        }

        @Override
        public void onVolumeChanged(int volume) {
            Logger.debug(TAG, "onVolumeChanged");
            // Tracks the loudest level of the current attempt for the error handler.
            maxVolume = Math.max(maxVolume, volume);
            //有声音时不关闭语音搜索
            if (volume > 0) {
                mHandler.removeMessages(MSG_VOICE_TIMEOUT);
            }
        }
    };

    /**
     * Undoes hideSearchViews after voice input ends: the tip views return if they were up,
     * otherwise the result list reappears only when the edit holds any text, even spaces.
     */
    private void restoreTip() {
        Logger.info(TAG, "restoreTipAndBack tipShown : " + tipShown);
        restoreBack();
        if (tipShown) {
            mTipLayout.setVisibility(View.VISIBLE);
            mVoiceTip.setVisibility(View.VISIBLE);
        } else {
            if(mSearchEdit.getText().toString().length() > 0){
                mTemCardListVw.setVisibility(View.VISIBLE);
            }
            else {
                mTemCardListVw.setVisibility(View.GONE);
            }

        }
    }

    /**
     * First stage of a search: asks the server how many templates match query. With flag false it
     * searches the current type, clears results, shows loading, and on 0 matches sets mOneResult
     * and repeats with flag true, else fetches the list. With flag true it searches the related
     * types from getRelatedCardTypes and keeps the current list. Without a network only a toast is
     * shown.
     */
    private void queryTemplateCount(final String query, final boolean flag ) {
        Logger.info(TAG, "getSearchTemplateNum cardType : " + mCardType + " , text : " + query + " ,isFlag : " + flag);
        if (!NetworkUtils.isNetworkAvailable(SearchCardTemplateActivity.this)) {
            ToastUtils.showToast(SearchCardTemplateActivity.this, R.string.extend_personalpage_network_bad);
        } else {
            // Set before the request, so the tip loop stops and the keyboard listener treats the
            // screen as showing results even while loading.
            resultShown = true;
            final RequestParams params = new RequestParams();
            params.put("q", query);
            if (!flag){
                mHotwordListView.setVisibility(View.GONE);
                mOneResult = false;
                mTemplateLists.clear();
                showLoading();
                // For a membership card the primary search covers the five member-style codes
                // instead of a single type.
                if (mCardType == CardType.MEMBERSHIP_CARD.getCode()){
                    params.put("cardtype", CardType.CATE_CARD.getCode() + ","
                            + CardType.GYM_CARD.getCode() + ","
                            + CardType.SHOPPING_CARD.getCode() + ","
                            + CardType.HEALTH_CARD.getCode() + ","
                            + CardType.MEMBERSHIP_CARD.getCode());}
                else {
                    params.put("cardtype", mCardType);
                }
            }
            else {
                params.put("cardtype", getRelatedCardTypes(mCardType));
            }

            // Results are ordered by card type, ascending.
            params.put("sort", "cardtype asc");

            mFunctionCardsModel.searchTemplate(SearchCardTemplateActivity.this, params, new FuncCardResponseCallback() {
                // On failure a related search (flag true) still refreshes with whatever
                // mTemplateLists holds, while a primary search shows the no-match state.
                @Override
                public void onResponse(int status, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                    Logger.info(TAG, "getSearchTemplateNum onFailure status : " + status + " , error : " + error + " , response : " + response);
                    dismissLoading();
                    if (flag) {
                        refreshTemplateList();
                    } else {
                        showNoResultState(NET_NO_FILE_MSG);
                    }
                }

                @Override
                public void onResponseWithTag(int status, JSONObject response, Object tag) {
                    Logger.info(TAG, "getSearchTemplateNum onSuccess response : " + response);
                    try {
                        int num = ((JSONObject) response.get("body")).getInt("numfound");
                        Log.d(TAG, "getSearchTemplateNum num : " + num + " ,flag :" + flag);
                        // rows equals numfound, so the follow-up request asks for every matching
                        // template; the follow-up handlers cap how many are parsed.
                        params.put("rows", num);
                        if (!flag) {
                            // E.g. a primary search with numfound 0 shows CARD_NUM_LIMITED and
                            // repeats the count against related types; if that also returns 0,
                            // refreshTemplateList finds an empty list and shows NET_NO_FILE_MSG.
                            if (num == 0) {
                                mOneResult = true;
                                showNoResultState(CARD_NUM_LIMITED);
                                queryTemplateCount(query,true);
                            } else {
                                mOneResult = false;
                                requestTemplatesAndShow(query, params);
                            }
                        } else {
                            if (num == 0) {
                                refreshTemplateList();
                                dismissLoading();
                            } else {
                                requestRelatedTemplates(params);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissLoading();
                        if (flag) {
                            refreshTemplateList();
                        } else {
                            showNoResultState(NET_NO_FILE_MSG);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches related-type templates and appends them after any primary results, then refreshes
     * the list in every case, including failures and parse errors, and dismisses the loading
     * dialog.
     */
    private void requestRelatedTemplates(RequestParams params) {
        mFunctionCardsModel.searchTemplate(SearchCardTemplateActivity.this, params, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int status, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                Logger.info(TAG, "getSearchTemplate onFailure status : " + status + " , error : " + error + " , response : " + response);
                dismissLoading();
                refreshTemplateList();
            }

            @Override
            public void onResponseWithTag(int status, JSONObject response, Object tag) {
                Logger.info(TAG, "getSearchTemplateToType onSuccess response : " + response);
                dismissLoading();
                try {
                    JSONObject object = (JSONObject) response.get("body");
                    if (object != null && object.has("list")) {
                        int length = object.getJSONArray("list").length();
                        Logger.info(TAG, "getSearchTemplateToType onSuccess num : " + length);
                        // Parsing 21 rather than 20 makes refreshTemplateList take its over-20
                        // branch when the related search returned more than 20, which then shows
                        // the first 20.
                        if (length > 20) {
                            JSONArray array = object.getJSONArray("list");
                            parseTemplates(array, 21);
                        } else if (length > 0) {
                            JSONArray array = object.getJSONArray("list");
                            parseTemplates(array, length);
                        } else {
                            Logger.info(TAG, "search other card tem null");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshTemplateList();
            }
        });
    }

    /**
     * Fetches the primary templates. Above 20 results it parses 20 and shows them at once with the
     * NET_GET_MSG_SUCC header; with 1 to 20 it parses them all and then runs the related search,
     * which appends more and refreshes. A failed request also falls back to the related search.
     */
    private void requestTemplatesAndShow(final String query, RequestParams params) {
        mFunctionCardsModel.searchTemplate(SearchCardTemplateActivity.this, params, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int status, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                Logger.info(TAG, "getSearchTemplate onFailure status : " + status + " , error : " + error + " , response : " + response);
                queryTemplateCount(query,true);
            }

            @Override
            public void onResponseWithTag(int status, JSONObject response, Object tag) {
                Logger.info(TAG, "getSearchTemplate onSuccess response : " + response);
                try {
                    JSONObject object = (JSONObject) response.get("body");
                    if (object != null && object.has("list")) {
                        int length = object.getJSONArray("list").length();
                        Logger.info(TAG, "getSearchTemplate onSuccess num : " + length);
                        if (length > 20) {
                            JSONArray array = object.getJSONArray("list");
                            parseTemplates(array, 20);
                            mResultLayout.setVisibility(View.VISIBLE);
                            mVoiceSearchView.showRecordImageAni();
                            showNoResultState(NET_GET_MSG_SUCC);
                            // This adapter gets mTemplateLists with exactly 20 entries, so the
                            // list is shown here without going through refreshTemplateList.
                            mTemAdapter = new TemCardListAdapter(mContext, mTemplateLists);
                            setLayoutMode(VERTICAL);
                            dismissLoading();
                        } else if (length > 0) {
                            JSONArray array = object.getJSONArray("list");
                            parseTemplates(array, length);
                            queryTemplateCount(query,true);
                        } else {
                            Logger.info(TAG, "num is 0");
                        }
                    } else {
                        Logger.debug(TAG, "getSearchTemplate else ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissLoading();
                    refreshTemplateList();
                }
            }
        });
    }

    //获取热词
    private void loadHotWords(final String type, final String query) {
        // Requests id, description and card type of templates across all seven card types. The HOT
        // type only refreshes mDefaultHotWords for later display; CUSTOM shows the matches right
        // away, highlighting the trimmed text read when the response arrives. Failed requests
        // change nothing, and a response without a list empties mHotWords.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.extend_personalpage_network_bad);
        } else {
            RequestParams params = new RequestParams();
            if (HOTWORD_TYPE_HOT.equals(type)) {
                params.put("isre", 1);
            } else if (HOTWORD_TYPE_CUSTOM.equals(type)) {
                params.put("description", query);
            }
            params.put("fields", "id,description,cardtype");
            // getRelatedCardTypes(0) takes its default branch and returns all seven codes.
            params.put("cardtype", getRelatedCardTypes(0));

            mFunctionCardsModel.searchTemplate(SearchCardTemplateActivity.this, params, new FuncCardResponseCallback() {
                @Override
                public void onResponse(int status, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                    Logger.info(TAG, "getSearchTemHotWord onFailure status : " + status + " , error : " + error + " , response : " + response);
                }

                @Override
                public void onResponseWithTag(int status, JSONObject response, Object tag) {
                    Logger.info(TAG, "getSearchTemHotWord onSuccess response : " + response);
                    // Cleared for both types before parsing; for HOT the parsed items are then
                    // copied into mDefaultHotWords.
                    mHotWords.clear();
                    try {
                        JSONObject object = (JSONObject) response.get("body");
                        if (object != null && object.has("list")) {
                            int length = object.getJSONArray("list").length();
                            if (length > 0) {
                                JSONArray array = object.getJSONArray("list");
                                for (int i = 0; i < length; ++i) {
                                    JSONObject jojb = (JSONObject) array.get(i);
                                    AssociativeWordInfo info = new AssociativeWordInfo();
                                    String description = jojb.getString("description");
                                    int id = jojb.getInt("id");
                                    info.setId(id);
                                    info.setDescription(description);
                                    int cardType = jojb.getInt("cardtype");
                                    info.setCardType(cardType);
                                    mHotWords.add(info);
                                }
                                if (HOTWORD_TYPE_HOT.equals(type)) {
                                    mDefaultHotWords.clear();
                                    mDefaultHotWords.addAll(mHotWords);
                                } else {
                                    mHotwordListView.setVisibility(View.VISIBLE);
                                    if (mHotWordAdapter == null) {
                                        mHotWordAdapter = new HotWordListAdapter(mContext, mHotWords, mSearchEdit.getText().toString().trim());
                                        mHotwordListView.setAdapter(mHotWordAdapter);
                                    } else {
                                        mHotWordAdapter.setData(mHotWords, mSearchEdit.getText().toString().trim());
                                        mHotWordAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else {
                            mHotWords.clear();
                            if (mHotWordAdapter != null) {
                                mHotWordAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Finishes this screen when request code 1004 comes back with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1004) {
                finish();
            }
        }
    }

    /**
     * Cancel hides the keyboard and clears focus before finishing; the iv_no_result_text2 case
     * opens the camera directly.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.card_search_cancel:
                hideKeyboard();
                mSearchEdit.clearFocus();
                finish();
                break;
            case R.id.iv_no_result_text2:
                openCamera();
                break;

        }
    }

    /**
     * Order matters: the layout must be inflated before initViews looks up views, and the handler
     * and model must exist before loadSearchTips posts to them. Tips are requested only when a
     * network is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_card_tem);
        readIntentCardType();
        initViews();
        mContext = this;
        //初始化handler
        mHandler = new SearchHandler(SearchCardTemplateActivity.this);
        mFunctionCardsModel = new FunctionCardsModel(mContext);
        //请求底部tip数据
        if(NetworkUtils.isNetworkAvailable(mContext))
        {
            loadSearchTips();
        }
    }

    /**
     * Safe to call when no dialog was ever shown, since a null dialog is skipped.
     */
    private void dismissLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Drops all pending handler messages first so no tip or timeout message runs after
     * destruction, then detaches and stops voice input, clears the lists and disposes the bus
     * subscription.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mVoiceSearchView != null) {
            mVoiceSearchView.initDate(null);
            mVoiceSearchView.stopAndCancelVoice();
        }
        mVoiceSearchView.destroy();

        if(searchTips != null)
            searchTips.clear();
        if(mTemplateLists != null)
            mTemplateLists.clear();
        if(mHotWords != null)
            mHotWords.clear();

        if (mSubscription != null && !mSubscription.isDisposed())
            mSubscription.dispose();
        super.onDestroy();
    }

    /**
     * Ends any voice recording through the handler when the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mHandler.sendEmptyMessage(MSG_VOICE_TIMEOUT);
    }

    /**
     * Each resume restores the voice view, replaces the CardCloseEvent subscription so only one
     * stays alive, resumes its animation and reloads the default hot words.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVoiceSearchView.restoreSize();
        if (mSubscription != null && !mSubscription.isDisposed())
            mSubscription.dispose();
        // Events are delivered on the main thread without delaying errors and with a 128-item
        // buffer; any CardCloseEvent finishes this screen.
        mSubscription = RxBus.getInstance().ofType(CardCloseEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<CardCloseEvent>() {
                    @Override
                    public void accept(CardCloseEvent cardCloseEvent) throws Exception {
                        SearchCardTemplateActivity.this.finish();
                    }
                });

        if (mVoiceSearchView != null) {
            mVoiceSearchView.resumeAnimation();
        }
        loadHotWords(HOTWORD_TYPE_HOT, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds tipPool from the server and, once a non-empty list arrives, posts REFRESH_TIP to
     * start the tip loop. Failed requests are ignored.
     */
    public void loadSearchTips() {
        if (!NetworkUtils.isNetworkAvailable(SearchCardTemplateActivity.this)) {
            ToastUtils.showToast(SearchCardTemplateActivity.this, R.string.extend_personalpage_network_bad);
        } else {
            // The pool is emptied before the request is sent, so until the response arrives
            // pickRandomTips leaves searchTips as it is.
            if (tipPool == null)
                tipPool = new ArrayList<>();
            else
                tipPool.clear();
            mFunctionCardsModel.getSearchTemplatePrompt(SearchCardTemplateActivity.this, new FuncCardResponseCallback() {
                @Override
                public void onResponse(int status, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                }

                @Override
                public void onResponseWithTag(int status, JSONObject response, Object tag) {
                    try {
                        JSONObject object = (JSONObject) response.get("body");
                        if (object != null && object.has("list")) {
                            int length = object.getJSONArray("list").length();
                            if (length > 0 && object.has("list")) {
                                JSONArray array = object.getJSONArray("list");
                                for (int i = 0; i < length; ++i) {
                                    JSONObject jobj = (JSONObject) array.get(i);
                                    if (jobj.has("word")) {
                                        String object2 = (String) jobj.get("word");
                                        // Each word field may hold several phrases; e.g. a/b/c
                                        // adds three entries to the pool.
                                        String[] tips = object2.split("/");
                                        Logger.info(TAG, "tips : " + tips.toString());
                                        for (int j = 0; j < tips.length; ++j) {
                                            tipPool.add(tips[j]);
                                        }
                                    }
                                }
                                mHandler.sendEmptyMessage(REFRESH_TIP);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Touches no view handled dismiss the keyboard; when a view has focus the event is reported as
     * consumed according to hideSoftInputFromWindow's result and the default handling is skipped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent: ");
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) BaseApplication.getAppContext().getSystemService(INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hides the keyboard only while the input method is active, using the search field's window
     * token.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Creates and shows a new dialog on each call; only the primary search calls it.
     */
    private void showLoading() {
        mLoadingDialog = LoadingDialogs.showLoading(SearchCardTemplateActivity.this,
                getResources().getString(R.string.settings_loading_h5));
        mLoadingDialog.show();
    }

}
