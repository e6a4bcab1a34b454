/*
 * Shows a horizontal strip of contact cards kept in a private list of RadarCardLauncher entries,
 * where the hint is the shown name, the label the client id and the note the avatar URL.
 * updateData merges a JSON contact list into that list, dropping cards whose client id is absent
 * and appending new ones. getView binds each card and wires its cancel button to a shrink
 * animation that removes the card when it ends. Every change to the list is followed by
 * notifyDataSetChanged, and the Listener is told to save cards or handle a removal.
 */
package com.telnero.ecard.view.exchange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.view.exchange.activity.HorizontalListView;
import com.telnero.ecard.view.exchange.flow.RadarCardLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListAdapter extends BaseAdapter
{
    // 设置默认的图片
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A blank URL or a failed load shows the default people drawable; images are cached in memory
     * and on disk, decoded as RGB_565 and drawn with a corner radius of 360 pixels.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.img_people_default)
            .showImageOnFail(R.drawable.img_people_default)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(360))
            .build();
    private Context context;
    private Listener listener;
    private HorizontalListView listView;
    /**
     * The adapter's own list: all adds and removes happen here, and callers see the result only
     * through the Listener callbacks.
     */
    private List<RadarCardLauncher> cards;
    private LayoutInflater inflater;

    /**
     * @param listener 回调，回调方法定义在该类中
     * @param cardList 被装载的数据
     */
    public CardListAdapter(Context context, HorizontalListView listView, Listener listener, List<RadarCardLauncher> cardList)
    {
        Logger.info("qrln_RadarAdapter", "HorizontalListViewAdapter cardList is " + cardList);

        this.context = context;
        this.listener = listener;
        this.listView = listView;

        // A new list is built so removals and additions here never alter the list passed in; a
        // null cardList makes addAll throw.
        cards = new ArrayList<RadarCardLauncher>();

        cards.addAll(cardList);

        this.inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 添加新数据
     *  @param numfound 联系人数量
     */
    public void updateData(int numfound, JSONArray contactList)
    {
        JSONObject contactObj;
        Boolean contactExists = false;
        RadarCardLauncher model;

        Logger.info("qrln_RadarAdapter", "addData numfound " + numfound);
        try {

            // numfound is the number of entries read from contactList, so it must not exceed
            // contactList.length(), or get throws JSONException and ends the update. Zero or
            // negative clears every card. Example: cards a,b,c and clientids b,d with numfound 2
            // removes a and c, then appends d, giving b,d.
            if (numfound > 0) {
                // remove cards whose client id is no longer in the contact list
                for (int i = 0; i < cards.size() && i < 20; i++) {
                    // Only indexes below 20 are checked, so cards past the twentieth are kept
                    // whatever the contact list holds.
                    contactExists = false;

                    for (int j = 0; j < numfound; j++) {

                        contactObj = (JSONObject) contactList.get(j);
                        // The label is compared with the raw value from get, so it matches only
                        // when clientid is stored as a string with the same characters.
                        if (cards.get(i).getLabel().equals(contactObj.get("clientid"))) {
                            contactExists = true;
                            break;
                        }
                    }

                    if (!contactExists) {

                        Logger.info("qrln_RadarAdapter", "name " + cards.get(i).getHint() + " remove");
                        cards.remove(i);
                        // Stepping i back makes the next pass examine the card that shifted into
                        // this index; without it that card would be skipped.
                        i--;
                        listener.saveCards(cards);
                        CardListAdapter.this.notifyDataSetChanged();
                    }
                }

                // The 20-card limit is checked once here; the loop below reads at most the first
                // 20 contact entries and does not recheck the card count.
                if (cards.size() >= 20) {
                    Logger.info("qrln_RadarAdapter", "size > max people " + cards.size());
                }else {
                    // add contacts that are not in the local list yet
                    Logger.info("qrln_RadarAdapter", "size " + cards.size());
                    for (int n = 0; n < numfound && n < 20; n++) {
                        contactObj = (JSONObject) contactList.get(n);
                        Logger.info("qrln_RadarAdapter", "mCardList != null i " + n + " name is " + contactObj.getString("contact_name"));
                        contactExists = false;
                        // A contact counts as new only if no card's label equals its clientid, so
                        // a clientid repeated in contactList is added once.
                        for (int k = 0; k < cards.size() ; k++) {
                            if (contactObj.getString("clientid").equals(cards.get(k).getLabel())) {
                                Logger.info("qrln_RadarAdapter", "localList is " + k + " contactExists name is " + cards.get(k).getHint());
                                contactExists = true;
                                break;
                            }
                        }
                        // 如果这个人不存在与原来的Model中,添加这个Model
                        if (!contactExists) {
                            // 添加Model
                            model = new RadarCardLauncher();
                            // getString throws JSONException when a key is missing, which stops
                            // the update with earlier changes already saved and shown.
                            model.setHint(contactObj.getString("contact_name"));
                            model.setLabel(contactObj.getString("clientid"));
                            model.setNote(contactObj.getString("avatar"));

                            cards.add(model);
                            Logger.info("qrln_RadarAdapter", "name is " + model.getHint() + "size" + cards.size());

                            listener.saveCards(cards);
                            CardListAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            }
            else {
                cards.clear();
                listener.saveCards(cards);
                CardListAdapter.this.notifyDataSetChanged();
            }
        }catch (JSONException jsonException)
            {
                Logger.info("qrln_RadarAdapter", "exception " + jsonException);
            }
    }

    @Override
    public int getCount()
    {
        Logger.info("qrln_RadarAdapter", "getCount is " + cards.size());
        return cards.size();
    }

    @Override
    public Object getItem(int position)
    {
        Logger.info("qrln_RadarAdapter", "getItem position is " + position);

        return cards.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        Logger.info("qrln_RadarAdapter", "getItemId position is " + position);

        // The position doubles as the id, so a card's id shifts whenever a card before it is
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Logger.info("qrln_RadarAdapter", "getView position " + position);
        final ViewHolder viewHolder;

        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.horizontal_list_item, null);
            viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.img_list_item);
            viewHolder.avatarTextView = (TextView) convertView.findViewById(R.id.textview_avatar);
            viewHolder.nameView =  (TextView) convertView.findViewById(R.id.text_list_item);
            viewHolder.cancelButton =  (ImageView) convertView.findViewById(R.id.cancel_exchange);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final View itemView = convertView;
        // The listener is replaced on every bind so a recycled row's cancel button refers to its
        // current position.
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("qrln_RadarAdapter", "onClick " + viewHolder.nameView.getText() + " position " + position + " clientId " + cards.get(position).getLabel());
                // The card is captured now because positions can shift before the animation ends;
                // the removal below goes by this object.
                final RadarCardLauncher card = cards.get(position);
                listener.onRemoveClick();
                AnimationSet animationSet = new AnimationSet(true);
                // Type 1 is Animation.RELATIVE_TO_SELF, so the row shrinks from full size to
                // nothing about its own centre over 200 ms.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f,0f,1f,0f, 1, 0.5f, 1, 0.5f);
                scaleAnimation.setDuration(200);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        Logger.info("qrln_RadarAdapter", "onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Logger.info("qrln_RadarAdapter", "onAnimationEnd position " + position);
                        // The card may already be gone, removed by updateData or by an earlier
                        // click's animation, so the removal is not repeated.
                        if (!cards.contains(card)) {
                            return;
                        }
                        listener.onContactRemoved(card.getLabel());
                        cards.remove(card);
                        CardListAdapter.this.notifyDataSetChanged();
                        Logger.info("qrln_RadarAdapter", "onAnimationEnd size " + cards.size());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        Logger.info("qrln_RadarAdapter", "onAnimationRepeat");
                    }
                });

                itemView.startAnimation(animationSet);
            }
        });
        String last_name = cards.get(position).getHint();

            viewHolder.nameView.setText(last_name);

            // Rows are recycled, so each branch sets both avatar views' visibility: a non-blank
            // note loads the image, else a non-blank name shows its capitalised first letter, else
            // the generic people drawable becomes the image background.
            if (!StringUtils2.isBlank(cards.get(position).getNote()))
            {
                viewHolder.avatarImage.setVisibility(View.VISIBLE);
                viewHolder.avatarTextView.setVisibility(View.GONE);


                this.imageLoader.displayImage(cards.get(position).getNote(), viewHolder.avatarImage, this.displayOptions);
            }
            else{//不存在图片

                //如果存在名字，显示首字母头像
                if (!StringUtils2.isBlank(last_name)){
                    viewHolder.avatarImage.setVisibility(View.GONE);
                    viewHolder.avatarTextView.setVisibility(View.VISIBLE);
                    viewHolder.avatarTextView.setBackgroundResource(R.drawable.img_people_default_letter);

                    viewHolder.avatarTextView.setText(StringUtils2.capitalizeFirst(last_name));
                }
                //没有名字
                else{
                    viewHolder.avatarImage.setVisibility(View.VISIBLE);
                    viewHolder.avatarTextView.setVisibility(View.GONE);
                    viewHolder.avatarImage.setBackgroundResource(R.drawable.img_people_b);
                }

            }

        return convertView;
    }

    private static class ViewHolder
    {
        private ImageView avatarImage;
        private TextView nameView;
        private TextView avatarTextView;
        private ImageView cancelButton;
    }

    /**
     * onRemoveClick fires when a cancel button is pressed, onContactRemoved after its animation
     * with the client id, and saveCards with the adapter's own list after each change in
     * updateData.
     */
    public interface Listener
    {
        void onContactRemoved(String clientId);

        void saveCards(List<RadarCardLauncher> cards);

        void onRemoveClick();
    }
}
