/*
 * Describes a text control: style settings, a ValuesBean with the displayed data, shadow settings
 * stored as strings and a rotation state, on top of ControlsEntity's box; it reports tag 2.
 */
package com.telnero.ecard.view.editor.entity;

import java.io.Serializable;

/**
 * 卡片文字信息实体
 *
 */
public class TextEntity extends ControlsEntity implements Serializable {
	/**
	 * 是否加粗
	 */
	public boolean BOLD = false;
	/**
	 * 是否为数据库字段
	 */
	public boolean LABEL = false;
	/**
	 * 是否有阴影
	 */
	public boolean SHADOW = false;
	/**
	 * 是否为初始字段 （如果是则为自动识别的字段）
	 */
	public boolean ORIGIN = false;
	/**
	 * 字体样式
	 */
	public String FONT = "IwaGGoPro-Md";
	/**
	 * 字体大小
	 */
	public float SIZE = 35;
	/**
	 * 字体颜色
	 */
	public String COLOR = "#000000";
	/**
	 * 对齐方式 (左中右)
	 */
	public String ALIGN = "LEFT";
	public int IMAGE = 0;

	/**
	 * 放置的具体数据
	 */
	public ValuesBean VALUE = new ValuesBean();

	/**
	 * The shadow color, radius and offsets are strings, empty by default, and this class never
	 * parses them.
	 */
	public String SHADOWCLOLOR = "";

	public String SHADOWRADIUS = "";

	public String SHADOWRX = "";

	public String SHADOWRY = "";


	//判别文字是否处于旋转状态
	public int DIRECT = 0;


    /**
     * Leaves out the shadow fields and DIRECT.
     */
    @Override
    public String toString() {
        return "TextEntity [BOLD=" + this.BOLD + ", LABEL=" + this.LABEL + ", SHADOW="
                + this.SHADOW + ", ORIGIN=" + this.ORIGIN + ", FONT=" + this.FONT
                + ", SIZE=" + this.SIZE + ", COLOR=" + this.COLOR + ", ALIGN=" + this.ALIGN
                + ", VALUE=" + this.VALUE + ", WIDTH=" + this.WIDTH + ", HEIGHT=" + this.HEIGHT
                + ", MINX=" + this.MINX + ", MINY=" + this.MINY + ", ROTATE=" + this.ROTATE
                + ", ID=" + this.ID + ",IMAGE =" + this.IMAGE + "]";
    }

	@Override
	public int getObjectTag() {
        return 2;
	}

	/**
	 * Keeps the field defaults, including a new empty ValuesBean for each instance, so default
	 * texts never share VALUE.
	 */
	public TextEntity() {
	}

	/**
	 * Copies every field except ORDER, which stays 0; VALUE is passed by reference, so the copy
	 * and its source share one ValuesBean and a change to its fields shows in both.
	 */
	public TextEntity(final TextEntity text) {
		this(text.ID, text.WIDTH, text.HEIGHT, text.MINX,
                text.MINY, text.ROTATE, text.BOLD,
                text.LABEL, text.SHADOW, text.ORIGIN,
                text.FONT, text.SIZE, text.COLOR,
                text.IMAGE, text.ALIGN, text.VALUE,
                text.SHADOWCLOLOR, text.SHADOWRADIUS, text.SHADOWRX,
                text.SHADOWRY, text.DIRECT);
	}

	/**
	 * The image parameter comes before align, although IMAGE is declared after ALIGN; callers must
	 * follow this parameter order.
	 */
	public TextEntity(final String id, final float width, final float height,
                      final float minx, final float miny, final int rotate,
                      final boolean bold, final boolean label,
                      final boolean shadow, final boolean origin,
                      final String font, final float size,
                      final String color, final int image, final String align,
                      final ValuesBean value, final String shadowColor,
                      final String shadowRadius, final String shadowRx,
                      final String shadowRy, final int direct) {
		super(id, width, height, minx, miny, rotate);
		this.BOLD = bold;
		this.LABEL = label;
		this.SHADOW = shadow;
		this.ORIGIN = origin;
		this.FONT = font;
		this.SIZE = size;
		this.COLOR = color;
		this.ALIGN = align;
		this.VALUE = value;
		this.IMAGE = image;
		this.SHADOWCLOLOR = shadowColor;
		this.SHADOWRADIUS = shadowRadius;
		this.SHADOWRX = shadowRx;
		this.SHADOWRY = shadowRy;
		this.DIRECT = direct;
	}

	/**
	 * Must be Serializable because TextEntity keeps one in VALUE, and Java serialization writes it
	 * along with the text.
	 */
	public static class ValuesBean implements Serializable{
		/**
		 * 文字显示顺序
		 */
		public int ORADER = 0;

		public String LABEL = "";
		public String FIELD = "";
		/**
		 * 是否可编辑 被编辑后用户自定义为true 不再进行自动替换
		 */
		public boolean VISIBLE = false;
		public String VALUE = "";

		/**
		 * TAG and ISUPDATE start at 0 and false, and no code in this class reads them except
		 * toString.
		 */
		public int TAG = 0;

		public boolean ISUPDATE = false;

		@Override
        public String toString() {
            return "ValuesBean [ORADER=" + this.ORADER + ", LABEL=" + this.LABEL + ", FIELD="
                    + this.FIELD + ", VISIBLE=" + this.VISIBLE + ", VALUE=" + this.VALUE + ", TAG="
                    + this.TAG + ", ISUPDATE=" + this.ISUPDATE + "]";
        }
	}

}
