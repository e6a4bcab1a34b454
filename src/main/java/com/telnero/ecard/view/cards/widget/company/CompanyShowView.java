/*
 * Renders a card's company information as rows grouped into eight section layouts, with each row
 * tied to an action such as calling, mailing, opening a site, showing a navigation popup or
 * opening company details. bind stores the card and company data, and rebuildLayouts recreates
 * every row from the eight lists. updateExpandState then shows either the first four rows in
 * section order or all of them, and updateDividers places separators between non-empty sections.
 * The expanded flag, the running visibleIndex and the section layouts are shared by these steps,
 * so rows must exist before visibility is limited. Calls, SMS and emails started here are reported
 * to the server through setRelationContact with types 1, 2 and 3.
 */
package com.telnero.ecard.view.cards.widget.company;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.GeoCoderProvider;
import com.telnero.ecard.framework.map.view.ChooseNaviWindow;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.view.cards.activity.CompanyDetailActivity;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the company entries of a card, grouped by type, with a "more" toggle.
 */
public class CompanyShowView extends LinearLayout {

    /**
     * Tag for the debug line logged when each row is built; setRelationContact logs under a
     * different tag.
     */
    private final String logTag = "CardCompanyShowView";
    /**
     * Used for inflation, intents, toasts and the navigation popup, which casts it to Activity, so
     * this view must be created with an Activity context.
     */
    private Context context;
    private CardInfo card;
    /**
     * Company data whose eight lists feed the sections; while it is null, rebuildLayouts only
     * clears the sections.
     */
    private Company cardInfo;
    /**
     * Flipped by tapping moreLayout; true shows every row, false only the first four across all
     * sections. bind resets it to false only when the entry count is above zero.
     */
    private boolean expanded;

    // whether tapping the SMS label of a telephone entry sends a message
    private boolean relationEnabled;
    /**
     * Count passed to bind; when zero, updateExpandState hides the toggle and leaves row
     * visibility as rebuildLayouts set it.
     */
    private int entryCount;

    // view components
    public TextView moreText;
    public LinearLayout moreLayout;
    public LinearLayout companyLayout;
    public LinearLayout departmentLayout;
    public LinearLayout jobLayout;
    public LinearLayout faxLayout;
    public LinearLayout emailLayout;
    public LinearLayout websiteLayout;
    public LinearLayout addressLayout;
    public LinearLayout telephoneLayout;
    public View companyNameLine;
    public View departmentJobLine;
    public View faxLine;
    public View emailLine;
    public View addressLine;
    public View telephoneLine;

    // running index over the entries of all layouts while limiting the visible entries
    private int visibleIndex;

    private GeoCoderProvider mapHelper = null;
    private double latitude = 0;//地址的纬度
    private double longitude = 0;
    private String address;//点击的地址
    private LatLng latLng;//地址的坐标
    private ChooseNaviWindow mapPopup;//地图导航popup

    /**
     * The child views are looked up first because rebuildLayouts clears the section layouts;
     * cardInfo is still null here, so that call only empties them and returns before touching the
     * dividers.
     */
    public CompanyShowView(Context context) {
        super(context);
        this.context = context;
        initViews();
        rebuildLayouts();
    }

    /**
     * Counts the visible children at the start of a layout, up to the first hidden one.
     * 
     * @param layout the layout to count items
     * @return the number of leading visible items in the layout
     */
    private int countVisibleChildren(LinearLayout layout) {
        int counter = 0;
        // Stops at the first hidden child, so only a visible prefix is counted;
        // limitVisibleChildren hides only a trailing run of rows, so for these layouts the prefix
        // equals all visible rows. An empty layout gives 0.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getVisibility() == View.VISIBLE) {
                counter++;
            } else {
                break;
            }
        }
        return counter;
    }

    // ------- initialization methods
    
    /**
     * Initializes view components.
     */
    private void initViews() {
        // Attaches the inflated layout to this view, so the findViewById calls below search inside
        // it.
        LayoutInflater.from(context).inflate(R.layout.layout_card_company_show, this, true);
        moreText = (TextView) findViewById(R.id.textview_more);

        moreLayout = (LinearLayout) findViewById(R.id.linearlayout_more);
        companyLayout = (LinearLayout) findViewById(R.id.linearlayout_company);
        departmentLayout = (LinearLayout) findViewById(R.id.linearlayout_department);
        jobLayout = (LinearLayout) findViewById(R.id.linearlayout_job);
        faxLayout = (LinearLayout) findViewById(R.id.linearlayout_fax);
        emailLayout = (LinearLayout) findViewById(R.id.linearlayout_email);
        websiteLayout = (LinearLayout) findViewById(R.id.linearlayout_website);
        addressLayout = (LinearLayout) findViewById(R.id.linearlayout_address);
        telephoneLayout = (LinearLayout) findViewById(R.id.linearlayout_telephone);
        companyNameLine = findViewById(R.id.view_line_company_name);
        departmentJobLine = findViewById(R.id.view_line_department_job);
        faxLine = findViewById(R.id.view_line_fax);
        emailLine = findViewById(R.id.view_line_email);
        addressLine = findViewById(R.id.view_line_address);
        telephoneLine = findViewById(R.id.view_line_telephone);

        // Each tap flips between collapsed and expanded and reapplies the row limit and the
        // dividers.
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                updateExpandState();
            }
        });
    }

    /**
     * Shows the entries of the layout while the running index over all layouts
     * is below maxEntries and hides the rest.
     *
     */
    private void limitVisibleChildren(LinearLayout layout, int maxEntries) {
        // visibleIndex is not reset here and keeps counting across calls, so the limit applies to
        // all sections together in call order. With a limit of 4, two rows in the first section
        // and three in the second, indexes 0 to 3 stay visible and the second section's third row,
        // index 4, is hidden. Each child is cast to LinearLayout, so every row view must be one.
        for(int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout entry = (LinearLayout) layout.getChildAt(i);
            if (visibleIndex < maxEntries) {
                entry.setVisibility(View.VISIBLE);
            } else {
                entry.setVisibility(View.GONE);
            }
            // Advances for hidden rows too, so later sections see the full count of rows placed
            // before them.
            visibleIndex++;
        }
    }
    
    /**
     * Adds a new TextView item in the given layout.
     * 
     * @param layout the layout where to add the item
     * @param item the TextView to be added to layout
     * @param index the item index
     * @param total the total number of items in the given layout
     */
    @SuppressLint("NewApi")
    private void addItemView(LinearLayout layout, final CardItem item, int index, int total) {
        // Inflated with a null root, so the attach flag has no effect and the row joins the layout
        // only through addView at the end of this method.
        View entryView = LayoutInflater.from(context).inflate(R.layout.item_card_company_show_view,
                null, true);
        Logger.debug(logTag, "addTextView txt = " + item.getValue() + "; type = " + item.getInputType());

        ImageView imageView = (ImageView) entryView.findViewById(R.id.imageview_label);
        // The icon keeps the item under tag_type, the same key the value view uses for a Boolean.
        imageView.setTag(R.id.tag_type, item);

        ImageView imageChange = (ImageView) entryView.findViewById(R.id.imageview_change);
        // The change marker appears only for the item with sort order 1 on a card that is deleted
        // and not primary.
        if (item.getSortOrder() == 1
                && card.isDeleted() && !card.isPrimary()) {
            imageChange.setVisibility(View.VISIBLE);
        } else {
            imageChange.setVisibility(View.GONE);
        }

        TextView snsView = (TextView) entryView.findViewById(R.id.textview_sns);
        TextView inputValueView = (TextView) entryView.findViewById(R.id.textview_value);
        // The value view carries the row view as its plain tag, false under tag_type and the item
        // under tag_input; the click handler reads the item back from tag_input.
        inputValueView.setTag(entryView);
        inputValueView.setTag(R.id.tag_type, false);
        inputValueView.setTag(R.id.tag_input, item);
        inputValueView.setText(item.getValue());
        inputValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastClick filters rapid repeated taps so one burst of taps starts a single
                // action.
                if (!DimenUtil.isFastClick(v)) {
                    CardItem cardItem = (CardItem) v.getTag(R.id.tag_input);
                    // Input types outside the cases below, such as 2 and 3, ignore the tap.
                    switch (cardItem.getInputType()) {
                        case 1: // telephone
                            if (card.isDeleted()) {
                                com.umeng.analytics.MobclickAgent.onEvent(context, "OP0115-2");
                            }
                            // Opens a confirm dialog rather than dialing at once; the call and its
                            // report happen only after the user confirms.
                            showCallDialog(cardItem.getValue());
                            break;
                        case 4: // fax
                            // A fax value goes to the same callContact helper used for telephone
                            // numbers, with no relation report.
                            CardUtils.callContact(context, card.getLocalId(), cardItem.getValue());
                            break;
                        case 5: // email
                            CardUtils.sendEmail(context, card.getLocalId(), cardItem.getValue());
                            com.umeng.analytics.MobclickAgent.onEvent(context, "OP0114");
                            // Reports relation type 3 right after the email intent is started,
                            // whether or not a mail is actually sent.
                            setRelationContact(3);
                            break;
                        case 6: // website
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                String url = cardItem.getValue();
                                if (!TextUtils.isEmpty(url)) {
                                    if(!url.startsWith("http://") && !url.startsWith("https://")){
                                        url = "http://"+url;
                                    }
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    List<ResolveInfo> info = context.getPackageManager()
                                            .queryIntentActivities(intent,
                                                    PackageManager.MATCH_DEFAULT_ONLY);
                                    // The intent starts only when some activity resolves it, so on
                                    // a device without a handler the tap does nothing instead of
                                    // throwing ActivityNotFoundException.
                                    if (info != null && info.size() > 0) {
                                        context.startActivity(intent);
                                    }
                                }
                            }else{
                                ToastUtils.showToast(context,
                                        getResources().getString(R.string.ora_on_network));
                            }
                            // Logged after the network check, so the event is counted even when
                            // only the offline toast was shown.
                            com.umeng.analytics.MobclickAgent.onEvent(context, "OP0115-4");
                            break;
                        case 7: // address
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                try {
                                    //获取纬度，经度
                                    latitude = 0;
                                    longitude = 0;
                                    latLng = null;
                                    if (!TextUtils.isEmpty(card.getGroupName())) {
                                        latitude = Double.parseDouble(String.valueOf(card.getGroupName()));
                                    }
                                    if (!TextUtils.isEmpty(card.getZipCode())) {
                                        longitude = Double.parseDouble(String.valueOf(card.getZipCode()));
                                    }
                                    Logger.error(logTag, "onClick lat : "
                                            + latitude + " , lng : " + longitude);
                                    // If either coordinate is 0, whether missing or parsed as
                                    // zero, latLng stays null and the popup gets only the address
                                    // text.
                                    if (latitude != 0 && longitude != 0) {
                                        latLng = new LatLng(latitude, longitude);
                                    }
                                    address = cardItem.getValue();
                                    //弹出地图选窗
                                    mapPopup = new ChooseNaviWindow((Activity)context,address,latLng);

                                    // Anchored on addressLine with bottom gravity and a y offset
                                    // equal to the status bar height.
                                    mapPopup.showAtLocation(addressLine, Gravity.BOTTOM, 0,
                                            AppUtil.getStatusBarHeight(context));
                                    com.umeng.analytics.MobclickAgent.onEvent(context, "RM0204");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                ToastUtils.showToast(context,
                                        getResources().getString(R.string.ora_on_network));
                            }
                            com.umeng.analytics.MobclickAgent.onEvent(context, "OP0115-3");
                            break;
                        case 9: // company
                            // Checked on the raw value with no network check, while the label path
                            // below checks the value with spaces removed and requires a network.
                            if (StringUtils2.isAllChinese(cardItem.getValue())) {
                                Intent intent = new Intent(context, CompanyDetailActivity.class);
                                intent.putExtra("name", cardItem.getValue());
                                context.startActivity(intent);
                                com.umeng.analytics.MobclickAgent.onEvent(context, "OP0115-1");
                            }
                            break;
                    }
                }
            }
        });

        // Sets the row icon by input type. Type 2 gets the company icon only when the company has
        // phones, type 3 only when it has no phones but has faxes; otherwise no background is set
        // here for those types.
        switch (item.getInputType()) {
            case 2:
                if (cardInfo.getPhones().size() > 0) {
                    imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_company_disabled));
                }
                break;
            case 3:
                if ((cardInfo.getPhones() == null || cardInfo.getPhones().size() <= 0)
                        && cardInfo.getFaxes().size() > 0) {
                    imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_company_disabled));
                }
                break;
            case 1:
                imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_telephone_disabled));
                // The SMS label is offered only for values that pass the mobile check and only on
                // cards that are not primary; other numbers get no label.
                if (StringUtils2.isValidMobile(item.getValue()) && !card.isPrimary()) {
                    snsView.setVisibility(View.VISIBLE);
                } else {
                    snsView.setVisibility(View.GONE);
                }
                break;
            case 4:
                imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_printer_disabled));
                break;
            case 5:
                imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_email_disabled));
                break;
            case 7:
                imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_address_disabled));
                break;
            case 6:
                imageView.setBackground(context.getResources().getDrawable(R.drawable.icon_web_disabled));
                break;
            case 9:
                // For company rows the same label view becomes the company dynamic link, and the
                // value gets a left margin and the subheader text size.
                snsView.setText(getResources().getString(R.string.card_detail_company_dynamic));
                ((LinearLayout.LayoutParams) inputValueView.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_15);
                inputValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.subheader));
                // Spaces are removed before the all-Chinese check, so a name containing spaces can
                // still show the link.
                if (StringUtils2.isAllChinese(item.getValue().replace(" ", "") )) {
                    snsView.setVisibility(View.VISIBLE);
                } else {
                    snsView.setVisibility(View.GONE);
                }
                break;
        }

        // Only the first row of a list shows its icon; later rows use INVISIBLE so they keep the
        // icon's space and stay aligned. Company rows drop the icon with GONE.
        if (item.getInputType() == 9) {
            imageView.setVisibility(View.GONE);
        } else {
            if (index == 0) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        // The label click reads the item from the plain tag, not from tag_input as the value view
        // does.
        snsView.setTag(item);
        snsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DimenUtil.isFastClick(v)) {
                    CardItem cardItem = (CardItem) v.getTag();
                    if (cardItem.getInputType() == 9) {
                        // The company link requires a network; without one only a toast is shown.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                        } else {
                            Intent intent = new Intent(context, CompanyDetailActivity.class);
                            intent.putExtra("name", cardItem.getValue());
                            context.startActivity(intent);
                            com.umeng.analytics.MobclickAgent.onEvent(context, "OP0115-1");
                        }
                    } else if (cardItem.getInputType() == 1) {
                        // With relationEnabled false, tapping the SMS label of a telephone row
                        // does nothing.
                        if (relationEnabled) {
                            CardUtils.sendSms(context, card.getLocalId(), cardItem.getValue());
                            com.umeng.analytics.MobclickAgent.onEvent(context, "OP0112");
                            // Reports relation type 2 after the SMS intent is started.
                            setRelationContact(2);
                        }
                    }
                }
            }
        });

        // Rows are appended, so their order in the layout matches the list order and the index
        // used for the icon.
        layout.addView(entryView);
    }
    
    /**
     * Adds an item view for each entry of the list to the given layout.
     * 
     * @param layout the layout where to add the item
     * @param list of items to add
     */
    private void addItems(LinearLayout layout, List<CardItem> list) {
        // Every item gets a row whether its value is blank or not; the list position decides
        // whether the row shows its icon.
        for (int i = 0; i < list.size(); i++) {
            CardItem item = list.get(i);
            if (!StringUtils2.isBlank(item.getValue())) {
                addItemView(layout, item, i, list.size());
            } else {
                addItemView(layout, item, i, list.size());
            }
        }
    }

    /**
     * Creates a dialog displaying the call details, and phone options.
     * @param phone the phone number to call
     */
    private void showCallDialog(final String phone) {
        // A blank number opens no dialog.
        if(!StringUtils2.isBlank(phone)) {
            final OraDialog.Builder builder = new OraDialog.Builder(context);
            builder.setTitle(phone);
            builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button dials and reports relation type 1; cancel has no
                    // listener attached.
                    CardUtils.callContact(context, card.getLocalId(), phone);
                    setRelationContact(1);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create(true).show();
        }
    }
    
    // --------- UI update methods
    
    /**
     * Shows/hides the expanded entries, depending on the expanded property.
     */
    private void updateExpandState() {
        // Reset before each pass because limitVisibleChildren counts across sections; without it a
        // second pass would start past the limit and hide every row.
        visibleIndex = 0;
        // With no entries the toggle is hidden and nothing else is touched, so rows and dividers
        // keep the state rebuildLayouts left.
        if (entryCount == 0) {
            moreLayout.setVisibility(View.GONE);
        } else {
            // With at most four entries the collapsed limit already shows them all, so the toggle
            // is hidden.
            if (hasFewItems()) {
                moreLayout.setVisibility(View.GONE);
            } else {
                moreLayout.setVisibility(View.VISIBLE);
            }
            if(expanded) {
                moreText.setText(getResources().getString(R.string.card_detail_company_gone));
                // count is the total of all eight list sizes, which matches the number of rows
                // built, so visibleIndex never reaches it and every row is shown.
                int count = cardInfo.getEmails().size() + cardInfo.getPhones().size() + cardInfo.getFaxes().size()
                        + cardInfo.getDepartments().size() + cardInfo.getAddresses().size() + cardInfo.getWebsites().size()
                        + cardInfo.getNames().size() + cardInfo.getJobs().size();
                limitVisibleChildren(companyLayout, count);
                limitVisibleChildren(departmentLayout, count);
                limitVisibleChildren(jobLayout, count);
                limitVisibleChildren(telephoneLayout, count);
                limitVisibleChildren(faxLayout, count);
                limitVisibleChildren(emailLayout, count);
                limitVisibleChildren(addressLayout, count);
                limitVisibleChildren(websiteLayout, count);
            } else {
                moreText.setText(getResources().getString(R.string.card_detail_company_more));
                // Collapsed, only the first four rows in this call order stay visible; with 3
                // emails in companyLayout and 2 phones in departmentLayout, all emails and the
                // first phone show.
                limitVisibleChildren(companyLayout, 4);
                limitVisibleChildren(departmentLayout, 4);
                limitVisibleChildren(jobLayout, 4);
                limitVisibleChildren(telephoneLayout, 4);
                limitVisibleChildren(faxLayout, 4);
                limitVisibleChildren(emailLayout, 4);
                limitVisibleChildren(addressLayout, 4);
                limitVisibleChildren(websiteLayout, 4);
            }
            // Dividers depend on which rows are visible, so they are recomputed after the limit is
            // applied.
            updateDividers();
        }
    }

    /**
     * Removes all entries, adds them again from the company info and updates
     * the dividers.
     */
    @SuppressLint("NewApi")
    private void rebuildLayouts() {
        // Every section is emptied first so repeated binds do not stack duplicate rows.
        companyLayout.removeAllViews();
        departmentLayout.removeAllViews();
        jobLayout.removeAllViews();
        telephoneLayout.removeAllViews();
        faxLayout.removeAllViews();
        emailLayout.removeAllViews();
        addressLayout.removeAllViews();
        websiteLayout.removeAllViews();
        // Without company data the sections stay empty and the dividers are not updated.
        if (cardInfo == null) return;
        // Sections are filled in a fixed order: emails into companyLayout, phones into
        // departmentLayout, faxes into jobLayout, departments into telephoneLayout, addresses into
        // faxLayout, websites into emailLayout, names into addressLayout and jobs into
        // websiteLayout. A null or empty list hides its section.
        boolean hasPrevious = false;
        if (cardInfo.getEmails() != null && cardInfo.getEmails().size() > 0) {
            companyLayout.setVisibility(View.VISIBLE);
            addItems(companyLayout,cardInfo.getEmails());
            hasPrevious = true;
        } else {
            companyLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getPhones() != null && cardInfo.getPhones().size() > 0) {
            departmentLayout.setVisibility(View.VISIBLE);
            addItems(departmentLayout,cardInfo.getPhones());
            if (!hasPrevious) hasPrevious = true;
        } else {
            departmentLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getFaxes() != null && cardInfo.getFaxes().size() > 0) {
            jobLayout.setVisibility(View.VISIBLE);
            addItems(jobLayout, cardInfo.getFaxes());
            if (!hasPrevious) hasPrevious = true;
        } else {
            jobLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getDepartments() != null && cardInfo.getDepartments().size() > 0) {
            telephoneLayout.setVisibility(View.VISIBLE);
            addItems(telephoneLayout, cardInfo.getDepartments());
            if (!hasPrevious) hasPrevious = true;
        } else {
            telephoneLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getAddresses() != null && cardInfo.getAddresses().size() > 0) {
            faxLayout.setVisibility(View.VISIBLE);
            addItems(faxLayout,cardInfo.getAddresses());
            if (!hasPrevious) hasPrevious = true;
        } else {
            faxLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getWebsites() != null && cardInfo.getWebsites().size() > 0) {
            emailLayout.setVisibility(View.VISIBLE);
            addItems(emailLayout, cardInfo.getWebsites());
            if (!hasPrevious) hasPrevious = true;
        } else {
            emailLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getNames() != null && cardInfo.getNames().size() > 0) {
            addressLayout.setVisibility(View.VISIBLE);
            addItems(addressLayout, cardInfo.getNames());
            if (!hasPrevious) hasPrevious = true;
        } else {
            addressLayout.setVisibility(View.GONE);
        }
        if (cardInfo.getJobs() != null && cardInfo.getJobs().size() > 0) {
            websiteLayout.setVisibility(View.VISIBLE);
            addItems(websiteLayout, cardInfo.getJobs());
        } else {
            websiteLayout.setVisibility(View.GONE);
        }
        // New rows are all visible at this point, so these dividers reflect every row until
        // updateExpandState applies the limit.
        updateDividers();
    }

    /**
     * Updates the visibility of all dividers.
     */
    private void updateDividers() {
        // Show a divider after a section only when it has entries and a visible entry follows it.
        int visibleChildren = countVisibleChildren(departmentLayout) + countVisibleChildren(jobLayout)
                + countVisibleChildren(telephoneLayout) + countVisibleChildren(faxLayout)
                + countVisibleChildren(emailLayout) + countVisibleChildren(addressLayout)
                + countVisibleChildren(websiteLayout);
        // The section above a divider is tested by child count, while later sections count only
        // visible rows. With 5 email rows collapsed to 4 and phones in departmentLayout, all
        // phones are hidden, so companyNameLine is hidden too.
        if (companyLayout.getChildCount() > 0 && visibleChildren > 0) {
            companyNameLine.setVisibility(View.VISIBLE);
        } else {
            companyNameLine.setVisibility(View.GONE);
        }
        visibleChildren = countVisibleChildren(telephoneLayout) + countVisibleChildren(faxLayout)
                + countVisibleChildren(emailLayout) + countVisibleChildren(addressLayout)
                + countVisibleChildren(websiteLayout);
        // Department and job layouts share one divider, shown when either of them has rows.
        if ((departmentLayout.getChildCount() > 0 || jobLayout.getChildCount() > 0) && visibleChildren > 0) {
            departmentJobLine.setVisibility(View.VISIBLE);
        } else {
            departmentJobLine.setVisibility(View.GONE);
        }
        visibleChildren = countVisibleChildren(faxLayout) + countVisibleChildren(emailLayout)
                + countVisibleChildren(addressLayout) + countVisibleChildren(websiteLayout);
        if (telephoneLayout.getChildCount() > 0 && visibleChildren > 0) {
            telephoneLine.setVisibility(View.VISIBLE);
        } else {
            telephoneLine.setVisibility(View.GONE);
        }
        visibleChildren = countVisibleChildren(emailLayout) + countVisibleChildren(addressLayout)
                + countVisibleChildren(websiteLayout);
        if (faxLayout.getChildCount() > 0 && visibleChildren > 0) {
            faxLine.setVisibility(View.VISIBLE);
        } else {
            faxLine.setVisibility(View.GONE);
        }
        visibleChildren = countVisibleChildren(addressLayout) + countVisibleChildren(websiteLayout);
        if (emailLayout.getChildCount() > 0 && visibleChildren > 0) {
            emailLine.setVisibility(View.VISIBLE);
        } else {
            emailLine.setVisibility(View.GONE);
        }
        visibleChildren = countVisibleChildren(websiteLayout);
        // addressLine only looks at websiteLayout, the last section filled, which has no divider
        // of its own.
        if (addressLayout.getChildCount() > 0 && visibleChildren > 0) {
            addressLine.setVisibility(View.VISIBLE);
        } else {
            addressLine.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the company info has fewer than 5 entries in total.
     * @return true if there are fewer than 5 entries
     */
    private boolean hasFewItems() {
        // A null cardInfo or null lists add nothing, so with no data the result is true.
        int count = 0;

        if (cardInfo != null) {
            if (cardInfo.getEmails() != null && cardInfo.getEmails().size() > 0) {
                count += cardInfo.getEmails().size();
            }
            if (cardInfo.getPhones() != null && cardInfo.getPhones().size() > 0) {
                count += cardInfo.getPhones().size();
            }
            if (cardInfo.getFaxes() != null && cardInfo.getFaxes().size() > 0) {
                count += cardInfo.getFaxes().size();
            }
            if (cardInfo.getDepartments() != null && cardInfo.getDepartments().size() > 0) {
                count += cardInfo.getDepartments().size();
            }
            if (cardInfo.getAddresses() != null && cardInfo.getAddresses().size() > 0) {
                count += cardInfo.getAddresses().size();
            }
            if (cardInfo.getWebsites() != null && cardInfo.getWebsites().size() > 0) {
                count += cardInfo.getWebsites().size();
            }
            if (cardInfo.getNames() != null && cardInfo.getNames().size() > 0) {
                count += cardInfo.getNames().size();
            }
            if (cardInfo.getJobs() != null && cardInfo.getJobs().size() > 0) {
                count += cardInfo.getJobs().size();
            }
        }
        // For example, 2 emails and 2 phones give 4, so this returns true and the toggle is
        // hidden; one more entry of any kind makes 5 and shows it.
        return count < 5;
    }

    /**
     * 上报联系方式的使用类型
     */
    private void setRelationContact(final int relationType) {
        // Posts the relation type and the card's server id; the request is asynchronous and its
        // outcome is only logged.
        ApiClient.relationContact(context, relationType, card.getServerId(), null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Success is a head.status of 0; any other status logs
                            // head.error.errorcode.
                            JSONObject headObject = response.getJSONObject("head");
                            String status = headObject.getString("status");
                            Logger.debug("CardInfoShowView", "onFocusChange" + "  status" + status);
                            if (Integer.parseInt(status) == 0) {
                                Logger.debug("CardInfoShowView", "relationcontact  success");
                            } else {
                                String error = headObject.getJSONObject("error").getString("errorcode");
                                Logger.debug("CardInfoShowView", "relationcontact  " + "errorcode = ("
                                        + error + ")");
                            }
                        } catch (JSONException e) {
                            // A response missing these fields is logged and otherwise ignored.
                            Logger.debug("CardInfoShowView", "relationcontact JSONException" + e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Logger.debug("CardInfoShowView", "relationcontact()  responseString = " + responseString);
                    }
                });
    }

    // --------- API methods
    
    /**
     * Displays a contact's information.
     * 
     * @param surveyEntriesCnt entry count; when 0 the "more" toggle is hidden
     * @param isFromWhere   whether tapping the SMS label of a telephone entry sends a message
     */
    public void bind(CardInfo card, Company cardInfo, int surveyEntriesCnt, boolean isFromWhere) {
        // Stores the data, rebuilds every row and then applies the expand state; rebuildLayouts
        // must run first because updateExpandState limits the rows it creates.
        this.card = card;
        this.cardInfo = cardInfo;
        this.entryCount = surveyEntriesCnt;

        this.relationEnabled = isFromWhere;

        // start collapsed
        if (surveyEntriesCnt > 0) {
            this.expanded = false;
        }

        rebuildLayouts();
        updateExpandState();
        invalidate();
    }
}
