/*
 * Groups one card: a background template, a GIF background image, and lists of text and image
 * controls; the getters and setters hand out and take the parts directly, with no copying.
 */
package com.telnero.ecard.view.editor.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 卡片实体类  包含
 * 模板 背景图片 文字 图片
 */
public class ECardEntity implements Serializable{
	/**
	 * Calls Object.toString through super, so the output also carries the class name and hash
	 * code.
	 */
	@Override
    public String toString() {
        return "ECardEntity [TEMP=" + this.TEMP + ", TEXT=" + this.TEXT + ", IMAGE="
                + this.IMAGE + ", getClass()=" + this.getClass() + ", hashCode()="
                + this.hashCode() + ", toString()=" + super.toString() + "]";
    }
	public GifEntity GIF;
	public TempEntity TEMP;
	public ArrayList<TextEntity> TEXT;
	public ArrayList<ImageEntity> IMAGE;

	/**
	 * The default constructor gives every part a fresh, non-null empty value.
	 */
	public ECardEntity() {
		this.GIF = new GifEntity();
		this.TEMP = new TempEntity();
		this.TEXT = new ArrayList<TextEntity>();
		this.IMAGE = new ArrayList<ImageEntity>();
	}

	/**
	 * Stores the given objects and lists by reference, so changes made through the caller's
	 * references show here, and null arguments stay null.
	 */
	public ECardEntity(final TempEntity temp, final GifEntity gifEntity,
                       final ArrayList<TextEntity> text,
                       final ArrayList<ImageEntity> image) {
		super();
		this.TEMP = temp;
		this.GIF = gifEntity;
		this.TEXT = text;
		this.IMAGE = image;
	}

	public GifEntity getGIF() {
		return this.GIF;
	}

	public ArrayList<ImageEntity> getIMAGE() {
		return this.IMAGE;
	}

	public TempEntity getTEMP() {
		return this.TEMP;
	}

	public ArrayList<TextEntity> getTEXT() {
		if (this.TEXT != null)
			return this.TEXT;
		else
			return null;
	}

	public void setGIF(final GifEntity gif) {
		this.GIF = gif;
	}

	public void setIMAGE(final ArrayList<ImageEntity> image) {
		this.IMAGE = image;
	}

	public void setTEMP(final TempEntity temp) {
		this.TEMP = temp;
	}

	public void setTEXT(final ArrayList<TextEntity> text) {
		this.TEXT = text;
	}
}
