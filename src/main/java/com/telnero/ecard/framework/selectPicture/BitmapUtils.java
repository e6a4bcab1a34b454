package com.telnero.ecard.framework.selectPicture;

import java.util.ArrayList;

/**
 * The items picked so far on one AlbumActivity.
 */
public class BitmapUtils {
    public ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
}
