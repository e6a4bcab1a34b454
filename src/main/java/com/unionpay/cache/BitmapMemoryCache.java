/*
 * Memory cache that maps string keys to bitmaps held through soft references, in a LinkedHashMap
 * that never keeps more than 30 entries. Soft references let the garbage collector reclaim a
 * bitmap under memory pressure, so a stored key can later yield a cleared reference.
 */
package com.unionpay.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapMemoryCache {
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;

    public BitmapMemoryCache() {
        bitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
                final int size_threshold = 30;
                return size() > size_threshold;
            }
        };
    }
}
