/*
 * Builds and refreshes the Android views that show a card's image and text entities. Each create
 * method makes a new view, tags it with the entity ID and passes it to the matching bind method. A
 * bind method can also be called again on an existing view to re-apply the entity's data.
 * bindImage loads, scales, places and rotates a bitmap. bindText sets alignment, bold, shadows,
 * the shown string, size, colour, visibility and an optional font file in that order, so later
 * steps override earlier ones.
 */
package com.telnero.ecard.view.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.view.editor.entity.ImageEntity;
import com.telnero.ecard.view.editor.entity.TextEntity;
import com.telnero.ecard.view.editor.layout.LabelTextView;
import com.telnero.ecard.view.editor.layout.LinkImageView;

import java.io.File;

public class EntityViews {

    /**
     * Shadow colour used by the on/off shadow flag: a semi-transparent black.
     */
    private static int SHADOW_COLOR = Color.parseColor("#7C000000");

    public static LinkImageView createImageView(Context context, ImageEntity valuesBean,
                                                CardLayoutConfig layoutConfig) {
        LinkImageView imageView = new LinkImageView(context);
        imageView.setTag(valuesBean.ID);
        bindImage(context, imageView, valuesBean, layoutConfig);
        return imageView;
    }

    public static LabelTextView createTextView(Context context, TextEntity valuesBean) {
        LabelTextView textView = new LabelTextView(context);
        textView.setTag(valuesBean.ID);
        bindText(textView, valuesBean);
        return textView;
    }

    public static void bindImage(Context context, LinkImageView imageView, ImageEntity valuesBean,
                                 CardLayoutConfig layoutConfig) {
        int width = (int) valuesBean.WIDTH;
        int height = (int) valuesBean.HEIGHT;
        int minx = (int) valuesBean.MINX;
        int miny = (int) valuesBean.MINY;

        Bitmap bitmap;
        // A PHOTO value containing a slash is treated as a file path and passed to
        // decodeSampledFile with half the layout's width and height as targets. Any other value is
        // loaded by name from the thumbnail directory.
        if (valuesBean.PHOTO.contains("/")) {
            bitmap = BitmapUtil.decodeSampledFile(valuesBean.PHOTO,
                    layoutConfig.getWidth() / 2, layoutConfig.getHeight() / 2);
        } else {
            bitmap = CardFileUtil.loadBitmap(CardFileUtil.getThumbnailDir(), valuesBean.PHOTO);
        }

        // The bitmap is stretched to exactly WIDTH by HEIGHT without keeping its aspect ratio and
        // without filtering. When loading gives null, the view keeps its previous image, but
        // position and rotation are still applied.
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            imageView.setImageBitmap(bitmap);
        }

        // The params are wrap-content, so the scaled bitmap sets the view's size and only MINX and
        // MINY place it.
        LayoutParamsUtil.setPosition(imageView, minx, miny);
        imageView.setRotation(valuesBean.ROTATE);

    }

    public static void bindText(LabelTextView textView, TextEntity valuesBean) {
        // MINX and MINY are passed here as the size arguments.
        textView.setSize((int) valuesBean.MINX, (int) valuesBean.MINY);
        // Any ALIGN other than CENTER or RIGHT leaves left alignment. Vertical centring is added
        // to every case below.
        int gravity = Gravity.LEFT;
        if (valuesBean.ALIGN.equals("CENTER")) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else if (valuesBean.ALIGN.equals("RIGHT")) {
            gravity = Gravity.RIGHT;
        }
        TextEntity.ValuesBean subEntity = valuesBean.VALUE;
        String showDate = subEntity.VALUE;

        // A malformed COLOR or shadow number is printed and only that step is skipped. Any other
        // exception is only printed, and the remaining steps are skipped.
        try {
            textView.setGravity(gravity | Gravity.CENTER_VERTICAL);

            // 粗体
            applyBold(valuesBean, textView);

            // 文字阴影
            applyShadow(valuesBean.SHADOW, textView);

            // 文字动态填充
            if (!TextUtils.isEmpty(subEntity.VALUE)) {
                // Label mode is checked first, so an entity with LABEL set is never laid out
                // vertically, whatever DIRECT holds.
                String temp = subEntity.VALUE;

                //左标签的放在前面
                if (valuesBean.LABEL) {
                    // 有名称和内容
                    showDate = subEntity.LABEL + "：" + subEntity.VALUE;
                } else if (valuesBean.DIRECT == 1) {
                    //竖向排列：每个字符后换行
                    char tempChar[] = temp.toCharArray();
                    StringBuilder stringBuilder = new StringBuilder();

                    final char DIV = '\n';
                    // Each character gets a trailing newline, so "AB" becomes "A\nB\n".
                    for (int i = 0; i < tempChar.length; i++) {
                        stringBuilder.append(tempChar[i]).append(DIV);
                    }
                    showDate = stringBuilder.toString();
                } else {
                    showDate = subEntity.VALUE;
                }

                // The length limit depends on FIELD: 12 for Name, 60 with the true flag and two
                // lines for Address, and 30 for everything else. It is applied after the label
                // prefix or newlines are added, so those characters count toward it.
                if ("Name".equals(valuesBean.VALUE.FIELD)) {
                    showDate = CardRenderer.ellipsizeText(showDate, 12, false);
                } else if ("Address".equals(valuesBean.VALUE.FIELD)) {
                    showDate = CardRenderer.ellipsizeText(showDate, 60, true);
                    textView.setSingleLine(false);
                    textView.setLines(2);
                } else {
                    showDate = CardRenderer.ellipsizeText(showDate, 30, false);
                }
                textView.setText(showDate);
            }

            // The size is in raw pixels, not scaled sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valuesBean.SIZE);
            try {
                // Only a malformed COLOR is caught here; the remaining steps still run.
                textView.setTextColor(Color.parseColor(valuesBean.COLOR));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }


            // GONE removes the view from layout instead of only hiding it.
            if (subEntity.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }


            try {
                // A blank or zero radius falls back to 1.0, so "0" gives 1.0 and "2.5" gives 2.5.
                // Blank offsets become 0, and a blank colour becomes fully transparent white. When
                // all four values parse, this layer replaces the one set by applyShadow.
                float shadowRadius = (!"".equals(valuesBean.SHADOWRADIUS)) && (0 != Float.parseFloat(valuesBean.SHADOWRADIUS)) ? Float.parseFloat(valuesBean.SHADOWRADIUS) : 1.0f;
                float shadowRx = !"".equals(valuesBean.SHADOWRX) ? Float.parseFloat(valuesBean.SHADOWRX) : 0.0f;
                float shadowRy = !"".equals(valuesBean.SHADOWRY) ? Float.parseFloat(valuesBean.SHADOWRY) : 0.0f;
                int shadowColor = Color.parseColor(!"".equals(valuesBean.SHADOWCLOLOR) ? valuesBean.SHADOWCLOLOR : "#00FFFFFF");

                //Shadow
                textView.setShadowLayer(shadowRadius, shadowRx, shadowRy, shadowColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            //加载字体
            if (!valuesBean.FONT.equals("")) {
                Typeface typeface = null;
                // The font is looked for as FONT plus .ttf in the base directory. If the file is
                // missing, the typeface set by applyBold stays; a loaded font replaces it.
                File file = new File(CardFileUtil.getBaseDir() + "/" + valuesBean.FONT + ".ttf");
                if (file.exists()) {
                    typeface = Typeface.createFromFile(file);
                }
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning shadows off sets a zero radius, which removes any earlier shadow layer from the
     * view.
     */
    private static void applyShadow(boolean shadow, TextView textView) {

        if (shadow) {
            textView.setShadowLayer(5.f, 3.f, 3.f, SHADOW_COLOR);
        } else {
            textView.setShadowLayer(0.f, 0.f, 0.f, SHADOW_COLOR);
        }

    }

    /**
     * Bold sets or clears both the default typeface style and the fake-bold paint flag, so
     * re-binding a view that was bold resets it fully.
     */
    private static void applyBold(TextEntity textEntity, TextView textView) {
        if (textEntity.BOLD) {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.getPaint().setFakeBoldText(true);
        } else {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textView.getPaint().setFakeBoldText(false);
        }
    }

}
