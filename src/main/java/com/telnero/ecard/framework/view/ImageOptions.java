/*
 * Builds Universal Image Loader display options that cache in memory and on disk, decode to
 * RGB_565 with power-of-two downsampling, and show one given drawable while loading, on failure
 * and for an empty URI.
 */
package com.telnero.ecard.framework.view;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class ImageOptions {

	public static DisplayImageOptions.Builder create(int drawableId) {
		return new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showImageOnLoading(drawableId)
		.showImageOnFail(drawableId)
		.showImageForEmptyUri(drawableId);
	}
}
