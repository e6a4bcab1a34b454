/*
 * Layers a zoomable image view under a crop mask that covers the same area. Padding, ratio and
 * image settings are forwarded to the views that use them, so the frame the mask draws matches the
 * region the image view crops. The cropped picture is read back from the image view alone.
 */
package com.telnero.ecard.framework.view.mycamera.crophead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout
{
	private ZoomImageView imageView;
	private CropMaskView maskView;

	private int imagePadding = 0;
	private int maskPadding = 50;
	public ClipImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		imageView = new ZoomImageView(context);
		maskView = new CropMaskView(context);

		RelativeLayout.LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.getDrawable();

		// Children draw in the order they are added, so the mask, added second, shades over the
		// image.
		this.addView(imageView, lp);
		this.addView(maskView, lp);

		// 计算padding的px

		imagePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imagePadding, getResources().getDisplayMetrics());
		// The 50 dp default becomes pixels here, for example 100 px at a density of 2, and that
		// pixel value is what both views receive.
		maskPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maskPadding, getResources().getDisplayMetrics());

		imageView.setHorizontalPadding(maskPadding);
		maskView.setHorizontalPadding(maskPadding);
	}

	/**
	 * 对外公布裁剪后的图片
	 */
	public Bitmap getClippedBitmap()
	{
		return imageView.getCroppedBitmap();
	}

	/**
	 * 对外公布设置边距的方法
	 * 
	 * @param horizontalPadding
	 */
	public void setHorizontalPadding(int horizontalPadding)
	{
		// Unlike the constructor's default, this value reaches both views as pixels without any dp
		// conversion.
		this.imagePadding = horizontalPadding;
		this.maskPadding = horizontalPadding;
		imageView.setHorizontalPadding(horizontalPadding);
		maskView.setHorizontalPadding(horizontalPadding);
	}


	public void setImage(Drawable drawable)
	{
		imageView.setImageDrawable(drawable);
	}

	/*
	 * 设置裁剪框的宽高比
	 */
	public void setWHRatio(float widthHeightRatio)
	{
		// Both views take the same ratio so the mask's frame matches the area the image view
		// crops.
		imageView.setWhRatio(widthHeightRatio);
		maskView.setWhRatio(widthHeightRatio);
	}

}
