/*
 * Holds one album's name, its stated item count and its items.
 */
package com.telnero.ecard.framework.selectPicture;

import java.util.List;

public class ImageFolder{
	public String name;

	public int imageCount = 0;

	public List<ImageItem> images;
	
	public List<ImageItem> getImages() {
		return images;
	}
}
