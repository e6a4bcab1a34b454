/*
 * Shows one business card's detail inside NewCardDetailActivity: the avatar, names with change
 * marks, signature, identity, basic info and action rows, or a failure panel when a scan failed or
 * the card still awaits the network. newInstance packs the card and display mode into arguments,
 * and setCardBean and saved state can also supply cardBean. createView builds the views and then
 * runs initDispatcher, which every refresh path reruns to set text and visibility from cardBean.
 * Taps open the editors, history, comments and records, or send a friend request through
 * ContactCardsModel. Editor results come back through onActivityResult and refresh only the
 * affected views, and pausing posts a background job that clears the card's change flags.
 */
package com.telnero.ecard.view.cards.detail;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.gridpager.AppMenuPopupWindow;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.cards.activity.CardCommentActivity2;
import com.telnero.ecard.view.cards.activity.EditAvatarActivity;
import com.telnero.ecard.view.cards.activity.EditIdentityAndSignatureActivity;
import com.telnero.ecard.view.cards.activity.HistoryCardActivity;
import com.telnero.ecard.view.cards.activity.InterRecordCardActivity;
import com.telnero.ecard.view.cards.activity.NewCardDetailActivity;
import com.telnero.ecard.view.cards.circle.CircleCrop;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.utils.RecommendErrorMessages;
import com.telnero.ecard.view.cards.widget.CardInfoShowView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

/**
 * Implements OnClickListener itself, so one onClick switch on the view id serves every tappable
 * view wired in createView.
 */
public class CardDetailFragment extends BaseFragment implements View.OnClickListener{
    /**
     * The host activity, set in onAttach; used for toasts, dialogs, intents and building both
     * models.
     */
    private Context context;

    private CardInfo cardBean;
    /**
     * Display-only mode: initDispatcher hides the divider and the more-info section, and always
     * shows the add-friend button.
     */
    private boolean onlyShow;

    /**
     * The same object as context, cast in onAttach; used to delete the card and to decide whether
     * showPersonView is passed to the record screen.
     */
    private NewCardDetailActivity detailActivity;

    private ContactCardsModel contactCardsModel;
    /**
     * Stores the record-mark state; it is written only from updateRecordMark.
     */
    private MyCardModel cardStatusModel;

    private View bodyView;
    private ImageView avatarView;
    private TextView avatarTextView;

    private TextView nameView;
    private ImageView nameChangeIcon;

    private TextView englishNameView;
    private ImageView englishNameChangeIcon;

    private TextView signatureView;
    private Button addFriendButton;

    private LinearLayout dynamicLayout;
    private LinearLayout commentLayout;

    private LinearLayout recordLayout;
    private ImageView recordMark; // 记录红点

    private LinearLayout identityLayout;
    private TextView identityView;

    private LinearLayout basicInfoLayout;
    private CardInfoShowView basicInfoView;

    private AppMenuPopupWindow dialogHelper;

    // 识别失败页面相关
    private LinearLayout allBasicInfoLayout; // 所有个人信息布局
    private View lineView;
    private LinearLayout moreInfoLayout; // 更多信息布局
    private LinearLayout failLayout; // 识别失败布局
    /**
     * Its tag may hold an ObjectAnimator, which initDispatcher ends before it redraws.
     */
    private ImageView loadingView;
    private TextView failText;
    private Button rescanButton; // 重新扫描
    private Button deleteButton; // 删除识别失败的名片

    /**
     * Stores the card and the display flag under "card_bean" and "isOnlyShow", the same keys
     * initViews reads back from saved state.
     */
    public static CardDetailFragment newInstance(CardInfo cardInfo, boolean isOnlyShow) {
        CardDetailFragment fragment = new CardDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("card_bean", cardInfo);
        args.putBoolean("isOnlyShow", isOnlyShow);
        fragment.setArguments(args);
        return fragment;
    }

    public CardDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Applies cardBean to every view. createView calls it once the views exist, and setCardBean
     * and the rescan result call it again, so each step sets visibility both ways rather than
     * relying on the inflated defaults. With cardBean null, only the onlyShow hiding runs.
     */
    private void initDispatcher() {
        if(onlyShow) {
            lineView.setVisibility(View.GONE);
            moreInfoLayout.setVisibility(View.GONE);
        }

        if (cardBean != null) {
            // 先停止loadingView的动画
            if (loadingView.getTag() != null) {
                // The tag is cast without a check, so only an ObjectAnimator may be stored there.
                ObjectAnimator animator = (ObjectAnimator) loadingView.getTag();
                if (animator.isRunning()) {
                    animator.end();
                }
            }
            // Resets to the normal layout first, so a card that showed the failure panel earlier
            // recovers after a successful rescan.
            failLayout.setVisibility(View.GONE);
            allBasicInfoLayout.setVisibility(View.VISIBLE);
            basicInfoLayout.setVisibility(View.VISIBLE);

            // An offline, never-uploaded scanned card shows a network message with no rescan or
            // delete buttons and hides the info. Unlike the failure case it does not return, so
            // the hidden views below are still filled in.
            if (!NetworkUtils.isNetworkAvailable(context) && StringUtils2.isBlank(cardBean.getServerId()) && cardBean.getSource().equals("scan")) { // 无网络，扫描
                failText.setText(getResources().getString(R.string.extend_personalpage_network_bad));
                failText.setCompoundDrawables(null, null, null, null);
                rescanButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                failLayout.setVisibility(View.VISIBLE);
                allBasicInfoLayout.setVisibility(View.GONE);
                basicInfoLayout.setVisibility(View.GONE);
            } else if("fail".equals(cardBean.getScanStatus())) { // 扫描失败
                failText.setText(getResources().getString(R.string.cardcase_orc_fail_edit));
                failText.setCompoundDrawables(null, null, null, null);
                rescanButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.VISIBLE);
                allBasicInfoLayout.setVisibility(View.GONE);
                basicInfoLayout.setVisibility(View.GONE);
                // Returns before any card field is drawn, leaving rescan and delete as the only
                // actions.
                return;
            } else if(cardBean.isExchanged()) {
            }
            // The names are drawn before the later steps, and onGroupClick reads nameView's new
            // text when it matches change flags.
            loadAvatar();
            onGroupClick();

            if (!StringUtils2.isBlank(cardBean.getSignature())) {
                signatureView.setText(cardBean.getSignature());
            } else {
                // 个性签名默认文案
                signatureView.setText(getResources().getString(R.string.myself_signature_txt));
            }

            // 区分模式
            if(cardBean.isMine()) {
                commentLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                dynamicLayout.setVisibility(View.VISIBLE);
                identityLayout.setVisibility(View.VISIBLE);
            } else {
                commentLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.VISIBLE);
                dynamicLayout.setVisibility(View.GONE);
                identityLayout.setVisibility(View.GONE);
            }

            // On someone else's card, a blank identity leaves whatever identityView already
            // showed.
            if (!StringUtils2.isBlank(cardBean.getIdentity())) {
                identityView.setText(cardBean.getIdentity());
            } else if (StringUtils2.isBlank(cardBean.getIdentity()) && cardBean.isMine()) {
                // On the user's own card, a blank identity falls back to a fixed prefix followed
                // by the friend identity.
                identityView.setText(getResources().getString(R.string.cards_move_friend_identity) + cardBean.getFriendIdentity());
            }

            // 加好友
            if ((!cardBean.isMine() && !cardBean.isContactCard() && !cardBean.isExchanged() && StringUtils2.isValidMobile(cardBean.getMobile())) || onlyShow) {
                // Shown for a stranger's card that is not a contact card, not exchanged and has a
                // valid mobile, or always in onlyShow mode. For example, in onlyShow mode a
                // service card takes this branch, so the contact-service text is not set, yet
                // onClick still routes the tap to chat.
                addFriendButton.setVisibility(View.VISIBLE);
            } else if (cardBean.isServiceCard()) { // 联系客服
                addFriendButton.setText(getActivity().getResources().getString(R.string.contact_service));
                addFriendButton.setVisibility(View.VISIBLE);
            } else {
                addFriendButton.setVisibility(View.GONE);
            }

            // Reuses the stored record count, so the red mark matches the card on every redraw.
            updateRecordMark(cardBean.getRecordCount());
        }
    }


    /**
     * Acts only on contact cards. A count of 1 or more on someone else's card shows the mark.
     * Otherwise a visible mark is hidden and state 0 is saved for the card's server id. For
     * example, a count of 0 with the mark showing hides it and saves 0, while a count of 0 with
     * the mark already hidden saves nothing.
     */
    private void updateRecordMark(int count) {
        if (recordMark != null && cardBean != null && cardBean.isContactCard()) {
            if (count >= 1 && !cardBean.isMine()) {
                recordMark.setVisibility(View.VISIBLE);
            } else if (recordMark.getVisibility() == View.VISIBLE) {
                recordMark.setVisibility(View.GONE);
                cardStatusModel.setCardStateByUuid(cardBean.getServerId(), 0);
            }
        }
    }

    /**
     * Fills the name views and change icons. The main view shows the name if present, else the
     * English name, else a fixed placeholder. The second view appears only when both exist. For
     * example, with a blank name and an English name "Ann", nameView shows "Ann" and
     * englishNameView is hidden.
     */
    private void onGroupClick() {
        // 名片基本信息
        if (!StringUtils2.isBlank(cardBean.getName())) { // 中文名存在，中文名为主，英文名为辅
            nameView.setText(cardBean.getName());
        } else if(!StringUtils2.isBlank(cardBean.getEnglishName())) { // 中文名不存在，英文名展示到中文名上去
            nameView.setText(cardBean.getEnglishName());
        } else { // 都不存在
            nameView.setText("姓名");
        }

        if (!StringUtils2.isBlank(cardBean.getName()) && !StringUtils2.isBlank(cardBean.getEnglishName())) { // 中文英文名存在都展示，有中并有英
            englishNameView.setVisibility(View.VISIBLE);
            englishNameView.setText(cardBean.getEnglishName());
        } else { // 不用展示
            englishNameView.setVisibility(View.GONE);
        }

        // 名字变更标记
        if (cardBean.isContactCard() && !cardBean.isMine() && cardBean.getNameItems() != null && cardBean.getNameItems().size() > 0 && !StringUtils2.isBlank(nameView.getText().toString())) {
            // Matches each name item by value against the text shown now. An item whose change
            // flag is 1 shows the icon beside the matching view, and any other flag hides it. An
            // icon with no matching item keeps its earlier visibility.
            for (CardItem ci : cardBean.getNameItems()) {
                if (nameView.getText().toString().equals(ci.getValue())) { // 中文名变化
                    if (ci.getChangeFlag() == 1) {
                        nameChangeIcon.setVisibility(View.VISIBLE);
                    } else {
                        nameChangeIcon.setVisibility(View.GONE);
                    }
                } else if (englishNameView.getText().toString().equals(ci.getValue())) { // 英文名变化
                    if (ci.getChangeFlag() == 1) {
                        englishNameChangeIcon.setVisibility(View.VISIBLE);
                    } else {
                        englishNameChangeIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    // 加载头像
    private void loadAvatar() {
        // Hides the letter overlay up front; only the two name branches show it again.
        avatarTextView.setVisibility(View.GONE);
        if (!StringUtils2.isBlank(cardBean.getAvatarUrl())) {
            // Keying Glide's cache on modifyTime makes it fetch again after the avatar changes,
            // for example when the editor returns request code 14, instead of reusing the cached
            // bitmap for the same URL.
            Glide.with(BaseApplication.getAppContext())
                    .load(cardBean.getAvatarUrl())
                    .signature(new StringSignature(String.valueOf(cardBean.getModifyTime())))
                    .placeholder(R.drawable.img_people_default)
                    .error(R.drawable.img_people_default)
                    .transform(new CircleCrop(BaseApplication.getAppContext()))
                    .into(avatarView);
        } else if (!StringUtils2.isBlank(cardBean.getName())){
            // With no photo, draws a letter background with the name's first letter capitalized on
            // top. The English name is the fallback, and the plain default image is used when
            // neither name exists.
            Glide.with(BaseApplication.getAppContext())
                    .load(Integer.valueOf(R.drawable.img_people_default_letter))
                    .into(avatarView);
            avatarTextView.setVisibility(View.VISIBLE);
            avatarTextView.setText(StringUtils2.capitalizeFirst(cardBean.getName()));
        } else if (!StringUtils2.isBlank(cardBean.getEnglishName())){
            Glide.with(BaseApplication.getAppContext())
                    .load(Integer.valueOf(R.drawable.img_people_default_letter))
                    .into(avatarView);
            avatarTextView.setVisibility(View.VISIBLE);
            avatarTextView.setText(StringUtils2.capitalizeFirst(cardBean.getEnglishName()));
        } else {
            Glide.with(BaseApplication.getAppContext())
                    .load(Integer.valueOf(R.drawable.img_people_default))
                    .into(avatarView);
        }
    }

    /**
     * Picks a number to invite, then checks in order that a number exists, that it is not the
     * logged-in account's, that the relation count is below 1000 and that the network is up. Only
     * then does ContactCardsModel send the request; each failed check shows a toast or a dialog
     * instead.
     */
    private void addFriend() {
        if (cardBean == null) {
            Logger.warning(tag, "addFriend - why mCardBean is null???");
        } else {
            // The first mobile item wins, then the first phone item. For example, an empty mobile
            // list and a phone list holding "+86123" gives "+86123".
            String phone = null;
            if (cardBean.getMobileItems() != null && cardBean.getMobileItems().size() > 0) {
                phone = cardBean.getMobileItems().get(0).getValue();
            }
            if (TextUtils.isEmpty(phone) && cardBean.getPhoneItems() != null && cardBean.getPhoneItems().size() > 0) {
                phone = cardBean.getPhoneItems().get(0).getValue();
            }
            if (!TextUtils.isEmpty(phone)) {
                // String.replace strips every "+86" occurrence, so "+86123" becomes "123" before
                // it is compared with the account mobile.
                phone = phone.replace("+86", "");
            }

            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showToast(context, getResources().getString(R.string.card_recommend_errorcode_no_phone));
            } else {
                if (phone.equals(LoginModel.getAccountInfo(context).getMobile())) {
                    ToastUtils.showToast(context, getResources().getString(R.string.card_recommend_is_myself));
                } else {
                    // A count of 1000 or more shows the customer-service dialog instead of
                    // sending.
                    if (contactCardsModel.getRelationMapCount() >= 1000) { // 超过1000上限
                        showContactServiceDialog();
                    } else {
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            contactCardsModel.addFriend(cardBean, cardBean.getVideoUrl(), cardBean.getServerId(), new ContactCardsModel.ContactCardAddCallback() {
                                // These callbacks can arrive after the user has left the screen.
                                // onSuccess skips its toast once the fragment is detached, as its
                                // getResources then throws; onFailure's toast needs only context.
                                @Override
                                public void onFailure(int errorCode, CardInfo card) {
                                    if (context != null) {
                                        String msg = RecommendErrorMessages.getRecommendErrorMessage(context, errorCode, 103);
                                        ToastUtils.showToast(context, msg);
                                    }
                                }

                                @Override
                                public void onSuccess(CardInfo card, int resultCode) {
                                    if (getActivity() != null) {
                                        if (resultCode == 1) {
                                            ToastUtils.showToast(context, getResources().getString(R.string.send_add_friend));
                                        } else {
                                            ToastUtils.showToast(context, getResources().getString(R.string.send_add_friend_success));
                                        }
                                    }
                                }
                            });
                        } else {
                            // When offline it shows a message dialog; the request is not kept for
                            // later.
                            SnsUtils.showMessageDialog(context, getResources().getString(R.string.ora_on_network), null, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示联系客服弹出框
     */
    private void showContactServiceDialog() {
        // Builds the capacity dialog from the custom layout and the limit message, with a call
        // button and a cancel button that has no listener.
        OraDialog.Builder builder = new OraDialog.Builder(context);
        View contentView = View.inflate(context, R.layout.dialog_contact_service, null);
        builder.setCustomView(contentView);
        builder.setMessage(getResources().getString(R.string.reach_normal_capacity_tip));
        builder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_DIAL opens the dialer with the service number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + getString(R.string.service_phone));
                intent.setData(data);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.ora_cancel, null);
        OraDialog dialog = builder.create(true);
        dialog.show();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the container's layout params are not applied to the
        // root.
        bodyView = inflater.inflate(R.layout.fragment_card_detail_body, null);
        avatarView = (ImageView) bodyView.findViewById(R.id.imageview_avatar);
        avatarTextView = (TextView) bodyView.findViewById(R.id.textview_avatar);
        nameView = (TextView) bodyView.findViewById(R.id.textview_name);
        nameChangeIcon = (ImageView) bodyView.findViewById(R.id.imageview_name_change);
        englishNameView = (TextView) bodyView.findViewById(R.id.textview_englishname);
        englishNameChangeIcon = (ImageView) bodyView.findViewById(R.id.imageview_englishname_change);
        signatureView = (TextView) bodyView.findViewById(R.id.textview_signature);
        addFriendButton = (Button) bodyView.findViewById(R.id.button_add_friend);
        dynamicLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_dynamic);
        commentLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_comment);
        recordLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_record);
        identityLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_identity);
        identityView = (TextView) bodyView.findViewById(R.id.textview_identity);
        basicInfoLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_basicinfo);
        allBasicInfoLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_all_basic_info);
        lineView = bodyView.findViewById(R.id.view_line);
        moreInfoLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_more_info);
        failLayout = (LinearLayout) bodyView.findViewById(R.id.linearlayout_fail);
        loadingView = (ImageView) bodyView.findViewById(R.id.imageview_loading);
        failText = (TextView) bodyView.findViewById(R.id.textview_fail);
        rescanButton = (Button) bodyView.findViewById(R.id.button_fail_rescan);
        deleteButton = (Button) bodyView.findViewById(R.id.button_fail_delete);
        recordMark = (ImageView) bodyView.findViewById(R.id.iv_record_mark);


        addFriendButton.setOnClickListener(this);
        identityLayout.setOnClickListener(this);
        dynamicLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        rescanButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        // The signature is editable only on the user's own card, decided from cardBean when the
        // view is created; a later setCardBean leaves this listener as it is.
        if(cardBean != null && cardBean.isMine()) {
            signatureView.setOnClickListener(this);
        }
        // 防止文本太长时 相关文字 不能 全部显示
        signatureView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // basicInfoView is created here and cleared in onDestroy; setCardBean updates it only when
        // it already exists.
        basicInfoView = new CardInfoShowView(context);
        basicInfoView.setCard(cardBean, true);
        basicInfoLayout.addView(basicInfoView);

        // Runs last, so every view that initDispatcher touches has been found.
        initDispatcher();
        return bodyView;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Restores the card and mode saved under the keys newInstance uses. With no saved state,
        // both fields keep their current values.
        if (savedInstanceState != null) {
            cardBean = (CardInfo) savedInstanceState.getSerializable("card_bean");
            onlyShow = savedInstanceState.getBoolean("isOnlyShow");
        }
    }

    /**
     * Staggers each info row 50 ms after the previous one, so three rows start at 50, 100 and 150
     * ms. The listener is called exactly once, but when the animations are scheduled rather than
     * when they end. With the panel visible it fires right after the first row starts, with the
     * panel hidden after the last row is scheduled, and with no rows at once.
     */
    public void playEntranceAnimation(final Animation.AnimationListener animationListener) {
        if (allBasicInfoLayout != null && allBasicInfoLayout.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bottom_in);
            anim.setStartOffset(0);
            allBasicInfoLayout.startAnimation(anim);
            if(basicInfoLayout != null && basicInfoLayout.getChildCount() > 0 && !basicInfoView.isEmpty()) {
                int delay = 0;
                for (int i = 0; i < basicInfoLayout.getChildCount(); i++) {
                    delay += 50;
                    View child = basicInfoLayout.getChildAt(i);
                    anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bottom_in);
                    anim.setStartOffset(delay);
                    child.startAnimation(anim);
                    if (i == 0) { // 第一个子view开始动画时即通知结束
                        animationListener.onAnimationEnd(null);
                        Logger.debug(tag, "initAnim() onAnimationEnd - 1");
                    }
                }
            } else {
                animationListener.onAnimationEnd(null);
                Logger.debug(tag, "initAnim() onAnimationEnd - 2");
            }
        } else if (basicInfoLayout != null && basicInfoLayout.getChildCount() > 0) {// 设置从下向上的弹入动画
            int delay = 0;
            for (int i = 0; i < basicInfoLayout.getChildCount(); i++) {
                delay += 50;
                View child = basicInfoLayout.getChildAt(i);
                // Slides each row up from a 1-pixel offset into place over 600 ms.
                Animation anim = new TranslateAnimation(0, 0, 1, 0);
                anim.setDuration(600);
                anim.setStartOffset(delay);
                child.startAnimation(anim);
                if (i == basicInfoLayout.getChildCount() - 1) {
                    animationListener.onAnimationEnd(null);
                    Logger.debug(tag, "initAnim() onAnimationEnd - 3");
                }
            }
        } else { // 没有子view
            animationListener.onAnimationEnd(null);
            Logger.debug(tag, "initAnim() onAnimationEnd - 4");
        }
    }

    /**
     * Requires the views to exist, since initDispatcher reads them. Refreshes the info view for a
     * non-null card and then redraws everything.
     */
    public void setCardBean(CardInfo cardBean) {
        this.cardBean = cardBean;
        if(cardBean != null && basicInfoView != null) {
            basicInfoView.setCard(cardBean, true);
        }
        initDispatcher();
    }

    private boolean showPersonView;
    /**
     * Stores the card and the flag without redrawing. showPersonView is read only when the record
     * row is tapped.
     */
    public void setCardBeanAndPersonView(CardInfo cardBean, boolean showPersonView) {
        this.cardBean = cardBean;
        this.showPersonView = showPersonView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results once the fragment is detached, and any result other than RESULT_OK.
        if (getActivity() == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) { // 有成功的结果才去进行相应的请求
            // Code 14 matches the avatar editor started in onClick. Reloading the card by id from
            // CardModel picks up the new avatar URL and modify time before the avatar is redrawn.
            if (requestCode == 14) { // 编辑头像后，发生了变化
                cardBean = new CardModel(getActivity()).getCard(cardBean.getCardId());
                loadAvatar();
            } else if (requestCode == 16) {
            } else if (requestCode == 20) {
                // Code 20 comes from the identity and signature editors. The returned "type" is
                // the one onClick sent (1 for identity, 2 for signature); without it nothing
                // changes.
                if (data != null && data.hasExtra("type")) {
                    int type = data.getIntExtra("type", -1);
                    CardInfo cardInfo = (CardInfo) data.getSerializableExtra("card_bean");
                    if (type == 2) {
                        // Passes the returned card's signature into cardBean, then redraws from
                        // cardBean's signature, falling back to the default text when it is blank.
                        cardBean.setTheme(cardInfo.getSignature());
                        if (!StringUtils2.isBlank(cardBean.getSignature())) {
                            signatureView.setText(cardBean.getSignature());
                        } else {
                            // 个性签名默认文案
                            signatureView.setText(getResources().getString(R.string.myself_signature_txt));
                        }
                    } else if (type == 1) {
                        // Passes the returned identity into cardBean and redraws it, showing the
                        // default identity text when it is blank.
                        cardBean.setNote(cardInfo.getIdentity());
                        if (!StringUtils2.isBlank(cardBean.getIdentity())) {
                            identityView.setText(cardBean.getIdentity());
                        } else {
                            identityView.setText(getResources().getString(R.string.myself_identity));
                        }
                    }
                }
            } else if (requestCode == 4) { // 重新扫名片
                // Code 4 reloads the card and redraws the whole detail through setCardBean.
                cardBean = new CardModel(getActivity()).getCard(cardBean.getCardId());
                setCardBean(cardBean);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // The host must be NewCardDetailActivity; the cast throws for any other activity.
        detailActivity = (NewCardDetailActivity) activity;

        // Both models are rebuilt on each attach, using the activity as their context.
        contactCardsModel = new ContactCardsModel(context);

        cardStatusModel = new MyCardModel(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_avatar:
                Intent intent = new Intent(context, EditAvatarActivity.class);
                // The editor gets its edit background only for the user's own card outside
                // onlyShow mode.
                intent.putExtra("set_editor_bg", cardBean.isMine() && !onlyShow);
                intent.putExtra("card_bean", cardBean);
                // Started through the host activity, so the result with code 14 is delivered to
                // the activity.
                getActivity().startActivityForResult(intent, 14);
                if(!onlyShow && cardBean.isMine()) {
                    MobclickAgent.onEvent(context, "MP0104");
                } else {
                    MobclickAgent.onEvent(context, "OP0107");
                }
                break;
            case R.id.textview_signature:
                intent = new Intent(context, EditIdentityAndSignatureActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("card_bean", cardBean);
                // Shares request code 20 with the identity row; the "type" extra tells
                // onActivityResult which field came back.
                getActivity().startActivityForResult(intent, 20);
                MobclickAgent.onEvent(context, "MP0105");
                break;
            case R.id.button_add_friend:
                if (cardBean.isServiceCard()) { // 进入即时通讯页
                    // A service card opens the chat screen with an empty peer id instead of
                    // sending a friend request.
                    Intent intentChat = new Intent(getActivity(), ChatActivity.class);
                    intentChat.putExtra("PeerId", "");
                    startActivity(intentChat);
                    MobclickAgent.onEvent(context, "CS0102");
                } else {
                    addFriend();
                    MobclickAgent.onEvent(context, "OP1101");
                }
                break;
            case R.id.linearlayout_identity:
                intent = new Intent(context, EditIdentityAndSignatureActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("card_bean", cardBean);
                getActivity().startActivityForResult(intent, 20);
                MobclickAgent.onEvent(context, "MP0106");
                break;
            case R.id.linearlayout_dynamic:
                Logger.debug(tag, "onClick mCardBean : " + cardBean);
                intent = new Intent(context, HistoryCardActivity.class);
                // The history screen gets the server id and the local card id, starting with a
                // found count of 0.
                intent.putExtra("exchid", cardBean.getServerId());
                intent.putExtra("NumFound", 0);
                intent.putExtra("vcardID", cardBean.getCardId());
                startActivity(intent);
                MobclickAgent.onEvent(context, "MP0107");
                break;
            case R.id.linearlayout_comment:
                Intent intent1 = new Intent(getActivity(), CardCommentActivity2.class);
                intent1.putExtra("CARD", cardBean);
                startActivity(intent1);
                MobclickAgent.onEvent(context, "OP0109");
                break;
            case R.id.linearlayout_record:
                // Passing 0 hides a visible mark and saves state 0 before the records screen
                // opens.
                updateRecordMark(0);
                intent = new Intent(context, InterRecordCardActivity.class);
                intent.putExtra("card", cardBean);
                intent.putExtra("flag", true);
                // showPersonView is passed only while the host reference is still set.
                if(detailActivity != null) {
                    Logger.debug(tag, "isShowPersonView : " + showPersonView);
                    intent.putExtra("isShowPersonView", showPersonView);
                }
                startActivity(intent);
                MobclickAgent.onEvent(context, "OP0110");
                break;
            case R.id.button_fail_rescan: // 再次发起扫描
                // Starts a new capture for this card, returning to this screen afterwards.
                CardNavigator.startCaptureWithBack(getActivity(), cardBean, false, 1);
                break;
            case R.id.button_fail_delete: // 删除该名片
                // Only deleting the user's own card is blocked when offline. Other cards go
                // straight to the host's delete handling.
                if(!NetworkUtils.isNetworkAvailable(context) && cardBean.isMine()) { // 无网络，无法删除
                    ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                } else {
                    if(detailActivity != null) {
                        detailActivity.handleDeleteCard();
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears basicInfoView before its reference is dropped. The lines after it release the
        // views, the contact model and the host reference so this fragment no longer holds them.
        basicInfoView.clear();

        bodyView = null;
        avatarView = null;
        avatarTextView = null;
        nameView = null;
        nameChangeIcon = null;
        englishNameView = null;
        englishNameChangeIcon = null;
        signatureView = null;
        addFriendButton = null;
        dynamicLayout = null;
        commentLayout = null;
        recordLayout = null;
        identityLayout = null;
        identityView = null;
        basicInfoLayout = null;
        basicInfoView = null;

        dialogHelper = null;

        allBasicInfoLayout = null;
        lineView = null;
        moreInfoLayout = null;
        failLayout = null;
        loadingView = null;
        failText = null;
        rescanButton = null;
        deleteButton = null;

        contactCardsModel = null;

        detailActivity = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page timing for the host activity.
        MobclickAgent.onPause(getActivity());

        if (cardBean != null) {
            // Leaving the detail clears the card's field-change marks (the icons shown beside
            // changed items), on the background looper. The runnable reads cardBean when it runs.
            new Handler(BaseApplication.getBackgroundLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Uses the application context, so the job does not depend on this fragment
                    // still being attached when it runs.
                    new CardModel(BaseApplication.getAppContext()).clearCardFlag(cardBean.getCardId(), false);
                }
            });
        }
    }
}
