/*
 * Backs a list of one card's change-history entries, and each row shows the entry's time, a
 * one-line summary of changed fields and a thumbnail loaded through Universal Image Loader. The
 * constructor copies the caller's list, and getView binds each row and wires three behaviours. A
 * slide menu reports open and close events into the shared openedSlide field, so swiping one row
 * closes another row's open menu. A menu button drops the row locally and sends a delete request
 * for that history entry through CardExtensionApi. A thumbnail tap opens a full-screen view of the
 * adapter's card. getChangeSummary turns the entry's field lists into text, using a '-' or '+'
 * marker inside each value.
 */
package com.telnero.ecard.view.cards.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.slidelistview.SlideLayout;
import com.telnero.ecard.model.bean.HistoryCardBean;
import com.telnero.ecard.model.cards.api.CardExtensionApi;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class HistoryCardAdapter2 extends BaseAdapter {

    /**
     * The adapter's own list: addAll copies the references into a new ArrayList, so rows removed
     * by the menu button leave the caller's list untouched.
     */
    private ArrayList<HistoryCardBean> cards = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * The id of the card whose history is listed; the full-screen intent always carries this one
     * id, whichever row's thumbnail is tapped.
     */
    private long cardId;

    /**
     * Shared by the listeners of every row: it is set when a menu opens, cleared when that same
     * layout closes, and checked when a swipe starts on another row.
     */
    private SlideLayout openedSlide;//当前打开的侧滑菜单

    /**
     * hcardlist must be non-null, because its size is logged before it is copied.
     */
    public HistoryCardAdapter2(Context c, ArrayList<HistoryCardBean> hcardlist, long cardId) {
        Logger.info("dev_HistoryCardAdapter","HistoryCardAdapter size is " + hcardlist.size());
        context = c;
        this.cardId = cardId;
        inflater = LayoutInflater.from(context);
        cards.addAll(hcardlist);
    }

    public int getCount() {
        Logger.info("dev_HistoryCardAdapter","getCount " + cards.size());
        return cards.size();
    }

    public Object getItem(int position) {

        Logger.info("dev_HistoryCardAdapter","getItem position " + position);
        return cards.get(position);
    }

    public long getItemId(int position) {
        Logger.info("dev_HistoryCardAdapter","getItemId position " + position);
        // Ids are plain positions, so after a row is removed every later row's id shifts down by
        // one.
        return position;
    }

    ImageLoader imageLoader = ImageLoader.getInstance();

    public View getView(int position, View convertView, ViewGroup parent) {

        Logger.info("dev_HistoryCardAdapter","getView position " + position);

        ViewHolder holder;
        // Rows are inflated once and then recycled; the ViewHolder keeps the four child views so a
        // rebind skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.item_card_history, null);
            holder = new ViewHolder();
            holder.thumbView = (ImageView) convertView.findViewById(R.id.historyCardModityImg);
            holder.timeView = (TextView) convertView.findViewById(R.id.historyCardModityTime);
            holder.infoView = (TextView) convertView.findViewById(R.id.historyCardModityInfo);
            holder.menuView = (ImageView) convertView.findViewById(R.id.item_menu);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryCardBean hcb = cards.get(position);

        // Formats the entry's millisecond time in the device's default time zone; for example, a
        // time of 0 shows as 1970-01-01 00:00:00 on a device set to UTC.
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String createTime = dateFormat2.format(new Date(hcb.getTime()));
        holder.timeView.setText(createTime);
        Logger.info("dev_HistoryCardAdapter","getView createTime " + createTime);

        String updateString = getChangeSummary(hcb);

        holder.infoView.setText(updateString);

        String imageUri = hcb.getPicture();

        // The options are rebuilt on every bind. They cache the image both in memory and on disk,
        // scale it exactly to the view, and decode it as RGB_565, which uses two bytes per pixel
        // but has no alpha channel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .build();
        imageLoader.displayImage(imageUri, holder.thumbView, options);

        // The position goes on the button's tag, so the click handler reads the position from the
        // row's latest bind.
        holder.menuView.setTag(position);

        //设置状态监听
        ((SlideLayout) convertView).setOnStatusChangedListner(new SlideLayout.OnStatusChangedListener() {
            @Override
            public void onMenuOpened(SlideLayout layout) {
                openedSlide = layout;
            }

            @Override
            public void onMenuClosed(SlideLayout layout) {
                // Clears the field only when the closing layout is the one being tracked, so a
                // late close from another row does not lose the open menu.
                if (openedSlide == layout) {
                    openedSlide = null;
                }
            }

            @Override
            public void onSwipeStart(SlideLayout layout) {
                // When a swipe starts on a different row, the menu left open elsewhere is closed
                // first.
                if (openedSlide != null && openedSlide != layout) {
                    openedSlide.closeMenu();
                }
            }
        });

        // Captured on each bind, so the delete request names the history entry that this row
        // showed when it was last bound.
        final int historyId = hcb.getHistoryId();

        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was stored as an autoboxed Integer, and the cast unboxes it back to the
                // position.
                int pos = (int) v.getTag();
                // The row is removed and the list redrawn at once, without waiting for the
                // server's reply.
                cards.remove(pos);
                notifyDataSetChanged();
                RequestParams params = new RequestParams();
                params.put("historyid", historyId);
                CardExtensionApi.delCardLog(context,
                        params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                            }
                        });

                ((SlideLayout) v.getParent()).closeMenu();
            }
        });

        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The full-screen screen gets a one-element list holding cardId, with index 0;
                // ArrayList is Serializable, so the cast lets it travel in the Intent.
                List<Long> cardids = new ArrayList<>();
                cardids.add(cardId);

                Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
                intent.putExtra("index", 0);
                intent.putExtra("card_beans", (Serializable) cardids);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        private ImageView thumbView, menuView;
        private TextView timeView, infoView;
    }

    /**
     * Walks the entry's lists in a fixed order: telephone, mobile, company, then name, job,
     * department, address, web, fax and email. For each non-empty value it appends a space and a
     * localized phrase. If the value contains '-', every '-' is stripped and the field's delete
     * string is used. Otherwise, a value containing '+' adds no text, and any other value uses the
     * field's update string. For example, telephone ["-123", "+456", "789"] gives " <delete 123>
     * <update 789>". Every list getter must return a non-null list.
     */
    private String getChangeSummary(HistoryCardBean hcb) {
        String updateString = "";
        int count = 0;
        for (int i = 0; i < hcb.getTelephone().size(); i++) {
            String pp = hcb.getTelephone().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " telephone "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                // '-' is tested before '+', so a value such as "-+5" counts as a deletion and is
                // shown as "+5".
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.telephone_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.telephone_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getMobile().size(); i++) {
            String pp = hcb.getMobile().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " mobile "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.phone_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.phone_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getCompany().size(); i++) {
            String pp = hcb.getCompany().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " company "  + pp);
            if (!TextUtils.isEmpty(pp) && !TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.company_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.company_card_update, pp));
                }
            }
        }

        // Name is a single string rather than a list, and it has only an update phrase and no
        // delete form.
        if(!TextUtils.isEmpty(hcb.getName())){
            count++;
            updateString += " " + (context.getResources().getString(R.string.name_card_update, hcb.getName()));
        }

        for (int i = 0; i < hcb.getJob().size(); i++) {
            String pp = hcb.getJob().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " job "  + pp);
            if (!TextUtils.isEmpty(pp) && !TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.swapjob_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.swapjob_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getDepartment().size(); i++) {
            String pp = hcb.getDepartment().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " department "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.department_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.department_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getAddressList().size(); i++) {
            String pp = hcb.getAddressList().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " address "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.address_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.address_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getWeb().size(); i++) {
            String pp = hcb.getWeb().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " web "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.web_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.web_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getFax().size(); i++) {
            String pp = hcb.getFax().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " fax "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.fax_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.fax_card_update, pp));
                }
            }
        }

        for (int i = 0; i < hcb.getEmail().size(); i++) {
            String pp = hcb.getEmail().get(i);
            Logger.info("dev_HistoryCardAdapter","getView count " + count + " email "  + pp);
            if (!TextUtils.isEmpty(pp)) {
                if (pp.contains("-")) {
                    String newpp = pp.replace("-", "");
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.email_card_delete, newpp));
                } else if (pp.contains("+")) {
                    count += 3;
                } else {
                    count++;
                    updateString += " " + (context.getResources().getString(R.string.email_card_update, pp));
                }
            }
        }
        // Empty when no value produced a phrase; otherwise the text always begins with a space.
        return updateString;
    }


}
