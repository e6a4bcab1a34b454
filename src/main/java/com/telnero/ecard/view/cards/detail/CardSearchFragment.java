/*
 * Runs a card search screen. Typed text, or text recognised by the voice search view, is searched
 * in the background through ContactCardsModel, and the resulting pair of contact cards and
 * function cards is shown as a function-card stack with a footer leading to the full card list, as
 * the plain card list, or as a no-result view. While the query is empty, a handler loop shows five
 * random tips from a string array and swaps them on a timer using enter and exit layout
 * animations. The search box moves between a centered hint position and the full search frame as
 * the keyboard appears and hides, using bounds captured once after the first layout. onCreate sets
 * context, contactModel and handler, which the views and listeners built in createView depend on.
 * RxBus subscriptions refresh edited cards and reset the search on certain bus events, and tapping
 * a card opens a detail screen whose result scrolls the list back to that card.
 */
package com.telnero.ecard.view.cards.detail;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.SpeechError;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.ifly.voice.VoicePermissionDialog;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.AnimationUtil;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.OraEditText;
import com.telnero.ecard.framework.view.search.OraVoiceSearchView;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.event.BaseEvent;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.cards.CardListAdapter;
import com.telnero.ecard.view.cards.activity.CardSearchActivity;
import com.telnero.ecard.view.cards.activity.CardSearchResultActivity;
import com.telnero.ecard.view.cards.widget.CardListView;
import com.telnero.ecard.view.functioncards.Utils.CardGroupBuilder;
import com.telnero.ecard.view.functioncards.adapter.FunctionCardAdapter;
import com.telnero.ecard.view.functioncards.widget.functioncardlist.CardStackView;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CardSearchFragment extends BaseFragment implements View.OnClickListener, CardListView.OnListStatusListener {
    private static final String logTag = CardSearchFragment.class.getSimpleName();
    /**
     * Message handled by SearchHandler, which stops voice input and restores the views. It is sent
     * when speech ends, and it is removed when a nonzero volume arrives or a new search starts.
     */
    private static final int MSG_STOP_RECORDING = 1;
    /**
     * The two tip messages form a loop. TO shows fresh tips and schedules FROM after
     * TIPS_ANIMATION_INTERVAL; FROM plays the exit animation and schedules TO after
     * TIPS_TRANSIT_DURATION. One full cycle is 8000 + 1000 = 9000 ms.
     */
    private static final int MSG_SWITCH_TIPS_TO = 1006;
    private static final int MSG_SWITCH_TIPS_FROM = 1007;
    private static final int TIPS_ANIMATION_INTERVAL = 8000;
    private static final int TIPS_TRANSIT_DURATION = 1000;

    private View noResultView;

    private OraEditText searchEdit;

    /**
     * Passed to CardListAdapter in createView. The code here changes it in place (clear, addAll,
     * add at an index) and then calls notifyDataSetChanged.
     */
    private ArrayList<CardInfo> cardList = new ArrayList<>();
    private CardListAdapter cardAdapter;
    private CardStackView cardStackView;
    private View functionCardParent;
    /**
     * Grouped items built by CardGroupBuilder from the function card beans of a search result.
     * Handed to functionCardAdapter through setData.
     */
    private ArrayList<CardGroupBuilder.CardGroupItem> functionCards = new ArrayList<CardGroupBuilder.CardGroupItem>();
    private FunctionCardAdapter functionCardAdapter;

    /**
     * Local id of the card last seen at the top of the result list, or -1 for none. Set by
     * onPositionChanged while resumed and by the detail screen's result. Read by scrollToLastCard.
     */
    private long topCardId = -1;
    /**
     * True between onResume and onPause. Only while it is true may list position changes overwrite
     * topCardId.
     */
    private boolean resumed = false;

    private OraVoiceSearchView voiceSearchView;
    private SearchHandler handler;

    private GestureDetector gestureDetector;
    /**
     * Minimum rightward fling distance in pixels. The default of 50 is replaced in createView by
     * the device's scaled touch slop.
     */
    private int touchSlop = 50;

    private Context context;
    private ContactCardsModel contactModel;


    /**
     * Set in onCreate and onDestroy. A search finishing after onDestroy checks it and returns
     * without touching any views.
     */
    private boolean destroyed;

    /**
     * Mirrors the soft keyboard state reported by OraEditText. It decides whether a no-result
     * search shows the tips, and whether the cancel button waits before closing the menu.
     */
    private boolean keyboardShown = false;
    /**
     * boxLayoutParams holds the centered search box position, built from the box's own bounds.
     * restoredLayoutParams holds the expanded position, copied from the search frame's margins.
     * Both are filled once by captureLayout.
     */
    private RelativeLayout.LayoutParams boxLayoutParams;
    private RelativeLayout.LayoutParams restoredLayoutParams;
    /**
     * True when updateHintText picked the alternative hint. Only then does onSearchDone keep
     * function card results.
     */
    private boolean oraHintMode = false;

    private CardListView resultList;
    private Disposable busSubscription;
    private Disposable resumeSubscription;
    private TextView footerText;
    private View footerContainer;
    private View listContainer;
    private View searchFrame;
    private View resultContainer;
    View rootView2;
    private ImageView whiteLoadingImage;
    private View loadingView;
    private ImageView grayLoadingImage;
    private ImageView voiceSearchImage;
    /**
     * The search in flight. It is cancelled before the next one starts, so only the newest query
     * reaches onSearchDone.
     */
    private AsyncTask searchTask;

    private LayoutAnimationController tipsEnterAnimation;
    private LayoutAnimationController tipsExitAnimation;
    private SearchTipsAdapter tipsAdapter;
    private ListView tipsList;
    private View promptText;
    private View voiceTipView;
    private View searchBox;
    /**
     * Full tip array, loaded in onCreate from R.array.search_tips. pickRandomTips draws from it.
     */
    private String[] tips;
    /**
     * Static, so it is shared by every instance of this fragment. pickRandomTips refills the same
     * list in place, and the tip adapter is built on it, so notifyDataSetChanged is enough to show
     * the new picks.
     */
    private static ArrayList<String> searchTips;
    private View searchCancelButton;
    /**
     * Guards captureLayout so the box and frame bounds are recorded only once.
     */
    private boolean layoutCaptured = false;
    // whether the search tips are currently shown instead of the result list
    private boolean tipsVisible = true;

    /**
     * Caller must pass a non-null pair; onSearchDone calls this only after hasResults. If function
     * cards are present, the function stack replaces the card list, and the footer shows the card
     * count when cards also matched. For example, 3 cards and 2 function beans show the stack plus
     * a footer built with "3". With no function cards, only the plain list shows.
     */
    private void showResults(Pair<List<CardInfo>, List<FunctionCardBean>> data) {
        functionCards.clear();
        resultContainer.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.VISIBLE);
        if (data.second != null) {
            functionCards.addAll(CardGroupBuilder.buildGroupedList(data.second));
            functionCardAdapter.setData(functionCards);
        }
        cardList.clear();
        if (data.first != null) {
            cardList.addAll(data.first);
        }
        if (data.second != null && data.second.size() > 0) {
            functionCardParent.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
            if (data.first != null && data.first.size() > 0) {
                footerText.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                footerText.setText(getResources().getString(R.string.search_result_card, String.valueOf(cardList.size())));
            } else {
                footerText.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
            }
        } else {
            functionCardParent.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);
        }
        cardAdapter.notifyDataSetChanged();
        // Each new result starts at the top of the list rather than at the previous scroll
        // position.
        resultList.jumpToPosition(0);
        functionCardAdapter.notifyDataSetChanged();
        noResultView.setVisibility(View.GONE);
        voiceSearchView.setVisibility(View.GONE);
        tipsList.setVisibility(View.INVISIBLE);
        promptText.setVisibility(View.INVISIBLE);
        // Later calls to hideSearchViews and showResultViews act on the list container instead of
        // on the tips.
        tipsVisible = false;
    }

    /**
     * Handles only operation 1: the card with the same local id is replaced, at the same index, by
     * a fresh copy read from contactModel. Other operations and unmatched ids leave the list
     * alone.
     */
    private void updateCard(CardEvent event) {
        if (event == null || cardList == null) {
            return;
        }
        for (CardInfo cardBean : cardList) {
            if (cardBean.getLocalId() == event.getId()) {
                switch (event.getOper()) {
                    case 1: {
                        int index = cardList.indexOf(cardBean);
                        cardList.remove(cardBean);
                        CardInfo newCard = contactModel.getCard(cardBean.getLocalId());
                        cardList.add(index, newCard);
                        cardAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                // Leaves the for-each right after the matching card is replaced, so the loop never
                // advances over the list it has just changed.
                break;
            }
        }
    }

    /**
     * Keeps the fragment in a WeakReference, so queued delayed messages do not hold it in memory.
     * Once the fragment has been collected, messages are dropped.
     */
    private static class SearchHandler extends Handler {
        WeakReference<CardSearchFragment> activityRef;

        SearchHandler(CardSearchFragment activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CardSearchFragment activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Draws new tips first. The enter animation and the adapter are created lazily on
                // first use, and the layout animation then replays over the refreshed rows.
                case MSG_SWITCH_TIPS_TO:
                    activity.pickRandomTips();
                    if (activity.tipsEnterAnimation == null) {
                        activity.tipsEnterAnimation = new LayoutAnimationController(AnimationUtils.loadAnimation(activity.context, R.anim.activity_search_from_left_out));
                        activity.tipsEnterAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
                        activity.tipsEnterAnimation.setDelay(0.2f);
                    }
                    if (activity.tipsAdapter == null) {
                        activity.tipsAdapter = new SearchTipsAdapter(activity.context, searchTips);
                        activity.tipsList.setAdapter(activity.tipsAdapter);
                    }
                    activity.tipsAdapter.notifyDataSetChanged();
                    activity.tipsList.setLayoutAnimation(activity.tipsEnterAnimation);
                    activity.tipsList.startLayoutAnimation();

                    // Keeps the loop going. onPause and onDestroy remove these messages to stop
                    // it.
                    sendEmptyMessageDelayed(MSG_SWITCH_TIPS_FROM, TIPS_ANIMATION_INTERVAL);
                    break;

                // Plays the exit animation over the current tips. It builds the adapter here too
                // in case this message arrives before any TO message.
                case MSG_SWITCH_TIPS_FROM:
                    if (activity.tipsExitAnimation == null) {
                        activity.tipsExitAnimation = new LayoutAnimationController(AnimationUtils.loadAnimation(activity.context, R.anim.activity_search_from_right_in));
                        activity.tipsExitAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
                        activity.tipsExitAnimation.setDelay(0.2f);
                    }
                    if (activity.tipsAdapter == null) {
                        activity.tipsAdapter = new SearchTipsAdapter(activity.context, searchTips);
                        activity.tipsList.setAdapter(activity.tipsAdapter);
                    }
                    activity.tipsList.setLayoutAnimation(activity.tipsExitAnimation);
                    activity.tipsList.startLayoutAnimation();

                    // The short transit delay lets the exit animation run before the next set of
                    // tips enters.
                    sendEmptyMessageDelayed(MSG_SWITCH_TIPS_TO, TIPS_TRANSIT_DURATION);
                    break;

                case MSG_STOP_RECORDING:
                    activity.voiceSearchView.stopVoice();
                    activity.showResultViews();
                    break;
            }
        }
    }

    /**
     * Shows tip strings. getItem returns the position, not the string.
     */
    static class SearchTipsAdapter extends BaseAdapter {
        private ArrayList<String> tips;
        private Context context;


        public SearchTipsAdapter(Context context, ArrayList<String> tipList) {
            tips = tipList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.activity_search_tips_item, null);
            TextView textView = ((TextView) view.findViewById(R.id.search_tip_textView));
            // Appends a newline to each tip, which adds a blank line under the text.
            textView.setText(tips.get(position) + "\n");
            return view;
        }
    }

    GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is needed for GestureDetector to go on and report a fling for the
        // same gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // Accepts only a rightward fling that is longer than touchSlop and more horizontal than
        // vertical. For example, with a slop of 24, a move of dx = 120 and dy = -40 posts the
        // closeMenu bus event and hides the keyboard. A leftward or mostly vertical fling returns
        // false.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e1.getY() - e2.getY();
            Logger.debug(logTag, "Fling to right to close search. fling distance = " + deltaX);
            if (deltaX > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                RxBus.getInstance().post(new BusEvent(1000L, "closeMenu"));
                initDispatcher();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Reset to 0 in onStartSpeech and raised in onVolumeChanged. When no sound is detected, a peak
     * above 5 selects the no_sound toast instead of no_voice.
     */
    private int maxVolume = 0; //记录麦克风音量最大值

    /**
     * Runs once: it removes itself on the first layout pass and calls resetSearch. That call
     * reaches captureLayout, which needs real view bounds, and these exist only after layout.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            ViewTreeObserver viewTreeObserver = voiceSearchImage.getViewTreeObserver();
            // removeGlobalOnLayoutListener is the older name for the same call, needed before
            // Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
            resetSearch();
        }
    };


    /**
     * searchFrameRect is the expanded box bounds and searchBoxRect the centered box bounds. The
     * bounds animator moves the box between the two.
     */
    private Rect searchFrameRect = new Rect();
    private Rect searchBoxRect = new Rect();


    /**
     * Fills searchTips with five distinct tips by rejection sampling: each random index is retried
     * until it differs from the ones already taken. tips must hold at least five entries for the
     * retry loop to end. For example, with 8 tips and Math.random() returning 0.4, the index is
     * (int)(3.2) = 3.
     */
    private ArrayList<String> pickRandomTips() {
        if (searchTips == null) {
            searchTips = new ArrayList<>();
        } else {
            searchTips.clear();
        }
        int[] indexes = new int[5];
        for (int i = 0; i < 5; i++) {
            int index;
            boolean sameExists;
            do {
                index = (int) (Math.random() * tips.length);
                sameExists = false;
                for (int j = 0; j < i; j++) {
                    if (indexes[j] == index) {
                        sameExists = true;
                        break;
                    }
                }
            } while (sameExists);
            indexes[i] = index;
            searchTips.add(tips[index]);
        }
        return searchTips;
    }

    /**
     * Looks up topCardId in cardList and jumps to that position. Nothing happens when the id is -1
     * or the card is no longer in the list.
     */
    private void scrollToLastCard() {
        if (-1 != topCardId) {
            int lastPosition = -1;
            for (int i = 0; i < cardList.size(); i++) {
                CardInfo bean = cardList.get(i);
                if (bean != null && topCardId == bean.getLocalId()) {
                    lastPosition = i;
                    break;
                }
            }
            if (-1 != lastPosition) {
                resultList.jumpToPosition(lastPosition);
            }
        }

    }

    /**
     * The voice view and listeners built here use context, handler and contactModel, all set in
     * onCreate.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.cards_activity_search_list, null);

        searchBox = rootView2.findViewById(R.id.source);
        searchFrame = rootView2.findViewById(R.id.search_frame);
        voiceSearchView = new OraVoiceSearchView(context,rootView2,true);

        searchEdit = (OraEditText) rootView2.findViewById(R.id.card_search_edit);
        tipsList = (ListView) rootView2.findViewById(R.id.search_tip_listView);
        promptText = rootView2.findViewById(R.id.search_prompt_information_txt);
        voiceTipView = rootView2.findViewById(R.id.voice_tip);
        loadingView = rootView2.findViewById(R.id.voice_record_loading_img);
        whiteLoadingImage = (ImageView) rootView2.findViewById(R.id.card_extends_loading_white);
        grayLoadingImage = (ImageView) rootView2.findViewById(R.id.card_extends_loading_gray);
        voiceSearchImage = (ImageView) rootView2.findViewById(R.id.voice_search_image);

        // Every text change starts a search, including setText calls from voice results and
        // resetSearch. Clearing the text therefore also clears the results.
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                performSearch(s.toString());
            }
        });

        // A long press on the centered box opens the keyboard for it.
        searchBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showKeyboard(v);
                return true;
            }
        });

        // Consumes delete while the field is empty, so the key is not passed on to other handlers.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && searchEdit.getText().length() == 0) {
                    return true;
                }
                return false;
            }
        });

        // Ignored unless the fragment is resumed. A shown keyboard expands the box to the frame
        // and hides the record image. A hidden keyboard moves the box back and clears
        // whitespace-only text with a toast. For example, "   " becomes "", which re-runs
        // performSearch and clears the results.
        searchEdit.setOnKeyboardChangedListener(new OraEditText.KeyboardChangedListener() {
            @Override
            public void onKeyboardChanged(boolean shown) {
                if (!isResumed()) {
                    return;
                }
                keyboardShown = shown;
                if (shown) {
                    searchEdit.setCursorVisible(true);
                    voiceSearchView.hideRecordImage();
                    expandSearchBox(true);
                    MobclickAgent.onEvent(context, "");
                    DeviceInfo.reportLookCard("", "");
                } else {
                    searchEdit.setCursorVisible(false);
                    voiceSearchView.showRecordImageAni();
                    restoreSearchBox(true);
                    if (searchEdit.getText().length() > 0 && searchEdit.getText().toString().trim().length() == 0) {
                        searchEdit.setText("");
                        ToastUtils.showToast(context, R.string.search_content_empty);
                    }
                }
            }
        });

        searchCancelButton = rootView2.findViewById(R.id.card_search_cancel);
        searchCancelButton.setOnClickListener(this);

        // Pairs with initDate(null) in onDestroy.
        voiceSearchView.initDate(getActivity());
        voiceSearchView.setVoiceSearchActionListener(new OraVoiceSearchView.OnVoiceSearchActionListener() {

            // The return value tells the voice view whether to start. It is true only with a
            // network connection and granted record-audio permission; in that case the search
            // views are hidden and the peak volume is reset first.
            @Override
            public boolean onStartSpeech() {
                boolean startSpeech = false;
                if (NetworkUtils.isNetworkAvailable(context)) {
                    if (PermissionUtils.requestRecordAudioPermission(getActivity())) {
                        hideSearchViews();
                        maxVolume = 0;//将音量最大值置0
                        startSpeech = true;
                    }
                } else {
                    ToastUtils.showToast(context, R.string.ora_network_fail);
                    startSpeech = false;
                }
                return startSpeech;
            }

            // Posts the stop message without delay. If onVolumeChanged reports a nonzero volume
            // before the message runs, the message is removed.
            @Override
            public void onEndOfSpeech() {
                handler.sendEmptyMessage(MSG_STOP_RECORDING);
            }

            // Type 0 puts the recognised text into the field, where the text watcher searches it,
            // and moves the cursor to the end. Any other type only restores the views. Type 1 also
            // sends the extra look-card report.
            @Override
            public void onVoiceSearchResult(String appSearchResult, int searchType) {
                if (searchType == 0) {//判断识别的结果的类型
                    showSearchBox();
                    expandSearchBox(false);
                    searchEdit.setText(appSearchResult);
                    searchEdit.setSelection(appSearchResult.length());
                } else {
                    showResultViews();
                }
                MobclickAgent.onEvent(context, "");
                DeviceInfo.reportCardAction("", "", String.valueOf(searchType), appSearchResult, "");
                if (searchType == 1) {
                    DeviceInfo.reportLookCard("", "");
                }
            }

            // Views are restored first. Each known error code then picks a toast or the permission
            // dialog. Any code not listed falls through to the generic no_voice toast, as do
            // silence with a low peak volume and the short-silence code.
            @Override
            public void onVoiceErrorStatus(SpeechError error) {
                Logger.verbose(logTag, "SpeechError code:" + error.getErrorCode() + " description:" + error.getErrorDescription());
                showResultViews();
                boolean showNoVoice = false;
                if (10118 == error.getErrorCode()) {//没有声音的情况
                    //当没声音时,提示输入许可的声音
                    if (maxVolume > 5) {
                        ToastUtils.showToast(context, context.getResources().getString(R.string.no_sound));
                    } else {
                        showNoVoice = true;
                    }
                    Logger.verbose(logTag, maxVolume + "");
                } else if (20007 == error.getErrorCode()) {//短时间内未输入有效声音
                    showNoVoice = true;
                } else if (20002 == error.getErrorCode()) {//网络错误
                    ToastUtils.showToast(context, context.getResources().getString(R.string.network_no_to_force));
                } else if (10114 == error.getErrorCode()) {//超时时间
                    ToastUtils.showToast(context, context.getResources().getString(R.string.overtime_please_reenter));
                } else if (20006 == error.getErrorCode()) {//麦克风权限
                    new VoicePermissionDialog(context, 1, voiceSearchView).show();
                } else {
                    showNoVoice = true;
                }
                if (showNoVoice) {
                    ToastUtils.showToast(context, context.getResources().getString(R.string.no_voice));
                }

                MobclickAgent.onEvent(context, "");
            }

            @Override
            public void onVolumeChanged(int volume) {
                // Tracks the loudest level of the current recording for the silence check in
                // onVoiceErrorStatus.
                maxVolume = Math.max(maxVolume, volume);
                if (volume > 0) {
                    handler.removeMessages(MSG_STOP_RECORDING);
                }
            }
        });

        resultContainer = rootView2.findViewById(R.id.result_container);
        noResultView = rootView2.findViewById(R.id.no_result);
        listContainer = rootView2.findViewById(R.id.list_container);

        // Result list without delete controls. This fragment receives its tap, position and scroll
        // callbacks.
        resultList = (CardListView) rootView2.findViewById(R.id.result_list);
        resultList.setShowDelete(false);
        cardAdapter = new CardListAdapter(context, cardList);
        cardAdapter.setCardBackground(R.color.public_backgroud);
        resultList.setAdapter(cardAdapter);
        resultList.setOnListStatusListener(this);

        // Stacked view for function card groups. Its adapter shares the functionCards list through
        // setData.
        cardStackView = (CardStackView) rootView2.findViewById(R.id.functioncard_list);
        functionCardParent = rootView2.findViewById(R.id.functioncard_list_parent);
        functionCardAdapter = new FunctionCardAdapter(context);
        functionCardAdapter.setData(functionCards);
        cardStackView.setAdapter(functionCardAdapter);

        footerText = (TextView) rootView2.findViewById(R.id.list_footer);
        footerContainer = rootView2.findViewById(R.id.list_footer_container);
        // Opens the full result screen with the ids of every listed card as strings under
        // "idlist". It uses getId, while the rest of this class identifies cards by getLocalId.
        footerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CardSearchResultActivity.class);
                ArrayList<String> strings = new ArrayList<String>();
                for (CardInfo cardInfo : cardList) {
                    strings.add(String.valueOf(cardInfo.getId()));
                }
                intent.putStringArrayListExtra("idlist", strings);
                startActivity(intent);
            }
        });

        // Touching the empty space hides the keyboard. Returning false lets the touch carry on to
        // other handlers.
        rootView2.findViewById(R.id.space).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                AppUtil.hideSoftKeyboard(context);

                return false;
            }

        });
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, flingListener);
        // Root touches go to the gesture detector, whose fling handler closes the menu.
        rootView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Registered here and removed by the listener itself after the first layout.
        voiceSearchImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        updateHintText();
        return rootView2;
    }

    /**
     * With an empty or whitespace-only query, the box returns to the centered tips layout; bounds
     * are captured first if not done yet. With animate, it slides from the frame bounds to the box
     * bounds over 500 ms. Without animate, it snaps only if its bounds differ. With a non-empty
     * query the box stays expanded, and the tips reappear only if both result lists are empty.
     */
    private void restoreSearchBox(boolean animate) {
        Logger.verbose(logTag, "");
        showSearchBox();

        if (searchEdit.getText().toString().trim().length() == 0) {
            captureLayout();
            tipsList.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            voiceTipView.setVisibility(View.VISIBLE);
            searchBox.setVisibility(View.VISIBLE);
            searchFrame.setVisibility(View.INVISIBLE);
            searchEdit.setGravity(Gravity.CENTER);
            searchBox.setLayoutParams(boxLayoutParams);
            tipsVisible = true;
            if (animate) {
                ValueAnimator animator = AnimationUtil.createBoundsAnimator(searchBox, searchFrameRect, searchBoxRect, 500, boxLayoutParams);
                animator.start();
            } else if (searchBox.getLeft() != searchBoxRect.left || searchBox.getTop() != searchBoxRect.top || searchBox.getRight() != searchBoxRect.right || searchBox.getBottom() != searchBoxRect.bottom) {
                searchBox.setLeft(searchBoxRect.left);
                searchBox.setRight(searchBoxRect.right);
                searchBox.setTop(searchBoxRect.top);
                searchBox.setBottom(searchBoxRect.bottom);
                searchBox.setLayoutParams(boxLayoutParams);
            }
        } else {
            if ((cardList == null || cardList.size() == 0) && (functionCards == null || functionCards.size() == 0)) {
                tipsVisible = true;
                tipsList.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                voiceTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the box back, records the tapped card's state in ContactCardsCache, and opens the
     * detail screen with the card's local id and on-screen bounds. Request code 4 matches the
     * check in onActivityResult. Out-of-range positions and null cards are only logged.
     */
    @Override
    public void onCardTap(int position, int width, int height, int left, int top) {
        searchEdit.setCursorVisible(false);
        voiceSearchView.showRecordImage();
        restoreSearchBox(false);
        if (position >= 0 && position < cardList.size()) {
            CardInfo eCardBean = cardList.get(position);
            if (null == eCardBean) {
                Logger.warning(logTag, "onCardClick - error, eCardBean is null");
                return;
            }
            List<Long> cardIdList = new ArrayList<>();
            for (CardInfo info : cardList) {
                cardIdList.add(info.getLocalId());
            }

            // The first rule that matches sets the state: version > 0 gives 0, otherwise sortOrder
            // > 0 gives 1, otherwise gender 1 gives 2. If none matches, the cache is not changed.
            if (eCardBean.getVersion() > 0) {
                ContactCardsCache.getInstance().setCardState(eCardBean, 0);
            } else if (eCardBean.getSortOrder() > 0) {
                ContactCardsCache.getInstance().setCardState(eCardBean, 1);
            } else if (eCardBean.getGender() == 1) {
                ContactCardsCache.getInstance().setCardState(eCardBean, 2);
            }
            Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
            intent.putExtra("index", position);
            intent.putExtra("card_beans",(Serializable) cardIdList);

            Intent detailIntent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
            detailIntent.putExtra("card_id", eCardBean.getLocalId());
            detailIntent.putExtra("card_w", left);
            detailIntent.putExtra("card_y", top);
            detailIntent.putExtra("card_width", width);
            detailIntent.putExtra("card_height", height);
            detailIntent.putExtra("card_show_type", 3);
            // Started from the host activity, so its result goes to the activity's
            // onActivityResult.
            getActivity().startActivityForResult(detailIntent, 4);
            // Passing 0 for both animations turns off the default activity transition.
            getActivity().overridePendingTransition(0, 0);
        } else {
            Logger.warning(logTag, "onCardClick - error, illegal position : " + position);
        }
    }
    /**
     * Clearing the text triggers performSearch(""), which empties the results. Then the box is
     * moved back without animation, the record image shown, the keyboard hidden and the hint
     * refreshed.
     */
    private void resetSearch() {
        searchEdit.setText("");
        restoreSearchBox(false);
        voiceSearchView.showRecordImage();
        initDispatcher();
        updateHintText();
    }

    /**
     * Records the bounds only on the first call, so that call must happen while the box is
     * centered and laid out. After that, both rects and both layout param sets stay fixed for the
     * life of the view.
     */
    private void captureLayout() {
        if (!layoutCaptured) {
            layoutCaptured = true;
            searchBoxRect.left = searchBox.getLeft();
            searchBoxRect.top = searchBox.getTop();
            searchBoxRect.right = searchBox.getRight();
            searchBoxRect.bottom = searchBox.getBottom();
            searchFrameRect.left = searchFrame.getLeft();
            searchFrameRect.right = searchFrame.getRight();
            searchFrameRect.top = searchFrame.getTop();
            searchFrameRect.bottom = searchFrame.getBottom();

            // The centered params take the box's current left and top as margins and keep its
            // right margin.
            boxLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            boxLayoutParams.leftMargin = searchBox.getLeft();
            boxLayoutParams.topMargin = searchBox.getTop();
            boxLayoutParams.rightMargin = ((RelativeLayout.LayoutParams) searchBox.getLayoutParams()).rightMargin;

            // The expanded params copy the search frame's margins, so the moved box lines up with
            // the frame.
            restoredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            restoredLayoutParams.leftMargin = ((RelativeLayout.LayoutParams) searchFrame.getLayoutParams()).leftMargin;
            restoredLayoutParams.topMargin = ((RelativeLayout.LayoutParams) searchFrame.getLayoutParams()).topMargin;
            restoredLayoutParams.rightMargin = ((RelativeLayout.LayoutParams) searchFrame.getLayoutParams()).rightMargin;
        }
    }

    /**
     * Hides the tips, left-aligns the text and moves the box onto the frame bounds. It animates
     * only when asked and when the box is not already at the frame's left edge; otherwise it snaps
     * and applies restoredLayoutParams.
     */
    private void expandSearchBox(boolean animate) {
        Logger.verbose(logTag, "");
        captureLayout();

        tipsList.setVisibility(View.GONE);
        voiceTipView.setVisibility(View.GONE);
        promptText.setVisibility(View.GONE);
        ValueAnimator animator = ValueAnimator.ofInt(1, 100);
        animator.setDuration(500);
        tipsVisible = false;
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (animate && searchBox.getLeft() != searchFrameRect.left) {
            ValueAnimator animator2 = AnimationUtil.createBoundsAnimator(searchBox, searchBoxRect, searchFrameRect, 500, restoredLayoutParams);
            animator2.start();
        } else {
            searchBox.setLeft(searchFrameRect.left);
            searchBox.setRight(searchFrameRect.right);
            searchBox.setTop(searchFrameRect.top);
            searchBox.setBottom(searchFrameRect.bottom);
            searchBox.setLayoutParams(restoredLayoutParams);
        }
    }

    private void updateHintText() {
        int isOraIfMissState = SpUtils.getIfmissingState(getActivity());
        int connectState = SpUtils.getConnectDeviceState(getActivity());
        // The default hint, with oraHintMode false, is used only when both saved states have these
        // exact values. Any other combination picks the alternative hint and keeps function cards
        // in results.
        if (isOraIfMissState == -1 && connectState != 2) {
            searchEdit.setHint(R.string.cardcase_search_hint);
            oraHintMode = false;
        } else {
            searchEdit.setHint(R.string.cardcase_search_hint_ora);
            oraHintMode = true;
        }
    }

    /**
     * Cancelling the running task means its onPostExecute is skipped, because AsyncTask calls
     * onCancelled instead. A pending stop-recording message is dropped as well.
     */
    private void performSearch(String query) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        handler.removeMessages(MSG_STOP_RECORDING);
        // A whitespace-only query counts as empty: loading stops, both result views hide and the
        // card list is cleared, without starting a task.
        if (TextUtils.isEmpty(query.trim())) {
            stopLoading();
            noResultView.setVisibility(View.GONE);
            resultContainer.setVisibility(View.GONE);
            cardList.clear();
            cardAdapter.notifyDataSetChanged();
        } else {
            startLoading();
            resultContainer.setVisibility(View.GONE);
            searchTask = new SearchTask();
            searchTask.execute(query);
        }
    }

    /**
     * Untyped AsyncTask whose first parameter is the query. The search runs off the main thread,
     * and the result is handled on the main thread in onPostExecute.
     */
    private class SearchTask extends AsyncTask {
        String query;

        @Override
        protected Object doInBackground(Object[] params) {
            return doSearch(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSearchDone((Pair<List<CardInfo>, List<FunctionCardBean>>) o);
        }

        /**
         * True when either list in the pair is non-empty. A null pair, or two null or empty lists,
         * count as no results.
         */
        private boolean hasResults(Pair<List<CardInfo>, List<FunctionCardBean>> results) {
            if (results == null) {
                return false;
            } else {
                if (results.first != null && results.first.size() > 0) {
                    return true;
                } else {
                    return results.second != null && results.second.size() > 0;
                }
            }
        }

        protected Pair<List<CardInfo>, List<FunctionCardBean>> doSearch(Object[] params) {
            Pair<List<CardInfo>, List<FunctionCardBean>> bean = null;
            // Any exception from the model leaves the result null, and onSearchDone then shows the
            // no-result view.
            try {
                query = params[0].toString();
                bean = contactModel.searchContacts(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bean;
        }

        protected void onSearchDone(Pair<List<CardInfo>, List<FunctionCardBean>> data) {
            // Loading stops before the destroyed check, so the spinner never keeps running.
            stopLoading();
            if (destroyed) {
                return;
            }
            // Without oraHintMode, function cards are dropped. For example, 0 cards plus 2
            // function beans becomes (0 cards, null) and shows the no-result view.
            if (!oraHintMode && data != null) {
                data = new Pair<>(data.first, null);
            }
            if (hasResults(data)) {
                showResults(data);
            } else {
                cardList.clear();
                functionCards.clear();
                cardAdapter.notifyDataSetChanged();
                functionCardAdapter.setData(functionCards);
                resultContainer.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
                voiceSearchView.setVisibility(View.GONE);
                // While the keyboard is up, the tips stay INVISIBLE and keep their space; with the
                // keyboard hidden they show again.
                if (!keyboardShown) {
                    tipsList.setVisibility(View.VISIBLE);
                    promptText.setVisibility(View.VISIBLE);
                    voiceTipView.setVisibility(View.VISIBLE);
                    tipsVisible = true;
                } else {
                    tipsList.setVisibility(View.INVISIBLE);
                    promptText.setVisibility(View.INVISIBLE);
                    voiceTipView.setVisibility(View.INVISIBLE);
                    tipsVisible = false;
                }
            }
            DeviceInfo.reportCardAction("", "", hasResults(data) ? "" : "", query, "");
        }
    }

    private void showSearchBox() {
        searchCancelButton.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.VISIBLE);
    }

    /**
     * Used when speech starts. It hides the box, the cancel button and the no-result view, plus
     * either the tips or the result list, depending on which one tipsVisible says is showing.
     */
    private void hideSearchViews() {
        searchCancelButton.setVisibility(View.INVISIBLE);
        searchBox.setVisibility(View.INVISIBLE);
        noResultView.setVisibility(View.INVISIBLE);
        if (tipsVisible) {
            promptText.setVisibility(View.INVISIBLE);
            tipsList.setVisibility(View.INVISIBLE);
            voiceTipView.setVisibility(View.INVISIBLE);
        } else {
            listContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counterpart of hideSearchViews. It shows the tips, the list for an empty query, or the list
     * or the no-result view depending on whether any cards or function cards are held.
     */
    private void showResultViews() {
        showSearchBox();
        if (tipsVisible) {
            tipsList.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            voiceTipView.setVisibility(View.VISIBLE);
        } else if (searchEdit.getText().toString().length() == 0) {
            listContainer.setVisibility(View.VISIBLE);
        } else {
            if (cardList.size() > 0 || functionCards.size() > 0) {
                noResultView.setVisibility(View.INVISIBLE);
                listContainer.setVisibility(View.VISIBLE);
            } else {
                listContainer.setVisibility(View.INVISIBLE);
                noResultView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startLoading() {
        loadingView.setVisibility(View.VISIBLE);
        Animation animationWhite = AnimationUtils.loadAnimation(this.context, R.anim.card_extend_loading_anima_white);
        // A linear interpolator keeps both rotations at constant speed. stopLoading clears both
        // animations.
        animationWhite.setInterpolator(new LinearInterpolator());
        this.whiteLoadingImage.startAnimation(animationWhite);
        Animation animationGray = AnimationUtils.loadAnimation(this.context, R.anim.card_extend_loading_anima_gray);
        animationGray.setInterpolator(new LinearInterpolator());
        this.grayLoadingImage.startAnimation(animationGray);
    }

    private void stopLoading() {
        loadingView.setVisibility(View.GONE);
        grayLoadingImage.clearAnimation();
        whiteLoadingImage.clearAnimation();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public boolean onCardTouch(MotionEvent event) {
        return false;
    }

    public void showKeyboard(View view) {
        InputMethodManager imn = (InputMethodManager) context.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Calls showSoftInput only when InputMethodManager reports no active view.
        if (!imn.isActive()) {
            imn.showSoftInput(view, 0);

        }
    }

    /**
     * Hides the keyboard for the search field's window, but only when an input method is active.
     * Many scroll, fling and cancel paths call this.
     */
    public void initDispatcher() {
        InputMethodManager imn = (InputMethodManager) context.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imn.isActive()) {
            imn.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onPositionChanged(final int position) {
        // Positions outside the adapter range are only logged.
        if (position < 0 || position > cardAdapter.getCount() - 1) {
            Logger.warning(logTag, "onTopCardChange - error, position : " + position);
        } else {
            CardInfo topBean = cardAdapter.getCardAt(position);
            // Only while resumed does the top card id change, so scroll updates during pause leave
            // the stored id alone.
            if (resumed && topBean != null) {
                topCardId = topBean.getLocalId();
            }
        }
    }

    @Override
    public void onScrollStart() {
        AppUtil.hideSoftKeyboard(context);
    }

    /**
     * Swiping down hides the keyboard and brings the record image back with animation.
     */
    @Override
    public void onSwipeDownStart() {
        Logger.verbose(logTag, "onScrollUp");
        initDispatcher();
        voiceSearchView.showRecordImageAni();
    }

    @Override
    public void onScrollEnd() {

    }

    @Override
    public void onSwipeUpStart() {
        Logger.verbose(logTag, "onScrollDown");
        initDispatcher();
        // The record image is hidden on swipe up only when more than five cards are listed.
        if (null != cardList && cardList.size() > 5) {
            voiceSearchView.hideRecordImageAni();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 comes from onCardTap. A card_id of -1, the default when the extra is
        // missing, leaves the position alone.
        if (resultCode == Activity.RESULT_OK && requestCode == 4 && null != data) {
            long id = data.getLongExtra("card_id", -1L);
            if (-1 != id) {
                topCardId = id;
                scrollToLastCard();
            }
        }
    }

    @Subscribe
    public void onCardEvent(CardEvent event) {
        if (null != cardAdapter) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && searchEdit.getText().equals("")) {
            resetSearch();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity. createView, the handler and every toast use it.
        context = getActivity();
        destroyed = false;
        tips = getResources().getStringArray(R.array.search_tips);
        contactModel = new ContactCardsModel(context);
        handler = new SearchHandler(this);
        // Card events arrive on the main thread through a buffer of 128. Errors in updateCard are
        // caught inside the consumer, because an exception thrown from it would end the
        // subscription. The subscription is disposed in onDestroy.
        busSubscription = RxBus.getInstance().ofType(CardEvent.class).observeOn(AndroidSchedulers.mainThread(), false, 128).subscribe(new Consumer<CardEvent>() {
            @Override
            public void accept(CardEvent cardEvent) throws Exception {
                try {
                    updateCard(cardEvent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Logger.error(logTag, "process card update error");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Logger.error(logTag, "process rxbus error");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        voiceSearchView.restoreSize();
        // Starts the tip rotation loop, which onPause stops.
        handler.sendEmptyMessage(MSG_SWITCH_TIPS_TO);
        MobclickAgent.onPageStart("");

        // Reloads every listed card from the model and drops nulls and cards whose state is 3, so
        // edits made on other screens show here. The scroll jump that follows uses the refreshed
        // list.
        List<CardInfo> newlist = new ArrayList<>();
        if (null != cardList) {
            for (CardInfo cb : cardList) {
                if (null != cb) {
                    CardInfo card = contactModel.getCard(cb.getLocalId());
                    if ((null != card) && (card.getState() != 3))
                        newlist.add(card);
                }
            }
            cardList.clear();
            cardList.addAll(newlist);
            if (null != cardAdapter) {
                cardAdapter.notifyDataSetChanged();
            }
        }

        scrollToLastCard();

        // Subscribed on each resume and disposed in onPause, so bus resets happen only while the
        // fragment is in the foreground.
        resumeSubscription = RxBus.getInstance().ofType(BaseEvent.class).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread(), false, 128).subscribe(new Consumer<BaseEvent>() {
            @Override
            public void accept(BaseEvent baseEvent) throws Exception {
                if (null == baseEvent) {
                    Logger.debug(logTag, "Please check why RxBus call event is null?");
                    return;
                }

                if (baseEvent instanceof BusEvent) {

                    BusEvent busEvent = ((BusEvent) baseEvent);
                    // Only these two event ids reset the search; every other BusEvent is logged
                    // and ignored.
                    if (busEvent.getId() == 3200L ||
                            busEvent.getId() == 3000L) {
                        Logger.debug(logTag, "Please process it.");

                        resetSearch();
                    } else {
                        Logger.debug(logTag, "Please ignore it.");
                    }
                }
            }
        });


        if (voiceSearchView != null) {
            voiceSearchView.resumeAnimation();
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so a search result that still arrives returns early in onSearchDone.
        destroyed = true;
        // Passing null removes every pending message, which ends the tip loop and any
        // stop-recording message.
        handler.removeCallbacksAndMessages(null);
        if (voiceSearchView != null) {
            voiceSearchView.initDate(null);
            voiceSearchView.stopAndCancelVoice();
        }
        // busSubscription is created in onCreate, so it exists here. resumeSubscription is
        // disposed in onPause.
        if (!busSubscription.isDisposed()) {
            busSubscription.dispose();
        }
        voiceSearchView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppUtil.hideSoftKeyboard(context);

        super.onPause();
        MobclickAgent.onPageEnd("");
        resumed = false;

        if (null != resumeSubscription && !resumeSubscription.isDisposed()) {
            resumeSubscription.dispose();
        }
        if (null != voiceSearchView) {
            voiceSearchView.pauseAnimation();
        }
        // Either tip message may be pending, so both are removed to stop the loop until the next
        // onResume.
        handler.removeMessages(MSG_SWITCH_TIPS_TO);
        handler.removeMessages(MSG_SWITCH_TIPS_FROM);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_search_cancel:
                Activity activity = getActivity();
                // Inside CardSearchActivity, cancel finishes the activity. Elsewhere it posts the
                // closeMenu bus event.
                if (null != activity && activity instanceof CardSearchActivity) {
                    activity.finish();
                } else {
                    // When the keyboard is shown, it is hidden and focus is cleared first, and
                    // closeMenu is posted 200 ms later. Otherwise closeMenu is posted at once.
                    if (keyboardShown) {
                        initDispatcher();
                        searchEdit.clearFocus();
                        searchCancelButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RxBus.getInstance().post(new BusEvent(1000L, "closeMenu"));
                            }
                        }, 200);
                    } else {
                        RxBus.getInstance().post(new BusEvent(1000L, "closeMenu"));
                    }
                }
                break;
        }
    }
}
