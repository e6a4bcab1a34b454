/*
 * Serializable plain holder for one share entry: name, title, content, path, count, and selected
 * and favorite flags.
 */
package com.telnero.ecard.view.cards;

import java.io.Serializable;

public class ShareItem implements Serializable {

    public String name;
    public String title;
    public String content;
    public boolean selected;
    public int count;
    public String path;
    public boolean favorite;
}
