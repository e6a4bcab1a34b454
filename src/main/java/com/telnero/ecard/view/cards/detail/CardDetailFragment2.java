/*
 * Shows the header of a card detail screen: a swipeable pager with the card's front image and, for
 * scanned cards, a back page, plus status icons for failed recognition, recognition in progress,
 * starting a scan and a share star. updateViews is the central refresh: it picks the visible
 * status icons from the card's status, department and priority, then rebuilds every page through
 * buildPages. Taps on pages open a fullscreen viewer or capture screens under request codes, and
 * onActivityResult reloads or takes the returned card, saves it and calls updateViews again. The
 * star toggles sharing in a background task, whose success posts message 100 to a weakly held
 * handler that redraws and animates the star. One-time guide screens are gated by flags kept in
 * NewHandHelperPrefs.
 */
package com.telnero.ecard.view.cards.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.umeng.analytics.MobclickAgent;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.profile.NewHandHelperPrefs;
import com.telnero.ecard.view.cards.activity.NewHandhelperCustomCardActivity;
import com.telnero.ecard.view.cards.activity.NewHandhelperScanActivity;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.widget.CardBackView;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.cards.widget.popup.ActionPopup;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import slidingmenu.SlidingMenu;

/**
 * The card must be supplied through setCard or the saved-state bundle before createView runs,
 * because createView ends with updateViews, which renders nothing while card is null.
 */
public class CardDetailFragment2 extends BaseFragment {

    private View headView;

    public ViewPager viewPager;

    /**
     * Index of the page last selected in the pager; buildPages reapplies it after rebuilding the
     * adapter, and onActivityResult can replace it with an index returned by the fullscreen
     * viewer.
     */
    private int currentPageIndex;

    private ImageView importantView;

    private CardInfo card;

    private ImageView ocrFailView;

    private LinearLayout statusLayout;

    private ImageView scanRecognizingView;

    public ImageView startScanView;

    /**
     * Card page size in pixels, recomputed on every buildPages call: the width is the screen width
     * in portrait and the screen height otherwise, and the height is 60% of the width.
     */
    protected int cardWidth;

    protected int cardHeight;

    protected ImageView cardImage;

    protected CardBackView overlayView;

    protected CardPagerAdapter pagerAdapter;

    private Context context;

    private CardDetailHandler handler;

    /**
     * When true, buildPages leaves out the back page and updateStarIcon hides the star, so the
     * card is shown read-only.
     */
    private boolean onlyShow;

    private Dialog loadingDialog;

    /**
     * Kept so buildPages can detach the previous indicator before creating one for the new page
     * count.
     */
    private PageIndicator pageListener;

    private ContactCardsModel cardsModel;

    /**
     * Set once the start-scan icon has been laid out with a non-zero height, so the layout
     * listener calls onGroupClick only once.
     */
    boolean layoutReady;

    private SlidingMenu slidingMenu;

    /**
     * Waits for a layout pass in which the start-scan icon has real size, because the height and
     * screen position read in onGroupClick are zero before then.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (startScanView != null) {
                int height = startScanView.getHeight();
                if (height > 0 && !layoutReady) {
                    ViewTreeObserver obs = startScanView
                            .getViewTreeObserver();
                    // The listener is removed with whichever method name exists on the running API
                    // level: removeOnGlobalLayoutListener from API 16, the older spelling below
                    // it.
                    if (Build.VERSION.SDK_INT >= 16)
                        obs.removeOnGlobalLayoutListener(this);
                    else
                        obs.removeGlobalOnLayoutListener(this);
                    layoutReady = true;
                    onGroupClick();
                    Logger.debug(tag, "newhandhelper2: height=" + height);
                }
            }
        }
    };

    /**
     * Stores the card and the read-only flag under the keys card_bean and isOnlyShow, the same
     * keys initViews reads from a saved-state bundle; the card goes in as a Serializable.
     */
    public static CardDetailFragment2 newInstance(CardInfo card, boolean isOnlyShow) {
        CardDetailFragment2 fragment = new CardDetailFragment2();
        Bundle args = new Bundle();
        args.putSerializable("card_bean", card);
        args.putBoolean("isOnlyShow", isOnlyShow);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends one front-image page to views and resizes the pager to the card size, so cardWidth
     * and cardHeight must already be computed by buildPages. The image path is kept in the second
     * tag for the save dialog, and the position in the plain tag for the fullscreen viewer.
     */
    private void addImageCard(ArrayList<View> views, String url, int position) {
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(cardWidth, cardHeight));
        cardImage = new ImageView(context);
        cardImage.setLayoutParams(new ViewGroup.LayoutParams(cardWidth, cardHeight));
        cardImage.setScaleType(ImageView.ScaleType.FIT_XY);
        cardImage.setTag(R.id.tag_second, url);
        String actualUrl;
        // Anything not starting with http is taken as a local file path and wrapped in the image
        // loader's file scheme before loading; http and https addresses pass through unchanged.
        if (!url.startsWith("http")) {
            actualUrl = ImageDownloader.Scheme.FILE.wrap(url);
        } else {
            actualUrl = url;
        }
        // The card's modify time is the cache signature, so a card edited since the last load
        // fetches a fresh image instead of the cached one; both the wait and a failure show the
        // default card background.
        Glide.with(BaseApplication.getAppContext()).load(actualUrl)
                .signature(new StringSignature("" + card.getModifyTime()))
                .placeholder(R.drawable.default_card_bg)
                .error(R.drawable.default_card_bg).into(cardImage);
        // buildPages always calls this with an empty list, so the stored position is 0.
        cardImage.setTag(Integer.valueOf(position));


        cardImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String imageUrl = (String) view.getTag(R.id.tag_second);
                if (!TextUtils.isEmpty(imageUrl)) {
                    showSaveDialog(imageUrl);
                }
                // Returning false leaves the long press unconsumed, so lifting the finger can
                // still fire the click that opens the fullscreen viewer.
                return false;
            }
        });
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                List<Long> cardIdList = new ArrayList<Long>();
                cardIdList.add(card.getLocalId());
                Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
                // The viewer gets a one-card list at index 0, with current_page pointing to the
                // tapped page.
                intent.putExtra("index", 0);
                // A card with a positive local id is passed by id; an unsaved card, id zero or
                // less, is passed whole and marked as coming from history.
                if (card.getLocalId() > 0) {
                    intent.putExtra("card_beans", (Serializable) cardIdList);
                } else {
                    intent.putExtra("card", card);
                    intent.putExtra("cardFrom", "history");
                }
                intent.putExtra("current_page", index);
                intent.putExtra("fromdetail", card.isPrimary());
                // Request code 4 makes onActivityResult reload the card and restore the page index
                // the viewer returns.
                CardDetailFragment2.this.startActivityForResult(intent, 4);
                if (null != card && (!card.isPrimary()) && (card.isDeleted())) {
                    MobclickAgent.onEvent(getActivity(), "OP0104");
                }
            }
        });
        views.add(cardImage);
    }

    // field: 卡片的字段
    private boolean containsField(CardInfo card, String field) {

        // Looks for the field wrapped in single quotes inside the tags string, so whole quoted
        // entries match rather than fragments; for example tags 'front_image_url','showbtn' with
        // field front_image_url gives true, while field front gives false. A null card, empty tags
        // or an empty field all give false.
        boolean isContain = false;
        boolean isTagsNotNull = true;
        if (card != null) {

            String tags = card.getTags();
            Logger.debug(tag, "checkUpdateField " + tags);
            if (TextUtils.isEmpty(tags)) {
                isTagsNotNull = false;
            }
            if (!TextUtils.isEmpty(field)) {
                if (isTagsNotNull && tags.contains("'" + field + "'")) {
                    isContain = true;
                }
            } else {
                isContain = false;
            }
        } else {
            isContain = false;
        }
        return isContain;
    }

    /**
     * Offers a one-item popup for saving the image at url to the album. Choosing it calls the
     * write-storage permission request with code 10; only when that call returns true is the popup
     * closed and the save started, otherwise the popup stays open.
     */
    private void showSaveDialog(final String url) {
        List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.save_card_to_album));
        actionPopup = new ActionPopup(context, items);
        actionPopup.setSelectedIndex(-1);
        actionPopup.setCheckable(false);
        actionPopup.setItemSelectListener(new ActionPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                if (PermissionUtils.requestWriteStoragePermission(getActivity(), 10)) {
                    actionPopup.dismiss();
                    actionPopup = null;
                    // Local paths are copied directly, while http URLs are downloaded through
                    // Glide first.
                    if (!url.startsWith("http")) {
                        saveToAlbum(url);
                    } else {
                        downloadAndSave(url);
                    }
                }
            }
        });
        actionPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Appends the back page showing the linked card's nickname. Its add buttons map 1, 2 and 3 to
     * capture modes 0, 1 and 2 with request codes 17, 18 and 19, and 4 to a back capture with
     * request code 16; onActivityResult handles each of these codes.
     */
    private void addOverlayCard(ArrayList<View> views, String nickname, int index) {
        overlayView = new CardBackView(context, nickname, cardWidth, cardHeight, index);
        overlayView.setOnAddClickListener(new CardBackView.AddListener() {
            @Override
            public void onAddClick(int index) {
                switch (index) {
                    case 1:
                        CardNavigator.startCaptureForCard(getActivity(), card, 0, 17);
                        break;
                    case 2:
                        CardNavigator.startCaptureForCard(getActivity(), card, 1, 18);
                        break;
                    case 3:
                        CardNavigator.startCaptureForCard(getActivity(), card, 2, 19);
                        if (null != card && (!card.isPrimary()) && (!card.isDeleted())) {
                        }
                        break;
                    case 4:
                        CardNavigator.startCaptureWithBack(getActivity(), card, true, 16);
                        if (null != card && (!card.isPrimary()) && (!card.isDeleted())) {
                        }
                        break;
                }
            }
        });
        overlayView.setOnBackClickListener(new CardBackView.BackListener() {
            @Override
            public void onBackLongClick(String url) {
                if (!TextUtils.isEmpty(url)) {
                    showSaveDialog(url);
                }
            }

            @Override
            public void onBackClick() {
                // Only a card with a linked nickname opens the viewer from the back page, starting
                // at page 1 and always passing the card by local id, unlike the front page.
                if (!StringUtils2.isBlank(card.getLinkedCardNickname())) {
                    List<Long> cardIdList = new ArrayList<Long>();
                    cardIdList.add(card.getLocalId());
                    Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
                    intent.putExtra("current_page", 1);
                    intent.putExtra("card_beans", (Serializable) cardIdList);
                    intent.putExtra("fromdetail", card.isPrimary());
                    CardDetailFragment2.this.startActivityForResult(intent, 4);
                    if (null != card && (!card.isPrimary()) && (card.isDeleted())) {
                        MobclickAgent.onEvent(getActivity(), "OP0104");
                    }
                }
            }
        });
        views.add(overlayView);
    }

    /**
     * Copies a local image into the save directory under a name built from the current time in
     * milliseconds, then asks the media scanner to index it so the gallery shows it.
     */
    private void saveToAlbum(String url) {
        String bgPath = FileUtils2.getSdCardSaveDir() + System.currentTimeMillis() + ".jpg";
        FileUtils.copySingleFile(url, bgPath);
        scanMediaFile(bgPath);
        ToastUtils.showToast(context, getResources().getString(R.string.save_success));
    }

    /**
     * Downloads the image as a bitmap encoded to bytes and writes it to the save directory under a
     * millisecond timestamp name. The write happens in Glide's ready callback, so the toast
     * appears only after the download finishes; a blank save directory or a failed write shows the
     * failure toast.
     */
    private void downloadAndSave(String url) {
        Glide.with(context).load(url).asBitmap().toBytes().into(new SimpleTarget<byte[]>() {
            @Override
            public void onResourceReady(byte[] bytes, GlideAnimation<? super byte[]> glideAnimation) {
                String path = FileUtils2.getSdCardSaveDir();
                if (!StringUtils2.isBlank(path)) {
                    if (FileUtils.writeBytes(path, System.currentTimeMillis() + ".jpg", bytes)) {
                        scanMediaFile(path);
                        ToastUtils.showToast(context, getResources().getString(R.string.save_success));
                    } else {
                        ToastUtils.showToast(context, getResources().getString(R.string.save_failure));
                    }
                } else {
                    ToastUtils.showToast(context, getResources().getString(R.string.save_failure));
                }
            }
        });
    }


    /**
     * Chooses the status icons in priority order: a failed card shows only the warning icon; an
     * undeleted scanned card that still needs handling shows the recognizing icon; a priority-1
     * scanned card may offer the custom guide; every other card offers it. The start-scan icon
     * ends hidden in every branch. It then refreshes the star and rebuilds the pages, and does
     * nothing at all for a null card.
     */
    private void updateViews() {
        if (card != null) {
            if ("fail".equals(card.getStatus())) {
                ocrFailView.setImageDrawable(getResources().getDrawable(R.drawable.nf_icon_warning_disabled));
                ocrFailView.setVisibility(View.VISIBLE);
                importantView.setVisibility(View.GONE);
                scanRecognizingView.setVisibility(View.GONE);
                startScanView.setVisibility(View.GONE);
            } else if (!card.isDeleted() && card.isNeedHandle() && card.getDepartment().equals("scan")) {
                importantView.setVisibility(View.GONE);
                ocrFailView.setVisibility(View.GONE);
                scanRecognizingView.setVisibility(View.VISIBLE);
                startScanView.setVisibility(View.GONE);
            } else if (card.getPriority() == 1 && card.getDepartment().equals("scan")) {
                ocrFailView.setVisibility(View.GONE);
                scanRecognizingView.setVisibility(View.GONE);
                // Deleted cards, cards without a server id and cards already tagged
                // front_image_url skip the guide.
                if (card.isDeleted() || StringUtils2.isBlank(card.getServerId()) || containsField(card, "front_image_url")) {
                    startScanView.setVisibility(View.GONE);
                } else {
                    startScanView.setVisibility(View.GONE);
                    showCustomGuide();
                }
            } else {
                scanRecognizingView.setVisibility(View.GONE);
                ocrFailView.setVisibility(View.GONE);
                startScanView.setVisibility(View.GONE);
                showCustomGuide();
            }
            updateStarIcon();
            buildPages();
        }
    }

    /**
     * Sends two scan broadcasts, one for the save directory and one for the given path, so the
     * gallery picks up the new file.
     */
    private void scanMediaFile(String url) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.parse("file://" + FileUtils2.getSdCardSaveDir()));
        getActivity().sendBroadcast(mediaScanIntent);
        Intent mediaScanIntent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent2.setData(Uri.parse("file://" + url));
        getActivity().sendBroadcast(mediaScanIntent2);
    }

    /**
     * The star is hidden for read-only display, for failed cards and for primary cards; otherwise
     * it shows the selected icon when the card is shared and the default icon when it is not.
     */
    private void updateStarIcon() {
        if (onlyShow) {
            importantView.setVisibility(View.GONE);
        } else {
            if ("fail".equals(card.getStatus())) {
                importantView.setVisibility(View.GONE);
            } else if (card.isPrimary()) {
                importantView.setVisibility(View.GONE);
            } else {
                importantView.setVisibility(View.VISIBLE);
                if (card.isShared()) {
                    importantView.setImageDrawable(getResources().getDrawable(R.drawable.hp_icon_star_selected));
                } else {
                    importantView.setImageDrawable(getResources().getDrawable(R.drawable.op_icon_star_default));
                }
            }
        }
    }

    /**
     * Plays only when the card has just become shared; the animated drawable replaces the static
     * icon, and the cast relies on anim_start loading as an AnimationDrawable.
     */
    private void playStarAnimation() {
        if (card.isShared()) {
            importantView.setImageDrawable(getResources().getDrawable(R.drawable.anim_start));
            AnimationDrawable animationDrawable = (AnimationDrawable) importantView.getDrawable();
            animationDrawable.start();
        }
    }

    /**
     * Builds the page views from scratch on each call and hands them to a new adapter and page
     * indicator. On a 1080-pixel-wide portrait screen the card is 1080 by 648. Custom cards get
     * one image page; scanned cards get an image page plus, unless it is suppressed, the back
     * page.
     */
    private void buildPages() {
        if (card != null) {
            ArrayList<View> views = new ArrayList<>();
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                cardWidth = DeviceUtil.getScreenWidth(context);
            } else {
                cardWidth = DeviceUtil.getScreenHeight(context);
            }
            cardHeight = (int) (cardWidth * 0.6f);
            if (card.getDepartment().equals("custom")) {
                if (!StringUtils2.isBlank(card.getLastName())) {
                    // views is still empty at this point, so the position passed is 0. Custom
                    // cards try the getLastName value as the image path first and the
                    // getDisplayNickname value second; the fallback string http is treated as a
                    // remote address by addImageCard.
                    addImageCard(views, card.getLastName(), views.size() != 0 ? views.size() - 1 : 0);
                } else if (!StringUtils2.isBlank(card.getDisplayNickname())) {
                    addImageCard(views, card.getDisplayNickname(), views.size() != 0 ? views.size() - 1 : 0);
                } else {
                    addImageCard(views, "http", views.size() != 0 ? views.size() - 1 : 0);
                }
            } else if (card.getDepartment().equals("scan")) {
                // Scanned cards try the getDisplayNickname value before the getLastName value, the
                // reverse of custom cards.
                if (!StringUtils2.isBlank(card.getDisplayNickname())) {
                    addImageCard(views, card.getDisplayNickname(), views.size() != 0 ? views.size() - 1 : 0);
                } else if (!StringUtils2.isBlank(card.getLastName())) {
                    addImageCard(views, card.getLastName(), views.size() != 0 ? views.size() - 1 : 0);
                } else {
                    addImageCard(views, "http", views.size() != 0 ? views.size() - 1 : 0);
                }
                String linkedName = card.getLinkedCardNickname();
                // Falls back to the linked card object's own nickname when the stored linked
                // nickname is blank.
                if (card.getLinkedCard() != null && StringUtils2.isBlank(linkedName)) {
                    linkedName = card.getLinkedCard().getNickname();
                }
                // A deleted card without any linked nickname, and any read-only display, get no
                // back page and a hidden indicator; all others get the back page built with index
                // 4.
                if (StringUtils2.isBlank(linkedName) && card.isDeleted()) {
                    statusLayout.setVisibility(View.GONE);
                } else if (onlyShow) {
                    statusLayout.setVisibility(View.GONE);
                } else {
                    addOverlayCard(views, linkedName, 4);
                }
            }
            // Clearing the old dots and detaching the old listener first keeps repeated rebuilds
            // from stacking indicators.
            statusLayout.removeAllViews();
            if (pageListener != null) {
                viewPager.removeOnPageChangeListener(pageListener);
            }
            pageListener = new PageIndicator(getActivity(), viewPager, statusLayout, views.size());
            viewPager.setOnPageChangeListener(pageListener);
            pagerAdapter = new CardPagerAdapter(views);
            viewPager.setAdapter(pagerAdapter);
            // Asks the parent not to intercept touches, so horizontal swipes reach the pager.
            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
            // Returns to the page that was selected before the rebuild.
            viewPager.setCurrentItem(currentPageIndex);
            // With fewer than two pages there is nothing for the indicator to show.
            if (views.size() < 2) {
                statusLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the fragment weakly so queued messages don't keep it alive. A message arriving after
     * the fragment is destroyed or collected is dropped.
     */
    private static class CardDetailHandler extends Handler {

        WeakReference<CardDetailFragment2> fragmentRef;

        public CardDetailHandler(CardDetailFragment2 fragment) {
            fragmentRef = new WeakReference<CardDetailFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CardDetailFragment2 fragment = fragmentRef.get();
            if (fragment != null && fragment.importantView != null) {
                switch (msg.what) {
                    // Sent by initDispatcher once the share state has been toggled and saved; the
                    // star is redrawn and animated on the thread that owns this handler.
                    case 100:
                        fragment.updateStarIcon();
                        fragment.playStarAnimation();
                        break;
                }
            }
        }
    }

    /**
     * The dialog is created once and reused until hideLoading drops it, so repeated calls do not
     * stack dialogs.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(context, "");
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    // The custom card guide is only offered for cards that were not scanned
    private void showCustomGuide() {
        if (!card.getDepartment().equals("scan")) {
            showCustomCardGuide();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        headView = inflater.inflate(R.layout.fragment_card_detail_head, null);
        viewPager = (ViewPager) headView.findViewById(R.id.view_pager);
        importantView = (ImageView) headView.findViewById(R.id.imageview_importent);
        ocrFailView = (ImageView) headView.findViewById(R.id.imageview_ocr_fail);
        statusLayout = (LinearLayout) headView.findViewById(R.id.linearlayout_viewpager_status);
        scanRecognizingView = (ImageView) headView.findViewById(R.id.imageview_scan_precise_recognizing);
        startScanView = (ImageView) headView.findViewById(R.id.imageview_start_scan);
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);

        // Queues the card for precise recognition: it is marked needhandle with priority 2 and the
        // handle_state and showbtn tags, saved, and the icons switch to the recognizing state
        // without a full refresh.
        startScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card.setStatus("needhandle");
                card.addTag("handle_state");
                card.setPriority(2);
                card.addTag("showbtn");
                cardsModel.saveCard(card, true);
                startScanView.setVisibility(View.GONE);
                scanRecognizingView.setVisibility(View.VISIBLE);
            }
        });


        // The sliding menu must be set through setSlidingMenu before the view is created, or its
        // swipe gestures are not kept away from the pager.
        if (slidingMenu != null) slidingMenu.addIgnoredView(viewPager);
        importantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 1000 ms of the previous one are ignored, so the share state is not
                // toggled twice in quick succession.
                if (!DimenUtil.isFastClickWithin(view, 1000)) {
                    MobclickAgent.onEvent(getActivity(), "OP0105");
                    initDispatcher();
                }
            }
        });
        // Keeps currentPageIndex in step with swipes so a later rebuild returns to the same page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
            }
        });
        // Renders the card immediately, which needs card to be set beforehand.
        updateViews();
        return headView;
    }

    @Override
    protected void initViews(Bundle savedState) {
        // The start-scan handler and initDispatcher both use cardsModel, so it is created here.
        cardsModel = new ContactCardsModel(context);
        // Only a saved state restores the card and the flag; otherwise the card stays as set
        // through setCard and onlyShow keeps its current value.
        if (savedState != null) {
            card = (CardInfo) savedState.get("card_bean");
            onlyShow = savedState.getBoolean("isOnlyShow");
        }
    }

    public void setCard(CardInfo card) {
        this.card = card;
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        this.slidingMenu = slidingMenu;
    }

    /**
     * Toggles the card's sharing on the server. Without a network it only shows a toast. Otherwise
     * a background task shows the loading dialog, calls cancelRelationPermission with 2 when the
     * card is currently shared and 1 when it is not, and hides the dialog when the task ends or is
     * cancelled.
     */
    public void initDispatcher() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), getResources().getString(R.string.no_network_text));
        } else {
            new AsyncTask() {

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    hideLoading();
                }

                @Override
                protected Object doInBackground(Object... params) {
                    cardsModel.cancelRelationPermission(card.getServerId(), card.isShared() ? 2 : 1, new ContactCardsModel.RelationPermissionCallback() {

                        @Override
                        public void onFailure(int code) {
                            // A failure code is only logged; the card and the star stay unchanged.
                            Logger.debug("relation_log", code + "");
                        }

                        @Override
                        public void onSuccess() {
                            // On success the local flag is flipped and saved, and message 100
                            // hands the star refresh to the handler instead of touching views from
                            // this callback.
                            card.setShared(!card.isShared());
                            cardsModel.updateCard(card, true, false);
                            handler.sendEmptyMessage(100);
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    hideLoading();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }
            }.execute();
        }
    }


    /**
     * Shows the scan guide screen once, only while the start-scan icon is visible and the scan
     * flag is unset; the flag is saved before launching so the guide does not repeat. The
     * highlight box is square, using the height for both sides: an icon at 40,300 with height 60
     * gives left 40, top 300, right 100, bottom 360.
     */
    public void onGroupClick() {
        if (startScanView != null && startScanView.getVisibility() == View.VISIBLE) {
            if (!NewHandHelperPrefs.getFlag(getContext(), "scan")) {
                NewHandHelperPrefs.saveFlag(getContext(), "scan", true);
                int[] location = new int[2];
                startScanView.getLocationOnScreen(location);
                int height = startScanView.getHeight();
                int left = location[0];
                int right = location[0] + height;
                int top = location[1];
                int bottom = location[1] + height;
                int[] loc = new int[]{left, top, right, bottom};
                Logger.debug(tag, "newhandhelper: height=" + height + "; left=" + left + "; right=" + right + "; top=" + top + "; bottom=" + bottom);
                Intent intent = new Intent(getActivity(), NewHandhelperScanActivity.class);
                intent.putExtra("loc", loc);
                startActivity(intent);
            }
        }
    }


    /**
     * Shows the custom card guide once and only for primary cards; the custom flag is saved before
     * the screen starts.
     */
    public void showCustomCardGuide() {
        if (card.isPrimary()) {
            if (!NewHandHelperPrefs.getFlag(getContext(), "custom")) {
                NewHandHelperPrefs.saveFlag(getContext(), "custom", true);
                startActivity(new Intent(getActivity(), NewHandhelperCustomCardActivity.class));
            }
        }
    }


    /**
     * Results other than OK are ignored. A result carrying start_mode_back is checked before the
     * request code, so when it is true the returned card is saved and shown, and when it is false
     * nothing changes. Capture results 16, 18 and 19 save the returned card with sync; 17, 2 and 4
     * reload the card by its local id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() != null) {
            if (resultCode == getActivity().RESULT_OK) {
                if (data != null && data.hasExtra("start_mode_back")) {
                    if (data.getBooleanExtra("start_mode_back", false)) {
                        card = (CardInfo) data.getSerializableExtra("card_bean");
                        new CardModel(getActivity()).saveCardWithSync(card);
                        updateViews();
                    }
                } else if (requestCode == 17) {
                    CardModel cardModel = new CardModel(getActivity());
                    card = cardModel.getCard(card.getLocalId());
                    updateViews();
                } else if (requestCode == 18) {
                    if (null != data) {
                        card = (CardInfo) data.getSerializableExtra("card_bean");
                        new CardModel(getActivity()).saveCardWithSync(card);
                        updateViews();
                    }
                } else if (requestCode == 19) {
                    if (null != data) {
                        card = (CardInfo) data.getSerializableExtra("card_bean");
                        new CardModel(getActivity()).saveCardWithSync(card);
                        updateViews();
                    }
                } else if (requestCode == 16) {
                    if (null != data) {
                        card = (CardInfo) data.getSerializableExtra("card_bean");
                        new CardModel(getActivity()).saveCardWithSync(card);
                        updateViews();
                    }
                } else if (requestCode == 4) {
                    // Only a card saved locally, with a positive id, can be reloaded.
                    if (null != card && card.getLocalId() > 0) {
                        CardModel cardModel = new CardModel(getActivity());
                        card = cardModel.getCard(card.getLocalId());
                        if (null != data && data.hasExtra("viewpager_index")) {
                            currentPageIndex = data.getIntExtra("viewpager_index", 0);
                            // The returned index is capped at the pager's last child; for example
                            // index 3 with two children becomes 1.
                            if (currentPageIndex > viewPager.getChildCount() - 1) {
                                currentPageIndex = viewPager.getChildCount() - 1;
                            }
                        }
                        updateViews();
                    }
                } else if (requestCode == 2) {
                    if (null != card && card.getLocalId() > 0) {
                        CardModel cardModel = new CardModel(getActivity());
                        card = cardModel.getCard(card.getLocalId());
                        updateViews();
                    }
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity serves as the context for view creation, Glide and toasts until onDestroy
        // clears it.
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so messages posted by initDispatcher find a live
        // handler.
        handler = new CardDetailHandler(this);
    }

    @Override
    public void onDestroy() {
        // Any loading dialog is dismissed first, then the views and references are cleared.
        super.onDestroy();
        // Dismissing here also removes a dialog left open by a task that is still running.
        hideLoading();
        if (pageListener != null) {
            // The indicator is detached while the pager reference is still available.
            viewPager.removeOnPageChangeListener(pageListener);
            pageListener = null;
        }
        headView = null;
        viewPager = null;
        importantView = null;
        ocrFailView = null;
        statusLayout = null;
        cardImage = null;
        overlayView = null;
        scanRecognizingView = null;
        startScanView = null;
        slidingMenu = null;
        context = null;
        actionPopup = null;
    }

    /**
     * Popup currently shown by showSaveDialog; cleared when an item is chosen with permission, and
     * on destroy.
     */
    private ActionPopup actionPopup;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 10 matches the storage permission request made from the save popup.
        switch (requestCode) {
            case 10:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                }
                break;
        }
    }
}
