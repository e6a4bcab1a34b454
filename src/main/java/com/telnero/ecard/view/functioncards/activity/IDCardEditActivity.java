/*
 * Lets the user name an identification card, view its front and back pictures in a swipeable
 * pager, turn or retake them, and save the card through FunctionCardsModel. onCreate reads the
 * intent into a FunctionCardBean, building a new one from path extras when no bean is passed, and
 * then sets up the title bar, name field and pager. refreshPictures rebuilds the pager pages
 * whenever a picture path changes. Rotate taps only turn the on-screen view and are counted per
 * side; saveCard writes the turn into the files and submitCard chooses edit or add. Camera results
 * come back through onActivityResult, and a finished save passes the bean on to
 * IDCardShowActivity.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.MaxLengthInputFilter;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.framework.view.viewpager.OraViewPager;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.functioncards.widget.CardBackView;
import com.telnero.ecard.view.home.CardType;
import com.telnero.ecard.view.scan.catchphoto.activity.IDCardCameraActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Screen state lives in the fields below. readIntent must fill cardBean before initViews and
 * refreshPictures read it.
 */
public class IDCardEditActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private static final String TAG = "IDCardEditActivity";

    private SimpleTitleBar titleBar;

    private OraViewPager viewPager;
    private ImageView rotateView;
    private ImageView photoView;
    private EditText nameEdit;

    private LinearLayout statusLayout;
    private ArrayList<View> pictureViews;
    private FunctionCardsModel cardModel;
    /**
     * Pager page last selected. refreshPictures restores it after replacing the adapter, and
     * rotateImage, openCamera and openFullscreen read it to know which side is shown.
     */
    private int currentPage;
    private FunctionCardBean cardBean;

    private Dialog savingDialog;
    private Dialog successDialog;

    /**
     * Read from the "function_id_card_edit" extra. It sends saving through editCard instead of
     * addCard, and makes navigateTo return the bean as this activity's result instead of starting
     * a new screen.
     */
    private boolean isEditMode = false;

    /**
     * Both flags go to editFunctionCard to say which side's picture file changed. A retake sets
     * them, and so does a turn that saveCard writes into a file.
     */
    private boolean frontChanged = false; //正面卡片是否编辑。
    private boolean backChanged = false; //反面卡片是否编辑。
    /**
     * Follows the latest rotate tap or retake. An even tap count sets it back to false, because
     * two turns of 180 degrees bring the picture back upright.
     */
    private boolean picturesChanged; //图片是否旋转或更换。

    /**
     * Set in refreshPictures and reused as the size of the pager and of every page view.
     */
    protected int pictureWidth, pictureHeight; // 用于修改照片大小时的信息

    /**
     * Rotate taps per side since that side's file was last rewritten or retaken. Only their parity
     * matters.
     */
    private int frontRotateCount, backRotateCount;
    private PageIndicator pageIndicator;
    /**
     * True only when the bean has a non-empty server id and is a scanning card. It then forces the
     * edit path with hasedit "2", and a finished edit posts a CardCloseEvent.
     */
    private boolean hasServerId;

    /**
     * Keeps the take-photo button in step with the shown page. It is hidden on page 1 while the
     * bean has no back path, and shown again on any other page.
     */
    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            super.onPageScrolled(arg0, arg1, arg2);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            Log.d(TAG, "onPageSelected position : " + position);
            currentPage = position;
            if (currentPage == 1 && cardBean != null && cardBean.getPicpathb() == null) {
                if (null != photoView) {
                    photoView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (null != photoView && photoView.getVisibility() != View.VISIBLE) {
                    photoView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Shown by the close button only when the trimmed name is not empty. OK leaves without saving,
     * and Cancel closes just this dialog so editing can go on.
     */
    private void showCancelDialog() {
        final OraDialog.Builder builder = new OraDialog.Builder(this, R.style.OraDialogDefault);
        View customView = View.inflate(this, R.layout.card_delete_dialog, null);
        builder.setCustomView(customView);
        ((TextView) customView.findViewById(R.id.dialog_message)).setText(getResources().getString(R.string.card_info_save_cancel_text));

        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });

        builder.create(true).show();
    }

    /**
     * In edit mode, cls only names the intent's component and nothing is started: the bean goes
     * back to the caller with RESULT_OK. Otherwise cls is started with the bean. Either way this
     * screen finishes.
     */
    private void navigateTo(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("function_card_bean", cardBean);
        if (isEditMode) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Decodes the file, builds a copy turned 180 degrees, removes the old file and saves the copy
     * under the same path, so a later upload reads the turned image. A save failure is only
     * printed, and both bitmaps are still recycled.
     */
    private void rotatePicture(ImageView cardImage, String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        Matrix matrix = new Matrix();
        matrix.setRotate(180);
        Bitmap resizeBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
        if (FileUtils.fileExists(path)) {
            FileUtils.deleteRecursively(path);
        }

        try {
            FileUtils.saveBitmap(resizeBmp, path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both bitmaps are freed at once because neither is used after the save.
        bm.recycle();
        resizeBmp.recycle();
    }

    /**
     * Builds the front page as a fixed-size ImageView stretched with FIT_XY. Glide loads the path
     * asynchronously and shows the card icon while loading and on error. The loaded bitmap goes
     * through ImageUtil.toRoundedBitmap before display.
     */
    private void addPictureView(ArrayList<View> cards, String path) {
        // The pager is given the same centered size each time a page is added, so it always
        // matches pictureWidth by pictureHeight.
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(pictureWidth, pictureHeight, Gravity.CENTER));
        final ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(pictureWidth, pictureHeight);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The path is kept under tag_second, while the plain tag set below holds the page index.
        imageView.setTag(R.id.tag_second, path);

        Glide.with(this).load(path)
                .asBitmap()
                .placeholder(R.drawable.ic_card_icon)
                .error(R.drawable.ic_card_icon)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Bitmap newBitmap = ImageUtil.toRoundedBitmap(resource);
                        imageView.setImageBitmap(newBitmap);
                    }
                });
        // The index is the list size before the add, so the first page added gets 0.
        imageView.setTag(cards.size());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) (v.getTag());
                openFullscreen();
            }
        });
        cards.add(imageView);
    }

    /**
     * Turns the type code from the "fun_id_card_type" extra into a localized default card name.
     * -1, meaning the extra was absent, and any code outside 0 to 4 give an empty string, which
     * leaves the name field blank. For example, 1 gives the driving-license string.
     */
    private String cardTypeName(int type) {
        String result = "";
        if (type == -1) {
            return result;
        }
        switch (type) {
            case 2:
                result = getString(R.string.id_card_camera_medical);
                break;
            case 0:

                result = getString(R.string.id_card_camera_id);
                break;
            case 1:
                result = getString(R.string.id_card_camera_driving_license);
                break;
            case 3:
                result = getString(R.string.id_card_camera_hongkong_macao);
                break;
            case 4:
                result = getString(R.string.id_card_camera_other);
                break;
        }
        return result;
    }

    /**
     * Builds the back page as a CardBackView from the back path, which may be null, at the current
     * page size. An add click of type 1 opens the camera, a tap opens full screen, and a long
     * press is only logged.
     */
    private void addCardView(ArrayList<View> cards, String path) {
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(pictureWidth, pictureHeight, Gravity.CENTER));
        final CardBackView cardBackView = new CardBackView(this, path, pictureWidth, pictureHeight, 1);
        cardBackView.setOnAddClickListener(new CardBackView.AddClickListener() {
            @Override
            public void onAddClick(int type) {
                if (type == 1) {
                    Log.d(TAG, "onAddClick: ");
                    openCamera();
                    // Analytics event for the add click on the back page.
                    com.umeng.analytics.MobclickAgent.onEvent(IDCardEditActivity.this, "ID0305");
                }
            }
        });
        cardBackView.setOnBackClickListener(new CardBackView.BackClickListener() {
            @Override
            public void onImageLongClick(String url) {
                Log.d(TAG, "onBackClick onBackLongClick ");
            }

            @Override
            public void onBackClick() {
                Log.d(TAG, "onBackClick onBackClick ");
                openFullscreen();
            }
        });

        cards.add(cardBackView);
    }

    /**
     * Switches the title bar's right "finish" action between white and clickable, and greyed and
     * inert. afterTextChanged keeps it in step with the name field.
     */
    private void setSaveEnabled(boolean isEnabled) {
        if (isEnabled) {
            titleBar.setRightText1Color(ContextCompat.getColor(this, R.color.white));
            titleBar.setRight1Clickable(true);
        } else {
            titleBar.setRightText1Color(ContextCompat.getColor(this, R.color.myself_numberpicker_updown_textcolor));
            titleBar.setRight1Clickable(false);
        }
    }

    /**
     * Builds the bean from the path and type extras only when no serialized bean was passed; its
     * module is then the identification-card code. The created mode is set to 4 in every case, and
     * the card model is created here so save calls can use it later.
     */
    private void readIntent() {
        isEditMode = getIntent().getBooleanExtra("function_id_card_edit", false);
        cardBean = (FunctionCardBean) getIntent().getSerializableExtra("function_card_bean");
        if (null == cardBean) {
            cardBean = new FunctionCardBean();
            getIntent().getIntExtra("function_card_type", 0);
            String pathA = getIntent().getStringExtra("function_card_front");
            String pathB = getIntent().getStringExtra("function_card_back");
            int curCardType = getIntent().getIntExtra("fun_id_card_type", -1);
            cardBean.setModule(CardType.IDENTIFICATION_CARD.getCode());
            cardBean.setPicpatha(pathA);
            cardBean.setPicpathb(pathB);
            cardBean.setCardname(cardTypeName(curCardType));
        }

        // Both conditions are needed: a server id on a card that is not a scanning card leaves
        // hasServerId false.
        if (!TextUtils.isEmpty(cardBean.getServerId()) && cardBean.isScanningCard()) {
            hasServerId = true;
        }

        // This overrides whatever created mode a passed bean carried.
        cardBean.setCardCreatedMode(4);

        cardModel = new FunctionCardsModel(this);
    }

    /**
     * Wires the title bar, the rotate and take-photo buttons and the name field, then builds the
     * pager.
     */
    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty trimmed name there is nothing to lose, so close finishes at once;
                // otherwise it asks first.
                if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    finish();
                } else {
                    showCancelDialog();
                }

            }
        });
        titleBar.setRightText1(getResources().getString(R.string.finish));
        titleBar.setTitleText(R.string.id_card);
        // Save starts disabled and only the name watcher enables it.
        setSaveEnabled(false);
        titleBar.setRight1ClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(IDCardEditActivity.this, "ID0306");
                saveCard();
            }
        });

        viewPager = (OraViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);

        rotateView = (ImageView) findViewById(R.id.imageview_take_rotate);
        rotateView.setOnClickListener(this);

        photoView = (ImageView) findViewById(R.id.imageview_take_photo);
        photoView.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.et_card_name_for_hotel);
        // The name is capped by MaxLengthInputFilter with a limit of 15.
        nameEdit.setFilters(new InputFilter[]{new MaxLengthInputFilter(15, this)});
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.info(TAG, " afterTextChanged  s :" + s);
                if (nameEdit.getText().toString().trim().isEmpty()) {
                    setSaveEnabled(false);
                } else {
                    setSaveEnabled(true);
                }
            }
        });
        statusLayout = (LinearLayout) findViewById(R.id.linearlayout_viewpager_status);

        // The watcher is registered before this setText, so a preset name fires afterTextChanged
        // and enables Save at once.
        if (!TextUtils.isEmpty(cardBean.getCardname())) {
            nameEdit.setText(cardBean.getCardname());
        }
        refreshPictures();
    }

    /**
     * Rebuilds the page list and the adapter from the bean's current paths. The front page is
     * added only for a non-blank front path, and the back page is always added, so there are one
     * or two pages.
     */
    private void refreshPictures() {
        pictureViews = new ArrayList<View>();
        if (null == cardBean) {
            return;
        }
        if (pictureViews != null && pictureViews.size() > 0) {
            pictureViews.clear();
        }

        //set card's width
        pictureWidth = DeviceUtil.getScreenWidth(this);
        // Width is the screen width less 40dp, and height is 60% of that width. For example, a
        // 1080 px screen at 3x density loses 120 px, giving 960 by 576.
        pictureWidth -= com.telnero.ecard.m7.imkfsdk.util.DensityUtil.dpToPx(40.0F);
        pictureHeight = (int) (0.6F * pictureWidth);

        if (!StringUtils2.isBlank(cardBean.getPicpatha())) {
            addPictureView(pictureViews, cardBean.getPicpatha());
        }
        addCardView(pictureViews, cardBean.getPicpathb());
        statusLayout.removeAllViews();
        CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(pictureViews);
        viewPager.setAdapter(cardPagerAdapter);
        // The old indicator is removed first, so repeated refreshes do not stack page listeners on
        // the pager.
        if (pageIndicator != null) {
            viewPager.removeOnPageChangeListener(pageIndicator);
        }
        // The indicator draws into statusLayout, which was emptied above, with one entry per page.
        pageIndicator = new PageIndicator(this, viewPager, statusLayout, pictureViews.size());
        viewPager.addOnPageChangeListener(pageIndicator);
        viewPager.setCurrentItem(currentPage);

        // With a single page the status row is hidden; otherwise it is shown.
        if (pictureViews.size() < 2) {
            statusLayout.setVisibility(View.GONE);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the full-screen viewer through an implicit action with the bean and the current page,
     * using request code 4. onActivityResult acts only on code 100, so this result changes nothing
     * here.
     */
    private void openFullscreen() {
        Intent intent = new Intent("com.telnero.ecard.action.CARDBAG_FULLSCREEN");
        intent.putExtra("index", 0);
        intent.putExtra("cardbag_beans", cardBean);
        intent.putExtra("current_page", currentPage);
        intent.putExtra("fromdetail", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Network is checked before the name, so offline users see the network toast even with a blank
     * name. The rotation counters count taps since the last rewrite, so an odd count means the picture is
     * shown turned 180 degrees and its file must be rewritten before upload. An even count cancels
     * out: for example, 2 taps make 360 degrees. A rewritten side's counter goes back to 0, and both
     * sides are rewritten when both have odd counts.
     */
    private void saveCard() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.extend_personalpage_network_bad);
        } else if (nameEdit.getText().toString().trim().isEmpty()) {
            ToastUtils.showToast(this, R.string.search_fun_card_name_empty);
        } else {
            // The untrimmed text is stored; trimming is only used for the emptiness check.
            cardBean.setCardname(nameEdit.getText().toString());
            // The back side is handled before the front. Page 1 must be the CardBackView, whose
            // image view is checked before the file is rewritten.
            if (backRotateCount != 0 && (backRotateCount % 2) == 1) {
                if (null == pictureViews.get(1) || null == ((CardBackView) pictureViews.get(1)).getImageView()) {
                    return;
                }
                backChanged = true;
                rotatePicture(((CardBackView) pictureViews.get(1)).getImageView(), cardBean.getPicpathb());
                backRotateCount = 0;
            }
            // Page 0 is cast straight to ImageView here; the null check only guards a missing
            // page.
            if (frontRotateCount != 0 && (frontRotateCount % 2) == 1) {
                if (null == pictureViews.get(0)) {
                    return;
                }
                rotatePicture((ImageView) pictureViews.get(0), cardBean.getPicpatha());
                frontChanged = true;
                frontRotateCount = 0;
            }

            // A new random local id is made on each saveCard call. The retry in showSuccessDialog
            // calls submitCard directly, so it keeps this id and skips the rewrite steps above.
            cardBean.setLocalcardid(UUID.randomUUID().toString());
            submitCard();
        }
    }

    /**
     * Shows the saving dialog, then dispatches: hasServerId takes precedence and marks the bean
     * with hasedit "2" before editing, edit mode edits, and anything else adds.
     */
    private void submitCard() {
        showSavingDialog();
        if (hasServerId) {
            cardBean.setHasedit("2");
            editCard();
        } else if (isEditMode) {
            editCard();
        } else {
            addCard();
        }
    }

    /**
     * The model picks one of two callbacks. onResponse closes the saving dialog and shows the
     * repeat dialog. onResponseWithTag closes it, posts a CardCloseEvent with 3000L, and moves on
     * to the show screen.
     */
    private void addCard() {
        cardModel.addFunctionCard(cardBean, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int status, JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                Log.d(TAG, "addFun onSuccess status :  " + status + " , response : " + response);
                dismissSavingDialog();
                showSuccessDialog();
            }

            @Override
            public void onResponseWithTag(int status, JSONObject response, Object yourTAG) {
                Log.d(TAG, "addFun onSuccess status :  " + status + " , response : " + response);
                dismissSavingDialog();
                RxBus.getInstance().post(new CardCloseEvent(3000L, ""));
                navigateTo(IDCardEditActivity.this, IDCardShowActivity.class);
            }
        });

    }

    /**
     * The change flags tell the model which picture files to send with the edit.
     */
    private void editCard() {
        if (null != cardModel) {
            Log.d(TAG, "editFun  isPicA :  " + frontChanged + " , isPicB : " + backChanged);
            cardModel.editFunctionCard(cardBean, frontChanged, backChanged, new FuncCardResponseCallback() {
                @Override
                public void onResponse(int status, JsonResponseUtil.ErrorInfo errorInfo, JSONObject response) {
                    Log.d(TAG, "editFun onSuccess status :  " + status + " , response : " + response);
                    dismissSavingDialog();
                    showSuccessDialog();
                }

                @Override
                public void onResponseWithTag(int status, JSONObject response, Object yourTAG) {
                    Log.d(TAG, "editFun onSuccess status :  " + status + " , response : " + response);
                    dismissSavingDialog();
                    // Unlike addCard, the close event is posted here only for cards with a server
                    // id.
                    if (hasServerId) {
                        RxBus.getInstance().post(new CardCloseEvent(3000L, ""));
                    }

                    navigateTo(IDCardEditActivity.this, IDCardShowActivity.class);
                }
            });
        }
    }

    /**
     * LoadingDialogs returns the dialog, and it is kept so dismissSavingDialog can close it from
     * either callback.
     */
    private void showSavingDialog() {
        savingDialog = LoadingDialogs.showLoading(this, getString(R.string.function_card_saving));
        savingDialog.show();
    }

    private void dismissSavingDialog() {
        if (savingDialog != null) {
            savingDialog.dismiss();
        }
    }

    /**
     * The first button resubmits the bean as it stands, with the same local id and change flags,
     * and then closes this dialog. The second button only closes it.
     */
    private void showSuccessDialog() {
        successDialog = LoadingDialogs.showRepeatDialog(this, null,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        submitCard();
                        dismissSuccessDialog();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissSuccessDialog();
                    }
                });
        successDialog.show();
    }

    private void dismissSuccessDialog() {
        if (successDialog != null) {
            successDialog.dismiss();
        }
    }

    /**
     * Only turns the view; files are rewritten in saveCard. On page 0 the child must be an
     * ImageView, which is turned about its center. Three taps give a count of 3, which is odd, so
     * 180 degrees; a fourth tap returns it to 0. Page 1 turns the picture inside the CardBackView.
     */
    private void rotateImage() {
        if (currentPage == 0) {
            if (!(viewPager.getChildAt(viewPager.getCurrentItem()) instanceof ImageView)) {
                return;
            }
            ImageView iv = (ImageView) viewPager.getChildAt(viewPager.getCurrentItem());
            frontRotateCount++;
            iv.setPivotX(iv.getWidth() / 2);
            iv.setPivotY(iv.getHeight() / 2);

            if (frontRotateCount % 2 == 1) {
                iv.setRotation(180);
                picturesChanged = true;
            } else {
                iv.setRotation(0);
                picturesChanged = false;
            }
        } else if (currentPage == 1) {
            backRotateCount++;
            if (backRotateCount % 2 == 1) {
                ((CardBackView) viewPager.getChildAt(viewPager.getCurrentItem())).rotateImage(180);
                picturesChanged = true;
            } else {
                ((CardBackView) viewPager.getChildAt(viewPager.getCurrentItem())).rotateImage(0);
                picturesChanged = false;
            }
        }
    }

    /**
     * Chooses the camera start mode from the page: 2 for page 0, 1 for page 1 with no back
     * picture, and 3 for page 1 with one. The bean's module goes along as the card type, and
     * request code 100 is what onActivityResult matches.
     */
    private void openCamera() {
        Intent intent = new Intent(IDCardEditActivity.this, IDCardCameraActivity.class);
        if (currentPage == 0) {
            intent.putExtra("function_card_start_mode", 2);
        } else if (currentPage == 1) {
            if (cardBean != null && cardBean.getPicpathb() == null) {
                intent.putExtra("function_card_start_mode", 1);
            } else {
                intent.putExtra("function_card_start_mode", 3);
            }
        }
        intent.putExtra("function_card_type", cardBean.getModule());
        startActivityForResult(intent, 100);
    }

    /**
     * Frees the bitmap behind an ImageView's BitmapDrawable unless it is already recycled. Any
     * exception is caught and only logged.
     */
    public void recycleImage(ImageView iv) {
        if (iv != null) {
            try {
                Drawable d = iv.getDrawable();
                if (d != null && d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
            } catch (Exception e) {

                Logger.info(TAG, "Canvas: trying to use a recycled bitmap");
            }
        }
    }

    /**
     * Acts only on request code 100 with RESULT_OK. The back extra is checked before the front
     * extra. A new file arrives upright, so that side's rotation count goes back to 0.
     * refreshPictures then rebuilds the pages with the new path.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        Log.d(TAG, "onActivityResult requestCode : " + reqCode + " ,resultCode : " + resCode + " , data : " + data);
        if (resCode == Activity.RESULT_OK && reqCode == 100) {
            if (data.hasExtra("function_card_back")) {
                Log.d(TAG, "onActivityResult: EXTRA_FUNCTION_CARD_BACK");
                picturesChanged = true;
                cardBean.setPicpathb(data.getStringExtra("function_card_back"));
                // A created mode other than 4 keeps only its 4 bit. For example, 5 becomes 4 and 3
                // becomes 0.
                if (cardBean.getCardCreatedMode() != 4) {
                    cardBean.setCardCreatedMode(cardBean.getCardCreatedMode() & 4);
                }
                backChanged = true;
                backRotateCount = 0;
            } else if (data.hasExtra("function_card_front")) {
                Log.d(TAG, "onActivityResult: EXTRA_FUNCTION_CARD_FRONT");
                picturesChanged = true;
                if (cardBean.getCardCreatedMode() != 4) {
                    cardBean.setCardCreatedMode(cardBean.getCardCreatedMode() & 4);
                }
                cardBean.setPicpatha(data.getStringExtra("function_card_front"));
                frontChanged = true;
                frontRotateCount = 0;
            } else if (data.hasExtra("function_card_front")) {
                Log.d(TAG, "onActivityResult: EXTRA_FUNCTION_CARD_FRONT");

                cardBean.setPicpathb(data.getStringExtra("function_card_back"));
                backChanged = true;
            }
            refreshPictures();
        }
    }

    /**
     * Handles the rotate and take-photo buttons, and each one also logs its own analytics event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_take_rotate: //旋转图片
                rotateImage();
                com.umeng.analytics.MobclickAgent.onEvent(this, "ID0304");
                break;
            case R.id.imageview_take_photo: //更换图片
                com.umeng.analytics.MobclickAgent.onEvent(this, "ID0303");
                openCamera();
                break;
        }
    }

    /**
     * Order matters: the layout must exist before the views are found, and readIntent must fill
     * cardBean before initViews uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_edit);
        readIntent();
        initViews();
    }

    /**
     * Recycles only the bitmap on page 0, which is the front ImageView when one was added, or else
     * the back CardBackView's image.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != pictureViews) {
            if (pictureViews.get(0) instanceof ImageView) {
                recycleImage((ImageView) pictureViews.get(0));
            } else {
                recycleImage(((CardBackView) pictureViews.get(0)).getImageView());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page timing that onResume opened for the same page name.
        com.umeng.analytics.MobclickAgent.onPageEnd("ID03");
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens analytics page timing, matched by onPageEnd in onPause.
        com.umeng.analytics.MobclickAgent.onPageStart("ID03");
        com.umeng.analytics.MobclickAgent.onResume(this);
    }
}
