package com.telnero.ecard.framework.util;

/**
 * Splits a full name into surname and given name. A name written in Han characters starts with
 * its one-character surname; a name with spaces ends with its surname.
 */
public class SurnameSplitter {
    private String surname = "";
    private String givenName = "";

    public SurnameSplitter(String name) {
        if (name == null) {
            return;
        }
        String full = name.trim();
        if (full.isEmpty()) {
            return;
        }
        int space = full.lastIndexOf(' ');
        if (space > 0) {
            surname = full.substring(space + 1).trim();
            givenName = full.substring(0, space).trim();
            return;
        }
        if (!isHan(full.charAt(0)) || full.length() == 1) {
            givenName = full;
            return;
        }
        surname = full.substring(0, 1);
        givenName = full.substring(1);
    }

    private static boolean isHan(char c) {
        return c >= '\u4e00' && c <= '\u9fa5';
    }

    public String getSurname() {
        return surname;
    }

    public String getGivenName() {
        return givenName;
    }
}
