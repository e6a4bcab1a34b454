/*
 * Builds three dialogs: a spinning loading dialog, a retry/cancel prompt, and a union loading
 * dialog with loading, result and error panels. Every dialog gets the same window setup: the app
 * dialog style, cancelable with back but not by touching outside, full width, content height, and
 * centred. The callers show and dismiss the dialogs that are returned. The union dialog places its
 * panels in static fields, so the static methods can switch between panels after the dialog is
 * built, and a static LoadingListener receives its retry and stop clicks.
 */
package com.telnero.ecard.framework.view.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;

/**
 * Builds loading and confirm dialogs. The union variant keeps its views in static fields, so the
 * static methods below act on the most recently built union dialog, or, once a dismiss released
 * its views, on the next union dialog shown.
 */
public class LoadingDialogs {
    public static Dialog showLoading(Context context , String msg) {
        return showLoading(context, msg, null);
    }
    /**
     * A non-null listener makes the stop view visible and wires it; with null, the stop view keeps
     * its visibility from the layout. The content is the card_extends_loading view, not the root
     * that was inflated.
     */
    public static Dialog showLoading(Context context , String msg , OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View loadInit = inflater.inflate(R.layout.view_loading_dialog, null);
        ImageView whiteIcon = (ImageView) loadInit.findViewById(R.id.card_extends_loading_white) ;
        ImageView grayIcon = (ImageView) loadInit.findViewById(R.id.card_extends_loading_gray) ;
        // 加载动画
        Animation whiteAnimation = AnimationUtils.loadAnimation(context, R.anim.card_extend_loading_anima_white);
        // 使用ImageView显示动画
        whiteAnimation.setInterpolator(new LinearInterpolator());
        whiteIcon.startAnimation(whiteAnimation);
        Animation grayAnimation = AnimationUtils.loadAnimation(context, R.anim.card_extend_loading_anima_gray);
        grayAnimation.setInterpolator(new LinearInterpolator());
        grayIcon.startAnimation(grayAnimation);
        RelativeLayout layout = (RelativeLayout) loadInit.findViewById(R.id.card_extends_loading);
        TextView tv = (TextView) loadInit.findViewById(R.id.card_extends_loading_tv);
        tv.setText(msg);
        if (listener != null) {
            View stop = loadInit.findViewById(R.id.stop);
            stop.setVisibility(View.VISIBLE);
            stop.setOnClickListener(listener);
        }
        Dialog loadingDialog = new Dialog(context, R.style.OraDialogAcitvity);
        // Back dismisses the dialog, but taps outside it do not.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Window window = loadingDialog.getWindow();
        // The window fills the screen width, is as tall as its content and sits centred;
        // setAttributes must follow the changes to lp for them to take effect.
        LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        return loadingDialog;
    }

    /**
     * A null listener leaves its button without a click handler, and a null message keeps the
     * layout's text. Nothing here dismisses the dialog on a click, so the listeners must do it
     * themselves.
     */
    public static Dialog showRepeatDialog(Context context, String message, OnClickListener okListener, OnClickListener cancelListener) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View loadInit = inflater.inflate(R.layout.view_loading_repeat_dialog, null);
        RelativeLayout layout = (RelativeLayout) loadInit.findViewById(R.id.card_extends_loading);
        TextView messageView = (TextView)loadInit.findViewById(R.id.tv_loading_repeat);
        TextView okView = (TextView)loadInit.findViewById(R.id.tv_loading_repeat_positive);
        TextView cancelView = (TextView)loadInit.findViewById(R.id.tv_loading_repeat_negative);

        if (okListener != null) {
            okView.setOnClickListener(okListener);
        }
        if (cancelListener != null) {
            cancelView.setOnClickListener(cancelListener);
        }
        if (message != null) {
            messageView.setText(message);
        }

        Dialog loadingDialog = new Dialog(context, R.style.OraDialogAcitvity);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Window window = loadingDialog.getWindow();
        LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        return loadingDialog;
    }

    /**
     * These views belong to the last dialog built by showUnionLoading. Each call overwrites them,
     * and they are released when that dialog is dismissed; showing it again holds them again.
     */
    private static RelativeLayout loadingPanel;
    private static RelativeLayout resultPanel;
    private static RelativeLayout errorPanel;
    /**
     * Read when a click happens, not when the dialog is built, so setListener works before or
     * after showUnionLoading. Detaching the dialog does not clear it, so it lasts until replaced.
     */
    private static LoadingListener listener;
    private static TextView messageText;
    private static TextView hintText;
    /**
     * Like setMessage and showResultPanel, this does nothing while no union dialog holds the
     * static views.
     */
    public static void showCardCreated(){
        if (messageText == null) {
            return;
        }
        messageText.setText(R.string.union_pay_created_card);
        loadingPanel.setVisibility(View.VISIBLE);
        errorPanel.setVisibility(View.GONE);
        resultPanel.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
    }

    public static void setListener(LoadingListener listener1){
        listener = listener1;
    }

    public static  void  setMessage(String message){
        if (messageText == null) {
            return;
        }
        messageText.setText(message);
    }
    /**
     * false shows the loading panel and true shows the result panel; the error panel is hidden
     * either way.
     */
    public  static  void  showResultPanel(boolean already){
        if (loadingPanel == null) {
            return;
        }
        if(!already){
            loadingPanel.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);
            resultPanel.setVisibility(View.GONE);
        }else {
            loadingPanel.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            resultPanel.setVisibility(View.VISIBLE);
        }
    }
        public static Dialog showUnionLoading(Context context , String msg) {
            return showUnionLoading(context, msg, null);
        }
        /**
         * Replaces the static views with this dialog's views, so any earlier union dialog no
         * longer answers the static methods. It starts with the loading panel visible, the result
         * and error panels gone, and the hint invisible.
         */
        public static Dialog showUnionLoading(Context context , String msg , OnClickListener listener) {

            LayoutInflater inflater = LayoutInflater.from(context);

            View loadInit = inflater.inflate(R.layout.view_loading_union_dialog, null);
            loadingPanel = (RelativeLayout) loadInit.findViewById(R.id.rl_loading_dialog);
            ImageView whiteIcon = (ImageView) loadInit.findViewById(R.id.card_extends_loading_white) ;
            ImageView grayIcon = (ImageView) loadInit.findViewById(R.id.card_extends_loading_gray) ;
            RelativeLayout layout = (RelativeLayout) loadInit.findViewById(R.id.card_extends_loading);
            messageText = (TextView) loadInit.findViewById(R.id.card_extends_loading_tv);
            hintText = (TextView)  loadInit.findViewById(R.id.card_extends_loading_tv_hint_tv);
            resultPanel = (RelativeLayout) loadInit.findViewById(R.id.rl_union_result_dialog);
            errorPanel = (RelativeLayout) loadInit.findViewById(R.id.rl_union_active_error_dialog);
            Button retrayBtn =(Button)loadInit.findViewById(R.id.btn_retry);
            ImageView stopActive =(ImageView) loadInit.findViewById(R.id.stop_avtive);
            ((Button)loadInit.findViewById(R.id.btn_retry)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(LoadingDialogs.listener != null){
                        LoadingDialogs.listener.onRetry();
                    }
                }
            });
            // Like the retry button, this looks up the static listener when clicked and ignores
            // the click if none is set.
            stopActive.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(LoadingDialogs.listener != null){
                        LoadingDialogs.listener.onStop2();
                    }
                }
            });
           loadingPanel.setVisibility(View.VISIBLE);
            resultPanel.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            // INVISIBLE keeps the hint's space in the layout, so the text does not move when
            // showCardCreated makes it visible.
            hintText.setVisibility(View.INVISIBLE);
            // 加载动画
            Animation whiteAnimation = AnimationUtils.loadAnimation(context, R.anim.card_extend_loading_anima_white);
            // 使用ImageView显示动画
            whiteAnimation.setInterpolator(new LinearInterpolator());
            whiteIcon.startAnimation(whiteAnimation);
            Animation grayAnimation = AnimationUtils.loadAnimation(context, R.anim.card_extend_loading_anima_gray);
            grayAnimation.setInterpolator(new LinearInterpolator());
            grayIcon.startAnimation(grayAnimation);
            messageText.setText(msg);
            if (listener != null) {
            View stop = loadInit.findViewById(R.id.stop);
            stop.setVisibility(View.VISIBLE);
            stop.setOnClickListener(listener);
        }
        // On dismiss the content detaches and the views are released. The identity check against
        // this dialog's own panel stops a dismiss of an older union dialog from clearing the views
        // of a newer one.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (loadingPanel != null && loadingPanel == v.findViewById(R.id.rl_loading_dialog)) {
                    loadingPanel = null;
                    messageText = null;
                    hintText = null;
                    resultPanel = null;
                    errorPanel = null;
                }
            }
        });
        // The subclass keeps a reference to layout, so show() can get this dialog's views back
        // after a dismiss released them.
        Dialog loadingDialog = new Dialog(context, R.style.OraDialogAcitvity) {
            @Override
            public void show() {
                // Views released at a dismiss are held again here, before the window attaches,
                // because the screens update the dialog right after show().
                if (loadingPanel == null) {
                    loadingPanel = (RelativeLayout) layout.findViewById(R.id.rl_loading_dialog);
                    messageText = (TextView) layout.findViewById(R.id.card_extends_loading_tv);
                    hintText = (TextView) layout.findViewById(R.id.card_extends_loading_tv_hint_tv);
                    resultPanel = (RelativeLayout) layout.findViewById(R.id.rl_union_result_dialog);
                    errorPanel = (RelativeLayout) layout.findViewById(R.id.rl_union_active_error_dialog);
                }
                super.show();
            }
        };
        // Same window setup as the other two dialogs.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Window window = loadingDialog.getWindow();
        LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
         return loadingDialog;
    }
    /**
     * Each panel is checked for null on its own, so with no views held this does nothing; the hint
     * text is left as it is.
     */
    public static void showUnionError(){
        if(resultPanel != null){
            resultPanel.setVisibility(View.GONE);
        }
        if(loadingPanel != null){
            loadingPanel.setVisibility(View.GONE);
        }
        if(errorPanel != null){
            errorPanel.setVisibility(View.VISIBLE);
        }
    }

/**
 * onStop2 is fired by the stop_avtive image and onRetry by the retry button of the union dialog.
 */
public interface LoadingListener{
    public void onStop2();
    public void onRetry();
}
}
