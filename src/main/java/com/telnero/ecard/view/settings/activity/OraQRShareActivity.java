/*
 * Shows a QR code for the app download page on a settings screen. onCreate sets the title bar,
 * whose back action finishes the activity, and then initViews registers the activity with the
 * shared ActivityStack. If external storage is mounted, the image is loaded from a cached JPEG, or
 * generated and saved first. onDestroy removes the activity from the stack.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.QrCodeGenerator;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.config.SettingsNetService;
import com.telnero.ecard.framework.util.DimenUtil;

import java.io.File;

public class OraQRShareActivity extends SettingsBaseActivity {

	private ActivityStack lifecycleManager;

	private ImageView qrImageView;

	/**
	 * Relative to getExternalFilesDir(null) and joined to it by string concatenation, so the
	 * leading separator is needed to give a path ending in /common/AboutQr/Setting_about_QR.jpg.
	 */
	public String qrImagePath = File.separator + "common" + File.separator
			+ "AboutQr" + File.separator + "Setting_about_QR.jpg";

	private SimpleTitleBar titleBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_qr_share);

		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		initViews();
	}

	/**
	 * init views
	 */
	private void initViews() {
		lifecycleManager = ActivityStack.getInstance((Context) this);
		// Paired with removeActivity in onDestroy.
		lifecycleManager.addActivity(this);

		qrImageView = (ImageView) findViewById(R.id.about_qr_image);

		// if have a sd card, write data in it
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Without mounted storage nothing is loaded and the image view keeps whatever its
			// layout sets.
			loadQrImage();
		}
	}

	private void loadQrImage() {
		String qrPath = getExternalFilesDir(null) + qrImagePath;
		String downloadUrl = SettingsNetService.DOWNLOAD_PAGE_URL;
		File qrImageFile = new File(qrPath);
		// A saved file is reused, so the code is regenerated only when the file is missing.
		if (qrImageFile.exists()) {
			qrImageView.setImageURI(Uri.parse(qrPath));
		} else {
			try {
				// Side is 60dp in pixels, e.g. 180px at density 3. If generation or saving throws,
				// the view is never updated and the error is only printed.
				Bitmap bitmap = QrCodeGenerator.createQrCode(downloadUrl, (int) DimenUtil.dpToPx(this, 60f));
				FileUtils.saveBitmap(bitmap, qrPath);
				qrImageView.setImageURI(Uri.parse(qrPath));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so the stack holds no finished activity.
		lifecycleManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
