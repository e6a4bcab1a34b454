package com.telnero.ecard.view.functioncards.Utils;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Prepares a search field: one line, with the keyboard's action key as "search", so that the
 * field's key listener receives the Enter key that starts the search. It leaves the text alone
 * (setSingleLine would set it again), because callers add their text watchers first.
 */
public class EditTextUtils {

    public static void setup(EditText editText) {
        editText.setMaxLines(1);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
