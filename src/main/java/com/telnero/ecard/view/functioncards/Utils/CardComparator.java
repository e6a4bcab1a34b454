/*
 * Orders cards for the grouped card list: first by CardGroupBuilder.sortKey, then by the pinyin of
 * the card name, lowercased and passed through normalizeName, then by modify time ascending.
 */
package com.telnero.ecard.view.functioncards.Utils;

import android.text.TextUtils;

import com.telnero.ecard.framework.util.PinyinConverter;
import com.telnero.ecard.model.bean.FunctionCardBean;

import java.util.Comparator;

class CardComparator implements Comparator {
    private char shiftChar(char ch) {
        // Characters below 'a' (97) are moved up by 122, past 'z', so digits, spaces and uppercase
        // letters sort after lowercase letters; for example '1' (49) becomes 171.
        if(ch < 97) {
            ch = (char)(ch + 122);
        }

        return ch;
    }

    private String normalizeName(String name) {
        if(TextUtils.isEmpty(name)) {
            return name;
        } else {
            String strName = name.trim();

            // replace changes every occurrence of the character; a shifted value is at least 122,
            // so it is never shifted a second time.
            for(int i = 0; i < strName.length(); ++i) {
                strName = strName.replace(strName.charAt(i), this.shiftChar(strName.charAt(i)));
            }

            return strName;
        }
    }

    public int compareCards(FunctionCardBean cardBean1, FunctionCardBean cardBean2) {
        int ret = CardGroupBuilder.sortKey(cardBean1) - CardGroupBuilder.sortKey(cardBean2);
        if(ret == 0) {
            ret = this.normalizeName(PinyinConverter.toPinyin(cardBean1.getCardname()).toLowerCase()).compareTo(this.normalizeName(PinyinConverter.toPinyin(cardBean2.getCardname()).toLowerCase()));
            if(ret == 0) {
                long updateTime1 = cardBean1.getModifyTime();
                long updateTime2 = cardBean2.getModifyTime();
                // Compared explicitly rather than by subtraction, which could overflow for long
                // times.
                ret = (updateTime1 < updateTime2) ? -1 : ((updateTime1 == updateTime2) ? 0 : 1);
            }
        }

        return ret;
    }

    @Override
    public int compare(Object bean1, Object bean2) {
        return this.compareCards((FunctionCardBean)bean1, (FunctionCardBean)bean2);
    }
}
