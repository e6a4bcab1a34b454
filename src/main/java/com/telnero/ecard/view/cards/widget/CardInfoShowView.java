/*
 * Displays a card's contact entries and companies as a detail panel and turns taps on those
 * entries into call, SMS and email actions. setCard stores the card and an editable flag, then
 * populateViews rebuilds three contact sections through addContactView and appends one
 * CompanyShowView per company. Taps pass through the listeners set in addContactView to
 * onContactClick or the SMS handler, and each call, SMS or email action reports a relation status
 * to the server through setRelationContact. Each dialog field holds at most one dialog, replaced
 * when reopened and dismissed by clear.
 */
package com.telnero.ecard.view.cards.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.cards.widget.company.CompanyShowView;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:名片详细信息显示输入UI
 */
public class CardInfoShowView extends LinearLayout {

    private LinearLayout bodyLayout;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout imLayout;
    private View phoneDivider;
    private View emailDivider;
    private LinearLayout companyLayout;
    /**
     * Used for inflation, dialogs and navigation; onEditClick casts it to Activity, so the view
     * must be created with an Activity context.
     */
    private Context context;
    /**
     * Assigned only in setCard; the click handlers and onEditClick read it without a null check,
     * so setCard must run before the user can tap.
     */
    private CardInfo card;
    private Button editButton;
    /**
     * When false, contact values are masked and the tap handlers do nothing; setCard sets it from
     * its second argument.
     */
    private boolean editable = true;
    /**
     * Phone-call confirmation dialog, kept so that opening a new one or calling clear can dismiss
     * the old one.
     */
    private OraDialog infoDialog;
    /**
     * Confirmation dialog shown by onEditClick before a card that needs handling is edited.
     */
    private OraDialog deleteDialog;

    /**
     * initViews binds every layout field here, so the fields are usable by the time setCard is
     * called.
     */
    public CardInfoShowView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    @SuppressLint("NewApi")
    private void addContactView(LinearLayout layout, final CardItem contact, int position) {
        // Inflated with no parent, so the attach flag has no effect; the row joins the section
        // only through the addView at the end of the method.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_card_info_show_mobile_item, null, true);
        ImageView icon_label = (ImageView) view.findViewById(R.id.imageview_label);
        TextView valuetextView = (TextView) view.findViewById(R.id.textview_value);
        TextView labeltextView = (TextView) view.findViewById(R.id.textview_label);
        TextView smstextView = (TextView) view.findViewById(R.id.textview_sns);

        ImageView changeImg = (ImageView) view.findViewById(R.id.imageview_change);
        // The change icon appears only on the item with sort order 1, and only when the card is
        // deleted and not primary.
        if (contact.getSortOrder() == 1 && card.isDeleted() && !card.isPrimary()) {
            changeImg.setVisibility(VISIBLE);
        } else {
            changeImg.setVisibility(GONE);
        }

        // input type: 0 phone, 11 email, 10 IM
        if (contact.getInputType() == 0) {
            icon_label.setImageResource(R.drawable.icon_phone_disabled);
            // A phone value that fails StringUtils2.isValidMobile, or any phone on a primary card,
            // gets no SMS link.
            if (StringUtils2.isValidMobile(contact.getValue()) && !card.isPrimary()) {
                smstextView.setVisibility(VISIBLE);
            } else {
                smstextView.setVisibility(GONE);
            }
        } else if (contact.getInputType() == 11) {
            icon_label.setImageResource(R.drawable.icon_email_disabled);
            smstextView.setVisibility(GONE);

        } else if (contact.getInputType() == 10) {
            // The null check comes first so the equals calls below cannot throw; labels not in the
            // list fall back to the generic icon.
            if (contact.getLabel() == null) {
                icon_label.setImageResource(R.drawable.icon_zdy);
            } else if (contact.getLabel().equals("微信")) {
                icon_label.setImageResource(R.drawable.icon_weixin);
            } else if (contact.getLabel().equals("QQ")) {
                icon_label.setImageResource(R.drawable.icon_qq);
            } else if (contact.getLabel().equals("新浪微博")) {
                icon_label.setImageResource(R.drawable.icon_weibo);
            } else if (contact.getLabel().equals("Facebook")) {
                icon_label.setImageResource(R.drawable.icon_facebook_disabled);
            } else if (contact.getLabel().equals("Instagram")) {
                icon_label.setImageResource(R.drawable.icon_instagram);
            } else if (contact.getLabel().equals("Twitter")) {
                icon_label.setImageResource(R.drawable.icon_twitter);
            } else if (contact.getLabel().equals("LinkedIn")) {
                icon_label.setImageResource(R.drawable.icon_linkedln);
            } else {
                icon_label.setImageResource(R.drawable.icon_zdy);
            }
            smstextView.setVisibility(GONE);
        }
        // Only the first row of a section shows its icon; later rows use INVISIBLE rather than
        // GONE, so the icon slot keeps its width and values stay aligned. With three numbers, row
        // 0 shows the phone icon and rows 1 and 2 leave a blank slot. IM rows always show theirs,
        // because each row can belong to a different platform.
        if (position == 0 || contact.getInputType() == 10) {
            icon_label.setVisibility(VISIBLE);
        } else {
            icon_label.setVisibility(INVISIBLE);
        }

        // A label is shown only for primary items that have one.
        if (contact.isPrimary() && contact.getLabel() != null) {
            labeltextView.setVisibility(VISIBLE);
            labeltextView.setText(contact.getLabel());
        } else {
            labeltextView.setVisibility(GONE);
        }


        // A non-editable view masks every value and hides the SMS link, overriding the visibility
        // chosen above.
        if (editable) {
            valuetextView.setText(contact.getValue());
        } else {
            valuetextView.setText("***********");
            smstextView.setVisibility(GONE);
        }
        // The tag carries the item to the listener, and editable is read at tap time, so a later
        // setCard call changes how existing rows react.
        valuetextView.setTag(contact);
        valuetextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps for which DimenUtil.isFastClick returns true are dropped.
                if (!DimenUtil.isFastClick(v)) {
                    CardItem item = (CardItem) v.getTag();
                    if (editable) {
                        onContactClick(item);
                    }
                }
            }
        });
        smstextView.setTag(contact);
        smstextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DimenUtil.isFastClick(v)) {
                    if (editable) {
                        CardItem item = (CardItem) v.getTag();
                        // The SMS is launched right away, then an analytics event is logged and
                        // relation status 2 is reported, with no confirmation step.
                        CardUtils.sendSms(context, card.getLocalId(), item.getValue());
                        MobclickAgent.onEvent(context, "OP0112");
                        //发短信以后改变与名片联系人的状态
                        setRelationContact(2);
                    }
                }
            }
        });
        layout.addView(view);
    }

    /**
     * Type 0 opens the call dialog, and its relation status is sent only if the user confirms.
     * Types 5 and 11 launch email straight away and report status 3 at once. Any other type, such
     * as 10 for IM, does nothing. The call analytics event is logged only for deleted cards.
     */
    private void onContactClick(CardItem contact) {
        switch (contact.getInputType()) {
            case 0:
                callPhone(contact.getValue());
                if (card.isDeleted()) {
                    MobclickAgent.onEvent(context, "OP0111");
                }
                break;
            case 5:
            case 11:
                CardUtils.sendEmail(context, card.getLocalId(), contact.getValue());
                MobclickAgent.onEvent(context, "OP0114");
                // 发邮件逻辑
                setRelationContact(3);
                break;
        }
    }

    /**
     * 打电话逻辑，弹出对话框
     *
     * @param phone
     */
    private void callPhone(final String phone) {
        // Blank numbers are ignored. Any open call dialog is dismissed before a new one is built,
        // so two never stack.
        if (!StringUtils2.isBlank(phone)) {
            if (infoDialog != null) {
                infoDialog.dismiss();
                infoDialog = null;
            }
            OraDialog.Builder builder = new OraDialog.Builder(context);
            builder.setTitle(phone);
            builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Relation status 1 is sent only from the positive button; the cancel button
                    // has no listener and sends nothing.
                    CardUtils.callContact(context, card.getLocalId(), phone);

                    //发电话以后改变与名片联系人的状态
                    setRelationContact(1);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            infoDialog = builder.create(true);
            infoDialog.show();
        }

    }

    private void initViews() {
        // The layout is attached to this view, which lets the findViewById calls below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_card_info_show_view, this, true);
        bodyLayout = (LinearLayout) findViewById(R.id.linearlayout_body);
        phoneLayout = (LinearLayout) findViewById(R.id.linearlayout_body_phone);
        emailLayout = (LinearLayout) findViewById(R.id.linearlayout_body_email);
        imLayout = (LinearLayout) findViewById(R.id.linearlayout_body_im);
        phoneDivider = findViewById(R.id.view_line_phone);
        emailDivider = findViewById(R.id.view_line_email);
        companyLayout = (LinearLayout) findViewById(R.id.linearlayout_body_company);

        editButton = (Button) findViewById(R.id.button_edit);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick();
            }
        });
        if (!editable) {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while card is null. Emails fill phoneLayout, addresses fill emailLayout and
     * URLs fill imLayout; each section is hidden when its list is null or empty, and all four
     * containers are cleared first, so repeated calls replace rows instead of appending.
     */
    private void populateViews() {
        if (card != null) {
            phoneLayout.removeAllViews();
            emailLayout.removeAllViews();
            imLayout.removeAllViews();
            companyLayout.removeAllViews();
            if (card.getEmails() != null && card.getEmails().size() > 0) {
                for (int i = 0; i < card.getEmails().size(); i++) {
                    CardItem contact = card.getEmails().get(i);
                    addContactView(phoneLayout, contact, i);
                }
                phoneLayout.setVisibility(View.VISIBLE);
            } else {
                phoneLayout.setVisibility(View.GONE);
            }

            if (card.getAddresses() != null && card.getAddresses().size() > 0) {
                for (int i = 0; i < card.getAddresses().size(); i++) {
                    CardItem contact = card.getAddresses().get(i);
                    addContactView(emailLayout, contact, i);
                }
                emailLayout.setVisibility(View.VISIBLE);
            } else {
                emailLayout.setVisibility(View.GONE);
            }


            // IM
            if (card.getUrls() != null && card.getUrls().size() > 0) {
                for (int i = 0; i < card.getUrls().size(); i++) {
                    CardItem contact = card.getUrls().get(i);
                    addContactView(imLayout, contact, i);
                }
                imLayout.setVisibility(View.VISIBLE);
            } else {
                imLayout.setVisibility(View.GONE);
            }

            // Both dividers are reset, then recomputed from row counts: phoneDivider shows when
            // the phone section has rows and so does the email or IM section; emailDivider shows
            // only when email and IM both have rows. With 2 phone rows, 0 email and 1 IM, only
            // phoneDivider is visible.
            phoneDivider.setVisibility(View.GONE);
            emailDivider.setVisibility(View.GONE);
            if (phoneLayout.getChildCount() > 0 && emailLayout.getChildCount() > 0) {
                phoneDivider.setVisibility(View.VISIBLE);
            }
            if (emailLayout.getChildCount() > 0 && imLayout.getChildCount() > 0) {
                emailDivider.setVisibility(View.VISIBLE);
            }

            if (phoneLayout.getChildCount() > 0 && emailLayout.getChildCount() == 0 && imLayout.getChildCount() > 0) {
                phoneDivider.setVisibility(View.VISIBLE);
            }

            // bodyLayout covers only the three contact sections; companies live in companyLayout
            // and are unaffected by this check.
            if (phoneLayout.getChildCount() == 0 && emailLayout.getChildCount() == 0 && imLayout.getChildCount() == 0) {
                bodyLayout.setVisibility(View.GONE);
            } else {
                bodyLayout.setVisibility(View.VISIBLE);
            }

            // company
            if (card.getCompanies() != null && card.getCompanies().size() > 0) {
                for (int i = 0; i < card.getCompanies().size(); i++) {
                    Company company = card.getCompanies().get(i);
                    // A fresh CompanyShowView is made for each company and bound with the card,
                    // its index and the current editable flag.
                    CompanyShowView companyView = new CompanyShowView(context);
                    if (i == 0) {
                        companyView.bind(card, company, i, editable);
                    } else {
                        companyView.bind(card, company, i, editable);
                    }
                    companyLayout.addView(companyView);
                }
            }
        }

    }

    /**
     * When the card needs handling, the user must confirm first. OK marks it "cancelhandle", saves
     * it with sync and opens the back-info editor, while cancel leaves the card unchanged.
     * Otherwise the editor opens directly.
     */
    private void onEditClick() {
        if (card.isNeedHandle()) {
            if (deleteDialog != null) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
            OraDialog.Builder builder = new OraDialog.Builder(context);
            View delNoticeView = View.inflate(context, R.layout.message_del_dialog_default, null);
            ImageView imageView = (ImageView) delNoticeView.findViewById(R.id.image_out);
            imageView.setImageResource(R.drawable.ic_me_alert_warning);
            TextView deldialog_message = (TextView) delNoticeView.findViewById(R.id.dialog_message);
            builder.setCustomView(delNoticeView);
            deldialog_message.setText(R.string.cards_scan_precise_recognize_cancel_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    card.setStatus("cancelhandle");
                    // The status change is saved before navigating, so the stored card already
                    // carries it when the editor starts.
                    new CardModel(context).saveCardWithSync(card);
                    CardNavigator.startEditBackInfo((Activity) context, card, true, false);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            deleteDialog = builder.create(true);
            deleteDialog.show();

        } else {
            CardNavigator.startEditBackInfo((Activity) context, card, true, false);
        }
    }


    /**
     * @param relationstatus 1是电话，2是短信，3是邮箱
     */
    private void setRelationContact(final int relationstatus) {
        // The request's outcome is only logged: no UI change, no retry and no callback to the
        // caller. The card's server id is sent with a null fourth argument.
        ApiClient.relationContact(context, relationstatus, card.getServerId(), null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("CardInfoShowView", "relationcontact()  responseString = " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject head = response.getJSONObject("head");
                    String status = head.getString("status");
                    Logger.debug("CardInfoShowView", "onFocusChange  status" + status);
                    // A head status of "0" counts as success; any other value reads
                    // head.error.errorcode for the log. A missing key raises JSONException, which
                    // is caught and logged.
                    if (Integer.parseInt(status) == 0) {
                        Logger.debug("CardInfoShowView", "relationcontact  success");
                    } else {
                        JSONObject error = head.getJSONObject("error");
                        String errorcode = error.getString("errorcode");
                        Logger.debug("CardInfoShowView", "relationcontact  errorcode = (" + errorcode + ")");
                    }
                } catch (JSONException e) {
                    Logger.debug("CardInfoShowView", "relationcontact JSONException" + e);
                }

            }
        });
    }

    /**
     * Replaces both the card and the editable flag, then rebuilds every section, so calling it
     * again with another card shows only the new card's rows.
     */
    public void setCard(CardInfo oCard, boolean ckecking) {
        card = oCard;
        editable = ckecking;
        phoneLayout.removeAllViews();
        emailLayout.removeAllViews();
        imLayout.removeAllViews();
        populateViews();
        invalidate();
    }

    /**
     * 判断 相关模块是否被隐藏
     */
    public boolean isEmpty() {
        // Returns true only when all four containers have no rows, which also holds after clear or
        // for a card with no entries and no companies.
        if (phoneLayout.getChildCount() > 0 || emailLayout.getChildCount() > 0 || imLayout.getChildCount() > 0
                || companyLayout.getChildCount() > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Dismisses both dialogs and drops every row; card and editable keep their values, so setCard
     * is needed to show content again.
     */
    public void clear() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        phoneLayout.removeAllViews();
        emailLayout.removeAllViews();
        imLayout.removeAllViews();
        companyLayout.removeAllViews();
    }

}
