/*
 * Orders cards by the string from getWebsite(), used as a sort key. Cards with a non-empty key
 * come before cards with an empty one, and keys starting with "#" go after all other non-empty
 * keys. Remaining pairs use String.compareTo, and equal keys put the larger modify time first.
 * compare() casts both arguments to CardInfo.
 */
package com.telnero.ecard.view.cards;

import android.text.TextUtils;

import com.telnero.ecard.model.card.CardInfo;

import java.util.Comparator;

public class CardComparator implements Comparator {

    public int compareCards(CardInfo first, CardInfo second) {
        String firstLetter = first.getWebsite();
        if (!TextUtils.isEmpty(firstLetter)) {
            String secondLetter = second.getWebsite();
            if(TextUtils.isEmpty(secondLetter)) {
                return -1;
            } else {
                if (firstLetter.startsWith("#") && !secondLetter.startsWith("#")) {
                    return 1;
                } else if (!firstLetter.startsWith("#") && secondLetter.startsWith("#")) {
                    return -1;
                } else {
                    int diff = firstLetter.compareTo(secondLetter);
                    if(diff != 0) {
                        return diff;
                    } else {
                        // Second minus first puts newer cards first; e.g. first time 100 and
                        // second time 200 give 100, so it returns 1 and first moves after second.
                        long timeDiff = second.getModifyTime() - first.getModifyTime();
                        if(timeDiff < 0) {
                            return -1;
                        } else if(timeDiff > 0) {
                            return 1;
                        }
                        return 0;
                    }
                }
            }
        }
        // Reached only when first's key is empty: two empty keys compare equal, otherwise first
        // goes after the non-empty second.
        return TextUtils.isEmpty(second.getWebsite()) ? 0 : 1;
    }

    @Override
    public int compare(Object first, Object second) {
        return compareCards((CardInfo) first, (CardInfo) second);
    }
}
