/*
 * Plain mutable holder for a card's width, height, start point and front flag; unlike the other
 * entities it has no ID and does not implement Serializable.
 */
package com.telnero.ecard.view.editor.entity;

public class CardPositionEntity {
    public int mWidth;
    public int mHeight;
    public int mStart_x;
    public int mStart_y;
    public boolean mIsFront;

    /**
     * The no-argument constructor leaves every number at zero and mIsFront false.
     */
    public CardPositionEntity(){}

    public CardPositionEntity(int width, int height, int start_x, int start_y, boolean isFront){
        mWidth = width;
        mHeight = height;
        mStart_x = start_x;
        mStart_y = start_y;
        mIsFront = isFront;
    }

    @Override
    public String toString() {
        return "CardPositionEntity{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mStart_x=" + mStart_x +
                ", mStart_y=" + mStart_y +
                ", mIsFront=" + mIsFront +
                '}';
    }
}
