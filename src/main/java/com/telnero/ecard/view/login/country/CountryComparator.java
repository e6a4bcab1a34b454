/*
 * Orders CountryModel entries ascending by their sort letters and puts entries whose letters are
 * "#" after all others.
 */
package com.telnero.ecard.view.login.country;

import java.util.Comparator;

public class CountryComparator  implements Comparator {

    /**
     * 按照首字母A-Z对CountryModel对象进行排序
     */
    public int compareCountries(final CountryModel lcmodel1, final CountryModel lcmodel2) {
        // The letters are read crosswise, so the final compareTo still compares the first argument
        // to the second; both values must be non-null because equals is called on them.
        String sortLetters1 = lcmodel2.getSortLetters();
        String sortLetters2 = lcmodel1.getSortLetters();
        if (sortLetters1.equals("#")) {
            return -1;  //# 应放到排序最后
        } else if (sortLetters2.equals("#")) {
            return 1;
        } else {
            return sortLetters2.compareTo(sortLetters1);
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareCountries((CountryModel)o1, (CountryModel)o2);
    }
}
