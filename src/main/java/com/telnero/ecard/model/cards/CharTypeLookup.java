package com.telnero.ecard.model.cards;

import com.telnero.ecard.framework.util.PinyinConverter;

import java.util.ArrayList;

/**
 * Splits a name into characters for sorting: a Han character (type 2) carries its pinyin and the
 * pinyin's initial; any other character (type 1) carries itself.
 */
public class CharTypeLookup {
    public static final int LATIN = 1;
    public static final int PINYIN = 2;

    public static class CharInfo {
        public int type;
        public String initial;
        public String pinyin;
    }

    private static final CharTypeLookup instance = new CharTypeLookup();

    public static CharTypeLookup getInstance() {
        return instance;
    }

    /**
     * One entry per character; a null or empty text gives an empty list.
     */
    public ArrayList<CharInfo> getCharInfos(String text) {
        ArrayList<CharInfo> infos = new ArrayList<CharInfo>();
        if (text == null) {
            return infos;
        }
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            String pinyin = PinyinConverter.toPinyin(ch);
            CharInfo info = new CharInfo();
            info.type = pinyin.equals(ch) ? LATIN : PINYIN;
            info.pinyin = pinyin;
            info.initial = pinyin.substring(0, 1);
            infos.add(info);
        }
        return infos;
    }
}
