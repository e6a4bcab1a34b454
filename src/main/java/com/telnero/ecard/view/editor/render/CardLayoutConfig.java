/*
 * Holds one layout for the card area, shared across the app: a target aspect ratio, an available
 * size and offsets. Callers set the size and the ratio, then computeLayout fits the size to the
 * ratio for the current screen orientation, centers the result horizontally through offsetX, and
 * marks it laid out until reset.
 */
package com.telnero.ecard.view.editor.render;

import android.content.Context;
import android.content.res.Configuration;

import com.telnero.ecard.framework.BaseApplication;

public class CardLayoutConfig {
    public int width;
    public int height = 0;
    private float ratioWidth;
    private float ratioHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;

    private boolean laidOut = false;
    private static CardLayoutConfig instance;

    private CardLayoutConfig() {
    }

    /**
     * Creates the shared instance on first use; later calls return the same object.
     */
    public static CardLayoutConfig getInstance() {
        if (instance == null) {
            synchronized (CardLayoutConfig.class) {
                if (instance == null) {
                    instance = new CardLayoutConfig();
                }
            }
        }
        return instance;
    }

    public void setRatio(float width, float height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stores half of each value, so passing the total free space gives the margin on one side; for
     * example, 200 gives an offsetX of 100.
     */
    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX / 2;
        this.offsetY = offsetY / 2;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** 按屏幕方向和宽高比重新计算尺寸与水平偏移 */
    public void computeLayout() {
        // The stored size serves as the bounds, so setSize and a non-zero setRatio must come
        // first. The result overwrites width and height, so calling again without setSize starts
        // from the reduced size.
        int width = this.width;
        int height = this.height;
        Context context = BaseApplication.getAppContext();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float w = ratioWidth / ratioHeight;
            // Landscape keeps the full width and derives the height when it fits. For example,
            // 1200 at 5:3 gives 720. Otherwise the height is capped and the width derived.
            height = (int) (this.width / w);
            if (height >= this.height) {
                height = this.height;
                width = (int) (w * height);
            }
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait derives the height from the full width; for example, a width of 720 at 5:3
            // gives 432. If that reaches the available height, the height is capped and the width
            // is derived from it.
            height = (int) (ratioHeight / ratioWidth * width);
            if (height >= this.height) {
                float w = ratioWidth / ratioHeight;

                height = this.height;
                width = (int) (w * height);
            }
        }

        // Centers the fitted width inside the original one; for example, an available width of
        // 1280 and a fitted width of 1200 give an offsetX of 40. offsetY is set to 0 here,
        // replacing any value from setOffset. In an undefined orientation the size stays unchanged
        // and offsetX is 0.
        offsetX = (this.width - width) / 2;
        offsetY = 0;
        this.width = width;
        this.height = height;
        laidOut = true;
    }

    public boolean isLaidOut() {
        return laidOut;
    }

    /**
     * Clears only the flag; the size, ratio and offsets keep their values.
     */
    public void reset() {
        laidOut = false;
    }
}
