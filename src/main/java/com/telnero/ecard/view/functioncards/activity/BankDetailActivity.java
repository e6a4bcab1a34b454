/*
 * Shows one stored bank card: its name, number, credit or debit kind, expiry and security code in
 * text views, and its front and back pictures as pages of a swipeable pager. onCreate runs
 * initData, initTitleBar, initViews, bindData and setupViewPager in that order, because the views
 * read the card bean and the later steps need the views already found. Child screens are opened
 * for results (camera, template editor, bill screen, fullscreen viewer), and onActivityResult
 * folds their answers back into the shared functionCard bean. A new picture sets hasChanged and
 * posts to the handler, which rebuilds the pager.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.baidu.navisdk.util.common.StringUtils;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.framework.view.viewpager.OraViewPager;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.view.cards.adapter.CardPagerAdapter;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.FunctionCardTemplateFactory;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.widget.CardBackView;
import com.telnero.ecard.view.programme.time.ProgrammeTimeFormatter;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class BankDetailActivity extends SwipeBackBaseActivity {

    private static final String TAG = BankDetailActivity.class.getSimpleName();

    private TextView bankNameView;
    private TextView bankNoView;
    private TextView bankTypeView;
    private TextView bankTimeView;
    private TextView bankCodeView;
    private TextView bankBillView;
    private TextView bankBillTipView;

    private TextView bankBillErrorView;
    private ImageView bankBillImageView;

    private LinearLayout statusLayout;

    private OraViewPager viewPager;
    protected CardPagerAdapter adapter;
    private PageIndicator pageIndicator;

    private ArrayList<View> views;
    private Dialog menuDialog;

    private String titleName;
    private String cardName;
    private String cardNo;
    private int cardType;
    private String validDate;
    private String safeCode;

    /**
     * setupViewPager also reads this to restore the page after a rebuild, and openFullscreen
     * passes it to the fullscreen viewer.
     */
    private int currentPage;//记录viewpager当前选中的页面

    private Context context;

    /**
     * onActivityResult posts to this handler after a new picture arrives, so the pager is rebuilt
     * from the message queue rather than inside the result callback.
     */
    private ActivityHandler handler;

    private FunctionCardBean functionCard;
    private OraDialog.Builder exitDialog;

    private FunctionCardsModel functionCardModel;

    /**
     * Static, so it holds no implicit reference to the activity. The weak reference lets a
     * destroyed activity be collected, and the null check then drops any queued message.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<BankDetailActivity> activityRef;

        public ActivityHandler(BankDetailActivity activity) {
            activityRef = new WeakReference<BankDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BankDetailActivity activity = activityRef.get();
            if (activity != null) {
                // Both message codes are sent from onActivityResult, after a new front or back
                // picture, and both lead to the same full pager rebuild.
                switch (msg.what) {
                    case 813:

                        activity.setupViewPager();
                        break;

                    case 814:

                        activity.setupViewPager();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private SimpleTitleBar titleBar = null;
    /**
     * Set only when the camera returns a new picture. While true, the close button shows a
     * confirmation dialog instead of finishing at once.
     */
    private boolean hasChanged = false;

    /**
     * Appends an image page sized to the pager's layout params and loads picpath into it with
     * Glide. Tapping the page opens the fullscreen viewer.
     */
    private void addFrontView(ArrayList<View> list, String picpath, final int index) {

        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        ImageView view = new ImageView(this);
        view.setLayoutParams(new ViewGroup.LayoutParams(params.width, params.height));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // The keyed tag keeps the path apart from the plain tag set below to the page index, so
        // the two do not overwrite each other.
        view.setTag(R.id.tag_second, picpath);
        Logger.debug(TAG, "addFrontView imageUrl = " + picpath);

        // Disk and memory caching are both off, so each load reads the picture again, and a
        // picture replaced at the same path shows its new content after a rebuild. The front
        // drawable is shown while loading and on error.
        Glide.with(context.getApplicationContext())
                .load(picpath)
                .placeholder(R.drawable.front)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.front).into(view);

        view.setTag(Integer.valueOf(index));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openFullscreen();
            }
        });
        list.add(view);
    }

    /**
     * Asks for confirmation, using the given string resource as the message. Only the OK button
     * calls deleteCard; cancel just closes the dialog.
     */
    private void showDeleteDialog(int message) {
        OraDialog.Builder builder = new OraDialog.Builder(BankDetailActivity.this, R.style.OraDialogDefault);
        View view = View.inflate(BankDetailActivity.this, R.layout.cardbag_delete_dialog, null);
        builder.setCustomView(view);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        messageView.setText(getResources().getString(message));
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCard();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    /**
     * Appends a CardBackView page for a card with no back picture. Its add button, for index 1,
     * opens the camera with request code 100 and is_save_back set, so the result arrives in the
     * first branch of onActivityResult; other indexes do nothing. Tapping the back opens the
     * fullscreen viewer, and a long click does nothing.
     */
    private void addBackView(ArrayList<View> list, String picpath, final int index) {

        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        CardBackView view = new CardBackView(this, picpath, params.width, params.height, index);
        view.setOnAddClickListener(new CardBackView.AddClickListener() {
            @Override
            public void onAddClick(int index) {
                switch (index) {
                    case 1:
                        Intent intent = new Intent(context, FunctionCardCameraActivity.class);
                        intent.putExtra("function_card_start_mode", 1);
                        intent.putExtra("function_card_type", functionCard.getCardType());
                        intent.putExtra("function_card_bean", functionCard);
                        intent.putExtra("is_save_back", true);
                        startActivityForResult(intent, 100);
                        break;
                    default:
                        break;
                }
            }
        });
        view.setOnBackClickListener(new CardBackView.BackClickListener() {
            @Override
            public void onImageLongClick(String picpath) {

            }

            @Override
            public void onBackClick() {
                openFullscreen();
            }
        });
        list.add(view);
    }

    /**
     * Close first hides the soft keyboard when the window has a decor view. It then leaves
     * directly unless hasChanged is set, in which case showExitDialog asks first. The right icon
     * opens the more menu.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (!hasChanged) {
                    finish();
                } else {
                    showExitDialog();
                }
            }
        });
        titleBar.setRightImage1(R.drawable.icon_more_default_1);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }

    /**
     * Reads functionCard.getEmail, so initData must have run before this. An empty email labels
     * the bill button for a first request; otherwise it is labelled for a repeat.
     */
    private void initViews() {
        bankNameView = (TextView) findViewById(R.id.bank_name);
        bankNoView = (TextView) findViewById(R.id.bank_no);
        bankTypeView = (TextView) findViewById(R.id.bank_type);
        bankTimeView = (TextView) findViewById(R.id.bank_time);
        bankCodeView = (TextView) findViewById(R.id.bank_code);

        statusLayout = (LinearLayout) findViewById(R.id.viewpager_status);
        viewPager = (OraViewPager) findViewById(R.id.view_pager);
        viewPager.getParent().requestDisallowInterceptTouchEvent(true);//阻止父控件滑动
        // Keeps currentPage in step with the user's swipes. setupViewPager later adds a page
        // indicator listener beside this one.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });

        bankBillView = (TextView) findViewById(R.id.bank_bill);
        bankBillView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                com.umeng.analytics.MobclickAgent.onEvent(context, "BK0409");
                Intent intent = new Intent(context, BankBillActivity.class);
                intent.putExtra("function_card_bean", functionCard);
                // Request code 102 routes the bill screen's answer to the last branch of
                // onActivityResult.
                startActivityForResult(intent, 102);
            }
        });
        if (TextUtils.isEmpty(functionCard.getEmail())) {
            bankBillView.setText(R.string.bank_card_bill);
        } else {
            bankBillView.setText(R.string.bank_card_re_bill);
        }

        bankBillTipView = (TextView) findViewById(R.id.bank_bill_tip);

        bankBillErrorView = (TextView) findViewById(R.id.bank_bill_error);
        bankBillImageView = (ImageView) findViewById(R.id.bank_bill_image);
    }

    /**
     * Copies the bean's fields into member fields and text views. It runs again after the template
     * editor returns a new bean.
     */
    private void bindData() {
        titleName = FunctionCardType.valueOf(functionCard.getCardType()).toChinese();
        Logger.debug(TAG, "setData titleName = " + titleName);

        //设置名称
        cardName = functionCard.getCardname();
        bankNameView.setText(cardName);

        //设置卡号
        cardNo = functionCard.getCardno();
        bankNoView.setText(cardNo);

        //设置储蓄卡/信用卡
        cardType = functionCard.getCardType();

        // Credit cards show the bill button and tip. Debit cards hide them with INVISIBLE, which
        // keeps their space in the layout. Any other type is only logged, and visibility stays as
        // the layout set it.
        if(cardType == FunctionCardType.CREDIT_CARD.toInt()) {
            bankTypeView.setText(R.string.bank_card_credit);
            bankBillView.setVisibility(View.VISIBLE);
            bankBillTipView.setVisibility(View.VISIBLE);
        } else if(cardType == FunctionCardType.DEBIT_CARD.toInt()) {
            bankTypeView.setText(R.string.bank_card_debit);
            bankBillView.setVisibility(View.INVISIBLE);
            bankBillTipView.setVisibility(View.INVISIBLE);
        } else {
            Logger.debug(TAG, "setData error cardKind = " + cardType);
        }

        //有效期
        if (StringUtils.isEmpty(functionCard.getValiddate()) || "-1".equals(functionCard.getValiddate())) {
            // An empty date or the value "-1" means no expiry is stored, so the hint text is shown
            // instead.
            validDate = getResources().getString(R.string.hint_expiration_date);
        } else {
            // Otherwise the string is parsed as a long before formatting; a non-numeric string
            // makes Long.valueOf throw NumberFormatException.
            validDate = ProgrammeTimeFormatter.formatDefault(Long.valueOf(functionCard.getValiddate()));
        }
        bankTimeView.setText(validDate);

        //安全码
        safeCode = functionCard.getSafecode();
        bankCodeView.setText(safeCode);
    }

    /**
     * Rebuilds every page from the bean: the front picture at index 0, then at index 1 either the
     * back picture or, when its path is blank, the add-picture back view. The views list is reused
     * and cleared, so a rebuild does not keep old pages.
     */
    private void setupViewPager() {
        if (views == null) {
            views = new ArrayList<View>();
        } else {
            views.clear();
        }

        //正面
        addFrontView(views, functionCard.getPicpatha(), 0);

        //背面，没有图片时显示添加按钮
        if (!StringUtils2.isBlank(functionCard.getPicpathb())) {
            addFrontView(views, functionCard.getPicpathb(), 1);
        } else {
            addBackView(views, functionCard.getPicpathb(), 1);
        }

        // The indicator dots are cleared here and refilled by the new PageIndicator for the
        // current page count.
        statusLayout.removeAllViews();

        adapter = new CardPagerAdapter(views);
        viewPager.setAdapter(adapter);

        // The old indicator is detached first; otherwise each rebuild would leave one more
        // listener on the pager.
        if (pageIndicator != null) {
            viewPager.removeOnPageChangeListener(pageIndicator);
        }
        pageIndicator = new PageIndicator(context, viewPager, statusLayout, views.size());
        viewPager.addOnPageChangeListener(pageIndicator);
        // Restores the page the user was on. For example, after a back picture is added from page
        // 1, the pager stays on the back.
        viewPager.setCurrentItem(currentPage);

        // The dots are hidden when there is only a single page.
        if (views.size() < 2) {
            statusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the fullscreen viewer by action string rather than by class, passing the bean and the
     * current page. Request code 4 has no branch in onActivityResult, so its result is only logged
     * there.
     */
    private void openFullscreen() {
        Intent intent = new Intent("com.telnero.ecard.action.CARDBAG_FULLSCREEN");
        intent.putExtra("index", 0);
        intent.putExtra("cardbag_beans", functionCard);
        intent.putExtra("current_page", currentPage);
        intent.putExtra("fromdetail", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Shows a bottom sheet with edit, delete and cancel, and records an analytics event on opening
     * and on edit or delete.
     */
    private void showMoreMenu() {
        com.umeng.analytics.MobclickAgent.onEvent(this, "BK0406");
        menuDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View popupView = LayoutInflater.from(this).inflate(R.layout.cardbag_show_pop, null);
        TextView edit = (TextView) popupView.findViewById(R.id.card_list_menu_edit);
        TextView delete = (TextView) popupView.findViewById(R.id.card_list_menu_delete_card);
        TextView cancel = (TextView) popupView.findViewById(R.id.card_list_menu_cancel);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(context, "BK0407");
                menuDialog.dismiss();
                Intent intent = new Intent(context, BankTemplateActivity.class);
                intent.putExtra("function_card_bean", functionCard);
                intent.putExtra("function_card_edit_start_mode", 3);
                startActivityForResult(intent, 101);
                finish();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(context, "BK0408");
                menuDialog.dismiss();
                // Deleting needs the network. Without it, only a toast is shown and no
                // confirmation dialog opens.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    showDeleteDialog(R.string.card_extends_delete);

                } else {
                    ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });

        menuDialog.setContentView(popupView);

        Window dialogWindow = menuDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With BOTTOM gravity, this lifts the sheet 20 pixels above the bottom edge.
        lp.y = 20;
        dialogWindow.setAttributes(lp);

        menuDialog.show();
    }

    /**
     * Confirms discarding changes: OK finishes, and cancel leaves the screen open. The builder is
     * kept in exitDialog so onDestroy can dismiss it.
     */
    private void showExitDialog() {
        exitDialog = new OraDialog.Builder(context, R.style.OraDialogDefault);
        exitDialog.setMessage(R.string.card_info_save_cancel_text);
        exitDialog.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        exitDialog.setNegativeButton(R.string.cancel, null);
        exitDialog.create(true).show();
    }

    /**
     * Asks the model to delete the card. The screen finishes only when onResponseWithTag reports
     * success; onResponse just logs the error, and the screen stays.
     */
    private void deleteCard() {
        functionCardModel = new FunctionCardsModel(context);
        functionCardModel.deleteFunctionCard(functionCard, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo errorInfo, JSONObject errorResponse) {

                Logger.debug(TAG, "deleteFunctionCard onFailure = " + errorResponse);
            }

            @Override
            public void onResponseWithTag(int statusCode, JSONObject response, Object tag) {
                Logger.debug(TAG, "deleteFunctionCard onSuccess = " + response);
                finish();
            }
        });
    }

    /**
     * Ensures functionCard is not null for the steps that follow. Calling finish on a missing
     * intent does not end this method, so the null check below still runs. Without a bean in the
     * extras, a credit-card bean with fixed name, number, id and date is built and filled by the
     * template factory. It gets no back picture, so the pager shows the add button.
     */
    protected void initData() {
        Logger.debug(TAG, "initData");
        Intent intent = getIntent();
        if (intent == null) {
            Logger.error(TAG, "onNewIntent is null!");
            finish();
        } else {
            functionCard = (FunctionCardBean) intent.getSerializableExtra("function_card_bean");
        }

        if (functionCard == null) {
            Logger.error(TAG, "why functioncardbean is null!");
            functionCard = new FunctionCardBean();
            functionCard.setModule(FunctionCardType.CREDIT_CARD.toInt());
            functionCard.setCardname(getResources().getString(R.string.bank_card));
            functionCard.setCardno("230822123408131234");
            functionCard.setCardId("17");
            functionCard.setValiddate("1540915200000");
            FunctionCardTemplateFactory.makeFunctionCard(context, functionCard);
            functionCard.setPicpathb(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult resultCode = " + resultCode + ", requestCode = " + requestCode);
        // Request 100 is the camera. A back picture is checked before a front one, so a result
        // carrying both only updates the back.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            if (data.hasExtra("function_card_back")) {
                hasChanged = true;
                functionCard.setPicpathb(data.getStringExtra("function_card_back"));
                // Adds bit 4 to the creation mode unless the value is already exactly 4. For
                // example, 1 becomes 5, and 5 stays 5 because the bit is already set.
                if (functionCard.getCardCreatedMode() != 4) {
                    functionCard.setCardCreatedMode(functionCard.getCardCreatedMode() | 4);
                }
                // The rebuild goes through the handler, so it runs on the main thread after this
                // callback returns.
                handler.sendEmptyMessage(814);

            } else if (data.hasExtra("function_card_front")) {
                hasChanged = true;
                functionCard.setPicpatha(data.getStringExtra("function_card_front"));
                if (functionCard.getCardCreatedMode() != 4) {
                    functionCard.setCardCreatedMode(functionCard.getCardCreatedMode() | 4);
                }
                handler.sendEmptyMessage(813);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            // Request 101 is the template editor. Its returned bean replaces the current one
            // before the text views are refilled.
            if (data != null) {
                functionCard = (FunctionCardBean) data.getSerializableExtra("function_card_bean_forresult");
            }
            bindData();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            // Request 102 is the bill screen. Either way the button now offers a repeat request;
            // only a failed result shows the error text and image.
            if (data != null) {
                boolean isSegSuccess = data.getBooleanExtra("result", false);
                Logger.debug(TAG, "onActivityResult get bill result = " + isSegSuccess);
                if (isSegSuccess) {
                    bankBillView.setText(R.string.bank_card_re_bill);
                    bankBillErrorView.setVisibility(View.GONE);
                    bankBillImageView.setVisibility(View.GONE);
                } else {
                    bankBillView.setText(R.string.bank_card_re_bill);
                    bankBillErrorView.setVisibility(View.VISIBLE);
                    bankBillImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_detail_activity);

        context = this;

        // The handler must exist before any result arrives, since onActivityResult posts to it.
        handler = new ActivityHandler(this);

        initData();

        initTitleBar();

        initViews();

        bindData();

        setupViewPager();
    }

    /**
     * Dismisses a still-open exit dialog and drops view and dialog references once the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        viewPager = null;
        statusLayout = null;
        menuDialog = null;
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
