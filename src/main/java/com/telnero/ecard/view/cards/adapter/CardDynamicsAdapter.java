/*
 * Backs a list of card history entries, drawing each row according to the entry's type. getView
 * reuses row views through DynamicsViewHolder and picks one of four branches: type 1 shows the
 * card picture with a summary of changed fields from buildInfoSummary, type 3 shows a name with an
 * added-on date, type 4 shows a remark with an optional label and picture, and any other type
 * shows two avatar images. Tapping the picture opens a fullscreen card screen. Long-pressing it
 * opens a popup whose delete action, for type 4 only, marks the remark deleted through RemarkModel
 * and then drops the entry from the list the caller passed in.
 */
package com.telnero.ecard.view.cards.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.LongPressPopupWindow;
import com.telnero.ecard.framework.view.ImageOptions;
import com.telnero.ecard.model.bean.HistoryCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.message.util.SnsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CardDynamicsAdapter extends BaseAdapter {
	/**
	 * The initial empty list is replaced by the constructor with the caller's own list reference,
	 * so removals in showDeleteMenu also change the caller's list.
	 */
	private ArrayList<HistoryCardBean> cards = new ArrayList<HistoryCardBean>();
    /**
     * Year/month/day with a 24-hour clock, used for every row's time text.
     */
    private String dateFormat = "yyyy/MM/dd HH:mm";
    /**
     * Used only to mark type 4 remarks deleted in showDeleteMenu.
     */
    private RemarkModel cardStore;
    /**
     * Must be an Activity, because showDeleteMenu casts it. It is also used to start the
     * fullscreen screen and to read string resources.
     */
    private Context context;

    public CardDynamicsAdapter(Context context, ArrayList<HistoryCardBean> cards) {

    	// cards must not be null, since this log line already calls size() and toString() on it.
    	Logger.info("wuzj_CardDynaAdapter", "CardDynamicsAdapter size = " + cards.size() + " , " + cards.toString());
        this.context = context;
        this.cards = cards;
        cardStore = new RemarkModel(context);

    }

	@Override
	public int getCount() {
		// A null list reports zero rows. The other methods index cards directly, so they rely on
		// it being set.
		return cards != null ? cards.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		Logger.info("wuzj_CardDynaAdapter", "getItem position " + position);
		// A position outside the list makes ArrayList.get throw IndexOutOfBoundsException.
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		Logger.info("wuzj_CardDynaAdapter", "getItemId position " + position);
		// The position doubles as the id, so ids shift after a deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DynamicsViewHolder viewHolder;

		// Inflates and looks up child views once per new row, then caches them in the tag so
		// recycled rows skip findViewById.
		if (convertView == null) {
			// With a null parent, the layout's root layout_width and layout_height are not applied
			// against the list.
			convertView = LayoutInflater.from(context).inflate(R.layout.card_dynamics_list, null);
			viewHolder = new DynamicsViewHolder();

			viewHolder.modityImage = (ImageView)convertView.findViewById(R.id.historyCardModityImg);
			viewHolder.modityTime = (TextView)convertView.findViewById(R.id.historyCardModityTime);
			viewHolder.modityInfo = (TextView)convertView.findViewById(R.id.historyCardModityInfo);
            viewHolder.address = (TextView)convertView.findViewById(R.id.address);
			viewHolder.headerIcon = (LinearLayout)convertView.findViewById(R.id.headerIcon);
			viewHolder.meIcon = (ImageView)convertView.findViewById(R.id.meicon);
			viewHolder.friendsIcon = (ImageView)convertView.findViewById(R.id.friendsicon);
			viewHolder.othersIcon = (ImageView)convertView.findViewById(R.id.othersicon);
			viewHolder.noMoreRecords = (TextView) convertView.findViewById(R.id.no_more_records);
			viewHolder.noMoreLayout = convertView.findViewById(R.id.no_more_layout);

			convertView.setTag(viewHolder);

		} else {
			// A recycled row keeps whatever visibility and text the previous binding left, so each
			// branch below must reset what it uses.
			viewHolder = (DynamicsViewHolder)convertView.getTag();
		}

		// Only the last row shows the "no more records" footer. The else branch hides it on
		// recycled rows that were last before.
		if (position == cards.size() - 1) {
			viewHolder.noMoreLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.noMoreLayout.setVisibility(View.GONE);
		}

		// A new listener is attached on every bind so it captures this binding's position. The
		// entry is read again from cards when the tap happens.
		viewHolder.modityImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CardInfo cardInfo = cards.get(position).getCardView();

				Logger.info("wuzj_CardDynaAdapter", " card= " + position + " , type : " + cardInfo.getDepartment());

				Logger.info("wuzj_CardDynaAdapter", " card= " + cardInfo);
				Logger.info("wuzj_CardDynaAdapter", " card= " + cardInfo.getOcrWebsite());
				Logger.info("wuzj_CardDynaAdapter", " card= " + cardInfo.getOcrName());
				Logger.info("wuzj_CardDynaAdapter", " card= " + cardInfo.getOcrCompany());

                // Implicit intent by action string, so an activity must declare this action or
                // startActivity fails.
                Intent intent = new Intent("com.telnero.ecard.action.CARD_FULLSCREEN");
				intent.putExtra("card", cardInfo);
				// Department "custom" or "scan" sends cardFrom "custom"; any other value,
				// including null, sends "history".
				if ("custom".equals(cardInfo.getDepartment())
						|| "scan".equals(cardInfo.getDepartment())){
					intent.putExtra("cardFrom", "custom");
				} else {
					intent.putExtra("cardFrom", "history");
				}
				context.startActivity(intent);
			}
		});

		// Every row gets the delete popup, but onDelete acts only on type 4 entries.
		viewHolder.modityImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDeleteMenu(v, position);

				// Returning true reports the long press as consumed.
				return true;
			}
		});

        // Built on each bind with the device locale. The type 1, type 4 and other branches read
        // getTime().longValue(), so getTime must not be null for those entries.
        SimpleDateFormat simple = new SimpleDateFormat(dateFormat, Locale.getDefault());
		int type1 = cards.get(position).getType();
		Logger.info("wuzj_CardDynaAdapter", "getItem getView : " + position + ", getType = " + type1);
		// Hidden by default because only the type 4 branch fills the address view. This also
		// clears it on recycled rows.
		viewHolder.address.setVisibility(View.GONE);
		// Type 1 shows the card picture and the field-change summary.
		if(type1 == 1) {
			viewHolder.headerIcon.setVisibility(View.GONE);
			viewHolder.modityImage.setVisibility(View.VISIBLE);

	        String dateStr = simple.format(new Date(cards.get(position).getTime().longValue()));
	        viewHolder.modityTime.setText(dateStr);
			// Text such as an update prefix plus field names, or a generic card-update message;
			// see buildInfoSummary.
			String dateInfo = buildInfoSummary(position);

	        String recordTime = simple.format(new Date(cards.get(position).getTime().longValue()));
			viewHolder.modityTime.setText(recordTime);
			viewHolder.modityInfo.setText(dateInfo);

	        // Shows the default card background colour while loading, and downsamples the decoded
	        // image by a whole-number factor to save memory.
	        com.nostra13.universalimageloader.core.DisplayImageOptions options = ImageOptions.create(R.color.cards_default_background)
	                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
	                .build();

	        // The picture string is passed to the loader unchanged, unlike the type 4 branch,
	        // which converts it with SnsUtils.toUri first.
	        ImageUtil.displayImage(viewHolder.modityImage, cards.get(position).getPicture(), options);

		} else if (type1 == 3) {
			// Type 3 shows no image: the text is the real name, a space, then the name_card_add
			// string with the formatted time as its argument.
			viewHolder.headerIcon.setVisibility(View.GONE);
			viewHolder.modityImage.setVisibility(View.GONE);

			SimpleDateFormat simpledate = new SimpleDateFormat(dateFormat, Locale.getDefault());
			String dateStr = simple.format(new Date(cards.get(position).getTime().longValue()));
			viewHolder.modityTime.setText(dateStr);
			String curDate = simpledate.format(new Date(cards.get(position).getTime().longValue()));

			// A null real name is concatenated as the text "null".
			String info = cards.get(position).getRealname() + " " + context.getResources().getString(R.string.name_card_add, curDate);
			viewHolder.modityInfo.setText(info);

        } else if (type1 == 4) {
            Logger.info("xxx", "getView remark mCardDynamicsList : " );
            // For type 4, the remark fills the info line, the entry's label fills the address
            // line, and the picture appears only when systype is 2.
            String remark = cards.get(position).getRemark();
            String label = cards.get(position).getStingTime();
            Long date = cards.get(position).getTime();
            int systype = cards.get(position).getSystype();
            String content = cards.get(position).getLabel();
            Logger.info("xxx", "getView remark " + remark + " , position : " + position + " ,type " + type1 + " , systype : " + systype);

            // Null or empty remarks set empty text rather than skipping, so a recycled row does
            // not keep an older remark.
            if(!TextUtils.isEmpty(remark)) {
                viewHolder.modityInfo.setText(remark);
            } else {
                viewHolder.modityInfo.setText("");
            }

            // The address view is shown only for a non-empty label; this branch re-hides it itself
            // as well.
            if (!TextUtils.isEmpty(content)) {
                viewHolder.address.setVisibility(View.VISIBLE);
                viewHolder.address.setText(content);
            } else {
                viewHolder.address.setVisibility(View.GONE);
            }

            // Only systype 2 shows a picture, using the card icon as a placeholder. Other systype
            // values hide the image view.
            if (2 == systype) {
                com.nostra13.universalimageloader.core.DisplayImageOptions options = ImageOptions.create(R.drawable.ic_card_icon)
                        .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                        .build();

                // The picture is turned into a URI by SnsUtils.toUri before loading, so the loader
                // receives that URI's string form.
                ImageUtil.displayImage(viewHolder.modityImage, SnsUtils.toUri(cards.get(position).getPicture()).toString(), options);

                viewHolder.modityImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.modityImage.setVisibility(View.GONE);
            }
            // date is a boxed Long, so a null time makes longValue() throw here.
            String timedata = simple.format(new Date(date.longValue()));
            viewHolder.modityTime.setText(timedata);
        }else {
            // Any type other than 1, 3 or 4 ends up here, including 0 and 2.
            Logger.debug("wuzj_CardDynaAdapter", "getView else type : " + type1);
			// swap card.
			viewHolder.headerIcon.setVisibility(View.GONE);
			viewHolder.modityImage.setVisibility(View.GONE);
			// The swap company is the argument of name_card_swap_add, placed after the real name
			// and a space.
			String curCompany = cards.get(position).getSwapCompany();
			String info = cards.get(position).getRealname() + " " + context.getResources().getString(R.string.name_card_swap_add, curCompany);
			String timedata = simple.format(new Date(cards.get(position).getTime().longValue()));
			viewHolder.modityTime.setText(timedata);
			viewHolder.modityInfo.setText(info);

			// Caches on disk and in memory, scales to the exact view size, decodes as RGB_565 (2
			// bytes per pixel instead of 4 for ARGB_8888), applies EXIF rotation, and shows the
			// bitmap without animation.
			com.nostra13.universalimageloader.core.DisplayImageOptions options2 = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();

			// Both icon sources go through SnsUtils.toUri and share the same cached options.
			ImageUtil.displayImage(viewHolder.meIcon, SnsUtils.toUri(cards.get(position).getAvatar()).toString(), options2);
			ImageUtil.displayImage(viewHolder.friendsIcon, SnsUtils.toUri(cards.get(position).getSwapRealname()).toString(), options2);

			// On each tap, a new MyCardModel resolves the entry's local name with
			// findCardByServerId.
			viewHolder.friendsIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					MyCardModel model = new MyCardModel(context);
					CardInfo cardid = null;
					String vFcardid = cards.get(position).getLocalName();
					cardid = model.findCardByServerId(vFcardid);
					vFcardid = cards.get(position).getLocalName();
					if (cardid != null) {
						Logger.info("wuzj_CardDynaAdapter", "vFcardid = " + vFcardid);
					}
				}
			});

		}
		return convertView;
	}
	
	/**
	 * Holds one row's view references. It is static so it keeps no reference to the adapter.
	 */
	private static class DynamicsViewHolder {
		// change info
		private ImageView modityImage;
		private TextView modityTime;
		private TextView modityInfo;
        private TextView address;
		private View noMoreLayout;
		private TextView noMoreRecords;
		
		// swap card
		private LinearLayout headerIcon;
		private ImageView meIcon;
		private ImageView friendsIcon;
		private ImageView othersIcon;
	}

    /**
     * Builds the type 1 summary by checking fields in a fixed order: telephone, mobile, company,
     * real name, English name, job, department, address, web, fax, email, tags. The first
     * non-empty field gets the card_info_update prefix and each later one gets card_info_add.
     * Example: only mobile and email set gives update+mobile, then add+email. Three or more
     * fields, or none, collapse to update+card title. Later checks on getMove and getCount can
     * replace the text entirely. The list getters must not return null, since size() is called on
     * them.
     */
    private String buildInfoSummary(final int position) {
        int count = 0;
        String updateInfo = "";

        // As the first check, telephone always gets the update prefix, so no count branch is
        // needed.
        if (cards.get(position).getTelephone().size() > 0) {
            count++;
            updateInfo = context.getResources().getString(R.string.card_info_update)
                    + context.getResources().getString(R.string.myself_telephone);
        }

        if (cards.get(position).getMobile().size() > 0) {
            count++;
            Logger.debug("wuzj_CardDynaAdapter", "getView count : " + count + " , " + cards.get(position).getMobile().size());
            // count above 1 means an earlier field already matched, so this one is appended as an
            // addition.
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.myself_mobilephone);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.myself_mobilephone);
            }
        }
        if (cards.get(position).getCompany().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.myself_company);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.myself_company);
            }
        }

        // The name fields are strings checked with TextUtils.isEmpty, so null and "" both count as
        // absent.
        String realName = cards.get(position).getRealname();
        String jobTitle = cards.get(position).getTitle();
        String engName = cards.get(position).getEnglishName();

        Logger.debug("wuzj_CardDynaAdapter", "getView EnglishName : "+ engName + " , Realname : " + realName + " , title : " + jobTitle);
        if (!TextUtils.isEmpty(realName)) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_name);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_name);
            }
        }

        if (!TextUtils.isEmpty(engName)) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_enghlish);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_enghlish);
            }
        }

        if (cards.get(position).getJob().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_info_job);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_info_job);
            }
        }

        if (cards.get(position).getDepartment().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_info_department);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_info_department);
            }
        }

        if (cards.get(position).getAddressList().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_info_address);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_info_address);
            }
        }

        if (cards.get(position).getWeb().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_info_website);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_info_website);
            }
        }

        if (cards.get(position).getFax().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_fax);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_fax);
            }
        }

        if (cards.get(position).getEmail().size() > 0) {
            count++;
            if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_email);
            } else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_edit_bottom_menu_email);
            }
        }

        if (cards.get(position).getTags().size() > 0) {
            count++;
        	if (count > 1) {
                updateInfo += context.getResources().getString(R.string.card_info_add)
                        + context.getResources().getString(R.string.card_info_tags);
        	} else {
                updateInfo += context.getResources().getString(R.string.card_info_update)
                        + context.getResources().getString(R.string.card_info_tags);
        	}
        }

        Logger.info("wuzj_CardDynaAdapter", "getView count " + count + " realName "
                + cards.get(position).getRealname());
        // Example: telephone, company and email all set give count 3, so the list of names is
        // replaced by the generic update+card-title text. Zero matches give the same text.
        if (count > 2 || count == 0) {
            updateInfo = context.getResources().getString(R.string.card_info_update);
            updateInfo += context.getResources().getString(R.string.cards_title_card);
        }

        // if listActionType is move, then create or update card..
        if(cards.get(position).getMove() == 1){
            // When move is 1, the wording depends on the size of the whole list, not this entry: a
            // single-entry list reads as created, anything larger as updated.
            String userName = cards.get(position).getRealname();
            // A null name becomes empty so the format argument does not print "null".
            if (TextUtils.isEmpty(userName)) {
                userName = "";
            }

            // if recordcount == 1 , then create
            if (cards.size() == 1) {
                updateInfo = context.getResources().getString(R.string.history_card_create);
            } else {
                // The real name fills the history_card_update format argument.
                updateInfo = context.getResources().getString(R.string.history_card_update, userName);
            }
        }

        // This is the bean's own count field, not the local count. When it is 1 it overrides every
        // earlier result, including the move wording.
        if (cards.get(position).getCount() == 1) {
            updateInfo = context.getResources().getString(R.string.card_info_update);
            updateInfo += context.getResources().getString(R.string.cards_title_card);
        }

        return updateInfo;
    }

    /**
     * Casts context to Activity, so an adapter built with a non-Activity context throws
     * ClassCastException on long press. The popup is shown before the delete listener is attached.
     */
    private void showDeleteMenu(View v, final int position) {
        LongPressPopupWindow window = new LongPressPopupWindow((Activity) context);
        window.showAt(v);
        window.setOnDeleteListener(new LongPressPopupWindow.DeleteCallback() {
            @Override
            public void onDelete() {
                // The type is read again at delete time using the position captured on long press.
                int type = cards.get(position).getType();
                Logger.debug("wuzj_CardDynaAdapter", "onLongDeleteClick type : " + type);

                if (4 == type) {
                    // Field mapping: the bean's cardId becomes the remark's serverId, vcardId
                    // becomes cardId, and id becomes remarkId.
                    CardRemark cardRemark = new CardRemark();
                    cardRemark.setServerId(cards.get(position).getCardId());
                    cardRemark.setCardId(cards.get(position).getVcardId());
                    cardRemark.setContent(cards.get(position).getRemark());
                    cardRemark.setRemarkId(cards.get(position).getId());
                    // The remark is marked deleted in storage before the row is dropped, so
                    // storage is updated even though the list changes next.
                    cardStore.markRemarkDeleted(cardRemark);

                    // delete from listView
                    cards.remove(position);

                    // Rebinding after the removal makes every row re-capture its new position in
                    // its listeners.
                    notifyDataSetChanged();
                    // Records an analytics event for the remark deletion.
                    com.umeng.analytics.MobclickAgent.onEvent(context, "OP1002");
                }
            }
        });
    }
}
