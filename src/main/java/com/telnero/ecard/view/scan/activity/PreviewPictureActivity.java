/*
 * Shows the session's in-memory temp image full screen with back and done controls, turned to
 * portrait when it was landscape. onCreate registers the activity in ActivityStack, then builds
 * the views before decoding the image, because initData writes into pictureView. Done sends
 * transition 8195 and starts NewCardExtendsLoadingActivity with the intent's card identifiers and
 * the session's card data list. Back and the hardware back key both set the session's reset flag,
 * remove this activity from ActivityStack and finish. Tapping the picture toggles the overlay
 * layout.
 */
package com.telnero.ecard.view.scan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.cards.activity.NewCardExtendsLoadingActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.ScanStateMachine;

import java.io.Serializable;
import java.util.List;

public class PreviewPictureActivity extends EventBusActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView doneButton;
    private ImageView pictureView;
    private View pictureLayout;
    private AppStateCache scanSession = null;
    private ScanStateMachine tracker = null;
    private Bitmap pictureBitmap = null;
    /**
     * Mirrors whether pictureLayout is visible; it starts true, and each tap on the picture flips
     * it together with the layout's visibility.
     */
    private boolean isShowing = true;
    private boolean isFrontCamera = false;

    /**
     * Copied from the launching intent in initData and passed on unchanged to
     * NewCardExtendsLoadingActivity; cardId defaults to -1 and hadSort to 0 when absent.
     */
    private long cardId;
    private int hadSort;
    private String cardServerId;

    private void initData() {

        Intent intent = getIntent();

        hadSort = intent.getIntExtra("hadSort", 0);

        cardId = intent.getLongExtra("card_id", -1);

        cardServerId = intent.getStringExtra("card_server_id");

        isFrontCamera = intent.getBooleanExtra("isFrontCamera", false);

        byte[] imageBuffer = scanSession.getTempImage();
        // With no buffer the screen finishes before pictureBitmap is set, so onDestroy finds no
        // bitmap of its own to recycle.
        if (imageBuffer == null) {
            Logger.debug("CS-PreviewPicture", "onCreate, preview image null. exit.");
            finish();
            return;
        }
        pictureBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
        // Only landscape images are turned, by -90 degrees; for example, a 1920x1080 buffer is
        // shown as 1080x1920.
        if (pictureBitmap.getHeight() < pictureBitmap.getWidth()) {
            pictureBitmap = ImageUtil.rotateBitmap(-90, pictureBitmap);
        }
        pictureView.setImageBitmap(pictureBitmap);

    }

    private void initViews() {

        pictureLayout = findViewById(R.id.preview_picture_layout);

        backButton = (ImageView) findViewById(R.id.preview_picture_back);

        pictureView = (ImageView) findViewById(R.id.preview_picture_img);

        doneButton = (TextView) findViewById(R.id.preview_picture_done);

        pictureView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.preview_picture_back:

                scanSession.setResetState(true);
                // Removed from ActivityStack before finishing, so a later ActivityStack.finishAll
                // no longer reaches this instance; onDestroy removes it again.
                ActivityStack.activities.remove(this);
                if (scanSession.getCardData() == null) {
                    finish();
                } else {
                    finish();
                }

                break;

            case R.id.preview_picture_done:

                // Done does not finish this screen; the loading activity starts on top of it. The
                // card list travels as a Serializable extra, so the list's runtime type must be
                // serializable.
                tracker.transition(8195);
                List<ScanResult2> imageUrl = scanSession.getCardData();

                Intent intent = new Intent(this, NewCardExtendsLoadingActivity.class);
                intent.putExtra("card_server_id", cardServerId);
                intent.putExtra("hadSort", hadSort);
                intent.putExtra("card_id", cardId);
                intent.putExtra("imageUrl", (Serializable) imageUrl);
                intent.putExtra("isFrontCamera", isFrontCamera);
                startActivity(intent);

                break;

            case R.id.preview_picture_img:

                if (isShowing) {
                    isShowing = false;
                    pictureLayout.setVisibility(View.GONE);
                } else {
                    isShowing = true;
                    pictureLayout.setVisibility(View.VISIBLE);
                }
                break;

            default:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview_picture);
        ActivityStack.activities.add(this);
        scanSession = AppStateCache.getInstance(this);
        tracker = ScanStateMachine.getInstance();
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("CS-PreviewPicture", "onDestroy, enter");
        super.onDestroy();
        // Removal is repeated here so that an activity finished any other way also leaves
        // ActivityStack.
        ActivityStack.activities.remove(this);

        if (pictureBitmap != null) {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }

        if (pictureView != null) {
            if (pictureView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bmpd = (BitmapDrawable) pictureView.getDrawable();
                pictureView.setBackgroundResource(0);
                if (bmpd != null) {
                    bmpd.setCallback(null);
                    bmpd.getBitmap().recycle();
                }
            }
        }
        setContentView(R.layout.activity_null_view);

        pictureView = null;
        backButton = null;
        doneButton = null;
    }

    /**
     * ********************************************
     * Key event monitoring
     * ********************************************
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Same handling as the on-screen back button; repeats from a held key go to
                // default handling.
                if (event.getRepeatCount() == 0) {

                    scanSession.setResetState(true);
                    ActivityStack.activities.remove(this);
                    finish();
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
