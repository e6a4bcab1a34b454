/*
 * A Glide bitmap transformation that redraws an image with rounded corners of a set radius. If the
 * result is portrait, it turns the image a quarter turn so it comes out landscape. transform calls
 * roundCorners and then rotateBitmap, and getId gives Glide a cache key that includes the radius.
 */
package com.telnero.ecard.view.home.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {
    //圆角的大小
    private static float radius = 0f;

    public RoundedCornersTransformation(Context context, float radius) {
        super(context);
        // The field is static, so this write changes the radius that every instance draws with and
        // reports in getId.
        this.radius = radius;
    }

    private static Bitmap rotateBitmap(Bitmap inputBitmap) {
        Matrix matrix = new Matrix();
        // The negative angle turns the image 90° counter-clockwise, so width and height swap; the
        // final true argument asks for filtering while scaling.
        matrix.postRotate(-90);
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(),
                inputBitmap.getHeight(), matrix, true);
    }

    private static Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (null == source) {
            return null;
        }
        // Reuses a pooled bitmap of the same size when one is available, otherwise allocates a new
        // one; ARGB_4444 keeps an alpha channel for the corner areas.
        Bitmap target = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        if (target == null) {
            target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        // The clamped shader paints source pixels only inside the rounded rectangle, so nothing
        // from the source is drawn in the four corner areas.
        canvas.drawRoundRect(rect, radius, radius, paint);
        return target;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = roundCorners(pool, toTransform);
        // Portrait results are rotated, so the output is always at least as wide as it is tall;
        // outWidth and outHeight are not used.
        if (result.getHeight() > result.getWidth()) {
            result = rotateBitmap(result);
        }
        return result;
    }

    @Override
    public String getId() {
        // For example, radius 12.4 gives the class name followed by 12, so radii that round to the
        // same integer share a cache key.
        return getClass().getName() + Math.round(radius);
    }
}
