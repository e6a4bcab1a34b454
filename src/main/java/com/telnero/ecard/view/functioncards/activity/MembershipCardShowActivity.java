/*
 * Shows one function card passed in through the intent, filling detail rows for name, number,
 * valid date and certification state, and building a pager of card images. When there is no back
 * image, the pager ends with a view for adding one. onCreate must run initViews, readIntent,
 * bindCardInfo and setupViewPager in that order: binding needs the views from initViews and the
 * bean from readIntent. The title-bar menu leads to editing or deleting the card. Results from the
 * edit, authentication, full-screen and camera screens return through onActivityResult under
 * request codes 100, 101, 4 and 103; each updates or replaces cardBean and rebuilds the rows or
 * the pager. Leaving through the close icon or the back key hands the current bean back with
 * RESULT_OK.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.framework.view.viewpager.OraViewPager;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.CardBackView;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.bus.event.CardCloseEvent;
import com.telnero.ecard.view.functioncards.widget.FourNumberEditText;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MembershipCardShowActivity extends SwipeBackBaseActivity implements View.OnClickListener{
	//用于计算会员卡的大小
	protected int screenWidth;
    /**
     * Both widths are set in setupViewPager and passed to CardBackView; cardWidth is 60% of the
     * screen width, e.g. 1080 px gives 648.
     */
    protected int cardWidth;

    /**
     * A new dialog is built on each showMenu call, and its button listeners dismiss whichever
     * instance this field holds at click time.
     */
    private Dialog menuDialog;
    private View menuView;

    /**
     * Always this activity, assigned in onCreate before any view work; dpToPx, Glide loading and
     * the analytics calls read it, so they must not run before onCreate.
     */
    private Context context;

    private String cardTypeName;

	private ArrayList<FunctionCardBean> cardBeanList = new ArrayList<>();
	private OraViewPager viewPager;
    private CardPagerAdapter pagerAdapter;
	private LinearLayout pageStatusLayout;
    /**
     * Rebuilt from scratch on every setupViewPager call: the front image if present, then the back
     * image or the add-back view, so it holds one or two pages.
     */
    private ArrayList<View> pageViews;
    /**
     * Page to select after a rebuild; only a request-code-4 result changes it, from its
     * "viewpager_index" extra, defaulting to 0.
     */
    private int viewPagerIndex;

    private LinearLayout cardNameLayout;
    private LinearLayout cardNoLayout;
    private LinearLayout validDateLayout;
    private LinearLayout idStatusLayout;

    private TextView cardNameText;
    private TextView cardNoTitle;
    private FourNumberEditText cardNoEdit;
    private TextView validDateText;
    private TextView idStatusText;
    private TextView goIdText;

	private CardBackView backView;

    /**
     * Read from the intent, then replaced by edit (100) and authentication (101) results or
     * changed in place by back-image results (4, 103); bindCardInfo uses it without a null check,
     * while setupViewPager skips all work when it is null.
     */
    private FunctionCardBean cardBean;
    private String cardName;
    private String cardNo;
    private String validDate;
    /**
     * Copied from the bean in bindCardInfo; onClick reads it to pick the analytics event before
     * opening authentication.
     */
    private int certificationState;

    private FunctionCardsModel cardModel;
    private SimpleTitleBar titleBar;

	private void initViews () {

        initTitleBar();
		viewPager = (OraViewPager)findViewById(R.id.view_pager);
        // Asks the pager's parent not to intercept the current touch stream; setupViewPager
        // repeats the request after each rebuild.
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
		pageStatusLayout = (LinearLayout)findViewById(R.id.linearlayout_viewpager_status);

        cardNameLayout = (LinearLayout) findViewById(R.id.ll_card_name);
        cardNoLayout = (LinearLayout) findViewById(R.id.ll_card_num);
        validDateLayout = (LinearLayout) findViewById(R.id.ll_card_date);
        idStatusLayout = (LinearLayout) findViewById(R.id.ll_id_status);

        cardNameText = (TextView) findViewById(R.id.tv_content_card_name);
        cardNoTitle = (TextView) findViewById(R.id.tv_title_card_num);
        cardNoEdit = (FourNumberEditText) findViewById(R.id.et_content_card_num);
        validDateText = (TextView) findViewById(R.id.tv_content_card_date);
        idStatusText = (TextView) findViewById(R.id.tv_content_id_status);
        goIdText = (TextView) findViewById(R.id.tv_content_go_id);

        // Only the go-authenticate text routes to this activity's onClick.
        goIdText.setOnClickListener(this);
	}

    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        // A placeholder title; bindCardInfo replaces it with the card type's name when that name
        // is not null.
        titleBar.setTitleText(getResources().getString(R.string.card_kind_name));
        titleBar.showRightLayout1();
        titleBar.setRightImage1(R.drawable.icon_more_default_1); // 显示图标
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        titleBar.setLeftImage(R.drawable.icon_close_default); // 显示图标
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish so the caller receives the possibly updated
                // bean.
                setResultBean();
                finish();
            }
        });

    }


	private void readIntent() {
		Intent intent = getIntent();
        // When opened from card-bag editing, a CardCloseEvent is posted on RxBus before the bean
        // is read, for any subscribers.
        if (intent.getBooleanExtra("is_cardbag_edit", false)) {
            RxBus.getInstance().post(new CardCloseEvent(3000L, ""));
        }
		cardBean = (FunctionCardBean)intent.getSerializableExtra("function_card_bean");
	}

	private void bindCardInfo() {
        // A null name from toChinese leaves the title set by initTitleBar.
        cardTypeName = FunctionCardType.valueOf(cardBean.getCardType()).toChinese();
        if( cardTypeName != null){
            titleBar.setTitleText(cardTypeName);
        }

		cardName = cardBean.getCardname();
        // A non-null name always shows its row, even when empty, whereas the number and date rows
        // also need a non-empty value.
        if(null != cardName){
            cardNameLayout.setVisibility(View.VISIBLE);
            cardNameText.setText(cardName);
        }else {
            cardNameLayout.setVisibility(View.GONE);
        }

		cardNo = cardBean.getCardno();
        if( null != cardNo && !cardNo.isEmpty()){
            cardNoLayout.setVisibility(View.VISIBLE);
            cardNoEdit.setText(cardNo);
            // Disabling focus, enabled state and touch-mode focus together make the number field
            // display-only.
            cardNoEdit.setFocusable(false);
            cardNoEdit.setEnabled(false);
            cardNoEdit.setFocusableInTouchMode(false);
        }else {
            cardNoLayout.setVisibility(View.GONE);
        }

        validDate = cardBean.getValiddate();
        if(null != validDate && !validDate.isEmpty()){
            validDateLayout.setVisibility(View.VISIBLE);
            // The value "-1" shows the no-date text; any other value goes to formatDate, whose
            // Long.valueOf throws NumberFormatException for a non-numeric string.
            validDateText.setText(cardBean.getValiddate().equals("-1") ? this.getResources().getString(R.string.card_comment_none) : formatDate(cardBean.getValiddate()));
        }else {
            validDateLayout.setVisibility(View.GONE);
        }
        certificationState = cardBean.getCertification();
        // State 1 shows certified, 2 not certified, 3 certification abnormal in red with a
        // re-certify link; any other value hides the row.
        if( certificationState == 1){
            idStatusLayout.setVisibility(View.VISIBLE);
            idStatusText.setText("已认证");
            idStatusText.setTextColor(getResources().getColor(R.color.white));
            goIdText.setText("重新认证");
        }else if(certificationState == 2){
            idStatusLayout.setVisibility(View.VISIBLE);
            idStatusText.setText("未认证");
            idStatusText.setTextColor(getResources().getColor(R.color.white));
            goIdText.setText("去认证");
        }else if(certificationState == 3){
            idStatusLayout.setVisibility(View.VISIBLE);
            idStatusText.setText("认证异常");
            idStatusText.setTextColor(getResources().getColor(R.color.show_function_card_bg_red));
            goIdText.setText("重新认证");
        }else {
            idStatusLayout.setVisibility(View.GONE);
        }

	}

    /**
     * Page-count examples: front and back paths both set gives two images with the indicator
     * shown; front only gives the image plus the add-back view, also two pages; neither gives just
     * the add-back view, and the indicator is hidden.
     */
    private void setupViewPager() {

        if(cardBean!= null){
            screenWidth = DeviceUtil.getScreenWidth(this);
            cardWidth = (int) (screenWidth * 0.6f);
            pageViews = new ArrayList<View>();
            if(!StringUtils2.isBlank(cardBean.getPicpatha())) {
                addCardImage(pageViews, cardBean.getPicpatha());
            }
            if(!StringUtils2.isBlank(cardBean.getPicpathb())) {
                //用户点击查看大图 进大图模式
                addCardImage(pageViews, cardBean.getPicpathb());
            }else {
                // 没有反面图时显示添加反面的视图
                addAddCardView(pageViews, cardBean.getPicpathb(), 4);
            }
            // The indicator container is cleared before a new PageIndicator receives it along with
            // the new page count, since this method runs again after results come back.
            pageStatusLayout.removeAllViews();
            viewPager.setOnPageChangeListener(new PageIndicator(this, viewPager, pageStatusLayout, pageViews.size()));
            pagerAdapter = new CardPagerAdapter(pageViews);
            viewPager.setAdapter(pagerAdapter);
            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
            viewPager.setCurrentItem(viewPagerIndex);
            if(pageViews.size() < 2){
                pageStatusLayout.setVisibility(View.GONE);
            }else {
                pageStatusLayout.setVisibility(View.VISIBLE);
            }
        }

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_membership_card);
        context = this;
		initViews();
		readIntent();
		bindCardInfo();
        setupViewPager();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * Static and holding only a weak reference, so a queued message does not keep a finished
     * activity reachable; a message that arrives after the activity is gone is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<MembershipCardShowActivity> activityRef;

        public ActivityHandler(MembershipCardShowActivity ref) {
            activityRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MembershipCardShowActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {
                }
                // Message 2 rebuilds the pager from cardBean; onActivityResult sends it so the
                // rebuild runs in a later main-thread message.
                if (msg.what == 2) {
                    activity.setupViewPager();
                }
            }
        }
    }

    /**
     * Built during activity construction on the main thread, so it posts to the main looper.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    public int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 7 dp at density 1.5 is
        // 10.5 + 0.5 = 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled sub-screen leaves the card and views
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4:
                    if (data.hasExtra("function_card_back")) {
                        // Code 4 comes back from the full-screen view with a new back image path.
                        cardBean.setPicpathb(data.getStringExtra("function_card_back"));
                        if(cardBean.getCardCreatedMode() != 4){
                            // OR-ing 4 marks the card as having a back image, e.g. mode 1 becomes
                            // 5 and mode 2 becomes 6; OR is idempotent, so the inequality check
                            // only skips a no-op.
                            cardBean.setCardCreatedMode(cardBean.getCardCreatedMode() | 4);
                        }

                        // The page that was showing full-screen is selected again after the
                        // rebuild.
                        viewPagerIndex = data.getIntExtra("viewpager_index", 0);
                        handler.sendEmptyMessage(2);
                    }
                    break;
                case 100:
                    if (data != null) {
                        cardBean = (FunctionCardBean) data.getSerializableExtra("function_card_bean_forresult");
                    }
                    // With null data the rows and pager are rebuilt from the existing bean;
                    // otherwise the bean returned by the edit screen replaces it.
                    bindCardInfo();
                    setupViewPager();
                    break;
                case 101:
                    if (data != null) {
                        // The authentication screen returns the bean under the same key it was
                        // sent with, not the edit screen's key.
                        cardBean = (FunctionCardBean) data.getSerializableExtra("function_card_bean");
                    }
                    bindCardInfo();
                    setupViewPager();
                    break;
                case 103:
                    // Code 103 comes from the camera launched by the add-back view; it rebuilds
                    // like code 4 but keeps the previously selected page.
                    if (data.hasExtra("function_card_back")) {
                        cardBean.setPicpathb(data.getStringExtra("function_card_back"));
                        if(cardBean.getCardCreatedMode() != 4){
                            cardBean.setCardCreatedMode(cardBean.getCardCreatedMode() | 4);
                        }
                        handler.sendEmptyMessage(2);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    //根据类型显示日期的格式，机票卡中的是08/16,其他卡中的是2016/08/20
    private String formatDate(String date){
        SimpleDateFormat simpleDateFormat;
        if (FunctionCardType.valueOf(cardBean.getCardType()) == FunctionCardType.FLIGHT_CARD){
            simpleDateFormat = new SimpleDateFormat("MM/yy", Locale.CHINA);
        }else {
            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        }
        // The string is parsed as epoch milliseconds and formatted in the device's default time
        // zone, so the same value can show a different day in another zone.
        long cardDate = Long.valueOf(date);
        return simpleDateFormat.format(new Date(cardDate));
    }

    private void setResultBean() {
        Intent intent = new Intent();
        // The flag is set alongside the bean; setResult must run before finish for the caller to
        // receive both.
        intent.putExtra("function_card_bean", cardBean);
        intent.putExtra("is_function_card_show", true);
        setResult(RESULT_OK, intent);
    }

    private void showMenu(){
        // Creation mode selects the analytics event group: modes 1, 3 and 5 are split further by
        // whether certification is below 1, modes 2 and 6 share one event, mode 4 has its own, and
        // other modes log nothing.
        final int mode = cardBean.getCardCreatedMode();
        switch (mode){
            case 1:
            case 3:
            case 5:
                if(cardBean.getCertification()<1) {
                    MobclickAgent.onEvent(context, "WL06_501");
                }else{
                    MobclickAgent.onEvent(context, "MM05_302");
                }
                break;
            case 2:
            case 6:
                MobclickAgent.onEvent(this,"MM04_201");
                break;
            case 4:
                MobclickAgent.onEvent(this, "MM03_506");
                break;
            default:
                break;
        }

        menuDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        menuView = LayoutInflater.from(this).inflate(R.layout.cardbag_show_pop, null);

        TextView editMenu = (TextView) menuView.findViewById(R.id.card_list_menu_edit);
        TextView deleteMenu = (TextView) menuView.findViewById(R.id.card_list_menu_delete_card);
        TextView cancelMenu = (TextView) menuView.findViewById(R.id.card_list_menu_cancel);
        // 编辑的点击事件
        editMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // The same mode grouping picks the edit event; mode is captured when the menu
                // opens, so it reflects the bean as it was then.
                switch (mode){
                    case 1:
                    case 3:
                    case 5:
                        if(cardBean.getCertification()<1) {
                            MobclickAgent.onEvent(context, "WL06_502");
                        }else{
                            MobclickAgent.onEvent(context, "MM05_303");
                        }
                        break;
                    case 2:
                    case 6:
                        MobclickAgent.onEvent(context,"MM04_202");
                        break;
                    case 4:
                        MobclickAgent.onEvent(context, "MM03_507");
                        break;
                    default:
                        break;
                }
                Intent intent = new Intent(MembershipCardShowActivity.this, HotelAndAirTravelEditActivity.class);

                intent.putExtra("function_card_bean", cardBean);
                // Start mode 3 and request code 100 bring the edited bean back under
                // "function_card_bean_forresult".
                intent.putExtra("function_card_edit_start_mode", 3);

                startActivityForResult(intent, 100);
            }
        });
        deleteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // Mirrors the edit grouping with delete events; the card is only removed after the
                // confirmation dialog's positive button.
                switch (mode){
                    case 1:
                    case 3:
                    case 5:
                        if(cardBean.getCertification()<1) {
                            MobclickAgent.onEvent(context, "WL06_503");
                        }else{
                            MobclickAgent.onEvent(context, "MM05_304");
                        }
                        break;
                    case 2:
                    case 6:
                        MobclickAgent.onEvent(context,"MM04_203");
                        break;
                    case 4:
                        MobclickAgent.onEvent(context, "MM03_508");
                        break;
                    default:
                        break;
                }
                //删除卡片操作
                showDeleteDialog(R.string.cardcase_delete_function_card_commit);
            }
        });
        cancelMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 销毁弹出框
                menuDialog.dismiss();
            }
        });
        // 设置布局
        menuDialog.setContentView(menuView);
        Window dialogWindow = menuDialog.getWindow();
        // Bottom gravity makes lp.y an offset of 20 px up from the screen's bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 20;// 设置Dialog距离底部的距离
        dialogWindow.setAttributes(lp);
        menuDialog.show();
    }

    /**
     * Shows the given message string; only the positive button has a listener, and it calls
     * deleteCard.
     */
    private void showDeleteDialog(int resId) {
        OraDialog.Builder builder = new OraDialog.Builder(this,
                R.style.OraDialogDefault);
        View view = View.inflate(this, R.layout.cardbag_delete_dialog, null);

        builder.setCustomView(view);
        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        message.setText(getResources().getString(resId));
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);

        builder.setPositiveButton((R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCard();
                    }
                });
        builder.setNegativeButton((R.string.cancel), null);
        builder.create(true).show();
    }

    /**
     * onResponse is treated as failure and only shows a toast; onResponseWithTag is treated as
     * success and finishes without setting a result, so the caller gets the default cancelled
     * result from this path.
     */
    private void deleteCard() {
        cardModel = new FunctionCardsModel(this);
        cardModel.deleteFunctionCard(cardBean, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int tag, JsonResponseUtil.ErrorInfo error,JSONObject response) {
                Toast.makeText(getApplicationContext(), "卡片删除失败"+response.toString(),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponseWithTag(int tag, JSONObject response, Object customTag) {
                Toast.makeText(getApplicationContext(), "卡片删除成功",
                        Toast.LENGTH_SHORT).show();

                finish();
            }
        });
    }

    private void addCardImage(ArrayList<View> pageViews2,String url) {

        // The pager's layout params are replaced on each call, and the 20 dp side margins are set
        // on that same params object after it is assigned.
        FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewPager.setLayoutParams(params);
        params.setMargins(dpToPx(20), 0, dpToPx(20), 0);
        final ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(context).load(url).asBitmap().
                error(R.drawable.ic_card_icon).placeholder(R.drawable.ic_card_icon).
                into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bmp, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> prevImage) {
                        Bitmap bitmap = null;
                        // 竖向的图片旋转为横向显示
                        if(bmp.getHeight()>bmp.getWidth()){
                            bmp = ImageUtil.rotateBitmap(-90,bmp);
                        }
                        bitmap = bmp;
                        imageView.setImageBitmap(bitmap);
                    }
                });
        // The tag is the page index this image will occupy, the list size before the add, e.g. 0
        // for the front and 1 for the back; the click handler unboxes it.
        imageView.setTag(pageViews2.size());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int viewPagerIndex = (int) v.getTag();
                openCardFullScreen(viewPagerIndex);
            }
        });
        pageViews2.add(imageView);

    }

    /**
     * Opens the full-screen viewer on the tapped page with request code 4; its result can carry a
     * new back image and the page to return to.
     */
    private void openCardFullScreen(Integer viewPagerIndex){
        Intent intent = new Intent(this, CardBagFullScreenActivity.class);

        intent.putExtra("current_page", viewPagerIndex);
        intent.putExtra("cardbag_beans", cardBean);
        intent.putExtra("fromdetail",true);
        startActivityForResult(intent, 4);
    }

    /**
     * The add-back page launches the camera in start mode 1 with request code 103; the resulting
     * back path replaces this view with an image on the next pager rebuild.
     */
    private void addAddCardView(final ArrayList<View> pageViews,String back,int index) {
        backView = new CardBackView(context, back, screenWidth, cardWidth, index);
        backView.setOnAddClickListener(new CardBackView.AddListener() {
            @Override
            public void onAddClick(int viewPagerIndex) {
                Intent intent = new Intent(context, FunctionCardCameraActivity.class);
                intent.putExtra("function_card_start_mode", 1);

                intent.putExtra("function_card_type", cardBean.getCardType());
                intent.putExtra("function_card_bean", cardBean);

                intent.putExtra("is_save_back", true);

                ((Activity)context).startActivityForResult(intent, 103);
            }

        });
        backView.setOnBackClickListener(new CardBackView.BackListener() {
            @Override
            public void onBackClick() {
            }
            @Override
            public void onBackLongClick(String cardBackFilePath) {

            }
        });
        pageViews.add(backView);

    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the bean just as with the close icon.
        setResultBean();
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_content_go_id:
                //利用Id 判断状态
                if(certificationState == 1){
                    MobclickAgent.onEvent(this,"MM05_401");
                }else if(certificationState == 2){
                    MobclickAgent.onEvent(this,"MM05_301");
                }else if(certificationState == 3){
                    MobclickAgent.onEvent(this,"MM05_501");
                }
                Intent intent = new Intent(this, FunctionAuthenticationActivity.class);
                intent.putExtra("function_card_bean", cardBean);
                intent.putExtra("function_card_authentication_start_mode", 3);
                // Start mode 3 with request code 101; the returned bean replaces cardBean and the
                // rows are rebuilt.
                startActivityForResult(intent, 101);
            default:
                break;
        }
    }
}
