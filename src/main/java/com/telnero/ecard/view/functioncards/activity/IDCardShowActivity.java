/*
 * Shows one ID-type function card as a swipeable pager, with a front image page (when the card has
 * a front path) and a back page, and the card's name below it. onCreate posts a message so that
 * MessageHandler runs readIntent, initViews, refreshPictures and showCardName in that order. Each
 * later step relies on state set by an earlier one: the view fields and cardBean. The title bar's
 * more button opens an action sheet: edit returns with request 101, and delete goes through a
 * confirmation dialog to FunctionCardsModel. The back page can open the camera (request 100), and
 * both pages can open fullscreen (request 4). onActivityResult updates cardBean from whichever
 * screen returns and calls refreshPictures again, which rebuilds pictureViews and the pager
 * adapter.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.widget.CardBackView;
import com.telnero.ecard.view.scan.catchphoto.activity.IDCardCameraActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import com.umeng.analytics.MobclickAgent;

/**
 *  身份证展示页面。（启动前提：已存在身份证类功能名片）
 *
 */
public class IDCardShowActivity extends SwipeBackBaseActivity {

    private SimpleTitleBar titleBar;
    private ViewPager viewPager;
    private LinearLayout statusLayout;
    private TextView nameView;
    private CardBackView cardView;
    private CardPagerAdapter cardAdapter;

    /**
     * Set by refreshPictures to the screen width minus 40dp, with height at 60% of width. For
     * example, a 1080px screen at density 3 gives 1080 - 120 = 960px wide and 576px high.
     */
    protected int imageWidth;
    protected int imageHeight;

    private Dialog actionDialog;
    private View actionView;

    /**
     * Replaced on each showLoading call, so hideLoading dismisses only the most recently shown
     * loading dialog.
     */
    private Dialog loadingDialog;

    /**
     * Comes from the launching intent, is replaced by the edit screen's result, and has its back
     * path updated by the camera or fullscreen results. While it is null, refreshPictures and
     * showCardName return without doing anything.
     */
    private FunctionCardBean cardBean;
    private FunctionCardsModel cardModel;

    /**
     * The pager's pages in order: the front ImageView (only when the front path is not blank),
     * then the CardBackView. So it holds one or two views after each refresh.
     */
    private ArrayList<View> pictureViews = new ArrayList<View>();

    // 创建一个静态的Handler来持有activity的弱引用,避免资源泄漏
    private final MessageHandler handler = new MessageHandler(this);

    /**
     * Message 1 runs the one-time setup sequence. If the activity has already been collected, the
     * message is ignored.
     */
    private static class MessageHandler extends Handler{
        private final WeakReference<IDCardShowActivity> activityRef;

        public MessageHandler(IDCardShowActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IDCardShowActivity activity = activityRef.get();
            if(activity != null){
                switch (msg.what){
                    // Order matters: initViews must look up viewPager and statusLayout before
                    // refreshPictures uses them, and readIntent must set cardBean before the
                    // pictures and name are shown.
                    case 1:
                        activity.readIntent();
                        activity.initViews();
                        activity.refreshPictures();
                        activity.showCardName();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_show);
        cardModel = new FunctionCardsModel(this);

        // View.post on the decor view runs once the view is attached, so setup happens after
        // onCreate has returned rather than inside it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        });

    }

    /**
     *  读取传过来的身份证的信息。
     */
    private void readIntent() {
        Intent intent = getIntent();
        // A full bean extra wins over an id. If neither extra is present, cardBean stays null and
        // the later setup steps return early.
        if(intent.hasExtra("function_card_bean")) {
            cardBean = (FunctionCardBean)intent.getSerializableExtra("function_card_bean");
        } else if(intent.hasExtra("function_card_id")) {
            int funId = intent.getIntExtra("function_card_id", -1);
            if(funId > 0) {
                // 仅传入ID时不做处理
            }
        }
    }

    private void refreshPictures(){
        if (cardBean == null)
            return;

        // Cleared so that refreshing again after an activity result rebuilds the pages instead of
        // appending duplicates.
        if(pictureViews != null && pictureViews.size()>0) {
            pictureViews.clear();
        }

        imageWidth = (int) (DeviceUtil.getScreenWidth(this) - DimenUtil.dpToPx(this, 40));
        imageHeight = (int) (imageWidth * 0.6f);
        // The front page is optional, but addCardView always adds the back page, so the pager has
        // one or two pages.
        if(!StringUtils2.isBlank(cardBean.getPicpatha())) {
            addPictureView(pictureViews, cardBean.getPicpatha());
        }

        // addCardView sizes the back view from the pager's current layout params, which
        // addPictureView has just set to imageWidth by imageHeight when a front image exists.
        addCardView(cardBean.getPicpathb());

        // Old indicator dots are removed, and a new PageIndicator is built with the current page
        // count.
        statusLayout.removeAllViews();
        viewPager.setOnPageChangeListener(new PageIndicator(this, viewPager, statusLayout, pictureViews.size()));
        cardAdapter = new CardPagerAdapter(pictureViews);
        viewPager.setAdapter(cardAdapter);
        // Asks the parent views not to intercept touch events, so horizontal drags reach the
        // pager.
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);

        // With a single page there is nothing to page through, so the indicator is hidden.
        if(pictureViews.size() < 2) {
            statusLayout.setVisibility(View.GONE);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    private void addPictureView(ArrayList<View> views, String path) {
        // The pager is resized to the same size as the image, so each page fills it exactly.
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
        final ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The placeholder icon shows while Glide decodes the path as a Bitmap. The target then
        // sets a rounded copy from ImageUtil instead of the raw bitmap.
        Glide.with(this).load(path).asBitmap().placeholder(R.drawable.ic_card_icon).error(R.drawable.ic_card_icon)
                .into(new SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Bitmap roundedBitmap = ImageUtil.toRoundedBitmap(resource);
                imageView.setImageBitmap(roundedBitmap);
            }
        });
        // Tapping the front image opens fullscreen at the pager's current page.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreen();
            }
        });
        views.add(imageView);
    }

    private void addCardView(final String path) {
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // The final argument 1 is the add_from value passed back to onAddClick below, which
        // selects the camera branch.
        cardView = new CardBackView(this, path, params.width, params.height, 1);
        cardView.setOnAddClickListener(new CardBackView.AddClickListener() {
            @Override
            public void onAddClick(int add_from) {
                // Case 1 opens the camera with the current bean and the save-back flag. Request
                // 100 is handled in onActivityResult, which stores the returned back path and
                // rebuilds the pages.
                switch (add_from) { // 根据传来的数据判断跳转的页面
                    case 1:
                        Intent intent1 = new Intent(IDCardShowActivity.this, IDCardCameraActivity.class);
                        intent1.putExtra("function_card_start_mode", 1);
                        intent1.putExtra("function_card_bean", cardBean);
                        intent1.putExtra("is_save_back", true);
                        startActivityForResult(intent1, 100);
                        break;
                    default:
                        break;
                }
            }
        });
        // Long clicks on the back image are ignored; a plain tap opens fullscreen just as the
        // front image does.
        cardView.setOnBackClickListener(new CardBackView.BackClickListener() {
            @Override
            public void onImageLongClick(String imgPath) {
            }

            @Override
            public void onBackClick() {
                openFullscreen();
            }
        });
        pictureViews.add(cardView);
    }

    private void  initViews() {
        initTitleBar();

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
        statusLayout = (LinearLayout)findViewById(R.id.linearlayout_viewpager_status);
        nameView = (TextView)findViewById(R.id.textview_name);
    }

    /**
     * The right button logs an analytics event and then opens the more menu; the left button
     * closes the screen.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.setTitleText(getResources().getString(R.string.id_card));
        titleBar.hideRightLayout2();
        titleBar.setRightImage1(R.drawable.icon_more_default_1);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(IDCardShowActivity.this, "ID0406");
                showMoreMenu();
            }
        });
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showCardName() {
        if (cardBean == null)
            return;
        nameView.setText(cardBean.getCardname());
    }

    private void showMoreMenu() {
        // A new dialog and content view are built each time the menu opens, replacing the earlier
        // references.
        actionDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        actionView = LayoutInflater.from(this).inflate(R.layout.cardbag_show_pop, null);
        TextView edit = (TextView) actionView.findViewById(R.id.card_list_menu_edit);
        TextView delete = (TextView) actionView.findViewById(R.id.card_list_menu_delete_card);
        TextView cancel = (TextView) actionView.findViewById(R.id.card_list_menu_cancel);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(IDCardShowActivity.this, "ID0407");
                actionDialog.dismiss();
                Intent intent = new Intent(IDCardShowActivity.this, IDCardEditActivity.class);
                intent.putExtra("function_card_bean", cardBean);
                intent.putExtra("function_id_card_edit", true);
                startActivityForResult(intent, 101);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(IDCardShowActivity.this, "ID0408");
                actionDialog.dismiss();
                // The network is checked before the confirmation dialog appears; when offline,
                // only a toast is shown and nothing is deleted.
                if(!NetworkUtils.isNetworkAvailable(IDCardShowActivity.this)) {
                    ToastUtils.showToast(IDCardShowActivity.this, R.string.extend_personalpage_network_bad);
                } else {
                    confirmDelete();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });
        actionDialog.setContentView(actionView);
        Window localWindow = actionDialog.getWindow();
        WindowManager.LayoutParams params = localWindow.getAttributes();
        // With bottom gravity, a y value of 20 lifts the sheet 20 pixels above the bottom edge of
        // the screen.
        localWindow.setGravity(Gravity.BOTTOM);
        params.y = 20;
        localWindow.setAttributes(params);
        actionDialog.show();
    }

    private void showLoading() {
        loadingDialog = LoadingDialogs.showLoading(this, "");
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    private void deleteCard() {
        // onResponse is treated as a failure and onResponseWithTag as a success. Both hide the
        // loading dialog, but only success finishes the activity. Toasts use the application
        // context, so they can still show as the activity closes.
        cardModel.deleteFunctionCard(cardBean, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int state, JsonResponseUtil.ErrorInfo errorInfo, JSONObject resultObject) {
                hideLoading();
                ToastUtils.showToast(BaseApplication.getAppContext(), getResources()
                        .getString(R.string.function_card_delete_failure));
            }

            @Override
            public void onResponseWithTag(int state, JSONObject resultObject, Object object) {
                hideLoading();
                ToastUtils.showToast(BaseApplication.getAppContext(), getResources()
                        .getString(R.string.function_card_delete_success));
                finish();
            }
        });
    }

    private void openFullscreen() {
        // Fullscreen is opened through an implicit action. It receives the bean, the current page
        // index and a detail flag, and may return a new back path under request 4.
        Intent intent = new Intent("com.telnero.ecard.action.CARDBAG_FULLSCREEN");
        intent.putExtra("cardbag_beans", cardBean);
        intent.putExtra("current_page", viewPager.getCurrentItem());
        intent.putExtra("fromdetail", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Recycles the bitmap behind the ImageView when its drawable is a BitmapDrawable and the
     * bitmap is not already recycled, then asks the VM to collect garbage.
     */
    public void recycleImage(ImageView image) {
        if (image != null) {
            Drawable drawable = image.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            System.gc();
        }
    }

    public void confirmDelete() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View v = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        builder.setCustomView(v);
        TextView message = ((TextView) v.findViewById(R.id.dialog_message));
        message.setText(getString(R.string.delete_function_card));
        // Confirming shows the loading dialog before starting the delete call; the callback in
        // deleteCard hides it again. The cancel listener does nothing.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 刪除名片，调用接口.
                showLoading();
                deleteCard();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create(true).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("onActivityResult", "resultCode : " + resultCode + " ," +
                "requestCode : " + requestCode);
        // Only RESULT_OK results are applied. Request 100 carries just a back path from the
        // camera, and request 101 carries a whole edited bean, so the name is also refreshed.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) { // 保存返回的反面图片
                if(data.hasExtra("function_card_back")) cardBean.setPicpathb(data.getStringExtra("function_card_back"));
                refreshPictures();
            } else if(requestCode == 101) {
                if(data.hasExtra("function_card_bean")) cardBean = (FunctionCardBean) data.getSerializableExtra("function_card_bean");
                refreshPictures();
                showCardName();
            } else if(requestCode == 4){
                if(data.hasExtra("function_card_back")) {
                    // The back path is read as a Serializable extra and cast to String.
                    String backPath = (String) data.getSerializableExtra("function_card_back");
                    cardBean.setPicpathb(backPath);
                    refreshPictures();
                    showCardName();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // At most one bitmap is recycled: the front image when page 0 is an ImageView, otherwise
        // the image of the view at index 1 when a second page exists.
        if(pictureViews != null && !pictureViews.isEmpty()) {
            if(pictureViews.get(0) instanceof ImageView) {
                recycleImage((ImageView)pictureViews.get(0));
            } else if(pictureViews.size() > 1 && pictureViews.get(1) != null) {
                recycleImage(((CardBackView)pictureViews.get(1)).getImageView());
            }
        }

        // The view, dialog and model references are dropped after super.onDestroy, and the page
        // list is cleared and set to null.
        titleBar = null;
        viewPager = null;
        statusLayout = null;
        nameView = null;
        pictureViews.clear();
        pictureViews = null;
        actionDialog = null;
        actionView = null;
        cardModel = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page "ID04" is ended here and started in onResume, so each visible period is
        // reported as one analytics page view.
        MobclickAgent.onPageEnd("ID04");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ID04");
        MobclickAgent.onResume(this);
    }
}
