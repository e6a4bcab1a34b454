/*
 * Holds two fixed lookup tables that map page numbers, stored as decimal strings, to background
 * codes. The front table has keys "1" to "6" and the back table has keys "1" to "16". Both are
 * filled once by the static block and are only read afterwards. The get*Code methods look up a
 * page's code and fall back to page 1's code. The get*Key methods do the reverse lookup and fall
 * back to "1".
 */
package com.telnero.ecard.view.editor.render;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 背景序号与编码的对照表
 */
public class CardCodes {

    /**
     * Front table with keys "1" to "6", written only by the static initializer below.
     */
    private static final HashMap<String, String> frontCodes = new HashMap<String, String>();

    /**
     * Back table with the same shape as the front table, holding keys "1" to "16".
     */
    private static final HashMap<String, String> backCodes = new HashMap<String, String>();

    static {
        frontCodes.put("1", "Cr9AClMBjWqykXY571xfP1asQAVAJwbO");
        frontCodes.put("2", "CQ441fDvDJCFuzFVTRvPnWitEqVMnAMu");
        frontCodes.put("3", "CreIXWdApNwQgNTdDB7kPY2eBdScpc4y");
        frontCodes.put("4", "C56J7sD7YxvuF5nu6qPs5x7pb8LFMmMR");
        frontCodes.put("5", "CnRUkimBatmR9PqUhJG8Fbs7L6ujq3AE");
        frontCodes.put("6", "CQdH2b7WNvwnoNbAoDATJ9qOLJU2svrW");

        backCodes.put("1", "C89CeGOrsAjBGQZl6EXpQc89Lky0fVpR");
        backCodes.put("2", "CUZKJkSaf98mDCKXqmiSfsrL667vNCSx");
        backCodes.put("3", "CY77TqOE0Is7SaWM8BiUBIu9isWSsobD");
        backCodes.put("4", "CoCCVhj4f8kSEz1ujKjgqOiXW9GXHLSN");
        backCodes.put("5", "CC1PxXnUAOZ70PgCksTg4HVNK7oYfQae");
        backCodes.put("6", "CCR0sPvGuCB17wXM8i85nPE8KsXmFyBW");
        backCodes.put("7", "CFTiiXk7q5Nw8uF3odQwB0QDLDqbGxfv");
        backCodes.put("8", "CFEhX439coEEXDSujOuw7MpYQ6aXbr81");
        backCodes.put("9", "ClLzYzcAeF8faEhjNDX8urfWHIv5ltMg");
        backCodes.put("10", "CabNx2heepjQ5j1hwE2bx1756ktcvJRE");
        backCodes.put("11", "CyDEet8WKjQc7IkFsAgiNKPi9x8avPAC");
        backCodes.put("12", "CUFPn1jwTwuSYH7sPudw8o0fyIHu2BSP");
        backCodes.put("13", "Cmpz4lxifWFTg9OvdZTqFZG2aTnBQJpn");
        backCodes.put("14", "CYEYv5CTkjxQqyemk09DVLyEeneigUqZ");
        backCodes.put("15", "CGUdOy5gYptx2eCFCzqyYqfZj1fxWTUO");
        backCodes.put("16", "CsbB00IjTGBBrRoPVCX7pHJlnPmGeM1S");
    }

    /**
     * Converts the page to its decimal string before the lookup. A page with no entry, such as 0
     * or 7, yields the code stored under "1".
     */
    public static String getFrontCode(int page) {
        String result = frontCodes.get(String.valueOf(page));
        if (TextUtils.isEmpty(result)) {
            result = frontCodes.get("1");
        }
        return result;
    }

    /**
     * Scans the entries in HashMap iteration order and returns the first key whose code equals the
     * argument. An unknown or null code matches nothing, so "1" is returned.
     */
    public static String getFrontKey(String code) {
        String result = "1";
        Iterator iterator = frontCodes.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = frontCodes.get(key);
            if (value.equals(code)) {
                result = key;
                break;
            }
        }
        return result;
    }

    /**
     * Works like getFrontCode against the back table: for example, 16 finds its own entry, while
     * 17 or -1 falls back to the code under "1".
     */
    public static String getBackCode(int page) {
        String result = backCodes.get(String.valueOf(page));
        if (TextUtils.isEmpty(result)) {
            result = backCodes.get("1");
        }
        return result;
    }

    /**
     * Reverse lookup in the back table; a code that matches no entry gives "1".
     */
    public static String getBackKey(String code) {
        String result = "1";
        Iterator iterator = backCodes.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = backCodes.get(key);
            if (value.equals(code)) {
                result = key;
                break;
            }
        }
        return result;
    }

}
