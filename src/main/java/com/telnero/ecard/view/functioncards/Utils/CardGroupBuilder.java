/*
 * Builds the display list for cards grouped by category. build sorts the cards with
 * CardComparator, whose first key is sortKey, gives each card a group type through assignTypeGroup
 * and drops cards left at type 0. buildGroupedList then inserts a header item before each run of
 * equal type. The order of the sortKey ranks matches the ascending group types, which keeps each
 * group contiguous so that it gets exactly one header.
 */
package com.telnero.ecard.view.functioncards.Utils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.FunctionCardBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardGroupBuilder
{
    /**
     * An entry of the list: either a card item with header false, or a header item holding a null
     * card whose title names the group.
     */
    public static class CardGroupItem {

        private int type;
        private String title;
        private FunctionCardBean card;
        private boolean header;

        CardGroupItem(FunctionCardBean card) {
            this.card = card;
            this.header = false;
        }

        /**
         * Sets the Chinese group title for types 0 to 6; any other type leaves the title
         * unchanged.
         */
        private void setTitleForType(int type) {
            switch(type) {
                case 0:
                    this.title = "未分类卡";
                    return;
                case 1:
                    this.title = "待确认卡";
                    return;
                case 2:
                    this.title = "酒店卡";
                    return;
                case 3:
                    this.title = "航旅卡";
                    return;
                case 4:
                    this.title = "会员卡";
                    return;
                case 5:
                    this.title = "银行卡";
                    return;
                case 6:
                    this.title = "证件卡";
                    return;
            }
        }

        public FunctionCardBean getCard() {
            return this.card;
        }

        void setType(int type) {
            this.type = type;
            this.setTitleForType(type);
        }

        void setHeader(boolean header) {
            this.header = header;
        }

        public int getType() {
            return this.type;
        }

        public boolean isHeader() {
            return this.header;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * Rank used as the first sort key. Scanning cards come first at 0, then modules 4, 3, 15, 17,
     * 16, 18, 19, 1, 2 and 8 at ranks 1 to 10, and any other module at 100. These runs map to
     * group types 1 to 6 in order, so sorted cards stay grouped; modules ranked 100 get type 0 and
     * are dropped by build.
     */
    static int sortKey(FunctionCardBean bean) {
        byte rank;
        if(bean.isScanningCard()) {
            rank = 0;
        } else {
            switch(bean.getModule()) {
                case 1:
                    rank = 8;
                    break;
                case 2:
                    rank = 9;
                    break;
                case 3:
                    rank = 2;
                    break;
                case 4:
                    rank = 1;
                    break;
                case 8:
                    rank = 10;
                    break;
                case 15:
                    rank = 3;
                    break;
                case 16:
                    rank = 5;
                    break;
                case 17:
                    rank = 4;
                    break;
                case 18:
                    rank = 6;
                    break;
                case 19:
                    rank = 7;
                    break;
                default:
                    rank = 100;
            }
        }

        return rank;
    }

    public CardGroupBuilder() {
    }

    /**
     * The cards as typed items in group order, without headers. Sorts cardList in place, so the
     * caller's list is reordered. A null input returns null, and an empty input gives an empty list.
     */
    public static List<CardGroupItem> build(List<FunctionCardBean> cardList) {
        if(cardList == null) {
            return null;
        }
        Collections.sort(cardList, new CardComparator());
        ArrayList<CardGroupItem> normalizedItems = new ArrayList<CardGroupItem>();

        for(int i = 0; i < cardList.size(); ++i) {
            CardGroupItem subListSize = new CardGroupItem(cardList.get(i));
            assignTypeGroup(subListSize);
            // A card whose module reaches the default branch of assignTypeGroup keeps the initial
            // type 0; for example, module 7 is logged and left out.
            if(subListSize.getType() != 0) {
                normalizedItems.add(subListSize);
            }
        }
        return normalizedItems;
    }

    /**
     * build's items with a header before each group. A null input returns null.
     */
    public static List<CardGroupItem> buildGroupedList(List<FunctionCardBean> cardList) {
        if(cardList == null) {
            return null;
        } else {
            ArrayList list;
            int i;
            List<CardGroupItem> normalizedItems = build(cardList);

            list = new ArrayList();

            // A header precedes the first item and each item whose type differs from the one
            // before it; for example, types 1, 2, 2, 4 give H1, c, H2, c, c, H4, c.
            for(i = 0; i < normalizedItems.size(); ++i) {
                if(i == 0) {
                    // Header items carry no card; setType gives them the group's type and title.
                    CardGroupItem item = new CardGroupItem((FunctionCardBean)null);
                    item.setHeader(true);
                    item.setType(normalizedItems.get(i).getType());
                    list.add(item);
                } else {
                    int lastCardType = normalizedItems.get(i - 1).getType();
                    int currentCardType = normalizedItems.get(i).getType();
                    if(lastCardType != currentCardType) {
                        CardGroupItem item1 = new CardGroupItem((FunctionCardBean)null);
                        item1.setHeader(true);
                        item1.setType(currentCardType);
                        list.add(item1);
                    }
                }

                list.add(normalizedItems.get(i));
            }

            return list;
        }
    }

    /**
     * Maps a card to its group type: scanning cards get 1, module 4 gets 2, module 3 gets 3,
     * modules 15 to 19 get 4, modules 1 and 2 get 5, and module 8 gets 6. Scanning status is
     * checked first, so it overrides the module.
     */
    private static void assignTypeGroup(CardGroupItem item) {
        FunctionCardBean card = item.getCard();
        if(card.isScanningCard()) {
            item.setType(1);
        } else {
            int module = card.getModule();
            switch(module) {
                case 1:
                case 2:
                    item.setType(5);
                    break;
                case 3:
                    item.setType(3);
                    break;
                case 4:
                    item.setType(2);
                    break;
                case 8:
                    item.setType(6);
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    item.setType(4);
                    break;
                default:
                    // The type is not set here, so it stays 0 and build omits the card.
                    Logger.error("TypeUtil", "initTypeGroup: default " + module);

            }

        }
    }
}
