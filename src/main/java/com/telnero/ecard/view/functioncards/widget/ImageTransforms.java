/*
 * Holds a Glide bitmap transformation that redraws a loaded image with rounded corners. Glide
 * calls transform, which paints the source through a clamped shader into a same-size ARGB_8888
 * bitmap, taken from the pool or newly created. getId lets Glide's cache tell apart results with
 * different radii.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class ImageTransforms {
    public static class RoundedCornerTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private float radius  = 0.0f;

        /**
         * Create a new instance of the corner transformation.
         *
         * @param context   The application context.
         */
        public RoundedCornerTransformation(Context context) {
            this(context,10);
        }

        /**
         * Create a new instance of the corner transformation with a specified
         * corner radius in dp.
         *
         * @param context   The application context.
         * @param radiusDp  The radius of the corners in display-independent
         *                  pixels (dp).
         */
        public RoundedCornerTransformation(Context context, int radiusDp) {
            super(context);

            // The system display density converts dp to pixels; for example, 10dp at density 2.0
            // gives a 20px radius.
            float density = Resources.getSystem().getDisplayMetrics().density;
            radius = radiusDp * density;
        }

        private Bitmap roundBitmap(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bitmap) {
            if(bitmap == null)
                return null;

            Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The pool returns null when it holds no bitmap of that size and config, so a new one
            // is allocated.
            if (result == null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(
                    bitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
            ));
            paint.setAntiAlias(true);
            // The rectangle covers the whole source, so the output keeps the source's size and
            // only the corners are cut.
            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(),
                    bitmap.getHeight()), radius, radius, paint);
            return result;
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth,
                                   int outHeight) {
            return roundBitmap(pool,toTransform);
        }

        @Override
        public String getId() {
            // The rounded pixel radius is appended to the nested class name, so a 20px radius ends
            // the id with 20.
            return getClass().getName() + Math.round(radius);
        }
    }
}
