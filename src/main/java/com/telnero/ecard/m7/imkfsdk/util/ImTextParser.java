package com.telnero.ecard.m7.imkfsdk.util;

import android.content.Context;
import android.text.SpannableString;
import android.widget.TextView;

import com.telnero.ecard.framework.view.emoticon.EmoticonUtil;

/**
 * Turns a customer-service chat text into what a TextView shows: emoticon codes become images at
 * the view's line height.
 */
public class ImTextParser {
    private static ImTextParser instance;

    public static synchronized ImTextParser getInstance() {
        if (instance == null) {
            instance = new ImTextParser();
        }
        return instance;
    }

    public SpannableString parseText(Context context, String text, TextView textView) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        int size = textView.getLineHeight();
        SpannableString withEmoticons = EmoticonUtil.insertEmoticonsScaled(context, span, size, size);
        return withEmoticons != null ? withEmoticons : span;
    }
}
