/*
 * A styled dialog that shows a spinner with a loading message and, on failure, swaps the spinner
 * for a failure icon and closes itself two seconds later through its own Handler. The view fields
 * are only filled in onCreate, which runs on the first show(), so showLoading and showFailure must
 * not be called before the dialog has been shown.
 */
package com.unionpay.tsmservice.union;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnero.ecard.R;

public class LoadingDialog extends Dialog {

    // 显示加载结果
    private ImageView resultIcon;
    private TextView msgText;
    private ProgressBar progressBar;

    private final int msgDismiss = 1;
    private final int msgFaildDismiss = 2;  // 加载失败Handler

    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        resultIcon = (ImageView) findViewById(R.id.iv_load_result);
        msgText = (TextView) findViewById(R.id.tv_load);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
    }

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);

        mContext = context;
    }

    /**
     * Both message codes end in dismiss(). The Handler is bound to the looper of the thread that
     * constructs the dialog, so the dismiss runs on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case msgDismiss:
                    LoadingDialog.this.dismiss();
                    break;

                case msgFaildDismiss:
                    LoadingDialog.this.dismiss();
                    break;
            }
        }
    };

    public LoadingDialog showLoading() {
        // Only the text is changed here; the spinner and icon keep whatever visibility they
        // already have.
        msgText.setText("加载中...");
        return this;
    }

    public void showFailure() {
        progressBar.setVisibility(View.GONE);
        resultIcon.setVisibility(View.VISIBLE);
        msgText.setText("加载失败");
        resultIcon.setImageResource(R.drawable.load_fail_icon);
        // The 2000 ms delay keeps the failure text and icon on screen before the handler dismisses
        // the dialog.
        handler.sendEmptyMessageDelayed(msgFaildDismiss, 2000);
    }

}
