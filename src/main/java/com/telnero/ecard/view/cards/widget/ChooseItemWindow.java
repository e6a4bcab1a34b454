/*
 * Popup that lists the values of one card field and acts on the tapped value according to the
 * field type. Phone-type values start a call and web addresses open a browser. Email values start
 * a message, addresses go back through ChooseItemCallback, and company names open a company detail
 * screen. Tapping the container area closes the popup, and any close is passed to the callback's
 * onDismiss.
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.view.cards.activity.CompanyDetailActivity;
import com.telnero.ecard.view.cards.adapter.ChooseItemAdapter;
import com.telnero.ecard.view.cards.utils.CardDetail.CardField.CardFieldType;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.List;

public class ChooseItemWindow extends PopupWindow {

    private Context context;
    private ChooseItemAdapter adapter;
    private final CardFieldType type;
    /**
     * Passed to the call and email helpers together with the chosen value.
     */
    private final long cardId;

    private ChooseItemCallback dismissCallback;


    public ChooseItemWindow(Context context, List<CardItem> items,CardFieldType type,long id) {
        this.context = context;
        this.adapter = new ChooseItemAdapter(this.context,items);
        this.type = type;
        this.cardId = id;
        initView();
    }

    private void initView() {
        //获取LayoutInflater对象
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupWindowView = layoutInflater.inflate(R.layout.choose_item_window, null);
        // A transparent background is set, together with outside touches and focus below, so the
        // popup can be closed by touching outside it.
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setOutsideTouchable(true);
        this.setContentView(popupWindowView);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setFocusable(true);
        // Forwards every dismissal, whether from the container tap, an outside touch or back, to
        // the optional callback.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissCallback != null) {
                    dismissCallback.onDismiss();
                }
            }
        });

        View view = popupWindowView.findViewById(R.id.container);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ListView itemList = (ListView)popupWindowView.findViewById(R.id.item_list_view);
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Types not named here, including ones such as FN, do nothing when tapped.
                switch (type) {
                    case CELL:
                    case WORK:
                    case FAX:
                        CardUtils.callContact(context, cardId, adapter.getItemName(position));
                        break;
                    case URL:
                        String url = adapter.getItemName(position);
                        if (url != null) {
                            Uri uri = url.startsWith("http") ? Uri.parse(url) : Uri.parse("http://" + url);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            // The browser is opened only if some activity can handle the intent;
                            // otherwise the tap does nothing.
                            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                            if (activities != null && activities.size() > 0) {
                                context.startActivity(it);
                            }
                        }
                        break;
                    case EMAIL:
                        CardUtils.sendEmail(context, cardId,  adapter.getItemName(position));
                        break;
                    case ADR:

                        // isChineseText runs first, so its toast also appears when no callback is
                        // set. The address is only forwarded if it contains Chinese characters and
                        // a callback exists.
                        if (isChineseText(adapter.getItemName(position)) && dismissCallback!=null) {
                            dismissCallback.onAddressSelected(adapter.getItemName(position));
                        }

                        break;
                    case ORG:
                        if (isChineseText(adapter.getItemName(position))) {

                            Intent intent = new Intent(context, CompanyDetailActivity.class);

                            // The name extra is only added when non-empty, although the screen is
                            // opened either way.
                            if (!TextUtils.isEmpty(adapter.getItemName(position))) {
                                intent.putExtra("name", adapter.getItemName(position));
                            }

                            context.startActivity(intent);
                        }
                        break;
                    default:
                        break;


                }
            }
        });

    }

    /**
     * Returns true when the string contains Chinese characters. Otherwise it shows a toast saying
     * non-Chinese company names and addresses cannot be looked up, and returns false.
     */
    private boolean isChineseText(String str) {
        boolean result=true;
        if (!StringUtils2.containsChinese(str)) {
            ToastUtils.showToast(context.getApplicationContext(), "不支持查询非中文字符的公司名称及地址");
            result=false;
        }
        return result;

    }

    interface ChooseItemCallback {

        void onDismiss();

        void onAddressSelected(String address);

    }

    /**
     * Optional; with no callback, dismissals are silent and address taps do nothing.
     */
    void setDismissCallback(ChooseItemCallback callback){
        this.dismissCallback = callback;
    }


}
