/*
 * Crops a Glide-loaded bitmap to a circle whose diameter is the shorter side of the source,
 * ignoring the requested output size. transform hands the source to cropToCircle, which cuts out
 * the centred square. It then paints that square through a clamped shader as an anti-aliased disc
 * on an ARGB_8888 bitmap, taken from Glide's pool when one is free.
 */
package com.telnero.ecard.view.cards.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleCrop extends BitmapTransformation {

	public CircleCrop(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
			int outWidth, int outHeight) {
		return cropToCircle(pool, toTransform);
	}

	@Override
	public String getId() {
		// Glide uses this id in its cache key, so every instance counts as the same
		// transformation.
		return getClass().getName();
	}

	private static Bitmap cropToCircle(BitmapPool pool, Bitmap source) {
		if (source == null)
			return null;

		int size = Math.min(source.getWidth(), source.getHeight());
		// Centres the square: a 400x300 source gives size 300, x 50 and y 0.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

		Bitmap result = pool.get(size, size,
				Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(size, size,
					Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		return result;
	}
}
