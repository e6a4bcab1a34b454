/*
 * Shows one wallet card's name and its front and back images for editing. It has a create mode,
 * where the card comes from the intent and its images from the card store, and an edit mode, where
 * the card is looked up by UUID. The title bar's right (confirm) button also marks unsaved
 * changes: the name watcher and a newly returned back image show it, and back or left navigation
 * asks for confirmation while it is visible. A missing back image is captured by starting the scan
 * activity with request code 100. onActivityResult decodes the returned file into importedBitmap,
 * which saveCard writes to the store before saving or renaming the card.
 */
package com.telnero.ecard.view.wallets.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.card2.CardBean;
import com.telnero.ecard.model.dao2.MyCardDataManager;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.scan.activity.CSMainActivity;
import com.telnero.ecard.view.scan.utils.ImageUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.util.List;

public class CardNameDetailActivity extends EventBusActivity {
    private SimpleTitleBar titleBar;

    private EditText cardNameEdit;
    private ImageView frontImage;
    private ImageView backImage;
    private RelativeLayout addBackLayout;
    private Context context;

    private MyCardDataManager cardStore;
    private CardBean card;
    private String cardUuid;

    /**
     * Set in initViews from whether the card has a back image path; it chooses between showing the
     * back image and showing the add-back placeholder.
     */
    private Boolean hasBackImage = false;
    /**
     * Back image decoded from the scan result; saveCard writes it to storage and onDestroy
     * recycles it.
     */
    private Bitmap importedBitmap;
    /**
     * Path of the first imported image, kept from the last import result.
     */
    private String imageUrl;
    private DisplayMetrics displayMetrics;
    /**
     * Set by saveCard so that a second tap on the confirm button does not save the card again.
     */
    private Boolean saved = false;
    /**
     * Read from the CREATE_CARD extra; when true the card comes from CARD_BEAN, otherwise it is
     * loaded through CARD_UUID.
     */
    private boolean createMode;

    /**
     * Asks before leaving with unsaved changes; OK discards them and finishes, Cancel only closes
     * the dialog.
     */
    private void showSaveConfirmDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        builder.setMessage(R.string.wallet_dialog_save_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In create mode the card's images are already stored under its id but the card
                // itself was never saved, so discarding deletes those images; in edit mode nothing
                // is deleted.
                if (createMode && card != null) {
                    if (!TextUtils.isEmpty(card.getFrontImgUri()))
                        MyCardDataManager.delCardImages(CardNameDetailActivity.this, card.getCardId());
                    if (!TextUtils.isEmpty(card.getBackImgUri()))
                        MyCardDataManager.delCardBackImage(CardNameDetailActivity.this, card.getCardId());
                }

                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create(true);
        // Outside taps do not close the dialog, so the user must choose OK or Cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cardNameEdit.getWindowToken(), 0);
            // A visible confirm button means there are unsaved changes.
            if (!titleBar.isRightLayout1Hidden()) {
                showSaveConfirmDialog();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_card_name_detail);
        ItemEntity loginModel = LoginModel.getAccountInfo(this);
        // The card store is scoped to the logged-in account's user name.
        cardStore = new MyCardDataManager(this, loginModel.getMUserName());
        context = this;
        displayMetrics = new DisplayMetrics();
        // Must run before initViews, which sizes the image views from widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        initViews();
    }

    public void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.wallet_carddetail_titlebar);
        titleBar.setRightImage1(R.drawable.ic_control_ok_selector);
        cardNameEdit = (EditText) findViewById(R.id.et_wallet_detail_card_name);
        frontImage = (ImageView) findViewById(R.id.iv_wallet_detial_frountcard_img);
        backImage = (ImageView) findViewById(R.id.iv_wallet_detial_backcard_img);
        addBackLayout = (RelativeLayout) findViewById(R.id.iv_wallet_add_backcard_img);

        Intent intent = getIntent();
        createMode = intent.getBooleanExtra("CREATE_CARD", false);
        if (createMode) {
            // A new card is unsaved from the start, so the confirm button shows at once.
            titleBar.showRightLayout1();
            card = (CardBean) intent.getSerializableExtra("CARD_BEAN");
            // set front card image bitmap
            Bitmap frontImage = MyCardDataManager.getCardImage(this, card.getCardId(), true);
            card.setFrontBitmap(frontImage);

            // set back card image bitmap
            if (!TextUtils.isEmpty(card.getBackImgUri())) {
                Bitmap backImage = MyCardDataManager.getCardImage(this, card.getCardId(), false);
                card.setBackBitmap(backImage);
            }

        } else {
            titleBar.hideRightLayout1();
            cardUuid = intent.getStringExtra("CARD_UUID");
        }

        // In create mode cardUuid stays null, so the card from the intent is kept.
        if (!TextUtils.isEmpty(cardUuid)) {
            card = cardStore.getMyCardById(this, cardUuid);
        }

        // A failed lookup leaves card null, and the activity closes before any listener or image
        // is set up.
        if (card == null) {
            finish();
            return;
        }
        // Only a null path counts as no back image; an empty path still counts as present.
        hasBackImage = card.getBackImgUri() == null ? false : true;
        titleBar.setTitleText(card.getCardName());

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cardNameEdit.getWindowToken(), 0);
                if (!titleBar.isRightLayout1Hidden()) {
                    showSaveConfirmDialog();
                } else {
                    finish();
                }
            }
        });

        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first save goes through; the flag is never cleared.
                if (!saved) {
                    saveCard();
                }
            }
        });

        LinearLayout.LayoutParams mLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Images span the screen width minus 10dp on each side, at a 5:3 ratio. Example: 1080px
        // wide, and 10dp converts to 30px, gives width 1080 - 60 = 1020 and height 1020 * 3 / 5 =
        // 612.
        int width = displayMetrics.widthPixels - ImageUtils.dipToPx(getApplicationContext(), 10.0F) * 2;
        mLayout.height = width * 3 / 5;
        mLayout.width = width;
        mLayout.gravity = Gravity.CENTER;
        mLayout.topMargin = ImageUtils.dipToPx(getApplicationContext(), 10.0F);
        frontImage.setLayoutParams(mLayout);
        // The three views share one LayoutParams instance, so they all get the same size and
        // margin.
        backImage.setLayoutParams(mLayout);
        addBackLayout.setLayoutParams(mLayout);

        Bitmap frontBitmap = BitmapFactory.decodeFile(card.getFrontImgUri());
        frontImage.setImageBitmap(frontBitmap);

        if (hasBackImage) {
            backImage.setVisibility(View.VISIBLE);
            addBackLayout.setVisibility(View.GONE);
            Bitmap backBitmap = BitmapFactory.decodeFile(card.getBackImgUri());
            backImage.setImageBitmap(backBitmap);
        } else {
            backImage.setVisibility(View.GONE);
            addBackLayout.setVisibility(View.VISIBLE);
            // Opens the scan screen in back-capture mode; onActivityResult matches request code
            // 100 to handle the returned image.
            addBackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClassName(context, CSMainActivity.class.getName());
                    i.putExtra("start_mode", 2);
                    i.putExtra("start_mode_back", true);
                    i.putExtra("is_wallet_page", true);
                    startActivityForResult(i, 100);
                    com.umeng.analytics.MobclickAgent.onEvent(CardNameDetailActivity.this, "W2411");
                }
            });
        }

        cardNameEdit.setText(card.getCardName());
        cardNameEdit.addTextChangedListener(new TextWatcher() {
            // Text as it was before each change, saved by beforeTextChanged for the length check
            // in afterTextChanged.
            private CharSequence previousText;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // An empty or whitespace-only name hides and disables the confirm button; any
                // other text shows and enables it.
                if (cardNameEdit.getText().toString().trim() == null
                        || cardNameEdit.getText().toString().trim().equals("")) {

                    titleBar.hideRightLayout1();
                    titleBar.setRight1Clickable(false);
                    titleBar.setRightImage1(R.drawable.ic_control_ok_disable);

                } else {
                    titleBar.showRightLayout1();
                    titleBar.setRight1Clickable(true);
                    titleBar.setRightImage1(R.drawable.ic_control_ok_selector);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                previousText = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = cardNameEdit.getSelectionStart();
                selectionEnd = cardNameEdit.getSelectionEnd();

                // While the field has focus, every change shows the confirm button.
                if (cardNameEdit.isFocused()) {
                    titleBar.showRightLayout1();
                }
                // When the text before this change is longer than 128 characters, a toast is shown
                // and the range from one before the selection start up to the selection end is
                // deleted.
                if (previousText.length() > 128) {
                    ToastUtils.showToast(context, R.string.wallet_edit_content_limit);
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    cardNameEdit.setText(s);
                    // setText moves the cursor, so it is put back at the start position saved
                    // above.
                    cardNameEdit.setSelection(tempSelection);
                }

            }
        });

    }

    /**
     * Rejects an empty name with a toast. It stores any imported back image under the card id,
     * saves the whole card in create mode or updates only the name and back path by cardUuid in
     * edit mode, then finishes.
     */
    public void saveCard() {
        String text = cardNameEdit.getText().toString();
        // Only a zero-length name is rejected; a name of spaces passes.
        if (TextUtils.isEmpty(text) || text.length() <= 0) {
            ToastUtils.showToast(context, R.string.wallet_dialog_title_name_toast);
            return;
        }

        card.setCardName(text);

        // The image is written first so that the back path recorded on the card points to the
        // stored file.
        if (importedBitmap != null) {
            MyCardDataManager.setCardImage(context, card.getCardId(), false, importedBitmap);
            card.setBackImgUri(MyCardDataManager.getCardImagePath(context, card.getCardId(), false));
        }

        saved = true;

        if (createMode) {
            Logger.debug("CardNameDetailActivity", "add" + card.getCardName());
            cardStore.saveMyCard(context, card, true, true);
        } else {
            Logger.debug("CardNameDetailActivity", "update");
            cardStore.updateMyCardName(context, card.getBackImgUri(), cardUuid,
                    cardNameEdit.getText().toString());
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (importedBitmap != null) {
            importedBitmap.recycle();
            importedBitmap = null;
        }
    }

    /**
     * Handles the scan screen's result under "imageUrl" in one of two shapes. With import_image
     * true it is a list of path strings; otherwise it is a list of ScanResult2. In both cases only
     * the first entry is decoded and shown as the back image.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("CardNameDetailActivity", "onActivityResult, enter");
        if (requestCode == 100) {
            if (data != null) {
                if (data.getBooleanExtra("import_image", false) == true) {
                    List<String> imgUrl = (List<String>) data.getSerializableExtra("imageUrl");
                    imageUrl = imgUrl.get(0);
                    Logger.debug("CardNameDetailActivity", "imgUrl+import image===" + imageUrl);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        importedBitmap = BitmapUtil.decodeFile(imageUrl);
                        Logger.debug("CardNameDetailActivity", "imgUrl+import bitmap===" + (importedBitmap == null));
                        // A new back image counts as an unsaved change, so the confirm button
                        // shows.
                        titleBar.showRightLayout1();

                        addBackLayout.setVisibility(View.GONE);
                        backImage.setVisibility(View.VISIBLE);
                        backImage.setImageBitmap(importedBitmap);
                    }
                } else {
                    List<ScanResult2> imgUrl = (List<ScanResult2>) data.getSerializableExtra("imageUrl");
                    Logger.debug("CardNameDetailActivity", imgUrl + "imgUrl");
                    if (imgUrl != null) {
                        ScanResult2 result = imgUrl.get(0);
                        if (result.getImagePath() != null) {
                            importedBitmap = BitmapUtil
                                    .decodeFile(result.getImagePath());
                            titleBar.showRightLayout1();

                            addBackLayout.setVisibility(View.GONE);
                            backImage.setVisibility(View.VISIBLE);
                            backImage.setImageBitmap(importedBitmap);

                            // After decoding, the scanned file is deleted because the bitmap now
                            // holds the image; failures are printed and ignored.
                            try {
                                File deleteFile = new File(result.getImagePath());
                                if (deleteFile.exists()) {
                                    deleteFile.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

    }
}
