package com.telnero.ecard.framework.view.search;

import com.telnero.ecard.framework.util.PinyinConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pinyin helpers of the search and index bars.
 */
public class PinyinUitls {

    /**
     * The words of a text for matching: each Han character is one word (its pinyin), each run of
     * other letters or digits is one word; everything else separates words. Words are lower case.
     */
    public static List<String> getWords(String text) {
        List<String> words = new ArrayList<String>();
        if (text == null) {
            return words;
        }
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                flush(word, words);
                words.add(PinyinConverter.toPinyin(String.valueOf(c)).toLowerCase());
            } else if (Character.isLetterOrDigit(c)) {
                word.append(Character.toLowerCase(c));
            } else {
                flush(word, words);
            }
        }
        flush(word, words);
        return words;
    }

    private static void flush(StringBuilder word, List<String> words) {
        if (word.length() > 0) {
            words.add(word.toString());
            word.setLength(0);
        }
    }

    /**
     * The index letter of a text: the upper-case first letter of its first character's pinyin,
     * or "#" when that is not a letter A-Z (or the text is empty).
     */
    public static String getPinYinHeadChar(String text) {
        if (text == null || text.length() == 0) {
            return "#";
        }
        String pinyin = PinyinConverter.toPinyin(text.substring(0, 1));
        char head = pinyin.length() == 0 ? '#' : Character.toUpperCase(pinyin.charAt(0));
        return head >= 'A' && head <= 'Z' ? String.valueOf(head) : "#";
    }
}
