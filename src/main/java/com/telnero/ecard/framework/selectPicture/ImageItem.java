/*
 * Carries one picked image or video: ids, paths, a uri, selection and compression flags, a size
 * string and a bitmap. Being Serializable lets lists of it travel as intent extras, as
 * ImageFileActivity does with selectedBitmapPath.
 */
package com.telnero.ecard.framework.selectPicture;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.Serializable;

public class ImageItem implements Serializable {

	/**
	 * Starts false for every new item.
	 */
	public boolean isCompressed = false;// 是否压缩

	public String mUri;
	public boolean isSelected;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public long fileId;// 文件ID
	/**
	 * The field is transient, so a serialized copy arrives without the bitmap and this field is
	 * null.
	 */
	public transient Bitmap mBitmap;

	public String videosize;

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	/**
	 * Reads imageId, thumbnailPath, imagePath and mUri in that order, so whatever wrote the Parcel
	 * must write them in the same order.
	 */
	private ImageItem(Parcel source) {
		if (source != null) {
			imageId = source.readString();
		}
		this.thumbnailPath = source.readString();
		this.imagePath = source.readString();
		this.mUri = source.readString();
	}

	public ImageItem() {

	}

	public boolean isCompressed() {
		return isCompressed;
	}

	public void setCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getVideosize() {
		return videosize;
	}

	public void setVideosize(String videosize) {
		this.videosize = videosize;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

}
