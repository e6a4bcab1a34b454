/*
 * Builds the bottom "more" menu for a card's detail screen. onCreateView inflates every row, loads
 * the card (by local id from ContactCardsModel, else from the arguments) and hides or relabels
 * rows. The choice depends on whether the card is primary, deleted, hidden, failed, awaiting
 * handling, OCR type one, uploaded, custom or scan, and whether the network is up. A row tap
 * closes the menu through hideMenu and passes a numeric action id to the MenuActionListener set by
 * the host, which performs the action. While resumed, the fragment is registered on the Otto bus,
 * so a posted Marker2 also closes the menu.
 */
package com.telnero.ecard.view.cards.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.Marker2;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.squareup.otto.Subscribe;

/**
 * Create it through newInstance, because onCreateView reads its arguments without a null check;
 * the listener is supplied separately through setListener before rows can trigger actions.
 */
public class CardDetailMenuFragment extends Fragment implements View.OnClickListener {

    private View menuView;
    /**
     * Stays null when neither the model lookup nor the serialized argument yields a card; each row
     * then keeps the visibility it has in the layout.
     */
    private CardInfo card = null;
    private Bundle arguments;
    private int showFromDetail;

    /**
     * Created in onCreateView from the application context and used here only to re-read the card
     * by its local id.
     */
    private ContactCardsModel contactModel;
    private MenuActionListener listener;

    /**
     * Packs three arguments: the 1/0 flag, the card's local id and the whole card as a
     * Serializable. The card must be non-null because its local id is read here.
     */
    public static CardDetailMenuFragment newInstance(CardInfo card, boolean showFromDetail) {
        CardDetailMenuFragment fragment = new CardDetailMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ShowmycardDetailActivity", showFromDetail ? 1 : 0);
        bundle.putLong("card_id", card.getLocalId());
        bundle.putSerializable("card", card);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These two lines assume getArguments() is non-null, which holds when the fragment comes
        // from newInstance; the later null check does not cover them.
        arguments = getArguments();
        showFromDetail = arguments.getInt("ShowmycardDetailActivity");

        View root = inflater.inflate(R.layout.fragment_cardcase_detail_menu, container,
                false);
        // The outer backdrop listens for clicks too, so a tap outside the panel closes the menu
        // without sending an action.
        root.findViewById(R.id.card_menu_parent).setOnClickListener(this);

        View editButton = root.findViewById(R.id.card_list_menu_edit);
        editButton.setOnClickListener(this);
        View editBottomLine = root.findViewById(R.id.card_list_menu_edit_devide);
        View makeTemplateButton = root.findViewById(R.id.card_list_menu_template);
        makeTemplateButton.setOnClickListener(this);
        View makeTemplateButtonBottomLine = root.findViewById(R.id.card_list_menu_template_devide);
        // Typed as TextView because its label switches between the custom and scan wording for
        // primary cards.
        TextView changeTypeTextView = (TextView) root.findViewById(R.id.card_list_menu_change_type);
        changeTypeTextView.setOnClickListener(this);
        View changeTypeTextViewBottomLine = root.findViewById(R.id.card_list_menu_change_type_devide);

        View takePhotoButton = root.findViewById(R.id.card_list_menu_take_photo);
        takePhotoButton.setOnClickListener(this);
        View takePhotoButtonBottomLine = root.findViewById(R.id.card_list_menu_take_photo_divide);
        View shareButton = root.findViewById(R.id.card_list_menu_share_card);
        shareButton.setOnClickListener(this);

        View shareButtonBottomLine = root.findViewById(R.id.card_list_menu_share_devide);

        View exchangeInCardsButton = root.findViewById(R.id.card_list_menu_save_contacts);
        exchangeInCardsButton.setOnClickListener(this);

        View exchangeInCardsButtonBottomLine = root.findViewById(R.id.card_list_menu_save_contacts_devide);

        // Typed as TextView because deleted non-primary cards get one of two labels on this row.
        TextView makeSecretButton = (TextView) root.findViewById(R.id.card_list_menu_private);
        makeSecretButton.setOnClickListener(this);

        View makeSecretButtonBottomLine = root.findViewById(R.id.card_list_menu_private_devide);

        View moveFriendsButton = root.findViewById(R.id.card_list_menu_move_friends);
        moveFriendsButton.setOnClickListener(this);
        View moveFriendsButtonBottomLine = root.findViewById(R.id.card_list_menu_move_friends_devide);

        View deleteButton = root.findViewById(R.id.card_list_menu_delete_card);
        deleteButton.setOnClickListener(this);


        // The report row and the private-report view are shown or hidden together, but only the
        // report row gets a click handler.
        View reportButton = root.findViewById(R.id.card_list_menu_report);
        View reportSecretButton = root.findViewById(R.id.card_list_menu_private_report);
        reportButton.setOnClickListener(this);
        root.findViewById(R.id.card_list_menu_cancel).setOnClickListener(this);

        // The panel that hideMenu animates; the backdrop root itself gets no animation.
        menuView = root.findViewById(R.id.card_menu);
        contactModel = new ContactCardsModel(getActivity().getApplicationContext());

        // A local id above -1 re-reads the card from ContactCardsModel, so the menu reflects the
        // stored state. Otherwise, or if the model no longer holds it, the serialized copy is used.
        if (getArguments() != null) {
            long id = getArguments().getLong("card_id", -1);
            if (id > -1) {
                card = contactModel.getCard(id);
            }
            if (card == null) {
                card = (CardInfo) getArguments().getSerializable("card");
            }
        }

        // Rules run in two stages: first the primary or non-primary branch, then the fail,
        // need-handle, OCR-type-one and not-uploaded checks. The later checks only ever set GONE,
        // so they can hide rows the first stage showed but never bring one back.
        if (card != null) {

            // Primary card: report, save-to-contacts and privacy rows are removed, while
            // move-friends keeps its layout visibility.
            if (card.isPrimary()) {
                reportButton.setVisibility(View.GONE);
                reportSecretButton.setVisibility(View.GONE);
                exchangeInCardsButton.setVisibility(View.GONE);
                exchangeInCardsButtonBottomLine.setVisibility(View.GONE);
                makeSecretButton.setVisibility(View.GONE);
                makeSecretButtonBottomLine.setVisibility(View.GONE);
                // A hidden primary card also loses delete, together with the divider under
                // take-photo.
                if (card.isHidden()) {
                    takePhotoButtonBottomLine.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                }
                //个人定制不能添加摄像头
                if (card.getDepartment().equals("custom")) {
                    takePhotoButton.setVisibility(View.GONE);
                    takePhotoButtonBottomLine.setVisibility(View.GONE);
                } else {
                    // For non-custom cards, take-photo needs at least one non-blank nickname, the
                    // display one or the linked card's; with both blank the row is hidden.
                    if (StringUtils2.isBlank(card.getDisplayNickname()) && StringUtils2.isBlank(card.getLinkedCardNickname())) {
                        takePhotoButton.setVisibility(View.GONE);
                        takePhotoButtonBottomLine.setVisibility(View.GONE);
                    }
                }

                //只有自定义名片可以设为模板
                if (card.getDepartment().equals("custom")) {
                    makeTemplateButton.setVisibility(View.VISIBLE);
                    makeTemplateButtonBottomLine.setVisibility(View.VISIBLE);
                } else {
                    makeTemplateButton.setVisibility(View.GONE);
                    makeTemplateButtonBottomLine.setVisibility(View.GONE);
                }
                // The change-type row stays visible for primary cards and only its label differs:
                // custom gets the custom-type string, any other department the scan-type string.
                if (card.getDepartment().equals("custom")) {
                    changeTypeTextView.setText(getActivity().getResources().getString(R.string.card_detail_more_change_custom_type));
                } else {
                    changeTypeTextView.setText(getActivity().getResources().getString(R.string.card_detail_more_change_scan_type));
                }
            } else {
                // Non-primary card: report rows are forced visible whatever the layout default.
                reportButton.setVisibility(View.VISIBLE);
                reportSecretButton.setVisibility(View.VISIBLE);
                // Only my own cards have friends filed under them to move.
                moveFriendsButton.setVisibility(View.GONE);
                moveFriendsButtonBottomLine.setVisibility(View.GONE);
                // A deleted card loses edit and take-photo but keeps its privacy row with a chosen
                // label.
                if (card.isDeleted()) {
                    editButton.setVisibility(View.GONE);
                    editBottomLine.setVisibility(View.GONE);
                    takePhotoButton.setVisibility(View.GONE);
                    takePhotoButtonBottomLine.setVisibility(View.GONE);


                    // A pdf url of exactly "0" selects the plain private text; null, blank or any
                    // other value, such as "1", selects the allow text.
                    if (StringUtils2.isBlank(card.getPdfUrl()) || !card.getPdfUrl().equals("0")) {

                        makeSecretButton.setText(getActivity().getResources().getString(R.string.card_detail_more_private_allow));
                    } else {
                        makeSecretButton.setText(getActivity().getResources().getString(R.string.card_detail_more_private));
                    }

                } else {
                    // A card that is not deleted shows no privacy row.
                    makeSecretButton.setVisibility(View.GONE);
                    makeSecretButtonBottomLine.setVisibility(View.GONE);
                    if (card.getDepartment().equals("custom")) {
                        takePhotoButton.setVisibility(View.GONE);
                        takePhotoButtonBottomLine.setVisibility(View.GONE);
                    } else {
                        if (StringUtils2.isBlank(card.getDisplayNickname()) && StringUtils2.isBlank(card.getLinkedCardNickname())) {
                            takePhotoButton.setVisibility(View.GONE);
                            takePhotoButtonBottomLine.setVisibility(View.GONE);
                        }
                    }

                }

                // Template and change-type never appear for non-primary cards, whatever the
                // department.
                makeTemplateButton.setVisibility(View.GONE);
                makeTemplateButtonBottomLine.setVisibility(View.GONE);

                changeTypeTextView.setVisibility(View.GONE);
                changeTypeTextViewBottomLine.setVisibility(View.GONE);

                // Edit is hidden only when all four hold: no network, OCR type one, blank server
                // id and department "scan". With the network up, the edit row stays.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    if (card.isOcrTypeOne()) {
                        if (StringUtils2.isBlank(card.getServerId())) {
                            if (card.getDepartment().equals("scan")) {
                                editButton.setVisibility(View.GONE);
                                editBottomLine.setVisibility(View.GONE);
                            }
                        }
                    }

                }

            }

            // With the constant first, a null status does not throw. A "fail" status removes
            // share, save-to-contacts, privacy and change-type.
            if ("fail".equals(card.getStatus())) {
                shareButton.setVisibility(View.GONE);
                shareButtonBottomLine.setVisibility(View.GONE);
                exchangeInCardsButton.setVisibility(View.GONE);
                exchangeInCardsButtonBottomLine.setVisibility(View.GONE);
                makeSecretButton.setVisibility(View.GONE);
                makeSecretButtonBottomLine.setVisibility(View.GONE);
                changeTypeTextView.setVisibility(View.GONE);
                changeTypeTextViewBottomLine.setVisibility(View.GONE);
            }

            // Cards awaiting handling lose change-type and privacy, even if the deleted branch
            // above had given the privacy row a label.
            if (card.isNeedHandle()) {
                changeTypeTextView.setVisibility(View.GONE);
                changeTypeTextViewBottomLine.setVisibility(View.GONE);
                makeSecretButton.setVisibility(View.GONE);
                makeSecretButtonBottomLine.setVisibility(View.GONE);
            }

            //ocr1类型不能分享
            if (card.isOcrTypeOne()) {
                shareButton.setVisibility(View.GONE);
                shareButtonBottomLine.setVisibility(View.GONE);
                exchangeInCardsButton.setVisibility(View.GONE);
                exchangeInCardsButtonBottomLine.setVisibility(View.GONE);
                makeSecretButton.setVisibility(View.GONE);
                makeSecretButtonBottomLine.setVisibility(View.GONE);
            }

            //未成功上传的不能分享和交换给名片夹
            if (StringUtils2.isBlank(card.getServerId())) {
                if (card.getDepartment().equals("scan")) {

                    shareButton.setVisibility(View.GONE);
                    shareButtonBottomLine.setVisibility(View.GONE);
                    exchangeInCardsButton.setVisibility(View.GONE);
                    exchangeInCardsButtonBottomLine.setVisibility(View.GONE);
                }
            }

            takePhotoButton.setVisibility(View.GONE);
            takePhotoButtonBottomLine.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Sets the exit animation on the menu view, then calls popBackStack() on the fragment manager.
     */
    private void hideMenu() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_from_bottom_out);
        menuView.setAnimation(animation);
        // Closing depends on this fragment having been added to the back stack; the pop removes
        // the most recent entry.
        getFragmentManager().popBackStack();
    }

    /**
     * Action ids sent: 1 share, 2 save to contacts, 4 edit, 5 take photo, 6 delete, 8 move friends, 9
     * privacy, 10 template, 11 change type, 12 report. With no listener set, a click only hides the menu.
     */
    @Override
    public void onClick(View v) {
        // Every action row requests the pop first and then notifies the listener, so the host
        // receives the action id while the menu is already on its way out.
        switch (v.getId()) {
            case R.id.card_menu_parent:
                hideMenu();
                break;
            case R.id.card_list_menu_save_contacts:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(2);
                }
                break;
            case R.id.card_list_menu_template:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(10);
                }
                break;
            case R.id.card_list_menu_change_type:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(11);
                }
                break;
            case R.id.card_list_menu_take_photo:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(5);
                }
                break;

            case R.id.card_list_menu_edit:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(4);
                }
                break;
            case R.id.card_list_menu_share_card:
                hideMenu();
                // Share is blocked for OCR-type-one cards and for cards that both need handling
                // and are empty: a message dialog shows instead and action 1 is not sent. Example:
                // needHandle true but isEmpty false still reaches the listener.
                if (card.isOcrTypeOne() || (card.isNeedHandle() && card.isEmpty())) {
                    SnsUtils.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.cardcase_in_ocr_tip), null, true);
                } else {
                    if (listener != null) {
                        listener.onMenuAction(1);
                    }
                }
                break;
            case R.id.card_list_menu_move_friends:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(8);
                }
                break;
            case R.id.card_list_menu_delete_card:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(6);
                }
                break;

            case R.id.card_list_menu_private:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(9);
                }
                break;
            case R.id.card_list_menu_cancel:{

                // Only cancel records an analytics event; a backdrop tap closes silently.
                MobclickAgent.onEvent(getActivity(), "OP01-105");

                hideMenu();
            }

            break;

            case R.id.card_list_menu_report:
                hideMenu();
                if (listener != null) {
                    listener.onMenuAction(12);
                }
                break;
        }
    }

    /**
     * Otto delivers this only while the fragment is registered, between onResume and onPause, so a
     * Marker2 posted elsewhere closes a visible menu.
     */
    @Subscribe
    public void onMainMenuEvent(Marker2 e) {
        hideMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause so no bus event reaches a paused menu; the
        // MobclickAgent session calls are paired the same way.
        BusProvider.getBus().register(this);
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
        MobclickAgent.onPause(getActivity());
    }

    /**
     * The listener lives only in this field, not in the arguments, so a fragment the system
     * recreates has none until the host sets it again.
     */
    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    /**
     * The host implements this to carry out the chosen action; the menu itself does nothing beyond
     * closing.
     */
    public interface MenuActionListener {
        public void onMenuAction(int menuId);
    }
}
