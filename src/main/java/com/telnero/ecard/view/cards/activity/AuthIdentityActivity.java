/*
 * Uploads a photo of a card or of a badge for manual identity checking, then marks the card
 * locally and reports back to the caller. The card arrives in the intent, either serialized or as
 * a server id looked up through MyCardModel. Tapping the card or badge image records which one is
 * being proven in actionType and opens a camera-or-album menu. onActivityResult stores the
 * returned path, shows a preview and reveals the commit button. commitAuth posts the server id and
 * image through CardExtensionApi; status 0 opens a dialog whose OK sets card type 3, saves the
 * card and closes the screen.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.gridpager.AppInfo;
import com.telnero.ecard.framework.view.gridpager.AppMenuPopupWindow;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.api.CardExtensionApi;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.scan.activity.CSMainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthIdentityActivity extends EventBusActivity implements View.OnClickListener{

    private SimpleTitleBar titleBar;
    private ImageView cardImageView;
    private ImageView badgeImageView;
    private LinearLayout authLayout;
    private LinearLayout photoSelectLayout;
    private ImageView selectedImageView;
    private Button commitButton;
    private TextView changePhotoView;

    /**
     * 3 after the card image is tapped, 4 after the badge image; commitAuth uses it to pick the
     * upload field name, and with 0 no image is attached.
     */
    public int actionType = 0;

    private CardInfo card;
    /**
     * Path from the album picker (request code 2); once compression runs it points at the
     * compressed copy instead.
     */
    private String pickedPhotoPath;
    /**
     * Path returned by CSMainActivity (request code 1); storing a new one clears pickedPhotoPath.
     */
    private String albumPhotoPath;
    private List<AppInfo> menuItems;
    private AppMenuPopupWindow popupMenu;
    /**
     * Stays 0 unless the card was found by server id; returnResult sends nothing while it is 0.
     */
    private long messageId = 0;
    /**
     * Set only when the server answers with status 0; returnResult requires it.
     */
    private boolean committed = false;

    private MyCardModel cardDao;
    private OraDialog loadingDialog;

    /**
     * Caches previews on disk and in memory, scales them exactly to the view, decodes as RGB_565
     * and honours EXIF orientation.
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    ImageLoader imageLoader = ImageLoader.getInstance();

    private void bindClickListeners() {
        cardImageView.setOnClickListener(this);
        badgeImageView.setOnClickListener(this);
        changePhotoView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    private void initViews() {
        initTitleBar();

        cardImageView = (ImageView) findViewById(R.id.iv_card_auth);
        badgeImageView = (ImageView) findViewById(R.id.iv_badge_auth);
        authLayout = (LinearLayout) findViewById(R.id.auth_layout);
        photoSelectLayout = (LinearLayout) findViewById(R.id.photo_select_layout);
        selectedImageView = (ImageView) findViewById(R.id.iv_selete_image);
        commitButton = (Button) findViewById(R.id.bt_commit);
        changePhotoView = (TextView) findViewById(R.id.tv_change_photo);
    }

    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.ic_back);
        titleBar.setLeftClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result is set before finish so the caller receives it.
                        returnResult();
                        finish();
                    }
                }
        );
        titleBar.setTitleText("身份认证");
    }

    private void readIntentCard() {
        Intent data = getIntent();
        // A serialized card wins over a server id. With neither extra the screen finishes, though
        // onCreate still goes on to bind the click listeners.
        if (data.hasExtra("card_bean")) {
            card = (CardInfo) data.getSerializableExtra("card_bean");
        }
        else if (data.hasExtra("card_server_id")) {
            String cardServerId = data.getStringExtra("card_server_id");
            // Only this branch reads a message id, so only screens opened by server id can return
            // a result.
            card = new MyCardModel(this).findCardByServerId(cardServerId);
            messageId = data.getLongExtra("key_data_message_id", 0L);
        }
        else {
            finish();
        }
    }

    private void showLoading() {
        // Built once and reused on later commits; being non-cancelable, back does not close it
        // while the request runs.
        if (loadingDialog == null) {
            loadingDialog = new OraDialog.Builder(this)
                    .setProgress(true).create(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds a multipart request from the card's server id plus an image under a field name chosen
     * by actionType, then posts it. The loading dialog stays up until one of the callbacks below
     * runs.
     */
    private void commitAuth() {
        showLoading();
        RequestParams params = new RequestParams();
        params.put("vcardid", card.getServerId());
        try {
            // A new camera photo clears the gallery path. When both are set, the later put under
            // the same key wins, so the gallery photo takes precedence over the camera one.
            if (actionType == 3) {
                if (!TextUtils.isEmpty(albumPhotoPath)) {
                    params.put("picturecard", new File(albumPhotoPath));
                }
                if (!TextUtils.isEmpty(pickedPhotoPath)) {
                    params.put("picturecard", new File(pickedPhotoPath));
                }
            }

            if (actionType == 4) {
                if (!TextUtils.isEmpty(albumPhotoPath)) {
                    params.put("picturework", new File(albumPhotoPath));
                }
                if (!TextUtils.isEmpty(pickedPhotoPath)) {
                    params.put("picturework", new File(pickedPhotoPath));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        CardExtensionApi.setCertification(this, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                hideLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                hideLoading();
                try {
                    // Success is decided by head.status in the JSON body, not by the HTTP code;
                    // any status other than 0 just hides the dialog and tells the user nothing.
                    if (Integer.parseInt(response.getJSONObject("head").getString("status")) == 0) {
                        committed = true;
                        showUploadSuccessDialog();
                        if (response != null) {
                            Logger.error("TAG", "commitAuth onSuccess response = " +  response.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * OK here is the only place the card is changed locally: its type becomes 3 and cardDao saves
     * it before the result is returned and the screen closes.
     */
    private void showUploadSuccessDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        builder.setMessage("图片上传成功，正在等待人工认证中，请耐心等待");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
                card.setCardType(3);
                cardDao.applyEditorLayout(card);
                returnResult();
                finish();
            }
        });
        builder.create(true).show();
    }

    /**
     * Called from both back paths and from the success dialog. Sets RESULT_OK with the message id
     * only when both conditions hold; otherwise no result is set and the caller gets the default
     * RESULT_CANCELED.
     */
    private void returnResult() {
        if (messageId > 0 && committed) {
            Intent data = new Intent();
            data.putExtra("key_data_message_id", messageId);
            setResult(RESULT_OK, data);
        }
    }

    /**
     * The menu is rebuilt on every call. Item 0 starts CSMainActivity with request code 1; item 1
     * sets the image selector's max count to 1 and starts AlbumActivity with request code 2.
     */
    private void showPhotoSourceMenu() {

        menuItems = new ArrayList<AppInfo>();
        AppInfo photoItem = new AppInfo();
        photoItem.setIconResId(R.drawable.ic_me_mycard_camera);
        photoItem.setName(getString(R.string.card_detail_menu_photo));
        menuItems.add(0, photoItem);

        AppInfo albumItem = new AppInfo();
        albumItem.setIconResId(R.drawable.ic_me_mycard_albums);
        albumItem.setName(getString(R.string.card_detail_menu_album));
        menuItems.add(1, albumItem);

        popupMenu = new AppMenuPopupWindow(this, menuItems);
        popupMenu.setOnAppSelectListener(new AppMenuPopupWindow.OnAppSelectListener() {
            @Override
            public void onAppSelected(int position) {
                if (position == 0) {
                    popupMenu.dismiss();
                    Intent data = new Intent();
                    data.setClassName(AuthIdentityActivity.this, CSMainActivity.class.getName());
                    data.putExtra("start_mode", 2);
                    data.putExtra("start_mode_back",true);
                    data.putExtra("is_wallet_page", true);
                    data.putExtra("set_rich_media_pic", true);
                    startActivityForResult(data, 1);
                    MobclickAgent.onEvent(AuthIdentityActivity.this, "MB0701");
                } else if (1 == position) { //选取照片
                    popupMenu.dismiss();
                    Intent action = new Intent(BaseApplication.getAppContext(), AlbumActivity.class);
                    action.putExtra("ShowVideo", false);
                    action.putExtra("isBottomEvent", true);
                    ImageSelector.setMaxCount(1);
                    startActivityForResult(action, 2);
                    MobclickAgent.onEvent(AuthIdentityActivity.this, "MB0702");
                }
            }

        });
        popupMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from the camera screen. The loop keeps the path of the last entry, and
        // an empty list leaves the previous albumPhotoPath in place.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            @SuppressWarnings("unchecked")
            List<ScanResult2> scanResultList = (List<ScanResult2>)data.getSerializableExtra("imageUrl");
            for (int i = 0; i < scanResultList.size(); i ++){
                albumPhotoPath = scanResultList.get(i).getImagePath();
            }
            // A camera photo drops any album choice by clearing pickedPhotoPath, then swaps the
            // auth layout for the preview and shows the change and commit controls.
            if (albumPhotoPath != null) {
                pickedPhotoPath = null;
                photoSelectLayout.setVisibility(View.VISIBLE);
                authLayout.setVisibility(View.GONE);
                imageLoader.displayImage("file://" + albumPhotoPath, selectedImageView, imageOptions);
                changePhotoView.setVisibility(View.VISIBLE);
                commitButton.setVisibility(View.VISIBLE);
            } else {
                changePhotoView.setVisibility(View.GONE);
                commitButton.setVisibility(View.GONE);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK &&
                data != null) {
            @SuppressWarnings("unchecked")
            List<ImageItem> itemList = (List<ImageItem>)data.getSerializableExtra("selectedBitmapPath");
            // For each item the thumbnail path is tried first, falling back to the full image path
            // when it is empty.
            for (int i = 0; i < itemList.size(); i ++) {
                pickedPhotoPath = itemList.get(i).getThumbnailPath();
                if ( TextUtils.isEmpty(pickedPhotoPath)) {
                    pickedPhotoPath = itemList.get(i).getImagePath();
                }

                if(TextUtils.isEmpty(pickedPhotoPath)) {
                    changePhotoView.setVisibility(View.GONE);
                    commitButton.setVisibility(View.GONE);
                } else {
                    photoSelectLayout.setVisibility(View.VISIBLE);
                    authLayout.setVisibility(View.GONE);
                    changePhotoView.setVisibility(View.VISIBLE);
                    commitButton.setVisibility(View.VISIBLE);
                    // The preview is loaded from the picked file before it is compressed; only the
                    // upload uses the compressed copy.
                    imageLoader.displayImage("file://" + pickedPhotoPath, selectedImageView, imageOptions);
                    // 压缩
                    String targetPath = FileUtils2.getCardDir(card.getId()) + "auth_identity.jpg";
                    BitmapUtil.compressImageFile(pickedPhotoPath, targetPath);
                    pickedPhotoPath = targetPath;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // actionType is assigned after the menu opens; that works because it is read only when
        // commitAuth runs.
        if (v.getId() == R.id.iv_card_auth) {
            showPhotoSourceMenu();
            actionType = 3;
            MobclickAgent.onEvent(AuthIdentityActivity.this, "MB0602");
        }

        if (v.getId() == R.id.iv_badge_auth) {
            showPhotoSourceMenu();
            actionType = 4;
            MobclickAgent.onEvent(AuthIdentityActivity.this, "MB0603");
        }

        // Changing the photo reopens the menu without touching actionType, so the new image goes
        // to the same field as before.
        if (v.getId() == R.id.tv_change_photo) {
            showPhotoSourceMenu();
        }

        if (v.getId() == R.id.bt_commit) {
            commitAuth();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_identity);

        cardDao = new MyCardModel(this);
        // Views are looked up before bindClickListeners attaches listeners to them.
        initViews();
        readIntentCard();
        bindClickListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled here: it sets the result, finishes and consumes
        // the key. Repeat events from a held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            returnResult();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
