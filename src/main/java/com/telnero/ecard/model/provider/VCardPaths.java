/*
 * Holds one path, "vcard", as a single-entry public array.
 */
package com.telnero.ecard.model.provider;

public class VCardPaths {
    public static final String[] PATHS = new String[] { "vcard" };
}
