/*
 * Plain data holder for one country entry: a display name, a country code and the letters used to
 * sort it.
 */
package com.telnero.ecard.view.login.country;

public class CountryModel {

    private String name;
    private String countryCode;
    private String sortLetters;  //显示数据拼音的首字母
    /**
     * No setter exists for this private field, so it stays 0 and only appears in toString.
     */
    private int countryFlag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    /**
     * CountryComparator calls equals on this value, so it must be set to a non-null string before
     * a list of these is sorted.
     */
    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    @Override
    public String toString() {
        return "LanguageSortModel [mName=" + name + ", mCountryCode=" + countryCode + ", mSortLetters=" + sortLetters
                + ", mCountryFlag=" + countryFlag + "]";
    }

}
