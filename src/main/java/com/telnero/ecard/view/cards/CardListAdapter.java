/*
 * Backs a list of business cards. Each row shows the card image loaded by Glide, status marks, and
 * swipe buttons to delete or star the card; in batch mode, row 0 also shows group, batch and
 * relation buttons. The adapter keeps the caller's card list by reference and removes entries from
 * it on delete or unstar, while delete, archive and star changes go to the server through
 * ContactCardsModel. Results are reported through ItemListener (row deleted or updated) and
 * CardActionListener (header buttons and the image's action button).
 */
package com.telnero.ecard.view.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.view.FixedScaleImageView;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.view.cards.utils.RecommendErrorMessages;
import com.telnero.ecard.view.cards.widget.CardItemView;
import com.telnero.ecard.view.home.util.RoundedCornersTransformation;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Replaced in the constructor by the caller's own list, so removals made here also change the
     * caller's list.
     */
    protected List<CardInfo> cards = new ArrayList<>();

    protected LayoutInflater inflater;

    /**
     * Applied only to rows inflated after setCardBackground is called; recycled rows keep the
     * background they already have.
     */
    private int backgroundRes;

    private boolean useCustomBackground = false;

    /**
     * Used in toggleStar to decide what happens to a card that was just unstarred: removed at once
     * (IMPORTANT), slid out (HOME, when found at its row) or only updated.
     */
    private DisplayMode displayMode = DisplayMode.HOME;

    private CardActionListener actionListener;

    /**
     * Once set, the first row shows the group, batch and relation buttons; no method sets it back
     * to false.
     */
    private boolean batchMode = false;

    private ContactCardsModel cardModel;

    private ItemListener itemListener;

    /**
     * The list is kept without copying. A null list gives a count of 0.
     */
    public CardListAdapter(Context context, List<CardInfo> cards) {
        this.context = context;
        this.cards = cards;
        this.inflater = LayoutInflater.from(context);
        cardModel = new ContactCardsModel(context);
    }

    /**
     * Works only on a row view created by this adapter, since it reads the CardViewHolder stored
     * as the view's tag.
     */
    public CardItemView getCardItemView(View item) {
        CardViewHolder holder = (CardViewHolder) item.getTag();
        return holder.cardItem;
    }

    public void enableBatchMode() {
        batchMode = true;
    }

    public void setCardBackground(int res) {
        useCustomBackground = true;
        backgroundRes = res;
    }

    /**
     * Deletes the card on the server and from the list, then refreshes at once, without the slide
     * animation used by the row's delete button.
     */
    void removeCard(CardInfo card) {
        cardModel.deleteCardRemote(card);
        cards.remove(card);
        notifyDataSetChanged();
    }

    public void setActionListener(CardActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * Returns null for any position outside 0..count-1 instead of throwing; getItem and getItemId
     * rely on this.
     */
    public CardInfo getCardAt(int pos) {
        if (pos < 0 || pos >= getCount()) {
            return null;
        }
        return cards.get(pos);
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public Object getItem(int i) {
        return getCardAt(i);
    }

    @Override
    public long getItemId(int i) {
        CardInfo card = getCardAt(i);
        // -1 stands for a position that has no card.
        return card != null ? card.getLocalId() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads cards.get directly, so position must be within the list.
        return bindView(position, convertView, parent, cards.get(position));
    }

    private View bindView(final int position, View convertView, final ViewGroup parent, final CardInfo card) {

        View rowView = convertView;
        CardViewHolder holder = null;
        // New row: inflate it, apply the custom background if one is set, and cache its child
        // views in a holder stored as the tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.main_action_button_layout, parent, false);
            if (useCustomBackground) {
                rowView.findViewById(R.id.cardcase_card_item).setBackgroundResource(backgroundRes);
            }
            holder = new CardViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            // Recycled row: stop any running animation and reset the offset, because animateDelete
            // may have left this view slid off screen.
            holder = (CardViewHolder) convertView.getTag();
            holder.cardItem.clearAnimation();
            holder.cardItem.setTranslationX(0);
        }
        // Only row 0 in batch mode shows the action buttons; every other row hides them, so a
        // recycled view does not keep them.
        if (position == 0 && batchMode) {
            holder.actionViews.setVisibility(View.VISIBLE);

            holder.groupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onGroupClick();
                    }
                }
            });
            holder.batchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onBatchClick();
                    }
                }
            });
            holder.relationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onRelationClick();
                    }
                }
            });
        } else {
            holder.actionViews.setVisibility(View.GONE);
        }
        holder.cardItem.setScrollEnable(true);

        if (card != null) {

            // The image URL is getLastName(), falling back to getNickname() when that is empty.
            String url = TextUtils.isEmpty(card.getLastName()) ? card.getNickname() : card.getLastName();
            // The card's modify time is the cache signature, so after an edit a new image is
            // loaded instead of the cached one. The same drawable is shown while loading and on
            // error.
            Glide.with(context.getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.default_card_bg)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new RoundedCornersTransformation(context, DensityUtil.dpToPx(3.0F))})
                    .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(card.getModifyTime())))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .skipMemoryCache(false)
                    .error(R.drawable.default_card_bg)
                    .into(holder.cardImage);

            // Final copies so the click listeners below can reach this row's holder and view.
            final CardViewHolder holderRef = holder;
            final View rowViewRef = rowView;
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A deleted card and the default case both get the commit message; only a card
                    // that is not deleted and still needs handling gets the OCR tip.
                    String msg = card.isDeleted() ? context.getResources().getString(R.string.cardcase_delete_card_commit) :
                            (card.isNeedHandle() ? context.getResources().getString(R.string.cardcase_delete_in_ocr_tip) : context.getResources().getString(R.string.cardcase_delete_card_commit));

                    OraDialog.Builder builder = new OraDialog.Builder(context,
                            R.style.OraDialogDefault);
                    View customView = View.inflate(context, R.layout.card_delete_dialog, null);

                    builder.setCustomView(customView);
                    TextView tv = (TextView) customView.findViewById(R.id.dialog_message);
                    tv.setText(msg);
                    builder.setPositiveTextColor(R.color.public_blue);
                    builder.setNegativeTextColor(R.color.public_blue);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                             // Confirming slides the row out and then deletes the card on the
                             // server (removeRemote is true).
                             animateDelete(position, card, rowViewRef, true);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create(true).show();
                    com.umeng.analytics.MobclickAgent.onEvent(context, "HP02-102");
                }
            });

            holder.importantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A shared card is sent with share value 2 and any other card with 1. The
                    // shared flag is flipped only after the server call succeeds.
                    toggleStar(holderRef.markImportant, card, (card.isShared() ? 2 : 1), position, rowViewRef);
                    com.umeng.analytics.MobclickAgent.onEvent(context, "HP02-101");
                }
            });
            // Both branches set both icons, so a recycled row never shows the previous card's star
            // state.
            if (card.isShared()) {
                holder.markImportant.setImageDrawable(context.getResources().getDrawable(R.drawable.hp_icon_star_selected));
                holder.importantButton.setImageResource(R.drawable.home_card_vip);
            } else {
                holder.markImportant.setImageDrawable(null);
                holder.importantButton.setImageResource(R.drawable.home_card_star);
            }

            // The user's own (primary) card never shows status marks. For other cards, a failed
            // card shows the fail tip; otherwise a version or sort order above 0 shows the new
            // mark; otherwise both are hidden.
            if (!card.isPrimary()) {
                if (card.isFailed()) {
                    holder.markNew.setVisibility(View.GONE);
                    holder.failTip.setVisibility(View.VISIBLE);
                } else if (card.getVersion() > 0 || card.getSortOrder() > 0) {
                    holder.markNew.setVisibility(View.VISIBLE);
                    holder.failTip.setVisibility(View.GONE);
                } else {
                    holder.markNew.setVisibility(View.GONE);
                    holder.failTip.setVisibility(View.GONE);
                }
            } else {
                holder.markNew.setVisibility(View.GONE);
                holder.failTip.setVisibility(View.GONE);
            }
            // A non-empty primary contact counts as contact added, and is passed to the image view
            // together with whether the card is the user's own.
            boolean contactAdded = !TextUtils.isEmpty(card.getPrimaryContact());
            holder.cardImage.setCardOwner(card.isPrimary() ? FixedScaleImageView.CardOwner.SELF : FixedScaleImageView.CardOwner.OTHERS, contactAdded);
            holder.cardImage.setOnActionButtonClickListener(new FixedScaleImageView.ActionButtonClickListener() {
                @Override
                public void onActionButtonClick() {
                    if (actionListener != null) {
                        actionListener.onStarToggled(card);
                    }
                }
            });
        }

        return rowView;
    }

    /**
     * Slides the row's card view left by one full screen width over 300 ms. When the animation
     * ends, it deletes the card on the server (removeRemote) or archives it, removes it from the
     * list and tells itemListener. notifyDataSetChanged is not called here.
     */
    private void animateDelete(final int index, final CardInfo card, final View view, final boolean removeRemote) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                view.findViewById(R.id.cardcase_card_item), "translationX",
                new float[]{0, ScreenUtils.getScreenWidth(context) * -1});
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (removeRemote) {
                    cardModel.deleteCardRemote(card);
                } else {
                    cardModel.archiveCard(card);
                }
                cards.remove(card);
                if (itemListener != null) {
                    itemListener.onItemDeleted(index, view, card);
                }
            }
        });
        animator.start();
    }

    /**
     * Scrolls the row back to 0, then waits 3 ms for each pixel it was scrolled before updating
     * the star mark, notifying itemListener and archiving the card; e.g. a row scrolled by -120 px
     * waits 360 ms.
     */
    private void playStarAnimation(final ImageView image, final int index, final CardInfo card, final View view) {


        CardItemView itemView = (CardItemView) view.findViewById(R.id.cardcase_card_item);
        itemView.smoothScrollTo(0);
        // new Handler() binds to the current thread's Looper, so the delayed work runs on that
        // same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the card is now shared, the star animation drawable is shown and started; if
                // not, the mark is cleared.
                if (card.isShared()) {
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.anim_start));
                    AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
                    animation.start();
                } else {
                    image.setImageDrawable(null);
                }
                if (itemListener != null) {
                    itemListener.onItemUpdated(index, view, card);
                }
                cardModel.archiveCard(card);
            }
        }, 3 * Math.abs(itemView.getScrollX()));
    }

    /**
     * Needs a network; without one it only shows a toast. On success, share 1 (starring) shows a
     * toast and plays the star animation. For share 2 (unstarring), IMPORTANT mode removes the
     * card at once; in HOME mode the card slides out if it sits at the tapped position; otherwise
     * the star animation plays.
     */
    private void toggleStar(final ImageView image, final CardInfo card, final int share, final int position, final View view) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            cardModel.setRelationPermission(card.getServerId(), share, new ContactCardsModel.RelationPermissionCallback() {
                @Override
                public void onFailure(int errorCode) {
                    // A failure leaves the card unchanged and shows a toast with the message
                    // mapped from errorCode.
                    String error = RecommendErrorMessages.getRecommendErrorMessage(context, errorCode, 100);
                    ToastUtils.showToast(context, error);
                }

                @Override
                public void onSuccess() {
                    card.setShared(!card.isShared());
                    if (share == 1) {
                        ToastUtils.showToast(context, context.getResources().getString(R.string.home_change_star));
                        // itemListener gets position + 1 here, and position - 1 in the unstar
                        // branch below.
                        playStarAnimation(image, position + 1, card, view);
                    } else {
                        // index of the card in the list, or the list size when it is not found
                        int which = cards.size();
                        for (int i = 0; i < cards.size(); i++) {
                            if (card.getLocalId() == cards.get(i).getLocalId()) {
                                which = i;
                                break;
                            }
                        }

                        // In IMPORTANT mode an unstarred card is archived and removed right away,
                        // with no animation.
                        if (displayMode == DisplayMode.IMPORTANT) {
                            cardModel.archiveCard(card);
                            cards.remove(card);
                            if (itemListener != null) {
                                itemListener.onItemDeleted(position, view, card);
                            }
                        } else {
                            // which equals position only when the card found by local id is at the
                            // tapped row; e.g. tapping row 3 whose card is at index 3 slides it
                            // out, but if it was found at index 5 the star animation plays
                            // instead.
                            if (which == position && displayMode == DisplayMode.HOME) {
                                animateDelete(position, card, view, false);
                            } else {
                                playStarAnimation(image, position - 1, card, view);
                            }
                        }

                    }
                }
            });
        } else {
            ToastUtils.showToast(context, R.string.card_recommend_network_error);
        }
    }

    public enum DisplayMode {
        HOME, IMPORTANT, NORMAL_GROUP
    }

    /**
     * Caches each row's child views once, when the row is inflated, so binding a recycled row does
     * not look them up again.
     */
    protected class CardViewHolder {
        CardItemView cardItem;
        FixedScaleImageView cardImage;
        ImageView markImportant;
        ImageView markNew;
        ImageView deleteButton;
        ImageView importantButton;
        TextView failTip;
        View actionViews;
        TextView groupButton;
        TextView relationButton;
        TextView batchButton;


        public CardViewHolder(View root) {
            cardItem = (CardItemView) root.findViewById(R.id.cardcase_card_item);
            cardImage = (FixedScaleImageView) root.findViewById(R.id.cardcase_image);
            markImportant = (ImageView) root.findViewById(R.id.cardcase_mark_important);
            markNew = (ImageView) root.findViewById(R.id.cardcase_mark_new);
            deleteButton = (ImageView) root.findViewById(R.id.card_list_item_delete);
            importantButton = (ImageView) root.findViewById(R.id.card_list_item_important);
            failTip = (TextView) root.findViewById(R.id.cardcase_fail_tip); //識別失敗名片,提示狀態
            actionViews = root.findViewById(R.id.layout_action_views);
            groupButton = (TextView) root.findViewById(R.id.tv_action_card_group);
            relationButton = (TextView) root.findViewById(R.id.tv_action_relation_map);
            batchButton = (TextView) root.findViewById(R.id.tv_action_batch_manage);
        }
    }

    /**
     * onItemDeleted is called after the card has been removed from the list; onItemUpdated is
     * called after a star change that keeps the card in the list.
     */
    public interface ItemListener {
        public void onItemDeleted(int pos, View item, CardInfo card);
        public void onItemUpdated(int pos, View item, CardInfo card);
    }

    /**
     * onStarToggled comes from the image's action button; the other three come from the header
     * buttons on row 0.
     */
    public interface CardActionListener {
        public void onStarToggled(CardInfo card);
        public void onGroupClick();
        public void onRelationClick();
        public void onBatchClick();
    }

}
