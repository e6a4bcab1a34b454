/*
 * Lets the user replace a card's avatar, either by picking a picture from the album and cropping
 * it or through the scan screen, while showing the current avatar or a letter placeholder sized to
 * the screen width. onCreate reads the intent before building views, because initViews and
 * refreshAvatar both read cardBean and setEditorBackground. Request 1001 (album) leads on to 1002
 * (crop). Results of 1000 (scan) and 1002 are handled the same way: the returned image is copied
 * into the card's folder, the card is tagged and saved, and the screen finishes with RESULT_OK.
 * Primary cards get a back button and swipe-back; other cards close when the dialog area is
 * tapped.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.view.mycamera.crophead.CropHeadActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.view.scan.activity.CSMainActivity;

import java.io.File;
import java.util.List;

public class EditAvatarActivity extends SwipeBackActivity {
    private ImageView avatarView;
    private TextView letterTextView;
    private TextView albumTextView;
    private TextView phoneTextView;
    private LinearLayout contentLayout;
    private FrameLayout dialogLayout;
    /**
     * Comes from the "set_editor_bg" extra and is false by default; decides whether contentLayout
     * is shown or set to GONE.
     */
    private boolean setEditorBackground;
    private SimpleTitleBar titleBar;
    /**
     * Read from the "card_bean" extra. initViews and refreshAvatar dereference it without a null
     * check, so the extra is required. onActivityResult updates and saves this instance.
     */
    public CardInfo cardBean;
    private String activityName = this.getClass().getSimpleName();
    int screenWidth = 0;

    /**
     * resultCode is passed on as the request code; the only caller uses 1001, whose result is sent
     * on to the crop screen.
     */
    private void openAlbum(int resultCode) {
        ImageSelector.setMode(1);
        Intent intent = new Intent();
        intent.setClass(this, AlbumActivity.class);
        intent.putExtra("ShowVideo", false);
        intent.putExtra("is_shear", true);
        startActivityForResult(intent, resultCode);
    }

    /**
     * The only caller uses request code 1000; onActivityResult expects the image path back in the
     * "change_background_path" extra.
     */
    private void openCardScan(int resultCode) {
        Intent intent = new Intent();
        intent.setClassName(this, CSMainActivity.class.getName());
        intent.putExtra("start_mode", 2);
        intent.putExtra("start_mode_back", true);
        intent.putExtra("is_wallet_page", true);
        intent.putExtra("set_head", true);
        intent.putExtra("card_info_set", true);
        startActivityForResult(intent, resultCode);
    }

    private void readIntentData() {
        Intent intent = getIntent();
        setEditorBackground = intent.getBooleanExtra("set_editor_bg", false);
        cardBean = (CardInfo) intent.getSerializableExtra("card_bean");
    }

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        avatarView = (ImageView) findViewById(R.id.imageview_head);
        letterTextView = (TextView) findViewById(R.id.textview_avatar);
        albumTextView = (TextView) findViewById(R.id.textview_album);
        phoneTextView = (TextView) findViewById(R.id.textview_phone);
        contentLayout = (LinearLayout) this.findViewById(R.id.linearlayout);
        dialogLayout = (FrameLayout) this.findViewById(R.id.linearlayout_dialog);

        screenWidth = ScreenUtils.getScreenWidth(this);
        // When the width is known, the avatar becomes a screen-wide square and the letter view a
        // centred square 100 dp narrower; e.g. if 100 dp is 300 px on a 1080 px screen, the letter
        // view is 780 px square. Otherwise both keep their layout sizes.
        if (screenWidth > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
            params.width = screenWidth;
            params.height = screenWidth;
            avatarView.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) letterTextView.getLayoutParams();
            params2.width = (int) (screenWidth - DimenUtil.dpToPx(this, 100));
            params2.height = (int) (screenWidth - DimenUtil.dpToPx(this, 100));
            params2.gravity = Gravity.CENTER;
            letterTextView.setLayoutParams(params2);
        }

        refreshAvatar();

        if (setEditorBackground) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        albumTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(EditAvatarActivity.this, "MP01_302");
                openAlbum(1001);
            }
        });

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(EditAvatarActivity.this, "MP01_303");
                openCardScan(1000);
            }
        });

        // For a primary card, the title bar is made visible with a back button and swipe-back is
        // allowed. For any other card, the title bar is left as laid out, swipe-back is off, and
        // tapping dialogLayout closes the screen.
        if (cardBean.isPrimary()) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setLeftImage(R.drawable.icon_back_default);
            titleBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            setSwipeBackEnable(true);
        } else {
            dialogLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            setSwipeBackEnable(false);
        }
    }

    private void refreshAvatar() {
        letterTextView.setVisibility(View.GONE);
        if (!StringUtils2.isBlank(cardBean.getAvatar())) {
            if (cardBean.getAvatar().startsWith("http")) {
                Glide.with(BaseApplication.getAppContext())
                        .load(cardBean.getAvatar())
                        .placeholder(R.drawable.img_people_b)
                        .error(R.drawable.img_people_b)
                        .into(avatarView);
            } else {
                Glide.with(BaseApplication.getAppContext())
                        .load("file://" + cardBean.getAvatar())
                        .placeholder(R.drawable.img_people_b)
                        .error(R.drawable.img_people_b)
                        .into(avatarView);
            }
        } else {
            // With no avatar, the letter view sits on a dark background. The name is used before
            // the phone, and the text shown is StringUtils2.capitalizeFirst of that value; with
            // neither, the plain people drawable is shown without text.
            letterTextView.setVisibility(View.VISIBLE);
            avatarView.setBackgroundColor(0xff353944);
            if (!StringUtils2.isBlank(cardBean.getName())) {
                letterTextView.setBackgroundResource(R.drawable.img_people_default_letter);
                letterTextView.setText(StringUtils2.capitalizeFirst(cardBean.getName()));
            } else if (StringUtils2.isBlank(cardBean.getPhone())) {
                letterTextView.setBackgroundResource(R.drawable.img_people_b);
            } else {
                letterTextView.setBackgroundResource(R.drawable.img_people_default_letter);
                letterTextView.setText(StringUtils2.capitalizeFirst(cardBean.getPhone()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and the screen stays open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                // Copies the returned image to avatar.jpg in the card's folder, so a new avatar
                // overwrites the old file. It then points cardBean at that path, adds the
                // "head_icon" and "vcard" tags, saves with sync and finishes with RESULT_OK. An
                // empty path leaves the screen open with nothing changed.
                String bitmapPath = data.getStringExtra("change_background_path");
                if (!TextUtils.isEmpty(bitmapPath) && cardBean != null) {
                    String dirPath = FileUtils2.getCardDir(cardBean.getId()) + File.separator + "avatar.jpg";
                    FileUtils.copySingleFile(bitmapPath, dirPath);
                    Glide.with(this).load("file://" + dirPath).into(avatarView);
                    letterTextView.setVisibility(View.GONE);
                    cardBean.setAvatar(dirPath);
                    cardBean.addTag("head_icon");
                    cardBean.addTag("vcard");
                    CardModel cardModel = new CardModel(EditAvatarActivity.this);
                    cardModel.saveCardWithSync(cardBean);
                    setResult(RESULT_OK);
                    finish();
                }
            } else if (requestCode == 1001) {
                // Only the first selected item is used: it goes to the crop screen with the card's
                // local id, and the crop result comes back as request 1002. An empty or missing
                // list does nothing.
                List<ImageItem> imageItems = (List<ImageItem>) data.getSerializableExtra("selectedBitmapPath");
                if (imageItems != null && !imageItems.isEmpty()) {
                    ImageItem imageItem = imageItems.get(0);
                    Intent intent = new Intent();
                    intent.setClass(this, CropHeadActivity.class);
                    intent.putExtra("BitmapPath", imageItem.getImagePath());
                    intent.putExtra("isCamera", false);
                    intent.putExtra("ecard_id", cardBean.getLocalId());
                    startActivityForResult(intent, 1002);
                }
            } else if (requestCode == 1002) {
                // Same handling as the scan result for request 1000.
                String bitmapPath = data.getStringExtra("change_background_path");
                if (!TextUtils.isEmpty(bitmapPath) && cardBean != null) {
                    String dirPath = FileUtils2.getCardDir(cardBean.getId()) + File.separator + "avatar.jpg";
                    FileUtils.copySingleFile(bitmapPath, dirPath);
                    Glide.with(this).load("file://" + dirPath).into(avatarView);
                    letterTextView.setVisibility(View.GONE);
                    cardBean.setAvatar(dirPath);
                    cardBean.addTag("head_icon");
                    cardBean.addTag("vcard");
                    CardModel cardModel = new CardModel(EditAvatarActivity.this);
                    cardModel.saveCardWithSync(cardBean);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_avatar);
        // Must run before initViews, which reads the fields it sets.
        readIntentData();
        initViews();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
