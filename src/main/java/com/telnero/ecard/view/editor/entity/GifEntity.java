/*
 * Holds the card's background image box, two image paths and a repeat mode, and reports object tag
 * 3.
 */
package com.telnero.ecard.view.editor.entity;

import com.telnero.ecard.view.editor.constant.CardJsonUtil;

/**
 * 卡片背景里的图片数据实体
 */
public class GifEntity extends BaseEntity {

	/**
	 * 图片宽高
	 */
	public float WIDTH = CardJsonUtil.DESIGN_WIDTH;
	/**
	 * Like WIDTH, this defaults to the design size from CardJsonUtil, while the offsets below
	 * start at 100.
	 */
	public float HEIGHT = CardJsonUtil.DESIGN_HEIGHT;
	public float MINX = 100;
	public float MINY = 100;
	/**
	 * 图片显示在本地中的路径
	 */
	public String LABEL = "";
	/**
	 * 图片的服务器地址
	 */

	public String PHOTO = "";
	/**
	 * 图片重复模式 0 1   0无重复
	 */
	public int REPEAT = 0;

	@Override
	public int getObjectTag() {
		return 3;
	}

	@Override
    public String toString() {
        return "GifEntity [WIDTH=" + this.WIDTH + ", HEIGHT=" + this.HEIGHT + ", ID=" + this.ID
                + ", REPEAT=" + this.REPEAT + ", MINX=" + this.MINX + ", MINY="
                + this.MINY + ", LABEL=" + this.LABEL + ", PHOTO=" + this.PHOTO + "]";
    }
	public GifEntity() {
	}
	/**
	 * Copies every field including ID, so the copy and its source share one ID; a null source
	 * throws NullPointerException.
	 */
	public GifEntity(final GifEntity gif) {
		this(gif.ID, gif.WIDTH, gif.HEIGHT, gif.MINX, gif.MINY,
                gif.LABEL, gif.PHOTO, gif.REPEAT);
	}

	/**
	 * Passing id to super replaces the random UUID that BaseEntity's field initializer generated.
	 */
	public GifEntity(final String id, final float width, final float height, final float minx,
                     final float miny, final String label, final String photo,
                     final int repeat) {
		super(id);
		this.WIDTH = width;
		this.HEIGHT = height;
		this.MINX = minx;
		this.MINY = miny;
		this.LABEL = label;
		this.PHOTO = photo;
		this.REPEAT = repeat;
	}
}
