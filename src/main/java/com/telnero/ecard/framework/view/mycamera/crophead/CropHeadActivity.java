/*
 * Shows a picture from the camera, the gallery or a scanned card inside the crop layout, saves the
 * framed part as a PNG-encoded file and returns its path to the caller. onCreate reads the launch
 * flags, then calls loadImage, which picks the source path, decodes it at reduced size, rotates or
 * flips camera shots and sets the frame ratio. cropAndSave is reached from the title bar's confirm
 * button or the use button. It chooses the target size and file path and hands the clipped bitmap
 * to saveBitmap. onActivityResult clears the source fields and runs loadImage again with a newly
 * returned picture.
 */
package com.telnero.ecard.framework.view.mycamera.crophead;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.mycamera.CameraActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.editor.render.CardFileUtil;
import com.telnero.ecard.view.scan.activity.CSMainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CropHeadActivity extends Activity implements View.OnClickListener {
	private ClipImageLayout clipLayout;
	private SimpleTitleBar titleBar;
	private Bitmap originalBitmap;
	private Intent intent;
	private String cropImagePath;
	/**
	 * Read from the BitmapPath extra; besides being the last-choice source, its last path segment
	 * names the output files in cropAndSave.
	 */
	private String bitmapPath;
	private boolean isCamera;
	private boolean isFrontCamera;
	private String backImageUrl;
	private String cardPath;
	private String cameraPath;
	private String galleryPath;
	private LinearLayout remakeLayout;
	private TextView remakeText;
	private LinearLayout usedLayout;
	private Bitmap rotatedBitmap;
	/**
	 * Used only for its two directory path helpers in loadImage.
	 */
	private CameraActivity cameraHelper = new CameraActivity();
	/**
	 * Frame width-to-height ratio; stays 1 (square) unless a change_background extra is present.
	 */
	private float ratio = 1.0f;
	private String outputPath;
	private boolean isFromGarry;
	private boolean isEditorBg;
	private boolean isEditorMinpic;
	private boolean saveSuccess;
	private RelativeLayout cropLayout;
	private Bitmap flipVertically(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap a = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(a);
		Matrix m = new Matrix();
		// Scaling y by -1 mirrors the picture top to bottom; b keeps the w x h size, and drawing
		// it into a gives a new bitmap while the input's pixels are left unchanged.
		m.postScale(1, -1); 
		Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
		canvas.drawBitmap(b, new Rect(0,0, b.getWidth(), b.getHeight()), new Rect(0, 0, w, h), null);
		return a;
	}

	/**
	 * Taken from the orientation extra; loadImage only checks whether it equals 2.
	 */
	private int orientation = 0;
	private static Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {
		// Zero degrees or a null bitmap returns the argument itself, so callers may get back the
		// same instance.
		if(orientationDegree == 0 || null == bitmap) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		// Rotation is about the centre, and createBitmap sizes the output to the rotated bounds,
		// so 90 degrees turns a 4000 x 3000 bitmap into 3000 x 4000.
		matrix.setRotate(orientationDegree, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
		// 内存不足时返回原图
		Bitmap bm = bitmap;
		try {
			// If memory runs out, the empty catch leaves bm as the unrotated input.
			bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}

		return bm;

	}

	private void initViews() {
		remakeLayout = (LinearLayout) findViewById(R.id.pic_remake_linear);
		remakeText = (TextView) findViewById(R.id.pic_remake);
		// For gallery pictures the retake row is hidden; its click listener is still attached
		// below.
		if (isFromGarry) {//来自于相册时的处理
			remakeLayout.setVisibility(View.GONE);
		}
		remakeLayout.setOnClickListener(this);
		usedLayout = (LinearLayout) findViewById(R.id.pic_used_linear);
		usedLayout.setOnClickListener(this);
	}

	private boolean saveBitmap(Bitmap tempBitmap, String path, float width, float highth) {
		BufferedOutputStream bos = null;
		Bitmap bitmap = null;
		// A null bitmap or path returns false without touching any file.
		if (tempBitmap != null && path != null) {
			File file = new File(path);
			Logger.debug("CropHeadActivity","picture   path--"+ path);
			// 如果已经存在相同的图片文件先删除掉
			if (file.exists()) {
				Logger.debug("CropHeadActivity", "myCaptureFile.exists()  \uff1a" + file.exists());
				file.delete();
			}else {
				Logger.debug("CropHeadActivity", "myCaptureFile.exists()  \uff1a" + file.exists());
			}
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file));
				// The scale factors map the bitmap onto the requested size. For example, a 640 x
				// 640 crop saved at 500 x 500 uses 500/640 = 0.78125 on each axis, while passing
				// the bitmap's own size gives 1 and keeps it as is.
				float scaleWidth = width
						/ tempBitmap.getWidth();
				float scaleHeight = highth
						/ tempBitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				bitmap = Bitmap.createBitmap(tempBitmap, 0, 0,
						tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
				bos.flush();
				bos.close();
				// Clearing bos after closing stops the finally block from flushing and closing it
				// a second time.
				bos = null;
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Logger.debug("CropHeadActivity", "FileNotFoundException  :  " + e.getMessage());
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (bos != null) {
						bos.flush();
						bos.close();

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Both bitmaps are recycled whatever the outcome, so the caller's bitmap cannot be
				// drawn after this call.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				if (tempBitmap != null && !tempBitmap.isRecycled()) {
					tempBitmap.recycle();
				}
			}
		} else {
			return false;
		}
	}

	private void loadImage() {
		cameraPath = cameraHelper.getAppDirPath(this);//拍照的文件夹路径
		galleryPath = cameraHelper.getPicDirPath(this);//从图库的文件夹路径
		File cameraFile = new File(cameraPath);//添加拍照的文件夹在CE的目录下
		// Both folders are created if absent before any file is read or written there.
		if (!cameraFile.exists()) {
			cameraFile.mkdirs();
			Logger.debug("CropHeadActivity", "create cameraFile");
		}
		File galleryFile = new File(galleryPath);//添加从图库的文件夹在CE的目录下
		if (!galleryFile.exists()) {
			galleryFile.mkdirs();
			Logger.debug("CropHeadActivity", "create galleryFile");
		}
		// 将图库或拍照传递的图片 进行裁剪
		bitmapPath = getIntent().getStringExtra("BitmapPath");
		// Source priority is a scanned card path first, then an imported image, then the
		// BitmapPath extra; if all are empty, cropImagePath keeps its earlier value.
		if (!TextUtils.isEmpty(cardPath)) {
			cropImagePath = cardPath;
		} else if (!TextUtils.isEmpty(backImageUrl)) {
			cropImagePath = backImageUrl;
		} else if (!TextUtils.isEmpty(bitmapPath)) {
			cropImagePath = bitmapPath;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// The first decode only fills outWidth and outHeight; the second decodes pixels with the
		// computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cropImagePath, options);
		// The target is half the source size, so 4000 x 3000 asks for 2000 x 1500, both ratios
		// round to 2, and the picture is decoded at about 2000 x 1500.
		options.inSampleSize = calculateInSampleSize(options,
				options.outWidth / 2, options.outHeight / 2);
		options.inJustDecodeBounds = false;
		originalBitmap = BitmapFactory.decodeFile(cropImagePath, options);
		Logger.info("CropHeadActivity", "Intent \uff1a " + isCamera + "---"
				+ isFrontCamera + "---" + cropImagePath);
		if (isCamera) {
			if (!isFrontCamera) {
				// A back-camera shot is turned 90 degrees except when orientation is 2 and the
				// picture is for a background or head. In that case 360 degrees, being non-zero,
				// still produces an unrotated copy.
				if (orientation == 2 && (intent.getBooleanExtra("change_background", false) || intent.getBooleanExtra("set_head", false))) {
					Logger.info("CropHeadActivity", "change camaraOrientation= " + orientation);
					rotatedBitmap = rotateBitmap(originalBitmap, 360);
				} else {
					rotatedBitmap = rotateBitmap(originalBitmap, 90);
				}

			} else {
				// Front-camera shots are turned 90 degrees and then mirrored top to bottom.
				rotatedBitmap = rotateBitmap(originalBitmap, 90);
				rotatedBitmap = flipVertically(rotatedBitmap);
			}
			BitmapDrawable drawable = new BitmapDrawable(rotatedBitmap);
			clipLayout.setImage(drawable);

		} else {
			BitmapDrawable drawable = new BitmapDrawable(originalBitmap);
			clipLayout.setImage(drawable);
		}
		if(null != intent && intent.hasExtra("change_background")) {
			// Background crops use a 5:3 frame, so a 900 px wide frame is 540 px tall.
			ratio = 5.0f/3;
			if(null != clipLayout) {
				clipLayout.setWHRatio(ratio);
			}
		}
		if(null != intent && intent.hasExtra("ecard_id")) {
			// -1 is the default for a missing id; it leaves backgroundPath null and sends
			// cropAndSave down the ordinary save path.
			long id = intent.getLongExtra("ecard_id", -1);
			if(id != -1) {
				backgroundPath = FileUtils2.getCardDir(id) + "background.jpg";
			}
		}
	}

	/**
	 * Set only in loadImage from the ecard_id extra and read only by the background branch of
	 * cropAndSave.
	 */
	private String backgroundPath = null;

	// 初始化Titlebar
	private void initTitleBar() {
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);

		if(null != intent && intent.hasExtra("change_background")) {
			titleBar.setTitleText(getString(R.string.ora_cropbackground));
		} else {
			titleBar.setTitleText(getString(R.string.ora_crophead_title));
		}

		titleBar.setTitleTextColor(getResources().getColor(R.color.white));

		titleBar.setLeftImage(R.drawable.ic_control_title_back);
		titleBar.setRightImage1(R.drawable.ic_control_ok);


		titleBar.setLeftClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back returns RESULT_CANCELED without saving anything.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		titleBar.setRight1ClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cropAndSave();
			}
		});


	}

	/**
	 * 裁剪并保存图片
	 */
	private void cropAndSave() {
		Bitmap bitmap = clipLayout.getClippedBitmap();
		float saveWith =0;
		float saveHightth =0;
		// Output size depends on purpose: 1280 x 720 for an editor background, 500 x 500 for an
		// editor small picture, otherwise a square of the ora_cut_head dimension in pixels.
		if(isEditorBg){
		    saveWith = 1280;
			saveHightth = 720;
		} else if (isEditorMinpic){
			saveWith = 500;
			saveHightth = 500;
	     } else {
			saveWith = getResources().getDimension(R.dimen.ora_cut_head);
			saveHightth = getResources().getDimension(R.dimen.ora_cut_head);
		}
		// The output file name is the last segment of bitmapPath, so /dir/photo.jpg gives
		// photo.jpg.
		String[] pathParaArray = bitmapPath.split("\\/");
		String filename = "";
		if (pathParaArray != null && pathParaArray.length > 0) {
			filename = pathParaArray[pathParaArray.length - 1];
			Logger.info("CropHeadActivity", "filename =" + filename);
		}

		// A background crop with a known card folder is saved at the clipped bitmap's own size,
		// giving a scale of 1; if that save fails, control falls through to the toast below.
		if (intent.hasExtra("change_background") && !TextUtils.isEmpty(backgroundPath)) {
			//保存图片
			saveSuccess = saveBitmap(bitmap, backgroundPath, bitmap.getWidth(), bitmap.getHeight());

			if (saveSuccess) {
				Intent intent = new Intent();
				intent.putExtra("change_background_path", backgroundPath);
				setResult(RESULT_OK, intent);
				finish();
			}

		} else {
			// The camera and gallery branches choose the same paths. Editor backgrounds and small
			// pictures go to the editor temp folder with a Bg_ or Minpic_ prefix, and all other
			// crops go to the fixed file in the camera folder.
			if (isCamera) {
				if(isEditorBg){
					Logger.debug("CropHeadActivity", "isEditorBg");
					outputPath = CardFileUtil.getTempDir() + "/Bg_" + filename;
				} else if(isEditorMinpic){
					Logger.debug("CropHeadActivity", "isEditorMinpic");
					outputPath = CardFileUtil.getTempDir() + "/Minpic_" + filename;
			} else {
					Logger.debug("CropHeadActivity", "else");
					// Ordinary crops always overwrite the same telnero.jpg in the camera folder.
					outputPath = cameraPath + "telnero.jpg";
				}
				saveSuccess = saveBitmap(bitmap, outputPath, saveWith, saveHightth);
				Logger.debug("CropHeadActivity", "照相机");
			} else {
				Logger.info("CropHeadActivity", "mCropPicPath =" + bitmapPath);
				Logger.info("CropHeadActivity", "mCropImagePath =" + cropImagePath);
				Logger.info("CropHeadActivity", "isEditorBg =" + isEditorBg + "//isEditorMinpic=" + isEditorMinpic);

				if (pathParaArray != null && pathParaArray.length > 0) {
					filename = pathParaArray[pathParaArray.length - 1];
					Logger.info("CropHeadActivity", "filename =" + filename);
				}
				if(isEditorBg) {
					Logger.debug("CropHeadActivity", "2222  isEditorBg");
					outputPath = CardFileUtil.getTempDir() + "/Bg_" + filename;
				} else if(isEditorMinpic) {//放在编辑器Temp文件里面
					Logger.debug("CropHeadActivity", "2222  isEditorMinpic");
					outputPath = CardFileUtil.getTempDir() + "/Minpic_" + filename;
				} else {
					Logger.debug("CropHeadActivity", "2222  else ");
					outputPath = cameraPath + "telnero.jpg";
				}
				saveSuccess = saveBitmap(bitmap, outputPath, saveWith, saveHightth);
				Logger.debug("CropHeadActivity", "图库");
			}
		}
		// On success outputPath is returned under the change_background_path key. On failure a
		// toast is shown and the screen closes without setting a result, so the caller gets the
		// default cancelled result.
		if(saveSuccess) {
			Intent intent = new Intent();
			intent.putExtra("change_background_path", outputPath);
			setResult(RESULT_OK, intent);
			finish();
			Logger.debug("CropHeadActivity", "头像裁剪保存");
		}else {
			Toast.makeText(this,"图片保存失败",Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * @param options
	 * 其实质是为原来的宽高/2后的宽高，算出一个缩放比例。
	 * @param reqWidth
	 *  最终想要的宽度的值 value/2
	 * @param reqHeight
	 *  最终想要的高度的值 value/2
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// When both sides already fit within the targets, the sample size stays 1.
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.info("CropHeadActivity", "onActivityResult  ----");
		// Only a successful result that carries data reloads; anything else leaves the current
		// picture in place.
		if (resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			// All source fields are cleared so that loadImage's priority picks the newly returned
			// picture rather than an older one.
			cropImagePath = null;
			backImageUrl = null;
			cardPath = null;
			isCamera = false;
			isFrontCamera = false;
			isFrontCamera = data.getBooleanExtra("isFrontCamera", false);
			Logger.info("CropHeadActivity", "resultCode  :" + (resultCode == RESULT_OK));
			// Imported images arrive as a list of path strings, and only the first is used.
			if (data.getBooleanExtra("import_image", false)) {
				List<String> picList = (List<String>) data
						.getSerializableExtra("imageUrl");
				if (picList != null && picList.size() > 0) {
					String picurl = picList.get(0);
					backImageUrl = picurl;
					Logger.info("CropHeadActivity", "mBackImageUrl  : "
							+ backImageUrl);
				}

			} else  {
				// Otherwise the list holds ScanResult2 entries. The first entry's getScanType()
				// value becomes cardPath, and the picture is treated as a camera shot, so
				// loadImage rotates it.
				List<ScanResult2> picList = (List<ScanResult2>) data
						.getSerializableExtra("imageUrl");
				if (picList != null && picList.size() > 0) {
					ScanResult2 cardPicInfo = picList.get(0);
					isCamera = true;// 拍照的名片

					cardPath = cardPicInfo.getScanType();
					Logger.info("CropHeadActivity", "mCropCardPath  : "+ cardPath);
				}
			}
			loadImage();

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pic_remake_linear:// 重拍
				Logger.info("CropHeadActivity", "重拍");
				cropImagePath = null;
				Intent remarkPic = new Intent();
				remarkPic.setClassName(this,
						CSMainActivity.class.getName());
				remarkPic.putExtra("isReset", true);
				// Retake ends with result code 100 and an isReset extra instead of RESULT_OK,
				// naming CSMainActivity as the target class.
				setResult(100, remarkPic);
				finish();
				break;
			case R.id.pic_used_linear:// 使用
				Logger.info("CropHeadActivity", "使用");
				cropAndSave();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_crophead);
		cropLayout = (RelativeLayout) findViewById(R.id.crop_layout);
		intent = getIntent();
		// isFromGarry must be read before initViews, which uses it to hide the retake row.
		isFromGarry =getIntent().getBooleanExtra("isFromGarry",false);

		initViews();

		initTitleBar();
		// These flags are read before loadImage, which bases its rotation and ratio choices on
		// them.
		orientation = intent.getIntExtra("orientation", 0);
		isCamera = intent.getBooleanExtra("isCamera", false);
		isFrontCamera = intent.getBooleanExtra("isFrontCamera", false);
		isEditorBg = intent.getBooleanExtra("set_editor_bg",false);
		isEditorMinpic = intent.getBooleanExtra("set_editor_minpic",false);
		Logger.info("CropHeadActivity","==========isEditorBg ="+isEditorBg+"//isEditorMinpic="+isEditorMinpic);
		// clipLayout has to be found before loadImage, which sets the image and ratio on it.
		clipLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		loadImage();
	}

}
