/*
 * Shows a two-button share sheet over a blurred screenshot and sends the card to WeChat as a
 * webpage link, to a chat session or to the timeline. The card comes from the "card_bean" argument
 * or, failing that, from MyCardModel's own card, and "card_bean_source" sets the link's self flag
 * and page analytics. A tap starts the slide-down animations and sends the request at once; the
 * pop waits for the animation end. onPause cancels pending animations, pops if needed and recycles
 * the bitmaps.
 */
package com.telnero.ecard.view.cards.detail;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.Marker2;
import com.telnero.ecard.view.cards.utils.ScreenBlurHelper;
import com.telnero.ecard.view.myself.util.WebUrls;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.squareup.otto.Subscribe;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * newInstance sets no arguments, so callers wanting a particular card must add "card_bean" and
 * "card_bean_source" themselves before showing it.
 */
public class CardShareMenuFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private View menuView;
    private CardInfo card;
    private IWXAPI wxApi;
    private boolean wxInstalled;
    /**
     * Both scene values are compared in shareToWeChat to choose the description format.
     */
    private int wechatScene = SendMessageToWX.Req.WXSceneSession;
    private int friendsCircleScene = SendMessageToWX.Req.WXSceneTimeline;
    ImageView wechatButton;
    ImageView friendsCircleButton;
    private Animation showAnimation;
    private Animation hideAnimation;
    private Bitmap backgroundBitmap;
    private Bitmap shareBitmap;

    /**
     * Stays 0 when the argument is absent. With 0 the link gets "&self=1" and SH01 page tracking
     * runs; any other value gives "&self=0".
     */
    private int cardSource;

    private String defaultText = "";

    public static CardShareMenuFragment newInstance() {
        CardShareMenuFragment fragment = new CardShareMenuFragment();
        return fragment;
    }

    /**
     * Builds the request transaction id: a null tag becomes just the current millisecond count,
     * otherwise the count is appended, so "img" becomes "img" followed by the digits.
     */
    private String timestampTag(String tag) {
        if (tag == null) {
            tag = String.valueOf(System.currentTimeMillis());
        } else {
            tag += System.currentTimeMillis();
        }
        return tag;
    }

    private void shareToWeChat(int scene) {

        if(!wxApi.isWXAppInstalled()){
            ToastUtils.showToast(getActivity(), getResources().getString(R.string.weixin_install));
            return;
        }
        String url;

        if (scene == wechatScene) {
            url = WebUrls.EXCHANGE_DETAIL_URL + card.getServerId();
        }else {
            url = WebUrls.EXCHANGE_DETAIL_URL + card.getServerId();
        }
        if (cardSource == 0) {
            url = url + "&self=" + 1;
        }else {
            url = url + "&self=" + 0;
        }
        // The thumbnail is decoded from the file path held in card.getLastName(); when decoding
        // returns null, for instance for a missing file, the bundled card icon is used.
        shareBitmap = BitmapFactory.decodeFile(card.getLastName());

        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_card_icon);
        }
        // Scaled by BitmapUtil.compressToSize toward 20.0, then JPEG-encoded at quality 30 into
        // thumbData. The field keeps the bitmap so releaseResources can recycle it.
        shareBitmap = BitmapUtil.compressToSize(shareBitmap, 20.0);
        ByteArrayOutputStream myCoolStream = new ByteArrayOutputStream();
        shareBitmap.compress(Bitmap.CompressFormat.JPEG, 30, myCoolStream);


        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.setThumbImage(shareBitmap);
        msg.thumbData = myCoolStream.toByteArray();
        // TextUtils.isEmpty also catches null, so the chat description never contains the text
        // "null".
        String mobilePhones = card.findFirstFax();
        String email = card.findFirstEmail();
        if (TextUtils.isEmpty(mobilePhones)) {
            mobilePhones = "";
        }
        if (TextUtils.isEmpty(email)) {
            email = "";
        }

        // Chat gets phone and email on two lines, and the timeline gets name and primary email on
        // one line. Without a name, the phone is used in both the timeline description and the
        // title.
        if(card.getName() != null) {
            if (scene == wechatScene) {
                String title = mobilePhones + "\n" + email;
                msg.description = title;
            } else {
                String title = card.getName() + " " + card.getPrimaryEmail();
                msg.description = title;
            }
            msg.title = getResources().getString(R.string.cardcase_share_comment, card.getName());
        } else {
            String name = card.getPhone();
            if (scene == wechatScene) {
                String title = mobilePhones + "\n" + email;
                msg.description = title;
            } else {
                String title = name + " " + card.getPrimaryEmail();
                msg.description = title;
            }
            msg.title = getResources().getString(R.string.cardcase_share_comment, card.getPhone());
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = timestampTag("img");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    private void playEntryAnimation(ImageView animationButton) {
        Animation loadAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_share_button_up);
        animationButton.startAnimation(loadAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_cardshare_menu, container, false);

        // The app id is read from the manifest meta-data key WX_APPID and registered before any
        // sendReq. If the package lookup fails, only the stack trace is printed and wxApi stays
        // unset.
        try {
            ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(),
                    PackageManager.GET_META_DATA);
            String appId  = appInfo.metaData.getString("WX_APPID");
            wxApi = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), appId, true);
            wxApi.registerApp(appId);
            wxInstalled = wxApi.isWXAppInstalled();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        menuView = rootView.findViewById(R.id.card_menu);
        rootView.findViewById(R.id.card_menu_parent).setOnClickListener(this);
        rootView.findViewById(R.id.imageview_wechat).setOnClickListener(this);
        rootView.findViewById(R.id.imageview_friendscircle).setOnClickListener(this);
        // The same two views are fetched again to keep typed references for the entry, exit and
        // cleanup animations.
        wechatButton = (ImageView)rootView.findViewById(R.id.imageview_wechat);
        friendsCircleButton = (ImageView)rootView.findViewById(R.id.imageview_friendscircle);


        playEntryAnimation(wechatButton);
        playEntryAnimation(friendsCircleButton);

        card = loadCard();

        // The blurred capture becomes the backdrop, so the sheet sits over a softened copy of the
        // screen; releaseResources recycles it.
        backgroundBitmap = ScreenBlurHelper.captureBlurredScreen(getActivity());
        rootView.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), backgroundBitmap));

        return rootView;
    }


    /**
     * The argument card wins; with no arguments or no "card_bean", MyCardModel's own card is used.
     */
    private CardInfo loadCard() {
        CardInfo card = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            card = (CardInfo)arguments.getSerializable("card_bean");
            cardSource = arguments.getInt("card_bean_source");
        }
        if(card == null) {
            card = new MyCardModel(getActivity()).getMyCard();
        }
        Logger.error("CardcaseMenuFragment", "card:" + card);
        return card;
    }

    @Override
    public void  onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // dismissMenu only starts the animations, so shareToWeChat runs before the fragment is
        // popped.
        switch (v.getId()) {
            case R.id.card_menu_parent:
                dismissMenu();
                break;
            case R.id.imageview_wechat:
                dismissMenu();
                MobclickAgent.onEvent(getActivity(), "SH0101");
                shareToWeChat(wechatScene);
                break;
            case R.id.imageview_friendscircle:
                dismissMenu();
                MobclickAgent.onEvent(getActivity(), "SH0101");
                shareToWeChat(friendsCircleScene);
                break;
        }
    }


    /**
     * Separate Animation objects are loaded from the same resource; only the timeline button's
     * carries the listener, so its end alone drives the pop.
     */
    public void dismissMenu() {

        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_share_button_down);
        wechatButton.startAnimation(showAnimation);

        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_share_button_down);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Skips the pop when the fragment has left its manager or the back stack is empty.
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    onMenuDismissed();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        friendsCircleButton.startAnimation(hideAnimation);
    }

    private void onMenuDismissed() {
    }

    @Subscribe
    public void onMainMenuEvent(Marker2 e) {
        dismissMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        // SH01 page timing runs only for cardSource 0 and is ended under the same test in onPause.
        if (cardSource == 0){
            MobclickAgent.onPageStart("SH01");
        }
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("CardcaseMenuFragment", "onPause");
        BusProvider.getBus().unregister(this);
        if (cardSource == 0){
            MobclickAgent.onPageEnd("SH01");
        }
        MobclickAgent.onPause(getActivity());
        // Since && binds tighter than ||, this tests whether either animation exists and is still
        // running. The listener is cleared before cancel so onAnimationEnd cannot pop again, and
        // the pop is done here directly.
        if (showAnimation != null && !showAnimation.hasEnded() || hideAnimation != null && !hideAnimation.hasEnded()) {
            showAnimation.cancel();
            hideAnimation.setAnimationListener(null);
            hideAnimation.cancel();
            if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                onMenuDismissed();
            }
        }
        // Runs on every pause, so after the first pause the bitmaps, animations and rootView
        // reference are gone.
        releaseResources();
    }

    private void releaseResources() {

        if (backgroundBitmap != null) {

            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }

        wechatButton.clearAnimation();
        friendsCircleButton.clearAnimation();

        showAnimation = null;
        hideAnimation = null;


        if (rootView != null) {

            // The drawable is detached from the view before its bitmap is recycled, and its
            // callback is cleared so it no longer refers to the view.
            if (rootView.getBackground() instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) rootView.getBackground();
                rootView.setBackgroundResource(0);
                if (bd != null) {
                    bd.setCallback(null);
                    bd.getBitmap().recycle();
                }

            }
            rootView = null;
        }
    }
}
