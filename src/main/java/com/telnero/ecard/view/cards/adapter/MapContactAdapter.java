/*
 * Backs a list of relation-map contacts, and each row shows an avatar, name, title, organisation
 * and a location button. setContacts replaces the whole list, which may be null, and the adapter
 * then reports no rows. Tapping the avatar shows a deleted-card message for contacts flagged by
 * markDeleted, and otherwise opens the card's detail screen. Tapping the location button parses
 * the contact's coordinates and opens a navigation-choice window. locationEnabled only switches
 * the button's visibility, and only on the next bind.
 */
package com.telnero.ecard.view.cards.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.view.ChooseNaviWindow;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MapContactAdapter extends BaseAdapter {

    private static final String TAG = MapContactAdapter.class.getSimpleName();

    /**
     * Held by reference, not copied, so markDeleted's flag also changes the caller's beans.
     */
    private List<GetRelationMapResponeBean.RelationMapBean> contacts;
    private Activity activity;
    private boolean locationEnabled;    //whether the contact location view is available
    private final ContactCardsModel model;

    public MapContactAdapter(Activity activity) {
        this.activity = activity;
        // The location button is shown until setLocationEnabled(false) is called.
        this.locationEnabled = true;
        this.model = new ContactCardsModel(activity);
    }

    /**
     * Flags the first contact whose getEcardId equals cardServerId and redraws the list; a
     * negative id or a null list is ignored.
     */
    public void markDeleted(long cardServerId){
        if (cardServerId < 0 || contacts == null) {
            return;
        }

        for (GetRelationMapResponeBean.RelationMapBean contact: contacts) {
            if (cardServerId == contact.getEcardId()) {
                contact.setDeleted(true);
                break;
            }
        }

        notifyDataSetChanged();
    }

    public void setContacts(List<GetRelationMapResponeBean.RelationMapBean> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so the new visibility applies only when rows are next bound.
     */
    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // contacts is read without a null check; this relies on getCount returning 0 while the
        // list is null.
        final GetRelationMapResponeBean.RelationMapBean  bean = contacts.get(position);
        if (null == bean) {
            return null;
        }

        Logger.error(TAG, "getView info = : " + bean.getContactname() + "    position = " + position);
        final ViewHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.map_contacts_list_item_layout, parent, false);

            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.map_contacts_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.map_contacts_name);
            holder.titleView = (TextView) convertView.findViewById(R.id.map_contacts_title);
            holder.orgView = (TextView) convertView.findViewById(R.id.map_contacts_org);
            holder.locationView = (ImageView) convertView.findViewById(R.id.map_contacts_location);
            holder.addFriendView = (ImageView) convertView.findViewById(R.id.map_contacts_add_friend_or_talk);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String url = TextUtils.isEmpty(bean.getThumbnail()) ?
                ImageDownloader.Scheme.FILE.wrap(bean.getUrl()) : ImageDownloader.Scheme.FILE.wrap(bean.getThumbnail());
        // Glide is bound to the application context, not the activity; the default card background
        // shows while loading and on error.
        Glide.with(activity.getApplicationContext()).load(url)
                .placeholder(R.drawable.default_card_bg)
                .skipMemoryCache(false)
                .error(R.drawable.default_card_bg)
                .into(holder.avatarView);

        holder.nameView.setText(bean.getContactname());

        if (!TextUtils.isEmpty(bean.getOrg())) {
            holder.orgView.setVisibility(View.VISIBLE);
            holder.orgView.setText(bean.getOrg());
        } else {
            // INVISIBLE keeps the empty field's space in the layout, unlike GONE.
            holder.orgView.setVisibility(View.INVISIBLE);
        }


        if (!TextUtils.isEmpty(bean.getTitle())) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(bean.getTitle());
        } else {
            holder.titleView.setVisibility(View.INVISIBLE);
        }

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deleted flag is read at click time, so a markDeleted call after the bind
                // still takes effect, because the captured bean is the same object.
                if(bean.isDeleted()){
                    SnsUtils.showMessageDialog(activity, activity.getResources().getString(R.string.relation_map_card_delete), null, true);
                }else {


                    Intent intent = new Intent("com.telnero.ecard.action.NEW_DETAIL_CARD_INFO");
                    intent.putExtra("card_server_id", bean.getVcardid());
                    intent.putExtra("card_show_type", 3);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out);

                    MobclickAgent.onEvent(activity, "RM0203");
                }
            }
        });

        if (locationEnabled) {
            holder.locationView.setVisibility(View.VISIBLE);
        } else {
            holder.locationView.setVisibility(View.GONE);
        }

        holder.locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LatLng latLng = null;
                // latLng stays null when either coordinate is empty or fails to parse, and the
                // window then gets only the address with a null position.
                if (!TextUtils.isEmpty(bean.getLatitude()) && !TextUtils.isEmpty(bean.getLongitude())) {
                    try {
                        double latitude_contact = Double.parseDouble(bean.getLatitude());
                        double longitude_contact = Double.parseDouble(bean.getLongitude());
                        latLng = new LatLng(latitude_contact, longitude_contact);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                //show navigation window
                ChooseNaviWindow navWindow = new ChooseNaviWindow(activity,
                        bean.getAddress(), latLng);
                // The status bar height is passed as the y offset of the popup anchored at the
                // bottom.
                int statusBarHeight = AppUtil.getStatusBarHeight(activity);
                navWindow.showAtLocation(holder.locationView, Gravity.BOTTOM, 0,
                        statusBarHeight);

                // Records an analytics event for the location tap, as the avatar handler does for
                // its detail-screen branch.
                MobclickAgent.onEvent(activity, "RM0204");
            }
        });

        return convertView;
    }


    private class ViewHolder {
        ImageView avatarView, locationView, addFriendView;
        TextView nameView,orgView,titleView;
    }
}
