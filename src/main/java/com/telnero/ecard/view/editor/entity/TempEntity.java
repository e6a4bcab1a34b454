/*
 * Describes the card background template: fill type, color and image, avatar settings, name,
 * description, card size, orientation and a tone hint, and reports object tag 0.
 */
package com.telnero.ecard.view.editor.entity;

import com.telnero.ecard.view.editor.constant.CardJsonUtil;

/**
 * 卡片背景实体数据
 */
public class TempEntity extends BaseEntity {

	/**
	 * 模板背景：
	 * 0纯色  1素材图颜色      1仅是背景不可编辑  
	 */
	public int BGTYPE = 0;
	/**
	 * 模板背景：
	 * 模板背景的颜色
	 */
	public String BGCOLOR = "#ffffff";
	/**
	 * 模板背景：
	 * 模板背景图片
	 */
	public String BGURL = "";
	/**
	 * 头像地址
	 */
	public String PHOTOURL = "";
	/**
	 * 头像模糊度
	 */
	public String PHOTOFUZZY = "";

	/**
	 * 头像轮廓
	 */
	public String PHOTOLIGHT = "";
	/**
	 * 头像透明度
	 */
	public String PHOTOALPHA = "";
	/**
	 *  1灰度 0色彩
	 */
	public int FILTER = 0;
	/**
	 * 名片名字
	 */
	public String NAME = "";
	/**
	 * 名片描述
	 */
	public String DESCRIPTION = "";
	/**
	 * 卡片透明度
	 */
	public float ALPHA = 1f;
	/**
	 * 卡片宽高
	 */
	public float WIDTH = CardJsonUtil.DESIGN_WIDTH;
	/**
	 * Like WIDTH, this defaults to CardJsonUtil's design size, the same defaults GifEntity uses.
	 */
	public float HEIGHT = CardJsonUtil.DESIGN_HEIGHT;
	/**
	 * 卡片方向
	 */
	public int TEMPORI = 0;

	/**
	 * 判断色调 用以区分文字的颜色
	 * 0  浅色(文字黑色)
	 * 1  深色(文字白色)
	 * 2 中间(背景过渡图片文字白色)
	 */
	public int ASSISTIVECOLOR = 0;

	/**
	 * Keeps the field defaults: BGTYPE 0, a white BGCOLOR, ALPHA 1 and a fresh random ID.
	 */
	public TempEntity() {
	}

	/**
	 * Leaves out the avatar fields, FILTER and ASSISTIVECOLOR, so two different templates can
	 * print the same.
	 */
	@Override
    public String toString() {
        return "TempEntity [BGTYPE=" + this.BGTYPE + ", BGCOLOR=" + this.BGCOLOR + ", BGURL="
                + this.BGURL + ", NAME=" + this.NAME + ", DESCRIPTION=" + this.DESCRIPTION
                + ", ALPHA=" + this.ALPHA + ", WIDTH=" + this.WIDTH + ", HEIGHT=" + this.HEIGHT
                + ", TEMPORI=" + this.TEMPORI + ", ID=" + this.ID + "]";
    }

    @Override
    public int getObjectTag() {
		return 0;
	}

	/**
	 * Copies all sixteen values including ID; a null source throws NullPointerException.
	 */
	public TempEntity(final TempEntity temp) {
		this(temp.ID, temp.BGTYPE, temp.BGCOLOR,
                temp.BGURL, temp.NAME, temp.DESCRIPTION,
                temp.ALPHA, temp.WIDTH, temp.HEIGHT,
                temp.TEMPORI, temp.PHOTOURL, temp.PHOTOALPHA,
                temp.PHOTOFUZZY, temp.PHOTOLIGHT, temp.FILTER,
                temp.ASSISTIVECOLOR);
	}

	/**
	 * The parameters follow a different order from the fields: photo alpha comes before fuzziness
	 * and light, and ori fills TEMPORI, so callers must follow this list, not the order of the
	 * declarations.
	 */
	public TempEntity(final String id, final int bgType, final String bgColor, final String bgUrl,
                      final String name, final String description,
                      final float alpha, final float width, final float height,
                      final int ori, final String photoUrl, final String photoAlpha,
                      final String photofuzzy, final String photoLight,
                      final int filter, final int assistivecolor) {
		super(id);
		this.BGTYPE = bgType;
		this.BGCOLOR = bgColor;
		this.BGURL = bgUrl;
		this.NAME = name;
		this.DESCRIPTION = description;
		this.ALPHA = alpha;
		this.WIDTH = width;
		this.HEIGHT = height;
		this.TEMPORI = ori;
		this.PHOTOURL = photoUrl;
		this.PHOTOALPHA = photoAlpha;
		this.PHOTOFUZZY = photofuzzy;
		this.PHOTOLIGHT = photoLight;
		this.FILTER = filter;
		this.ASSISTIVECOLOR = assistivecolor;
	}
}
