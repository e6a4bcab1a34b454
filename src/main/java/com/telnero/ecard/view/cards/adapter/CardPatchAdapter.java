/*
 * Groups cards into lettered sections for a selectable, header-grouped RecyclerView. setCards
 * drops null cards, cards with state 3 and cards needing handling, then files each remaining card
 * under the first character of getWebsite(), or under "#" when that is empty or starts with "#".
 * The overrides of HeaderGroupedAdapter hand out section count, child counts and titles from those
 * structures. Selection lives in selectedCards: row taps, through toggleSelection, and selectAll
 * change it, and each change is reported to OnSelectionChangedListener.
 */
package com.telnero.ecard.view.cards.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Card Patch Adapter.
 */
public class CardPatchAdapter extends HeaderGroupedAdapter {

    /**
     * Maps a section title to its cards. sectionTitles holds the titles in first-seen order, which
     * is the order sections are shown, not alphabetical.
     */
    private HashMap<String, List<CardInfo>> sectionItems = new HashMap<String, List<CardInfo>>();
    private List<String> sectionTitles = new ArrayList<String>();

    /**
     * Selection is matched with CardInfo.equals, through contains and remove.
     */
    private List<CardInfo> selectedCards = new ArrayList<CardInfo>();

    private List<CardInfo> cards = new ArrayList<CardInfo>();

    /**
     * setCards removes filtered-out cards from the given list itself, so the caller's list is
     * changed and must support Iterator.remove.
     */
    public CardPatchAdapter(List<CardInfo> cardInfoList) {
        this.cards = cardInfoList;
        setCards(cardInfoList);
    }

    @Override
    protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        // Child holders always come from createItemViewHolder, so the cast to CardViewHolder
        // holds.
        onBindItemViewHolder((CardViewHolder) holder, section, position);
    }

    /**
     * Expects the row view's tag to hold its CardInfo. The checkbox state read before flipping
     * decides the action: checked means deselect, unchecked means select.
     */
    public void toggleSelection(View v) {
        if (v != null && v.getTag() != null) {
            CardInfo card = (CardInfo) v.getTag();
            Logger.debug("CardPatchManagerAdapter", "toggle " + card.getName());

            CheckBox deleteCheckBox = (CheckBox)v.findViewById(R.id.check_delete);
            boolean checked = deleteCheckBox.isChecked();
            // Only the checkbox is flipped; the row is not rebound.
            deleteCheckBox.setChecked(!checked);
            if (checked) {
                selectedCards.remove(card);
            } else {
                selectedCards.add(card);
            }

            // The listener receives the live selection list, so later toggles change what it
            // holds.
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedCards.size(), selectedCards);
            }
            Logger.debug("CardPatchManagerAdapter", "toggle " + selectedCards.size());
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int size, List<CardInfo> cards);
    }

    private OnSelectionChangedListener selectionListener;

    public void setSelectionListener(OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    protected void onBindItemViewHolder(CardViewHolder cardViewHolder, final int section, int position) {
        Logger.debug("CardPatchManagerAdapter", "onBindItemViewHolder section = " + section + ", position = " + position);

        // Gives null when the section has no list, which leads to the empty-card binding below.
        final CardInfo card = sectionItems.get(sectionTitles.get(section)) != null ?
                sectionItems.get(sectionTitles.get(section)).get(position) : null;
        if (card == null) {
            Logger.error("CardPatchManagerAdapter", "onBindItemViewHolder why card is null??");
            // Binds a blank, unselected card so the row does not keep stale content.
            cardViewHolder.bind(new CardInfo(), false);
        } else {
            cardViewHolder.bind(card, selectedCards.contains(card));
        }

        cardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(v);
            }
        });
        // The checkbox ignores taps, so every tap on the row goes through toggleSelection and
        // keeps the checkbox and selectedCards in step.
        cardViewHolder.deleteCheckBox.setClickable(false);
    }

    /**
     * Rebuilds every section and clears the selection under the adapter's lock. It does not
     * notify, so callers must call notifyDataSetChanged afterwards.
     */
    public void setCards(List<CardInfo> cards) {
        synchronized (this) {
            sectionItems.clear();
            sectionTitles.clear();
            selectedCards.clear();
            this.cards = cards;

            if (cards != null) {
                Iterator<CardInfo> iter = cards.iterator();
                while (iter.hasNext()) {
                    CardInfo card = iter.next();
                    // Removed cards vanish from cards as well, so selectAll only picks cards that
                    // are shown.
                    if (card == null || card.getState() == 3 || card.isNeedHandle()) {
                        iter.remove();
                        continue;
                    }

                    String rName = card.getWebsite();
                    Logger.debug("CardPatchManagerAdapter", "getNamePinYin rName = " + rName);
                    // Example: website "Beta" goes to section "B", while "" or "#1" goes to "#".
                    // Case is kept, so "b" and "B" form separate sections.
                    if (!TextUtils.isEmpty(rName) && !rName.startsWith("#")) {
                        if (!sectionTitles.contains(rName.substring(0, 1))) {
                            sectionTitles.add(rName.substring(0, 1));
                        }

                        if (sectionItems.containsKey(rName.substring(0, 1))) {
                            List<CardInfo> groupItem = sectionItems.get(rName.substring(0, 1));
                            groupItem.add(card);
                            sectionItems.put(rName.substring(0, 1), groupItem);
                        } else {
                            List<CardInfo> groupItem = new ArrayList<CardInfo>();
                            groupItem.add(card);
                            sectionItems.put(rName.substring(0, 1), groupItem);
                        }
                    } else {
                        if (!sectionTitles.contains("#")) {
                            sectionTitles.add("#");
                        }

                        if (sectionItems.containsKey("#")) {
                            List<CardInfo> groupItem = sectionItems.get("#");
                            groupItem.add(card);
                            sectionItems.put("#", groupItem);
                        } else {
                            List<CardInfo> groupItem = new ArrayList<CardInfo>();
                            groupItem.add(card);
                            sectionItems.put("#", groupItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * 选择或者取消所有name card
     *
     * @param selectAll
     */
    public void selectAll(boolean selectAll) {
        // Selecting all copies every kept card. Both selecting and clearing redraw every row and
        // notify the listener.
        if (cards != null) {
            if (selectedCards == null) {
                selectedCards = new ArrayList<CardInfo>();
            }
            if (selectAll) {
                selectedCards.clear();
                selectedCards.addAll(cards);
            } else {
                selectedCards.clear();
            }
            notifyDataSetChanged();
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedCards.size(), selectedCards);
            }
        }
    }

    protected CardViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false applies the parent's layout params without attaching
        // the view.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_content, parent, false);
        return new CardViewHolder(view);
    }


    /**
     * @return  选择的条目计数
     */
    public int getSelectedCount() {
        return selectedCards != null ? selectedCards.size() : 0;
    }

    /**
     * 统计当前已经选中的名片资料
     * @return 统计结果
     */
    public List<CardInfo> countItems() {
        // Returns the live selection list, not a copy.
        return selectedCards;
    }

    @Override
    protected String getTitle(int section) {
        // An out-of-range section falls back to "#".
        return sectionTitles != null && section < sectionTitles.size() ? sectionTitles.get(section) : "#";
    }

    @Override
    protected int getChildCount(int section) {
        // Unlike getTitle, this throws for a section index past the title list.
        List<CardInfo> items = sectionItems.get(sectionTitles.get(section));
        return items == null ? 0 : items.size();
    }

    @Override
    protected int getGroupCount() {
        return sectionTitles == null ? 0 : sectionTitles.size();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * 获取指定字符所在的位置，找不到时返回 -1
     */
    public int getPositionForLetter(int needPositon) {
        // Returns the flat position of a letter's header by adding one header row plus the item
        // rows of each earlier section. Example: "A" with 3 cards, then "B" with 2: 'B' gives 0 +
        // 3 + 1 = 4, and 'C' gives -1. The character is compared after upper-casing the title, so
        // pass an upper-case code such as 'B'.
        int tempPosition = 0;
        for (int i = 0; i < sectionTitles.size(); i++) {
            String s = sectionTitles.get(i);
            char first = s.toUpperCase().charAt(0);
            if (first == needPositon) {
                return tempPosition;
            }
            tempPosition += sectionItems.get(s).size() + 1;
        }
        return -1;
    }
}
