/*
 * Describes an image control on the card: it adds paths, a URL and an alpha to the box and
 * rotation inherited from ControlsEntity, and reports tag 1.
 */
package com.telnero.ecard.view.editor.entity;

/**
 * 卡片图片数据实体
 * 
 */
public class ImageEntity extends ControlsEntity {

	/**
	 * 图片存储路径，服务器地址或手机本地路径
	 */
	public String LABEL = "";
	/**
	 * 显示在卡片上的图片名
	 */

	public String PHOTO = "";
	public String URL = "";
	public float ALPHA = 1f;

	@Override
	public int getObjectTag() {
		return 1;
	}

	@Override
    public String toString() {
        return "ImageEntity [WIDTH=" + this.WIDTH + ", HEIGHT=" + this.HEIGHT + ", LABEL="
                + this.LABEL + ", PHOTO=" + this.PHOTO + ", MINX=" + this.MINX + ", URL="
                + this.URL + ", ALPHA=" + this.ALPHA + ", MINY=" + this.MINY + ", ID="
                + this.ID + "]";
    }

    public ImageEntity() {
	}

	/**
	 * Copies the box, rotation, paths, URL, alpha and ID; ORDER is not passed, so the copy starts
	 * at ORDER 0 with a fresh rotate cache.
	 */
	public ImageEntity(final ImageEntity image) {
		this(image.ID, image.WIDTH, image.HEIGHT, image.MINX,
                image.MINY, image.ROTATE, image.LABEL,
                image.PHOTO, image.URL, image.ALPHA);

	}

	public ImageEntity(final String id, final float width,
                       final float height, final float minx,
                       final float miny, final int rotate, final String path,
                       final String img, final String url, final float alpha) {
		// The path argument fills LABEL and img fills PHOTO.
		super(id, width, height, minx, miny, rotate);
		this.LABEL = path;
		this.PHOTO = img;
		this.URL = url;
		this.ALPHA = alpha;
	}

}
