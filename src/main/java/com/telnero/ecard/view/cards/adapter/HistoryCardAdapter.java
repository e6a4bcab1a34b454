/*
 * Lists a card's edit history as rows showing a time, a picture and a one-line summary of what
 * changed. The constructor copies the given entries into the adapter's own list, and getView
 * builds each row from that list. The summary comes from checking the entry's field lists and
 * names in a fixed order, then applying overrides for counts above two, zero changes, moves and
 * single entries. Long-pressing a row or its picture opens a delete popup. Choosing delete removes
 * the entry from the list and refreshes the rows at once, then sends the delete request. Tapping
 * the picture opens the card full screen.
 */
package com.telnero.ecard.view.cards.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.LongPressPopupWindow;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.ImageOptions;
import com.telnero.ecard.model.bean.HistoryCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.api.CardExtensionApi;
import com.telnero.ecard.model.message.util.SnsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class HistoryCardAdapter extends BaseAdapter {
    /**
     * The adapter's own list: rows are read from it and deletions are removed from it.
     */
    private ArrayList<HistoryCardBean> historyCards = new ArrayList<HistoryCardBean>();
    private Context context;
    /**
     * Passed to a SimpleDateFormat built in each getView call; with the default locale this gives,
     * for example, 2020/05/01 14:30.
     */
    private String dateFormatPattern = "yyyy/MM/dd HH:mm";
    private LayoutInflater inflater;



    /**
     * lists must be non-null, since its size is logged before anything else. addAll copies the
     * entries, so later changes to the caller's list are not reflected here.
     */
    public HistoryCardAdapter(Context context,ArrayList<HistoryCardBean> lists){
        Logger.info("ecard_HistoryCardAdapter", "HistoryCardAdapter size is " + lists.size());
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        historyCards.addAll(lists);



    }

    /**
     * 设置删除历史记录的菜单
     *
     * @param v 弹出菜单所依附的视图
     * @param position 标记
     */
    private void showDeleteMenu(View v, final int position) {

        // context must be an Activity, because it is cast to one to host the popup.
        LongPressPopupWindow lpopup = new LongPressPopupWindow((Activity) context);
        lpopup.showAt(v);

        lpopup.setOnDeleteListener(new LongPressPopupWindow.DeleteCallback() {
            @Override
            public void onDelete() {
                // The history id is read before the entry is removed, because the removal shifts
                // later entries down to this position.
                int historyId = historyCards.get(position).getHistoryId();
                Logger.debug("ecard_HistoryCardAdapter", "onLongDeleteClick historyid : " + historyId);
                RequestParams requestParams = new RequestParams();
                requestParams.put("historyid", historyId);

                // The row disappears at once without waiting for the server, and the response
                // below is only logged.
                historyCards.remove(position);
                notifyDataSetChanged();

                CardExtensionApi.delCardLog(context, requestParams,  new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.debug("ecard_HistoryCardAdapter", " deleteGitEditLog onSuccess statusCode : " + statusCode
                                + " , headers : " + Arrays.toString(headers) + " , response : " + response);

                    }

                });
            }
        });
    }

    @Override
    public int getCount() {
        // getCount returns 0 when the list is null.
        return historyCards != null ? historyCards.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Logger.info("ecard_HistoryCardAdapter","getItem position " + position);
        return historyCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        Logger.info("ecard_HistoryCardAdapter","getItemId position " + position);
        // The row position doubles as the item id, so ids shift after a deletion.
        return position;
    }


    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {
        Logger.info("ecard_HistoryCardAdapter","getView position " + position);
        final HistoryCardAdapter.ViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.history_card_list,null);
            holder = new HistoryCardAdapter.ViewHolder();
            holder.contentLayout = convertView.findViewById(R.id.content_layout);
            holder.modifyImage = (ImageView) convertView.findViewById(R.id.historyCardModityImg);
            holder.modifyTime = (TextView) convertView.findViewById(R.id.historyCardModityTime);
            holder.modifyInfo = (TextView) convertView.findViewById(R.id.historyCardModityInfo);

            holder.noMoreRecordsText = (TextView) convertView.findViewById(R.id.no_more_records);
            holder.noMoreLayout = convertView.findViewById(R.id.no_more_layout);
            convertView.setTag(holder);
        }else {
            holder = (HistoryCardAdapter.ViewHolder)convertView.getTag();
        }

        // Only the last row shows the "no more" footer. Its visibility is set both ways because
        // recycled rows may carry the footer from an earlier position.
        if (position == historyCards.size() - 1) {
            holder.noMoreLayout.setVisibility(View.VISIBLE);
        } else {
            holder.noMoreLayout.setVisibility(View.GONE);
        }

        // getTime is passed to Date, which reads it as milliseconds since the epoch.
        SimpleDateFormat dataFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
        String createTime = dataFormat.format(new Date(historyCards.get(position).getTime()));

        holder.modifyTime.setText(createTime);
        Logger.info("ecard_HistoryCardAdapter", "getView createTime " + createTime);

        // count is the number of changed field groups seen so far. The first group found is
        // prefixed with card_info_update and each later one with card_info_add. Every field list
        // checked below must be non-null, since size() is called on it.
        int count = 0;
        String modifyMeg = "";

        // Returning false leaves the long press unconsumed, unlike the picture's long-click
        // handler, which returns true.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteMenu(v, position);
                return false;
            }
        });

        // Telephone is checked first, so when it changed it always takes the update prefix.
        if(historyCards.get(position).getTelephone().size() > 0)
        {
            count++;
            modifyMeg += context.getResources().getString(R.string.card_info_update);
            modifyMeg += context.getResources().getString(R.string.myself_telephone);

        }

        if(historyCards.get(position).getMobile().size() > 0)
        {
            count++;
            Logger.debug("ecard_HistoryCardAdapter", "getView count : " + count + " , " + historyCards.get(position).getMobile().size());
            // For example, if only mobile and company changed, mobile is seen at count 1 and gets
            // update + mobile, then company is seen at count 2 and gets add + company.
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.myself_mobilephone);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.myself_mobilephone);
            }

        }
        if(historyCards.get(position).getCompany().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.myself_company);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.myself_company);
            }
        }

        String realname = historyCards.get(position).getRealname();
        String title = historyCards.get(position).getTitle();
        String englishName = historyCards.get(position).getEnglishName();

        Logger.debug("ecard_HistoryCardAdapter", "getView EnglishName : " + englishName + " , Realname : " + realname
        + " , title : " +  title);

        // Name and English name count as changed when they are non-empty strings rather than
        // non-empty lists.
        if (!TextUtils.isEmpty(realname)) {
            count++;
            if (count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_name);
            } else {
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_name);
            }
        }
        if(!TextUtils.isEmpty(englishName)) {
            count++;
            if (count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_enghlish);
            } else {
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_enghlish);
            }
        }
        if(historyCards.get(position).getJob().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_info_job);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_info_job);
            }
        }
        if(historyCards.get(position).getDepartment().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_info_department);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_info_department);
            }
        }
        if(historyCards.get(position).getAddressList().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_info_address);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_info_address);
            }
        }
        if(historyCards.get(position).getWeb().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_info_website);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_info_website);

            }
        }
        if(historyCards.get(position).getFax().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_fax);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_fax);

            }
        }
        if(historyCards.get(position).getEmail().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_email);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_edit_bottom_menu_email);

            }
        }
        if(historyCards.get(position).getTags().size() > 0)
        {
            count++;
            if(count > 1) {
                modifyMeg += context.getResources().getString(R.string.card_info_add);
                modifyMeg += context.getResources().getString(R.string.card_info_tags);
            }
            else{
                modifyMeg += context.getResources().getString(R.string.card_info_update);
                modifyMeg += context.getResources().getString(R.string.card_info_tags);

            }
        }
        Logger.info("ecard_HistoryCardAdapter","getView count " + count + " realName " + historyCards.get(position).getRealname());

        // With three or more changed groups, the listed text is replaced by update + card title;
        // with none, the row reads as a card creation.
        if(count > 2)
        {
            modifyMeg = "";
            modifyMeg += context.getResources().getString(R.string.card_info_update);
            modifyMeg += context.getResources().getString(R.string.cards_title_card);

        }
        else if(count == 0)
        {
            modifyMeg = "";
            modifyMeg += context.getResources().getString(R.string.history_card_create);
        }
        // A move flag of 1 or an entry count of 1 replaces any summary above with update + card
        // title, whatever count reached.
        if(historyCards.get(position).getMove() == 1)
        {
            if(TextUtils.isEmpty(historyCards.get(position).getRealname()))
            {

            }
            modifyMeg = "";
            modifyMeg += context.getResources().getString(R.string.card_info_update);
            modifyMeg += context.getResources().getString(R.string.cards_title_card);
        }
        if(historyCards.get(position).getCount() == 1)
        {
            modifyMeg = "";
            modifyMeg += context.getResources().getString(R.string.card_info_update);
            modifyMeg += context.getResources().getString(R.string.cards_title_card);
        }
        holder.modifyInfo.setText(modifyMeg);
        // The display options are rebuilt on every bind, with the default card background colour
        // as the placeholder.
        DisplayImageOptions options = ImageOptions.create(R.color.cards_default_background)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                .build();
        // The stored picture is converted to a URI string before being handed to the image loader.
        ImageUtil.displayImage(holder.modifyImage, SnsUtils.toUri(historyCards.get(position).getPicture()).toString(),options);
        holder.modifyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen screen is opened through an action string rather than a class,
                // with "history" marking where the card came from.
                CardInfo card = historyCards.get(position).getCardView();
                Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
                intent.putExtra("card", card);
                intent.putExtra("cardFrom", "history");
                context.startActivity(intent);
            }
        });
        // Captured so a long press on the picture anchors the delete popup to the whole row rather
        // than to the picture.
        final View rowView = convertView;
        holder.modifyImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteMenu(rowView, position);
                return true;
            }
        });

        return convertView;
    }
    private static class ViewHolder {
        private ImageView modifyImage;
        private TextView modifyTime;
        private TextView modifyInfo;
        private TextView noMoreRecordsText;
        private View contentLayout;
        private View noMoreLayout;
    }
}
