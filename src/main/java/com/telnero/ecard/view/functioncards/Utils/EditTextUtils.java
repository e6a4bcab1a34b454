package com.telnero.ecard.view.functioncards.Utils;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Prepares a search field: one line, with the keyboard's action key as "search", so that the
 * field's key listener receives the Enter key that starts the search.
 */
public class EditTextUtils {

    public static void setup(EditText editText) {
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
