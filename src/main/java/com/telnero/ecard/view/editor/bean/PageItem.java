/*
 * Holds a label, a bitmap and an integer index for one page entry, with plain getters and setters
 * and no checks.
 */
package com.telnero.ecard.view.editor.bean;

import android.graphics.Bitmap;

public class PageItem {
	private String label;
	private Bitmap bitmap;
	private int index;
	
	public String getLabel() {
		return label;
	}
	public void setIndex(int index2) {
		this.index = index2;		
	}
	public void setBitmap(Bitmap icon) {
		this.bitmap = icon;		
	}
	public void setLabel(String name) {
		this.label= name;		
	}
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	public int getIndex() {
		return index;
	}
	
}
