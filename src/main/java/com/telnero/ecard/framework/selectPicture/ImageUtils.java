/*
 * Decodes image files from disk into bitmaps turned upright by their EXIF orientation. decodeFile
 * decodes at full resolution, while decodeScaled first reads only the dimensions to pick a
 * power-of-two sample size; both call readPictureDegree and then rotateBitmap when the angle is
 * nonzero. Each returns null when the path is empty, the file is missing or an IO error occurs.
 */
package com.telnero.ecard.framework.selectPicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUtils {

	/**
	 * decodeScaled treats SIZE_HD as 720x1280 bounds; any other value gives 480x480.
	 */
	public static int SIZE_MEDIUM = 200, SIZE_HD = 300, SIZE_SMALL = 100;

	/**
	 * 发现某些手机照出来的照片缩放后有角度是不对的 通过这个方法来校正 1--- Matrix.postRotate(90f)；
	 * 2--- Matrix.postRotate(180f); 3--- Matrix.postRotate(270f)；
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// The bitmap is redrawn through this matrix with filtering into a new bitmap; for 90 or
		// 270 degrees width and height swap, e.g. 4000x3000 becomes 3000x4000, and the input is
		// left to the caller.
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * @param imagePath
	 *            decodeFile-传入图片绝对路径，对图片进行角度调整
	 * 
	 * @return bitmap
	 */
	public static Bitmap decodeFile(String imagePath) {
		Bitmap rotatedBitmap = null;
		try {
			if (!TextUtils.isEmpty(imagePath)) {
				if (imagePath.startsWith("file")) {
					imagePath = imagePath.substring(7);
				}
				File imageFile = new File(imagePath);
				if ((imageFile != null) && imageFile.exists()) {
					final int degree = readPictureDegree(imagePath);
					Logger.error("ImageUtils",
							"decodeImageFile degree:" + degree);

					BufferedInputStream inputStream = new BufferedInputStream(
							new FileInputStream(new File(imagePath)));
					try {

					BitmapFactory.Options option = new BitmapFactory.Options();
					// No sampling here, so the whole image is decoded at full size.
					option.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream,
							null, option);

					if (degree != 0) {
						rotatedBitmap = rotateBitmap(degree, bitmap);
						// The rotated copy replaces the original, whose pixels are freed at once.
						bitmap.recycle();
					} else {
						rotatedBitmap = bitmap;
					}
					} finally {
						inputStream.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotatedBitmap;
	}

	/**
	 * 解析图片
	 * 
	 * @param path
	 * @param type
	 *            封面和小图
	 * @return
	 */
	public static Bitmap decodeScaled(String path, int type) {
		Bitmap rotatedBitmap = null;
		// Counts halvings, later turned into the sample size 2^n.
		int inSampleSize = 0;
		int outWidth = 480;
		int outHeight = 480;
		if (type == SIZE_HD) {// 封面
			outWidth = 720;
			outHeight = 1280;

		} else {// 小图
			outWidth = 480;
			outHeight = 480;
		}
		if (TextUtils.isEmpty(path)) {
			return rotatedBitmap;
		}
		File imageFile = new File(path);
		if ((imageFile == null) || (!imageFile.exists())) {
			return rotatedBitmap;
		}
		try {
			final int degree = readPictureDegree(path);
			BufferedInputStream inputStream = new BufferedInputStream(
					new FileInputStream(new File(path)));
			BitmapFactory.Options option = new BitmapFactory.Options();
			// This bounds-only decode fills outWidth and outHeight and returns no bitmap; the
			// stream is closed and reopened because this pass consumes it.
			option.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null,
					option);
			inputStream.close();

			// Shifts until both sides fit: a 4000x3000 photo stops at n = 3 (500x375) against
			// 720x1280, and at n = 4 (250x187) against 480x480.
			while ((((option.outWidth >> inSampleSize) > outWidth) || ((option.outHeight >> inSampleSize) > outHeight))) {
				inSampleSize++;
			}
			BufferedInputStream inputStream1;
			inputStream1 = new BufferedInputStream(new FileInputStream(
					new File(path)));
			option.inSampleSize = (int) Math.pow(2.0D, inSampleSize);
			option.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(inputStream1, null, option);
			inputStream1.close();
			if (degree != 0) {
				rotatedBitmap = rotateBitmap(degree, bitmap);
			} else {
				rotatedBitmap = bitmap;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotatedBitmap;
	}

	/**
	 * 读取图片的旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return 图片的旋转角度
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			// A missing tag reads as normal; flip and other orientation values also leave 0, as
			// does an IOException.
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.error("ImageUtils", "readPictureDegree path:" + path);
		Logger.error("ImageUtils", "readPictureDegree degree:" + degree);
		return degree;
	}
}
