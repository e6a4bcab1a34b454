/*
 * Activity base holding a private map from string keys to soft-referenced bitmaps, a public
 * Handler and a fixed log tag.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCacheActivity extends Activity {

    private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
    public Handler handler = new Handler();

    public final String cacheTag = "BitmapCache";

}
