/*
 * Reformats a phone number in an editable field as the user types, using libphonenumber's
 * AsYouTypeFormatter for one region. On each change, afterTextChanged feeds every non-separator
 * character into a cleared formatter again. It then replaces the whole text with the result and
 * puts the caret where the formatter remembered it. Once the user inserts or deletes a separator,
 * the before and on callbacks set skipNextFormat, and formatting stays off until the field is
 * emptied. The context constructor also reads a country-code array and starts loading area
 * prefixes on a background looper.
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.datamanager.utils.AreaCodeLoader;

import java.util.Locale;
import java.util.Set;

public class PhoneNumberFormatWatcher implements TextWatcher {
    /**
     * Set while this watcher rewrites the text itself, so the callbacks that its own replace
     * triggers do nothing.
     */
    private boolean formatting = false;

    /**
     * Area code prefixes, loaded in the background.
     */
    private Set<String> prefixSet;

    private int rangeStart;
    private int rangeEnd;

    /**
     * Once set, it stays set until afterTextChanged sees an empty field.
     */
    private boolean skipNextFormat;

    String[] countryCodes;
    private Context context;

    private AsYouTypeFormatter formatter;

    public PhoneNumberFormatWatcher(Context context, int rangeStart, int rangeEnd) {
        // Formats for the device locale's region; the context plays no part in that choice.
        this(Locale.getDefault().getCountry());

        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        this.context = context;

        countryCodes = this.context.getResources().getStringArray(R.array.login_country_code);

        loadPrefixes();
    }

    /**
     * @param countryCode the ISO 3166-1 two-letter country code that indicates the country/region
     *                    where the phone number is being entered.
     */
    public PhoneNumberFormatWatcher(String countryCode) {
        if (countryCode == null) throw new IllegalArgumentException();
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    /**
     * Feeds every non-separator character of the given text into the formatter and returns the
     * formatted result, remembering the position of the character just before the cursor.
     *
     * @param s the text containing the phone number that the user typed.
     * @param formatCursorPos the caret position in the text.
     */
    private String formatAt(CharSequence s, int formatCursorPos) {
        String formatted = null;
        formatter.clear();
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        // Feeding lags one character behind the scan, so the last non-separator at or before index
        // cursorPos is the one fed with hasCursor true. For example, in "1234" with the caret at
        // 2, cursorPos is 1 and '2' is remembered.
        int cursorPos = formatCursorPos - 1;

        for (int j = 0, len = s.length(); j < len; j++) {
            char c = s.charAt(j);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = inputDigit(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (j == cursorPos) hasCursor = true;
        }
        // Feeds the last held character, which the loop never sends. With no non-separators at
        // all, the method returns null.
        if (lastNonSeparator != 0) {
            formatted = inputDigit(lastNonSeparator, hasCursor);
        }

        return formatted;
    }

    private String inputDigit(char nonSeparator, boolean hasCursor) {
        return hasCursor ?
                formatter.inputDigitAndRememberPosition(nonSeparator) :
                formatter.inputDigit(nonSeparator);
    }

    private void resetFormatter() {
        skipNextFormat = true;
        formatter.clear();
    }

    private boolean containsSeparator(CharSequence s, int start, int count) {
        for (int i = start; i < (start + count); i++) {
            if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) return true;
        }
        return false;
    }

    // Load area prefixes.
    private void loadPrefixes() {
        Handler mBackgroundHandler = new Handler(BaseApplication.getBackgroundLooper());
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                AreaCodeLoader acl = new AreaCodeLoader();
                // The set is written from the background thread when loading finishes, and it
                // stays null until then.
                prefixSet = acl.loadAreaCodes();
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While skipping, the flag is cleared only once the field becomes empty.
        if (skipNextFormat)
            skipNextFormat = s.length() != 0;
        else if (!formatting) {
            String formatted = formatAt(s, Selection.getSelectionEnd(s));
            if (formatted != null) {
                int rememberedPos = formatter.getRememberedPosition();
                // The remembered position can run past the formatted string, so it is clamped to
                // its length.
                if (rememberedPos >= formatted.length()) rememberedPos = formatted.length();
                formatting = true;
                s.replace(0, s.length(), formatted, 0, formatted.length());
                // The caret is moved only if the text now equals the formatted string, since input
                // filters on the field may change what replace wrote.
                if (formatted.equals(s.toString())) {
                    Selection.setSelection(s, rememberedPos);
                }
                formatting = false;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
        if (formatting || skipNextFormat)
            return;

        // Deleting or replacing text that holds a separator turns formatting off, for example
        // backspacing over a space or dash.
        if (count > 0 && containsSeparator(s, start, count))
            resetFormatter();
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        if (formatting || skipNextFormat)
            return;

        // The same applies to newly inserted text, such as a dash typed by hand.
        if (count > 0 && containsSeparator(s, start, count))
            resetFormatter();
    }
}
