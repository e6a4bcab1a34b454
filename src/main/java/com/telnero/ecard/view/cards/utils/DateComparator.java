package com.telnero.ecard.view.cards.utils;

import com.telnero.ecard.model.bean.HistoryCardBean;

import java.util.Comparator;

/**
 * Orders the entries of a card's interaction record by time, the newest first; an entry without
 * a time goes last.
 */
public class DateComparator implements Comparator<HistoryCardBean> {

    @Override
    public int compare(HistoryCardBean first, HistoryCardBean second) {
        long firstTime = first.getTime() == null ? 0 : first.getTime();
        long secondTime = second.getTime() == null ? 0 : second.getTime();
        return Long.compare(secondTime, firstTime);
    }
}
